package com.ralvavex.common.parser.styles;

/**
 * The default look of each HTML tag, by tag id (the ids of TernaryTreeData's names: 2 body, 7-12
 * h1-h6, 13 b, 31 p, 32 br...). ACTION_INDEX gives the row of ACTIONS that StyleDescriptor.applyTag
 * applies for a tag, -1 for none. getBreakType gives the break a tag makes in the page layout and
 * getDisplayType whether the search sees it as a block.
 */
public class EBookCSS {

    // Columns of an ACTIONS row, read by StyleDescriptor.applyTag.
    /** 0 nothing, StyleDescriptor.ACTION_RESET or ACTION_SIZE_SCALE (apply the columns below). */
    public static final int FONT_ACTION = 0;
    /** 0, ACTION_SIZE (SIZE_VALUE steps up), ACTION_SIZE_STEP (steps down), ACTION_SIZE_DELTA (HTML size SIZE_VALUE + 3) or ACTION_RESET. */
    public static final int HEIGHT_ACTION = 1;
    /**
     * Value for HEIGHT_ACTION: steps for UP and DOWN, or the HTML size less 3 for SET. So h1's 3
     * gives size 6, h4's 0 gives 3 and h6's -2 gives 1.
     */
    public static final int SIZE_VALUE = 2;
    /** For bold, italic, underline and strike-out: 0, ACTION_SIZE_DELTA (on when the value is positive) or ACTION_RESET. */
    public static final int BOLD_ACTION = 3;
    /**
     * Each *_VALUE column goes with the action column just before it; the rows use 1 to turn the
     * style on.
     */
    public static final int BOLD_VALUE = 4;
    public static final int ITALIC_ACTION = 5;
    public static final int ITALIC_VALUE = 6;
    public static final int UNDERLINE_ACTION = 7;
    public static final int UNDERLINE_VALUE = 8;
    public static final int STRIKE_OUT_ACTION = 9;
    public static final int STRIKE_OUT_VALUE = 10;
    /** 0, 6 (raised, superscript) or 7 (lowered, subscript). */
    public static final int BASELINE_ACTION = 11;
    /** 0 or 2 (the font factory's default face). */
    public static final int FONT_FACE_ACTION = 12;
    /**
     * 0 colour and size attributes, 1 alignment (kept when no attribute) and indent, 3 alignment
     * (left when no attribute), 2 nothing.
     */
    public static final int TEXT_ACTION = 13;
    /**
     * Alignment given with TEXT_ACTION; only the center and th rows set one.
     */
    public static final int ALIGN_VALUE = 14;
    /** Indent added, in twice the base font height. */
    public static final int INDENT_STEPS = 15;
    /** List kind given with the indent: 1 bullets, 2 numbers, 0 none. */
    public static final int LIST_KIND = 16;
    /** List style given with the indent. */
    public static final int LIST_STYLE = 17;

    /**
     * Short names keep the ACTIONS rows in aligned columns.
     */
    private static final int S = StyleDescriptor.ACTION_SIZE_SCALE;
    private static final int SET = StyleDescriptor.ACTION_SIZE_DELTA;
    private static final int UP = StyleDescriptor.ACTION_SIZE;
    private static final int DOWN = StyleDescriptor.ACTION_SIZE_STEP;
    /**
     * The TEXT_ACTION value that leaves alignment, indent, colour and size attributes alone.
     */
    private static final int NO_TEXT = 2;
    private static final int CENTER = StyleDescriptor.TEXT_ALIGN_CENTER;

