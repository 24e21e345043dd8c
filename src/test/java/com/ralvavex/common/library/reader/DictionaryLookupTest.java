/*
 * Checks dictionary lookup over a library folder. IndexBrowseTest.dictionary puts a dictionary
 * book in the folder, and BookManager.lookup answers with the matching index items and their text
 * offsets. An unknown word gives an empty array. NoDictionaryException is thrown both for the call
 * with 12 against that book and for a folder with no books.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralvavex.host.FolderPDBFactory;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryLookupTest {

    @TempDir
    File dir;

    @Test
    void looksUpAWordInTheDictionariesOfTheLibrary() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        IndexBrowseTest.dictionary(factory, dir);
        BookManager manager = new BookManager(factory);

        IndexItem[] found = manager.lookup("banana", 9);
        assertEquals(1, found.length);
        assertEquals("banana", found[0].getTitle());
        // getPos is the absolute offset of the banana entry, but getEndPosition here gives the
        // entry's length, the distance to the cherry entry.
        assertEquals(IndexBrowseTest.TEXT.indexOf("<p><b>banana"), found[0].getPos());
        assertEquals(IndexBrowseTest.TEXT.indexOf("<p><b>cherry") - IndexBrowseTest.TEXT.indexOf("<p><b>banana"), found[0].getEndPosition());
        assertEquals(0, manager.lookup("durian", 9).length);
        BookItem dictionary = manager.getBookItems()[0];
        assertThrows(NoDictionaryException.class, () -> manager.lookup("banana", 12, dictionary));
        File empty = new File(dir, "empty");
        empty.mkdir();
        assertThrows(NoDictionaryException.class, () -> new BookManager(new FolderPDBFactory(empty)).lookup("banana", 9));
    }
}
