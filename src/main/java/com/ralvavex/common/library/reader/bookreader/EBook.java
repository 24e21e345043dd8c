package com.ralvavex.common.library.reader.bookreader;

import com.amazon.system.security.Security;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.InvalidBookException;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.library.reader.book.MobiFileHeaderSecure;
import com.ralvavex.common.library.reader.indexes.Index;
import com.ralvavex.common.library.reader.indexes.IndexEntryControl;
import com.ralvavex.common.library.reader.indexes.IndexException;
import com.ralvavex.common.library.reader.indexes.IndexState;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.UnicodeUtils;
import com.ralvavex.common.util.Cipher;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * EBook provide a buffer at a time to avoid reading the whole book.
 * EBook.getBuffer() is the place where the text is decoded according to its encoding format.
 *
 */
public class EBook
{
    private static final int MAX_HUFF_DEPTH = 16;
    private static final int BUFFER_CACHE_SIZE = 3;
    private final String identifier;
    private final ReadPDB pdb;
    /** Parsed MOBI header information for the loaded book. */
    public final MobiFileHeaderSecure header;
    private HuffCdicDecoder huffReader;
    private HuffdicTable huffCdic;
    private final int maxTextRecord;
    /**
     * Decodes one PalmDoc (LZ77-style) record into outputArr and returns the number of bytes
     * written. Each input byte selects a token: 0x01-0x08 starts a literal run of that many bytes,
     * 0x00 and 0x09-0x7f are copied as they are, 0xc0-0xff stands for a space plus one character,
     * and 0x80-0xbf starts a two-byte back reference. Truncated or out-of-range input stops
     * decoding early without an exception, so the result can be shorter than the record.
     */
    private static int decompressPalmDoc(byte[] inputArr, byte[] outputArr, int dataLen)
    {
        int inPos = 0;
        int outPos = 0;
        int count, distance, bond;
        // Only the first dataLen bytes are decoded, so the caller can keep the UTF-8 multibyte
        // tail at the end of the record out of the token stream.
        int inLimit = Math.min(dataLen, inputArr.length);
        int outLimit = outputArr.length;
        while (inPos < inLimit)
        {
            int inPosVal = inputArr[inPos++] & 0xff;
            if (inPosVal > 0 && inPosVal < 0x09)
            {
                if (inPos + inPosVal > inputArr.length || outPos + inPosVal > outLimit)
                {
                    break;
                }
                // 1-8 bytes following are literal
                for (int i = inPosVal; (i--) != 0;)
                {
                    outputArr[outPos++] = inputArr[inPos++];
                }
            }
            else if (inPosVal < 0x80)
            {
                if (outPos >= outLimit)
                {
                    break;
                }
                outputArr[outPos++] = (byte) inPosVal;
            }
            else if (inPosVal >= 0xc0)
            {
                if (outPos + 2 > outLimit)
                {
                    break;
                }
                // The byte with its high bit cleared is the character after the space. For
                // example, 0xE1 gives a space followed by 0x61.
                outputArr[outPos++] = 0x20;
                outputArr[outPos++] = (byte) (inPosVal ^ 0x80);
            }
            else
            {
                if (inPos >= inputArr.length)
                {
                    break;
                }
                // The 16-bit pair holds an 11-bit distance and a 3-bit count of 3 to 10 bytes. For
                // example, 0x80 0x20 gives bond 0x8020, distance (0x0020 >> 3) = 4 and count 0, so
                // 3 bytes are copied from 4 bytes back.
                bond =
                    ((inPosVal << 8) + (inputArr[inPos++] & 0xff));
                distance = (bond & 0x3fff) >> 3;
                count = bond & 0x0007;
                // A zero distance, or one reaching before the start of the output, cannot be
                // resolved, and the output array must hold all count + 3 bytes.
                if (distance == 0 || distance > outPos || outPos + count + 3 > outLimit)
                {
                    break;
                }
                // 3-10 bytes clone, backwards.
                for (count += 3; (count--) != 0; ++outPos)
                {
                    outputArr[outPos] = outputArr[outPos - distance];
                }
            }
        }
        return outPos;
    }
    /**
     * Buffer from a PDB file.
     * Cache created in getBuffer(position) function.
     */
    public static class SBuffer
    {
        /**
         * Character buffer.
         */
        public char[] text;
        /**
         * Absolute position in the whole book.
         */
        public int beginPos, currentPos, length;
        /**
         * Current byte length (before decoding).
         */
        private int binaryLength;
        /**
         * Optional character-to-byte offset index for UTF-8 text.
         * Null for other encodings where character index equals byte offset.
         */
        private CharOffsetIndex positionMap;
        /**
         * Set the current position of the buffer.
         * @param position character position inside the current buffer
         * @return current position
         */
        private int setPosition(int position)
        {
            if (positionMap != null)
            {
                currentPos = positionMap.indexOfChar(position);
            }
            else
            {
                currentPos = position;
            }
            return currentPos;
        }
        private boolean hasPositionMap()
        {
            return positionMap != null;
        }
        /**
         * Translate a character index (0-based) within this buffer to an absolute byte position.
         * For non-UTF-8, returns beginPos + index directly.
         * @param charIndex 0-based character index within this buffer
         * @return absolute byte position in the book
         */
        public int getAbsolutePosition(int charIndex)
        {
            if (hasPositionMap())
            {
                return positionMap.positionAt(beginPos, charIndex);
            }
            return beginPos + charIndex;
        }
        /**
         * Maps a byte position through the position map of this buffer.
         * For non-UTF-8, returns the position unchanged.
         * @param absoluteBytePos byte position
         * @return mapped character index
         */
        public int mapPosition(int absoluteBytePos)
        {
            if (hasPositionMap())
            {
                return positionMap.indexOfChar(absoluteBytePos);
            }
            return absoluteBytePos;
        }
    }
    private int charsPerPage = -1;
    private SBuffer primaryBuffer = null;
    private SBuffer secondaryBuffer = null;
    private int recordNumber;
    /**
     * Creates an EBook based on the given identifier.
     * @param identifier File name of the book to load
     * @param factory File system factory for opening the book file
     * @param security Security object used to validate the book
     * @throws InvalidBookException When the book file is corrupt or cannot be validated
     */
    public EBook(String identifier, PDBFactory factory, Security security) throws InvalidBookException
    {
        // On any failure the file is closed before the exception leaves. pdb is still null if
        // opening the file failed, which closeBook checks for.
        try
        {
            this.identifier = identifier;
            this.pdb = factory.openReadPDB(this.identifier);
            byte[] headerRecord = pdb.readRecord(0);
            this.header = new MobiFileHeaderSecure(pdb.readNextRecord(), headerRecord, false);
            boolean bookCorrect = header.validate(headerRecord, security, this.identifier);
            if (!bookCorrect)
            {
                // A book that fails validation has both its type database and its own database
                // deleted before the exception is thrown.
                factory.deleteDatabase(factory.getDatabaseType(this.identifier));
                factory.deleteDatabase(this.identifier);
                throw new InvalidBookException(InvalidBookException.VALIDATION_FAILED);
            }
            recordNumber = 1;
            maxTextRecord = header.recordCount;
            Log.log(2, "nbMaxTextRecord :" + maxTextRecord);
        }
        catch (InvalidBookException ex)
        {
            this.closeBook();
            throw ex;
        }
        catch (Exception ex)
        {
            this.closeBook();
            throw new InvalidBookException(InvalidBookException.CORRUPTED_FILE, ex);
        }
    }
    /**
     * Retrieves the EBook identifier.
     * @return A string representing the file name.
     */
    public String getIdentifier()
    {
        return identifier;
    }
    /**
     * Retrieves the book PDB.
     * @return The data.
     */
    public ReadPDB getPdb()
    {
        return pdb;
    }
    /**
     * Has records ?
     * A book must have records
     * @return true when has records - false otherwise
     */
    public boolean hasRecords()
    {
        if (header.recordCount <= 0)
        {
            return false;
        }
        return true;
    }
    public boolean hasExtraData()
    {
        // Bit 2 of the trailing-entries flags.
        return (header.trailingEntriesFlags & 0x4) != 0;
    }
    /**
     * @param aSBuffer SBuffer to get end position for
     * @return index within book text just after the buffer
     */
    public int getEndPosition(SBuffer aSBuffer)
    {
        // Measured in uncompressed bytes (binaryLength), not in decoded characters.
        return aSBuffer.beginPos + aSBuffer.binaryLength;
    }
    /**
     * Decompresses bytes in one SBuffer by using the book record size and the PalmDoc or HuffDic algorithm.
     * @param position Text character index in the record to read.
     * @return The SBuffer containing a piece of decompressed text
     */
    public SBuffer getBuffer(int position)
    {
        // Two-entry cache, with the most recently used buffer kept in primaryBuffer. A position at
        // or beyond textLength never hits the cache and makes getBuffer return null.
        if ((primaryBuffer != null)
            && primaryBuffer.beginPos <= position
            && position < header.textLength
            && (primaryBuffer.beginPos + primaryBuffer.binaryLength) > position)
        {
            Log.log(2, "this buffer is cached --> first cached buffer used");
            primaryBuffer.setPosition(position - primaryBuffer.beginPos);
            Log.log(2, "Buffer informations:text nb characters=" + primaryBuffer.length + " ,begin pos=" + primaryBuffer.beginPos
                + ", current Pos=" + primaryBuffer.currentPos + " ,binary uncompressed length=" + primaryBuffer.binaryLength);
            return primaryBuffer;
        }
        if ((secondaryBuffer != null)
            && secondaryBuffer.beginPos <= position
            && position < header.textLength
            && (secondaryBuffer.beginPos + secondaryBuffer.binaryLength) > position)
        {
            Log.log(2, "this buffer is cached --> second cached buffer used");
            secondaryBuffer.setPosition(position - secondaryBuffer.beginPos);
            // Swapping keeps the buffer just used as primary, so the less recently used one is
            // replaced on the next miss.
            SBuffer tmpSwapBuffer = primaryBuffer;
            primaryBuffer = secondaryBuffer;
            secondaryBuffer = tmpSwapBuffer;
            Log.log(2, "Buffer informations:text nb characters=" + primaryBuffer.length + " ,begin pos=" + primaryBuffer.beginPos
                + ", current Pos=" + primaryBuffer.currentPos + " ,binary uncompressed length=" + primaryBuffer.binaryLength);
            return primaryBuffer;
        }
        byte[] decompressed = null;
        byte[] decrypted = null;
        byte[] trailed = null;
        SBuffer buffer = new SBuffer();
        int decompressedLen = 0;
        recordNumber = getRecordIndex(position);
        Log.log(2, "record " + recordNumber + " is requested");
        if ((recordNumber > 0) && (recordNumber <= maxTextRecord) && position < header.textLength)
        {
            byte[] record = pdb.readRecord(recordNumber);
            Log.log(2, "record got from the file, size of this buffer is " + record.length);
            trailed = new byte[record.length];
            System.arraycopy(record, 0, trailed, 0, record.length);
            int size = 0;
            // Uncompressed length of this text record. It is recordSize except for the last
            // record. For example, textLength 10000 with recordSize 4096 gives record 3 (starting
            // at 8192) a length of 1808.
            int aLen = Math.min(header.recordSize, header.textLength - getRecordStart(recordNumber));
            // Trailing entries are removed before decryption and decompression. Neither step must
            // ever see them.
            int trailingEntriesSize = getTrailingEntriesSize(trailed, header.trailingEntriesFlags);
            int tmplen = 0;
            decrypted = new byte[trailed.length - trailingEntriesSize];
            if (header.encryptionType != 0)
            {
                Cipher cipher = new Cipher();
                // For HUFF the tail is found in the still-encrypted data. Only the bytes before it
                // are decrypted, and the tail is copied over unchanged. For other compressions the
                // whole data is decrypted first, and the count is then read from the decrypted
                // last byte.
                if ((header.compressionType & 0x0ff) == 0x48)
                {
                    tmplen = getTrailingCount(trailed,trailed.length - trailingEntriesSize,header.encoding);
                    Log.logIf(8, tmplen > 1, "enfin !!!");
                    int tmplen2 = trailed.length - trailingEntriesSize - tmplen;
                    cipher.crypt(header.getKey(), trailed, 0, decrypted, 0, tmplen2, true);
                    System.arraycopy(trailed,tmplen2,decrypted,tmplen2,tmplen);
                }
                else
                {
                    cipher.crypt(header.getKey(), trailed, 0, decrypted, 0, trailed.length - trailingEntriesSize, true);
                    tmplen = getTrailingCount(decrypted, decrypted.length, header.encoding);
                }
            }
            else
            {
                System.arraycopy(trailed, 0, decrypted, 0, trailed.length - trailingEntriesSize);
                tmplen = getTrailingCount(decrypted,decrypted.length,header.encoding);
            }

            switch (header.compressionType & 0x0ff)
            {
                case 1:
                    // NOP
                    decompressed = decrypted;
                    decompressedLen = decrypted.length;
                    // In uncompressed UTF-8 text only the final count byte is dropped. The tail
                    // bytes before it stay in place as ordinary text.
                    if (header.encoding == UnicodeUtils.CP_UTF8)
                    { // UTF-8
                        tmplen = 0;
                        decompressedLen--;
                    }
                    break;
                case 0x02:
                    Log.log(2, "Decompress PalmDoc Compression");
                    // The 16 extra bytes leave room for the multibyte tail appended by
                    // copyTrailingBytes.
                    decompressed = new byte[header.recordSize + 16];
                    decompressedLen =
                            EBook.decompressPalmDoc(decrypted, decompressed, decrypted.length - tmplen);
                    // copy left bytes from trailing data indicated by trailing bytes counter
                    tmplen = copyTrailingBytes(decompressed, decompressedLen, decrypted, header.encoding);
                    break;
                case 0x48: // HUFF
                    // uncompress Huff record
                    if (huffReader == null)
                    {
                        // The decoder is built once and then reused. On failure it stays null,
                        // decompressed stays null, getBuffer returns null, and the next call tries
                        // again.
                        try
                        {
                            huffReader = new HuffCdicDecoder(pdb, header.huffRecordOffset, header.huffRecordCount);
                        }
                        catch (IOException e)
                        {
                            Log.log(8, "File corrupt", e);
                            huffReader = null;
                            break;
                        }
                    }

                    if (huffCdic == null) {
                        initHuffCdic();
                    }

                    // For HUFF the length of the record comes from the table instead of the
                    // recordSize arithmetic above.
                    aLen = huffCdic.lookupEntry(recordNumber);
                    decompressed = new byte[aLen + tmplen];
                    decompressedLen =
                        huffReader.decompress(decrypted, decompressed, decrypted.length - tmplen);
                    // copy left bytes from trailing data indicated by trailing bytes counter
                    tmplen = copyTrailingBytes(decompressed, decompressedLen, decrypted, header.encoding);
                    // A size mismatch is only logged. The buffer is still built from what was
                    // decoded.
                    Log.logIf(8, aLen != (decompressedLen + tmplen), "EBook.java : error size after huffdic decompression");
                    break;
                default:
                    // An unknown compression type leaves decompressed null, so getBuffer returns
                    // null below.
                    tmplen = 0;
                    Log.log(8, "Should not be default in decompression");
            }

            // Byte count to decode: the decompressed text plus the tail appended from the trailing
            // data.
            size = decompressedLen + tmplen;

            // identify number of continuation chars at the end of text records
            short extraBytes = 0;

            if (decompressed == null)
            {
                Log.log(8, "decompressed is null");
                return null;
            }

            else if (header.encoding == UnicodeUtils.CP_UTF8 && decompressed != null)
            {
                // Leading continuation bytes finish a character begun in the previous record, so
                // they are skipped when decoding. The position map is still built over all size
                // bytes.
                extraBytes = CharOffsetIndex.countContinuationBytes(decompressed);
            }

            buffer.text = UnicodeUtils.decode(decompressed, extraBytes, size - extraBytes, header.encoding);
            char[] textVal = buffer.text;
            if (textVal == null)
            {
                Log.log(8, "decoding encoding failed");
                return null;
            }
            buffer.beginPos = getRecordStart(recordNumber);
            if (header.encoding == UnicodeUtils.CP_UTF8)
            { // UTF-8 compression only
                buffer.positionMap = new CharOffsetIndex(decompressed, size);
            }
            // This must come after positionMap is set, so that UTF-8 byte offsets are translated
            // to character indexes.
            buffer.setPosition(position - buffer.beginPos);
            buffer.length = textVal.length;
            // The span in bytes, not in characters. Cache hit tests and getEndPosition rely on it.
            buffer.binaryLength = aLen;
            Log.log(2, "Buffer created:text nb characters=" + buffer.length + " ,begin pos=" + buffer.beginPos + ", current Pos="
                + buffer.currentPos + " ,binary uncompressed length=" + buffer.binaryLength);
            if (buffer.text != null)
            {
                // The new buffer becomes primary, the old primary is demoted, and the previous
                // secondary is dropped.
                secondaryBuffer = primaryBuffer;
                primaryBuffer = buffer;
            }
            else
            {
                Log.log(8, "current Buffer has no text");
                return null;
            }
            return buffer;
        }
        return null;
    }
    /**
     * Built lazily by the first user that needs it, whether getBuffer, getRecordIndex or
     * getRecordStart.
     */
    private void initHuffCdic() {
        huffCdic = new HuffdicTable(this.pdb, header.recordTableOffset, header.recordTableCount);
    }
    /**
     * Get a record index from the given position.
     * @param position position whose record index is wanted
     * @return Get a record index from a position
     */
    int getRecordIndex(int position)
    {
        if ((header.compressionType & 0x0ff) == 0x48)
        {
            // if compression HUFF support MULTIRECORDS : Handled by HuffdicTable;
            if (huffCdic == null) {
                initHuffCdic();
            }

            return huffCdic.findRecordIndex(position);
        }
        else
        {
            int tmp = (position / header.recordSize) + 1;
            Log.log(2,"num record of absolute position "+position+" is "+tmp);
            return tmp;
        }
    }
    /**
     * Get a position from a record index.
     * @param aRecordIndex index of record
     * @return position at start of record
     */
    int getRecordStart(int aRecordIndex)
    {
        if ((header.compressionType & 0x0ff) == 0x48)
        {
            // if compression HUFF support MULTIRECORDS : Handled by HuffdicTable;
            if (huffCdic == null) {
                initHuffCdic();
            }

            return huffCdic.getRecordStart(aRecordIndex);
        }
        else
        {
            return (aRecordIndex - 1) * header.recordSize;
        }
    }
    /**
     * Gets the image record for a book.
     * @param index Record index to use.
     * @return PDB record's raw data.
     */
    public byte[] getImageRecord(int index)
    {
        // index is 1-based from firstImageRecord. Null is returned for anything outside
        // 1..recordCount-1, so record 0 is never returned.
        final int recordIndex = header.firstImageRecord + index - 1;
        return (recordIndex < pdb.getRecordCount() && recordIndex > 0) ? pdb.readRecord(recordIndex) : null;
    }
    /**
     * The book is rendered in a buffer which size is unknown (its determinated by the chars content and by the
     * requested page).
     * To be able to go from a page number to another, the number of characters per page needs to be known.
     * @param width Width of the page in pixels.
     * @param height Height of the page in pixels.
     * @param scaleTo256 Percentage of text size.
     */
    public void setPageGeometry(int width, int height, int scaleTo256)
    {
        // For example, 600x800 at scale 16 gives (480000 * 14 / 256) >> 3 = 3281. A scale of 0
        // throws ArithmeticException.
        charsPerPage = (height * width * 14 / (scaleTo256 * scaleTo256)) >> 3;
    }
    /**
     * The book is rendered in a buffer which size is unknown (its determinated by the chars content and by the
     * requested page).
     * To be able to go from a position to another the number of characters per page has to be known.
     *
     * @param width Width of the page in pixels.
     * @param height Height of the page in pixels.
     * @param scaleTo256 Percentage of text size.
     */
    public static int estimatePageLength(int width, int height, int scaleTo256)
    {
        // For example, 600x800 at scale 16 gives (1875 << 2) + (37 << 6) = 7500 + 2368 = 9868.
        int bufferCharsPerPage = ((height * width) / (scaleTo256 * scaleTo256)) << 2;
        return bufferCharsPerPage + ((width / scaleTo256) << 6);
    }
    /**
     * The book is rendered in a buffer which size is unknown (its determinated by the chars content and by the
     * requested page).
     * To be able to go from a page number to another, the number of characters per page needs to be known.
     * 
     * @param inOffset Page position in characters.
     */
    public int getPageCount(int inOffset)
    {
        // Before setPageGeometry, charsPerPage is -1 and every offset counts as page 1. For
        // example, offset 7000 at 3281 chars per page gives page 3.
        if (charsPerPage <= 0)
        {
            return 1;
        }
        else if (inOffset < 0)
        {
            return 1;
        }
        else
        {
            return (inOffset / charsPerPage) + 1;
        }
    }
    /**
     * @param percent Percentage of the text, 0 to 100.
     * @return Text position at that percentage.
     */
    public int percentToPosition(int percent)
    {
        // The multiplication is done in long, because textLength * 100 can exceed the int range.
        // For example, 50 percent of 10000 gives 5000.
        return (int) ((long) header.textLength * percent / 100);
    }
    /**
     * To be able to go from a page number to another, the number of characters per page needs to be known.
     *
     * @param pageNumber Page number.
     * @return Page position in characters.
     */
    public int getPageOffset(int pageNumber)
    {
        if (pageNumber < 1)
        {
            Log.log(8, "error : pageNumber < 1");
            return 0;
        }
        else
        {
            // Page 1 starts at 0, and page n starts at (n - 1) * charsPerPage.
            return (pageNumber - 1) * charsPerPage;
        }
    }
    /**
     * Frees all structures needed to read the book from memory.
     */
    public void closeBook()
    {
        Log.log(2, "Close Book");
        if (pdb != null)
        {
            pdb.close();
        }

        // Dropping both cached buffers releases their text. A later getBuffer call has to read the
        // records again.
        primaryBuffer = null;
        secondaryBuffer = null;
    }
    /**
     * Copy trailing bytes to a persistent buffer (won't be modified by another record)
     * in a ready-to-be-decompressed buffer
     */
    private static int copyTrailingBytes(byte[] targetBuffer, int targetLength, byte[] sourceBuffer, int encoding)
    {
        int extraBytes = 0;
        int sourceLength = sourceBuffer.length;
        if (encoding == UnicodeUtils.CP_UTF8 && sourceLength > 0)
        { // UTF-8
            // For UTF-8 the low four bits of the last source byte give how many bytes before it
            // form the multibyte tail. These bytes are appended just past the decoded output. For
            // example, a source ending 0xE2 0x82 0x02 appends 0xE2 0x82 and returns 2. The count
            // is clamped to the source and to the free space left in the target.
            extraBytes = sourceBuffer[sourceLength - 1] & 0x0f;
            extraBytes = Math.max(0, Math.min(extraBytes, Math.min(sourceLength - 1, targetBuffer.length - targetLength)));
            System.arraycopy(sourceBuffer, sourceLength - extraBytes - 1, targetBuffer, targetLength, extraBytes);
        }
        return extraBytes;
    }
    /**
     * The trailing byte count is provided in the low four bits of the last trailing byte of the record.
     */
    private static int getTrailingCount(byte[] data, int first, int encoding)
    {
        // The +1 counts the count byte itself, so for a last byte 0x02 the result is 3. Non-UTF-8
        // books have no tail. first is the end offset, so the array must not be empty.
        return encoding == UnicodeUtils.CP_UTF8 ? (data[first -1] & 0x0f) + 1 : 0;
    }
    /**
     * Reads a backward variable-length integer from the end of a byte array at the specified offset.
     * The encoding uses bits 0-6 as the value and bit 7 (0x80) as a stop flag.
     * While bit 7 is clear, more bytes follow towards the left (lower index).
     *
     * @param buf byte buffer to read from
     * @param end offset one past the last byte of this varint(reads backward from end-1)
     * @return the integer value read
     */
    private static int readBackwardVarint(byte[] buf, int end)
    {
        int shift = 0;
        int last;
        int value = 0;

        do
        {
            if ((buf[end - 1] & 0x80) != 0)
            {
                last = 1;
            }
            else
            {
                last = 0;
            }

            value |= ((buf[end - 1] & 0x7f) << shift);
            shift += 7;
            end--;
        }
        while (last == 0 && shift < 28 && (end > 0));

        return value;
    }

