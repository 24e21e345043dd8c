/*
 * Drives FrameConstructor by hand, with no book. Each test builds a constructor with fixed bounds,
 * a 20-point serif style and a hyphenation engine that returns a Hyphenation of the whole word,
 * then starts it on a frame seeded with a section break. Text and space elements are fed in with
 * positions taken from the shared position counter, which starts at 100 and only grows. The tests
 * check wrapping within the bounds, handing a full page's unplaced rest to the next frame, an
 * active area continued over a page break, cutting and hyphenating long words, and table layout.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.library.reader.hyphenation.Hyphenation;
import com.ralvavex.common.library.reader.hyphenation.HyphenationEngine;
import com.ralvavex.common.library.reader.hyphenation.HyphenationManager;
import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TagAndAttributeStack;
import com.ralvavex.common.parser.TextProperties;
import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.host.AwtFont;
import com.ralvavex.host.AwtFontFactory;
import com.ralvavex.host.AwtImageFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class FrameConstructorTest {

    /**
     * Lines span from x 10 to x 210, a width of 200; each test chooses its own bottom.
     */
    private static final int LEFT = 10, TOP = 5, RIGHT = 210;

    private final TextProperties tp = new TextProperties(AwtFont.get("Serif", 20, false, false, false), false, 0, 0, 0, 0, 0);
    private final StyleDescriptor style = new StyleDescriptor(new AwtFontFactory(), tp, (short) StyleDescriptor.TEXT_ALIGN_LEFT);
    /**
     * Next book position. A word advances it by its length and then by 1 for its space: "word0" at
     * 100 gives a text element at 105 and a space at 106.
     */
    private int position = 100;

    /**
     * Registered for language 0 with "-" as the hyphen string.
     */
    private static final HyphenationEngine NO_HYPHENATION = new HyphenationEngine() {
        public String getHyphenString() {
            return "-";
        }

        public int[] getLanguageIds() {
            return new int[] {0};
        }

        public Hyphenation hyphenate(String word) {
            return new Hyphenation(word);
        }
    };

    private FrameConstructor constructor(int bottom) {
        // The size callback answers false for every size it is given.
        FrameConstructor fc = new FrameConstructor(size -> false);
        fc.setDefaultStyle(style);
        fc.layoutParams.setBounds(LEFT, TOP, RIGHT, bottom);
        fc.layoutParams.setHyphenation(0, NO_HYPHENATION);
        return fc;
    }

    /**
     * The frame is 220 wide and 2000 tall, taller than any bottom used, so the constructor's
     * bounds decide where a page ends.
     */
    private LayoutedFrame frame(int begin) {
        LayoutedFrame f = new LayoutedFrame(new AwtImageFactory(), RIGHT + LEFT, 2000, false);
        f.initPage(new LayoutElement[] {new BreakElement(BreakElement.SECTION_BREAK, tp, begin)}, begin, new TagAndAttributeStack());
        return f;
    }

    /** Adds the words as text and space tokens; false once the page is full. */
    private boolean addWords(FrameConstructor fc, List<String> words) {
        boolean fits = true;
        while (fits && !words.isEmpty()) {
            String w = words.remove(0);
            position += w.length();
            fits = fc.addElement(new TextElement(new StrDescriptor(w), tp, position));
            position++;
            fits = fits && fc.addElement(new BreakElement(BreakElement.SPACE, tp, position));
        }
        return fits;
    }

    private static List<String> words(int count) {
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            words.add("word" + i);
        }
        return words;
    }

    private static List<String> texts(LayoutedFrame f) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < f.elements.size(); i++) {
            LayoutElement e = (LayoutElement) f.elements.elementAt(i);
            if (e.isWordGroup()) {
                texts.add(e.toString());
            }
        }
        return texts;
    }

    @Test
    void paragraphWrapsWithinTheWidthAndLinesStack() {
        FrameConstructor fc = constructor(1000);
        LayoutedFrame f = frame(100);
        assertTrue(fc.startLayout(f, f));
        assertTrue(addWords(fc, words(20)));
        // The line break ends the paragraph and places its last line.
        assertTrue(fc.addElement(new BreakElement(BreakElement.LINE, tp, ++position)));

        assertEquals(words(20), texts(f));
        assertTrue(f.anchorAreas.size() > 3);
        int lastY = -1;
        int lastBottom = TOP;
        for (int i = 0; i < f.elements.size(); i++) {
            LayoutElement e = (LayoutElement) f.elements.elementAt(i);
            if (!e.isWordGroup()) {
                continue;
            }
            assertTrue(e.getX() >= LEFT && e.getX() + e.getWidth() <= RIGHT, "word inside the width: " + e);
            // A change of y marks a new line, whose top must not overlap the previous line's
            // bottom.
            if (e.getY() != lastY) {
                // a new line starts below the previous one
                assertTrue(e.getY() >= lastBottom, "line below the previous: " + e);
                lastY = e.getY();
                lastBottom = e.getY() + e.getHeight();
            }
        }
    }

    @Test
    void aFullPageHandsItsRestToTheNextPage() {
        List<String> all = words(40);
        List<String> pending = new ArrayList<String>(all);
        // A page only 100 pixels tall, so the 40 words need several pages.
        FrameConstructor fc = constructor(TOP + 100);
        LayoutedFrame first = frame(100);
        fc.startLayout(first, first);
        assertFalse(addWords(fc, pending));
        TagAndAttributeStack stack = new TagAndAttributeStack();
        assertFalse(fc.endsPageAt(position, stack));

        // the lines kept stay within the page
        for (int i = 0; i < first.elements.size(); i++) {
            LayoutElement e = (LayoutElement) first.elements.elementAt(i);
            assertTrue(e.getY() + e.getHeight() <= TOP + 100);
        }
        Vector rest = first.getNonInsertedElements();
        // The rest starts with a section break at the first page's index. That index becomes the
        // next page's begin, and it lies past 100 because some words fit.
        BreakElement begin = (BreakElement) rest.elementAt(0);
        assertEquals(BreakElement.SECTION_BREAK, begin.type);
        assertEquals(first.getPageIndex(), begin.getBookPosition());
        assertTrue(begin.getBookPosition() > 100);

        List<String> laidOut = new ArrayList<String>(texts(first));
        LayoutedFrame page = first;
        // Continues while words remain or the rest holds more than its leading break, capped at 20
        // pages.
        for (int pages = 0; pages < 20 && (!pending.isEmpty() || page.getNonInsertedElements().size() > 1); pages++) {
            LayoutedFrame next = new LayoutedFrame(new AwtImageFactory(), RIGHT + LEFT, 2000, false);
            // When startLayout answers false, no new words are fed to that page and only the
            // carried rest is laid out.
            if (fc.startLayout(page, next)) {
                addWords(fc, pending);
            }
            fc.endsPageAt(position, stack);
            laidOut.addAll(texts(next));
            assertEquals(page.getPageIndex(), next.getPageBeginPosition());
            page = next;
        }
        assertEquals(all, laidOut);
    }

    @Test
    void aLinkOverAPageBreakGoesOnOnTheNextPage() {
        FrameConstructor fc = constructor(TOP + 60);
        LayoutedFrame first = frame(100);
        fc.startLayout(first, first);
        addWords(fc, words(3));
        // The area is pushed after three words, so the link starts partway through the text and
        // runs past the bottom.
        ActiveArea link = new ActiveArea(0);
        fc.pushArea(link, position);
        assertFalse(addWords(fc, words(30)));
        fc.endsPageAt(position, new TagAndAttributeStack());

        // On the first page the link is closed at its last element and registered in pageAreas.
        assertEquals(first.elements.size() - 1, link.getEnd());
        assertTrue(first.pageAreas.contains(link));
        LayoutedFrame second = new LayoutedFrame(new AwtImageFactory(), RIGHT + LEFT, 2000, false);
        fc.startLayout(first, second);
        // The second page gets its own area object for the rest of the link; popArea closes it at
        // that page's last element, and it starts on a break point.
        ActiveArea rest = fc.getActiveArea();
        assertTrue(rest != link && second.pageAreas.contains(rest));
        fc.popArea(0);
        assertEquals(second.elements.size() - 1, rest.getEnd());
        assertTrue(((LayoutElement) second.elements.elementAt(rest.getStart())).isBreakPoint());
    }

    @Test
    void aLongWordIsCutOrHyphenated() {
        FrameConstructor fc = constructor(1000);
        LayoutedFrame f = frame(100);
        fc.startLayout(f, f);
        // 52 letters, which the test requires to span more than one line.
        String longWord = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        addWords(fc, new ArrayList<String>(List.of(longWord)));
        fc.flushLine();
        List<String> parts = texts(f);
        assertTrue(parts.size() > 1);
        // The cut pieces join back to the word with nothing added.
        assertEquals(longWord, String.join("", parts));
        for (int i = 0; i < f.elements.size(); i++) {
            LayoutElement e = (LayoutElement) f.elements.elementAt(i);
            assertTrue(e.getX() + e.getWidth() <= RIGHT);
        }

        // a word that does not fit at the end of a line is hyphenated there, by the default engine
        HyphenationManager.getInstance().removeAll();
        // The same constructor is reused on a fresh frame.
        FrameConstructor hyphenating = fc;
        LayoutedFrame g = frame(100);
        hyphenating.startLayout(g, g);
        // The first word uses part of the line, so "hyphenation" reaches the line's end.
        addWords(hyphenating, new ArrayList<String>(List.of("aaaaaaaaaa", "hyphenation", "zz")));
        hyphenating.flushLine();
        WordElement head = null;
        for (int i = 0; i < g.elements.size(); i++) {
            LayoutElement e = (LayoutElement) g.elements.elementAt(i);
            if (e.isWordGroup() && e.toString().startsWith("hy")) {
                head = (WordElement) e;
            }
        }
        assertTrue(head != null && head.getElement(head.size() - 1).isLine(), "head ends with a hyphen");
        assertTrue(head.getX() + head.getWidth() <= RIGHT);
        List<String> text = texts(g);
        // Element 0 is the first word. The head without its hyphen, followed by the tail, rebuilds
        // the word.
        assertEquals("hyphenation", text.get(1).replace("-", "") + text.get(2));
    }

    @Test
    void aTableIsLaidOutInRowsAndCells() {
        FrameConstructor fc = constructor(1000);
        fc.tableController.configure(0xffffff, 2, new AwtImageFactory());
        LayoutedFrame f = frame(100);
        fc.startLayout(f, f);
        FrameConstructor.TableController tables = fc.tableController;
        // One outer tag holds two middle tags, each with three inner tags; the second argument
        // true closes a tag.
        tables.handleTableTag((short) 44, false, false, null, ++position);
        for (int row = 0; row < 2; row++) {
            tables.handleTableTag((short) 45, false, false, null, ++position);
            for (int col = 0; col < 3; col++) {
                tables.handleTableTag((short) 46, false, false, null, ++position);
                assertTrue(tables.isInTable());
                // Each cell's text is placed 2 positions after its opening tag.
                position += 2;
                tables.addElement(new TextElement(new StrDescriptor("c" + row + col), tp, position));
                tables.handleTableTag((short) 46, true, false, null, ++position);
            }
            tables.handleTableTag((short) 45, true, false, null, ++position);
        }
        // The first ++position above took position from 100 to 101, so 101 is the outer tag's
        // opening position.
        int begin = 101;
        // Closing the outer tag answers true and leaves the table; getTableEnd(101) then gives
        // that closing tag's position.
        assertTrue(tables.handleTableTag((short) 44, true, false, null, ++position));
        assertFalse(tables.isInTable());
        assertEquals(position, tables.getTableEnd(begin));
        // One word after the table, flushed so its line can be compared with the table's bottom.
        addWords(fc, words(1));
        fc.flushLine();

        TableElement table = null;
        for (int i = 0; i < f.elements.size(); i++) {
            LayoutElement e = (LayoutElement) f.elements.elementAt(i);
            if (e.isSpacer()) {
                table = (TableElement) e;
            }
        }
        assertTrue(table != null);
        assertEquals(2, table.getLineCount());
        assertEquals(3, table.getLayout().getColumnCount());
        assertTrue(table.getLineY(1) > table.getLineY(0));
        assertTrue(table.getX() + table.getWidth() <= RIGHT);
        // the text after the table comes below it
        LayoutElement after = (LayoutElement) f.elements.lastElement();
        // Walks back from the last element to the last word group, the word after the table.
        while (!after.isWordGroup()) {
            after = (LayoutElement) f.elements.elementAt(f.elements.indexOf(after) - 1);
        }
        assertTrue(after.getY() >= table.getY() + table.getHeight());
    }
}
