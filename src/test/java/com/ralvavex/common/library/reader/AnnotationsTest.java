/*
 * Tests MBPFile, the annotation side file of a book generated into a temporary folder. Each open()
 * builds a new instance from the book's database type and GUID, so reading through a fresh
 * instance shows what was actually stored. Bookmarks, notes and highlights are read back after
 * reopening, then renamed and removed. Overlapping highlights are shown to merge, cut or replace
 * one another. Exports are imported into another book, and a page stack export changes the book's
 * stored positions instead of adding an annotation.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.TestBooks;
import com.ralvavex.host.FolderPDBFactory;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotationsTest {

    /**
     * Colours as 0xRRGGBB values, compared against getColor.
     */
    private static final int RED = 0xCC2211;
    private static final int BLUE = 0x1122CC;

    @TempDir
    File dir;

    /**
     * Set by every call of book(); open() uses the factory of the most recent call, and in the
     * export test both factories point at the same folder.
     */
    private FolderPDBFactory factory;

    /** A book written by PRCGenerator into the temporary folder. */
    private BookItem book(String name) throws Exception {
        factory = new FolderPDBFactory(dir);
        return new BookItem(TestBooks.prc(factory, dir, name, "<html><body><p>The text of " + name + ".</p></body></html>"), factory);
    }

    /** The side file of the book, opened as the view opens it. */
    private MBPFile open(BookItem book) {
        // The cast holds only if the book's database type yields an MBPFile.
        return (MBPFile) AnnotationManager.create(factory, factory.getDatabaseType(book.getIdentifier()), book.getGUID());
    }

    @Test
    void bookmarkNoteAndHighlightComeBackAfterReopenAndCanBeRenamedAndRemoved() throws Exception {
        BookItem book = book("Alpha");
        MBPFile mbp = open(book);
        // The three entries are read back below in creation order with types 1, 2 and 4; the note
        // text holds non-ASCII characters to check they survive storage.
        mbp.createBookmark(100, 1, "Chapter one", new byte[] {1, 2, 3});
        mbp.createNote(200, 220, 200, 2, "word", "A note \u00e9\u2192", new byte[] {4});
        mbp.createHighlight(300, 340, 300, 3, "lit", new byte[] {5}, RED);

        // Created entries are visible from a new instance without saveChanges, whereas the rename
        // and removal below are persisted only by saveChanges.
        AnnotationItem[] all = open(book).getAllAnnotations();
        assertEquals(3, all.length);
        assertEquals(1, all[0].getType());
        assertEquals(100, all[0].getStartPosition());
        assertEquals("Chapter one", all[0].getTitle());
        assertArrayEquals(new byte[] {1, 2, 3}, all[0].getContent());
        assertEquals(2, all[1].getType());
        assertEquals(220, all[1].getEndPosition());
        assertEquals("word", all[1].getSubject());
        assertEquals("A note \u00e9\u2192", all[1].getText());
        assertEquals(4, all[2].getType());
        assertEquals(3, all[2].getPageNumber());
        assertEquals("lit", all[2].getTitle());
        assertEquals(RED, all[2].getColor());

        MBPFile renaming = open(book);
        assertTrue(renaming.setAnnotationText(all[0], "Renamed"));
        assertTrue(renaming.saveChanges());
        MBPFile removing = open(book);
        assertTrue(removing.removeAnnotation(all[1]));
        assertTrue(removing.saveChanges());
        all = open(book).getAllAnnotations();
        assertEquals(2, all.length);
        assertEquals("Renamed", all[0].getTitle());
        assertEquals(4, all[1].getType());
    }

    @Test
    void highlightOverAnotherMergesTheSameColourCutsAnotherAndReplacesANestedOne() throws Exception {
        BookItem book = book("Beta");
        MBPFile mbp = open(book);
        // Highlights a and b are both red and overlap, so they merge into one span titled "ab".
        // Blue c, starting at 200, cuts that span back to 100-200. Red d lies inside c and
        // replaces it, leaving two highlights.
        mbp.createHighlight(100, 200, 100, 1, "a", new byte[] {1}, RED);
        mbp.createHighlight(150, 250, 150, 1, "b", new byte[] {2}, RED);
        mbp.createHighlight(200, 300, 200, 1, "c", new byte[] {3}, BLUE);
        mbp.createHighlight(220, 280, 220, 1, "d", new byte[] {4}, RED);

        AnnotationItem[] all = open(book).getAllAnnotations();
        assertEquals(2, all.length);
        assertEquals(100, all[0].getStartPosition());
        assertEquals(200, all[0].getEndPosition());
        assertEquals("ab", all[0].getTitle());
        assertEquals(RED, all[0].getColor());
        assertEquals(220, all[1].getStartPosition());
        assertEquals(280, all[1].getEndPosition());
        assertEquals("d", all[1].getTitle());
    }

    @Test
    void exportImportsIntoAnotherBookAndThePageStackExportSetsTheLastPosition() throws Exception {
        BookItem first = book("Gamma");
        BookItem second = book("Delta");
        MBPFile source = open(first);
        // createHighlight returns the item that exportAnnotation turns into a portable export.
        AnnotationExport export = source.exportAnnotation(source.createHighlight(10, 20, 10, 1, "x", new byte[] {7, 8}, BLUE));
        AnnotationExport bookmark = source.exportAnnotation(source.createBookmark(40, 1, "Mark", new byte[] {6}));
        assertTrue(source.containsExport(bookmark));

        MBPFile target = open(second);
        assertFalse(target.containsExport(export));
        // Both exports go into the second book; a fresh instance then finds the highlight export
        // there.
        target.importAnnotation(export);
        target.importAnnotation(bookmark);
        assertTrue(open(second).containsExport(export));
        MBPFile deleting = open(second);
        // deleteExported removes the imported bookmark, but only after saveChanges does a new
        // instance stop finding it, leaving the highlight as the only annotation.
        assertTrue(deleting.containsExport(bookmark) && deleting.deleteExported(bookmark) && deleting.saveChanges());
        assertFalse(open(second).containsExport(bookmark));
        AnnotationItem imported = open(second).getAllAnnotations()[0];
        assertEquals(BLUE, imported.getColor());
        assertArrayEquals(new byte[] {7, 8}, imported.getContent());

        // Importing a type 128 export returns null and adds no annotation; instead its pos,
        // pageNumber and stackImage are written into the book's record.
        AnnotationExport stack = new AnnotationExport();
        stack.type = 128;
        stack.pos = 1234;
        stack.pageNumber = 5;
        stack.stackImage = new byte[] {9, 9, 9};
        assertNull(target.importAnnotation(stack));
        // A new BookItem is read so that the stored values appear: contentEnd 1234 from pos,
        // contentStart 5 from pageNumber, and the stack image as the mbp bytes.
        BookItem again = new BookItem(second.getIdentifier(), factory);
        assertEquals(1234, again.getContentEnd());
        assertEquals(5, again.getContentStart());
        assertArrayEquals(new byte[] {9, 9, 9}, again.getMbpBytes());
    }
}