    /**
     * Returns the number of bytes that readBackwardVarint at the same position would consume,
     * without returning the value.
     *
     * @param buf byte buffer to scan
     * @param end offset one past the last byte of this varint (scans backward from end-1)
     * @return number of bytes consumed by the varint
     */
    private static int countBackwardVarintBytes(byte[] buf, int end)
    {
        int bytes = 0;
        int shift = 0;
        int value = 0;
        int last;

        do
        {
            if ((buf[end - 1] & 0x80) != 0)
            {
                last = 1;
            }
            else
            {
                last = 0;
            }

            value |= ((buf[end - 1] & 0x7f) << shift);
            shift += 7;
            end--;
            bytes++;
        }
        while (last == 0 && shift < 28 && (end > 0));

        return bytes;
    }

    /**
     * Returns the total size (integer value) of all trailing entries after a record
     * and before the extra bytes.
     * This value is an integer and needs to be subtracted from the decompressed size.
     * And if encrypted, the trailing bytes are subtracted before decrypting...
     *
     * Parses from rightmost to leftmost using backward variable-length integers.
     * Lower-order entries are placed closer to the end of the record data.
     *
     * @param record byte array of the whole record (composed by data and entries).
     * @param aTrailingBytesFlag flag that indicate the entries present at the end of the byte array.
     * @return integer value of the size of the trailing entries.
     */
    private static int getTrailingEntriesSize(byte[] record, int aTrailingBytesFlag)
    {
        int tmp = 0;
        // Bit 0 does not describe a trailing entry.
        int main_fieldsLen = aTrailingBytesFlag & ~1;

        int offset = record.length;

        while (main_fieldsLen != 0)
        {
            if ((main_fieldsLen & 1) > 0)
            {
                int length = readBackwardVarint(record, offset);
                tmp += length;
                offset -= length;
            }
            main_fieldsLen = (main_fieldsLen >> 1);
        }

        return tmp;
    }

