package com.ralvavex.common.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazon.system.drawing.Font;
import com.ralvavex.common.TestBooks;
import com.ralvavex.common.library.reader.ActiveArea;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.parser.styles.EBookCSS;
import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.common.parser.styles.StyleStack;
import com.ralvavex.host.AwtFontFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parsers as the page layout drives them: texts with their styles, tag breaks, and a parser
 * state saved and restored the way the history and the last position keep it.
 */
class ParserTest {

    @TempDir
    File dir;

    private final AwtFontFactory fonts = new AwtFontFactory();

    /** The page style of a 24 pixel serif font, left aligned. */
    private StyleDescriptor pageStyle() {
        Font font = fonts.createFont("Serif", 24, false, false, false);
        return new StyleDescriptor(fonts, new TextProperties(font, false, 0, 0xffffff, 0, 0, 0), StyleDescriptor.TEXT_ALIGN_LEFT);
    }

    /**
     * The next count entities as the layout reads them: "text/size[b]align" for texts, "|break"
     * for tags that break, "_" for space breaks; the tags are kept in stack the way the page keeps
     * them.
     */
    private static String layout(EBookParser parser, int count, TagAndAttributeStack stack) {
        StringBuilder out = new StringBuilder();
        boolean[] closing = {false};
        boolean[] empty = {false};
        // count caps the entities read: after count of them the loop gets 0 instead of calling
        // next. A count of 9 reads nine.
        for (int type = parser.next(); type != 0; type = --count > 0 ? parser.next() : 0) {
            if (type == 1 || type == 5) {
                Font font = parser.getStyle().getProperties().getFont();
                out.append(parser.getText()).append('/').append(font.getSize()).append(font.isBold() ? "b" : "")
                        .append(parser.getStyle().getTextAlign()).append(' ');
            } else if (type == 2) {
                short tag = parser.getTag(closing, empty);
                int breakType = EBookCSS.getBreakType(tag, closing[0], true);
                if (breakType != 0) {
                    out.append('|').append(breakType).append(' ');
                }
                // Empty tags are neither pushed nor popped. Opening tags are pushed and closing
                // ones popped with their positions, so the stack matches the page at every point.
                if (closing[0] && !empty[0]) {
                    stack.popTag(tag, parser.getPosition());
                } else if (!empty[0]) {
                    stack.pushTag(tag, parser.getTagsProperties(), parser.getPosition());
                }
            } else if (type == 3) {
                out.append("_ ");
            }
        }
        return out.toString().trim();
    }

    @Test
    void htmlTextComesWithTheStylesAndBreaksOfItsTags() throws Exception {
        HTMLEBookParser parser = new HTMLEBookParser(TestBooks.ebook(dir, "<html><body><h1>Title</h1><p align=\"center\">Plain "
                + "<b>bold</b></p><p>Next<br/>line</p><mbp:pagebreak/><p>End</p></body></html>"));
        parser.seek(0, false, pageStyle());
        // h1 text comes at 36 bold. The page style's left alignment prints as 1 and align="center"
        // as 3, kept by the bold text inside the centred paragraph.
        assertEquals("|2 Title/36b1 |2 |2 Plain/243 _ bold/24b3 |2 |2 Next/241 |1 line/241 |2 |7 |2 End/241 |2",
                layout(parser, 100, new TagAndAttributeStack()));
    }

    @Test
    void plainTextGivesParagraphsWithTabsExpanded() throws Exception {
        TXTEBookParser parser = new TXTEBookParser(TestBooks.ebook(dir, "Name:\tAlice\tSmith\nnext\n\nSecond"));
        parser.seek(0, false, pageStyle());
        StringBuilder text = new StringBuilder();
        boolean[] closing = {false};
        boolean[] empty = {false};
        for (int type = parser.next(); type != 0; type = parser.next()) {
            if (type == 1) {
                text.append(parser.getText());
            } else if (type == 3) {
                text.append(' ');
            } else if (type == 2 && parser.getTag(closing, empty) == 32) {
                text.append('|');
            }
        }
        // tab stops every 8 columns: Alice at 8, Smith at 16; a blank line makes a paragraph
        assertEquals("Name:   Alice   Smith next|Second", text.toString());
    }

    @Test
    void aSavedHtmlStateRestoresTheSamePositionAndStyles() throws Exception {
        EBook book = TestBooks.ebook(dir, "<html id=\"h\"><body><div align=\"right\"><p id=\"p1\">One <b>two <i>three</i> four</b> five</p></div></body></html>");
        StyleDescriptor page = pageStyle();
        HTMLEBookParser parser = new HTMLEBookParser(book);
        parser.seek(0, false, page);
        TagAndAttributeStack stack = new TagAndAttributeStack();
        layout(parser, 9, stack); // up to the space after "two"
        int position = parser.getPosition();
        HistorySaving history = new HistorySaving(2);
        // The state is saved at the same position the stack was recorded at, so both describe one
        // point in the text.
        history.push(stack, position, 1, parser.saveState(stack, position));
        // What the original parser reads on from here is the reference the restored parser must
        // reproduce.
        String rest = layout(parser, 100, new TagAndAttributeStack());

        // the stack as the last position keeps it, read back
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        history.getTagStack().writeTo(saved);
        // getSerializedSize must equal the number of bytes writeTo writes.
        assertEquals(history.getTagStack().getSerializedSize(), saved.size());
        TagAndAttributeStack restored = new TagAndAttributeStack(saved.toByteArray());

        EBookParser again = new HTMLEBookParser(book);
        TagStack tags = new TagStack();
        StyleStack styles = new StyleStack();
        // Fills the empty tag and style stacks from the saved stack before the new parser seeks.
        restored.restore(tags, styles, page, new ActiveArea[1]);
        restored.removeBottom();
        assertEquals("p1", restored.getAttributes(2).getString((short) 92)); // html, bottom, gone with its id
        // Seeks with both the saved position and the stack's neutralize position, so reading
        // resumes at the same entity with the same styles.
        again.seek(history.getPosition(), restored.getNeutralizePosition(), page, tags, styles);
        // The restored stack is passed on, so the closing tags ahead pop tags it already holds.
        assertEquals(rest, layout(again, 100, restored));
    }

    @Test
    void aSavedTextStateKeepsTheTabColumn() throws Exception {
        EBook book = TestBooks.ebook(dir, "ab cd\tx\ty");
        TXTEBookParser parser = new TXTEBookParser(book);
        StyleDescriptor page = pageStyle();
        parser.seek(0, false, page);
        layout(parser, 5, new TagAndAttributeStack()); // up to "cd"
        int position = parser.getPosition();
        // The text parser keeps no tag stack, so null is passed.
        byte[] state = parser.saveState(null, position);
        String rest = layout(parser, 100, new TagAndAttributeStack());

        TXTEBookParser again = new TXTEBookParser(book);
        // as the engine hands it back: without the size and the position
        again.restoreState(Arrays.copyOfRange(state, 8, state.length));
        again.seek(position, 0, page, null, null);
        // The rest, tab spacing included, must match, so the tab column came back with the state.
        assertEquals(rest, layout(again, 100, new TagAndAttributeStack()));
    }
}
