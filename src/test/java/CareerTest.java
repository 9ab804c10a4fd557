import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;
import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career from the main menu: Story Mode, level select, day 1 (the tutorial day) played by pressing
 * only the keys its messages name, its messages in order, the passed result, and the progress saved
 * to the record store; then day 2 left alone, failed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    /**
     * What each tutorial message asks, in the order they are shown: the keys it names, pressed one by
     * one once the waitress is free; "R" + a key waits first for that table to be ready to order, and
     * "W" waits 5 s, as a player reading before the key.
     */
    private static final String[] TUTORIAL_KEYS = {"F", "4", "", "WF5", "5", "R41", "R51", "", "45", "4W5", "", "45", "45", "3", ""};

    @Test
    public void dayOneTutorialPlayedAsItsMessagesSayPassesUnlocksDayTwoAndSaves() throws Exception {
        Emulator.start(Emulator.FULL_GAME);
        Emulator.waitFor(1, 0, 60000, Emulator.FIRE);              // main menu
        Emulator.choose("careerEntry");                             // the career entry, "Story Mode"
        Emulator.waitFor(1, 13, 10000, Emulator.FIRE);             // level select, on day 1
        assertEquals(0, Emulator.getInt("position"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(2, 1, 30000, 0);                          // the day's intro
        Emulator.press(Emulator.FIRE);

        // Only the keys the message on screen names: each new message must come, or the day end,
        // once its keys are pressed.
        String[] messages = (String[]) Emulator.get("messages");
        Object[] tables = (Object[]) Emulator.get("tables");
        Object shown = null;
        for (int m = 0; m < TUTORIAL_KEYS.length; m++) {
            final Object last = shown;
            Emulator.until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Emulator.get("messageText") != last;
                }
            }, 30000);
            shown = Emulator.get("messageText");
            assertEquals(messages[m], shown);                      // the tutorial, in order
            String keys = TUTORIAL_KEYS[m];
            for (int k = 0; k < keys.length(); k++) {
                char key = keys.charAt(k);
                if (key == 'W') {                                  // a player reading: the table gone ahead waits
                    Thread.sleep(5000);
                    continue;
                }
                if (key == 'R') {                                  // that table is ready to order
                    final Object table = tables[keys.charAt(++k) - '4'];
                    Emulator.until(new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            return value(table, "state") == 2;
                        }
                    }, 30000);
                    key = keys.charAt(k);
                }
                assertEquals(shown, Emulator.get("messageText"));  // not moved on before its keys
                act(key == 'F' ? Emulator.FIRE : key);
            }
        }
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("currentState") == 2;
            }
        }, 30000);
        int points = Emulator.getInt("totalScore");
        assertTrue(points >= Emulator.getInt("nextGoldGoal"));
        Emulator.press(Emulator.FIRE);                             // confirm the result

        assertEquals(1, Emulator.getInt("unlockedLevel"));
        assertEquals(points, ((int[]) Emulator.get("scores"))[0]);
        DataInputStream saved = Emulator.record(0);
        assertEquals(1, saved.readInt());
        assertEquals(points, saved.readInt());
    }

    /** Runs after day 1 (the methods run in name order): confirming its result opens day 2. */
    @Test
    public void dayTwoLeftUnservedFailsAndUnlocksNothing() throws Exception {
        Emulator.waitFor(2, 1, 30000, 0);                          // day 2's intro
        assertEquals(1, Emulator.getInt("position"));
        Emulator.press(Emulator.FIRE);
        Emulator.until(new Callable<Boolean>() {                   // no key: the groups wait, sulk and leave
            public Boolean call() throws Exception {
                return Emulator.getInt("currentState") == 2;
            }
        }, 180000);
        assertTrue(Emulator.getInt("totalScore") < Emulator.getInt("nextGoldGoal"));
        Emulator.press(Emulator.FIRE);                             // confirm: the day is tried again

        Emulator.waitFor(2, 1, 10000, 0);
        assertEquals(1, Emulator.getInt("position"));
        assertEquals(1, Emulator.getInt("unlockedLevel"));
        assertEquals(0, ((int[]) Emulator.get("scores"))[1]);
        DataInputStream saved = Emulator.record(0);
        assertEquals(1, saved.readInt());
        saved.skipBytes(5);                                        // day 1's score and expert mark
        assertEquals(0, saved.readInt());
    }

    /**
     * One look at the restaurant and the key a player would press: the first thing to do wins. Groups
     * in line are seated only if seat is set.
     */
    static void playOneStep(boolean seat) throws Exception {
        Object[] tables = (Object[]) Emulator.get("tables");
        int[] held = (int[]) Emulator.get("heldItems");       // what each hand holds
        int[] heldFor = (int[]) Emulator.get("heldItemTargets");
        if (held[0] == 1 || held[1] == 1) {                        // tickets go to the kitchen
            act('1');
            return;
        }
        boolean freeHand = held[0] == 0 || held[1] == 0;
        boolean platesWaiting = false;                            // meals on the counter
        for (int plate : (int[]) Emulator.get("plateTables")) {
            platesWaiting |= plate != 0;
        }
        for (int t = 0; t < 6; t++) {
            Object table = tables[t];
            if (value(table, "unitIndex") == -1) {
                continue;
            }
            int state = value(table, "state");
            boolean carrying = held[0] == 3 && heldFor[0] == 8 + t || held[1] == 3 && heldFor[1] == 8 + t;
            boolean cooked = false;
            for (int plate : (int[]) Emulator.get("plateTables")) {
                cooked |= plate == 8 + t;
            }
            boolean toBus = state == 7 && !(Boolean) Emulator.get(table, "ready") && value(table, "cooldown") == 0;
            // a guided step ("Press 5 again to turn the group around") holds a group not yet seated until
            // its key comes once; each later press would turn it again and keep it from sitting down
            boolean toTurn = state == 0 && Emulator.get(table, "seatedGroup") != null && Emulator.getInt("seatingTimer") > 1500;
            // both hands fetch meals before serving, as the tutorial asks
            boolean serve = carrying && !(freeHand && platesWaiting);
            if (toTurn || state == 2 && freeHand || state == 6 || toBus && freeHand || state == 3 && (serve || cooked && freeHand)) {
                act(t < 3 ? '4' + t : '7' + t - 3);
                return;
            }
        }
        if (held[0] == 4 || held[1] == 4) {                        // dirty dishes go to the bin
            act('3');
            return;
        }
        Vector<?> line = (Vector<?>) Emulator.get("waitingLine");
        if (seat && line.size() > 0 && !Emulator.getBoolean("hasSelection") && Emulator.getInt("messageTimer") <= 0) {
            int size = value(line.elementAt(0), "slotCount");
            for (int t = 0; t < 6; t++) {
                Object table = tables[t];
                if (value(table, "unitIndex") != -1 && value(table, "state") == 0
                        && Emulator.get(table, "seatedGroup") == null && value(table, "slotCount") >= size) {
                    while (Emulator.getInt("selectedIndex") > 0) {
                        Emulator.press(Emulator.LEFT);
                    }
                    Emulator.press(Emulator.FIRE);                 // pick the first group in line
                    Emulator.press(t < 3 ? '4' + t : '7' + t - 3); // and seat it at that table
                    Thread.sleep(1600);                            // past the seat-rotation window
                    return;
                }
            }
        }
        Thread.sleep(200);
    }

    /** Presses the key and waits until the waitress has walked there and done it. */
    private static void act(int key) throws Exception {
        Emulator.press(key);
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("moveHead") == Emulator.getInt("moveTail")
                    && Emulator.getInt("actionHead") == Emulator.getInt("actionTail");
            }
        }, 8000);
    }

    static int value(Object unit, String name) throws Exception {
        return ((Number) Emulator.get(unit, name)).intValue();
    }
}