    /**
     * Returns the specified trailing entry at the end of a record,
     * reading from rightmost to leftmost.
     *
     * @param record byte array of the whole record (data followed by trailing entries).
     * @param aTrailingBytesFlag bitfield indicating which entries are present.
     * @param aTrailingBytesToRead bitfield indicating which entry to find.
     * @return trailing bytes entry buffer, or null if not found/present.
     */
    private static byte[] getTrailingBytes(byte[] record, int aTrailingBytesFlag, int aTrailingBytesToRead)
    {
        boolean isFound = false;
        byte[] entryTrailingBuffer = null;

        if (record != null && (aTrailingBytesFlag & aTrailingBytesToRead) != 0)
        {
            int trailingBytesLen = 0;
            int varintLength = 0;
            int offset = record.length;
            int main_fieldsLen = aTrailingBytesFlag & ~1;

            while (main_fieldsLen != 0 && !isFound)
            {
                if ((main_fieldsLen & 1) != 0)
                {
                    trailingBytesLen = readBackwardVarint(record, offset);
                    varintLength = countBackwardVarintBytes(record, offset);

                    offset -= trailingBytesLen;

                    if ((aTrailingBytesToRead & 1) != 0)
                        isFound = true;
                }
                main_fieldsLen >>= 1;
                aTrailingBytesToRead >>= 1;
            }

            if (isFound)
            {
                // The varint sits at the end of the entry, so the payload is its size minus the
                // varint width. For example, an entry of 5 bytes with a 1-byte varint yields 4
                // bytes.
                if (trailingBytesLen > varintLength && record.length >= trailingBytesLen - varintLength + offset)
                {
                    entryTrailingBuffer = new byte[trailingBytesLen - varintLength];
                    System.arraycopy(record, offset, entryTrailingBuffer, 0, entryTrailingBuffer.length);
                }
                else
                {
                    Log.log(8, "Wrong length calculated by getTrailingBytesSpace");
                }
            }
        }

        return entryTrailingBuffer;
    }

