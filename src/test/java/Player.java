import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game in MicroEmulator's headless mode, one emulator per test JVM, and plays it as a
 * player does: key codes as the host sends them, the Form's own commands, hide and show.
 */
final class Player {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static LoveALemmingMidlet midlet;
    static LemmingScreen screen;
    private static byte[] named;

    /** Starts the MIDlet, or closes and starts it again; the record store stays. */
    static LemmingScreen start() {
        stop();
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "LoveALemming.jad", "LoveALemmingMidlet" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (LoveALemmingMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the game canvas", () -> midlet.display.getCurrent() instanceof LemmingScreen);
        screen = (LemmingScreen) midlet.display.getCurrent();
        return screen;
    }

    /** Ends the MIDlet and waits until its game thread has ended. */
    static void stop() {
        if (midlet != null) {
            Thread game = (Thread) get(GameCanvas.class, screen, "thread");
            midlet.exit();
            midlet = null;
            if (game != null) {
                waitFor("the game thread to stop", () -> game.getState() == Thread.State.TERMINATED);
            }
        }
    }

    /** Starts a fresh game with no saved state. */
    static LemmingScreen fresh() {
        stop();
        deleteStore();
        return start();
    }

    static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("LAL0");
        } catch (Exception ex) {
        }
    }

    /**
     * Starts again from the saved game of a newly named pet, the same for every test, and waits
     * for the pet screen.
     */
    static LemmingScreen pet() throws Exception {
        if (named == null) {
            name(fresh(), "Rex");
            RecordStore rs = RecordStore.openRecordStore("LAL0", false);
            named = rs.getRecord(1);
            rs.closeRecordStore();
        } else {
            stop();
            deleteStore();
            RecordStore rs = RecordStore.openRecordStore("LAL0", true);
            rs.addRecord(named, 0, named.length);
            rs.closeRecordStore();
        }
        return restart();
    }

    /** Starts again from what the game saved and waits for the pet screen. */
    static LemmingScreen restart() {
        start();
        skipIntro();
        waitFor("the pet screen", () -> screen.stage == 0 && screen.scene == 0);
        return screen;
    }

    static void skipIntro() {
        waitFor("the intro", () -> screen.currentScreen == 0);
        while ((Integer) get(screen, "introIndex") < 2) {
            key(screen.getKeyCode(Canvas.FIRE), () -> (Integer) get(screen, "introIndex") < 2);
        }
        waitFor("the pet screen", () -> screen.currentScreen == 1);
    }

    /** Goes through a new player's first minutes up to a named, saved pet. */
    static void name(LemmingScreen s, String name) throws Exception {
        answer(nameForm(s), name);
        waitFor("the pet screen", () -> midlet.display.getCurrent() == s && s.scene == 0);
    }

    /** Goes through a new player's first minutes up to the form that asks for a name. */
    static Form nameForm(LemmingScreen s) {
        skipIntro();
        // The lemming first waits in its box, then tells how it arrived, then asks for a name.
        waitFor("the arrival text", () -> s.scene == 4 && s.leftLabel != null);
        softLeft();
        waitFor("the name question", () -> s.scene == 3);
        softLeft();
        return form();
    }

    static Form form() {
        waitFor("a form", () -> midlet.display.getCurrent() instanceof Form);
        return (Form) midlet.display.getCurrent();
    }

    /** Types into the form's field and picks its OK command. */
    static void answer(Form form, String text) throws Exception {
        ((javax.microedition.lcdui.TextField) form.get(1)).setString(text);
        command(form, Command.OK);
    }

    static void command(Displayable form, int type) throws Exception {
        java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(form);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getCommandType() == type) {
                screen.commandAction(c, form);
                return;
            }
        }
        throw new AssertionError("the form has no command of type " + type);
    }

    static void softLeft() {
        key(SOFT_LEFT);
    }

    static void softRight() {
        key(SOFT_RIGHT);
    }

    /** Presses and releases a game-action key (Canvas.UP, FIRE, ...). */
    static void press(int gameAction) {
        key(screen.getKeyCode(gameAction));
    }

    static void press(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            press(gameAction);
        }
    }

    /**
     * Presses and releases a key, then waits until the game has taken it and let it go, or has
     * put another screen (a form) in front of the canvas.
     */
    static void key(int keyCode) {
        key(keyCode, () -> true);
    }

    /**
     * The same, but only between two frames, where the game cannot lose the key (one that lands
     * while updateKeyState runs is lost, on a phone too), a soft key only while its label shows,
     * and only if wanted still holds there.
     */
    static void key(int keyCode, BooleanSupplier wanted) {
        Object lock = get(GameCanvas.class, screen, "lock");
        Thread thread = (Thread) get(GameCanvas.class, screen, "thread");
        boolean pressed = false;
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (lock) {
                if ((thread == null || waitsFor(thread, lock))
                        && !(keyCode == SOFT_LEFT && screen.leftLabel == null)
                        && !(keyCode == SOFT_RIGHT && screen.rightLabel == null)) {
                    if (wanted.getAsBoolean()) {
                        screen.keyPressed(keyCode);
                        screen.keyReleased(keyCode);
                        pressed = true;
                    }
                    break;
                }
            }
            assertTrue("timed out waiting for the game between frames", System.currentTimeMillis() < end);
            Thread.yield();
        }
        if (pressed) {
            waitFor("the key to be taken", () -> midlet.display.getCurrent() != screen
                    || get(GameCanvas.class, screen, "thread") == null
                    || screen.keyState == 0 && screen.pressedKeys == 0
                    && (Integer) get(GameCanvas.class, screen, "previousKeys") == 0);
        }
    }

    static boolean waitsFor(Thread thread, Object lock) {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
        return info != null && info.getLockInfo() != null
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
    }

    /** Opens the menu from the pet screen and picks the entries with the given text indices. */
    static void menu(int... texts) {
        softLeft();
        for (int text : texts) {
            pick(text);
        }
    }

    /** Picks the entry with the given text index in the menu shown. */
    static void pick(int text) {
        waitFor("a menu", () -> screen.stage == 7 && get(screen, "menuItems") != null);
        String wanted = LocalizedStrings.getString(text);
        int index = ((Vector) get(screen, "menuItems")).indexOf(wanted);
        assertTrue(wanted + " in the menu", index >= 0);
        press(Canvas.DOWN, index);
        softLeft();
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, done, 10000);
    }

    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen.currentScreen
                        + ", stage " + screen.stage + ", scene " + screen.scene + ", menu "
                        + get(screen, "menuId") + ", shown "
                        + midlet.display.getCurrent() + ")");
            }
            Thread.yield();
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** Makes the rolls of the game's shared Random come out as the given values, in turn. */
    static void rolls(int... values) {
        set(GameCanvas.class, null, "random", new Random() {
            int next;

            public int nextInt() {
                return values[next++ % values.length];
            }
        });
    }

    static Object get(Object target, String name) {
        Class type = target.getClass();
        while (true) {
            try {
                return get(type, target, name);
            } catch (AssertionError ex) {
                type = type.getSuperclass();
                if (type == null) {
                    throw ex;
                }
            }
        }
    }

    static Object get(Class type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(Class type, Object target, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
