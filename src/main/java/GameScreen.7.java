import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  private short[] frameWidths;
  private byte[] rawBytes;
  private byte[] advanceWidths;
  public static String titleText;
  public static String hintText;
  public static String infoText;
  private static boolean initialized;
  private static GameScreen activeScreen;
  private static Sprite[] progressBars;
  public static boolean busy = false;
  public static boolean[] chunkLoaded;
  public static short[][][] bonusTable;
  public static short[][] boardKinds;
  public static boolean[][] actionDone;
  public static int[][][] actionData;
  public static String versionText;
  private static boolean aborted = false;
  public static String dialogText;
  public static String fontName;
  public static String helpText;
  public static String failHint;
  public static String celebrateHint;
  public static String keyText;
  public static String listText;
  public static Random random = new Random(System.currentTimeMillis());
  public static int[] commandTimers;
  public static int playerMode;
  public static int scrollStep;
  public static boolean bonusLocked;
  public static boolean effectFlag;
  public static byte cursorBits;
  public static byte cursorBits2;
  public static byte pieceBits;
  public static byte pieceBits2;
  public static SpriteRenderer boardView;
  public static final int[] scoreDelta = { 500, 500, 750, 1000, 1000 };
  public static int[] scoreSteps;
  public static int columnCount;
  public static final int[] effectTable = { 0, 0, 10000, 3, 5000, 3, 5000, 5 };
  public static final int[] speedFactors = { 100, 111, 133, 167 };
  public static int[][][] startingBoards;
  public static int[][][] boardLayouts;
  public static int messageTimer;
  public static int messageMode;
  public static String currentMessage;
  public static int modeStep;
  public static int messageIndex;
  public static int lastSlot;
  public static boolean bonusArmed;
  public static int[][] animTable;
  public static int[][] buttonPositions;
  public static int gapX;
  public static int livesLeft;
  public static int currentRows;
  public static int lastPage;
  public static int timerTicks;
  public static int settingIndex;
  public static int comboCount;
  public static int variantIndex;
  public static int dragStartX;
  public static int dragStartY;
  public static int nextGoldGoal;
  public static int endRows;
  public static int goldGoal;
  public static boolean blocked;
  public static boolean endlessMode = false;
  public static int dropCounter;
  public static int dropIndex;
  public static int comboIndex;
  public static int gold;
  public static int currentGroup;
  public static int pieceCount;
  public static Unit[] actors;
  private static BattleUnit[] effectSlots;
  public static Vector activeActors;
  private static int[] pieceLengths;
  private static int spawnIndex;
  private static int nextPiece;
  private static int cooldownTicks;
  public static int selectedIndex;
  public static boolean hasSelection;
  public static int[] cooldowns;
  public static int[] actionIndices;
  public static Vector eventQueue;
  public static int animFrame;
  public static int alarmCount;
  public static int freezeTicks;
  public static int ammoCount;
  public static int lives;
  public static boolean autoMode;
  public static int pressCount;
  public static int actionTimer;
  public static int bonusCount;
  public static int levelStep;
  public static int activeCounters;
  public static int remainingCount;
  public static int cooldown;
  public static int difficulty;
  private static int bonusTimer;
  private static boolean finished;
  private static boolean[] moveTaken;
  public static byte[] moveCodes;
  private static int heldKey;
  private static int heldTicks;
  private static int[] cellTimers;
  private static char[][][] cellLabels;
  private static int[] rowSlots;
  private static SpriteRenderer healthBar;
  private static SpriteRenderer manaBar;
  private static SpriteRenderer[] boards;
  public static Sprite digitFrames;
  public static GameScreen instance;
  public static char separatorChar = '*';
  private static Image background;
  private static Graphics graphics;
  public static int screenHeight;
  public static int screenWidth;

  private static void initCursorBits() {
    pieceBits = 1;
    cursorBits = 1;
    pieceBits2 = 3;
    cursorBits2 = 3;
    pieceBits |= 1 << 4;
    pieceBits2 |= 1 << 4;

    int other = 0;

    for (int player = 0; player < 2; ++player) {
      // Toggling before use makes other 1 for player 0 and 0 for player 1, so it always indexes
      // the opponent's timer.
      other ^= 1;
      byte cursor = player == 0 ? cursorBits : cursorBits2;
      byte piece = player == 0 ? pieceBits : pieceBits2;
      if (commandTimers[player] == 0) {
        if (commandTimers[other] == 0 && (playerMode == 1 || playerMode == 2)) {
          // This replaces the base bits entirely rather than adding to them, unlike the branch
          // below.
          cursor = 9;
        } else {
          cursor = (byte) (cursor | 4);
          if (commandTimers[other] != 0 || boardView.frame == 0) {
            cursor = (byte) (cursor | 8);
          }
        }
      } else {
        // Only the low three bits of the timer fit above bit 5 of the byte. Timer 2 gives 0x40, so
        // piece 0x11 becomes 0x51, and timer 4 sets the sign bit.
        piece = (byte) (piece | (byte) (commandTimers[player] << 5));
      }

      // Cursor and piece are copies, so the results must be written back to the matching static
      // fields.
      if (player == 0) {
        cursorBits = cursor;
        pieceBits = piece;
      } else {
        cursorBits2 = cursor;
        pieceBits2 = piece;
      }
    }

  }

  private static void paintBoard(Graphics g) {
    boardView.draw(g);
  }

  private static void initTables() {
    scoreSteps = new int[]{100, 91, 83, 77};
    // This is the highest index of scoreSteps, 3.
    columnCount = scoreSteps.length - 1;
    startingBoards = new int[][][]{{{1000, 15000, 70, 0, 30, 0, 0, 0, 0}, {1500, 13000, 50, 0, 20, 0, 30, 20, 0}, {2500, 12000, 40, 0, 0, 20, 20, 20, 0}, {3500, 11000, 40, 0, 0, 0, 0, 30, 30}, {5500, 10000, 30, 0, 30, 30, 10, 0, 0}, {7500, 9500, 30, 0, 30, 20, 0, 0, 20}, {10000, 9000, 30, 0, 0, 20, 20, 30, 0}, {12500, 8500, 40, 0, 20, 0, 20, 0, 20}, {15000, 7500, 30, 0, 0, 30, 20, 0, 20}}, {{2000, 9500, 70, 0, 30, 0, 0, 0, 0}, {3000, 10000, 50, 0, 0, 0, 30, 20, 0}, {5000, 10000, 40, 0, 0, 20, 20, 20, 0}, {7500, 9000, 40, 0, 0, 0, 0, 30, 30}, {10000, 9000, 30, 0, 30, 30, 10, 0, 0}, {13000, 8500, 30, 0, 30, 20, 0, 0, 20}, {16000, 7500, 30, 0, 0, 20, 20, 0, 0}, {19500, 7000, 40, 0, 20, 0, 20, 0, 20}, {23000, 6500, 30, 0, 0, 30, 20, 0, 20}}, {{3000, 8000, 70, 0, 30, 0, 0, 0, 0}, {5000, 8500, 50, 0, 0, 0, 30, 20, 0}, {7000, 8000, 40, 0, 0, 20, 20, 20, 0}, {10000, 7500, 40, 0, 0, 0, 0, 30, 30}, {13000, 7000, 30, 0, 30, 30, 10, 0, 0}, {16000, 6000, 30, 0, 30, 20, 0, 0, 20}, {19000, 5000, 30, 0, 0, 20, 20, 30, 0}, {23000, 4000, 40, 0, 20, 0, 20, 0, 20}, {27000, 4000, 30, 0, 0, 30, 20, 0, 20}}};
    boardLayouts = new int[][][]{{{0, 4, 0, 4, 0, 4, 3, 0, 2, 4, -1, -1, 4, 4, 4, -1, -1}, {4, 0, 0, 4, 4, 4, 2, 2, 1, -1, -1, -1, 4, 4, -1, -1, -1}, {4, 0, 4, 0, 4, 0, 3, 1, 3, 5, -1, -1, 4, 4, 4, -1, -1}}, {{0, 4, 4, 0, 4, 4, 2, 0, 3, -1, -1, -1, 4, 4, -1, -1, -1}, {0, 4, 4, 0, 4, 4, 2, 0, 3, -1, -1, -1, 4, 4, -1, -1, -1}, {4, 0, 0, 4, 4, 4, 2, 2, 1, -1, -1, -1, 4, 4, -1, -1, -1}}, {{4, 0, 4, 4, 0, 4, 2, 1, 4, -1, -1, -1, 4, 4, -1, -1, -1}, {4, 0, 4, 4, 0, 4, 2, 4, 1, -1, -1, -1, 4, 4, -1, -1, -1}, {4, 0, 4, 0, 4, 0, 3, 1, 3, 5, -1, -1, 4, 4, 4, -1, -1}}, {{4, 0, 4, 4, 0, 0, 3, 5, 1, 4, -1, -1, 4, 4, 4, -1, -1}, {4, 0, 0, 4, 0, 4, 3, 2, 1, 4, -1, -1, 4, 4, 4, -1, -1}, {0, 4, 0, 4, 4, 0, 3, 0, 2, 5, -1, -1, 4, 4, 4, -1, -1}}, {{0, 4, 4, 0, 4, 4, 2, 0, 3, -1, -1, -1, 4, 4, -1, -1, -1}, {0, 4, 4, 0, 4, 4, 2, 0, 3, -1, -1, -1, 4, 4, -1, -1, -1}, {0, 0, 0, 0, 4, 4, 4, 1, 2, 3, 0, -1, 4, 4, 4, 4, -1}}};
  }

  public static int bonusCost(int level) {
    // level must be 0 to 49. Level 23 gives -750.
    return -scoreDelta[level / 10];
  }

  public static int adjustedIndex(int value, int mode) {
    int result = 0;
    // -1 survives only for modes outside 1 to 6. Modes 2 to 6 subtract 1 to 3, so value 5 with
    // mode 4 gives 3.
    if (value < mode) {
      result = -1;
    }

    switch (mode) {
      case 1:
        result = 0;
        break;
      case 2:
      case 3:
        result = value - 1;
        break;
      case 4:
      case 5:
        result = value - 2;
        break;
      case 6:
        result = value - 3;
    }

    return result;
  }

  public static int tileOffset(int mode, int value) {
    // Only the low nibble counts. 0x2B with mode 2 gives 11 - 8 = 3, and results can be negative.
    int offset = value & 15;
    switch (mode) {
      case 2:
        offset -= 8;
        break;
      case 4:
        offset -= 7;
        break;
      case 6:
        offset -= 6;
    }

    return offset;
  }

  public static int remainingSteps(int total, int done, int max) {
    // A negative done counts as not started. Total 10, done 3, max 6 gives 4, and done equal to
    // max gives -1.
    return done < 0 ? total - 1 : total - total * done / max - 1;
  }

  private static int subtractClamped(int value, int amount) {
    return Math.max(value - amount, 0);
  }

  public static boolean isCharged(SpriteRenderer renderer) {
    // True only when element 8 is one below element 7, elements 9 and 10 match, and the board kind
    // exceeds 1.
    return renderer.frameData[0][8] == renderer.frameData[0][7] - 1 && renderer.frameData[0][10] == renderer.frameData[0][9] && boardKinds[renderer.bank][renderer.frame] > 1;
  }

  private static void drawTiledFrames(Graphics g, Sprite spr, int length, int x, int y, boolean vertical, int transform) {
    spr.transform = transform;
    int overlap = 0;
    // step must be positive or the loop never ends. With length 50 and step 16 the tiles land at
    // 0, 16, 32 and 34.
    int step = vertical ? spr.height : spr.width;
    for (int pos = 0; pos < length; pos += step) {
      // the last tile is pulled back so it ends exactly at the given length
      if (pos + step > length) {
        overlap = length - (pos + step);
      }

      if (vertical) {
        spr.draw(g, x, y + pos + overlap);
      } else {
        spr.draw(g, x + pos + overlap, y);
      }
    }

    // The transform is reset to 0, not restored to what the caller had set.
    spr.transform = 0;
  }

  private static void drawGrid(Graphics g, Sprite spr, int x, int y, int width, int height) {
    int offset = 0;

    // Whole tiles only, so the last column and row can extend past width and height.
    for (int col = x; col < x + width; col += spr.width) {
      for (int row = y; row < y + height; row += spr.height) {
        spr.draw(g, col, row);
      }
    }

  }

  public static void drawNumber(Graphics g, Sprite[] digits, int value, int x, int y, int align, boolean withPrefix) {
    if (withPrefix) {
      if (value > 10) {
        digitFrames.drawWithAnchor(g, x, y, 17);
      } else {
        digitFrames.drawWithAnchor(g, x, y, align);
      }

      // The subtraction binds before the shift, so heights 20 and 12 move y down by 4 to centre
      // the digits.
      y += digitFrames.height - digits[0].height >> 1;
    }

    if (value >= 0) {
      // The do-while draws a single "0" for value 0. Digits go right to left, so x is the position
      // of the last digit.
      do {
        int digit = value % 10;
        value /= 10;
        digits[digit].drawWithAnchor(g, x, y, align);
        x -= digits[digit].width;
      } while (value > 0);
    } else if (value == -1) {
      digits[10].drawWithAnchor(g, x, y, align);
    } else if (value == -2) {
      digits[11].drawWithAnchor(g, x, y, align);
    }

  }

  public static void drawFramedRect(Graphics g, int fillColor, int borderColor, int x, int y, int width, int height) {
    g.setColor(borderColor);
    // drawRect covers width+1 by height+1 pixels, so the inset fill exactly fills the inside of
    // the border.
    g.drawRect(x, y, width, height);
    g.setColor(fillColor);
    g.fillRect(x + 1, y + 1, width - 1, height - 1);
  }

  private static void drawGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
    // The shift pair keeps bits 16 to 23 and drops alpha, so 0x00FF8040 gives red 0xFF.
    int topRed = topColor << 8 >>> 24;
    int topGreen = topColor << 16 >>> 24;
    int topBlue = topColor << 24 >>> 24;
    int bottomRed = bottomColor << 8 >>> 24;
    int bottomGreen = bottomColor << 16 >>> 24;
    int bottomBlue = bottomColor << 24 >>> 24;

    for (int line = 0; line < height; ++line) {
      int red = topRed;
      int green = topGreen;
      int blue = topBlue;
      // With height 1 only the top color is used, which also avoids dividing by zero. Otherwise
      // the last line gets exactly the bottom color.
      if (height != 1) {
        red += line * (bottomRed - topRed) / (height - 1);
        green += line * (bottomGreen - topGreen) / (height - 1);
        blue += line * (bottomBlue - topBlue) / (height - 1);
      }

      g.setColor(red << 16 | green << 8 | blue);
      g.fillRect(x, y + line, width, 1);
    }

  }

  private static Sprite[] loadSpriteArray(int firstId, int rows) {
    Sprite[] sprites = new Sprite[rows];

    for (int index = 0; index < rows; ++index) {
      sprites[index] = loadFrameById(index + firstId);
    }

    return sprites;
  }

  private static String[] loadStringArray(int firstId, int rows) {
    String[] strings = new String[rows];

    for (int index = 0; index < rows; ++index) {
      strings[index] = getString(index + firstId);
    }

    return strings;
  }

  private static void initGraphics() {
    background = Image.createImage(screenWidth, screenHeight);
    graphics = background.getGraphics();
    new SpriteRenderer();
    SpriteRenderer renderer;
    BattleUnit.setSpriteFrame(renderer = new SpriteRenderer(), 7, 1);
    renderer.setSprite(10, 0, false, 0, 0);
    renderer.resetBounds();
    // Bar metrics come from sprite bounds and must be set before buttonPositions below uses them.
    BattleUnit.barWidth = renderer.bounds[2] - renderer.bounds[0] + 4;
    BattleUnit.barHeight = renderer.bounds[3] - renderer.bounds[1];
    BattleUnit.rowHeight = BattleUnit.barHeight + BattleUnit.counterImages[0].height * 3 + 8;
    timerTicks = -1;
    currentGroup = -1;
    activeActors = new Vector();
    effectSlots = new BattleUnit[35];
    pieceLengths = new int[35];
    rowSlots = new int[6];
    actors = new Unit[6];

    for (int index = 0; index < 6; ++index) {
      actors[index] = new Unit();
    }

    eventQueue = new Vector();
    actionIndices = new int[4];
    animTable = new int[17][2];
    cellTimers = new int[11];
    cellLabels = new char[11][2][];
    buttonPositions = new int[5][2];

    for (int button = 0; button < 5; ++button) {
      // Buttons are right-aligned with barWidth + 2 spacing, button 0 leftmost. With width 240 and
      // barWidth 20, button 4 sits at 218 and button 0 at 130.
      buttonPositions[button][0] = screenWidth - (1 + BattleUnit.barWidth * (5 - button) + (2 * (5 - button - 1) + 1));
      buttonPositions[button][1] = screenHeight - 3 - 8 - BattleUnit.rowHeight;
    }

    moveCodes = new byte[3];
    gapX = screenHeight / 5;
    BattleUnit.initPools();
  }

  private static void loadLevelData(int level) {
    // The previous level's resource is released only when a different level is loaded.
    if (timerTicks != level && timerTicks >= 0) {
      releaseRecursive(588382466 + timerTicks);
    }

    timerTicks = level;
    dialogText = getString(570360224 + level);
    DataInputStream stream = new DataInputStream(openStream(588382466 + level));

    try {
      comboCount = stream.readInt();
      if (comboCount > 0) {
        // comboCount must be 0 to 3 to stay inside the 8-entry effectTable.
        freezeTicks = effectTable[comboCount * 2];
      }

      variantIndex = stream.readInt();
      dragStartX = stream.readInt();
      // Example: a 240-pixel screen with factor 133 gives 133 * 20 / 100 = 26. dragStartX must be
      // 0 to 3.
      scrollStep = speedFactors[dragStartX] * (screenWidth / 12) / 100;
      dragStartY = stream.readInt();
      settingIndex = stream.readInt();
      autoMode = stream.readInt() == 1;
      alarmCount = stream.readInt();
      blocked = stream.readInt() == 1;
      layoutColumns(blocked);
      nextGoldGoal = stream.readInt();
      endRows = stream.readInt();
      // Example: endRows 900 gives goldGoal 1000, and both goals are then scaled to gapX. The file
      // must hold an endRows of at least 1, or goldGoal is zero and the divisions below fail.
      goldGoal = endRows * 10 / 9;
      livesLeft = nextGoldGoal * gapX / goldGoal;
      currentRows = endRows * gapX / goldGoal;
      pressCount = 0;

      int index;
      int count;
      for (index = 0; index < 6; ++index) {
        // Six ints are always read per actor, whatever count is, so the stream stays aligned. Only
        // slots below count that are not -1 are stored.
        int[] kinds = new int[count = stream.readInt()];
        int[] flags = new int[count];

        for (int slot = 0; slot < 6; ++slot) {
          int value = stream.readInt();
          if (slot < count && value != -1) {
            kinds[slot] = value;
            if (kinds[slot] > 4) {
              kinds[slot] = randomInt(5);
            }

            flags[slot] = kinds[slot] == 0 ? 0 : 1;
          }
        }

        actors[index].release();
        if (count > 0) {
          actors[index].setup(index + 8, kinds, flags);
        }

        cooldowns[index] = 0;
      }

      pieceCount = stream.readInt();

      // Every piece record is read even past 35 so the stream is fully consumed, but only the
      // first 35 are stored.
      for (index = 0; index < pieceCount; ++index) {
        short length = stream.readShort();
        byte type = stream.readByte();
        byte firstParam = stream.readByte();
        byte secondParam = stream.readByte();

        for (int row = 0; row < 6; ++row) {
          rowSlots[row] = stream.readByte();
          if (rowSlots[row] > 4) {
            rowSlots[row] -= 4;
          }
        }

        if (index < 35) {
          pieceLengths[index] = length;
          // The two params are passed second first, in this order.
          setEffect(index, type, secondParam, firstParam, rowSlots);
          if (type == 5) {
            ammoCount = 0;
            if (autoMode) {
              lives = 0;
            }
          }
        }
      }
    } catch (IOException e) {
      // On a read failure the stream is closed and fields read so far keep their new values.
      try {
        stream.close();
      } catch (Exception closeError) {
      }
      return;
    } catch (Throwable t) {
      try {
        stream.close();
      } catch (Exception closeError) {
      }

      throw t;
    }

    try {
      stream.close();
    } catch (Exception closeError) {
    }

  }

  private static void startEndless(int group) {
    // timerTicks doubles as the step index into startingBoards, so it must be 0 before the read
    // below.
    timerTicks = 0;
    bonusCount = timerTicks;
    finished = false;
    levelStep = 0;
    comboCount = 0;
    variantIndex = 0;
    dragStartX = 0;
    scrollStep = screenWidth / 12 * speedFactors[dragStartX] / 100;
    dragStartY = 0;
    settingIndex = 0;
    alarmCount = 0;
    blocked = false;
    layoutColumns(blocked);
    nextGoldGoal = startingBoards[difficulty][timerTicks][0];
    // -1 in endRows and currentRows marks a run with no fixed end.
    endRows = -1;
    goldGoal = nextGoldGoal;
    livesLeft = gapX;
    currentRows = -1;
    // difficulty 0 to 2 gives 5 to 3.
    remainingCount = 5 - difficulty;
    cooldown = remainingCount;
    activeCounters = 0;
    moveTaken = new boolean[5];
    autoMode = true;
    ammoCount = 0;
    lives = 0;

    for (int index = 0; index < 6; ++index) {
      // Indices 0 to 5 of the layout row give each actor's slot count. group must be below 5 and
      // difficulty below 3.
      int[] kinds = new int[boardLayouts[group][difficulty][0 + index]];
      int[] flags = new int[kinds.length];

      for (int slot = 0; slot < kinds.length; ++slot) {
        kinds[slot] = 0;
        flags[slot] = 0;
      }

      if (kinds.length <= 0) {
        actors[index].release();
      } else {
        actors[index].setup(index + 8, kinds, flags);
        ++activeCounters;
      }

      cooldowns[index] = 0;
    }

    for (int slot = 0; slot < 35; ++slot) {
      if (effectSlots[slot] != null) {
        effectSlots[slot].state = 3;
      }
    }

  }

  private static void startLevel(int level) {
    setMode(1);
    activeActors.removeAllElements();
    eventQueue.removeAllElements();
    // Cooldowns are allocated here because loadLevelData and startEndless write into them.
    cooldowns = new int[6];
    cooldownTicks = 0;
    nextPiece = -1;
    dropCounter = 0;
    spawnIndex = 0;
    selectedIndex = -1;
    hasSelection = false;
    freezeTicks = 0;
    ammoCount = -1;
    lives = -1;
    heldKey = -1;
    heldTicks = 0;
    dropIndex = -1;
    comboIndex = 0;
    bonusTimer = 0;

    for (int index = 0; index < 4; ++index) {
      actionIndices[index] = 0;
    }

    bonusLocked = false;
    effectFlag = false;
    gold = 0;
    lastPage = 0;

    for (int index = 0; index < cellTimers.length; ++index) {
      cellTimers[index] = -1;
    }

    messageTimer = 0;
    messageMode = 0;
    messageIndex = 0;
    lastSlot = 0;
    bonusArmed = false;
    modeStep = 0;
    currentMessage = null;
    manaBar.frame = 0;
    healthBar.setSprite(5, 0, false, 0, 16);
    int index = 0;
    int group;
    if (endlessMode) {
      // In endless mode the level encodes group * 3 + difficulty, the same id finishStart
      // rebuilds. In normal mode difficulty keeps its previous value.
      group = level / 3;
      difficulty = level % 3;
    } else {
      group = level / 10;
    }

    // Group data and button layout are reloaded only when the group changes.
    if (group != currentGroup) {
      currentGroup = group;
      loadLevel(currentGroup);
      layoutButtons();
    }

    if (endlessMode) {
      startEndless(currentGroup);
    } else {
      loadLevelData(level);
    }

    resetStage();
    BattleUnit.resetPools();
    actionTimer = 0;
    animFrame = 0;
  }

  private static void finishStart() {
    setMode(3);
    busy = false;
    if (endlessMode) {
      updateScore(1, currentGroup * 3 + difficulty, gold);
      saveProgress();
    }

  }
}
