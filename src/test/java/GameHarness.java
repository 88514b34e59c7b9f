import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs target/game.jad in MicroEmulator, headless and in-process, as org.microemu.app.Headless does (240x320, RMS in
 * memory). The MIDlet is loaded by the emulator's MIDlet class loader, so GameCanvas's statics are reached through
 * game(). Every throwable the emulator logs (e.g. one escaping the game thread) is kept in errors.
 */
public final class GameHarness {
    /** MIDP key codes as the default device delivers them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7,
            NUM2 = 50, NUM4 = 52, NUM5 = 53, NUM6 = 54, NUM8 = 56;
    public static final long FRAME = 85;

    public final List<Throwable> errors = new ArrayList<Throwable>();
    private final Common emu;
    private MIDlet midlet;
    private Class<?> game;

    public GameHarness() throws Exception {
        this("target/game.jad");
    }

    public GameHarness(String jad) throws Exception {
        Logger.addAppender(e -> {
            if (e.getThrowable() != null && e.getLevel() != LoggingEvent.INFO && !(e.getThrowable() instanceof ThreadDeath)) {
                synchronized (errors) {
                    errors.add(e.getThrowable());
                }
            }
        });
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        emu = (Common) f.get(new Headless());
        emu.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet from the JAD with fresh classes (fresh statics); the RMS is kept. Waits for the game thread. */
    public void start() throws Exception {
        emu.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        waitFor("game thread started", 10000, () -> get("instance") != null);
    }