    /**
     * Style actions, one row per look.
     */
    public static final int[][] ACTIONS = {
        //  font height size bold     italic   underl.  strike   base face text     align   indent kind style
        {   S,   0,    0,   SET, 1,  0, 0,    0, 0,    0, 0,    0,   0,   NO_TEXT, 0,      0,     0,   0 },   // 0 b strong
        {   S,   0,    0,   0, 0,    SET, 1,  0, 0,    0, 0,    0,   0,   NO_TEXT, 0,      0,     0,   0 },   // 1 i em var dfn cite
        {   S,   0,    0,   0, 0,    0, 0,    SET, 1,  0, 0,    0,   0,   NO_TEXT, 0,      0,     0,   0 },   // 2 u
        {   S,   0,    0,   0, 0,    0, 0,    0, 0,    SET, 1,  0,   0,   NO_TEXT, 0,      0,     0,   0 },   // 3 s strike
        {   S,   UP,   1,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   NO_TEXT, 0,      0,     0,   0 },   // 4 big
        {   S,   DOWN, 1,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   NO_TEXT, 0,      0,     0,   0 },   // 5 small
        {   S,   DOWN, 1,   0, 0,    0, 0,    0, 0,    0, 0,    7,   0,   NO_TEXT, 0,      0,     0,   0 },   // 6 sub
        {   S,   DOWN, 1,   0, 0,    0, 0,    0, 0,    0, 0,    6,   0,   NO_TEXT, 0,      0,     0,   0 },   // 7 sup
        {   S,   0,    0,   0, 0,    0, 0,    0, 0,    0, 0,    0,   2,   NO_TEXT, 0,      0,     0,   0 },   // 8 tt code kbd samp pre
        {   0,   0,    0,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   0,       0,      0,     0,   0 },   // 9 font
        {   S,   SET,  3,   SET, 1,  0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      0,     0,   0 },   // 10 h1
        {   S,   SET,  2,   SET, 1,  0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      0,     0,   0 },   // 11 h2
        {   S,   SET,  1,   SET, 1,  0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      0,     0,   0 },   // 12 h3
        {   S,   SET,  0,   SET, 1,  0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      0,     0,   0 },   // 13 h4
        {   S,   SET,  -1,  SET, 1,  0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      0,     0,   0 },   // 14 h5
        {   S,   SET,  -2,  SET, 1,  0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      0,     0,   0 },   // 15 h6
        {   0,   0,    0,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      0,     0,   0 },   // 16 body p div: align attribute
        {   0,   0,    0,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   1,       CENTER, 0,     0,   0 },   // 17 center
        {   0,   0,    0,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      1,     0,   1 },   // 18 blockquote dd
        {   0,   0,    0,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      1,     1,   0 },   // 19 ul
        {   0,   0,    0,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   1,       0,      1,     2,   0 },   // 20 ol
        {   0,   0,    0,   0, 0,    0, 0,    0, 0,    0, 0,    0,   0,   3,       0,      0,     0,   0 },   // 21 td
        {   S,   0,    0,   SET, 1,  0, 0,    0, 0,    0, 0,    0,   0,   7,       CENTER, 0,     0,   0 },   // 22 th
        {   S,   0,    0,   0, 0,    SET, 1,  0, 0,    0, 0,    0,   0,   1,       0,      0,     0,   0 },   // 23 address
    };

    /**
     * Row of ACTIONS by tag id, -1 for a tag without a look of its own.
     */
    public static final short[] ACTION_INDEX = new short[149];

    // Breaks, as BookViewManager turns them into BreakElements.
    private static final byte NONE = 0;
    /**
     * These numbers are what getBreakType returns.
     */
    private static final byte LINE = 1;
    private static final byte PARAGRAPH = 2;
    private static final byte PAGE = 7;

    /** Break made by an opening tag and by a closing tag, by tag id. */
    private static final byte[] BREAK_OPEN = new byte[149];
    private static final byte[] BREAK_CLOSE = new byte[149];

    // Display types for the search: inline, block, table part, not displayed.
    private static final byte INLINE = 0;
    /**
     * These numbers are what getDisplayType returns.
     */
    private static final byte BLOCK = 1;
    private static final byte TABLE = 2;
    private static final byte HIDDEN = 3;
    private static final byte[] DISPLAY = new byte[149];

