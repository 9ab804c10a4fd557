import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The licence check of a full build (MRC on, no demo), run after run on one phone: its record
 * store (invalid, run count, fail count) is kept between the runs, as the methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenseTest {

    private static BufferedReader licenceServer;

    private static int licencePort;

    private static String[] fullBuild(int licencePort) {
        List<String> lines = new ArrayList<String>(Arrays.asList(Emulator.FULL_GAME));
        lines.addAll(Arrays.asList("Glu-Mrc-Enabled: true", "MRC-Server: http://127.0.0.1:" + licencePort + "/mrc/license?",
            "CarrierId: 1", "CarrierDeviceId: 5550100000", "Glu-Mrc-Game-Id: 1002",
            "Glu-Mrc-Check-Frequency: 2", "Glu-Mrc-Grace-Runs-Allowed: 1"));
        return lines.toArray(new String[0]);
    }

    @Test
    public void aServerOutOfReachIsForgivenOnceByTheGraceRun() throws Exception {
        Emulator.start(fullBuild(Emulator.freePort()));
        assertEquals(Emulator.get("LicenseCanvas", "AUTH_STATUS_VALID"), licenceStatus());
        assertFalse(Emulator.getBoolean("accessDenied"));              // the game started, as the full game
        assertFalse(Emulator.getBoolean("demoActive"));
        assertEquals(Arrays.asList(1, 0, 1), licenceRecord());         // invalid, run count, fail count
    }

    @Test
    public void bServerOutOfReachAgainDeniesAccess() throws Exception {
        Emulator.restart(fullBuild(Emulator.freePort()));
        assertEquals(Emulator.get("LicenseCanvas", "AUTH_STATUS_ERROR"), licenceStatus());
        assertEquals("There was a problem validating your license. Please make sure that network access is allowed for this game.",
            accessDeniedText());
        assertEquals(Arrays.asList(1, 0, 2), licenceRecord());
        assertEquals(-2, Emulator.getInt("gameState"));                // the game never started
    }

    /** A passed check leaves (valid, run count 1): the next runs count up without asking the server. */
    @Test
    public void cBetweenChecksTheRunCountSkipsTheServer() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream passed = new DataOutputStream(bytes);
        passed.writeInt(0);
        passed.writeInt(1);
        passed.writeInt(0);
        Emulator.call("writeRecord", 2, 1, bytes.toByteArray());
        licencePort = Emulator.freePort();
        licenceServer = Emulator.stub("LicenseServer", licencePort);

        Emulator.restart(fullBuild(licencePort));
        assertEquals(Emulator.get("LicenseCanvas", "AUTH_STATUS_VALID"), licenceStatus());
        assertFalse(Emulator.getBoolean("accessDenied"));
        assertFalse("the server was asked", licenceServer.ready());
        assertEquals(Arrays.asList(0, 2, 0), licenceRecord());
    }

    /** Run count 2 reaches Glu-Mrc-Check-Frequency: the server is asked, refuses, and OK ends the MIDlet. */
    @Test
    public void dAtTheCheckFrequencyTheServerIsAskedAndItsRefusalDeniesAccess() throws Exception {
        Emulator.restart(fullBuild(licencePort));
        String request = Emulator.request(licenceServer);
        assertTrue(request, request.endsWith("GET /mrc/license?uid=5550100000&cid=1&gid=1002&ver=1.0.0"));
        assertEquals(Emulator.get("LicenseCanvas", "AUTH_STATUS_EXPIRED"), licenceStatus());
        assertEquals("License Expired", accessDeniedText());
        assertEquals(Arrays.asList(0, 3, 0), licenceRecord());        // run count past the frequency: ask again next run

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable form = display.getCurrent();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command ok = (Command) ((Vector<?>) commands.invoke(form)).get(0);
        assertEquals("OK", ok.getLabel());
        final Object midlet = Emulator.get("game");
        display.commandAction(ok, form);                               // as the phone's soft key does
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != midlet;      // the emulator's launcher is back
            }
        }, 5000);
    }

    /** The status the licence check ended with: the Access Denied form, or the game started. */
    private static Object licenceStatus() throws Exception {
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getBoolean("accessDenied") || Emulator.getInt("gameState") != -2;
            }
        }, 20000);
        return Emulator.get(Emulator.get("game"), "licenseStatus");
    }

    /** The "Access Denied" form on screen and its text. */
    private static String accessDeniedText() throws Exception {
        assertTrue(Emulator.getBoolean("accessDenied"));
        Emulator.until(new Callable<Boolean>() {                        // the form is set on the display just after
            public Boolean call() throws Exception {
                return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Form;
            }
        }, 5000);
        Form form = (Form) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals("Access Denied", form.getTitle());
        return ((StringItem) form.get(0)).getText();
    }

    private static List<Integer> licenceRecord() throws Exception {
        DataInputStream record = Emulator.record(2);
        return Arrays.asList(record.readInt(), record.readInt(), record.readInt());
    }
}
