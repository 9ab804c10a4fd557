import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is static and is read and written from one thread. The instance fields
 * shortValues and byteValues are not touched by any method here.
 */
public final class GameScreen
{
  private short[] shortValues;
  private byte[] byteValues;
  public static String titleText;
  public static String subtitleText;
  public static String promptText;
  public static String infoText;
  public static String hintText;
  public static int menuIndex = 0;
  private static GameScreen current;
  private static String[] items;
  public static int itemCount;
  public static char[] digitChars;
  public static int itemOffset;
  public static boolean messageVisible;
  public static Sprite downArrow;
  public static boolean messagePending = false;
  public static short[][][] bonusTable;
  private static Stack stateStack;
  public static String labelText;
  public static String captionText;
  public static String headerText;
  public static String footerText;
  public static String noteText;
  public static String statusText;
  public static Random random = new Random(System.currentTimeMillis());
  public static int[] toolTypes;
  public static int[] toolTargets;
  public static int comboSlot;
  public static boolean boostActive;
  public static final int[] comboScores = {20, 40, 30, 50, 100, 30};
  public static int maxExtraLevel;
  public static final int[] powerupTable = {0, 0, 10000, 3, 5000, 3, 5000, 5};
  /**
   * Two entries per level, with level 0 all zeros: 8 / 2 - 1 = 3. activateSlot reads
   * powerupTable[powerupLevel * 2] as the timer.
   */
  public static final int maxPowerupLevel = powerupTable.length / 2 - 1;
  public static final int maxSlotLevel = GameScreen.slotLevelTable.length - 1;
  public static final int[] cooldownTable = {5000, 4000, 3000, 2000};
  /**
   * Cooldown length drops from 5000 at level 0 to 2000 at level 3.
   */
  public static final int maxCooldownLevel = cooldownTable.length - 1;
  public static final int[] boostTable = {0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};
  /**
   * Triples per level: 18 / 3 = 6, minus 2 gives 4. At level 4 the boost duration read is
   * boostTable[13] = 4000, so the last triple is never reached through boostLevel.
   */
  public static final int maxBoostLevel = boostTable.length / 3 - 2;
  public static int[][][] levelTable;
  public static int[][][] stageTable;
  public static int hintTimer;
  public static int tutorialMode;
  public static String messageText;
  public static int tutorialStep;
  public static int messageIndex;
  public static int tutorialTower;
  public static int lastTutorialEvent;
  public static boolean tutorialLock;
  public static int[][] positions;
  public static int[] zoneBounds;
  public static int scoreBarWidth;
  public static int panelX;
  public static int panelY;
  public static int scoreBarFill;
  public static int level;
  public static int extraLevel;
  public static int powerupLevel;
  public static int boostLevel;
  public static int slotLevel;
  public static int cooldownLevel;
  public static int nextLevelScore;
  public static int levelScoreTarget;
  public static boolean wideLayout;
  public static boolean endlessMode = false;
  public static int lastComboType;
  public static int comboCount;
  public static int score;
  public static int stage;
  public static Tower[] towers;
  private static BattleUnit[] unitPool;
  public static Vector boatList;
  private static int spawnIndex;
  private static int lastTower;
  private static int placeTimer;
  public static int selectedIndex;
  public static boolean hasSelection;
  public static int[] cooldowns;
  public static int[] slotValues;
  public static int powerupTimer;
  public static int freeCount;
  public static int extraCount;
  public static int boostTimer;
  public static int boostDuration;
  public static int levelUps;
  public static int difficulty;
  private static int bonusRounds;
  private static boolean lastUpgrade;
  private static boolean[] upgradeAvailable;
  public static byte[] upgradeChoices;
  private static int[] popupTimers;
  private static char[][][] popupTexts;
  private static int[] unitValues;
  private static Sprite panel;
  private static Sprite gridSprite;
  private static SpriteRenderer healthBar;
  private static SpriteRenderer manaBar;
  private static SpriteRenderer upgradeButton;
  private static SpriteRenderer scoreBar;
  private static SpriteRenderer bonusBar;
  private static SpriteRenderer[] towerButtons;
  public static SpriteRenderer cursorSprite;
  public static SpriteRenderer helpButton;
  public static int hudY;
  private static int buttonWidth;
  public static char separatorChar = '*';
  private static Graphics graphics;
  private static String[] messages;
  public static int screenHeight;
  public static int screenWidth;
  public static GameScreen instance;

