import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Endless mode after a career through the first restaurant: the Endless entry and its select screen,
 * a medium run played by keys to its first upgrade pick, a new table taken, then no group seated
 * any more until every strike is lost; the score dialog, and the best score in the record store,
 * on the select screen and on the stats screen.
 */
public class EndlessTest {

    @Test
    public void endlessRunPicksAnUpgradeLosesItsStrikesAndKeepsTheBestScore() throws Exception {
        Emulator.start(Emulator.FULL_GAME);
        Emulator.waitFor(0, 3, 30000, 0);                         // the sound question, before the menu is built
        // the progress record a career through day 10 leaves, read as the game reads it at start
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        DataOutputStream progress = new DataOutputStream(bytes);
        progress.writeInt(10);
        for (int day = 0; day < 50; day++) {
            progress.writeInt(day < 10 ? 500 : 0);
            progress.writeBoolean(false);
        }
        progress.write(new byte[512 - bytes.size()]);
        Emulator.call("writeRecord", 0, 1, bytes.toByteArray());
        Emulator.call("loadProgress");

        Emulator.waitFor(1, 0, 60000, Emulator.FIRE);             // main menu
        Emulator.choose("endlessEntry");                              // the endless entry
        Emulator.waitFor(1, 14, 10000, 0);                         // endless select, on the second restaurant
        assertEquals(3, Emulator.getInt("position"));
        assertTrue("the select screen is painted", beigePixels() > 0); // its info panel, not a black screen
        Emulator.press(Emulator.UP);                               // a page up stops at the last entry unlocked
        Emulator.press(Emulator.UP);
        assertEquals(5, Emulator.getInt("position"));
        Emulator.press(Emulator.DOWN);                             // the first restaurant, medium
        Emulator.press(Emulator.LEFT);
        assertEquals(1, Emulator.getInt("position"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(2, 1, 30000, 0);                          // the run's intro
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.getInt("strikesLeft"));              // strikes: 5 - difficulty

        long start = System.currentTimeMillis();
        while (Emulator.getInt("pendingUpgrades") == 0) {               // until the first score step
            assertTrue("no upgrade pick yet", System.currentTimeMillis() - start < 150000);
            CareerTest.playOneStep(true);
        }
        System.out.println("upgrade pick after " + (System.currentTimeMillis() - start) / 1000 + " s");
        if (Emulator.getInt("currentState") != 7) {
            Emulator.press(Emulator.FIRE);                         // FIRE opens the pick
        }
        Emulator.waitFor(2, 7, 5000, 0);
        while (Emulator.getInt("selectedOption") != 0) {          // a key meant for play may have moved it
            Emulator.press(Emulator.LEFT);
        }
        assertEquals(5, ((byte[]) Emulator.get("upgradeChoices"))[0]);  // a new table comes first while one is missing
        Object[] tables = (Object[]) Emulator.get("tables");
        assertEquals(-1, CareerTest.value(tables[2], "unitIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(2, 0, 5000, 0);
        assertEquals(10, CareerTest.value(tables[2], "unitIndex")); // the table stands in the restaurant
        assertEquals(5, Emulator.getInt("tableCount"));

        start = System.currentTimeMillis();
        while (Emulator.getInt("currentState") != 2) {             // the seated groups are served, no other
            assertTrue("strikes left", System.currentTimeMillis() - start < 200000); // is seated: each leaves a strike
            CareerTest.playOneStep(false);
        }
        System.out.println("strikes gone after " + (System.currentTimeMillis() - start) / 1000 + " s");
        int points = Emulator.getInt("totalScore");
        assertTrue(points > 0);
        assertEquals(0, Emulator.getInt("strikesLeft"));
        assertTrue(((String[]) Emulator.get("items"))[0].contains(": " + points)); // the score dialog
        DataInputStream saved = Emulator.record(0);
        saved.skipBytes(4 + 50 * 5 + 4);                           // career progress, then the best of entry 0
        assertEquals(points, saved.readInt());                     // entry 1's
        ((byte[]) Emulator.get("upgradeChoices"))[0] = 3;              // a boost level as the pick gives it:
        Emulator.call("runEvent", 0);                              // its wait starts in full
        assertEquals(((int[]) Emulator.get("podiumTable"))[Emulator.getInt("podiumLevel") * 3 + 1], Emulator.getInt("podiumTimer"));

        Emulator.press(Emulator.FIRE);                             // confirm: the same entry again
        Emulator.waitFor(2, 1, 10000, 0);
        assertEquals(1, Emulator.getInt("position"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);                       // the game's menu, its exit, yes
        Emulator.waitFor(2, 3, 5000, 0);
        Emulator.choose("textExit");
        Emulator.choose("yesLabel");
        Emulator.waitFor(1, 0, 30000, 0);                          // main menu
        Emulator.choose("endlessEntry");
        Emulator.waitFor(1, 14, 10000, 0);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertTrue(new String(((char[][]) Emulator.get("displayLines"))[1]).contains(": " + points)); // its info panel
        Emulator.press(Emulator.RIGHT_SOFT);                       // back to the main menu, then stats
        Emulator.waitFor(1, 0, 5000, 0);
        Emulator.choose("statsEntry");
        Emulator.waitFor(1, 2, 5000, 0);
        String stats = ((String[]) Emulator.get("items"))[0];
        String medium = ((String[]) Emulator.get("difficultyNames"))[1];
        assertTrue(stats, stats.contains(medium + "\n\u000b" + points + "\n"));
    }

    /** Paints the front-end screen on an image, as the canvas would, and counts its panel-coloured pixels. */
    private static int beigePixels() throws Exception {
        int width = Emulator.getInt("screenWidth"), height = Emulator.getInt("screenHeight");
        Image screen = Image.createImage(width, height);
        Emulator.call("paintScreen", screen.getGraphics());
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, 0, 0, width, height);
        int count = 0;
        for (int pixel : pixels) {
            count += (pixel & 0xffffff) == 0xffe6ce ? 1 : 0;
        }
        return count;
    }
}
