import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;

/** The shipped JAD, started headless with the licence stand-in (on a port of the test): refused, the game runs as the demo. */
public class StartTest {

    @Test
    public void refusalTurnsTheGameIntoTheDemoAndTheMenuComesUp() throws Exception {
        int licencePort = Emulator.freePort();
        BufferedReader log = Emulator.stub("LicenseServer", licencePort);
        Emulator.start(Emulator.shippedJad(licencePort, Emulator.freePort()));
        String request = Emulator.request(log);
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
        assertFalse(menu.contains(Emulator.get("endlessEntry")));
    }
}
