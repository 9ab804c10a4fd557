import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    private short[] shortData;

    private byte[] byteLevels;

    private byte[] alphaData;

    private byte[] byteData;

    public static String[] buttonLabels;

    public static String titleText, hintText, helpText2, footerText2;

    public static String[] actionItems;

    public static int currentAction;

    public static char[] charBuffer = new char[10];

    public static int inputLength = -1;

    public static int currentScreen;

    public static int boundsX;

    public static boolean active;

    public static boolean drawEnabled = true;

    public static Sprite hudSprite;

    public static int margin;

    public static boolean busy = false;

    public static int[] cellSizes;

    public static byte[][] byteTables;

    public static boolean[][] actionDone;

    public static boolean mrcMode = false;

    public static String bannerText;

    public static String hudPrefix;

    public static String labelBack;

    public static String helpText3;

    public static String buttonText;

    public static String errorText;

    public static String versionText;

    public static String hintSuffix;

    private static int pendingAction = 0;

    private static Stack stateStack;
    private static Stack actionStack;

    private static Integer[] cachedIntegers;
    private static String[] menuEntries;
    private static String buildLabel, footerText;
    private static int maxPosition;
    private static String[] menuEntries2, pageEntries, levelNames;
    private static String bonusFormat, buttonLabelB;
    public static String copyrightText;

    private static final char[] emptyChars = "".toCharArray();

    private static Sprite[] spriteList;
    public static Sprite iconSprite;
    private static Sprite cursorSprite3, barSprite, dotSprite, cursorSprite4, coinSprite;

    private static char[][] displayLines;
    private static int currentStep, previousStep, scrollX;
    public static char[][] charRows;
    public static boolean layoutDirty = false;

    public static int highlightIndex;
    public static int position;
    public static int bonusCount3;
    public static int[] scores;
    public static boolean[] keyPressed;
    public static int[] levelScores;
    public static int barLength;
    public static int timerTicks;
    public static int indexE, nextGoldGoal;
    public static int endRows;
    public static boolean endlessMode = false;
    public static Game_DINER2_1P game;
    public static int currentState;
    public static int screenHeight;
    public static int screenWidth;
    public static GameScreen instance2;
    public static int baseWidth;
    public static int lockedTier;
    public static String tipOne;
    public static String tipTwo;
    public static String demoUrl;
    public static String infoMessage;
    public static String bonusText;
    public static String helpLine;
    public static String creditsLine;
    public static int demoFlags;
    public static int currentTier;
    public static boolean demoActive;
    public static String endlessMessage;
    public static String altTextA, altTextB;
    public static String baseUrl;
    public static String demoPhoneError, demoPhoneFail, demoPhoneSucceed;
    public static String alternateUrl;
    public static String buyMessageKey;
    public static int dialogId;
    public static boolean mrcEnabled;
    public static boolean bonusRound;
    public static boolean musicOff;
    public static String midletVersion;
    public static int gameId;
    public static boolean needsRedraw;
    public static int bonusCount;
    public static int altScoreValue;


    /**
     * Enters a state: builds its screen, then sets soft keys and resets key flags. State 8 is a
     * back marker and is replaced by the state and item popped from history. States -1 and 0 clear
     * history first.
     */
    private static void changeState(int state) {
        int item = 0;
        int ok = 0;
        drawEnabled = true;

        if (state == -1 || state == 0) {
            clearHistory();
        } else if (state == 8) {
            // go back to the previous state and its selected item
            state = popScreen();
            // pushHistory always pushes both stacks as a pair, so popping one from each keeps them
            // aligned. An empty stack throws here; updateState only picks 8 when stateStack is not
            // empty.
            item = popValue();
        }

        String tips;
        switch (state) {

            case 0:
                // ok collects soft key bits for setSoftKeyChars. Bit 2 is also added below
                // whenever history exists.
                ok = 17;
                currentAction = -3;
                busy = false;
                openList(menuEntries, instance2, null, null);
                setBounds(screenWidth >> 1, margin + iconSprite.height + instance2.lineHeight, screenWidth, screenHeight, 404);
                autoSave(184550179);
                break;

            case 2:
                showStats(computeTotals());
                break;
            case 5:
                setAction(1, helpText3, null);
                ok = 4;
                break;
            case 6:
                setAction(0, buttonText, null);
                ok = 1;
                break;
            case 7:
                openMessage(new StringBuffer().append(footerText).append("\nv").append(midletVersion).append(buildLabel).toString(), instance2, errorText, null);
                break;
            case 16:
                openMessage(endlessMessage, instance2, "ENDLESS SHIFT", "DEMO");
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                break;
            case 19:
                tips = new StringBuffer().append("\n").append(bonusText).toString();
                openMessage(tips, instance2, creditsLine, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                ok = 3;
                break;
            case 20:
                openMessage(new StringBuffer("\n").append(tipTwo).toString(), instance2, getString(0), null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                break;
            case 21:
                tips = new StringBuffer().append("\n").append(infoMessage).toString();
                openMessage(tips, instance2, helpLine, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                ok = 2;
                break;
            case 24:
                if (demoActive && mrcEnabled) {
                    setAction(5, "Upgrade", null);
                    ok = 3;
                    break;
                }
                // without the upgrade option the info message is shown instead
            case 17:
            case 22:
                tips = new StringBuffer().append("\n").append(infoMessage).toString();
                openMessage(tips, instance2, helpLine, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                if (currentTier == baseWidth && demoUrl != null) {
                    ok = 3;
                } else {
                    ok = 2;
                }
                break;

            case 23:
                // && binds tighter than ||, so the buy message shows for lockedTier, or for
                // baseWidth only when alternateUrl is null. Otherwise state 23 opens no dialog.
                if (dialogId == lockedTier || dialogId == baseWidth && alternateUrl == null) {
                    openMessage(unescape(buyMessageKey), instance2, hintSuffix, null);
                    setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                    ok = 2;
                }
                break;

            case 25:
                if (demoActive && mrcEnabled) {
                    buttonLabels = new String[1];
                    buttonLabels[0] = "Your phone number";
                    openMenu(buttonLabels, instance2, "Upgrade", "");
                    setBounds(screenWidth / 2, screenHeight / 2, (9 * screenWidth / 10), screenHeight / 2, 20);
                    ok = 3;
                    break;
                }
                // without the upgrade option the error message is shown instead
            case 26:
                openMessage(demoPhoneError, instance2, "Error", null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                ok = 2;
                break;

            case 27:
                openMessage(demoPhoneSucceed, instance2, "Upgrade", null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                ok = 2;
                break;

            case 28:
                openMessage(demoPhoneFail, instance2, "Error", null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                ok = 2;
                break;
            // Case 14 has no body and shares the level screen setup of 13.
            case 14:

            case 13:
                updateStageDisplay();
                active = false;
                // Starting scrollX at the previous step's page lets updateState slide toward
                // currentStep. For example, after advanceStep moves from step 2 to 3, the view
                // starts at 2*screenWidth.
                scrollX = screenWidth * previousStep;
                ok = 1;
                break;
        }
        selectItem(item);
        // The main menu never gets the back bit, even when history exists.
        if (hasHistory() && state != 0) {
            ok |= 2;
        }
        if (state != 2000000001) {
            setSoftKeyChars(ok);
        }
        currentState = state;
        // Clearing key flags stops the key that caused the change from acting again in the new
        // state.
        clearKeyFlags();
        needsRedraw = true;
    }

    private static boolean isDirty() {
        return layoutDirty;
    }

    /**
     * Advances the current state from key flags. c2 is the next state, and changeState runs only
     * when it is not the stay value. event also scales the level screen scroll below.
     */
    private static void updateState(int event) {
        int i = currentState;
        // 2000000000 means: stay in the current state
        int c2 = 2000000000;
        needsRedraw = true;
        // This flag drives the back path. In state 2000000001 it is consumed and ignored.
        boolean bol = hasKeyFlag(2097152);
        if (bol && currentState == 2000000001) {
            takeKeyFlag(2097152);
            bol = false;
        }
        if (bol) {
            // On screen 5 the flag is left set and only layoutDirty is raised.
            if (currentScreen == 5) {
                layoutDirty = true;
                return;
            } else {
                if (currentAction == -3 || currentAction == 1 || currentAction == 0 || currentAction == 5) {
                    if (i == 5) {
                        // Progress is saved before leaving state 5.
                        saveProgress();
                    }

                    if (i == -2000000003) {
                        c2 = 0;
                    } else if (i == 0) {
                        c2 = -2000000000;
                    } else if (!stateStack.empty()) {
                        c2 = 8;
                    }
                    takeKeyFlag(2097152);
                }
                // These messages always return to the main menu, overriding history.
                if (i == 21 || i == 22 || i == 27 || i == 28) {
                    c2 = 0;
                }
            }
        } else {
            boolean back, select;

            layoutDirty = false;

            switch (i) {
                case 0:
                case 15:
                case 17:
                case 18:
                case 19:
                case 22:
                case 24:
                case 25:
                case 27:
                case 28:
                    select = takeKeyFlag(16) || takeKeyFlag(4194304);
                    if (i == 18)
                        select = true;

                    if (select) {
                        // History is pushed before the choice is acted on, so a later back (state
                        // 8) returns to this state with the same item selected.
                        pushHistory(i, getSelectedItem());
                        String string = getSelectedText();
                        // Menu entries are matched by text, so two entries with equal text always
                        // take the first matching branch.
                        if (i == 0) {
                            if (string.equals(hudPrefix) && !demoActive) {
                                endlessMode = true;
                                // Endless pages hold 3 entries each. For example, bonusCount3 = 25
                                // gives maxPosition (2+1)*3-1 = 8, position 6 and step 2. A bonus
                                // round opens all 15 entries (0 to 14).
                                maxPosition = (bonusRound ? 14 : ((bonusCount3 / 10 + 1) * 3 - 1));
                                position = (bonusCount3 / 10 * 3);
                                currentStep = position / 3;
                                c2 = 14;
                                previousStep = currentStep;
                                break;
                            } else if (string.equals(bannerText)) {
                                endlessMode = false;
                                if (bonusRound) {
                                    maxPosition = 49;
                                    position = bonusCount3;
                                } else {
                                    // Normal levels are paged by 10 and start at the highest
                                    // reached. For example, 37 gives step 3.
                                    maxPosition = bonusCount3;
                                    position = maxPosition;
                                    if (demoActive) {
                                        if ((demoFlags & 0x1) != 0) {
                                            // With demo flag bit 0, the reachable level is capped
                                            // at one below altScoreValue.
                                            if (position >= altScoreValue) {
                                                maxPosition = altScoreValue - 1;
                                                position = maxPosition;
                                            }
                                        }
                                    }
                                }
                                currentStep = position / 10;
                                c2 = 13;
                                previousStep = currentStep;
                                // In demo with flag bit 2, message 19 comes first when bonusCount
                                // > 0 and message 17 otherwise. Without that bit, message 19
                                // always comes first.
                                if (demoActive) {
                                    if ((demoFlags & 0x4) != 0)
                                        c2 = bonusCount > 0 ? 19 : 17;
                                    else
                                        c2 = 19;
                                }
                                break;
                            } else if (string.equals(labelBack)) {
                                c2 = 2;
                                break;
                            } else if (string.equals(helpText3)) {
                                c2 = 5;
                                break;
                            } else if (string.equals(buttonText)) {
                                c2 = 6;
                                break;
                            } else if (string.equals(errorText)) {
                                c2 = 7;
                                break;
                            } else if (hintSuffix != null && string.equals(hintSuffix)) {
                                busy = true;
                                c2 = 23;
                                break;
                            } else if (demoActive && string.equals(tipOne)) {
                                if (demoActive && mrcEnabled) {
                                    c2 = 18;
                                } else if (currentTier == baseWidth && demoUrl != null) {
                                    c2 = 18;
                                } else {
                                    c2 = 20;
                                }
                                break;
                            }
                            c2 = -2000000000;
                            break;
                        }

                        if (i == 17) {

                            if (demoActive && mrcEnabled) {
                                c2 = 24;
                            } else if (currentTier == baseWidth && demoUrl != null) {
                                GameCanvas.openUrlAndExit(game, demoUrl);
                            }
                            break;

                        }

                        if (i == 18 || i == 22) {
                            if (demoActive && mrcEnabled) {
                                c2 = 24;
                            }
                            break;
                        }

                        if (i == 19) {
                            c2 = 13;
                            break;
                        }

                        if (i == 24) {
                            if (demoActive && mrcEnabled) {
                                if (string.equals(altTextA)) {
                                    mrcMode = true;
                                } else if (string.equals(altTextB)) {
                                    mrcMode = false;
                                }

                                if (currentTier == baseWidth) {
                                    GameCanvas.openUrlAndExit(game, buildUrl(""));
                                } else {
                                    c2 = 25;
                                    break;
                                }
                            }
                        } else if (i != 25) {
                            break;
                        }
                        // A phone number shorter than 9 characters goes to error message 26 with
                        // no request. Otherwise the trimmed buffer is sent, and the reply picks 27
                        // or 28. charBuffer holds at most 10 characters.
                        c2 = inputLength < 9 ? 26 : (readRemoteFlag(buildUrl(new String(charBuffer).trim())) ? 27 : 28);
                    }

                    break;
                case 23:
                    if (dialogId == baseWidth && alternateUrl != null) {
                        GameCanvas.openUrlAndExit(game, alternateUrl);
                    }
                    break;
                case 13:
                case 14:
                    needsRedraw = false;
                    // A select key leaves the level screen. With demo flag bit 2 this costs a
                    // credit.
                    back = takeKeyFlag(16) || takeKeyFlag(4194304);
                    int fade = 0;
                    if (back) {
                        c2 = -1;
                        if (demoActive && (demoFlags & 0x4) != 0)
                            spendCredit();
                    } else {
                        if (takeKeyFlag(32)) {
                            fade = 1;
                        } else if (takeKeyFlag(64)) {
                            fade = -1;
                        }
                    }
                    // Page keys jump one whole page: 3 entries in endless mode, 10 otherwise.
                    if (takeKeyFlag(0x100)) {
                        fade = endlessMode ? 3 : 10;
                    } else if (takeKeyFlag(0x80)) {
                        fade = endlessMode ? -3 : -10;
                    }
                    if (fade != 0) {
                        int distance;
                        // Forward moves are clamped to maxPosition: with position 45 and max 49,
                        // +10 moves by 4. Backward moves that would go below 0 are dropped
                        // instead, so position 5 with -10 stays at 5.
                        distance = Math.min(fade, maxPosition - position);
                        if (position + distance <= maxPosition && position + distance >= 0) {
                            position += distance;
                        }

                        int step = endlessMode ? position / 3 : position / 10;
                        if (step != currentStep) {
                            previousStep = currentStep;
                            currentStep = step;
                        }
                        updateStageDisplay();

                    }
                    if (previousStep != currentStep) {
                        // The view slides one screen width per 1000 units of event for each step
                        // of difference. For example, width 240, event 50 and one step give 12 px.
                        // An overshoot snaps to the target page and ends the slide.
                        scrollX += (event * screenWidth * (currentStep - previousStep)) / 1000;

                        if (currentStep > previousStep && scrollX > (screenWidth * currentStep) ||
                                currentStep < previousStep && scrollX < (screenWidth * currentStep)) {
                            scrollX = screenWidth * currentStep;
                            previousStep = currentStep;
                        }
                    }

                    break;
                case 2000000001:
                    switch (pendingAction) {
                        case 1:
                            pushHistory(0, 0);
                            c2 = 2;
                            break;
                        case 2:
                            pushHistory(0, 0);
                            c2 = 13;
                            break;
                        default:
                            c2 = 0;
                            break;
                    }
                    pendingAction = 0;
                    break;

            }
        }
        if (c2 != 2000000000)
            changeState(c2);
        // -2000000000 leaves the menu. It comes from back on the main menu or from a menu entry
        // matched by no branch, and busy is set after the change.
        if (c2 == -2000000000)
            busy = true;
    }

    /**
     * Draws the main menu icon, the level and endless selection screens, and the state 5 text
     * rows. Everything else comes from paintAll.
     */
    private static void paintScreen(Graphics g) {
        if (currentState == 0) {
            iconSprite.drawWithAnchor(g, screenWidth >> 1, margin + 2, 17);
        }
        if (currentState == 13 || currentState == 14) {
            // The info panel is three line heights plus one pixel, enough for the three
            // displayLines.
            int cellW = instance2.lineHeight * 3 + 1;
            int h = screenHeight - margin;
            int w = screenWidth - (margin << 1);

            /*Paint info panel.*/
            g.setColor(0xffe6ce);
            g.fillRect(margin, h - cellW, w, cellW);
            for (int i = 0; i < displayLines.length; i++)
                instance2.drawCharsAligned(g, displayLines[i], (screenWidth >> 1), (h - cellW + (i * instance2.lineHeight)) + 2, 17);

            /*Paint sky and level bar.*/
            int j = h - (barSprite.height << 1) - cellW;

            g.setColor(0x64c8ff);
            g.fillRect(margin, margin, w, cursorSprite3.height << 1);
            drawGradient(g, margin, margin + (cursorSprite3.height << 1), w, j - (cursorSprite3.height << 1), 0x3b14, 0x19825);

            g.setColor(0x283172);
            g.fillRect(margin, j, w, barSprite.height << 1);

            if (currentState == 13) {
                // Shows the 10-level page that contains position: position 37 draws levels 30 to
                // 39. scores and keyPressed therefore need at least first+10 entries.
                int first = (position / 10) * 10;
                int x = margin + (w >> 1) / 10;
                for (int k = 0; k < 10; k++) {
                    // The current level uses the cursor and levels with no score use the bar
                    // sprite. The rest show a coin or a dot, depending on keyPressed.
                    Sprite icon = k + first == position ? cursorSprite4 : scores[k + first] == 0 ? barSprite : (keyPressed[k + first] ? coinSprite : dotSprite);
                    icon.drawWithAnchor(g, x, j + barSprite.height, 3);
                    x += w / 10;
                }
            } else if (currentState == 14) {
                int first = (position / 3) * 3;
                int x = margin + (w >> 1) / 3;
                for (int k = 0; k < 3; k++) {
                    if (k + first == position) {
                        g.setColor(0xffe6ce);
                        g.fillRect(margin + 3 + k * w / 3, ((j + barSprite.height) - (instance2.lineHeight >> 1)) - 1, w / 3 - 6, instance2.lineHeight + 2);
                    }
                    // Every endless page shows the same three levelNames labels; only the
                    // highlight moves.
                    instance2.drawStringAligned(g, levelNames[k], x, (j + barSprite.height) - (instance2.lineHeight >> 1), 17);
                    x += w / 3;
                }
            }


            /*Scroll background*/
            int bx = -(scrollX >> 2) % cursorSprite3.width;
            while (bx < screenWidth) {
                cursorSprite3.draw(g, bx, cursorSprite3.height + margin);
                bx += cursorSprite3.width;
            }

            // Five scenery sprites sit one screen width apart. Each is drawn only when its page
            // overlaps the visible span from scrollX to scrollX+screenWidth.
            int px = 0;
            for (int k = 0; k < 5; k++) {
                if (px <= scrollX && (px + screenWidth) > scrollX || px >= scrollX && px < (scrollX + screenWidth))
                    spriteList[k].drawWithAnchor(g, (px - scrollX) + (screenWidth >> 1), (margin + j) >> 1, 3);
                px += screenWidth;
            }

            paintAll(g, false);


            /*Paint level switch by key pad.*/
            if (position < maxPosition) {
                // The frame is reset to 0 after each arrow, so other draws of hudSprite get frame
                // 0.
                hudSprite.frame = 5;
                hudSprite.drawWithAnchor(g, screenWidth - margin, j + barSprite.height, 6);
                hudSprite.frame = 0;
            }

            if (position > 0) {
                hudSprite.frame = 6;
                hudSprite.drawWithAnchor(g, margin, j + barSprite.height, 10);
                hudSprite.frame = 0;
            }
        }

        if ((currentAction == 2) && (currentState == 5)) {
            // Rows are stacked upward so the block ends at boundsX. charRows[1] and charRows[2]
            // hold one value per row and are passed with the shared charRows[0].
            int j = boundsX - (instance2.lineHeight * charRows[1].length);
            for (int x = 0; x < charRows[1].length; x++, j += instance2.lineHeight) {
                instance2.drawChars(g, charRows[0], charRows[1][x], charRows[2][x], (screenWidth >> 1), j, 17);
            }
        }
    }

    /**
     * totals[0] is the overall figure, and totals[i] pairs with levelNames[i-1], so totals may
     * have at most levelNames.length + 1 entries. Every line starts with character 11.
     */
    private static void showStats(int[] totals) {
        int length = 11;
        StringBuffer sb = new StringBuffer(100);
        sb.append((char) length).append(bannerText).append('\n');
        sb.append((char) length).append(totals[0]);
        sb.append("\n\n").append((char) length).append(hudPrefix).append('\n');
        for (int i = 1; i < totals.length; i++) {
            sb.append((char) length).append(levelNames[i - 1]).append('\n');
            sb.append((char) length).append(totals[i]).append('\n');
            sb.append('\n');
        }
        openMessage(sb.toString(), instance2, labelBack, null);
    }

    /**
     * state and item index cachedIntegers, so both must be non-negative and within its length.
     */
    private static void pushHistory(int state, int item) {
        stateStack.push(cachedIntegers[state]);
        actionStack.push(cachedIntegers[item]);
    }

    private static int popScreen() {
        return ((Integer) stateStack.pop()).intValue();
    }

    private static int popValue() {
        return ((Integer) actionStack.pop()).intValue();
    }

    private static void clearHistory() {
        stateStack.removeAllElements();
        actionStack.removeAllElements();
    }

    private static boolean hasHistory() {
        if (stateStack.empty()) {
            return false;
        }
        return true;
    }

    /**
     * The order here is the on-screen order, but updateState dispatches by text, not index.
     * hintSuffix sits near the top in demo and near the end otherwise, and highlightIndex records
     * where it landed.
     */
    private static void buildMenu() {
        Vector vector = new Vector(10);
        if (demoActive)
            {
                vector.addElement(tipOne);
                if(hintSuffix!=null)
                vector.addElement(hintSuffix);
            }
        vector.addElement(bannerText);
        // Matches updateState, which only enters endless mode outside demo.
        if (bonusCount3 > 0 && !demoActive) {
            vector.addElement(hudPrefix);
        }
        vector.addElement(labelBack);
        if (musicOff == false) {
            vector.addElement(helpText3);
        }
        vector.addElement(buttonText);
        vector.addElement(errorText);
        if (!demoActive && hintSuffix!=null) {
                vector.addElement(hintSuffix);
        }
        vector.addElement(versionText);
        menuEntries = toStringArray(vector);
        if (hintSuffix != null) {
            for (int i = 0; i < vector.size(); i++) {
                if (((String) vector.elementAt(i)).equals(hintSuffix)) {
                    highlightIndex = i;
                    break;
                }
            }
        }
    }

    private static void updateStageDisplay() {
        String string;
        int[] levels;

        if (endlessMode) {
            string = pageEntries[currentStep];
            levels = levelScores;
        } else {
            // The page text gets the level number within its page, 1 to 10: position 37 gives "8".
            string = formatArgs(menuEntries2[currentStep], new String[]{String.valueOf(position % 10 + 1)});
            levels = scores;
        }
        int level = levels[position];
        displayLines[0] = string.toCharArray();
        // A zero score shows buttonLabelB instead of the formatted score.
        displayLines[1] = (level == 0 ? buttonLabelB : formatArgs(bonusFormat, new String[]{String.valueOf(level)})).toCharArray();
        displayLines[2] = (endlessMode || !keyPressed[position] ? emptyChars : copyrightText.toCharArray());
    }

    /**
     * pendingAction 2 makes state 2000000001 open the level screen with the main menu on history.
     * It also sets up a one-page slide forward, and maxPosition only grows.
     */
    private static void advanceStep() {
        pendingAction = 2;
        maxPosition = Math.max(maxPosition, position);
        previousStep = currentStep;
        currentStep++;
    }

    /**
     * Builds the request URL: type mrc or non_mrc, then gid, then phNo when a number is given.
     */
    private static String buildUrl(String string) {
        String result = (mrcMode) ? baseUrl + "type=" + "mrc" : baseUrl + "type=" + "non_mrc";
        result += ("&" + "gid=" + gameId);
        if (string != "") {
            result += "&" + "phNo=" + string;
        }
        if (currentTier == baseWidth) {
            result += "&" + "placeHolder" + "=" + null;
        }
        return result;
    }

}
