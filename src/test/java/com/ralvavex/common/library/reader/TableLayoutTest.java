/*
 * Lays out a two-by-two table of one-word cells with AWT fonts and checks its geometry. Each
 * column must be as wide as its widest cell plus padding on both sides, with cell spacing before,
 * between and after the columns. Rows must stack downward, one spacing apart. Each row is
 * bracketed by newLine and endLine, and each cell goes through addCell, addElement and endCell.
 * Widths are read only after setAvailableWidth.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TextProperties;
import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.host.AwtFont;
import com.ralvavex.host.AwtFontFactory;
import com.ralvavex.host.AwtImageFactory;

import org.junit.jupiter.api.Test;

class TableLayoutTest {

    private static final int SPACING = 2;
    private static final int PADDING = 3;

    /**
     * One 20 point serif properties object shared by every text element and the table style, so
     * the widths measured in cell() match what the layout uses.
     */
    private final TextProperties tp = new TextProperties(AwtFont.get("Serif", 20, false, false, false), false, 0, 0, 0, 0, 0);
    private final StyleDescriptor style = new StyleDescriptor(new AwtFontFactory(), tp, (short) 0);

    /**
     * Adds one cell holding a single word at the given text position and returns the word's
     * measured width, so the expected column widths follow the font instead of fixed numbers.
     */
    private int cell(TableLayout table, String word, int position) {
        TextElement text = new TextElement(new StrDescriptor(word), tp, position);
        table.addCell(1, 1, 0, -1, 0, position);
        table.addElement(text, style);
        table.endCell();
        return text.getWidth();
    }

    @Test
    void columnsTakeTheirWidestCellAndRowsStackDown() {
        TableLayout table = new TableLayout(new AwtImageFactory(), size -> false);
        table.setStyle(style);
        table.setCellSpacing(SPACING);
        table.setCellPadding(PADDING);
        // The second row starts at text position 4, where the first row ends.
        table.newLine(-1, 0);
        int a = cell(table, "a", 1);
        int bb = cell(table, "bb", 3);
        table.endLine(4);
        table.newLine(-1, 4);
        int ccc = cell(table, "ccc", 8);
        int d = cell(table, "d", 10);
        table.endLine(11);

        table.setAvailableWidth(1000);
        // For example, if "ccc" measures 30 pixels and "a" 10, column 0 is 30 + 2 * 3 = 36, and
        // the total is 2 + 36 + 2 + col1 + 2.
        int col0 = Math.max(a, ccc) + 2 * PADDING;
        int col1 = Math.max(bb, d) + 2 * PADDING;
        assertEquals(SPACING + col0 + SPACING + col1 + SPACING, table.getTotalWidth());

        // The first row starts one spacing below the table's top; the row below starts one spacing
        // past the value getLineOffsetY gives for the first.
        assertEquals(SPACING, table.getLineTop(0));
        assertTrue(table.getLineOffsetY(0) > table.getLineTop(0));
        assertEquals(table.getLineOffsetY(0) + SPACING, table.getLineTop(1));
    }
}
