/*
 * Full-screen canvas that owns the shared Graphics buffer and the logical screen size that drawing
 * code reads, and passes platform callbacks on to MainMidlet's static state. updateScreenSize may
 * replace the real canvas size with a configured one. paintFrame then sets the translation and
 * clip before BlockGame or the splash sequence draws, and flushes the frame. Key events become
 * MainMidlet key flags, and visibility changes set the running and paused flags. A size change
 * fetches the buffer and the size again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas {

    GameScreen() {
        // False keeps game keys delivered through keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        // The stored Graphics is shared statically with all drawing code. sizeChanged replaces it.
        graphics = getGraphics();
    }

    /**
     * _EW and _EH set an emulated screen size, and any difference from the canvas turns clipping
     * on. Example: on a 240x320 canvas with _EW 176 and _EH 208, the offsets become 32 and 56 and
     * the logical size becomes 176x208. If only one dimension differs, no offset is set and
     * drawing stays at the top-left.
     */
    final void updateScreenSize() {
        clipEnabled = MainMidlet.getBoolParam("_CLIP", clipEnabled);
        screenWidth = getWidth();
        screenHeight = getHeight();
        int width = MainMidlet.getIntParam("_EW", screenWidth);
        int height = MainMidlet.getIntParam("_EH", screenHeight);
        if(width != screenWidth || height != screenHeight) {
            clipEnabled = true;
            // center the emulated screen when both sizes differ
            if(width != screenWidth && height != screenHeight) {
                offsetX = screenWidth - width >> 1;
                offsetY = screenHeight - height >> 1;
            }
            // All later drawing uses this logical size, not the canvas size.
            screenHeight = height;
            screenWidth = width;
        }
    }

    final void paintFrame() {
        try {
            if(clipEnabled) {
                if(offsetX != 0 || offsetY != 0)
                    graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
                // The clip starts at the translated origin, so it covers just the logical screen.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // Until the game object exists, each frame draws one splash step instead.
            if(MainMidlet.logic != null)
                BlockGame.refreshScreen();
            else
                MainMidlet.drawLoadingScreen();
            // With debugBorder set, a red outline blinks around the logical screen. It shows while
            // the time divided by half of splashDelay is even, so with the default 2000 ms it
            // toggles every second.
            if(MainMidlet.debugBorder && System.currentTimeMillis() / (MainMidlet.splashDelay >> 1) % 2L == 0L) {
                graphics.setColor(0xff0000);
                graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            }
        }
        catch(Exception ignored) {
        }
        // The frame is flushed even when drawing threw, so partial output still appears.
        flushGraphics();
    }


    /**
     * Returns the platform's result, which in MIDP is true when the MIDlet must exit before the
     * request can be served.
     */
    static boolean openUrl(String url) {
        boolean handled;
        try {
            // Any exception counts as not handled.
            handled = MainMidlet.instance.platformRequest(url);
        }
        catch(Exception exception) {
            return false;
        }
        return handled;
    }

    protected final void keyPressed(int keyCode) {
        MainMidlet.onKeyChanged(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        MainMidlet.onKeyChanged(keyCode, false);
    }

    /**
     * startApp also calls this directly. Clearing paused lets the main loop tick again.
     */
    protected final void showNotify() {
        MainMidlet.running = true;
        MainMidlet.paused = false;
        if(MainMidlet.logic != null)
            BlockGame.flushFrame();
    }

    /**
     * pauseApp also calls this. Setting paused makes the main loop only idle.
     */
    protected final void hideNotify() {
        MainMidlet.paused = true;
        if(MainMidlet.logic != null)
            BlockGame.onBackKey();
    }

    /**
     * The size is read again, and once the game logic exists its next tick lays the screen out
     * anew.
     */
    protected final void sizeChanged(int width, int height) {
        // The canvas draws into a new buffer of the new size.
        graphics = getGraphics();
        updateScreenSize();
        if(MainMidlet.logic != null)
            BlockGame.statePending = true;
    }

    protected final void pointerPressed(int x, int y) {
    }

    /**
     * Releasing the pointer clears every key flag. Presses and drags do nothing.
     */
    protected final void pointerReleased(int x, int y) {
        MainMidlet.resetKeyStates();
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Translation that centres an emulated screen. It stays zero otherwise.
     */
    private int offsetX;
    private int offsetY;
    private boolean clipEnabled = false;
    /**
     * Logical size, possibly the emulated one, read by splash and text drawing.
     */
    static int screenWidth;
    static int screenHeight;
    static Graphics graphics;
}