    /** Ends the MIDlet as the emulator would, then stops its threads (the game loop never returns by itself). */
    @SuppressWarnings("deprecation")
    public void stop() throws Exception {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        if (c != null) {
            c.getMIDletAccess().destroyApp(true);
            MIDletBridge.destroyMIDletContext(c);
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("org.microemu.app.util.MIDletThread") && t != Thread.currentThread()) {
                t.stop();
                t.join(2000);
            }
        }
    }

    /** Stops the game and starts it again in this JVM, with the same in-memory record stores. */
    public void restart() throws Exception {
        stop();
        start();
    }

    /** True once the MIDlet has called notifyDestroyed (the emulator then shows its launcher). */
    public boolean exited() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public Class<?> game() {
        return game;
    }

    public Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public int getInt(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a static field; a number is converted to the field's primitive type. */
    public void set(String name, Object value) throws Exception {
        Field f = field(name);
        Class<?> t = f.getType();
        if (value instanceof Number) {
            Number n = (Number) value;
            value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                    : t == long.class ? (Object) n.longValue() : t == int.class ? (Object) n.intValue() : value;
        }
        f.set(null, value);
    }

    /** Calls a static method of GameCanvas by name (first one with that name and argument count). */
    public Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return unchecked(() -> java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Delivers a press to the canvas, as the emulator does, and waits until the game loop has taken it. */
    public void press(int key) throws Exception {
        Object canvas = get("instance");
        keyEvent(canvas, "keyPressed", key);
        waitFor("press taken", 10000, () -> getInt("keyPressCount") == 0 || exited());
    }

    public void release(int key) throws Exception {
        Object canvas = get("instance");
        keyEvent(canvas, "keyReleased", key);
        waitFor("release taken", 10000, () -> getInt("keyReleaseCount") == 0 || exited());
    }

    /** Press, one frame held, release, one frame. */
    public void tap(int key) throws Exception {
        press(key);
        sleep(FRAME);
        release(key);
        sleep(FRAME);
    }

    /**
     * From start-up: skips the intro (scene 6) with a key; on a first run the menu asks for the language (list 3), and
     * the language in focus (the one matching the locale) is taken. Waits for the main menu (scene 1, list 0) at rest.
     */
    public void toMenu() throws Exception {
        waitFor("intro", 20000, () -> getInt("currentScene") == 6 && getInt("sceneTicks") > 3);
        tap(NUM5);
        waitFor("menu", 30000, () -> getInt("currentScene") == 1 && menuAtRest());
        if (getInt("menuId") == 3) {
            tap(SOFT_L);
        }
        waitFor("main menu", 30000, () -> getInt("currentScene") == 1 && getInt("menuId") == 0 && menuAtRest());
    }

    /** True when the carousel menu (scene 1 or 8) is at rest and takes keys. */
    public int scene() throws Exception {
        return getInt("currentScene");
    }

    public void toScene(int s, long ms) throws Exception {
        waitFor("scene " + s, ms, () -> scene() == s && getInt("nextScene") == 0);
    }

    public void atList(int list) throws Exception {
        waitFor("list " + list, 10000, () -> scene() == 1 && getInt("menuId") == list && menuAtRest());
    }

    /**
     * From the main menu: New game (past the message that a saved game will be lost), the level in the level select,
     * skips the level intro and a hint box.
     */
    public void play(int level, long sceneWait) throws Exception {
        choose(2);
        waitFor("level select or message", 10000, () -> scene() == 14 || scene() == 1 && getInt("menuId") == 1);
        if (scene() == 14) {
            tap(SOFT_L);
        }
        atList(1);
        choose(level);
        toScene(3, sceneWait);
        tap(NUM5);
        toScene(4, sceneWait);
        waitFor("play or hint", 20000, () -> getInt("sceneTicks") > 21 || getInt("hintTimer") > 0 && getInt("hintTimer") < 96);
        if (getInt("hintTimer") > 0) {
            tap(NUM5);
        }
        waitFor("play", 10000, () -> getInt("sceneTicks") > 21 && getInt("hintTimer") == 0);
    }

    public boolean menuAtRest() throws Exception {
        return getInt("carouselState") == 0 && getInt("nextScene") == 0;
    }

    /** In a carousel menu at rest, steps right until the entry for option (itemIds[selectedIndex]) is in focus, then selects it. */
    public void choose(int option) throws Exception {
        for (int i = 0; ((int[]) get("itemIds"))[getInt("selectedIndex")] != option; i++) {
            if (i > 10) {
                throw new AssertionError("no menu entry " + option);
            }
            int b = getInt("selectedIndex");
            tap(NUM6);
            waitFor("carousel moved", 5000, () -> menuAtRest() && getInt("selectedIndex") != b);
        }
        tap(SOFT_L);
    }

    /** Waits until cond holds; fails (AssertionError naming what) after ms, or at once if the game logged an error. */
    public void waitFor(String what, long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            synchronized (errors) {
                if (!errors.isEmpty()) {
                    throw new AssertionError("error while waiting for " + what, errors.get(0));
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A record of an in-memory record store, or null if the store or record is absent. */
    public byte[] record(String store, int id) throws Exception {
        if (!Arrays.asList(nz(emu.getRecordStoreManager().listRecordStores())).contains(store)) {
            return null;
        }
        RecordStore rs = emu.getRecordStoreManager().openRecordStore(store, false);
        try {
            return id <= rs.getNextRecordID() - 1 ? rs.getRecord(id) : null;
        } catch (Exception e) {
            return null;
        } finally {
            rs.closeRecordStore();
        }
    }

    private static String[] nz(String[] a) {
        return a == null ? new String[0] : a;
    }

    /**
     * Method.invoke on a MIDlet class fails from its 16th call (the accessor class it then generates cannot be defined
     * under the MIDlet class loader: NoClassDefFoundError jdk/internal/reflect/MethodAccessorImpl), so the game's
     * methods are called through method handles.
     */
    private static void keyEvent(Object canvas, String name, int key) throws Exception {
        unchecked(() -> java.lang.invoke.MethodHandles.publicLookup().findVirtual(canvas.getClass(), name,
                java.lang.invoke.MethodType.methodType(void.class, int.class)).invoke(canvas, key));
    }

    private interface Call {
        Object call() throws Throwable;
    }

    private static Object unchecked(Call c) throws Exception {
        try {
            return c.call();
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Copies target/game.jad and game.jar to a temporary folder and returns the JAD's path there, so that a build
     * running meanwhile cannot replace the suite under a test class that restarts the MIDlet.
     */
    public static String snapshot() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("game");
        for (String f : new String[] {"game.jar", "game.jad"}) {
            java.nio.file.Files.copy(java.nio.file.Paths.get("target", f), dir.resolve(f));
        }
        return dir.resolve("game.jad").toString();
    }

    /** Deletes every record store (call between stop() and start() for a first run). */
    public void clearRecords() throws Exception {
        for (String s : nz(emu.getRecordStoreManager().listRecordStores())) {
            emu.getRecordStoreManager().deleteRecordStore(s);
        }
    }

    /** Stops the game, wipes the record stores and the kept errors, and starts it again: a first run. */
    public void firstRun() throws Exception {
        stop();
        clearRecords();
        synchronized (errors) {
            errors.clear();
        }
        start();
    }

    /**
     * Runs task while the game loop is held at its paint (the canvas's lock, which paint takes), so no key is taken
     * and no game static changes under the task.
     */
    public <T> T frozen(Callable<T> task) throws Exception {
        synchronized (get("instance")) {
            waitFor("game loop held", 5000, () -> Thread.getAllStackTraces().keySet().stream().anyMatch(
                    t -> t.getState() == Thread.State.BLOCKED && Arrays.toString(t.getStackTrace()).contains("GameCanvas.paint"))
                    && Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains("repaintAndWait")));
            return task.call();
        }
    }
}
