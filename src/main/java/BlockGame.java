/*
 * Runs a falling-block picture game on a Java ME device. tick moves a state machine through the
 * menu, dialogs, level briefing, play and score submission, and refreshScreen paints whatever
 * currentState selects. During play, updateState drops the current mask down the boolean grid fld
 * in moveLimit sub-steps and switches the mode field between falling pieces, sliding ice blocks,
 * tool animations and result screens; paintGame draws the same mode. Filled cells reveal the level
 * picture houseWow, and their percentage (quantFilled) is checked against areaTargets to decide
 * whether the next level opens. Difficulty, sound, name, level and banked bonus are kept in a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so there is one shared game. currentState picks both what tick does and
 * what refreshScreen draws.
 */
public final class BlockGame {
    /**
     * Only some state numbers have names. The unnamed ones used by tick are 3 (play), 4 (game
     * over, opens name entry), 6 (reset before a new game), 7 (difficulty choice), 10 (one loading
     * frame), 13 (text dialog returning to previousState), 15 (briefing setup), 19 (upload) and 20
     * (one upload-in-progress frame).
     */
    static final int STATE_MENU = 1;
    static final int STATE_SPLASH = 12;
    static final int STATE_BRIEFING = 16;
    static final int STATE_NEWGAME = 9;
    static final int STATE_SCORES = 5;
    static final int STATE_ABORT_CONFIRM = 8;
    static final int STATE_SEND_RESULT = 18;
    static final int STATE_NAME_ENTRY = 14;
    static final int STATE_SMS_PROMPT = 17;
    /**
     * Shared generator for piece and tool choice, ice-block direction choice and shell launch
     * speeds.
     */
    static Random rnd = new Random();
    /**
     * Set when play starts from the difficulty dialog, or by loadOptions when the saved level is
     * non-zero. The menu's continue item (id 7) only resumes while it is true.
     */
    static boolean canResume = false;
    static int currentState = 0;
    static int previousState = 0;
    /**
     * While true, tick calls handleResize before anything else, and handleResize sets it back to
     * false.
     */
    static boolean statePending = false;
    /**
     * True when the real screen height differs from the backBufferH parameter. In state 3 it
     * suppresses game painting and makes tick show the resize dialog instead of playing.
     */
    static boolean screenResized = false;
    /**
     * Indices into the sound array given to SoundPlayer.loadSounds. They are not final because
     * initialize remaps every index above 3 to midiClick when the reduced sound set is loaded.
     */
    private static int midiMainA = 0;
    private static int midiClick = 1;
    private static int midiLaser = 2;
    private static int midiSparkle = 3;
    private static int midiBlock = 4;
    private static int midiMelt = 5;
    private static int midiWin = 6;
    private static int midiNextLevel = 7;
    private static int midiGameOver = 8;
    /**
     * Drives the loading bar. While repaintToPercent is above 0, refreshScreen draws no game
     * state. The bar itself is only drawn on frames forced by setProgress, which sets
     * importantRepaint for exactly one paintFrame call.
     */
    static boolean importantRepaint = false;
    static int repaintToPercent = 0;
    /**
     * Key codes that must be entered in order in state 13 after # arms the sequence. tick maps key
     * 7, up, down, fire and right to 7, 2, 8, 5 and 6.
     */
    private static int[] cheatKeys = new int[]{7, 2, 8, 5, 6};
    private static boolean isCheatMode = false;
    private static int cheatPoscounter = 0;
    /**
     * Each string is a 3x3 mask read row by row, where '1' marks a filled cell. On easy difficulty
     * randomPiece picks only from the first 10 strings.
     */
    private static final String[] smallShapes = new String[]{
        "000111000", "010110000", "110011000", "011110000", "110110000",
        "000111001", "001111000", "010111000", "010111010", "101111000",
        "001111100", "100111001", "010010111"
    };
    /**
     * Row-major masks of 25, 16 and 9 characters, read as 5x5, 4x4 and 3x3 grids. randomPiece uses
     * them for melting pieces (blockKind 1).
     */
    private static final String[] bigShapes = new String[]{
        "0010001110111110111000100", "0110111111110110", "010111010"
    };
    /**
     * Fill percentage per level, indexed by currLevel % 20. The level is won only when quantFilled
     * is strictly greater than the target, so with a target of 65, 65% ends the game and 66% wins.
     */
    private static final int[] areaTargets = new int[]{
        65, 70, 75, 80, 85, 65, 70, 75, 80, 85,
        65, 70, 75, 80, 85, 65, 70, 75, 80, 85
    };
    /**
     * Per-level moveLimit, the number of ticks a piece needs to fall one row, so smaller is
     * faster. initLevel uses the last entry, 4, for every level past 19.
     */
    private static final int[] fallSpeeds = new int[]{
        16, 15, 14, 13, 12, 12, 11, 10, 9, 8,
        8, 8, 7, 7, 6, 6, 6, 5, 5, 4
    };
    /**
     * Play sub-state inside state 3. Values: 0 or 1 = level not loaded yet, 2 = piece falling, 3 =
     * ice blocks sliding, 4 = level result, 6 = tool animation, 7 = finished picture shown after a
     * win.
     */
    static int mode = 0;
    /**
     * Holds the splash image first; initialize then nulls it. buildBackground later creates the
     * board background here once and reuses it for every level, because it returns early when this
     * is non-null.
     */
    private static Image scr = null;
    /**
     * Level picture composed by buildPicture. It is allocated once from the first base image, then
     * redrawn in place for each later level.
     */
    private static Image houseWow = null;
    /**
     * Sixteen x/y pairs from dress.dat, indexed by picture * 4 + layer.
     */
    private static int[][] dressOffsets = null;
    /**
     * Pixel origin at which houseWow is drawn. Every reveal draws the whole picture here under a
     * clip rectangle, so each cell shows the matching part of the picture.
     */
    private static int houseSx = 0;
    private static int houseSy = 0;
    /**
     * Pixel position of the grid's top-left corner. Every cell's screen position is this plus
     * column or row times the box size.
     */
    private static int dxLeft = 0;
    private static int dxTop = 0;
    /**
     * Spawn column, and the first row index of the header area above the grid. startMoveY is zero
     * or negative, so new pieces start above the board.
     */
    private static int startMoveX = 0;
    private static int startMoveY = 0;
    private static Sprite boxSpr;
    private static Sprite boxBigSpr;
    private static Sprite[] boxAnimSpr;
    private static Sprite[][] blocksAnimSpr;
    private static Sprite[] blocksPreviewSpr;
    private static Sprite tileSpr;
    private static Sprite[] boomAnimSpr;
    private static Sprite[] gfxAnimSpr;
    /**
     * Board cells as [row][col]; true means filled and revealing the picture. It is created by
     * buildBackground and its size never changes afterwards.
     */
    private static boolean[][] fld = null;
    /**
     * Mask of the piece in play, or null when a new piece is due. Tools 1 and 2 borrow it as a
     * scratch mask, and tool 3 uses it as its board-sized spreading front.
     */
    private static boolean[][] blockOnScreen = null;
    /**
     * Mask of the next piece, shown by drawNextPreview. blockKind always describes this mask, not
     * the piece in play.
     */
    private static boolean[][] blockToScreen = null;
    /**
     * Grid cell of the mask's top-left corner. blockRow goes negative while the piece is above the
     * board.
     */
    private static int blockCol = 0;
    private static int blockRow = 0;
    /**
     * Progress towards the next row, from 0 up to moveLimit. Painting turns it into a pixel offset
     * of moveCount * boxHeight / moveLimit.
     */
    private static int moveCount = 0;
    private static int moveStep = 1;
    /**
     * Ticks per row for the current level, set by initLevel from fallSpeeds. Tool and ice
     * animations advance by moveLimit >> 2 per tick instead, so they take four ticks per row when
     * moveLimit is a multiple of four.
     */
    private static int moveLimit = 16;
    /**
     * Kind of the piece in play: 0 = normal, 1 = melting, 2 = tool. updateState copies it from
     * blockKind before generating the next preview.
     */
    private static int blockType = 0;
    private static int blockKind = 0;
    /**
     * Shared animation counter, increased by one in every paintGame call. Each drawing branch
     * wraps it to the length of the sprite series it uses, and some phases set it to -1 so that
     * the next painted frame is 0.
     */
    private static int animFrame = 0;
    /**
     * Filled share of fld in whole percent, truncated by updateFillPercent.
     */
    private static int quantFilled = 0;
    private static int currLevel = 0;
    /**
     * Score of the current level during play. After game over, updateState replaces it with the
     * final total, which name entry submits.
     */
    private static int totalScore = 0;
    /**
     * Cells times (1 + difficulty). Tool 4 is only offered once totalScore reaches 70% of it.
     */
    private static int maxScore = 0;
    private static int currDifficulty = 0;
    /**
     * Scores of won levels, each banked with its area bonus. It is saved with the options.
     */
    private static int bonusScore = 0;
    /**
     * One entry per sliding block: column, row and direction. Direction 4 is straight down and -1
     * means stuck; stepX and stepY turn directions into moves.
     */
    private static int[][] iceBlocks = null;
    /**
     * Tool chosen by randomPiece, 0..4. It indexes the tool sprite series and selects the tool's
     * branch in updateState and paintGame.
     */
    private static int toolType = 0;
    /**
     * Count of consecutive ticks a direction key has been held.
     */
    private static int leftDir = 0;
    private static int rightDir = 0;
    /**
     * Set for ticks on which the piece should shift sideways: the first tick of a hold, then every
     * tick after the fourth.
     */
    private static boolean blockMovingLeft = false;
    private static boolean blockMovingRight = false;
    /**
     * Phase of handleClearAnim (0 = setup, 1 = marking sweep, 2 = applying sweep). clearMeltCol
     * flags the columns currently covered by the sweep; paintGame draws a tile on each of them.
     */
    private static int rollerPass = 0;
    private static boolean[] clearMeltCol;
    /**
     * sprayPhase is the step of runSprayPhase; sprayFrame counts the nozzle animation frames in
     * phase 0.
     */
    private static int sprayPhase = 0;
    private static int sprayFrame = 0;
    /**
     * jinPhase is the step of runSparkPhase. starframe is the star animation counter for drops in
     * their filling phase, advanced once per tool-4 tick.
     */
    private static int jinPhase = 0;
    private static int starframe = 0;
    /**
     * Pixel centre of the launch explosion drawn by drawExplosions.
     */
    private static int boomX = 0;
    private static int boomY = 0;
    /**
     * Shells as [x, y, vx, vy, state], in 16.16 fixed point cell units. After a shell bursts
     * (state 1), slot 2 is reused as its explosion frame counter, and the slot becomes null when
     * that animation ends.
     */
    private static int[][] boom;
    /**
     * One drop per column as [x, y, vx, vy, phase, counter], or null when no drop is active.
     * columnUsed ensures a column gets only one drop, and dropsSpawned counts the drops assigned
     * so far.
     */
    private static int[][] fIce;
    private static boolean[] columnUsed;
    private static int dropsSpawned;
    /**
     * Per-tick downward acceleration of shells in 16.16. The initial value divFixed(1, 2) is
     * 32768, i.e. 0.5; runSparkPhase recomputes it for every launch.
     */
    private static int jinGravity = divFixed(1, 2);
    // Quarter-wave sine table (0..90 degrees) in 16.16 fixed point
    private static final int[] sinus = new int[]{
        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986,
        9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
        18064, 19160, 20251, 21336, 22414, 23485, 24550, 25606,
        26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753,
        34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
        42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929,
        48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683,
        54331, 54963, 55577, 56175, 56755, 57319, 57864, 58392,
        58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965,
        62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
        64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446,
        65496, 65526, 65536
    };

    BlockGame() {
    }

