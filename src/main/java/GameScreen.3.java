import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    private int[] columnWidths;
    private short[] frameWidths;
    private byte[] advanceWidths;
    private byte[] byteLevels;
    private byte[] alphaData;
    public static String gameTitle2;
    public static String titleText;
    public static String hintText;
    public static String helpText2;
    public static String firstOption;
    public static String optionTwo;
    public static String footerText2;
    public static String fourthOption;
    public static String fifthOption;
    public static String footerText3;
    public static String optionSeven;
    public static String eighthOption;
    public static String footerText4;
    public static String introText;
    public static String creditsText;
    public static String[] actionItems;
    private static Vector cachedItems = new Vector(3);
    public static char[] charBuffer = new char[10];
    private static char lastChar;
    public static char[] textChars;
    public static boolean textFlag;
    public static int anchorX;
    public static int boundsX;
    public static int anchorY;
    public static int boundsY;
    public static int alignFlags;
    /**
     * Shared scratch for alignRect and alignBox; callers must copy both values out before the next
     * call.
     */
    private static int[] layoutResult = new int[2];
    public static Sprite mainSprite;
    public static Sprite downArrow;
    public static Sprite hudSprite;
    public static int margin;
    public static int bottomReserve;
    public static int currentObject;
    public static int currentIndex;
    public static int[] cellSizes;
    public static byte[][] byteTables;
    public static byte[] tileModes;
    public static int[] resourceIds;
    public static short[] tileWidths;
    public static short[] tileHeights;
    public static byte[] paletteIds;
    public static byte[] tileFlags;
    public static byte[] tileGroups;
    public static Sprite[] frameSprites;
    public static short[] animFrameCounts;
    public static short[][] animFrameX;
    public static short[][] animFrameY;
    public static short[][] animFrameW;
    public static short[][] animFrameH;
    public static boolean[] chunkLoaded;
    public static short[] frameCounts;
    public static byte[][] byteFrames;
    public static short[][][] animTable;
    public static short[][][] bonusTable;
    public static short[][][] frameCoordsW;
    public static short[] hitboxCounts;
    public static short[][] boardKinds;
    public static short[][][] hitboxXs;
    public static int[][][] hitboxDamage;
    public static byte[] actionCounts;
    public static boolean[][] actionDone;
    public static int[][][] actionData;
    public static byte[][] actionTypes;
    public static String bannerText;
    public static String hudPrefix;
    public static String labelBack;
    public static String helpText3;
    public static String buttonText;
    public static String errorText;
    public static String versionText;
    public static String hintSuffix;
    private static boolean aborted = false;
    private static Stack stateStack;
    private static Stack actionStack;
    private static Integer[] cachedIntegers;
    private static String buildLabel;
    private static String footerText;
    private static String[] menuEntries2;
    private static String[] pageEntries;
    private static String[] levelNames;
    private static String bonusFormat;
    private static String buttonLabelB;
    public static String copyrightText;
    private static Sprite[] spriteList;
    public static Sprite iconSprite;
    private static Sprite cursorSprite3;
    private static Sprite barSprite;
    private static Sprite dotSprite;
    private static Sprite cursorSprite4;
    private static Sprite coinSprite;
    private static char[][] displayLines;
    public static char[][] charRows;
    public static String statusText;
    public static int[] commandTimers;
    public static int[] commandIndices;
    public static boolean bonusLocked;
    public static boolean effectFlagL;
    public static byte cursorBits;
    public static byte cursorBits2;
    public static byte pieceBits;
    public static byte pieceBits2;
    public static int[][] sequenceTable;
    public static Unit[] actors;
    public static int[] actionIndices;
    public static int animFrame;
    public static int freezeTicks;
    public static int ammoCount;
    public static int lives;
    public static Sprite[] fontSprites;
    public static GameScreen instance;
    public static char maskChar = '*';
    public static Game_DINER2_1P game;
    public static int screenWidth;
    public static GameScreen instance2;
    public static int baseWidth;
    public static int defaultDemo;
    public static String tipOne;
    public static String tipTwo;
    public static String demoUrl;
    public static String infoMessage;
    public static String bonusText;
    public static String helpLine;
    public static String creditsLine;
    public static int demoDuration;
    public static int demoFlags;
    public static int currentTier;
    public static boolean demoActive;
    public static String buyMessageKey;
    public static int dialogId;
    public static int altScoreValue;

    /**
     * Applies the pending alignFlags to the anchor pair, then to the bounds pair, and clears them
     * so they affect one layout only. Bits 16, 2 and 64 drive the first pair; bits 32, 8 and 128
     * drive the second.
     */
    private static void flushLayout(int boundsW, int boundsH) {
        alignBox(anchorX, anchorY, boundsW, (alignFlags & 16) != 0,
                (alignFlags & 2) != 0,
                (alignFlags & 64) != 0);
        anchorX = layoutResult[0];
        anchorY = layoutResult[1];
        alignBox(boundsX, boundsY, boundsH, (alignFlags & 32) != 0,
                (alignFlags & 8) != 0,
                (alignFlags & 128) != 0);
        boundsX = layoutResult[0];
        boundsY = layoutResult[1];
        alignFlags = 0;
    }

    /**
     * With size or align set, the span is recomputed first. The origin then moves back by half the
     * span to center, or by the whole span to align the end. Origin 100 and span 40, centered,
     * give 80.
     */
    private static void alignRect(int origin, int span, int max,
            boolean center, boolean end,
            boolean size, boolean align) {
        if (size || align)
            span = center ? max
                    : end ? origin : (max - origin);
        if (center)
            origin -= span / 2;
        else if (end)
            origin -= span;
        layoutResult[0] = origin;
        layoutResult[1] = span;
    }

    /**
     * With size set, the span becomes max and the origin shifts for centering or end alignment.
     * Origin 0, span 240 and max 100 give origin 70 when centered or 140 at the end.
     */
    private static void alignBox(int origin, int span,
            int max, boolean center,
            boolean end, boolean size) {
        if (size) {
            if (center)
                origin += (span - max) / 2;
            else if (end)
                origin = span - max;
            span = max;
        }
        layoutResult[0] = origin;
        layoutResult[1] = span;
    }

    /**
     * Decides one drawn part by its mode byte, tileModes[charBase]. Some cases draw a replacement
     * sprite themselves before returning true.
     */
    public static boolean checkCollision(SpriteRenderer renderer1, int charBase, int x, int y) {
        int txtRow;
        boolean result = false;
        byte id = tileModes[charBase];

        if (renderer1.bank == 0) {
            txtRow = -1;
            // Modes -127 and -125 pick command slot 0 or 1. The slot's icon is drawn one pixel
            // lower only when its timer equals 3. Icon indices are offset by 4, so stored indices
            // must be at least 4.
            if (id == -127)
                txtRow = 0;
            else if (id == -125)
                txtRow = 1;
            if (txtRow >= 0) {
                if (commandTimers[txtRow] == 3)
                    fontSprites[commandIndices[txtRow] - 4].drawWithAnchor(renderer1.graphics, x, y + 1, 3);
                return true;
            }
            // Odd modes give true unless they equal one of the four cursor or piece values.
            if ((id & 1) != 0)
                result = !(id == cursorBits || id == cursorBits2 || id == pieceBits || id == pieceBits2);
        } else {
            if (renderer1.bank == 1) {
                return actors[currentObject].paintCommand(renderer1.graphics, charBase, x, y, id);
            }
            // Unmirrored, every mode except 1 gives true. Mirrored, mode 1 does, mode 2 draws the
            // action effect on a hit frame of a non-idle actor, and mode 3 gives true except on a
            // cast frame.
            if (BattleUnit.isWalking(renderer1)) {
                if (!actors[currentObject].mirrored) {
                    result = id != 1;
                } else if (!(result = id == 1)) {
                    if (id == 2) {
                        if (BattleUnit.isHitFrame(renderer1) && !actors[currentObject].idle) {
                            actors[currentObject].actionEffect.flipFlags = renderer1.flipFlags;
                            actors[currentObject].actionEffect.slot = renderer1.slot
                                    - BattleUnit.phaseOffsets[8];
                            actors[currentObject].actionEffect.offsetX = 0;
                            actors[currentObject].actionEffect.offsetY = y;
                            actors[currentObject].actionEffect.draw(renderer1.graphics);
                            result = true;
                        }
                    } else if (id == 3) {
                        result = !BattleUnit.isCastFrame(renderer1);
                    }
                }
            } else if (renderer1.bank == 2) {
                // For mode 1 the frame number selects a game condition; frames not listed give
                // false.
                if (id == 1) {
                    switch (renderer1.frame) {
                        case 0:
                        case 1:
                            result = !bonusLocked;
                            break;
                        case 6:
                            result = ammoCount <= 0;
                            break;
                        case 15:
                        case 14:
                        case 13:
                        case 12:
                        case 16:
                            result = freezeTicks != 0;
                            break;
                        case 3:
                            result = lives <= 0;
                            break;
                        case 5:
                            result = !effectFlagL;
                            break;
                        case 7:
                            result = animFrame <= 0;
                            break;
                    }
                } else if (id == -127) {
                    fontSprites[actionIndices[currentIndex] - 4].drawWithAnchor(renderer1.graphics,
                            x, y + 1, 3);
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Reads the fixed tile and animation tables from one stream, so the read order must match the
     * stream layout exactly. Any failure is swallowed, leaving the tables filled up to the point
     * reached.
     */
    public static void loadStageData() {
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    GameScreen.openStream(50332212));
            cellSizes = new int[17];
            for (int index = 0; index < 17; index++) {
                int[] values = loadIntArray(622723846 + index);
                cellSizes[index] = values[0];
            }
            chunkLoaded = new boolean[8];
            frameCounts = new short[8];
            byteFrames = new byte[8][];
            animTable = new short[8][][];
            bonusTable = new short[8][][];
            frameCoordsW = new short[8][][];
            hitboxCounts = new short[8];
            boardKinds = new short[8][];
            hitboxXs = new short[8][][];
            hitboxDamage = new int[8][][];
            actionCounts = new byte[8];
            actionDone = new boolean[8][];
            actionData = new int[8][][];
            actionTypes = new byte[8][];
            byteTables = new byte[4][];
            for (int table = 0; table < 4; table++) {
                // Each table is preceded by its length as a short.
                byteTables[table] = new byte[dataInputStream.readShort()];
                dataInputStream.read(byteTables[table]);
            }

            tileModes = new byte[683];
            resourceIds = new int[683];
            tileWidths = new short[683];
            tileHeights = new short[683];
            paletteIds = new byte[645];
            tileFlags = new byte[645];
            tileGroups = new byte[645];
            frameSprites = new Sprite[645];
            for (int tile = 0; tile < 645; tile++) {
                tileModes[tile] = dataInputStream.readByte();
                // The first byte picks one of the 17 cellSizes values and the second, signed, is
                // added to it: 1000 and a byte of 5 give 1006.
                resourceIds[tile] = cellSizes[dataInputStream.readByte()]
                        + dataInputStream.readByte();
                paletteIds[tile] = dataInputStream.readByte();
                tileFlags[tile] = dataInputStream.readByte();
                tileGroups[tile] = dataInputStream.readByte();
            }

            // Tiles 645 to 682 carry a full resource id and a fixed size. The first 645 get their
            // size only when their sprite is built.
            for (int tile = 645; tile < 683; tile++) {
                tileModes[tile] = dataInputStream.readByte();
                resourceIds[tile] = dataInputStream.readInt();
                tileWidths[tile] = dataInputStream.readShort();
                tileHeights[tile] = dataInputStream.readShort();
            }

            animFrameCounts = new short[47];
            animFrameX = new short[47][];
            animFrameY = new short[47][];
            animFrameW = new short[47][];
            animFrameH = new short[47][];
            for (int anim = 0; anim < 47; anim++) {
                animFrameCounts[anim] = dataInputStream.readShort();
                animFrameX[anim] = new short[animFrameCounts[anim]];
                animFrameY[anim] = new short[animFrameCounts[anim]];
                animFrameW[anim] = new short[animFrameCounts[anim]];
                animFrameH[anim] = new short[animFrameCounts[anim]];
                for (int frame = 0; frame < animFrameCounts[anim]; frame++) {
                    animFrameX[anim][frame] = dataInputStream.readShort();
                    animFrameY[anim][frame] = dataInputStream.readShort();
                    // This byte is read only to keep the stream aligned.
                    dataInputStream.readByte();

                    animFrameW[anim][frame] = dataInputStream.readShort();
                    animFrameH[anim][frame] = dataInputStream.readShort();
                }

            }

            dataInputStream.close();
        } catch (Throwable e) {
        }
    }

    private static void loadChunk(int chunk, int action) {
        try {
            // -1 in either argument means there is nothing to load.
            if (chunk == -1 || action == -1) {
                return;
            }
            // The chunk is flagged before reading, so its stream is opened at most once, even when
            // reading throws.
            if (!chunkLoaded[chunk]) {
                chunkLoaded[chunk] = true;
                DataInputStream dataInputStream = new DataInputStream(
                        GameScreen.openStream(50332213 + chunk));
                frameCounts[chunk] = dataInputStream.readShort();
                byteFrames[chunk] = new byte[frameCounts[chunk]];
                animTable[chunk] = new short[frameCounts[chunk]][];
                bonusTable[chunk] = new short[frameCounts[chunk]][];
                frameCoordsW[chunk] = new short[frameCounts[chunk]][];
                for (int frame = 0; frame < frameCounts[chunk]; frame++) {
                    byteFrames[chunk][frame] = dataInputStream.readByte();
                    animTable[chunk][frame] = new short[byteFrames[chunk][frame]];
                    bonusTable[chunk][frame] = new short[byteFrames[chunk][frame]];
                    frameCoordsW[chunk][frame] = new short[byteFrames[chunk][frame]];
                    for (int part = 0; part < byteFrames[chunk][frame]; part++) {
                        animTable[chunk][frame][part] = dataInputStream.readShort();
                        bonusTable[chunk][frame][part] = dataInputStream.readShort();
                        frameCoordsW[chunk][frame][part] = dataInputStream
                                .readShort();
                    }

                }

                hitboxCounts[chunk] = dataInputStream.readShort();
                boardKinds[chunk] = new short[hitboxCounts[chunk]];
                hitboxXs[chunk] = new short[hitboxCounts[chunk]][];
                hitboxDamage[chunk] = new int[hitboxCounts[chunk]][];
                for (int box = 0; box < hitboxCounts[chunk]; box++) {
                    boardKinds[chunk][box] = dataInputStream.readByte();
                    hitboxXs[chunk][box] = new short[boardKinds[chunk][box]];
                    hitboxDamage[chunk][box] = new int[boardKinds[chunk][box]];
                    for (int part = 0; part < boardKinds[chunk][box]; part++) {
                        hitboxXs[chunk][box][part] = dataInputStream.readShort();
                        // Stored at ten times the file value, so 7 becomes 70.
                        hitboxDamage[chunk][box][part] = 10 * dataInputStream.readShort();
                    }

                }

                actionCounts[chunk] = dataInputStream.readByte();
                actionDone[chunk] = new boolean[actionCounts[chunk]];
                actionData[chunk] = new int[actionCounts[chunk]][];
                actionTypes[chunk] = new byte[actionCounts[chunk]];
                for (int entry = 0; entry < actionCounts[chunk]; entry++) {
                    int[] bits = newBitSet(645);
                    // Each entry takes 21 words, 672 bits, enough to cover the 645 image tiles.
                    for (int word = 0; word < 21; word++)
                        bits[word] = dataInputStream.readInt();

                    actionData[chunk][entry] = bits;
                    actionTypes[chunk][entry] = dataInputStream.readByte();
                }

                dataInputStream.close();
            }
            // Each chunk and action pair is expanded once; its bit set chooses which of the 645
            // image tiles it needs.
            if (!actionDone[chunk][action]) {
                actionDone[chunk][action] = true;
                // first pass queues the missing resources, second pass builds the sprites
                for (int pass = 0; pass < 2; pass++) {
                    for (int tile = 0; tile < 645; tile++) {
                        if (isBitSet(actionData[chunk][action], tile)
                                && frameSprites[tile] == null) {
                            // A tile reuses a sprite already built for a member of its group. Only
                            // when none exists is its resource queued in pass 0 and built in pass
                            // 1.
                            Sprite sprite = findTileSprite(tile, -1);
                            if (sprite == null) {
                                int frameId = resourceIds[tile];
                                if (pass == 0)
                                    queueLoad(frameId);
                                else {
                                    byte[] data = loadBytes(frameId);
                                    // -1 means no palette; otherwise one of the four byte tables
                                    // is copied into the raw data before the sprite is made.
                                    if (paletteIds[tile] != -1)
                                        copyInto(data, byteTables[paletteIds[tile]]);
                                    sprite = new Sprite(data);
                                }
                            }
                            if (sprite != null) {
                                frameSprites[tile] = sprite;
                                // Flag bit 4 swaps width and height, so a 16 by 32 image is
                                // recorded as 32 wide and 16 high.
                                tileWidths[tile] = (short) ((tileFlags[tile] & 4) == 0 ? sprite.width
                                        : sprite.height);
                                tileHeights[tile] = (short) ((tileFlags[tile] & 4) == 0 ? sprite.height
                                        : sprite.width);
                            }
                        }
                    }

                    // Queued resources are fetched between the two passes, and the queue is
                    // released after the building pass.
                    if (pass == 0) {
                        flushQueue();
                        continue;
                    }
                    unloadQueue();
                }

            }
        } catch (Throwable e) {
        }
    }

    /**
     * Tiles form groups. The high nibble of tileGroups is the group size and the low nibble is
     * this tile's offset from the first member, so 0x32 on tile 10 means tiles 8 to 10.
     */
    private static Sprite findTileSprite(int tile, int flags) {
        Sprite sprite = null;
        int count = tileGroups[tile] >> 4 & 0xf;
        int first = tile - (tileGroups[tile] & 0xf);
        for (int index = first; index < first + count; index++) {
            sprite = frameSprites[index];
            // With flags -1, any loaded sprite in the group is shared, so each group's image is
            // built once.
            if (flags == -1) {
                if (sprite != null)
                    return sprite;
                continue;
            }
            // The matching member's slot is returned as it stands, which is null when that member
            // has no sprite yet.
            if (tileFlags[index] == flags)
                return sprite;
        }

        return null;
    }

    // row 0 holds the 12 state values, row 1 receives the frame durations
    public static int[][] newFrameState() {
        int[][] state = new int[2][];
        state[0] = new int[12];
        return state;
    }

    /**
     * The caller's durations array is kept by reference, so later changes to it change the timing.
     * Durations {3,5,2} give 3 frames and a total of 10. The array must not be empty, since the
     * start bounds read its first or last entry.
     */
    public static int[][] initSequence(int[][] sequence, int[] durations, int speed, int direction,
            boolean loop, int delay) {
        // State slots: 0 speed, 1 loop flag, 2 delay, 3 direction, 4 position, 5 and 6 current
        // frame edges, 7 frame count, 8 frame index, 9 offset in frame, 10 frame duration, 11
        // total.
        int[] state = sequence[0];
        sequence[1] = durations;
        state[7] = durations.length;
        state[11] = 0;
        for (int index = 0; index < state[7]; index++)
            state[11] += durations[index];

        state[1] = loop ? 1 : 0;
        state[0] = speed;
        state[2] = delay;
        resetSequence(sequence, direction);
        return sequence;
    }

    /**
     * Places the position at the start of the run: 0 going forward, the total going backward.
     */
    private static int[][] resetSequence(int[][] sequence, int direction) {
        int[] state = sequence[0];
        setSequenceBounds(sequence, direction);
        state[4] = state[5];
        state[3] = direction;
        updateSequence(sequence);
        return sequence;
    }

    /**
     * Jumps to a frame by resetting to the start and replaying the durations of the frames before
     * it. Going backward over {3,5,2} to frame 0 replays durations[2] and durations[1], 7 units.
     */
    public static int[][] advanceSequence(int[][] sequence, int frame) {
        int[] state = sequence[0];
        int direction = state[3];
        int delay = state[2];
        // The delay is cleared for the jump and restored afterwards.
        state[2] = 0;
        resetSequence(sequence, direction);
        int elapsed = 0;
        int start = direction > 0 ? 0 : state[7] - 1;
        for (int index = 0; index < direction * (frame - start); index++)
            elapsed += sequence[1][direction * (index - start)];

        // The replay goes through moveSequence, so the distance is scaled by the current speed,
        // and a speed of 0 leaves the sequence on its start frame.
        moveSequence(sequence, elapsed);
        state[2] = delay;
        return sequence;
    }

    /**
     * Adds direction × speed × time to the position, then steps across frame edges until the
     * position lies inside a frame again. With durations {3,5,2}, speed 1, direction 1 and time 9
     * from 0, the position passes the edges at 3 and 8 and stops in frame 2, 1 unit into it.
     */
    public static void moveSequence(int[][] sequence, int time) {
        int[] state = sequence[0];
        int direction = state[3];
        int delta;
        // A zero product leaves all state untouched, so a sequence whose speed is 0 ignores
        // further time.
        if ((delta = direction * state[0] * time) == 0)
            return;
        state[4] += delta;
        do {
            // A frame covers its start up to, but not including, its far edge, so landing exactly
            // on the edge moves to the next frame.
            if ((direction <= 0 || state[4] < state[6])
                    && (direction >= 0 || state[4] > state[6]))
                break;
            boolean atEnd;
            // At the last frame in the current direction, a looping sequence wraps back by one
            // full total. It can wrap again on later passes when one step spans several cycles, so
            // position 12 over a total of 10 becomes 2 in frame 0.
            if ((atEnd = state[8] == (direction > 0 ? state[7] - 1 : 0)))
                if (state[1] == 1) {
                    state[4] -= direction * state[11];
                    setSequenceBounds(sequence, direction);
                } else {
                    // Without looping, the position is clamped to the end: the total going
                    // forward, 0 going backward. Speed is set to 0, which halts the sequence until
                    // speed is set again.
                    state[4] = direction > 0 ? state[11] : 0;
                    state[0] = 0;
                    break;
                }
            if (!atEnd) {
                state[8] += direction;
                state[5] = state[6];
                state[6] += direction * sequence[1][state[8]];
            }
        } while (true);
        updateSequence(sequence);
    }

    private static void setSequenceBounds(int[][] sequence, int direction) {
        int[] state = sequence[0];
        // Only 1 counts as forward here, while moveSequence multiplies by the value, so direction
        // must be 1 or -1. Going backward over {3,5,2} starts in frame 2, which spans 8 to 10.
        if (direction == 1) {
            state[8] = 0;
            state[5] = 0;
            state[6] = sequence[1][0];
        } else {
            state[8] = state[7] - 1;
            state[5] = state[11];
            state[6] = state[11] - sequence[1][state[7] - 1];
        }
    }

    private static void updateSequence(int[][] sequence) {
        int[] state = sequence[0];
        // Measured from the frame's lower time edge in both directions: state[5] going forward,
        // state[6] going backward.
        state[9] = state[3] <= 0 ? state[4] - state[6] : state[4] - state[5];
        state[10] = sequence[1][state[8]];
    }

    /**
     * Returns true only for the -2000000004 setup command.
     */
    private static boolean handleCommand2(int command, int parameters, Object obj) {
        boolean generated = false;
        switch (command) {
            case -2000000007:
                // Both stacks are emptied before the state change, so the new state starts with
                // nothing stacked.
                stateStack.removeAllElements();
                actionStack.removeAllElements();
                changeState(2000000001);
                break;
            case -2000000009:
                updateState(parameters);
                break;
            case -2000000010:
                paintScreen((Graphics) obj);
                break;
            case -2000000005:
                // aborted is set only as the last step of the -2000000006 case. This queueing and
                // that loading keep running until one loading pass finishes without throwing.
                if (!aborted) {
                    queueLoad(622723866);
                    queueLoad(622723869);
                    queueLoad(622723903);
                    queueLoad(622723902);
                    queueLoad(0);
                    queueLoad(0);
                }
                break;
            case -2000000006:
                if (!aborted) {
                    hudPrefix = getString(570360275);
                    bannerText = getString(570360274);
                    if (demoActive)
                        bannerText = getString(0);
                    labelBack = getString(570360277);
                    helpText3 = getString(570360279);
                    buttonText = getString(570360278);
                    errorText = getString(570360280);
                    if (dialogId != defaultDemo) {
                        hintSuffix = getString(0);
                        buyMessageKey = getString(0);
                    }
                    if (demoActive) {
                        tipOne = getString(0);
                        if (currentTier == baseWidth && demoUrl != null) {
                        }
                        tipTwo = getString(0);
                        if (currentTier == baseWidth && demoUrl != null) {
                        }
                        infoMessage = getString(0);
                        if ((demoFlags & 2) != 0)
                            bonusText = formatArgs(
                                    getString(0),
                                    new String[]{String.valueOf(demoDuration)});
                        else if ((demoFlags & 1) != 0)
                            bonusText = formatArgs(getString(0),
                                    new String[]{String.valueOf(altScoreValue)});
                        helpLine = getString(0);
                        creditsLine = getString(0);
                        getString(0);
                        getString(0);
                        getString(0);
                        getString(0);
                        getString(0);
                        getString(0);
                    }
                    versionText = getString(570360281);
                    getString(0);
                    getString(0);
                    buildMenu();
                    getString(570360288);
                    footerText = getString(570360283);
                    buildLabel = getString(570360284);
                    getString(0);
                    downArrow = loadFrameById(1645805938);
                    hudSprite = loadFrameById(1645805939);
                    // downArrow must be loaded before this line, and bottomReserve only ever grows
                    // here.
                    bottomReserve = Math.max(bottomReserve, downArrow.height);
                    menuEntries2 = loadStringArray(570360290, 5);
                    pageEntries = loadStringArray(570360295, 5);
                    levelNames = loadStringArray(1644102132, 3);
                    displayLines = new char[3][];
                    bonusFormat = getString(570360300);
                    buttonLabelB = getString(570360302);
                    copyrightText = getString(570360301);
                    getString(570360359);
                    gameTitle2 = getString(570360369);
                    titleText = getString(570360370);
                    hintText = getString(570360367);
                    helpText2 = getString(570360368);
                    firstOption = getString(570360329);
                    optionTwo = getString(570360330);
                    footerText2 = getString(570360331);
                    fourthOption = getString(570360332);
                    fifthOption = getString(570360333);
                    footerText3 = getString(570360334);
                    optionSeven = getString(570360335);
                    eighthOption = getString(570360336);
                    creditsText = getString(570360338);
                    // The wrap width leaves the margin on both sides plus 4 pixels, so a screen
                    // 240 wide with margin 8 gives 220.
                    charRows = instance2.wrapText(getString(570360289),
                            screenWidth - (margin << 1) - 4);
                    int[] numbersId = loadIntArray(622723902);
                    introText = new String();
                    for (int i = 0; i < numbersId.length; i++) {
                        // Each string is followed by a blank line, so the text ends with two
                        // newlines. An empty id list leaves it empty.
                        introText = new StringBuffer().append(introText)
                                .append(getString(numbersId[i])).append("\n\n")
                                .toString();
                    }
                    footerText4 = getString(570360337);
                    // Built after the option strings are fetched, since it captures their current
                    // values.
                    actionItems = new String[]{firstOption, optionTwo, footerText2,
                            fourthOption, fifthOption};
                    spriteList = loadSpriteArray(1645805928, 5);
                    cursorSprite3 = loadFrameById(1645805937);
                    barSprite = loadFrameById(1645805933);
                    dotSprite = loadFrameById(1645805934);
                    cursorSprite4 = loadFrameById(1645805935);
                    coinSprite = loadFrameById(1645805936);
                    iconSprite = loadFrameById(1645805940);
                    aborted = true;
                }
                break;
            case -2000000004:
                stateStack = new Stack();
                actionStack = new Stack();
                // The stacks are replaced on every setup, but the Integer cache for 0 to 29 is
                // built only once.
                if (cachedIntegers == null) {
                    cachedIntegers = new Integer[30];
                    for (int i = 0; i < cachedIntegers.length; i++)
                        cachedIntegers[i] = new Integer(i);

                }
                generated = true;
                break;
        }
        return generated;
    }
}
