import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The main menu, the one dialog box that is open at a time, and the high-score table. Text is
 * drawn with MainMidlet's text functions: font 0 plain, 1 help, 2 menu. A member that acts on a
 * key clears its flag, so one press acts once.
 */
final class Dialog {

    /**
     * Resets the count and the highlight, so at most n addMenuItem calls may follow.
     */
    static void setMenuSize(int n) {
        menuTexts = new String[n];
        menuIds = new int[n];
        menuValues = new int[n];
        menuCount = 0;
        menuSelected = 0;
    }

    /**
     * There is no bounds check; the menu holds at most the n items given to setMenuSize.
     */
    static void addMenuItem(String text, int id, int value) {
        menuTexts[menuCount] = text;
        menuIds[menuCount] = id;
        menuValues[menuCount] = value;
        menuCount++;
    }

    /**
     * A text with alternatives, such as "Sound: off|Sound: on", shows the one that the item's
     * value picks.
     */
    private static String menuText(int item) {
        String parts[] = MainMidlet.splitString(menuTexts[item], false, '|');
        // "Sound: off|Sound: on" with value 1 shows "Sound: on". A text without '|', or a value at
        // or past the number of parts, shows the whole text.
        return parts.length > 1 && menuValues[item] < parts.length ? parts[menuValues[item]] : menuTexts[item];
    }

    static void showSplash(Graphics g) {
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        g.setClip(0, 0, width, height);
        g.setColor(backColor);
        g.fillRect(0, 0, width, height);
        int step = MainMidlet.fontHeight(2) + 4;
        // The shift binds looser than the minus, so this centres the list: a height of 320 with 5
        // items of step 20 starts at (320 - 100) / 2 = 110.
        int y = height - menuCount * step >> 1;
        for(int i = 0; i < menuCount; i++) {
            if(i == menuSelected) {
                g.setColor(markColor);
                g.fillRect(8, y, width - 16, step);
            }
            MainMidlet.drawStyledText(2, g, menuText(i), width >> 1, y + 2, Graphics.HCENTER);
            y += step;
        }
    }

    /**
     * Up and down move the highlight round the menu; fire returns the highlighted item's id, and
     * anything else -1.
     */
    static int selectedOption() {
        if(MainMidlet.upPressed) {
            MainMidlet.upPressed = false;
            // Adding menuCount before subtracting keeps the remainder non-negative, so with 5
            // items up from 0 goes to 4. Needs at least one item.
            menuSelected = (menuSelected + menuCount - 1) % menuCount;
        }
        if(MainMidlet.downPressed) {
            MainMidlet.downPressed = false;
            menuSelected = (menuSelected + 1) % menuCount;
        }
        // Moves run before fire, so a fire in the same tick takes the item the move landed on.
        if(MainMidlet.firePressed) {
            MainMidlet.firePressed = false;
            return menuIds[menuSelected];
        }
        return -1;
    }

    static void setOptionValue(int value) {
        // Changes the highlighted item's value, and with it the alternative that menuText shows.
        menuValues[menuSelected] = value;
    }

    static void close() {
        open(0, 0, false);
    }

    /**
     * Shows the current dialog from the given text line and choice on, or hides it.
     */
    static void open(int firstLine, int firstChoice, boolean visible) {
        topLine = firstLine;
        topChoice = firstChoice;
        shown = visible;
    }

    static void showDialog(String title, String leftLabel, String rightLabel, String text, String choiceTexts[], int selected) {
        dialogTitle = title;
        dialogLeft = leftLabel;
        dialogRight = rightLabel;
        dialogText = text;
        choices = choiceTexts;
        dialogStyle = selected;
        // This sets the kind back to text, so setScore and setBlocking set their own kind after
        // this call.
        kind = KIND_TEXT;
        // Must come before relayout, which reads topChoice and clamps topLine from 0.
        open(0, 0, true);
        relayout();
    }