    /**
     * Builds the splash into scr, paints it under STATE_SPLASH, then adds the menu items and loads
     * options while the splash stays on screen. It waits out the rest of MainMidlet.splashDelay
     * before starting the music and entering STATE_MENU.
     */
    static void initialize() {
        String[] sounds;
        // With _initSndAll not equal to 1, only four sounds are loaded, so the effect indices
        // beyond that array are redirected to the click sound.
        if (MainMidlet.getIntParam("_initSndAll", 1) == 1) {
            sounds = new String[9];
            sounds[midiMainA] = "music";
            sounds[midiClick] = "click";
            sounds[midiLaser] = "lastic";
            sounds[midiSparkle] = "spray";
            sounds[midiBlock] = "bucket";
            sounds[midiMelt] = "liquid";
            sounds[midiWin] = "win";
            sounds[midiNextLevel] = "levNext";
            sounds[midiGameOver] = "over";
        } else {
            sounds = new String[4];
            sounds[midiMainA] = "music";
            sounds[midiClick] = "click";
            sounds[midiLaser] = "lastic";
            sounds[midiSparkle] = "spray";
            midiBlock = midiClick;
            midiMelt = midiClick;
            midiWin = midiClick;
            midiNextLevel = midiClick;
            midiGameOver = midiClick;
        }

        SoundPlayer.loadSounds(sounds);
        int bufferHeight;
        // A backBufferH of 0 means the buffer simply matches the screen. Otherwise the buffer
        // takes that height, and screenResized records whether the real screen differs from it.
        if ((bufferHeight = MainMidlet.getIntParam("backBufferH", 0)) == 0) {
            bufferHeight = GameScreen.screenHeight;
        } else {
            screenResized = GameScreen.screenHeight != MainMidlet.getIntParam("backBufferH", 0);
        }

        scr = Image.createImage(GameScreen.screenWidth, bufferHeight);
        Graphics g = scr.getGraphics();
        Image tile = Sprite.loadImage("menu.pack", "tile");

        // Fills the whole buffer with the tile image, stepping by the tile size; the last row and
        // column may be clipped at the buffer edge.
        for (int y = 0; y < scr.getHeight(); y += tile.getHeight()) {
            for (int x = 0; x < scr.getWidth(); x += tile.getWidth()) {
                g.drawImage(tile, x, y, 0);
            }
        }

        Image girlBottom = Sprite.loadImage("menu.pack", "girl_03");
        // The two girl images are stacked in the bottom-left corner: the lower part touches the
        // screen bottom and the upper part sits directly on it.
        int girlBottomY = GameScreen.screenHeight - girlBottom.getHeight();
        g.drawImage(girlBottom, 0, girlBottomY, 0);
        Image girlTop = Sprite.loadImage("menu.pack", "girl_01");
        int logoX = girlTop.getWidth();
        g.drawImage(girlTop, 0, girlBottomY - girlTop.getHeight(), 0);
        int girlTopHeight = girlTop.getHeight();
        Image logo = Sprite.loadImage("menu.pack", "logo");
        // The logo goes to the right of the girl image, but is pulled left to keep a 10 px margin
        // on the right. Example: screen 176 px, logo 100 px, girl 90 px; 90 > 66, so logoX becomes
        // 66.
        if (logoX > GameScreen.screenWidth - logo.getWidth() - 10) {
            logoX = GameScreen.screenWidth - logo.getWidth() - 10;
        }

        int logoY;
        // Subtraction binds before the shift, so the logo is centred vertically within the upper
        // girl image's height. If the logo is taller than that image, it is placed at y 5 instead.
        if ((logoY = girlTopHeight - logo.getHeight() >> 1) < 0) {
            logoY = 5;
        }

        g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
        long startTime = System.currentTimeMillis();
        currentState = STATE_SPLASH;
        MainMidlet.screen.paintFrame();
        // Releasing scr here is needed because buildBackground only creates the board background
        // when scr is null. It also stops refreshScreen from drawing the splash again.
        scr = null;
        MainMidlet.idle(10L);
        // Seven items, plus one when _WAP is set: continue, play, sound, scores, help, about,
        // optional link and exit.
        Dialog.setMenuSize(7 + MainMidlet.getIntParam("_WAP", 0));
        // Options are loaded before the items are added so that the sound item starts with the
        // saved setting. This call also sets canResume and the saved level. The item ids are the
        // ones tick's menu switch handles.
        loadOptions();
        Dialog.addMenuItem(MainMidlet.getText("_mnuCont"), 7, 0);
        Dialog.addMenuItem(MainMidlet.getText("_mnuPlay"), 0, 0);
        Dialog.addMenuItem(MainMidlet.getText("_mnuSound"), 1, SoundPlayer.isSoundEnabled() ? 1 : 0);
        Dialog.addMenuItem(MainMidlet.getText("_mnuScore"), 2, 0);
        Dialog.addMenuItem(MainMidlet.getText("_mnuHelp"), 3, 0);
        Dialog.addMenuItem(MainMidlet.getText("_mnuAbout"), 4, 0);
        if (MainMidlet.getIntParam("_WAP", 0) != 0) {
            Dialog.addMenuItem(MainMidlet.getText("_mnuWap"), 5, 0);
        }

        Dialog.addMenuItem(MainMidlet.getText("_mnuExit"), 6, 0);
        // Subtracts the time already spent building the menu, so the total splash time stays close
        // to splashDelay.
        MainMidlet.idle(MainMidlet.splashDelay - (System.currentTimeMillis() - startTime));
        SoundPlayer.playSound(midiMainA, true);
        currentState = STATE_MENU;
    }

    /**
     * Effects play only with sound enabled. Whatever is playing is stopped first, so an effect
     * replaces the looping music.
     */
    private static void playSoundEffect(int sound, boolean loop) {
        if (SoundPlayer.isSoundEnabled()) {
            SoundPlayer.stopSound();
            SoundPlayer.playSound(sound, loop);
        }

    }

    /**
     * Forces one synchronous frame with importantRepaint set, so refreshScreen draws the loading
     * dialog and the bar for this percentage. The flag is cleared afterwards so ordinary frames
     * skip the bar. At 100, refreshScreen also resets repaintToPercent to 0, ending the loading
     * view.
     */
    private static void setProgress(int percent) {
        MainMidlet.idle(5L);
        repaintToPercent = percent;
        importantRepaint = true;
        MainMidlet.screen.paintFrame();
        importantRepaint = false;
    }

    private static void drawProgressBar(Graphics g) {
        // The bar width is the largest multiple of 100 that fits the screen, so each percent
        // covers unit pixels. Example: a 176 px screen gives unit 1, a 100 px bar and x = 38.
        int unit = GameScreen.screenWidth / 100;
        int barWidth = unit * 100;
        int barHeight = GameScreen.screenHeight / 20;
        int x = GameScreen.screenWidth - barWidth >> 1;
        int y = GameScreen.screenHeight - barHeight >> 1;

        g.setColor(0x002277);
        g.fillRoundRect(x - 1, y - 1, barWidth + 2, barHeight + 2, 3, 3);
        g.setColor(0x0055aa);
        g.drawRoundRect(x - 1, y - 1, barWidth + 2, barHeight + 2, 3, 3);
        g.setColor(0xddbb22);
        g.fillRoundRect(x + 1, y + 1, repaintToPercent * unit - 2, barHeight - 1, 3, 3);
    }

