import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen{

		private short[] frameWidths;
		private byte[] advanceWidths;
		private byte[] bufferC;
		private byte[] bufferD;

		public static String headerText;
		public static String subtitleText;
		public static String promptText;
		public static String infoText;
		public static String noticeText;
		public static String footerText;

		public static int currentAction;

		public static int menuIndex = 0;
		private static Sprite[] progressBars;
		public static char[] charTable;
		public static char[] digitChars;
		public static int anchorX;
		public static boolean active;
		private static int[] layoutResult = new int[2];
		public static Sprite borderFrame;
		public static Sprite downArrow;
		public static Sprite hudSprite;
		public static short[][] animFrameX;
		private static Stack actionStack;
		public static String statusText;
		public static String failText;
		public static String celebrateHint;
		public static String keyText;
		public static String listText;
		public static String msgBody;
		public static int[] commandTimers;
		public static int[] commandIndices;
		public static int scrollStep;
		public static int currentSlot;
		public static boolean moving;
		public static char separatorChar = 42;
		public static SpriteRenderer boardView;
		public static int[] scoreSteps;
		public static final int[] effectTable = new int[]{0, 0, 10000, 3, 5000, 3, 5000, 5};
		public static final int[] speedFactors = new int[]{100, 111, 133, 167};
		public static final int[] levelParams = new int[]{0, 0, 0, 7000, 8000, 2, 7000, 5500, 3, 7000, 4000, 3, 7000, 4000, 4, 8000, 8000, 3};
		public static int[][][] startingBoards;
		public static int[][][] boardLayouts;
		public static int messageTimer;
		public static int messageMode;
		public static String resultText;
		public static int modeStep;
		public static int lastSlot;
		public static int messageId;
		public static boolean bonusArmed;
		public static int[][] animTable2;
		public static int livesLeft;
		public static int lastPage;
		public static int cellWidth;
		public static int barLength;
		public static int timerTicks;
		public static int indexC;
		public static int comboCount;
		public static int indexE;
		public static int speedLevel;
		public static int bonusLevel;
		public static int nextGoldGoal;
		public static int endRows;
		public static int exitCode;
		public static boolean endlessMode = false;
		public static int dropCounter;
		public static boolean showTopBar;
		public static int gold;
		public static int currentGroup;
		public static Unit[] actors;
		public static int pieceCount;
		private static BattleUnit[] effectSlots;
		public static Vector actors2;
		private static int[] pieceLengths;
		private static int spawnIndex;
		private static int nextPiece;
		private static int cooldownTicks;
		public static int selectedIndex;
		public static boolean hasSelection;
		public static int[] cooldowns;
		public static int[] actionIndices;
		public static Vector eventQueue;
		public static int freezeTicks;
		public static int ammoCount;
		public static int lives;
		public static int pressCount;
		public static int actionTimer;
		public static int levelStep;
		public static int activeCounters;
		public static int cooldown;
		public static int difficulty;
		private static int bonusTimer;
		public static byte[] moveCodes;
		private static int heldKey;
		private static int heldTicks;
		private static int[] cellTimers;
		private static int[] rowSlots;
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
		public static Sprite digitFrames;
		public static int bottomY;
		private static int gapBottom;
		private static int buttonWidth;
		public static GameScreen instance;
		private static Graphics graphics;
		private static String[] messages;
		public static int screenWidth;
		public static boolean bonusRound;

		private static void runEvent(int index){
				switch(moveCodes[index]){
					case 0:
						bonusLevel++;
					break;
					case 1:
						speedLevel++;
						// speedFactors is a percentage with only four entries, so speedLevel must
						// stay within 0 to 3. With screenWidth 240 and speedLevel 2, this gives
						// 240 / 12 * 133 / 100 = 26.
						scrollStep = screenWidth / 12 * speedFactors[speedLevel] / 100;
					break;
					case 2:
						indexC++;
					break;
					case 3: {
						// levelParams holds six triples (18 / 3), so this bound is 4 and this
						// event raises indexE to at most 4.
						if(indexE < levelParams.length / 3 - 2){
							indexE++;
							actionTimer = 4 / levelParams[indexE * 3 + 1];
						}
						break;
					}
					case 4: {
						// effectTable holds four pairs (8 / 2), so comboCount stops at 3.
						if(comboCount < effectTable.length / 2 - 1){
							comboCount++;
						}
						break;
					}
					case 5: {
						int free = -1;

						// Entries 7 to 11 of the layout name the unit for each of five slots. The
						// first slot whose unit is idle (unitId -1) is taken.
						for(int slot = 0; slot < 5; ++slot){

							int unitIdx;
							if((unitIdx = boardLayouts[currentGroup][difficulty][7 + slot]) != -1 && actors[unitIdx].unitId == -1){
								free = slot;
								break;
							}
						}

						if(free != -1){
							// Entries 12 to 16 give the effect count for the matching slot.
							int[] effects = new int[boardLayouts[currentGroup][difficulty][12 + free]];
							int[] effVals = new int[effects.length];

							for(int current2 = 0; current2 < 6; current2++){
								if(current2 < effects.length){
									effects[current2] = 0;
									effVals[current2] = 0;
								}
							}

							int unitIdx = boardLayouts[currentGroup][difficulty][7 + free];
							actors[unitIdx].setup(unitIdx + 8, effects, effVals);
							++activeCounters;
						}
					}

					break;
				}

				// Every event, whatever its code, uses up one bonusTimer tick and sets exitCode to
				// 1.
				--bonusTimer;
				exitCode = 1;
			}

		public static void tickCooldown(){
			cooldown = Math.max(0, cooldown - 1);
		}

		private static void setEffect(int slot, int type, int level, int value, int[] params){
			// Slots 35 and above are ignored. An existing unit is reset in place rather than
			// replaced.
			if(slot < 35){
				if(effectSlots[slot] == null){
					effectSlots[slot] = new BattleUnit(type, level, value, params);
				}else{
					effectSlots[slot].setup(type, level, value, params);
				}

				effectSlots[slot].setAnimationFrame((byte)0);
			}

		}

		private static boolean isHeld(int key){
			// A press counts as a repeat only for the same key within 1000 ticks of the previous
			// one.
			return heldKey == key && heldTicks <= 1000;
		}

		// Reads one pressed key flag per call and turns it into a board action.
		private static void handleInput(int delta){
			heldTicks += delta;
			boolean single = false;
			boolean trigger = true;
			int key = -1;

			int action = -1;

			// Flags are tested in this fixed priority order, and only the first one set is taken
			// per call.
			if(takeKeyFlag(1048576)){
				if(indexE != 0 && !moving){
					action = 14;
				}
			}else if(takeKeyFlag(524288)){
				action = 0;
			}else if(takeKeyFlag(262144)){
				action = 5;
			}else if(takeKeyFlag(131072)){
				// A second press of this key inside the hold window picks action 6 instead of 7.
				single = isHeld(131072);
				action = single ? 6 : 7;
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
				// The cap keeps the selection within the first five entries. With actors2 empty
				// the cap is -1, so selectedIndex becomes -1.
				selectedIndex = Math.min(selectedIndex + 1, Math.min(actors2.size() - 1, 4));
			}else if(takeKeyFlag(16)){
				if(endlessMode && bonusTimer > 0){
					setMode(4);
				}else if(messageTimer <= 0){
					if(actors2.size() > 0){
						hasSelection = !hasSelection;
					}

					if(hasSelection && messageTimer != 0){
						showMessage(1);
					}
				}
			}else if(takeKeyFlag(512)){
				if(ammoCount != -1){
					action = 15;
				}

				key = 512;
				if(bonusRound){
					single = isHeld(512);
					if(single){
						// In a bonus round, a double press tops gold up to exactly nextGoldGoal.
						addGold(nextGoldGoal - gold);
					}
				}
			}else if(takeKeyFlag(1024)){
				if(lives != -1){
					action = 16;
				}

				key = 1024;
				if(bonusRound){
					single = isHeld(1024);
					if(single && !endlessMode){
						// A double press fills gold to endRows and ends the level, but not in
						// endless mode.
						addGold(endRows - gold);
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
				if(!single){
					single = isHeld(key);
				}

				// Any key press restarts the 10000-tick empty-queue countdown in updateWorld.
				dropCounter = 0;
				// Past 1500 pending ticks, every press counts as a repeat. Only an action aimed at
				// the pending piece survives.
				if(cooldownTicks > 1500){
					single = true;
					if(towerSlot(action) != nextPiece){
						action = -1;
					}
				}
			}

			// A fresh, non-repeat press releases the pending piece at once instead of waiting for
			// cooldownTicks to run out.
			if(!single && trigger && cooldownTicks > 0){
				cooldownTicks = 0;
				actors[nextPiece].attackSlots();
				nextPiece = -1;
			}

			// Actions are dropped while a message is timing, but the held-key bookkeeping below
			// still runs.
			if(messageTimer > 0){
				action = -1;
			}

			// In this step only one key is accepted: 65536 when lastSlot is 0, and 32768 when
			// lastSlot is 1.
			if(messageMode == 1 && messageId == 1 && modeStep == 0 && (lastSlot == 0 && key != 65536 || lastSlot == 1 && key != 32768)){
				action = -1;
			}

			if(messageTimer != 0 && key == 131072 && findEffectIndex(3) != -1){
				action = -1;
			}

			int unit_2;
			if(action != -1){
				unit_2 = towerSlot(action);
				if(unit_2 != -1){
					if(actors[unit_2].unitId != -1){
						if(!hasSelection && cooldownTicks <= 0){
							if(messageMode == 1 && modeStep == 1){
								if(messageId == 7 && action == commandIndices[0] || messageId == 10 && actors[unit_2].state != 6){
									unit_2 = -1;
								}
							}

							if(unit_2 != -1){
								queueAction(action);
							}
						}else{
							tryDeploy(unit_2, single);
						}
					}
				}else if(!hasSelection){
					queueAction(action);
				}
			}

			if(single){
				heldTicks = 0;
				// Only key 131072 is forgotten after a repeat. Other keys stay held, so a third
				// quick press is again a repeat.
				if(heldKey == 131072){
					unit_2 = -1;
					heldKey = unit_2;
				}
			}else if(key != -1){
				if(heldKey != key || heldTicks > 1000){
					heldTicks = 0;
				}

				unit_2 = key;
				heldKey = unit_2;
			}else if(trigger){
				heldTicks = 0;
				unit_2 = -1;
				heldKey = unit_2;
			}

			// The world is not advanced while exitCode is 3.
			if(exitCode != 3){
				updateWorld(delta);
			}
		}

		private static void updateWorld(int delta){
			boolean allDead;
			boolean queueEmpty;

			if(endlessMode){
				if(cooldown == 0){
					finishLevel();
					return;
				}
			}else if(exitCode == 5){
				// Any unit with a monster cancels both end conditions. A non-zero unit state
				// cancels only allDead.
				allDead = commandTimers[0] == 0 && commandTimers[1] == 0 && actors2.size() == 0;
				queueEmpty = actors2.size() == 0;
				if(allDead || queueEmpty){

					for(int unitIdx = 0; unitIdx < 6; unitIdx++){
						if(actors[unitIdx].monster != null){
							allDead = false;
							queueEmpty = false;
							break;
						}

						if(actors[unitIdx].state != 0){
							allDead = false;
						}
					}
				}

				if(queueEmpty){
					dropCounter += delta;
				}

				// The level ends when everything is idle, or when actors2 has stayed empty for
				// 10000 ticks. Either way, only with no message pending.
				if(allDead && messageTimer == 0 || queueEmpty && dropCounter >= 10000 && messageTimer == 0){
					finishLevel();
					return;
				}
			}

			int slot;
			if(messageTimer > 0){
				messageTimer -= delta;
				if(messageTimer <= 0){
					// When a message expires, it advances messageMode. A messageTimer of -1 parks
					// the message: it no longer counts down, yet it is still non-zero.
					if(messageMode == 0){
						messageMode = 1;

						for(int i = 0; i < 2; ++i){
							rowSlots[i] = 1 + i;
							// Mode 1 starts with two effect units, placed in slots 0 and 1 and
							// added to actors2.
							setEffect(i, 0, i + 1, i + 1, rowSlots);
							effectSlots[i].enterState(1);
							actors2.addElement(effectSlots[i]);
						}

						selectedIndex = 0;
						showMessage(0);
						messageTimer = -1;
					}else if(messageMode == 1){
						if(modeStep != 1){
							messageMode = 2;
							showMessage(0);
						}else{
							showMessage(2);
							messageTimer = -1;
						}
					}else{
						messageTimer = 0;
					}
				}
			}

			updateMovement(delta);
			if(!bonusArmed){
				for(slot = 0; slot < animTable2.length; ++slot){
					updateSlot(delta, slot);
				}
			}else{
				// While bonusArmed is set, only the slot opposite lastSlot updates (lastSlot 0
				// updates slot 1).
				actors[lastSlot ^ 1].statusEffect.transform(delta);
				if(actors[lastSlot ^ 1].monster == null){
					actors[lastSlot ^ 1].update(delta);
				}
			}

			showTopBar = false;

			for(slot = 0; slot < 6; ++slot){
				if(cooldowns[slot] > 0){
					// An expiring cooldown posts the unit's id to eventQueue. While bonusArmed is
					// set, cooldowns do not count down, but they still show the top bar.
					if(delta >= cooldowns[slot]){
						cooldowns[slot] = 0;
						eventQueue.addElement(new Integer(actors[slot].unitId));
					}else{
						showTopBar = true;
						if(!bonusArmed){
							cooldowns[slot] -= delta;
						}
					}
				}

				actors[slot].finishMove();
			}

			if(showTopBar){
				pauseIcon.transform(delta);
			}

			for(slot = 0; slot < cellTimers.length; ++slot){
				if(cellTimers[slot] > 0){
					int[] arr;
					int idx;
					int val;
					// Expired cell timers are set to -1, not 0, so they can be told apart from
					// idle ones. The loop skips both.
					if(delta >= cellTimers[slot]){
						arr = cellTimers;
						idx = slot;
						val = -1;
					}else{
						arr = cellTimers;
						idx = slot;
						val = arr[idx] - delta;
					}

					arr[idx] = val;
				}
			}

			// Endless mode spawns every startingBoards[difficulty][timerTicks][1] ticks. Otherwise
			// each piece waits out its own length, and mode 5 follows the last piece.
			if(endlessMode){
				if(levelStep <= 0){
					levelStep = startingBoards[difficulty][timerTicks][1];
					spawnUnit();
				}else{
					levelStep -= delta;
				}
			}else if(spawnIndex < pieceCount){
				pieceLengths[spawnIndex] -= delta;
				if(pieceLengths[spawnIndex] <= 0){
					spawnUnit();
				}
			}else if(messageTimer == 0 && actors2.size() <= 5){
				setMode(5);
			}

			if(cooldownTicks > 0){
				if(delta >= cooldownTicks){
					cooldownTicks = 0;
					actors[nextPiece].attackSlots();
					nextPiece = -1;
				}else{
					cooldownTicks -= delta;
				}
			}

			// Frame step used for the unit animation counters; never zero.
			int step = delta;
			if(delta == 0){
				step = 1;
			}

			// At most the first five units in actors2 are processed.
			for(int index = 0; index < actors2.size() && index < 5; index++){
				BattleUnit battleUnit = (BattleUnit)actors2.elementAt(index);
				// animFrame 0 means inactive. Landing exactly on 0 is turned into -1 so that the
				// damage check below still fires.
				if(battleUnit.animFrame != 0){
					battleUnit.animFrame = battleUnit.animFrame - step;
					if(battleUnit.animFrame == 0){
						battleUnit.animFrame = -1;
					}
				}

				if(battleUnit.animFrame < 0){
					battleUnit.takeDamage(1);
					// After each tick of damage, the countdown restarts from the unit's stat 8.
					battleUnit.animFrame = battleUnit.getStat(8);
					battleUnit.playEffect(13, 0, false, 0, 0);
				}

				if(battleUnit.health <= 0){
					removeUnit(index);
				}

				battleUnit.update(delta);
			}
		}

		private static void updateSlot(int dt, int slot){

			int slotGroup = toSlotGroup(slot);

			switch(slotGroup){
				case 0:
					return;
				case 1: {
					int actionIndex;
					// A zero action index means the board is empty. It takes the oldest queued
					// event unless this slot is the current one. boards[slot - 1] requires slot 1
					// to 4.
					if((actionIndex = actionIndices[slot - 1]) == 0){
						if(currentSlot != slot && eventQueue.size() > 0){
							actionIndices[slot - 1] = ((Integer)eventQueue.firstElement()).intValue();
							int eventId = actionIndices[slot - 1];
							eventQueue.removeElementAt(0);
							boards[slot - 1].setSprite(8, 0, false, 0, 16);
							if(actors[towerSlot(eventId)].monster.team != 0){
								showMessage(6);
								return;
							}
						}

						break;
					}

					boards[slot - 1].transform(dt);
					return;
				}
				case 5:
					return;
				case 6:
					freezeTicks = tickFreeze(freezeTicks, dt);
					return;
				case 7:
					return;
				case 8: {
					int slotIdx;

					if ((slotIdx = towerSlot(slot)) != -1 && actors[slotIdx].unitId != -1) {
						actors[slotIdx].update(dt);
						return;
					}
					break;
				}
				// This is a two-phase cycle driven by the indexE triple: wait for entry 1 ticks,
				// then press for entry 0 ticks and hit with entry 2. For indexE 1: press 7000,
				// wait 8000, hit 2.
				case 14:
					if(moving && pressCount == 0){
						actionTimer -= dt;
						if(actionTimer <= 0){
							actionTimer = 0;
							pressCount = levelParams[indexE * 3 + 0];
							checkQueueHit(levelParams[indexE * 3 + 2]);
						}
					}

					if(pressCount != 0){
						pressCount -= dt;
						if(pressCount <= 0){
							pressCount = 0;
							actionTimer = levelParams[indexE * 3 + 1];
						}
					}
					break;
				default:
					break;
			}

		}

		private static void setMode(int mode){
			exitCode = mode;
		}

		private static void loadAssets(){

			sleep(100L);
			logoSprite = loadFrameById(1645740386);
			buttonSprite = loadFrameById(1645609767);
			sliderSprite = loadFrameById(1645609768);
			cursorSprite = loadFrameById(1645609770);
			labelSpriteLeft = loadFrameById(1645609771);
			labelSpriteRight = loadFrameById(1645609772);
			// For screenWidth 240 and a 20-wide cursor, centerX is 240 - 2 - 10 = 228.
			centerX = screenWidth - 2 - (cursorSprite.width >> 1);
			sleep(100L);
			fontSprites = new Sprite[12];
			int maxCharWidth = 0;

			for(int fontIdx = 0; fontIdx < 12; ++fontIdx){
				fontSprites[fontIdx] = loadFrameById(1645543750 + fontIdx);
				maxCharWidth = Math.max(maxCharWidth, fontSprites[fontIdx].width);
			}

			// One cell holds eight of the widest font glyphs.
			cellWidth = 8 * maxCharWidth;
			barLength = fontSprites[0].height;
			digitFrames = loadFrameById(1645740390);
			gapBottom = digitFrames.height >> 1;
			buttonWidth = digitFrames.width >> 1;
			pipSprite = loadFrameById(1645609773);
			// The bar is tall enough for both a glyph and a pip, plus 4.
			barLength = Math.max(pipSprite.height, barLength);
			// One button is loaded per score step after the first.
			buttonRow = loadSpriteArray(1645937014, scoreSteps.length - 1);
			hintSprite = loadFrameById(1645937013);
			barLength += 4;
			barLength += 0;
			BattleUnit.counterImages = loadSpriteArray(1645609774, 4);
			digitSprites = loadSpriteArray(1645740382, 4);
			Unit.attackFrames = loadSpriteArray(1645740376, 5);
			Unit.shadowSprite = loadFrameById(1645740381);
			Unit.timerSprite = loadFrameById(1645740391);
			instance = new GameScreen(1646003004, 1662780219);
			Unit.badgeFrames = loadSpriteArray(1645740387, 3);
			// Badge cells are 2 larger than the first badge frame in each direction.
			Unit.badgeWidth = Unit.badgeFrames[0].width + 2;
			Unit.badgeHeight = Unit.badgeFrames[0].height + 2;
			sleep(100L);
			messages = loadStrings(570360188, 28);
			loadStrings(570360216, 8);
		}

		public static void initGame3(){

			sleep(100L);
			loadChunk(2, 0);
			// menuIndex rises by 10, then by 50 / (phaseFrames.length - 1) per phase, and is
			// finally forced to 100. With 11 phase frames, that is 5 per phase.
			menuIndex += 10;
			healthBar = new SpriteRenderer();
			manaBar = new SpriteRenderer();
			cursorSprite2 = new SpriteRenderer();
			upgradeButton = new SpriteRenderer();
			scoreBar = new SpriteRenderer();
			helpButton = new SpriteRenderer();
			bonusBar = new SpriteRenderer();
			boards = new SpriteRenderer[4];
			healthBar.setBankSlot(2, 0);
			manaBar.setBankSlot(2, 0);
			cursorSprite2.setBankSlot(2, 0);
			upgradeButton.setBankSlot(2, 0);
			scoreBar.setBankSlot(2, 0);
			helpButton.setBankSlot(2, 0);
			bonusBar.setBankSlot(2, 0);
			healthBar.setSprite(5, 0, false, 0, 16);
			manaBar.setSprite(0, 0, false, 0, 16);
			cursorSprite2.setSprite(2, 0, false, 0, 0);
			upgradeButton.setSprite(3, 0, false, 0, 16);
			scoreBar.setSprite(6, 0, false, 0, 16);
			bonusBar.setSprite(7, 0, false, 0, 16);

			for(int boardIdx = 0; boardIdx < 4; ++boardIdx){
				boards[boardIdx] = new SpriteRenderer();
				boards[boardIdx].setBankSlot(2, 0);
			}

			scoreBar.resetBounds();
			Unit.enrageIcon = new SpriteRenderer();
			Unit.enrageIcon.setBankSlot(2, 0);
			Unit.enrageIcon.setSprite(4, 0, false, 0, 0);
			Unit.attackEffect = new SpriteRenderer();
			Unit.attackEffect.setBankSlot(2, 0);
			Unit.attackEffect.setSprite(7, 0, false, 0, 0);
			Unit.defendEffect = new SpriteRenderer();
			Unit.defendEffect.setBankSlot(2, 0);
			Unit.defendEffect.setSprite(17, 0, false, 0, 0);
			Unit.spellEffect = new SpriteRenderer();
			Unit.spellEffect.setBankSlot(2, 0);
			Unit.spellEffect.setSprite(10, 0, false, 0, 0);

			int frameIntervalScaled;
			for(int step = 0; step < BattleUnit.phaseOffsets.length; ++step){
				frameIntervalScaled = 50 / (BattleUnit.phaseFrames.length - 1);
				menuIndex += frameIntervalScaled;
				// Phases after 8 load from their own chunk; earlier ones share chunk 7. Each phase
				// loads four consecutive variants starting at its offset.
				int chunkId = step > 8 ? BattleUnit.phaseFrames[step] : 7;

				for(int variant = 0; variant < 4; ++variant){
					loadChunk(chunkId, BattleUnit.phaseOffsets[step] + variant);
				}
			}

			panel = loadFrameById(571736383);
			iconSprite2 = loadFrameById(571670836);
			pauseIcon = new SpriteRenderer();
			menuIndex = 100;
			loadChunk(1, 0);
			Unit.spriteFrames = new Sprite[5];
			Unit.spriteFrames[0] = loadFrameById(571933010);
			byte[] frameBytes = loadBytes(571933010);

			// Frame 0 is the base image. Frames 1 to 4 are the base bytes with one of four patches
			// applied.
			for(frameIntervalScaled = 0; frameIntervalScaled < 4; ++frameIntervalScaled){
				byte[] patchBytes = loadBytes(605487443 + frameIntervalScaled);
				Unit.spriteFrames[frameIntervalScaled + 1] = loadFrameWithPatch(frameBytes, patchBytes);
			}

		}

		private static void loadLevel(int level){

			// Every level asset id is the level 0 id plus the level number.
			tileSprite = loadFrameById(571670842 + level);
			gridSprite = loadFrameById(571736385 + level);
			backdropSprite = loadFrameById(571670837 + level);
			bottomY = backdropSprite.height;
			helpButton.setSprite(12 + level, 0, false, 0, 16);
			loadChunk(3, 0 + level);
			pauseIcon.setBankSlot(3, 0 + level);
			pauseIcon.setSprite(0, 0, true, 0, 0);
			// The pause icon is centred horizontally and sits one panel height above the backdrop
			// bottom.
			pauseIcon.offsetX = (screenWidth >> 1) + 0;
			pauseIcon.offsetY = bottomY - panel.height;
			// graphics must already be set before a level loads.
			drawTopBar(graphics);
		}

}
