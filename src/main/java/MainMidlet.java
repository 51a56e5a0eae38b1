/*
 * MIDlet entry point that runs the whole game on one background thread and holds the static state
 * shared with the canvas, the game and the sound code. The thread waits until startApp sets
 * running and then loads the key/value settings from res.dat. It applies them, steps the splash
 * screens through paintFrame, and loads the fonts and creates the game before entering a
 * fixed-rate loop of BlockGame.tick and painting. Key callbacks from GameScreen arrive in
 * onKeyChanged as boolean flags that game code polls. Text is measured, wrapped and drawn from
 * per-font bitmap glyph strips, or from the system font with an outline when dynamic fonts are
 * configured.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable {

    /**
     * The thread starts at once but idles in run until startApp sets running. instance and screen
     * are assigned before it starts.
     */
    public MainMidlet() {
        instance = this;
        screen = new GameScreen();
        thread = new Thread(this);
        thread.start();
    }

    static DataInputStream openResource(String str) {
        // The leading slash makes the name absolute to the root of the application's resources.
        return new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(str).toString()));
    }

    /**
     * Each call collects garbage and yields before sleeping. Resetting lastFrameTime afterwards
     * lets the main loop tell time spent idling apart from time spent on the frame's own work.
     */
    static void idle(long millis) {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Advances one splash step per call. State 1 clears to white, 2 shows the "prov" image on
     * _provColor, 3 or 4 shows a second image on white, and 5 or 6 ends at 8. Odd states mean an
     * image is now showing, and run holds those for splashDelay. A missing image moves to the even
     * state, so no long wait happens.
     */
    static void drawLoadingScreen() {
        Image image = null;
        int color = 0;
        switch(loadState) {
        case 1:
            color = 0xffffff;
            GameScreen.graphics.setColor(color);
            // A fixed large rectangle fills the whole screen even though run paints state 1 before
            // updateScreenSize has set the size.
            GameScreen.graphics.fillRect(0, 0, 32767, 32767);
            loadState = 2;
            break;

        case 2:
            image = Sprite.loadFile("prov");
            color = getIntParam("_provColor", 0);
            loadState = image != null ? 3 : 4;
            break;

        case 3:
        case 4:
            image = Sprite.loadFile("herocraft");
            color = 0xffffff;
            loadState = image != null ? 5 : 6;
            break;

        case 5:
        case 6:
            loadState = 8;
            break;
        }
        if(image != null) {
            GameScreen.graphics.setColor(color);
            GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // The clip is reset to the logical screen so the centred image is not cut by an
            // earlier clip.
            GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.graphics.drawImage(image, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void run() {
        // Spins until startApp sets running. paused is also still true at this point.
        while(!running)  {
            idle(15L);
        }
        // With null, every plain entry of res.dat goes into resources, which all the parameter
        // reads below depend on.
        loadText(null);
        wapEnabled = getBoolParam("_WAP", wapEnabled);
        smsEnabled = getBoolParam("_SMS", smsEnabled);
        frameDelay = getIntParam("_TICK", (int)frameDelay);
        stallLimit = getIntParam("_LIMIT", (int)stallLimit);
        splashDelay = getIntParam("_SPLASH", (int)splashDelay);
        sleepDelay = getIntParam("_DEFSLP", (int)sleepDelay);
        leftSoftKey1 = getIntParam("_LSK1", leftSoftKey1);
        leftSoftKey2 = getIntParam("_LSK2", leftSoftKey2);
        rightSoftKey1 = getIntParam("_RSK1", rightSoftKey1);
        rightSoftKey2 = getIntParam("_RSK2", rightSoftKey2);
        menuKey = getIntParam("_MSK", menuKey);
        // State 1 clears the screen before the size is known, which is why that step fills a fixed
        // large area.
        if(loadState == 1)
            screen.paintFrame();
        screen.updateScreenSize();
        // Each pass paints one splash step, then waits frameDelay plus either splashDelay, when an
        // odd state shows an image, or another frameDelay.
        while(loadState < 7)  {
            screen.paintFrame();
            idle(frameDelay);
            idle(loadState % 2 == 1 ? splashDelay : frameDelay);
        }
        // The assignment stores the setting that the text code checks later. Only bitmap fonts
        // need loading.
        if(dynamicFont = getBoolParam("_DFVAL", dynamicFont)) {
            fontColor = getIntParam("_DFT", fontColor);
            fontShadowColor = getIntParam("_DFF", fontShadowColor);
        } else {
            loadFonts(new String[] {
                "font_", "font_hlp_", "font_menu_"
            });
        }
        getText("_SP");
        // The game object must exist before the loop, and paintFrame and the visibility callbacks
        // test logic to choose what to call.
        logic = new BlockGame();
        BlockGame.initialize();
        int skipPaint = 0;
        int stalled = 0;
        while(running) 
            try {
                // lastFrameTime also moves whenever idle runs during the frame, so comparing it
                // with frameStart shows whether the frame itself slept.
                frameStart = lastFrameTime = System.currentTimeMillis();
                if(paused) {
                    idle(frameDelay);
                } else {
                    // After a stall, the first resumed frame calls flushFrame before ticking.
                    if(stalled != 0) {
                        stalled = 0;
                        BlockGame.flushFrame();
                    }
                    BlockGame.tick();
                    if(skipPaint != 0)
                        skipPaint = 0;
                    else
                        screen.paintFrame();
                    long now = System.currentTimeMillis();
                    // Example with frameDelay 60 and sleepDelay 1: a 45 ms frame leaves 15, which
                    // is slept in full. A 70 ms frame leaves -10, so only 1 ms is slept.
                    long remaining = frameDelay - (now - frameStart);
                    long remainingSinceIdle = frameDelay - (now - lastFrameTime);
                    if(remaining >= sleepDelay)
                        Thread.sleep(remaining);
                    else
                    if(remaining < -stallLimit && remainingSinceIdle < -stallLimit && !paused) {
                        stalled = 1;
                        BlockGame.onBackKey();
                    } else {
                        // running late: paint only every other frame
                        if(remaining < 0L && remaining == remainingSinceIdle) {
                            if(skipPaint == 0)
                                skipPaint = 1;
                            else
                                skipPaint = 0;
                        }
                        Thread.sleep(sleepDelay);
                    }
                }
            }
            catch(Exception exception) {
                // An exception ends only the current frame. The loop carries on with the next one.
                exception.printStackTrace();
            }
        // Options are saved and sound stopped only if the game was created.
        if(logic != null) {
            BlockGame.saveOptions();
            SoundPlayer.stopSound();
        }
        // When destroyApp already ran, the platform is destroying the MIDlet, so it is not
        // notified again.
        if(!destroyed)
            notifyDestroyed();
    }

    protected void startApp() {
        // Setting running releases the waiting thread in run. Calling showNotify directly also
        // clears paused.
        running = true;
        Display.getDisplay(this).setCurrent(screen);
        screen.showNotify();
    }

    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing running ends the main loop. run then saves options again and, with destroyed
        // set, skips notifyDestroyed.
        destroyed = true;
        running = false;
        if(logic != null)
            BlockGame.saveOptions();
        thread = null;
        SoundPlayer.stopSound();
        SoundPlayer.clearSounds();
        System.gc();
    }

    /**
     * Each prefix is one font made of three parts, image files prefix0 to prefix2, each with a
     * matching .dat file. A .dat file holds a count byte, a spacing byte, and then a UTF string
     * and a width byte for each glyph. A part whose files fail keeps what was read before the
     * failure, and later parts still load.
     */
    static void loadFonts(String prefixes[]) {
        if(!dynamicFont) {
            charMaps = new String[prefixes.length][3];
            fontImages = new Image[prefixes.length][3];
            charOffsets = new int[prefixes.length][3][];
            charWidths = new byte[prefixes.length][3][];
            charSpacing = new int[prefixes.length][3];
            spaceWidths = new byte[prefixes.length];
            for(int i = 0; i < prefixes.length; i++)
                for(int j = 0; j < 3; j++)
                    try {
                        fontImages[i][j] = Sprite.loadFile(new StringBuffer().append(prefixes[i]).append(j).toString());
                        StringBuffer chars = new StringBuffer();
                        DataInputStream in = openResource(new StringBuffer().append(prefixes[i]).append(j).append(".dat").toString());
                        try {
                            byte count = in.readByte();
                            charSpacing[i][j] = in.readByte();
                            // One extra slot holds the end offset after the last glyph.
                            charOffsets[i][j] = new int[count + 1];
                            charWidths[i][j] = new byte[count + 1];
                            for(int k = 0; k < count; k++) {
                                // Characters are appended in strip order, so indexOf a character
                                // in charMaps gives its index into charWidths and charOffsets.
                                chars.append(in.readUTF());
                                charWidths[i][j][k] = in.readByte();
                                // The widest glyph of the font's parts is kept as the space width.
                                if(spaceWidths[i] < charWidths[i][j][k])
                                    spaceWidths[i] = charWidths[i][j][k];
                                // Offsets are running sums of widths: widths 5, 3 and 6 give
                                // offsets 0, 5, 8 and 14.
                                charOffsets[i][j][k + 1] = charOffsets[i][j][k] + charWidths[i][j][k];
                            }
                            in.close();
                        }
                        catch(Exception ignored) {
                        }
                        charMaps[i][j] = chars.toString();
                    }
                    catch(Exception ignored) {
                    }
        }
    }

    static void drawText(int font, String s, int x, int y, int anchor) {
        // Draws onto the shared screen Graphics.
        drawStyledText(font, GameScreen.graphics, s, x, y, anchor);
    }

    /**
     * anchor uses Graphics bits. HCENTER and RIGHT shift x, and BASELINE and BOTTOM shift y by
     * the measured width or height. The glyphs themselves are then drawn top-left.
     */
    static void drawStyledText(int font, Graphics graphics, String s, int x, int y, int anchor) {
        if(s == null || graphics == null)
            return;
        // Example: with x 100, HCENTER and text 40 wide, the glyphs start at x 80.
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= textWidth(font, s) >> 1;
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= textWidth(font, s);
        if((anchor & Graphics.BASELINE) == Graphics.BASELINE)
            y -= fontHeight(font) >> 1;
        if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= fontHeight(font);
        // Dynamic fonts ignore the font index and use the default system font.
        if(dynamicFont) {
            // system font with a one-pixel outline
            graphics.setColor(fontShadowColor);
            // The eight offset copies form the outline, and the text colour is drawn last on top.
            graphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(s, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(fontColor);
            graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(fontImages == null)
            return;
        // The caller's clip is saved because each glyph narrows it to one cell, and it is restored
        // after every glyph.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int pos = 0;
        for(int penX = x; pos < s.length(); pos++)
            if(s.charAt(pos) != ' ') {
                for(int part = 0; part < charMaps[font].length; part++) {
                    int index;
                    // Each part is searched in turn and the first part holding the character is
                    // used. A character found in no part is skipped without moving the pen.
                    if((index = charMaps[font][part].indexOf(s.charAt(pos))) == -1)
                        continue;
                    graphics.clipRect(penX, y, charWidths[font][part][index], fontImages[font][part].getHeight());
                    // The whole strip is drawn shifted left by the glyph's offset, inside a clip
                    // one glyph wide, so only that glyph appears.
                    graphics.drawImage(fontImages[font][part], penX - charOffsets[font][part][index], y, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    penX += charWidths[font][part][index] + charSpacing[font][part];
                    break;
                }

            } else {
                // A space advances by the font's widest glyph plus part 0's spacing.
                penX += spaceWidths[font] + charSpacing[font][0];
            }

    }

    /**
     * Bitmap fonts use the height of part 0's strip.
     */
    static int fontHeight(int font) {
        if(dynamicFont)
            return Font.getDefaultFont().getHeight();
        else
            return fontImages[font][0].getHeight();
    }

    /**
     * Sums the same advances that drawStyledText uses, so spacing after the last glyph is
     * included. Example: glyphs 5 and 3 wide with spacing 1 give 10.
     */
    static int textWidth(int font, String s) {
        if(dynamicFont)
            return Font.getDefaultFont().stringWidth(s);
        int width = 0;
        for(int pos = 0; pos < s.length(); pos++)
            if(s.charAt(pos) != ' ') {
                for(int part = 0; part < charMaps[font].length; part++) {
                    int index;
                    if((index = charMaps[font][part].indexOf(s.charAt(pos))) == -1)
                        continue;
                    width += charWidths[font][part][index] + charSpacing[font][part];
                    break;
                }

            } else {
                width += spaceWidths[font] + charSpacing[font][0];
            }

        return width;
    }

    /**
     * Joins the lines with newlines and cuts the result into pieces no wider than maxWidth. Each
     * piece grows until it is too wide or reaches a newline. The search then looks back for a
     * space or newline, then for punctuation, and finally hyphenates. Without fullSearch, the
     * look-back covers only the later half of the fitting span, which avoids very short lines.
     * Null or empty input returns null, a maxWidth not above the width of "WWWW" returns an empty
     * array, and an exception also returns an empty array.
     */
    static String[] wrapText(String lines[], int maxWidth, int font, boolean fullSearch) {
        if(lines == null || lines.length == 0)
            return null;
        StringBuffer joined = new StringBuffer();
        for(int k = 0; k < lines.length; k++)
            joined.append(lines[k]).append('\n');
        String s = joined.toString();
        String result[] = new String[0];
        if(maxWidth <= textWidth(font, "WWWW") || s == null)
            return result;
        try {
            Vector vector = new Vector();
            int start = 0;
            while(start < s.length()) {
                boolean found = false;
                int end;
                // end is exclusive. A piece that ends in a newline is stored without it, and found
                // skips the later searches.
                for(end = start + 1; end <= s.length(); end++) {
                    if(textWidth(font, s.substring(start, end)) > maxWidth) {
                        // Steps back to the longest length that fit.
                        end--;
                        break;
                    }
                    if(s.charAt(end - 1) == '\n') {
                        vector.addElement(s.substring(start, end - 1));
                        found = true;
                        break;
                    }
                }

                // limit is the fitting end that the later searches fall back on.
                int limit = end;
                // prefer breaking at a space or line break
                for(; end > start + (fullSearch ? 0 : limit - start >> 1) && !found; end--)
                    switch(s.charAt(end)) {
                    case ' ':
                    case '\n':
                        vector.addElement(s.substring(start, end));
                        found = true;
                        end++;
                        break;
                    }

                if(!found)
                    end = limit;
                // then after punctuation; a line containing '@' may break anywhere
                for(; !found && (s.substring(start, limit).lastIndexOf('@') > -1 ? end > start : end > start + (fullSearch ? 0 : limit - start >> 1)); end--) {
                    // '-' and '.' fall through to the shared break below, so the mark stays on the
                    // current line, unless the '@' check skips them.
                    switch(s.charAt(end - 1)) {
                    case '-':
                    case '.':
                        String head = s.substring(start, end);
                        int atPos = head.lastIndexOf('@');
                        int spacePos = head.lastIndexOf(' ');
                        int commaPos = head.lastIndexOf(',');
                        int exclamationPos = head.lastIndexOf('!');
                        int questionPos = head.lastIndexOf('?');
                        int colonPos = head.lastIndexOf(':');
                        int semicolonPos = head.lastIndexOf(';');
                        int ampersandPos = head.lastIndexOf('&');
                        // do not split inside an address after '@'
                        if(atPos > -1 && atPos > spacePos && atPos > commaPos && atPos > exclamationPos && atPos > questionPos && atPos > colonPos && atPos > semicolonPos && atPos > ampersandPos)
                            continue;
                    case '!':
                    case '&':
                    case ',':
                    case ':':
                    case ';':
                    case '?':
                    case '@':
                        vector.addElement(s.substring(start, end));
                        found = true;
                        end++;
                        break;
                    }
                }

                // no break point found: hyphenate the word
                if(!found && limit > start) {
                    // cut is how many fitting characters move to the next line to make room for
                    // the hyphen. When the character after the fit is a separator, a third
                    // (fullSearch) or a sixth of the span is cut. Example: 30 fitting characters
                    // without fullSearch move 5.
                    int cut = 1;
                    switch(s.charAt(limit)) {
                    default:
                        break;

                    case '\n':
                    case ' ':
                    case '!':
                    case '&':
                    case ',':
                    case '-':
                    case '.':
                    case ':':
                    case ';':
                    case '?':
                        cut = (limit - start) / (fullSearch ? 3 : 6);
                        cut = cut <= 0 ? 1 : cut;
                        break;
                    }
                    vector.addElement(new StringBuffer().append(s.substring(start, end = limit - cut)).append("-").toString());
                }
                // Leading spaces of the next piece are skipped.
                for(start = end; start < s.length() && s.charAt(start) == ' '; start++);
            }

            result = new String[vector.size()];
            vector.copyInto(result);
        }
        catch(Exception ignored) {
        }
        return result;
    }

    static void resetKeyStates() {
        // lastKey is left as it was.
        anyKeyPressed = false;
        keyStarPressed = false;
        keyHashPressed = false;
        softKeyPressed = false;
        clearPressed = false;
        key7Pressed = false;
        firePressed = false;
        upPressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
    }

    /**
     * Soft keys are matched against raw codes first, because getGameAction may reject them. Digit
     * key codes are also mapped directly, so keypads without game actions still work. 0, 1, 3 and
     * 9 are recognised but set no flag.
     */
    public static final void onKeyChanged(int keyCode, boolean pressed) {
        // Zero is ignored, which also keeps the soft-key codes that default to 0 from matching
        // every event.
        if(keyCode == 0)
            return;
        // lowKeySentinel and highKeySentinel default to the lowest and highest int and are matched
        // like the configured soft-key codes.
        if(keyCode == lowKeySentinel || keyCode == leftSoftKey2 || keyCode == leftSoftKey1) {
            softKeyPressed = pressed;
            return;
        }
        if(keyCode == highKeySentinel || keyCode == rightSoftKey2 || keyCode == rightSoftKey1) {
            clearPressed = pressed;
            return;
        }
        int gameAction = screen.getGameAction(keyCode);
        if(gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
            upPressed = pressed;
        else
        if(gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
            leftPressed = pressed;
        else
        if(gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
            rightPressed = pressed;
        else
        if(keyCode == Canvas.KEY_NUM0)
            ;
        else
        if(gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            downPressed = pressed;
        else
        if(gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
            firePressed = pressed;
        else
        if(keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM1)
            ;
        else
        if(keyCode == Canvas.KEY_NUM7)
            key7Pressed = pressed;
        else
        if(keyCode == Canvas.KEY_NUM9)
            ;
        else
        if(keyCode == Canvas.KEY_POUND)
            keyHashPressed = pressed;
        else
        if(keyCode == Canvas.KEY_STAR)
            keyStarPressed = pressed;
        // Releases never clear anyKeyPressed here.
        if(pressed)
            anyKeyPressed = true;
        // Soft keys return earlier, so lastKey is updated only for the other codes, on both press
        // and release.
        lastKey = keyCode;
    }

    // With null, loads all plain "key: value" entries; otherwise returns the value of the given "__" entry.
    static String loadText(String wanted) {
        DataInputStream in = openResource("res.dat");
        try {
            if(in != null)
                for(String line; (line = in.readUTF()) != null;) {
                    int colon;
                    if((colon = line.indexOf(':')) <= -1)
                        continue;
                    String key = line.substring(0, colon);
                    if(wanted == null && !key.startsWith("__")) {
                        // The value starts two characters after the colon, skipping ": ". Example:
                        // "_TICK: 40" stores "40" under "_TICK".
                        resources.put(key, line.substring(colon + 2, line.length()));
                        continue;
                    }
                    if(key.startsWith("__") && wanted != null && key.compareTo(wanted) == 0) {
                        return line.substring(colon + 2, line.length());
                    }
                }

        }
        catch(Exception ignored) {
        }
        finally {
            try {
                in.close();
            }
            catch(Exception ignored) {
            }
        }
        // Reached only when no "__" value was returned.
        idle(1L);
        return null;
    }

    /**
     * Keys starting with "__" read res.dat again, plain keys come from resources, and a missing
     * key starting with "_" falls back to the same key without it. Each "_" key is removed after
     * use, so its own entry is read only once. A missing key returns a marker, for example
     * "-=TITLE=-" for "title".
     */
    static String getText(String key) {
        String text = null;
        if(key != null) {
            if(key.startsWith("__"))
                text = loadText(key);
            else
            if(resources.containsKey(key))
                text = (String)resources.get(key);
            else
            if(key.startsWith("_"))
                text = getText(key.substring(1));
            if(key.startsWith("_"))
                resources.remove(key);
        }
        if(text != null)
            return text;
        else
            return new StringBuffer().append("-=").append(String.valueOf(key).toUpperCase()).append("=-").toString();
    }

    /**
     * A value that is missing or unparsable keeps the default value. The same "_" fallback and
     * removal rule as getText applies.
     */
    static int getIntParam(String key, int value) {
        if(key != null) {
            if(resources.containsKey(key))
                try {
                    value = Integer.parseInt((String)resources.get(key));
                }
                catch(Exception ignored) {
                }
            else
            if(key.startsWith("_"))
                value = getIntParam(key.substring(1), value);
            if(key.startsWith("_"))
                resources.remove(key);
        }
        return value;
    }

    /**
     * Any nonzero integer gives true and 0 gives false. Other text keeps the default, with the
     * same lookup and removal as getIntParam.
     */
    static boolean getBoolParam(String key, boolean value) {
        if(key != null) {
            if(resources.containsKey(key))
                try {
                    value = Integer.parseInt((String)resources.get(key)) != 0;
                }
                catch(Exception ignored) {
                }
            else
            if(key.startsWith("_"))
                value = getBoolParam(key.substring(1), value);
            if(key.startsWith("_"))
                resources.remove(key);
        }
        return value;
    }

    /**
     * Counts the separators to size the array, then takes fields off the end. Example: "a,b,,c"
     * with ',' gives a, b, an empty string and c. Text without the separator gives one element.
     * With translate, s is first looked up as a getText key.
     */
    static String[] splitString(String s, boolean translate, char c) {
        if(translate)
            s = getText(s);
        int i = 1;
        for(int j = 0; j < s.length(); j++)
            if(s.charAt(j) == c)
                i++;

        String parts[] = new String[i];
        for(; --i > 0;) {
            parts[i] = s.substring(s.lastIndexOf(c) + 1);
            s = s.substring(0, s.lastIndexOf(c));
        }

        parts[0] = s;
        return parts;
    }

    /**
     * Reads bytes as characters up to a carriage return, then discards one more byte, the expected
     * line feed. An empty line returns null, and the end of the stream throws.
     */
    static String readLine(DataInputStream in) throws Exception {
        StringBuffer line = new StringBuffer();
        byte b;
        while((b = in.readByte()) != '\r') 
            line.append((char)b);
        in.readByte();
        if(line.length() > 0)
            return line.toString();
        else
            return null;
    }

    static MainMidlet instance;
    static BlockGame logic;
    static GameScreen screen;
    private static Thread thread;
    /**
     * Splash step for drawLoadingScreen. run leaves the splash loop once it reaches 7 or more.
     */
    private static int loadState = 1;
    static long frameStart;
    static long lastFrameTime;
    /**
     * Target frame length in ms, from _TICK.
     */
    static long frameDelay = 60L;
    /**
     * How many ms late a frame must be, from frame start and from the last idle, before it counts
     * as a stall.
     */
    static long stallLimit = 2000L;
    static long splashDelay = 2000L;
    /**
     * The smallest remaining time that is slept in full, and the short sleep used otherwise.
     */
    static long sleepDelay = 1L;
    static boolean running = false;
    /**
     * Starts true, so the main loop only idles until showNotify runs.
     */
    static boolean paused = true;
    static boolean wapEnabled = false;
    static boolean smsEnabled = false;
    private static boolean destroyed = false;
    private static int fontColor = 0;
    private static int fontShadowColor = 0;
    /**
     * Font tables are indexed by font and then part, with per-glyph arrays innermost, and are
     * filled by loadFonts.
     */
    private static Image fontImages[][];
    private static int charOffsets[][][];
    private static byte charWidths[][][];
    private static String charMaps[][];
    private static int charSpacing[][];
    private static boolean dynamicFont = false;
    private static byte spaceWidths[];
    static boolean debugBorder = false;
    private static int leftSoftKey1 = -6;
    private static int leftSoftKey2 = 0;
    static int lowKeySentinel = 0x80000000;
    private static int rightSoftKey1 = -7;
    private static int rightSoftKey2 = 0;
    static int highKeySentinel = 0x7fffffff;
    private static int menuKey = 0;
    static boolean leftPressed = false;
    static boolean rightPressed = false;
    static boolean upPressed = false;
    static boolean firePressed = false;
    static boolean downPressed = false;
    static boolean key7Pressed = false;
    static boolean keyHashPressed = false;
    static boolean keyStarPressed = false;
    static boolean softKeyPressed = false;
    static boolean clearPressed = false;
    static boolean anyKeyPressed = false;
    static int lastKey;
    /**
     * Settings and texts from res.dat. Keys starting with "_" are removed as they are read.
     */
    private static Hashtable resources = new Hashtable();

}