    /**
     * Paints one frame for currentState, except while a loading percentage is pending. In that
     * case only frames forced by setProgress draw anything.
     */
    static void refreshScreen() {
        if (repaintToPercent > 0) {
            if (importantRepaint) {
                Dialog.drawDialog(GameScreen.graphics);
                drawProgressBar(GameScreen.graphics);
            }
            if (repaintToPercent == 100) {
                repaintToPercent = 0;
                return;
            }
        } else {
            // States 3, 4 and 0 draw nothing of their own here; state 3 breaks out without drawing
            // while screenResized is set.
            switch (currentState) {
                case 0:
                    return;
                case STATE_MENU:
                    Dialog.showSplash(GameScreen.graphics);
                    return;
                // Play is drawn only when the screen matches the buffer height; a resized screen
                // gets its dialog from tick instead.
                case 3:
                    if (!screenResized) {
                        paintGame(GameScreen.graphics);
                        return;
                    }
                    break;
                case 4:
                    return;
                case STATE_SCORES:
                case 7:
                case STATE_ABORT_CONFIRM:
                case 10:
                case 13:
                case STATE_NAME_ENTRY:
                case STATE_BRIEFING:
                case STATE_SMS_PROMPT:
                case STATE_SEND_RESULT:
                case 20:
                    Dialog.drawDialog(GameScreen.graphics);
                    return;
                // The splash image is drawn only until initialize releases it. The clip is reset
                // to the whole screen every time.
                case STATE_SPLASH:
                    if (scr != null) {
                        System.out.println("drawSplash...");
                        GameScreen.graphics.drawImage(scr, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    return;
                default:
                    return;
            }
        }

    }

    /**
     * Recomputes screenResized after a size change, closes the menu or re-lays out an open dialog,
     * and clears statePending so this runs once per request.
     */
    private static void handleResize() {
        // Without backBufferH (0) the buffer has no fixed height, as in initialize.
        screenResized = MainMidlet.getIntParam("backBufferH", 0) != 0 && GameScreen.screenHeight != MainMidlet.getIntParam("backBufferH", 0);
        System.out.println("backBufferH:" + MainMidlet.getIntParam("backBufferH", 0));
        System.out.println("screenHeight:" + GameScreen.screenHeight);
        switch(currentState) {
            case STATE_MENU:
                Dialog.close();
                break;
            case STATE_SCORES:
            case 7:
            case STATE_ABORT_CONFIRM:
            case 10:
            case 13:
            case STATE_NAME_ENTRY:
            case STATE_BRIEFING:
            case STATE_SMS_PROMPT:
            case STATE_SEND_RESULT:
            case 20:
                Dialog.relayout();
                break;
            default:
                break;
        }

        statePending = false;
    }

    /**
     * Advances the application state machine by one step. Most transitions take two ticks: one
     * that opens a dialog and sets the next state, and one that polls that dialog with
     * Dialog.pollResult and moves on according to its result.
     */
    static void tick() {
        if (statePending) {
            handleResize();
        }

        int result;
        switch(currentState) {
            case 0:
                return;
            case STATE_MENU:
                // The ids here are the ones given to Dialog.addMenuItem in initialize.
                switch(Dialog.selectedOption()) {
                    case 0:
                        SoundPlayer.stopSound();
                        // With a game in progress, play first asks whether to abort. A -2 result
                        // there goes through state 6, which clears canResume, and then reaches
                        // STATE_NEWGAME.
                        if (!canResume) {
                            currentState = STATE_NEWGAME;
                        } else {
                            Dialog.showDialog(MainMidlet.getText("__titleAbort"), MainMidlet.getText("strNo"), MainMidlet.getText("strYes"), MainMidlet.getText("__textAbort"), null, Dialog.dialogStyle);
                            currentState = STATE_ABORT_CONFIRM;
                        }
                        return;
                    case 1:
                        // Sound is stopped before it is switched off, so the music does not keep
                        // playing. The item's displayed value is then refreshed and music restarts
                        // when sound is turned back on.
                        if (SoundPlayer.isSoundEnabled()) {
                            SoundPlayer.stopSound();
                        }

                        SoundPlayer.setSoundEnabled(!SoundPlayer.isSoundEnabled());
                        Dialog.setOptionValue(SoundPlayer.isSoundEnabled() ? 1 : 0);
                        if (SoundPlayer.isSoundEnabled()) {
                            playSoundEffect(midiMainA, true);
                        }
                        return;
                    case 2:
                        // previousState is recorded so that the scores dialog returns to the menu
                        // on results -1 or -3.
                        previousState = currentState;
                        Dialog.setBlocking(true);
                        currentState = STATE_SCORES;
                        return;
                    // Both the help and about items use state 13, which returns to previousState
                    // when the dialog ends.
                    case 3:
                        previousState = currentState;
                        Dialog.showDialog(MainMidlet.getText("__titleHelp"), MainMidlet.getText("strMenu"), null, MainMidlet.getText("__textHelp"), null, Dialog.dialogStyle);
                        currentState = 13;
                        return;
                    case 4:
                        previousState = currentState;
                        Dialog.openHelp();
                        currentState = 13;
                        playSoundEffect(midiMainA, true);
                        return;
                    case 5:
                        // A true result from GameScreen.openUrl clears MainMidlet.running; a false
                        // result keeps it set.
                        MainMidlet.running = !GameScreen.openUrl(MainMidlet.getText("URL"));
                        return;
                    case 6:
                        MainMidlet.running = false;
                        return;
                    // Continue only switches to play while canResume is set; otherwise the menu
                    // stays.
                    case 7:
                        SoundPlayer.stopSound();
                        if (canResume) {
                            currentState = 3;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                // In mode 1 the level is not loaded yet, so repaintToPercent 1 makes refreshScreen
                // show loading progress instead of a half-built board. On a resized screen it is
                // 0, so the resize dialog can be drawn.
                if (mode == 1) {
                    if (screenResized) {
                        repaintToPercent = 0;
                    } else {
                        repaintToPercent = 1;
                    }
                }

                // Play stops with an info dialog that returns to state 3. Because screenResized
                // only changes in handleResize, the dialog reopens on each return until the size
                // matches.
                if (screenResized) {
                    previousState = 3;
                    Dialog.showDialog(MainMidlet.getText("__titleResize"), MainMidlet.getText("__strOk"), null, MainMidlet.getText("__textResize"), null, Dialog.dialogStyle);
                    currentState = 13;
                    return;
                }

                // The soft key leaves play for the menu without touching canResume, so continue
                // can resume the same game.
                if (MainMidlet.softKeyPressed) {
                    MainMidlet.softKeyPressed = false;
                    currentState = STATE_MENU;
                    if (SoundPlayer.isSoundEnabled()) {
                        playSoundEffect(midiMainA, true);
                    }
                    Dialog.close();
                }

                // Runs after the soft-key check, so the tick that switches to the menu still
                // advances the game once.
                updateState();
                return;
            // Entered from updateState after a lost level. Name entry opens with the final score,
            // which updateState has already folded into totalScore.
            case 4:
                Dialog.open(0, 0, true);
                Dialog.setScore(totalScore);
                currentState = STATE_NAME_ENTRY;
                SoundPlayer.playSound(midiGameOver, false);
                return;
            // Results -1 and -3 return to previousState; -2 leads to the upload step in state 19.
            case STATE_SCORES:
                result = Dialog.pollResult(false);
                if (result == -1 || result == -3) {
                    currentState = previousState;
                }
                if (result == -2) {
                    currentState = 19;
                    return;
                }
                break;
            // Clears the resumable game before starting a new one, so a later continue cannot
            // reach the abandoned game.
            case 6:
                canResume = false;
                currentState = STATE_NEWGAME;
                return;
            case 7:
                // The difficulty list is polled with true, and the chosen difficulty is read from
                // Dialog.dialogStyle. Result -1 returns to the menu; -2 and -3 start play through
                // the briefing in state 15.
                result = Dialog.pollResult(true);
                if (result == -1) {
                    currentState = STATE_MENU;
                }
                if (result != -2 && result != -3) {
                    break;
                }
                canResume = true;
                currDifficulty = Dialog.dialogStyle;
                currentState = 15;
                SoundPlayer.playSound(midiClick, false);
                System.out.println("currDifficulty:" + currDifficulty);
                return;
            // Result -1 keeps the current game and returns to the menu; -2 discards it through
            // state 6.
            case STATE_ABORT_CONFIRM:
                result = Dialog.pollResult(false);
                if (result == -1) {
                    currentState = STATE_MENU;
                }

                if (result == -2) {
                    currentState = 6;
                    return;
                }
                break;
            // Resets scores and level, and sets mode 1 so the first play tick loads the level. It
            // then moves to state 7 to read the chosen difficulty.
            case STATE_NEWGAME:
                Dialog.showDialog(MainMidlet.getText("__mnuTitleLevel"), MainMidlet.getText("strMenu"), MainMidlet.getText("strPlay"), "", new String[]{MainMidlet.getText("__mnuItemEASY"), MainMidlet.getText("__mnuItemNORM"), MainMidlet.getText("__mnuItemHARD")}, Dialog.dialogStyle);
                mode = 1;
                bonusScore = 0;
                totalScore = 0;
                currLevel = 0;
                Dialog.open(0, 0, true);
                currentState = 7;
                return;
            case 13:
                // While the # key has armed the check, each key press is mapped to a code. Later
                // tests override earlier ones, so with several keys down the last match wins. A
                // correct key advances cheatPoscounter; any other key, including unmapped ones
                // that give -1, disarms the check and starts over. Completing all five sets
                // isCheatMode.
                if (MainMidlet.debugBorder && MainMidlet.anyKeyPressed) {
                    int key = -1;
                    if (MainMidlet.key7Pressed) {
                        key = 7;
                    }

                    if (MainMidlet.upPressed) {
                        key = 2;
                    }

                    if (MainMidlet.downPressed) {
                        key = 8;
                    }

                    if (MainMidlet.firePressed) {
                        key = 5;
                    }

                    if (MainMidlet.rightPressed) {
                        key = 6;
                    }

                    // Keys are cleared before the comparison so a held key is not counted twice on
                    // the next tick.
                    MainMidlet.resetKeyStates();
                    if (cheatKeys[cheatPoscounter] != key) {
                        MainMidlet.debugBorder = false;
                        cheatPoscounter = 0;
                    } else {
                        ++cheatPoscounter;
                        if (cheatPoscounter == cheatKeys.length) {
                            isCheatMode = true;
                            MainMidlet.debugBorder = false;
                            cheatPoscounter = 0;
                        }
                    }
                }
                // Only while the check is not armed can # arm it, or can the dialog close; results
                // -1 and -3 return to previousState.
                if (!MainMidlet.debugBorder) {
                    if (MainMidlet.keyHashPressed) {
                        MainMidlet.debugBorder = true;
                        System.out.println("Mode Cheat On.");
                        MainMidlet.resetKeyStates();
                    }
                    if ((result = Dialog.pollResult(false)) != -1 && result != -3) {
                        break;
                    }
                    currentState = previousState;
                    MainMidlet.resetKeyStates();
                    return;
                }
                break;
            case STATE_NAME_ENTRY:
                // Once name entry is ready, with SMS set to 1 the player is asked about sending an
                // SMS. Otherwise the score is submitted at once and the table is shown with
                // previousState 6, so leaving the table starts a fresh game.
                if (Dialog.isReady()) {
                    if (MainMidlet.getIntParam("SMS", 0) == 1) {
                        previousState = currentState;
                        Dialog.showDialog(MainMidlet.getText("__titleSMS"), MainMidlet.getText("strNo"), MainMidlet.getText("strYes"), MainMidlet.getText("SMS_STR"), null, Dialog.dialogStyle);
                        currentState = STATE_SMS_PROMPT;
                        canResume = false;
                    } else {
                        previousState = 6;
                        Dialog.setBlocking(true);
                        Dialog.submitScore(Dialog.playerName, totalScore);
                        currentState = STATE_SCORES;
                        canResume = false;
                    }
                }
                MainMidlet.resetKeyStates();
                return;
            case 15: {
                // The briefing labels the level as row-column over a grid of 4 pictures per row,
                // or 3 when bab3 is set. Example: level 5 with 4 per row shows 2-2. The text also
                // includes the area target for this level.
                int picturesPerRow = 4 - (MainMidlet.getIntParam("bab3", 0) == 0 ? 0 : 1);
                int nrow = currLevel / picturesPerRow + 1;
                int ncol = currLevel % picturesPerRow + 1;
                Dialog.showDialog(MainMidlet.getText("__titleBrief"), MainMidlet.getText("strMenu"), MainMidlet.getText("strPlay"), MainMidlet.getText("__textBrief0") + " " + nrow + "-" + ncol + MainMidlet.getText("__textBrief1") + " " + areaTargets[currLevel % areaTargets.length] + MainMidlet.getText("__textBrief2"), null, Dialog.dialogStyle);
                currentState = STATE_BRIEFING;
                SoundPlayer.playSound(midiNextLevel, false);
                return;
            }
            case STATE_BRIEFING:
                // Results -2 and -3 enter play with the loading view. Result -1 goes to the menu,
                // and mode stays 1, so the level is loaded when play resumes.
                result = Dialog.pollResult(false);
                if (result == -1) {
                    currentState = STATE_MENU;
                }
                if (result != -2 && result != -3) {
                    break;
                }
                currentState = 3;
                repaintToPercent = 1;
                return;
            // Result -1 submits the score without SMS. Result -2 shows a message chosen by
            // Dialog.isHighScore and marks previousState, so STATE_SEND_RESULT submits the score
            // afterwards.
            case STATE_SMS_PROMPT:
                result = Dialog.pollResult(false);
                if (result == -1) {
                    previousState = 6;
                    Dialog.setBlocking(true);
                    Dialog.submitScore(Dialog.playerName, totalScore);
                    currentState = STATE_SCORES;
                }
                if (result == -2) {
                    previousState = STATE_SMS_PROMPT;
                    Dialog.showDialog(MainMidlet.getText("__titleSMS"), MainMidlet.getText("__strOk"), null, MainMidlet.getText(Dialog.isHighScore(totalScore) ? "__textSMSOk" : "__textSMSError"), null, Dialog.dialogStyle);
                    currentState = STATE_SEND_RESULT;
                }
                MainMidlet.resetKeyStates();
                return;
            case STATE_SEND_RESULT:
                result = Dialog.pollResult(false);
                if (result == -1 || result == -3) {
                    Dialog.setBlocking(true);
                    // Only the SMS path submits the score here; after an upload (previousState 19)
                    // the table is shown without submitting again.
                    if (previousState == STATE_SMS_PROMPT) {
                        Dialog.submitScore(Dialog.playerName, totalScore);
                    }
                    previousState = 6;
                    currentState = STATE_SCORES;
                }
                MainMidlet.resetKeyStates();
                return;
            // The upload notice is painted once under state 20 so refreshScreen draws it.
            // Dialog.isUploadOk is then called, and its outcome is shown in STATE_SEND_RESULT with
            // previousState 19.
            case 19:
                Dialog.showDialog(MainMidlet.getText("__titleUpload"), null, null, MainMidlet.getText("__textUpload"), null, Dialog.dialogStyle);
                currentState = 20;
                MainMidlet.screen.paintFrame();
                currentState = 19;
                Dialog.showDialog(MainMidlet.getText("__titleUpload"), MainMidlet.getText("__strOk"), null, MainMidlet.getText(Dialog.isUploadOk() ? "__textUploadOk" : "__textUploadEr"), null, Dialog.dialogStyle);
                previousState = 19;
                currentState = STATE_SEND_RESULT;
                MainMidlet.resetKeyStates();
                break;
            default:
                break;
        }
    }

    /**
     * Loads a level in stages behind a progress bar: picture, background, sprites, then a cleared
     * board, fresh counters and the level's fall speed. It finishes with mode 2 so that
     * updateState starts dropping pieces.
     */
    private static void initLevel() {
        MainMidlet.idle(10L);
        Dialog.showDialog(MainMidlet.getText("strLoading"), null, null, "", null, Dialog.dialogStyle);
        // State 10 lasts for exactly one painted frame, so the loading dialog appears before play
        // resumes under state 3.
        currentState = 10;
        MainMidlet.screen.paintFrame();
        currentState = 3;
        setProgress(1);
        buildPicture(currLevel);
        setProgress(30);
        buildBackground();
        setProgress(60);
        initSprites();
        setProgress(90);
        if (fld == null) {
            fld = new boolean[fld.length][fld[0].length];
        } else {
            // The board size is fixed when buildBackground first runs, so later levels clear the
            // same grid instead of allocating a new one.
            for (int row = 0; row < fld.length; ++row) {
                for (int col = 0; col < fld[0].length; ++col) {
                    fld[row][col] = false;
                }
            }
        }

        blockOnScreen = null;
        blockToScreen = null;
        quantFilled = 0;
        // Each level's score starts at 0. Won levels are banked into bonusScore by the mode-4
        // handler in updateState.
        totalScore = 0;
        // Example: a 9x11 board on normal difficulty (1) gives 99 * 2 = 198.
        maxScore = fld.length * fld[0].length * (1 + currDifficulty);
        // On levels below 20, speedIndex equals currLevel, except that with slowDevice set to 1
        // level 0 uses index 1 (moveLimit 15 instead of 16).
        int speedIndex = MainMidlet.getIntParam("slowDevice", 0) == 1 ? currLevel % fallSpeeds.length < 1 ? 1 : currLevel % fallSpeeds.length : currLevel % fallSpeeds.length;
        moveLimit = fallSpeeds[currLevel < fallSpeeds.length ? speedIndex : fallSpeeds.length - 1];
        setProgress(100);
        MainMidlet.idle(10L);
        mode = 2;
    }

    /**
     * Draws the board background into scr once: blue tiles behind the picture area, a green line
     * and green tiles above it, optional herb and kat sprites, then vertical frame strips beside
     * the grid and a horizontal strip under it. It also fixes the grid geometry and allocates fld,
     * so the first level's picture size decides the board for the whole session.
     */
    private static void buildBackground() {
        if (scr != null) {
            return;
        }
        scr = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        Image box = Sprite.loadImage("gfx.pack", "box");
        int boxWidth = box.getWidth();
        int boxHeight = box.getHeight();
        Sprite.loadSheet("back.pack");
        Sprite backGreen = Sprite.find("tile_back_gr");
        Sprite backGreenLine = Sprite.find("tile_back_gr_l");
        Sprite backBlue = Sprite.find("tile_back_bl");
        Sprite frameVertical = Sprite.find("tile_frm_v");
        Sprite frameHorizontal = Sprite.find("tile_frm_h");
        Sprite herb = Sprite.find("herb");
        Sprite katUp = Sprite.find("kat_up");
        int pictureWidth;
        // The picture area used for the grid is limited to the screen size.
        if ((pictureWidth = houseWow.getWidth()) >= GameScreen.screenWidth) {
            pictureWidth = GameScreen.screenWidth;
        }

        int pictureHeight;
        if ((pictureHeight = houseWow.getHeight()) >= GameScreen.screenHeight) {
            pictureHeight = GameScreen.screenHeight;
        }

        // The grid holds as many whole boxes as fit the picture. Example: a 176x150 picture with
        // 16 px boxes gives 11 columns and 9 rows.
        int cols = pictureWidth / boxWidth;
        int rows = pictureHeight / boxHeight;
        // Each tile row starts at minus half of the leftover width, which centres the pattern.
        // Example: a 176 px screen with 24 px tiles leaves 8, so the row starts at -4.
        int blueStartX = -(GameScreen.screenWidth % backBlue.width >> 1);
        int lineStartX = -(GameScreen.screenWidth % backGreenLine.width >> 1);
        int greenStartX = -(GameScreen.screenWidth % backGreen.width >> 1);
        // The picture is centred horizontally and bottom-aligned, and dxTop keeps that top edge as
        // the grid's top.
        houseSx = GameScreen.screenWidth - houseWow.getWidth() >> 1;
        houseSy = GameScreen.screenHeight - houseWow.getHeight();
        // Columns are centred within the picture width, measured from x 0.
        dxLeft = pictureWidth - cols * boxWidth >> 1;
        dxTop = houseSy;
        // The picture is then raised by half the height left over below the last row. Example: a
        // 150 px picture with 9 rows of 16 px leaves 6, so the picture is drawn 3 px above the
        // grid top and the grid shows its middle 144 rows.
        houseSy = GameScreen.screenHeight - houseWow.getHeight() - (pictureHeight - rows * boxHeight >> 1);
        // Spawn column is one left of the middle column. startMoveY counts the whole rows of
        // header above the grid; for example, dxTop 40 with 16 px boxes gives -2.
        startMoveX = (cols >> 1) - 1;
        startMoveY = -(dxTop / boxHeight);
        fld = new boolean[rows][cols];
        Graphics g = scr.getGraphics();

        for (int x = blueStartX; x < GameScreen.screenWidth; x += backBlue.width) {
            for (int y = GameScreen.screenHeight - houseWow.getHeight(); y < GameScreen.screenHeight; y += backBlue.height) {
                backBlue.draw(g, x, y);
            }
        }

        for (int x = lineStartX; x < GameScreen.screenWidth; x += backGreenLine.width) {
            backGreenLine.draw(g, x, GameScreen.screenHeight - houseWow.getHeight() - backGreenLine.height);
        }

        for (int x = greenStartX; x < GameScreen.screenWidth; x += backGreen.width) {
            // Green tiles are stacked upwards from just above the green line until they leave the
            // top of the screen.
            for (int y = GameScreen.screenHeight - houseWow.getHeight() - backGreenLine.height - backGreen.height; y + backGreen.height > 0; y -= backGreen.height) {
                backGreen.draw(g, x, y);
            }
        }

        if (herb != null) {
            herb.draw(g, GameScreen.screenWidth - herb.width >> 1, dxTop + (GameScreen.screenHeight - dxTop - herb.height >> 1));
        }

        if (katUp != null) {
            int katY;
            // kat is centred in the header above the grid. When it is taller than the header, its
            // negative offset is doubled, pushing it further up.
            if ((katY = dxTop - katUp.height >> 1) < 0) {
                katY *= 2;
            }

            katUp.draw(g, GameScreen.screenWidth - katUp.width >> 1, katY);
        }

        // The left strip ends at the grid's left edge and the right strip starts at its right
        // edge.
        int leftFrameX = dxLeft - frameVertical.width;
        int rightFrameX = dxLeft + fld[0].length * boxWidth;

        for (int y = 0; y < GameScreen.screenHeight; y += frameVertical.height) {
            frameVertical.draw(g, leftFrameX, y);
            frameVertical.draw(g, rightFrameX, y);
        }

        int frameX = dxLeft - frameHorizontal.width;
        int bottomFrameY = dxTop + fld.length * boxHeight;

        // The bottom strip starts one strip width left of the grid and runs to the right edge of
        // the screen.
        for (; frameX < GameScreen.screenWidth; frameX += frameHorizontal.width) {
            frameHorizontal.draw(g, frameX, bottomFrameY);
        }

        Sprite.clearCache();
    }

    /**
     * Composes houseWow for a level from the base image for picture level % picturesPerRow plus
     * dressCount layers. dressCount falls by one per row of levels (4, 3, 2, 1, 0) and repeats
     * every 5 rows; with dressed set to 1 it never goes below 2. Example: level 9 with 4 pictures
     * per row gives picture 1, row 2, two layers.
     */
    private static void buildPicture(int level) {
        Sprite.clearCache();
        int picturesPerRow = 4 - (MainMidlet.getIntParam("bab3", 0) == 0 ? 0 : 1);
        int picture = level % picturesPerRow;
        int dressCount = 4 - level / picturesPerRow % 5;
        if (MainMidlet.getIntParam("dressed", 0) == 1 && dressCount < 2) {
            dressCount = 2;
        }
        if (dressOffsets == null) {
            loadDressOffsets();
        }

        Image base = Sprite.loadFile(String.valueOf(picture));
        // The image is made once, 4 px shorter than the base, so drawing the base at 0,0 drops its
        // bottom 4 rows. Later levels draw into the same image, so its size stays that of the
        // first picture.
        if (houseWow == null) {
            houseWow = Image.createImage(base.getWidth(), base.getHeight() - 4);
        }

        Graphics g = houseWow.getGraphics();
        g.drawImage(base, 0, 0, 0);
        MainMidlet.idle(5L);
        // Each picture owns 4 consecutive offset entries. Layer images are named by picture and
        // layer digits, e.g. picture 1, layer 2 gives "12".
        int offsetIndex = picture * 4;

        for (int dress = 0; dress < dressCount; ++dress) {
            Image dressImage;
            if ((dressImage = Sprite.loadImage("dress.pack", "" + picture + dress)) != null) {
                g.drawImage(dressImage, dressOffsets[offsetIndex][0], dressOffsets[offsetIndex][1], 0);
            } else {
                System.out.println("not loaded from \"dress.pack\" image " + picture + dress);
            }

            System.gc();
            ++offsetIndex;
        }
    }

    /**
     * Reads up to 16 lines of "x;y" from dress.dat into dressOffsets. Missing lines leave 0,0. A
     * parse failure stops reading and leaves the remaining entries at 0, and an error opening or
     * closing the file is printed and otherwise ignored.
     */
    private static void loadDressOffsets() {
        dressOffsets = new int[16][2];

        try {
            DataInputStream in = MainMidlet.openResource("dress.dat");
            if (in != null) {
                try {
                    for (int line = 0; line < 16; ++line) {
                        String text;
                        if ((text = MainMidlet.readLine(in)) != null) {
                            String[] parts = MainMidlet.splitString(text, false, ';');
                            dressOffsets[line][0] = Integer.parseInt(parts[0]);
                            dressOffsets[line][1] = Integer.parseInt(parts[1]);
                        } else {
                            System.out.println("dress.dat not found line " + line + " ...");
                        }
                    }
                } catch (Exception e) {
                    System.out.println("dress.dat not loaded...");
                    e.printStackTrace();
                }

                in.close();
                System.gc();
            }
        } catch (Exception e) {
            System.out.println("dress.dat not opened...");
            e.printStackTrace();
        }

    }

    /**
     * Loads the play sprites from gfx.pack. Each tool is stored at the index equal to its
     * toolType: an animation series, played forward and back, plus a preview sprite whose name
     * ends in "i".
     */
    private static void initSprites() {
        Sprite.loadSheet("gfx.pack");
        boxSpr = Sprite.find("box");
        boxBigSpr = Sprite.find("box_down");
        tileSpr = Sprite.find("roller_tile");
        boxAnimSpr = loadSpriteSeries("box_liq", false);
        blocksAnimSpr = new Sprite[5][];
        blocksPreviewSpr = new Sprite[5];
        blocksAnimSpr[0] = loadSpriteSeries("roller", true);
        blocksPreviewSpr[0] = Sprite.find("rolleri");
        blocksAnimSpr[1] = loadSpriteSeries("lastic", true);
        blocksPreviewSpr[1] = Sprite.find("lastici");
        blocksAnimSpr[2] = loadSpriteSeries("buck", true);
        blocksPreviewSpr[2] = Sprite.find("bucki");
        blocksAnimSpr[3] = loadSpriteSeries("spray", true);
        blocksPreviewSpr[3] = Sprite.find("sprayi");
        blocksAnimSpr[4] = loadSpriteSeries("jin", true);
        blocksPreviewSpr[4] = Sprite.find("jini");
        boomAnimSpr = loadSpriteSeries("stars", false);
        gfxAnimSpr = loadSpriteSeries("expl", false);
    }

    // Loads prefix0..prefix9 until one is missing; optionally appends the frames in reverse
    private static Sprite[] loadSpriteSeries(String prefix, boolean pingPong) {
        Sprite[] found = new Sprite[10];
        int count = 0;

        for (int n = 0; n < found.length; ++n) {
            found[n] = Sprite.find(prefix + n);
            if (found[n] == null) {
                // Setting n to the array length ends the loop at the first missing frame, so count
                // holds only consecutive frames from 0.
                n = found.length;
            } else {
                ++count;
            }
        }

        // A ping-pong series mirrors its middle frames without repeating the ends. Example: 4
        // frames give 0,1,2,3,2,1 (length 6). With 2 frames or fewer nothing is mirrored.
        Sprite[] frames = new Sprite[count > 2 && pingPong ? (count << 1) - 2 : count];

        for (int n = 0; n < count; ++n) {
            frames[n] = found[n];
        }

        int n = count;
        int back = 0;
        while (n < frames.length) {
            frames[n] = found[count - back - 2];
            ++n;
            ++back;
        }

        return frames;
    }

    /**
     * Draws one play frame according to mode, and always finishes with the menu label at the
     * bottom left. animFrame advances on each call, and each branch wraps it to the sprite series
     * it draws.
     */
    private static void paintGame(Graphics g) {
        animFrame++;
        // Before the level is loaded (mode 0 or 1), the background image is not drawn.
        if (scr != null && mode != 0 && mode != 1) {
            g.drawImage(scr, 0, 0, 0);
        }
        switch (mode) {
            case 2: {
                drawBoardBackdrop(g);
                drawNextPreview(g);
                if (blockOnScreen != null) {
                    int pieceX = blockCol * boxSpr.width + dxLeft;
                    // The falling offset in pixels is moveCount * boxHeight / moveLimit, computed
                    // through fixed point. Example: boxHeight 16, moveCount 8, moveLimit 16 gives
                    // divFixed(128, 16) = 8 << 16, i.e. 8 px.
                    int pieceY = blockRow * boxSpr.height + fixedToInt(divFixed(moveCount * boxSpr.height, moveLimit)) + dxTop;
                    if (blockType != 2) {
                        int row = 0;
                        int cellY = pieceY;
                        while (row < blockOnScreen.length) {
                            int col = 0;
                            int cellX = pieceX;
                            while (col < blockOnScreen[0].length) {
                                if (blockOnScreen[row][col]) {
                                    // For a normal piece, cells wholly above grid row -1 draw the
                                    // plain box. Cells inside the grid draw the picture clipped to
                                    // the cell, then box_down. The row -1 cell straddles the grid
                                    // top: it draws the plain box, then picture and box_down
                                    // clipped to the part below dxTop.
                                    if (blockType == 0) {
                                        g.setClip(cellX, cellY, boxSpr.width, boxSpr.height);
                                        if (blockRow + row < -1) {
                                            boxSpr.draw(g, cellX, cellY);
                                        } else if (blockRow + row > -1) {
                                            g.drawImage(houseWow, houseSx, houseSy, 0);
                                            boxBigSpr.draw(g, cellX, cellY);
                                        } else {
                                            boxSpr.draw(g, cellX, cellY);
                                            g.setClip(cellX, dxTop, boxSpr.width, cellY + boxSpr.height - dxTop);
                                            g.drawImage(houseWow, houseSx, houseSy, 0);
                                            boxBigSpr.draw(g, cellX, cellY);
                                        }
                                    }
                                    if (blockType == 1) {
                                        // A melting piece sways sideways. The angle is (cellY *
                                        // 256 / boxHeight) % 360 degrees and the amplitude is a
                                        // quarter of the box width. Example: cellY 40, 16 px box
                                        // gives 640 % 360 = 280 degrees, sinFixed = -64540; times
                                        // 4 gives -258160, shifted right by 16 = -4 px.
                                        int wobble = fixedToInt(sinFixed((cellY << 8) / boxSpr.height % 360) * (boxSpr.width >> 2));
                                        if (animFrame >= boxAnimSpr.length) {
                                            animFrame = 0;
                                        }
                                        boxAnimSpr[animFrame].draw(g, cellX + wobble, cellY);
                                    }
                                }
                                col++;
                                cellX += boxSpr.width;
                            }
                            row++;
                            cellY += boxSpr.height;
                        }
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    } else {
                        // Wraps animFrame to the current tool's series before indexing it.
                        if (animFrame >= blocksAnimSpr[toolType].length) {
                            animFrame = 0;
                        }
                        int toolX;
                        if (toolType == 2) {
                            // The bucket is centred over two cells and the other tools over one.
                            // Every tool's bottom edge sits two cell heights below the piece top,
                            // measured with frame 0's height so the baseline stays fixed while
                            // frames change.
                            toolX = pieceX + ((boxSpr.width << 1) - blocksAnimSpr[toolType][animFrame].width >> 1);
                        } else {
                            toolX = pieceX + (boxSpr.width - blocksAnimSpr[toolType][animFrame].width >> 1);
                        }
                        int toolY = pieceY + ((boxSpr.height << 1) - blocksAnimSpr[toolType][0].height);
                        blocksAnimSpr[toolType][animFrame].draw(g, toolX, toolY);
                    }
                }
                // ANDing with 512 yields 0 or 512, so the test only checks that bit, giving a
                // blink period of 1024 ms. The area text alternates fonts only once the level's
                // target is reached.
                int areaFont = (System.currentTimeMillis() & 512) <= 256 && quantFilled >= areaTargets[currLevel % areaTargets.length] ? 1 : 0;
                // On screens up to 132 px wide, area and score are stacked at the top left; wider
                // screens put the score right-aligned on the same line.
                if (GameScreen.screenWidth <= 132) {
                    MainMidlet.drawText(areaFont, MainMidlet.getText("strAREA") + quantFilled + "%", 0, 0, 0);
                    MainMidlet.drawText(0, MainMidlet.getText("strSCORE") + totalScore, 0, MainMidlet.fontHeight(0), 0);
                } else {
                    MainMidlet.drawText(areaFont, MainMidlet.getText("strAREA") + quantFilled + "%", 0, 5, 0);
                    MainMidlet.drawText(0, MainMidlet.getText("strSCORE") + totalScore, GameScreen.screenWidth - 1, 5, Graphics.RIGHT);
                }
                // A falling tool shows a blinking cancel hint; updateState drops the tool when
                // clear is pressed.
                if (blockType == 2) {
                    MainMidlet.drawText((System.currentTimeMillis() & 512) > 256 ? 0 : 1, MainMidlet.getText("strBonCancel"), GameScreen.screenWidth - 2, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            }
            case 3:
                drawBoardBackdrop(g);
                drawNextPreview(g);
                // Each sliding block is drawn shifted by its direction times the current sub-step
                // offset, revealing the picture under box_down. Blocks are drawn from the last to
                // the first.
                for (int n = iceBlocks.length - 1; n >= 0; n--) {
                    int x = iceBlocks[n][0] * boxSpr.width + fixedToInt(divFixed(moveCount * boxSpr.height, moveLimit)) * stepX(iceBlocks[n][2]) + dxLeft;
                    int y = iceBlocks[n][1] * boxSpr.height + fixedToInt(divFixed(moveCount * boxSpr.height, moveLimit)) * stepY(iceBlocks[n][2]) + dxTop;
                    g.setClip(x, y, boxSpr.width, boxSpr.height);
                    g.drawImage(houseWow, houseSx, houseSy, 0);
                    boxBigSpr.draw(g, x, y);
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                break;
            case 4: {
                drawBoardBackdrop(g);
                int y = houseSy + (houseWow.getHeight() >> 1) - 2 * (MainMidlet.fontHeight(0) + 2);
                int centerX = GameScreen.screenWidth >> 1;
                // The area bonus is quantFilled percent of the level score, doubled at 100%.
                // Example: score 200 at 80% gives 160.
                int areaBonus = quantFilled * totalScore / 100 << (quantFilled == 100 ? 1 : 0);
                // Because the shift binds after the additions, the 100% doubling applies to the
                // whole sum. Example: bonus 300, score 200, 100% gives (300 + 200 + 200) << 1 =
                // 1400. At 80% it would be 300 + 200 + 160 = 660.
                int total = bonusScore + totalScore + quantFilled * totalScore / 100 << (quantFilled == 100 ? 1 : 0);
                MainMidlet.drawText(1, MainMidlet.getText("resultScore") + " " + totalScore, centerX, y, Graphics.HCENTER);
                y += MainMidlet.fontHeight(0) + 2;
                MainMidlet.drawText(1, MainMidlet.getText("resultArea") + " " + quantFilled + "%", centerX, y, Graphics.HCENTER);
                y += MainMidlet.fontHeight(0) + 2;
                MainMidlet.drawText(1, MainMidlet.getText("resultBonus") + " " + areaBonus, centerX, y, Graphics.HCENTER);
                y += MainMidlet.fontHeight(0) + 2;
                MainMidlet.drawText(1, MainMidlet.getText("resultTotal") + " " + total, centerX, y, Graphics.HCENTER);
                MainMidlet.drawText((System.currentTimeMillis() & 512) > 256 ? 0 : 1, MainMidlet.getText("strNext"), GameScreen.screenWidth - 2, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 6:
                drawBoardBackdrop(g);
                MainMidlet.drawText(0, MainMidlet.getText("strAREA") + " " + quantFilled + "%", 5, 3, 0);
                MainMidlet.drawText(0, MainMidlet.getText("strSCORE") + " " + totalScore, GameScreen.screenWidth - 5, 3, Graphics.RIGHT);
                drawNextPreview(g);
                switch (toolType) {
                    case 0:
                        // Tools 0 and 1 both draw a tile on every column the sweep currently
                        // covers, at the tool's row.
                        if (rollerPass != 0) {
                            int y = blockRow * boxSpr.height + dxTop;
                            int col = 0;
                            int x = dxLeft;
                            while (col < clearMeltCol.length) {
                                if (clearMeltCol[col]) {
                                    tileSpr.draw(g, x, y);
                                }
                                col++;
                                x += boxSpr.width;
                            }
                        }
                        break;
                    case 1:
                        if (rollerPass != 0) {
                            int y = blockRow * boxSpr.height + dxTop;
                            int col = 0;
                            int x = dxLeft;
                            while (col < clearMeltCol.length) {
                                if (clearMeltCol[col]) {
                                    tileSpr.draw(g, x, y);
                                }
                                col++;
                                x += boxSpr.width;
                            }
                        }
                        break;
                    case 2: {
                        int x = blockCol * boxSpr.width + dxLeft;
                        int y = blockRow * boxSpr.height + dxTop;
                        // The bucket reveals the picture in a two-cell-wide clip below the tool.
                        // The clip grows with the sub-step offset, and the stars fall by the same
                        // offset.
                        g.setClip(x, y + (boxSpr.height << 1), boxSpr.width << 1, fixedToInt(divFixed(moveCount * boxSpr.height, moveLimit)));
                        g.drawImage(houseWow, houseSx, houseSy, 0);
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        if (animFrame >= boomAnimSpr.length) {
                            animFrame = 0;
                        }
                        blocksAnimSpr[toolType][0].draw(g, x + ((boxSpr.width << 1) - blocksAnimSpr[toolType][0].width >> 1), y + ((boxSpr.height << 1) - blocksAnimSpr[toolType][0].height));
                        boomAnimSpr[animFrame].draw(g, x + ((boxSpr.width << 1) - boomAnimSpr[animFrame].width >> 1),
                                y + ((boxSpr.height << 1) - boomAnimSpr[0].height) + fixedToInt(divFixed(moveCount * boxSpr.height, moveLimit)));
                        break;
                    }
                    case 3:
                        // Phase 0 plays the gfx series at the nozzle and phase 1 draws falling
                        // stars. Phase 2 plays gfx on every cell of the current front, which
                        // runSprayPhase keeps in blockOnScreen as a board-sized mask.
                        if (sprayPhase == 0) {
                            int x = blockCol * boxSpr.width + dxLeft;
                            int y = blockRow * boxSpr.height + dxTop;
                            gfxAnimSpr[sprayFrame].draw(g, x + (boxSpr.width - gfxAnimSpr[sprayFrame].width >> 1), boxSpr.height + y + (boxSpr.height - gfxAnimSpr[sprayFrame].height));
                        }
                        if (sprayPhase == 1) {
                            int x = blockCol * boxSpr.width + dxLeft;
                            int y = blockRow * boxSpr.height + dxTop;
                            if (animFrame >= boomAnimSpr.length) {
                                animFrame = 0;
                            }
                            boomAnimSpr[animFrame].draw(g, x + (boxSpr.width - boomAnimSpr[animFrame].width >> 1), y + ((boxSpr.height << 1) - boomAnimSpr[0].height) + fixedToInt(divFixed(moveCount * boxSpr.height, moveLimit)));
                        }
                        if (sprayPhase == 2) {
                            int row = 0;
                            int y = dxTop;
                            while (row < fld.length) {
                                int col = 0;
                                int x = dxLeft;
                                while (col < fld[0].length) {
                                    if (blockOnScreen[row][col]) {
                                        gfxAnimSpr[animFrame].draw(g, x + (boxSpr.width - gfxAnimSpr[animFrame].width >> 1), y + (boxSpr.height - gfxAnimSpr[animFrame].height >> 1));
                                    }
                                    col++;
                                    x += boxSpr.width;
                                }
                                row++;
                                y += boxSpr.height;
                            }
                        }
                        break;
                    case 4:
                        drawExplosions(g);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // After a win, the whole picture is revealed inside the grid.
                g.setClip(dxLeft, dxTop, fld[0].length * boxSpr.width, fld.length * boxSpr.height);
                g.drawImage(houseWow, houseSx, houseSy, 0);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                MainMidlet.drawText((System.currentTimeMillis() & 512) > 256 ? 0 : 1, MainMidlet.getText("strNext"), GameScreen.screenWidth - 2, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            default:
                break;
        }
        MainMidlet.drawText(1, MainMidlet.getText("strMenu"), 2, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Reveals the picture through filled cells, one clip rectangle per horizontal run
    private static void drawBoardBackdrop(Graphics g) {
        boolean inRun = false;
        int runX = 0;
        int runWidth = 0;
        int y = dxTop;

        for (int row = 0; row < fld.length; ++row) {
            int x = dxLeft;

            for (int col = 0; col < fld[0].length; ++col) {
                // Runs end at the first empty cell or at the last column. A run that starts in the
                // last column is drawn in this branch, because the other branch would only see it
                // on the next column. Example: a row F T T F T draws columns 1-2, then column 4.
                if (!inRun) {
                    if (fld[row][col]) {
                        inRun = true;
                        runX = x;
                        runWidth = boxSpr.width;
                        if (col == fld[0].length - 1) {
                            inRun = false;
                            g.setClip(runX, y, runWidth, boxSpr.height);
                            g.drawImage(houseWow, houseSx, houseSy, 0);
                        }
                    }
                } else {
                    if (fld[row][col]) {
                        runWidth += boxSpr.width;
                    }

                    if (!fld[row][col] || col == fld[0].length - 1) {
                        inRun = false;
                        g.setClip(runX, y, runWidth, boxSpr.height);
                        if (houseWow != null) {
                            g.drawImage(houseWow, houseSx, houseSy, 0);
                        }
                    }
                }

                x += boxSpr.width;
            }

            y += boxSpr.height;
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private static void drawNextPreview(Graphics g) {
        if (blockToScreen != null) {
            // A tool is previewed by its preview sprite; other pieces are drawn as half-size
            // cells. Both are centred in a square of side dxTop at the top right.
            if (blockKind == 2) {
                int x = GameScreen.screenWidth - dxTop + (dxTop - blocksPreviewSpr[toolType].width >> 1);
                int y = dxTop - blocksPreviewSpr[toolType].height >> 1;
                blocksPreviewSpr[toolType].draw(g, x, y);
                return;
            }
            int cell = boxSpr.width >> 1;
            // Example: dxTop 40, 16 px boxes (8 px cells), 2 columns gives left = width - 40 + (40
            // - 16) / 2 = width - 28.
            int left = GameScreen.screenWidth - dxTop + (dxTop - blockToScreen[0].length * cell >> 1);
            int y = dxTop - blockToScreen.length * cell >> 1;

            for (int row = 0; row < blockToScreen.length; ++row) {
                int x = left;

                for (int col = 0; col < blockToScreen[0].length; ++col) {
                    if (blockKind == 0) {
                        g.setColor(0xff00ff);
                    }

                    if (blockKind == 1) {
                        g.setColor(0xffbb44);
                    }

                    if (blockToScreen[row][col]) {
                        g.fillRect(x, y, cell, cell);
                        g.setColor(0x555555);
                        g.drawRect(x, y, cell, cell);
                    }

                    x += cell;
                }

                y += cell;
            }
        }
    }

    /**
     * One play step, run once per tick in state 3. It first applies held left/right keys with
     * auto-repeat, then runs the handler for mode. Handlers change mode to hand over control: 2 to
     * 3, 4 or 6; 3 to 2 or 4; 6 to 2 or 3; 4 to 7 or game over; 7 to the next briefing.
     */
    private static void updateState() {
        if (MainMidlet.leftPressed) {
            ++leftDir;
            // Auto-repeat with a delay: held ticks 1 and 5, 6, 7 and later move the piece; ticks 2
            // to 4 do not.
            blockMovingLeft = leftDir < 2 || leftDir > 4;
        } else {
            leftDir = 0;
            blockMovingLeft = false;
        }

        if (MainMidlet.rightPressed) {
            ++rightDir;
            blockMovingRight = rightDir < 2 || rightDir > 4;
        } else {
            rightDir = 0;
            blockMovingRight = false;
        }

        switch(mode) {
            case 0:
            case 1:
                initLevel();
                return;
            case 2: {
                // A level ends (mode 4) as soon as every cell of the top row is filled.
                int filledTop = 0;

                for (int col = 0; col < fld[0].length; ++col) {
                    if (fld[0][col]) {
                        ++filledTop;
                    }
                }

                if (filledTop == fld[0].length) {
                    mode = 4;
                    return;
                }

                // Only after the previous piece is gone does the preview become the piece in play,
                // with its kind copied before randomPiece overwrites blockKind for the new
                // preview.
                if (blockOnScreen == null) {
                    if (blockToScreen != null) {
                        blockOnScreen = blockToScreen;
                        blockType = blockKind;
                    } else {
                        blockOnScreen = randomPiece();
                        blockType = blockKind;
                    }

                    blockToScreen = randomPiece();
                    blockCol = startMoveX;
                    // The piece starts so that its bottom row lies just above row startMoveY.
                    blockRow = startMoveY - blockOnScreen.length;
                    moveCount = 0;
                }

                if (MainMidlet.upPressed) {
                    MainMidlet.upPressed = false;
                    boolean[][] rotated;
                    // Only non-tool pieces rotate, counter-clockwise, and only when the rotated
                    // mask fits at the current position.
                    if (blockType != 2 && maskFits(rotated = rotateMask(blockOnScreen, false), blockCol, blockRow)) {
                        blockOnScreen = rotated;
                    }
                }

                // Between rows (moveCount not 0) the piece overlaps two rows, so the target column
                // must be free at both blockRow and blockRow + 1. On an exact row only blockRow is
                // checked.
                if (blockMovingLeft && (maskFits(blockOnScreen, blockCol - 1, blockRow + 1) && moveCount != 0 && maskFits(blockOnScreen, blockCol - 1, blockRow) || maskFits(blockOnScreen, blockCol - 1, blockRow) && moveCount == 0)) {
                    --blockCol;
                }

                if (blockMovingRight && (maskFits(blockOnScreen, blockCol + 1, blockRow + 1) && moveCount != 0 && maskFits(blockOnScreen, blockCol + 1, blockRow) || maskFits(blockOnScreen, blockCol + 1, blockRow) && moveCount == 0)) {
                    ++blockCol;
                }

                // Hard drop: the loop finds the lowest fitting row, then blockRow is set one above
                // it with moveCount = moveLimit. The fall step below then lands on that row with
                // moveCount 1, and the piece locks on the next tick.
                if (MainMidlet.downPressed) {
                    MainMidlet.downPressed = false;
                    moveCount = moveLimit;

                    while (maskFits(blockOnScreen, blockCol, blockRow + 1)) {
                        ++blockRow;
                    }

                    --blockRow;
                }

                // Clear drops a tool piece without any effect.
                if (MainMidlet.clearPressed && blockType == 2) {
                    blockOnScreen = null;
                    return;
                }

                // Cheat keys fill the whole board, so the next tick ends the level as won. * also
                // skips 4 levels, so with the normal increment the next level is 5 higher.
                if (isCheatMode) {
                    if (MainMidlet.keyHashPressed) {
                        blockOnScreen = null;

                        for (int row = 0; row < fld.length; ++row) {
                            for (int col = 0; col < fld[0].length; ++col) {
                                fld[row][col] = true;
                            }
                        }

                        updateFillPercent();
                        return;
                    }

                    if (MainMidlet.keyStarPressed) {
                        blockOnScreen = null;

                        for (int row = 0; row < fld.length; ++row) {
                            for (int col = 0; col < fld[0].length; ++col) {
                                fld[row][col] = true;
                            }
                        }

                        updateFillPercent();
                        currLevel += 4;
                        return;
                    }
                }

                // Locks when the next row is blocked. A tool starts its animation in mode 6 at
                // this cell. A melting piece scores and becomes sliding blocks (mode 3) without
                // touching fld. A normal piece scores and is written into fld; any cell above the
                // grid sends the game to mode 4.
                if (!maskFits(blockOnScreen, blockCol, blockRow + 1)) {
                    if (blockType == 2) {
                        moveCount = 0;
                        mode = 6;
                        if (toolType == 2) {
                            playSoundEffect(midiBlock, false);
                        }

                        return;
                    }

                    totalScore += countMaskScore(blockOnScreen);
                    if (blockType == 1) {
                        mode = 3;
                        playSoundEffect(midiClick, false);
                        spawnFallingBlocks(blockOnScreen, blockCol, blockRow);
                        return;
                    }

                    if (!placeMask(blockOnScreen, blockCol, blockRow)) {
                        mode = 4;
                        MainMidlet.idle(5L);
                    }

                    blockOnScreen = null;
                    updateFillPercent();
                    playSoundEffect(midiClick, false);
                }

                // Each tick adds moveStep; every moveLimit ticks the piece falls one row. With
                // moveLimit 16 that is one row every 16 ticks.
                if (blockOnScreen != null) {
                    moveCount += moveStep;
                    if (moveCount >= moveLimit) {
                        ++blockRow;
                        moveCount -= moveLimit;
                        return;
                    }
                }
                break;
            }
            case 3:
                // Sliding blocks step one cell each time moveCount passes moveLimit, which takes
                // four ticks when moveLimit is a multiple of four. Each block first moves in the
                // direction chosen on the previous step, then advanceFallingBlocks picks the next
                // directions.
                moveCount += moveLimit >> 2;
                if (moveCount >= moveLimit) {
                    moveCount = 0;

                    for (int n = 0; n < iceBlocks.length; ++n) {
                        iceBlocks[n][0] += stepX(iceBlocks[n][2]);
                        iceBlocks[n][1] += stepY(iceBlocks[n][2]);
                    }

                    // Once no block can move, every block inside the grid is frozen into fld. A
                    // block still above the grid ends the level in mode 4, otherwise mode 2
                    // resumes.
                    if (!advanceFallingBlocks()) {
                        boolean overflow = false;

                        for (int n = 0; n < iceBlocks.length; ++n) {
                            if (iceBlocks[n][1] >= 0) {
                                fld[iceBlocks[n][1]][iceBlocks[n][0]] = true;
                            } else {
                                overflow = true;
                            }
                        }

                        blockOnScreen = null;
                        updateFillPercent();
                        if (overflow) {
                            mode = 4;
                            return;
                        }

                        mode = 2;
                        return;
                    }

                    playSoundEffect(midiMelt, false);
                    return;
                }
                break;
            case 4:
                // The result screen waits for fire or clear. At or below the area target the game
                // is over and the final total is computed; otherwise the level score plus its area
                // bonus is banked and mode 7 shows the finished picture.
                if (!MainMidlet.firePressed && !MainMidlet.clearPressed) {
                    break;
                }
                MainMidlet.resetKeyStates();
                if (quantFilled <= areaTargets[currLevel % areaTargets.length]) {
                    currentState = 4;
                    mode = 1;
                    currLevel = 0;
                    // Example: bonus 300, score 200, 80% gives a final total of 300 + 200 + 160 =
                    // 660.
                    totalScore = bonusScore + totalScore + quantFilled * totalScore / 100 << (quantFilled == 100 ? 1 : 0);
                    return;
                }

                // Here only the level score and its area bonus are doubled at 100%. Example: score
                // 200 at 100% adds (200 + 200) << 1 = 800.
                bonusScore += totalScore + quantFilled * totalScore / 100 << (quantFilled == 100 ? 1 : 0);
                mode = 7;
                ++currLevel;
                // The win sound marks every fifth level reached.
                if (currLevel % 5 == 0) {
                    SoundPlayer.playSound(midiWin, false);
                    return;
                }
                break;
            case 5:
                if (MainMidlet.firePressed) {
                    currentState = 4;
                    mode = 1;
                    return;
                }
                break;
            case 6:
                switch(toolType) {
                    case 0:
                        // Tool 0 sweeps outwards from its column and fills rows blockRow and
                        // blockRow + 1, then play continues.
                        if (handleClearAnim(blockCol, blockRow, true)) {
                            mode = 2;
                            blockOnScreen = null;
                            updateFillPercent();
                            return;
                        }
                        break;
                    case 1:
                        // Tool 1 empties those two rows the same way. Every row above blockRow is
                        // then moved out of fld into blockOnScreen and handed to
                        // spawnFallingBlocks, so it slides down as ice blocks in mode 3. With
                        // nothing above (blockRow 0 or less) play continues directly.
                        if (handleClearAnim(blockCol, blockRow, false)) {
                            blockOnScreen = null;
                            mode = 3;
                            updateFillPercent();
                            if (blockRow <= 0) {
                                mode = 2;
                                return;
                            }

                            blockOnScreen = new boolean[blockRow][fld[0].length];

                            for (int row = 0; row < blockRow; ++row) {
                                for (int col = 0; col < fld[0].length; ++col) {
                                    blockOnScreen[row][col] = fld[row][col];
                                    fld[row][col] = false;
                                }

                                spawnFallingBlocks(blockOnScreen, 0, 0);
                                mode = 3;
                            }
                        }
                        break;
                    case 2:
                        // On the bucket's first tick, the two columns below the tool, from
                        // blockRow + 2 down, are copied into a mask that marks their empty cells.
                        // Example: 9 rows with blockRow 3 copies rows 5 to 8. When no row lies
                        // below the tool, the bucket ends at once.
                        if (moveCount == 0) {
                            if (blockRow + 2 < fld.length) {
                                blockOnScreen = new boolean[fld.length - (blockRow + 1)][2];
                                int maskRow = 0;

                                for (int row = blockRow + 2; row < fld.length; ++row) {
                                    int maskCol = 0;
                                    int col = blockCol;

                                    while (maskCol < 2) {
                                        blockOnScreen[maskRow][maskCol] = !fld[row][col];
                                        ++maskCol;
                                        ++col;
                                    }

                                    ++maskRow;
                                }

                                moveCount += moveLimit >> 2;
                                return;
                            }

                            mode = 2;
                            blockOnScreen = null;
                            return;
                        }

                        moveCount += moveLimit >> 2;
                        // The liquid front advances a quarter of moveLimit per tick. Once it
                        // passes the bottom row, every marked empty cell under the bucket is
                        // filled in a single step.
                        if (blockRow + 2 + moveCount / moveLimit >= fld.length) {
                            int maskRow = 0;

                            for (int row = blockRow + 2; row < fld.length; ++row) {
                                int maskCol = 0;
                                int col = blockCol;

                                while (maskCol < 2) {
                                    if (blockOnScreen[maskRow][maskCol]) {
                                        fld[row][col] = true;
                                    }

                                    ++maskCol;
                                    ++col;
                                }

                                ++maskRow;
                            }

                            mode = 2;
                            blockOnScreen = null;
                            updateFillPercent();
                            return;
                        }
                        break;
                    case 3:
                        // Tool 3 finishes when runSprayPhase reports true, and the fill percentage
                        // is recomputed.
                        if (runSprayPhase()) {
                            mode = 2;
                            blockOnScreen = null;
                            updateFillPercent();
                            return;
                        }
                        break;
                    case 4:
                        // runSparkPhase updates the fill percentage itself before reporting that
                        // it has finished.
                        if (runSparkPhase()) {
                            mode = 2;
                            blockOnScreen = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Mode 1 makes the next play tick load the new level after its briefing.
                if (!MainMidlet.firePressed && !MainMidlet.clearPressed) {
                    break;
                }
                MainMidlet.resetKeyStates();
                mode = 1;
                currentState = 15;
                return;
            default:
                break;
        }

    }

    /**
     * Each filled cell scores 1 + currDifficulty. Example: a 4-cell piece on difficulty 2 scores
     * 12.
     */
    private static int countMaskScore(boolean[][] mask) {
        int score = 0;

        for (int row = 0; row < mask.length; ++row) {
            for (int col = 0; col < mask[0].length; ++col) {
                score += mask[row][col] ? 1 + currDifficulty : 0;
            }
        }

        return score;
    }

    /**
     * Generates the next piece and sets blockKind, and for tools also toolType. roll is 0..99.
     * Below 70, 80 or 90 (by difficulty), or whenever the piece in play is not normal, it gives a
     * small shape. Otherwise it gives a big shape below 90 (95 on hard) and a tool above that. On
     * easy that is 70% small, 20% big, 10% tool.
     */
    private static boolean[][] randomPiece() {
        MainMidlet.clearPressed = false;
        int roll = Math.abs(rnd.nextInt() % 100);
        boolean[][] shape;
        if (roll >= (currDifficulty == 0 ? 70 : (currDifficulty == 1 ? 80 : 90)) && blockType == 0) {
            if (roll < (currDifficulty < 2 ? 90 : 95)) {
                int pick = Math.abs(rnd.nextInt() % 100);
                // The low two bits of pick choose the shape: 0 gives the 5x5, 1 the 4x4, and 2 or
                // 3 the 3x3 (about 25/25/50%).
                if ((pick & 3) == 0) {
                    shape = new boolean[5][5];
                    int index = 0;

                    for (int row = 0; row < 5; ++row) {
                        for (int col = 0; col < 5; ++col) {
                            shape[row][col] = bigShapes[0].charAt(index) == '1';
                            ++index;
                        }
                    }
                } else if ((pick & 3) == 1) {
                    shape = new boolean[4][4];
                    int index = 0;

                    for (int row = 0; row < 4; ++row) {
                        for (int col = 0; col < 4; ++col) {
                            shape[row][col] = bigShapes[1].charAt(index) == '1';
                            ++index;
                        }
                    }
                } else {
                    shape = new boolean[3][3];
                    int index = 0;

                    for (int row = 0; row < 3; ++row) {
                        for (int col = 0; col < 3; ++col) {
                            shape[row][col] = bigShapes[2].charAt(index) == '1';
                            ++index;
                        }
                    }
                }

                blockKind = 1;
            } else {
                // Tools 0..3 are available throughout; tool 4 is added once totalScore reaches 70%
                // of maxScore.
                toolType = Math.abs(rnd.nextInt()) % (totalScore < 70 * maxScore / 100 ? 4 : 5);
                // The bucket uses a 2x2 mask; every other tool is a single column two cells high.
                if (toolType == 2) {
                    shape = new boolean[2][2];
                    shape[0][0] = true;
                    shape[0][1] = true;
                    shape[1][0] = true;
                    shape[1][1] = true;
                } else {
                    shape = new boolean[2][1];
                    shape[0][0] = true;
                    shape[1][0] = true;
                }

                blockKind = 2;
            }
        } else {
            shape = new boolean[3][3];
            // Easy difficulty draws from the first 10 small shapes, the others from all 13.
            int pick = Math.abs(rnd.nextInt() % (currDifficulty == 0 ? 10 : smallShapes.length));
            int index = 0;

            for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 3; ++col) {
                    shape[row][col] = smallShapes[pick].charAt(index) == '1';
                    ++index;
                }
            }

            blockKind = 0;
        }

        // Tool masks are returned as built; shapes are trimmed to their filled area when trimMask
        // allows it.
        return blockKind == 2 ? shape : trimMask(shape);
    }

    /**
     * With clockwise false, cell (r, c) moves to (width - 1 - c, r), so the top-right cell becomes
     * the top-left: a counter-clockwise turn. A mask of 2 rows and 3 columns becomes 3 rows and 2
     * columns.
     */
    private static boolean[][] rotateMask(boolean[][] mask, boolean clockwise) {
        boolean[][] rotated = new boolean[mask[0].length][mask.length];
        if (!clockwise) {
            for (int row = 0; row < mask.length; ++row) {
                for (int col = 0; col < mask[0].length; ++col) {
                    rotated[mask[0].length - 1 - col][row] = mask[row][col];
                }
            }
        } else {
            for (int row = 0; row < mask.length; ++row) {
                for (int col = 0; col < mask[0].length; ++col) {
                    rotated[col][mask.length - 1 - row] = mask[row][col];
                }
            }
        }

        return rotated;
    }

    /**
     * Cuts a mask to the bounding box of its filled cells, but keeps the mask unchanged when the
     * box's width and height differ by 2 or more.
     */
    private static boolean[][] trimMask(boolean[][] mask) {
        // The box starts at cell (1, 1), so it always includes that cell. Example: a 3x3 mask
        // filled only in row 1 gives width 2, height 0 and stays 3x3. One filled only in its
        // top-left 2x2 area becomes 2x2.
        int minCol = 1;
        int maxCol = 1;
        int minRow = 1;
        int maxRow = 1;

        for (int row = 0; row < mask.length; ++row) {
            for (int col = 0; col < mask[0].length; ++col) {
                if (mask[row][col]) {
                    if (minCol > col) {
                        minCol = col;
                    }

                    if (minRow > row) {
                        minRow = row;
                    }

                    if (maxCol < col) {
                        maxCol = col;
                    }

                    if (maxRow < row) {
                        maxRow = row;
                    }
                }
            }
        }

        int width = maxCol - minCol;
        int height = maxRow - minRow;
        boolean[][] trimmed = null;
        // Only boxes whose sides differ by at most one cell are cut.
        if (Math.abs(height - width) < 2) {
            trimmed = new boolean[height + 1][width + 1];
            int row = 0;
            int srcRow = minRow;
            while (row < trimmed.length) {
                int col = 0;
                int srcCol = minCol;
                while (col < trimmed[0].length) {
                    trimmed[row][col] = mask[srcRow][srcCol];
                    ++col;
                    ++srcCol;
                }
                ++row;
                ++srcRow;
            }
        }

        if (trimmed == null) {
            return mask;
        }
        return trimmed;
    }

    /**
     * Copies the filled cells into fld and returns false when any of them lies above the grid;
     * updateState treats that as game over. Columns are not checked here, because the caller has
     * already confirmed the mask fits.
     */
    private static boolean placeMask(boolean[][] mask, int x, int y) {
        boolean inside = true;

        for (int row = 0; row < mask.length; ++row) {
            for (int col = 0; col < mask[0].length; ++col) {
                if (mask[row][col]) {
                    if (row + y < 0) {
                        inside = false;
                    } else {
                        fld[row + y][col + x] = mask[row][col];
                    }
                }
            }
        }

        return inside;
    }

    /**
     * A position fits when no filled mask cell lands on a blocked cell. isBlocked treats side
     * walls and everything below the bottom as blocked, and rows above the top as free, so pieces
     * may hang above the grid.
     */
    private static boolean maskFits(boolean[][] mask, int x, int y) {
        for (int row = 0; row < mask.length; ++row) {
            for (int col = 0; col < mask[0].length; ++col) {
                if (isBlocked(col + x, row + y) && maskCell(mask, col, row)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Cells outside the mask count as empty.
     */
    private static boolean maskCell(boolean[][] mask, int x, int y) {
        if (x >= 0 && x < mask[0].length && y >= 0 && y < mask.length) {
            return mask[y][x];
        } else {
            return false;
        }
    }

    /**
     * Outside the columns, or below the last row, counts as blocked. Above the grid counts as
     * free. Inside the grid, the fld cell decides.
     */
    private static boolean isBlocked(int x, int y) {
        if (x >= 0 && x < fld[0].length && y < fld.length) {
            return y < 0 ? false : fld[y][x];
        } else {
            return true;
        }
    }

    /**
     * Same rule as isBlocked but for any grid. advanceFallingBlocks uses it on its occupied copy,
     * so sliding blocks stop at walls and the floor but may move above the top.
     */
    private static boolean maskCellSolid(boolean[][] mask, int x, int y) {
        if (x >= 0 && x < mask[0].length && y < mask.length) {
            return y < 0 ? false : mask[y][x];
        } else {
            return true;
        }
    }

    /**
     * Anything outside the mask counts as empty, which makes it suitable for neighbour tests at
     * the border.
     */
    private static boolean maskCellFilled(boolean[][] mask, int x, int y) {
        return x < 0 || x >= mask[0].length || y >= mask.length || y < 0 ? false : mask[y][x];
    }

    private static void updateFillPercent() {
        int cells = fld.length * fld[0].length;
        int filled = 0;

        for (int row = 0; row < fld.length; ++row) {
            for (int col = 0; col < fld[0].length; ++col) {
                if (fld[row][col]) {
                    ++filled;
                }
            }
        }

        // Integer division truncates. Example: 79 of 99 cells gives 7900 / 99 = 79. So 100 appears
        // only when every cell is filled, which is when the result formulas double.
        quantFilled = filled * 100 / cells;
    }

    /**
     * Creates one sliding block per filled mask cell, shifted by (x, y) and heading straight down.
     * It then runs advanceFallingBlocks once, so every block has a direction before mode 3 moves
     * it.
     */
    private static void spawnFallingBlocks(boolean[][] mask, int x, int y) {
        int count = 0;

        for (int row = 0; row < mask.length; ++row) {
            for (int col = 0; col < mask[0].length; ++col) {
                if (mask[row][col]) {
                    ++count;
                }
            }
        }

        iceBlocks = new int[count][3];
        int n = 0;

        for (int row = 0; row < mask.length; ++row) {
            for (int col = 0; col < mask[0].length; ++col) {
                if (mask[row][col]) {
                    iceBlocks[n][0] = x + col;
                    iceBlocks[n][1] = y + row;
                    // Direction 4 is straight down (dx 0, dy 1).
                    iceBlocks[n][2] = 4;
                    ++n;
                }
            }
        }

        // The result is ignored here; mode 3 checks movement on its own steps.
        advanceFallingBlocks();
    }

    // Picks the next direction for every falling block; returns false when none can move
    private static boolean advanceFallingBlocks() {
        boolean anyMoved = false;
        // occupied starts as fld plus the cell of every block. Each block in turn frees its own
        // cell and then claims the cell it will move into, so two blocks never choose the same
        // cell in one step.
        boolean[][] occupied = new boolean[fld.length][fld[0].length];

        for (int row = 0; row < fld.length; ++row) {
            for (int col = 0; col < fld[0].length; ++col) {
                occupied[row][col] = fld[row][col];
            }
        }

        for (int n = iceBlocks.length - 1; n >= 0; --n) {
            if (iceBlocks[n][1] >= 0) {
                occupied[iceBlocks[n][1]][iceBlocks[n][0]] = true;
            }
        }

        for (int n = iceBlocks.length - 1; n >= 0; --n) {
            // A block stuck last time (-1) retries straight down. Otherwise its direction relaxes
            // one step back towards down, e.g. 6 becomes 5, then 4.
            boolean stuck = iceBlocks[n][2] < 0;
            if (stuck) {
                iceBlocks[n][2] = 4;
            } else if (iceBlocks[n][2] < 4) {
                ++iceBlocks[n][2];
            } else if (iceBlocks[n][2] > 4) {
                --iceBlocks[n][2];
            }

            boolean done = false;
            if (iceBlocks[n][1] >= 0) {
                occupied[iceBlocks[n][1]][iceBlocks[n][0]] = false;
            }

            int x = iceBlocks[n][0];
            int y = iceBlocks[n][1];
            int dir = iceBlocks[n][2] < 0 ? 4 : iceBlocks[n][2];

            int dx = stepX(dir);
            int dy = stepY(dir);
            // The current direction is tried first. A block that was stuck and still cannot go
            // straight down stays stuck without trying sideways.
            if (!maskCellSolid(occupied, x + dx, y + dy)) {
                if (y + dy >= 0) {
                    occupied[y + dy][x + dx] = true;
                }

                done = true;
                anyMoved = true;
            }

            if (!done && stuck) {
                done = true;
                iceBlocks[n][2] = -1;
                if (y >= 0) {
                    occupied[y][x] = true;
                }
            }
            // A random bit decides whether the clockwise or counter-clockwise neighbour direction
            // is tried first. rotateCw and rotateCcw keep directions between 2 and 6, so blocks
            // only move sideways or downwards.
            boolean clockwiseFirst = (rnd.nextInt() & 16) != 0;
            if (!done) {
                dx = stepX(clockwiseFirst ? rotateCw(dir) : rotateCcw(dir));
                dy = stepY(clockwiseFirst ? rotateCw(dir) : rotateCcw(dir));
                if (!maskCellSolid(occupied, x + dx, y + dy)) {
                    iceBlocks[n][2] = clockwiseFirst ? rotateCw(dir) : rotateCcw(dir);
                    if (y + dy >= 0) {
                        occupied[y + dy][x + dx] = true;
                    }

                    done = true;
                    anyMoved = true;
                }
            }

            if (!done) {
                dx = stepX(clockwiseFirst ? rotateCcw(dir) : rotateCw(dir));
                dy = stepY(clockwiseFirst ? rotateCcw(dir) : rotateCw(dir));
                if (!maskCellSolid(occupied, x + dx, y + dy)) {
                    iceBlocks[n][2] = clockwiseFirst ? rotateCcw(dir) : rotateCw(dir);
                    if (y + dy >= 0) {
                        occupied[y + dy][x + dx] = true;
                    }

                    done = true;
                    anyMoved = true;
                }
            }

            // With no free neighbour, the block is marked stuck and keeps its own cell occupied.
            if (!done) {
                iceBlocks[n][2] = -1;
                if (iceBlocks[n][1] >= 0) {
                    occupied[iceBlocks[n][1]][iceBlocks[n][0]] = true;
                }
            }
        }

        // False means no block found a move, which mode 3 treats as the end of sliding.
        return anyMoved;
    }

    /**
     * Turns one step clockwise, but from 6 it returns 5. Example: 4 (down) gives 5 (down-left).
     */
    private static int rotateCw(int dir) {
        return dir + 1 > 6 ? 5 : dir + 1;
    }

    /**
     * Turns one step counter-clockwise, but from 2 it returns 3. Example: 4 (down) gives 3
     * (down-right).
     */
    private static int rotateCcw(int dir) {
        return dir - 1 < 2 ? 3 : dir - 1;
    }

    /**
     * Directions 0..7 run clockwise from up in screen coordinates: 0 up, 1 up-right, 2 right, 3
     * down-right, 4 down, 5 down-left, 6 left, 7 up-left. Here 1, 2 and 3 step right and 5, 6 and
     * 7 step left; -1 and other values give 0.
     */
    private static int stepX(int dir) {
        int step = 0;
        switch(dir) {
            case 1:
            case 2:
            case 3:
                step = 1;
                break;
            case 5:
            case 6:
            case 7:
                step = -1;
                break;
            default:
                break;
        }

        return step;
    }

    /**
     * Vertical step for the same direction numbers: 0, 1 and 7 move up, 3, 4 and 5 move down, and
     * anything else stays on the row.
     */
    private static int stepY(int dir) {
        int step = 0;
        switch(dir) {
            case 0:
            case 1:
            case 7:
                step = -1;
                break;
            case 3:
            case 4:
            case 5:
                step = 1;
                break;
            default:
                break;
        }

        return step;
    }

    /**
     * Runs the two sweeps of tools 0 and 1, one step per tick. Pass 0 allocates the column flags
     * and plays the sound. Pass 1 marks columns outwards from the tool. Pass 2 unmarks them the
     * same way while writing fill into rows row and row + 1. Only the tick that completes pass 2
     * returns true, and it resets the state for the next tool.
     */
    private static boolean handleClearAnim(int col, int row, boolean fill) {
        boolean finished = false;
        switch(rollerPass) {
            case 0:
                rollerPass = 1;
                clearMeltCol = new boolean[fld[0].length];
                playSoundEffect(midiLaser, false);
                break;
            case 1:
                if (clearRun(col, row, fill, false)) {
                    rollerPass = 2;
                }
                break;
            case 2:
                if (finished = clearRun(col, row, fill, true)) {
                    rollerPass = 0;
                    clearMeltCol = null;
                    MainMidlet.idle(10L);
                }
                break;
            default:
                break;
        }

        return finished;
    }

    /**
     * One sweep step. If the tool column has not reached the target state, it is switched alone.
     * Otherwise one column is added on each side of the processed block. Example: 11 columns with
     * the tool at 4 take one tick for column 4, six more to reach column 10, and a final tick that
     * finds nothing and returns true.
     */
    private static boolean clearRun(int col, int row, boolean fill, boolean apply) {
        boolean complete = true;
        // apply false is the marking pass, where unmarked columns are flagged. apply true is the
        // applying pass, where flagged columns are cleared and their two cells are written.
        if (clearMeltCol[col] == apply) {
            clearMeltCol[col] = !apply;
            if (apply) {
                if (row >= 0) {
                    fld[row][col] = fill;
                }

                if (row + 1 >= 0) {
                    fld[row + 1][col] = fill;
                }
            }

            complete = false;
        } else {
            // The left scan looks for the nearest column still to do whose right neighbour is
            // done.
            boolean found = false;

            for (int n = col - 1; n >= 0 && !found; --n) {
                if (n >= 0 && clearMeltCol[n] == apply && clearMeltCol[n + 1] != apply) {
                    markRowCleared(row, fill, apply, n);
                    complete = false;
                    found = true;
                }
            }

            found = false;

            // The right scan looks for the nearest column still to do whose left neighbour is
            // done.
            for (int n = col; n < clearMeltCol.length && !found; ++n) {
                if (n < clearMeltCol.length && clearMeltCol[n] == apply && clearMeltCol[n - 1] != apply) {
                    markRowCleared(row, fill, apply, n);
                    complete = false;
                    found = true;
                }
            }
        }

        return complete;
    }

    /**
     * Switches one column's flag and, on the applying pass, writes fill into rows row and row + 1
     * of that column. A negative row is skipped.
     */
    private static void markRowCleared(int row, boolean fill, boolean apply, int col) {
        clearMeltCol[col] = !apply;
        if (apply) {
            if (row >= 0) {
                fld[row][col] = fill;
            }

            if (row + 1 >= 0) {
                fld[row + 1][col] = fill;
            }
        }

    }

    /**
     * Tool 3 in three phases. Phase 0 plays the nozzle animation. Phase 1 moves a probe down from
     * below the tool until it finds an empty cell whose empty region is closed, according to
     * pathOpen. Phase 2 fills that region as a front that grows by one ring of neighbours per
     * animation cycle. Returns true when the region is full, or when the probe passes the bottom.
     */
    private static boolean runSprayPhase() {
        switch(sprayPhase) {
            case 0:
                ++sprayFrame;
                if (sprayFrame >= gfxAnimSpr.length) {
                    // With the tool's lower cell on the bottom row there is nothing below, so the
                    // tool ends after its animation.
                    if (blockRow + 2 >= fld.length) {
                        sprayFrame = 0;
                        return true;
                    }

                    // animFrame is advanced by paintGame before drawing, so -1 makes the next
                    // painted frame 0.
                    animFrame = -1;
                    moveCount = 0;
                    sprayPhase = 1;
                    sprayFrame = 0;
                }

                playSoundEffect(midiSparkle, false);
                break;
            case 1:
                moveCount += moveLimit >> 2;
                if (moveCount > 0) {
                    int row;
                    // The probe row is blockRow + 2 plus one row per moveLimit of progress, so it
                    // moves a row every four ticks when moveLimit is a multiple of four.
                    if ((row = blockRow + 2 + moveCount / moveLimit) >= fld.length) {
                        moveCount = 0;
                        sprayPhase = 0;
                        return true;
                    }

                    // The probe passes filled cells and regions open to the top or to the tool,
                    // and stops only at an enclosed empty cell. That cell becomes the first front.
                    if (!fld[row][blockCol] && pathOpen(row)) {
                        moveCount = 0;
                        blockOnScreen = new boolean[fld.length][fld[0].length];
                        blockOnScreen[row][blockCol] = true;
                        sprayPhase = 2;
                        animFrame = -1;
                    }
                }
                break;
            case 2:
                // From the middle of the gfx series onwards, the front's cells are OR-ed into fld
                // on each tick.
                if (animFrame + 1 >= gfxAnimSpr.length >> 1) {
                    for (int row = 0; row < blockOnScreen.length; ++row) {
                        for (int col = 0; col < blockOnScreen[0].length; ++col) {
                            fld[row][col] |= blockOnScreen[row][col];
                        }
                    }
                }

                // At the end of each cycle, the next front is every empty cell next to the current
                // front. An empty next front means the region is full.
                if (animFrame + 1 >= gfxAnimSpr.length) {
                    animFrame = -1;
                    boolean[][] front = new boolean[fld.length][fld[0].length];
                    boolean finished = true;

                    for (int row = 0; row < blockOnScreen.length; ++row) {
                        for (int col = 0; col < blockOnScreen[0].length; ++col) {
                            if (!fld[row][col] && (maskCellFilled(blockOnScreen, col - 1, row) || maskCellFilled(blockOnScreen, col + 1, row) || maskCellFilled(blockOnScreen, col, row - 1) || maskCellFilled(blockOnScreen, col, row + 1))) {
                                finished = false;
                                front[row][col] = true;
                            }
                        }
                    }

                    if (finished) {
                        moveCount = 0;
                        sprayPhase = 0;
                        return true;
                    }

                    blockOnScreen = front;
                }
                break;
            default:
                break;
        }

        return false;
    }

    // Flood-fills empty cells from the given row; the area must not reach the tool or the top row
    private static boolean pathOpen(int startRow) {
        boolean[][] flood = new boolean[fld.length][fld[0].length];
        flood[startRow][blockCol] = true;
        boolean stable = false;

        // Repeats full sweeps over the grid until one adds no cell. Reaching the tool's cell ends
        // the search at once with false; afterwards, any flooded cell in row 0 also gives false.
        // Example: a pocket walled in by filled cells returns true.
        while (!stable) {
            stable = true;

            for (int row = 0; row < flood.length; ++row) {
                for (int col = 0; col < flood[0].length; ++col) {
                    if (!fld[row][col] && !maskCellFilled(flood, col, row) && (maskCellFilled(flood, col - 1, row) || maskCellFilled(flood, col + 1, row) || maskCellFilled(flood, col, row - 1) || maskCellFilled(flood, col, row + 1))) {
                        flood[row][col] = true;
                        if (col == blockCol && row == blockRow) {
                            return false;
                        }

                        stable = false;
                    }
                }
            }
        }

        for (int col = 0; col < flood[0].length; ++col) {
            if (flood[0][col]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tool 4. Phase 0 launches shells from the tool. Phase 1 steps them every tick until
     * advanceSparks reports that every column has been filled.
     */
    private static boolean runSparkPhase() {
        switch(jinPhase) {
            case 0: {
                // Pixel centre of the cell below the tool's top cell, where the launch explosion
                // is drawn.
                boomX = dxLeft + blockCol * boxSpr.width + (boxSpr.width >> 1);
                boomY = dxTop + (blockRow + 1) * boxSpr.height + (boxSpr.height >> 1);
                starframe = 0;
                int flightSum = 0;

                // flightSum is 1 + 2 + ... + 25 = 325.
                for (int n = 0; n < 25; ++n) {
                    flightSum += n + 1;
                }

                int height = blockRow + 3;
                int one = intToFixed(1);
                // Gravity is (25 - height / 2) / 325 in 16.16, so a deeper tool gets weaker
                // gravity. Example: blockRow 1 gives height 4 and 23 * 65536 / 325 = 4638, about
                // 0.071 cell per tick squared.
                jinGravity = divFixed(mulFixed(intToFixed(25), one) - intToFixed(height >> 1), intToFixed(flightSum));
                // One shell per four columns, e.g. 2 shells for 11 columns.
                boom = new int[fld[0].length >> 2][5];
                // The horizontal speeds fan out symmetrically from -span to +span in steps of 2 *
                // spread. Example: 11 columns, 9 rows, 2 shells gives divFixed(11, 36) = 20024,
                // spread 10012, and speeds -10012 and +10012 (about ±0.15 cell per tick).
                int spread = divFixed(fld[0].length, fld.length << 2) / boom.length;
                int span = spread * (boom.length - 1);
                int n = 0;
                int speedX = -span;

                while (n < boom.length) {
                    animFrame = 0;
                    // Shells start at the centre of cell (blockCol, blockRow + 1), in fixed-point
                    // cell units.
                    boom[n][0] = intToFixed(blockCol) + (intToFixed(1) >> 1);
                    boom[n][1] = intToFixed(blockRow + 1) + (intToFixed(1) >> 1);
                    boom[n][2] = speedX;
                    // Negative y speed is upwards: at least one cell per tick, plus a random part
                    // below about 0.125 cell.
                    boom[n][3] = -one - Math.abs(rnd.nextInt() % 8191);
                    boom[n][4] = 0;
                    ++n;
                    speedX += spread << 1;
                }

                // One drop slot per column. columnUsed and dropsSpawned let advanceSparks give
                // each column exactly one drop.
                fIce = new int[fld[0].length][];
                columnUsed = new boolean[fld[0].length];
                dropsSpawned = 0;
                jinPhase = 1;
                playSoundEffect(midiSparkle, false);
                break;
            }
            case 1:
                ++starframe;
                // advanceSparks runs every tick until every column has been filled.
                if (advanceSparks()) {
                    updateFillPercent();
                    jinPhase = 0;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws tool 4: the launch explosion while animFrame is inside the gfx series, the shells, and
     * the per-column drops. Positions in fixed-point cell units are turned into pixels by
     * multiplying by the box size and shifting.
     */
    private static void drawExplosions(Graphics g) {
        if (animFrame < gfxAnimSpr.length) {
            gfxAnimSpr[animFrame].draw(g, boomX - (gfxAnimSpr[animFrame].width >> 1), boomY - (gfxAnimSpr[animFrame].height >> 1));
        }

        if (boom != null) {
            for (int n = 0; n < boom.length; ++n) {
                if (boom[n] != null) {
                    // A flying shell shows gfx frame 0; a burst shell shows the frame held in its
                    // reused slot 2.
                    gfxAnimSpr[boom[n][4] == 0 ? 0 : boom[n][2]]
                        .draw(g, dxLeft + fixedToInt(boom[n][0] * boxSpr.width), dxTop + fixedToInt(boom[n][1] * boxSpr.height));
                }
            }
        }

        if (fIce != null) {
            for (int n = 0; n < fIce.length; ++n) {
                if (fIce[n] != null) {
                    // Phase 0 and 1 drops are drawn up and to the left of their position. Phase 0
                    // uses frame 0 and phase 1 uses its counter as the frame.
                    switch(fIce[n][4]) {
                        case 0:
                        case 1: {
                            int frame = fIce[n][4] == 0 ? 0 : fIce[n][5];
                            gfxAnimSpr[frame].draw(g, dxLeft + fixedToInt(fIce[n][0] * boxSpr.width) - gfxAnimSpr[frame].width, dxTop + fixedToInt(fIce[n][1] * boxSpr.height) - gfxAnimSpr[frame].height);
                            break;
                        }
                        case 2:
                            if (starframe >= boomAnimSpr.length) {
                                starframe = 0;
                            }

                            // In phase 2, slots 0 and 1 hold plain cell indices, not fixed point.
                            // The star is drawn half a cell lower on the tick between row fills.
                            boomAnimSpr[starframe].draw(g, dxLeft + fIce[n][0] * boxSpr.width, dxTop + fIce[n][1] * boxSpr.height + (fIce[n][5] == 0 ? 0 : boxSpr.height >> 1) - boomAnimSpr[starframe].height);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One tick of tool 4. Flying shells move, bounce off the side walls and fall under gravity; a
     * shell descending near the grid top bursts and hands drops to unused columns. Each column's
     * drop then flies for 10 ticks, plays its burst animation, and fills its column from the top
     * one row every 2 ticks. Returns true once every column has received a drop and finished.
     */
    private static boolean advanceSparks() {
        int emptyShells = 0;
        int finishedColumns = 0;
        if (boom != null) {
            for (int n = 0; n < boom.length; ++n) {
                if (boom != null) {
                    if (boom[n] != null) {
                        if (boom[n][4] == 0) {
                            boom[n][0] += boom[n][2];
                            // A move that would leave columns 0 to width - 1 is undone and the
                            // horizontal speed is reversed.
                            if (boom[n][0] < 0 || fixedToInt(boom[n][0]) >= fld[0].length) {
                                boom[n][0] -= boom[n][2];
                                boom[n][2] = -boom[n][2];
                            }

                            boom[n][1] += boom[n][3];
                            boom[n][3] += jinGravity;
                            // A shell bursts once it is falling (positive vy) and its row,
                            // floored, is -2 or lower on screen. Its horizontal speed slot becomes
                            // a frame counter from 0.
                            if (boom[n][3] > 0 && fixedToInt(boom[n][1]) > -3) {
                                boom[n][4] = 1;
                                boom[n][2] = 0;
                                playSoundEffect(midiSparkle, false);
                                int flying = 0;

                                for (int other = 0; other < boom.length; ++other) {
                                    if (boom[other] != null && boom[other][4] == 0) {
                                        ++flying;
                                    }
                                }

                                int drops;
                                // While other shells still fly, a burst hands out width / (width
                                // >> 2) drops, e.g. 11 / 2 = 5. The last shell to burst takes
                                // every remaining column, so 11 columns split 5 and 6.
                                if (flying > 0) {
                                    drops = fld[0].length / (fld[0].length >> 2);
                                } else {
                                    drops = fld[0].length - dropsSpawned;
                                }

                                for (int drop = 0; drop < drops; ++drop) {
                                    int col;
                                    // Picks random columns until it finds one that has not had a
                                    // drop.
                                    do {
                                        col = Math.abs(rnd.nextInt() % fld[0].length);
                                    } while (columnUsed[col]);

                                    fIce[col] = new int[6];
                                    fIce[col][0] = boom[n][0];
                                    fIce[col][1] = boom[n][1];
                                    fIce[col][2] = intToFixed(col) + (intToFixed(1) >> 1);
                                    fIce[col][3] = -(fixedToInt(1) >> 1);
                                    // The speed is one tenth of the way to the target, so the drop
                                    // reaches the column centre after the ten flight steps counted
                                    // in phase 0.
                                    int speedX = (fIce[col][2] - fIce[col][0]) / 10;
                                    int speedY = (fIce[col][3] - fIce[col][1]) / 10;
                                    fIce[col][2] = speedX;
                                    fIce[col][3] = speedY;
                                    fIce[col][4] = 0;
                                    fIce[col][5] = 0;
                                    columnUsed[col] = true;
                                    ++dropsSpawned;
                                }
                            }
                        } else {
                            // A burst shell only advances its explosion frame and is removed after
                            // the last frame.
                            ++boom[n][2];
                            if (boom[n][2] >= gfxAnimSpr.length) {
                                boom[n] = null;
                            }
                        }
                    } else {
                        ++emptyShells;
                    }
                }
            }

            // Once every shell is gone, the shell array is released, which also stops
            // drawExplosions from drawing shells.
            if (emptyShells == boom.length) {
                boom = null;
            }
        }

        for (int col = 0; col < fIce.length; ++col) {
            if (fIce[col] != null) {
                switch(fIce[col][4]) {
                    case 0:
                        // After ten flight steps the drop snaps to its column centre at row 0 and
                        // starts its burst animation.
                        if (++fIce[col][5] < 10) {
                            fIce[col][0] += fIce[col][2];
                            fIce[col][1] += fIce[col][3];
                            break;
                        }
                        fIce[col][0] = intToFixed(col) + (intToFixed(1) >> 1);
                        fIce[col][1] = 0;
                        fIce[col][4] = 1;
                        fIce[col][5] = 0;
                        break;
                    // When the burst animation ends, the drop switches to plain cell coordinates
                    // at row 0 for filling.
                    case 1:
                        ++fIce[col][5];
                        if (fIce[col][5] >= gfxAnimSpr.length) {
                            fIce[col][0] = col;
                            fIce[col][1] = 0;
                            fIce[col][4] = 2;
                            fIce[col][5] = 0;
                        }
                        break;
                    case 2:
                        ++fIce[col][5];
                        // Every second tick one cell of the column is filled and the drop moves
                        // down a row. Past the bottom row, the slot is freed and the column counts
                        // as finished.
                        if (fIce[col][5] >= 2) {
                            fld[fIce[col][1]][col] = true;
                            fIce[col][5] = 0;
                            ++fIce[col][1];
                            if (fIce[col][1] >= fld.length) {
                                fIce[col] = null;
                                ++finishedColumns;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // An empty slot counts as finished even for a column that has not had a drop yet,
                // which is why the result also requires dropsSpawned to reach the column count.
                ++finishedColumns;
            }
        }

        return finishedColumns == fld[0].length && dropsSpawned == fld[0].length;
    }

    // Sine of an angle in degrees, 16.16 fixed point
    public static int sinFixed(int angle) {
        // Folds any angle from 0 to 359 into the first quadrant by symmetry. Examples: 100 reads
        // sinus[80], 200 gives -sinus[20], 300 gives -sinus[60]. Angles outside 0..359 return 0.
        if (angle >= 0 & angle < 90) {
            return sinus[angle];
        } else if (angle >= 90 & angle < 180) {
            return sinus[180 - angle];
        } else if (angle >= 180 & angle < 270) {
            return -sinus[angle - 180];
        } else {
            return angle >= 270 & angle < 360 ? -sinus[360 - angle] : 0;
        }
    }

    /**
     * Multiplies in long and shifts back. Example: 1.5 * 2.0 is 98304 * 131072 >> 16 = 196608,
     * i.e. 3.0.
     */
    private static int mulFixed(int a, int b) {
        long product = (long)a * (long)b;
        return (int)(product >> 16);
    }

    /**
     * Computes a * 65536 / b in long. Two fixed-point operands give a fixed-point quotient, and
     * two plain ints give their quotient in fixed point, as in paintGame where divFixed(128, 16) =
     * 8 << 16.
     */
    private static int divFixed(int a, int b) {
        long shifted = (long)a << 32;
        return (int)(shifted / b >> 16);
    }

    /**
     * The arithmetic shift floors, so -1.5 (-98304) becomes -2, not -1.
     */
    public static int fixedToInt(int value) {
        return value >> 16;
    }

    private static int intToFixed(int value) {
        return value << 16;
    }

    /**
     * Reads record 1 of the "config" store, creating the store if needed, in the order written by
     * saveOptions: a byte for difficulty, a boolean for sound, a UTF name, then level and bonus as
     * ints. An empty store keeps the defaults and returns false. Errors are printed, and the store
     * is closed in every case.
     */
    private static boolean loadOptions() {
        boolean loaded = false;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("config", true);
            if (store.getNumRecords() != 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // read returns the byte as 0..255, matching the low byte written by saveOptions.
                currDifficulty = in.read();
                System.out.println("currDifficulty:" + currDifficulty);
                boolean soundOn = in.readBoolean();
                System.out.println("loadOptions: sound==" + soundOn);
                SoundPlayer.setSoundEnabled(soundOn);
                Dialog.playerName = in.readUTF();
                currLevel = in.readInt();
                // A saved level other than 0 makes the continue item usable.
                canResume = currLevel != 0;
                bonusScore = in.readInt();
                in.close();
                loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignore) {
                }
                MainMidlet.idle(10L);
            }
        }

        return loaded;
    }

    /**
     * Writes the same fields in the order loadOptions reads them. The first save adds the record;
     * later saves replace record 1.
     */
    public static void saveOptions() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("config", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // write stores only the low byte, which is enough for difficulties 0 to 2.
            out.write(currDifficulty);
            out.writeBoolean(SoundPlayer.isSoundEnabled());
            out.writeUTF(Dialog.playerName);
            out.writeInt(currLevel);
            out.writeInt(bonusScore);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignore) {
                }

                MainMidlet.idle(10L);
            }

        }

    }

    /**
     * Only clears the key states.
     */
    static void flushFrame() {
        MainMidlet.resetKeyStates();
    }

    /**
     * During play, returns to the menu and stops the sound. canResume is left as it is, so the
     * same game can be continued.
     */
    static void onBackKey() {
        if (currentState == 3) {
            currentState = STATE_MENU;
            SoundPlayer.stopSound();
        }

        MainMidlet.resetKeyStates();
    }
}
