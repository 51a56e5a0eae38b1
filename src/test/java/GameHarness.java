import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game as the host does, inside the test's JVM and with the MIDlet loaded by the
 * test's own class loader, so the test sees the game's static state. Keys go through GameScreen.
 */
class GameHarness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        waitState(BlockGame.STATE_MENU);
    }

    /** Holds the key for a few frames, so the game thread sees it, then lets it go. */
    static void press(int keyCode) {
        MainMidlet.screen.keyPressed(keyCode);
        pause(4 * MainMidlet.frameDelay);
        MainMidlet.screen.keyReleased(keyCode);
        pause(2 * MainMidlet.frameDelay);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitState(int state) {
        waitUntil("state " + state, () -> BlockGame.currentState == state);
    }

    static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; state " + BlockGame.currentState);
            pause(10);
        }
    }

    static Object get(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