    /**
     * Wraps the text to the box at the current screen size and works out how many of its lines
     * fit above the choices.
     */
    static void relayout() {
        // Room for text is the box less the title line and its 4-pixel gap.
        int room = boxHeight() - MainMidlet.fontHeight(0) - 4;
        if(choices != null)
            room -= (choices.length - topChoice) * (MainMidlet.fontHeight(2) + 2);
        // At least one line, even when the choices fill the box. For example, with a box of 200, a
        // title of 16 and three choices of 18, 126 pixels are left, which is 9 lines of a 14-pixel
        // font.
        visibleLines = Math.max(1, room / MainMidlet.fontHeight(1));
        // The wrap width is the screen less both margins and a 4-pixel inset on each side, which
        // is width - 16 with BOX_MARGIN 4.
        textLines = MainMidlet.wrapText(new String[] {
            dialogText
        }, GameScreen.screenWidth - 2 * BOX_MARGIN - 8, 1, true);
        // textLines is never null for drawDialog and pollResult.
        if(textLines == null)
            textLines = new String[0];
        // The upper bound is negative when the text is shorter than the room, and the max then
        // keeps topLine at 0.
        topLine = Math.max(0, Math.min(topLine, textLines.length - visibleLines));
    }

    /**
     * The box fills the screen but for a margin and the soft-key labels' strip at the bottom.
     */
    private static int boxHeight() {
        // For example, a 320 screen with a 14-pixel help font gives 320 - 14 - 4 - 8 = 294.
        return GameScreen.screenHeight - MainMidlet.fontHeight(1) - 4 - 2 * BOX_MARGIN;
    }

    static void openHelp() {
        // Passes dialogStyle on, so opening help keeps the highlighted choice.
        showDialog(MainMidlet.getText("__titleAbout"), MainMidlet.getText("strMenu"), null, MainMidlet.getText("__textAbout"), null, dialogStyle);
    }

