/*
 * Downloads e-books over one HTTP connection into databases made by a PDBFactory. fetchBooks reads
 * an XML listing and turns each File entry into a DownloadableBook with links, title, vouchers and
 * shared metadata. downloadBook streams one link as a PDB: readHeader reads up to record 0's
 * offset, then readRecord reads records in offset order, and the first is patched with vouchers
 * and metadata before writing. Header, record counters, bytesRead and totalLength are instance
 * state shared by these steps, so one instance serves one download at a time.
 */
package com.ralvavex.common.library.online;

import com.amazon.system.net.HttpConnection;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.PDBUtilities;
import com.ralvavex.common.filesystem.WritePDB;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.library.reader.book.ExtraHeaderData;
import com.ralvavex.common.library.reader.book.ExtraHeaderDataException;
import com.ralvavex.common.library.reader.book.MetaDataCollection;
import com.ralvavex.common.library.reader.book.MobiFileHeaderSecure;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.net.HttpConnectionInputStream;
import com.ralvavex.common.net.StringStream;
import com.ralvavex.common.net.WebLoader;
import com.ralvavex.common.net.XmlQuickReader;
import com.ralvavex.common.util.Crypto;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Simple downloader.
 * 
 */
public class BookDownloader {

    /**
     * One downloadable file from a listing. Its fields are package-visible and set while parsing,
     * and metaData is the one object shared by every book of the same listing.
     */
    public static class DownloadableBook {
        String title;
        String downloadLink;
        String fallbackLink;
        String voucher;
        MetaDataCollection metaData;

        private DownloadableBook() {
        }

        /**
         * getter for booktitle
         * 
         * @return Title
         */
        public String getTitle() {
            return title;
        }

        /**
         * Returns the index of the earliest space, newline, carriage return, tab, comma or NUL
         * char at or after pBegIndex. If there is none, it returns the string length while
         * pBegIndex is within it, else -1. For "AB,CD" it gives 2 from 0, 5 from 3, then -1 from
         * 6, which ends the token loop.
         */
        private int findSeparator(int pBegIndex) {
            int beg = voucher.indexOf(' ', pBegIndex);
            int pos = voucher.indexOf('\n', pBegIndex);
            if (beg < 0 || (pos >= 0 && pos < beg)) {
                beg = pos;
            }
            pos = voucher.indexOf('\r', pBegIndex);
            if (beg < 0 || (pos >= 0 && pos < beg)) {
                beg = pos;
            }
            pos = voucher.indexOf('\t', pBegIndex);
            if (beg < 0 || (pos >= 0 && pos < beg)) {
                beg = pos;
            }
            pos = voucher.indexOf(',', pBegIndex);
            if (beg < 0 || (pos >= 0 && pos < beg)) {
                beg = pos;
            }
            pos = voucher.indexOf(0, pBegIndex);
            if (beg < 0 || (pos >= 0 && pos < beg)) {
                beg = pos;
            }

            if (beg < 0 && pBegIndex <= voucher.length()) {
                beg = voucher.length();
            }
            return beg;
        }

        /**
         * Splits voucher at the separators above and decodes each token with Crypto. Only results
         * longer than two bytes are kept, in token order. Requires voucher to be non-null.
         */
        private byte[][] parseVouchers() {
            final Crypto crypto = new Crypto();
            int start = 0;
            int sep = findSeparator(start);
            final Vector vouchers = new Vector();
            while (sep >= 0) {
                byte[] voucherBytes = crypto.decode(voucher.substring(start, sep));
                if (voucherBytes.length > 2) {
                    vouchers.addElement(voucherBytes);
                }
                start = sep + 1;
                sep = findSeparator(start);
            }
            final byte[][] voucherArray = new byte[vouchers.size()][];
            for (int i = 0; i < vouchers.size(); i++) {
                voucherArray[i] = (byte[])vouchers.elementAt(i);
            }
            return voucherArray;
        }
    }

    /**
     * size of the header of a pdbfile
     */
    private static final int PDB_HEADER_SIZE = 78;

    private HttpConnection connection;
    private InputStream inputStream;

