/*
 * A full-screen MIDP canvas that passes the platform's lifecycle, key, paint, command, size and
 * thread callbacks to static GameScreen methods, and keeps no game state apart from the static
 * soft-key flag. Each key press goes first to GameScreen.handleSoftKey. Only keys it does not
 * claim are turned by mapKeyCode into a bit mask, which is added to both the pending flags and the
 * key flags. Hiding or showing the canvas pauses or resumes the game unless
 * GameScreen.ignoreNotify is set, and run hands its thread to GameScreen.controlLoop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public GameCanvas() {
        // Full-screen mode is requested at construction, and sizeChanged requests it again when
        // the reported size shrinks.
        setFullScreenMode(true);
    }

    public void hideNotify() {
        // While GameScreen.ignoreNotify is true, hiding the canvas does not pause the game, and
        // showNotify below does not resume it.
        if (!GameScreen.ignoreNotify) {
            GameScreen.pauseGame();
        }
    }

    public void showNotify() {
        if (!GameScreen.ignoreNotify) {
            GameScreen.resumeGame();
        }
    }

    public void keyPressed(int keyCode) {
        // A key claimed as a soft key never reaches the game flags.
        if (GameScreen.handleSoftKey(keyCode)) {
            return;
        }
        // The same mask is added as both a pending flag and a key flag; an unmapped key adds 0.
        int gameKeyCode = mapKeyCode(keyCode);
        GameScreen.addPendingFlag(gameKeyCode);
        GameScreen.addKeyFlag(gameKeyCode);
    }

    public void keyReleased(int keyCode) {
        mapKeyCode(keyCode);
        // Any key release clears the pending flags, whichever key it was.
        GameScreen.clearPendingFlags();
    }

    /**
     * Turns a raw key code into a game bit mask: the back key is checked first, then the digit,
     * star and pound keys, then the portable game action. Some digit masks overlap game-action
     * masks: KEY_NUM2 gives 0x00040100, which contains UP's 0x0100, and KEY_NUM8 gives 0x00001080,
     * which contains DOWN's 0x0080, so a test for those bits is true for either key.
     */
    private int mapKeyCode(int keyCode) {
        // This is checked before the switch, so the back key wins even if its code equals one of
        // the keys below.
        if (keyCode == GameScreen.backKeyCode) {
            return 0x2200000;
        }

        switch (keyCode) {
            case KEY_POUND:
                return 0x0400;

            case KEY_STAR:
                return 0x0200;

            case KEY_NUM0:
                return 0x00100000;

            case KEY_NUM1:
                return 0x00080000;

            case KEY_NUM2:
                return 0x00040100;

            case KEY_NUM3:
                return 0x00020000;

            case KEY_NUM4:
                return 0x00010000;

            case KEY_NUM5:
                return 0x00008000;

            case KEY_NUM6:
                return 0x00004000;

            case KEY_NUM7:
                return 0x00002000;

            case KEY_NUM8:
                return 0x00001080;

            case KEY_NUM9:
                return 0x00000800;

            default:

                int gameAction = 0;
                // getGameAction throws IllegalArgumentException for a code that is not a valid
                // key; the catch leaves gameAction at 0, which matches no case and yields 0x0000.
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception e) {
                }

                switch (gameAction) {
                    case DOWN:
                        return 0x0080;

                    case FIRE:
                        return 0x0010;

                    case GAME_D:
                        return 0x0001;

                    case GAME_C:
                        return 0x0002;

                    case GAME_B:
                        return 0x0004;

                    case GAME_A:
                        return 0x0008;

                    case LEFT:
                        return 0x0040;

                    case RIGHT:
                        return 0x0020;

                    case UP:
                        return 0x0100;
                }
                break;
        }

        return 0x0000;
    }
    /**
     * Game_DINER2_1P reads this to choose the OK command's priority.
     */
    public static boolean softKeysSwapped;

    public static void setSoftKeysSwapped(boolean yn) {
        softKeysSwapped = yn;
    }

    public static void openUrlAndExit(MIDlet midlet, String url) {
        try {
            // A failed platform request is ignored; the MIDlet is destroyed either way.
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
        midlet.notifyDestroyed();
    }

    public void run() {
        GameScreen.controlLoop();
    }

    public void paint(Graphics g) {
        // Exceptions from GameScreen.paint are printed and dropped, so later repaints still run.
        try {
            GameScreen.paint(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable d) {
        GameScreen.onCommand(c);
    }

    public void sizeChanged(int w, int h) {
        // If the new size is smaller than GameScreen's screen size in either dimension,
        // full-screen mode is requested again instead of passing the size on; only sizes at least
        // that large reach setCanvasSize.
        if (h < GameScreen.screenHeight || w < GameScreen.screenWidth) {
            setFullScreenMode(true);
        } else {
            GameScreen.setCanvasSize(w, h);
        }
    }
}
