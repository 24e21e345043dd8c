/*
 * Searches a generated three-paragraph book through BookManager. It checks each match's offsets
 * and context text, that a later start position skips earlier matches, and that a missing word
 * reports nothing and closes unsuccessfully. The search reports back asynchronously, so Events
 * collects found items and releases a latch in close, and search() waits on it.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.TestBooks;
import com.ralvavex.host.AwtFontFactory;
import com.ralvavex.host.FolderPDBFactory;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookSearchTest {

    /**
     * The asserted offsets are indexes into this HTML string itself, markup included, so editing
     * the tags moves every expected position.
     */
    private static final String TEXT = "<html><head><title>Pets</title></head><body><p>The cat sat on the mat.</p>"
            + "<p>A dog ran far away.</p><p>The cat slept all day long.</p></body></html>";

    @TempDir
    File dir;

    /** Collects the found items until the search closes. */
    private static class Events implements SearchEvents {
        /**
         * A raw Vector filled by onItemFound; its elements are cast back to FoundItem when read.
         */
        final Vector found = new Vector();
        final CountDownLatch closed = new CountDownLatch(1);
        boolean succeeded;

        public void onProgress(int position, int max) {
        }

        public void onPosition(int position) {
        }

        public boolean isCancelled() {
            return false;
        }

        public void onItemFound(FoundItem item) {
            found.addElement(item);
        }

        public void close(boolean succeeded) {
            this.succeeded = succeeded;
            closed.countDown();
        }
    }

    /**
     * Starts a search for word from offset startFrom, with the remaining arguments fixed, and
     * waits up to 20 seconds for close.
     */
    private static Events search(BookManager manager, BookItem book, String word, int startFrom) throws Exception {
        Events events = new Events();
        manager.search(events, word, 0, startFrom, -1, book, null, new AwtFontFactory(), 600, 800);
        assertTrue(events.closed.await(20, TimeUnit.SECONDS));
        return events;
    }

    @Test
    void reportsEachMatchWithItsPositionAndContext() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        TestBooks.prc(factory, dir, "Pets", TEXT);
        BookManager manager = new BookManager(factory);
        BookItem book = manager.getBookItems()[0];

        Events all = search(manager, book, "cat", 0);
        assertEquals(2, all.found.size());
        FoundItem first = (FoundItem) all.found.elementAt(0);
        FoundItem second = (FoundItem) all.found.elementAt(1);
        assertEquals(TEXT.indexOf("cat"), first.getStartOffset());
        // The end offset is the start plus the word's length, 3 for "cat".
        assertEquals(TEXT.indexOf("cat") + 3, first.getEndOffset());
        assertTrue(first.getText().contains("cat sat on"), first.getText());
        assertEquals(TEXT.lastIndexOf("cat"), second.getStartOffset());
        assertTrue(second.getText().contains("cat slept"), second.getText());

        // from a later position only the matches after it are reported
        Events later = search(manager, book, "cat", TEXT.indexOf("dog"));
        assertEquals(1, later.found.size());
        assertEquals(TEXT.lastIndexOf("cat"), ((FoundItem) later.found.elementAt(0)).getStartOffset());

        Events none = search(manager, book, "horse", 0);
        assertEquals(0, none.found.size());
        // With no match, close is called with false.
        assertFalse(none.succeeded);
    }
}
