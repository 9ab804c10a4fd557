import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Instances carry font metrics such as m_height, which the screen code uses as the line height,
 * and defaultFont is one of them. The static fields hold the whole menu, options and splash state,
 * with currentState as the screen number both state machines switch on.
 */
public final class GameScreen {

    private int m_height;

    private int[] m_lineWidths;

    private short[] m_widthCache;

    private byte[] m_limitsCache;

    private byte[] m_cache;

    private byte[] m_langCache;

    private byte[] m_cacheLenghts;

    private byte[] m_glyphCache;

    public static String appName;
    public static String appVersion;
    public static String vendorName;
    public static String storeUrl;
    public static String textYes;
    public static String textNo;
    /**
     * Read in updateMenu: -1 confirms a question dialog, -2 declines it, and 3 or 4 blocks the
     * back key.
     */
    public static int dialogState;
    public static int menuIndex = -1;
    private static int[] palette;
    public static boolean menuVisible;
    public static boolean animating;
    private static char[][] charTable;
    public static boolean repaintNeeded = true;
    public static int margin;
    public static boolean waitingForKey = false;
    public static byte[][] levelData;
    public static boolean[][] levelFlags;
    public static String textOk;
    public static String textBack;
    public static String textSelect;
    public static String textPause;
    public static String textContinue;
    private static boolean initialized = false;
    public static String perfectText;
    private static int blinkTimer;
    private static String textConfirmExit;
    // 2000000000 means there is no state to go back to
    private static int backState = 2000000000;
    private static String[] menuItems;
    private static String textMenuTitle;
    private static String textPlay;
    private static String textNewGame;
    private static String textHelp;
    private static String textCredits;
    private static String textExit;
    public static boolean resourcesLoaded;
    public static String levelTitle;
    public static String levelFormat;
    public static String goalFormat;
    public static String bonusIntroTitle;
    public static String bonusEndTitle;
    public static String bonusIntroCaption;
    public static String bonusEndCaption;
    public static String levelPassedCaption;
    public static String levelFailedCaption;
    public static String levelCompleteTitle;
    public static String levelFailedTitle;
    public static String gameCompleteTitle;
    public static String scoreFormat;
    private static String perfectMessage;
    private static Sprite styleIcon;
    private static Sprite soundIcon;
    private static Sprite doneIcon;
    private static int savedEnemyX;
    private static int savedEnemyY;
    private static int iconSize;
    private static int iconPadding;
    private static int[] iconCenters;
    private static int optionCount;
    private static int selectedOption;
    public static char[] selectTitle;
    private static String doneText;
    private static String[] enemyNames;
    private static String[] styleNames;
    private static String[] soundNames;
    private static String[] pieceNames;
    private static String[] playerNames;
    private static int trialTimer = 0;
    public static int level;
    private static int confirmAction;
    public static String pressKeyText;
    public static Sprite logoSprite;
    private static int logoX;
    private static int logoY;
    private static int logoStartX;
    private static int logoStartY;
    private static int logoStep;
    private static int logoTargetX;
    private static int logoTargetY;
    private static Sprite[] logoFrames;
    public static Sprite currentLogo;
    private static Thread loaderThread;
    public static String loadingText;
    public static int splashIndex;
    public static int[] splashIds;
    private static Sprite[] splashImages;
    public static int scoreCount;
    public static Animation loadingAnimation;
    public static int pieceCount;
    /**
     * For example, a 10-element ENEMY_TABLE gives MAX_ENEMY 4. It also sets how many enemy names
     * loadMenuResources reads.
     */
    public static final int MAX_ENEMY = GameScreen.ENEMY_TABLE.length / 2 - 1;
    public static final int MAX_SOUND = GameScreen.SOUND_TABLE.length - 1;
    public static final int MAX_STYLE = GameScreen.STYLE_TABLE.length - 1;
    public static final int MAX_PLAYER = GameScreen.PLAYER_TABLE.length / 3 - 2;
    public static int[][] layoutPoints;
    public static int elapsedTime;
    public static int moveCount;
    public static int comboCount;
    public static int bonusPoints;
    public static int livesLeft;
    public static int pieceIndex;
    public static int enemyIndex;
    public static int playerIndex;
    public static int soundIndex;
    public static int styleIndex;
    public static int targetScore;
    public static int perfectScore;
    public static int highScore;
    public static int gameResult;
    public static boolean bonusRound = false;
    public static int levelScore;
    public static byte[] optionTypes;
    public static Animation playerAnimation;
    public static Animation enemyAnimation;
    public static Sprite[] pieceSprites;
    public static char maskChar = '*';
    public static int trialNotice;
    public static int currentState;
    public static int screenHeight;
    public static int screenWidth;
    public static GameScreen defaultFont;
    public static int trialMaxPlays;
    public static String purchaseLink;
    public static int trialSeconds;
    public static int trialLimits;
    public static int trialPlays;
    public static boolean trialMode;
    public static boolean trialExpired;
    public static boolean creditsHidden;
    public static int blinkCount;
    public static boolean forceRepaint;
    public static int trialLevels;

