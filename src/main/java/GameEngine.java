import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine {

	public static short[] objectHeights;
	private int[] heightTable;
	private byte[] bufferA;
	private short[] frameWidths;
	private byte[] advanceWidths;
	public static String helpText2;
	public static String hintText;
	public static String[] actionTexts;
	public static char[][] charRows;
	public static byte[] byteBuffer;
	public static short[][] animFrameX;
	public static short[][] animFrameY;
	public static byte[][] byteTables;
	public static char[] digitChars;
	public static String countryCode;
	public static String statusText;
	public static String failText;
	public static String fifthOption;
	public static String fontName;
	public static String endTitle;
	public static String footerText3;
	private static String[] helpTexts;
	public static String helpText;
	public static String infoText;
	private static boolean[] timerActive = new boolean[5];
	private static int[] timerRemaining = new int[5];
	private static int[] timerRepeat = new int[5];
	private static boolean initialized;
	private static boolean started = false;
	private static GameEngine instance;
	private static Stack stateStack;
	private static Integer[] boxedInts;
	public static byte gameState;
	public static int currentScreen;
	public static int endRows;
	private static char[][][] cellLabels;
	public static int screenWidth;
	public static int screenHeight;
	private static int[] keyState;
	public static Unit[] actors;
	private static BattleUnit[] effectSlots;
	public static Vector objectList;
	public static SpriteRenderer boardView;
	public static int moveProgress;
	public static int scrollStep;
	public static int playerMode;
	public static int lastTarget;
	public static int[][] animTable2;
	public static int[] extraPositions;
	public static int comboCount;
	public static int actionTimer;
	public static int actionHead;
	public static int actionTail;
	public static int[] actionQueue;
	public static int[] moveQueue;
	public static int[] altMoveQueue;
	public static int currentSlot;
	public static boolean blocked;
	public static boolean moving;
	public static boolean effectFlagL;
	public static boolean bonusLocked;
	public static int scrollX;
	public static int scrollY;
	private static int actionDelay;
	public static int moveHead;
	public static int moveTail;
	public static int alarmCount;
	public static int[] queueActions;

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

	public static final Object[] constants = new Object[] {null, null, new Integer(570360371)};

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

	public static int[] scores;
	public static boolean[] keyPressed;
	public static int bonusCount3;
	public static int[] levelScores;

	private static void initScores() {
		scores = new int[50];
		keyPressed = new boolean[50];
		levelScores = new int[15];
	}

	/**
	 * Field order must match writeScores exactly: 4 + 50 * (4 + 1) + 15 * 4 = 314 bytes.
	 * initScores must have run first.
	 */
	private static void readScores(DataInputStream in) throws IOException {
		bonusCount3 = in.readInt();
		for (int i = 0; i < 50; i++) {
			scores[i] = in.readInt();
			keyPressed[i] = in.readBoolean();
		}
		for (int i = 0; i < 15; i++) {
			levelScores[i] = in.readInt();
		}
	}

	private static void writeScores(DataOutputStream out) throws IOException {
		out.writeInt(bonusCount3);
		for (int i = 0; i < 50; i++) {
			out.writeInt(scores[i]);
			out.writeBoolean(keyPressed[i]);
		}
		for (int i = 0; i < 15; i++) {
			out.writeInt(levelScores[i]);
		}
	}

	private static void resetScores() {
		bonusCount3 = 0;
		for (int i = 0; i < 50; i++) {
			scores[i] = 0;
			keyPressed[i] = false;
		}
		for (int i = 0; i < 15; i++) {
			levelScores[i] = 0;
		}
	}

	private static void updateScore(int type, int index, int score) {
		if (type == 1) {
			levelScores[index] = Math.max(score, levelScores[index]);
		} else {
			// The highest score index used plus one, capped at 49.
			bonusCount3 = Math.max(index + 1, bonusCount3);
			bonusCount3 = Math.min(bonusCount3, 49);
			scores[index] = Math.max(score, scores[index]);
			keyPressed[index] = scores[index] >= endRows;
		}
	}

	private static int[] computeTotals() {
		int[] totals = new int[4];
		for (int i = 0; i < 50; i++) {
			totals[0] += scores[i];
		}
		for (int col = 0; col < 3; col++) {
			for (int row = 0; row < 5; row++) {
				// levelScores is read as 5 rows of 3; column c takes the best of indices c, c + 3,
				// ..., c + 12. Totals start at 0, so negative scores never show.
				totals[col + 1] = Math.max(levelScores[(row * 3) + col], totals[col + 1]);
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
		return new StringBuffer().append(String.valueOf("diner2.1p")).append("_").append(String.valueOf(fileIndex)).toString();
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

	private static int[] scratchInts = new int[2];
	public static Random random = new Random(System.currentTimeMillis());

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
		if (getType(srcId) == 100663296) {
			int idx = getIndex(srcId);
			return loadFramePair(readIntAt("\0\0", idx), readIntAt("\0\0", idx + 1));
		} else {
			return loadFrame(loadBytes(srcId));
		}
	}

	private static Sprite loadFramePair(int srcId1, int srcId2) {
		return loadFrameWithPatch(loadBytes(srcId1), loadBytes(srcId2));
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

	public static int[] commandTimers;
	public static int[] commandIndices;

	public static void initGame2() {
		commandTimers = new int[2];
		commandIndices = new int[2];
		// Ring buffers for moves and actions; each can hold one fewer entry than its length.
		queueActions = new int[50];
		actionQueue = new int[20];
		moveQueue = new int[2];
		altMoveQueue = new int[3];
		loadChunk(0, 0);
		boardView = new SpriteRenderer();
		boardView.setBankSlot(0, 0);
	}

	private static void resetMap() {
		boardView.setSprite(3, 0, true, 0, 16);
		boardView.offsetX = screenWidth >> 1;
		boardView.offsetY = screenHeight >> 1;
		playerMode = 2;
		commandTimers[0] = 0;
		commandTimers[1] = 0;
		refreshMoves();
	}

	private static void resetStage() {
		scrollX = animTable2[0][0];
		scrollY = animTable2[0][1];
		boardView.offsetX = scrollX;
		boardView.offsetY = scrollY;
		boardView.setSprite(0, 0, true, 0, 16);
		moveProgress = 0;
		playerMode = 0;
		lastTarget = 0;
		moveHead = 0;
		moveTail = 0;
		actionTail = 0;
		actionHead = 0;
		currentSlot = 0;
		moving = false;
		commandTimers[0] = 0;
		commandTimers[1] = 0;
		refreshMoves();
	}

	/**
	 * Only two effect slots exist; a slot with type 0 is free. Types 1 and 4 also set flags that
	 * removeEffect clears.
	 */
	public static boolean addEffect(byte effectNum, int index) {
		boolean ok = false;
		int empty = findEffectIndex(0);
		if (empty != -1) {
			switch (effectNum) {
			case 1:
				effectFlagL = true;
				break;
			case 4:
				bonusLocked = true;
				break;
			}
			commandTimers[empty] = effectNum;
			commandIndices[empty] = index;
			refreshMoves();
			ok = true;
		}
		return ok;
	}

	public static void removeEffect(int slot) {
		switch (commandTimers[slot]) {
		case 1:
			effectFlagL = false;
			break;
		case 4:
			bonusLocked = false;
			break;
		}
		commandTimers[slot] = 0;
		commandIndices[slot] = -1;
		refreshMoves();
	}

	private static int findEffectIndex(int type) {
		int idx = -1;
		for (int i = 0; i < 2; i++) {
			if (commandTimers[i] == type) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	public static int findEffectSlot(int timerType, int index) {
		int slot = -1;
		for (int i = 0; i < 2; i++) {
			if (commandTimers[i] == timerType && commandIndices[i] == index) {
				slot = i;
				break;
			}
		}
		return slot;
	}

	public static boolean removeEffectByType(int timerType, int index) {
		int slot = findEffectSlot(timerType, index);
		if (slot != -1) {
			removeEffect(slot);
		}
		return slot != -1;
	}

	private static void updateMovement(int delta) {
		int oldPlayerMode = playerMode;
		if (moveHead != moveTail) {
			// Pixels to travel this frame. Example: scrollStep 120 and delta 50 give 60. Integer
			// division means a very small delta can give 0.
			int remaining = (scrollStep * delta) / 100;
			// One frame can pass several waypoints while distance is left over.
			do {
				int slot = queueActions[moveHead];
				if (slot == -2) {
					playerMode = 0;
					moveProgress = 0;
					activateAll();
					popQueue();
					dequeueAction();
				} else if (slot == -1) {
					playerMode = 0;
					moveProgress = 0;
					boolean effectDone = false;
					for (int i = 0; i < animTable2.length; i++) {
						if (i == currentSlot) {
							// When the effect fails, both queues are flushed by moving heads onto
							// tails; the -1 marker goes with them.
							if (!applyEffect(i)) {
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
					if (slot >= animTable2.length) {
						destX = extraPositions[slot - animTable2.length] - scrollX;
						destY = 0;
					} else {
						destX = animTable2[slot][0] - scrollX;
						destY = animTable2[slot][1] - scrollY;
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
						scrollX = scrollX + destX;
						scrollY = scrollY + destY;
						currentSlot = queueActions[moveHead];
						remaining -= Math.abs(destX) + Math.abs(destY);
						// Only pop once the X position is reached as well
						if (slot >= animTable2.length || animTable2[slot][0] - scrollX == 0) {
							popQueue();
						}
					} else {
						// Partial move
						if (destX < 0) {
							scrollX = scrollX - remaining;
						} else if (destX > 0) {
							scrollX = scrollX + remaining;
						}
						if (destY < 0) {
							scrollY = scrollY - remaining;
						} else if (destY > 0) {
							scrollY = scrollY + remaining;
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

	private static void queueAction(int direction) {
		int newTail = actionTail + 1;
		if (newTail >= actionQueue.length) {
			newTail = 0;
		}
		// One slot is always left empty, so the ring holds at most length - 1 actions; when it is
		// full the request is dropped.
		if (newTail != actionHead) {
			// A pending delay is turned into its -2 action first, except for directions 7 and 6.
			if (actionDelay != 0 && direction != 7 && direction != 6) {
				actionQueue[actionTail] = -2;
				actionTail = newTail;
				newTail = actionTail + 1;
				if (newTail >= actionQueue.length) {
					newTail = 0;
				}
			}
			actionDelay = 0;
			if (newTail != actionHead) {
				int val = -2;
				int pos = towerSlot(direction);
				switch (direction) {
				case 5:
					if (alarmCount > 0) {
						val = 5;
					}
					break;
				case 6:
					if (comboCount > 0) {
						val = 6;
					}
					break;
				case 14:
					val = 14;
					break;
				case 15:
					val = 15;
					break;
				case 16:
					val = 16;
					break;
				case 7:
					val = 7;
					if (comboCount != 0) {
						actionDelay = 1000;
					}
					break;
				case 0:
					val = 0;
					break;
				}
				// A tower position overrides the direction value. Any other direction queues
				// nothing unless towerSlot gives a position.
				if (pos != -1) {
					val = getTowerLevel(pos);
				}
				if (val != -2) {
					actionQueue[actionTail] = val;
					actionTail = newTail;
				}
			}
		}
	}

	private static void dequeueAction() {
		int moveCmd;
		if (actionHead != actionTail) {
			moving = false;
			actionTimer = 0;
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
		// -2 plans a move to slot 7 and then the -2 marker, which runs activateAll on arrival.
		if (target == -2) {
			moveQueue[0] = 7;
			moveQueue[1] = -2;
			enqueueMoves(moveQueue);
			return;
		}
		altMoveQueue[1] = target;
		moveQueue[0] = target;
		moveQueue[1] = -1;
		altMoveQueue[2] = -1;
		int colA = columnOf(lastTarget);
		int colB = columnOf(target);
		// A detour through an extra position is only considered when either column is above 1 and
		// the two columns differ.
		if (colA > 1 || colB > 1) {
			if (colA != colB) {
				// Route through the extra position closest to both ends
				int bestDist = screenWidth;
				int bestIdx = 0;
				for (int i = 0; i < extraPositions.length; i++) {
					int dist = Math.abs(animTable2[lastTarget][0] - extraPositions[i]) + Math.abs(extraPositions[i] - animTable2[target][0]);
					if (dist < bestDist) {
						bestDist = dist;
						bestIdx = i;
					}
				}
				int alt = bestIdx + animTable2.length;
				int zone = zoneOf(lastTarget);
				altMoveQueue[0] = alt;
				if (colA == 3) {
					if (!blocked) {
						if (columnOf(target) <= 2) {
							if (hasTowerAt(0, 0) || hasTowerAt(0, 1)) {
								path = altMoveQueue;
							} else {
								path = moveQueue;
							}
						} else if (hasTowerAt(0, 1)) {
							path = altMoveQueue;
						} else {
							path = moveQueue;
						}
					} else {
						path = moveQueue;
					}
				} else if (colB == 3) {
					if (hasTowerAt(zone, 0) || hasTowerAt(zone, 1)) {
						path = altMoveQueue;
					} else {
						path = moveQueue;
					}
				} else if (hasTowerAt(zone, 0)) {
					path = altMoveQueue;
				} else {
					path = moveQueue;
				}
			} else {
				path = moveQueue;
			}
		} else {
			path = moveQueue;
		}
		enqueueMoves(path);
	}

	private static void enqueueMoves(int[] indices) {
		int tail = moveTail;
		// Room for the whole path is checked before anything is written, so a path is either fully
		// queued or dropped.
		for (int i = 0; i < indices.length; i++) {
			int next = tail + 1;
			if (next >= queueActions.length) {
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
		if (next == queueActions.length) {
			next = 0;
		}
		if (next == moveHead) {
			return;
		}
		// Entries are stored through a byte cast, so queued values must stay within -128 to 127.
		queueActions[moveTail] = (byte) val;
		moveTail = (byte) next;
	}

	/**
	 * There is no empty check; callers must make sure moveHead != moveTail first.
	 */
	private static int popQueue() {
		int val = queueActions[moveHead];
		moveHead++;
		if (moveHead == queueActions.length) {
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
			boardView.setSprite(spriteBank, spriteIndex, true, 0, 16);
			refreshMoves();
		}
		boardView.offsetX = scrollX;
		boardView.offsetY = scrollY;
		boardView.transform(delta);
	}

}
