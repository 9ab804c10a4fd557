import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The shipped demo build, its licence and upgrade servers the stand-ins on ports of this test,
 * refused and run as the demo: the buy path to the upgrade server, the level cap (ms-demoLevels 1)
 * with its trial screens; then the URL tier's buy entry and the upsell entry. The methods run in name
 * order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

    private static final int BACK = -8;

    @Test
    public void aBuyEntryLeadsThroughThePhoneNumberToTheUpgradeServerAndItsFailure() throws Exception {
        int licencePort = Emulator.freePort();
        Emulator.stub("LicenseServer", licencePort);
        int upgradePort = Emulator.freePort();
        BufferedReader upgradeServer = Emulator.stub("UpgradeServer", upgradePort);
        Emulator.start(Emulator.shippedJad(licencePort, upgradePort, "ms-demoLevels: 1"));
        Emulator.waitFor(1, 0, 60000, Emulator.FIRE);                 // main menu of the demo
        assertEquals(Emulator.get("tipOne"), Emulator.item());        // "Get Full Game"
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 24, 5000, 0);
        assertEquals(Arrays.asList("Subscribe", "Buy unlimited"), Arrays.asList((String[]) Emulator.get("items")));
        Emulator.press(BACK);                                         // back leaves the options
        Emulator.waitFor(1, 0, 5000, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 24, 5000, 0);
        Emulator.press(Emulator.FIRE);                                // Subscribe
        Emulator.waitFor(1, 25, 5000, 0);                             // "Your phone number"

        typeDigits("555012");
        Emulator.press(Emulator.RIGHT_SOFT);                          // DELETE takes the last digit
        assertEquals("55501", new String((char[]) Emulator.get("charBuffer")).trim());
        Emulator.press(Emulator.FIRE);                                // 5 digits: too short, no request
        Emulator.waitFor(1, 26, 5000, 0);
        assertEquals("Please enter a valid phone number.", shownText());
        Emulator.press(BACK);
        Emulator.waitFor(1, 25, 5000, 0);
        typeDigits("55500");
        Emulator.press(Emulator.FIRE);
        String request = Emulator.request(upgradeServer);
        assertTrue(request, request.endsWith("GET /upgrade?type=mrc&gid=1002&phNo=5550155500"));
        Emulator.waitFor(1, 28, 5000, 0);
        assertEquals("The upgrade could not be completed.", shownText());
        Emulator.press(BACK);
        Emulator.waitFor(1, 0, 5000, 0);
    }

    /** Day 1 is the last of a one-day demo: passing it ends at the trial screen, and so does leaving play. */
    @Test
    public void bDemoStopsAtItsLevelCapWithTheTrialScreen() throws Exception {
        playDemo();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(2, 1, 30000, 0);                             // day 1's intro
        Emulator.press(Emulator.FIRE);
        long start = System.currentTimeMillis();
        while (Emulator.getInt("currentState") != 2) {
            assertTrue("day 1 still running", System.currentTimeMillis() - start < 120000);
            CareerTest.playOneStep(true);                             // CareerTest's key-bot plays the day
        }
        assertTrue(Emulator.getInt("totalScore") >= Emulator.getInt("nextGoldGoal"));
        Emulator.press(Emulator.FIRE);                                // confirm the passed day
        Emulator.waitFor(1, 22, 10000, 0);
        assertEquals(Emulator.get("infoMessage"), shownText());       // "The demo is over. ..."
        assertEquals(1, Emulator.getInt("unlockedLevel"));
        Emulator.press(BACK);
        Emulator.waitFor(1, 0, 5000, 0);

        playDemo();                                                   // day 2 is open, but not in the demo
        assertEquals(0, Emulator.getInt("maxPosition"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.getInt("position"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(2, 1, 30000, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(2, 0, 5000, 0);
        Emulator.press(Emulator.RIGHT_SOFT);                          // the pause menu
        Emulator.waitFor(2, 3, 5000, 0);
        Emulator.choose("textExit");                                  // "End Demo"
        Emulator.waitFor(1, 22, 10000, 0);
    }

    /** The URL tier (ms-demoMode 2, no MRC): the buy entry opens ms-demoUrl and ends the MIDlet. */
    @Test
    public void cUrlTierBuyEntryOpensTheDemoUrl() throws Exception {
        Emulator.restart(Emulator.shippedJad(1, 1, "Glu-Mrc-Enabled: false", "ms-demoMode: 2", "ms-demoUrl: http://127.0.0.1:1/buy"));
        opensAndEnds("tipOne", "http://127.0.0.1:1/buy");             // "Get Full Game"
    }

    /** ms-upSell 2 with ms-upSellUrl: the "More Games" entry opens that URL and ends the MIDlet. */
    @Test
    public void dUpsellEntryOpensTheUpsellUrl() throws Exception {
        Emulator.restart(Emulator.shippedJad(1, 1, "Glu-Mrc-Enabled: false", "ms-upSell: 2", "ms-upSellUrl: http://127.0.0.1:1/more"));
        opensAndEnds("hintSuffix", "http://127.0.0.1:1/more");
    }

    /** Selects the main menu entry held in that field; the MIDlet asks the phone to open the URL and ends. */
    private static void opensAndEnds(String entry, final String url) throws Exception {
        final List<String> notes = new java.util.Vector<String>();    // the emulator's notes, platformRequest's among them
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                notes.add(text);
            }
        });
        Emulator.waitFor(1, 0, 60000, Emulator.FIRE);
        final Object midlet = Emulator.get("game");
        Emulator.choose(entry);
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != midlet && notes.toString().contains("URL: " + url);
            }
        }, 5000);
    }

    /** Play Demo: the trial message first, then level select. */
    private static void playDemo() throws Exception {
        Emulator.choose("careerEntry");
        Emulator.waitFor(1, 19, 5000, 0);
        assertEquals("This demo lets you play the first 1 days.", shownText());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 13, 5000, 0);
        assertEquals(0, Emulator.getInt("position"));
    }

    private static void typeDigits(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            Emulator.press(digits.charAt(i));
        }
    }

    /** The text of the message box on screen, its wrapped lines joined. */
    private static String shownText() throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line : (String[]) Emulator.get("items")) {
            if (line.trim().length() > 0) {
                text.append(text.length() > 0 ? " " : "").append(line.trim());
            }
        }
        return text.toString();
    }
}
