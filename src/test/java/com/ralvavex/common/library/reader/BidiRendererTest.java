/*
 * Lays out two right-to-left words on a single line with BidiRenderer and checks that the first
 * word in reading order ends exactly at the right edge, 400, with the second wholly to its left.
 * find picks a result element by its text.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TextProperties;
import com.ralvavex.host.AwtFont;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class BidiRendererTest {

    /**
     * Returns the first result element whose text contains the word, or null when none does.
     */
    private static LayoutElement find(BidiRenderer.RenderResult result, String word) {
        for (LayoutElement e : result.elements) {
            if (e.toString().contains(word)) {
                return e;
            }
        }
        return null;
    }

    @Test
    void rightToLeftLineStartsAtTheRightEdge() {
        TextProperties tp = new TextProperties(AwtFont.get("Serif", 20, false, false, false), false, 0, 0, 0, 0, 0);
        String first = "\u05e9\u05dc\u05d5\u05dd"; // first word in reading order
        String second = "\u05e2\u05d5\u05dc\u05dd";
        Vector<LayoutElement> elements = new Vector<LayoutElement>();
        // One line of elements: section break, word, space, word and line break, at ascending
        // offsets 0, 8, 9, 17 and 18.
        elements.add(new BreakElement(BreakElement.SECTION_BREAK, tp, 0));
        elements.add(new TextElement(new StrDescriptor(first), tp, 8));
        elements.add(new BreakElement(BreakElement.SPACE, tp, 9));
        elements.add(new TextElement(new StrDescriptor(second), tp, 17));
        elements.add(new BreakElement(BreakElement.LINE, tp, 18));
        // lineEnds holds 5, the element count, so all five elements belong to the single line,
        // which yPerLine places at y 10.
        Vector<Integer> lineEnds = new Vector<Integer>();
        lineEnds.add(5);
        Vector<Integer> yPerLine = new Vector<Integer>();
        yPerLine.add(10);

        // The last argument, 400, is the right edge that the first word must end at.
        BidiRenderer.RenderResult result = BidiRenderer.render(new BidiRenderer.RenderInput(elements, lineEnds, 5, yPerLine, 0, 400));

        LayoutElement a = find(result, first);
        LayoutElement b = find(result, second);
        assertNotNull(a);
        assertNotNull(b);
        // the first word ends at the right margin and the second lies to its left
        assertEquals(400, a.getX() + a.getWidth());
        assertTrue(b.getX() + b.getWidth() <= a.getX(), "second word left of the first");
    }
}
