/*
 * Implements a full-screen touch keyboard on an lcdui Canvas, with a word-wrapped text editor
 * above the keys. Touches go through hitTestKey, which returns a packed code (group * 16 + key),
 * and handleKeyCode dispatches it. Character rows insert text through insertText, which rewraps
 * the buffer with wrapLines and keeps the caret visible with clampScroll. The bottom row changes
 * shiftState, and setLayoutMode then rewrites the shared per-row tables. The side buttons save,
 * close or delete. paint reads those tables along with text, lines, cursor and highlight state,
 * and renders into a back buffer in a logical frame that is turned 90 degrees onto the screen when
 * rotated is 0; the pointer handlers apply the matching coordinate swap. loadResources must run
 * first: it loads the images, fills the 200 line slots and calls initScreen, which sets the key
 * geometry that paint, hitTestKey and wrapLines all use.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Keeps all keyboard and editor state in instance fields that the handlers change directly;
 * changes show on the next paint, which the handlers request with repaint().
 */
public final class SmileyKeyboard extends Canvas {
    /**
     * Per-row key tables are indexed [column][tap]: the first index is the key column 0 to 10, the
     * second the multi-tap slot 0 to 2. smileyCodes feeds the group 1 (top character row) labels
     * and preview; in shiftState 5 and 6 its entries are numeric strings used as indexes into
     * smileyImages.
     */
    private String[][] smileyCodes = new String[11][3];
    /**
     * Fallback group 1 label that paint draws when drawSmileyImage finds no image; only
     * initSmileyTables and page 5 of setLayoutMode write it.
     */
    private String[][] smileyTexts = new String[11][3];
    /**
     * Text that handleKeyCode inserts for a group 1 tap, which can differ from the shown code: on
     * page 5, for example, code "0" inserts ":-)".
     */
    private String[][] smileyLabels = new String[11][3];
    /**
     * Same role as smileyCodes, for group 2, the second character row.
     */
    private String[][] wordCodes = new String[11][3];
    /**
     * Fallback group 2 label when no image is drawn for the key.
     */
    private String[][] wordTexts = new String[11][3];
    /**
     * Text inserted for a group 2 tap.
     */
    private String[][] wordLabels = new String[11][3];
    /**
     * Group 3 (third row) label, drawn by paint and copied into previewText; group 3 has no image
     * variant.
     */
    private String[][] emoticonLabels = new String[11][3];
    /**
     * Text inserted for a group 3 tap; it equals the label except in initSmileyTables, where the
     * key labelled ")x5" inserts five parentheses.
     */
    private String[][] emoticonTexts = new String[11][3];
    /**
     * Two entries, for bottom-row keys 9 and 10; only tap slot 0 of each is ever read.
     */
    private String[][] punctLabels = new String[2][3];
    private String[][] punctTexts = new String[2][3];
    /**
     * Number of live tap slots per column. handleKeyCode wraps pressCount at this value, and the
     * five-column labels show this many slots joined together. Slots past the count may still hold
     * letters from an earlier page and are ignored.
     */
    private int[] smileyCounts = new int[11];
    private int[] wordCounts = new int[11];
    private int[] emoticonCounts = new int[11];
    private int[] punctCounts = new int[11];
    /**
     * True while a five-column multi-tap composition is open, so that a repeat tap on the same key
     * replaces the last inserted text instead of adding to it; paint then draws a filled caret.
     */
    boolean keyHeld = false;
    /**
     * Tap slot index of the current composition; in eleven-column mode it is reset to 0 on each
     * character tap, and it also picks the slot paint reads there.
     */
    private int pressCount = 0;
    /**
     * Stamped on each multi-tap press; package-visible, so other classes in the package can read
     * it.
     */
    long lastPressTime = 0L;

    // keyboard rendering
    private Image[] smileyImages = new Image[50];
    /**
     * Display passed to loadResources.
     */
    Display display;
    /**
     * Eighteen key bitmaps, chosen in drawKeyFace by the exact pixel size of the key being drawn.
     */
    private Image[] keyboardImages = new Image[18];
    private Font font;
    /**
     * Packed code of a held backspace press; -1 when none, and pointerReleased sets it back to -1.
     */
    int pendingAction = -1;
    /**
     * Text shown in the preview bubble; for groups 1 and 2 on pages 5 and 6 it is an image index
     * string.
     */
    private String previewText = "";
    /**
     * Group and key drawn as pressed in themed mode and used to place the preview; pointerReleased
     * resets both to 0.
     */
    private int activeGroup = 0;
    /**
     * Group and key of the previous handled press, starting at -1 so that the first press always
     * opens a new composition.
     */
    private int lastGroup = -1;
    private int activeKey = 0;
    private int lastKey = -1;
    /**
     * 0 when the preview shows previewText as text, 1 when it shows the image indexed by
     * previewText.
     */
    private int previewType = 0;
    /**
     * Most recent string passed to insertText; clearComposition deletes that many characters
     * before the cursor.
     */
    private String lastInput = "";
    /**
     * Logical coordinates of the touch-down, the origin for the 20 pixel drag threshold.
     */
    private int pressX = 0;
    private int pressY = 0;
    /**
     * Previous drag position; the next pointerDragged scrolls by the vertical difference from it.
     */
    int dragX = 0;
    int dragY = 0;
    /**
     * 1 once the finger has moved more than 20 pixels since pointerPressed, which enables text
     * scrolling; only the next press clears it.
     */
    private int dragging = 0;
    /**
     * 1 between press and release; paint highlights keys and shows the preview only while it is 1.
     */
    int touchActive = 0;
    /**
     * Packed code under the finger at press time, updated as the finger slides; plain-mode paint
     * highlights this key.
     */
    private int touchCode = 0;
    /**
     * Current page as dispatched by setLayoutMode: 0 lower-case Cyrillic, 1 upper-case Cyrillic, 2
     * lower-case Latin, 3 upper-case Latin, 4 digits and symbols, 5 and 6 the two smiley pages.
     */
    private int shiftState = 0;
    /**
     * Width and height of the logical layout frame; when rotated is 0 they are the canvas height
     * and width swapped.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * 1 when flag 192 is set; at 0 the back buffer is drawn rotated 90 degrees and pointer
     * coordinates are swapped to match.
     */
    private int rotated;
    /**
     * Pixels the text area is scrolled up; pointerDragged keeps it between 0 and the content
     * overflow, and clampScroll moves it to keep the caret visible.
     */
    private int scrollOffset = 0;
    /**
     * Read from flag 188 in initScreen; gates triggerHaptic.
     */
    private boolean hapticEnabled = false;
    /**
     * Read from flag 189; it swaps two letters on the Cyrillic pages and changes the space bar
     * label.
     */
    private boolean alternateLayout = false;

    // text buffer
    public String text = "";
    /**
     * Wrapped display lines written by wrapLines; at most 200, and the slot after the last written
     * line is set to "".
     */
    String[] lines = new String[200];
    /**
     * Index in text where each line begins: the '\n' itself for a line that follows a break, the
     * first character for a wrapped line. pointerPressed maps taps back through it.
     */
    int[] lineStarts = new int[200];
    /**
     * -1 until the first wrapLines run, so paint's line loop draws nothing before then.
     */
    private int lineCount = -1;

    // cursor position
    public int cursor = 0;
    /**
     * Caret line and pixel x within that line, derived by wrapLines or set directly by a text-area
     * tap; cursorX can be -1, which puts the caret just left of the first glyph.
     */
    int cursorLine = 0;
    int cursorX = 0;

    // layout config
    private int visibleRows = 4;
    /**
     * 0 selects the eleven-column single-tap layout, above 0 the five-column multi-tap layout;
     * initScreen chooses it from flag 224 or 223, depending on rotation.
     */
    private int layoutMode = 0;
    /**
     * Off-screen image in the logical frame; paint reallocates it whenever screenWidth or
     * screenHeight no longer match it.
     */
    private Image backBuffer = null;

    // theme colors
    int backgroundColor = 0xFFFFFF;
    /**
     * These colors keep their defaults until initScreen reads colors 102, 103 and 114 from
     * SettingsStore.
     */
    int textColor = 0x000000;
    int highlightColor = 0xCCCCCC;
    /**
     * Horizontal centering margin for the eleven-column grid; initScreen sets it together with
     * keyWidth and keyHeight.
     */
    private int marginX = 0;
    private int keyWidth = 0;
    private int keyHeight = 0;

    /**
     * Converts each character on its own: a few listed codes get fixed replacements, codes 192 to
     * 255 move up by 848, and everything else, including any character above 255, passes through
     * unchanged. For example, 192 becomes 1040 and 255 becomes 1103. Each if tests the value the
     * earlier ifs left, but no replacement value equals a code tested later, so nothing is mapped
     * twice.
     */
    private static String fixEncoding(String input) {
        // maps single-byte Cyrillic character codes to Unicode
        String output = "";
        for (int i = 0; i < input.length(); i++) {
            int ch = 0;
            // Tab becomes a space.
            if ((ch = input.charAt(i)) ==  9) ch=32;
            if (ch == 168) ch=1025;
            if (ch == 184) ch=1105;
            if (ch == 151) ch=45;
            if (ch == 150) ch=45;
            if (ch == 148) ch=34;
            if (ch == 179) ch=105;		
            if (ch == 178) ch=73;	
            if (ch == 165) ch=1168;
            if (ch == 180) ch=1169;
            if (ch == 191) ch=1111;
            if (ch == 175) ch=1031;
            if (ch == 132) ch=34;
            if (ch == 147) ch=34;

            // The range shift runs after the single mappings; none of their results lies in 192 to
            // 255, so no character is shifted twice.
            if (ch >= 192 && ch <= 255) ch=ch+848;
            // Appends one char per input char, so the output has the same length as the input.
            output = output + (char)ch;
        }
        return output;
    }

    /**
     * Loads the second smiley page (shiftState 6). Every column gets one tap slot. Groups 1 and 2
     * get numeric image codes, an inserted label and a short fallback text; group 3 gets text
     * emoticons; the two bottom keys become an apostrophe and a newline. The codes must stay
     * numeric, because paint and the preview parse them with Integer.parseInt to index
     * smileyImages.
     */
    private void initSmileyTables() {
        // set default - one char per key
        for (int i = 0; i < 11; i++) {
            smileyCounts[i] = 1;
            wordCounts[i] = 1;
            emoticonCounts[i] = 1;
            punctCounts[i] = 1;
        }

        // emoji keys
        smileyCodes[0][0] = "22";smileyLabels[0][0] = "*KISSING*";smileyTexts[0][0] = "kis";
        smileyCodes[1][0] = "23";smileyLabels[1][0] = "*KISSED*";smileyTexts[1][0] = "ksd";
        smileyCodes[2][0] = "24";smileyLabels[2][0] = "*THUMBS UP*";smileyTexts[2][0] = "thu";
        smileyCodes[3][0] = "25";smileyLabels[3][0] = "*DRINK*";smileyTexts[3][0] = "dri";
        smileyCodes[4][0] = "26";smileyLabels[4][0] = "*IN LOVE*";smileyTexts[4][0] = "ilv";
        smileyCodes[5][0] = "27";smileyLabels[5][0] = "@=";smileyTexts[5][0] = "@=";
        smileyCodes[6][0] = "28";smileyLabels[6][0] = "*HELP*";smileyTexts[6][0] = "hlp";
        smileyCodes[7][0] = "29";smileyLabels[7][0] = "\\m/";smileyTexts[7][0] = "\\m/";
        smileyCodes[8][0] = "30";smileyLabels[8][0] = "%)";smileyTexts[8][0] = "%)";
        smileyCodes[9][0] = "31";smileyLabels[9][0] = "*OK*";smileyTexts[9][0] = "c0";
        // "46" is the highest code on either smiley page, inside the 0 to 46 range that
        // loadResources tries to load.
        smileyCodes[10][0] = "46";smileyLabels[10][0] = "*WALL*";smileyTexts[10][0] = "wal";

        // second row of emoji keys
        wordCodes[0][0] = "33";wordLabels[0][0] = "*SORRY*";wordTexts[0][0] = "sor";
        wordCodes[1][0] = "34";wordLabels[1][0] = "*BRAVO*";wordTexts[1][0] = "bra";
        wordCodes[2][0] = "35";wordLabels[2][0] = "*ROFL*";wordTexts[2][0] = "rof";
        wordCodes[3][0] = "36";wordLabels[3][0] = "*PARDON*";wordTexts[3][0] = "par";
        wordCodes[4][0] = "37";wordLabels[4][0] = "*NO*";wordTexts[4][0] = "95";
        wordCodes[5][0] = "44";wordLabels[5][0] = "*YES*";wordTexts[5][0] = "w8";
        wordCodes[6][0] = "38";wordLabels[6][0] = "*CRAZY*";wordTexts[6][0] = "cra";
        wordCodes[7][0] = "40";wordLabels[7][0] = "*DANCE*";wordTexts[7][0] = "dan";
        wordCodes[8][0] = "42";wordLabels[8][0] = "*HI*";wordTexts[8][0] = "hi";
        wordCodes[9][0] = "43";wordLabels[9][0] = "*BYE*";wordTexts[9][0] = "bye";
        wordCodes[10][0] = "41";wordLabels[10][0] = "*YAHOO*";wordTexts[10][0] = "yah";

        // text emoticon row
        emoticonLabels[0][0] = ":-))";emoticonTexts[0][0] = ":-))";
        emoticonLabels[1][0] = ":-((";emoticonTexts[1][0] = ":-((";
        emoticonLabels[2][0] = "))";emoticonTexts[2][0] = "))";
        emoticonLabels[3][0] = ")))";emoticonTexts[3][0] = ")))";
        emoticonLabels[4][0] = ")x5";emoticonTexts[4][0] = ")))))";
        emoticonLabels[5][0] = ")x10";emoticonTexts[5][0] = "))))))))))";
        emoticonLabels[6][0] = "((";emoticonTexts[6][0] = "((";
        emoticonLabels[7][0] = "(((";emoticonTexts[7][0] = "(((";
        emoticonLabels[8][0] = "(x5";emoticonTexts[8][0] = "(((((";
        emoticonLabels[9][0] = "(x10";emoticonTexts[9][0] = "((((((((((";
        emoticonLabels[10][0] = "(:";emoticonTexts[10][0] = "(:";

        // two special keys
        punctLabels[0][0] = "'";punctTexts[0][0] = "'";
        // Key 10 shows a blank label and inserts a newline; paint draws the enter arrow over it on
        // every page except 4.
        punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
    }

    /**
     * Unpressed face; paint uses it for every key that does not match activeGroup and activeKey.
     */
    private void drawKey(Graphics graphics, int left, int top, int right, int bottom) {
        // normal key rendering
        drawKeyFace(graphics, left, top, right, bottom, 0);
    }

