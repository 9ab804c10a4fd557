import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen {
    private int lineHeight;
    private int[] columnWidths;
    private int[] heightTable;
    private short[] frameWidths;
    private byte[] glyphData;
    private byte[] bufferA;
    private byte[] advanceWidths;
    private byte[] bufferC;
    private byte[] bufferD;
    public static String titleText;
    public static String hintText;
    public static String helpText2;
    public static String creditsText;
    private static Vector cachedItems = new Vector<>(3);
    private static boolean initialized;
    private static int[] scratchInts;
    public static boolean drawEnabled = true;
    public static Sprite borderFrame;
    public static Sprite backgroundSprite;
    public static Sprite backgroundSprite2;
    public static int bottomReserve;
    public static boolean busy = false;
    public static int currentObject;
    public static int currentIndex;
    public static short[] objectHeights;
    public static short[][] animFrameX;
    public static boolean[] chunkLoaded;
    public static short[][][] animTable;
    public static boolean[][] actionDone;
    public static String helpText3;
    public static String versionText;
    private static Stack stateStack;
    public static char[][] charRows;
    public static String statusText;
    public static String countryCode;
    public static char[] messageChars;
    public static String listText;
    public static String msgBody;
    public static final Object[] constants = {null, null, new Integer(570360371)};
    private static Object[] cacheObjects;
    public static boolean debugEnabled;
    public static int[] commandTimers;
    public static int scrollY;
    public static boolean bonusLocked;
    public static boolean effectFlagL;
    public static final int[] levelParams = {0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};
    public static int[][] animTable2;
    public static int[][] buttonPositions;
    public static int gapX;
    public static int livesLeft;
    public static int currentRows;
    public static int lastPage;
    public static int barWidth;
    public static int barLength;
    public static int timerTicks;
    public static int indexC;
    public static int comboCount;
    public static int indexE;
    public static int dragStartY;
    public static int exitCode;
    public static boolean endlessMode = false;
    public static boolean showTopBar;
    public static int gold;
    public static int currentGroup;
    public static Unit[] actors;
    public static Vector actors2;
    public static int selectedIndex;
    public static int[] actionIndices;
    public static int animFrame;
    public static int alarmCount;
    public static int freezeTicks;
    public static int ammoCount;
    public static int lives;
    public static int actionTimer;
    public static int cooldown;
    private static int bonusTimer;
    private static int[] cellTimers;
    private static char[][][] cellLabels;
    private static Sprite iconSprite2;
    private static Sprite panel;
    private static Sprite backdropSprite;
    private static Sprite tileSprite;
    private static Sprite gridSprite;
    private static Sprite[] digitSprites;
    private static SpriteRenderer healthBar;
    private static SpriteRenderer manaBar;
    private static SpriteRenderer upgradeButton;
    private static SpriteRenderer scoreBar;
    private static SpriteRenderer bonusBar;
    private static SpriteRenderer[] boards;
    public static SpriteRenderer cursorSprite2;
    public static SpriteRenderer helpButton;
    private static SpriteRenderer pauseIcon;
    private static Sprite logoSprite;
    private static Sprite buttonSprite;
    private static Sprite sliderSprite;
    private static Sprite cursorSprite;
    private static Sprite labelSpriteLeft;
    private static Sprite labelSpriteRight;
    private static int centerX;
    private static Sprite hintSprite;
    private static Sprite pipSprite;
    public static Sprite[] buttonRow;
    public static Sprite[] fontSprites;
    public static int bottomY;
    private static int gapBottom;
    private static int buttonWidth;
    public static GameScreen instance;
    private static Image background;
    public static boolean soundOn;
    private static Player currentPlayer;
    private static Hashtable playerCache;
    private static Font font2;
    public static String gameTitle;
    private static String[] debugLines;
    private static int debugLineIndex;
    public static String carrierDeviceId;
    public static String carrierId;
    public static String mrcServer;
    public static GameCanvas canvas;
    public static int gameState;
    public static Game_DINER2_1P game;
    public static int idleLimit;
    public static boolean initDone;
    public static int screenHeight;
    public static int screenWidth;
    public static Image backBuffer;
    public static GameScreen instance2;
    public static long lastTickMillis;
    public static Thread gameThread;
    public static int defaultDemo;
    public static String demoUrl;
    public static int demoDuration;
    public static int demoFlags;
    public static int currentTier;
    public static boolean demoActive;
    public static String altTextA;
    public static String altTextB;
    public static String baseUrl;
    public static String demoPhoneError;
    public static String demoPhoneFail;
    public static String demoPhoneSucceed;
    public static String alternateUrl;
    public static int dialogId;
    public static boolean mrcEnabled;
    public static boolean bonusRound;
    public static boolean musicOff;
    public static boolean useDoubleBuffer;
    public static boolean doubleBuffered;
    public static int canvasVariance;
    public static String midletVersion;
    public static int gameId;
    private static Command leftCommand;
    private static Command minusCommand;
    public static int leftPriority;
    public static int minusAction;
    public static Sprite largeFont;
    public static Sprite mediumFont;
    public static Sprite deleteLabel;
    public static String labelA;
    public static String labelB;
    public static char[] helpChars;
    public static char[] menuChars;
    public static char[] leftShiftChars;
    public static char[] gameOverChars;
    public static char[] langChars;
    private static int[] cachedIds;
    public static boolean ignoreNotify;
    public static int leftKey;
    public static int rightKey;
    public static int backKeyCode;
    public static int altScoreValue;

    private static void drawGame(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 0);
        if (indexC > 0) {
            buttonRow[indexC - 1].drawWithAnchor(graphics, screenWidth - panel.width >> 2, animTable2[0][1], 33);
        }
        drawBottomBar(graphics);
        if (showTopBar) {
            pauseIcon.draw(graphics);
        }
        healthBar.draw(graphics);
        if (effectFlagL) {
            drawSpriteStrip(graphics, fontSprites, 1, healthBar.x, bottomY - gapBottom + 0, 17, true);
        }
        manaBar.draw(graphics);
        if (bonusLocked) {
            drawSpriteStrip(graphics, fontSprites, 3, manaBar.x + fontSprites[0].height, bottomY - gapBottom + 0, 17, true);
        }
        if (alarmCount > 0) {
            bonusBar.draw(graphics);
            if (animFrame > 0) {
                int count = 0;
                if (commandTimers[0] == 2) {
                    count++;
                }
                if (commandTimers[1] == 2) {
                    count++;
                }
                if (animFrame - count > 0) {
                    drawSpriteStrip(graphics, fontSprites, 2, bonusBar.x, bottomY - gapBottom + 0, 17, true);
                }
            }
        }
        if (comboCount > 0) {
            helpButton.draw(graphics);
            if (freezeTicks == 0) {
                drawSpriteStrip(graphics, fontSprites, 33, helpButton.x + 0, bottomY - gapBottom, 20, true);
            }
        }
        for (int index = 0; index < actionIndices.length; index++) {
            if (actionIndices[index] != 0) {
                currentIndex = index;
                boards[index].draw(graphics);
            }
        }
        // the layer is drawn before, between or after the two unit rows, depending on the scroll position
        if (scrollY <= animTable2[0][1] || scrollY <= animTable2[8][1]) {
            drawLayer(graphics);
        }
        for (int index = 0; index < 3; index++) {
            if (actors[index].slot != -1) {
                currentObject = index;
                actors[index].draw(graphics);
            }
        }
        if (scrollY > animTable2[0][1] && scrollY > animTable2[8][1] && scrollY <= animTable2[11][1]) {
            drawLayer(graphics);
        }
        for (int index = 3; index < 6; index++) {
            if (actors[index].slot != -1) {
                currentObject = index;
                actors[index].draw(graphics);
            }
        }
        if (scrollY > animTable2[11][1]) {
            drawLayer(graphics);
        }
        if (indexE > 0) {
            cursorSprite2.draw(graphics);
            if (actionTimer > 0) {
                int frame = actionTimer == levelParams[indexE * 3 + 1] ? 3 : actionTimer * 4 / levelParams[indexE * 3 + 1];
                digitSprites[frame].drawWithAnchor(graphics, cursorSprite2.x, cursorSprite2.y, 33);
            }
            drawSpriteStrip(graphics, fontSprites, 0, cursorSprite2.x, cursorSprite2.y + 0, 17, true);
        }
        if (ammoCount >= 0) {
            scoreBar.draw(graphics);
            if (ammoCount > 0) {
                drawSpriteStrip(graphics, fontSprites, -1, scoreBar.x + buttonWidth, scoreBar.y + 0, 17, true);
            }
        }
        if (lives >= 0) {
            upgradeButton.draw(graphics);
            if (lives > 0) {
                drawSpriteStrip(graphics, fontSprites, -2, upgradeButton.x + buttonWidth, upgradeButton.y + 0, 17, true);
            }
        }
        for (int index = 0; index < actors2.size() && index < 5; index++) {
            ((SlotItem) actors2.elementAt(index)).draw(graphics, buttonPositions[index][0], buttonPositions[index][1], selectedIndex == index);
        }
        for (int index = 0; index < cellTimers.length; index++) {
            if (cellTimers[index] != -1) {
                int rise = (1000 - cellTimers[index]) * 20 / 1000;
                GameScreen target;
                Graphics targetGraphics;
                char[] chars;
                int textX;
                int textY;
                if (index < 6) {
                    instance.drawCharsAligned(graphics, cellLabels[index][0], animTable2[actors[index].slot][0], animTable2[actors[index].slot][1] - rise, 17);
                    if (cellLabels[index][1] == null) {
                        continue;
                    }
                    target = instance;
                    targetGraphics = graphics;
                    chars = cellLabels[index][1];
                    textX = animTable2[actors[index].slot][0];
                    textY = animTable2[actors[index].slot][1] - rise + instance.lineHeight;
                } else {
                    target = instance;
                    targetGraphics = graphics;
                    chars = cellLabels[index][0];
                    textX = buttonPositions[index - 6][0];
                    textY = buttonPositions[index - 6][1] - rise;
                }
                target.drawCharsAligned(targetGraphics, chars, textX, textY, 17);
            }
        }
        if (endlessMode && bonusTimer > 0) {
            hintSprite.drawWithAnchor(graphics, screenWidth >> 1, screenHeight, 33);
            instance2.drawCharsAligned(graphics, messageChars, screenWidth >> 1, screenHeight - (hintSprite.height + instance2.lineHeight >> 1), 17);
        }
        if (exitCode == 5) {
            logoSprite.draw(graphics, 1, 1);
        }
    }

    private static void drawTopBar(Graphics graphics) {
        int top = 0;
        drawTiled(graphics, 0, bottomY, screenWidth, screenHeight - bottomY);
        int panelX = screenWidth - panel.width >> 1;
        drawSpriteBox(graphics, backdropSprite, screenWidth, 0, 0, false, 0);
        if (currentGroup == 0) {
            iconSprite2.transform = 0;
            iconSprite2.draw(graphics, 0, 0);
            iconSprite2.transform = 2;
            iconSprite2.drawWithAnchor(graphics, screenWidth, 0, 24);
        }
        drawSpriteBox(graphics, gridSprite, panel.width, panelX, bottomY, false, 0);
        panel.drawWithAnchor(graphics, screenWidth >> 1, bottomY, 33);
    }

    private static void drawBottomBar(Graphics graphics) {
        int barX = centerX - (buttonSprite.width >> 1);
        graphics.setColor(8438497);
        fillRect(graphics, 8438497, 0, barX - (barWidth + 4), 0, barWidth + 4, barLength);
        drawSpriteStrip(graphics, fontSprites, gold, barX - 2, barLength >> 1, 10, false);
        int cursorX = centerX - (cursorSprite.width >> 1);
        int labelY = cursorSprite.height + gapX - lastPage + 0;
        drawSpriteBox(graphics, labelSpriteRight, lastPage, cursorX, labelY, true, 0);
        int leftLabelY = cursorSprite.height + 0;
        drawSpriteBox(graphics, labelSpriteLeft, gapX - lastPage, cursorX, leftLabelY, true, 0);
        int cursorY = cursorSprite.height + gapX + 0;
        cursorSprite.drawWithAnchor(graphics, centerX, 0, 17);
        cursorSprite.transform = 1;
        cursorSprite.drawWithAnchor(graphics, centerX, cursorY, 17);
        cursorSprite.transform = 0;
        buttonSprite.drawWithAnchor(graphics, centerX, cursorY - livesLeft, 3);
        sliderSprite.drawWithAnchor(graphics, centerX, cursorY - currentRows, 3);
        if (endlessMode) {
            int pipX = 2;
            int pipY = barLength >> 1;
            graphics.setColor(8438497);
            fillRect(graphics, 8438497, 0, 0, 0, pipSprite.width * 5 + 4, barLength);
            for (int pipIndex = 0; pipIndex < cooldown; pipIndex++) {
                pipSprite.drawWithAnchor(graphics, pipX, pipY, 6);
                pipX += pipSprite.width;
            }
        }
    }

    private static void drawTiled(Graphics graphics, int x, int y, int width, int height) {
        drawTiledSprite(graphics, tileSprite, x, y, width, height);
    }

    private static void cachePlayer(int id) {
        if (id == 0) {
            return;
        }
        if (playerCache == null) {
            playerCache = new Hashtable<>();
        }
        Integer integer = new Integer(id);
        if (playerCache.get(integer) == null) {
            Player player = createPlayer(id);
            playerCache.put(integer, player);
            releaseRecursive(id);
        }
    }

    private static Player createPlayer(int id) {
        Player player = null;
        int type;
        String mimeType;
        if ((type = getType(id)) == 184549376) {
            mimeType = "audio/midi";
        } else if (type == 167772160) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = "audio/x-wav";
        }
        try {
            InputStream stream;
            player = Manager.createPlayer(stream = openStream(id), mimeType);
        } catch (Exception ex) {}
        return player;
    }

    private static void playSound(int id, int loops) {
        if (soundOn && id != 0) {
            startPlayer(id, loops);
            return;
        }
    }

    private static void startPlayer(int id, int loops) {
        if (soundOn && id != 0) {
            stopSound();
            Player player;
            if (playerCache != null) {
                Integer integer = new Integer(id);
                player = (Player) playerCache.get(integer);
            } else {
                player = null;
            }
            Player current = player;
            if (player == null) {
                current = createPlayer(id);
            }
            currentPlayer = current;
            try {
                if (loops != 1) {
                    // a loop count of 0 means loop forever
                    if (loops == 0) {
                        loops = -1;
                    }
                    current.setLoopCount(loops);
                }
                current.start();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public static void stopSound() {
        Player playing;
        if ((playing = currentPlayer) != null) {
            try {
                playing.stop();
                playing.deallocate();
            } catch (Exception ex) {}
            currentPlayer = null;
        }
    }

    private static void releasePlayer(int id) {
        if (id != 0 && playerCache != null) {
            Integer integer = new Integer(id);
            Player player;
            if ((player = (Player) playerCache.remove(integer)) != null) {
                player.close();
            }
        }
    }

    private static void setSoundOn(boolean on) {
        soundOn = on;
    }

    private static String emptyText() {
        String text = "";
        return "";
    }

    private static String getGameTitle() {
        return gameTitle;
    }

    private static void debugPrint(String text, boolean repaint) {
        if (text == null) {
            text = "(null)";
        }
        System.out.println(new StringBuffer().append("DEBUG> ").append(text).toString());
        if (debugLines == null) {
            debugLines = new String[screenHeight / (font2.getHeight() + 2)];
        }
        int end;
        for (; text.length() > 0; text = text.substring(end)) {
            for (end = 0; end < text.length() && font2.stringWidth(text.substring(0, end + 1)) < screenWidth - 4; end++) {}
            debugLines[debugLineIndex] = text.substring(0, end);
            debugLineIndex = (debugLineIndex + 1) % debugLines.length;
        }
        if (repaint) {
            requestRepaint();
        }
    }

    public static void setDemoActive(boolean active) {
        demoActive = active;
    }

    public static GameCanvas createMainCanvas() {
        readManifest();
        initCommands();
        canvas = new GameCanvas();
        gameState = -2;
        initDone = true;
        doubleBuffered = useDoubleBuffer;
        setCanvasSize(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight() + canvasVariance);
        dispatchMessage(-2000000004, 0, null);
        handleCommand2(-2000000004, 0, null);
        dispatchEvent(-2000000004, 0, null);
        handleCommand3(-2000000004, 0, null);
        openStores(3);
        initScores();
        loadProgress();
        initRecord(0);
        return canvas;
    }

    public static void setCanvasSize(int width, int height) {
        if (doubleBuffered && (height != screenHeight || width != screenWidth)) {
            backBuffer = Image.createImage(width, height);
        }
        screenWidth = width;
        screenHeight = height;
    }

    private static void launchThread() {
        lastTickMillis = System.currentTimeMillis();
        gameThread = new Thread(canvas);
        gameThread.start();
    }

    private static void initCommands() {
        int other;
        if (GameCanvas.useAltLabels) {
            leftPriority = 2;
            other = 1;
        } else {
            leftPriority = 1;
            other = 2;
        }
        minusAction = other;
        leftCommand = new Command("+", 1, leftPriority);
        minusCommand = new Command("-", 1, minusAction);
    }

    private static void readManifest() {
        midletVersion = getAppProperty(game, "MIDlet-Version");
        if (midletVersion == null) {
            midletVersion = "0.0.0";
        }
        String skPos;
        if ((skPos = getAppProperty(game, "ms-skPos")) != null) {
            GameCanvas.setAltLabels(parseBoolean(skPos));
        }
        String demoMode;
        if ((demoMode = getAppProperty(game, "ms-demoMode")) != null) {
            currentTier = Integer.parseInt(demoMode);
        }
        demoActive = currentTier != defaultDemo;
        if (demoActive) {
            demoUrl = getAppProperty(game, "ms-demoUrl");
            String demoDurationStr;
            if ((demoDurationStr = getAppProperty(game, "ms-demoDuration")) != null) {
                demoFlags |= 2;
                demoDuration = Integer.parseInt(demoDurationStr);
                if (demoDuration <= 0) {
                    demoDuration = 60;
                }
            } else {
                String demoLevels = getAppProperty(game, "ms-demoLevels");
                demoFlags |= 1;
                altScoreValue = demoLevels == null ? 3 : Integer.parseInt(demoLevels);
                if (altScoreValue <= 0) {
                    altScoreValue = 3;
                }
            }
            altTextA = getAppProperty(game, "Glu-Demo-Activation-Purchase-Subscribe");
            altTextB = getAppProperty(game, "Glu-Demo-Activation-Purchase-Unlimited");
            baseUrl = getAppProperty(game, "Glu-Demo-Activation-Purchase-URL");
            demoPhoneError = getAppProperty(game, "Glu-Demo-Upgrade-Phone-Number-Error");
            demoPhoneSucceed = getAppProperty(game, "Glu-Demo-Upgrade-Phone-Number-Succeed");
            demoPhoneFail = getAppProperty(game, "Glu-Demo-Upgrade-Phone-Number-Fail");
        }
        String canvasVar;
        canvasVariance = (canvasVar = getAppProperty(game, "Glu-Canvas-Variance")) == null ? 0 : Integer.parseInt(canvasVar);
        ignoreNotify = parseBoolean(getAppProperty(game, "Glu-Ignore-Notify"));
        String upSell;
        if ((upSell = getAppProperty(game, "ms-upSell")) != null) {
            dialogId = Integer.parseInt(upSell);
        }
        alternateUrl = getAppProperty(game, "ms-upSellUrl");
        musicOff = parseBoolean(getAppProperty(game, "Glu-No-Settings"));
        useDoubleBuffer = parseBoolean(getAppProperty(game, "Glu-Use-Double-Buffer"));
        bonusRound = parseBoolean(getAppProperty(game, "Glu-Cheats-Enable"));
        debugEnabled = parseBoolean(getAppProperty(game, "Glu-Test-Localisation"));
        String idle;
        if ((idle = getAppProperty(game, "Glu-Idle-Threshold")) != null) {
            idleLimit = Integer.parseInt(idle);
        }
        if (mrcEnabled) {
            mrcEnabled = parseBoolean(getAppProperty(game, "Glu-Mrc-Enabled"));
        }
        mrcEnabled = parseBoolean(getAppProperty(game, "Glu-Mrc-Enabled"));
        carrierDeviceId = getAppProperty(game, "CarrierDeviceId");
        carrierId = getAppProperty(game, "CarrierId");
        mrcServer = getAppProperty(game, "MRC-Server");
        String mrcGame;
        gameId = (mrcGame = getAppProperty(game, "Glu-Mrc-Game-Id")) == null ? 0 : Integer.parseInt(mrcGame);
        getAppProperty(game, "Glu-Sound-Type");
        setLanguage(getAppProperty(game, "ms-multiLang"));
        String leftKeyStr;
        leftKey = (leftKeyStr = getAppProperty(game, "Glu-Left-Key-Code")) == null ? 21 : Integer.parseInt(leftKeyStr);
        String rightKeyStr;
        rightKey = (rightKeyStr = getAppProperty(game, "Glu-Right-Key-Code")) == null ? 22 : Integer.parseInt(rightKeyStr);
        String backKeyStr;
        backKeyCode = (backKeyStr = getAppProperty(game, "Glu-Back-Key-Code")) == null ? -8 : Integer.parseInt(backKeyStr);
    }

    private static void loadResources() {
        queueLoad(622723328);
        System.out.println("1");
        queueLoad(622723865);
        System.out.println("12");
        queueLoad(622723904);
        System.out.println("13");
        System.out.println("womeicuoo");
        flushQueue();
        System.out.println("5");
        labelA = getString(570360348);
        System.out.println(new StringBuffer().append("6 strYes=").append(labelA).toString());
        labelB = getString(570360350);
        System.out.println("7");
        langChars = getString(570360349).toCharArray();
        System.out.println("8");
        helpChars = getString(570360282).toCharArray();
        System.out.println("9");
        menuChars = getString(570360351).toCharArray();
        System.out.println("10");
        gameOverChars = getString(570360281).toCharArray();
        System.out.println("11");
        leftShiftChars = getString(570360352).toCharArray();
        System.out.println("12");
        getString(570360353).equals("1");
        System.out.println("13");
        cachedIds = loadIntArray(0);
        System.out.println("14");
        listText = getString(570360346);
        System.out.println("15");
        msgBody = getString(570360347);
        System.out.println("16");
        if (largeFont == null) {
            largeFont = loadFrameById(572130102);
        }
        if (mediumFont == null) {
            mediumFont = loadFrameById(572130103);
        }
        if (deleteLabel == null) {
            deleteLabel = loadFrameById(572130104);
        }
        bottomReserve = Math.max(largeFont.height, mediumFont.height);
        borderFrame = loadFrameById(572130099);
        updateBorderWidth();
        backgroundSprite = loadFrameById(572130100);
        System.out.println("17");
        byte[] bytes;
        backgroundSprite2 = loadFrame(bytes = loadBytes(572130101));
        instance2 = new GameScreen(Font.getFont(0, 0, 8), 9843250, 0);
        System.out.println("18");
        initFonts();
        System.out.println("19");
    }

    private static void loadProgress() {
        int loaded = 0;
        if (hasStoreRecords(0)) {
            try {
                byte[] bytes = readRecord(0, 1);
                DataInputStream stream;
                readScores(stream = new DataInputStream(new ByteArrayInputStream(bytes)));
                stream.close();
                loaded = 1;
            } catch (IOException ex) {
                resetStore(0);
                throw new RuntimeException();
            }
        }
        if (loaded == 0) {
            resetScores();
        }
    }

    private static void saveProgress() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            DataOutputStream out;
            writeScores(out = new DataOutputStream(buffer));
            int remaining = 512 - buffer.size();
            while (remaining-- > 0) {
                buffer.write(0);
            }
            writeRecord(0, 1, buffer.toByteArray());
            buffer.close();
            return;
        } catch (IOException ex) {
            throw new RuntimeException();
        }
    }

    private static void setLanguage(String lang) {
        if (!"1".equals(lang) && !"multi".equals(lang)) {
            int index = 0;
            int from = 0;
            int indexOf;
            while ((indexOf = "en\0".indexOf(0, from)) != -1 && !"en\0".substring(from, indexOf).equals(lang)) {
                from = indexOf + 1;
                index++;
            }
            if (indexOf == -1) {
                index = 0;
            }
            setBank(readIntAt("\u0800\u001d", index));
            readIntAt("\0\u0001", index);
            return;
        }
    }
}
