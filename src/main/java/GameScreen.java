import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen {
  private Font font;
  private int color;
  private int lineHeight;
  private int yOffset;
  private int glyphCount;
  private int[] glyphCodes;
  private int[] glyphIndices;
  private short[] glyphX;
  private short[] glyphY;
  private byte[] glyphWidths;
  private byte[] glyphHeights;
  private byte[] glyphOffsetX;
  private byte[] glyphOffsetY;
  private byte[] glyphAdvances;
  private byte[] compositeBase;
  private byte[] compositeAccent;
  private Sprite glyphSheet;
  public static Display display;
  private static GameScreen activeScreen;
  public static char[] charBuffer = new char[10];
  public static int inputLength = -1;
  private static char lastChar;
  public static int loadPercent = 0;
  public static boolean needsRedraw;
  private static boolean initialized = false;
  private static GameScreen dialogFont;
  private static String[] items;
  private static Sprite[] dialogSprites;
  private static int[] scratchInts = new int[2];
  private static int[] layoutResult = new int[2];
  public static int dialogType;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int alignFlags;
  public static boolean dialogActive;
  private static int selectedItem;
  private static int selectedRow;
  private static int visibleLines;
  private static int maxScroll;
  private static int scrollOffset;
  private static int extraSpacing;
  public static boolean demoActive;
  public static boolean drawEnabled = true;
  public static String[] yesNoItems;
  public static char[] headerChars;
  public static char[] footerChars;
  public static boolean underlineTitle;
  private static int titleWidth;
  private static char[][] textLines;
  public static Sprite borderFrame;
  public static Sprite cornerSprite;
  public static Sprite selectionSprite;
  public static Sprite downArrow;
  public static Sprite upArrow;
  public static int margin;
  public static int bottomReserve;
  public static char[][] resetQuestionLines;
  public static int gameState;
  public static int currentState = 2000000000;
  public static int screenHeight;
  public static int screenWidth;
  public static GameScreen systemFont = new GameScreen(Font.getDefaultFont(), 16777215, 0);
  public static boolean dialogFilled = false;
  public static boolean frameLoaded = false;
  public static int keyFlags;
  public static int pendingFlags;
  public static char[] rightLabelChars;
  public static String careerEntry;
  public static int currentStage;
  public static int nextGoldGoal;
  public static boolean soundOn = true;
  private static int blinkTicks = 0;
  public static int highlightIndex;
  public static int slideIndex;
  public static int[] slideResources;
  public static String endlessEntry;
  private static String currentText;
  private static String upperTitle;
  public static int[] tileIdBases;
  public static boolean[][] variantLoaded;
  public static String thirdOptionText;
  public static String thirdOptionTextEnd;
  public static String introText;
  public static String creditsText;
  public static String hintSuffix;
  public static String thirdOption;
  public static String fifthOption;
  public static String firstOptionText;
  public static String resetEntry;
  public static String optionsEntry;
  public static String secondOption;
  public static String onLabel;
  public static String altTextA;
  public static String altTextB;
  public static String soundLabel;
  public static String fourthOption;
  public static String firstOption;
  public static String helpEntry;
  public static String offLabel;
  public static String secondOptionText;
  private static int selectedTopic;
  public static String[] helpTopics;
  public static String[] buttonLabels2;
  private static Vector cachedItems = new Vector(3);
  public static int currentAction;
  public static String yesLabel;
  public static String noLabel;
  public static Sprite mainSprite;
  public static int paintedTable;
  public static int paintedDish;
  public static byte[][] paletteTables;
  public static byte[] tileModes;
  public static int[] resourceIds;
  public static short[] tileWidths;
  public static short[] tileHeights;
  public static byte[] paletteIds;
  public static byte[] tileFlags;
  public static byte[] tileGroups;
  public static Sprite[] frameSprites;
  public static short[] remapCounts;
  public static short[][] remapFrom;
  public static short[][] remapTo;
  public static short[][] remapX;
  public static short[][] remapY;
  public static boolean[] chunkLoaded;
  public static short[] frameCounts;
  public static byte[][] framePartCounts;
  public static short[][][] framePartIds;
  public static short[][][] framePartX;
  public static short[][][] framePartY;
  public static short[] sequenceCounts;
  public static short[][] sequenceLengths;
  public static short[][][] sequenceFrames;
  public static int[][][] sequenceDurations;
  public static byte[] variantCounts;
  public static int[][][] variantTiles;
  public static byte[][] variantRemaps;
  public static String statsEntry;
  public static String aboutEntry;
  public static String exitEntry;
  private static boolean menuLoaded = false;
  private static Stack stateStack;
  private static Stack itemStack;
  private static Integer[] cachedIntegers;
  private static String buildLabel;
  public static String aboutText;
  private static String[] careerPageTitles;
  private static String[] endlessPageTitles;
  private static String[] difficultyNames;
  private static String bestScoreFormat;
  private static String noScoreText;
  public static String expertText;
  private static Sprite[] pageSprites;
  public static Sprite menuLogo;
  private static Sprite backdropTile;
  private static Sprite unplayedIcon;
  private static Sprite playedIcon;
  private static Sprite levelCursor;
  private static Sprite expertIcon;
  private static char[][] displayLines;
  public static int[] heldItems;
  public static int[] heldItemTargets;
  public static boolean holdingDishes;
  public static boolean holdingOrder;
  public static byte cursorBits;
  public static byte cursorBits2;
  public static byte pieceBits;
  public static byte pieceBits2;
  public static Unit[] tables;
  public static int[] plateTables;
  public static int pendingRequests;
  public static int coffeeCooldown;
  public static int starPickups;
  public static int poundPickups;
  public static Sprite[] digitGlyphs;
  public static GameScreen bitmapFont;
  public static Game_DINER2_1P game;
  public static int baseWidth = 2;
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
  public static String buyMessageKey;
  public static int dialogId;
  public static int altScoreValue;
  public static String[] buttonLabels;
  public static boolean mrcMode = false;
  private static int pendingAction = 0;
  private static String[] menuEntries;
  private static int maxPosition;
  private static final char[] emptyChars = "".toCharArray();
  private static int currentPage;
  private static int previousPage;
  private static int pageScrollX;
  public static boolean layoutDirty = false;
  public static int position;
  public static int unlockedLevel;
  public static int[] scores;
  public static boolean[] expertReached;
  public static int[] endlessScores;
  public static int scoreBoxHeight;
  public static int podiumLevel;
  public static int expertGoal;
  public static boolean endlessMode = false;
  public static int lockedTier = 1;
  public static String endlessMessage;
  public static String baseUrl;
  public static String demoPhoneError;
  public static String demoPhoneFail;
  public static String demoPhoneSucceed;
  public static String alternateUrl;
  public static boolean mrcEnabled;
  public static boolean cheatsEnabled;
  public static boolean settingsHidden;
  public static String midletVersion;
  public static int gameId;
  public static int bonusCount;
  public static boolean menuVisible;
  public static String perfectText;
  private static int blinkTimer;
  private static String textConfirmExit;
  private static int backState = 2000000000;
  private static String[] menuItems;
  private static String textMenuTitle;
  private static String textPlay;
  private static String textNewGame;
  private static String textHelp;
  private static String textOptions;
  private static String textExit;
  public static boolean resourcesLoaded;
  public static String levelTitle;
  public static String levelFormat;
  public static String goalFormat;
  public static String endlessIntroText;
  public static String endlessEndTitle;
  public static String endlessIntroCaption;
  public static String endlessEndCaption;
  public static String levelPassedCaption;
  public static String levelFailedCaption;
  public static String levelCompleteTitle;
  public static String levelFailedTitle;
  public static String gameCompleteTitle;
  public static String scoreFormat;
  private static String perfectMessage;
  private static Sprite kitchenIcon;
  private static Sprite speedIcon;
  private static Sprite newTableIcon;
  private static int savedCoffeeX;
  private static int savedCoffeeY;
  private static int iconSize;
  private static int iconPadding;
  private static int[] iconCenters;
  private static int optionCount;
  private static int selectedOption;
  public static char[] upgradeTitle;
  private static String newTableText;
  private static String[] coffeeNames;
  private static String[] kitchenNames;
  private static String[] speedNames;
  private static String[] decorNames;
  private static String[] podiumNames;
  private static int trialTimer = 0;
  private static int confirmAction;
  public static String soundQuestion;
  public static Sprite splashSprite;
  private static int logoX;
  private static int logoY;
  private static int logoStartX;
  private static int logoStartY;
  private static int animTime;
  private static int logoTargetX;
  private static int logoTargetY;
  private static Sprite[] logoFrames;
  public static Sprite currentLogoFrame;
  private static Thread loaderThread;
  public static String loadingText;
  private static Sprite[] slideSprites;
  public static int scoreCount;
  public static SpriteRenderer playerSprite;
  public static int maxDecorLevel;
  public static final int[] coffeeTable = {0, 0, 10000, 3, 5000, 3, 5000, 5};
  public static final int[] speedFactors = {100, 111, 133, 167};
  public static final int[] cookTimes = {5000, 4000, 3000, 2000};
  public static final int[] podiumTable = {0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};
  public static int[][] slotPositions;
  public static int goalMarkerHeight;
  public static int decorLevel;
  public static int coffeeLevel;
  public static int speedLevel;
  public static int kitchenLevel;
  public static int playMode;
  public static int totalScore;
  public static byte[] upgradeChoices;
  public static SpriteRenderer podiumSprite;
  public static SpriteRenderer coffeeSprite;
  public static Sprite[] decorSprites;
  public static int trialNotice;
  public static int blinkCount;
  public static String resourceTrace;
  public static String[] messages;
  public static Sprite scoreBarCap;
  public static boolean finalSlideShown = false;
  public static final int[] defaultScript = {2, -2000000000};
  public static final Object[] defaultScriptArgs = {null, null, new Integer(570360371)};
  private static int[] script = defaultScript;
  private static Object[] scriptArgs;
  private static int scriptPos;
  private static int defaultPackId;
  private static int[] cacheKeys = new int[8];
  private static Object[] cacheValues = new Object[8];
  private static int cacheSize = 0;
  private static int[] progressTotals = new int[3];
  private static int[] progressDone = new int[3];
  private static int[] progressWeights = {20, 10, 70};
  private static int[] progressEvent = new int[2];
  private static int[] queuedResources;
  private static int[] loadedResources;
  private static int queuedCount = 0;
  private static boolean loadingPaused = false;
  public static boolean debugEnabled;
  private static int expandDepth = 0;
  public static boolean soundSupported;
  public static boolean skipSoundQuestion;
  public static Random random = new Random(System.currentTimeMillis());
  public static int playerMode;
  public static int walkSpeed;
  public static final int[] scoreDelta = { 500, 500, 750, 1000, 1000 };
  public static int[] drainPercents;
  public static int[][][] endlessStages;
  public static int[][][] endlessLayouts;
  public static int messageTimer;
  public static int tutorialPhase;
  public static String messageText;
  public static int tutorialStep;
  public static int messageIndex;
  public static int tutorialTable;
  public static boolean tutorialLock;
  public static int[][] queuePositions;
  public static int scoreBarHeight;
  public static int expertMarkerHeight;
  public static int scoreBarFill;
  public static int scoreBarMax;
  public static boolean wideLayout;
  public static int idleTime;
  public static int lastComboType;
  public static int comboStreak;
  public static int currentRestaurant;
  public static int groupCount;
  private static BattleUnit[] groupPool;
  public static Vector waitingLine;
  private static int[] arrivalDelays;
  private static int spawnIndex;
  private static int seatingTable;
  private static int seatingTimer;
  public static int selectedIndex;
  public static boolean hasSelection;
  public static int[] cooldowns;
  public static Vector dishQueue;
  public static int requestChance;
  public static boolean rageEnabled;
  public static int podiumPause;
  public static int podiumTimer;
  public static int levelUps;
  public static int spawnTimer;
  public static int tableCount;
  public static int remainingCount;
  public static int strikesLeft;
  public static int difficulty;
  private static int pendingUpgrades;
  private static boolean upgradesExhausted;
  private static boolean[] upgradeAvailable;
  private static int heldKey;
  private static int heldTicks;
  private static int[] popupTimers;
  private static char[][][] popupTexts;
  private static int[] groupColors;
  private static SpriteRenderer kitchenSprite;
  private static SpriteRenderer binSprite;
  private static SpriteRenderer[] dishSprites;
  public static Sprite keyBadge;
  private static Image background;
  private static Graphics backgroundGraphics;
  public static int currentSlot;
  public static boolean atPodium;
  public static final int[] comboScores = {20, 40, 30, 50, 100, 30};
  public static final int maxCoffeeLevel = coffeeTable.length / 2 - 1;
  public static final int maxSpeedLevel = speedFactors.length - 1;
  public static final int maxKitchenLevel = cookTimes.length - 1;
  public static final int maxPodiumLevel = podiumTable.length / 3 - 2;
  public static int lastTutorialEvent;
  public static int[] extraPositions;
  private static Sprite panel;
  private static Sprite gridSprite;
  private static SpriteRenderer poundPickupSprite;
  private static SpriteRenderer starPickupSprite;
  private static SpriteRenderer requestSprite;
  public static int bottomY;
  private static int keyBadgeHalfWidth;
  public static char multiplierChar = '*';
  public static int scoreBoxWidth;
  public static boolean anyCooking;
  private static Sprite firstRestaurantCorner;
  private static Sprite backdropSprite;
  private static Sprite tileSprite;
  private static Sprite[] podiumTimerFrames;
  private static SpriteRenderer cookAnim;
  private static Sprite closedSign;
  private static Sprite goalMarker;
  private static Sprite expertMarker;
  private static Sprite scoreBarEmptyTile;
  private static Sprite scoreBarFullTile;
  private static int scoreBarCenterX;
  private static Sprite hintSprite;
  private static Sprite pipSprite;
  private static int keyBadgeHalfHeight;
  public static int playerY;
  private static Player currentPlayer;
  private static Hashtable playerCache;
  private static Font debugFont = Font.getFont(0, 0, 8);
  private static String[] debugLines;
  private static int debugLineIndex;
  public static String carrierDeviceId;
  public static String carrierId;
  public static String mrcServer;
  public static GameCanvas canvas;
  public static int idleLimit;
  public static boolean initDone;
  public static Image backBuffer;
  public static long lastTickMillis;
  public static Thread gameThread;
  public static boolean useDoubleBuffer;
  public static boolean doubleBuffered;
  public static int canvasVariance;
  private static Command leftCommand;
  private static Command rightCommand;
  public static int leftPriority;
  public static int minusAction;
  public static Sprite leftLabelIcon;
  public static Sprite rightLabelIcon;
  public static Sprite deleteLabel;
  public static char[] helpChars;
  public static char[] backLabelChars;
  public static char[] menuLabelChars;
  public static char[] exitLabelChars;
  public static char[] selectLabelChars;
  private static int[] preloadIds;
  public static boolean ignoreNotify;
  public static int leftKey;
  public static int rightKey;
  public static int backKeyCode;
  public static int loadingKind;
  private static boolean repaintPending;
  private static String errorMessage;
  private static boolean loading;
  public static int loadingFrame;
  public static int runningTasks;
  public static Thread loopThread;
  public static String cmdLabelC;
  public static char[] leftLabelChars;
  private static final char[] emptyLabel = " ".toCharArray();
  public static char[] rightDefaultChars = "DELETE".toCharArray();
  public static int softKeyLineHeight;
  public static int creditsMax;
  public static long lastSoundMillis;
  private static boolean[] timerActive = new boolean[5];
  private static int[] timerRemaining = new int[5];
  private static int[] timerRepeat = new int[5];
  private static boolean started = false;
  public static int moveProgress;
  public static int lastTarget;
  public static int actionHead;
  public static int actionTail;
  public static int[] actionQueue;
  public static int[] directPath;
  public static int[] detourPath;
  public static int playerX;
  private static int actionDelay;
  public static int moveHead;
  public static int moveTail;
  public static int[] waypointQueue;
  public static boolean accessDenied;

  private GameScreen(Font font, int color, int yOffset) {
    this.font = font;
    this.color = color;
    this.yOffset = yOffset;
    lineHeight = font.getHeight();
    font.getBaselinePosition();
  }

  // Loads a bitmap font: a table of plain glyphs followed by a table of composite glyphs.
  private GameScreen(int imageId, int dataId) {
    try {
      glyphSheet = loadFrameById(imageId);
      DataInputStream stream;
      (stream = new DataInputStream(streamResource(dataId))).readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      lineHeight = stream.readUnsignedByte();
      stream.readByte();
      stream.readByte();
      int simpleCount = stream.readUnsignedShort();
      int compositeCount = stream.readUnsignedShort();
      glyphCount = simpleCount + compositeCount;
      glyphCodes = new int[glyphCount];
      glyphIndices = new int[glyphCount];
      char[] simpleChars = new char[simpleCount];
      glyphX = new short[simpleCount];
      glyphY = new short[simpleCount];
      glyphWidths = new byte[simpleCount];
      glyphHeights = new byte[simpleCount];
      glyphOffsetX = new byte[simpleCount];
      glyphOffsetY = new byte[simpleCount];
      glyphAdvances = new byte[simpleCount];
      char[] compositeChars = new char[compositeCount];
      compositeBase = new byte[compositeCount];
      compositeAccent = new byte[compositeCount];
      for (int index = 0; index < simpleCount; index++) {
        simpleChars[index] = stream.readChar();
        glyphX[index] = stream.readShort();
        glyphY[index] = stream.readShort();
        glyphWidths[index] = stream.readByte();
        glyphHeights[index] = stream.readByte();
        glyphOffsetX[index] = stream.readByte();
        glyphOffsetY[index] = stream.readByte();
        glyphAdvances[index] = stream.readByte();
        stream.readByte();
      }
      for (int index = 0; index < compositeCount; index++) {
        compositeChars[index] = stream.readChar();
        compositeBase[index] = stream.readByte();
        compositeAccent[index] = stream.readByte();
      }
      // Merge both sorted tables: positive index = plain glyph + 1, negative = -(composite glyph) - 1.
      int merged = 0;
      int simpleIndex = 0;
      int compositeIndex = 0;
      while (merged < glyphCount) {
        if (compositeIndex != compositeCount && (simpleIndex >= simpleCount || simpleChars[simpleIndex] >= compositeChars[compositeIndex])) {
          glyphIndices[merged] = -compositeIndex - 1;
          glyphCodes[merged++] = compositeChars[compositeIndex++];
          continue;
        }
        glyphIndices[merged] = simpleIndex + 1;
        glyphCodes[merged++] = simpleChars[simpleIndex++];
      }
      stream.close();
      return;
    } catch (Exception e1) {
      throw new RuntimeException();
    }
  }

  private int stringWidth(String text) {
    return substringWidth(text, 0, text.length());
  }

  private int substringWidth(String text, int offset, int length) {
    if (font != null) {
      return font.substringWidth(text, offset, length);
    }
    return charsWidth(text.toCharArray(), offset, length);
  }

  private int charWidth(char ch) {
    if (font != null) {
      return font.charWidth(ch);
    }
    int index = glyphAt(ch);
    if (index < 0) {
      index = compositeBase[-index - 1] + 1;
    }
    return index > 0 ? glyphAdvances[index - 1] : 0;
  }

  // Bitmap font: merged glyph index of ch (see the constructor), 0 when the font has no such glyph.
  private int glyphAt(char ch) {
    int low = 0;
    int high = glyphCount - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      if (glyphCodes[mid] < ch) {
        low = mid + 1;
      } else if (glyphCodes[mid] > ch) {
        high = mid - 1;
      } else {
        return glyphIndices[mid];
      }
    }
    return 0;
  }

  // Bitmap font: draws plain glyph index at the pen position x, y (top of the line).
  private void drawGlyph(Graphics graphics, int index, int x, int y) {
    if (glyphWidths[index] > 0 && glyphHeights[index] > 0) {
      graphics.drawRegion(glyphSheet.image, glyphX[index], glyphY[index], glyphWidths[index], glyphHeights[index], 0, x + glyphOffsetX[index], y + glyphOffsetY[index], 20);
    }
  }

  private int charsWidth(char[] chars, int offset, int length) {
    int total = 0;
    int end = offset + length;
    for (int index = offset; index < end; index++) {
      total += charWidth(chars[index]);
    }
    return total;
  }

  private int charsWidth(char[] chars) {
    return charsWidth(chars, 0, chars.length);
  }

  private void drawString(Graphics graphics, String text, int x, int y) {
    char[] chars = text.toCharArray();
    int length = text.length();
    graphics.getClipX();
    graphics.getClipY();
    graphics.getClipWidth();
    graphics.getClipHeight();
    drawChars(graphics, chars, 0, length, x, y, 20);
  }

  private void drawString(Graphics graphics, String text, int x, int y, int anchor) {
    drawChars(graphics, text.toCharArray(), x, y, anchor);
  }

  private void drawChars(Graphics graphics, char[] chars, int x, int y, int anchor) {
    int length = chars.length;
    graphics.getClipX();
    graphics.getClipY();
    graphics.getClipWidth();
    graphics.getClipHeight();
    drawChars(graphics, chars, 0, length, x, y, anchor);
  }

  private void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
    int drawY = y + yOffset;
    if (font != null) {
      graphics.setFont(font);
      graphics.setColor(color);
      graphics.drawChars(chars, offset, length, x, drawY, anchor);
    } else if (glyphSheet != null) {
      if ((anchor & 1) != 0) {
        x -= charsWidth(chars, offset, length) >> 1;
      } else if ((anchor & 8) != 0) {
        x -= charsWidth(chars, offset, length);
      }
      if ((anchor & 96) != 0) {
        drawY -= lineHeight;
      }
      for (int index = offset; index < offset + length; index++) {
        int glyph = glyphAt(chars[index]);
        if (glyph > 0) {
          drawGlyph(graphics, glyph - 1, x, drawY);
        } else if (glyph < 0) {
          drawGlyph(graphics, compositeBase[-glyph - 1], x, drawY);
          drawGlyph(graphics, compositeAccent[-glyph - 1], x, drawY);
        }
        x += charWidth(chars[index]);
      }
    }
  }

  // Breaks text into lines no wider than maxWidth; returns {chars, line starts, line lengths, line widths}.
  private char[][] wrapText(String text, int maxWidth) {
    int pos = 0;
    int lineWidth = 0;
    int lineStart = 0;
    int breakPos = 0;
    int length = text.length();
    StringBuffer starts = new StringBuffer(200);
    StringBuffer lengths = new StringBuffer(200);
    StringBuffer widths = new StringBuffer(200);
    char[] chars = text.toCharArray();
    while (pos < length) {
      char ch;
      switch (ch = chars[pos]) {
        case '\n':
          {
            starts.append((char) lineStart);
            lengths.append((char) (pos - lineStart));
            widths.append((char) lineWidth);
            lineWidth = 0;
            pos++;
            breakPos = pos;
            lineStart = pos;
            continue;
          }
        case '\u000b':
        case '\f':
          if (lineWidth == 0) {
            pos++;
            continue;
          }
        case ' ':
          breakPos = pos;
          break;
        default:
          break;
      }
      int previousWidth = lineWidth;
      if ((lineWidth += charWidth(ch)) >= maxWidth) {
        starts.append((char) lineStart);
        widths.append((char) previousWidth);
        int nextWidth;
        if (lineStart == breakPos) {
          lengths.append((char) (pos - lineStart));
          breakPos = pos;
          nextWidth = charWidth(ch);
        } else {
          lengths.append((char) (breakPos - lineStart));
          if (chars[breakPos] == ' ') {
            breakPos++;
          }
          nextWidth = charsWidth(chars, breakPos, pos + 1 - breakPos);
        }
        lineWidth = nextWidth;
        lineStart = breakPos;
      }
      pos++;
    }
    if (length - lineStart > 0) {
      starts.append((char) lineStart);
      lengths.append((char) (length - lineStart));
      widths.append((char) charsWidth(chars, lineStart, length - lineStart));
    }
    return new char[][]{chars, starts.toString().toCharArray(), lengths.toString().toCharArray(),
        widths.toString().toCharArray()};
  }

  // Replaces backslash escapes with control characters; unknown escapes are dropped.
  private static String unescape(String text) {
    StringBuffer buffer = new StringBuffer(text.length());
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '\\') {
        index++;
        StringBuffer target;
        char ch;
        switch (text.charAt(index)) {
          case '.':
            target = buffer;
            ch = '\u0002';
            break;
          case '0':
            target = buffer;
            ch = '\u0001';
            break;
          case '\\':
            target = buffer;
            ch = '\\';
            break;
          case 'c':
            target = buffer;
            ch = '\u000b';
            break;
          case 'n':
            target = buffer;
            ch = '\n';
            break;
          case 'r':
            target = buffer;
            ch = '\f';
            break;
          case 't':
            target = buffer;
            ch = '\t';
            break;
          default:
            continue;
        }
        target.append(ch);
      } else {
        buffer.append(text.charAt(index));
      }
    }
    return buffer.toString();
  }

    private static void openActionDialog(int actionId, String headerText, String footerText)
    {
        if (!initialized)
        {
            yesNoItems = new String[] 
            { 
                noLabel, yesLabel, 
                
            };
            initialized = true;
        }
        String[] listItems=null; 
       switch(actionId)
        {
            case 2: 
             openList(yesNoItems, systemFont, headerText, footerText); 
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth/3,0,176);  needsRedraw = true;  currentAction = actionId;
                return;
             case 0: 
                 openList(helpTopics, systemFont, headerText, footerText);
                 setBounds(screenWidth / 2, screenHeight / 2,0,0,432); 
                 underlineTitle=true; 
           selectItem(selectedTopic); setSoftKeyChars(3);  needsRedraw = true;  currentAction = actionId;
                 
                return;  
             case 4: 
                 openMessage(currentText, systemFont, headerText, footerText);
                 setSoftKeyChars(2);
                needsRedraw = true;  currentAction = actionId;
                return;   case 5:  listItems = buildSecondaryItems(); break;

                case 1:  listItems = buildOptionItems(); break;
             case 3: 
                 listItems = new String[]{soundLabel+" " + (soundOn? onLabel:offLabel)};  break;
             default:
                needsRedraw = true;  currentAction = actionId;
                return;
        }
              
        
        openList(listItems, systemFont, headerText, footerText); 
        setBounds(screenWidth / 2, screenHeight / 2, screenWidth*3/4,0,176);  needsRedraw = true;  currentAction = actionId;
    }

    private static boolean handleEvent(int eventType, int arg)
    {
        if (!dialogActive)
        {
            return false; 
        }
        
        if (currentAction <0)
        { 
            return false;
        }
        switch(eventType)
        {
            
            case -2000000009: handleSelect(); return false;
        }
        
        return false; 
    }

    private static void handleSelect()
    {
        
        boolean b=takeKeyFlag(4194304) ||  takeKeyFlag(16);
        String selectedText5;
        if (b)
        {
            if ((selectedText5 =getSelectedText()) == null)
            {
                return; 
            }
            String selectedText =selectedText5; int action=-2;
            switch (currentAction)
            {
                case 0: selectedTopic = getSelectedItem();
                    if (selectedText.equals(thirdOption))
                    {
                        currentText = thirdOptionText; currentText += thirdOptionTextEnd;
                    }
                    else if (selectedText.equals(firstOption))
                    {
                        currentText = firstOptionText;
                    }
                    else if (selectedText.equals(secondOption))
                    {
                        currentText = secondOptionText ;
                    }
                    else if (selectedText.equals(fifthOption))
                    {
                        currentText = creditsText;
                    }
                    else if (selectedText.equals(fourthOption))
                    {
                        currentText = introText;
                    }
                    else
                    {
                        return;
                    }
                    action = 4;
                    break;
                case 1: 
                    if (selectedText.startsWith(soundLabel))
                    {
                        action = 3; selectedText=soundLabel;
                    }
                    else if (selectedText.startsWith(resetEntry))
                    {
                        action = 2; selectedText=null;
                    }
                    else
                    {
                        return;
                    }
                    break; 
                case 2: currentAction = noLabel.equals(selectedText) ? -2 : -1;  
                    if (gameState == 1 && currentState == 5)
                    { if(currentAction == -1)
                resetScores(); 
                        action=1; selectedText=optionsEntry;
                    }
                    else
                    {
                        return;
                    }
                        
                    break;
                case 3: setSoundState(true); action=3; selectedText = soundLabel;
                    
                    break;
                
                default: return;  
            }
            openActionDialog(action, selectedText, null);
           
        }
        else if (takeKeyFlag(2097152))
        {
            String selectedText;int action;
            if ((currentAction == 2 && gameState != 0 && currentState != 2000000001) || currentAction == 3)
            {
                action = 1;   selectedText=optionsEntry;
            }
            else if (currentAction == 4)
            {
                action=0; selectedText=helpEntry;
            }
            else
            {
                return;
            }
            openActionDialog(action, selectedText, null);
        }
    }

    private static void setSoundState(boolean b)
    {
        if (b)
        {
            setSoundOn(!soundOn);
        }
        else
        {
            setSoundOn(false);
        }
        if (soundOn)
        {
            playThrottled(184550180);
        }
        else if (!soundOn)
        {
            stopSound();
        }
    }

    private static String[] buildOptionItems()
    {
        cachedItems.removeAllElements(); 
        cachedItems.addElement(soundLabel);
        if(gameState==1)
        cachedItems.addElement(resetEntry); 
        return toStringArray(cachedItems);
    }

    private static String[] buildSecondaryItems()
    {
        cachedItems.removeAllElements(); 
        cachedItems.addElement(altTextA);
        cachedItems.addElement(altTextB); 
        return toStringArray(cachedItems);
    }

    // Maps a numeric key bit mask to its digit; ' ' when no digit key is set.
    private static char keyMaskToChar(int key)
    {
        if ((key & 0x100000) != 0) return '0';
        if ((key & 0x80000) != 0) return '1';
        if ((key & 0x40000) != 0) return '2';
        if ((key & 0x20000) != 0) return '3';
        if ((key & 0x10000) != 0) return '4';
        if ((key & 0x8000) != 0) return '5';
        if ((key & 0x4000) != 0) return '6';
        if ((key & 0x2000) != 0) return '7';
        if ((key & 0x1000) != 0) return '8';
        if ((key & 0x800) != 0) return '9';
        return ' '; 
    }

    private static void updateBorderWidth()
    {
        margin = borderFrame.height;
    }

    private static void resetLayout(int type)
    {
        dialogType = type;
        dialogX = margin;
        dialogY = margin;
        dialogWidth = screenWidth - (margin << 1);
        dialogHeight = screenHeight - (margin << 1) - bottomReserve;
        alignFlags = margin;
        dialogActive = true;

        dialogSprites = null;
        items = null;
        textLines = null;
        extraSpacing = 0;

        setTexts(null, null);
    }

    private static void openMenu(String[] itemsList, GameScreen owner, String arg1, String labelSoftB)
    {
        resetLayout(5);

        if (buttonLabels2 == null)
        {
            buttonLabels2 = new String[itemsList.length];
            selectedItem = 0;
        }
        items = itemsList;
        setTexts(arg1, labelSoftB);

        dialogFont = owner;
        activeScreen = dialogFont;
        extraSpacing = 0;
        layoutItems();
    }

    private static void refreshCursor()
    {
        setSoftKeyChars( inputLength<0? 3: 33);
    }

    private static void openList(String[] itemsList, GameScreen textFont, String headerText, String footerText)
    {
        resetLayout(0);
        items = itemsList;
        selectedItem = 0;
        selectedRow = 0;
        dialogFont = textFont;

        setTexts(headerText, footerText);
        layoutItems();
    }

    private static void setTexts(String header, String footer)
    {
        headerChars = null;
        footerChars = null;
        underlineTitle = false;

        if (header != null)
        {
            headerChars = header.toCharArray();
            titleWidth = dialogFont.stringWidth(header);
        }
        if (footer != null)
        {
            footerChars = footer.toCharArray();
        }
    }

    private static void openMessage(String textToShow, GameScreen textFont, String headerText, String footerText)
    {
        resetLayout(1);

        items = new String[1];
        items[0] = textToShow;

        dialogFont = textFont;
        setTexts(headerText, footerText);

        layoutItems();
        dialogY += dialogHeight - getTextAreaHeight();
        dialogHeight = getTextAreaHeight();
    }

    private static void openWrappedMessage(String part1, String part2, GameScreen textFont, String headerText, String footerText)
    {
        resetLayout(1);

        dialogFont = textFont;
        setTexts(headerText, footerText);

        int remainingHeight = dialogFont.wrapText(part1, getItemWidth())[1].length
            + dialogFont.wrapText(part2, getItemWidth())[1].length;

        int fillerLines = Math.max(2, (getTextAreaHeight() - remainingHeight * getItemHeight()) / getItemHeight());

        StringBuffer buffer = new StringBuffer(part1);
        for (int i = 0; i < fillerLines; i++)
        {
            buffer.append('\n');
        }
        buffer.append(part2);

        items = new String[1];
        items[0] = buffer.toString();

        layoutItems();
        dialogY += dialogHeight - getTextAreaHeight();
        dialogHeight = getTextAreaHeight();
    }

    private static void openProgressBar(String a, String b, GameScreen textFont)
    {
        resetLayout(2);

        dialogFont = textFont;
        scratchInts = new int[2];
        scratchInts[0] = 0;
        scratchInts[1] = 1;

        setTexts(a, b);
        layoutItems();
    }

    private static void openTimedImage(Sprite shownImage, int durationMs)
    {
        resetLayout(3);

        dialogSprites = new Sprite[1];
        dialogSprites[0] = shownImage;

        if (durationMs < 0)
        {
            durationMs = Integer.MAX_VALUE;
        }
        scratchInts = new int[1];
        scratchInts[0] = durationMs;

        clearKeyFlags();
        pendingFlags = 0;

        layoutItems();
    }

    private static void layoutItems()
    {
        String textToWrap=null;
        int w, h;

        switch (dialogType)
        {
            case 0:
                textToWrap = joinItems();
                break;

            case 1:
                textToWrap = items[0];
                break;

            case 2:
                w = dialogWidth;
                h = dialogHeight;
                flushLayout(w, h);
                break;

            case 3:
                w = dialogSprites[0].width;
                h = dialogSprites[0].height;
                flushLayout(w, h);
                break;
        }

        if (textToWrap != null)
        {
            layoutWrappedText(textToWrap);
        }
    }

    private static String joinItems()
    {
        StringBuffer buffer = new StringBuffer(500);
        for (int i = 0; i < items.length; i++)
        {
            buffer.append('\u000b').append(items[i]).append('\n');
        }
        return buffer.toString();
    }

    private static void layoutWrappedText(String textToWrap)
    {
        if (textToWrap != null)
        { 
            textLines = dialogFont.wrapText(textToWrap, getItemWidth());

            int count = textLines[1].length; 
            visibleLines = Math.min(count, getTextAreaHeight() / getItemHeight());
            maxScroll = count - visibleLines + 1;
            scrollOffset = 0;

            int contentWidth = 0;
            if ((alignFlags & 64) != 0)
            {
                int lc = textLines[3].length;
                for (int j = 0; j < lc; j++)
                {
                    contentWidth = Math.max(textLines[3][j], contentWidth);
                }
            }
            else
            {
                contentWidth = dialogWidth;
            }

            int contentHeight = visibleLines * getItemHeight();
            flushLayout(contentWidth + (2 << 1),  contentHeight + (2 << 1));
        }
    }

    private static int getSelectedItem()
    {
        return selectedItem;
    }

    private static String getSelectedText()
    {
        String selectedText = null;
        if (dialogType == 0)
        {
            selectedText = items[selectedItem];
        }
        return selectedText;
    }

    private static void selectItem(int index)
    {
        if (dialogType == 0)
        {
            selectedItem = (index + items.length) % items.length;
   
                  if (selectedItem >= visibleLines)  
                      scrollOffset = selectedItem - visibleLines + 1;
                else 
                      if (selectedItem == 0)  
                           scrollOffset = 0;
             
            selectedRow = selectedItem - scrollOffset;
          }
        
        
    }

    private static void moveSelection(int delta)
    {
        selectItem(selectedItem + delta);
    }

    private static boolean handleDialogEvent(int dialogEvent, int n, Object obj)
    {
        if (!dialogActive)
        {
            return false; 
        }
        boolean handled = false;

        switch (dialogEvent)
        {
            case -2000000013:
                layoutItems();
                handled = true;
                break;

            case -2000000010:
                paintDialog((Graphics) obj);
                break;

            case -2000000009:
                updateDialog(n);
                break;

            case -2000000008:
            case -2000000007:
                resetLayout(2000000000);
                break;

            case -2000000003:
                if (dialogType == 2 )
                {
                    scratchInts = (int[]) obj;
                    handled = true;
                }
                break;
        }
        return handled;
    }

    private static void updateDialog(int elapsedMillis)
    {
        int pendingKeys = keyFlags; boolean handled = false;
        boolean up = takeKeyFlag(256);
        boolean down = takeKeyFlag(128);

        switch (dialogType)
        {
            case 1:
            case 4:
            {
                if (up)
                {
                    scrollOffset = Math.max(0, scrollOffset - 1);
                    return;
                }
                if (down)
                {
                    scrollOffset = Math.min(scrollOffset + 1, maxScroll - 1);
                    return;
                }
            }
            break;

            case 0:
            {
                if (up)
                {
                    moveSelection(-1); 
                }
                else if (down)
                {
                    moveSelection(1); 
                }  
                    if(gameState==1&&currentState==0)
                    {
                        blinkTicks++;
                        if(blinkTicks>30)
                        {
                            blinkTicks=0; 
                            return;
                        }
                    } 
                
            }
            break;

            case 3:
            {
                if (!isTimerActive(0))
                {
                    startTimer(0, scratchInts[0]);  
                }
                else if (tickTimer(0, elapsedMillis) || pendingKeys != 0)
                {
                    dialogType = -2000000000;
                    return;
                }
            }
            break;
            case 5: 
        int pressedKey = pendingFlags;
        refreshCursor();
        if(pressedKey!=0)
        { handled = true;
        pendingFlags = 0;
        
        lastChar = keyMaskToChar(pressedKey);  
        
        if (lastChar != ' ')
        {
            inputLength++;
            if (inputLength > 9)
            {
                inputLength = 9;
            } 
            charBuffer[inputLength] = lastChar;
        } 
          
        }
        
        if( isDirty())
            {
                String payloadStr = String.valueOf(rightLabelChars);

                boolean equal = payloadStr.trim().equals(("DELETE").trim());  
                if(equal && inputLength>=0) 
                { 
                    charBuffer[inputLength] = ' ';

                    inputLength--; takeKeyFlag(2097152);
                    refreshCursor();
                }
                else changeState(8);  
                 
            }
        if(handled)
        refreshCursor();
              
                break;
        }
    }

    private static void paintDialog(Graphics g)
    {
        if (!drawEnabled)
        {
            sleep(85L);  
            return;
        }

        int x = dialogX;
        int y = dialogY;
        int w = dialogWidth;
        int h = dialogHeight;

        int topY = y;
        int bottomY = y;
        int rowH = getItemHeight() + 2;
        int adjWidth = w;

        if (footerChars != null)
        {
            bottomY -= rowH;
            adjWidth = Math.max(adjWidth, dialogFont.charsWidth(footerChars));
        }
        if (headerChars != null)
        {
            topY = bottomY - rowH;
            adjWidth = Math.max(adjWidth, dialogFont.charsWidth(headerChars));
        }

        int diff = adjWidth - w;

        if (dialogFilled)
        {
            g.setColor(0xffe6ce);
            g.fillRect(x - (diff / 2), topY, w + diff, h + (y - topY));
        }

        paintTexts(g, topY, bottomY);

        if (currentAction==2 &&   currentState == 5)
        {
            for (int i = 0; i < resetQuestionLines[1].length; i++)
            {
                y+=dialogFont.lineHeight;
            }
        }

        switch (dialogType)
        {
            case 0:
                paintSelection(g, x, y, w, h);
                paintItems(g, x, y, w, h);
                break;

            case 1:
            case 4:
                paintItems(g, x, y, w, h);
                break;

            case 2:
                g.setColor(0xf2b700);
                g.drawRect(x, y, w - 1, h - 1);
                g.fillRect(x + 2, y + 2, ((w - 4) * loadPercent) / 100, h - 4);
        drawEnabled = true;
                break;

            case 3:
                dialogSprites[0].drawWithAnchor(g, x, y, 20);
                resetClip(g);
                if (demoActive)
                {
                    if (upperTitle==null)
                    {
                        upperTitle = getString(570360303).toUpperCase();
                    }
                    if (slideResources[slideIndex] == 0x200031f)
                    {
                        drawOutlinedString(g, upperTitle, screenWidth / 2, 2 * screenHeight / 3, 17);
                    }
                }
                break;
                
                
                case 5:
                
        paintInputLine(g, x, y);
                
            }
    }

    private static void paintTexts(Graphics g, int topY, int bottomY)
    {
        if (headerChars != null)
        {
            dialogFont.drawChars(g, headerChars, screenWidth / 2, topY, 17);

            if (underlineTitle)
            {
                g.setColor(0x963232);
                g.fillRect((screenWidth - (titleWidth)) >> 1, topY + dialogFont.lineHeight, titleWidth, 2);
            }
        }
        if (footerChars != null)
        {
            dialogFont.drawChars(g, footerChars, screenWidth / 2, bottomY, 17);
        }
    }

    private static void paintSelection(Graphics g, int x, int y, int w, int h)
    {
        x += 2; 
        
        int itemY = y + ((extraSpacing / 2) + (selectedRow * getItemHeight()));
        int itemW = getItemWidth();
        int itemH = getItemHeight();

        if (selectionSprite != null)
        {
            int offsetY = (selectionSprite.height - dialogFont.lineHeight) >> 1; 
            int iconY = itemY - offsetY;
            drawFrame(g, selectionSprite, x, iconY + (itemH >> 1) - (selectionSprite.height >> 1), 2);
            selectionSprite.drawWithAnchor(g, x + itemW, iconY + (itemH >> 1) - (selectionSprite.height >> 1), 24);

            g.setColor(0x76a3);
        }
        else
        {
            itemY += 2;
            g.setColor(0xf2b700); 
            g.fillRect(x, itemY, itemW, itemH);
        }
    }

    private static void paintInputLine(Graphics g, int x, int y)
    {
        g.setColor(180, 0, 0);  
        activeScreen.drawString(g, items[0], x + 25, y);

        int inputY = y + (activeScreen.lineHeight + 5);
        if (charBuffer.length > 0)
        {
            activeScreen.drawString(g, String.valueOf(charBuffer), x + 25, inputY, 20);
        }

        int cursorX = (inputLength >= 0) ?
        (activeScreen.stringWidth(String.valueOf(charBuffer).trim()) + 2 + x + 25)
        : (x + 27);

        g.setColor(0x0);
        g.drawLine(cursorX, inputY, cursorX, inputY + activeScreen.lineHeight);
    }

    private static void paintItems(Graphics g, int x, int y, int w, int h)
    {
        if (textLines == null)
        {
            return; 
        }
        
        int yOffset = y+2;
        int prefixLength;
        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++)
        {
            int drawItemX = x+2;
            int drawItemY = yOffset;
            int anchor = 20;
            prefixLength=0;
            
            // Leading control characters select centered or right-aligned lines.
            switch (textLines[0][textLines[1][i]])
            {
                case '\u000b': 
                    anchor = 17;
                    prefixLength=1;
                    drawItemX = x + ((w / 2) - ((w % 2) <<1));
                    break;

                case '\f':
                    anchor = 24;
                    prefixLength=1;
                    drawItemX += getItemWidth();
                    break;
            }
            
            boolean skipHighlight = false;
            if (hintSuffix != null && gameState == 1 && currentState == 0 && i == highlightIndex && blinkTicks < 7)
            {
                skipHighlight = true;
            }

            if (!skipHighlight)
            {
                dialogFont.drawChars(g, textLines[0], textLines[1][i]+prefixLength, textLines[2][i]-prefixLength, drawItemX, drawItemY + (extraSpacing / 2), anchor);
            }

            yOffset += getItemHeight();
        }

        resetClip(g);
        
        if (scrollOffset > 0 || (dialogType==0&&visibleLines <textLines[1].length))
        {
            upArrow.drawWithAnchor(g, screenWidth >> 1, screenHeight - margin - 1, 40);
        }
        if (scrollOffset + visibleLines < textLines[1].length || (dialogType==0&&visibleLines <textLines[1].length))
        {
            downArrow.drawWithAnchor(g, screenWidth >> 1, screenHeight - margin - 1, 36);
        }
    }

    private static void paintAll(Graphics g, boolean restore)
    {
        if (frameLoaded)
        {
            drawTiledFrames(g, borderFrame, screenWidth, 0, 0, false, 0);
            drawTiledFrames(g, borderFrame, screenWidth, 0, screenHeight - margin, false, 1);
            drawTiledFrames(g, borderFrame, screenHeight, 0, margin, true, 6);
            drawTiledFrames(g, borderFrame, screenHeight, screenWidth - margin, margin, true, 5);

            if (restore)
            {
                g.setColor(0xffe6ce); 
                g.fillRect(margin, margin, screenWidth - (margin << 1), screenHeight - (margin << 1));
            }

            cornerSprite.transform = 0;
            cornerSprite.draw(g, 0, 0);
            cornerSprite.transform = 2;
            cornerSprite.drawWithAnchor(g, screenWidth, 0, 24);
            cornerSprite.transform = 3;
            cornerSprite.drawWithAnchor(g, screenWidth, screenHeight, 40);
            cornerSprite.transform = 1;
            cornerSprite.drawWithAnchor(g, 0, screenHeight, 36);
        }
        else
        {
            resetClip(g);
            fillScreen(g, 0); 
        }
    }

    private static int getItemWidth()
    {
        return dialogWidth -(2<<1);
    }

    private static int getTextAreaHeight()
    {
        int h = dialogHeight- (2<<1);
        if (headerChars != null)
        {
            h -= (dialogFont.lineHeight + 2);
        }
        if (footerChars != null)
        {
            h -= (dialogFont.lineHeight + 2);
        }
        return h;
    }

    private static int getItemHeight()
    {
        int baseHeight = dialogFont.lineHeight;
        if (selectionSprite != null && dialogType == 0)
        {
            baseHeight = Math.max(selectionSprite.height, baseHeight);
        }
        return baseHeight + extraSpacing;    
    }

    private static void setBounds(int x, int y, int w, int h, int flags)
    {
        dialogX = Math.max(dialogX, x);
        dialogY = Math.max(dialogY, y);
        dialogWidth = w;
        dialogHeight = h;
        alignFlags = flags;

        alignRect(dialogX, dialogWidth, screenWidth - (margin << 1),(alignFlags & 16) != 0, (alignFlags & 2) != 0, (alignFlags & 0x100) != 0, (alignFlags &64) != 0);
        dialogX = layoutResult[0];
        dialogWidth = layoutResult[1];

        alignRect(dialogY, dialogHeight, screenHeight - (margin << 1) - bottomReserve,(alignFlags & 32) != 0, (alignFlags & 8) != 0, ( (alignFlags & 0x200)) != 0, (alignFlags &( 128)) != 0);
        dialogY =layoutResult[0];
        dialogHeight =layoutResult[1];

        handleDialogEvent(-2000000013, 0, null);
    }

    /**
     * Applies the pending alignFlags to the anchor pair, then to the bounds pair, and clears them
     * so they affect one layout only. Bits 16, 2 and 64 drive the first pair; bits 32, 8 and 128
     * drive the second.
     */
    private static void flushLayout(int boundsW, int boundsH) {
        alignBox(dialogX, dialogWidth, boundsW, (alignFlags & 16) != 0,
                (alignFlags & 2) != 0,
                (alignFlags & 64) != 0);
        dialogX = layoutResult[0];
        dialogWidth = layoutResult[1];
        alignBox(dialogY, dialogHeight, boundsH, (alignFlags & 32) != 0,
                (alignFlags & 8) != 0,
                (alignFlags & 128) != 0);
        dialogY = layoutResult[0];
        dialogHeight = layoutResult[1];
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
                origin += span - max;
            span = max;
        }
        layoutResult[0] = origin;
        layoutResult[1] = span;
    }

    /**
     * Decides one drawn part by its mode byte, tileModes[charBase]. Some cases draw a replacement
     * sprite themselves before returning true.
     */
    public static boolean filterPart(SpriteRenderer partRenderer, int partIndex, int x, int y) {
        int heldSlot;
        boolean result = false;
        byte partMode = tileModes[partIndex];

        if (partRenderer.bank == 0) {
            heldSlot = -1;
            // Modes -127 and -125 pick command slot 0 or 1. Only a type 3 effect holds an icon
            // index, so only its icon is drawn, one pixel lower. Icon indices are offset by 4, so
            // stored indices must be at least 4.
            if (partMode == -127)
                heldSlot = 0;
            else if (partMode == -125)
                heldSlot = 1;
            if (heldSlot >= 0) {
                if (heldItems[heldSlot] == 3)
                    digitGlyphs[heldItemTargets[heldSlot] - 4].drawWithAnchor(partRenderer.graphics, x, y + 1, 3);
                return true;
            }
            // Odd modes give true unless they equal one of the four cursor or piece values.
            if ((partMode & 1) != 0)
                result = !(partMode == cursorBits || partMode == cursorBits2 || partMode == pieceBits || partMode == pieceBits2);
        } else {
            if (partRenderer.bank == 1) {
                return tables[paintedTable].paintCommand(partRenderer.graphics, partIndex, x, y, partMode);
            }
            // Unmirrored, every mode except 1 gives true. Mirrored, mode 1 does, mode 2 draws the
            // action effect on a hit frame of an uncalmed actor, and mode 3 gives true except on a
            // cast frame.
            if (BattleUnit.isWalking(partRenderer)) {
                if (!tables[paintedTable].mirrored) {
                    result = partMode != 1;
                } else if (!(result = partMode == 1)) {
                    if (partMode == 2) {
                        if (BattleUnit.isPairLeftSlot(partRenderer) && !tables[paintedTable].calm) {
                            tables[paintedTable].actionEffect.flipFlags = partRenderer.flipFlags;
                            tables[paintedTable].actionEffect.slot = partRenderer.slot
                                    - BattleUnit.spriteSlotOffsets[8];
                            tables[paintedTable].actionEffect.offsetX = 0;
                            tables[paintedTable].actionEffect.offsetY = y;
                            tables[paintedTable].actionEffect.draw(partRenderer.graphics);
                            result = true;
                        }
                    } else if (partMode == 3) {
                        result = !BattleUnit.isType3Slot(partRenderer);
                    }
                }
            } else if (partRenderer.bank == 2) {
                // For mode 1 the frame number selects a game condition; frames not listed give
                // false.
                if (partMode == 1) {
                    switch (partRenderer.animationId) {
                        case 0:
                        case 1:
                            result = !holdingDishes;
                            break;
                        case 6:
                            result = starPickups <= 0;
                            break;
                        case 15:
                        case 14:
                        case 13:
                        case 12:
                        case 16:
                            result = coffeeCooldown != 0;
                            break;
                        case 3:
                            result = poundPickups <= 0;
                            break;
                        case 5:
                            result = !holdingOrder;
                            break;
                        case 7:
                            result = pendingRequests <= 0;
                            break;
                    }
                } else if (partMode == -127) {
                    digitGlyphs[plateTables[paintedDish] - 4].drawWithAnchor(partRenderer.graphics,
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
                    streamResource(50332212));
            tileIdBases = new int[17];
            for (int index = 0; index < 17; index++) {
                int[] values = getResourceList(622723846 + index);
                tileIdBases[index] = values[0];
            }
            chunkLoaded = new boolean[8];
            frameCounts = new short[8];
            framePartCounts = new byte[8][];
            framePartIds = new short[8][][];
            framePartX = new short[8][][];
            framePartY = new short[8][][];
            sequenceCounts = new short[8];
            sequenceLengths = new short[8][];
            sequenceFrames = new short[8][][];
            sequenceDurations = new int[8][][];
            variantCounts = new byte[8];
            variantLoaded = new boolean[8][];
            variantTiles = new int[8][][];
            variantRemaps = new byte[8][];
            paletteTables = new byte[4][];
            for (int table = 0; table < 4; table++) {
                // Each table is preceded by its length as a short.
                paletteTables[table] = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(paletteTables[table]);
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
                // The first byte picks one of the 17 tileIdBases values and the second, signed, is
                // added to it: 1000 and a byte of 5 give 1006.
                resourceIds[tile] = tileIdBases[dataInputStream.readByte()]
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

            remapCounts = new short[47];
            remapFrom = new short[47][];
            remapTo = new short[47][];
            remapX = new short[47][];
            remapY = new short[47][];
            for (int anim = 0; anim < 47; anim++) {
                remapCounts[anim] = dataInputStream.readShort();
                remapFrom[anim] = new short[remapCounts[anim]];
                remapTo[anim] = new short[remapCounts[anim]];
                remapX[anim] = new short[remapCounts[anim]];
                remapY[anim] = new short[remapCounts[anim]];
                for (int frame = 0; frame < remapCounts[anim]; frame++) {
                    remapFrom[anim][frame] = dataInputStream.readShort();
                    remapTo[anim][frame] = dataInputStream.readShort();
                    // This byte is read only to keep the stream aligned.
                    dataInputStream.readByte();

                    remapX[anim][frame] = dataInputStream.readShort();
                    remapY[anim][frame] = dataInputStream.readShort();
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
                        streamResource(50332213 + chunk));
                frameCounts[chunk] = dataInputStream.readShort();
                framePartCounts[chunk] = new byte[frameCounts[chunk]];
                framePartIds[chunk] = new short[frameCounts[chunk]][];
                framePartX[chunk] = new short[frameCounts[chunk]][];
                framePartY[chunk] = new short[frameCounts[chunk]][];
                for (int frame = 0; frame < frameCounts[chunk]; frame++) {
                    framePartCounts[chunk][frame] = dataInputStream.readByte();
                    framePartIds[chunk][frame] = new short[framePartCounts[chunk][frame]];
                    framePartX[chunk][frame] = new short[framePartCounts[chunk][frame]];
                    framePartY[chunk][frame] = new short[framePartCounts[chunk][frame]];
                    for (int part = 0; part < framePartCounts[chunk][frame]; part++) {
                        framePartIds[chunk][frame][part] = dataInputStream.readShort();
                        framePartX[chunk][frame][part] = dataInputStream.readShort();
                        framePartY[chunk][frame][part] = dataInputStream
                                .readShort();
                    }

                }

                sequenceCounts[chunk] = dataInputStream.readShort();
                sequenceLengths[chunk] = new short[sequenceCounts[chunk]];
                sequenceFrames[chunk] = new short[sequenceCounts[chunk]][];
                sequenceDurations[chunk] = new int[sequenceCounts[chunk]][];
                for (int sequence = 0; sequence < sequenceCounts[chunk]; sequence++) {
                    sequenceLengths[chunk][sequence] = dataInputStream.readByte();
                    sequenceFrames[chunk][sequence] = new short[sequenceLengths[chunk][sequence]];
                    sequenceDurations[chunk][sequence] = new int[sequenceLengths[chunk][sequence]];
                    for (int part = 0; part < sequenceLengths[chunk][sequence]; part++) {
                        sequenceFrames[chunk][sequence][part] = dataInputStream.readShort();
                        // Stored at ten times the file value, so 7 becomes 70.
                        sequenceDurations[chunk][sequence][part] = 10 * dataInputStream.readShort();
                    }

                }

                variantCounts[chunk] = dataInputStream.readByte();
                variantLoaded[chunk] = new boolean[variantCounts[chunk]];
                variantTiles[chunk] = new int[variantCounts[chunk]][];
                variantRemaps[chunk] = new byte[variantCounts[chunk]];
                for (int entry = 0; entry < variantCounts[chunk]; entry++) {
                    int[] bits = newBitSet(645);
                    // Each entry takes 21 words, 672 bits, enough to cover the 645 image tiles.
                    for (int word = 0; word < 21; word++)
                        bits[word] = dataInputStream.readInt();

                    variantTiles[chunk][entry] = bits;
                    variantRemaps[chunk][entry] = dataInputStream.readByte();
                }

                dataInputStream.close();
            }
            // Each chunk and action pair is expanded once; its bit set chooses which of the 645
            // image tiles it needs.
            if (!variantLoaded[chunk][action]) {
                variantLoaded[chunk][action] = true;
                // first pass queues the missing resources, second pass builds the sprites
                for (int pass = 0; pass < 2; pass++) {
                    for (int tile = 0; tile < 645; tile++) {
                        if (isBitSet(variantTiles[chunk][action], tile)
                                && frameSprites[tile] == null) {
                            // A tile reuses a sprite already built for a member of its group. Only
                            // when none exists is its resource queued in pass 0 and built in pass
                            // 1.
                            Sprite sprite = findTileSprite(tile, -1);
                            if (sprite == null) {
                                int frameId = resourceIds[tile];
                                if (pass == 0)
                                    queueResource(frameId);
                                else {
                                    byte[] data = getResource(frameId);
                                    // -1 means no palette; otherwise one of the four byte tables
                                    // is copied into the raw data before the sprite is made.
                                    if (paletteIds[tile] != -1)
                                        patchBytes(data, paletteTables[paletteIds[tile]]);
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
                        loadQueuedResources();
                        continue;
                    }
                    releaseLoadedResources();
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
    public static int[][] seekSequence(int[][] sequence, int frame) {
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
    private static boolean dispatchFrontEndEvent(int command, int parameters, Object obj) {
        boolean eventHandled = false;
        switch (command) {
            case -2000000007:
                // Both stacks are emptied before the state change, so the new state starts with
                // nothing stacked.
                stateStack.removeAllElements();
                itemStack.removeAllElements();
                // Play (setGameplayState(0)) lays out without the frame; the front end has it again
                updateBorderWidth();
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
                if (!menuLoaded) {
                    queueResource(622723866);
                    queueResource(622723869);
                    queueResource(622723903);
                    queueResource(622723902);
                    queueResource(0);
                    queueResource(0);
                }
                break;
            case -2000000006:
                if (!menuLoaded) {
                    endlessEntry = getString(570360275);
                    careerEntry = getString(570360274);
                    if (demoActive)
                        careerEntry = getString(570360286);
                    statsEntry = getString(570360277);
                    optionsEntry = getString(570360279);
                    helpEntry = getString(570360278);
                    aboutEntry = getString(570360280);
                    if (dialogId != defaultDemo) {
                        hintSuffix = getString(570360276);
                        buyMessageKey = getString(570360382);
                    }
                    if (demoActive) {
                        tipOne = getString(570360285);
                        if (currentTier == baseWidth && demoUrl != null) {
                        }
                        tipTwo = getString(570360383);
                        if (currentTier == baseWidth && demoUrl != null) {
                        }
                        infoMessage = getString(570360385);
                        if ((demoFlags & 2) != 0)
                            bonusText = formatArgs(
                                    getString(570360387),
                                    new String[]{String.valueOf(demoDuration)});
                        else if ((demoFlags & 1) != 0)
                            bonusText = formatArgs(getString(570360388),
                                    new String[]{String.valueOf(altScoreValue)});
                        helpLine = getString(570360386);
                        creditsLine = getString(570360389);
                        getString(0);
                        getString(0);
                        getString(0);
                        getString(0);
                        getString(0);
                        getString(0);
                    }
                    exitEntry = getString(570360281);
                    getString(0);
                    getString(0);
                    buildMenu();
                    getString(570360288);
                    aboutText = getString(570360283);
                    buildLabel = getString(570360284);
                    getString(0);
                    downArrow = loadFrameById(1645805938);
                    upArrow = loadFrameById(1645805939);
                    // downArrow must be loaded before this line, and bottomReserve only ever grows
                    // here.
                    bottomReserve = Math.max(bottomReserve, downArrow.height);
                    careerPageTitles = loadStringArray(570360290, 5);
                    endlessPageTitles = loadStringArray(570360295, 5);
                    difficultyNames = loadStringArray(1644102132, 3);
                    displayLines = new char[3][];
                    bestScoreFormat = getString(570360300);
                    noScoreText = getString(570360302);
                    expertText = getString(570360301);
                    getString(570360359);
                    onLabel = getString(570360369);
                    offLabel = getString(570360370);
                    soundLabel = getString(570360367);
                    resetEntry = getString(570360368);
                    firstOption = getString(570360329);
                    secondOption = getString(570360330);
                    thirdOption = getString(570360331);
                    fourthOption = getString(570360332);
                    fifthOption = getString(570360333);
                    firstOptionText = getString(570360334);
                    secondOptionText = getString(570360335);
                    thirdOptionText = getString(570360336);
                    creditsText = getString(570360338);
                    // The wrap width leaves the margin on both sides plus 4 pixels, so a screen
                    // 240 wide with margin 8 gives 220.
                    resetQuestionLines = systemFont.wrapText(getString(570360289),
                            screenWidth - (margin << 1) - 4);
                    int[] numbersId = getResourceList(622723902);
                    introText = "";
                    for (int i = 0; i < numbersId.length; i++) {
                        // Each string is followed by a blank line, so the text ends with two
                        // newlines. An empty id list leaves it empty.
                        introText = new StringBuffer().append(introText)
                                .append(getString(numbersId[i])).append("\n\n")
                                .toString();
                    }
                    thirdOptionTextEnd = getString(570360337);
                    // Built after the option strings are fetched, since it captures their current
                    // values.
                    helpTopics = new String[]{firstOption, secondOption, thirdOption,
                            fourthOption, fifthOption};
                    pageSprites = loadSpriteArray(1645805928, 5);
                    backdropTile = loadFrameById(1645805937);
                    unplayedIcon = loadFrameById(1645805933);
                    playedIcon = loadFrameById(1645805934);
                    levelCursor = loadFrameById(1645805935);
                    expertIcon = loadFrameById(1645805936);
                    menuLogo = loadFrameById(1645805940);
                    menuLoaded = true;
                }
                break;
            case -2000000004:
                stateStack = new Stack();
                itemStack = new Stack();
                // The stacks are replaced on every setup, but the Integer cache for 0 to 29 is
                // built only once.
                if (cachedIntegers == null) {
                    cachedIntegers = new Integer[30];
                    for (int i = 0; i < cachedIntegers.length; i++)
                        cachedIntegers[i] = new Integer(i);

                }
                eventHandled = true;
                break;
        }
        return eventHandled;
    }

    /**
     * Enters a state: builds its screen, then sets soft keys and resets key flags. State 8 is a
     * back marker and is replaced by the state and item popped from history. States -1 and 0 clear
     * history first.
     */
    private static void changeState(int state) {
        int item = 0;
        int softKeyBits = 0;
        drawEnabled = true;

        if (state == -1 || state == 0) {
            clearHistory();
        } else if (state == 8) {
            // go back to the previous state and its selected item
            state = popHistoryState();
            // pushHistory always pushes both stacks as a pair, so popping one from each keeps them
            // aligned. An empty stack throws here; updateState only picks 8 when stateStack is not
            // empty.
            item = popHistoryItem();
        }

        String tips;
        switch (state) {

            case 0:
                // ok collects soft key bits for setSoftKeyChars. Bit 2 is also added below
                // whenever history exists.
                softKeyBits = 17;
                currentAction = -3;
                dialogFilled = false;
                openList(menuEntries, systemFont, null, null);
                setBounds(screenWidth >> 1, margin + menuLogo.height + systemFont.lineHeight, screenWidth, screenHeight, 404);
                playThrottled(184550179);
                break;

            case 2:
                showStats(computeTotals());
                break;
            case 5:
                openActionDialog(1, optionsEntry, null);
                softKeyBits = 4;
                break;
            case 6:
                openActionDialog(0, helpEntry, null);
                softKeyBits = 1;
                break;
            case 7:
                openMessage(new StringBuffer().append(aboutText).append("\nv").append(midletVersion).append(buildLabel).toString(), systemFont, aboutEntry, null);
                break;
            case 16:
                openMessage(endlessMessage, systemFont, "ENDLESS SHIFT", "DEMO");
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                break;
            case 19:
                tips = new StringBuffer().append("\n").append(bonusText).toString();
                openMessage(tips, systemFont, creditsLine, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyBits = 3;
                break;
            case 20:
                openMessage(new StringBuffer("\n").append(tipTwo).toString(), systemFont, getString(570360384), null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                break;
            case 21:
                tips = new StringBuffer().append("\n").append(infoMessage).toString();
                openMessage(tips, systemFont, helpLine, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyBits = 2;
                break;
            case 24:
                if (demoActive && mrcEnabled) {
                    openActionDialog(5, "Upgrade", null);
                    softKeyBits = 3;
                    break;
                }
                // without the upgrade option the info message is shown instead
            case 17:
            case 22:
                tips = new StringBuffer().append("\n").append(infoMessage).toString();
                openMessage(tips, systemFont, helpLine, null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                if (currentTier == baseWidth && demoUrl != null) {
                    softKeyBits = 3;
                } else {
                    softKeyBits = 2;
                }
                break;

            case 23:
                // && binds tighter than ||, so the buy message shows for lockedTier, or for
                // baseWidth only when alternateUrl is null. Otherwise state 23 opens no dialog.
                if (dialogId == lockedTier || dialogId == baseWidth && alternateUrl == null) {
                    openMessage(unescape(buyMessageKey), systemFont, hintSuffix, null);
                    setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                    softKeyBits = 2;
                }
                break;

            case 25:
                if (demoActive && mrcEnabled) {
                    buttonLabels = new String[1];
                    buttonLabels[0] = "Your phone number";
                    openMenu(buttonLabels, systemFont, "Upgrade", "");
                    setBounds(screenWidth / 2, screenHeight / 2, (9 * screenWidth / 10), screenHeight / 2, 20);
                    softKeyBits = 3;
                    break;
                }
                // without the upgrade option the error message is shown instead
            case 26:
                openMessage(demoPhoneError, systemFont, "Error", null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyBits = 2;
                break;

            case 27:
                openMessage(demoPhoneSucceed, systemFont, "Upgrade", null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyBits = 2;
                break;

            case 28:
                openMessage(demoPhoneFail, systemFont, "Error", null);
                setBounds(screenWidth / 2, screenHeight / 2, screenWidth * 2 / 3, 0, 176);
                softKeyBits = 2;
                break;
            // Case 14 has no body and shares the level screen setup of 13.
            case 14:

            case 13:
                updateStageDisplay();
                dialogActive = false;
                // Starting pageScrollX at the previous step's page lets updateState slide toward
                // currentPage. For example, after advanceStep moves from step 2 to 3, the view
                // starts at 2*screenWidth.
                pageScrollX = screenWidth * previousPage;
                softKeyBits = 1;
                break;
        }
        selectItem(item);
        // The main menu never gets the back bit, even when history exists.
        if (hasHistory() && state != 0) {
            softKeyBits |= 2;
        }
        if (state != 2000000001) {
            setSoftKeyChars(softKeyBits);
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
     * Advances the current state from key flags. targetState is the next state, and changeState runs
     * only when it is not the stay value. elapsedMs also scales the level screen scroll below.
     */
    private static void updateState(int elapsedMs) {
        int i = currentState;
        // 2000000000 means: stay in the current state
        int targetState = 2000000000;
        needsRedraw = true;
        // This flag drives the back path. In state 2000000001 it is consumed and ignored.
        boolean backPressed = hasKeyFlag(2097152);
        if (backPressed && currentState == 2000000001) {
            takeKeyFlag(2097152);
            backPressed = false;
        }
        if (backPressed) {
            // On screen 5 the flag is left set and only layoutDirty is raised.
            if (dialogType == 5) {
                layoutDirty = true;
                return;
            } else {
                if (currentAction == -3 || currentAction == 1 || currentAction == 0 || currentAction == 5) {
                    if (i == 5) {
                        // Progress is saved before leaving state 5.
                        saveProgress();
                    }

                    if (i == -2000000003) {
                        targetState = 0;
                    } else if (i == 0) {
                        targetState = -2000000000;
                    } else if (!stateStack.empty()) {
                        targetState = 8;
                    }
                    takeKeyFlag(2097152);
                }
                // These messages always return to the main menu, overriding history.
                if (i == 21 || i == 22 || i == 27 || i == 28) {
                    targetState = 0;
                }
            }
        } else {
            boolean levelChosen, select;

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
                        // 8) returns to this state with the same item selected. 18 has no screen of
                        // its own: back passes over it.
                        if (i != 18)
                            pushHistory(i, getSelectedItem());
                        String string = getSelectedText();
                        // Menu entries are matched by text, so two entries with equal text always
                        // take the first matching branch.
                        if (i == 0) {
                            if (string.equals(endlessEntry) && !demoActive) {
                                endlessMode = true;
                                // Endless pages hold 3 entries each. For example, unlockedLevel = 25
                                // gives maxPosition (2+1)*3-1 = 8, position 6 and step 2. A bonus
                                // round opens all 15 entries (0 to 14).
                                maxPosition = (cheatsEnabled ? 14 : ((unlockedLevel / 10 + 1) * 3 - 1));
                                position = (unlockedLevel / 10 * 3);
                                currentPage = position / 3;
                                targetState = 14;
                                previousPage = currentPage;
                                break;
                            } else if (string.equals(careerEntry)) {
                                endlessMode = false;
                                if (cheatsEnabled) {
                                    maxPosition = 49;
                                    position = unlockedLevel;
                                } else {
                                    // Normal levels are paged by 10 and start at the highest
                                    // reached. For example, 37 gives step 3.
                                    maxPosition = unlockedLevel;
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
                                currentPage = position / 10;
                                targetState = 13;
                                previousPage = currentPage;
                                // In demo with flag bit 2, message 19 comes first when bonusCount
                                // > 0 and message 17 otherwise. Without that bit, message 19
                                // always comes first.
                                if (demoActive) {
                                    if ((demoFlags & 0x4) != 0)
                                        targetState = bonusCount > 0 ? 19 : 17;
                                    else
                                        targetState = 19;
                                }
                                break;
                            } else if (string.equals(statsEntry)) {
                                targetState = 2;
                                break;
                            } else if (string.equals(optionsEntry)) {
                                targetState = 5;
                                break;
                            } else if (string.equals(helpEntry)) {
                                targetState = 6;
                                break;
                            } else if (string.equals(aboutEntry)) {
                                targetState = 7;
                                break;
                            } else if (hintSuffix != null && string.equals(hintSuffix)) {
                                dialogFilled = true;
                                targetState = 23;
                                break;
                            } else if (demoActive && string.equals(tipOne)) {
                                if (demoActive && mrcEnabled) {
                                    targetState = 18;
                                } else if (currentTier == baseWidth && demoUrl != null) {
                                    targetState = 18;
                                } else {
                                    targetState = 20;
                                }
                                break;
                            }
                            targetState = -2000000000;
                            break;
                        }

                        if (i == 17 || i == 18 || i == 22) {

                            if (demoActive && mrcEnabled) {
                                targetState = 24;
                            } else if (currentTier == baseWidth && demoUrl != null) {
                                GameCanvas.openUrlAndExit(game, demoUrl);
                            }
                            break;

                        }

                        if (i == 19) {
                            targetState = 13;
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
                                    targetState = 25;
                                    break;
                                }
                            }
                        } else if (i != 25) {
                            break;
                        }
                        // A phone number shorter than 9 characters goes to error message 26 with
                        // no request. Otherwise the trimmed buffer is sent, and the reply picks 27
                        // or 28. charBuffer holds at most 10 characters.
                        targetState = inputLength < 9 ? 26 : (GetInfo(buildUrl(new String(charBuffer).trim())) ? 27 : 28);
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
                    levelChosen = takeKeyFlag(16) || takeKeyFlag(4194304);
                    int positionDelta = 0;
                    if (levelChosen) {
                        targetState = -1;
                        if (demoActive && (demoFlags & 0x4) != 0)
                            spendCredit();
                    } else {
                        if (takeKeyFlag(32)) {
                            positionDelta = 1;
                        } else if (takeKeyFlag(64)) {
                            positionDelta = -1;
                        }
                    }
                    // Page keys jump one whole page: 3 entries in endless mode, 10 otherwise.
                    if (takeKeyFlag(0x100)) {
                        positionDelta = endlessMode ? 3 : 10;
                    } else if (takeKeyFlag(0x80)) {
                        positionDelta = endlessMode ? -3 : -10;
                    }
                    if (positionDelta != 0) {
                        int distance;
                        // Forward moves are clamped to maxPosition: with position 45 and max 49,
                        // +10 moves by 4. Backward moves that would go below 0 are dropped
                        // instead, so position 5 with -10 stays at 5.
                        distance = Math.min(positionDelta, maxPosition - position);
                        if (position + distance <= maxPosition && position + distance >= 0) {
                            position += distance;
                        }

                        int step = endlessMode ? position / 3 : position / 10;
                        if (step != currentPage) {
                            previousPage = currentPage;
                            currentPage = step;
                        }
                        updateStageDisplay();

                    }
                    if (previousPage != currentPage) {
                        // The view slides one screen width per 1000 units of event for each step
                        // of difference. For example, width 240, event 50 and one step give 12 px.
                        // An overshoot snaps to the target page and ends the slide.
                        pageScrollX += (elapsedMs * screenWidth * (currentPage - previousPage)) / 1000;

                        if (currentPage > previousPage && pageScrollX > (screenWidth * currentPage) ||
                                currentPage < previousPage && pageScrollX < (screenWidth * currentPage)) {
                            pageScrollX = screenWidth * currentPage;
                            previousPage = currentPage;
                        }
                    }

                    break;
                case 2000000001:
                    switch (pendingAction) {
                        case 1:
                            pushHistory(0, 0);
                            targetState = 2;
                            break;
                        case 2:
                            pushHistory(0, 0);
                            targetState = 13;
                            break;
                        default:
                            targetState = 0;
                            break;
                    }
                    pendingAction = 0;
                    break;

            }
        }
        if (targetState != 2000000000)
            changeState(targetState);
        // -2000000000 leaves the menu. It comes from back on the main menu or from a menu entry
        // matched by no branch, and busy is set after the change.
        if (targetState == -2000000000)
            dialogFilled = true;
    }

    /**
     * Draws the main menu icon, the level and endless selection screens, and the state 5 text
     * rows. Everything else comes from paintAll.
     */
    private static void paintScreen(Graphics g) {
        if (currentState == 0) {
            menuLogo.drawWithAnchor(g, screenWidth >> 1, margin + 2, 17);
        }
        if (currentState == 13 || currentState == 14) {
            // The info panel is three line heights plus one pixel, enough for the three
            // displayLines.
            int panelHeight = systemFont.lineHeight * 3 + 1;
            int h = screenHeight - margin;
            int w = screenWidth - (margin << 1);

            /*Paint info panel.*/
            g.setColor(0xffe6ce);
            g.fillRect(margin, h - panelHeight, w, panelHeight);
            for (int i = 0; i < displayLines.length; i++)
                systemFont.drawChars(g, displayLines[i], (screenWidth >> 1), (h - panelHeight + (i * systemFont.lineHeight)) + 2, 17);

            /*Paint sky and level bar.*/
            int j = h - (unplayedIcon.height << 1) - panelHeight;

            g.setColor(0x64c8ff);
            g.fillRect(margin, margin, w, backdropTile.height << 1);
            drawGradient(g, margin, margin + (backdropTile.height << 1), w, j - (backdropTile.height << 1), 0x3b14, 0x19825);

            g.setColor(0x283172);
            g.fillRect(margin, j, w, unplayedIcon.height << 1);

            if (currentState == 13) {
                // Shows the 10-level page that contains position: position 37 draws levels 30 to
                // 39. scores and expertReached therefore need at least first+10 entries.
                int first = (position / 10) * 10;
                int x = margin + (w >> 1) / 10;
                for (int k = 0; k < 10; k++) {
                    // The current level uses the cursor and levels with no score use the bar
                    // sprite. The rest show a coin or a dot, depending on expertReached.
                    Sprite icon = k + first == position ? levelCursor : scores[k + first] == 0 ? unplayedIcon : (expertReached[k + first] ? expertIcon : playedIcon);
                    icon.drawWithAnchor(g, x, j + unplayedIcon.height, 3);
                    x += w / 10;
                }
            } else if (currentState == 14) {
                int first = (position / 3) * 3;
                int x = margin + (w >> 1) / 3;
                for (int k = 0; k < 3; k++) {
                    if (k + first == position) {
                        g.setColor(0xffe6ce);
                        g.fillRect(margin + 3 + k * w / 3, ((j + unplayedIcon.height) - (systemFont.lineHeight >> 1)) - 1, w / 3 - 6, systemFont.lineHeight + 2);
                    }
                    // Every endless page shows the same three difficultyNames labels; only the
                    // highlight moves.
                    systemFont.drawString(g, difficultyNames[k], x, (j + unplayedIcon.height) - (systemFont.lineHeight >> 1), 17);
                    x += w / 3;
                }
            }


            /*Scroll background*/
            int bx = -(pageScrollX >> 2) % backdropTile.width;
            while (bx < screenWidth) {
                backdropTile.draw(g, bx, backdropTile.height + margin);
                bx += backdropTile.width;
            }

            // Five scenery sprites sit one screen width apart. Each is drawn only when its page
            // overlaps the visible span from pageScrollX to pageScrollX+screenWidth.
            int px = 0;
            for (int k = 0; k < 5; k++) {
                if (px <= pageScrollX && (px + screenWidth) > pageScrollX || px >= pageScrollX && px < (pageScrollX + screenWidth))
                    pageSprites[k].drawWithAnchor(g, (px - pageScrollX) + (screenWidth >> 1), (margin + j) >> 1, 3);
                px += screenWidth;
            }

            paintAll(g, false);


            /*Paint level switch by key pad.*/
            if (position < maxPosition) {
                // The transform is reset to 0 after each arrow, so other draws of upArrow get
                // transform 0.
                upArrow.transform = 5;
                upArrow.drawWithAnchor(g, screenWidth - margin, j + unplayedIcon.height, 6);
                upArrow.transform = 0;
            }

            if (position > 0) {
                upArrow.transform = 6;
                upArrow.drawWithAnchor(g, margin, j + unplayedIcon.height, 10);
                upArrow.transform = 0;
            }
        }

        if ((currentAction == 2) && (currentState == 5)) {
            // Rows are stacked upward so the block ends at dialogY. resetQuestionLines[1] and resetQuestionLines[2]
            // hold one value per row and are passed with the shared resetQuestionLines[0].
            int j = dialogY - (systemFont.lineHeight * resetQuestionLines[1].length);
            for (int x = 0; x < resetQuestionLines[1].length; x++, j += systemFont.lineHeight) {
                systemFont.drawChars(g, resetQuestionLines[0], resetQuestionLines[1][x], resetQuestionLines[2][x], (screenWidth >> 1), j, 17);
            }
        }
    }

    /**
     * totals[0] is the overall figure, and totals[i] pairs with difficultyNames[i-1], so totals may
     * have at most difficultyNames.length + 1 entries. Every line starts with character 11.
     */
    private static void showStats(int[] totals) {
        int centerMark = 11;
        StringBuffer sb = new StringBuffer(100);
        sb.append((char) centerMark).append(careerEntry).append('\n');
        sb.append((char) centerMark).append(totals[0]);
        sb.append("\n\n").append((char) centerMark).append(endlessEntry).append('\n');
        for (int i = 1; i < totals.length; i++) {
            sb.append((char) centerMark).append(difficultyNames[i - 1]).append('\n');
            sb.append((char) centerMark).append(totals[i]).append('\n');
            sb.append('\n');
        }
        openMessage(sb.toString(), systemFont, statsEntry, null);
    }

    /**
     * state and item index cachedIntegers, so both must be non-negative and within its length.
     */
    private static void pushHistory(int state, int item) {
        stateStack.push(cachedIntegers[state]);
        itemStack.push(cachedIntegers[item]);
    }

    private static int popHistoryState() {
        return ((Integer) stateStack.pop()).intValue();
    }

    private static int popHistoryItem() {
        return ((Integer) itemStack.pop()).intValue();
    }

    private static void clearHistory() {
        stateStack.removeAllElements();
        itemStack.removeAllElements();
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
        vector.addElement(careerEntry);
        // Matches updateState, which only enters endless mode outside demo.
        if (unlockedLevel > 0 && !demoActive) {
            vector.addElement(endlessEntry);
        }
        vector.addElement(statsEntry);
        if (settingsHidden == false) {
            vector.addElement(optionsEntry);
        }
        vector.addElement(helpEntry);
        vector.addElement(aboutEntry);
        if (!demoActive && hintSuffix!=null) {
                vector.addElement(hintSuffix);
        }
        vector.addElement(exitEntry);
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
        int[] bestScores;

        if (endlessMode) {
            string = endlessPageTitles[currentPage];
            bestScores = endlessScores;
        } else {
            // The page text gets the level number within its page, 1 to 10: position 37 gives "8".
            string = formatArgs(careerPageTitles[currentPage], new String[]{String.valueOf(position % 10 + 1)});
            bestScores = scores;
        }
        int bestScore = bestScores[position];
        displayLines[0] = string.toCharArray();
        // A zero score shows noScoreText instead of the formatted score.
        displayLines[1] = (bestScore == 0 ? noScoreText : formatArgs(bestScoreFormat, new String[]{String.valueOf(bestScore)})).toCharArray();
        displayLines[2] = (endlessMode || !expertReached[position] ? emptyChars : expertText.toCharArray());
    }

    /**
     * pendingAction 2 makes state 2000000001 open the level screen with the main menu on history.
     * It also sets up a one-page slide forward, and maxPosition only grows.
     */
    private static void advanceStep() {
        pendingAction = 2;
        maxPosition = Math.max(maxPosition, position);
        previousPage = currentPage;
        currentPage++;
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
    private static boolean dispatchGameplayEvent(int event, int param, Object arg) {
        int nextState;
        switch (event) {
            case -2000000010:
                paintGameplay((Graphics) arg);
                return false;
            case -2000000009:
                updateGameplay(param);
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
                    textOptions = getString(570360279);
                    textExit = getString(!demoActive ? 570360356 : 570360287);
                    Vector items = new Vector(5);
                    items.addElement(textPlay);
                    if (!demoActive) {
                        items.addElement(textNewGame);
                    }
                    if (!settingsHidden) {
                        items.addElement(textOptions);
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
                queueResource(622723867);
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
        setGameplayState(nextState);
        return false;
    }

    // The one in-game text no string block assigns: the line added to a result at the expert score
    private static void prepareStrings() {
        perfectText = getString(570360301);
    }

    /**
     * Enters a screen state and sets its soft keys. currentState changes only after the switch, so
     * the helpers called here still see the old state.
     */
    private static void setGameplayState(int newState) {
        int softKeys = 0;
        // Returning to play (state 0) keeps any open dialog; every other state closes them first
        // and is laid out inside the frame again (play sets margin to 0).
        if (newState != 0) {
            updateBorderWidth();
            resetLayout(2000000000);
        }
        switch (newState) {
            case 0:
                backState = 2000000000;
                dialogActive = false;
                margin = 0;
                resumeGame();
                softKeys = 8;
                break;
            case 1:
                backState = 2000000000;
                startLevel(position);
                showLevelDialog(true);
                prepareLevel();
                softKeys = 1;
                break;
            case 2:
                showLevelDialog(false);
                // Only a passed, non-bonus level is recorded and advances the level. updateGameplay
                // then sees level already incremented.
                if (!endlessMode && totalScore >= nextGoldGoal) {
                    // Level 49 is the last one; updateGameplay wraps level 50 back to 0.
                    if (position == 49) {
                        playSound(184550181, 1);
                    }
                    updateScore(0, position, totalScore);
                    if (scoreCount > 0) {
                        spendCredit();
                    }
                    position++;
                    saveProgress();
                }
                softKeys = 1;
                break;
            case 3:
                backState = 0;
                openList(menuItems, systemFont, textMenuTitle, null);
                setBounds(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                menuVisible = true;
                softKeys = 1;
                break;
            case 4:
                backState = 3;
                openActionDialog(0, textHelp, null);
                softKeys = 1;
                break;
            case 5:
                backState = 3;
                openActionDialog(1, textOptions, null);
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
                    openActionDialog(2, question, null);
                    softKeys = 1;
                    break;
                }
            case 7:
                backState = 2000000000;
                buildUpgradeChoices();
                optionCount = 0;
                selectedOption = 0;
                // type 6 marks an option that is not shown
                for (int i = 0; i < upgradeChoices.length; i++) {
                    if (upgradeChoices[i] != 6) {
                        optionCount++;
                    }
                }
                updateOptionText();
                // paint moves coffeeSprite into an icon cell, so its play position is kept here
                // and restored when the options close.
                savedCoffeeX = coffeeSprite.offsetX;
                savedCoffeeY = coffeeSprite.offsetY;
                softKeys = 1;
                break;
            case 8:
                backState = 2000000000;
                dialogActive = false;
                startLoadingAnimation();
                break;
            default:
                break;
        }
        // Bit 2 adds the back soft key whenever a back state exists.
        if (backState != 2000000000) {
            softKeys |= 2;
        }
        if (newState != 2000000001) {
            setSoftKeyChars(softKeys);
        }
        currentState = newState;
        requestRepaint();
    }

    // Level 0 is the tutorial: a pending message time marks it, and when it runs out in play the
    // guided steps start
    private static void prepareLevel() {
        if (!endlessMode && position == 0) {
            messageTimer = 3000;
        }
    }

    // The pause menu is left; in play its list is already hidden with the dialog layer (active)
    private static void closeMenu() {
        menuVisible = false;
    }

    // Trial screens 21 and 22 live in the front-end menus (gameState 1): switch there, then open one
    private static void showTrialScreen(int state) {
        handleStateEvent(-2000000000);
        changeState(state);
    }

    /**
     * Per-frame input and logic. elapsed is in milliseconds, as the trial timer and blink timing
     * show.
     */
    private static void updateGameplay(int elapsed) {
        boolean confirmed = false;
        needsRedraw = true;
        // Back is handled before the switch, so the switch below runs on the state just entered,
        // in the same frame.
        if (backState != 2000000000 && currentAction != 3 && currentAction != 4 && takeKeyFlag(2097152)) {
            if (currentState == 5) {
                saveProgress();
            }
            setGameplayState(backState);
        }
        // Screens whose back state is the main menu (help, credits, the question dialog) never
        // read the confirm keys.
        if (backState != 3 && currentState != 0) {
            confirmed = takeKeyFlag(4194304) || takeKeyFlag(16);
        }
        switch (currentState) {
            case 0:
                // Bit 2 of demoFlags enables the time limit and bit 1 the level limit. The timer
                // counts milliseconds against demoDuration.
                if (demoActive && (demoFlags & 2) != 0) {
                    trialTimer += elapsed;
                    if (trialTimer >= demoDuration * 1000) {
                        trialTimer = 0;
                        showTrialScreen(demoActive && mrcEnabled ? 22 : currentTier == baseWidth && demoUrl != null ? 22 : 21);
                        trialNotice = 1;
                        return;
                    }
                }
                if (takeKeyFlag(2097152)) {
                    setGameplayState(3);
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
                handleInput(elapsed);
                if (playMode == 3) {
                    setGameplayState(2);
                    return;
                }
                if (playMode == 4) {
                    setGameplayState(7);
                    return;
                }
                // Repaint is forced on every frame except a plain game frame.
                needsRedraw = false;
                return;
            case 1:
                if (confirmed) {
                    levelTitle = null;
                    setGameplayState(0);
                    return;
                }
                break;
            case 2:
                if (confirmed) {
                    if (demoActive && (demoFlags & 1) != 0 && position >= altScoreValue) {
                        showTrialScreen(demoActive && mrcEnabled ? 22 : currentTier == baseWidth ? 22 : 21);
                        trialNotice = 1;
                        return;
                    }
                    // After the last level the game wraps to level 0. State -2000000000 has no
                    // case in setGameplayState, so only the state number changes.
                    if (position == 50) {
                        position = 0;
                        setGameplayState(-2000000000);
                        return;
                    }
                    // level was already advanced, so level % 10 == 0 means a group of ten was just
                    // cleared. For example, passing level 9 makes level 10 and starts the bonus
                    // round.
                    if (!endlessMode && totalScore >= nextGoldGoal && position % 10 == 0) {
                        advanceStep();
                        setGameplayState(-2000000000);
                        return;
                    }
                    setGameplayState(1);
                    return;
                }
                break;
            case 3:
                // Items are matched by their text. The Play item matches nothing, so next stays 0
                // and the game resumes.
                if (confirmed) {
                    String item = getSelectedText();
                    int next = 0;
                    if (item.equals(textNewGame)) {
                        next = 6;
                        // Answering yes to New Game goes to state 1, which loads the current
                        // level.
                        confirmAction = 1;
                    } else if (item.equals(textHelp)) {
                        next = 4;
                    } else if (item.equals(textOptions)) {
                        next = 5;
                    } else if (item.equals(textExit)) {
                        if (demoActive) {
                            showTrialScreen(demoActive && mrcEnabled ? 22 : currentTier == baseWidth ? 22 : 21);
                            trialNotice = 1;
                            return;
                        }
                        next = 6;
                        confirmAction = -2000000000;
                    }
                    setGameplayState(next);
                    closeMenu();
                    return;
                }
                break;
            case 6:
                {
                    int target;
                    switch (currentAction) {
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
                    setGameplayState(target);
                    return;
                }
            case 7:
                {
                    if (confirmed) {
                        runEvent(selectedOption);
                        podiumSprite.offsetX = slotPositions[14][0];
                        podiumSprite.offsetY = slotPositions[14][1];
                        coffeeSprite.offsetX = savedCoffeeX;
                        coffeeSprite.offsetY = savedCoffeeY;
                        setGameplayState(0);
                        return;
                    }
                    int base;
                    int step;
                    // Adding optionCount to selectedOption - 1 keeps the modulo non-negative. For
                    // example, with selection 0 of 3 options, (0 - 1 + 3) % 3 = 2.
                    if (takeKeyFlag(64)) {
                        base = selectedOption - 1;
                        step = optionCount;
                    } else {
                        if (!takeKeyFlag(32)) {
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
                    setGameplayState(1);
                    return;
                }
                // Advances the loading animation by a fixed 100 ms, whatever time has passed.
                playerSprite.advanceTime(100);
                return;
            case 9:
                return;
            case 2000000001:
                setGameplayState(8);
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
        if (endlessMode) {
            if (intro) {
                openMessage(endlessIntroText, systemFont, endlessIntroCaption, null);
                setBounds(screenWidth >> 1, screenHeight >> 1, 0, 0, 432);
                return;
            }
            title = endlessEndTitle;
            text = formatArgs(scoreFormat, new String[]{String.valueOf(totalScore)});
            caption = endlessEndCaption;
            status = null;
        } else {
            // Levels are numbered 1 to 10 within each group. For example, level 23 shows as 4.
            String levelText = formatArgs(levelFormat, new String[]{String.valueOf(position % 10 + 1)});
            String result = null;
            String heading;
            String body;
            if (intro) {
                heading = levelTitle;
                body = formatArgs(goalFormat, new String[]{String.valueOf(nextGoldGoal), String.valueOf(expertGoal)});
            } else {
                if (totalScore >= nextGoldGoal) {
                    result = levelPassedCaption;
                    heading = position == 49 ? gameCompleteTitle : levelCompleteTitle;
                } else {
                    result = levelFailedCaption;
                    heading = levelFailedTitle;
                }
                body = formatArgs(scoreFormat, new String[]{String.valueOf(totalScore)});
                // The perfect-score line is added on top of the pass or fail text.
                if (totalScore >= expertGoal) {
                    body = body + "\n" + perfectMessage;
                }
            }
            title = heading;
            text = body;
            caption = levelText;
            status = result;
        }
        openWrappedMessage(title, text, systemFont, caption, status);
    }

    private static void updateOptionText() {
        String text = null;
        switch (upgradeChoices[selectedOption]) {
            case 0:
                text = kitchenNames[kitchenLevel];
                break;
            case 1:
                text = speedNames[speedLevel];
                break;
            case 2:
                text = decorNames[decorLevel];
                break;
            case 3:
                text = podiumNames[podiumLevel];
                break;
            case 4:
                text = coffeeNames[coffeeLevel];
                break;
            case 5:
                text = newTableText;
                break;
            default:
                break;
        }
        openMessage(text, systemFont, null, null);
        // Places the option name below the title line and the icon row.
        int top = margin + systemFont.lineHeight + iconSize;
        setBounds(margin, top, screenWidth - (margin << 1), screenHeight, 389);
    }

    public static void loadMenuResources() {
        initTables();
        loadAssets();
        endlessIntroText = getString(1644102128);
        endlessEndTitle = getString(1644102129);
        endlessIntroCaption = getString(1644102130);
        endlessEndCaption = getString(1644102131);
        upgradeTitle = getString(1644102135).toCharArray();
        kitchenIcon = loadFrameById(1645937017);
        newTableIcon = loadFrameById(1645937019);
        speedIcon = loadFrameById(1645937018);
        // centres of the three icon cells across the screen
        iconCenters = new int[3];
        int cell = (screenWidth - (margin << 1)) / 3;
        for (int i = 0; i < 3; i++) {
            iconCenters[i] = margin + (cell >> 1) + i * cell;
        }
        newTableText = getString(1644102152);
        coffeeNames = loadStringArray(1644102136, maxCoffeeLevel);
        kitchenNames = loadStringArray(1644102146, maxKitchenLevel);
        speedNames = loadStringArray(1644102143, maxSpeedLevel);
        // The decor names follow maxDecorLevel.
        decorNames = loadStringArray(1644102149, maxDecorLevel);
        podiumNames = loadStringArray(1644102139, maxPodiumLevel);
        releaseResource(622723901);
        // resourcesLoaded is set last. updateGameplay waits on it before leaving the loading state.
        initGraphics();
        resourcesLoaded = true;
    }

    private static void paintGameplay(Graphics graphics) {
        if (currentState == 0) {
            drawGame(graphics);
            return;
        }
        if (currentState == 8) {
            paintLoadingScreen(graphics);
            // Anchor 17 is horizontal centre plus top. For example, height 208 places the text at
            // 208 - 69 = 139.
            systemFont.drawString(graphics, loadingText, screenWidth >> 1, screenHeight - screenHeight / 3, 17);
            return;
        }
        if (currentState == 7) {
            int top = margin;
            systemFont.drawChars(graphics, upgradeTitle, screenWidth >> 1, top, 17);
            // Anchor 33 (horizontal centre plus bottom) makes iconY the baseline of the icon row.
            int iconY = top + (systemFont.lineHeight + iconSize - (iconPadding << 1));
            for (int i = 0; i < optionCount; i++) {
                if (i == selectedOption) {
                    graphics.setColor(15906560);
                    graphics.drawRect(iconCenters[i] - (iconSize - iconPadding >> 1), iconY + iconPadding * 3 - iconSize + 3, iconSize - (iconPadding << 1), iconSize - (iconPadding << 1));
                }
                SpriteRenderer animation;
                switch (upgradeChoices[i]) {
                    case 0:
                        kitchenIcon.drawWithAnchor(graphics, iconCenters[i], iconY, 33);
                        continue;
                    case 1:
                        speedIcon.drawWithAnchor(graphics, iconCenters[i], iconY, 33);
                        continue;
                    case 2:
                        decorSprites[decorLevel].drawWithAnchor(graphics, iconCenters[i], iconY, 33);
                        continue;
                    case 3:
                        // The podium and coffee machine are drawn by moving their renderers here.
                        // updateGameplay restores their positions when the options close.
                        podiumSprite.offsetX = iconCenters[i];
                        podiumSprite.offsetY = iconY;
                        animation = podiumSprite;
                        break;
                    case 4:
                        coffeeSprite.offsetX = iconCenters[i];
                        coffeeSprite.offsetY = iconY;
                        animation = coffeeSprite;
                        break;
                    case 5:
                        newTableIcon.drawWithAnchor(graphics, iconCenters[i], iconY, 33);
                        continue;
                    default:
                        continue;
                }
                animation.draw(graphics);
            }
        }
    }

    // Loading screen: the cleared screen with the loading animation running in its middle
    private static void paintLoadingScreen(Graphics graphics) {
        paintAll(graphics, true);
        playerSprite.draw(graphics);
    }

    private static boolean dispatchSplashEvent(int event, int param, Object arg) {
        boolean handled = false;
        switch (event) {
            case -2000000010:
                paintIntro((Graphics) arg);
                break;
            case -2000000009:
                updateIntro(param);
                break;
            // Releases every splash image and logo reference. Afterwards the splash screens cannot
            // be painted.
            case -2000000008:
                splashSprite = null;
                for (int i = 0; i < slideSprites.length; i++) {
                    releaseResource(slideResources[i]);
                }
                slideSprites = null;
                currentLogoFrame = null;
                logoFrames = null;
                break;
            case -2000000007:
                slideIndex = 0;
                setSplashState(2000000001);
                break;
            case -2000000006:
                splashSprite = loadFrameById(33555233);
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
        drawEnabled = true;
        int softKeys = 0;
        switch (newState) {
            case 3:
                openActionDialog(2, soundQuestion, null);
                dialogFilled = true;
                softKeys = 1;
                break;
            case 4:
                {
                    dialogActive = false;
                    dialogFilled = false;
                    int logoHeight = splashSprite.height;
                    logoFrames = new Sprite[3];
                    // The logo appears in three steps: its first 60 pixels, its first 79, then the
                    // whole image.
                    logoFrames[0] = new Sprite(splashSprite, 0, 0, 60, logoHeight);
                    logoFrames[1] = new Sprite(splashSprite, 0, 0, 79, logoHeight);
                    logoFrames[2] = splashSprite;
                    animTime = 0;
                    // + binds before >>, so this is (screenWidth + width) / 2. For example, width
                    // 176 and logo 100 give a start of 138 and a target of 38.
                    logoStartX = screenWidth + splashSprite.width >> 1;
                    logoStartY = (screenHeight - logoHeight) / 2;
                    logoTargetX = (screenWidth - splashSprite.width) / 2;
                    logoTargetY = logoStartY;
                    startSplashAnimation();
                    playSound(184550178, 1);
                    break;
                }
            case 5:
                animTime = 0;
                logoX = logoTargetX;
                logoY = logoTargetY;
                startRepeatingTimer(1, 250);
                break;
            case 6:
                startTimer(1, 800);
                currentLogoFrame = splashSprite;
                break;
            case 7:
                // The loading label is placed 10 pixels under the logo and is as wide as it. The
                // loader thread is kept in loaderThread.
                openProgressBar(loadingText, null, new GameScreen(Font.getDefaultFont(), 16777215, 0));
                setBounds(screenWidth / 2, logoTargetY + splashSprite.height + systemFont.lineHeight + 10, splashSprite.width, 10, 16);
                loaderThread = startThread(0, null);
                break;
            case 8:
                animTime = 0;
                dialogActive = false;
                startTimer(1, 1000);
                break;
            case 9:
                needsRedraw = true;
                // Each splash image is shown for 3000 ms, chosen by slideIndex.
                openTimedImage(slideSprites[slideIndex], 3000);
                setBounds(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                break;
            default:
                break;
        }
        if (newState != 2000000001) {
            setSoftKeyChars(softKeys);
        }
        currentState = newState;
        requestRepaint();
    }

    // Puts the first logo frame at the slide-in's start point, the right screen edge
    private static void startSplashAnimation() {
        currentLogoFrame = logoFrames[0];
        logoX = screenWidth;
        logoY = logoStartY;
    }

    private static void updateIntro(int elapsed) {
        boolean skip = keyFlags != 0;
        int currentSubState = dialogType;
        logoX = logoTargetX;
        logoY = logoTargetY;
        int next;
        switch (currentState) {
            case 1:
                loadResources();
                next = 2;
                break;
            case 2:
                if (!skipSoundQuestion) {
                    next = 3;
                    break;
                }
                setSoundOn(false);
                next = 4;
                break;
            case 3:
                {
                    int result;
                    // Negative currentAction means answered: -1 enables sound, and any other
                    // negative value disables it.
                    if ((result = currentAction) < 0) {
                        setSoundOn(result == -1);
                        next = 4;
                        break;
                    }
                    return;
                }
            case 4:
                {
                    // Each frame adds at most 200 ms, so a long stall cannot skip most of the
                    // slide-in.
                    animTime += Math.min(elapsed, 200);
                    if (skip) {
                        next = 7;
                        break;
                    }
                    if (animTime > 1500) {
                        next = 5;
                        break;
                    }
                    // logo bounces while sliding in from the right
                    int phase = animTime % 500 - 250;
                    // phase runs from -250 to 249, so phase * phase / 62500 runs from 1 down to 0.
                    // The logo is at full logoStartY at animTime 0 and 500, and at 0 at animTime
                    // 250.
                    logoY = logoStartY * (phase * phase) / 62500;
                    // Moves linearly from screenWidth at animTime 0 to screenWidth - logoStartX at
                    // 1500.
                    logoX = screenWidth - logoStartX + logoStartX * (1500 - animTime) / 1500;
                    currentLogoFrame = logoFrames[0];
                    return;
                }
            case 5:
                if (skip) {
                    next = 7;
                    break;
                }
                if (tickTimer(1, elapsed)) {
                    animTime++;
                }
                // In this state animTime serves as the logo frame index, advanced once per
                // tickTimer tick.
                if (animTime < logoFrames.length) {
                    currentLogoFrame = logoFrames[animTime];
                    return;
                }
                next = 6;
                break;
            case 6:
                if (!skip && !tickTimer(1, elapsed)) {
                    return;
                }
                next = 7;
                break;
            case 7:
                // Stays in state 7 while loaderThread is null or still running. The slide list is
                // then loaded synchronously on this thread.
                if (loaderThread != null && !loaderThread.isAlive()) {
                    queueResource(622723864);
                    loadQueuedResources();
                    slideResources = getResourceList(622723864);
                    slideSprites = new Sprite[slideResources.length];
                    for (int i = 0; i < slideResources.length; i++) {
                        slideSprites[i] = loadFrameById(slideResources[i]);
                    }
                    next = 8;
                    break;
                }
                return;
            case 8:
                if (!skip && !tickTimer(1, elapsed)) {
                    animTime += elapsed;
                    return;
                }
                startSlideshow();
                next = 9;
                break;
            case 9:
                // -2000000000 in dialogType marks the current slide as finished. Re-entering state 9
                // starts the next one, and after the last slide the intro moves to state
                // -2000000000.
                if (currentSubState == -2000000000) {
                    slideIndex++;
                    if (slideIndex < slideResources.length) {
                        setSplashState(9);
                        if (slideResources[slideIndex] == 33555231) {
                            finalSlideShown = true;
                            return;
                        }
                        return;
                    }
                    next = -2000000000;
                    break;
                }
                return;
            case 10:
                return;
            case 2000000001:
                if (soundSupported) {
                    cacheSounds();
                }
                next = 1;
                break;
            default:
                return;
        }
        setSplashState(next);
    }

    // Starts the slides loaded in state 7 at the first one, which setSplashState(9) then shows.
    private static void startSlideshow() {
        slideIndex = 0;
        finalSlideShown = slideResources[slideIndex] == 33555231;
    }

    private static void paintIntro(Graphics graphics) {
        switch (currentState) {
            case 0:
            case 3:
                needsRedraw = true;
                return;
            case 4:
            case 5:
            case 6:
                needsRedraw = true;
                if (currentLogoFrame != null) {
                    currentLogoFrame.draw(graphics, logoX, logoY);
                    resetClip(graphics);
                    return;
                }
                break;
            case 7:
                needsRedraw = true;
                drawFrame(graphics, splashSprite, logoTargetX, logoTargetY, 0);
                return;
            case 8:
                {
                    needsRedraw = true;
                    graphics.setColor(0);
                    drawFrame(graphics, splashSprite, logoTargetX, logoTargetY, 0);
                    // ten horizontal bands that thicken over time
                    int bandHeight = splashSprite.height * animTime * 4 / 1000 / 10 / 3 + 1;
                    for (int band = 0; band < 10; band++) {
                        int width = splashSprite.width;
                        int top = logoY + splashSprite.height * band / 10;
                        for (int line = 0; line < bandHeight; line++) {
                            graphics.drawLine(logoX, top + line, logoX + width, top + line);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void setScript(int[] ops, Object[] args) {
        script = ops;
        scriptArgs = args;
    }

    private static Object[] copyDefaultScriptArgs() {
        Object[] copy = new Object[defaultScriptArgs.length];
        System.arraycopy(defaultScriptArgs, 0, copy, 0, copy.length);
        return copy;
    }

    private static boolean dispatchScriptEvent(int event, int arg, Object data) {
        boolean handled = false;
        switch (event) {
            case -2000000010:
                paintCurrentScreen((Graphics) data);
                break;
            case -2000000009:
                advanceScript();
                break;
            case -2000000008:
                // A copy is installed because event -2000000006 replaces the Integer ids in
                // scriptArgs with loaded objects in place.
                setScript(defaultScript, copyDefaultScriptArgs());
                break;
            case -2000000007:
                scriptPos = 0;
                setScriptState(2000000001);
                break;
            case -2000000006:
                for (int i = 0; i < scriptArgs.length; i++) {
                    if (scriptArgs[i] instanceof Integer) {
                        scriptArgs[i] = loadResource(((Integer) scriptArgs[i]).intValue());
                    }
                }
                break;
            case -2000000005:
                for (int i = 0; i < scriptArgs.length; i++) {
                    if (scriptArgs[i] instanceof Integer) {
                        queueResource(((Integer) scriptArgs[i]).intValue());
                    }
                }
                // Queues the script's Integer args plus 622723868. Resolving them (-2000000006)
                // only finds them cached if the queue has been loaded in between.
                queueResource(622723868);
                break;
            case -2000000004:
                setScript(defaultScript, copyDefaultScriptArgs());
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private static void setScriptState(int newState) {
        drawEnabled = true;
        int softKeys = 2;
        // A third soft key is shown unless the op at scriptPos is -1.
        if (script[scriptPos] != -1) {
            softKeys = 3;
        }
        switch (newState) {
            case 0:
                openTimedImage((Sprite) scriptArgs[0], -1);
                break;
            case 1:
                openMessage((String) scriptArgs[1], systemFont, null, null);
                setBounds(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                break;
            case 2:
                openActionDialog(2, (String) scriptArgs[2], null);
                break;
            default:
                break;
        }
        if (newState != 2000000001) {
            setSoftKeyChars(softKeys);
        }
        currentState = newState;
    }

    private static void advanceScript() {
        transition: {
            int next;
            switch (currentState) {
                case 0:
                case 1:
                    // Text and sprite screens advance only on key 4194304 or 16. A dialog maps -2
                    // to -1 and -1 to -2000000000.
                    if (!takeKeyFlag(4194304) && !takeKeyFlag(16)) {
                        break transition;
                    }
                    next = script[scriptPos++];
                    break;
                case 2:
                    switch (currentAction) {
                        case -2:
                            next = -1;
                            break;
                        case -1:
                            next = -2000000000;
                            break;
                        default:
                            break transition;
                    }
                    break;
                case 2000000001:
                    next = script[scriptPos++];
                    break;
                default:
                    break transition;
            }
            setScriptState(next);
        }
        // Key 2097152 forces state -1, even after a transition in the same call.
        if (takeKeyFlag(2097152)) {
            setScriptState(-1);
        }
    }

    private static void paintCurrentScreen(Graphics graphics) {
        paintAll(graphics, true);
    }

    private static void setDefaultPack(int packId) {
        defaultPackId = packId;
    }

    private static void resetProgress() {
        for (int i = 0; i < 3; i++) {
            progressTotals[i] = 0;
            progressDone[i] = 0;
        }
        addProgress(0, 0);
    }

    private static void startProgressPhase(int phase, int total) {
        progressTotals[phase] = total;
        progressDone[phase] = 0;
    }

    /**
     * The weighted sum always totals 100. For example, with phases 0 and 1 complete and phase 2 at
     * 5 of 10, this gives 20 + 10 + 70 * 5 / 10 = 65 of 100. Phases with no total contribute 0.
     * The same progressEvent array is posted every time, so a receiver holding it sees later
     * values.
     */
    private static void addProgress(int phase, int amount) {
        progressDone[phase] += amount;
        int done = 0;
        int total = 0;
        for (int i = 0; i < 3; i++) {
            if (progressTotals[i] > 0) {
                done += progressDone[i] * progressWeights[i] / progressTotals[i];
            }
            total += progressWeights[i];
        }
        progressEvent[0] = done;
        progressEvent[1] = total;
        dispatchEvent(-2000000003, -1, progressEvent);
    }

    private static void finishProgressPhase(int phase) {
        // Adds whatever is left, so the phase reaches its full weight even if fewer units were
        // counted than announced.
        addProgress(phase, progressTotals[phase] - progressDone[phase]);
    }

    private static void clearCache() {
        cacheKeys = new int[8];
        cacheValues = new Object[8];
        cacheSize = 0;
    }

    private static void releaseResource(int id) {
        // Ids with bit 0x40000000 set are never evicted.
        if ((id & 0x40000000) != 0) {
            return;
        }
        evictResource(id);
    }

    /**
     * For a list resource, getResourceList first makes sure the raw id list is cached, so its
     * entries can be evicted recursively after the list itself.
     */
    private static void evictResource(int id) {
        if (resourceType(id) == 83886080) {
            getResourceList(id);
        }
        int pos;
        if ((pos = searchIntArray(cacheKeys, id, 32767, cacheSize)) >= 0) {
            Object value = cacheValues[pos];
            cacheValues[pos] = null;
            cacheKeys[pos] = Integer.MAX_VALUE;
            // The removed slot's key becomes Integer.MAX_VALUE, which masks to 32767, at least as
            // large as any stored 15-bit index. Re-sorting from pos therefore shifts every later
            // entry down one place and leaves the dead slot last, where cacheSize-- drops it.
            insertionSort(cacheKeys, cacheValues, 32767, pos, cacheSize);
            cacheSize--;
            resizeCache();
            switch (resourceType(id)) {
                case 83886080:
                    {
                        int[] children = (int[]) value;
                        for (int i = 0; i < children.length; i++) {
                            evictResource(children[i]);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static Object getCached(int id) {
        int pos;
        if ((pos = searchIntArray(cacheKeys, id, 32767, cacheSize)) < 0) {
            return null;
        }
        return cacheValues[pos];
    }

    private static void putCached(int id, Object value) {
        int pos;
        if ((pos = searchIntArray(cacheKeys, id, 32767, cacheSize)) < 0) {
            // There is always a free slot at cacheSize, because resizeCache doubles the arrays as
            // soon as they are full. The new entry is appended there, and a one-element insertion
            // sort moves it into key order.
            cacheValues[cacheSize] = value;
            // Only the 15-bit index is stored as the key, so ids that differ only in type or pack
            // bits share one cache slot.
            cacheKeys[cacheSize] = resourceIndex(id);
            insertionSort(cacheKeys, cacheValues, 32767, cacheSize, ++cacheSize);
            resizeCache();
            return;
        }
        cacheValues[pos] = value;
    }

    /**
     * Doubles when full and halves when less than half used, but never goes below 8 slots. For
     * example, length 16 with 7 entries shrinks to 8, and length 8 with 8 entries grows to 16.
     */
    private static void resizeCache() {
        int length = cacheValues.length;
        int newLength = length;
        int half = length >> 1;
        if (cacheSize >= length) {
            newLength = length << 1;
        } else if (cacheSize < half) {
            newLength = half;
        }
        if (newLength != length && newLength >= 8) {
            int[] keys = new int[newLength];
            System.arraycopy(cacheKeys, 0, keys, 0, cacheSize);
            cacheKeys = keys;
            Object[] values = new Object[newLength];
            System.arraycopy(cacheValues, 0, values, 0, cacheSize);
            cacheValues = values;
        }
    }

    private static void insertionSort(int[] keys, Object[] values, int mask, int from, int to) {
        for (int i = from; i < to; i++) {
            int key = keys[i];
            Object value = values[i];
            int maskedKey = key & mask;
            int j;
            for (j = i; j > 0 && (keys[j - 1] & mask) > maskedKey; j--) {
                keys[j] = keys[j - 1];
                values[j] = values[j - 1];
            }
            keys[j] = key;
            values[j] = value;
        }
    }

    /**
     * Needs at least one element: for an empty array, last++ still asks for one element, and
     * arraycopy fails. The sort key is the pack byte plus the index (mask 0xFF7FFF), so ids from
     * one pack end up adjacent for loadFromPack. Only adjacent equal ids are dropped, so this
     * relies on the sort grouping duplicates.
     */
    private static int[] sortUnique(int[] ids, int mask) {
        sortIntsByMask(ids, 0, ids.length - 1, mask);
        int length = ids.length;
        int last = 0;
        for (int i = 1; i < length; i++) {
            if (ids[i] != ids[last]) {
                last++;
                ids[last] = ids[i];
            }
        }
        last++;
        int[] result = new int[last];
        System.arraycopy(ids, 0, result, 0, last);
        return result;
    }

    /**
     * Overwrites cached ids in the caller's array with 0, so 0 must never be a real id. Returns
     * the same array if nothing is cached, and null if everything is.
     */
    private static int[] filterUncached(int[] ids) {
        int length = ids.length;
        int remaining = length;
        for (int i = 0; i < length; i++) {
            if (getCached(ids[i]) != null) {
                ids[i] = 0;
                remaining--;
            }
        }
        if (remaining == length) {
            return ids;
        }
        if (remaining == 0) {
            return null;
        }
        int[] result = new int[remaining];
        int pos = -1;
        for (int i = 0; i < length; i++) {
            if (ids[i] != 0) {
                pos++;
                result[pos] = ids[i];
            }
        }
        return result;
    }

    public static byte[] getResource(int id) {
        resourceTrace = new StringBuffer().append("getResource: ").append(String.valueOf(id)).toString();
        return loadBytes(id, true);
    }

    private static byte[] loadBytes(int id, boolean useCache) {
        // 0 and 32767 both mean "no resource" and yield null.
        if (id != 32767 && id != 0) {
            Object cached;
            byte[] data;
            if ((cached = useCache ? getCached(id) : null) != null) {
                data = (byte[]) cached;
            } else if ((data = loadPackedBytes(id)) == null) {
                waitWhilePaused();
                byte[] buffer = new byte[512];
                InputStream in = openResourceFile(id);
                ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                    data = out.toByteArray();
                } catch (IOException e) {
                    // IO failures are rethrown unchecked, so callers see a RuntimeException with
                    // no cause.
                    throw new RuntimeException();
                }
            }
            return data;
        }
        return null;
    }

    private static InputStream streamResource(int id) {
        resourceTrace = new StringBuffer().append("streamResource: ").append(String.valueOf(id)).toString();
        if (id != 32767 && id != 0) {
            Object cached = getCached(id);
            byte[] data = cached != null ? (byte[]) cached : loadPackedBytes(id);
            return data == null ? openResourceFile(id) : new ByteArrayInputStream(data);
        }
        return null;
    }

    private static InputStream openResourceFile(int id) {
        waitWhilePaused();
        // Loose resources are files named by the lowercase hex of the 15-bit index. For example,
        // index 0x1A3 opens "/1a3".
        String path = new StringBuffer().append("/").append(Integer.toHexString(resourceIndex(id))).toString();
        return "/".getClass().getResourceAsStream(path);
    }

    private static byte[] loadPackedBytes(int id) {
        byte[] data = null;
        if ((id & 0x20000000) != 0) {
            loadFromPack(new int[]{id}, 0);
            data = (byte[]) getCached(id);
        }
        return data;
    }

    private static int[] getResourceList(int id) {
        if (id != 32767 && id != 0) {
            Object cached;
            if ((cached = getCached(id)) != null) {
                return expandResourceList((int[]) cached, 0, ((int[]) cached).length);
            }
            int count;
            int[] ids;
            try {
                DataInputStream in = new DataInputStream(streamResource(id));
                count = in.readUnsignedShort();
                ids = readIntArray(in, count);
                in.close();
            } catch (IOException e) {
                throw new RuntimeException();
            }
            putCached(id, ids);
            return expandResourceList(ids, 0, count);
        }
        return null;
    }

    /**
     * Entries of list type (83886080) are replaced by their expanded contents, and entries of type
     * 100663296 are dropped. In the result, nested lists come first in the order they were met,
     * then the remaining direct ids. Progress phase 0 is counted only at the outermost call.
     */
    private static int[] expandResourceList(int[] ids, int from, int to) {
        int depth = expandDepth++;
        int total = to - from;
        int out = 0;
        int[] direct = new int[total];
        Vector parts = new Vector(total);
        while (from < to) {
            int id;
            switch (resourceType(id = ids[from])) {
                case 83886080:
                    {
                        int[] nested = getResourceList(id);
                        parts.addElement(nested);
                        // Makes room for the nested contents; the list entry itself is taken off
                        // below. For example, a list of 3 children adds 3, then 1 is taken off.
                        total += nested.length;
                    }
                    // falls through: the list entry itself is replaced by its contents
                case 100663296:
                    total--;
                    id = 0;
                    break;
                default:
                    break;
            }
            direct[out] = id;
            if (depth == 0) {
                addProgress(0, 1);
            }
            from++;
            out++;
        }
        parts.addElement(direct);
        int pos = 0;
        int[] result = new int[total];
        for (int p = 0; p < parts.size(); p++) {
            int[] part = (int[]) parts.elementAt(p);
            for (int k = 0; k < part.length; k++) {
                if (part[k] != 0) {
                    result[pos++] = part[k];
                }
            }
        }
        expandDepth--;
        return result;
    }

    /**
     * Reads, in one pass over the pack, as many consecutive ids starting at index as appear in the
     * pack's entry order, and returns the index of the first id not read. Pack byte 255 means
     * defaultPackId. If not even the first id is found, it throws.
     */
    private static int loadFromPack(int[] ids, int index) {
        int start = index;
        int count = ids.length;
        int packId;
        if ((packId = (ids[index] & 0xff0000) >> 16) == 255) {
            packId = defaultPackId;
        }
        DataInputStream in = new DataInputStream(openResourceFile(packId));
        try {
            // pack header: flags, entry count, then either a first id or one id per entry
            boolean sequential = (in.readUnsignedShort() & 0x8000) != 0;
            int entryCount;
            int[] entryIds = new int[entryCount = in.readUnsignedShort()];
            int[] offsets = new int[entryCount + 1];
            int firstId = 0;
            if (sequential) {
                firstId = in.readUnsignedShort();
            }
            for (int e = 0; e < entryCount; e++) {
                if (sequential) {
                    entryIds[e] = firstId + e;
                } else {
                    entryIds[e] = in.readUnsignedShort();
                }
                offsets[e] = in.readInt();
            }
            // The extra trailing offset lets every entry's size be computed as offsets[e + 1] -
            // offsets[e].
            offsets[entryCount] = in.readInt();
            int skip = 0;
            for (int e = 0; e < entryCount && index < count; e++) {
                waitWhilePaused();
                int size = offsets[e + 1] - offsets[e];
                // The next id must also name this pack, or an entry of the same index is taken.
                if (entryIds[e] == resourceIndex(ids[index]) && (ids[index] & 0x20ff0000) == (ids[start] & 0x20ff0000)) {
                    // Bytes of unwanted entries are accumulated and skipped only just before the
                    // next wanted entry is read.
                    if (skip > 0) {
                        in.skipBytes(skip);
                        skip = 0;
                    }
                    Object value;
                    if (resourceType(ids[index]) == 16777216) {
                        // String entries carry their own length prefix, so the entry size is not
                        // used here.
                        value = in.readUTF();
                    } else {
                        byte[] bytes = new byte[size];
                        in.readFully(bytes);
                        value = bytes;
                    }
                    putCached(ids[index], value);
                    index++;
                    // Single-id loads (from loadPackedBytes) do not report progress.
                    if (count > 1) {
                        addProgress(2, 1);
                    }
                } else {
                    skip += size;
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
        if (index == start) {
            throw new RuntimeException();
        }
        return index;
    }

    private static int[] loadResources(int[] ids) {
        if (ids.length > 0) {
            // Phase 1 has two steps: the sort and the cache filter.
            startProgressPhase(1, 2);
            int[] sorted = sortUnique(ids, 16744447);
            addProgress(1, 1);
            ids = filterUncached(sorted);
            finishProgressPhase(1);
            if (ids != null) {
                startProgressPhase(2, ids.length);
                int index = 0;
                while (index < ids.length) {
                    int id;
                    if (((id = ids[index]) & 0x20000000) != 0) {
                        index = loadFromPack(ids, index);
                        continue;
                    }
                    // The cache check is skipped because filterUncached has already removed cached
                    // ids.
                    putCached(id, loadBytes(id, false));
                    index++;
                    addProgress(2, 1);
                }
                finishProgressPhase(2);
            }
        }
        // Returns only the ids actually loaded, or null when all were cached; loadedResources
        // keeps this so that releaseLoadedResources frees only these.
        return ids;
    }

    private static String getString(int id) {
        // With debugEnabled set, strings in the default pack (pack byte 255) show as their
        // decimal id instead of being loaded.
        if (debugEnabled && (id & 0x20000000) != 0 && (id & 0xff0000) == 16711680) {
            return String.valueOf(id);
        }
        if (id != 32767 && id != 0) {
            Object value;
            if ((value = getCached(id)) == null) {
                loadResources(new int[]{id});
                value = getCached(id);
            }
            return (String) value;
        }
        return null;
    }

    private static void queueResource(int id) {
        if (id != 32767 && id != 0) {
            if (queuedResources == null) {
                queuedResources = new int[Math.max(8, queuedCount >> 1)];
                queuedCount = 0;
            }
            queuedResources[queuedCount] = id;
            queuedCount++;
            int length = queuedResources.length;
            // Grows right after filling the last slot, so the next call always has room.
            if (queuedCount >= length) {
                int[] grown = new int[length << 1];
                System.arraycopy(queuedResources, 0, grown, 0, length);
                queuedResources = grown;
            }
        }
    }

    public static void loadQueuedResources() {
        resetProgress();
        if (queuedResources == null) {
            return;
        }
        startProgressPhase(0, queuedCount);
        int[] ids = expandResourceList(queuedResources, 0, queuedCount);
        finishProgressPhase(0);
        queuedCount = 0;
        loadedResources = loadResources(ids);
    }

    private static void releaseLoadedResources() {
        if (loadedResources != null) {
            for (int i = loadedResources.length - 1; i >= 0; i--) {
                releaseResource(loadedResources[i]);
            }
            loadedResources = null;
        }
    }

    /**
     * Polls every 500 ms and ignores interrupts. It is called before each file open and each pack
     * entry, so a pause takes effect between entries rather than mid-read.
     */
    private static void waitWhilePaused() {
        while (loadingPaused) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {}
        }
    }

    private static void setLoadingPaused(boolean paused) {
        loadingPaused = paused;
    }

    private static int resourceType(int id) {
        return id & 0x1f000000;
    }

    private static int resourceIndex(int id) {
        return id & 0x7fff;
    }

    private static Object loadResource(int id) {
        switch (resourceType(id)) {
            case 16777216:
                return getString(id);
            case 33554432:
            case 100663296:
                return loadFrameById(id);
            default:
                return getResource(id);
        }
    }

    private static void patchBytes(byte[] target, byte[] patch) {
        // target must hold at least 41 + patch.length bytes, or arraycopy throws.
        System.arraycopy(patch, 0, target, 41, patch.length);
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Four black copies offset by one pixel form the outline, and the white text goes on top. This
     * leaves the colour set to white.
     */
    private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, anchor);
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

  private static void initCursorBits() {
    pieceBits = 1;
    cursorBits = 1;
    pieceBits2 = 3;
    cursorBits2 = 3;
    pieceBits |= 1 << 4;
    pieceBits2 |= 1 << 4;

    int otherHand = 0;

    for (int hand = 0; hand < 2; ++hand) {
      // Toggling before use makes otherHand 1 for hand 0 and 0 for hand 1, so it always
      // indexes the other hand.
      otherHand ^= 1;
      byte cursor = hand == 0 ? cursorBits : cursorBits2;
      byte piece = hand == 0 ? pieceBits : pieceBits2;
      if (heldItems[hand] == 0) {
        if (heldItems[otherHand] == 0 && (playerMode == 1 || playerMode == 2)) {
          // This replaces the base bits entirely rather than adding to them, unlike the branch
          // below.
          cursor = 9;
        } else {
          cursor = (byte) (cursor | 4);
          if (heldItems[otherHand] != 0 || playerSprite.animationId == 0) {
            cursor = (byte) (cursor | 8);
          }
        }
      } else {
        // Only the low three bits of the timer fit above bit 5 of the byte. Timer 2 gives 0x40, so
        // piece 0x11 becomes 0x51, and timer 4 sets the sign bit.
        piece = (byte) (piece | heldItems[hand] << 5);
      }

      // Cursor and piece are copies, so the results must be written back to the matching static
      // fields.
      if (hand == 0) {
        cursorBits = cursor;
        pieceBits = piece;
      } else {
        cursorBits2 = cursor;
        pieceBits2 = piece;
      }
    }

  }

  private static void paintPlayer(Graphics g) {
    playerSprite.draw(g);
  }

  private static void initTables() {
    drainPercents = new int[]{100, 91, 83, 77};
    // This is the highest index of drainPercents, 3.
    maxDecorLevel = drainPercents.length - 1;
    endlessStages = new int[][][]{{{1000, 15000, 70, 0, 30, 0, 0, 0, 0}, {1500, 13000, 50, 0, 20, 0, 30, 20, 0}, {2500, 12000, 40, 0, 0, 20, 20, 20, 0}, {3500, 11000, 40, 0, 0, 0, 0, 30, 30}, {5500, 10000, 30, 0, 30, 30, 10, 0, 0}, {7500, 9500, 30, 0, 30, 20, 0, 0, 20}, {10000, 9000, 30, 0, 0, 20, 20, 30, 0}, {12500, 8500, 40, 0, 20, 0, 20, 0, 20}, {15000, 7500, 30, 0, 0, 30, 20, 0, 20}}, {{2000, 9500, 70, 0, 30, 0, 0, 0, 0}, {3000, 10000, 50, 0, 0, 0, 30, 20, 0}, {5000, 10000, 40, 0, 0, 20, 20, 20, 0}, {7500, 9000, 40, 0, 0, 0, 0, 30, 30}, {10000, 9000, 30, 0, 30, 30, 10, 0, 0}, {13000, 8500, 30, 0, 30, 20, 0, 0, 20}, {16000, 7500, 30, 0, 0, 20, 20, 0, 0}, {19500, 7000, 40, 0, 20, 0, 20, 0, 20}, {23000, 6500, 30, 0, 0, 30, 20, 0, 20}}, {{3000, 8000, 70, 0, 30, 0, 0, 0, 0}, {5000, 8500, 50, 0, 0, 0, 30, 20, 0}, {7000, 8000, 40, 0, 0, 20, 20, 20, 0}, {10000, 7500, 40, 0, 0, 0, 0, 30, 30}, {13000, 7000, 30, 0, 30, 30, 10, 0, 0}, {16000, 6000, 30, 0, 30, 20, 0, 0, 20}, {19000, 5000, 30, 0, 0, 20, 20, 30, 0}, {23000, 4000, 40, 0, 20, 0, 20, 0, 20}, {27000, 4000, 30, 0, 0, 30, 20, 0, 20}}};
    endlessLayouts = new int[][][]{{{0, 4, 0, 4, 0, 4, 3, 0, 2, 4, -1, -1, 4, 4, 4, -1, -1}, {4, 0, 0, 4, 4, 4, 2, 2, 1, -1, -1, -1, 4, 4, -1, -1, -1}, {4, 0, 4, 0, 4, 0, 3, 1, 3, 5, -1, -1, 4, 4, 4, -1, -1}}, {{0, 4, 4, 0, 4, 4, 2, 0, 3, -1, -1, -1, 4, 4, -1, -1, -1}, {0, 4, 4, 0, 4, 4, 2, 0, 3, -1, -1, -1, 4, 4, -1, -1, -1}, {4, 0, 0, 4, 4, 4, 2, 2, 1, -1, -1, -1, 4, 4, -1, -1, -1}}, {{4, 0, 4, 4, 0, 4, 2, 1, 4, -1, -1, -1, 4, 4, -1, -1, -1}, {4, 0, 4, 4, 0, 4, 2, 4, 1, -1, -1, -1, 4, 4, -1, -1, -1}, {4, 0, 4, 0, 4, 0, 3, 1, 3, 5, -1, -1, 4, 4, 4, -1, -1}}, {{4, 0, 4, 4, 0, 0, 3, 5, 1, 4, -1, -1, 4, 4, 4, -1, -1}, {4, 0, 0, 4, 0, 4, 3, 2, 1, 4, -1, -1, 4, 4, 4, -1, -1}, {0, 4, 0, 4, 4, 0, 3, 0, 2, 5, -1, -1, 4, 4, 4, -1, -1}}, {{0, 4, 4, 0, 4, 4, 2, 0, 3, -1, -1, -1, 4, 4, -1, -1, -1}, {0, 4, 4, 0, 4, 4, 2, 0, 3, -1, -1, -1, 4, 4, -1, -1, -1}, {0, 0, 0, 0, 4, 4, 4, 1, 2, 3, 0, -1, 4, 4, 4, 4, -1}}};
  }

  public static int walkoutPenalty(int level) {
    // level must be 0 to 49. Level 23 gives -750.
    return -scoreDelta[level / 10];
  }

  public static int seatingOffset(int tableSize, int groupSize) {
    int result = 0;
    // -1 survives only for group sizes outside 1 to 6. Sizes 2 to 6 subtract 1 to 3, so tableSize 5
    // with groupSize 4 gives 3.
    if (tableSize < groupSize) {
      result = -1;
    }

    switch (groupSize) {
      case 1:
        result = 0;
        break;
      case 2:
      case 3:
        result = tableSize - 1;
        break;
      case 4:
      case 5:
        result = tableSize - 2;
        break;
      case 6:
        result = tableSize - 3;
    }

    return result;
  }

  public static int slotOfPart(int tableSeats, int partCode) {
    // Only the low nibble counts. 0x2B with tableSeats 2 gives 11 - 8 = 3, and results can be negative.
    int offset = partCode & 15;
    switch (tableSeats) {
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

  public static boolean isAnimationDone(SpriteRenderer renderer) {
    // True only when element 8 is one below element 7, elements 9 and 10 match, and the board kind
    // exceeds 1.
    return renderer.frameData[0][8] == renderer.frameData[0][7] - 1 && renderer.frameData[0][10] == renderer.frameData[0][9] && sequenceLengths[renderer.bank][renderer.animationId] > 1;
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
        keyBadge.drawWithAnchor(g, x, y, 17);
      } else {
        keyBadge.drawWithAnchor(g, x, y, align);
      }

      // The subtraction binds before the shift, so heights 20 and 12 move y down by 4 to centre
      // the digits.
      y += keyBadge.height - digits[0].height >> 1;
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
    backgroundGraphics = background.getGraphics();
    SpriteRenderer renderer;
    BattleUnit.setSpriteVariant(renderer = new SpriteRenderer(), 7, 1);
    renderer.startAnimation(10, 0, false, 0, 0);
    renderer.measureBounds();
    // Bar metrics come from sprite bounds and must be set before queuePositions below uses them.
    BattleUnit.cellWidth = renderer.bounds[2] - renderer.bounds[0] + 4;
    BattleUnit.spriteHeight = renderer.bounds[3] - renderer.bounds[1];
    BattleUnit.cellHeight = BattleUnit.spriteHeight + BattleUnit.colorIcons[0].height * 3 + 8;
    currentStage = -1;
    currentRestaurant = -1;
    waitingLine = new Vector();
    groupPool = new BattleUnit[35];
    arrivalDelays = new int[35];
    groupColors = new int[6];
    tables = new Unit[6];

    for (int index = 0; index < 6; ++index) {
      tables[index] = new Unit();
    }

    dishQueue = new Vector();
    plateTables = new int[4];
    slotPositions = new int[17][2];
    popupTimers = new int[11];
    popupTexts = new char[11][2][];
    queuePositions = new int[5][2];

    for (int button = 0; button < 5; ++button) {
      // Buttons are right-aligned with cellWidth + 2 spacing, button 0 leftmost. With width 240 and
      // cellWidth 20, button 4 sits at 218 and button 0 at 130.
      queuePositions[button][0] = screenWidth - (1 + BattleUnit.cellWidth * (5 - button) + (2 * (5 - button - 1) + 1));
      queuePositions[button][1] = screenHeight - 3 - 8 - BattleUnit.cellHeight;
    }

    upgradeChoices = new byte[3];
    scoreBarHeight = screenHeight / 5;
    BattleUnit.initPools();
  }

  private static void loadLevelData(int level) {
    // The previous level's resource is released only when a different level is loaded.
    if (currentStage != level && currentStage >= 0) {
      releaseResource(588382466 + currentStage);
    }

    currentStage = level;
    levelTitle = getString(570360224 + level);
    DataInputStream stream = new DataInputStream(streamResource(588382466 + level));

    try {
      coffeeLevel = stream.readInt();
      if (coffeeLevel > 0) {
        // coffeeLevel must be 0 to 3 to stay inside the 8-entry coffeeTable.
        coffeeCooldown = coffeeTable[coffeeLevel * 2];
      }

      podiumLevel = stream.readInt();
      speedLevel = stream.readInt();
      // Example: a 240-pixel screen with factor 133 gives 133 * 20 / 100 = 26. speedLevel must be
      // 0 to 3.
      walkSpeed = speedFactors[speedLevel] * (screenWidth / 12) / 100;
      kitchenLevel = stream.readInt();
      decorLevel = stream.readInt();
      rageEnabled = stream.readInt() == 1;
      requestChance = stream.readInt();
      wideLayout = stream.readInt() == 1;
      layoutGrid(wideLayout);
      nextGoldGoal = stream.readInt();
      expertGoal = stream.readInt();
      // Example: expertGoal 900 gives scoreBarMax 1000, and both goals are then scaled to scoreBarHeight. The file
      // must hold an expertGoal of at least 1, or scoreBarMax is zero and the divisions below fail.
      scoreBarMax = expertGoal * 10 / 9;
      goalMarkerHeight = nextGoldGoal * scoreBarHeight / scoreBarMax;
      expertMarkerHeight = expertGoal * scoreBarHeight / scoreBarMax;
      podiumPause = 0;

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

        tables[index].release();
        if (count > 0) {
          tables[index].setup(index + 8, kinds, flags);
        }

        cooldowns[index] = 0;
      }

      groupCount = stream.readInt();

      // Every group record is read even past 35 so the stream is fully consumed, but only the
      // first 35 are stored.
      for (index = 0; index < groupCount; ++index) {
        short length = stream.readShort();
        byte type = stream.readByte();
        byte firstParam = stream.readByte();
        byte secondParam = stream.readByte();

        for (int row = 0; row < 6; ++row) {
          groupColors[row] = stream.readByte();
          if (groupColors[row] > 4) {
            groupColors[row] -= 4;
          }
        }

        if (index < 35) {
          arrivalDelays[index] = length;
          // The two params are passed second first, in this order.
          setupGroup(index, type, secondParam, firstParam, groupColors);
          if (type == 5) {
            starPickups = 0;
            if (rageEnabled) {
              poundPickups = 0;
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
    // currentStage doubles as the step index into endlessStages, so it must be 0 before the read
    // below.
    currentStage = 0;
    levelUps = currentStage;
    upgradesExhausted = false;
    spawnTimer = 0;
    coffeeLevel = 0;
    podiumLevel = 0;
    speedLevel = 0;
    walkSpeed = screenWidth / 12 * speedFactors[speedLevel] / 100;
    kitchenLevel = 0;
    decorLevel = 0;
    requestChance = 0;
    wideLayout = false;
    layoutGrid(wideLayout);
    nextGoldGoal = endlessStages[difficulty][currentStage][0];
    // -1 in expertGoal and expertMarkerHeight marks a run with no fixed end.
    expertGoal = -1;
    scoreBarMax = nextGoldGoal;
    goalMarkerHeight = scoreBarHeight;
    expertMarkerHeight = -1;
    // difficulty 0 to 2 gives 5 to 3.
    remainingCount = 5 - difficulty;
    strikesLeft = remainingCount;
    tableCount = 0;
    upgradeAvailable = new boolean[5];
    rageEnabled = true;
    starPickups = 0;
    poundPickups = 0;

    for (int index = 0; index < 6; ++index) {
      // Indices 0 to 5 of the layout row give each actor's slot count. group must be below 5 and
      // difficulty below 3.
      int[] kinds = new int[endlessLayouts[group][difficulty][0 + index]];
      int[] flags = new int[kinds.length];

      for (int slot = 0; slot < kinds.length; ++slot) {
        kinds[slot] = 0;
        flags[slot] = 0;
      }

      if (kinds.length <= 0) {
        tables[index].release();
      } else {
        tables[index].setup(index + 8, kinds, flags);
        ++tableCount;
      }

      cooldowns[index] = 0;
    }

    for (int slot = 0; slot < 35; ++slot) {
      if (groupPool[slot] != null) {
        groupPool[slot].state = 3;
      }
    }

  }

  private static void startLevel(int level) {
    setMode(1);
    waitingLine.removeAllElements();
    dishQueue.removeAllElements();
    // Cooldowns are allocated here because loadLevelData and startEndless write into them.
    cooldowns = new int[6];
    seatingTimer = 0;
    seatingTable = -1;
    idleTime = 0;
    spawnIndex = 0;
    selectedIndex = -1;
    hasSelection = false;
    coffeeCooldown = 0;
    starPickups = -1;
    poundPickups = -1;
    heldKey = -1;
    heldTicks = 0;
    lastComboType = -1;
    comboStreak = 0;
    pendingUpgrades = 0;

    for (int index = 0; index < 4; ++index) {
      plateTables[index] = 0;
    }

    holdingDishes = false;
    holdingOrder = false;
    totalScore = 0;
    scoreBarFill = 0;

    for (int index = 0; index < popupTimers.length; ++index) {
      popupTimers[index] = -1;
    }

    messageTimer = 0;
    tutorialPhase = 0;
    messageIndex = 0;
    tutorialTable = 0;
    tutorialLock = false;
    tutorialStep = 0;
    messageText = null;
    binSprite.animationId = 0;
    kitchenSprite.startAnimation(5, 0, false, 0, 16);
    int index = 0;
    int group;
    if (endlessMode) {
      // In endless mode the level encodes group * 3 + difficulty, the same id finishLevel
      // rebuilds. In normal mode difficulty keeps its previous value.
      group = level / 3;
      difficulty = level % 3;
    } else {
      group = level / 10;
    }

    // Group data and button layout are reloaded only when the group changes.
    if (group != currentRestaurant) {
      currentRestaurant = group;
      loadRestaurant(currentRestaurant);
      layoutHud();
    }

    if (endlessMode) {
      startEndless(currentRestaurant);
    } else {
      loadLevelData(level);
    }

    resetStage();
    BattleUnit.resetPools();
    podiumTimer = 0;
    pendingRequests = 0;
  }

  private static void finishLevel() {
    setMode(3);
    dialogFilled = false;
    if (endlessMode) {
      updateScore(1, currentRestaurant * 3 + difficulty, totalScore);
      saveProgress();
    }

  }

  private static void layoutHud()
  {
    int step = panel.width / 7;
    int x = (screenWidth - panel.width >> 1) + (step >> 1);
    int y = bottomY + gridSprite.height + 4;
    for (int slot = 0; slot < 7; slot++)
    {
      slotPositions[slot][0] = x;
      slotPositions[slot][1] = y;
      x += step;
      // Slots 1 to 3 each pull the following column 3 pixels left. Slots 2, 3 and 4 end up 3, 6
      // and 9 left of an even spacing, and 5 and 6 stay 9 left. The +6 on slot 6 then recovers
      // part of that.
      if (slotType(slot) == 1 && slot != 4)
      {
        x -= 3;
      }
    }
    slotPositions[6][0] += 6;
    // Slot 7 sits at the right edge of the panel rather than on a seventh column.
    slotPositions[7][0] = (screenWidth >> 1) + (panel.width >> 1);
    slotPositions[7][1] = y;
    slotPositions[14][0] = screenWidth / 4;
    slotPositions[14][1] = screenHeight - screenHeight / 10;
    // Holds a width, not a screen coordinate. It is the larger of two button widths and the score
    // bar's width, and becomes the upgrade button's x.
    slotPositions[15][0] = Math.max(keyBadgeHalfWidth << 1, starPickupSprite.bounds[2] - starPickupSprite.bounds[0]);
    slotPositions[15][1] = screenHeight - screenHeight / 7;
    slotPositions[16][0] = slotPositions[15][0];
    slotPositions[16][1] = slotPositions[15][1];
    int buttonY = bottomY - (panel.height >> 1);
    kitchenSprite.offsetX = slotPositions[0][0];
    kitchenSprite.offsetY = buttonY;
    for (int i = 0; i < 4; i++)
    {
      dishSprites[i].offsetX = slotPositions[1 + i][0];
      dishSprites[i].offsetY = buttonY;
    }
    requestSprite.offsetX = slotPositions[5][0];
    requestSprite.offsetY = buttonY;
    coffeeSprite.offsetX = slotPositions[6][0];
    coffeeSprite.offsetY = buttonY;
    binSprite.offsetX = slotPositions[7][0];
    binSprite.offsetY = slotPositions[7][1];
    // coffeeSprite must take slotPositions[6] before this line. From here on, slot 6 shares slot 7's
    // point, so moving this copy up would misplace the help button.
    slotPositions[6][0] = slotPositions[7][0];
    slotPositions[6][1] = slotPositions[7][1];
    podiumSprite.offsetX = slotPositions[14][0];
    podiumSprite.offsetY = slotPositions[14][1];
    starPickupSprite.offsetX = 0;
    starPickupSprite.offsetY = slotPositions[15][1];
    poundPickupSprite.offsetX = slotPositions[16][0];
    poundPickupSprite.offsetY = slotPositions[14][1];
  }

  private static void layoutGrid(boolean wide)
  {
    // Column centres for screenWidth 240: narrow gives 40, 120, 200; wide gives 80, 160, 240.
    // Slots 8..10 form the upper row and 11..13 the lower row, a quarter screen lower.
    int step = screenWidth / 3;
    int width;
    int divisor;
    if (wide)
    {
      width = screenWidth;
      divisor = 3;
    }
    else
    {
      width = screenWidth;
      divisor = 6;
    }
    int x = width / divisor;
    int y = screenHeight / 3;
    for (int col = 0; col < 3; col++)
    {
      slotPositions[col + 8][0] = x;
      slotPositions[col + 3 + 8][0] = x;
      slotPositions[col + 8][1] = y;
      slotPositions[col + 3 + 8][1] = y + screenHeight / 4;
      x += step;
    }
    int[] bounds;
    int last;
    if (wide)
    {
      // Wide layout keeps three bounds around column 0 and the edge after column 1. Narrow keeps
      // two edges: for width 240 that is step 80, bounds [80, 160].
      bounds = new int[3];
      bounds[0] = slotPositions[8][0] - (step >> 1);
      bounds[1] = slotPositions[8][0] + (step >> 1);
      last = 2;
    }
    else
    {
      bounds = new int[2];
      bounds[0] = slotPositions[8][0] + (step >> 1);
      last = 1;
    }
    bounds[last] = slotPositions[9][0] + (step >> 1);
    extraPositions = bounds;
  }

  private static void spawnUnit()
  {
    if (endlessMode)
    {
      // Endless mode stops adding once the queue holds more than five units, so it peaks at six.
      if (waitingLine.size() > 5)
      {
        return;
      }
      int total = 0;
      int type = 0;
      for (int i = 0; i < 7; i++)
      {
        // Entries 2..8 of the level row are weights for the seven unit types.
        total += endlessStages[difficulty][currentStage][2 + i];
      }
      // Weighted random pick of the unit type for the current level
      int roll = randomInt(total);
      for (int i = 0; i < 7; i++)
      {
        if ((roll -= endlessStages[difficulty][currentStage][2 + i]) < 0)
        {
          type = i;
          break;
        }
      }
      // Types are 1-based here: weight 2 + i picks type i + 1. If the subtraction never goes below
      // zero, nothing is spawned.
      if (roll < 0)
      {
        type++;
        int count = 3;
        if (type != 5)
        {
          count = randomInt(4) + 1;
        }
        for (int i = 0; i < count; i++)
        {
          groupColors[i] = randomInt(4) + 1;
        }
        setupGroup(spawnIndex, type, count, 0, groupColors);
        groupPool[spawnIndex].enterState(1);
        waitingLine.addElement(groupPool[spawnIndex]);
        // Advance to the next free slot of the pool
        for (int i = 0; i < 35; i++)
        {
          spawnIndex++;
          if (spawnIndex >= 35)
          {
            spawnIndex = 0;
          }
          if (groupPool[spawnIndex] == null || groupPool[spawnIndex].state == 3)
          {
            break;
          }
        }
        // Select the new unit only when it is the sole one and nothing was selected.
        if (waitingLine.size() == 1 && selectedIndex == -1)
        {
          selectedIndex = 0;
        }
        if (((BattleUnit) waitingLine.elementAt(waitingLine.size() - 1)).tutorialFlag != 0)
        {
          waitingLine.size();
          waitingLine.elementAt(waitingLine.size() - 1);
          showTutorial(0);
        }
        return;
      }
      return;
    }
    // Outside endless mode the pool is used in order without wrapping. Only the first five queued
    // units go to state 1; later ones wait for removeFromQueue to promote them.
    waitingLine.addElement(groupPool[spawnIndex]);
    if (waitingLine.size() <= 5)
    {
      groupPool[spawnIndex].enterState(1);
    }
    spawnIndex++;
    if (selectedIndex == -1)
    {
      selectedIndex = 0;
    }
    if (((BattleUnit) waitingLine.elementAt(waitingLine.size() - 1)).tutorialFlag != 0)
    {
      waitingLine.size();
      waitingLine.elementAt(waitingLine.size() - 1);
      showTutorial(0);
    }
  }

  private static void seatSelectedGroup(int tableNo, boolean repeat)
  {
    if (tables[tableNo].seatedGroup == null)
    {
      if (tables[tableNo].seatGroup((BattleUnit) waitingLine.elementAt(selectedIndex)))
      {
        if (tables[tableNo].seatedGroup.typeIndex == 5)
        {
          starPickups++;
        }
        removeFromQueue(selectedIndex);
        // Keep the selection inside the shortened queue by moving it to the last unit. An empty
        // queue leaves -1.
        if (selectedIndex >= waitingLine.size())
        {
          selectedIndex = waitingLine.size() - 1;
        }
        hasSelection = false;
        // Opens a 1500 window in which tapping an occupied table with repeat refreshes it and
        // restarts the window.
        seatingTimer = 1500;
        // Must be set before showTutorial(13), which copies seatingTable into tutorialTable.
        seatingTable = tableNo;
        if (messageTimer != 0)
        {
          showTutorial(13);
          return;
        }
      }
    }
    else if (seatingTimer > 0 && repeat)
    {
      tables[tableNo].rotateSlots();
      seatingTimer = 1500;
    }
  }

  private static void walkOutGroup(int index)
  {
    int points = walkoutPenalty(currentStage);
    addScore(points);
    if (endlessMode)
    {
      takeStrike();
    }
    // Shift the selection so it stays on the same unit when an earlier one is removed.
    if (selectedIndex > index)
    {
      selectedIndex--;
    }
    ((BattleUnit) waitingLine.elementAt(index)).finish();
    removeFromQueue(index);
    if (waitingLine.size() == 0)
    {
      hasSelection = false;
      selectedIndex = -1;
    }
    else if (selectedIndex >= waitingLine.size())
    {
      selectedIndex = 0;
    }
    showScorePopup(0, index, points, null);
  }

  private static void removeFromQueue(int index)
  {
    waitingLine.removeElementAt(index);
    // Removing one unit lets the sixth move into the five active places.
    for (int i = 0; i < waitingLine.size() && i < 5; i++)
    {
      ((BattleUnit) waitingLine.elementAt(i)).enterState(1);
    }
  }

  private static void startCooking(int slot)
  {
    int cookTable = tableOfSlot(slot);
    // slot must be a grid slot 8..13 and its table must be set up; otherwise the indexing or
    // unit access fails.
    cooldowns[cookTable] = cookTimes[kitchenLevel];
    if (tables[cookTable].seatedGroup.tutorialFlag != 0)
    {
      showTutorial(5);
    }
  }

  private static void discardHeldItems()
  {
    for (int i = 0; i < 2; i++)
    {
      // Tool types 0, 1, 6 and 7 are never spent here. Type 3 is held back while a hint runs.
      if (heldItems[i] != 1 && heldItems[i] != 6 && heldItems[i] != 0 && heldItems[i] != 7)
      {
        int allowed = 1;
        if (messageTimer != 0 && heldItems[i] == 3)
        {
          allowed = 0;
        }
        if (allowed != 0)
        {
          if (heldItems[i] == 3)
          {
            startCooking(heldItemTargets[i]);
          }
          emptyHand(i);
          binSprite.animationId = 1;
          if (messageTimer != 0)
          {
            showTutorial(12);
          }
        }
      }
    }
  }

  private static boolean isTableCell(int col, int row)
  {
    // Without this guard, column -1 on row 1 would map to slot 10 and count as occupied.
    if (col == -1)
    {
      return false;
    }
    int tower;
    // True for any column 0..2 and row 0..1, since each maps to a grid slot. The table's contents
    // are not checked.
    if ((tower = tableOfSlot(8 + col + 3 * row)) != -1)
    {
      return true;
    }
    return false;
  }

  private static int tableDestination(int tableIdx)
  {
    // Has a side effect: a table in state 3 whose dish waits on a plate is marked fetchingFood and
    // reported by the plate's 1-based slot number instead of its own.
    if (tables[tableIdx].state == 3 && !tables[tableIdx].fetchingFood && (tables[tableIdx].calm || findHand(6) == -1))
    {
      for (int i = 0; i < 4; i++)
      {
        if (tables[tableIdx].unitIndex == plateTables[i])
        {
          tables[tableIdx].fetchingFood = true;
          return i + 1;
        }
      }
    }
    return tables[tableIdx].unitIndex;
  }

  private static boolean activateSlot(int slot)
  {
    boolean result = false;
    boolean done;
    switch (slotType(slot))
    {
      case 0:
        for (int i = 0; i < 2; i++)
        {
          if (heldItems[i] == 1)
          {
            startCooking(heldItemTargets[i]);
            emptyHand(i);
            result = true;
          }
        }
        return result;
      case 1:
        {
          int value;
          // plateTables holds grid slot numbers, so the stored value is passed through tableOfSlot.
          if ((value = plateTables[slot - 1]) != 0 && takeItem((byte) 3, value))
          {
            plateTables[slot - 1] = 0;
            tables[tableOfSlot(value)].fetchingFood = false;
            if (tables[tableOfSlot(value)].seatedGroup.tutorialFlag != 0)
            {
              showTutorial(7);
            }
            done = true;
            break;
          }
          return result;
        }
      case 5:
        done = takeItem((byte) 2, -1);
        break;
      case 6:
        // Only one type-5 tool may be held, and only once the previous powerup has run out.
        if (coffeeCooldown == 0 && heldItems[0] != 5 && heldItems[1] != 5 && takeItem((byte) 5, -1))
        {
          coffeeCooldown = coffeeTable[coffeeLevel * 2];
          done = true;
          break;
        }
        return result;
      case 7:
        if (coffeeLevel == 0)
        {
          discardHeldItems();
        }
        done = true;
        break;
      case 8:
        done = tables[tableOfSlot(slot)].tryCommand();
        break;
      case 14:
        atPodium = true;
        // A running boost keeps its duration; only a fresh one reads the table.
        if (podiumPause == 0)
        {
          podiumTimer = podiumTable[podiumLevel * 3 + 1];
        }
        done = true;
        break;
      case 15:
        if (starPickups > 0 && takeItem((byte) 6, -1))
        {
          starPickups--;
        }
        // Reports success even when no free use was left or takeItem refused.
        done = true;
        break;
      case 16:
        if (poundPickups > 0 && takeItem((byte) 7, -1))
        {
          poundPickups--;
          done = true;
          break;
        }
        return result;
      default:
        return result;
    }
    result = done;
    return result;
  }

  private static void healWaitingGroups(int hearts)
  {
    int healed = 0;
    // Only the five front groups can be healed. The effect plays once however many are healed.
    for (int i = 0; i < waitingLine.size() && i < 5; i++)
    {
      if (((BattleUnit) waitingLine.elementAt(i)).addHearts(hearts))
      {
        healed = 1;
      }
    }
    if (healed != 0)
    {
      playThrottled(184550180);
    }
  }

  public static void showScorePopup(int source, int index, int amount, String suffix)
  {
    // Table popups take indices 0..5 and queue popups follow from 6.
    int popup = source == 1 ? tableOfSlot(index) : 6 + index;
    popupTimers[popup] = 1000;
    StringBuffer buffer = new StringBuffer();
    // Zero and negative amounts get no '+'; negatives carry their own '-'.
    if (amount > 0)
    {
      buffer.append('+');
    }
    buffer.append(amount);
    popupTexts[popup][0] = buffer.toString().toCharArray();
    if (suffix != null)
    {
      popupTexts[popup][1] = suffix.toCharArray();
    }
    else
    {
      popupTexts[popup][1] = null;
    }
  }

  public static void addScore(int amount)
  {
    // Score is clamped to 0..999999.
    totalScore = Math.max(0, totalScore + amount);
    totalScore = Math.min(totalScore, 999999);
    if (endlessMode && totalScore >= nextGoldGoal)
    {
      currentStage = Math.min(currentStage + 1, 8);
      levelUps++;
      nextGoldGoal += endlessStages[difficulty][currentStage][0];
      scoreBarMax = nextGoldGoal;
      if (!upgradesExhausted)
      {
        // Bonus rounds stop accruing once the final upgrade has been reached.
        pendingUpgrades++;
      }
    }
    // scoreBarMax must be non-zero. Example: score 500, width 120, target 1000 gives fill 60.
    scoreBarFill = totalScore * scoreBarHeight / scoreBarMax;
  }

  public static void addCombo(int type)
  {
    int count;
    if (lastComboType == type)
    {
      // The first of a run counts 0. A third type-0 combo in a row gives 20 + 2 * 20 = 60, shown
      // with suffix "*3".
      count = comboStreak + 1;
    }
    else
    {
      lastComboType = type;
      count = 0;
    }
    comboStreak = count;
    int points;
    if ((points = comboScores[type]) != 0)
    {
      String suffix = null;
      if (comboStreak > 0)
      {
        suffix = new StringBuffer().append(String.valueOf(multiplierChar)).append(String.valueOf(comboStreak + 1)).toString();
      }
      showScorePopup(1, currentSlot, points + comboStreak * points, suffix);
      addScore(points + comboStreak * points);
    }
  }

  public static void showTutorial(int event)
  {
    // Set first; individual events may replace it with a timed hint.
    messageTimer = -1;
    if (tutorialPhase == 0)
    {
      switch (event)
      {
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
          messageText = messages[messageIndex];
          messageIndex++;
          break;
        case 1:
          if (lastTutorialEvent != 1 && tutorialStep == 0 && seatingTimer <= 0)
          {
            messageText = messages[messageIndex];
            messageIndex++;
          }
          break;
        case 12:
          messageText = messages[messageIndex];
          messageIndex++;
          messageTimer = 3000;
          break;
        case 13:
          tutorialTable = seatingTable;
          break;
        default:
          break;
      }
    }
    else if (tutorialPhase == 1)
    {
      switch (event)
      {
        case 0:
          messageText = messages[messageIndex];
          messageIndex++;
          break;
        case 1:
          if (lastTutorialEvent != 1 && lastTutorialEvent != 2 && lastTutorialEvent != 13)
          {
            messageText = messages[messageIndex];
            messageIndex++;
          }
          break;
        case 2:
          tutorialStep++;
          tutorialLock = true;
          messageText = messages[messageIndex];
          messageIndex++;
          if (tutorialStep == 1)
          {
            messageTimer = 2500;
            break;
          }
          if (tutorialStep == 3)
          {
            tables[tutorialTable].actionTimer = 0;
            tutorialStep = 0;
            tables[tutorialTable].setState((byte) 1);
          }
          break;
        case 5:
          tutorialStep++;
          if (tutorialStep == 1)
          {
            // XOR pairs the tables 0 with 1, 2 with 3, and 4 with 5.
            tables[tutorialTable ^ 1].actionTimer = 0;
            tables[tutorialTable ^ 1].setState((byte) 1);
            messageText = messages[messageIndex];
            messageIndex++;
            break;
          }
          if (tutorialStep == 2)
          {
            tutorialLock = false;
            messageText = messages[messageIndex];
            messageIndex++;
            tutorialStep = 0;
          }
          break;
        case 6:
          tutorialStep++;
          if (tutorialStep == 2)
          {
            messageText = messages[messageIndex];
            messageIndex++;
            tutorialStep = 0;
          }
          break;
        case 7:
          tutorialStep++;
          if (tutorialStep == 2)
          {
            messageText = messages[messageIndex];
            messageIndex++;
            tutorialStep = 0;
          }
          break;
        case 8:
          tutorialStep++;
          if (tutorialStep == 1)
          {
            tutorialLock = true;
            break;
          }
          if (tutorialStep == 2)
          {
            messageText = messages[messageIndex];
            messageIndex++;
            tutorialStep = 0;
            tutorialLock = false;
          }
          break;
        case 9:
          tutorialStep++;
          if (tutorialStep == 2)
          {
            messageText = messages[messageIndex];
            messageIndex++;
            tutorialStep = 0;
          }
          break;
        case 10:
          tutorialStep++;
          if (tutorialStep == 2)
          {
            messageText = messages[messageIndex];
            messageIndex++;
            tutorialStep = 0;
          }
          break;
        case 11:
          tutorialStep++;
          if (tutorialStep == 2)
          {
            messageText = messages[messageIndex];
            messageIndex++;
            tutorialStep = 0;
          }
          break;
        case 12:
          // Bounded, and messageIndex is not advanced, so the same hint repeats.
          if (messageIndex < 28)
          {
            messageText = messages[messageIndex];
          }
          messageTimer = 3000;
          break;
        case 13:
          if (tutorialStep >= 1)
          {
            messageText = messages[messageIndex];
            messageIndex++;
          }
          if (tutorialStep == 2)
          {
            // Keeps the repeat-refresh window of seatSelectedGroup open indefinitely.
            seatingTimer = Integer.MAX_VALUE;
          }
          break;
        default:
          break;
      }
    }
    else
    {
      messageTimer = 3000;
    }
    lastTutorialEvent = event;
    showTutorialMessage();
  }

  private static void showTutorialMessage()
  {
    // The last message is shown again even when this event set no new text.
    if (messageText != null)
    {
      dialogActive = true;
      dialogFilled = true;
      openMessage(messageText, systemFont, null, null);
      setBounds(screenWidth >> 1, slotPositions[11][1], 0, 0, 432);
    }
  }

  public static void disturbNeighbours(int slot)
  {
    // Neighbours link only within a row. Slot 11's left neighbour, slot 10, is in row 1, so it
    // stays unlinked.
    int row = rowOf(slot);
    int left = tableOfSlot(slot - 1);
    int leftRow = rowOf(slot - 1);
    if (left != -1 && leftRow == row)
    {
      tables[left].disturbed = true;
    }
    int right = tableOfSlot(slot + 1);
    int rightRow = rowOf(slot + 1);
    if (right != -1 && rightRow == row)
    {
      tables[right].disturbed = true;
    }
  }

  /** Maps a grid slot (8..13) to its table index, or -1 for any other slot. */
  public static int tableOfSlot(int slot)
  {
    int tower = -1;
    if (slot >= 8 && slot < 14)
    {
      tower = slot - 8;
    }
    return tower;
  }

  private static int slotType(int slot)
  {
    int type = slot;
    int group;
    if (slot >= 8 && slot < 14)
    {
      group = 8;
    }
    else
    {
      if (slot < 1 || slot >= 5)
      {
        return type;
      }
      group = 1;
    }
    type = group;
    return type;
  }

  private static int zoneOf(int slot)
  {
    int zone;
    int found;
    if (wideLayout)
    {
      zone = -1;
      // Wide: zone 0 only strictly between the first two bounds, -1 at or past the third, and 1
      // otherwise. That includes x at or left of the first bound.
      if (slotPositions[slot][0] > extraPositions[0] && slotPositions[slot][0] < extraPositions[1])
      {
        found = 0;
      }
      else
      {
        if (slotPositions[slot][0] >= extraPositions[2])
        {
          return zone;
        }
        found = 1;
      }
    }
    else
    {
      // Narrow: 0 left of the first bound, 1 up to the second, 2 from the second on.
      zone = 2;
      if (slotPositions[slot][0] < extraPositions[0])
      {
        found = 0;
      }
      else
      {
        if (slotPositions[slot][0] >= extraPositions[1])
        {
          return zone;
        }
        found = 1;
      }
    }
    zone = found;
    return zone;
  }

  private static int rowOf(int slot)
  {
    // Below 8 is row 0, 8..10 row 1, 11..13 row 2, and anything higher row 3.
    return slot < 8 ? 0 : slot < 11 ? 1 : slot < 14 ? 2 : 3;
  }

  public static int selectedGroupSize()
  {
    // Requires a valid selection; selectedIndex -1 fails.
    return ((BattleUnit) waitingLine.elementAt(selectedIndex)).slotCount;
  }

  private static void buildUpgradeChoices()
  {
    for (int i = 0; i < 5; i++)
    {
      upgradeAvailable[i] = false;
    }
    int count = 0;
    int missing = 0;
    int extraTable;
    // The stage lists up to five tables in entries 7..11, ended by -1. The first table with value
    // -1 reserves choice 5 up front.
    for (int i = 0; i < 5 && (extraTable = endlessLayouts[currentRestaurant][difficulty][7 + i]) != -1; i++)
    {
      if (tables[extraTable].unitIndex == -1)
      {
        upgradeChoices[0] = 5;
        count = 1;
        missing = endlessLayouts[currentRestaurant][difficulty][6] - (i + 1);
        break;
      }
    }
    int options = 0;
    int remaining = 0;
    if (kitchenLevel < maxKitchenLevel)
    {
      upgradeAvailable[0] = true;
      options++;
      // remaining counts individual level steps still available across all five upgrades.
      remaining = maxKitchenLevel - kitchenLevel;
    }
    if (speedLevel < maxSpeedLevel)
    {
      upgradeAvailable[1] = true;
      options++;
      remaining += maxSpeedLevel - speedLevel;
    }
    if (decorLevel < maxDecorLevel)
    {
      upgradeAvailable[2] = true;
      options++;
      remaining += maxDecorLevel - decorLevel;
    }
    if (podiumLevel < maxPodiumLevel)
    {
      upgradeAvailable[3] = true;
      options++;
      remaining += maxPodiumLevel - podiumLevel;
    }
    if (coffeeLevel < maxCoffeeLevel)
    {
      upgradeAvailable[4] = true;
      options++;
      remaining += maxCoffeeLevel - coffeeLevel;
    }
    // Fill the choices with the available upgrades in random order
    while (options > 0 && count < upgradeChoices.length)
    {
      int pick = randomInt(5);
      if (upgradeAvailable[pick])
      {
        upgradeChoices[count] = (byte) pick;
        upgradeAvailable[pick] = false;
        count++;
        options--;
      }
    }
    // With one step left in total, the next pick is the last one, and bonus rounds are capped at
    // 1.
    if (remaining + missing == 1)
    {
      upgradesExhausted = true;
      if (pendingUpgrades > 1)
      {
        pendingUpgrades = 1;
      }
    }
    // Unfilled places are padded with 6.
    for (; count < upgradeChoices.length; count++)
    {
      upgradeChoices[count] = 6;
    }
  }

		private static void runEvent(int index){
				switch(upgradeChoices[index]){
					case 0:
						kitchenLevel++;
					break;
					case 1:
						speedLevel++;
						// speedFactors is a percentage with only four entries, so speedLevel must
						// stay within 0 to 3. With screenWidth 240 and speedLevel 2, this gives
						// 240 / 12 * 133 / 100 = 26.
						walkSpeed = screenWidth / 12 * speedFactors[speedLevel] / 100;
					break;
					case 2:
						decorLevel++;
					break;
					case 3: {
						// podiumTable holds six triples (18 / 3), so maxPodiumLevel is 4 and this
						// event raises podiumLevel to at most 4.
						if(podiumLevel < maxPodiumLevel){
							podiumLevel++;
							podiumTimer = podiumTable[podiumLevel * 3 + 1];
						}
						break;
					}
					case 4: {
						// coffeeTable holds four pairs (8 / 2), so coffeeLevel stops at maxCoffeeLevel, 3.
						if(coffeeLevel < maxCoffeeLevel){
							coffeeLevel++;
						}
						break;
					}
					case 5: {
						int free = -1;

						// Entries 7 to 11 of the layout name the unit for each of five slots. The
						// first slot whose unit is idle (unitIndex -1) is taken.
						for(int slot = 0; slot < 5; ++slot){

							int unitIdx;
							if((unitIdx = endlessLayouts[currentRestaurant][difficulty][7 + slot]) != -1 && tables[unitIdx].unitIndex == -1){
								free = slot;
								break;
							}
						}

						if(free != -1){
							// Entries 12 to 16 give the effect count for the matching slot.
							int[] seatTypes = new int[endlessLayouts[currentRestaurant][difficulty][12 + free]];
							int[] seatLevels = new int[seatTypes.length];

							for(int seatNo = 0; seatNo < 6; seatNo++){
								if(seatNo < seatTypes.length){
									seatTypes[seatNo] = 0;
									seatLevels[seatNo] = 0;
								}
							}

							int unitIdx = endlessLayouts[currentRestaurant][difficulty][7 + free];
							tables[unitIdx].setup(unitIdx + 8, seatTypes, seatLevels);
							++tableCount;
						}
					}

					break;
				}

				// Every event, whatever its code, uses up one pendingUpgrades tick and sets playMode to
				// 1.
				--pendingUpgrades;
				playMode = 1;
			}

		public static void takeStrike(){
			strikesLeft = Math.max(0, strikesLeft - 1);
		}

		private static void setupGroup(int slot, int type, int groupSize, int tutorialFlag, int[] memberColors){
			// Slots 35 and above are ignored. An existing unit is reset in place rather than
			// replaced.
			if(slot < 35){
				if(groupPool[slot] == null){
					groupPool[slot] = new BattleUnit(type, groupSize, tutorialFlag, memberColors);
				}else{
					groupPool[slot].setup(type, groupSize, tutorialFlag, memberColors);
				}

				groupPool[slot].startStateTimers((byte)0);
			}

		}

		private static boolean isRepeatPress(int key){
			// A press counts as a repeat only for the same key within 1000 ticks of the previous
			// one.
			return heldKey == key && heldTicks <= 1000;
		}

		// Reads one pressed key flag per call and turns it into a board action.
		private static void handleInput(int delta){
			heldTicks += delta;
			boolean repeatPress = false;
			boolean trigger = true;
			int key = -1;

			int action = -1;

			// Flags are tested in this fixed priority order, and only the first one set is taken
			// per call.
			if(takeKeyFlag(1048576)){
				if(podiumLevel != 0 && !atPodium){
					action = 14;
				}
			}else if(takeKeyFlag(524288)){
				action = 0;
			}else if(takeKeyFlag(262144)){
				action = 5;
			}else if(takeKeyFlag(131072)){
				// A second press of this key inside the hold window picks action 6 instead of 7.
				repeatPress = isRepeatPress(131072);
				action = repeatPress ? 6 : 7;
				key = 131072;
			}else if(takeKeyFlag(65536)){
				action = 8;
				key = 65536;
			}else if(takeKeyFlag(32768)){
				action = 9;
				key = 32768;
			}else if(takeKeyFlag(16384)){
				action = 10;
				key = 16384;
			}else if(takeKeyFlag(8192)){
				action = 11;
				key = 8192;
			}else if(takeKeyFlag(4096)){
				action = 12;
				key = 4096;
			}else if(takeKeyFlag(2048)){
				action = 13;
				key = 2048;
			}else if(takeKeyFlag(64)){
				selectedIndex = Math.max(0, selectedIndex - 1);
			}else if(takeKeyFlag(32)){
				// The cap keeps the selection within the first five entries. With waitingLine empty
				// the cap is -1, so selectedIndex becomes -1.
				selectedIndex = Math.min(selectedIndex + 1, Math.min(waitingLine.size() - 1, 4));
			}else if(takeKeyFlag(16)){
				if(endlessMode && pendingUpgrades > 0){
					setMode(4);
				}else if(messageTimer <= 0){
					if(waitingLine.size() > 0){
						hasSelection = !hasSelection;
					}

					if(hasSelection && messageTimer != 0){
						showTutorial(1);
					}
				}
			}else if(takeKeyFlag(512)){
				if(starPickups != -1){
					action = 15;
				}

				key = 512;
				if(cheatsEnabled){
					repeatPress = isRepeatPress(512);
					if(repeatPress){
						// In a bonus round, a double press tops gold up to exactly nextGoldGoal.
						addScore(nextGoldGoal - totalScore);
					}
				}
			}else if(takeKeyFlag(1024)){
				if(poundPickups != -1){
					action = 16;
				}

				key = 1024;
				if(cheatsEnabled){
					repeatPress = isRepeatPress(1024);
					if(repeatPress && !endlessMode){
						// A double press fills gold to expertGoal and ends the level, but not in
						// endless mode.
						addScore(expertGoal - totalScore);
						finishLevel();
					}
				}
			}else{
				trigger = false;
				// When no flag is set, every pending flag is dropped so that stale presses do not
				// carry over.
				clearKeyFlags();
			}

			if(trigger){
				if(!repeatPress){
					repeatPress = isRepeatPress(key);
				}

				// Any key press restarts the 10000-tick empty-queue countdown in updateWorld.
				idleTime = 0;
				// Past 1500 pending ticks, every press counts as a repeat. Only an action aimed at
				// the pending piece survives.
				if(seatingTimer > 1500){
					repeatPress = true;
					if(tableOfSlot(action) != seatingTable){
						action = -1;
					}
				}
			}

			// A fresh, non-repeat press releases the pending piece at once instead of waiting for
			// seatingTimer to run out.
			if(!repeatPress && trigger && seatingTimer > 0){
				seatingTimer = 0;
				tables[seatingTable].takeSeats();
				seatingTable = -1;
			}

			// Actions are dropped while a message is timing, but the held-key bookkeeping below
			// still runs.
			if(messageTimer > 0){
				action = -1;
			}

			// In this step only one key is accepted: 65536 when tutorialTable is 0, and 32768 when
			// tutorialTable is 1.
			if(tutorialPhase == 1 && lastTutorialEvent == 1 && tutorialStep == 0 && (tutorialTable == 0 && key != 65536 || tutorialTable == 1 && key != 32768)){
				action = -1;
			}

			if(messageTimer != 0 && key == 131072 && findHand(3) != -1){
				action = -1;
			}

			int pressedTable;
			if(action != -1){
				pressedTable = tableOfSlot(action);
				if(pressedTable != -1){
					if(tables[pressedTable].unitIndex != -1){
						if(!hasSelection && seatingTimer <= 0){
							if(tutorialPhase == 1 && tutorialStep == 1){
								if(lastTutorialEvent == 7 && action == heldItemTargets[0] || lastTutorialEvent == 10 && tables[pressedTable].state != 6){
									pressedTable = -1;
								}
							}

							if(pressedTable != -1){
								queueAction(action);
							}
						}else{
							seatSelectedGroup(pressedTable, repeatPress);
						}
					}
				}else if(!hasSelection){
					queueAction(action);
				}
			}

			if(repeatPress){
				heldTicks = 0;
				// Only key 131072 is forgotten after a repeat. Other keys stay held, so a third
				// quick press is again a repeat.
				if(heldKey == 131072){
					heldKey = -1;
				}
			}else if(key != -1){
				if(heldKey != key || heldTicks > 1000){
					heldTicks = 0;
				}

				heldKey = key;
			}else if(trigger){
				heldTicks = 0;
				heldKey = -1;
			}

			// The world is not advanced while playMode is 3.
			if(playMode != 3){
				updateWorld(delta);
			}
		}

		private static void updateWorld(int delta){
			boolean allIdle;
			boolean queueEmpty;

			if(endlessMode){
				if(strikesLeft == 0){
					finishLevel();
					return;
				}
			}else if(playMode == 5){
				// Any unit with a seated group cancels both end conditions. A non-zero unit state
				// cancels only allIdle.
				allIdle = heldItems[0] == 0 && heldItems[1] == 0 && waitingLine.size() == 0;
				queueEmpty = waitingLine.size() == 0;
				if(allIdle || queueEmpty){

					for(int unitIdx = 0; unitIdx < 6; unitIdx++){
						if(tables[unitIdx].seatedGroup != null){
							allIdle = false;
							queueEmpty = false;
							break;
						}

						if(tables[unitIdx].state != 0){
							allIdle = false;
						}
					}
				}

				if(queueEmpty){
					idleTime += delta;
				}

				// The level ends when everything is idle, or when waitingLine has stayed empty for
				// 10000 ticks. Either way, only with no message pending.
				if(allIdle && messageTimer == 0 || queueEmpty && idleTime >= 10000 && messageTimer == 0){
					finishLevel();
					return;
				}
			}

			int slot;
			if(messageTimer > 0){
				messageTimer -= delta;
				if(messageTimer <= 0){
					// When a message expires, it advances tutorialPhase. A messageTimer of -1 parks
					// the message: it no longer counts down, yet it is still non-zero.
					if(tutorialPhase == 0){
						tutorialPhase = 1;

						for(int i = 0; i < 2; ++i){
							groupColors[i] = 1 + i;
							// Mode 1 starts with two effect units, placed in slots 0 and 1 and
							// added to waitingLine.
							setupGroup(i, 0, i + 1, i + 1, groupColors);
							groupPool[i].enterState(1);
							waitingLine.addElement(groupPool[i]);
						}

						selectedIndex = 0;
						showTutorial(0);
						messageTimer = -1;
					}else if(tutorialPhase == 1){
						if(tutorialStep != 1){
							tutorialPhase = 2;
							showTutorial(0);
						}else{
							showTutorial(2);
							messageTimer = -1;
						}
					}else{
						messageTimer = 0;
					}
				}
			}

			updateMovement(delta);
			// While tutorialLock is set (the tutorial's guided steps), only the tables (slot type 8)
			// update; the kitchen boards and the other slots wait. Until the second of a paired
			// step is done (tutorialStep not 0), the table that went ahead (tutorialTable) waits too.
			for(slot = 0; slot < slotPositions.length; ++slot){
				if(!tutorialLock || slotType(slot) == 8 && (tutorialStep == 0 || tableOfSlot(slot) != tutorialTable)){
					updateSlot(delta, slot);
				}
			}

			anyCooking = false;

			for(slot = 0; slot < 6; ++slot){
				if(cooldowns[slot] > 0){
					// An expiring cooldown posts the unit's id to dishQueue. While tutorialLock is
					// set, cooldowns do not count down, but they still show the top bar.
					if(delta >= cooldowns[slot]){
						cooldowns[slot] = 0;
						dishQueue.addElement(new Integer(tables[slot].unitIndex));
					}else{
						anyCooking = true;
						if(!tutorialLock){
							cooldowns[slot] -= delta;
						}
					}
				}

				tables[slot].applyDisturbance();
			}

			if(anyCooking){
				cookAnim.advanceTime(delta);
			}

			for(slot = 0; slot < popupTimers.length; ++slot){
				if(popupTimers[slot] > 0){
					// Expired cell timers are set to -1, not 0, so they can be told apart from
					// idle ones. The loop skips both.
					if(delta >= popupTimers[slot]){
						popupTimers[slot] = -1;
					}else{
						popupTimers[slot] = popupTimers[slot] - delta;
					}
				}
			}

			// Endless mode spawns every endlessStages[difficulty][currentStage][1] ticks. Otherwise
			// each piece waits out its own length, and mode 5 follows the last piece.
			if(endlessMode){
				if(spawnTimer <= 0){
					spawnTimer = endlessStages[difficulty][currentStage][1];
					spawnUnit();
				}else{
					spawnTimer -= delta;
				}
			}else if(spawnIndex < groupCount){
				arrivalDelays[spawnIndex] -= delta;
				if(arrivalDelays[spawnIndex] <= 0){
					spawnUnit();
				}
			}else if(messageTimer == 0 && waitingLine.size() <= 5){
				setMode(5);
			}

			if(seatingTimer > 0){
				if(delta >= seatingTimer){
					seatingTimer = 0;
					tables[seatingTable].takeSeats();
					seatingTable = -1;
				}else{
					seatingTimer -= delta;
				}
			}

			// Frame step used for the unit animation counters; never zero.
			int step = delta;
			if(delta == 0){
				step = 1;
			}

			// At most the first five units in waitingLine are processed.
			for(int index = 0; index < waitingLine.size() && index < 5; index++){
				BattleUnit battleUnit = (BattleUnit)waitingLine.elementAt(index);
				// drainTimer 0 means inactive. Landing exactly on 0 is turned into -1 so that the
				// damage check below still fires.
				if(battleUnit.drainTimer != 0){
					battleUnit.drainTimer = battleUnit.drainTimer - step;
					if(battleUnit.drainTimer == 0){
						battleUnit.drainTimer = -1;
					}
				}

				if(battleUnit.drainTimer < 0){
					battleUnit.loseHearts(1);
					// After each tick of damage, the countdown restarts from the unit's stat 8.
					battleUnit.drainTimer = battleUnit.getStat(8);
					battleUnit.playAnimation(13, 0, false, 0, 0);
				}

				if(battleUnit.hearts <= 0){
					walkOutGroup(index);
				}

				battleUnit.update(delta);
			}
		}

		private static void updateSlot(int dt, int slot){

			int slotGroup = slotType(slot);

			switch(slotGroup){
				case 0:
					return;
				case 1: {
					int actionIndex;
					// A zero action index means the board is empty. It takes the oldest queued
					// event unless this slot is the current one. boards[slot - 1] requires slot 1
					// to 4.
					if((actionIndex = plateTables[slot - 1]) == 0){
						if(currentSlot != slot && dishQueue.size() > 0){
							plateTables[slot - 1] = ((Integer)dishQueue.firstElement()).intValue();
							int eventId = plateTables[slot - 1];
							dishQueue.removeElementAt(0);
							dishSprites[slot - 1].startAnimation(8, 0, false, 0, 16);
							if(tables[tableOfSlot(eventId)].seatedGroup.tutorialFlag != 0){
								showTutorial(6);
								return;
							}
						}

						break;
					}

					dishSprites[slot - 1].advanceTime(dt);
					return;
				}
				case 5:
					return;
				case 6:
					coffeeCooldown = subtractClamped(coffeeCooldown, dt);
					return;
				case 7:
					return;
				case 8: {
					int slotIdx;

					if ((slotIdx = tableOfSlot(slot)) != -1 && tables[slotIdx].unitIndex != -1) {
						tables[slotIdx].update(dt);
						return;
					}
					break;
				}
				// This is a two-phase cycle driven by the podiumLevel triple: wait for entry 1 ticks,
				// then press for entry 0 ticks and hit with entry 2. For podiumLevel 1: press 7000,
				// wait 8000, hit 2.
				case 14:
					if(atPodium && podiumPause == 0){
						podiumTimer -= dt;
						if(podiumTimer <= 0){
							podiumTimer = 0;
							podiumPause = podiumTable[podiumLevel * 3 + 0];
							healWaitingGroups(podiumTable[podiumLevel * 3 + 2]);
						}
					}

					if(podiumPause != 0){
						podiumPause -= dt;
						if(podiumPause <= 0){
							podiumPause = 0;
							podiumTimer = podiumTable[podiumLevel * 3 + 1];
						}
					}
					break;
				default:
					break;
			}

		}

		private static void setMode(int mode){
			playMode = mode;
		}

		private static void loadAssets(){

			sleep(100L);
			closedSign = loadFrameById(1645740386);
			goalMarker = loadFrameById(1645609767);
			expertMarker = loadFrameById(1645609768);
			scoreBarCap = loadFrameById(1645609770);
			scoreBarEmptyTile = loadFrameById(1645609771);
			scoreBarFullTile = loadFrameById(1645609772);
			// For screenWidth 240 and a 20-wide cursor, scoreBarCenterX is 240 - 2 - 10 = 228.
			scoreBarCenterX = screenWidth - 2 - (scoreBarCap.width >> 1);
			sleep(100L);
			digitGlyphs = new Sprite[12];
			int maxCharWidth = 0;

			for(int fontIdx = 0; fontIdx < 12; ++fontIdx){
				digitGlyphs[fontIdx] = loadFrameById(1645543750 + fontIdx);
				maxCharWidth = Math.max(maxCharWidth, digitGlyphs[fontIdx].width);
			}

			// One cell holds eight of the widest font glyphs.
			scoreBoxWidth = 8 * maxCharWidth;
			scoreBoxHeight = digitGlyphs[0].height;
			keyBadge = loadFrameById(1645740390);
			keyBadgeHalfHeight = keyBadge.height >> 1;
			keyBadgeHalfWidth = keyBadge.width >> 1;
			pipSprite = loadFrameById(1645609773);
			// The bar is tall enough for both a glyph and a pip, plus 4.
			scoreBoxHeight = Math.max(pipSprite.height, scoreBoxHeight);
			// One button is loaded per score step after the first.
			decorSprites = loadSpriteArray(1645937014, drainPercents.length - 1);
			hintSprite = loadFrameById(1645937013);
			scoreBoxHeight += 4;
			scoreBoxHeight += 0;
			BattleUnit.colorIcons = loadSpriteArray(1645609774, 4);
			podiumTimerFrames = loadSpriteArray(1645740382, 4);
			Unit.mealFrames = loadSpriteArray(1645740376, 5);
			Unit.bubbleSprite = loadFrameById(1645740381);
			Unit.pointerSprite = loadFrameById(1645740391);
			bitmapFont = new GameScreen(1646003004, 1662780219);
			Unit.badgeFrames = loadSpriteArray(1645740387, 3);
			// Badge cells are 2 larger than the first badge frame in each direction.
			Unit.badgeW = Unit.badgeFrames[0].width + 2;
			Unit.badgeH = Unit.badgeFrames[0].height + 2;
			sleep(100L);
			messages = loadStringArray(570360188, 28);
			loadStringArray(570360216, 8);
		}

		public static void loadPlaySprites(){

			sleep(100L);
			loadChunk(2, 0);
			// loadPercent rises by 10, then by 50 / (spriteBanks.length - 1) per phase, and is
			// finally forced to 100. With 11 phase frames, that is 5 per phase.
			loadPercent += 10;
			kitchenSprite = new SpriteRenderer();
			binSprite = new SpriteRenderer();
			podiumSprite = new SpriteRenderer();
			poundPickupSprite = new SpriteRenderer();
			starPickupSprite = new SpriteRenderer();
			coffeeSprite = new SpriteRenderer();
			requestSprite = new SpriteRenderer();
			dishSprites = new SpriteRenderer[4];
			kitchenSprite.setBankSlot(2, 0);
			binSprite.setBankSlot(2, 0);
			podiumSprite.setBankSlot(2, 0);
			poundPickupSprite.setBankSlot(2, 0);
			starPickupSprite.setBankSlot(2, 0);
			coffeeSprite.setBankSlot(2, 0);
			requestSprite.setBankSlot(2, 0);
			kitchenSprite.startAnimation(5, 0, false, 0, 16);
			binSprite.startAnimation(0, 0, false, 0, 16);
			podiumSprite.startAnimation(2, 0, false, 0, 0);
			poundPickupSprite.startAnimation(3, 0, false, 0, 16);
			starPickupSprite.startAnimation(6, 0, false, 0, 16);
			requestSprite.startAnimation(7, 0, false, 0, 16);

			for(int boardIdx = 0; boardIdx < 4; ++boardIdx){
				dishSprites[boardIdx] = new SpriteRenderer();
				dishSprites[boardIdx].setBankSlot(2, 0);
			}

			starPickupSprite.measureBounds();
			Unit.enrageIcon = new SpriteRenderer();
			Unit.enrageIcon.setBankSlot(2, 0);
			Unit.enrageIcon.startAnimation(4, 0, false, 0, 0);
			Unit.requestIcon = new SpriteRenderer();
			Unit.requestIcon.setBankSlot(2, 0);
			Unit.requestIcon.startAnimation(7, 0, false, 0, 0);
			Unit.rageRequestIcon = new SpriteRenderer();
			Unit.rageRequestIcon.setBankSlot(2, 0);
			Unit.rageRequestIcon.startAnimation(17, 0, false, 0, 0);
			Unit.orderEffect = new SpriteRenderer();
			Unit.orderEffect.setBankSlot(2, 0);
			Unit.orderEffect.startAnimation(10, 0, false, 0, 0);

			int progressStep;
			for(int step = 0; step < BattleUnit.spriteSlotOffsets.length; ++step){
				progressStep = 50 / (BattleUnit.spriteBanks.length - 1);
				loadPercent += progressStep;
				// Phases after 8 load from their own chunk; earlier ones share chunk 7. Each phase
				// loads four consecutive variants starting at its offset.
				int chunkId = step > 8 ? BattleUnit.spriteBanks[step] : 7;

				for(int variant = 0; variant < 4; ++variant){
					loadChunk(chunkId, BattleUnit.spriteSlotOffsets[step] + variant);
				}
			}

			panel = loadFrameById(571736383);
			firstRestaurantCorner = loadFrameById(571670836);
			cookAnim = new SpriteRenderer();
			loadPercent = 100;
			loadChunk(1, 0);
			Unit.chairSprites = new Sprite[5];
			Unit.chairSprites[0] = loadFrameById(571933010);
			byte[] frameBytes = getResource(571933010);

			// Frame 0 is the base image. Frames 1 to 4 are the base bytes with one of four patches
			// applied.
			for(progressStep = 0; progressStep < 4; ++progressStep){
				byte[] patchBytes = getResource(605487443 + progressStep);
				Unit.chairSprites[progressStep + 1] = loadFrameWithPatch(frameBytes, patchBytes);
			}

		}

		private static void loadRestaurant(int restaurantNo){

			// Every level asset id is the level 0 id plus the level number.
			tileSprite = loadFrameById(571670842 + restaurantNo);
			gridSprite = loadFrameById(571736385 + restaurantNo);
			backdropSprite = loadFrameById(571670837 + restaurantNo);
			bottomY = backdropSprite.height;
			coffeeSprite.startAnimation(12 + restaurantNo, 0, false, 0, 16);
			loadChunk(3, restaurantNo);
			cookAnim.setBankSlot(3, restaurantNo);
			cookAnim.startAnimation(0, 0, true, 0, 0);
			// The pause icon is centred horizontally and sits one panel height above the backdrop
			// bottom.
			cookAnim.offsetX = (screenWidth >> 1);
			cookAnim.offsetY = bottomY - panel.height;
			// backgroundGraphics must already be set before a level loads.
			renderBackground(backgroundGraphics);
		}

    private static void drawGame(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 0);
        if (decorLevel > 0) {
            decorSprites[decorLevel - 1].drawWithAnchor(graphics, screenWidth - panel.width >> 2, slotPositions[0][1], 33);
        }
        drawScoreMeter(graphics);
        if (anyCooking) {
            cookAnim.draw(graphics);
        }
        kitchenSprite.draw(graphics);
        if (holdingOrder) {
            drawNumber(graphics, digitGlyphs, 1, kitchenSprite.offsetX, bottomY - keyBadgeHalfHeight, 17, true);
        }
        binSprite.draw(graphics);
        if (holdingDishes) {
            drawNumber(graphics, digitGlyphs, 3, binSprite.offsetX + digitGlyphs[0].height, bottomY - keyBadgeHalfHeight, 17, true);
        }
        if (requestChance > 0) {
            requestSprite.draw(graphics);
            if (pendingRequests > 0) {
                int count = 0;
                if (heldItems[0] == 2) {
                    count++;
                }
                if (heldItems[1] == 2) {
                    count++;
                }
                if (pendingRequests - count > 0) {
                    drawNumber(graphics, digitGlyphs, 2, requestSprite.offsetX, bottomY - keyBadgeHalfHeight, 17, true);
                }
            }
        }
        if (coffeeLevel > 0) {
            coffeeSprite.draw(graphics);
            if (coffeeCooldown == 0) {
                drawNumber(graphics, digitGlyphs, 33, coffeeSprite.offsetX, bottomY - keyBadgeHalfHeight, 20, true);
            }
        }
        for (int index = 0; index < plateTables.length; index++) {
            if (plateTables[index] != 0) {
                paintedDish = index;
                dishSprites[index].draw(graphics);
            }
        }
        // the layer is drawn before, between or after the two unit rows, depending on the scroll position
        if (playerY <= slotPositions[0][1] || playerY <= slotPositions[8][1]) {
            paintPlayer(graphics);
        }
        for (int index = 0; index < 3; index++) {
            if (tables[index].unitIndex != -1) {
                paintedTable = index;
                tables[index].paint(graphics);
            }
        }
        if (playerY > slotPositions[0][1] && playerY > slotPositions[8][1] && playerY <= slotPositions[11][1]) {
            paintPlayer(graphics);
        }
        for (int index = 3; index < 6; index++) {
            if (tables[index].unitIndex != -1) {
                paintedTable = index;
                tables[index].paint(graphics);
            }
        }
        if (playerY > slotPositions[11][1]) {
            paintPlayer(graphics);
        }
        if (podiumLevel > 0) {
            podiumSprite.draw(graphics);
            if (podiumTimer > 0) {
                int frame = podiumTimer == podiumTable[podiumLevel * 3 + 1] ? 3 : podiumTimer * 4 / podiumTable[podiumLevel * 3 + 1];
                podiumTimerFrames[frame].drawWithAnchor(graphics, podiumSprite.offsetX, podiumSprite.offsetY, 33);
            }
            drawNumber(graphics, digitGlyphs, 0, podiumSprite.offsetX, podiumSprite.offsetY, 17, true);
        }
        if (starPickups >= 0) {
            starPickupSprite.draw(graphics);
            if (starPickups > 0) {
                drawNumber(graphics, digitGlyphs, -1, starPickupSprite.offsetX + keyBadgeHalfWidth, starPickupSprite.offsetY, 17, true);
            }
        }
        if (poundPickups >= 0) {
            poundPickupSprite.draw(graphics);
            if (poundPickups > 0) {
                drawNumber(graphics, digitGlyphs, -2, poundPickupSprite.offsetX + keyBadgeHalfWidth, poundPickupSprite.offsetY, 17, true);
            }
        }
        for (int index = 0; index < waitingLine.size() && index < 5; index++) {
            ((BattleUnit) waitingLine.elementAt(index)).drawUnit(graphics, queuePositions[index][0], queuePositions[index][1], selectedIndex == index);
        }
        for (int index = 0; index < popupTimers.length; index++) {
            if (popupTimers[index] != -1) {
                int rise = (1000 - popupTimers[index]) * 20 / 1000;
                char[] chars;
                int textX;
                int textY;
                if (index < 6) {
                    bitmapFont.drawChars(graphics, popupTexts[index][0], slotPositions[tables[index].unitIndex][0], slotPositions[tables[index].unitIndex][1] - rise, 17);
                    if (popupTexts[index][1] == null) {
                        continue;
                    }
                    chars = popupTexts[index][1];
                    textX = slotPositions[tables[index].unitIndex][0];
                    textY = slotPositions[tables[index].unitIndex][1] - rise + bitmapFont.lineHeight;
                } else {
                    chars = popupTexts[index][0];
                    textX = queuePositions[index - 6][0];
                    textY = queuePositions[index - 6][1] - rise;
                }
                bitmapFont.drawChars(graphics, chars, textX, textY, 17);
            }
        }
        if (endlessMode && pendingUpgrades > 0) {
            hintSprite.drawWithAnchor(graphics, screenWidth >> 1, screenHeight, 33);
            systemFont.drawChars(graphics, upgradeTitle, screenWidth >> 1, screenHeight - (hintSprite.height + systemFont.lineHeight >> 1), 17);
        }
        if (playMode == 5) {
            closedSign.draw(graphics, 1, 1);
        }
    }

    private static void renderBackground(Graphics graphics) {
        int top = 0;
        drawTiled(graphics, 0, bottomY, screenWidth, screenHeight - bottomY);
        int panelX = screenWidth - panel.width >> 1;
        drawTiledFrames(graphics, backdropSprite, screenWidth, 0, 0, false, 0);
        if (currentRestaurant == 0) {
            firstRestaurantCorner.transform = 0;
            firstRestaurantCorner.draw(graphics, 0, 0);
            firstRestaurantCorner.transform = 2;
            firstRestaurantCorner.drawWithAnchor(graphics, screenWidth, 0, 24);
        }
        drawTiledFrames(graphics, gridSprite, panel.width, panelX, bottomY, false, 0);
        panel.drawWithAnchor(graphics, screenWidth >> 1, bottomY, 33);
    }

    private static void drawScoreMeter(Graphics graphics) {
        int barX = scoreBarCenterX - (goalMarker.width >> 1);
        graphics.setColor(8438497);
        drawFramedRect(graphics, 8438497, 0, barX - (scoreBoxWidth + 4), 0, scoreBoxWidth + 4, scoreBoxHeight);
        drawNumber(graphics, digitGlyphs, totalScore, barX - 2, scoreBoxHeight >> 1, 10, false);
        int cursorX = scoreBarCenterX - (scoreBarCap.width >> 1);
        int labelY = scoreBarCap.height + scoreBarHeight - scoreBarFill;
        drawTiledFrames(graphics, scoreBarFullTile, scoreBarFill, cursorX, labelY, true, 0);
        int leftLabelY = scoreBarCap.height;
        drawTiledFrames(graphics, scoreBarEmptyTile, scoreBarHeight - scoreBarFill, cursorX, leftLabelY, true, 0);
        int cursorY = scoreBarCap.height + scoreBarHeight;
        scoreBarCap.drawWithAnchor(graphics, scoreBarCenterX, 0, 17);
        scoreBarCap.transform = 1;
        scoreBarCap.drawWithAnchor(graphics, scoreBarCenterX, cursorY, 17);
        scoreBarCap.transform = 0;
        goalMarker.drawWithAnchor(graphics, scoreBarCenterX, cursorY - goalMarkerHeight, 3);
        expertMarker.drawWithAnchor(graphics, scoreBarCenterX, cursorY - expertMarkerHeight, 3);
        if (endlessMode) {
            int pipX = 2;
            int pipY = scoreBoxHeight >> 1;
            graphics.setColor(8438497);
            drawFramedRect(graphics, 8438497, 0, 0, 0, pipSprite.width * 5 + 4, scoreBoxHeight);
            for (int pipIndex = 0; pipIndex < strikesLeft; pipIndex++) {
                pipSprite.drawWithAnchor(graphics, pipX, pipY, 6);
                pipX += pipSprite.width;
            }
        }
    }

    private static void drawTiled(Graphics graphics, int x, int y, int width, int height) {
        drawGrid(graphics, tileSprite, x, y, width, height);
    }

    private static void cachePlayer(int id) {
        if (id == 0) {
            return;
        }
        if (playerCache == null) {
            playerCache = new Hashtable();
        }
        Integer integer = new Integer(id);
        if (playerCache.get(integer) == null) {
            Player player = createPlayer(id);
            // a sound that fails to open is left out; startPlayer then tries it again
            if (player != null) {
                playerCache.put(integer, player);
            }
            releaseResource(id);
        }
    }

    private static Player createPlayer(int id) {
        Player player = null;
        int type;
        String mimeType;
        if ((type = resourceType(id)) == 184549376) {
            mimeType = "audio/midi";
        } else if (type == 167772160) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = "audio/x-wav";
        }
        try {
            InputStream stream;
            player = Manager.createPlayer(stream = streamResource(id), mimeType);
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
                // A player made for one play is not in the cache, and nothing uses it again.
                if (playerCache == null || !playerCache.contains(playing)) {
                    playing.close();
                }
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
        return resourceTrace;
    }

    private static void debugPrint(String text, boolean repaint) {
        if (text == null) {
            text = "(null)";
        }
        System.out.println(new StringBuffer().append("DEBUG> ").append(text).toString());
        if (debugLines == null) {
            debugLines = new String[screenHeight / (debugFont.getHeight() + 2)];
        }
        int end;
        for (; text.length() > 0; text = text.substring(end)) {
            for (end = 0; end < text.length() && debugFont.stringWidth(text.substring(0, end + 1)) < screenWidth - 4; end++) {}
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
        // a negative state makes the first pass of the control loop leave boot state -2 for 0
        currentState = -1;
        initDone = true;
        doubleBuffered = useDoubleBuffer;
        setCanvasSize(canvas.getWidth(), canvas.getHeight() + canvasVariance);
        dispatchSplashEvent(-2000000004, 0, null);
        dispatchFrontEndEvent(-2000000004, 0, null);
        dispatchGameplayEvent(-2000000004, 0, null);
        dispatchScriptEvent(-2000000004, 0, null);
        openStores(3);
        initScores();
        loadProgress();
        initRecord(0);
        return canvas;
    }

    // sets the demo credit allowance (0 = unlimited) and loads the credits left from store 1
    private static void initRecord(int credits) {
        creditsMax = credits;
        hasCredits();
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
        if (GameCanvas.softKeysSwapped) {
            leftPriority = 2;
            other = 1;
        } else {
            leftPriority = 1;
            other = 2;
        }
        minusAction = other;
        leftCommand = new Command("+", 1, leftPriority);
        rightCommand = new Command("-", 1, minusAction);
    }

    private static void readManifest() {
        midletVersion = getAppProperty(game, "MIDlet-Version");
        if (midletVersion == null) {
            midletVersion = "0.0.0";
        }
        String skPos;
        if ((skPos = getAppProperty(game, "ms-skPos")) != null) {
            GameCanvas.setSoftKeysSwapped(parseBoolean(skPos));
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
        settingsHidden = parseBoolean(getAppProperty(game, "Glu-No-Settings"));
        useDoubleBuffer = parseBoolean(getAppProperty(game, "Glu-Use-Double-Buffer"));
        cheatsEnabled = parseBoolean(getAppProperty(game, "Glu-Cheats-Enable"));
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
        soundSupported = getAppProperty(game, "Glu-Sound-Type") != null;
        setLanguage(getAppProperty(game, "ms-multiLang"));
        String leftKeyStr;
        leftKey = (leftKeyStr = getAppProperty(game, "Glu-Left-Key-Code")) == null ? 21 : Integer.parseInt(leftKeyStr);
        String rightKeyStr;
        rightKey = (rightKeyStr = getAppProperty(game, "Glu-Right-Key-Code")) == null ? 22 : Integer.parseInt(rightKeyStr);
        String backKeyStr;
        backKeyCode = (backKeyStr = getAppProperty(game, "Glu-Back-Key-Code")) == null ? -8 : Integer.parseInt(backKeyStr);
    }

    private static void loadResources() {
        queueResource(622723328);
        System.out.println("1");
        queueResource(622723865);
        System.out.println("12");
        queueResource(622723904);
        System.out.println("13");
        System.out.println("womeicuoo");
        loadQueuedResources();
        System.out.println("5");
        yesLabel = getString(570360348);
        System.out.println(new StringBuffer().append("6 strYes=").append(yesLabel).toString());
        noLabel = getString(570360350);
        System.out.println("7");
        selectLabelChars = getString(570360349).toCharArray();
        System.out.println("8");
        helpChars = getString(570360282).toCharArray();
        System.out.println("9");
        backLabelChars = getString(570360351).toCharArray();
        System.out.println("10");
        exitLabelChars = getString(570360281).toCharArray();
        System.out.println("11");
        menuLabelChars = getString(570360352).toCharArray();
        System.out.println("12");
        skipSoundQuestion = getString(570360353).equals("1");
        System.out.println("13");
        preloadIds = getResourceList(0);
        System.out.println("14");
        soundQuestion = getString(570360346);
        System.out.println("15");
        loadingText = getString(570360347);
        System.out.println("16");
        if (leftLabelIcon == null) {
            leftLabelIcon = loadFrameById(572130102);
        }
        if (rightLabelIcon == null) {
            rightLabelIcon = loadFrameById(572130103);
        }
        if (deleteLabel == null) {
            deleteLabel = loadFrameById(572130104);
        }
        bottomReserve = Math.max(leftLabelIcon.height, rightLabelIcon.height);
        borderFrame = loadFrameById(572130099);
        updateBorderWidth();
        cornerSprite = loadFrameById(572130100);
        // The menu frame is loaded: paintAll draws it instead of a black screen
        frameLoaded = true;
        System.out.println("17");
        selectionSprite = loadFrame(getResource(572130101));
        systemFont = new GameScreen(Font.getFont(0, 0, 8), 9843250, 0);
        System.out.println("18");
        clearSoftKeyLabels();
        System.out.println("19");
    }

    // the soft-key labels start empty, measured with the new system font
    private static void clearSoftKeyLabels() {
        setSoftKeyChars(0);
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
            }
        }
        if (loaded == 0) {
            resetScores();
        }
    }

    private static void saveProgress() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            writeScores(new DataOutputStream(buffer));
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
            setDefaultPack(readIntAt("\u0800\u001d", index));
            readIntAt("\0\u0001", index);
            return;
        }
    }

    /**
     * Only one thread may run this loop. A newcomer waits until the current owner clears
     * loopThread, and gives up if it stops being gameThread while it waits.
     */
    public static void controlLoop() {
        Thread self = Thread.currentThread();
        while (loopThread != null) {
            sleep(50L);
            if (gameThread != self) {
                return;
            }
        }

        loopThread = self;
        long frameStart = 0L;
        do {
            // Clearing or replacing gameThread (pauseGame does) ends the loop at the next pass,
            // and ownership is then released below.
            if (gameThread != loopThread) {
                break;
            }
            try {
                frameStart = System.currentTimeMillis();
                // The elapsed time gets one extra millisecond, so it is never zero. A 30 ms gap is
                // reported as 31.
                long elapsedMs = frameStart - lastTickMillis + 1L;
                lastTickMillis = frameStart;
                // A gap longer than idleLimit runs a full pause and resume cycle. A limit of zero
                // or less turns this check off.
                if (idleLimit > 0 && elapsedMs > idleLimit) {
                    pauseGame();
                    resumeGame();
                }
                if (initDone || loading) {
                    sleep(50L);
                } else {
                    dispatchEvent(-2000000009, (int) elapsedMs, null);
                    if (currentState < 0) {
                        handleStateEvent(currentState);
                    }
                }
                canvas.repaint();
                // paint draws nothing unless this flag is set, so it must be set before
                // serviceRepaints delivers the paint call.
                repaintPending = true;
                canvas.serviceRepaints();
                long sleepMs = 100L;
                if (runningTasks == 0) {
                    // A frame lasts 60 ms: frameLeft is what is left of it after this pass, at least
                    // 2 ms. While loader tasks run, a frame takes a fixed 100 ms.
                    long frameLeft = 60L - (System.currentTimeMillis() - frameStart);
                    sleepMs = Math.max(frameLeft, 2L);
                }
                if (sleepMs > 0L) {
                    sleep(sleepMs);
                }
            } catch (Exception exception) {
                // Exceptions are dropped silently unless cheatsEnabled is set. In that case they are
                // logged and the loop stops by clearing gameThread.
                if (cheatsEnabled) {
                    exception.printStackTrace();
                    debugPrint(
                        (new StringBuffer()).append("Ex in Control.run() (trace=\"")
                                             .append(resourceTrace)
                                             .append("\"): ")
                                             .append(exception.toString())
                                             .toString(),
                        true
                    );
                    gameThread = null;
                }
            }
        } while (true);
        loopThread = null;
    }

    /**
     * Synchronized so the control loop and callers on other threads never dispatch at the same
     * time. The state handler chosen by gameState goes first. The two generic handlers both run
     * only if it did not consume the event.
     */
    private static synchronized boolean dispatchEvent(int eventCode, int eventParam, Object obj) {
        boolean eventConsumed = false;
        try
        {
            switch (gameState)
            {
            case 0:
                eventConsumed = dispatchSplashEvent(eventCode, eventParam, obj);
                break;

            case 1:
                eventConsumed = dispatchFrontEndEvent(eventCode, eventParam, obj);
                break;

            case 2:
                eventConsumed = dispatchGameplayEvent(eventCode, eventParam, obj);
                break;

            case 3:
                eventConsumed = dispatchScriptEvent(eventCode, eventParam, obj);
                break;
            }
            if (!eventConsumed)
            {
                boolean flag1 = handleEvent(eventCode, eventParam);
                eventConsumed |= flag1;
                flag1 = handleDialogEvent(eventCode, eventParam, obj);
                eventConsumed |= flag1;
            }
        }
        catch (Exception exception)
        {
            if (cheatsEnabled)
            {
                exception.printStackTrace();
                debugPrint((new StringBuffer()).append("Ex in Control.event() [").append(emptyText()).append("] (trace=\"").append(getGameTitle()).append("\"): ").append(exception.toString()).toString(), true);
                gameThread = null;
            }
        }
        return eventConsumed;
    }

    /**
     * Maps the current gameState and a negative code to the next state. A result of -1 leaves the
     * state unchanged.
     */
    private static void handleStateEvent(int leaveCode) {
        int nextGameState = -1;
        switch (gameState)
        {
        case -2:
            nextGameState = 0;
            break;

        default:
            break;

        case 0:
            nextGameState = 1;
            break;

        case 1:
            if (leaveCode == -1)
            {
                clearKeyFlags();
                pendingFlags = 0;
                stopSound();
                releasePlayer(184550178);
                nextGameState = 2;
            } else
            if (leaveCode == -2)
            {
                showMessage(dialogId, alternateUrl, 0, buyMessageKey, cmdLabelC);
                nextGameState = 3;
            } else
            {
                // defaultScript's second entry is -2000000000, which state 2 handles later by moving
                // to state 1.
                setScript(defaultScript, copyDefaultScriptArgs());
                nextGameState = 3;
            }
            break;

        case 2:
            switch (leaveCode)
            {
            case -2000000000:
                nextGameState = 1;
                break;
            }
            break;

        case 3:
            if (leaveCode == -1)
            {
                errorMessage = null;
                nextGameState = 1;
            } else
            {
                nextGameState = -3;
            }
            break;
        }
        // -3 quits the application
        if (nextGameState == -3)
        {
            gameThread = null;
            exitApp();
            return;
        }
        if (nextGameState != -1)
        {
            // Sent while gameState still holds the old value, so the state being left receives it
            // before the switch.
            dispatchEvent(-2000000008, 0, null);
            System.gc();
            gameState = nextGameState;
            clearKeyFlags();
            pendingFlags = 0;
            // Runs the three-phase reset in order for the new state.
            enterGameState(false);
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
        Object aobj[] = copyDefaultScriptArgs();
        if (errorMessage != null)
        {
            // Same pair as defaultScript: {2, -2000000000}.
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
            ai = defaultScript;
        }
        if (s2 != null)
        {
            aobj[2] = s2;
        }
        setScript(ai, aobj);
    }

    public static void enterGameState(boolean inBackground) {
        if (inBackground)
        {
            setBusy(true);
            startThread(2, null);
            return;
        } else
        {
            // The three phase events must stay in this order, with the queue flushed and unloaded
            // between them. The busy flag clears only after the last one.
            dispatchEvent(-2000000005, 0, null);
            loadQueuedResources();
            dispatchEvent(-2000000006, 0, null);
            releaseLoadedResources();
            dispatchEvent(-2000000007, 0, null);
            setBusy(false);
            return;
        }
    }

    public static void queueMenuResources() {
        dispatchFrontEndEvent(-2000000005, 0, null);
        if (preloadIds != null)
        {
            for (int i = 0; i < preloadIds.length; i++)
            {
                queueResource(preloadIds[i]);
            }

        }
        // Two zero ids are queued after the cached ones. preloadIds is then nulled so a second call
        // queues nothing from it.
        queueResource(0);
        queueResource(0);
        preloadIds = null;
    }

    public static void initLabels() {
        dispatchFrontEndEvent(-2000000006, 0, null);
        if (infoMessage == null)
        {
            infoMessage = getString(570360385);
        }
        if (buyMessageKey == null)
        {
            buyMessageKey = getString(570360382);
        }
    }

    private static void exitApp() {
        if (errorMessage != null)
        {
            GameCanvas.openUrlAndExit(game, errorMessage);
        }
        game.notifyDestroyed();
    }

    public static boolean handleSoftKey(int softKeyCode) {
        Command command = null;
        // A key code matches either its value or its negation. softKeysSwapped swaps which command
        // each side key fires. The back key always fires rightCommand.
        if (softKeyCode == leftKey || softKeyCode == -leftKey)
        {
            command = GameCanvas.softKeysSwapped ? rightCommand : leftCommand;
        } else
        if (softKeyCode == rightKey || softKeyCode == -rightKey)
        {
            command = GameCanvas.softKeysSwapped ? leftCommand : rightCommand;
        } else
        if (softKeyCode == backKeyCode)
        {
            command = rightCommand;
        } else
        {
            return false;
        }
        char commandLabel[] = command.equals(leftCommand) ? leftLabelChars : rightLabelChars;
        // An empty label suppresses the command, but the key is still reported as handled.
        if (commandLabel != emptyLabel)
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
            Graphics drawTarget = backBuffer == null ? g : backBuffer.getGraphics();
            if (initDone)
            {
                fillScreen(drawTarget, 0);
                drawTarget.setColor(0xffffff);
                // 17 is HCENTER | TOP.
                drawTarget.drawString("PAUSED", screenWidth / 2, 0, 17);
            }
            else if (loading)
            {
                String loadingLabel;
                switch (loadingKind)
                {
                case 1:
                    loadingLabel = "Connecting";
                    break;

                case 2:
                    loadingLabel = getString(570360347);
                    break;

                default:
                    loadingLabel = "Processing";
                    break;
                }
                // Centres the 100x30 box. On a 240x320 screen it sits at (70, 145).
                int boxLeft = (screenWidth - 100) / 2;
                int boxTop = (screenHeight - 30) / 2;
                // The box is drawn only on the first loading frame. Later frames redraw just the
                // text in a random colour, and setBusy resets the counter so the box comes back.
                if (loadingFrame == 0)
                {
                    drawTarget.setColor(0);
                    drawTarget.fillRoundRect(boxLeft, boxTop, 100, 30, 5, 5);
                    drawTarget.setColor(0xf2b700);
                    drawTarget.drawRoundRect(boxLeft, boxTop, 100, 30, 5, 5);
                    drawTarget.drawRoundRect(boxLeft + 1, boxTop + 1, 98, 28, 5, 5);
                    loadingFrame++;
                }
                drawTarget.setColor(randomInt(0xffffff));
                drawTarget.drawString(loadingLabel, boxLeft + (100 - Font.getDefaultFont().stringWidth(loadingLabel)) / 2, boxTop + (30 - Font.getDefaultFont().getHeight()) / 2, 0);
            }
            else
            {
                if (needsRedraw)
                {
                    paintAll(drawTarget, true);
                    needsRedraw = false;
                }
                dispatchEvent(-2000000010, 0, drawTarget);
                if (softKeyLineHeight > 0)
                {
                    resetClip(drawTarget);
                    // softKeyLineHeight equals lineHeight right after setSoftKeyChars, so the offset
                    // starts at 0.
                    drawSoftKeys(drawTarget, systemFont.lineHeight - softKeyLineHeight);
                }
            }
            if (backBuffer != null)
            {
                g.drawImage(backBuffer, 0, 0, 0);
            }
            // Cleared only after a full paint. If painting throws, the flag stays set.
            repaintPending = false;
        } catch (Exception exception) {
            if (cheatsEnabled)
            {
                exception.printStackTrace();
                debugPrint((new StringBuffer()).append("Ex in Control.paint() (trace=\"").append(getGameTitle()).append("\"): ").append(exception.toString()).toString(), true);
                gameThread = null;
            }
        }
    }

    // Called inside the synchronized dispatch: waiting here for the paint (serviceRepaints) would
    // deadlock with a paint thread that waits to dispatch; the control loop services it instead.
    private static void requestRepaint() {
        repaintPending = true;
        canvas.repaint();
    }

    private static void setBusy(boolean isLoading) {
        loading = isLoading;
        loadingFrame = 0;
    }

    public static void pauseGame() {
        if (!initDone)
        {
            stopSound();
            dispatchEvent(-2000000001, 0, null);
            setLoadingPaused(true);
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
            setLoadingPaused(false);
            dispatchEvent(-2000000002, 0, null);
            launchThread();
        }
    }

    private static boolean hasKeyFlag(int keyBits) {
        if ((keyFlags & keyBits) == keyBits)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static boolean takeKeyFlag(int keyBits) {
        boolean flag = hasKeyFlag(keyBits);
        // Test-and-clear: the bits are removed whether or not all of them were set.
        keyFlags &= ~keyBits;
        return flag;
    }

    public static void addKeyFlag(int keyBits) {
        // Outside gameState 2 with currentState 0, and outside currentState 25, the bits 32768,
        // 65536 and 16384 are folded into 16, 64 and 32.
        if ((gameState != 2 || currentState != 0) && currentState != 25)
        {
            if (keyBits == 32768)
            {
                keyBits = 16;
            } else
            if (keyBits == 65536)
            {
                keyBits = 64;
            } else
            if (keyBits == 16384)
            {
                keyBits = 32;
            }
        }
        keyFlags |= keyBits;
    }

    private static void clearKeyFlags() {
        keyFlags = 0;
    }

    public static void addPendingFlag(int keyBits) {
        // The two soft-key command bits from onCommand reach keyFlags only, never pendingFlags.
        if (keyBits != 4194304 && keyBits != 2097152)
        {
            pendingFlags |= keyBits;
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
        int commandPriority = command.getPriority();
        int keyBit;
        if (commandPriority == leftPriority)
        {
            keyBit = 4194304;
        } else
        if (commandPriority == minusAction)
        {
            keyBit = 2097152;
        } else
        {
            return;
        }
        addKeyFlag(keyBit);
    }

    private static void drawSoftKeys(Graphics g, int yShift) {
        // The labels are inset by margin, except in gameState 2 with currentState 0.
        int softKeyInset = gameState != 2 || currentState != 0 ? margin : 0;
        char leftLabel[] = GameCanvas.softKeysSwapped ? rightLabelChars : leftLabelChars;
        Sprite leftKeySprite = GameCanvas.softKeysSwapped ? rightLabelIcon : leftLabelIcon;
        if (leftLabel != emptyLabel)
        {
            if (String.valueOf(leftLabel).trim().equals("DELETE"))
            {
                leftKeySprite = deleteLabel;
            }
            // 36 is BOTTOM | LEFT. The right label below uses 40, BOTTOM | RIGHT.
            leftKeySprite.drawWithAnchor(g, softKeyInset, (screenHeight + yShift) - softKeyInset, 36);
        }
        char rightLabel[] = GameCanvas.softKeysSwapped ? leftLabelChars : rightLabelChars;
        Sprite rightKeySprite = GameCanvas.softKeysSwapped ? leftLabelIcon : rightLabelIcon;
        if (rightLabel != emptyLabel)
        {
            if (String.valueOf(rightLabel).trim().equals("DELETE"))
            {
                rightKeySprite = deleteLabel;
            }
            rightKeySprite.drawWithAnchor(g, screenWidth - softKeyInset, (screenHeight + yShift) - softKeyInset, 40);
        }
    }

    private static void setSoftKeyChars(int softKeyBits) {
        char labelChars[];
        // Bits 1 and 4 choose the left label, and bits 2, 8, 16 and 32 the right one. More than
        // one bit in a group gives an empty label. For example, 0x14 gives help on the left and
        // game-over on the right.
        switch (softKeyBits & 5)
        {
        case 4:
            labelChars = helpChars;
            break;

        case 1:
            labelChars = selectLabelChars;
            break;

        default:
            labelChars = emptyLabel;
            break;
        }
        leftLabelChars = labelChars;
        switch (softKeyBits & 58)
        {
        case 16:
            labelChars = exitLabelChars;
            break;

        case 8:
            labelChars = menuLabelChars;
            break;

        case 32:
            labelChars = rightDefaultChars;
            break;

        case 2:
            labelChars = backLabelChars;
            break;

        default:
            labelChars = emptyLabel;
            break;
        }
        rightLabelChars = labelChars;
        softKeyLineHeight = systemFont.lineHeight;
    }

    private static Thread startThread(int threadJob, Object aobj[]) {
        loadingKind = threadJob;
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

    private static void cacheSounds() {
        int ai[] = getResourceList(622723878);
        for (int j = 0; j < ai.length; j++)
        {
            cachePlayer(ai[j]);
        }

    }

    // plays the sound at most once every 1.5 seconds
    private static void playThrottled(int soundId) {
        // Ids of zero or less are ignored.
        if (soundId <= 0)
        {
            return;
        }
        long nowMillis = System.currentTimeMillis();
        if (nowMillis - lastSoundMillis > 1500L)
        {
            stopSound();
            playSound(soundId, 1);
            lastSoundMillis = nowMillis;
        }
    }

    private static int[] newBitSet(int bitCount) {
        // Rounds up to whole ints: 33 bits need 2 words.
        return new int[(bitCount + 31) / 32];
    }

    private static boolean isBitSet(int bitWords[], int bitIndex) {
        // Bit 37 lives in word 1, bit 5. A negative index does not map to a valid bit.
        if ((bitWords[bitIndex / 32] & 1 << bitIndex % 32) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

	private static boolean isTimerActive(int timer) {
		return timerActive[timer];
	}

	private static void startTimer(int timer, int duration) {
		timerRepeat[timer] = 0;
		timerRemaining[timer] = duration;
		timerActive[timer] = true;
	}

	private static void startRepeatingTimer(int timer, int duration) {
		startTimer(timer, duration);
		timerRepeat[timer] = duration;
	}

	private static boolean tickTimer(int timer, int dt) {
		boolean fired = false;
		if (timerActive[timer]) {
			timerRemaining[timer] = timerRemaining[timer] - dt;
			if (timerRemaining[timer] <= 0) {
				// A repeating timer keeps its overshoot. Example: remaining 10, dt 25, repeat 20
				// gives 5. It still fires only once per call, however large dt is.
				if (timerRepeat[timer] > 0) {
					timerRemaining[timer] = timerRemaining[timer] + timerRepeat[timer];
				} else {
					timerActive[timer] = false;
				}
				fired = true;
			}
		}
		return fired;
	}

	private static String formatArgs(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			text = replaceAll(text, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
		}
		// Placeholders %0s, %1s and so on take args in order; any bare %s left over becomes "s".
		return replaceAll(text, "%s", "s");
	}

	private static String replaceAll(String text, String searchString, String replacement) {
		int i;
		// The scan restarts from index 0 on every pass, so the replacement must not contain
		// searchString, and searchString must not be empty, or the loop never ends.
		while ((i = text.indexOf(searchString)) != -1) {
			text = new StringBuffer().append(text.substring(0, i)).append(replacement).append(text.substring(i + searchString.length())).toString();
		}
		return text;
	}

	// Each int is stored as two chars, high half first
	private static int readIntAt(String buf, int index) {
		// Example: chars 0x0001 and 0x0002 give 0x00010002. Index 1 reads chars 2 and 3.
		return (((int)buf.charAt(index << 1)) << 16) | buf.charAt((index << 1) + 1);
	}

	private static String[] toStringArray(Vector vec) {
		String[] arr = new String[vec.size()];
		vec.copyInto(arr);
		return arr;
	}

	private static boolean parseBoolean(String text) {
		boolean v = false;
		if (text != null) {
			// A null value counts as false; the match ignores case.
			v = text.toLowerCase().equals("true");
		}
		return v;
	}

	private static void initScores() {
		scores = new int[50];
		expertReached = new boolean[50];
		endlessScores = new int[15];
	}

	/**
	 * Field order must match writeScores exactly: 4 + 50 * (4 + 1) + 15 * 4 = 314 bytes.
	 * initScores must have run first.
	 */
	private static void readScores(DataInputStream in) throws IOException {
		unlockedLevel = in.readInt();
		for (int i = 0; i < 50; i++) {
			scores[i] = in.readInt();
			expertReached[i] = in.readBoolean();
		}
		for (int i = 0; i < 15; i++) {
			endlessScores[i] = in.readInt();
		}
	}

	private static void writeScores(DataOutputStream out) throws IOException {
		out.writeInt(unlockedLevel);
		for (int i = 0; i < 50; i++) {
			out.writeInt(scores[i]);
			out.writeBoolean(expertReached[i]);
		}
		for (int i = 0; i < 15; i++) {
			out.writeInt(endlessScores[i]);
		}
	}

	private static void resetScores() {
		unlockedLevel = 0;
		for (int i = 0; i < 50; i++) {
			scores[i] = 0;
			expertReached[i] = false;
		}
		for (int i = 0; i < 15; i++) {
			endlessScores[i] = 0;
		}
	}

	private static void updateScore(int type, int index, int score) {
		if (type == 1) {
			endlessScores[index] = Math.max(score, endlessScores[index]);
		} else {
			// The highest score index used plus one, capped at 49.
			unlockedLevel = Math.max(index + 1, unlockedLevel);
			unlockedLevel = Math.min(unlockedLevel, 49);
			scores[index] = Math.max(score, scores[index]);
			expertReached[index] = scores[index] >= expertGoal;
		}
	}

	private static int[] computeTotals() {
		int[] totals = new int[4];
		for (int i = 0; i < 50; i++) {
			totals[0] += scores[i];
		}
		for (int col = 0; col < 3; col++) {
			for (int row = 0; row < 5; row++) {
				// endlessScores is read as 5 rows of 3; column c takes the best of indices c, c + 3,
				// ..., c + 12. Totals start at 0, so negative scores never show.
				totals[col + 1] = Math.max(endlessScores[(row * 3) + col], totals[col + 1]);
			}
		}
		return totals;
	}

	private static void openStores(int fromIndex) {
		for (int i = fromIndex - 1; i >= 0; i--) {
			openStore(storeName(i), false);
		}
	}

	private static void openStore(String filename, boolean create) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(filename, create);
			closeStore(rs);
		} catch (RecordStoreException ex) {
			closeStore(rs);
			// Opening without create is tried first; a failed create is not retried.
			if (!create) {
				openStore(filename, true);
			}
		}
	}

	private static String storeName(int fileIndex) {
		return new StringBuffer().append("diner2.1p").append("_").append(fileIndex).toString();
	}

	private static void resetStore(int fileIndex) {
		String name = storeName(fileIndex);
		try {
			// A delete that fails, for example because the store is missing, is ignored; the store
			// is then recreated empty.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException ex) {
		}
		openStore(name, true);
	}

	public static boolean hasStoreRecords(int fileIndex) {
		int n = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName(fileIndex), false);
			// A missing or unreadable store counts as empty.
			n = rs.getNumRecords();
		} catch (RecordStoreException ex) {
		}
		closeStore(rs);
		return n != 0;
	}

	public static byte[] readRecord(int fileIndex, int recordIndex) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName(fileIndex), false);
			// Returns null on any store failure. RMS record IDs start at 1.
			data = rs.getRecord(recordIndex);
		} catch (RecordStoreException ex) {
		}
		closeStore(rs);
		return data;
	}

	public static boolean writeRecord(int fileIndex, int recordIndex, byte[] data) {
		boolean ok = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName(fileIndex), false);
			rs.setRecord(recordIndex, data, 0, data.length);
			ok = true;
		} catch (InvalidRecordIDException ex) {
			try {
				// addRecord assigns the store's next ID, which matches recordIndex only when
				// records are written in order.
				rs.addRecord(data, 0, data.length);
				ok = true;
			} catch (RecordStoreException ex2) {
			}
		} catch (RecordStoreException ex) {
		}
		closeStore(rs);
		return ok;
	}

	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}
	}

	/**
	 * modulus must be positive.
	 */
	public static int randomInt(int modulus) {
		return Math.abs(random.nextInt()) % modulus;
	}

	/**
	 * arr must be sorted ascending by masked value up to rightEnd, as sortIntsByMask leaves it. A
	 * negative mask compares whole values, and a negative rightEnd searches the whole array.
	 * Returns any matching index, or -1.
	 */
	private static int searchIntArray(int[] arr, int search, int andMask, int rightEnd) {
		if (andMask < 0) {
			andMask = -1;
		}
		if (rightEnd < 0) {
			rightEnd = arr.length - 1;
		}
		int left = 0;
		int right = rightEnd;
		int key = search & andMask;
		while (left <= right) {
			int mid = (left + right) >> 1;
			int val = arr[mid] & andMask;
			if (val == key) {
				return mid;
			} else if (key < val) {
				right = mid - 1;
			} else if (key > val) {
				left = mid + 1;
			}
		}
		return -1;
	}

	public static String getAppProperty(MIDlet midlet, String name) {
		String s = midlet.getAppProperty(name);
		if (s != null) {
			s = s.trim();
		}
		return s;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * In-place quicksort by masked value over the inclusive range, using the first element as
	 * pivot.
	 */
	private static void sortIntsByMask(int[] arr, int leftStart, int rightEnd, int andMask) {
		int i = leftStart;
		int j = rightEnd;
		if (rightEnd - leftStart < 1) {
			return;
		}
		int pivotVal = arr[leftStart] & andMask;
		while (j > i) {
			// Scan forward while elements are <= pivot
			while ((arr[i] & andMask) <= pivotVal && i <= rightEnd && j > i) {
				i++;
			}
			// Scan backward while elements are > pivot
			while ((arr[j] & andMask) > pivotVal && j >= leftStart && j >= i) {
				j--;
			}
			if (j > i) {
				// Swap arr[i] and arr[j]
				int tmp = arr[i];
				arr[i] = arr[j];
				arr[j] = tmp;
			}
		}
		// Swap pivot into position
		int tmp = arr[leftStart];
		arr[leftStart] = arr[j];
		arr[j] = tmp;
		// Recurse on left and right partitions
		sortIntsByMask(arr, leftStart, j - 1, andMask);
		sortIntsByMask(arr, j + 1, rightEnd, andMask);
	}

	private static int[] readIntArray(DataInput in, int n) throws IOException {
		int[] arr = new int[n];
		for (int i = 0; i < n; i++) {
			arr[i] = in.readInt();
		}
		return arr;
	}

	private static Sprite loadFrame(byte[] data) {
		return new Sprite(data);
	}

	// Builds a sprite with the patch laid over the data from offset 41, then restores the data
	private static Sprite loadFrameWithPatch(byte[] data, byte[] patch) {
		int patchLen = patch.length;
		byte[] saved = new byte[patchLen];
		// data must hold at least 41 + patch.length bytes. The restore relies on the Sprite having
		// read the patched bytes while it was built.
		System.arraycopy(data, 41, saved, 0, patchLen);
		System.arraycopy(patch, 0, data, 41, patchLen);
		Sprite sprite = loadFrame(data);
		System.arraycopy(saved, 0, data, 41, patchLen);
		return sprite;
	}

	private static Sprite loadFrameById(int srcId) {
		if (resourceType(srcId) == 100663296) {
			int idx = resourceIndex(srcId);
			return loadFramePair(readIntAt("\0\0", idx), readIntAt("\0\0", idx + 1));
		} else {
			return loadFrame(getResource(srcId));
		}
	}

	private static Sprite loadFramePair(int srcId1, int srcId2) {
		return loadFrameWithPatch(getResource(srcId1), getResource(srcId2));
	}

	public static void drawFrame(Graphics g, Sprite s, int x, int y, int transform) {
		// Combines the sprite's own transform with the requested one while drawing
		int savedTransform = s.transform;
		int t;
		if (savedTransform == 0) {
			t = transform;
		} else {
			// Bits 0 and 1 of the requested transform swap places when the saved one has bit 2 set
			t = savedTransform ^ ((transform & 4) | (((transform << (savedTransform >> 2)) & 2) | ((transform >> (savedTransform >> 2)) & 1)));
		}
		s.transform = t;
		s.draw(g, x, y);
		// The sprite's own transform is put back so a shared Sprite draws unchanged next time.
		s.transform = savedTransform;
	}

	public static void initPlayer() {
		heldItems = new int[2];
		heldItemTargets = new int[2];
		// Ring buffers for moves and actions; each can hold one fewer entry than its length.
		waypointQueue = new int[50];
		actionQueue = new int[20];
		directPath = new int[2];
		detourPath = new int[3];
		loadChunk(0, 0);
		playerSprite = new SpriteRenderer();
		playerSprite.setBankSlot(0, 0);
	}

	private static void startLoadingAnimation() {
		playerSprite.startAnimation(3, 0, true, 0, 16);
		playerSprite.offsetX = screenWidth >> 1;
		playerSprite.offsetY = screenHeight >> 1;
		playerMode = 2;
		heldItems[0] = 0;
		heldItems[1] = 0;
		initCursorBits();
	}

	private static void resetStage() {
		playerX = slotPositions[0][0];
		playerY = slotPositions[0][1];
		playerSprite.offsetX = playerX;
		playerSprite.offsetY = playerY;
		playerSprite.startAnimation(0, 0, true, 0, 16);
		moveProgress = 0;
		playerMode = 0;
		lastTarget = 0;
		moveHead = 0;
		moveTail = 0;
		actionTail = 0;
		actionHead = 0;
		currentSlot = 0;
		atPodium = false;
		heldItems[0] = 0;
		heldItems[1] = 0;
		initCursorBits();
	}

	/**
	 * Only two effect slots exist; a slot with type 0 is free. Types 1 and 4 also set flags that
	 * emptyHand clears.
	 */
	public static boolean takeItem(byte itemType, int index) {
		boolean ok = false;
		int empty = findHand(0);
		if (empty != -1) {
			switch (itemType) {
			case 1:
				holdingOrder = true;
				break;
			case 4:
				holdingDishes = true;
				break;
			}
			heldItems[empty] = itemType;
			heldItemTargets[empty] = index;
			initCursorBits();
			ok = true;
		}
		return ok;
	}

	public static void emptyHand(int handNo) {
		switch (heldItems[handNo]) {
		case 1:
			holdingOrder = false;
			break;
		case 4:
			holdingDishes = false;
			break;
		}
		heldItems[handNo] = 0;
		heldItemTargets[handNo] = -1;
		initCursorBits();
	}

	private static int findHand(int type) {
		int idx = -1;
		for (int i = 0; i < 2; i++) {
			if (heldItems[i] == type) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	public static int findHandFor(int heldType, int index) {
		int slot = -1;
		for (int i = 0; i < 2; i++) {
			if (heldItems[i] == heldType && heldItemTargets[i] == index) {
				slot = i;
				break;
			}
		}
		return slot;
	}

	public static boolean dropItem(int dropType, int index) {
		int slot = findHandFor(dropType, index);
		if (slot != -1) {
			emptyHand(slot);
		}
		return slot != -1;
	}

	private static void updateMovement(int delta) {
		int oldPlayerMode = playerMode;
		if (moveHead != moveTail) {
			// Pixels to travel this frame. Example: walkSpeed 120 and delta 50 give 60. Integer
			// division means a very small delta can give 0.
			int remaining = (walkSpeed * delta) / 100;
			// One frame can pass several waypoints while distance is left over.
			do {
				int slot = waypointQueue[moveHead];
				if (slot == -2) {
					playerMode = 0;
					moveProgress = 0;
					discardHeldItems();
					popQueue();
					dequeueAction();
				} else if (slot == -1) {
					playerMode = 0;
					moveProgress = 0;
					boolean effectDone = false;
					for (int i = 0; i < slotPositions.length; i++) {
						if (i == currentSlot) {
							// When the effect fails, both queues are flushed by moving heads onto
							// tails; the -1 marker goes with them.
							if (!activateSlot(i)) {
								// Drop every queued move and action
								actionDelay = 0;
								remaining = 0;
								moveHead = moveTail;
								actionTail = actionHead;
							} else {
								effectDone = true;
							}
							break;
						}
					}
					if (effectDone) {
						popQueue();
						dequeueAction();
						// After a successful effect the loop stops, even if distance is left, so
						// the next action starts on a later frame.
						break;
					}
				} else {
					int destX;
					int destY;
					if (slot >= slotPositions.length) {
						destX = extraPositions[slot - slotPositions.length] - playerX;
						destY = 0;
					} else {
						destX = slotPositions[slot][0] - playerX;
						destY = slotPositions[slot][1] - playerY;
						// On a diagonal, move along Y first
						if (destX != 0 && destY != 0) {
							destX = 0;
						}
					}
					if (destX > 0) {
						playerMode = 2;
						moveProgress = moveProgress + remaining;
					} else if (destX < 0) {
						playerMode = 1;
						moveProgress = moveProgress + remaining;
					} else if (destY > 0) {
						playerMode = 4;
						moveProgress = moveProgress + remaining;
					} else if (destY < 0) {
						playerMode = 3;
						moveProgress = moveProgress + remaining;
					}
					if (remaining >= Math.abs(destX) + Math.abs(destY)) {
						// Move complete — snap to destination
						playerX = playerX + destX;
						playerY = playerY + destY;
						currentSlot = waypointQueue[moveHead];
						remaining -= Math.abs(destX) + Math.abs(destY);
						// Only pop once the X position is reached as well
						if (slot >= slotPositions.length || slotPositions[slot][0] - playerX == 0) {
							popQueue();
						}
					} else {
						// Partial move
						if (destX < 0) {
							playerX = playerX - remaining;
						} else if (destX > 0) {
							playerX = playerX + remaining;
						}
						if (destY < 0) {
							playerY = playerY - remaining;
						} else if (destY > 0) {
							playerY = playerY + remaining;
						}
						remaining = 0;
					}
				}
			} while (remaining > 0 && moveHead != moveTail);
		} else {
			dequeueAction();
		}
		if (moveProgress == 0) {
			playerMode = 0;
		}
		// When the delay after a combo runs out, a -2 action is queued. If the action ring is
		// full, it retries after 5 ms.
		if (actionDelay != 0) {
			if (delta >= actionDelay) {
				actionDelay = 0;
				int next = actionTail + 1;
				if (next >= actionQueue.length) {
					next = 0;
				}
				if (next == actionHead) {
					actionDelay = 5;
				} else {
					actionQueue[actionTail] = -2;
					actionTail = next;
				}
			} else {
				actionDelay -= delta;
			}
		}
		drawPlayer(delta, oldPlayerMode != playerMode);
	}

	private static void queueAction(int actionSlot) {
		int newTail = actionTail + 1;
		if (newTail >= actionQueue.length) {
			newTail = 0;
		}
		// One slot is always left empty, so the ring holds at most length - 1 actions; when it is
		// full the request is dropped.
		if (newTail != actionHead) {
			// A pending delay is turned into its -2 action first, except for directions 7 and 6.
			if (actionDelay != 0 && actionSlot != 7 && actionSlot != 6) {
				actionQueue[actionTail] = -2;
				actionTail = newTail;
				newTail = actionTail + 1;
				if (newTail >= actionQueue.length) {
					newTail = 0;
				}
			}
			actionDelay = 0;
			if (newTail != actionHead) {
				int dest = -2;
				int targetTable = tableOfSlot(actionSlot);
				switch (actionSlot) {
				case 5:
					if (requestChance > 0) {
						dest = 5;
					}
					break;
				case 6:
					if (coffeeLevel > 0) {
						dest = 6;
					}
					break;
				case 14:
					dest = 14;
					break;
				case 15:
					dest = 15;
					break;
				case 16:
					dest = 16;
					break;
				case 7:
					dest = 7;
					if (coffeeLevel != 0) {
						actionDelay = 1000;
					}
					break;
				case 0:
					dest = 0;
					break;
				}
				// A table position overrides the actionSlot value. Any other actionSlot queues
				// nothing unless tableOfSlot gives a position.
				if (targetTable != -1) {
					dest = tableDestination(targetTable);
				}
				if (dest != -2) {
					actionQueue[actionTail] = dest;
					actionTail = newTail;
				}
			}
		}
	}

	private static void dequeueAction() {
		int moveCmd;
		if (actionHead != actionTail) {
			atPodium = false;
			podiumTimer = 0;
			moveCmd = actionQueue[actionHead];
			planMove(moveCmd);
			actionHead++;
			if (actionHead >= actionQueue.length) {
				actionHead = 0;
			}
		} else {
			playerMode = 0;
			moveProgress = 0;
		}
	}

	private static void planMove(int target) {
		int[] path;
		// -2 plans a move to slot 7 and then the -2 marker, which runs discardHeldItems on arrival.
		if (target == -2) {
			directPath[0] = 7;
			directPath[1] = -2;
			enqueueMoves(directPath);
			return;
		}
		detourPath[1] = target;
		directPath[0] = target;
		directPath[1] = -1;
		detourPath[2] = -1;
		int fromRow = rowOf(lastTarget);
		int toRow = rowOf(target);
		// A detour through an extra position is only considered when either column is above 1 and
		// the two columns differ.
		if (fromRow > 1 || toRow > 1) {
			if (fromRow != toRow) {
				// Route through the extra position closest to both ends
				int bestDist = screenWidth;
				int bestIdx = 0;
				for (int i = 0; i < extraPositions.length; i++) {
					int dist = Math.abs(slotPositions[lastTarget][0] - extraPositions[i]) + Math.abs(extraPositions[i] - slotPositions[target][0]);
					if (dist < bestDist) {
						bestDist = dist;
						bestIdx = i;
					}
				}
				int alt = bestIdx + slotPositions.length;
				int zone = zoneOf(lastTarget);
				detourPath[0] = alt;
				if (fromRow == 3) {
					if (!wideLayout) {
						if (rowOf(target) <= 2) {
							if (isTableCell(0, 0) || isTableCell(0, 1)) {
								path = detourPath;
							} else {
								path = directPath;
							}
						} else if (isTableCell(0, 1)) {
							path = detourPath;
						} else {
							path = directPath;
						}
					} else {
						path = directPath;
					}
				} else if (toRow == 3) {
					if (isTableCell(zone, 0) || isTableCell(zone, 1)) {
						path = detourPath;
					} else {
						path = directPath;
					}
				} else if (isTableCell(zone, 0)) {
					path = detourPath;
				} else {
					path = directPath;
				}
			} else {
				path = directPath;
			}
		} else {
			path = directPath;
		}
		enqueueMoves(path);
	}

	private static void enqueueMoves(int[] indices) {
		int tail = moveTail;
		// Room for the whole path is checked before anything is written, so a path is either fully
		// queued or dropped.
		for (int i = 0; i < indices.length; i++) {
			int next = tail + 1;
			if (next >= waypointQueue.length) {
				next = 0;
			}
			if (next == moveHead) {
				return;
			}
			tail = next;
		}
		// The last entry is always a -1 or -2 marker, so the second-last one is the real
		// destination.
		lastTarget = indices[indices.length - 2];
		for (int i = 0; i < indices.length; i++) {
			enqueueOne(indices[i]);
		}
	}

	private static void enqueueOne(int val) {
		int next = moveTail + 1;
		if (next == waypointQueue.length) {
			next = 0;
		}
		if (next == moveHead) {
			return;
		}
		// Entries are stored through a byte cast, so queued values must stay within -128 to 127.
		waypointQueue[moveTail] = (byte) val;
		moveTail = (byte) next;
	}

	/**
	 * There is no empty check; callers must make sure moveHead != moveTail first.
	 */
	private static int popQueue() {
		int val = waypointQueue[moveHead];
		moveHead++;
		if (moveHead == waypointQueue.length) {
			moveHead = 0;
		}
		return val;
	}

	private static void drawPlayer(int delta, boolean modeChanged) {
		// The sprite is only reset when the mode changes, so a running animation is not restarted
		// every frame. Modes are 2 for +X, 1 for -X, 4 for +Y, 3 for -Y and 0 for idle.
		if (modeChanged) {
			int spriteBank = 0;
			int spriteIndex = 0;
			if (playerMode == 2) {
				spriteBank = 3;
			} else if (playerMode == 1) {
				spriteBank = 3;
				spriteIndex = 2;
			} else if (playerMode == 4) {
				spriteBank = 1;
			} else if (playerMode == 3) {
				spriteBank = 2;
			}
			playerSprite.startAnimation(spriteBank, spriteIndex, true, 0, 16);
			initCursorBits();
		}
		playerSprite.offsetX = playerX;
		playerSprite.offsetY = playerY;
		playerSprite.advanceTime(delta);
	}
}
