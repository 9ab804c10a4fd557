import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen
{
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

  public static String[] strings;

  public static String caption;

  public static String message;

  public static String prompt;

  public static String hint;

  public static String label;

  public static String header;

  public static String footer;

  public static String statusText;

  public static String notice;

  public static String warning;

  public static String question;

  public static String answer;

  public static String subtitle;

  public static String description;

  public static String summary;

  public static String[] menuItems;

  private static String[] optionItems;

  private static Vector pendingItems = new Vector(3);

  public static int selectedIndex;

  private static boolean loaded;

  private static String resourceName;

  private static int resourceId;

  public static String[] labels;

  private static GameScreen activeRenderer;

  public static char[] inputBuffer = new char[10];

  public static int lastInputKey = -1;

  private static char pendingChar;

  public static int inputCursor = 0;

  private static Sprite[] sprites;

  private static GameScreen titleRenderer;

  private static String[] entries;

  private static int[] entryValues;

  public static int entryCount;

  public static char[] leftSoftText;

  public static char[] rightSoftText;

  private static int frameCounter;

  public static boolean paused;

  public static int viewX;

  public static int viewY;

  public static int viewWidth;

  public static int viewHeight;

  public static int scrollOffset;

  public static boolean scrolling;

  private static int[] scrollRange = new int[2];

  private static int scrollStep;

  private static int scrollTarget;

  private static char[][] wrappedText;

  private static int textX;

  private static int textY;

  private static int textWidth;

  private static int textHeight;

  public static boolean redrawNeeded = true;

  public static Sprite arrowSprite;

  public static Sprite cursorSprite;

  public static Sprite frameSprite;

  public static Sprite iconSprite;

  public static Sprite buttonSprite;

  public static int cursorX;

  public static int cursorY;

  public static boolean dialogOpen = false;

  public static boolean confirmPending = false;

  private static int dialogState = 0;

  private static String dialogText;

  public static int dialogWidth;

  public static int dialogHeight;

  public static int[] levelScores;

  public static byte[][] levelData;

  public static byte[] levelFlags;

  public static int[] levelTimes;

  public static short[] tableX;

  public static short[] tableY;

  public static byte[] tableTypes;

  public static byte[] tableSizes;

  public static byte[] tableStates;

  public static Sprite[] tableSprites;

  public static short[] customerPatience;

  public static short[][] seatX;

  public static short[][] seatY;

  public static short[][] stationX;

  public static short[][] stationY;

  public static boolean[] stationActive;

  public static short[] stationTimers;

  public static byte[][] stationItems;

  public static short[][][] animFrames;

  public static short[][][] animOffsetsX;

  public static short[][][] animOffsetsY;

  public static short[] animDelays;

  public static short[][] animSequences;

  public static short[][][] animModules;

  public static int[][][] frameRects;

  public static byte[] spriteFlags;

  public static boolean[][] flipFlags;

  public static int[][][] palettes;

  public static byte[][] imageData;

  public static boolean imagesLoaded = false;

  public static String helpText;

  public static String aboutText;

  public static String creditsText;

  public static String exitText;

  public static String yesText;

  public static String noText;

  public static String backText;

  public static String nextText;

  private static int loadStep = 0;

  private static boolean loading = false;

  private static Stack screenStack;

  private static Stack stateStack;

  private static Integer[] boxedNumbers;

  private static String[] tips;

  private static String tipTitle;

  private static String tipText;

  private static int tipIndex;

  private static String[] goalTitles;

  private static String[] goalTexts;

  private static String[] goalHints;

  private static String goalTitle;

  private static String goalText;

  public static String scoreText;

  private static final char[] emptyChars = "".toCharArray();

  private static Sprite[] hudSprites;

  public static Sprite hudSprite;

  private static Sprite coinSprite;

  private static Sprite heartSprite;

  private static Sprite starSprite;

  private static Sprite clockSprite;

  private static Sprite barSprite;

  private static char[][] scoreLines;

  private static int scoreLineCount;

  private static int scoreScroll;

  private static int scoreHeight;

  public static char[][] messageLines;

  public static boolean messageVisible = false;

  public static int messageTimer;

  private static int messageY;

  private static String messageTitle;

  private static int nextEventTime = 2000000000;

  private static String[] eventTexts;

  private static String shopTitle;

  private static String shopText;

  private static String buyText;

  private static String sellText;

  private static String priceText;

  private static String ownedText;

  public static boolean shopOpen;

  public static String levelText;

  public static String stageText;

  public static String goalLabel;

  public static String timeLabel;

  public static String scoreLabel;

  public static String bestLabel;

  public static String coinsLabel;

  public static String livesLabel;

  public static String bonusLabel;

  public static String totalLabel;

  public static String winText;

  public static String loseText;

  public static String retryText;

  private static String upgradeText;

  private static Sprite upgradeSprite;

  private static Sprite lockSprite;

  private static Sprite checkSprite;

  private static int upgradeIndex;

  private static int upgradeCount;

  private static int upgradeX;

  private static int upgradeY;

  private static int[] upgradeLevels;

  private static int upgradeCost;

  private static int upgradeScroll;

  public static char[] upgradeChars;

  private static String episodeTitle;

  private static String[] episodeNames;

  private static String[] episodeTexts;

  private static String[] levelNames;

  private static String[] levelGoals;

  private static String[] levelHints;

  private static int episodeIndex = 0;

  public static int levelIndex;

  private static int levelCount;

  public static String levelName;

  public static Sprite mapSprite;

  private static int mapX;

  private static int mapY;

  private static int mapWidth;

  private static int mapHeight;

  private static int mapScroll;

  private static int mapCursor;

  private static int mapTimer;

  private static Sprite[] mapIcons;

  public static Sprite mapMarker;

  private static Thread loaderThread;

  public static String loadingText;

  public static int loadingProgress;

  public static int[] loadingSteps;

  private static Sprite[] loadedSprites;

  public static final int[] RANGE_LIMITS = {2, -2000000000};

  public static final Object[] MARKER_VALUES = {null, null, new Integer(570360371)};

  private static int[] rangeCopy = RANGE_LIMITS;

  private static Object[] callArgs;

  private static int callDepth;

  private static int callResult;

  private static int[] callIds = new int[8];

  private static Object[] callObjects = new Object[8];

  private static int callCount = 0;

  private static int[] meterValues = new int[3];

  private static int[] meterTargets = new int[3];

  private static int[] meterWidths = {20, 10, 70};

  private static int[] popupSize = new int[2];

  private static int[] popupX;

  private static int[] popupY;

  private static int popupState = 0;

  private static boolean popupVisible = false;

  public static boolean popupModal;

  private static int effectCount = 0;

  private static boolean[] effectActive = new boolean[5];

  private static int[] effectX = new int[5];

  private static int[] effectY = new int[5];

  public static int comboCount;

  public static int[] comboValues;

  public static boolean[] comboFlags;

  public static int[] comboTimers;

  public static Random random = new Random(System.currentTimeMillis());

  public static int[] goalScores;

  public static int[] expertScores;

  public static int score;

  public static int levelScore;

  public static int targetScore;

  public static int expertScore;

  public static int coins;

  public static int bonus;

  public static int[] tipsPerLevel;

  public static int customersServed;

  public static int customersLost;

  public static int customersTotal;

  public static int[] serveCounts;

  public static int streak;

  public static int bestStreak;

  public static int[] itemPrices;

  public static int[] itemLevels;

  public static boolean levelWon;

  public static boolean levelLost;

  public static boolean levelOver;

  public static byte gameMode;

  public static byte difficulty;

  public static byte episode;

  public static byte stage;

  private static int gameState;

  public static Animation currentAnimation;

  public static final int[] TIP_VALUES = {20, 40, 30, 50, 100, 30};

  public static final int[] GOAL_INCREMENTS = {500, 500, 750, 1000, 1000};

  public static int[] goalProgress;

  public static int goalLevel;

  public static final int[] SPAWN_TABLE = {0, 0, 10000, 3, 5000, 3, 5000, 5};

  public static final int SPAWN_TABLE_MAX = SPAWN_TABLE.length / 2 - 1;

  public static final int[] SPEED_PERCENTS = {100, 111, 133, 167};

  public static final int SPEED_MAX = SPEED_PERCENTS.length - 1;

  public static final int[] PATIENCE_TIMES = {5000, 4000, 3000, 2000};

  public static final int PATIENCE_MAX = PATIENCE_TIMES.length - 1;

  public static final int[] WAVE_TABLE = {0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};

  public static final int WAVE_MAX = WAVE_TABLE.length / 3 - 2;

  public static int[][][] waveSchedules;

  public static int[][][] waveTimers;

  public static int waveIndex;

  public static int waveTime;

  public static String waveText;

  public static int playerX;

  public static int playerY;

  public static int playerTargetX;

  public static int playerTargetY;

  public static boolean playerMoving;

  public static int[][] playerQueue;

  public static int[] queueLengths;

  public static int[][] queueTargets;

  public static int playerState;

  public static int playerFrame;

  public static int playerDir;

  public static int playerSpeed;

  public static int carryLeft;

  public static int carryRight;

  public static int carryCount;

  public static int actionTarget;

  public static int actionTimer;

  public static int actionType;

  public static int walkStep;

  public static int walkTimer;

  public static int idleTimer;

  public static int stepX;

  public static int stepY;

  public static boolean playerBusy;

  public static int busyTimer;

  public static boolean doubleCarry = false;

  public static int highlightIndex;

  public static int highlightTimer;

  public static int highlightColor;

  public static boolean highlightOn;

  public static int entityCount;

  public static int activeEntities;

  public static Entity[] entities;

  public static int entityIndex;

  private static Prop[] props;

  public static Vector drawList;

  private static int[] drawOrder;

  private static int drawCount;

  private static int drawStart;

  private static int drawEnd;

  public static int frameTime;

  public static boolean slowMotion;

  public static int[] floatX;

  public static int[] floatY;

  public static Vector floatingTexts;

  public static int floatTimer;

  public static int floatCount;

  public static int floatValue;

  public static int floatColor;

  public static int floatSpeed;

  public static boolean shaking;

  public static int shakeX;

  public static int shakeY;

  public static int shakeTimer;

  public static int fadeLevel;

  public static int fadeStep;

  public static int fadeTarget;

  public static int fadeColor;

  public static int fadeTimer;

  private static int transitionState;

  private static boolean transitionActive;

  private static boolean[] keyStates;

  public static byte[] keyMap;

  private static int keyCode;

  private static int keyRepeat;

  private static int[] recordValues;

  private static char[][][] recordText;

  private static int[] recordWidths;

  private static Sprite logoSprite;

  private static Sprite splashSprite;

  private static Sprite titleSprite;

  private static Sprite menuSprite;

  private static Sprite backgroundSprite;

  private static Sprite[] menuSprites;

  private static Animation idleAnimation;

  private static Animation walkAnimation;

  private static Animation serveAnimation;

  private static Animation angryAnimation;

  private static Animation happyAnimation;

  private static Animation[] animations;

  public static Animation leftAnimation;

  public static Animation rightAnimation;

  private static Animation effectAnimation;

  private static Sprite plateSprite;

  private static Sprite foodSprite;

  private static Sprite drinkSprite;

  private static Sprite tableSprite;

  private static Sprite chairSprite;

  private static Sprite counterSprite;

  private static int decorIndex;

  private static Sprite shadowSprite;

  private static Sprite bubbleSprite;

  public static Sprite[] foodSprites;

  public static Sprite[] customerSprites;

  public static Sprite podiumSprite;

  public static int podiumIndex;

  private static int clipWidth;

  private static int clipHeight;

  public static GameScreen bitmapFont;

  public static char passwordChar = '*';

  private static Image bufferImage;

  private static Graphics bufferGraphics;

  private static String[] soundNames;

  public static boolean soundEnabled;

  private static Player player;

  private static Hashtable soundCache;

  private static Font smallFont;

  public static String language;

  private static String[] languageCodes;

  private static int languageIndex;

  public static String vendor;

  public static String appName;

  public static String profile;

  public static String version;

  public static boolean versionChecked;

  public static GameCanvas canvas;

  public static int pendingScreen;

  public static Game_DINER2_1P midlet;

  public static int currentScreen;

  public static int screenTimeout;

  public static int screenTimer;

  private static boolean interrupted;

  public static boolean hidden;

  public static Display display;

  public static int width;

  public static int height;

  public static Image splashImage;

  private static String splashName;

  public static GameScreen systemFont;

  public static long frameStart;

  private static boolean running;

  public static int fps;

  public static int frameCount;

  public static Thread gameThread;

  public static Thread soundThread;

  public static int volumeLevel;

  public static int speedLevel;

  public static int hintLevel;

  public static String soundOnText;

  public static String soundOffText;

  public static String vibrateOnText;

  public static String vibrateOffText;

  public static String loadingLabel;

  public static String pressKeyText;

  public static String continueText;

  public static int menuX;

  public static int menuY;

  public static int menuSpacing;

  public static boolean menuLocked;

  public static String playLabel;

  public static String optionsLabel;

  public static String helpLabel;

  public static String aboutLabel;

  public static String exitLabel;

  public static String soundLabel;

  public static String resumeLabel;

  public static String restartLabel;

  public static String mainMenuLabel;

  public static String languageLabel;

  public static int menuIndex;

  public static boolean musicOn;

  public static boolean soundOn;

  public static boolean vibrationOn;

  public static boolean demoMode;

  public static boolean cheatsOn;

  public static int menuCount;

  public static String menuTitle;

  public static int softKeyLeft;

  public static int softKeyRight;

  public static int softKeyHeight;

  private static Command okCommand;

  private static Command backCommand;

  public static char[] leftSoftChars;

  public static char[] rightSoftChars;

  public static int softLeftWidth;

  public static int softRightWidth;

  public static Sprite softLeftSprite;

  public static Sprite softRightSprite;

  public static Sprite softBarSprite;

  private static final char[] spaceChars;

  public static String yesLabel;

  public static String noLabel;

  public static char[] yesChars;

  public static char[] noChars;

  public static char[] backChars;

  public static char[] menuChars;

  public static char[] okChars;

  private static int[] keyLayout;

  public static char[] deleteChars;

  public static int inputMode;

  public static boolean firstRun;

  public static boolean saved;

  public static int saveSlot;

  public static int saveCount;

  public static int saveSize;

  public static int saveIndex;

  public static int highScore;

  public static int totalScore;

  public static long playTime;

  static {
    (new char[1])[0] = '*';
    (new char[1])[0] = '#';
    soundEnabled = true;
    player = null;
    soundCache = null;
    smallFont = Font.getFont(0, 0, 8);
    languageCodes = null;
    version = "1.0";
    versionChecked = false;
    pendingScreen = -1;
    currentScreen = 0;
    screenTimeout = 2000000000;
    interrupted = false;
    splashImage = null;
    splashName = null;
    systemFont = new GameScreen(Font.getDefaultFont(), 16777215, 0);
    frameCount = 0;
    volumeLevel = 2;
    speedLevel = 1;
    hintLevel = 0;
    menuLocked = false;
    musicOn = true;
    soundOn = true;
    vibrationOn = false;
    demoMode = false;
    cheatsOn = false;
    spaceChars = " ".toCharArray();
    okChars = "OK".toCharArray();
    deleteChars = "DELETE".toCharArray();
    inputMode = 0;
    firstRun = true;
    saved = false;
    saveIndex = 0;
    playTime = 0L;
  }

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
      loadSprite(imageId);
      DataInputStream stream;
      (stream = new DataInputStream(openResource(dataId))).readUnsignedByte();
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
      return;
    } catch (Exception e1) {
      return;
    }
  }

  private int stringWidth(String text) {
    return substringWidth(text, 0, text.length());
  }

  private int substringWidth(String text, int offset, int length) {
    if (font != null) {
      return font.substringWidth(text, offset, length);
    }
    return 0;
  }

  private int charWidth(char ch) {
    if (font != null) {
      return font.charWidth(ch);
    }
    return 0;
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

}
