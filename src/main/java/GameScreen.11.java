import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {

    private int[] columnWidths;
    private short[] frameWidths;
    private byte[] glyphData;
    private byte[] bufferA;
    private byte[] advanceWidths;
    private byte[] bufferC;
    private byte[] bufferD;
    private byte[] byteLevels;
    private byte[] alphaData;
    public static String[] buttonLabels;
    public static String titleText;
    public static String hintText;
    public static String helpText2;
    public static String footerText2;
    private static Vector cachedItems = new Vector(3);
    public static int boundsX;
    public static int anchorY;
    public static int boundsY;
    public static boolean drawEnabled = true;
    public static Sprite backgroundSprite2;
    public static int margin;
    public static boolean busy = false;
    public static byte[] defaultBytes;
    public static short[][][] animTable;
    public static boolean[][] actionDone;
    public static boolean mrcMode = false;
    public static char[][] charRows;
    public static String statusText;

    public static final int[] defaultPlan = new int[] {2, -2000000000};
    public static final Object[] constants = new Object[] {null, null, new Integer(570360371)};
    public static boolean[] keyPressed;
    public static Random random = new Random(System.currentTimeMillis());
    public static byte cursorBits2;
    public static int currentRows;
    public static int lastPage;
    public static int rowCount;
    public static int barLength;
    public static int timerTicks;
    public static int dragStartX;
    public static int dragStartY;
    public static int nextGoldGoal;
    public static int endRows;
    public static int goldGoal;
    public static String gameTitle;
    public static GameCanvas canvas;
    public static int gameState;
    public static Game_DINER2_1P game;
    public static int idleLimit;
    public static int currentState;
    public static int loadingKind;
    private static boolean repaintPending;
    public static boolean initDone;
    public static int screenHeight;
    public static int screenWidth;
    public static Image backBuffer;
    private static String errorMessage;
    public static GameScreen instance2;
    public static long lastTickMillis;
    private static boolean loading;
    public static int loadingFrame;
    public static int delayMode;
    public static Thread gameThread;
    public static Thread repaintThread;
    public static int baseWidth;
    public static String infoMessage;
    public static String alternateUrl;
    public static String buyMessageKey;
    public static String cmdLabelC;
    public static int dialogId;
    public static boolean bonusRound;
    public static int keyFlags;
    public static int pendingFlags;
    private static Command leftCommand;
    private static Command minusCommand;
    public static char[] leftLabelChars;
    public static char[] keyBuffer;
    public static int leftPriority;
    public static int minusAction;
    public static Sprite largeFont;
    public static Sprite mediumFont;
    public static Sprite deleteLabel;
    private static final char[] emptyLabel;
    public static char[] helpChars;
    public static char[] menuChars;
    public static char[] leftShiftChars;
    public static char[] gameOverChars;
    public static char[] langChars;
    private static int[] cachedIds;
    public static char[] rightDefaultChars;
    public static int frameBase;
    public static boolean needsRedraw;
    public static int leftKey;
    public static int rightKey;
    public static int backKeyCode;
    public static int bonusCount;
    public static int creditsMax;
    public static long lastSaveMillis;

    /**
     * Only one thread may run this loop. A newcomer waits until the current owner clears
     * repaintThread, and gives up if it stops being gameThread while it waits.
     */
    public static void controlLoop() {
        Thread thread1 = Thread.currentThread();
        while (repaintThread != null) {
            sleep(50L);
            if (gameThread != thread1) {
                return;
            }
        }

        repaintThread = thread1;
        long l = 0L;
        do {
            // Clearing or replacing gameThread (pauseGame does) ends the loop at the next pass,
            // and ownership is then released below.
            if (gameThread != repaintThread) {
                break;
            }
            try {
                l = System.currentTimeMillis();
                // The elapsed time gets one extra millisecond, so it is never zero. A 30 ms gap is
                // reported as 31.
                long l1 = l - lastTickMillis + 1L;
                lastTickMillis = l;
                // A gap longer than idleLimit runs a full pause and resume cycle. A limit of zero
                // or less turns this check off.
                if (idleLimit > 0 && l1 > idleLimit) {
                    pauseGame();
                    resumeGame();
                }
                if (initDone || loading) {
                    sleep(50L);
                } else {
                    dispatchEvent2(-2000000009, (int) l1, null);
                    if (currentState < 0) {
                        handleStateEvent(currentState);
                    }
                }
                ((Canvas) canvas).repaint();
                // paint draws nothing unless this flag is set, so it must be set before
                // serviceRepaints delivers the paint call.
                repaintPending = true;
                ((Canvas) canvas).serviceRepaints();
                long l2 = 100L;
                if (delayMode == 0) {
                    // l3 is minus the time this pass took, so with a forward clock the pause here
                    // is 2 ms. Any other delayMode waits a fixed 100 ms.
                    long l3 = 0L - (System.currentTimeMillis() - l);
                    l2 = Math.max(l3, 2L);
                }
                if (l2 > 0L) {
                    sleep(l2);
                }
            } catch (Exception exception) {
                // Exceptions are dropped silently unless bonusRound is set. In that case they are
                // logged and the loop stops by clearing gameThread.
                if (bonusRound) {
                    exception.printStackTrace();
                    debugPrint(
                        (new StringBuffer()).append("Ex in Control.run() (trace=\"")
                                             .append(gameTitle)
                                             .append("\"): ")
                                             .append(exception.toString())
                                             .toString(),
                        true
                    );
                    gameThread = null;
                }
            }
        } while (true);
        repaintThread = null;
    }

    /**
     * Synchronized so the control loop and callers on other threads never dispatch at the same
     * time. The state handler chosen by gameState goes first. The two generic handlers both run
     * only if it did not consume the event.
     */
    private static synchronized boolean dispatchEvent2(int i, int j, Object obj) {
        boolean flag = false;
        try
        {
            switch (gameState)
            {
            case 0:
                flag = dispatchMessage(i, j, obj);
                break;

            case 1:
                flag = handleCommand2(i, j, obj);
                break;

            case 2:
                flag = dispatchEvent(i, j, obj);
                break;

            case 3:
                flag = handleCommand3(i, j, obj);
                break;
            }
            if (!flag)
            {
                boolean flag1 = handleEvent(i, j);
                flag |= flag1;
                flag1 = handleCommand(i, j, obj);
                flag |= flag1;
            }
        }
        catch (Exception exception)
        {
            if (bonusRound)
            {
                exception.printStackTrace();
                debugPrint((new StringBuffer()).append("Ex in Control.event() [").append(emptyText()).append("] (trace=\"").append(getGameTitle()).append("\"): ").append(exception.toString()).toString(), true);
                gameThread = null;
            }
        }
        return flag;
    }

    /**
     * Maps the current gameState and a negative code to the next state. A result of -1 leaves the
     * state unchanged.
     */
    private static void handleStateEvent(int i) {
        int j = -1;
        switch (gameState)
        {
        case -2:
            j = 0;
            break;

        default:
            break;

        case 0:
            j = 1;
            break;

        case 1:
            if (i == -1)
            {
                clearKeyFlags();
                pendingFlags = 0;
                stopSound();
                releasePlayer(184550178);
                j = 2;
            } else
            if (i == -2)
            {
                showMessage(dialogId, alternateUrl, 0, buyMessageKey, cmdLabelC);
                j = 3;
            } else
            {
                // defaultPlan's second entry is -2000000000, which state 2 handles later by moving
                // to state 1.
                restoreState(defaultPlan, constants);
                j = 3;
            }
            break;

        case 2:
            switch (i)
            {
            case -2000000000:
                j = 1;
                break;
            }
            break;

        case 3:
            if (i == -1)
            {
                errorMessage = null;
                j = 1;
            } else
            {
                j = -3;
            }
            break;
        }
        // -3 quits the application
        if (j == -3)
        {
            gameThread = null;
            exitApp();
            return;
        }
        if (j != -1)
        {
            // Sent while gameState still holds the old value, so the state being left receives it
            // before the switch.
            dispatchEvent2(-2000000008, 0, null);
            System.gc();
            gameState = j;
            clearKeyFlags();
            pendingFlags = 0;
            // Runs the three-phase reset in order for the new state.
            stopGame(false);
        }
    }

    /**
     * An id equal to baseWidth stores s as errorMessage. exitApp opens that URL before quitting.
     */
    private static void showMessage(int i, String s, int j, String s1, String s2) {
        if (i == baseWidth)
        {
            errorMessage = s;
        }
        int ai[] = new int[10];
        Object aobj[] = copyState();
        if (errorMessage != null)
        {
            // Same pair as defaultPlan: {2, -2000000000}.
            ai[1] = 2;
            ai[2] = -2000000000;
        } else
        {
            ai[1] = -1;
        }
        if (j != 0)
        {
            ai[0] = 0;
            aobj[0] = new Integer(j);
        } else
        if (s1 != null)
        {
            ai[0] = 1;
            // Every "%U" in the template is replaced by s. A null s counts as an empty string.
            s1 = unescape(s1);
            String s3 = "%U";
            if (s == null)
            {
                s = "";
            }
            s = replaceAll(s1, s3, s);
            aobj[1] = s;
        } else
        {
            // The whole plan array is replaced here, so the errorMessage entries set above are
            // dropped.
            ai = defaultPlan;
        }
        if (s2 != null)
        {
            aobj[2] = s2;
        }
        restoreState(ai, aobj);
    }

    public static void stopGame(boolean flag) {
        if (flag)
        {
            setBusy(true);
            startThread(2, null);
            return;
        } else
        {
            // The three phase events must stay in this order, with the queue flushed and unloaded
            // between them. The busy flag clears only after the last one.
            dispatchEvent2(-2000000005, 0, null);
            flushQueue();
            dispatchEvent2(-2000000006, 0, null);
            unloadQueue();
            dispatchEvent2(-2000000007, 0, null);
            setBusy(false);
            return;
        }
    }

    public static void releaseCache() {
        handleCommand2(-2000000005, 0, null);
        if (cachedIds != null)
        {
            for (int i = 0; i < cachedIds.length; i++)
            {
                queueLoad(cachedIds[i]);
            }

        }
        // Two zero ids are queued after the cached ones. cachedIds is then nulled so a second call
        // queues nothing from it.
        queueLoad(0);
        queueLoad(0);
        cachedIds = null;
    }

    public static void initLabels() {
        handleCommand2(-2000000006, 0, null);
        if (infoMessage == null)
        {
            infoMessage = getString(0);
        }
        if (buyMessageKey == null)
        {
            buyMessageKey = getString(0);
        }
    }

    private static void exitApp() {
        if (errorMessage != null)
        {
            GameCanvas.openUrlAndExit(game, errorMessage);
        }
        ((MIDlet)game).notifyDestroyed();
    }

    public static boolean handleSoftKey(int i) {
        Command command = null;
        // A key code matches either its value or its negation. useAltLabels swaps which command
        // each side key fires. The back key always fires minusCommand.
        if (i == leftKey || i == -leftKey)
        {
            command = GameCanvas.useAltLabels ? minusCommand : leftCommand;
        } else
        if (i == rightKey || i == -rightKey)
        {
            command = GameCanvas.useAltLabels ? leftCommand : minusCommand;
        } else
        if (i == backKeyCode)
        {
            command = minusCommand;
        } else
        {
            return false;
        }
        char ac[] = command.equals(leftCommand) ? leftLabelChars : keyBuffer;
        // An empty label suppresses the command, but the key is still reported as handled.
        if (ac != emptyLabel)
        {
            onCommand(command);
        }
        return true;
    }

    public static void paint(Graphics g) {
        if (!repaintPending)
        {
            return;
        }
        try {
            // Draws into backBuffer when there is one and copies it to the screen at the end.
            // Without one it draws straight to g.
            Graphics g1 = backBuffer == null ? g : backBuffer.getGraphics();
            if (initDone)
            {
                fillBackground(g1, 0);
                g1.setColor(0xffffff);
                // 17 is HCENTER | TOP.
                g1.drawString("PAUSED", screenWidth / 2, 0, 17);
            }
            else if (loading)
            {
                String s;
                switch (loadingKind)
                {
                case 1:
                    s = "Connecting";
                    break;

                case 2:
                    s = getString(570360347);
                    break;

                default:
                    s = "Processing";
                    break;
                }
                // Centres the 100x30 box. On a 240x320 screen it sits at (70, 145).
                int i = (screenWidth - 100) / 2;
                int k = (screenHeight - 30) / 2;
                // The box is drawn only on the first loading frame. Later frames redraw just the
                // text in a random colour, and setBusy resets the counter so the box comes back.
                if (loadingFrame == 0)
                {
                    g1.setColor(0);
                    g1.fillRoundRect(i, k, 100, 30, 5, 5);
                    g1.setColor(0xf2b700);
                    g1.drawRoundRect(i, k, 100, 30, 5, 5);
                    g1.drawRoundRect(i + 1, k + 1, 98, 28, 5, 5);
                    loadingFrame++;
                }
                g1.setColor(randomInt(0xffffff));
                g1.drawString(s, i + (100 - Font.getDefaultFont().stringWidth(s)) / 2, k + (30 - Font.getDefaultFont().getHeight()) / 2, 0);
            }
            else
            {
                if (needsRedraw)
                {
                    paintAll(g1, true);
                    needsRedraw = false;
                }
                dispatchEvent2(-2000000010, 0, g1);
                if (frameBase > 0)
                {
                    clipToScreen(g1);
                    // frameBase equals lineHeight right after setSoftKeyChars, so the offset
                    // starts at 0.
                    drawSoftKeys(g1, instance2.lineHeight - frameBase);
                }
            }
            if (backBuffer != null)
            {
                g.drawImage(backBuffer, 0, 0, 0);
            }
            // Cleared only after a full paint. If painting throws, the flag stays set.
            repaintPending = false;
        } catch (Exception exception) {
            if (bonusRound)
            {
                exception.printStackTrace();
                debugPrint((new StringBuffer()).append("Ex in Control.paint() (trace=\"").append(getGameTitle()).append("\"): ").append(exception.toString()).toString(), true);
                gameThread = null;
            }
        }
    }

    private static void requestRepaint() {
        repaintPending = true;
        ((Canvas) canvas).repaint();
        ((Canvas) canvas).serviceRepaints();
    }

    private static void setBusy(boolean flag) {
        loading = flag;
        loadingFrame = 0;
    }

    public static void pauseGame() {
        if (!initDone)
        {
            stopSound();
            dispatchEvent2(-2000000001, 0, null);
            setLoading(true);
            clearPendingFlags();
            gameThread = null;
            initDone = true;
        }
    }

    public static void resumeGame() {
        drawEnabled = true;
        needsRedraw = true;
        if (initDone)
        {
            initDone = false;
            setLoading(false);
            dispatchEvent2(-2000000002, 0, null);
            resetState();
        }
    }

    private static boolean hasKeyFlag(int i) {
        if ((keyFlags & i) == i)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static boolean takeKeyFlag(int i) {
        boolean flag = hasKeyFlag(i);
        // Test-and-clear: the bits are removed whether or not all of them were set.
        keyFlags &= ~i;
        return flag;
    }

    public static void addKeyFlag(int i) {
        // Outside gameState 2 with currentState 0, and outside currentState 25, the bits 32768,
        // 65536 and 16384 are folded into 16, 64 and 32.
        if ((gameState != 2 || currentState != 0) && currentState != 25)
        {
            if (i == 32768)
            {
                i = 16;
            } else
            if (i == 65536)
            {
                i = 64;
            } else
            if (i == 16384)
            {
                i = 32;
            }
        }
        keyFlags |= i;
    }

    private static void clearKeyFlags() {
        keyFlags = 0;
    }

    public static void addPendingFlag(int i) {
        // The two soft-key command bits from onCommand reach keyFlags only, never pendingFlags.
        if (i != 4194304 && i != 2097152)
        {
            pendingFlags |= i;
        }
    }

    public static void clearPendingFlags() {
        pendingFlags = 0;
    }

    public static void onCommand(Command command) {
        if (command == null)
        {
            return;
        }
        int i = command.getPriority();
        int j;
        if (i == leftPriority)
        {
            j = 4194304;
        } else
        if (i == minusAction)
        {
            j = 2097152;
        } else
        {
            return;
        }
        addKeyFlag(j);
    }

    private static void drawSoftKeys(Graphics g, int i) {
        // The labels are inset by margin, except in gameState 2 with currentState 0.
        int j = gameState != 2 || currentState != 0 ? margin : 0;
        char ac[] = GameCanvas.useAltLabels ? keyBuffer : leftLabelChars;
        Sprite sprite = GameCanvas.useAltLabels ? mediumFont : largeFont;
        if (ac != emptyLabel)
        {
            if (String.valueOf(ac).trim().equals("DELETE".trim()))
            {
                sprite = deleteLabel;
            }
            // 36 is BOTTOM | LEFT. The right label below uses 40, BOTTOM | RIGHT.
            sprite.draw(g, j, (screenHeight + i) - j, 36);
        }
        char ac1[] = GameCanvas.useAltLabels ? leftLabelChars : keyBuffer;
        Sprite sprite1 = GameCanvas.useAltLabels ? largeFont : mediumFont;
        if (ac1 != emptyLabel)
        {
            if (String.valueOf(ac1).trim().equals("DELETE".trim()))
            {
                sprite1 = deleteLabel;
            }
            sprite1.draw(g, screenWidth - j, (screenHeight + i) - j, 40);
        }
    }

    private static void setSoftKeyChars(int i) {
        char ac[];
        // Bits 1 and 4 choose the left label, and bits 2, 8, 16 and 32 the right one. More than
        // one bit in a group gives an empty label. For example, 0x14 gives help on the left and
        // game-over on the right.
        switch (i & 5)
        {
        case 4:
            ac = helpChars;
            break;

        case 1:
            ac = langChars;
            break;

        default:
            ac = emptyLabel;
            break;
        }
        leftLabelChars = ac;
        switch (i & 58)
        {
        case 16:
            ac = gameOverChars;
            break;

        case 8:
            ac = leftShiftChars;
            break;

        case 32:
            ac = rightDefaultChars;
            break;

        case 2:
            ac = menuChars;
            break;

        default:
            ac = emptyLabel;
            break;
        }
        keyBuffer = ac;
        frameBase = instance2.lineHeight;
    }

    private static Thread startThread(int i, Object aobj[]) {
        loadingKind = i;
        Thread thread = new Thread(game);
        thread.start();
        return thread;
    }

    private static boolean hasCredits() {
        // A creditsMax of zero or less means unlimited. With no record 1 stored, the count starts
        // at creditsMax.
        if (creditsMax <= 0)
        {
            return true;
        }
        bonusCount = !hasStoreRecords(1) ? creditsMax : readRecord(1, 1)[0];
        return bonusCount > 0;
    }

    private static void spendCredit() {
        if (creditsMax <= 0)
        {
            return;
        } else
        {
            bonusCount--;
            byte abyte0[] = new byte[1];
            // The count is written as a single byte through a narrowing cast. Values outside
            // -128..127 change, so 200 becomes -56.
            abyte0[0] = (byte)bonusCount;
            writeRecord(1, 1, abyte0);
            return;
        }
    }

    private static void processTable() {
        int ai[] = loadIntArray(622723878);
        int ai1[] = ai;
        int i = ai1.length;
        for (int j = 0; j < i; j++)
        {
            int k = ai1[j];
            cachePlayer(k);
        }

    }

    // plays the sound at most once every 1.5 seconds
    private static void autoSave(int i) {
        // Ids of zero or less are ignored.
        if (i <= 0)
        {
            return;
        }
        long l = System.currentTimeMillis();
        if (l - lastSaveMillis > 1500L)
        {
            stopSound();
            playSound(i, 1);
            lastSaveMillis = l;
        }
    }

    private static int[] newBitSet(int i) {
        // Rounds up to whole ints: 33 bits need 2 words.
        return new int[(i + 31) / 32];
    }

    private static boolean isBitSet(int ai[], int i) {
        // Bit 37 lives in word 1, bit 5. A negative index does not map to a valid bit.
        if ((ai[i / 32] & 1 << i % 32) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

}