    /**
     * Picks a bitmap by exact size, width right - left and height bottom - top, falls back to a
     * gradient when no size matches, and then rounds the corners. paint passes cells inset by one
     * pixel, so a 36 by 36 cell arrives as 34 by 34 and uses image 0, or 5 when pressed. In a 320
     * pixel frame keyWidth is 29: cells arrive as 27 by 27 (image 1 or 6), and the five-wide space
     * bar as 143 by 27 (image 10 or 12).
     */
    private void drawKeyFace(Graphics graphics, int left, int top, int right, int bottom, int pressed) {
        // draws key with theme bitmap
        boolean drawn = false;

        // pressed is 1 for the highlighted key; any other value draws the normal face.
        if (pressed == 1) {
            // pressed state
            if (right - left == 46 && bottom - top == 40) {
                // 46 by 40 matches a five-column key in a 240 pixel frame: columnWidth is 48, and
                // keyWidth 21 doubles keyHeight to 42.
                drawn = true;
                graphics.drawImage(keyboardImages[16], left, top, Graphics.TOP | Graphics.LEFT);
            }
            // 78 by 34 matches a five-column key with columnWidth 80 and keyHeight 36, which a 400
            // pixel frame produces.
            if (right - left == 78 && bottom - top == 34) {
                drawn = true;
                graphics.drawImage(keyboardImages[17], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 34 && bottom - top == 34) {
                drawn = true;
                graphics.drawImage(keyboardImages[5], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 27 && bottom - top == 27) {
                drawn = true;
                graphics.drawImage(keyboardImages[6], left, top, Graphics.TOP | Graphics.LEFT);
            }
            // 36 by 32, 36 by 56 and 36 by 90 are the three fixed side buttons that paint draws at
            // (2,2), at (2,36) and at the right edge.
            if (right - left == 36 && bottom - top == 32) {
                drawn = true;
                graphics.drawImage(keyboardImages[7], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 36 && bottom - top == 56) {
                drawn = true;
                graphics.drawImage(keyboardImages[8], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 36 && bottom - top == 90) {
                drawn = true;
                graphics.drawImage(keyboardImages[9], left, top, Graphics.TOP | Graphics.LEFT);
            }
            // 178 by 34 is the space bar when keyWidth is 36: five widths, less the two-pixel
            // inset.
            if (right - left == 178 && bottom - top == 34) {
                drawn = true;
                graphics.drawImage(keyboardImages[13], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 143 && bottom - top == 27) {
                drawn = true;
                graphics.drawImage(keyboardImages[12], left, top, Graphics.TOP | Graphics.LEFT);
            }
            // Sizes with no bitmap, such as cells from other frame widths, fall back to
            // drawGradient, so any frame size still renders.
            if (!drawn) {
                drawGradient(graphics, 0x5387D1, 0x386CB7, left, top, right, bottom);
            }
        } else {
            // normal state
            if (right - left == 46 && bottom - top == 40) {
                drawn = true;
                graphics.drawImage(keyboardImages[14], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 78 && bottom - top == 34) {
                drawn = true;
                graphics.drawImage(keyboardImages[15], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 34 && bottom - top == 34) {
                drawn = true;
                graphics.drawImage(keyboardImages[0], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 27 && bottom - top == 27) {
                drawn = true;
                graphics.drawImage(keyboardImages[1], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 36 && bottom - top == 32) {
                drawn = true;
                graphics.drawImage(keyboardImages[2], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 36 && bottom - top == 56) {
                drawn = true;
                graphics.drawImage(keyboardImages[3], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 36 && bottom - top == 90) {
                drawn = true;
                graphics.drawImage(keyboardImages[4], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 178 && bottom - top == 34) {
                drawn = true;
                graphics.drawImage(keyboardImages[11], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (right - left == 143 && bottom - top == 27) {
                drawn = true;
                graphics.drawImage(keyboardImages[10], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (!drawn) {
                drawGradient(graphics, 0x4E4E4E, 0x101010, left, top, right, bottom);
            }
        }

        // corner marks in background color
        int prevColor = graphics.getColor();
        // Draws 3-pixel L shapes at each corner in the background color so that square bitmaps and
        // gradients look rounded. The previous color is restored because paint draws outlines in
        // its own color right after this call.
        graphics.setColor(backgroundColor);
        graphics.drawLine(left, top, left, top + 3);
        graphics.drawLine(left, top, left + 3, top);
        graphics.drawLine(right, top, right - 3, top);
        graphics.drawLine(right, top, right, top + 3);
        graphics.drawLine(left, bottom, left + 3, bottom);
        graphics.drawLine(left, bottom, left, bottom - 3);
        graphics.drawLine(right, bottom, right - 3, bottom);
        graphics.drawLine(right, bottom, right, bottom - 3);
        graphics.setColor(prevColor);
    }

    /**
     * Interpolates each RGB channel linearly per pixel row: row top gets colorFrom and row bottom
     * - 1 gets colorTo, using integer division. For a 34 high key going from 0x4E to 0x10 in red,
     * row top + 16 gets 16 * (16 - 78) / 33 + 78 = -30 + 78 = 48, since the division truncates
     * toward zero. The caller's color is restored afterwards.
     */
    private static void drawGradient(Graphics graphics, int colorFrom, int colorTo, int left, int top, int right, int bottom) {
        // vertical color gradient
        int prevColor = graphics.getColor();
        // Splits the packed 0xRRGGBB values into channels.
        int r1 = (colorFrom >> 16) & 0xff;
        int g1 = (colorFrom >> 8) & 0xff;
        int b1 = colorFrom & 0xff;
        int r2 = (colorTo >> 16) & 0xff;
        int g2 = (colorTo >> 8) & 0xff;
        int b2 = colorTo & 0xff;
        // Inclusive bounds, so bottom - top + 1 rows are filled.
        for (int y = top; y <= bottom; y++) {
            graphics.setColor(
                (y - top) * (r2 - r1) / (bottom - top - 1) + r1,
                (y - top) * (g2 - g1) / (bottom - top - 1) + g1,
                (y - top) * (b2 - b1) / (bottom - top - 1) + b1);
            // Each row is one pixel high and right - left wide.
            graphics.fillRect(left, y, right - left, 1);
        }
        graphics.setColor(prevColor);
    }

    /**
     * Draws the image whose index is the parsed code, centered in a keyWidth by keyHeight cell at
     * (x, y), and returns true. It returns false when keys are 25 pixels wide or less, or when
     * that slot holds no image, and paint then draws text instead. paint calls it only while
     * shiftState is 5 or 6, whose codes are numeric.
     */
    private boolean drawSmileyImage(Graphics graphics, String code, int x, int y) {
        // draw emoji image if keys are big enough
        if (keyWidth > 25) {
            // An empty slot (skipped at load, or left after loading stopped) reports false instead
            // of drawing.
            if (smileyImages[Integer.parseInt(code)] == null) {
                return false;
            }
            Image image = smileyImages[Integer.parseInt(code)];
            // Centering example: a 24 pixel image in a 36 pixel key is offset by (36 - 24) / 2 =
            // 6.
            graphics.drawImage(image,
                x + (keyWidth - image.getWidth()) / 2,
                y + (keyHeight - image.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
            return true;
        }
        return false;
    }

    /**
     * Sets the tables to the lower-case Cyrillic page for the current layoutMode; setLayoutMode
     * calls it for page 0, and initScreen calls it after choosing layoutMode. It writes only the
     * slots and columns that page uses, so smileyTexts, wordTexts and other unused entries keep
     * what an earlier page left.
     */
    private void applyLayout() {
        // five-column multi-tap layout
        if (layoutMode > 0) {
            // Five-column mode: two letters per key by default and three on the keys set next;
            // repeated taps cycle a key through its slots.
            for (int i = 0; i < 11; i++) {
                smileyCounts[i] = 2;
                wordCounts[i] = 2;
                emoticonCounts[i] = 2;
                punctCounts[i] = 1;
            }
            // Group 1 column 2 holds three letters, so taps there cycle through slots 0, 1 and 2.
            smileyCounts[2] = 3;
            smileyCounts[3] = 3;
            smileyCounts[4] = 3;
            wordCounts[4] = 3;
            emoticonCounts[2] = 3;

            // Only columns 0 to 4 are written; in this mode paint draws and labels only those five
            // columns.
            smileyCodes[0][0] = "й";smileyLabels[0][0] = "й";
            smileyCodes[0][1] = "ц";smileyLabels[0][1] = "ц";
            smileyCodes[1][0] = "у";smileyLabels[1][0] = "у";
            smileyCodes[1][1] = "к";smileyLabels[1][1] = "к";
            smileyCodes[2][0] = "е";smileyLabels[2][0] = "е";
            smileyCodes[2][1] = "н";smileyLabels[2][1] = "н";
            smileyCodes[2][2] = "ё";smileyLabels[2][2] = "ё";
            smileyCodes[3][0] = "г";smileyLabels[3][0] = "г";
            smileyCodes[3][1] = "ш";smileyLabels[3][1] = "ш";
            smileyCodes[3][2] = "щ";smileyLabels[3][2] = "щ";
            smileyCodes[4][0] = "з";smileyLabels[4][0] = "з";
            smileyCodes[4][1] = "х";smileyLabels[4][1] = "х";
            smileyCodes[4][2] = "ъ";smileyLabels[4][2] = "ъ";

            wordCodes[0][0] = "ф";wordLabels[0][0] = "ф";
            wordCodes[0][1] = "ы";wordLabels[0][1] = "ы";
            wordCodes[1][0] = "в";wordLabels[1][0] = "в";
            wordCodes[1][1] = "а";wordLabels[1][1] = "а";
            wordCodes[2][0] = "п";wordLabels[2][0] = "п";
            wordCodes[2][1] = "р";wordLabels[2][1] = "р";
            wordCodes[3][0] = "о";wordLabels[3][0] = "о";
            wordCodes[3][1] = "л";wordLabels[3][1] = "л";
            wordCodes[4][0] = "д";wordLabels[4][0] = "д";
            wordCodes[4][1] = "ж";wordLabels[4][1] = "ж";
            wordCodes[4][2] = "э";wordLabels[4][2] = "э";

            emoticonLabels[0][0] = "я";emoticonTexts[0][0] = "я";
            emoticonLabels[0][1] = "ч";emoticonTexts[0][1] = "ч";
            emoticonLabels[1][0] = "с";emoticonTexts[1][0] = "с";
            emoticonLabels[1][1] = "м";emoticonTexts[1][1] = "м";
            emoticonLabels[2][0] = "и";emoticonTexts[2][0] = "и";
            emoticonLabels[2][1] = "т";emoticonTexts[2][1] = "т";
            emoticonLabels[2][2] = "ь";emoticonTexts[2][2] = "ь";
            emoticonLabels[3][0] = "б";emoticonTexts[3][0] = "б";
            emoticonLabels[3][1] = "ю";emoticonTexts[3][1] = "ю";
            emoticonLabels[4][0] = ".";emoticonTexts[4][0] = ".";
            emoticonLabels[4][1] = "-";emoticonTexts[4][1] = "-";

            // On this page key 9 inserts a comma and key 10 a newline.
            punctLabels[0][0] = ",";punctTexts[0][0] = ",";
            punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
        } else {
            // full eleven-column layout
            for (int i = 0; i < 11; i++) {
                smileyCounts[i] = 1;
                wordCounts[i] = 1;
                emoticonCounts[i] = 1;
                punctCounts[i] = 1;
            }
            // Eleven-column mode: one letter per key, with all eleven columns written across the
            // three rows.
            smileyCodes[0][0] = "й";smileyLabels[0][0] = "й";
            smileyCodes[1][0] = "ц";smileyLabels[1][0] = "ц";
            smileyCodes[2][0] = "у";smileyLabels[2][0] = "у";
            smileyCodes[3][0] = "к";smileyLabels[3][0] = "к";
            smileyCodes[4][0] = "е";smileyLabels[4][0] = "е";
            smileyCodes[5][0] = "н";smileyLabels[5][0] = "н";
            smileyCodes[6][0] = "г";smileyLabels[6][0] = "г";
            smileyCodes[7][0] = "ш";smileyLabels[7][0] = "ш";
            smileyCodes[8][0] = "щ";smileyLabels[8][0] = "щ";
            smileyCodes[9][0] = "з";smileyLabels[9][0] = "з";
            smileyCodes[10][0] = "х";smileyLabels[10][0] = "х";

            wordCodes[0][0] = "ф";wordLabels[0][0] = "ф";
            // alternateLayout replaces this letter and group 3 column 10 with the alternatives
            // below; page 1 of setLayoutMode makes the same swap in upper case.
            if (!alternateLayout) {
                wordCodes[1][0] = "ы";wordLabels[1][0] = "ы";
            } else {
                wordCodes[1][0] = "i";wordLabels[1][0] = "i";
            }
            wordCodes[2][0] = "в";wordLabels[2][0] = "в";
            wordCodes[3][0] = "а";wordLabels[3][0] = "а";
            wordCodes[4][0] = "п";wordLabels[4][0] = "п";
            wordCodes[5][0] = "р";wordLabels[5][0] = "р";
            wordCodes[6][0] = "о";wordLabels[6][0] = "о";
            wordCodes[7][0] = "л";wordLabels[7][0] = "л";
            wordCodes[8][0] = "д";wordLabels[8][0] = "д";
            wordCodes[9][0] = "ж";wordLabels[9][0] = "ж";
            wordCodes[10][0] = "э";wordLabels[10][0] = "э";

            emoticonLabels[0][0] = "я";emoticonTexts[0][0] = "я";
            emoticonLabels[1][0] = "ч";emoticonTexts[1][0] = "ч";
            emoticonLabels[2][0] = "с";emoticonTexts[2][0] = "с";
            emoticonLabels[3][0] = "м";emoticonTexts[3][0] = "м";
            emoticonLabels[4][0] = "и";emoticonTexts[4][0] = "и";
            emoticonLabels[5][0] = "т";emoticonTexts[5][0] = "т";
            emoticonLabels[6][0] = "ь";emoticonTexts[6][0] = "ь";
            emoticonLabels[7][0] = "б";emoticonTexts[7][0] = "б";
            emoticonLabels[8][0] = "ю";emoticonTexts[8][0] = "ю";
            emoticonLabels[9][0] = ".";emoticonTexts[9][0] = ".";
            if (!alternateLayout) {
                emoticonLabels[10][0] = "ъ";emoticonTexts[10][0] = "ъ";
            } else {
                emoticonLabels[10][0] = "ї";emoticonTexts[10][0] = "ї";
            }

            punctLabels[0][0] = ",";punctTexts[0][0] = ",";
            punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
        }
    }

    /**
     * Must run before first display: stores the Display, loads the images, clears the line buffers
     * and runs initScreen.
     */
    public final void loadResources(Display display) {
        this.display = display;
        // One try covers both loading loops, so the first image that fails to load ends all
        // further loading and leaves the later slots null; the exception is discarded.
        try {
            int i = 0;
            // keyboard0.jpg to keyboard17.jpg fill keyboardImages in index order; drawKeyFace
            // relies on that numbering.
            while (i < 18) {
                // load theme bitmaps
                keyboardImages[i] = Image.createImage("/keyboard" + Integer.toString(i) + ".jpg");
                i++;
            }
            // Tries images 0 to 46 into a 50-slot array; the three skipped codes stay null, which
            // drawSmileyImage treats as no image.
            for (int code = 0; code < 47; code++) {
                if (!(code == 39 || code == 45 || code == 32)) {
                    // load smiley images, skipping codes 32, 39 and 45
                    smileyImages[code] = Image.createImage("/msmiles/" + Integer.toString(code) + ".png");
                }
            }
        } catch (Exception e) {}

        // clear line buffers
        for (int i = 0; i < 200; i++) {
            // Every slot gets "" before wrapLines or paint reads it, so a line past the last one
            // written is empty rather than null.
            lines[i] = "";
            lineStarts[i] = 0;
        }
        // initScreen runs after the buffers are filled because it calls wrapLines.
        initScreen();
    }

    /**
     * Reapplies settings and geometry: it resets the highlighted key, reads colors and flags,
     * rebuilds the lower-case tables through applyLayout, and then sizes the keys from the logical
     * frame. It is public and can run again later; it keeps text, cursor and shiftState, but the
     * tables go back to page 0.
     */
    public final void initScreen() {
        // setup rendering
        activeKey = 0;
        activeGroup = 0;
        previewText = "";
        backgroundColor = SettingsStore.getColor(102);
        textColor = SettingsStore.getColor(103);
        highlightColor = SettingsStore.getColor(114);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Full-screen mode is set before getWidth and getHeight are read below, so the sizes read
        // there are the full-screen ones.
        setFullScreenMode(true);
        hapticEnabled = SettingsStore.getFlag(188);
        alternateLayout = SettingsStore.getFlag(189);
        rotated = SettingsStore.getFlag(192) ? 1 : 0;
        // Rotation picks which of two flags decides five-column mode, so each rotation setting has
        // its own layout choice.
        layoutMode = (rotated == 0)
            ? (SettingsStore.getFlag(224) ? 1 : 0)
            : (SettingsStore.getFlag(223) ? 1 : 0);
        applyLayout();
        // With rotated 0 the canvas height becomes the logical width; paint turns the back buffer
        // 90 degrees so that this width lies along the physical height.
        if (rotated == 0) {
            screenWidth = getHeight();
            screenHeight = getWidth();
        } else {
            screenWidth = getWidth();
            screenHeight = getHeight();
        }
        // Example: a 240 pixel frame gives keyWidth 21, which is under 25, so keyHeight doubles to
        // 42 and marginX = (240 - 231) / 2 = 4. A 400 pixel frame gives 36 by 36 keys and marginX
        // 2.
        keyWidth = screenWidth / 11;
        keyHeight = keyWidth < 25 ? 2 * keyWidth : keyWidth;
        marginX = (screenWidth - keyWidth * 11) / 2;
        // Rewraps the existing text for the new width; any exception is discarded.
        try {
            wrapLines();
        } catch (Exception e) {}
    }

    /**
     * Routes through TextRenderer.primary, whose height and width the editor also uses for line
     * spacing and caret math.
     */
    private static void drawText(Graphics graphics, String value, int x, int y) {
        TextRenderer.primary.draw(graphics, value, x, y, 0);
    }

    /**
     * Key labels use TextRenderer.secondary, although paint still centers them vertically with
     * primary's height.
     */
    private static void drawLabel(Graphics graphics, String value, int x, int y) {
        TextRenderer.secondary.draw(graphics, value, x, y, 0);
    }

    /**
     * Draws the return arrow inside the key cell at (left, top), measured in eighths. A vertical
     * stem at 6/8 of keyWidth runs down to 6/8 of keyHeight, a line goes from there to the tip at
     * 2/8, and a filled head has its base at 3/8 and is 8 pixels tall. For a 36 by 36 key the stem
     * is at left + 27, from top + 9 to top + 27, and the tip is at left + 9.
     */
    private void drawEnterArrow(Graphics graphics, int left, int top) {
        // enter arrow drawn with lines
        int stemX = left + keyWidth * 6 / 8;
        int stemTop = top + (keyWidth << 1) / 8;
        int stemBottom = top + keyHeight * 6 / 8;
        int tipX = left + (keyWidth << 1) / 8;
        int tipY = top + keyHeight * 6 / 8;
        int headX = left + keyWidth * 3 / 8;
        int headTop = tipY - 4;
        int headBottom = tipY + 4;
        graphics.drawLine(stemX, stemTop, stemX, stemBottom);
        graphics.drawLine(stemX, stemBottom, tipX, tipY);
        graphics.fillTriangle(headX, headTop, headX, headBottom, tipX, tipY);
        // Wide keys get a second line offset by one pixel, giving a two-pixel stroke.
        if (keyWidth > 25) {
            graphics.drawLine(stemX - 1, stemTop, stemX - 1, stemBottom);
            graphics.drawLine(stemX, stemBottom + 1, tipX, tipY + 1);
        }
    }

    /**
     * Removes the previous insertion so that a multi-tap or a slide can replace it. It calls
     * deleteChar once per character of lastInput, which assumes the cursor still sits right after
     * that text. lastInput then becomes "", so a second call deletes nothing.
     */
    private void clearComposition() {
        // undo current composition input
        for (int i = 0; i < lastInput.length(); i++) {
            deleteChar();
        }
        lastInput = "";
    }

    /**
     * Redraws everything into backBuffer in logical coordinates: text lines and caret, key faces
     * or outlines, side buttons, labels, then the optional preview bubble, and finally copies the
     * buffer to the screen with or without rotation. Order matters because each step paints over
     * the earlier ones; the keyboard background fill, for instance, hides text lines scrolled
     * below the text area.
     */
    public final void paint(Graphics graphics) {
        // render to backbuffer
        if (backBuffer == null || backBuffer.getHeight() != screenHeight || backBuffer.getWidth() != screenWidth) {
            // Reallocates only when the frame size changes, such as after initScreen switches
            // rotation.
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }

        // draw text area
        Graphics bufferGraphics = backBuffer.getGraphics();
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(textColor);
        // Lines start 4 pixels down and move up by scrollOffset; a lineCount of -1 or 0 draws
        // nothing.
        int yPos = 4 - scrollOffset;
        for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
            drawText(bufferGraphics, lines[lineIdx], 42, yPos);
            yPos += TextRenderer.primary.height();
        }

        // draw caret
        int caretX = 42 + cursorX;
        int caretY = 4 + cursorLine * TextRenderer.primary.height() - scrollOffset;
        // A thin line normally; while keyHeld marks an open multi-tap composition, a 2 pixel bar
        // in color 107.
        if (!keyHeld) {
            bufferGraphics.setColor(50, 50, 50);
            bufferGraphics.drawLine(caretX, caretY, caretX, caretY + TextRenderer.primary.height());
        } else {
            bufferGraphics.setColor(SettingsStore.getColor(107));
            bufferGraphics.fillRect(caretX - 1, caretY, 2, TextRenderer.primary.height());
        }

        // draw keyboard
        if (SettingsStore.getFlag(198)) {
            // themed mode - bitmap or gradient keys
            bufferGraphics.setColor(backgroundColor);
            // Clears the key band (visibleRows rows plus 5 pixels) and a 5 pixel strip at the top,
            // hiding text lines that scroll past either edge of the text area.
            bufferGraphics.fillRect(0, screenHeight - visibleRows * keyHeight - 5, screenWidth, visibleRows * keyHeight + 5);
            bufferGraphics.fillRect(0, 0, screenWidth, 5);
            bufferGraphics.setColor(100, 100, 100);

            // bottom row: layout switch keys
            for (int i = 0; i < 4; i++) {
                // Bottom-row keys 0 to 3 are single cells at eleven-column spacing in every
                // layout.
                if (activeGroup == 4 && activeKey == i) {
                    drawKeyFace(bufferGraphics,
                        marginX + i * keyWidth + 1,
                        screenHeight - keyHeight + 1,
                        marginX + i * keyWidth + 1 + keyWidth - 2,
                        screenHeight - keyHeight + 1 + keyHeight - 2,
                        1);
                } else {
                    drawKey(bufferGraphics,
                        marginX + i * keyWidth + 1,
                        screenHeight - keyHeight + 1,
                        marginX + i * keyWidth + 1 + keyWidth - 2,
                        screenHeight - keyHeight + 1 + keyHeight - 2);
                }
                bufferGraphics.drawRoundRect(marginX + i * keyWidth + 1, screenHeight - keyHeight + 1, keyWidth - 2, keyHeight - 2, 9, 9);
            }

            // space bar
            if (activeGroup == 4 && activeKey > 3 && activeKey < 9) {
                // The space bar covers cells 4 to 8, so any activeKey from 4 to 8 highlights it:
                // five keyWidths starting at 4 * keyWidth.
                drawKeyFace(bufferGraphics,
                    (keyWidth << 2) + marginX + 1,
                    screenHeight - keyHeight + 1,
                    (keyWidth << 2) + marginX + 1 + keyWidth * 5 - 2,
                    screenHeight - keyHeight + 1 + keyHeight - 2,
                    1);
            } else {
                drawKey(bufferGraphics,
                    (keyWidth << 2) + marginX + 1,
                    screenHeight - keyHeight + 1,
                    (keyWidth << 2) + marginX + 1 + keyWidth * 5 - 2,
                    screenHeight - keyHeight + 1 + keyHeight - 2);
            }
            // Outlines are drawn after each face in the color set before the row; drawKeyFace
            // restores that color after its corner marks.
            bufferGraphics.drawRoundRect((keyWidth << 2) + marginX + 1, screenHeight - keyHeight + 1, keyWidth * 5 - 2, keyHeight - 2, 9, 9);

            // punctuation keys
            if (activeGroup == 4 && activeKey == 9) {
                drawKeyFace(bufferGraphics,
                    marginX + 9 * keyWidth + 1,
                    screenHeight - keyHeight + 1,
                    marginX + 9 * keyWidth + 1 + keyWidth - 2,
                    screenHeight - keyHeight + 1 + keyHeight - 2,
                    1);
            } else {
                drawKey(bufferGraphics,
                    marginX + 9 * keyWidth + 1,
                    screenHeight - keyHeight + 1,
                    marginX + 9 * keyWidth + 1 + keyWidth - 2,
                    screenHeight - keyHeight + 1 + keyHeight - 2);
            }
            bufferGraphics.drawRoundRect(marginX + 9 * keyWidth + 1, screenHeight - keyHeight + 1, keyWidth - 2, keyHeight - 2, 9, 9);
            if (activeGroup == 4 && activeKey == 10) {
                drawKeyFace(bufferGraphics,
                    marginX + 10 * keyWidth + 1,
                    screenHeight - keyHeight + 1,
                    marginX + 10 * keyWidth + 1 + keyWidth - 2,
                    screenHeight - keyHeight + 1 + keyHeight - 2,
                    1);
            } else {
                drawKey(bufferGraphics,
                    marginX + 10 * keyWidth + 1,
                    screenHeight - keyHeight + 1,
                    marginX + 10 * keyWidth + 1 + keyWidth - 2,
                    screenHeight - keyHeight + 1 + keyHeight - 2);
            }
            bufferGraphics.drawRoundRect(marginX + 10 * keyWidth + 1, screenHeight - keyHeight + 1, keyWidth - 2, keyHeight - 2, 9, 9);

            // function buttons
            if (activeGroup == 5 && activeKey == 1) {
                // Side buttons sit at fixed pixel positions whatever the key size: close at (2,2),
                // 36 by 32; OK at (2,36), 36 by 56; backspace at the right edge, 36 by 90.
                // hitTestKey uses slightly different bounds for touches.
                drawKeyFace(bufferGraphics, 2, 2, 38, 34, 1);
            } else {
                drawKey(bufferGraphics, 2, 2, 38, 34);
            }
            bufferGraphics.drawRoundRect(2, 2, 36, 32, 9, 9);
            if (activeGroup == 5 && activeKey == 2) {
                drawKeyFace(bufferGraphics, 2, 36, 38, 92, 1);
            } else {
                drawKey(bufferGraphics, 2, 36, 38, 92);
            }
            bufferGraphics.drawRoundRect(2, 36, 36, 56, 9, 9);
            if (activeGroup == 5 && activeKey == 3) {
                drawKeyFace(bufferGraphics, screenWidth - 38, 2, screenWidth - 38 + 36, 92, 1);
            } else {
                drawKey(bufferGraphics, screenWidth - 38, 2, screenWidth - 38 + 36, 92);
            }
            bufferGraphics.drawRoundRect(screenWidth - 38, 2, 36, 90, 9, 9);

            // text area border
            bufferGraphics.drawRect(40, 4, screenWidth - 36 - 36 - 8, screenHeight - (keyHeight << 2) - 8);
            // Light outline color for the three character rows below the text-area border.
            bufferGraphics.setColor(220, 220, 220);

            // 5 columns layout
            if (layoutMode > 0) {
                // Five-column grid: totalWidth rounds the frame down to a multiple of 5, and
                // margin centers it. In a 242 pixel frame totalWidth is 240, margin is 1 and
                // columnWidth is 48.
                int totalWidth = (screenWidth / 5) * 5;
                int margin = (screenWidth - totalWidth) / 2;
                int columnWidth = (screenWidth - (margin << 1)) / 5;

                // Rows are placed up from the bottom: group 3 one row above the bottom row, group
                // 2 two rows above it, group 1 three rows above it.
                for (int i = 0; i < 5; i++) {
                    // group 3 row
                    if (activeGroup == 3 && activeKey == i) {
                        drawKeyFace(bufferGraphics,
                            margin + i * columnWidth + 1,
                            screenHeight - (keyHeight << 1) + 1,
                            margin + i * columnWidth + 1 + columnWidth - 2,
                            screenHeight - (keyHeight << 1) + 1 + keyHeight - 2,
                            1);
                    } else {
                        drawKey(bufferGraphics,
                            margin + i * columnWidth + 1,
                            screenHeight - (keyHeight << 1) + 1,
                            margin + i * columnWidth + 1 + columnWidth - 2,
                            screenHeight - (keyHeight << 1) + 1 + keyHeight - 2);
                    }
                    bufferGraphics.drawRoundRect(margin + i * columnWidth + 1, screenHeight - (keyHeight << 1) + 1, columnWidth - 2, keyHeight - 2, 9, 9);

                    // group 2 row
                    if (activeGroup == 2 && activeKey == i) {
                        drawKeyFace(bufferGraphics,
                            margin + i * columnWidth + 1,
                            screenHeight - keyHeight * 3 + 1,
                            margin + i * columnWidth + 1 + columnWidth - 2,
                            screenHeight - keyHeight * 3 + 1 + keyHeight - 2,
                            1);
                    } else {
                        drawKey(bufferGraphics,
                            margin + i * columnWidth + 1,
                            screenHeight - keyHeight * 3 + 1,
                            margin + i * columnWidth + 1 + columnWidth - 2,
                            screenHeight - keyHeight * 3 + 1 + keyHeight - 2);
                    }
                    bufferGraphics.drawRoundRect(margin + i * columnWidth + 1, screenHeight - keyHeight * 3 + 1, columnWidth - 2, keyHeight - 2, 9, 9);

                    // group 1 row
                    if (activeGroup == 1 && activeKey == i) {
                        drawKeyFace(bufferGraphics,
                            margin + i * columnWidth + 1,
                            screenHeight - (keyHeight << 2) + 1,
                            margin + i * columnWidth + 1 + columnWidth - 2,
                            screenHeight - (keyHeight << 2) + 1 + keyHeight - 2,
                            1);
                    } else {
                        drawKey(bufferGraphics,
                            margin + i * columnWidth + 1,
                            screenHeight - (keyHeight << 2) + 1,
                            margin + i * columnWidth + 1 + columnWidth - 2,
                            screenHeight - (keyHeight << 2) + 1 + keyHeight - 2);
                    }
                    bufferGraphics.drawRoundRect(margin + i * columnWidth + 1, screenHeight - (keyHeight << 2) + 1, columnWidth - 2, keyHeight - 2, 9, 9);
                }
            } else {
                // 11 columns layout
                for (int i = 0; i < 11; i++) {
                    // group 3 row
                    if (activeGroup == 3 && activeKey == i) {
                        // The same three rows at eleven-column spacing, offset by marginX.
                        drawKeyFace(bufferGraphics,
                            marginX + i * keyWidth + 1,
                            screenHeight - (keyHeight << 1) + 1,
                            marginX + i * keyWidth + 1 + keyWidth - 2,
                            screenHeight - (keyHeight << 1) + 1 + keyHeight - 2,
                            1);
                    } else {
                        drawKey(bufferGraphics,
                            marginX + i * keyWidth + 1,
                            screenHeight - (keyHeight << 1) + 1,
                            marginX + i * keyWidth + 1 + keyWidth - 2,
                            screenHeight - (keyHeight << 1) + 1 + keyHeight - 2);
                    }
                    bufferGraphics.drawRoundRect(marginX + i * keyWidth + 1, screenHeight - (keyHeight << 1) + 1, keyWidth - 2, keyHeight - 2, 9, 9);

                    // group 2 row
                    if (activeGroup == 2 && activeKey == i) {
                        drawKeyFace(bufferGraphics,
                            marginX + i * keyWidth + 1,
                            screenHeight - keyHeight * 3 + 1,
                            marginX + i * keyWidth + 1 + keyWidth - 2,
                            screenHeight - keyHeight * 3 + 1 + keyHeight - 2,
                            1);
                    } else {
                        drawKey(bufferGraphics,
                            marginX + i * keyWidth + 1,
                            screenHeight - keyHeight * 3 + 1,
                            marginX + i * keyWidth + 1 + keyWidth - 2,
                            screenHeight - keyHeight * 3 + 1 + keyHeight - 2);
                    }
                    bufferGraphics.drawRoundRect(marginX + i * keyWidth + 1, screenHeight - keyHeight * 3 + 1, keyWidth - 2, keyHeight - 2, 9, 9);

                    // group 1 row
                    if (activeGroup == 1 && activeKey == i) {
                        drawKeyFace(bufferGraphics,
                            marginX + i * keyWidth + 1,
                            screenHeight - (keyHeight << 2) + 1,
                            marginX + i * keyWidth + 1 + keyWidth - 2,
                            screenHeight - (keyHeight << 2) + 1 + keyHeight - 2,
                            1);
                    } else {
                        drawKey(bufferGraphics,
                            marginX + i * keyWidth + 1,
                            screenHeight - (keyHeight << 2) + 1,
                            marginX + i * keyWidth + 1 + keyWidth - 2,
                            screenHeight - (keyHeight << 2) + 1 + keyHeight - 2);
                    }
                    bufferGraphics.drawRoundRect(marginX + i * keyWidth + 1, screenHeight - (keyHeight << 2) + 1, keyWidth - 2, keyHeight - 2, 9, 9);
                }
            }
        } else {
            // plain mode - thin outlines
            bufferGraphics.setColor(backgroundColor);
            // Plain mode draws only rectangles, and its highlight follows touchCode, the key under
            // the finger, rather than activeGroup and activeKey.
            bufferGraphics.fillRect(0, screenHeight - visibleRows * keyHeight - 5, screenWidth, visibleRows * keyHeight + 5);
            bufferGraphics.fillRect(0, 0, screenWidth, 5);
            bufferGraphics.setColor(100, 100, 100);
            // Unpacks the group * 16 + key code; touchCode 36, for example, is group 2, key 4.
            int pressedGroup = touchCode / 16;
            int pressedKey = touchCode % 16;

            // bottom row
            for (int i = 0; i < 4; i++) {
                bufferGraphics.drawRect(marginX + i * keyWidth, screenHeight - keyHeight, keyWidth, keyHeight);
            }
            // Space bar outline, five cells wide starting at cell 4.
            bufferGraphics.drawRect((keyWidth << 2) + marginX, screenHeight - keyHeight, keyWidth * 5, keyHeight);
            bufferGraphics.drawRect(marginX + 9 * keyWidth, screenHeight - keyHeight, keyWidth, keyHeight);
            bufferGraphics.drawRect(marginX + 10 * keyWidth, screenHeight - keyHeight, keyWidth, keyHeight);

            // highlight pressed bottom key
            if (touchActive == 1 && pressedGroup == 4) {
                // Only while a touch is down; the pressed key is filled one pixel inside its
                // outline.
                bufferGraphics.setColor(highlightColor);
                if (pressedKey == 0) {
                    bufferGraphics.fillRect(marginX + 1, screenHeight - keyHeight + 1, keyWidth - 1, keyHeight - 1);
                }
                if (pressedKey == 1) {
                    bufferGraphics.fillRect(marginX + 1 + keyWidth, screenHeight - keyHeight + 1, keyWidth - 1, keyHeight - 1);
                }
                if (pressedKey == 2) {
                    bufferGraphics.fillRect(marginX + 1 + (keyWidth << 1), screenHeight - keyHeight + 1, keyWidth - 1, keyHeight - 1);
                }
                if (pressedKey == 3) {
                    bufferGraphics.fillRect(marginX + 1 + keyWidth * 3, screenHeight - keyHeight + 1, keyWidth - 1, keyHeight - 1);
                }
                // Keys 4 to 8 all land on the space bar, so any of them fills the whole bar.
                if (pressedKey > 3 && pressedKey < 9) {
                    bufferGraphics.fillRect(marginX + 1 + (keyWidth << 2), screenHeight - keyHeight + 1, keyWidth * 5 - 1, keyHeight - 1);
                }
                if (pressedKey == 9) {
                    bufferGraphics.fillRect(marginX + 1 + keyWidth * 9, screenHeight - keyHeight + 1, keyWidth - 1, keyHeight - 1);
                }
                if (pressedKey == 10) {
                    bufferGraphics.fillRect(marginX + 1 + keyWidth * 10, screenHeight - keyHeight + 1, keyWidth - 1, keyHeight - 1);
                }
                bufferGraphics.setColor(100, 100, 100);
            }

            // function buttons
            bufferGraphics.drawRect(2, 2, 36, 32);
            bufferGraphics.drawRect(2, 36, 36, 56);
            bufferGraphics.drawRect(screenWidth - 38, 2, 36, 90);

            // highlight function buttons
            if (touchActive == 1 && pressedGroup == 5) {
                // Side-button fills use keys 1 to 3 of group 5, as hitTestKey returns them.
                bufferGraphics.setColor(highlightColor);
                if (pressedKey == 1) {
                    bufferGraphics.fillRect(3, 3, 35, 31);
                }
                if (pressedKey == 2) {
                    bufferGraphics.fillRect(3, 37, 35, 55);
                }
                if (pressedKey == 3) {
                    bufferGraphics.fillRect(screenWidth - 37, 3, 35, 89);
                }
                bufferGraphics.setColor(100, 100, 100);
            }

            // text area
            bufferGraphics.drawRect(40, 4, screenWidth - 36 - 36 - 8, screenHeight - keyHeight * visibleRows - 8);

            // top rows
            bufferGraphics.setColor(220, 220, 220);

            // pressedGroup and pressedKey are recomputed from touchCode and give the same values
            // as above.
            if (layoutMode > 0) {
                // 5 columns
                pressedGroup = touchCode / 16;
                pressedKey = touchCode % 16;
                int totalWidth = (screenWidth / 5) * 5;
                int margin = (screenWidth - totalWidth) / 2;
                int columnWidth = (screenWidth - (margin << 1)) / 5;
                for (int i = 0; i < 5; i++) {
                    bufferGraphics.drawRect(margin + i * columnWidth, screenHeight - (keyHeight << 1), columnWidth, keyHeight);
                    bufferGraphics.drawRect(margin + i * columnWidth, screenHeight - keyHeight * 3, columnWidth, keyHeight);
                    bufferGraphics.drawRect(margin + i * columnWidth, screenHeight - (keyHeight << 2), columnWidth, keyHeight);
                }

                // highlight pressed top row key
                if (touchActive == 1 && pressedGroup < 4 && pressedKey < 11 && pressedGroup > 0) {
                    bufferGraphics.setColor(highlightColor);
                    // Row y comes from the group as screenHeight - keyHeight * (5 - group), so
                    // group 1 is four rows up and group 3 two rows up, matching the outline rows.
                    bufferGraphics.fillRect(margin + 1 + pressedKey * columnWidth, screenHeight - keyHeight * (5 - pressedGroup) + 1, columnWidth - 1, keyHeight - 1);
                    bufferGraphics.setColor(100, 100, 100);
                }
            } else {
                // 11 columns
                for (int i = 0; i < 11; i++) {
                    bufferGraphics.drawRect(marginX + i * keyWidth, screenHeight - (keyHeight << 1), keyWidth, keyHeight);
                    bufferGraphics.drawRect(marginX + i * keyWidth, screenHeight - keyHeight * 3, keyWidth, keyHeight);
                    bufferGraphics.drawRect(marginX + i * keyWidth, screenHeight - (keyHeight << 2), keyWidth, keyHeight);
                }

                // highlight pressed top row key
                if (touchActive == 1 && pressedGroup < 4 && pressedKey < 11 && pressedGroup > 0) {
                    bufferGraphics.setColor(highlightColor);
                    // Eleven-column version of the same fill, with columns spaced by keyWidth from
                    // marginX.
                    bufferGraphics.fillRect(marginX + 1 + pressedKey * keyWidth, screenHeight - keyHeight * (5 - pressedGroup) + 1, keyWidth - 1, keyHeight - 1);
                    bufferGraphics.setColor(100, 100, 100);
                }
            }
        }

        // draw key labels
        if (SettingsStore.getFlag(198)) {
            // Labels are light on themed keys and use textColor on plain outlines.
            bufferGraphics.setColor(230, 230, 230);
        } else {
            bufferGraphics.setColor(textColor);
        }
        // An exception while drawing these bottom-row and side-button labels is printed and the
        // rest of the block is skipped; the labels drawn after the block still appear.
        try {
            // Shifts the space bar label relative to 27 pixels above the bottom: keyHeight 36
            // gives 0, and keyHeight 42 gives -3, which moves the label up.
            int labelOffset = (36 - keyHeight) / 2;

            // Cyrillic case key
            if (shiftState == 0) {
                // The Cyrillic case key shows the lower-case pair only while shiftState is 0;
                // every other state shows the upper-case pair.
                drawLabel(bufferGraphics, "\u0430\u0431",
                    marginX + (keyWidth - TextRenderer.secondary.width("\u0430\u0431")) / 2,
                    screenHeight - keyHeight / 2 - TextRenderer.secondary.height() / 2);
            } else {
                drawLabel(bufferGraphics, "\u0410\u0411",
                    marginX + (keyWidth - TextRenderer.secondary.width("\u0410\u0411")) / 2,
                    screenHeight - keyHeight / 2 - TextRenderer.secondary.height() / 2);
            }

            // Latin case key
            if (shiftState == 2) {
                // The Latin key shows "AB" only while shiftState is 2; key 1 toggles from 2 to 3
                // and from any other state to 2.
                drawLabel(bufferGraphics, "AB",
                    marginX + keyWidth + (keyWidth - TextRenderer.secondary.width("AB")) / 2,
                    screenHeight - keyHeight / 2 - TextRenderer.secondary.height() / 2);
            } else {
                drawLabel(bufferGraphics, "ab",
                    marginX + keyWidth + (keyWidth - TextRenderer.secondary.width("ab")) / 2,
                    screenHeight - keyHeight / 2 - TextRenderer.secondary.height() / 2);
            }

            // numbers/symbols toggle
            drawLabel(bufferGraphics, "12",
                marginX + (keyWidth << 1) + (keyWidth - TextRenderer.secondary.width("12")) / 2,
                screenHeight - keyHeight / 2 - TextRenderer.secondary.height() / 2);

            // smiley layout key
            bufferGraphics.drawImage(smileyImages[0],
                marginX + keyWidth * 3 + (keyWidth - smileyImages[0].getWidth()) / 2,
                screenHeight - keyHeight / 2 - smileyImages[0].getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);

            // enter key arrow
            if (shiftState != 4) {
                // The arrow is left out on page 4, where key 10 inserts a symbol rather than a
                // newline.
                drawEnterArrow(bufferGraphics, marginX + keyWidth * 10, screenHeight - keyHeight);
            }

            // spacebar label
            if (!alternateLayout) {
                // Centered on the space bar, whose middle is at marginX + 6.5 keyWidths: 7 *
                // keyWidth - (keyWidth + width) / 2 is that middle less half the label width.
                // fixEncoding returns these strings unchanged, since none of their characters is a
                // code it maps.
                drawText(bufferGraphics, fixEncoding("\u041f\u0440\u043e\u0431\u0435\u043b"),
                    keyWidth * 7 + marginX - (keyWidth + TextRenderer.primary.width("\u041f\u0440\u043e\u0431\u0435\u043b")) / 2,
                    screenHeight - 27 + labelOffset);
            } else {
                drawText(bufferGraphics, fixEncoding("\u041f\u0440\u043e\u0431i\u043b"),
                    keyWidth * 7 + marginX - (keyWidth + TextRenderer.primary.width("\u041f\u0440\u043e\u0431i\u043b")) / 2,
                    screenHeight - 27 + labelOffset);
            }

            // function button labels in a large font
            bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));

            // cancel button
            drawText(bufferGraphics, "x",
                2 + (36 - TextRenderer.primary.width("x")) / 2,
                2 + (32 - TextRenderer.primary.height()) / 2);

            // save button
            drawText(bufferGraphics, "OK",
                2 + (36 - TextRenderer.primary.width("OK")) / 2,
                36 + (56 - TextRenderer.primary.height()) / 2);

            // backspace button
            bufferGraphics.drawString("\u2190",
                screenWidth - 38 + (36 - bufferGraphics.getFont().stringWidth("\u2190")) / 2,
                2 + (90 - TextRenderer.primary.height()) / 2, 0);
            // Restores the medium font so that the punctuation and row labels below use it.
            bufferGraphics.setFont(font);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // draw punctuation labels
        for (int i = 0; i < 2; i++) {
            // Keys 9 and 10 show slot 0 of punctLabels, centered in their cells.
            drawLabel(bufferGraphics, punctLabels[i][0],
                marginX + (i + 9) * keyWidth + keyWidth / 2 - TextRenderer.secondary.width(punctLabels[i][0]) / 2,
                screenHeight - keyHeight / 2 - TextRenderer.primary.height() / 2);
        }

        // Five-column labels list every live slot of a key, showing each letter the key cycles
        // through; on page 0, group 1 column 2 reads "енё".
        if (layoutMode > 0) {
            // 5 columns labels
            int totalWidth = (screenWidth / 5) * 5;
            int margin = (screenWidth - totalWidth) / 2;
            int columnWidth = (screenWidth - (margin << 1)) / 5;
            for (int i = 0; i < 5; i++) {
                // group 3 row
                String emoticonText = "";
                // Joins slots 0 to count - 1; stale slots past the count are left out.
                for (int j = 0; j < emoticonCounts[i]; j++) {
                    emoticonText += emoticonLabels[i][j];
                }
                drawLabel(bufferGraphics, emoticonText,
                    margin + i * columnWidth + columnWidth / 2 - TextRenderer.secondary.width(emoticonText) / 2,
                    screenHeight - (keyHeight << 1) + keyHeight / 2 - TextRenderer.primary.height() / 2);

                // group 2 row
                String wordText = "";
                // Group 2 labels come from wordCodes and group 1 labels from smileyCodes, while
                // group 3 uses emoticonLabels.
                for (int j = 0; j < wordCounts[i]; j++) {
                    wordText += wordCodes[i][j];
                }
                drawLabel(bufferGraphics, wordText,
                    margin + i * columnWidth + columnWidth / 2 - TextRenderer.secondary.width(wordText) / 2,
                    screenHeight - keyHeight * 3 + keyHeight / 2 - TextRenderer.primary.height() / 2);

                // group 1 row
                String smileyText = "";
                for (int k = 0; k < smileyCounts[i]; k++) {
                    smileyText += smileyCodes[i][k];
                }
                drawLabel(bufferGraphics, smileyText,
                    margin + i * columnWidth + columnWidth / 2 - TextRenderer.secondary.width(smileyText) / 2,
                    screenHeight - (keyHeight << 2) + keyHeight / 2 - TextRenderer.primary.height() / 2);
            }
        } else {
            // 11 columns labels
            for (int i = 0; i < 11; i++) {
                // group 3 row
                String emoticonText = emoticonLabels[i][pressCount];
                // Eleven-column labels read slot pressCount, which handleKeyCode resets to 0 on
                // each character tap in this mode.
                drawLabel(bufferGraphics, emoticonText,
                    marginX + i * keyWidth + keyWidth / 2 - TextRenderer.secondary.width(emoticonText) / 2,
                    screenHeight - (keyHeight << 1) + keyHeight / 2 - TextRenderer.primary.height() / 2);

                // groups 2 and 1
                if (shiftState == 6 || shiftState == 5) {
                    // with images
                    if (!drawSmileyImage(bufferGraphics, wordCodes[i][pressCount],
                            marginX + i * keyWidth, screenHeight - keyHeight * 3)) {
                        // fallback to text
                        drawLabel(bufferGraphics, wordTexts[i][pressCount],
                            marginX + i * keyWidth + keyWidth / 2 - TextRenderer.secondary.width(wordTexts[i][pressCount]) / 2,
                            screenHeight - keyHeight * 3 + keyHeight / 2 - TextRenderer.primary.height() / 2);
                    }
                    // On pages 5 and 6 the group 1 and 2 codes are numeric image indexes, which
                    // drawSmileyImage parses; other pages hold letters and take the plain label
                    // branch.
                    if (!drawSmileyImage(bufferGraphics, smileyCodes[i][pressCount],
                            marginX + i * keyWidth, screenHeight - (keyHeight << 2))) {
                        // The fallback is the short form from the Texts tables, not the inserted
                        // label.
                        drawLabel(bufferGraphics, smileyTexts[i][pressCount],
                            marginX + i * keyWidth + keyWidth / 2 - TextRenderer.secondary.width(smileyTexts[i][pressCount]) / 2,
                            screenHeight - (keyHeight << 2) + keyHeight / 2 - TextRenderer.primary.height() / 2);
                    }
                } else {
                    // normal labels
                    drawLabel(bufferGraphics, wordCodes[i][pressCount],
                        marginX + i * keyWidth + keyWidth / 2 - TextRenderer.secondary.width(wordCodes[i][pressCount]) / 2,
                        screenHeight - keyHeight * 3 + keyHeight / 2 - TextRenderer.primary.height() / 2);
                    // Other pages show the code itself, which there equals the inserted label.
                    drawLabel(bufferGraphics, smileyCodes[i][pressCount],
                        marginX + i * keyWidth + keyWidth / 2 - TextRenderer.secondary.width(smileyCodes[i][pressCount]) / 2,
                        screenHeight - (keyHeight << 2) + keyHeight / 2 - TextRenderer.primary.height() / 2);
                }
            }
        }

        // draw preview popup
        if (previewText != "" && touchActive == 1 && layoutMode == 0) {
            // Drawn only with flag 199 and, through the surrounding checks, only while a character
            // key is touched in the eleven-column layout.
            if (SettingsStore.getFlag(199)) {
                if (activeGroup != 0) {
                    int popupWidth;
                    // Content width is the text width, or for previewType 1 the image width, which
                    // needs previewText to index a loaded image.
                    if (previewType == 0) {
                        popupWidth = TextRenderer.primary.width(previewText);
                    } else {
                        popupWidth = smileyImages[Integer.parseInt(previewText)].getWidth();
                    }

                    // Outline points of the bubble: tip is the key's top-left corner; base and
                    // baseEnd are where the pointer meets the bubble bottom; near and far are the
                    // bubble's top corners on the key side and on the opposite side.
                    int tipX;
                    int tipY;
                    int baseX;
                    int baseY;
                    int nearX;
                    int nearTop;
                    int farX;
                    int farTop;
                    int farBottomX;
                    int farBottomY;
                    int baseEndX;
                    int baseEndY;

                    // Flip test: the bubble starts 12 pixels right of the key and is popupWidth +
                    // 20 wide. With screenWidth 400, marginX 2, keyWidth 36 and key 10, the right
                    // edge would be 394 + popupWidth, so any bubble wider than 6 pixels opens to
                    // the left.
                    if (marginX + keyWidth * activeKey + 12 + popupWidth + 20 > screenWidth) {
                        // not enough room on the right - popup opens to the left
                        tipX = marginX + keyWidth * activeKey;
                        // tipY is the top edge of the pressed row; group 1 is four rows above the
                        // bottom, which gives (5 - 1) * keyHeight.
                        tipY = screenHeight - (5 - activeGroup) * keyHeight;
                        baseX = tipX - 12;
                        // The bubble bottom sits 16 pixels above the tip, and its top is the
                        // content height plus padding higher: image height + 6, or text height +
                        // 8.
                        baseY = tipY - 16;
                        nearX = baseX;
                        nearTop = baseY - (previewType == 1 ? smileyImages[Integer.parseInt(previewText)].getHeight() + 6 : TextRenderer.primary.height() + 8);
                        // Mirrored case: far lies popupWidth + 20 left of near, and the pointer
                        // base extends 10 pixels to the left.
                        farX = nearX - popupWidth - 20;
                        farTop = nearTop;
                        farBottomX = farX;
                        farBottomY = baseY;
                        baseEndX = baseX - 10;
                        baseEndY = farBottomY;
                        // In themed mode every x coordinate moves 5 more pixels in the opening
                        // direction; y values do not change.
                        if (SettingsStore.getFlag(198)) {
                            tipX -= 5;
                            baseX -= 5;
                            nearX -= 5;
                            farX -= 5;
                            farBottomX -= 5;
                            baseEndX -= 5;
                        }
                    } else {
                        // normal position
                        tipX = marginX + keyWidth * activeKey;
                        tipY = screenHeight - (5 - activeGroup) * keyHeight;
                        baseX = tipX + 12;
                        baseY = tipY - 16;
                        nearX = baseX;
                        nearTop = baseY - (previewType == 1 ? smileyImages[Integer.parseInt(previewText)].getHeight() + 6 : TextRenderer.primary.height() + 8);
                        farX = nearX + popupWidth + 20;
                        farTop = nearTop;
                        farBottomX = farX;
                        farBottomY = baseY;
                        baseEndX = baseX + 10;
                        baseEndY = farBottomY;
                        if (SettingsStore.getFlag(198)) {
                            tipX += 5;
                            baseX += 5;
                            nearX += 5;
                            farX += 5;
                            farBottomX += 5;
                            baseEndX += 5;
                        }
                    }

                    bufferGraphics.setColor(backgroundColor);
                    // Fills between whichever of near and far is leftmost, so one fill works for
                    // both directions.
                    if (nearX < farX) {
                        bufferGraphics.fillRect(nearX, nearTop, farX - nearX, farBottomY - farTop);
                    } else {
                        bufferGraphics.fillRect(farX, nearTop, nearX - farX, farBottomY - farTop);
                    }
                    // The pointer triangle is filled as well, and the six lines that follow
                    // outline pointer and bubble as one shape.
                    bufferGraphics.fillTriangle(tipX, tipY, baseX, baseY, baseEndX, baseEndY);
                    bufferGraphics.setColor(textColor);
                    bufferGraphics.drawLine(tipX, tipY, baseX, baseY);
                    bufferGraphics.drawLine(baseX, baseY, nearX, nearTop);
                    bufferGraphics.drawLine(farX, farTop, nearX, nearTop);
                    bufferGraphics.drawLine(farBottomX, farBottomY, farX, farTop);
                    bufferGraphics.drawLine(farBottomX, farBottomY, baseEndX, baseEndY);
                    bufferGraphics.drawLine(tipX, tipY, baseEndX, baseEndY);

                    // Content is inset 10 pixels from the bubble's left side, which is farX when
                    // flipped and baseX otherwise, and centered vertically between nearTop and
                    // baseY.
                    if (marginX + keyWidth * activeKey + 12 + popupWidth + 20 > screenWidth) {
                        if (previewType == 0) {
                            TextRenderer.primary.draw(bufferGraphics, previewText, farX + 10, nearTop + (baseY - nearTop - TextRenderer.primary.height()) / 2, 0);
                        } else {
                            bufferGraphics.drawImage(smileyImages[Integer.parseInt(previewText)], farX + 10,
                                nearTop + (baseY - nearTop - smileyImages[Integer.parseInt(previewText)].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (previewType == 0) {
                        TextRenderer.primary.draw(bufferGraphics, previewText, baseX + 10, nearTop + (baseY - nearTop - TextRenderer.primary.height()) / 2, 0);
                    } else {
                        bufferGraphics.drawImage(smileyImages[Integer.parseInt(previewText)], baseX + 10,
                            nearTop + (baseY - nearTop - smileyImages[Integer.parseInt(previewText)].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // blit to screen
        if (rotated == 0) {
            // TRANS_ROT90 turns the logical frame a quarter turn so that its width runs along the
            // physical height; this matches the swapped sizes in initScreen and the coordinate
            // swap in the pointer handlers.
            graphics.drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Handles two hardware key codes by sending side-button codes to handleKeyCode; other keys are
     * ignored.
     */
    protected final void keyPressed(int keyCode) {
        // key -10 acts like the OK button
        if (keyCode == -10) {
            // 82 = 5 * 16 + 2, that is group 5, key 2: the OK (save) button.
            handleKeyCode(82);
        }

        // key -7 toggles letter case when enabled, otherwise acts like the cancel button
        if (keyCode == -7) {
            // With flag 197 the key toggles case within the current page pair: 0 and 1, 2 and 3,
            // or 5 and 6, while page 4 stays as it is. The pairs do not overlap, so at most one of
            // the three ifs changes the state.
            if (SettingsStore.getFlag(197)) {
                // toggle between layout modes
                if (shiftState == 0 || shiftState == 1) {
                    shiftState = shiftState == 1 ? 0 : 1;
                }
                if (shiftState == 2 || shiftState == 3) {
                    shiftState = shiftState == 3 ? 2 : 3;
                }
                if (shiftState == 5 || shiftState == 6) {
                    shiftState = shiftState == 6 ? 5 : 6;
                }
                setLayoutMode(shiftState);
                repaint();
            } else {
                // 81 = 5 * 16 + 1: the close button.
                handleKeyCode(81);
            }
        }
    }

    /**
     * Releases and repeats of hardware keys are ignored; touch release is handled in
     * pointerReleased.
     */
    protected final void keyReleased(int keyCode) {}
    protected final void keyRepeated(int keyCode) {}

    /**
     * Scrolls just far enough to keep the caret line inside the text area, which runs from y 4 to
     * screenHeight - visibleRows * keyHeight - 4. Example with line height 20 and a 100 pixel
     * area: cursorLine 5 at scrollOffset 0 has caretY 104 and a bottom at 124, past 104.
     * scrollOffset becomes 6 * 20 - 100 = 20, and the caret line then ends exactly at the bottom.
     */
    private void clampScroll() {
        int caretY = 4 + cursorLine * TextRenderer.primary.height() - scrollOffset;
        if (caretY + TextRenderer.primary.height() > screenHeight - keyHeight * visibleRows - 4) {
            scrollOffset = (cursorLine + 1) * TextRenderer.primary.height() - (screenHeight - keyHeight * visibleRows - 8);
        }
        // A caret above the area scrolls so that its line becomes the top line.
        if (caretY < 4) {
            scrollOffset = cursorLine * TextRenderer.primary.height();
        }
    }

    /**
     * Removes the character before the cursor and moves the cursor back one, keeping the text
     * before cursor - 1 and the text from cursor on. The three ifs cover the middle, cursor 1 and
     * end-of-text cases; when cursor is 1 and the text has one character none of them applies, and
     * text becomes "". Example: "abc" with cursor 2 gives "a" + "c" = "ac" and cursor 1.
     */
    private void deleteChar() {
        // delete character before cursor
        String before = "";
        String after = "";
        // Nothing before the cursor: no change and no rewrap.
        if (cursor == 0) return;

        if (cursor > 1 && cursor < text.length()) {
            before = text.substring(0, cursor - 1);
            after = text.substring(cursor);
        }
        if (cursor == 1 && cursor < text.length() && text.length() > 1) {
            after = text.substring(1);
        }
        if (cursor != 1 && cursor == text.length()) {
            before = text.substring(0, text.length() - 1);
        }

        text = before + after;
        if (cursor > 0) cursor--;
        // Rewrap first and clamp second, because clampScroll reads the cursorLine that wrapLines
        // derives.
        wrapLines();
        clampScroll();
    }

    /**
     * Splits text at the cursor, puts input between the two parts and moves the cursor past it;
     * "ac" with cursor 1 and input "b" gives "abc" with cursor 2. It records input in lastInput so
     * that clearComposition can take it back out.
     */
    final void insertText(String input) {
        // insert text at cursor position
        String before = "";
        String after = "";

        // Cursor 0 and cursor at the end skip the substring calls; both give the same result as
        // the general split.
        if (cursor == 0) {
            after = text;
        } else if (cursor == text.length()) {
            before = text;
        } else {
            before = text.substring(0, cursor);
            after = text.substring(cursor);
        }
        lastInput = input;
        text = before + input + after;
        cursor += input.length();
        wrapLines();
        clampScroll();
    }

    /**
     * Greedy word wrap of text into lines, with a pixel limit of screenWidth - 84 measured with
     * TextRenderer.primary. One pass over text builds currentWord and currentLine, and a line is
     * flushed when a '\n' arrives, when adding a word at a space would overflow, or when one word
     * is too long and must be broken. Along the way it records lineStarts, and where it meets the
     * cursor index it sets cursorLine and cursorX. It stops adding lines at 200 and finally sets
     * lineCount.
     */
    void wrapLines() {
        // word wrapping into lines, recording where each line starts and where the caret lands
        if (cursor > text.length()) {
            // Clamps the cursor first so that the end-of-text branch below still applies after
            // text shrinks.
            cursor = text.length();
        }

        int lineNum = 0;
        String currentLine = "";
        String currentWord = "";

        for (int pos = 0; pos < text.length(); pos++) {
            char ch = text.charAt(pos);

            // The cursor is met before ch is handled, so its x is the width of what comes before
            // it on this line, less 1.
            if (cursor == pos) {
                cursorLine = lineNum;
                String displayText = (currentLine.length() > 0) ? currentLine + " " + currentWord : currentWord;
                cursorX = TextRenderer.primary.width(displayText) - 1;
            }

            // newline
            if (ch == '\n') {
                // A newline flushes the line with the pending word joined by one space; the '\n'
                // itself is not stored in any line.
                String display = (currentLine.length() > 0) ? currentLine + " " + currentWord : currentWord;
                lines[lineNum] = display;
                currentLine = "";
                currentWord = "";
                lineNum++;
                if (lineNum == 200) break;
                // The next line starts at the index of the '\n', which pointerPressed steps over
                // when placing the cursor.
                lineStarts[lineNum] = pos;
            }

            // space ends a word
            if (ch == ' ') {
                // A leading space on an empty line is kept as the line's content.
                if (currentLine.length() == 0 && currentWord.length() == 0) {
                    currentLine = currentLine + " ";
                } else {
                    // Words are rejoined with a single space. The current space is stored only
                    // when the next word joins, and each further space in a row adds one more
                    // space to the line.
                    String candidate = (currentLine.length() > 0) ? currentLine + " " + currentWord : currentWord;
                    // Overflow test against the frame width less 84 pixels; in a 400 pixel frame a
                    // line may be up to 316 pixels wide.
                    if (TextRenderer.primary.width(candidate) > screenWidth - 36 - 36 - 8 - 4) {
                        // wrap at word boundary
                        lines[lineNum] = currentLine;
                        currentLine = currentWord;
                        // If the cursor falls inside the word being moved down, the caret moves
                        // with it to the new line, at the width of the part of the word before the
                        // cursor.
                        if (cursor < pos && cursor >= pos - currentWord.length()) {
                            cursorLine++;
                            String partial = currentWord.substring(0, cursor - pos + currentWord.length());
                            cursorX = TextRenderer.primary.width(partial);
                        }
                        currentWord = "";
                        lineNum++;
                        if (lineNum == 200) break;
                        // The new line starts at the moved word's first character: pos minus the
                        // word's length.
                        lineStarts[lineNum] = pos - currentLine.length();
                    } else {
                        currentLine = candidate;
                        currentWord = "";
                    }
                }
            }

            // ordinary character
            if (ch != '\n' && ch != ' ') {
                String extended = currentWord + ch;
                // A word that alone exceeds the width is broken before ch.
                if (TextRenderer.primary.width(extended) > screenWidth - 36 - 36 - 8 - 4) {
                    // the word no longer fits on one line
                    if (currentLine.length() == 0) {
                        // break the word itself
                        lines[lineNum] = currentWord;
                        // The current char starts the next piece of the word on the new line.
                        currentWord = ch + "";
                        currentLine = "";
                        lineNum++;
                        if (lineNum == 200) break;
                        lineStarts[lineNum] = pos;
                    } else {
                        // flush the line and the word as separate lines
                        lines[lineNum] = currentLine;
                        // Two lines are emitted here: the pending line and the oversized word.
                        lineNum++;
                        lines[lineNum] = currentWord;
                        lineNum++;
                        currentWord = ch + "";
                        currentLine = "";
                        if (lineNum == 200) break;
                        lineStarts[lineNum] = pos;
                        // The word's line starts its own length before pos, and the next line
                        // starts at pos, where ch begins.
                        lineStarts[lineNum - 1] = pos - lines[lineNum - 1].length();
                    }
                } else {
                    currentWord = extended;
                }
            }
        }

        // leftover word
        if (currentWord.length() > 0 && lineNum < 200) {
            // End of text: the last word is joined to the line, or moved to a new line if joining
            // would overflow, with the same caret adjustment as at a space.
            String candidate = (currentLine.length() > 0) ? currentLine + " " + currentWord : currentWord;
            if (TextRenderer.primary.width(candidate) > screenWidth - 36 - 36 - 8 - 4) {
                lines[lineNum] = currentLine;
                currentLine = currentWord;
                if (cursor < text.length() && cursor >= text.length() - currentWord.length()) {
                    cursorLine++;
                    String partial = currentWord.substring(0, cursor - text.length() + currentWord.length());
                    cursorX = TextRenderer.primary.width(partial);
                }
                lineNum++;
                lineStarts[lineNum] = text.length() - currentLine.length();
            } else {
                currentLine = candidate;
            }
        }

        // leftover line
        if (currentLine.length() > 0 && lineNum < 200) {
            lines[lineNum] = currentLine;
            lineNum++;
        }
        if (lineNum < 200) {
            // Marks the slot after the last line as empty.
            lines[lineNum] = "";
        }

        // cursor at end
        if (cursor == text.length()) {
            // Cursor at the end: the caret goes to the start of a new line after a trailing '\n'
            // or in empty text, and to the end of the last line otherwise. Empty text gives
            // cursorLine 0 and cursorX -1.
            char lastCh = '\n';
            if (text.length() > 0) {
                lastCh = text.charAt(text.length() - 1);
            }
            cursorLine = lineNum - (lastCh == '\n' ? 0 : 1);
            cursorX = ((lastCh == '\n') ? 0 : TextRenderer.primary.width(lines[lineNum - 1])) - 1;
            // A trailing space is not stored in lines, so its width is added to put the caret
            // after it.
            if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                cursorX += TextRenderer.primary.width(" ");
            }
        }

        lineCount = lineNum;
    }

    /**
     * Central dispatcher for touches, slides and hardware keys. code packs group * 16 + key:
     * groups 1 to 3 are the character rows, 4 the bottom row and 5 the side buttons. Code 0, which
     * hitTestKey returns for touches on no key, and keys above 10 are ignored. After acting, it
     * records the group and key for the highlight, the preview and the next multi-tap comparison.
     */
    final void handleKeyCode(int code) {
        // handle a packed key code (group * 16 + key)
        if (code <= 0) return;
        // Code 83, for example, gives group 5, key 3: backspace.
        int group = code / 16;
        int key = code % 16;

        if (key > 10) return;

        // character keys
        if (group < 4) {
            // Eleven-column mode has one slot per key, so every tap inserts slot 0 and no
            // composition stays open.
            if (layoutMode == 0) {
                keyHeld = false;
                pressCount = 0;
            } else {
                // Five-column multi-tap: a tap on the same key while keyHeld is true replaces the
                // last insertion with the next slot. Any other tap starts a new composition at
                // slot 0 and starts a KeyRepeatTimer with this canvas.
                if (lastGroup != -1 && lastKey != -1) {
                    // accumulate presses
                    if (lastGroup == group && lastKey == key && keyHeld) {
                        lastPressTime = System.currentTimeMillis();
                        // The delete comes before the increment, so a second tap on the "енё" key
                        // leaves "н" rather than "ен".
                        clearComposition();
                        pressCount++;
                    } else {
                        pressCount = 0;
                        keyHeld = true;
                        lastPressTime = System.currentTimeMillis();
                        new KeyRepeatTimer(this).start();
                    }
                } else {
                    pressCount = 0;
                    keyHeld = true;
                    lastPressTime = System.currentTimeMillis();
                    new KeyRepeatTimer(this).start();
                }
            }

            // rows based on current layout
            if (group == 1) {
                // Group 1 inserts from smileyLabels, group 2 from wordLabels and group 3 from
                // emoticonTexts.
                triggerHaptic();
                // Wraps the cycle. With smileyCounts[2] == 3, taps on key 2 give indexes 0, 1, 2,
                // 0, and so on.
                if (pressCount >= smileyCounts[key]) pressCount = 0;
                insertText(smileyLabels[key][pressCount]);
            }
            if (group == 2) {
                triggerHaptic();
                if (pressCount >= wordCounts[key]) pressCount = 0;
                insertText(wordLabels[key][pressCount]);
            }
            if (group == 3) {
                triggerHaptic();
                if (pressCount >= emoticonCounts[key]) pressCount = 0;
                insertText(emoticonTexts[key][pressCount]);
            }
        }

        // bottom row
        if (group == 4) {
            // Bottom-row and side-button taps close any open composition.
            keyHeld = false;
            triggerHaptic();
            // Key 0 toggles between 0 and 1; key 1 toggles between 2 and 3 and sends any other
            // state to 2; key 2 always selects 4.
            if (key == 0) shiftState = shiftState == 0 ? 1 : 0;
            if (key == 1) shiftState = shiftState == 2 ? 3 : 2;
            if (key == 2) shiftState = 4;
            if (key == 3) {
                // smiley key
                if (SettingsStore.getFlag(216) || layoutMode > 0) {
                    // With flag 216 set, or in five-column mode, the smiley key calls
                    // AppLauncher.launch and starts an ExitWorker instead of switching pages.
                    AppLauncher.launch(this);
                    new ExitWorker(this).start();
                } else {
                    // Otherwise it toggles between smiley pages 5 and 6, entering 5 from any other
                    // page.
                    shiftState = shiftState == 5 ? 6 : 5;
                }
            }
            // The tables are rebuilt on every bottom-row tap, including space and punctuation
            // keys, which rewrite the current page unchanged.
            setLayoutMode(shiftState);
            // Space bar keys 4 to 8 insert one space; keys 9 and 10 insert slot 0 of punctTexts, a
            // comma and a newline on page 0.
            if (key > 3 && key < 9) {
                insertText(" ");
            }
            if (key == 9) {
                insertText(punctTexts[0][0]);
            }
            if (key == 10) {
                insertText(punctTexts[1][0]);
            }
        }

        // function buttons
        if (group == 5) {
            keyHeld = false;
            triggerHaptic();

            // save & clear button
            if (key == 2) {
                // Passes text to TextRenderer.saveText before clearing it, then resets the editor
                // and page state and closes the keyboard.
                TextRenderer.saveText(text);
                TextRenderer.setKeyboardUp(false);
                text = "";
                lineCount = 0;
                lines[0] = "";
                lines[1] = "";
                cursor = 0;
                cursorLine = 0;
                cursorX = 0;
                touchActive = 0;
                dragging = 0;
                shiftState = 0;
                setLayoutMode(shiftState);
                System.gc();
                TextRenderer.closeKeyboard();
            }

            // close button
            if (key == 1) {
                // Close keeps text, cursor and page; only save clears them.
                System.gc();
                TextRenderer.setKeyboardUp(false);
                TextRenderer.closeKeyboard();
            }

            // backspace
            if (key == 3) {
                deleteChar();
                // Kept until pointerReleased resets it; with flag 201 an ActionWorker is also
                // started with this canvas.
                pendingAction = code;
                if (SettingsStore.getFlag(201)) {
                    new ActionWorker(this).start();
                }
            }
        }

        // preview config
        switch (group) {
            // The preview shows the code of the slot just inserted, which is why pressCount has
            // already been wrapped above.
            case 1:
                previewText = smileyCodes[key][pressCount];
                break;
            case 2:
                previewText = wordCodes[key][pressCount];
                break;
            case 3:
                previewText = emoticonLabels[key][pressCount];
                break;
            default:
                previewText = "";
                break;
        }
        activeGroup = group;
        // Kept for the next press's multi-tap comparison; unlike activeGroup and activeKey,
        // release does not reset these.
        lastGroup = group;
        activeKey = key;
        lastKey = key;
        // Image previews appear only on the smiley pages and only for groups 1 and 2, whose codes
        // are image indexes.
        if ((group == 2 || group == 1) && (shiftState == 5 || shiftState == 6)) {
            previewType = 1;
        } else {
            previewType = 0;
        }
    }

    /**
     * Starts a HapticPulser with this canvas when flag 188 was set in initScreen; exceptions from
     * creating or starting it are discarded.
     */
    private void triggerHaptic() {
        try {
            if (hapticEnabled) {
                new HapticPulser(this).start();
            }
        } catch (Exception e) {}
    }

    /**
     * Rewrites the shared tables for page mode (a shiftState value) and repaints. Pages 0 to 4
     * each have a five-column multi-tap form and an eleven-column form, chosen by layoutMode;
     * pages 5 and 6 set single-slot tables with image codes whatever layoutMode is. Only the
     * entries a page uses are written, and the counts decide which slots are live; any other mode
     * value only repaints.
     */
    private void setLayoutMode(int mode) {
        // configure layout based on shift state
        switch (mode) {
            case 0:
                applyLayout();
                break;
            case 1:
                // upper-case Cyrillic
                if (layoutMode > 0) {
                    // Upper-case copy of the five-column form in applyLayout, with the same
                    // counts.
                    for (int i = 0; i < 11; i++) {
                        smileyCounts[i] = 2;
                        wordCounts[i] = 2;
                        emoticonCounts[i] = 2;
                        punctCounts[i] = 1;
                    }
                    smileyCounts[2] = 3;
                    smileyCounts[3] = 3;
                    smileyCounts[4] = 3;
                    wordCounts[4] = 3;
                    emoticonCounts[2] = 3;

                    smileyCodes[0][0] = "Й";smileyLabels[0][0] = "Й";
                    smileyCodes[0][1] = "Ц";smileyLabels[0][1] = "Ц";
                    smileyCodes[1][0] = "У";smileyLabels[1][0] = "У";
                    smileyCodes[1][1] = "К";smileyLabels[1][1] = "К";
                    smileyCodes[2][0] = "Е";smileyLabels[2][0] = "Е";
                    smileyCodes[2][1] = "Н";smileyLabels[2][1] = "Н";
                    smileyCodes[2][2] = "Ё";smileyLabels[2][2] = "Ё";
                    smileyCodes[3][0] = "Г";smileyLabels[3][0] = "Г";
                    smileyCodes[3][1] = "Ш";smileyLabels[3][1] = "Ш";
                    smileyCodes[3][2] = "Щ";smileyLabels[3][2] = "Щ";
                    smileyCodes[4][0] = "З";smileyLabels[4][0] = "З";
                    smileyCodes[4][1] = "Х";smileyLabels[4][1] = "Х";
                    smileyCodes[4][2] = "Ъ";smileyLabels[4][2] = "Ъ";

                    wordCodes[0][0] = "Ф";wordLabels[0][0] = "Ф";
                    wordCodes[0][1] = "Ы";wordLabels[0][1] = "Ы";
                    wordCodes[1][0] = "В";wordLabels[1][0] = "В";
                    wordCodes[1][1] = "А";wordLabels[1][1] = "А";
                    wordCodes[2][0] = "П";wordLabels[2][0] = "П";
                    wordCodes[2][1] = "Р";wordLabels[2][1] = "Р";
                    wordCodes[3][0] = "О";wordLabels[3][0] = "О";
                    wordCodes[3][1] = "Л";wordLabels[3][1] = "Л";
                    wordCodes[4][0] = "Д";wordLabels[4][0] = "Д";
                    wordCodes[4][1] = "Ж";wordLabels[4][1] = "Ж";
                    wordCodes[4][2] = "Э";wordLabels[4][2] = "Э";

                    emoticonLabels[0][0] = "Я";emoticonTexts[0][0] = "Я";
                    emoticonLabels[0][1] = "Ч";emoticonTexts[0][1] = "Ч";
                    emoticonLabels[1][0] = "С";emoticonTexts[1][0] = "С";
                    emoticonLabels[1][1] = "М";emoticonTexts[1][1] = "М";
                    emoticonLabels[2][0] = "И";emoticonTexts[2][0] = "И";
                    emoticonLabels[2][1] = "Т";emoticonTexts[2][1] = "Т";
                    emoticonLabels[2][2] = "Ь";emoticonTexts[2][2] = "Ь";
                    emoticonLabels[3][0] = "Б";emoticonTexts[3][0] = "Б";
                    emoticonLabels[3][1] = "Ю";emoticonTexts[3][1] = "Ю";
                    emoticonLabels[4][0] = ".";emoticonTexts[4][0] = ".";
                    emoticonLabels[4][1] = "-";emoticonTexts[4][1] = "-";

                    punctLabels[0][0] = ",";punctTexts[0][0] = ",";
                    punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
                } else {
                    // Upper-case eleven-column form, including the alternateLayout swaps.
                    for (int i = 0; i < 11; i++) {
                        smileyCounts[i] = 1;
                        wordCounts[i] = 1;
                        emoticonCounts[i] = 1;
                        punctCounts[i] = 1;
                    }
                    smileyCodes[0][0] = "Й";smileyLabels[0][0] = "Й";
                    smileyCodes[1][0] = "Ц";smileyLabels[1][0] = "Ц";
                    smileyCodes[2][0] = "У";smileyLabels[2][0] = "У";
                    smileyCodes[3][0] = "К";smileyLabels[3][0] = "К";
                    smileyCodes[4][0] = "Е";smileyLabels[4][0] = "Е";
                    smileyCodes[5][0] = "Н";smileyLabels[5][0] = "Н";
                    smileyCodes[6][0] = "Г";smileyLabels[6][0] = "Г";
                    smileyCodes[7][0] = "Ш";smileyLabels[7][0] = "Ш";
                    smileyCodes[8][0] = "Щ";smileyLabels[8][0] = "Щ";
                    smileyCodes[9][0] = "З";smileyLabels[9][0] = "З";
                    smileyCodes[10][0] = "Х";smileyLabels[10][0] = "Х";

                    wordCodes[0][0] = "Ф";wordLabels[0][0] = "Ф";
                    if (!alternateLayout) {
                        wordCodes[1][0] = "Ы";wordLabels[1][0] = "Ы";
                    } else {
                        wordCodes[1][0] = "I";wordLabels[1][0] = "I";
                    }
                    wordCodes[2][0] = "В";wordLabels[2][0] = "В";
                    wordCodes[3][0] = "А";wordLabels[3][0] = "А";
                    wordCodes[4][0] = "П";wordLabels[4][0] = "П";
                    wordCodes[5][0] = "Р";wordLabels[5][0] = "Р";
                    wordCodes[6][0] = "О";wordLabels[6][0] = "О";
                    wordCodes[7][0] = "Л";wordLabels[7][0] = "Л";
                    wordCodes[8][0] = "Д";wordLabels[8][0] = "Д";
                    wordCodes[9][0] = "Ж";wordLabels[9][0] = "Ж";
                    wordCodes[10][0] = "Э";wordLabels[10][0] = "Э";

                    emoticonLabels[0][0] = "Я";emoticonTexts[0][0] = "Я";
                    emoticonLabels[1][0] = "Ч";emoticonTexts[1][0] = "Ч";
                    emoticonLabels[2][0] = "С";emoticonTexts[2][0] = "С";
                    emoticonLabels[3][0] = "М";emoticonTexts[3][0] = "М";
                    emoticonLabels[4][0] = "И";emoticonTexts[4][0] = "И";
                    emoticonLabels[5][0] = "Т";emoticonTexts[5][0] = "Т";
                    emoticonLabels[6][0] = "Ь";emoticonTexts[6][0] = "Ь";
                    emoticonLabels[7][0] = "Б";emoticonTexts[7][0] = "Б";
                    emoticonLabels[8][0] = "Ю";emoticonTexts[8][0] = "Ю";
                    emoticonLabels[9][0] = ".";emoticonTexts[9][0] = ".";
                    if (!alternateLayout) {
                        emoticonLabels[10][0] = "Ъ";emoticonTexts[10][0] = "Ъ";
                    } else {
                        emoticonLabels[10][0] = "Ї";emoticonTexts[10][0] = "Ї";
                    }

                    punctLabels[0][0] = ",";punctTexts[0][0] = ",";
                    punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
                }
                break;
            case 2:
                // abc mode
                if (layoutMode > 0) {
                    // Latin five-column form: 26 letters over 15 keys, so some keys get one slot,
                    // such as group 2 column 4 with only "l".
                    for (int i = 0; i < 11; i++) {
                        smileyCounts[i] = 2;
                        wordCounts[i] = 2;
                        emoticonCounts[i] = 2;
                        punctCounts[i] = 1;
                    }
                    wordCounts[4] = 1;
                    emoticonCounts[1] = 1;
                    emoticonCounts[2] = 1;
                    emoticonCounts[4] = 1;

                    smileyCodes[0][0] = "q";smileyLabels[0][0] = "q";
                    smileyCodes[0][1] = "w";smileyLabels[0][1] = "w";
                    smileyCodes[1][0] = "e";smileyLabels[1][0] = "e";
                    smileyCodes[1][1] = "r";smileyLabels[1][1] = "r";
                    smileyCodes[2][0] = "t";smileyLabels[2][0] = "t";
                    smileyCodes[2][1] = "y";smileyLabels[2][1] = "y";
                    smileyCodes[3][0] = "u";smileyLabels[3][0] = "u";
                    smileyCodes[3][1] = "i";smileyLabels[3][1] = "i";
                    smileyCodes[4][0] = "o";smileyLabels[4][0] = "o";
                    smileyCodes[4][1] = "p";smileyLabels[4][1] = "p";

                    wordCodes[0][0] = "a";wordLabels[0][0] = "a";
                    wordCodes[0][1] = "s";wordLabels[0][1] = "s";
                    wordCodes[1][0] = "d";wordLabels[1][0] = "d";
                    wordCodes[1][1] = "f";wordLabels[1][1] = "f";
                    wordCodes[2][0] = "g";wordLabels[2][0] = "g";
                    wordCodes[2][1] = "h";wordLabels[2][1] = "h";
                    wordCodes[3][0] = "j";wordLabels[3][0] = "j";
                    wordCodes[3][1] = "k";wordLabels[3][1] = "k";
                    wordCodes[4][0] = "l";wordLabels[4][0] = "l";

                    emoticonLabels[0][0] = "z";emoticonTexts[0][0] = "z";
                    emoticonLabels[0][1] = "x";emoticonTexts[0][1] = "x";
                    emoticonLabels[1][0] = "c";emoticonTexts[1][0] = "c";
                    emoticonLabels[2][0] = "v";emoticonTexts[2][0] = "v";
                    emoticonLabels[3][0] = "b";emoticonTexts[3][0] = "b";
                    emoticonLabels[3][1] = "n";emoticonTexts[3][1] = "n";
                    emoticonLabels[4][0] = "m";emoticonTexts[4][0] = "m";

                    // On this page key 9 inserts an apostrophe.
                    punctLabels[0][0] = "'";punctTexts[0][0] = "'";
                    punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
                } else {
                    // Latin eleven-column form: letters, plus a few symbols in the leftover
                    // columns.
                    for (int i = 0; i < 11; i++) {
                        smileyCounts[i] = 1;
                        wordCounts[i] = 1;
                        emoticonCounts[i] = 1;
                        punctCounts[i] = 1;
                    }
                    smileyCodes[0][0] = "q";smileyLabels[0][0] = "q";
                    smileyCodes[1][0] = "w";smileyLabels[1][0] = "w";
                    smileyCodes[2][0] = "e";smileyLabels[2][0] = "e";
                    smileyCodes[3][0] = "r";smileyLabels[3][0] = "r";
                    smileyCodes[4][0] = "t";smileyLabels[4][0] = "t";
                    smileyCodes[5][0] = "y";smileyLabels[5][0] = "y";
                    smileyCodes[6][0] = "u";smileyLabels[6][0] = "u";
                    smileyCodes[7][0] = "i";smileyLabels[7][0] = "i";
                    smileyCodes[8][0] = "o";smileyLabels[8][0] = "o";
                    smileyCodes[9][0] = "p";smileyLabels[9][0] = "p";
                    smileyCodes[10][0] = "~";smileyLabels[10][0] = "~";

                    wordCodes[0][0] = "a";wordLabels[0][0] = "a";
                    wordCodes[1][0] = "s";wordLabels[1][0] = "s";
                    wordCodes[2][0] = "d";wordLabels[2][0] = "d";
                    wordCodes[3][0] = "f";wordLabels[3][0] = "f";
                    wordCodes[4][0] = "g";wordLabels[4][0] = "g";
                    wordCodes[5][0] = "h";wordLabels[5][0] = "h";
                    wordCodes[6][0] = "j";wordLabels[6][0] = "j";
                    wordCodes[7][0] = "k";wordLabels[7][0] = "k";
                    wordCodes[8][0] = "l";wordLabels[8][0] = "l";
                    wordCodes[9][0] = "'";wordLabels[9][0] = "'";
                    wordCodes[10][0] = "{";wordLabels[10][0] = "{";

                    emoticonLabels[0][0] = "?";emoticonTexts[0][0] = "?";
                    emoticonLabels[1][0] = "z";emoticonTexts[1][0] = "z";
                    emoticonLabels[2][0] = "x";emoticonTexts[2][0] = "x";
                    emoticonLabels[3][0] = "c";emoticonTexts[3][0] = "c";
                    emoticonLabels[4][0] = "v";emoticonTexts[4][0] = "v";
                    emoticonLabels[5][0] = "b";emoticonTexts[5][0] = "b";
                    emoticonLabels[6][0] = "n";emoticonTexts[6][0] = "n";
                    emoticonLabels[7][0] = "m";emoticonTexts[7][0] = "m";
                    emoticonLabels[8][0] = "\"";emoticonTexts[8][0] = "\"";
                    emoticonLabels[9][0] = ".";emoticonTexts[9][0] = ".";
                    emoticonLabels[10][0] = "}";emoticonTexts[10][0] = "}";

                    punctLabels[0][0] = ",";punctTexts[0][0] = ",";
                    punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
                }
                break;
            case 3:
                // ABC mode
                if (layoutMode > 0) {
                    // Same shapes and counts as page 2, with capital letters.
                    for (int i = 0; i < 11; i++) {
                        smileyCounts[i] = 2;
                        wordCounts[i] = 2;
                        emoticonCounts[i] = 2;
                        punctCounts[i] = 1;
                    }
                    wordCounts[4] = 1;
                    emoticonCounts[1] = 1;
                    emoticonCounts[2] = 1;
                    emoticonCounts[4] = 1;

                    smileyCodes[0][0] = "Q";smileyLabels[0][0] = "Q";
                    smileyCodes[0][1] = "W";smileyLabels[0][1] = "W";
                    smileyCodes[1][0] = "E";smileyLabels[1][0] = "E";
                    smileyCodes[1][1] = "R";smileyLabels[1][1] = "R";
                    smileyCodes[2][0] = "T";smileyLabels[2][0] = "T";
                    smileyCodes[2][1] = "Y";smileyLabels[2][1] = "Y";
                    smileyCodes[3][0] = "U";smileyLabels[3][0] = "U";
                    smileyCodes[3][1] = "I";smileyLabels[3][1] = "I";
                    smileyCodes[4][0] = "O";smileyLabels[4][0] = "O";
                    smileyCodes[4][1] = "P";smileyLabels[4][1] = "P";

                    wordCodes[0][0] = "A";wordLabels[0][0] = "A";
                    wordCodes[0][1] = "S";wordLabels[0][1] = "S";
                    wordCodes[1][0] = "D";wordLabels[1][0] = "D";
                    wordCodes[1][1] = "F";wordLabels[1][1] = "F";
                    wordCodes[2][0] = "G";wordLabels[2][0] = "G";
                    wordCodes[2][1] = "H";wordLabels[2][1] = "H";
                    wordCodes[3][0] = "J";wordLabels[3][0] = "J";
                    wordCodes[3][1] = "K";wordLabels[3][1] = "K";
                    wordCodes[4][0] = "L";wordLabels[4][0] = "L";

                    emoticonLabels[0][0] = "Z";emoticonTexts[0][0] = "Z";
                    emoticonLabels[0][1] = "X";emoticonTexts[0][1] = "X";
                    emoticonLabels[1][0] = "C";emoticonTexts[1][0] = "C";
                    emoticonLabels[2][0] = "V";emoticonTexts[2][0] = "V";
                    emoticonLabels[3][0] = "B";emoticonTexts[3][0] = "B";
                    emoticonLabels[3][1] = "N";emoticonTexts[3][1] = "N";
                    emoticonLabels[4][0] = "M";emoticonTexts[4][0] = "M";

                    punctLabels[0][0] = "'";punctTexts[0][0] = "'";
                    punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
                } else {
                    for (int i = 0; i < 11; i++) {
                        smileyCounts[i] = 1;
                        wordCounts[i] = 1;
                        emoticonCounts[i] = 1;
                        punctCounts[i] = 1;
                    }
                    smileyCodes[0][0] = "Q";smileyLabels[0][0] = "Q";
                    smileyCodes[1][0] = "W";smileyLabels[1][0] = "W";
                    smileyCodes[2][0] = "E";smileyLabels[2][0] = "E";
                    smileyCodes[3][0] = "R";smileyLabels[3][0] = "R";
                    smileyCodes[4][0] = "T";smileyLabels[4][0] = "T";
                    smileyCodes[5][0] = "Y";smileyLabels[5][0] = "Y";
                    smileyCodes[6][0] = "U";smileyLabels[6][0] = "U";
                    smileyCodes[7][0] = "I";smileyLabels[7][0] = "I";
                    smileyCodes[8][0] = "O";smileyLabels[8][0] = "O";
                    smileyCodes[9][0] = "P";smileyLabels[9][0] = "P";
                    smileyCodes[10][0] = "~";smileyLabels[10][0] = "~";

                    wordCodes[0][0] = "A";wordLabels[0][0] = "A";
                    wordCodes[1][0] = "S";wordLabels[1][0] = "S";
                    wordCodes[2][0] = "D";wordLabels[2][0] = "D";
                    wordCodes[3][0] = "F";wordLabels[3][0] = "F";
                    wordCodes[4][0] = "G";wordLabels[4][0] = "G";
                    wordCodes[5][0] = "H";wordLabels[5][0] = "H";
                    wordCodes[6][0] = "J";wordLabels[6][0] = "J";
                    wordCodes[7][0] = "K";wordLabels[7][0] = "K";
                    wordCodes[8][0] = "L";wordLabels[8][0] = "L";
                    wordCodes[9][0] = "'";wordLabels[9][0] = "'";
                    wordCodes[10][0] = "{";wordLabels[10][0] = "{";

                    emoticonLabels[0][0] = "?";emoticonTexts[0][0] = "?";
                    emoticonLabels[1][0] = "Z";emoticonTexts[1][0] = "Z";
                    emoticonLabels[2][0] = "X";emoticonTexts[2][0] = "X";
                    emoticonLabels[3][0] = "C";emoticonTexts[3][0] = "C";
                    emoticonLabels[4][0] = "V";emoticonTexts[4][0] = "V";
                    emoticonLabels[5][0] = "B";emoticonTexts[5][0] = "B";
                    emoticonLabels[6][0] = "N";emoticonTexts[6][0] = "N";
                    emoticonLabels[7][0] = "M";emoticonTexts[7][0] = "M";
                    emoticonLabels[8][0] = "\"";emoticonTexts[8][0] = "\"";
                    emoticonLabels[9][0] = ".";emoticonTexts[9][0] = ".";
                    emoticonLabels[10][0] = "}";emoticonTexts[10][0] = "}";

                    punctLabels[0][0] = ",";punctTexts[0][0] = ",";
                    punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
                }
                break;
            case 4:
                // sym mode
                if (layoutMode > 0) {
                    // Symbols, five-column form: digits in group 1 and up to three symbols per key
                    // in groups 2 and 3.
                    for (int i = 0; i < 11; i++) {
                        smileyCounts[i] = 2;
                        wordCounts[i] = 2;
                        emoticonCounts[i] = 2;
                        punctCounts[i] = 1;
                    }
                    wordCounts[0] = 3;
                    wordCounts[1] = 3;
                    wordCounts[2] = 3;
                    emoticonCounts[0] = 3;
                    emoticonCounts[1] = 3;
                    emoticonCounts[2] = 3;
                    emoticonCounts[3] = 3;

                    smileyCodes[0][0] = "1";smileyLabels[0][0] = "1";
                    smileyCodes[0][1] = "2";smileyLabels[0][1] = "2";
                    smileyCodes[1][0] = "3";smileyLabels[1][0] = "3";
                    smileyCodes[1][1] = "4";smileyLabels[1][1] = "4";
                    smileyCodes[2][0] = "5";smileyLabels[2][0] = "5";
                    smileyCodes[2][1] = "6";smileyLabels[2][1] = "6";
                    smileyCodes[3][0] = "7";smileyLabels[3][0] = "7";
                    smileyCodes[3][1] = "8";smileyLabels[3][1] = "8";
                    smileyCodes[4][0] = "9";smileyLabels[4][0] = "9";
                    smileyCodes[4][1] = "0";smileyLabels[4][1] = "0";

                    wordCodes[0][0] = "!";wordLabels[0][0] = "!";
                    wordCodes[0][1] = "@";wordLabels[0][1] = "@";
                    wordCodes[0][2] = "<";wordLabels[0][2] = "<";
                    wordCodes[1][0] = "$";wordLabels[1][0] = "$";
                    wordCodes[1][1] = "#";wordLabels[1][1] = "#";
                    wordCodes[1][2] = ">";wordLabels[1][2] = ">";
                    wordCodes[2][0] = "%";wordLabels[2][0] = "%";
                    wordCodes[2][1] = "^";wordLabels[2][1] = "^";
                    wordCodes[2][2] = "|";wordLabels[2][2] = "|";
                    wordCodes[3][0] = "&";wordLabels[3][0] = "&";
                    wordCodes[3][1] = "_";wordLabels[3][1] = "_";
                    wordCodes[4][0] = "*";wordLabels[4][0] = "*";
                    wordCodes[4][1] = "l";wordLabels[4][1] = "l";

                    emoticonLabels[0][0] = "?";emoticonTexts[0][0] = "?";
                    emoticonLabels[0][1] = ":";emoticonTexts[0][1] = ":";
                    emoticonLabels[0][2] = ";";emoticonTexts[0][2] = ";";
                    emoticonLabels[1][0] = "?";emoticonTexts[1][0] = "?";
                    emoticonLabels[1][1] = "/";emoticonTexts[1][1] = "/";
                    emoticonLabels[1][2] = "\\";emoticonTexts[1][2] = "\\";
                    emoticonLabels[2][0] = "(";emoticonTexts[2][0] = "(";
                    emoticonLabels[2][1] = "[";emoticonTexts[2][1] = "[";
                    emoticonLabels[2][2] = "{";emoticonTexts[2][2] = "{";
                    emoticonLabels[3][0] = ")";emoticonTexts[3][0] = ")";
                    emoticonLabels[3][1] = "]";emoticonTexts[3][1] = "]";
                    emoticonLabels[3][2] = "}";emoticonTexts[3][2] = "}";
                    emoticonLabels[4][0] = "-";emoticonTexts[4][0] = "-";
                    emoticonLabels[4][1] = "+";emoticonTexts[4][1] = "+";

                    // Here bottom keys 9 and 10 insert "." and "," instead of a newline.
                    punctLabels[0][0] = ".";punctTexts[0][0] = ".";
                    punctLabels[1][0] = ",";punctTexts[1][0] = ",";
                } else {
                    for (int i = 0; i < 11; i++) {
                        smileyCounts[i] = 1;
                        wordCounts[i] = 1;
                        emoticonCounts[i] = 1;
                        punctCounts[i] = 1;
                    }
                    smileyCodes[0][0] = "1";smileyLabels[0][0] = "1";
                    smileyCodes[1][0] = "2";smileyLabels[1][0] = "2";
                    smileyCodes[2][0] = "3";smileyLabels[2][0] = "3";
                    smileyCodes[3][0] = "4";smileyLabels[3][0] = "4";
                    smileyCodes[4][0] = "5";smileyLabels[4][0] = "5";
                    smileyCodes[5][0] = "6";smileyLabels[5][0] = "6";
                    smileyCodes[6][0] = "7";smileyLabels[6][0] = "7";
                    smileyCodes[7][0] = "8";smileyLabels[7][0] = "8";
                    smileyCodes[8][0] = "9";smileyLabels[8][0] = "9";
                    smileyCodes[9][0] = "0";smileyLabels[9][0] = "0";
                    smileyCodes[10][0] = "-";smileyLabels[10][0] = "-";

                    wordCodes[0][0] = "!";wordLabels[0][0] = "!";
                    wordCodes[1][0] = "@";wordLabels[1][0] = "@";
                    wordCodes[2][0] = "#";wordLabels[2][0] = "#";
                    wordCodes[3][0] = "$";wordLabels[3][0] = "$";
                    wordCodes[4][0] = "%";wordLabels[4][0] = "%";
                    wordCodes[5][0] = "^";wordLabels[5][0] = "^";
                    wordCodes[6][0] = "&";wordLabels[6][0] = "&";
                    wordCodes[7][0] = "*";wordLabels[7][0] = "*";
                    wordCodes[8][0] = "(";wordLabels[8][0] = "(";
                    wordCodes[9][0] = ")";wordLabels[9][0] = ")";
                    wordCodes[10][0] = "_";wordLabels[10][0] = "_";

                    emoticonLabels[0][0] = "?";emoticonTexts[0][0] = "?";
                    emoticonLabels[1][0] = "\\";emoticonTexts[1][0] = "\\";
                    emoticonLabels[2][0] = "|";emoticonTexts[2][0] = "|";
                    emoticonLabels[3][0] = "/";emoticonTexts[3][0] = "/";
                    emoticonLabels[4][0] = "<";emoticonTexts[4][0] = "<";
                    emoticonLabels[5][0] = ">";emoticonTexts[5][0] = ">";
                    emoticonLabels[6][0] = "[";emoticonTexts[6][0] = "[";
                    emoticonLabels[7][0] = "]";emoticonTexts[7][0] = "]";
                    emoticonLabels[8][0] = ";";emoticonTexts[8][0] = ";";
                    emoticonLabels[9][0] = ":";emoticonTexts[9][0] = ":";
                    emoticonLabels[10][0] = "+";emoticonTexts[10][0] = "+";

                    // Eleven-column symbols page: key 9 inserts a double quote and key 10 inserts
                    // "=".
                    punctLabels[0][0] = "\"";punctTexts[0][0] = "\"";
                    punctLabels[1][0] = "=";punctTexts[1][0] = "=";
                }
                break;
            // Page 5 always uses eleven single-slot columns: numeric codes index smileyImages,
            // labels are the inserted text, and texts are the fallback labels.
            case 5:
                // emoticons
                for (int i = 0; i < 11; i++) {
                    smileyCounts[i] = 1;
                    wordCounts[i] = 1;
                    emoticonCounts[i] = 1;
                    punctCounts[i] = 1;
                }
                smileyCodes[0][0] = "0";smileyLabels[0][0] = ":-)";smileyTexts[0][0] = ":)";
                smileyCodes[1][0] = "1";smileyLabels[1][0] = ":-(";smileyTexts[1][0] = ":(";
                smileyCodes[2][0] = "2";smileyLabels[2][0] = ";-)";smileyTexts[2][0] = ";)";
                smileyCodes[3][0] = "3";smileyLabels[3][0] = ":-P";smileyTexts[3][0] = ":P";
                smileyCodes[4][0] = "4";smileyLabels[4][0] = "8-)";smileyTexts[4][0] = "8)";
                smileyCodes[5][0] = "5";smileyLabels[5][0] = ":-D";smileyTexts[5][0] = ":D";
                smileyCodes[6][0] = "6";smileyLabels[6][0] = ":-[";smileyTexts[6][0] = ":[";
                smileyCodes[7][0] = "7";smileyLabels[7][0] = "O:-)";smileyTexts[7][0] = "O:)";
                smileyCodes[8][0] = "8";smileyLabels[8][0] = "=-0";smileyTexts[8][0] = "=-0";
                smileyCodes[9][0] = "9";smileyLabels[9][0] = ":-*";smileyTexts[9][0] = ":*";
                smileyCodes[10][0] = "10";smileyLabels[10][0] = ":'(";smileyTexts[10][0] = ":'(";

                wordCodes[0][0] = "11";wordLabels[0][0] = ":-X";wordTexts[0][0] = ":X";
                wordCodes[1][0] = "12";wordLabels[1][0] = ">:0";wordTexts[1][0] = ">:0";
                wordCodes[2][0] = "13";wordLabels[2][0] = ":-|";wordTexts[2][0] = ":|";
                wordCodes[3][0] = "14";wordLabels[3][0] = ":-\\";wordTexts[3][0] = ":\\";
                wordCodes[4][0] = "15";wordLabels[4][0] = "*JOKINGLY*";wordTexts[4][0] = "jok";
                wordCodes[5][0] = "16";wordLabels[5][0] = "]:->";wordTexts[5][0] = "]:>";
                wordCodes[6][0] = "17";wordLabels[6][0] = "[:-}";wordTexts[6][0] = "[:}";
                wordCodes[7][0] = "18";wordLabels[7][0] = "@}->--";wordTexts[7][0] = "ros";
                wordCodes[8][0] = "19";wordLabels[8][0] = ":-!";wordTexts[8][0] = ":!";
                wordCodes[9][0] = "20";wordLabels[9][0] = "*TIRED*";wordTexts[9][0] = "tir";
                wordCodes[10][0] = "21";wordLabels[10][0] = "*STOP*";wordTexts[10][0] = "stp";

                emoticonLabels[0][0] = "oO";emoticonTexts[0][0] = "oO";
                emoticonLabels[1][0] = "o_O";emoticonTexts[1][0] = "o_O";
                emoticonLabels[2][0] = "O_o";emoticonTexts[2][0] = "O_o";
                emoticonLabels[3][0] = "OMG";emoticonTexts[3][0] = "OMG";
                emoticonLabels[4][0] = "WTF";emoticonTexts[4][0] = "WTF";
                emoticonLabels[5][0] = "^_^";emoticonTexts[5][0] = "^_^";
                emoticonLabels[6][0] = "T_T";emoticonTexts[6][0] = "T_T";
                emoticonLabels[7][0] = "-_-";emoticonTexts[7][0] = "-_-";
                emoticonLabels[8][0] = "[:||:]";emoticonTexts[8][0] = "[:||:]";
                emoticonLabels[9][0] = "[:|||:]";emoticonTexts[9][0] = "[:|||:]";
                emoticonLabels[10][0] = "()()";emoticonTexts[10][0] = "()()";

                punctLabels[0][0] = "'";punctTexts[0][0] = "'";
                punctLabels[1][0] = " ";punctTexts[1][0] = "\n";
                break;
            // Page 6 is the table set built by initSmileyTables.
            case 6:
                // second smiley page
                initSmileyTables();
                break;
            default:
                break;
        }
        // Every call repaints, including the default case.
        repaint();
    }

    /**
     * Maps a logical point to group * 16 + key, or to 0 when it hits nothing. The keyboard band is
     * the bottom visibleRows rows between the margins. Rows are tested from the bottom up with
     * inclusive bounds, so a point on a shared boundary belongs to the upper row. Example: with
     * keyHeight 36 and screenHeight 240, y 204 matches both group 4 and group 3 and ends as group
     * 3.
     */
    private int hitTestKey(int x, int y) {
        // figure out which key was touched
        int group = 0;
        int key = 0;

        if (y >= screenHeight - keyHeight * visibleRows && x > marginX && x < screenWidth - marginX) {
            if (y >= screenHeight - keyHeight) group = 4;
            if (y >= screenHeight - (keyHeight << 1) && y <= screenHeight - keyHeight) group = 3;
            if (y >= screenHeight - keyHeight * 3 && y <= screenHeight - (keyHeight << 1)) group = 2;
            if (y >= screenHeight - (keyHeight << 2) && y <= screenHeight - keyHeight * 3) group = 1;

            int width = keyWidth;
            int offset = marginX;

            // In five-column mode the character rows use the five-column grid, while the bottom
            // row keeps eleven cells, so space bar touches still give keys 4 to 8.
            if (group < 4 && layoutMode > 0) {
                int adjusted = (screenWidth / 5) * 5;
                offset = (screenWidth - adjusted) / 2;
                width = (screenWidth - (offset << 1)) / 5;
            }

            // Example: five columns in a 242 pixel frame have offset 1 and width 48, so x 100
            // gives (100 - 1) / 48 = 2.
            key = (x - offset) / width;
        } else {
            // not in the keyboard rows: check the function buttons
            if (x < 36 && y < 36) {
                // Side-button touch areas: x < 36 and y < 36 is close (key 1); x < 36 and y from
                // 39 to 93 is OK (key 2); x past screenWidth - 38 and y < 90 is backspace (key 3).
                group = 5;
                key = 1;
            }
            if (x < 36 && y > 38 && y < 94) {
                group = 5;
                key = 2;
            }
            if (x > screenWidth - 38 && y < 90) {
                group = 5;
                key = 3;
            }
        }
        // The key stays below 16, so handleKeyCode can unpack the result with / 16 and % 16.
        return (group << 4) + key;
    }

    /**
     * Tracks a moving touch: it marks a drag once the finger passes 20 pixels, scrolls the text
     * area by twice the vertical movement, and with flag 225 retypes when the finger slides onto
     * another character key.
     */
    protected final void pointerDragged(int x, int y) {
        // Converts physical coordinates into the logical frame when paint draws rotated: the new x
        // is the physical y, and the new y is screenHeight minus the physical x.
        if (rotated == 0) {
            int tmp = x;
            x = y;
            y = screenHeight - tmp;
        }

        // detect drag if moved > 20px
        if (Math.abs(x - pressX) > 20 || Math.abs(y - pressY) > 20) {
            // dragging stays 1 until the next pointerPressed.
            dragging = 1;
        }

        // scroll text area
        if (x > 40 && y > 4 && x < screenWidth - 72 - 8 && y < screenHeight - keyHeight * visibleRows - 8 && dragging == 1) {
            if (dragY != y) {
                // Shift binds more loosely than subtraction, so this adds (dragY - y) * 2: moving
                // up 10 pixels scrolls 20 pixels further.
                scrollOffset += dragY - y << 1;
                if (scrollOffset < 0) scrollOffset = 0;
                // Clamps to the overflow: with 10 lines of 20 pixels and a 100 pixel area the
                // limit is 200 - 100 = 100, and content that fits keeps scrollOffset at 0.
                if (lineCount * TextRenderer.primary.height() > screenHeight - keyHeight * visibleRows - 8) {
                    if (scrollOffset > lineCount * TextRenderer.primary.height() - (screenHeight - keyHeight * visibleRows - 8)) {
                        scrollOffset = lineCount * TextRenderer.primary.height() - (screenHeight - keyHeight * visibleRows - 8);
                    }
                } else {
                    scrollOffset = 0;
                }
                repaint();
            }
        }

        // sliding across the character rows
        if (SettingsStore.getFlag(225)) {
            // check if in bounds
            if (y >= screenHeight - keyHeight * visibleRows && y <= screenHeight - keyHeight && visibleRows == 4) {
                // Only a slide that began on a character row (touchCode group 1 to 3) retypes: the
                // previous insertion is removed, and the new key is handled as a fresh tap.
                int newKey = hitTestKey(x, y);
                if (newKey != touchCode) {
                    int currentGroup = touchCode / 16;
                    if (currentGroup > 0 && currentGroup < 4) {
                        touchCode = newKey;
                        clearComposition();
                        handleKeyCode(newKey);
                        repaint();
                    }
                }
            }
        }

        // Stored last so that the next call measures movement from this point.
        dragX = x;
        dragY = y;
    }

    /**
     * Starts a touch: converts the coordinates, records the press point and the key under it,
     * moves the cursor when the tap is in the text area, and then handles the key.
     */
    protected final void pointerPressed(int x, int y) {
        if (rotated == 0) {
            int tmp = x;
            x = y;
            y = screenHeight - tmp;
        }
        touchActive = 1;
        pressX = x;
        pressY = y;
        dragX = x;
        dragY = y;
        touchCode = hitTestKey(x, y);
        dragging = 0;

        // tap to position cursor in text area
        if (x > 40 && y > 4 && x < screenWidth - 36 - 8 && y < screenHeight - keyHeight * visibleRows - 8) {
            // Text-area coordinates: y relative to the first line including scroll, and x measured
            // from 40.
            int textY = y - 4 + scrollOffset;
            int textX = x - 40;
            try {
                // Taps below the last line go to the last line. With no lines, clickedLine becomes
                // -1, lines[-1] throws, and the catch leaves the cursor as it was.
                int clickedLine = textY / TextRenderer.primary.height();
                if (clickedLine >= lineCount) {
                    clickedLine = lineCount - 1;
                }
                int charX = 0;
                int charPos = 0;
                // Walks the characters until the tap lies left of a character's midpoint. With 8
                // pixel characters and textX 13, the first two are passed (13 is not below 4 or
                // 12) and the third stops the walk, so charPos is 2.
                for (int i = 0; i < lines[clickedLine].length(); i++) {
                    String chr = lines[clickedLine].charAt(i) + "";
                    int width = TextRenderer.primary.width(chr);
                    if (textX < charX + width / 2) break;
                    charX += width;
                    charPos++;
                }
                if (charPos == -1) charPos = lines[clickedLine].length();

                // The caret snaps to the character boundary found, not to the tap's exact x.
                cursorLine = clickedLine;
                cursorX = charX;
                // lineStarts holds the '\n' itself for a line that follows a line break, and the
                // line's first character after a wrap. One is added only after a '\n', so the caret
                // lands after that separator.
                cursor = lineStarts[clickedLine] + charPos;
                if (clickedLine > 0 && text.charAt(lineStarts[clickedLine]) == '\n') cursor++;
                repaint();
            } catch (Exception e) {}
        }

        pressX = x;
        pressY = y;
        // The press is also dispatched as a key; a text-area tap hits no key, gives code 0 and is
        // ignored.
        handleKeyCode(hitTestKey(x, y));
        repaint();
    }

    /**
     * Ends the touch: clears the highlight, the preview and the pending backspace, but leaves
     * keyHeld, so an open multi-tap composition continues across taps.
     */
    protected final void pointerReleased(int x, int y) {
        activeGroup = 0;
        activeKey = 0;
        touchActive = 0;
        pendingAction = -1;
        repaint();
    }
}
