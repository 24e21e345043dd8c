/*
 * Checks that TOCManager, loaded from an indexed book built in a temporary folder, walks its
 * table-of-contents entries in text order with their levels, finds the entry that covers a text
 * position, and steps to that entry's neighbours. The test writes the book's HTML and an index of
 * four heading records through IndexBrowseTest.indexedBook, then reads it through a TOCManager and
 * an EBook on the same factory, and closes both at the end.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.TestBooks;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.host.FolderPDBFactory;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TOCManagerTest {

    /**
     * The whole book text; every entry offset is an indexOf position in this string, so editing a
     * heading shifts the derived starts and lengths of the entries after it.
     */
    private static final String TEXT = "<html><body><h1>One</h1><p>Alpha beta.</p><h2>One A</h2><p>Gamma.</p>"
            + "<h2>One B</h2><p>Delta.</p><h1>Two</h1><p>Epsilon.</p></body></html>";

    @TempDir
    File dir;

    /**
     * Builds one index record as {start, length, title, level, parent, first child, last child};
     * for example "<h2>One A" up to "<h2>One B" gives the span "<h2>One A</h2><p>Gamma.</p>", and
     * a null parent or child means there is none.
     */
    private static Object[] entry(String start, String end, String title, int level, Integer parent,
            Integer firstChild, Integer lastChild) {
        int from = TEXT.indexOf(start);
        // A null end marker runs the span to the end of TEXT, which only the last chapter uses.
        int to = end == null ? TEXT.length() : TEXT.indexOf(end);
        return new Object[] {from, to - from, title, level, parent, firstChild, lastChild};
    }

    @Test
    void listsEntriesWithLevelsAndFindsItemsAroundAPosition() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        // siblings are adjacent in the index: both chapters, then the two sections of chapter one
        byte[][] index = TestBooks.index(new String[] {"|0", "|1", "|2", "|3"}, new int[] {1, 2, 3, 4, 21, 22, 23},
                new Object[][] {
                    entry("<h1>One", "<h1>Two", "One", 0, null, 2, 3),
                    entry("<h1>Two", null, "Two", 0, null, null, null),
                    entry("<h2>One A", "<h2>One B", "One A", 1, 0, null, null),
                    entry("<h2>One B", "<h1>Two", "One B", 1, 0, null, null)});
        String id = IndexBrowseTest.indexedBook(factory, dir, "toc", TEXT, index, true, new int[] {0, 1, 2, 3});

        TOCManager toc = new TOCManager(factory);
        assertTrue(toc.loadBook(new BookItem(id, factory)));
        StringBuilder listed = new StringBuilder();
        // Although the index stores both chapters first, getNext walks chapter, its sections, then
        // the next chapter, so the listing below is in text order.
        for (TOCItem item = toc.getFirstItem(); item != null; item = toc.getNext(item)) {
            listed.append(item.getTitle()).append('/').append(item.getLevel()).append(' ');
        }
        assertEquals("One/0 One A/1 One B/1 Two/0 ", listed.toString());

        EBook book = new EBook(id, factory, null);
        // "Gamma" lies inside both chapter One's span and section One A's, and the section is the
        // item expected.
        TOCItem here = toc.findItem(book, TEXT.indexOf("Gamma"));
        assertEquals("One A", here.getTitle());
        // getPage is the start offset of the item's span, the same value entry() computed.
        assertEquals(TEXT.indexOf("<h2>One A"), here.getPage());
        assertEquals("One B", toc.getNext(here).getTitle());
        // Before the first section in text order comes its own chapter.
        assertEquals("One", toc.getPrevious(here).getTitle());
        TOCItem two = toc.findItem(book, TEXT.indexOf("Epsilon"));
        assertEquals("Two", two.getTitle());
        // the previous item in text order is the last section of the chapter before
        assertEquals("One B", toc.getPrevious(two).getTitle());
        // The last chapter ends the list, so there is nothing after it.
        assertNull(toc.getNext(two));
        book.closeBook();
        toc.closeBook();
    }
}
