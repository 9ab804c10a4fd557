import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in this JVM under MicroEmulator's headless host, the way the program is started:
 * from a JAD and the MIDlet jar (built here from target/classes, since tests run before the jar is
 * packaged), loaded by the emulator's MIDlet class loader. The game's classes live in that loader, so
 * GameScreen's statics are read and written by name, and keys go to the game canvas as the phone
 * sends them.
 */
final class Emulator {

    /** A build behind the licence check: no MRC and no demo, as the program is after a passed check. */
    static final String[] FULL_GAME = {
        "MIDlet-1: DINER2, , Game_DINER2_1P", "MIDlet-Name: DINER2", "MIDlet-Vendor: Test",
        "MIDlet-Version: 1.0.0", "MicroEdition-Profile: MIDP-2.0", "MicroEdition-Configuration: CLDC-1.1",
        "Glu-Left-Key-Code: -6", "Glu-Right-Key-Code: -7"};

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static File jar;

    private Emulator() {
    }

    /** Starts the MIDlet with a JAD of the lines given (its jar URL is added). */
    static void start(String... jadLines) throws Exception {
        File jad = jad(jadLines);
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", jad.getPath()});
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != null && get("canvas") != null;
            }
        }, 20000);
    }

    private static File jad(String... jadLines) throws IOException {
        File jad = File.createTempFile("test", ".jad", new File("target"));
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (int i = 0; i < jadLines.length; i++) {
            if (!jadLines[i].startsWith("MIDlet-Jar-URL:")) {
                out.write(jadLines[i] + "\n");
            }
        }
        out.write("MIDlet-Jar-URL: " + midletJar().getName() + "\n");
        out.close();
        return jad;
    }

    private static File midletJar() throws IOException {
        if (jar == null) {
            jar = new File("target/test-midlet.jar");
            java.util.jar.Manifest manifest = new java.util.jar.Manifest();
            manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
            for (int i = 0; i < 4; i++) {
                String[] pair = FULL_GAME[i].split(": ");
                manifest.getMainAttributes().putValue(pair[0], pair[1]);
            }
            JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
            addFiles(out, new File("target/classes"), "");
            out.close();
        }
        return jar;
    }

    private static void addFiles(JarOutputStream out, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addFiles(out, f, prefix + f.getName() + "/");
                continue;
            }
            out.putNextEntry(new JarEntry(prefix + f.getName()));
            FileInputStream in = new FileInputStream(f);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
    }

    /** A class of the running MIDlet, as its class loader holds it. */
    static Class<?> midletClass(String name) throws ClassNotFoundException {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a static field of GameScreen. */
    static Object get(String name) throws Exception {
        return field(midletClass("GameScreen"), name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean getBoolean(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /** Reads a field of an object of the MIDlet, or a static one when target is a class name. */
    static Object get(Object target, String name) throws Exception {
        if (target instanceof String) {
            return field(midletClass((String) target), name).get(null);
        }
        return field(target.getClass(), name).get(target);
    }

    /** Calls a static method of GameScreen by name (the first of that name and argument count). */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : midletClass("GameScreen").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the condition holds; fails after timeoutMs. */
    static void until(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the condition holds, pressing the key now and then (to answer or skip screens). */
    static void until(Callable<Boolean> condition, long timeoutMs, int keyCode) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            press(keyCode);
            Thread.sleep(300);
        }
    }

    /** Presses and releases a key on the game canvas, then gives the control loop time to read it. */
    static void press(int keyCode) throws Exception {
        Object canvas = get("canvas");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        Thread.sleep(60);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        Thread.sleep(120);
    }

    /** The entry selected in the menu on screen. */
    static String item() throws Exception {
        String[] items = (String[]) get("items");
        return items == null ? null : items[getInt("selectedItem")];
    }

    /** Waits for a screen (gameState, currentState), pressing the key now and then unless it is 0. */
    static void waitFor(final int gameState, final int state, long timeoutMs, int key) throws Exception {
        Callable<Boolean> there = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt("gameState") == gameState && getInt("currentState") == state;
            }
        };
        if (key == 0) {
            until(there, timeoutMs);
        } else {
            until(there, timeoutMs, key);
        }
    }

    /**
     * Ends the running MIDlet, as the phone does, and starts the MIDlet again from a JAD of the
     * lines given in the same emulator: the record stores are kept, as between two runs on a phone.
     */
    static void restart(String... jadLines) throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        if (before != null && before.getClass().getName().equals("Game_DINER2_1P")) {
            ((javax.microedition.midlet.MIDlet) before).notifyDestroyed();
        }
        org.microemu.app.Common emulator = (org.microemu.app.Common) field(org.microemu.app.Common.class, "instance").get(null);
        field(org.microemu.app.Common.class, "midletClassOrUrl").set(emulator, jad(jadLines).getPath());
        emulator.initMIDlet(true);
        MIDletBridge.setThreadMIDletContext(null);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != before && midlet.getClass().getName().equals("Game_DINER2_1P") && get("canvas") != null;
            }
        }, 20000);
    }

    /** Runs stubs/NAME.java on 127.0.0.1:port until this JVM ends; returns its output once it listens. */
    static BufferedReader stub(String name, int port) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process stub = new ProcessBuilder(java, "stubs/" + name + ".java", String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                stub.destroy();
            }
        });
        BufferedReader log = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String first = log.readLine();
        if (first == null || !first.contains("listening")) {
            throw new AssertionError(name + " did not start: " + first);
        }
        return log;
    }

    /** A port of 127.0.0.1 that nothing listens on (for a stand-in to take, or to stay closed). */
    static int freePort() throws IOException {
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** The next request line a stand-in printed, waited for up to 10 s. */
    static String request(final BufferedReader log) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return log.ready();
            }
        }, 10000);
        return log.readLine();
    }

    /** The shipped JAD, its two servers moved to these ports, with the lines given in place of theirs. */
    static String[] shippedJad(int licencePort, int upgradePort, String... more) throws Exception {
        java.util.List<String> lines = new java.util.ArrayList<String>(java.util.Arrays.asList(more));
        BufferedReader in = new BufferedReader(new FileReader("target/Game_DINER2_1P.jad"));
        for (String line; (line = in.readLine()) != null;) {
            boolean replaced = false;
            for (String given : more) {
                replaced |= given.startsWith(line.substring(0, line.indexOf(':') + 1));
            }
            if (!replaced) {
                lines.add(line.replace(":18080/", ":" + licencePort + "/").replace(":18081/", ":" + upgradePort + "/"));
            }
        }
        in.close();
        return lines.toArray(new String[0]);
    }

    /** Moves down the menu on screen to the entry held in the GameScreen field, and selects it. */
    static void choose(String field) throws Exception {
        Object entry = get(field);
        if (entry == null) {
            throw new AssertionError(field + " is null");
        }
        for (int i = 0; !entry.equals(item()); i++) {
            if (i >= 10) {
                throw new AssertionError(field + " not in the menu");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Record 1 of a record store of the game (0 progress, 2 licence), as the game reads it. */
    static DataInputStream record(int store) throws Exception {
        return new DataInputStream(new ByteArrayInputStream((byte[]) call("readRecord", store, 1)));
    }
}
