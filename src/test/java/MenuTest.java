import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menus around the game, in one MIDlet run (the methods run in name order): each main-menu entry
 * and its text, the in-game menu and pause, sound and saved progress in Options, the quit question,
 * a second start on the same record stores, and reset progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static final int BACK = -8;

    @Test
    public void step1EachMainMenuEntryShowsItsText() throws Exception {
        Emulator.start(Emulator.FULL_GAME);
        Emulator.waitFor(1, 0, 60000, Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("selectedItem"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.getInt("selectedItem"));

        Emulator.choose("statsEntry");                              // High Scores
        Emulator.waitFor(1, 2, 5000, 0);
        assertEquals(Emulator.get("statsEntry"), title());
        String[] difficulties = (String[]) Emulator.get("difficultyNames");
        assertEquals("\u000bStory Mode\n\u000b0\n\n\u000bEndless Shift\n\u000b" + difficulties[0] + "\n\u000b0\n\n\u000b"
            + difficulties[1] + "\n\u000b0\n\n\u000b" + difficulties[2] + "\n\u000b0\n\n", text());
        backToMenu();

        Emulator.choose("optionsEntry");                              // Options
        Emulator.waitFor(1, 5, 5000, 0);
        assertEquals(Arrays.asList(Emulator.get("soundLabel"), Emulator.get("resetEntry")), items());
        backToMenu();

        Emulator.choose("helpEntry");                             // Help: five topics, each with its text
        Emulator.waitFor(1, 6, 5000, 0);
        List<String> topics = items();
        assertEquals(5, topics.size());
        Object[] texts = {Emulator.call("getString", 570360334), Emulator.call("getString", 570360335),
            (String) Emulator.call("getString", 570360336) + Emulator.call("getString", 570360337),
            Emulator.get("introText"), Emulator.call("getString", 570360338)};
        for (int topic = 0; topic < 5; topic++) {
            assertEquals(topics.get(topic), Emulator.item());
            Emulator.press(Emulator.FIRE);
            assertEquals(topics.get(topic), title());
            assertEquals(texts[topic], text());
            if (topic == 3) {                                      // the upgrades text is longer than the screen
                assertTrue(Emulator.getInt("maxScroll") > 1);
                Emulator.press(Emulator.DOWN);
                assertEquals(1, Emulator.getInt("scrollOffset"));
                Emulator.press(Emulator.UP);
                assertEquals(0, Emulator.getInt("scrollOffset"));
            }
            Emulator.press(BACK);                                  // back to the topics
            assertEquals(topics, items());
            Emulator.press(Emulator.DOWN);
        }
        backToMenu();

        Emulator.choose("aboutEntry");                              // About, with the JAD's MIDlet-Version
        Emulator.waitFor(1, 7, 5000, 0);
        assertEquals(Emulator.get("aboutEntry"), title());
        assertEquals(Emulator.call("getString", 570360283) + "\nv1.0.0" + Emulator.call("getString", 570360284), text());
        backToMenu();

        Emulator.choose("exitEntry");                            // Exit: the quit question, No
        Emulator.waitFor(3, 2, 5000, 0);
        assertEquals(Emulator.call("getString", 570360371), title());
        assertEquals(Arrays.asList("No", "Yes"), items());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 0, 5000, 0);
    }

    @Test
    public void step2PauseInPlayOpensTheInGameMenuAndResumeContinuesTheDay() throws Exception {
        Emulator.choose("careerEntry");
        Emulator.waitFor(1, 13, 5000, 0);
        Image picture = Image.createImage(Emulator.getInt("screenWidth"), Emulator.getInt("screenHeight"));
        Emulator.call("paintScreen", picture.getGraphics());      // the level select's sky, framed, not wiped black
        int[] pixel = new int[1];
        picture.getRGB(pixel, 0, 1, Emulator.getInt("screenWidth") / 2, Emulator.getInt("margin") + 1, 1, 1);
        assertEquals(0x64c8ff, pixel[0] & 0xffffff);
        int margin = Emulator.getInt("margin");                   // the frame's width
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(2, 1, 30000, 0);                          // day 1's intro
        Emulator.press(Emulator.FIRE);
        Emulator.until(new Callable<Boolean>() {                   // the tutorial's first hint counts down
            public Boolean call() throws Exception {
                return Emulator.getInt("currentState") == 0 && Emulator.getInt("messageTimer") < 2900;
            }
        }, 5000);
        Object canvas = Emulator.get("canvas");
        canvas.getClass().getMethod("hideNotify").invoke(canvas);  // a call comes in
        assertEquals(3, Emulator.getInt("currentState"));
        assertTrue(Emulator.getBoolean("initDone"));               // paused: the loop has stopped
        int timer = Emulator.getInt("messageTimer");
        assertTrue(timer > 0);
        Thread.sleep(500);
        assertEquals(timer, Emulator.getInt("messageTimer"));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        assertEquals(Emulator.get("textPlay"), Emulator.item());
        Emulator.press(Emulator.FIRE);                             // Resume
        assertEquals(0, Emulator.getInt("currentState"));
        waitUntilChanged("messageTimer", timer);
        assertTrue(Emulator.getInt("messageTimer") < timer);       // from where it stood, not from the start

        Emulator.press(Emulator.RIGHT_SOFT);                       // the menu key in play
        assertEquals(3, Emulator.getInt("currentState"));
        assertEquals(margin, Emulator.getInt("margin"));           // the pause menu framed as the level select
        Object midlet = Emulator.get("game");
        midlet.getClass().getMethod("pauseApp").invoke(midlet);   // the phone pauses the MIDlet
        assertTrue(Emulator.getBoolean("initDone"));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        assertFalse(Emulator.getBoolean("initDone"));
        Emulator.choose("textPlay");
        Emulator.until(new Callable<Boolean>() {                   // the tutorial's two groups come in
            public Boolean call() throws Exception {
                return ((Vector<?>) Emulator.get("waitingLine")).size() > 0;
            }
        }, 10000);
        Object firstGroup = ((Vector<?>) Emulator.get("waitingLine")).elementAt(0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.choose("textHelp");                               // Help in play: a topic and back
        assertEquals(4, Emulator.getInt("currentState"));
        Emulator.choose("firstOption");                            // the list keeps the topic last read
        assertEquals(Emulator.call("getString", 570360334), text());
        Emulator.press(BACK);
        Emulator.press(BACK);
        assertEquals(3, Emulator.getInt("currentState"));
        Emulator.choose("textOptions");                            // Options in play: sound only
        assertEquals(5, Emulator.getInt("currentState"));
        assertEquals(Arrays.asList(Emulator.get("soundLabel")), items());
        Emulator.press(BACK);
        assertEquals(3, Emulator.getInt("currentState"));
        Emulator.choose("textPlay");
        assertSame(firstGroup, ((Vector<?>) Emulator.get("waitingLine")).elementAt(0));

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.choose("textNewGame");                            // Restart Day? Yes
        assertEquals(6, Emulator.getInt("currentState"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(2, 1, 5000, 0);                           // the day's intro again, the line empty
        assertEquals(0, ((Vector<?>) Emulator.get("waitingLine")).size());
        assertEquals(3000, Emulator.getInt("messageTimer"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.choose("textExit");                               // Main Menu? Yes
        assertEquals(6, Emulator.getInt("currentState"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 0, 10000, 0);
        assertEquals(margin, Emulator.getInt("margin"));           // the menus framed as before play
    }

    @Test
    public void step3SoundTogglesAndLeavingOptionsSavesProgress() throws Exception {
        Emulator.choose("optionsEntry");
        Emulator.waitFor(1, 5, 5000, 0);
        Emulator.press(Emulator.FIRE);                             // Sound
        assertEquals(Emulator.get("soundLabel") + " " + Emulator.get("offLabel"), Emulator.item());
        assertFalse(Emulator.getBoolean("soundOn"));               // answered No at the start
        Thread.sleep(1600);                                        // the menu's own sound holds others back 1.5 s
        Emulator.press(Emulator.FIRE);
        waitForSound(true);                                        // on: the sample plays
        assertEquals(Emulator.get("soundLabel") + " " + Emulator.get("onLabel"), Emulator.item());
        Emulator.press(Emulator.FIRE);
        waitForSound(false);                                       // off: the sound stops
        Emulator.press(BACK);                                      // back to the options list

        // the scores a passed day 1 and an endless medium run in the second restaurant leave
        Emulator.call("updateScore", 0, 0, 345);
        Emulator.call("updateScore", 1, 4, 77);
        Emulator.press(BACK);                                      // leaving Options saves
        Emulator.waitFor(1, 0, 5000, 0);
        DataInputStream saved = Emulator.record(0);
        assertEquals(1, saved.readInt());
        assertEquals(345, saved.readInt());
        saved.skipBytes(1 + 49 * 5 + 4 * 4);
        assertEquals(77, saved.readInt());
    }

    @Test
    public void step4QuitYesEndsTheMidletAndASecondStartReadsTheSavedProgress() throws Exception {
        Emulator.press(BACK);                                      // back on the main menu asks to quit
        Emulator.waitFor(3, 2, 5000, 0);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);                             // Yes
        Emulator.until(new Callable<Boolean>() {                   // notifyDestroyed: the emulator's launcher takes over
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("org.microemu.app.launcher.Launcher");
            }
        }, 5000);

        Emulator.restart(Emulator.FULL_GAME);
        Emulator.waitFor(1, 0, 60000, Emulator.FIRE);
        assertEquals(345, ((int[]) Emulator.get("scores"))[0]);
        assertTrue(Arrays.asList((Object[]) Emulator.get("menuEntries")).contains(Emulator.get("endlessEntry")));
        Emulator.choose("statsEntry");
        Emulator.waitFor(1, 2, 5000, 0);
        String[] difficulties = (String[]) Emulator.get("difficultyNames");
        assertTrue(text(), text().startsWith("\u000bStory Mode\n\u000b345\n"));
        assertTrue(text(), text().contains(difficulties[1] + "\n\u000b77\n"));
        backToMenu();
    }

    @Test
    public void step5ResetProgressAfterYesClearsTheScoresAndTheRecord() throws Exception {
        Emulator.choose("optionsEntry");
        Emulator.waitFor(1, 5, 5000, 0);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);                             // Reset Progress: No, Yes
        assertEquals(Arrays.asList("No", "Yes"), items());
        Emulator.press(Emulator.FIRE);                             // No keeps it
        assertEquals(345, ((int[]) Emulator.get("scores"))[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);                             // Yes
        assertEquals(0, Emulator.getInt("unlockedLevel"));
        assertEquals(0, ((int[]) Emulator.get("scores"))[0]);
        assertEquals(0, ((int[]) Emulator.get("endlessScores"))[4]);
        DataInputStream saved = Emulator.record(0);                // saved only on leaving Options
        assertEquals(1, saved.readInt());
        assertEquals(345, saved.readInt());
        Emulator.press(BACK);
        Emulator.waitFor(1, 0, 5000, 0);
        saved = Emulator.record(0);
        assertEquals(0, saved.readInt());
        assertEquals(0, saved.readInt());

        Emulator.call("writeRecord", 0, 1, new byte[] {0, 0, 0, 1, 0, 0, 1, 89}); // cut short after day 1's 345
        Emulator.call("loadProgress");                             // as at start: the scores start over
        assertEquals(0, Emulator.getInt("unlockedLevel"));
        assertEquals(0, ((int[]) Emulator.get("scores"))[0]);
    }

    private static void backToMenu() throws Exception {
        Emulator.press(BACK);
        Emulator.waitFor(1, 0, 5000, 0);
    }

    private static List<String> items() throws Exception {
        return Arrays.asList((String[]) Emulator.get("items"));
    }

    /** The text of a message screen. */
    private static String text() throws Exception {
        return ((String[]) Emulator.get("items"))[0];
    }

    private static String title() throws Exception {
        return new String((char[]) Emulator.get("headerChars"));
    }

    private static void waitForSound(final boolean on) throws Exception {
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getBoolean("soundOn") == on && (Emulator.get("currentPlayer") != null) == on;
            }
        }, 10000);
    }

    private static void waitUntilChanged(final String field, final int value) throws Exception {
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt(field) != value;
            }
        }, 5000);
    }
}