    static {
        // Fill with -1 first: Java's zero default would otherwise give every unlisted tag row 0,
        // the bold look.
        for (int i = 0; i < ACTION_INDEX.length; i++)
            ACTION_INDEX[i] = -1;
        // Rows 0-23 of ACTIONS are given to their tag ids; for example, row 0 goes to 13 (b) and
        // 19.
        look(0, new int[] { 13, 19 });
        look(1, new int[] { 14, 18, 27, 30, 141 });
        look(2, new int[] { 15 });
        look(3, new int[] { 16, 17 });
        look(4, new int[] { 20 });
        look(5, new int[] { 21 });
        look(6, new int[] { 22 });
        look(7, new int[] { 23 });
        look(8, new int[] { 25, 26, 28, 29, 34 });
        look(9, new int[] { 24 });
        // Tags 7-12 (h1-h6) get rows 10-15, in the same order.
        for (int h = 0; h < 6; h++)
            look(10 + h, new int[] { 7 + h });
        // Tags 2, 31 and 37 are body, p and div.
        look(16, new int[] { 2, 31, 37 });
        look(17, new int[] { 132 });
        look(18, new int[] { 36, 43 });
        look(19, new int[] { 38 });
        look(20, new int[] { 39 });
        look(21, new int[] { 46 });
        look(22, new int[] { 47 });
        look(23, new int[] { 35 });

        // h1-h6, p, pre, blockquote: paragraphs
        breaks(PARAGRAPH, PARAGRAPH, new int[] { 7, 8, 9, 10, 11, 12, 31, 34, 36 });
        // br, hr: empty, they only open
        breaks(LINE, NONE, new int[] { 32, 33 });
        // address, div, ul, ol, dl, table, center
        breaks(LINE, LINE, new int[] { 35, 37, 38, 39, 41, 44, 132 });
        // li, dt, dd: each item starts a line
        breaks(LINE, NONE, new int[] { 40, 42, 43 });
        // mbp:pagebreak
        breaks(PAGE, NONE, new int[] { 68 });

        // Derived from the break tables, so this must run after the breaks() calls and before the
        // display() calls that override it.
        for (int i = 0; i < DISPLAY.length; i++)
            DISPLAY[i] = (BREAK_OPEN[i] != NONE || BREAK_CLOSE[i] != NONE) ? BLOCK : INLINE;
        // These tags are blocks even though they make no break.
        display(BLOCK, new int[] { 1, 2 });
        // Table parts override the BLOCK that the table tag (44) got from its break.
        display(TABLE, new int[] { 44, 45, 46, 47, 73, 74, 75 });
        // head, title, meta, link, base, script, style, guide, reference
        display(HIDDEN, new int[] { 3, 4, 5, 49, 64, 65, 67, 77, 115 });
    }

    /**
     * A tag named in two calls keeps the later row. A tag id of 149 or more makes class
     * initialisation fail.
     */
    private static void look(int row, int[] tags) {
        for (int i = 0; i < tags.length; i++)
            ACTION_INDEX[tags[i]] = (short) row;
    }

    /**
     * A tag named in two calls keeps the later pair.
     */
    private static void breaks(byte open, byte close, int[] tags) {
        for (int i = 0; i < tags.length; i++) {
            BREAK_OPEN[tags[i]] = open;
            BREAK_CLOSE[tags[i]] = close;
        }
    }

    private static void display(byte type, int[] tags) {
        for (int i = 0; i < tags.length; i++)
            DISPLAY[tags[i]] = type;
    }

    /**
     * How the search sees a tag: 0 inline (a word goes on across it), otherwise a block, a table
     * part or a tag not displayed, all of which end a word. The code page does not change it.
     */
    public static int getDisplayType(short tag, boolean closing, int codePage) {
        // Unknown ids count as inline, so they never end a word. The opening and closing tag of an
        // id get the same type.
        if (tag < 0 || tag >= DISPLAY.length)
            return INLINE;
        return DISPLAY[tag];
    }

    /**
     * The break a tag makes: 0 none, 1 a line break, 2 a paragraph end (an opening paragraph
     * also indents its first line), 7 a page break.
     */
    public static short getBreakType(int tag, boolean closing, boolean extendedHeader) {
        // Unknown ids make no break; extendedHeader does not change the result.
        if (tag < 0 || tag >= BREAK_OPEN.length)
            return NONE;
        return closing ? BREAK_CLOSE[tag] : BREAK_OPEN[tag];
    }
}
