/*
 * The MIDlet entry point: it links itself into GameScreen, builds the main canvas up front, and
 * sends the platform lifecycle calls on to GameScreen. startApp is reentrant. When the license
 * check is enabled, its first call only starts LicenseChecker on a new thread, which validates the
 * license and then either shows an access-denied form or sets demo mode and calls startApp again
 * to reach the splash-and-game path. setScreen records the last screen shown so a later resume can
 * restore it. run performs one loading task chosen by GameScreen.loadingKind and counts itself in
 * GameScreen.runningTasks.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Game_DINER2_1P extends MIDlet implements Runnable {

    private static GameCanvas gameCanvas;
    /**
     * Set once the license thread has started, so the startApp call made by that thread takes the
     * other branches.
     */
    private static boolean alreadyRan = false;
    /**
     * The screen last shown through the display path of setScreen; startApp brings it back when
     * resuming.
     */
    private static Displayable lastScreen;
    public static LicenseCanvas lc;
    /**
     * Defaults to valid and is replaced by the result from LicenseChecker.
     */
    public int licenseStatus = LicenseCanvas.AUTH_STATUS_VALID;
    public Form form = null;

    public Game_DINER2_1P() {
        GameScreen.game = this;
        // Built in the constructor so the canvas exists before startApp first shows it.
        gameCanvas = GameScreen.createMainCanvas();
    }

    public final void destroyApp(boolean b) {
        GameScreen.stopSound();
    }

    public final void pauseApp() {
        GameScreen.pauseGame();
    }

    public static void setScreen(Displayable nextScreen) {
        // Before GameScreen.display is set, for example while LicenseCanvas shows itself during
        // the first check, screens go straight to Display.getDisplay and are not recorded in
        // lastScreen. A null screen is ignored.
        if (GameScreen.display != null || nextScreen == null) {
            if (nextScreen == null) {
                return;
            }
            lastScreen = nextScreen;
            GameScreen.display.setCurrent(nextScreen);
        } else {
            Display.getDisplay(GameScreen.game).setCurrent(nextScreen);
        }
    }

    public final void startApp() {
        // On the first call with the check enabled, this only starts the check thread and returns;
        // LicenseChecker calls startApp again when it finishes.
        if (GameScreen.mrcEnabled && !alreadyRan) {
            new Thread(new LicenseChecker()).start();
            alreadyRan = true;
        } else if (GameScreen.mrcEnabled && GameScreen.accessDenied) {
            if (form != null) {
                setScreen(form);
            }
        } else {
            // On the first real start, the splash is shown for 2000 ms on the calling thread, then
            // the game canvas; setScreen records the canvas as lastScreen because display is now
            // set.
            if (GameScreen.display == null) {
                GameScreen.display = Display.getDisplay(this);
                SplashCanvas splash = new SplashCanvas();
                GameScreen.display.setCurrent(splash);
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameScreen.display = Display.getDisplay(this);
                setScreen(gameCanvas);
            } else if (lastScreen != null && GameScreen.display.getCurrent() != lastScreen) {
                GameScreen.display.setCurrent(lastScreen);
            }
            GameScreen.resumeGame();
        }
    }

    public final void run() {
        // The counter is raised before the chosen task and lowered after it.
        GameScreen.runningTasks++;

        // Kind 0 runs the startup sequence below, 2 calls enterGameState(false), and 3 calls
        // loadMenuResources; any other kind does nothing.
        switch (GameScreen.loadingKind) {
            default:
                break;
            case 0:

                GameScreen.queueMenuResources();

                GameScreen.loadQueuedResources();

                // loading progress
                GameScreen.loadPercent = 10;

                // loadPercent goes 10, 20, 30, 40 as the steps finish; loadPlaySprites adds
                // nothing to it here.
                GameScreen.sleep(300);

                GameScreen.initLabels();
                GameScreen.loadPercent += 10;

                GameScreen.loadStageData();
                GameScreen.loadPercent += 10;

                GameScreen.initPlayer();
                GameScreen.loadPercent += 10;

                GameScreen.loadPlaySprites();
                break;
            case 2:
                GameScreen.enterGameState(false);
                break;
            case 3:
                GameScreen.loadMenuResources();
                break;
        }

        GameScreen.runningTasks--;
    }

    final class LicenseChecker implements Runnable, CommandListener {

        public Command okCommand;

        public final void run() {
            // The LicenseCanvas constructor shows the canvas at once. GameScreen.carrierId must
            // parse as a byte (-128 to 127); otherwise Byte.parseByte throws NumberFormatException
            // and run ends before any status is set.
            lc = new LicenseCanvas(GameScreen.mrcServer, GameScreen.gameId, Byte.parseByte(GameScreen.carrierId), GameScreen.carrierDeviceId, GameScreen.midletVersion, GameScreen.game);
            licenseStatus = lc.validateLicense();

            System.out.println("cingular mrc :status=" + licenseStatus + "GameID=" + GameScreen.gameId + "carrierId=" + Byte.parseByte(GameScreen.carrierId) + "applicationVersion=" + GameScreen.midletVersion);
            boolean unlicensed;
            // Only EXPIRED and ERROR count as unlicensed. Every other status, including the
            // transient error and server codes passed through, is treated as licensed.
            if (licenseStatus != LicenseCanvas.AUTH_STATUS_EXPIRED && licenseStatus != LicenseCanvas.AUTH_STATUS_ERROR) {
                unlicensed = false;
            } else {
                // Outside demo mode, a failed check ends at the access-denied form, startApp is
                // not called again, and OK destroys the MIDlet. In demo mode the run continues
                // with demo mode set.
                if (!GameScreen.demoActive) {
                    form = new Form("Access Denied");
                    form.append(LicenseCanvas.describeResult(licenseStatus));
                    // The OK command's priority depends on whether the soft keys are swapped.
                    if (GameCanvas.softKeysSwapped) {
                        okCommand = new Command("OK", Command.SCREEN, GameScreen.minusAction);
                    } else {
                        okCommand = new Command("OK", Command.SCREEN, GameScreen.leftPriority);
                    }
                    GameScreen.accessDenied = true;
                    form.addCommand(okCommand);
                    form.setCommandListener(this);

                    setScreen(form);
                    return;
                }
                unlicensed = true;
            }
            GameScreen.setDemoActive(unlicensed);
            // startApp runs again from this thread; alreadyRan is now true and accessDenied is
            // false, so it takes the splash-and-game branch.
            GameScreen.game.startApp();
        }

        public final void commandAction(Command c, Displayable d) {
            if (c == okCommand) {
                GameScreen.game.notifyDestroyed();
            }
        }
    }
}
