/*
 * Drives EBook over small books written into a temporary folder: one made by PRCGenerator, and
 * others assembled record by record with writeBook from a MobiFileHeader plus PalmDoc or HUFF/CDIC
 * records from TestBooks. readAll walks the whole text through getBuffer and getEndPosition. Each
 * reading test compares the decoded text with what it wrote, checks one buffer at a chosen byte
 * position, then closes the book. The last test checks which InvalidBookException message is
 * raised by an unknown version, a header shorter than its version needs, and a truncated file.
 */
package com.ralvavex.common.library.reader.bookreader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralvavex.common.TestBooks;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.filesystem.ReadWritePDB;
import com.ralvavex.common.library.reader.InvalidBookException;
import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.NoKeySecurity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EBookTest {

    /**
     * The PNG signature plus three bytes; the image record read back must equal it exactly.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    @TempDir
    File dir;

    private static String readAll(EBook book) {
        StringBuilder text = new StringBuilder();
        // Positions are byte offsets into the text. Each pass asks for the buffer at pos, appends
        // its first length characters and continues at the position getEndPosition reports, until
        // the header's text length is reached.
        for (int pos = 0; pos < book.header.getTextLength();) {
            EBook.SBuffer buffer = book.getBuffer(pos);
            text.append(buffer.text, 0, buffer.length);
            pos = book.getEndPosition(buffer);
        }
        return text.toString();
    }

    /** A book with the given header (plus a one-letter title) and records, written by ReadWritePDB. */
    private String writeBook(FolderPDBFactory factory, MobiFileHeader header, byte[]... records) {
        // Record 0 is the 16-byte PalmDoc header, then headerLength bytes of MOBI header, then one
        // title byte; the title fields are set before writeHeader so they point at that last byte.
        byte[] record0 = new byte[16 + header.headerLength + 1];
        header.titleOffset = record0.length - 1;
        header.titleLength = 1;
        record0[record0.length - 1] = 'T';
        header.writeHeader(record0, 0);
        // The name counts the entries already in dir, so a second book in the same test gets a new
        // file.
        String id = new File(dir, "book" + dir.list().length + ".pdb").getPath();
        ReadWritePDB pdb = new ReadWritePDB(factory, id, "T", "BOOK", null);
        pdb.addRecord(record0);
        for (int i = 0; i < records.length; i++) {
            pdb.addRecord(records[i]);
        }
        pdb.save();
        return id;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (int i = 0; i < parts.length; i++) {
            // Each part grows the array by its own length and is copied in at the old end; with no
            // parts the result is empty.
            int at = all.length;
            all = Arrays.copyOf(all, at + parts[i].length);
            System.arraycopy(parts[i], 0, all, at, parts[i].length);
        }
        return all;
    }

    @Test
    void readsTextAnchorAndImageOfAGeneratedBook() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        PRCGenerator generator = new PRCGenerator(factory);
        // The anchor and image are registered before any text; their numbers are used later for
        // the reference, the location and the img tag.
        int anchor = generator.addAnchor();
        int image = generator.addImageBytes(IMAGE);
        StringBuilder expected = new StringBuilder("<html><body><p>Caf\u00e9 cr\u00e8me</p>");
        generator.appendHeader(expected.toString());
        generator.appendAnchorReference(anchor);
        // A char index into expected, where the placeholder anchor link starts.
        int reference = expected.length();
        expected.append("<A FILEPOS=\"0000000000\">");
        for (int i = 0; i < 150; i++) { // the 4096-byte record boundary cuts an e-acute
            // Each paragraph is 35 UTF-8 bytes mixing 2-, 3- and 4-byte characters; after the
            // 55-byte start, 115 of them end at byte 4080, so byte 4096 falls 16 bytes into
            // paragraph 116.
            generator.appendHeader("<p>Cr\u00e8me br\u00fbl\u00e9e a \u20ac4 \ud83c\udf70.</p>");
            expected.append("<p>Cr\u00e8me br\u00fbl\u00e9e a \u20ac4 \ud83c\udf70.</p>");
        }
        generator.appendAnchorLocation(anchor);
        // The location is a count of UTF-8 bytes, not chars, matching the byte positions that
        // getBuffer takes.
        int location = expected.toString().getBytes(StandardCharsets.UTF_8).length;
        generator.appendHeader("<h2>Two</h2>");
        generator.appendImageReference(image);
        generator.appendHeader("</body></html>");
        expected.append("<h2>Two</h2><img recindex=\"0000000001\" ></body></html>");
        String filePos = String.format("%010d", location);
        // The opening part of the link is 12 chars long, so chars 12 to 22 after reference are the
        // ten zero digits, replaced by the location padded to ten digits.
        expected.replace(reference + 12, reference + 22, filePos);
        String id = new File(dir, "generated.prc").getPath();
        generator.writePdb(id, "G\u00e9n\u00e9r\u00e9");

        EBook book = new EBook(id, factory, new NoKeySecurity());
        assertEquals("G\u00e9n\u00e9r\u00e9", book.header.getTitle());
        assertEquals(expected.toString(), readAll(book));
        assertEquals(expected.toString().getBytes(StandardCharsets.UTF_8).length, book.header.getTextLength());
        // At the anchor's byte position, the buffer's currentPos lands on the heading that follows
        // the anchor.
        EBook.SBuffer at = book.getBuffer(location);
        assertEquals("<h2>Two</h2>", new String(at.text, at.currentPos, 12));
        assertArrayEquals(IMAGE, book.getImageRecord(1));
        byte[] header = new byte[224]; // the header written again gives the generated one back
        assertEquals(224, book.header.writeHeader(header, 0));
        // The rewritten bytes match the first 224 bytes of record 0 as stored.
        assertArrayEquals(Arrays.copyOf(book.getPdb().readRecord(0), 224), header);
        book.closeBook();
    }

    @Test
    void decodesPalmDocRecordsWithTrailingEntriesAndSplitUtf8() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        char[] filler = new char[4095];
        Arrays.fill(filler, 'a');
        // 4095 ASCII bytes and then a two-byte e-acute put its first byte last in the first 4096
        // and its second byte at offset 4096.
        String text = new String(filler) + "\u00e9 tail text \u00fc, tail text end";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Code page 65001 is UTF-8; the text length given is the byte length, not the char length.
        MobiFileHeader header = new MobiFileHeader((short) 2, bytes.length, 2, (short) 4096, (short) 0, 2, 65001, 7, 4);
        header.version = 6;
        header.headerLength = 228;
        // Bits 0 and 1 ask for a multibyte trailer plus one more trailing entry, which sits at the
        // record's end after the multibyte bytes.
        header.trailingEntriesFlags = 3;
        byte[] entry = {0x12, 0x34, (byte) 0x83}; // an index trailer entry, sized by its last byte
        // record 1 ends inside the e-acute: its last byte follows the text as a multibyte entry
        byte[] first = concat(TestBooks.palmDoc(Arrays.copyOf(bytes, 4096)), new byte[] {bytes[4096], 1}, entry);
        // The second record's multibyte count is 0, so nothing is carried over; its entry ends in
        // 0x83, whose high bit ends the size read backwards and whose value 3 covers the whole
        // entry.
        byte[] second = concat(TestBooks.palmDoc(Arrays.copyOfRange(bytes, 4096, bytes.length)), new byte[] {0}, entry);
        EBook book = new EBook(writeBook(factory, header, first, second), factory, new NoKeySecurity());
        assertEquals(text, readAll(book));
        // Byte 4097 is just past the e-acute that spans both records, so the buffer begins at the
        // second record's 4096 and currentPos sits on the space before tail.
        EBook.SBuffer buffer = book.getBuffer(4097);
        assertEquals(4096, buffer.beginPos);
        assertEquals(" tail", new String(buffer.text, buffer.currentPos, 5));
        book.closeBook();
    }

    @Test
    void decodesHuffCdicRecords() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        String one = "The quick brown fox jumps over the lazy dog. The fox again and again! ";
        String two = "The second record: pack my box with five dozen liquor jugs.";
        byte[][] huff = TestBooks.huffCdic(new byte[][] {one.getBytes("cp1252"), two.getBytes("cp1252")});
        // Code page 1252 matches the cp1252 bytes, so the text length is the sum of the two string
        // lengths.
        MobiFileHeader header = new MobiFileHeader((short) 0x4448, one.length() + two.length(), 2, (short) 4096, (short) 0, 2, 1252, 7, 4);
        header.huffRecordOffset = 3;
        header.huffRecordCount = 2;
        header.recordTableOffset = 5;
        header.recordTableCount = 1;
        // Text goes in records 1 and 2 (huff[2], huff[3]), the pair that huffRecordOffset and
        // huffRecordCount name in records 3 and 4, and the DATP record, holding both plain record
        // lengths, in record 5.
        String id = writeBook(factory, header, huff[2], huff[3], huff[0], huff[1],
                TestBooks.datp(new int[] {one.length(), two.length()}));
        EBook book = new EBook(id, factory, new NoKeySecurity());
        assertEquals(one + two, readAll(book));
        // Everything is single-byte, so one.length() + 4 skips the leading "The " of the second
        // record.
        EBook.SBuffer buffer = book.getBuffer(one.length() + 4);
        assertEquals("second", new String(buffer.text, buffer.currentPos, 6));
        book.closeBook();
    }

    @Test
    void refusesTruncatedAndUnknownVersionBooks() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        MobiFileHeader header = new MobiFileHeader((short) 1, 5, 1, (short) 4096, (short) 0, 2, 1252, 7, 4);
        header.version = 8;
        header.headerLength = 232;
        String id = writeBook(factory, header, "Hello".getBytes("cp1252"));
        InvalidBookException unknown = assertThrows(InvalidBookException.class, () -> new EBook(id, factory, new NoKeySecurity()));
        assertEquals(InvalidBookException.BOOK_NOT_SUPPORTED, unknown.getMessage());

        // The same header object is reused, now with version 4 but a header length that is too
        // short for it.
        header.version = 4;
        header.headerLength = 116; // shorter than a version 4 header
        String shortHeader = writeBook(factory, header, "Hello".getBytes("cp1252"));
        InvalidBookException corrupted = assertThrows(InvalidBookException.class, () -> new EBook(shortHeader, factory, new NoKeySecurity()));
        assertEquals(InvalidBookException.CORRUPTED, corrupted.getMessage());

        // Record 0 of the version 8 book is 16 + 232 + 1 = 249 bytes and record 1 is 5, so cutting
        // 100 bytes removes all of Hello and 95 bytes of record 0; this file then gives
        // CORRUPTED_FILE, not the unsupported message it gave before.
        try (RandomAccessFile file = new RandomAccessFile(id, "rw")) {
            file.setLength(file.length() - 100); // cut inside record 0
        }
        InvalidBookException truncated = assertThrows(InvalidBookException.class, () -> new EBook(id, factory, new NoKeySecurity()));
        assertEquals(InvalidBookException.CORRUPTED_FILE, truncated.getMessage());
    }
}
