/*
 * Boots the full game to its main menu once, loads the menu resources, then checks through the
 * game's own methods that the generated content loads: every string index in strings.txt, every
 * list in lists.txt, the chunks, the stage tile table, the font and fifty levels. All tests read
 * the one emulator the class setup starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.Test;

/** After the boot loads, the game's own loaders (loadMenuResources) load the rest: every resource the code asks for loads through GameScreen's own loaders, with the counts it expects. */
public class ContentTest {

    @BeforeClass
    public static void bootToTheMainMenu() throws Exception {
        Emulator.start(Emulator.FULL_GAME);
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("gameState") == 1 && Emulator.getInt("currentState") == 0;
            }
        }, 60000, Emulator.FIRE);
        Emulator.call("loadMenuResources");
    }

    @Test
    public void everyStringOfThePackLoads() throws Exception {
        // The path is relative, so tests must run from the project root.
        BufferedReader table = new BufferedReader(new FileReader("src/main/content/strings.txt"));
        int count = 0;
        for (String line; (line = table.readLine()) != null;) {
            // Only lines with a tab after their first character count; "pack" lines have none.
            if (line.indexOf('\t') > 0 && !line.startsWith("#")) {
                int index = Integer.parseInt(line.substring(0, line.indexOf('\t')), 16);
                // Indexes 0x1f0 to 0x208 take one high word and all others another, with the index
                // in the low bits.
                int id = (index >= 0x1f0 && index <= 0x208 ? 0x61FF0000 : 0x21FF0000) | index;
                assertNotNull(Integer.toHexString(id), Emulator.call("getString", id));
                count++;
            }
        }
        table.close();
        assertTrue(count >= 184);
        assertEquals(28, ((Object[]) Emulator.get("messages")).length);
    }

    @Test
    public void everyListLoadsWithAllItsIds() throws Exception {
        BufferedReader table = new BufferedReader(new FileReader("src/main/content/lists.txt"));
        for (String line; (line = table.readLine()) != null;) {
            if (line.length() > 0 && Character.isLetterOrDigit(line.charAt(0)) && !line.startsWith("pack")) {
                // The first space-separated field is the list's hex index; the list is queued and
                // loaded on its own before it is read.
                int id = 0x251E0000 | Integer.parseInt(line.split(" ")[0], 16);
                Emulator.call("queueResource", id);
                Emulator.call("loadQueuedResources");
                assertNotNull(Emulator.call("getResourceList", id));
            }
        }
        table.close();
        assertTrue(((int[]) Emulator.call("getResourceList", 622723864)).length >= 1);
    }

    @Test
    public void stageDataChunksAndFontAreRead() throws Exception {
        // The array fetched once here is checked after each load, so loadChunk must fill this same
        // array.
        Object[] chunks = (Object[]) Emulator.get("framePartIds");
        for (int c = 0; c < 8; c++) {
            Emulator.call("loadChunk", c, 0);
            assertNotNull("chunk " + c, chunks[c]);
        }
        // 683 is the stage file's 645 fixed tiles plus its 38 tile records.
        assertEquals(683, ((short[]) Emulator.get("tileWidths")).length);
        Object font = Emulator.get("bitmapFont");
        assertTrue((Integer) Emulator.get(font, "glyphCount") >= 13);
        assertTrue((Integer) Emulator.get(font, "lineHeight") > 0);
    }

    @Test
    public void allFiftyLevelsStartWithGoalsAndCustomers() throws Exception {
        for (int level = 0; level < 50; level++) {
            Emulator.call("startLevel", level);
            int goal = Emulator.getInt("nextGoldGoal");
            // Each level's expert goal must exceed its gold goal, and no level may bring more than
            // 35 groups.
            assertTrue("goal of level " + level, goal > 0 && Emulator.getInt("expertGoal") > goal);
            // the tutorial day (level 0) brings its customers from the tutorial code, not from the data
            int groups = Emulator.getInt("groupCount");
            assertTrue("groups of level " + level, (level == 0 || groups >= 1) && groups <= 35);
            assertNotNull(Emulator.get("levelTitle"));
        }
    }
}
