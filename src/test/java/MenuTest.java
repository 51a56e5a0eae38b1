/*
 * Drives the running game through its main menu and dialogs with simulated key presses, and reads
 * or calls Dialog's private members by reflection to check the result. The game starts once for
 * the whole class, so every test begins where the one before it left off. Most tests end back at
 * the menu, but d_ leaves a saved game that e_ relies on. f_ and g_ pause the game loop and call
 * Dialog directly, so the game thread cannot consume the key flags they set.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * Tests run in name order, and the letter prefixes set that order; reordering them breaks e_,
 * which needs the saved game d_ leaves behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void startGame() {
        // start() returns only once the menu state is reached, so the first test can read the menu
        // at once.
        start();
    }

    /** Moves the menu highlight to the item with the given id and selects it. */
    static void select(int id) {
        // The id must be one of the menu's ids, because the loop has no limit; selectedOption
        // wraps at the end, so any existing id is reached.
        int[] ids = (int[]) get(Dialog.class, "menuIds");
        // menuSelected is read again after each press because the game thread is what moves it.
        while (ids[(Integer) get(Dialog.class, "menuSelected")] != id)
            press(DOWN);
        press(FIRE);
    }

    static String shownMenuText(int item) throws Exception {
        // menuText is private; calling it shows the alternative that the item's value picks, e.g.
        // value 1 of "Sound: off|Sound: on" gives "Sound: on".
        Method method = Dialog.class.getDeclaredMethod("menuText", int.class);
        method.setAccessible(true);
        return (String) method.invoke(null, item);
    }

    @Test
    public void a_menuMovesAndSoundToggles() throws Exception {
        // setMenuSize resets the highlight to item 0.
        assertEquals(0, get(Dialog.class, "menuSelected"));
        press(DOWN);
        press(DOWN);
        assertEquals(2, get(Dialog.class, "menuSelected"));
        // Up from 2 computes (2 + menuCount - 1) % menuCount, which is 1.
        press(UP);
        assertEquals(1, get(Dialog.class, "menuSelected"));
        assertEquals("Sound: off", shownMenuText(2));
        select(1);
        // The toggle happens on the game thread, so the test waits for it instead of checking at
        // once.
        waitUntil("sound on", SoundPlayer::isSoundEnabled);
        assertEquals("Sound: on", shownMenuText(2));
        select(1);
        waitUntil("sound off", () -> !SoundPlayer.isSoundEnabled());
        assertEquals("Sound: off", shownMenuText(2));
        assertEquals(BlockGame.STATE_MENU, BlockGame.currentState);
    }

    @Test
    public void b_helpAndAboutOpenAndCloseBack() {
        select(3);
        waitState(13);
        assertEquals("Help", get(Dialog.class, "dialogTitle"));
        assertTrue(((String[]) get(Dialog.class, "textLines")).length > 1);
        // The left soft key closes help; below, fire closes About, so both keys lead back to the
        // menu.
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_MENU);
        select(4);
        waitState(13);
        assertEquals("About", get(Dialog.class, "dialogTitle"));
        press(FIRE);
        waitState(BlockGame.STATE_MENU);
    }

    @Test
    public void c_linkHandsUrlToHost() {
        StringBuffer shown = new StringBuffer();
        // Each host message's text is collected, so the URL showing up proves the game passed the
        // link to the host.
        Message.addListener((level, title, text, throwable) -> shown.append(text));
        select(5);
        waitUntil("the host's message", () -> shown.indexOf("http://localhost:8080/") >= 0);
        // The host could not open it, so the game goes on.
        assertTrue(MainMidlet.running);
        assertEquals(BlockGame.STATE_MENU, BlockGame.currentState);
    }

    @Test
    public void d_playChoosesDifficultyAndBriefs() {
        select(0);
        waitState(7);
        // dialogStyle carries over from earlier dialogs, but pollResult clamps it, so three downs
        // end at 2 from any start: 0→1→2→2.
        assertEquals(3, ((String[]) get(Dialog.class, "choices")).length);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(2, Dialog.dialogStyle);
        press(UP);
        // Up from 2 gives 1, the difficulty the briefing then reports in currDifficulty.
        press(FIRE);
        waitState(BlockGame.STATE_BRIEFING);
        assertEquals(1, get(BlockGame.class, "currDifficulty"));
        String brief = (String) get(Dialog.class, "dialogText");
        assertTrue(brief, brief.contains("1-1") && brief.contains("65%"));
        press(FIRE);
        waitUntil("the level", () -> (Integer) get(BlockGame.class, "mode") == 2);
        boolean[][] field = (boolean[][]) get(BlockGame.class, "fld");
        // Normal scores two a cell.
        assertEquals(field.length * field[0].length * 2, get(BlockGame.class, "maxScore"));
        // Leaving play by the left soft key keeps the game resumable, which e_ checks first.
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_MENU);
    }

    @Test
    public void e_playDuringSavedGameAsksFirst() {
        assertTrue(BlockGame.canResume);
        select(0);
        waitState(BlockGame.STATE_ABORT_CONFIRM);
        // In the confirm dialog, the left soft key keeps the saved game; the right one drops it
        // and opens the difficulty dialog at level 0.
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_MENU);
        assertTrue(BlockGame.canResume);
        select(0);
        waitState(BlockGame.STATE_ABORT_CONFIRM);
        press(RIGHT_SOFT);
        waitState(7);
        assertFalse(BlockGame.canResume);
        assertEquals(0, get(BlockGame.class, "currLevel"));
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_MENU);
    }

    @Test
    public void f_pollResultAnswersEachKey() {
        // Pausing and then waiting lets the loop go idle, so the flags set below reach only the
        // direct pollResult calls.
        MainMidlet.paused = true;
        pause(200);
        // The last argument, 1, becomes dialogStyle, the starting choice.
        Dialog.showDialog("t", "l", "r", "text", new String[] {"a", "b", "c"}, 1);
        MainMidlet.softKeyPressed = true;
        assertEquals(-1, Dialog.pollResult(true));
        assertFalse(MainMidlet.softKeyPressed);
        MainMidlet.clearPressed = true;
        assertEquals(-2, Dialog.pollResult(false));
        MainMidlet.firePressed = true;
        assertEquals(-3, Dialog.pollResult(true));
        // With no flag set, the result is 0.
        assertEquals(0, Dialog.pollResult(true));
        // Without choices, up and down scroll the text and leave the choice alone.
        MainMidlet.downPressed = true;
        // The one-line text cannot scroll: topLine stays clamped at max(0, 1 - visibleLines) = 0.
        assertEquals(0, Dialog.pollResult(false));
        assertEquals(1, Dialog.dialogStyle);
        // With choices, the choice moves and never leaves the list.
        for (int i = 0; i < 3; i++) {
            MainMidlet.upPressed = true;
            assertEquals(0, Dialog.pollResult(true));
        }
        assertEquals(0, Dialog.dialogStyle);
        // From 0, four downs give 1, 2, 2, 2, because choices.length - 1 is the upper bound.
        for (int i = 0; i < 4; i++) {
            MainMidlet.downPressed = true;
            Dialog.pollResult(true);
        }
        assertEquals(2, Dialog.dialogStyle);
        MainMidlet.paused = false;
    }

    @Test
    public void g_longTextWrapsToTheBoxAndScrollsToItsEnd() {
        MainMidlet.paused = true;
        pause(200);
        StringBuffer text = new StringBuffer();
        // Sixty words are enough to wrap to more lines than the box shows.
        for (int i = 0; i < 60; i++)
            text.append("word").append(i).append(' ');
        Dialog.showDialog("t", "l", null, text.toString(), null, 0);
        String[] lines = (String[]) get(Dialog.class, "textLines");
        int visible = (Integer) get(Dialog.class, "visibleLines");
        assertTrue(lines.length > visible);
        // The wrap width is screenWidth - 2 * BOX_MARGIN - 8, which is screenWidth - 16 with a
        // margin of 4.
        for (String line : lines)
            assertTrue(line, MainMidlet.textWidth(1, line) <= GameScreen.screenWidth - 16);
        // More presses than there are lines, so the scroll must stop at lines.length - visible.
        for (int i = 0; i < lines.length + 3; i++) {
            MainMidlet.downPressed = true;
            Dialog.pollResult(false);
        }
        assertEquals(lines.length - visible, get(Dialog.class, "topLine"));
        MainMidlet.upPressed = true;
        Dialog.pollResult(false);
        assertEquals(lines.length - visible - 1, get(Dialog.class, "topLine"));
        MainMidlet.paused = false;
    }
}
