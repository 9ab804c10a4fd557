import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.AfterClass;
import org.junit.Test;

/** The shipped JAD, started headless with the licence stand-in: refused, the game runs as the demo. */
public class StartTest {

    private static Process licenceServer;

    @AfterClass
    public static void stopServer() {
        if (licenceServer != null) {
            licenceServer.destroy();
        }
    }

    @Test
    public void refusalTurnsTheGameIntoTheDemoAndTheMenuComesUp() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        licenceServer = new ProcessBuilder(java, "stubs/LicenseServer.java").redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(licenceServer.getInputStream()));
        assertTrue(log.readLine().contains("listening"));

        Emulator.startJad("target/Game_DINER2_1P.jad");
        String request = log.readLine();
        assertTrue(request, request.contains("uid=5550100000&cid=1&gid=1002&ver=1.0.0"));
        Emulator.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("gameState") == 1 && Emulator.getInt("currentState") == 0;
            }
        }, 60000, Emulator.FIRE);

        Object midlet = Emulator.get("game");
        assertEquals(Emulator.get("LicenseCanvas", "AUTH_STATUS_EXPIRED"), Emulator.get(midlet, "licenseStatus"));
        assertTrue(Emulator.getBoolean("demoActive"));
        assertFalse(Emulator.getBoolean("accessDenied"));
        List<Object> menu = Arrays.asList((Object[]) Emulator.get("menuEntries"));
        assertNotNull(menu.get(0));
        assertEquals(Emulator.get("tipOne"), menu.get(0));
        assertFalse(menu.contains(Emulator.get("hudPrefix")));
    }
}