  private static void layoutHud()
  {
    int step = panel.width / 7;
    int x = (screenWidth - panel.width >> 1) + (step >> 1);
    int y = hudY + gridSprite.height + 4;
    for (int slot = 0; slot < 7; slot++)
    {
      positions[slot][0] = x;
      positions[slot][1] = y;
      x += step;
      // Slots 1 to 3 each pull the following column 3 pixels left. Slots 2, 3 and 4 end up 3, 6
      // and 9 left of an even spacing, and 5 and 6 stay 9 left. The +6 on slot 6 then recovers
      // part of that.
      if (slotType(slot) == 1 && slot != 4)
      {
        x -= 3;
      }
    }
    positions[6][0] += 6;
    // Slot 7 sits at the right edge of the panel rather than on a seventh column.
    positions[7][0] = (screenWidth >> 1) + (panel.width >> 1);
    positions[7][1] = y;
    positions[14][0] = screenWidth / 4 + 0;
    positions[14][1] = screenHeight - screenHeight / 10 + 0;
    // Holds a width, not a screen coordinate. It is the larger of two button widths and the score
    // bar's width, and becomes the upgrade button's x.
    positions[15][0] = Math.max(buttonWidth << 1, scoreBar.bounds[2] - scoreBar.bounds[0]);
    positions[15][1] = screenHeight - screenHeight / 7;
    positions[16][0] = positions[15][0];
    positions[16][1] = positions[15][1];
    int buttonY = hudY - (panel.height >> 1);
    healthBar.x = positions[0][0];
    healthBar.y = buttonY;
    for (int i = 0; i < 4; i++)
    {
      towerButtons[i].x = positions[1 + i][0];
      towerButtons[i].y = buttonY + 0;
    }
    bonusBar.x = positions[5][0];
    bonusBar.y = buttonY;
    helpButton.x = positions[6][0];
    helpButton.y = buttonY;
    manaBar.x = positions[7][0];
    manaBar.y = positions[7][1];
    // helpButton must take positions[6] before this line. From here on, slot 6 shares slot 7's
    // point, so moving this copy up would misplace the help button.
    positions[6][0] = positions[7][0];
    positions[6][1] = positions[7][1];
    cursorSprite.x = positions[14][0];
    cursorSprite.y = positions[14][1];
    scoreBar.x = 0;
    scoreBar.y = positions[15][1] + 0;
    upgradeButton.x = positions[16][0];
    upgradeButton.y = positions[14][1] + 0;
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
      positions[col + 8][0] = x;
      positions[col + 3 + 8][0] = x;
      positions[col + 8][1] = y;
      positions[col + 3 + 8][1] = y + screenHeight / 4 + 0;
      x += step;
    }
    int[] bounds;
    int last;
    if (wide)
    {
      // Wide layout keeps three bounds around column 0 and the edge after column 1. Narrow keeps
      // two edges: for width 240 that is step 80, bounds [80, 160].
      bounds = new int[3];
      bounds[0] = positions[8][0] - (step >> 1);
      bounds[1] = positions[8][0] + (step >> 1);
      last = 2;
    }
    else
    {
      bounds = new int[2];
      bounds[0] = positions[8][0] + (step >> 1);
      last = 1;
    }
    bounds[last] = positions[9][0] + (step >> 1);
    zoneBounds = bounds;
  }

  private static void spawnUnit()
  {
    if (endlessMode)
    {
      // Endless mode stops adding once the queue holds more than five units, so it peaks at six.
      if (boatList.size() > 5)
      {
        return;
      }
      int total = 0;
      int type = 0;
      for (int i = 0; i < 7; i++)
      {
        // Entries 2..8 of the level row are weights for the seven unit types.
        total += levelTable[difficulty][level][2 + i];
      }
      // Weighted random pick of the unit type for the current level
      int roll = randomInt(total);
      for (int i = 0; i < 7; i++)
      {
        if ((roll -= levelTable[difficulty][level][2 + i]) < 0)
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
          unitValues[i] = randomInt(4) + 1;
        }
        initUnit(spawnIndex, type, count, 0, unitValues);
        unitPool[spawnIndex].setState(1);
        boatList.addElement(unitPool[spawnIndex]);
        // Advance to the next free slot of the pool
        for (int i = 0; i < 35; i++)
        {
          spawnIndex++;
          if (spawnIndex >= 35)
          {
            spawnIndex = 0;
          }
          if (unitPool[spawnIndex] == null || unitPool[spawnIndex].state == 3)
          {
            break;
          }
        }
        // Select the new unit only when it is the sole one and nothing was selected.
        if (boatList.size() == 1 && selectedIndex == -1)
        {
          selectedIndex = 0;
        }
        if (((BattleUnit) boatList.elementAt(boatList.size() - 1)).tutorialFlag != 0)
        {
          boatList.size();
          boatList.elementAt(boatList.size() - 1);
          showTutorial(0);
        }
        return;
      }
      return;
    }
    // Outside endless mode the pool is used in order without wrapping. Only the first five queued
    // units go to state 1; later ones wait for removeFromQueue to promote them.
    boatList.addElement(unitPool[spawnIndex]);
    if (boatList.size() <= 5)
    {
      unitPool[spawnIndex].setState(1);
    }
    spawnIndex++;
    if (selectedIndex == -1)
    {
      selectedIndex = 0;
    }
    if (((BattleUnit) boatList.elementAt(boatList.size() - 1)).tutorialFlag != 0)
    {
      boatList.size();
      boatList.elementAt(boatList.size() - 1);
      showTutorial(0);
    }
  }

  private static void placeOnTower(int tower, boolean repeat)
  {
    if (towers[tower].unit == null)
    {
      if (towers[tower].place((BattleUnit) boatList.elementAt(selectedIndex)))
      {
        if (towers[tower].unit.type == 5)
        {
          freeCount++;
        }
        removeFromQueue(selectedIndex);
        // Keep the selection inside the shortened queue by moving it to the last unit. An empty
        // queue leaves -1.
        if (selectedIndex >= boatList.size())
        {
          selectedIndex = boatList.size() - 1;
        }
        hasSelection = false;
        // Opens a 1500 window in which tapping an occupied tower with repeat refreshes it and
        // restarts the window.
        placeTimer = 1500;
        // Must be set before showTutorial(13), which copies lastTower into tutorialTower.
        lastTower = tower;
        if (hintTimer != 0)
        {
          showTutorial(13);
          return;
        }
      }
    }
    else if (placeTimer > 0 && repeat)
    {
      towers[tower].refresh();
      placeTimer = 1500;
    }
  }

  private static void removeUnit(int index)
  {
    int points = levelScore(level);
    addScore(points);
    if (endlessMode)
    {
      onUnitRemoved();
    }
    // Shift the selection so it stays on the same unit when an earlier one is removed.
    if (selectedIndex > index)
    {
      selectedIndex--;
    }
    ((BattleUnit) boatList.elementAt(index)).release();
    removeFromQueue(index);
    if (boatList.size() == 0)
    {
      hasSelection = false;
      selectedIndex = -1;
    }
    else if (selectedIndex >= boatList.size())
    {
      selectedIndex = 0;
    }
    showScorePopup(0, index, points, null);
  }

  private static void removeFromQueue(int index)
  {
    boatList.removeElementAt(index);
    // Removing one unit lets the sixth move into the five active places.
    for (int i = 0; i < boatList.size() && i < 5; i++)
    {
      ((BattleUnit) boatList.elementAt(i)).setState(1);
    }
  }

  private static void startCooldown(int slot)
  {
    int tower = towerIndex(slot);
    // slot must be a grid slot 8..13 and its tower must hold a unit; otherwise the indexing or
    // unit access fails.
    cooldowns[tower] = cooldownTable[cooldownLevel];
    if (towers[tower].unit.tutorialFlag != 0)
    {
      showTutorial(5);
    }
  }

  private static void useHeldTools()
  {
    for (int i = 0; i < 2; i++)
    {
      // Tool types 0, 1, 6 and 7 are never spent here. Type 3 is held back while a hint runs.
      if (toolTypes[i] != 1 && toolTypes[i] != 6 && toolTypes[i] != 0 && toolTypes[i] != 7)
      {
        int allowed = 1;
        if (hintTimer != 0 && toolTypes[i] == 3)
        {
          allowed = 0;
        }
        if (allowed != 0)
        {
          if (toolTypes[i] == 3)
          {
            startCooldown(toolTargets[i]);
          }
          releaseTool(i);
          manaBar.state = 1;
          if (hintTimer != 0)
          {
            showTutorial(12);
          }
        }
      }
    }
  }

  private static boolean isCellOccupied(int col, int row)
  {
    // Without this guard, column -1 on row 1 would map to slot 10 and count as occupied.
    if (col == -1)
    {
      return false;
    }
    int tower;
    // True for any column 0..2 and row 0..1, since each maps to a grid slot. The tower's contents
    // are not checked.
    if ((tower = towerIndex(8 + col + 3 * row)) != -1)
    {
      return true;
    }
    return false;
  }

  private static int towerValue(int tower)
  {
    // Has a side effect: a matching unlocked kind-3 tower is locked and reported by its 1-based
    // slot number instead of its value.
    if (towers[tower].kind == 3 && !towers[tower].locked && (towers[tower].free || findTool(6) == -1))
    {
      for (int i = 0; i < 4; i++)
      {
        if (towers[tower].value == slotValues[i])
        {
          towers[tower].locked = true;
          return i + 1;
        }
      }
    }
    return towers[tower].value;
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
          if (toolTypes[i] == 1)
          {
            startCooldown(toolTargets[i]);
            releaseTool(i);
            result = true;
          }
        }
        return result;
      case 1:
        {
          int value;
          // slotValues holds grid slot numbers, so the stored value is passed through towerIndex.
          if ((value = slotValues[slot - 1]) != 0 && useTool((byte) 3, value))
          {
            slotValues[slot - 1] = 0;
            towers[towerIndex(value)].locked = false;
            if (towers[towerIndex(value)].unit.tutorialFlag != 0)
            {
              showTutorial(7);
            }
            done = true;
            break;
          }
          return result;
        }
      case 5:
        done = useTool((byte) 2, -1);
        break;
      case 6:
        // Only one type-5 tool may be held, and only once the previous powerup has run out.
        if (powerupTimer == 0 && toolTypes[0] != 5 && toolTypes[1] != 5 && useTool((byte) 5, -1))
        {
          powerupTimer = powerupTable[powerupLevel * 2];
          done = true;
          break;
        }
        return result;
      case 7:
        if (powerupLevel == 0)
        {
          useHeldTools();
        }
        done = true;
        break;
      case 8:
        done = towers[towerIndex(slot)].activate();
        break;
      case 14:
        boostActive = true;
        // A running boost keeps its duration; only a fresh one reads the table.
        if (boostTimer == 0)
        {
          boostDuration = boostTable[boostLevel * 3 + 1];
        }
        done = true;
        break;
      case 15:
        if (freeCount > 0 && useTool((byte) 6, -1))
        {
          freeCount--;
        }
        // Reports success even when no free use was left or useTool refused.
        done = true;
        break;
      case 16:
        if (extraCount > 0 && useTool((byte) 7, -1))
        {
          extraCount--;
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

  private static void hitUnits(int value)
  {
    int hit = 0;
    // Only the five front units can be hit. The effect plays once however many are hit.
    for (int i = 0; i < boatList.size() && i < 5; i++)
    {
      if (((BattleUnit) boatList.elementAt(i)).hit(value))
      {
        hit = 1;
      }
    }
    if (hit != 0)
    {
      playEffect(184550180);
    }
  }

  public static void showScorePopup(int source, int index, int amount, String suffix)
  {
    // Tower popups take indices 0..5 and queue popups follow from 6.
    int popup = source == 1 ? towerIndex(index) : 6 + index;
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
    score = Math.max(0, score + amount);
    score = Math.min(score, 999999);
    if (endlessMode && score >= nextLevelScore)
    {
      level = Math.min(level + 1, 8);
      levelUps++;
      nextLevelScore += levelTable[difficulty][level][0];
      levelScoreTarget = nextLevelScore;
      if (!lastUpgrade)
      {
        // Bonus rounds stop accruing once the final upgrade has been reached.
        bonusRounds++;
      }
    }
    // levelScoreTarget must be non-zero. Example: score 500, width 120, target 1000 gives fill 60.
    scoreBarFill = score * scoreBarWidth / levelScoreTarget;
  }

  public static void addCombo(int type)
  {
    int count;
    if (lastComboType == type)
    {
      // The first of a run counts 0. A third type-0 combo in a row gives 20 + 2 * 20 = 60, shown
      // with suffix "*3".
      count = comboCount + 1;
    }
    else
    {
      lastComboType = type;
      count = 0;
    }
    comboCount = count;
    int points;
    if ((points = comboScores[type]) != 0)
    {
      String suffix = null;
      if (comboCount > 0)
      {
        suffix = new StringBuffer().append(String.valueOf(separatorChar)).append(String.valueOf(comboCount + 1)).toString();
      }
      showScorePopup(1, comboSlot, points + comboCount * points, suffix);
      addScore(points + comboCount * points);
    }
  }

  public static void showTutorial(int event)
  {
    // Set first; individual events may replace it with a timed hint.
    hintTimer = -1;
    if (tutorialMode == 0)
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
          if (lastTutorialEvent != 1 && tutorialStep == 0 && placeTimer <= 0)
          {
            messageText = messages[messageIndex];
            messageIndex++;
          }
          break;
        case 12:
          messageText = messages[messageIndex];
          messageIndex++;
          hintTimer = 3000;
          break;
        case 13:
          tutorialTower = lastTower;
          break;
        default:
          break;
      }
    }
    else if (tutorialMode == 1)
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
            hintTimer = 2500;
            break;
          }
          if (tutorialStep == 3)
          {
            towers[tutorialTower].progress = 0;
            tutorialStep = 0;
            towers[tutorialTower].setState(1);
          }
          break;
        case 5:
          tutorialStep++;
          if (tutorialStep == 1)
          {
            // XOR pairs the towers 0 with 1, 2 with 3, and 4 with 5.
            towers[tutorialTower ^ 1].progress = 0;
            towers[tutorialTower ^ 1].setState(1);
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
          hintTimer = 3000;
          break;
        case 13:
          if (tutorialStep >= 1)
          {
            messageText = messages[messageIndex];
            messageIndex++;
          }
          if (tutorialStep == 2)
          {
            // Keeps the repeat-refresh window of placeOnTower open indefinitely.
            placeTimer = Integer.MAX_VALUE;
          }
          break;
        default:
          break;
      }
    }
    else
    {
      hintTimer = 3000;
    }
    lastTutorialEvent = event;
    showMessage();
  }

  private static void showMessage()
  {
    // The last message is shown again even when this event set no new text.
    if (messageText != null)
    {
      messageVisible = true;
      messagePending = true;
      layoutText(messageText, instance, null, null);
      placeText(screenWidth >> 1, positions[11][1], 0, 0, 432);
    }
  }

  public static void linkNeighbours(int slot)
  {
    // Neighbours link only within a row. Slot 11's left neighbour, slot 10, is in row 1, so it
    // stays unlinked.
    int row = rowOf(slot);
    int left = towerIndex(slot - 1);
    int leftRow = rowOf(slot - 1);
    if (left != -1 && leftRow == row)
    {
      towers[left].linked = true;
    }
    int right = towerIndex(slot + 1);
    int rightRow = rowOf(slot + 1);
    if (right != -1 && rightRow == row)
    {
      towers[right].linked = true;
    }
  }

  /** Maps a grid slot (8..13) to its tower index, or -1 for any other slot. */
  public static int towerIndex(int slot)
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
      if (positions[slot][0] > zoneBounds[0] && positions[slot][0] < zoneBounds[1])
      {
        found = 0;
      }
      else
      {
        if (positions[slot][0] >= zoneBounds[2])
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
      if (positions[slot][0] < zoneBounds[0])
      {
        found = 0;
      }
      else
      {
        if (positions[slot][0] >= zoneBounds[1])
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

  public static int selectedUnitValue()
  {
    // Requires a valid selection; selectedIndex -1 fails.
    return ((BattleUnit) boatList.elementAt(selectedIndex)).value;
  }

  private static void buildUpgradeChoices()
  {
    for (int i = 0; i < 5; i++)
    {
      upgradeAvailable[i] = false;
    }
    int count = 0;
    int missing = 0;
    int tower;
    // The stage lists up to five towers in entries 7..11, ended by -1. The first tower with value
    // -1 reserves choice 5 up front.
    for (int i = 0; i < 5 && (tower = stageTable[stage][difficulty][7 + i]) != -1; i++)
    {
      if (towers[tower].value == -1)
      {
        upgradeChoices[0] = 5;
        count = 1;
        missing = stageTable[stage][difficulty][6] - (i + 1);
        break;
      }
    }
    int options = 0;
    int remaining = 0;
    if (cooldownLevel < maxCooldownLevel)
    {
      upgradeAvailable[0] = true;
      options++;
      // remaining counts individual level steps still available across all five upgrades.
      remaining = 0 + (maxCooldownLevel - cooldownLevel);
    }
    if (slotLevel < maxSlotLevel)
    {
      upgradeAvailable[1] = true;
      options++;
      remaining += maxSlotLevel - slotLevel;
    }
    if (extraLevel < maxExtraLevel)
    {
      upgradeAvailable[2] = true;
      options++;
      remaining += maxExtraLevel - extraLevel;
    }
    if (boostLevel < maxBoostLevel)
    {
      upgradeAvailable[3] = true;
      options++;
      remaining += maxBoostLevel - boostLevel;
    }
    if (powerupLevel < maxPowerupLevel)
    {
      upgradeAvailable[4] = true;
      options++;
      remaining += maxPowerupLevel - powerupLevel;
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
      lastUpgrade = true;
      if (bonusRounds > 1)
      {
        bonusRounds = 1;
      }
    }
    // Unfilled places are padded with 6.
    for (; count < upgradeChoices.length; count++)
    {
      upgradeChoices[count] = 6;
    }
  }
}