    // Asks the server; true when it answers '0', false when it answers '1' or after three failed attempts
    private static boolean GetInfo(String url) {
        HttpConnection httpConn = null;
        InputStream in = null;
        int nAttemps = 0;
        for (;;) {
            try {
                httpConn = (HttpConnection) Connector.open(url);
                httpConn.setRequestMethod("GET");
                httpConn.setRequestProperty("User-Agent",
                                            "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                httpConn.setRequestProperty("Content-Type",
                                            "application/octet-stream");
                httpConn.setRequestProperty("Connection", "close");

                // The continue below still runs the finally block, so every attempt closes its
                // connection before the next one opens.
                if (httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
                    // Server didn't respond with HTTP OK (200)
                    if (++nAttemps > 2) {
                        return false;
                    }
                    continue;
                }

                in = httpConn.openInputStream();
                byte[] data = new byte[6];
                // Only the first byte is checked. If the read returns nothing, data[0] stays 0
                // from array initialisation and falls through to the retry count.
                in.read(data);
                if (data[0] == '0') {
                    return true;
                }
                if (data[0] == '1') {
                    return false;
                }
                if (++nAttemps > 2) {
                    return false;
                }
            } catch (Exception ioe) {
                // Catches any exception due to connection and retries
                if (++nAttemps > 2) {
                    return false;
                }
            } finally {
                // Any exception while closing ends the call with false, whatever the body
                // returned.
                try {
                    if (httpConn != null) {
                        httpConn.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception closingException) {
                    return false;
                }
            }
        }
    }

    /**
     * Routes the host's numbered events for the menu screens. Every branch reports the event as
     * not handled.
     */
    private static boolean dispatchMenuEvent(int event, int param, Object arg) {
        int nextState;
        switch (event) {
            case -2000000010:
                paint((Graphics) arg);
                return false;
            case -2000000009:
                updateMenu(param);
                return false;
            // State 2000000001 gets no soft keys. The next update turns it into the loading state
            // 8.
            case -2000000007:
                nextState = 2000000001;
                break;
            // Runs once, guarded by resourcesLoaded. In trial mode the menu has no New Game item
            // and the exit text uses string id 0.
            case -2000000006:
                if (!resourcesLoaded) {
                    prepareStrings();
                    textConfirmExit = getString(570360357);
                    textMenuTitle = getString(570360358);
                    textPlay = getString(570360355);
                    textNewGame = getString(570360354);
                    textHelp = getString(570360278);
                    textCredits = getString(570360279);
                    textExit = getString(!trialMode ? 570360356 : 0);
                    Vector items = new Vector(5);
                    items.addElement(textPlay);
                    if (!trialMode) {
                        items.addElement(textNewGame);
                    }
                    if (!creditsHidden) {
                        items.addElement(textCredits);
                    }
                    items.addElement(textHelp);
                    items.addElement(textExit);
                    menuItems = toStringArray(items);
                    levelFormat = getString(570360359);
                    goalFormat = getString(570360360);
                    levelPassedCaption = getString(570360362);
                    levelFailedCaption = getString(570360363);
                    levelCompleteTitle = getString(570360364);
                    levelFailedTitle = getString(570360365);
                    gameCompleteTitle = getString(570360366);
                    scoreFormat = getString(570360361);
                    perfectMessage = perfectText;
                    // Three icon cells share the width inside the margins. For example, width 176
                    // and margin 8 give (176 - 16) / 3 = 53 and a padding of 5.
                    iconSize = (screenWidth - (margin << 1)) / 3;
                    iconPadding = iconSize / 10;
                    startThread(3, null);
                }
                return false;
            case -2000000005:
                freeResourceGroup(622723867);
                return false;
            case -2000000001:
                // The menu key opens the main menu only while a game is running. In other states
                // it is ignored.
                if (currentState == 0) {
                    nextState = 3;
                    break;
                }
                return false;
            default:
                return false;
        }
        setMenuState(nextState);
        return false;
    }

    /**
     * Enters a screen state and sets its soft keys. currentState changes only after the switch, so
     * the helpers called here still see the old state.
     */
    private static void setMenuState(int newState) {
        int softKeys = 0;
        // Returning to play (state 0) keeps any open dialog; every other state closes them first.
        if (newState != 0) {
            closeDialogs();
        }
        switch (newState) {
            case 0:
                backState = 2000000000;
                animating = false;
                margin = 0;
                resumeGame();
                softKeys = 8;
                break;
            case 1:
                backState = 2000000000;
                loadLevel(level);
                showLevelDialog(true);
                prepareLevel();
                softKeys = 1;
                break;
            case 2:
                showLevelDialog(false);
                // Only a passed, non-bonus level is recorded and advances the level. updateMenu
                // then sees level already incremented.
                if (!bonusRound && levelScore >= targetScore) {
                    // Level 49 is the last one; updateMenu wraps level 50 back to 0.
                    if (level == 49) {
                        playSound(184550181);
                    }
                    recordScore(0, level, levelScore);
                    if (scoreCount > 0) {
                        saveScores();
                    }
                    level++;
                    saveProgress();
                }
                softKeys = 1;
                break;
            case 3:
                backState = 0;
                showMenu(menuItems, defaultFont, textMenuTitle, null);
                setDialogBounds(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                menuVisible = true;
                softKeys = 1;
                break;
            case 4:
                backState = 3;
                showTextDialog(0, textHelp, null);
                softKeys = 1;
                break;
            case 5:
                backState = 3;
                showTextDialog(1, textCredits, null);
                softKeys = 4;
                break;
            case 6:
                {
                    backState = 3;
                    String question;
                    if (confirmAction == 1) {
                        question = textNewGame + "?";
                    } else {
                        question = textConfirmExit;
                    }
                    showTextDialog(2, question, null);
                    softKeys = 1;
                    break;
                }
            case 7:
                backState = 2000000000;
                enterOptions();
                optionCount = 0;
                selectedOption = 0;
                // type 6 marks an option that is not shown
                for (int i = 0; i < optionTypes.length; i++) {
                    if (optionTypes[i] != 6) {
                        optionCount++;
                    }
                }
                updateOptionText();
                // paint moves enemyAnimation into an icon cell, so its play position is kept here
                // and restored when the options close.
                savedEnemyX = enemyAnimation.x;
                savedEnemyY = enemyAnimation.y;
                softKeys = 1;
                break;
            case 8:
                backState = 2000000000;
                animating = false;
                startLoading();
                break;
            default:
                break;
        }
        // Bit 2 adds the back soft key whenever a back state exists.
        if (backState != 2000000000) {
            softKeys |= 2;
        }
        if (newState != 2000000001) {
            setSoftKeys(softKeys);
        }
        currentState = newState;
        requestRepaint();
    }

    /**
     * Per-frame input and logic. elapsed is in milliseconds, as the trial timer and blink timing
     * show.
     */
    private static void updateMenu(int elapsed) {
        boolean confirmed = false;
        forceRepaint = true;
        // Back is handled before the switch, so the switch below runs on the state just entered,
        // in the same frame.
        if (backState != 2000000000 && dialogState != 3 && dialogState != 4 && isKeyPressed(2097152)) {
            if (currentState == 5) {
                saveProgress();
            }
            setMenuState(backState);
        }
        // Screens whose back state is the main menu (help, credits, the question dialog) never
        // read the confirm keys.
        if (backState != 3 && currentState != 0) {
            confirmed = isKeyPressed(4194304) || isKeyPressed(16);
        }
        switch (currentState) {
            case 0:
                // Bit 2 of trialLimits enables the time limit and bit 1 the level limit. The timer
                // counts milliseconds against trialSeconds.
                if (trialMode && (trialLimits & 2) != 0) {
                    trialTimer += elapsed;
                    if (trialTimer >= trialSeconds * 1000) {
                        trialTimer = 0;
                        showTrialScreen(trialMode && trialExpired ? 22 : trialPlays == trialMaxPlays && purchaseLink != null ? 22 : 21);
                        trialNotice = 1;
                    }
                }
                if (isKeyPressed(2097152)) {
                    setMenuState(3);
                    return;
                }
                if (blinkCount > 0) {
                    blinkTimer += elapsed;
                    // Subtracting 500 keeps the remainder. For example, five 120 ms frames make
                    // 600, leaving 100 and one fewer blink.
                    if (blinkTimer > 500) {
                        blinkTimer -= 500;
                        blinkCount--;
                    }
                }
                updateGame(elapsed);
                if (gameResult == 3) {
                    setMenuState(2);
                    return;
                }
                if (gameResult == 4) {
                    setMenuState(7);
                    return;
                }
                // Repaint is forced on every frame except a plain game frame.
                forceRepaint = false;
                return;
            case 1:
                if (confirmed) {
                    levelTitle = null;
                    setMenuState(0);
                    return;
                }
                break;
            case 2:
                if (confirmed) {
                    if (trialMode && (trialLimits & 1) != 0 && level >= trialLevels) {
                        showTrialScreen(trialMode && trialExpired ? 22 : trialPlays == trialMaxPlays ? 22 : 21);
                        trialNotice = 1;
                        return;
                    }
                    // After the last level the game wraps to level 0. State -2000000000 has no
                    // case in setMenuState, so only the state number changes.
                    if (level == 50) {
                        level = 0;
                        setMenuState(-2000000000);
                        return;
                    }
                    // level was already advanced, so level % 10 == 0 means a group of ten was just
                    // cleared. For example, passing level 9 makes level 10 and starts the bonus
                    // round.
                    if (!bonusRound && levelScore >= targetScore && level % 10 == 0) {
                        prepareBonusRound();
                        setMenuState(-2000000000);
                        return;
                    }
                    setMenuState(1);
                    return;
                }
                break;
            case 3:
                // Items are matched by their text. The Play item matches nothing, so next stays 0
                // and the game resumes.
                if (confirmed) {
                    String item = getSelectedItem();
                    int next = 0;
                    if (item.equals(textNewGame)) {
                        next = 6;
                        // Answering yes to New Game goes to state 1, which loads the current
                        // level.
                        confirmAction = 1;
                    } else if (item.equals(textHelp)) {
                        next = 4;
                    } else if (item.equals(textCredits)) {
                        next = 5;
                    } else if (item.equals(textExit)) {
                        if (trialMode) {
                            showTrialScreen(trialMode && trialExpired ? 22 : trialPlays == trialMaxPlays ? 22 : 21);
                            trialNotice = 1;
                            return;
                        }
                        next = 6;
                        confirmAction = -2000000000;
                    }
                    setMenuState(next);
                    closeMenu();
                    return;
                }
                break;
            case 6:
                {
                    int target;
                    switch (dialogState) {
                        // -2 (no) returns to the back state, -1 (yes) goes to confirmAction. Any
                        // other value keeps the dialog waiting.
                        case -2:
                            target = backState;
                            break;
                        case -1:
                            target = confirmAction;
                            break;
                        default:
                            return;
                    }
                    setMenuState(target);
                    return;
                }
            case 7:
                {
                    if (confirmed) {
                        applyOption(selectedOption);
                        playerAnimation.x = layoutPoints[14][0];
                        playerAnimation.y = layoutPoints[14][1];
                        enemyAnimation.x = savedEnemyX;
                        enemyAnimation.y = savedEnemyY;
                        setMenuState(0);
                        return;
                    }
                    int base;
                    int step;
                    // Adding optionCount to selectedOption - 1 keeps the modulo non-negative. For
                    // example, with selection 0 of 3 options, (0 - 1 + 3) % 3 = 2.
                    if (isKeyPressed(64)) {
                        base = selectedOption - 1;
                        step = optionCount;
                    } else {
                        if (!isKeyPressed(32)) {
                            break;
                        }
                        base = selectedOption;
                        step = 1;
                    }
                    selectedOption = (base + step) % optionCount;
                    updateOptionText();
                    break;
                }
            case 8:
                if (resourcesLoaded) {
                    setMenuState(1);
                    return;
                }
                // Advances the loading animation by a fixed 100 ms, whatever time has passed.
                loadingAnimation.update(100);
                return;
            case 9:
                return;
            case 2000000001:
                setMenuState(8);
                return;
            default:
                break;
        }
    }

    /**
     * Shows the intro or result dialog for the current level. The bonus intro is a plain message
     * and returns early.
     */
    private static void showLevelDialog(boolean intro) {
        String title;
        String text;
        String caption;
        String status;
        if (bonusRound) {
            if (intro) {
                showMessage(bonusIntroTitle, defaultFont, bonusIntroCaption, null);
                setDialogBounds(screenWidth >> 1, screenHeight >> 1, 0, 0, 432);
                return;
            }
            title = bonusEndTitle;
            text = format(scoreFormat, new String[]{String.valueOf(levelScore)});
            caption = bonusEndCaption;
            status = null;
        } else {
            // Levels are numbered 1 to 10 within each group. For example, level 23 shows as 4.
            String levelText = format(levelFormat, new String[]{String.valueOf(level % 10 + 1)});
            String result = null;
            String heading;
            String body;
            if (intro) {
                heading = levelTitle;
                body = format(goalFormat, new String[]{String.valueOf(targetScore), String.valueOf(perfectScore)});
            } else {
                if (levelScore >= targetScore) {
                    result = levelPassedCaption;
                    heading = level == 49 ? gameCompleteTitle : levelCompleteTitle;
                } else {
                    result = levelFailedCaption;
                    heading = levelFailedTitle;
                }
                body = format(scoreFormat, new String[]{String.valueOf(levelScore)});
                // The perfect-score line is added on top of the pass or fail text.
                if (levelScore >= perfectScore) {
                    body = body + "\n" + perfectMessage;
                }
            }
            title = heading;
            text = body;
            caption = levelText;
            status = result;
        }
        showTitledMessage(title, text, defaultFont, caption, status);
    }

    private static void updateOptionText() {
        String text = null;
        switch (optionTypes[selectedOption]) {
            case 0:
                text = styleNames[styleIndex];
                break;
            case 1:
                text = soundNames[soundIndex];
                break;
            case 2:
                text = pieceNames[pieceIndex];
                break;
            case 3:
                text = playerNames[playerIndex];
                break;
            case 4:
                text = enemyNames[enemyIndex];
                break;
            case 5:
                text = doneText;
                break;
            default:
                break;
        }
        showMessage(text, defaultFont, null, null);
        // Places the option name below the title line and the icon row.
        int top = margin + defaultFont.m_height + iconSize;
        setDialogBounds(margin, top, screenWidth - (margin << 1), screenHeight, 389);
    }

    public static void loadMenuResources() {
        loadSettings();
        loadGameStrings();
        bonusIntroTitle = getString(1644102128);
        bonusEndTitle = getString(1644102129);
        bonusIntroCaption = getString(1644102130);
        bonusEndCaption = getString(1644102131);
        selectTitle = getString(1644102135).toCharArray();
        styleIcon = loadSequenceById(1645937017);
        doneIcon = loadSequenceById(1645937019);
        soundIcon = loadSequenceById(1645937018);
        // centres of the three icon cells across the screen
        iconCenters = new int[3];
        int cell = (screenWidth - (margin << 1)) / 3;
        for (int i = 0; i < 3; i++) {
            iconCenters[i] = margin + (cell >> 1) + i * cell;
        }
        doneText = getString(1644102152);
        enemyNames = loadStringArray(1644102136, MAX_ENEMY);
        styleNames = loadStringArray(1644102146, MAX_STYLE);
        soundNames = loadStringArray(1644102143, MAX_SOUND);
        // The piece names follow pieceCount rather than a MAX_ constant.
        pieceNames = loadStringArray(1644102149, pieceCount);
        playerNames = loadStringArray(1644102139, MAX_PLAYER);
        unloadResource(622723901);
        // resourcesLoaded is set last. updateMenu waits on it before leaving the loading state.
        buildOptionList();
        resourcesLoaded = true;
    }

    private static void paint(Graphics graphics) {
        if (currentState == 0) {
            paintGame(graphics);
            return;
        }
        if (currentState == 8) {
            paintBackground(graphics);
            // Anchor 17 is horizontal centre plus top. For example, height 208 places the text at
            // 208 - 69 = 139.
            defaultFont.drawString(graphics, loadingText, screenWidth >> 1, screenHeight - screenHeight / 3, 17);
            return;
        }
        if (currentState == 7) {
            int top = margin;
            defaultFont.drawChars(graphics, selectTitle, screenWidth >> 1, top, 17);
            // Anchor 33 (horizontal centre plus bottom) makes iconY the baseline of the icon row.
            int iconY = top + (defaultFont.m_height + iconSize - (iconPadding << 1));
            for (int i = 0; i < optionCount; i++) {
                if (i == selectedOption) {
                    graphics.setColor(15906560);
                    graphics.drawRect(iconCenters[i] - (iconSize - iconPadding >> 1), iconY + iconPadding * 3 - iconSize + 3, iconSize - (iconPadding << 1), iconSize - (iconPadding << 1));
                }
                Animation animation;
                switch (optionTypes[i]) {
                    case 0:
                        styleIcon.paint(graphics, iconCenters[i], iconY, 33);
                        continue;
                    case 1:
                        soundIcon.paint(graphics, iconCenters[i], iconY, 33);
                        continue;
                    case 2:
                        pieceSprites[pieceIndex].paint(graphics, iconCenters[i], iconY, 33);
                        continue;
                    case 3:
                        // Player and enemy are drawn by moving their animations into the cell.
                        // updateMenu restores their positions when the options close.
                        playerAnimation.x = iconCenters[i];
                        playerAnimation.y = iconY;
                        animation = playerAnimation;
                        break;
                    case 4:
                        enemyAnimation.x = iconCenters[i];
                        enemyAnimation.y = iconY;
                        animation = enemyAnimation;
                        break;
                    case 5:
                        doneIcon.paint(graphics, iconCenters[i], iconY, 33);
                        continue;
                    default:
                        continue;
                }
                animation.paint(graphics);
            }
        }
    }

    private static boolean dispatchSplashEvent(int event, int param, Object arg) {
        boolean handled = false;
        switch (event) {
            case -2000000010:
                paintSplash((Graphics) arg);
                break;
            case -2000000009:
                updateSplash(param);
                break;
            // Releases every splash image and logo reference. Afterwards the splash screens cannot
            // be painted.
            case -2000000008:
                logoSprite = null;
                for (int i = 0; i < splashImages.length; i++) {
                    unloadResource(splashIds[i]);
                }
                splashImages = null;
                currentLogo = null;
                logoFrames = null;
                break;
            case -2000000007:
                splashIndex = 0;
                setSplashState(2000000001);
                break;
            case -2000000006:
                logoSprite = loadSequenceById(33555233);
                break;
            // This is the only event the splash handler reports as handled.
            case -2000000004:
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private static void setSplashState(int newState) {
        repaintNeeded = true;
        int softKeys = 0;
        switch (newState) {
            case 3:
                showTextDialog(2, pressKeyText, null);
                waitingForKey = true;
                softKeys = 1;
                break;
            case 4:
                {
                    animating = false;
                    waitingForKey = false;
                    int logoHeight = logoSprite.height;
                    logoFrames = new Sprite[3];
                    // The logo appears in three steps: its first 60 pixels, its first 79, then the
                    // whole image.
                    logoFrames[0] = new Sprite(logoSprite, 0, 0, 60, logoHeight);
                    logoFrames[1] = new Sprite(logoSprite, 0, 0, 79, logoHeight);
                    logoFrames[2] = logoSprite;
                    logoStep = 0;
                    // + binds before >>, so this is (screenWidth + width) / 2. For example, width
                    // 176 and logo 100 give a start of 138 and a target of 38.
                    logoStartX = screenWidth + logoSprite.width >> 1;
                    logoStartY = (screenHeight - logoHeight) / 2;
                    logoTargetX = (screenWidth - logoSprite.width) / 2;
                    logoTargetY = logoStartY;
                    startSplashAnimation();
                    playSound(184550178);
                    break;
                }
            case 5:
                logoStep = 0;
                logoX = logoTargetX;
                logoY = logoTargetY;
                setInterval(1, 250);
                break;
            case 6:
                setDelay(1, 800);
                currentLogo = logoSprite;
                break;
            case 7:
                // The loading label is placed 10 pixels under the logo and is as wide as it. The
                // loader thread is kept in loaderThread.
                showLabel(loadingText, null, new GameScreen(Font.getDefaultFont(), 16777215, 0));
                setDialogBounds(screenWidth / 2, logoTargetY + logoSprite.height + defaultFont.m_height + 10, logoSprite.width, 10, 16);
                loaderThread = startThread(0, null);
                break;
            case 8:
                logoStep = 0;
                animating = false;
                setDelay(1, 1000);
                break;
            case 9:
                forceRepaint = true;
                // Each splash image is shown for 3000 ms, chosen by splashIndex.
                showImage(splashImages[splashIndex], 3000);
                setDialogBounds(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                break;
            default:
                break;
        }
        if (newState != 2000000001) {
            setSoftKeys(softKeys);
        }
        currentState = newState;
        requestRepaint();
    }
}