    /**
     * Number of records in the stream, read from the header; readRecord stops once recordIndex
     * reaches it.
     */
    private int recordCount;
    private int recordIndex = 0;
    private byte[] header;
    private int totalLength;
    /**
     * Stream position: bytes consumed so far, counting the header and skipped gaps, used to skip
     * forward to each record's offset.
     */
    private int bytesRead = 0;
    /**
     * Stays -1 until a failure is recorded. -2 marks a cancelled listing fetch, and other values
     * are response codes from the loader or connect call. Later calls do not reset it.
     */
    private int errorCode = -1;
    private PDBFactory pdbFactory;

    public BookDownloader(PDBFactory pPDBFactory, HttpConnection pIntConnect) {
        pdbFactory = pPDBFactory;
        connection = pIntConnect;
    }

    /**
     * Fetch books preferences.
     * 
     * @param pOverviewPage to be downloaded
     * @param pConnectionEvents to follow the state of the connection.
     * @return the list of book to download, null if an error occurs
     */
    public final DownloadableBook[] fetchBooks(BookOverview pOverviewPage, ConnectionEvents pConnectionEvents) {
        Log.logIf(8, pConnectionEvents == null, "download : ConnectionEvents is null");
        if (pConnectionEvents == null) {
            return null;
        }
        // Without a non-empty listing link, nothing is fetched and null is returned.
        if (pOverviewPage.getDownloadLink() != null && pOverviewPage.getDownloadLink().length() >= 1) {
            Log.log(2, "download: Downloading infos: " + pOverviewPage.getDownloadLink());
            pConnectionEvents.setProgress(1);

            final WebLoader webReader = new WebLoader(connection);
            final String string = webReader.download(pOverviewPage.getDownloadLink(), null);
            Log.log(2, "XML :" + string);
            // TODO analyze result !!!
            if (pConnectionEvents.isCancelled() || string == null) {
                // A non-null body here means the fetch was cancelled, recorded as -2. A null body
                // records the loader's response code.
                if (string != null) {
                    errorCode = -2;
                } else {
                    errorCode = webReader.getResponseCode();
                }
                return null;
            }
            pConnectionEvents.setProgress(50);
            final XmlQuickReader r = new XmlQuickReader(new StringStream(string), true);
            final MetaDataCollection fc = new MetaDataCollection();
            final Vector files = new Vector();
            DownloadableBook file = null;
            // Each File tag starts a new entry, and the tags after it fill that entry until the
            // next File tag. BookID, CommerceID and DrmID go into the one MetaDataCollection
            // shared by all entries, so their last values apply to every entry.
            while (r.next()) {
                if ("BookID".equals(r.getTagName())) {
                    fc.imprint = r.value();
                } else if ("CommerceID".equals(r.getTagName())) {
                    fc.publisher = r.value();
                } else if ("DrmID".equals(r.getTagName())) {
                    fc.author = r.value();
                } else if ("File".equals(r.getTagName())) {
                    // Progress rises by 5 per kept entry from 50, e.g. 60 with two entries kept,
                    // and stays at 99 from ten entries on.
                    pConnectionEvents.setProgress(files.size() < 10 ? 50 + files.size() * 5 : 99);
                    // The finished entry is kept only if one of its links is longer than five
                    // characters, the same test downloadBook uses to pick a URL.
                    if (file != null
                            && ((file.downloadLink != null && file.downloadLink.length() > 5) || (file.fallbackLink != null && file.fallbackLink
                                    .length() > 5))) {
                        files.addElement(file);
                    }
                    file = new DownloadableBook();
                    file.metaData = fc;
                } else if ("DownloadLink".equals(r.getTagName())) {
                    if (file != null) {
                        file.downloadLink = r.value();
                    }
                } else if ("DownloadLink2".equals(r.getTagName())) {
                    if (file != null) {
                        file.fallbackLink = r.value();
                    }
                } else if ("Voucher".equals(r.getTagName())) {
                    if (file != null) {
                        file.voucher = r.value();
                    }
                } else if ("BookTitle".equals(r.getTagName())) {
                    if (file != null) {
                        file.title = r.value();
                    }
                }
            }
            // Flush the last entry, which no later File tag closes.
            if (file != null
                    && (file.downloadLink != null && file.downloadLink.length() > 5 || file.fallbackLink != null && file.fallbackLink
                            .length() > 5)) {
                files.addElement(file);
            }
            final DownloadableBook[] books = new DownloadableBook[files.size()];
            for (int i = 0; i < books.length; i++) {
                books[i] = (DownloadableBook)files.elementAt(i);
            }
            return books;
        } else {
            Log.log(8, "the bookOverview given to the download function is not valid");
            return null;
        }
    }