    /* Introduced to pull all fields of index trailer entries together. */
    private class IndexRecordReader {
        private int entryOffset;
        private int entryStart;
        private int tableIndex;
        private int entryRepeat;
        private int nextLimit;

        private ByteDataInputStream input;

        private IndexRecordReader(ByteDataInputStream input) {
            this.input = input;
        }

        /**
         * Reads one trailer entry and returns the input position after it, or 0 once the input is
         * used up. In the bitmask, bit 1 selects an explicit table index with an entry offset of
         * bitmask >>> 3. Otherwise bits 4 and up give an entry start relative to the previous
         * entry, with bit 3 as its sign. Bit 2 adds a one-byte repeat count and bit 0 a varint
         * limit. For example, 0x25 gives entryStart 2, a repeat byte and a limit.
         */
        private int readNext()
            throws EOFException
        {
            int nextPos = 0;

            if (input.remaining() > 0) {
                entryStart = 0;
                nextLimit = -1;
                tableIndex = -1;
                entryOffset = -1;
                entryRepeat = 1;

                int bitmask = input.readVarInt();

                if (input.getPosition() > 0) {
                    int jumpFlag = (bitmask & 2);

                    if (jumpFlag != 0) {
                        tableIndex = input.readVarInt();
                        entryOffset = (bitmask >>> 3);
                    } else {
                        // bit 3 gives the sign of the relative entry start
                        int nBaseOv = (bitmask & 8);

                        if (nBaseOv != 0) {
                            entryStart = -(bitmask >>> 4);
                        } else {
                            entryStart = bitmask >>> 4;
                        }
                    }

                    int rptFlag = (bitmask & 4);

                    if (rptFlag != 0) {
                        entryRepeat = input.readByte();
                    }

                    int lenFlag = (bitmask & 1);

                    if (lenFlag != 0) {
                        nextLimit = input.readVarInt();
                    }
                }

                nextPos = input.getPosition();
            }

            return nextPos;
        }

