/*
 * Exercises BookDownloader end to end against the local store. One test saves free samples into a
 * folder library that BookManager lists and the book view opens and draws. Another downloads
 * through a connection with a raised retry count and checks that a stream breaking halfway leaves
 * no file behind. A third covers the error code of a cancelled fetch, and a fourth the copying of
 * each store voucher into record 0 of a bought book. The helpers find and downloadSample build a
 * new store per call and rely on the server started by StoreTestBase.
 */
package com.ralvavex.common.library.online;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.filesystem.ReadWritePDB;
import com.ralvavex.common.library.reader.ApplicationCommands;
import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.BookManager;
import com.ralvavex.common.library.reader.BookViewManager_Amazon;
import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.host.AwtFontFactory;
import com.ralvavex.host.AwtGraphics;
import com.ralvavex.host.AwtImageFactory;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.NoKeySecurity;
import com.ralvavex.host.UrlHttpConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest extends StoreTestBase {

    /**
     * JUnit supplies a new empty folder for each test; the broken-download check counts files in a
     * subfolder of it and needs that subfolder empty.
     */
    @TempDir
    File dir;

    /** The overview of the one book the search finds. */
    static BookOverview find(String terms) throws Exception {
        // Builds a fresh store from the first retailer with a new Results, so no expect() is
        // needed before await, and fails unless exactly one book matches.
        Retailer shop = Retailer.getRetailers(connections.createConnection(), events)[0];
        Results results = new Results();
        new EBookStore(shop.getDetails(connections.createConnection(), events), results, connections, utilities)
                .search(null, terms, null);
        assertEquals(1, results.await().books.size());
        return results.books.get(0);
    }

    /** Downloads the free sample of the book titled title into the downloader's folder; returns its database name. */
    static String downloadSample(BookDownloader downloader, String title) throws Exception {
        // The book must offer exactly one file carrying the searched title; downloadBook returns
        // the database name it wrote.
        BookDownloader.DownloadableBook[] files = downloader.fetchBooks(find(title), events);
        assertEquals(1, files.length);
        assertEquals(title, files[0].getTitle());
        return downloader.downloadBook(files[0], events);
    }

    @Test
    void downloadsAFreeSampleThatTheLibraryListsAndTheViewOpens() throws Exception {
        FolderPDBFactory library = new FolderPDBFactory(dir);
        BookDownloader downloader = new BookDownloader(library, connections.createConnection());
        String db = downloadSample(downloader, "Night Trains");
        // The returned name matches what the folder factory derives from the title, which is how
        // BookManager later finds the file.
        assertEquals(library.getDatabaseName("Night Trains"), db);
        downloadSample(downloader, "Stars Above the Sea"); // the same downloader, a second book
        BookItem[] items = new BookManager(library).getBookItems();
        // The test relies on the first-downloaded book being listed at index 0, read back from its
        // header with a single author and the sample flag set.
        assertEquals(2, items.length);
        assertEquals("Night Trains", items[0].getTitle());
        assertEquals("Omar Vale", items[0].getAuthors("; "));
        assertTrue(items[0].isSample());
        assertEquals("Stars Above the Sea", items[1].getTitle());

        // The proxy answers every command method with false when the method returns boolean and
        // with null otherwise, so the view can call any command it needs.
        ApplicationCommands commands = (ApplicationCommands) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ApplicationCommands.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        BookViewManager_Amazon view = BookViewManager_Amazon.createInstance(library, new AwtFontFactory(), new AwtImageFactory(),
                new NoKeySecurity(), commands, null, null, null);
        // The size is set before the book opens, so the layout has a 300 by 400 page to fill and
        // draw.
        view.layout.setSize(300, 400);
        view.openBookAndRestore(items[0], false);
        assertSame(items[0], view.getBookItem());
        BufferedImage page = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        view.layout.draw(new AwtGraphics(page.createGraphics()));
        // Counts pixels whose lowest colour byte is below 0x80; more than 100 such pixels means
        // the drawn page shows text.
        int dark = 0;
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 400; y++) {
                dark += (page.getRGB(x, y) & 0xFF) < 0x80 ? 1 : 0;
            }
        }
        assertTrue(dark > 100);
    }

    @Test
    void downloadsInRangesWhenTheConnectionAsksForThemAndKeepsNoBookWhenTheStreamBreaks() throws Exception {
        BookDownloader.DownloadableBook sample = new BookDownloader(null, connections.createConnection())
                .fetchBooks(find("salt"), events)[0];
        // Raises the retry count to 300. The assertion below requires the book to be longer than
        // twice that, yet the saved file must still equal a plain single download byte for byte.
        UrlHttpConnection ranged = new UrlHttpConnection(10000) {
            @Override
            public int getRetryCount() {
                return 300;
            }
        };
        String db = new BookDownloader(new FolderPDBFactory(dir), ranged).downloadFromUrl(sample.downloadLink, events);
        // With null events, downloadUrl fetches the same link in one go, giving the reference
        // bytes.
        byte[] whole = EBookStore.downloadUrl(sample.downloadLink, connections.createConnection(), null);
        assertTrue(whole.length > 2 * ranged.getRetryCount());
        assertArrayEquals(whole, Files.readAllBytes(new File(db).toPath()));

        // the connection breaks inside the records: no book is kept and none is reported
        File broken = new File(dir, "broken");
        broken.mkdir();
        // Every stream from this connection fails with an IOException once half the book's length
        // has been read, so the break falls partway through the file.
        UrlHttpConnection breaking = new UrlHttpConnection(10000) {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FilterInputStream(super.getInputStream()) {
                    int left = whole.length / 2;

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        if (left <= 0) {
                            throw new IOException("connection reset");
                        }
                        // Each read is capped at what is left, so exactly whole.length / 2 bytes
                        // pass before the failure; an end-of-stream -1 leaves left unchanged
                        // through Math.max.
                        int n = super.read(b, off, Math.min(len, left));
                        left -= Math.max(n, 0);
                        return n;
                    }
                };
            }
        };
        // A null database name together with an empty folder shows the partly written file was
        // removed rather than kept.
        assertNull(new BookDownloader(new FolderPDBFactory(broken), breaking).downloadFromUrl(sample.downloadLink, events));
        assertEquals(0, broken.list().length);
    }

    @Test
    void aCancelledFetchSetsItsErrorCode() throws Exception {
        // A separate Events instance is used because the shared static one must stay uncancelled
        // for the other tests.
        Events cancelled = new Events();
        cancelled.cancelled = true;
        BookDownloader downloader = new BookDownloader(new FolderPDBFactory(dir), connections.createConnection());
        assertNull(downloader.fetchBooks(find("salt"), cancelled));
        // After a cancelled fetch the downloader's error code is -2.
        assertEquals(-2, downloader.getErrorCode());
    }

    @Test
    void writesEveryVoucherOfTheLinesIntoTheBoughtBook() throws Exception {
        FolderPDBFactory library = new FolderPDBFactory(dir);
        byte[] text = "<html><body><p>Two keys</p></body></html>".getBytes(StandardCharsets.UTF_8);
        // Builds a two-record book whose record 0 holds 16 bytes, the header, a one-byte title and
        // then 96 bytes of voucher space, enough for two 48-byte vouchers. The title sits at 16 +
        // headerLength and the voucher area starts one byte later.
        MobiFileHeader header = new MobiFileHeader((short) 1, text.length, 1, (short) 4096, (short) 0, 2, 65001, 7, 4);
        header.headerLength = MobiFileHeader.FFV4_HEADER_LENGTH;
        byte[] record0 = new byte[16 + header.headerLength + 1 + 96];
        header.titleOffset = 16 + header.headerLength;
        header.titleLength = 1;
        record0[header.titleOffset] = 'K';
        header.voucherOffset = header.titleOffset + 1;
        header.voucherLength = 96;
        // writeHeader runs after the title and voucher offsets are set, so those values are
        // written into record0.
        header.writeHeader(record0, 0);
        String file = new File(dir, "keys.prc").getPath();
        ReadWritePDB pdb = new ReadWritePDB(library, file, "Two Keys", "BOOK", null);
        pdb.addRecord(record0);
        pdb.addRecord(text);
        pdb.save();
        // Two 48-byte vouchers, one filled with 1 and one with 2, which the server stores with the
        // added book and marks as bought by the user.
        byte[][] vouchers = new byte[2][48];
        Arrays.fill(vouchers[0], (byte) 1);
        Arrays.fill(vouchers[1], (byte) 2);
        server.markBought(USER, server.addBook("Two Keys", "Kim Lock", Files.readAllBytes(new File(file).toPath()), vouchers));
        // The local copy is deleted so that the later download writes the book into the library
        // afresh.
        new File(file).delete();

        Retailer shop = Retailer.getRetailers(connections.createConnection(), events)[0];
        UserAccount account = Retailer.logon(shop.getId(), USER, PASSWORD, "PID1", connections.createConnection(), events);
        Results results = new Results();
        account.startBookList(connections.createConnection(), results, utilities);
        BookDownloader downloader = new BookDownloader(library, connections.createConnection());
        BookDownloader.DownloadableBook[] files = downloader.fetchBooks(results.await().books.get(0), events);
        // The file entry carries the voucher as text; only its first four characters are checked
        // here.
        assertEquals("AQEB", files[0].voucher.substring(0, 4));
        ReadPDB read = library.openReadPDB(downloader.downloadBook(files[0], events));
        byte[] written = read.readRecord(0);
        read.close();
        // Reads the voucher offset back from the downloaded header. Slot 0 spans at to at+48 and
        // slot 1 spans at+48 to at+96, so bytes 4 to 47 of the second voucher are compared at
        // at+52 to at+96. The first four bytes of each slot are left out of the comparison.
        int at = new MobiFileHeader(null, written, true).voucherOffset;
        assertArrayEquals(Arrays.copyOfRange(vouchers[0], 4, 48), Arrays.copyOfRange(written, at + 4, at + 48));
        assertArrayEquals(Arrays.copyOfRange(vouchers[1], 4, 48), Arrays.copyOfRange(written, at + 52, at + 96));
    }
}
