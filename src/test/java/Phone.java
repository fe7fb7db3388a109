/*
 * Starts the game jar once in MicroEmulator's headless device and gives tests reflective access to
 * it. Static fields of the canvas class are read and written by name, and canvas methods are
 * called by name and argument count. Key presses go through the canvas's own keyPressed and
 * keyReleased. Waits poll every 20 ms until a condition holds and fail the test on timeout. All
 * state here is static, so every test class in the JVM shares one running game, in whatever mode
 * the previous class left it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import static org.junit.Assert.fail;

/**
 * Runs target/game.jar in the MicroEmulator's headless device, as the phone does, and reaches the
 * game's own classes through the MIDlet's class loader. Keys go in as the phone's key events.
 */
final class Phone {
    /**
     * Negative codes as keyPressed receives them for the arrows, fire and soft keys; digit and
     * symbol keys are passed as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MIDlet midlet;
    static Class<?> game;
    static Object canvas;

    /** Starts the MIDlet once per test JVM and waits for its canvas to be shown. */
    static void boot() throws Exception {
        if (midlet == null) {
            // The device is given a 240×320 screen.
            org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "target/game.jar" });
            // Polls up to 400 times at 25 ms, about 10 s, for a current displayable. If none
            // appears, canvas stays null and the next line throws NullPointerException.
            for (int i = 0; i < 400 && canvas == null; i++) {
                Thread.sleep(25);
                midlet = MIDletBridge.getCurrentMIDlet();
                canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            }
            // game holds the canvas's class, whose static fields get, i and set reach.
            game = canvas.getClass();
        }
    }

    /** Boots, answers the sound prompt with sound off and leaves the title for the main menu. */
    static void toMainMenu() throws Exception {
        boot();
        waitMode(23, 20000);
        key(SOFT_RIGHT);
        waitMode(18, 5000);
        key(FIRE);
        waitMode(2, 5000);
    }

    /** From the main menu: a new game, its intro skipped, loading the first stage. */
    static void newGame() throws Exception {
        key(FIRE);
        waitMode(30, 3000);
        key(SOFT_LEFT);
        waitMode(20, 3000);
        key(SOFT_LEFT);
        waitMode(9, 3000);
    }

    /** Moves the main menu's ring to the item (the left key steps forward) and waits for it. */
    static void menuItem(int index) throws Exception {
        // After each Left press the 300 ms wait lets cursorIndex settle before it is read again.
        while (i("cursorIndex") != index) {
            key(LEFT);
            Thread.sleep(300);
        }
    }

    static Object get(String name) throws Exception {
        // The null receiver means only static fields can be read; an instance field would throw.
        return field(game, name).get(null);
    }

    static Object get(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    static int i(String name) throws Exception {
        // Going through Number lets byte, short, int and long fields all come back as int.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    static Class<?> type(String name) throws Exception {
        // Loading through the MIDlet's class loader yields the Class the running game uses, whose
        // statics hold its live state.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones;
        // setAccessible opens private ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls the game's static or the canvas's method of that name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        // Searches the canvas class and then its superclasses, and the first method matching the
        // name and argument count wins. Overloads with equal counts are not told apart.
        // Method.invoke unboxes and widens the arguments, so a Character such as '#' can reach an
        // int parameter.
        for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key, long enough for the game to see one press. */
    static void key(int code) throws Exception {
        // The trailing 100 ms after the release keeps the next press from running into this one.
        call("keyPressed", code);
        Thread.sleep(250);
        call("keyReleased", code);
        Thread.sleep(100);
    }

    /** Holds a key down for the given time. */
    static void hold(int code, long ms) throws Exception {
        call("keyPressed", code);
        Thread.sleep(ms);
        call("keyReleased", code);
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long ms) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // on timeout the given description is the failure message.
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
            Thread.sleep(20);
        }
    }

    static int state(String creature) throws Exception {
        // Reads a static field that holds a creature, then that object's own state field.
        Object c = get(creature);
        return ((Number) field(c.getClass(), "state").get(c)).intValue();
    }

    /** Waits for the loading screen to finish (its last step is frame 69) and starts the stage. */
    static void startStage() throws Exception {
        // frameCounter above 72 leaves a margin past frame 69 before FIRE is pressed.
        waitFor("loaded", () -> i("mode") == 9 && i("frameCounter") > 72, 20000);
        key(FIRE);
    }

    /** Waits for the pause menu's opening animation (18) to give way to the menu (19). */
    static void waitPauseMenu() throws Exception {
        waitFor("pause menu", () -> state("menuSprite") == 19, 5000);
    }

    /** Waits for the in-stage menu's opening animation (10) to end. */
    static void waitStageMenu() throws Exception {
        waitFor("stage menu", () -> state("mapSprite") != 10, 5000);
    }

    static void waitMode(int mode, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (i("mode") != mode) {
            if (System.currentTimeMillis() > end) {
                // The message reports the mode actually reached, read again when the wait fails.
                fail("mode " + i("mode") + " instead of " + mode);
            }
            Thread.sleep(20);
        }
    }
}