        private void reset() {
            entryStart = 0;
            nextLimit = -1;
            tableIndex = -1;
            entryOffset = -1;
            entryRepeat = 1;
        }
    }


    /**
     * Returns the Trailer of a specified record
     *
     * @param aPosition of the inflated txt
     * @return Data array or null if nothing or error
     */
    private byte[] getRecordTrailer(int aPosition)
    {
        byte[] data = null;

        // Only headers of version 6 and later carry trailing entries. The result holds the raw
        // trailing bytes of the record containing aPosition, or null.
        if (pdb != null && this.header.version >= 6)
        {
            // Compute where the record trailer is located
            int tmpRecNum = getRecordIndex(aPosition);

            if (tmpRecNum >= 0)
            {
                // Get the data at this offset
                byte[] fullRecord = pdb.readRecord(tmpRecNum);
                if (fullRecord != null)
                {
                    int tmplen = getTrailingEntriesSize(fullRecord, header.trailingEntriesFlags);
                    if (tmplen > 0 && fullRecord.length >= tmplen)
                    {
                        data = new byte[tmplen];
                        System.arraycopy(fullRecord, fullRecord.length - tmplen, data, 0, tmplen);
                    }
                }
            }
        }

        return data;
    }

    private void discard(byte[] ignored)
    {
        // NOP
    }


