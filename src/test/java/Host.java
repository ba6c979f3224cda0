import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * The test host: runs the real MIDlet DCChips in MicroEmulator's Headless host (no window, records
 * in memory, a 240 x 320 screen) inside the test's JVM, and drives it through the real canvas,
 * soft keys and taps. Every test class runs in a JVM of its own, so the MIDlet starts once per
 * class.
 */
public class Host {
    private static boolean launched;
    private static boolean started;

    /**
     * Starts the MIDlet (once per JVM) with the emulator's options given, e.g. "--propertiesjad",
     * "extras.jad", and waits for the sound question after the loading bar.
     */
    public static void launch(String... options) {
        if (!launched) {
            launched = true;
            // Headless adds --rms memory itself.
            String[] args = {"--appclassloader", "system", "--resizableDevice", "240", "320"};
            String[] all = java.util.Arrays.copyOf(args, args.length + options.length + 1);
            System.arraycopy(options, 0, all, args.length, options.length);
            all[all.length - 1] = "DCChips";
            Headless.main(all);
            until("the sound question", () -> screenIs(1), 20000);
        }
    }

    /**
     * Starts the MIDlet (once per JVM) and drives it to the main menu: the sound question is
     * answered no, and a key skips the splash and the intro.
     */
    public static void start() {
        if (!started) {
            started = true;
            launch();
            command(7);
            until("the splash", () -> DCChips.mode == 2, 5000);
            key(53);
            until("the intro", () -> DCChips.mode == 8, 5000);
            key(53);
            until("the main menu", () -> screenIs(2), 20000);
        }
    }

    /**
     * Tells whether the menu screen n shows.
     */
    public static boolean screenIs(int n) {
        return DCChips.mode == 1 && DCChips.currentScreen == n && (Integer) get("nextScreen") == -1;
    }

    /**
     * Holds a key for two frames, as a player does, then lets frames pass: a game reads the held
     * flags in its tick, and a release within the same frame would clear them before it.
     */
    public static void key(int keyCode) {
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }

    public static void press(int keyCode) {
        GameBase.canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        GameBase.canvas.keyReleased(keyCode);
    }

    /**
     * Waits until the command is on a soft key, then presses that soft key (-6 left, -7 right).
     */
    public static void command(int commandId) {
        int[] code = new int[1];
        until("command " + commandId + " on a soft key", () -> {
            int[] keys = (int[]) get(Platform.class, "softKeys");
            code[0] = keys[0] == commandId ? -6 : keys[1] == commandId ? -7 : 0;
            return code[0] != 0;
        }, 5000);
        key(code[0]);
    }

    /**
     * Taps for one frame, as a player does, then lets frames pass.
     */
    public static void tap(int x, int y) {
        GameBase.canvas.pointerPressed(x, y);
        frames(1);
        GameBase.canvas.pointerReleased(x, y);
        frames(2);
    }

    /**
     * Lets n frames pass: n updates that DCChips ran (it moves its lastTick), or fewer once the
     * MIDlet has quit. Inside an until condition, which holds the game's lock, no frame can pass.
     */
    public static void frames(int n) {
        for (int i = 0; i < n && !Thread.holdsLock(GameBase.getInstance()); i++) {
            long tick = (Long) get("lastTick");
            until("a frame", () -> (Long) get("lastTick") != tick || GameBase.getInstance().quitRequested, 5000);
        }
    }

    /**
     * Waits until c holds, checked between frames, or fails with what was awaited.
     */
    public static void until(String what, BooleanSupplier c, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            synchronized (GameBase.getInstance()) {
                if (c.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets play go on until c holds (about 10 s at most), closing any message box (a hint or a
     * stage's reward) with fire on the way, or fails with what was awaited.
     */
    public static void play(String what, BooleanSupplier c) {
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
            if (DCChips.inMessage) {
                key(53);
            } else {
                frames(1);
            }
        }
        until(what, c, 0);
    }

    /**
     * Goes back to the main menu from wherever the MIDlet is: the left soft key in play, on a box
     * or on the leave question (screen 23), else the right soft key, back.
     */
    public static void toMainMenu() {
        for (int i = 0; i < 40 && !screenIs(2); i++) {
            key(DCChips.mode != 1 || DCChips.inMessage || screenIs(23) ? -6 : -7);
            frames(10);
        }
    }

    public static Object get(String field) {
        return get(DCChips.class, field);
    }

    public static Object get(Class c, String field) {
        try {
            return field(c, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Class c, String field, Object value) {
        try {
            field(c, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Goes from the main menu to the play carousel (entry 1), steps right from the world card to
     * row, fires, dismisses the level text with fire and returns once the game plays (mode 3).
     */
    public static void enterRow(int row) {
        until("the main menu", () -> screenIs(2), 5000);
        MenuScreen menu = ((MenuScreen[]) get("screens"))[2];
        for (int i = 0; i < 10 && menu.selection != 1; i++) {
            key(menu.selection > 1 ? 50 : 56);
        }
        key(53);
        until("the play carousel", () -> screenIs(18), 5000);
        for (int i = 0; i < 13 && (Integer) get("currentLevel") != row; i++) {
            key(54);
        }
        key(53);
        until("the level text of row " + row, () -> DCChips.inMessage && DCChips.mode == 0, 20000);
        key(53);
        until("play", () -> DCChips.mode == 3, 20000);
    }
}
