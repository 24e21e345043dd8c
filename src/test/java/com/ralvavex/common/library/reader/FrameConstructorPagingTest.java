/*
 * Writes a book of six paragraphs, each of 30 uniquely named words, with a twelve-row table after
 * the third, then pages through it in a 400 by 300 view. Each page must begin where the last
 * ended, every element must end at or above the bottom edge, and the word groups read from all
 * pages must equal the words written, in order. The view gets null host commands.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.TestBooks;
import com.ralvavex.host.AwtFontFactory;
import com.ralvavex.host.AwtImageFactory;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.NoKeySecurity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pages BookViewManager lays out through the FrameConstructor, from a generated book.
 */
class FrameConstructorPagingTest {

    @TempDir
    File dir;

    @Test
    void pagesFollowEachOtherWithNothingLostOrRepeated() throws Exception {
        List<String> words = new ArrayList<String>();
        StringBuilder html = new StringBuilder("<html><head><title>T</title></head><body>");
        for (int p = 0; p < 6; p++) {
            html.append("<p>");
            for (int w = 0; w < 30; w++) {
                words.add("w" + p + "x" + w);
                html.append("w").append(p).append('x').append(w).append(' ');
            }
            html.append("</p>");
            // p == 2 places the table after the third paragraph, in the middle of the book.
            if (p == 2) {
                html.append("<table>");
                for (int r = 0; r < 12; r++) {
                    html.append("<tr><td>r").append(r).append("</td><td>cell</td></tr>");
                }
                html.append("</table>");
            }
        }
        html.append("</body></html>");
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        TestBooks.prc(factory, dir, "B", html.toString());
        BookItem book = new BookManager(factory).getBookItems()[0];
        BookViewManager_Amazon view = BookViewManager_Amazon.createInstance(factory, new AwtFontFactory(),
                new AwtImageFactory(), new NoKeySecurity(), null, null, null, null);
        view.layout.setSize(400, 300);
        view.openBookAndRestore(book, false);
        view.restoreLastPosition(false);

        List<String> laidOut = new ArrayList<String>();
        int tablePages = 0;
        int end = -1;
        // At most 40 pages are walked. The loop ends at the frame marked finished, and every page
        // containing a spacer element, which is how the table shows up, is counted.
        for (int page = 0; page < 40; page++) {
            LayoutedFrame frame = view.currentFrame;
            if (page > 0) {
                assertEquals(end, view.position.getPageBegin());
            }
            end = view.position.getPageEnd();
            boolean table = false;
            for (int i = 0; i < frame.elements.size(); i++) {
                LayoutElement e = (LayoutElement) frame.elements.elementAt(i);
                assertTrue(e.getY() + e.getHeight() <= 300, "inside the page: " + e);
                if (e.isWordGroup()) {
                    laidOut.add(e.toString());
                }
                table |= e.isSpacer();
            }
            tablePages += table ? 1 : 0;
            if (frame.isPageFinished()) {
                break;
            }
            view.navigator.nextPage();
        }
        // An exact match shows no word was dropped or repeated at any page boundary. It also shows
        // the table cells' text is not among the frame's top-level word groups.
        assertEquals(words, laidOut);
        // the table is longer than a page: its rows go on over the next page
        assertTrue(tablePages >= 2);
    }
}
