/*
 * Drives the running game through its high-score flow and checks the static table that Dialog
 * keeps. One game, started once for the class, is shared by all tests, so the name-ascending order
 * matters. Test a enters "BA" with 30, b reloads that entry, c uploads it to a stub server run as
 * a child process, and d adds a second entry through the SMS prompt. Tests e and f then overwrite
 * the table directly, and g edits a name key by key.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes plus this ordering make each test start from the table and screen left by
 * the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest extends GameHarness {

    @BeforeClass
    public static void startGame() {
        start();
        startLevel();
    }

    /** Ends the level with the given score: a full top row, well under the target, then fire. */
    static void gameOver(int score) {
        whilePaused(() -> {
            set(BlockGame.class, "totalScore", score);
            java.util.Arrays.fill(((boolean[][]) get(BlockGame.class, "fld"))[0], true);
        });
        waitUntil("the level end", () -> (Integer) get(BlockGame.class, "mode") == 4);
        press(FIRE);
    }

    static String[] table() {
        return (String[]) get(Dialog.class, "tableNames");
    }

    @Test
    public void a_gameOverAsksForTheNameAndShowsTheTable() {
        gameOver(30);
        waitState(BlockGame.STATE_NAME_ENTRY);
        // Per test g, RIGHT appends an 'A' and LEFT drops the last character. So the final LEFT,
        // RIGHT replaces whatever the two UPs made of the second letter with a fresh 'A', giving
        // "BA".
        press(UP);
        press(RIGHT);
        press(UP);
        press(UP);
        press(LEFT);
        press(RIGHT);
        press(FIRE);
        waitState(BlockGame.STATE_SCORES);
        assertEquals("BA", Dialog.playerName);
        assertEquals("BA", table()[0]);
        assertEquals(30, ((int[]) get(Dialog.class, "tableScores"))[0]);
        press(LEFT_SOFT);
        waitState(7);
    }

    @Test
    public void b_tableIsReadBackFromItsRecordStore() {
        whilePaused(() -> {
            set(Dialog.class, "tableNames", null);
            assertTrue(Dialog.isHighScore(1));
        });
        assertEquals("BA", table()[0]);
        assertEquals(1, get(Dialog.class, "tableCount"));
    }

    @Test
    public void c_scoresFromTheMenuUploadToTheScoreServer() throws Exception {
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_MENU);
        MenuTest.select(2);
        waitState(BlockGame.STATE_SCORES);
        assertEquals("High scores", get(Dialog.class, "dialogTitle"));
        // Starts the stub server with the single-file source launcher. The first readLine blocks
        // until the stub prints its startup line, so the upload is not sent before the server is
        // listening.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "8765")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Vector<String> printed = new Vector<>();
        printed.add(out.readLine());
        // Keeps draining the server's output into the synchronized Vector so the wait below can
        // poll for the row.
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;)
                    printed.add(line);
            } catch (Exception ignored) {
            }
        }).start();
        try {
            press(RIGHT_SOFT);
            waitState(BlockGame.STATE_SEND_RESULT);
            assertEquals("The scores were uploaded.", get(Dialog.class, "dialogText"));
            // The stub prints "row " before each name;score line it accepts; BA;30 is test a's
            // entry.
            waitUntil("the row at the server", () -> printed.contains("row BA;30"));
        } finally {
            server.destroy();
            server.waitFor();
        }
        // With the server destroyed, the same upload from the table must now report failure.
        press(FIRE);
        waitState(BlockGame.STATE_SCORES);
        press(RIGHT_SOFT);
        waitState(BlockGame.STATE_SEND_RESULT);
        assertEquals("The upload failed.", get(Dialog.class, "dialogText"));
        press(FIRE);
        waitState(BlockGame.STATE_SCORES);
        press(LEFT_SOFT);
        waitState(7);
    }

    @Test
    public void d_smsPromptTakesBothAnswers() {
        ((Hashtable) get(MainMidlet.class, "resources")).put("SMS", "1");
        press(FIRE);
        waitState(BlockGame.STATE_BRIEFING);
        press(FIRE);
        waitUntil("the level", () -> (Integer) get(BlockGame.class, "mode") == 2);
        gameOver(20);
        waitState(BlockGame.STATE_NAME_ENTRY);
        press(FIRE);
        waitState(BlockGame.STATE_SMS_PROMPT);
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_SCORES);
        // The table now holds BA at 30 plus the new 20 entry, accepted with the offered name.
        assertEquals(2, get(Dialog.class, "tableCount"));
        press(LEFT_SOFT);
        waitState(7);
        press(FIRE);
        waitState(BlockGame.STATE_BRIEFING);
        press(FIRE);
        waitUntil("the level", () -> (Integer) get(BlockGame.class, "mode") == 2);
        // A score of 0 needs no name, and does not enter the table.
        gameOver(0);
        waitState(BlockGame.STATE_SMS_PROMPT);
        press(RIGHT_SOFT);
        waitState(BlockGame.STATE_SEND_RESULT);
        assertEquals("This score does not enter the high-score table.", get(Dialog.class, "dialogText"));
        press(FIRE);
        waitState(BlockGame.STATE_SCORES);
        // The count is still 2, so the refused zero score left the table untouched.
        assertEquals(2, get(Dialog.class, "tableCount"));
        ((Hashtable) get(MainMidlet.class, "resources")).remove("SMS");
    }

    @Test
    public void e_highScoreAtTheTablesEdges() {
        // With 2 of 5 slots used, any positive score qualifies but 0 does not. With the table
        // full, the lowest is 10, so only a score above it counts: 11 yes, 10 and 9 no.
        whilePaused(() -> {
            set(Dialog.class, "tableNames", new String[] {"A", "B", null, null, null});
            set(Dialog.class, "tableScores", new int[] {50, 40, 0, 0, 0});
            set(Dialog.class, "tableCount", 2);
            assertTrue(Dialog.isHighScore(1));
            assertFalse(Dialog.isHighScore(0));
            set(Dialog.class, "tableNames", new String[] {"A", "B", "C", "D", "E"});
            set(Dialog.class, "tableScores", new int[] {50, 40, 30, 20, 10});
            set(Dialog.class, "tableCount", 5);
            assertTrue(Dialog.isHighScore(11));
            assertFalse(Dialog.isHighScore(10));
            assertFalse(Dialog.isHighScore(9));
        });
    }

    @Test
    public void f_tableStaysSortedAndItsSizeFixed() {
        whilePaused(() -> {
            // From A50 B40 C30 D20 E10: X 30 goes below the equal C and pushes E out; Y 60 goes to
            // the top and pushes D out; Z 5 is below the lowest and is dropped.
            Dialog.submitScore("X", 30);
            Dialog.submitScore("Y", 60);
            Dialog.submitScore("Z", 5);
        });
        assertArrayEquals(new String[] {"Y", "A", "B", "C", "X"}, table());
        assertArrayEquals(new int[] {60, 50, 40, 30, 30}, (int[]) get(Dialog.class, "tableScores"));
        assertEquals(5, get(Dialog.class, "tableCount"));
    }

    @Test
    public void g_nameEditingAddsRemovesAndStopsAtTheLimit() {
        whilePaused(() -> {
            Dialog.playerName = "AB";
            Dialog.setScore(1000);
            // Each pass sets one key flag, calls isReady once and clears the flags, so each press
            // is seen exactly once. isReady stays false while editing.
            for (int i = 0; i < 10; i++) {
                MainMidlet.rightPressed = true;
                assertFalse(Dialog.isReady());
                MainMidlet.resetKeyStates();
            }
            // The name stops at 8 characters: "AB" plus six 'A's, so the last four RIGHT presses
            // are ignored.
            assertEquals("ABAAAAAA", get(Dialog.class, "editName"));
            MainMidlet.leftPressed = true;
            Dialog.isReady();
            MainMidlet.resetKeyStates();
            MainMidlet.clearPressed = true;
            Dialog.isReady();
            MainMidlet.resetKeyStates();
            MainMidlet.downPressed = true;
            Dialog.isReady();
            MainMidlet.resetKeyStates();
            // LEFT and clear each drop one character, leaving "ABAAAA". DOWN then turns the last
            // 'A' into '9'.
            assertEquals("ABAAA9", get(Dialog.class, "editName"));
            MainMidlet.softKeyPressed = true;
            // The soft key confirms the edit, so isReady returns true and playerName takes the
            // edited name.
            assertTrue(Dialog.isReady());
            MainMidlet.resetKeyStates();
            assertEquals("ABAAA9", Dialog.playerName);
        });
    }
}
