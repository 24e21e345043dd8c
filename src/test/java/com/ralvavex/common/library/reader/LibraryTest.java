/*
 * Tests the book listing over a temporary folder. Each test builds PRC books with the book helper,
 * which can add a cover metadata item and overwrite the PDB date, then reads them back through new
 * BookManager instances. The first test checks flags, encoding and cover, then rewrites one file
 * at the same size and lists again to see the cached entry. The second checks how an unreadable
 * file is listed and how the three comparators order a fixed set. The third removes a book
 * together with the side file that a content update created.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.filesystem.ReadWritePDB;
import com.ralvavex.common.library.reader.book.ExtraHeaderData;
import com.ralvavex.common.library.reader.book.ExtraHeaderDataItem;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.SampleBook;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

    /**
     * The eight-byte PNG signature followed by one data byte, so the cover read back can be
     * compared byte for byte.
     */
    private static final byte[] COVER = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7};

    @TempDir
    File dir;

    /**
     * A book written by PRCGenerator, its authors and sample flag then added with ExtraHeaderData
     * and its PDB date set to the given seconds.
     */
    private String book(FolderPDBFactory factory, String title, String author, int sample, int date, byte[] image) throws Exception {
        PRCGenerator generator = new PRCGenerator(factory);
        generator.appendHeader("<html><body><p>" + title + "</p>");
        if (image != null) {
            generator.appendImageReference(generator.addImageBytes(image));
        }
        generator.appendHeader("</body></html>");
        // The path comes from the title's first letter, so Beta and Bono land in the same B.prc
        // file.
        String id = new File(dir, title.substring(0, 1) + ".prc").getPath();
        generator.writePdb(id, title);
        SampleBook.addMetadata(factory, id, title, author, sample, 128);
        if (image != null) { // declared as the cover: metadata item 202, the first image record
            // Record 0 is read twice: the first record from ReadPDB is the extra input that
            // loadFromBook takes next to record 0, and ReadWritePDB holds the copy that gets
            // rewritten and saved.
            ReadPDB read = factory.openReadPDB(id);
            byte[] pdbHeader = read.readNextRecord();
            read.close();
            ReadWritePDB write = new ReadWritePDB(factory, id, title, "BOOK", null);
            byte[] record0 = write.getRecord(0);
            ExtraHeaderData metadata = new ExtraHeaderData();
            metadata.loadFromBook(pdbHeader, record0);
            metadata.addItems(new ExtraHeaderDataItem[] {new ExtraHeaderDataItem(new byte[4], 202)}, true);
            metadata.saveMetadata(record0);
            write.setRecord(record0, 0);
            write.save();
        }
        // The date goes in last, straight into the file, as a big-endian int at byte 40, where the
        // PDB header keeps its modification date.
        try (RandomAccessFile file = new RandomAccessFile(id, "rw")) {
            file.seek(40);
            file.writeInt(date);
        }
        return id;
    }

    /** Sets the MOBI content type of the book id (in record 0, whose offset is at byte 78). */
    private static void setType(String id, int type) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(id, "rw")) {
            file.seek(78);
            // Byte 78 is where the first PDB record entry starts, so the int read there is record
            // 0's file offset; 24 bytes on, past the 16-byte PalmDoc header and the MOBI magic and
            // length fields, sits the type.
            file.seek(file.readInt() + 24);
            file.writeInt(type);
        }
    }

    private static String[] titles(BookItem[] items) {
        String[] titles = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = items[i].getTitle();
        }
        return titles;
    }

    @Test
    void listsBooksWithTheirMetadataAgainFromTheCacheAfterARestart() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        // Beta is written first, yet the listing returns Alpha before Beta.
        setType(book(factory, "Beta", "Cy", 0, 200, null), BookItem.TYPE_PERSONAL_DOC);
        book(factory, "Alpha", "Ann", 1, 100, COVER);
        BookItem[] items = new BookManager(factory).getBookItems();
        assertArrayEquals(new String[] {"Alpha", "Beta"}, titles(items));
        assertEquals("Ann", items[0].getAuthors("; "));
        assertTrue(items[0].isSample());
        assertFalse(items[1].isSample());
        assertFalse(items[0].isDictionary() || items[0].isProtected());
        assertFalse(items[0].isSubscription() || items[0].isDocType());
        assertTrue(items[1].isDocType() && !items[1].isAudioType());
        // 65001 is the UTF-8 code page.
        assertEquals(65001, items[0].getEncoding());
        assertTrue(items[0].hasCoverImage());
        assertArrayEquals(COVER, items[0].getCoverBytes());
        assertNull(items[1].getCoverBytes());

        // rewritten with the same file size, the book is still listed as the cache saved it
        book(factory, "Bono", "Cy", 0, 200, null);
        items = new BookManager(factory).getBookItems();
        // Bono has the same author, date and sample flag as Beta, so only the title shows that the
        // cached entry was used instead of the rewritten file.
        assertArrayEquals(new String[] {"Alpha", "Beta"}, titles(items));
        assertEquals("Cy", items[1].getAuthors("; "));
        assertEquals(200, items[1].getDate());
    }

    @Test
    void sortsBooksByTitleAuthorAndDate() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        book(factory, "Alpha", "Zed", 0, 300, null);
        book(factory, "Beta", "Adam", 0, 0, null);
        book(factory, "Gamma", "Mia", 0, 100, null);
        // A three-byte file that holds no book is still listed, as an item titled ERROR that falls
        // between Beta and Gamma, at index 2.
        java.nio.file.Files.write(new File(dir, "E.prc").toPath(), new byte[] {1, 2, 3});
        BookManager manager = new BookManager(factory);
        BookItem[] items = manager.getBookItems();
        BookItem unreadable = items[2];
        assertEquals("ERROR", unreadable.getTitle());
        // an undated book (0) and an unreadable one (-1) are equal in the date order, both ways
        BookManager.BookItemComparator byDate = manager.new BookItemComparator(BookManager.SORT_DATE);
        assertEquals(0, byDate.compareBooks(items[1], unreadable));
        assertEquals(0, byDate.compareBooks(unreadable, items[1]));
        // The unreadable item is left out, so the sorts below order only real books.
        items = new BookItem[] {items[0], items[1], items[3]};
        manager.sortBookItems(items, manager.new BookItemComparator(BookManager.SORT_AUTHOR));
        // Authors Adam, Mia and Zed give this order.
        assertArrayEquals(new String[] {"Beta", "Gamma", "Alpha"}, titles(items));
        // Dates 100 and 300 come in rising order, and the undated Beta (0) goes last.
        manager.sortBookItems(items, manager.new BookItemComparator(BookManager.SORT_DATE));
        assertArrayEquals(new String[] {"Gamma", "Alpha", "Beta"}, titles(items));
        manager.sortBookItems(items, manager.new BookItemComparator(BookManager.SORT_TITLE));
        assertArrayEquals(new String[] {"Alpha", "Beta", "Gamma"}, titles(items));
    }

    @Test
    void removesABookWithItsAnnotationSideFile() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        String id = book(factory, "Alpha", "Ann", 0, 100, null);
        book(factory, "Beta", "Cy", 0, 200, null);
        BookManager manager = new BookManager(factory);
        BookItem alpha = manager.getBookItems()[0];
        // A successful content update creates the side file whose path getDatabaseType returns for
        // the book id.
        assertTrue(alpha.updateContent(120, 2, new byte[] {1, 2, 3}));
        File sideFile = new File(factory.getDatabaseType(id));
        assertTrue(sideFile.isFile());
        // removeBook deletes both files, and the same manager's next listing no longer has Alpha.
        assertTrue(manager.removeBook(alpha));
        assertFalse(sideFile.exists() || new File(id).exists());
        assertArrayEquals(new String[] {"Beta"}, titles(manager.getBookItems()));
    }
}
