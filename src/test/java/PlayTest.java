/*
 * Plays a level of the running game and checks how pieces, tools, scoring, level ends, saves and
 * screen resizes change the shared board. Each setup goes through board(), which pauses the loop
 * and rewrites the game's fld array. It also replaces BlockGame.rnd with a Script so the next
 * rolls are known, then clears the current piece and waits for the game to put in a scripted one.
 * Tests run in name order and share one game. Later ones build on earlier ones: the level that j_
 * reaches, the level k_ sets, which l_ saves and resumes, and the play m_ and n_ continue. Private
 * BlockGame members are read, written and called by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
    /**
     * These values follow a TOOL roll in a script and pick which tool comes.
     */
    static final int ROLLER = 0, ERASER = 1, BUCKET = 2, SPRAY = 3, FIREWORKS = 4;
    /** Rolls for randomPiece: a plain 2x2 square, and a tool (its type follows). */
    static final int PLAIN = 0, SQUARE = 4, TOOL = 95;
    /**
     * Taken once, right after the first level starts; the tests then write to it directly to set
     * up boards.
     */
    static boolean[][] field;

    @BeforeClass
    public static void startGame() {
        start();
        // startLevel picks the easy difficulty, which the scoring checks below assume.
        startLevel();
        field = (boolean[][]) get(BlockGame.class, "fld");
    }

    static int mode() {
        // The waits below treat mode 2 as play, 3 as blocks flowing, 4 as the level's end and 7 as
        // its result.
        return (Integer) get(BlockGame.class, "mode");
    }

    static int filled() {
        int count = 0;
        for (boolean[] row : field)
            for (boolean cell : row)
                count += cell ? 1 : 0;
        return count;
    }

    /** Clears the board, fills the given cells and puts in the scripted pieces. */
    static void board(int[][] cells, int... script) {
        // The board is changed only while the loop is paused, so no tick sees it half rewritten.
        whilePaused(() -> {
            for (boolean[] row : field)
                java.util.Arrays.fill(row, false);
            for (int[] cell : cells)
                field[cell[0]][cell[1]] = true;
            // The script's values come out of nextInt in order, one per roll; once they run out,
            // the numbers are random again.
            BlockGame.rnd = new Script(script);
            set(BlockGame.class, "blockOnScreen", null);
            set(BlockGame.class, "blockToScreen", null);
            set(BlockGame.class, "blockType", 0);
        });
        // The piece is cleared above, so a non-null one means the game has drawn a new piece from
        // the script.
        waitUntil("a new piece", () -> get(BlockGame.class, "blockOnScreen") != null);
    }

    static int[][] rows(int from, int to) {
        // The rows from..to inclusive, each at full width. With 10 columns, i = 13 gives row from
        // + 1, column 3.
        int[][] cells = new int[(to - from + 1) * field[0].length][];
        for (int i = 0; i < cells.length; i++)
            cells[i] = new int[] {from + i / field[0].length, i % field[0].length};
        return cells;
    }

    /** Drops the piece at its spawn column (6) and waits for the next plain piece. */
    static void dropAndSettle() {
        press(DOWN);
        // Settling counts as done when play resumes with a plain piece still above the board (row
        // below -2), as a fresh piece is.
        waitUntil("the piece to settle", () -> mode() == 2 && (Integer) get(BlockGame.class, "blockType") == 0
                && get(BlockGame.class, "blockOnScreen") != null && (Integer) get(BlockGame.class, "blockRow") < -2);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Private methods are looked up by name and parameter types and called with no instance,
        // as static methods.
        Method method = BlockGame.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void a_plainPieceLandsAndHardDropStopsOnHighestBlock() {
        // Each PLAIN, SQUARE pair rolls one 2x2 square, so the first pieces are all squares.
        board(new int[0][], PLAIN, SQUARE, PLAIN, SQUARE, PLAIN, SQUARE);
        int rows = field.length;
        int score = (Integer) get(BlockGame.class, "totalScore");
        dropAndSettle();
        assertTrue(field[rows - 1][6] && field[rows - 1][7] && field[rows - 2][6] && field[rows - 2][7]);
        assertEquals(4, filled());
        // Four cells add 4 to the score, one a cell on easy.
        assertEquals(score + 4, get(BlockGame.class, "totalScore"));
        // quantFilled is a whole percent: for 4 cells on a 14 x 10 board, 400 / 140 = 2.
        assertEquals(4 * 100 / (rows * field[0].length), get(BlockGame.class, "quantFilled"));
        dropAndSettle();
        // The second square stops on top of the first, in rows rows-3 and rows-4.
        assertTrue(field[rows - 3][6] && field[rows - 4][7]);
        assertEquals(8, filled());
    }

    @Test
    public void b_rollerFillsItsTwoRows() {
        board(new int[0][], TOOL, ROLLER, PLAIN, SQUARE);
        // A tool does not turn, so it still covers two rows on the floor.
        press(UP);
        dropAndSettle();
        int rows = field.length;
        // Two full rows, and nothing else filled.
        assertEquals(2 * field[0].length, filled());
        for (int col = 0; col < field[0].length; col++)
            assertTrue(field[rows - 1][col] && field[rows - 2][col]);
    }

    @Test
    public void c_eraserClearsItsRowsAndDropsWhatWasAbove() {
        int rows = field.length;
        // Three full bottom rows, one cell just above them in column 0, and a lone cell high up at
        // (2, 2).
        int[][] cells = rows(rows - 3, rows - 1);
        cells = java.util.Arrays.copyOf(cells, cells.length + 2);
        cells[cells.length - 2] = new int[] {rows - 4, 0};
        cells[cells.length - 1] = new int[] {2, 2};
        board(cells, TOOL, ERASER, PLAIN, SQUARE);
        dropAndSettle();
        assertFalse(field[rows - 4][0]);
        assertFalse(field[2][2]);
        assertTrue(field[rows - 4][2]);
        // Three rows' worth plus one cell is what stays after the eraser's rows are cleared and
        // the cells above them drop.
        assertEquals(3 * field[0].length + 1, filled());
    }

    @Test
    public void d_bucketFillsEmptyCellsBelowIt() {
        int rows = field.length;
        // A ledge in columns 6 and 7 at rows-5, with one block on the floor under column 7.
        board(new int[][] {{rows - 5, 6}, {rows - 5, 7}, {rows - 1, 7}}, TOOL, BUCKET, PLAIN, SQUARE);
        dropAndSettle();
        for (int row = rows - 4; row < rows; row++)
            assertTrue(field[row][6] && field[row][7]);
        // Rows rows-4 to rows-1 in both columns make 8 cells; with the 2 ledge cells that is 10,
        // so the floor block is counted once.
        assertEquals(10, filled());
    }

    @Test
    public void e_sprayFillsAnEnclosedGap() {
        int rows = field.length;
        int[][] cells = rows(rows - 3, rows - 1);
        board(cells, TOOL, SPRAY, PLAIN, SQUARE);
        // A two-cell gap is cut out of the middle full row, right under the piece's spawn columns.
        whilePaused(() -> {
            field[rows - 2][6] = false;
            field[rows - 2][7] = false;
        });
        dropAndSettle();
        assertTrue(field[rows - 2][6] && field[rows - 2][7]);
        assertEquals(3 * field[0].length, filled());
    }

    @Test
    public void f_rightSoftCancelsATool() {
        board(new int[0][], TOOL, ROLLER, PLAIN, SQUARE);
        // The right soft key drops the tool without placing it, so the board stays empty.
        press(RIGHT_SOFT);
        waitUntil("the next piece", () -> (Integer) get(BlockGame.class, "blockType") == 0);
        assertEquals(0, filled());
    }

    @Test
    public void g_liquidPieceSettlesInsideTheBoard() {
        // A roll of 75 on easy gives a big liquid shape; pick 0 the 5x5 one with 13 cells.
        board(new int[0][], 75, 0, PLAIN, SQUARE);
        press(DOWN);
        waitUntil("the blocks to flow", () -> mode() == 3);
        // Play comes back only after the flow, so the check below sees the final board.
        waitUntil("the blocks to settle", () -> mode() == 2);
        assertEquals(13, filled());
        int rows = field.length;
        // Each block above the bottom row must rest on a block straight below it or diagonally
        // below it.
        for (int row = 0; row < rows - 1; row++)
            for (int col = 0; col < field[0].length; col++)
                assertFalse("floating block", field[row][col] && !field[row + 1][col]
                        && !(col > 0 && field[row + 1][col - 1]) && !(col + 1 < field[0].length && field[row + 1][col + 1]));
    }

    @Test
    public void h_rotationAndSidewaysMovesStopAtWallsAndBlocks() throws Exception {
        // maskFits takes the mask, then a column, then a row, as the calls below show.
        Class<?>[] fits = {boolean[][].class, int.class, int.class};
        Class<?>[] rotate = {boolean[][].class, boolean.class};
        boolean[][] bar = {{false, false, false}, {true, true, true}, {false, false, false}};
        whilePaused(() -> {
            for (boolean[] row : field)
                java.util.Arrays.fill(row, false);
            // A single block at row 5, column 4.
            field[5][4] = true;
        });
        boolean[][] upright = (boolean[][]) call("rotateMask", rotate, bar, false);
        assertTrue(upright[0][1] && upright[1][1] && upright[2][1] && !upright[1][0]);
        // The upright bar may stand with its empty column outside the wall, the lying one may not.
        assertEquals(true, call("maskFits", fits, upright, -1, 0));
        assertEquals(false, call("maskFits", fits, bar, -1, 0));
        // At column cols-2, the lying bar's third cell falls at column cols, past the right wall.
        assertEquals(false, call("maskFits", fits, bar, field[0].length - 2, 0));
        // Next to a block: one step left is free, the next one would overlap it.
        assertEquals(true, call("maskFits", fits, bar, 5, 4));
        assertEquals(false, call("maskFits", fits, bar, 4, 4));
        // The upright bar at column 3 has its middle column at 4, where rows 4 to 6 include the
        // block.
        assertEquals(false, call("maskFits", fits, upright, 3, 4));
        // Rows above the board are free, the floor is not.
        assertEquals(true, call("maskFits", fits, bar, 0, -3));
        // At row field.length - 2, the upright bar's lowest cell is at row field.length, below the
        // floor.
        assertEquals(false, call("maskFits", fits, upright, 0, field.length - 2));
    }

    @Test
    public void i_areaRoundsDown() throws Exception {
        whilePaused(() -> {
            for (boolean[] row : field)
                java.util.Arrays.fill(row, true);
            field[3][3] = false;
            try {
                // The call runs inside the pause so no tick recomputes the figure before it is
                // read.
                call("updateFillPercent", new Class<?>[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // One empty cell rounds down; with 140 cells, 13900 / 140 = 99.28 is kept as 99.
            assertEquals(99, get(BlockGame.class, "quantFilled"));
            field[3][3] = true;
            field[0][0] = false;
        });
    }

    @Test
    public void j_fireworksFillEveryColumnAndTheLevelIsPassed() {
        // Fireworks come only from 70% of the best score on.
        whilePaused(() -> set(BlockGame.class, "totalScore", 200));
        board(new int[0][], TOOL, FIREWORKS, PLAIN, SQUARE);
        // The tool type is checked before the drop, so the score of 200 is shown to allow
        // fireworks.
        assertEquals(FIREWORKS, get(BlockGame.class, "toolType"));
        press(DOWN);
        waitUntil("the level end", () -> mode() == 4);
        assertEquals(field.length * field[0].length, filled());
        assertEquals(100, get(BlockGame.class, "quantFilled"));
        int score = (Integer) get(BlockGame.class, "totalScore");
        press(FIRE);
        waitUntil("the result", () -> mode() == 7);
        // At 100% the score and its area bonus are doubled.
        assertEquals(4 * score, get(BlockGame.class, "bonusScore"));
        press(FIRE);
        waitState(BlockGame.STATE_BRIEFING);
        assertTrue((String) get(Dialog.class, "dialogText"), ((String) get(Dialog.class, "dialogText")).contains("1-2"));
        press(FIRE);
        waitUntil("level 2", () -> mode() == 2);
        assertEquals(15, get(BlockGame.class, "moveLimit"));
    }

    @Test
    public void k_levelNameHasThreeOrFourPicturesARow() {
        // The game's resource table; entries put here are seen by the running game.
        Hashtable resources = (Hashtable) get(MainMidlet.class, "resources");
        whilePaused(() -> {
            set(BlockGame.class, "currLevel", 5);
            BlockGame.currentState = 15;
        });
        waitState(BlockGame.STATE_BRIEFING);
        assertTrue(((String) get(Dialog.class, "dialogText")).contains("2-2"));
        whilePaused(() -> {
            resources.put("bab3", "1");
            BlockGame.currentState = 15;
        });
        waitState(BlockGame.STATE_BRIEFING);
        // With a bab3 entry the test expects three a row: 5 / 3 + 1 = 2 and 5 % 3 + 1 = 3 give
        // "2-3".
        assertTrue(((String) get(Dialog.class, "dialogText")).contains("2-3"));
        // Removed so later briefings go back to four a row.
        resources.remove("bab3");
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_MENU);
    }

    @Test
    public void l_continueAfterRestartResumesTheSavedLevel() throws Exception {
        // Writes the options while currLevel is still 5 and a game is resumable; the values reset
        // below must then come back from this save.
        BlockGame.saveOptions();
        // What a restart starts from, then the saved options it reads.
        whilePaused(() -> {
            set(BlockGame.class, "currLevel", 0);
            set(BlockGame.class, "mode", 0);
            BlockGame.canResume = false;
            try {
                call("loadOptions", new Class<?>[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(BlockGame.canResume);
        assertEquals(5, get(BlockGame.class, "currLevel"));
        // Menu id 7 resumes the saved level.
        MenuTest.select(7);
        waitUntil("the saved level", () -> BlockGame.currentState == 3 && mode() == 2);
        assertEquals(12, get(BlockGame.class, "moveLimit"));
    }

    @Test
    public void m_sizeChangeBlocksPlayOnlyWhenTheHeightDiffersFromTheBuffer() {
        Hashtable resources = (Hashtable) get(MainMidlet.class, "resources");
        // A fixed buffer height of 300 makes the resize open the "Screen size" dialog and stop
        // play.
        resources.put("backBufferH", "300");
        MainMidlet.screen.sizeChanged(GameScreen.screenWidth, GameScreen.screenHeight);
        waitState(13);
        assertEquals("Screen size", get(Dialog.class, "dialogTitle"));
        // Without backBufferH the buffer follows the screen, and play goes on.
        resources.remove("backBufferH");
        MainMidlet.screen.sizeChanged(GameScreen.screenWidth, GameScreen.screenHeight);
        // With no backBufferH, the resize must finish before fire is pressed.
        waitUntil("the resize", () -> !BlockGame.statePending);
        press(FIRE);
        waitUntil("play again", () -> BlockGame.currentState == 3 && mode() == 2);
        assertFalse(BlockGame.screenResized);
    }

    @Test
    public void n_cheatSequenceInHelpThenHashAndStarInPlay() {
        // 35 and 42 are the key codes of '#' and '*'.
        final int hash = 35, star = 42;
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_MENU);
        MenuTest.select(3);
        waitState(13);
        // A wrong key after # disarms it, and the sequence starts over.
        press(hash);
        assertTrue(MainMidlet.debugBorder);
        press(55);
        press(57);
        // The two keys after # clear debugBorder, so # no longer counts.
        assertFalse(MainMidlet.debugBorder);
        for (int key : new int[] {hash, 55, 50, 56, 53, 54})
            press(key);
        assertFalse(MainMidlet.debugBorder);
        // After the six keys, the help dialog is still open and debugBorder is off.
        assertEquals(13, BlockGame.currentState);
        press(LEFT_SOFT);
        waitState(BlockGame.STATE_MENU);
        MenuTest.select(7);
        waitUntil("play", () -> BlockGame.currentState == 3 && mode() == 2);
        // In play, # ends the level with every cell filled.
        press(hash);
        waitUntil("the level end", () -> mode() == 4);
        assertEquals(field.length * field[0].length, filled());
        assertEquals(100, get(BlockGame.class, "quantFilled"));
        int next = (Integer) get(BlockGame.class, "currLevel") + 1;
        resultThenBriefingNames(next);
        press(FIRE);
        waitUntil("the next level", () -> mode() == 2);
        // The test expects * to end this level too, and the briefing after it to name the level
        // five past the one # led to.
        press(star);
        waitUntil("the level end", () -> mode() == 4);
        resultThenBriefingNames(next + 5);
    }

    /** From a level's end, through its result, to the briefing of the given level (four a row). */
    static void resultThenBriefingNames(int level) {
        press(FIRE);
        waitUntil("the result", () -> mode() == 7);
        press(FIRE);
        waitState(BlockGame.STATE_BRIEFING);
        String brief = (String) get(Dialog.class, "dialogText");
        // Four names a row: level 6 gives 6 / 4 + 1 = 2 and 6 % 4 + 1 = 3, so the expected text is
        // "2-3".
        assertTrue(brief, brief.contains((level / 4 + 1) + "-" + (level % 4 + 1)));
    }
}