    /**
     * Returns the index state at a text position, choosing the most specific match if
     * several are found.
     */
    public IndexState getIndexState(int aPosition, Index athumb)
        throws EOFException, IndexException
    {
        int originalRecordStart;
        byte[] fullRecord;
        IndexState iistate = null;
        int tsize = 0;
        if (pdb != null)
        {
            if (athumb != null && (aPosition >= 0))
            {
                fullRecord = getRecordTrailer(aPosition);
                if (fullRecord != null) {
                    byte[] indexTrailer = getTrailingBytes(fullRecord, 0x2, header.trailingEntriesFlags);
                    if (indexTrailer != null) {
                        ByteDataInputStream dbbuffer = new ByteDataInputStream(indexTrailer, true);

                        Vector<Integer> vposarray = new Vector<Integer>();
                        IndexRecordReader trailerReader = null;

                        originalRecordStart = getRecordStartOf(aPosition);

                        int nCurTableIndex;
                        int nCurEntryOffset;
                        int nCurRStart;
                        int limitRStart = originalRecordStart;

                        nCurTableIndex = -1;
                        nCurRStart = -1;
                        nCurEntryOffset = -1;

                        boolean nxtFound = false;
                        boolean isspanning = false;

                        // Scan the trailer looking for location/length pairs...

                        trailerReader = new IndexRecordReader(dbbuffer);

                        int aInflDataPtr;

                        // Read and parse the record trailer
                        while (!nxtFound) {
                            // Reset to undefined values.
                            trailerReader.reset();

                            // Read the next set of fields from the trailer.
                            aInflDataPtr = trailerReader.readNext();

                            if (aInflDataPtr <= 0) break;

                            int curEntryStart;
                            int curEntryEnd;

                            if (trailerReader.nextLimit != -1) {
                                if (trailerReader.nextLimit == 0) {
                                    isspanning = true;
                                }

                                // The limit is stored relative to the record start and is made
                                // absolute here. Parsing stops once aPosition falls in
                                // [limitRStart, nextLimit).
                                trailerReader.nextLimit += originalRecordStart;

                                if (aPosition >= limitRStart && aPosition < trailerReader.nextLimit) {
                                    nxtFound = true;
                                }
                            }

                            // Except for the first record in the list, tableIndex
                            // should be set explicitly in each interrecord.
                            if (trailerReader.tableIndex == -1) {
                                trailerReader.tableIndex = nCurTableIndex;
                                curEntryStart = nCurEntryOffset + trailerReader.entryStart;
                            } else {
                                // Increase by delta instead of absolute value
                                trailerReader.tableIndex += header.indexTableBase;

                                Log.logIf(8, trailerReader.entryOffset == -1, "Table index is found but not the entry");

                                curEntryStart = trailerReader.entryOffset;
                            }

                            Log.logIf(8, trailerReader.tableIndex == -1, "Table index is not found");
                            Log.logIf(8, curEntryStart == -1, "Entry is not found");

                            if (trailerReader.tableIndex == athumb.getTableIndex()) {
                                for (int irepeat = 0; irepeat < trailerReader.entryRepeat; irepeat++) {
                                    Integer tmp = Integer.valueOf(curEntryStart + irepeat);
                                    vposarray.addElement(tmp);
                                }
                            }

                            curEntryEnd = curEntryStart + (trailerReader.entryRepeat - 1);

                            if (isspanning) {
                                tsize = vposarray.size();
                                isspanning = false;
                            }

                            if (trailerReader.nextLimit != -1) {
                                if (!nxtFound) {
                                    for (int ite = vposarray.size(); ite < (vposarray.size() - tsize); ite--) {
                                        vposarray.removeElementAt(ite);
                                    }

                                    limitRStart = trailerReader.nextLimit;
                                }
                            }

                            nCurTableIndex = trailerReader.tableIndex;
                            nCurEntryOffset = curEntryEnd;

                        }

                        if (vposarray.size() > 0) {
                            int shortestLength = -1;

                            int rangeLength;
                            boolean bfirst = false;
                            IndexEntryControl athumbcontrol = new IndexEntryControl(athumb);

                            for (int it = 0; it < vposarray.size(); it++) {
                                int cl = vposarray.elementAt(it).intValue();
                                if ((it > 0) && (vposarray.elementAt(it) == vposarray.elementAt(it - 1))) {
                                    continue;
                                }
                                int[] entryRange = athumbcontrol.getEntryRange(cl);
                                // Only ranges whose first slot is 1 are considered. Slots 1 and 2
                                // hold the start and the length.
                                if (entryRange[0] == 1) {
                                    int rangeStart = entryRange[1];
                                    rangeLength = entryRange[2];
                                    if ((aPosition >= rangeStart) && (aPosition < (rangeStart + rangeLength))) {
                                        // We want to find the most restrictive range
                                        if (!bfirst || (bfirst && rangeLength <= shortestLength)) {
                                            bfirst = true;
                                            shortestLength = rangeLength;
                                            iistate = athumb.getState(cl);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    discard(fullRecord);
                }
            }
        }
        return iistate;
    }


    private int getRecordStartOf(int position)
    {
        int aRecordIndex = -1;
        int aRecordStart = -1;

        // Returns -1 for a negative position.
        if (position >= 0)
        {
            aRecordIndex = getRecordIndex(position);

            if (aRecordIndex >= 0)
            {
                aRecordStart = getRecordStart(aRecordIndex);
            }
        }

        return aRecordStart;
    }
}