    static void drawDialog(Graphics g) {
        if(!shown)
            return;
        // The score table and the new-score dialog are drawn from the live figures.
        if(kind == KIND_TABLE) {
            // Always TABLE_ROWS lines, with "-" for empty rows, such as "1. ABC  120".
            textLines = new String[TABLE_ROWS];
            for(int i = 0; i < TABLE_ROWS; i++)
                textLines[i] = new StringBuffer().append(i + 1).append(". ").append(i < tableCount ? tableNames[i] + "  " + tableScores[i] : "-").toString();
        } else
        if(kind == KIND_SCORE) {
            textLines = new String[] {
                MainMidlet.getText("resultScore") + " " + newScore, MainMidlet.getText("strName") + " " + editName + "_"
            };
        }
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        int boxHeight = boxHeight();
        g.setClip(0, 0, width, height);
        g.setColor(boxColor);
        g.fillRect(BOX_MARGIN, BOX_MARGIN, width - 2 * BOX_MARGIN, boxHeight);
        g.setColor(markColor);
        // drawRect covers one pixel more than its size, so the -1 keeps the border inside the
        // filled box.
        g.drawRect(BOX_MARGIN, BOX_MARGIN, width - 2 * BOX_MARGIN - 1, boxHeight - 1);
        int y = BOX_MARGIN + 2;
        MainMidlet.drawStyledText(0, g, dialogTitle, width >> 1, y, Graphics.HCENTER);
        y += MainMidlet.fontHeight(0) + 4;
        for(int i = topLine; i < textLines.length && i < topLine + visibleLines; i++) {
            MainMidlet.drawStyledText(1, g, textLines[i], BOX_MARGIN + 4, y, 0);
            y += MainMidlet.fontHeight(1);
        }
        if(choices != null) {
            // Choices stack up from the box's bottom edge, 2 pixels above it, each as tall as
            // relayout reserves for it.
            y = BOX_MARGIN + boxHeight - (choices.length - topChoice) * (MainMidlet.fontHeight(2) + 2) - 2;
            for(int i = topChoice; i < choices.length; i++) {
                if(i == dialogStyle) {
                    g.setColor(markColor);
                    g.fillRect(BOX_MARGIN + 4, y, width - 2 * BOX_MARGIN - 8, MainMidlet.fontHeight(2) + 2);
                }
                MainMidlet.drawStyledText(2, g, choices[i], width >> 1, y + 1, Graphics.HCENTER);
                y += MainMidlet.fontHeight(2) + 2;
            }
        }
        // The soft-key strip is cleared, so no label of an earlier dialog stays.
        g.setColor(backColor);
        g.fillRect(0, BOX_MARGIN + boxHeight, width, height - BOX_MARGIN - boxHeight);
        MainMidlet.drawStyledText(1, g, dialogLeft, 2, height, Graphics.BOTTOM | Graphics.LEFT);
        MainMidlet.drawStyledText(1, g, dialogRight, width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * -1 for the left soft key, -2 for the right one, -3 for fire, else 0. Up and down move the
     * choice when withChoices is set and scroll the text otherwise, never past either end.
     */
    static int pollResult(boolean withChoices) {
        int result = 0;
        // Only one key acts per call, in the order soft, clear, fire, up/down; the other flags
        // stay set for later calls.
        if(MainMidlet.softKeyPressed) {
            MainMidlet.softKeyPressed = false;
            result = -1;
        } else
        if(MainMidlet.clearPressed) {
            MainMidlet.clearPressed = false;
            result = -2;
        } else
        if(MainMidlet.firePressed) {
            MainMidlet.firePressed = false;
            result = -3;
        } else
        if(MainMidlet.upPressed || MainMidlet.downPressed) {
            // When up and down are both set, up wins and both flags are cleared.
            int step = MainMidlet.upPressed ? -1 : 1;
            MainMidlet.upPressed = false;
            MainMidlet.downPressed = false;
            if(withChoices && choices != null)
                dialogStyle = Math.max(0, Math.min(dialogStyle + step, choices.length - 1));
            else
                topLine = Math.max(0, Math.min(topLine + step, textLines.length - visibleLines));
        }
        return result;
    }

    /**
     * Turns the open dialog into the new-score dialog: the score and the name to edit.
     */
    static void setScore(int score) {
        // The text is empty because drawDialog builds this dialog's lines itself.
        showDialog(MainMidlet.getText("__titleName"), MainMidlet.getText("__strOk"), MainMidlet.getText("strDel"), "", null, dialogStyle);
        // Set after showDialog, which resets kind to text.
        kind = KIND_SCORE;
        newScore = score;
        // The name is never empty, so isReady's charAt(last) always has a letter.
        editName = playerName.length() > 0 ? playerName : NAME_LETTERS.substring(0, 1);
    }

    /**
     * Edits the name with this tick's keys: up and down change the last letter, right adds one,
     * left or the right soft key takes the last away. Fire or the left soft key confirms. A score
     * that would not enter the table is ready at once.
     */
    static boolean isReady() {
        if(!isHighScore(newScore))
            return true;
        int last = editName.length() - 1;
        if(MainMidlet.upPressed || MainMidlet.downPressed) {
            // Adding length - 1 steps back one letter: down from 'A' (index 0) gives 35 % 36,
            // which is '9'. A letter outside the set counts as -1, so up turns it into 'A'.
            int letter = NAME_LETTERS.indexOf(editName.charAt(last)) + (MainMidlet.upPressed ? 1 : NAME_LETTERS.length() - 1);
            editName = editName.substring(0, last) + NAME_LETTERS.charAt(letter % NAME_LETTERS.length());
        } else
        if(MainMidlet.rightPressed && editName.length() < NAME_LIMIT) {
            editName = editName + NAME_LETTERS.charAt(0);
        } else
        if((MainMidlet.leftPressed || MainMidlet.clearPressed) && last > 0) {
            editName = editName.substring(0, last);
        }
        // Checked after the edit, so an edit and a confirm in the same tick keep the edited name.
        if(MainMidlet.firePressed || MainMidlet.softKeyPressed) {
            playerName = editName;
            return true;
        }
        return false;
    }

    /**
     * Opens the high-score table; with showUpload its right soft key uploads it.
     */
    static void setBlocking(boolean showUpload) {
        loadTable();
        showDialog(MainMidlet.getText("__titleScores"), MainMidlet.getText("strMenu"), showUpload ? MainMidlet.getText("strUpload") : null, "", null, dialogStyle);
        kind = KIND_TABLE;
    }

    static boolean isHighScore(int score) {
        loadTable();
        // A score of 0 or less never enters. In a full table the score must beat the last row; a
        // tie does not enter.
        return score > 0 && (tableCount < TABLE_ROWS || score > tableScores[TABLE_ROWS - 1]);
    }

    /**
     * Inserts the score below any equal one, keeps the table at its fixed size and saves it.
     */
    static void submitScore(String name, int score) {
        if(!isHighScore(score))
            return;
        // With room left the next free row is taken and the count grows; in a full table the last
        // row, the lowest, is overwritten.
        int row = tableCount < TABLE_ROWS ? tableCount++ : TABLE_ROWS - 1;
        // The strict < stops at an equal score. Adding 40 to 50,40,40,10 lands in the fourth row,
        // giving 50,40,40,40,10.
        for(; row > 0 && tableScores[row - 1] < score; row--) {
            tableNames[row] = tableNames[row - 1];
            tableScores[row] = tableScores[row - 1];
        }
        tableNames[row] = name;
        tableScores[row] = score;
        saveTable();
    }

    private static void loadTable() {
        // Loaded once per run; after that the in-memory table, which submitScore keeps current, is
        // used.
        if(tableNames != null)
            return;
        tableNames = new String[TABLE_ROWS];
        tableScores = new int[TABLE_ROWS];
        tableCount = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(TABLE_STORE, true);
            // The table is record 1, the first id of a new store.
            if(store.getNumRecords() != 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The layout is a count, then a UTF name and an int score for each row, as
                // saveTable writes it. On a read failure the rows read in full so far are kept.
                int count = in.readInt();
                for(; tableCount < count; tableCount++) {
                    tableNames[tableCount] = in.readUTF();
                    tableScores[tableCount] = in.readInt();
                }
                in.close();
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        // Closed whether loading worked or not.
        closeStore(store);
    }

    private static void saveTable() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(TABLE_STORE, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(tableCount);
            for(int i = 0; i < tableCount; i++) {
                out.writeUTF(tableNames[i]);
                out.writeInt(tableScores[i]);
            }
            out.close();
            byte data[] = bytes.toByteArray();
            // Record 1 is overwritten once it exists; otherwise addRecord creates it as the
            // store's first record.
            if(store.getNumRecords() != 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        closeStore(store);
    }

    private static void closeStore(RecordStore store) {
        if(store != null)
            try {
                store.closeRecordStore();
            }
            catch(Exception ignored) {
            }
    }

    /**
     * Posts the table to res.dat's scoreURL, one "name;score" line a row. Any failure, or an
     * answer other than 200, is false.
     */
    static boolean isUploadOk() {
        loadTable();
        HttpConnection connection = null;
        try {
            connection = (HttpConnection)Connector.open(MainMidlet.getText("scoreURL"));
            connection.setRequestMethod(HttpConnection.POST);
            StringBuffer body = new StringBuffer();
            // An empty table posts an empty body.
            for(int i = 0; i < tableCount; i++)
                body.append(tableNames[i]).append(';').append(tableScores[i]).append('\n');
            OutputStream out = connection.openOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Reading the response code sends the request and waits for the answer.
            return connection.getResponseCode() == HttpConnection.HTTP_OK;
        }
        catch(Exception exception) {
            return false;
        }
        finally {
            try {
                // Runs on every path; errors from close are ignored, including when open failed
                // and connection is still null.
                connection.close();
            }
            catch(Exception ignored) {
            }
        }
    }

    private static final int KIND_TEXT = 0;
    private static final int KIND_TABLE = 1;
    private static final int KIND_SCORE = 2;
    private static final int BOX_MARGIN = 4;
    private static final int TABLE_ROWS = 5;
    private static final String TABLE_STORE = "scores";
    private static final int NAME_LIMIT = 8;
    /**
     * Up goes forward in this order, so '9' wraps round to 'A'.
     */
    private static final String NAME_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int backColor = 0x203870;
    private static final int boxColor = 0x102048;
    private static final int markColor = 0x5070c0;
    private static String menuTexts[];
    private static int menuIds[];
    private static int menuValues[];
    private static int menuCount;
    private static int menuSelected;
    private static boolean shown;
    private static int kind;
    private static String dialogTitle;
    private static String dialogLeft;
    private static String dialogRight;
    private static String dialogText;
    private static String choices[];
    /**
     * Starts empty, so drawDialog and pollResult work before any dialog has been shown.
     */
    private static String textLines[] = new String[0];
    private static int topLine;
    private static int topChoice;
    private static int visibleLines = 1;
    /**
     * The highlighted choice; BlockGame takes it as the difficulty.
     */
    static int dialogStyle = 0;
    /**
     * The name that goes with a new score; saved with the options.
     */
    static String playerName = "";
    private static String editName = "";
    private static int newScore;
    /**
     * Null until loadTable, which uses that as its not-yet-loaded mark.
     */
    private static String tableNames[];
    private static int tableScores[];
    private static int tableCount;

}
