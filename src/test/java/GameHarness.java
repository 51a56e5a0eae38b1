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
        // Record stores are kept in memory, so a run starts without saved data.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        waitState(BlockGame.STATE_MENU);
    }

    /** Holds the key for a few frames, so the game thread sees it, then lets it go. */
    static void press(int keyCode) {
        MainMidlet.screen.keyPressed(keyCode);
        // Held for four frames and then released for two, so each press is seen once and the next
        // press starts clean. With a 50 ms frame, that is 300 ms a press.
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
        // Gives up after 20 seconds and names the state the game was in.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; state " + BlockGame.currentState);
            pause(10);
        }
    }

    /** From the menu, through the easy difficulty and the briefing, into a level's play. */
    static void startLevel() {
        press(DOWN);
        press(FIRE);
        waitState(7);
        // Moves the highlight to choice 0, easy, whatever choice was kept from before.
        while (Dialog.dialogStyle > 0)
            press(UP);
        press(FIRE);
        waitState(BlockGame.STATE_BRIEFING);
        press(FIRE);
        waitUntil("the level", () -> (Integer) get(BlockGame.class, "mode") == 2);
    }

    /** Runs the change between ticks: the game loop idles while paused. */
    static void whilePaused(Runnable change) {
        MainMidlet.paused = true;
        // Three frames let a tick that is already running finish before the change.
        pause(3 * MainMidlet.frameDelay);
        change.run();
        MainMidlet.paused = false;
    }

    /** A Random that gives the scripted numbers first, then random ones. */
    static class Script extends java.util.Random {
        final java.util.LinkedList<Integer> next = new java.util.LinkedList<>();

        Script(int... values) {
            for (int value : values)
                next.add(value);
        }

        @Override
        public int nextInt() {
            // Scripted values come out in the order given, each once.
            return next.isEmpty() ? super.nextInt() : next.poll();
        }
    }

    /**
     * Static fields only, private ones included; a missing name becomes a RuntimeException.
     */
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
            // A boxed value, such as an Integer for an int field, is unboxed by Field.set.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