    /**
     * Download a book from its URL and add it to the pdbFactory.
     * @param pDownloadLink URL to ask for the download
     * @param pConnectionEvents interface for following the download.
     * @return the name of the books if successfully downloaded, null otherwise.
     */
    public final String downloadFromUrl(String pDownloadLink, ConnectionEvents pConnectionEvents) {
        // The book has no voucher or metadata, so its first record is stored unchanged.
        DownloadableBook downloadableBook = new DownloadableBook();
        downloadableBook.downloadLink = pDownloadLink;
        return downloadBook(downloadableBook, pConnectionEvents);
    }

    /**
     * Download a book and add it to the pdbFactory.
     * @param pBook to download
     * @param pConnectionEvents to follow the state of the connection.
     * @return the name of the books if successfully downloaded, null otherwise.
     */
    public final String downloadBook(DownloadableBook pBook, ConnectionEvents pConnectionEvents) {
        if (pBook.downloadLink != null || pBook.fallbackLink != null) {
            String url = null;
            // The primary link is used unless it is five characters or shorter, and only then the
            // fallback link.
            if (pBook.downloadLink != null && pBook.downloadLink.length() > 5) {
                url = pBook.downloadLink;
            } else if (pBook.fallbackLink != null && pBook.fallbackLink.length() > 5) {
                url = pBook.fallbackLink;
            }
            if (url == null) {
                Log.log(8, "No valid URL is contained in the book");
                return null;
            }
            boolean error = false;
            String newDb = null;
            Log.log(2, "download: Downloading " + url);

            // Reset the per-download counters so the instance can run another download; errorCode
            // is not reset.
            recordCount = 0;
            recordIndex = 0;
            bytesRead = 0;
            int ret = WebLoader.connect(connection, url);
            // Only full and partial-content responses go on; any other code is kept in errorCode.
            if (ret != WebLoader.HTTP_OK && ret != WebLoader.HTTP_PARTIAL) {
                error = true;
                errorCode = ret;
                Log.log(8, "error HTTPConnection failed");
            }
            if (!error) {
                final String contentType = connection.getContentType();
                // The content type must be present and match exactly. A mismatch is an error, but
                // unlike a bad status it leaves errorCode unchanged.
                if (contentType == null) {
                    Log.log(4, "HTTP GET Failed for " + url);
                    error = true;

                } else if (!contentType.equals("application/x-ralvavex-ebook")) {
                    Log.log(4, "ContentType is not application/x-ralvavex-ebook for " + url + "\nbut :"
                            + connection.getContentType());
                    // if the contentType is not correct, do not continue, it is an error
                    error = true;
                }
                if (pConnectionEvents != null) {
                    pConnectionEvents.setProgress(12);
                }
            }

            /*
             * OpenStream
             */
            if (!error) {
                try {
                    // A partial response gets a stream that wraps the connection and URL instead
                    // of the connection's own stream.
                    if (ret == WebLoader.HTTP_PARTIAL) {
                        inputStream = new HttpConnectionInputStream(connection, url);
                    } else {
                        inputStream = connection.getInputStream();
                    }

                } catch (IOException e1) {
                    Log.log(4, "HTTP Connection getInputStream failed ", e1);
                    error = true;
                }

                // Guards the int cast of the content length below.
                if (connection.getContentLength() > (long)Integer.MAX_VALUE) {
                    Log.log(8, "Data length is too big (> Integer.MAXVALUE)");
                    error = true;
                }

                if (!error) {
                    if (ret == WebLoader.HTTP_OK) {
                        totalLength = (int)connection.getContentLength();
                    } else {
                        try {
                            // Content-Range=bytes 0-1/24848944
                            final String range = connection.getHeaderField("Content-Range");
                            // The total size is the number after the slash in Content-Range, so a
                            // header ending in /5000 gives 5000.
                            totalLength = Integer.parseInt(range.substring(range.indexOf('/') + 1));
                            Log.log(2, "partial content: " + range);
                        } catch (IOException e) {
                            Log.log(8, "error", e);
                        }
                    }
                    if (pConnectionEvents != null) {
                        // Reports totalLength to the listener before progress moves to 15.
                        pConnectionEvents.onErrorCode(totalLength);
                        pConnectionEvents.setProgress(15);
                    }

                    try {
                        // Fills header and recordCount. After complete reads it leaves bytesRead
                        // at record 0's offset, which readRecord relies on.
                        readHeader();
                    } catch (IOException e1) {
                        Log.log(4, "HTTP Connection error while retreiving header ", e1);
                        error = true;
                    }
                    if (pConnectionEvents != null) {
                        if (pConnectionEvents.isCancelled()) {
                            error = true;
                        }
                        pConnectionEvents.setProgress(20);
                    }
                }
                if (!error) {
                    final String name = PDBUtilities.readName(header);
                    // The name from the header passes through the factory to get the database name
                    // used for writing and, on failure, for deletion.
                    newDb = pdbFactory.getDatabaseName(name);
                    final WritePDB wpdb = pdbFactory.createWritePDB(newDb, header);
                    if (wpdb == null) {
                        return null;
                    }

                    int indexRecord = 0;
                    // The loop ends when readRecord returns null, after the last record or on a
                    // read error, or when cancelled.
                    for (byte[] redRec = null; !error && (redRec = readRecord()) != null;) {
                        indexRecord++;
                        // TODO check result, that means put it in connectionevent ?
                        if (indexRecord == 1 && pBook.voucher != null) {
                            insertVouchers(redRec, pBook);
                            Log.log(2, "insert vouchers successfull --> insert Basic extraHeaderDatas");
                            try {
                                if (pBook.metaData != null) {
                                    insertMetaData(header, redRec, pBook.metaData);
                                }
                            } catch (ExtraHeaderDataException e) {
                                Log.log(8, "Error while inserting metadatas, but record is still added", e);
                            }
                        }

                        if (pConnectionEvents != null) {
                            if (pConnectionEvents.isCancelled()) {
                                error = true;
                            } else {
                                // Example: 500 of 1000 bytes read gives 20 + 80 * 500 / 1000 = 60.
                                pConnectionEvents.setProgress(20 + 80 * bytesRead / totalLength);
                                pConnectionEvents.onStateChanged(bytesRead);
                            }
                        }
                        // A record read after cancellation is not written.
                        if (!error) {
                            wpdb.writeRecord(redRec);
                        }
                    }
                    // Records left unread mean readRecord stopped early, so the download counts as
                    // failed.
                    if (recordIndex < recordCount) {
                        error = true;
                    }
                    // The database is closed in every case and deleted on any error or
                    // cancellation, so no partial book remains.
                    wpdb.close();
                    if (error) {
                        pdbFactory.deleteDatabase(newDb);
                    }
                }
            }
            // The stream and connection are closed on success and on error alike, and the stream
            // field is cleared for the next download.
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    Log.log(4, "stream error while closing ", e);
                }
            }
            try {
                connection.close();
            } catch (IOException e1) {
                Log.log(4, "HTTP Connection error while closing ", e1);
            }
            if (error) {
                return null;
            }
            return newDb;
        }
        Log.log(8, "informations for download are not filled");
        return null;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    /**
     * Decodes the voucher text and hands the results to MobiFileHeaderSecure to insert into the
     * first record.
     */
    private void insertVouchers(byte[] pFirstRecord, DownloadableBook pBook) {
        Log.log(2, "insert vouchers");
        MobiFileHeaderSecure.insertVouchers(pFirstRecord, pBook.parseVouchers());
    }

    /**
     * @param pHeader header of the mobipocketfile
     * @param pRecord0 record 0 of the ralvaVexFile
     * @param pMetaData the metadata to insert.
     */
    private void insertMetaData(byte[] pHeader, byte[] pRecord0, MetaDataCollection pMetaData)
            throws ExtraHeaderDataException {
        // Loads the extra header data from the header and record 0, applies the listing's
        // metadata, and writes the result back into record 0 in place.
        ExtraHeaderData extraHeaderData = new ExtraHeaderData();
        extraHeaderData.loadFromBook(pHeader, pRecord0);
        extraHeaderData.applyMetaData(pMetaData);
        extraHeaderData.saveMetadata(pRecord0);
    }

    private byte[] readRecord() {
        byte[] rec = null;
        // Once every record is read, this returns null, which ends the write loop.
        if (recordIndex < recordCount) {
            final int off = PDBUtilities.readRecordOffset(header, recordIndex);
            int length;
            // A record ends where the next begins, and the last one ends at totalLength. Offsets
            // 100 and 250 give a 150-byte record.
            if (recordIndex < recordCount - 1) {
                length = PDBUtilities.readRecordOffset(header, recordIndex + 1);
            } else {
                length = totalLength;
            }
            // The stream only moves forward. An offset behind bytesRead, an end before the start,
            // or an end past a known total is rejected.
            if (off < bytesRead || length < off || (totalLength > 0 && length > totalLength)) {
                Log.log(4, "invalid record offset in downloaded data");
                return null;
            }
            try {
                // Skips any gap between the end of the previous record and this offset.
                inputStream.skip(off - bytesRead);
            } catch (IOException e2) {
                Log.log(4, "HTTP Connection error calling read() ", e2);
                return null;
            }
            bytesRead = off;
            rec = new byte[length - off];
            int rd = 0;
            // Reads until the record is full. A read returning 0 or -1 ends early, leaving the
            // remaining bytes zero and recordIndex still advanced.
            do {
                int n;
                try {
                    n = inputStream.read(rec, rd, rec.length - rd);
                } catch (IOException e1) {
                    Log.log(4, "HTTP Connection error calling read() ", e1);
                    return null;
                }
                if (n == 0 || n == -1) {
                    break;
                }
                rd += n;
            } while (rd != rec.length);
            bytesRead += rd;
            recordIndex++;
        }
        return rec;
    }

    private void readHeader() throws IOException {
        // Reads the fixed header; a short stream stops the read without error, leaving the rest
        // zero.
        final byte[] head = new byte[PDB_HEADER_SIZE];
        int rd = 0;
        do {
            final int n = inputStream.read(head, rd, head.length - rd);
            if (n == 0 || n == -1) {
                break;
            }
            rd += n;
        } while (rd != head.length);
        bytesRead += rd;

        recordCount = PDBUtilities.readRecordCount(head);
        // With no records, the header is just the fixed part and readRecord returns null at once.
        if (recordCount <= 0) {
            Log.log(4, "PDB without records !!!");
            header = head;
        } else {
            // These four bytes are read as record 0's offset.
            final byte[] headRecordOffset = new byte[4];
            rd = 0;
            do {
                final int n = inputStream.read(headRecordOffset, rd, headRecordOffset.length - rd);
                if (n == 0 || n == -1) {
                    break;
                }
                rd += n;
            } while (rd != headRecordOffset.length);
            bytesRead += rd;

            final int offRecord0 = ByteDataInputStream.readIntAt(headRecordOffset, 0, true);
            // Record 0 cannot start inside the bytes already read (78 + 4 = 82), nor past a known
            // total length.
            if (offRecord0 < PDB_HEADER_SIZE + headRecordOffset.length || (totalLength > 0 && offRecord0 > totalLength)) {
                throw new IOException("invalid record offset in downloaded data");
            }
            // header spans everything before record 0: the fixed part, the four offset bytes and
            // the rest of the record list. An offset of 100 means 18 more bytes are read.
            header = new byte[offRecord0];
            System.arraycopy(head, 0, header, 0, PDB_HEADER_SIZE);
            System.arraycopy(headRecordOffset, 0, header, PDB_HEADER_SIZE, headRecordOffset.length);
            final int length = offRecord0 - PDB_HEADER_SIZE - headRecordOffset.length;
            rd = 0;
            do {
                final int n = inputStream.read(header, PDB_HEADER_SIZE + headRecordOffset.length + rd, length - rd);
                if (n == 0 || n == -1) {
                    break;
                }
                rd += n;
            } while (rd != length);
            bytesRead += rd;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
