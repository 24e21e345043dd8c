package com.ralvavex.common.library.reader.book;

import com.ralvavex.common.library.reader.InvalidBookException;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.TernaryTree;
import com.ralvavex.common.parser.UnicodeUtils;

import java.io.EOFException;
import java.io.IOException;

public class MobiFileHeader {
    public static final int MOBI_MAGIC = 0x4D4F4249;
    private static final int READ_MAGIC = 0x52454164;
    private static final int TEXT_MAGIC = 0x54455874;
    private static final int BOOK_MAGIC = 0x424F4F4B;
    protected static final int PALM_HEADER_SIZE = 67;
    private static final int VERSION_TWO = 2;
    private static final int VERSION_THREE = 3;
    public static final int CONTENT_TYPE_DICTIONARY = 0x205;
    /**
     * The MOBI header starts at this offset within the first record.
     */
    public static final int RECORD_INFO_OFFSET = 0x10;
    
    /**
     * Each length is the previous one plus the bytes that version's read step adds: 24, +92 = 116,
     * +92 = 208, +16 = 224, +4 = 228, +4 = 232. Changing a read or write step means changing these
     * as well.
     */
    private static final int FFV2_HEADER_LENGTH = 24;
    protected static final int FFV3_HEADER_LENGTH = 116;
    public static final int FFV4_HEADER_LENGTH = 208;
    private static final int FFV5_HEADER_LENGTH = 224;
    private static final int FFV6_HEADER_LENGTH = 228;
    private static final int FFV7_HEADER_LENGTH = 232;
    
    public static final int TRAILING_TYPE_0 = 0;
    public static final int TRAILING_TYPE_1 = 1;
    public static final int TRAILING_TYPE_2 = 2;
    public static final int TRAILING_TYPE_3 = 3;
    public static final int TRAILING_TYPE_4 = 4;
    public static final int TRAILING_TYPE_5 = 5;
    public static final int TRAILING_TYPE_6 = 6;
    public static final int TRAILING_TYPE_7 = 7;
    
    public static final int CONTENT_NONE = 0;
    public static final int CONTENT_ONE = 1;
    public static final int CONTENT_TWO = 2;
    
    public static final int ENCRYPTION_ONE = 1;
    public static final int ENCRYPTION_TWO = 2;
    public static final int PAGE_HEADER_SIZE = 72;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int NO_INDEX = -1;

    public String pdbName;
    public int modificationDate;
    public int type;
    public int creator;

    public short compressionType;
    public short wSpare1;
    public int textLength;
    public int recordCount;
    public short recordSize;
    public short encryptionType;
    public short wSpare3;

    public int magic;
    public int headerLength;
    public int contentType;
    /**
     * This default stays in effect for TEXt/REAd records, which carry no encoding field.
     */
    public int encoding = 1252; // 65001 for UTF, cp1252
    public int randomId = -1;
    public int version;

    public int dictionaryIndex;
    public int indexEntry1;
    public int indexEntry2;
    public int indexEntry3;
    public int indexEntry4;
    public int indexEntry5;
    public int indexEntry6;
    public int indexEntry7;
    public int indexEntry8;
    public int secondaryIndexRecord;
    public int indexEntry10;
    public int titleOffset;
    public int titleLength;
    public int language = 0;
    public int inputLanguage;
    public int outputLanguage;
    public int minVersion;
    public int firstImageRecord;
    public int huffRecordOffset;
    public int huffRecordCount;
    public int recordTableOffset;
    public int recordTableCount;
    public int extraFlags;
    public byte[] keyBytes;
    public int slaveIndexOffset;
    public int voucherOffset;
    public int voucherTableLength;
    public int voucherLength;

    public int drmOffset;
    public int drmCount;
    public int drmSize;
    public int drmTableOffset;
    public int flowCount = 0;
    public int fontIndex;
    public int fontRecordCount;
    public int extraRecordIndex;
    public int extraFlags2;
    public int unknownIndex;
    public int unknownCount;

    // FFV5
    public int fdstIndex;
    public int fdstCount;
    public int fcisIndex;
    public int fcisCount;
    
    // FFV6
    public int trailingEntriesFlags = 0;
    
    // ff7
    public int tocIndex = -1;
    
    /**
     * Read by the extended TOC set-up. The header layout read here holds no field for them: text
     * records start at record 1, and the TOC level stays NO_INDEX, which the TOC's attribute
     * search clamps to an image offset of 0.
     */
    public int firstContentRecord = 1;
    public int tocLevel = NO_INDEX;
    
    /**
     * Record number that the table numbers of the text records' index trailers count from: the
     * TOC index record, set with it in readFfv7Index.
     */
    public int indexTableBase = NO_INDEX;
    
    /**
     * Fixed page size of the book. The header layout carries none, so both stay -1, the value the
     * view reports when no book is open.
     */
    public int pageWidth = -1;
    public int pageHeight = -1;
    
    /**
     * HTML check state of the book: 0 unknown, 1 being checked, 2 HTML.
     */
    private int parseState = 0;
    
    private byte[] remainingBytes = null;
    private String title;
    private int contentCode = 0;
    /**
     * Kept when the FFV3 fields are never read.
     */
    public short keyFlags = (short) 0xFFFF; // default, derived from the encryption flags
    
    /**
     * determine if data seems to one of the format supported by the mobi tp
     */
    public static boolean isSupportedFormat(byte[] header) throws InvalidBookException {
        ByteDataInputStream dis = new ByteDataInputStream(header, true);
        try {
            dis.skip(60);
            int type_magic = dis.readInt();
            int creator_magic = dis.readInt();
            return (type_magic == BOOK_MAGIC && creator_magic == MOBI_MAGIC) ||
                    (type_magic == TEXT_MAGIC && creator_magic == READ_MAGIC);
        } catch (IOException e) {
            throw new InvalidBookException(InvalidBookException.CORRUPTED);
        }
    }
    
    /**
     * Builds a header for writing. Only versions 2 to 4 are accepted, and every index field starts
     * as NO_INDEX so absent records are written as -1.
     */
    public MobiFileHeader(short compressionType, int dwStoryLen, int wNumRecs, short wRecSize, short encryptionType, int contentType, int encoding, int randomId, int version) throws InvalidBookException {
        this.compressionType = compressionType;
        this.textLength = dwStoryLen;
        this.recordCount = wNumRecs;
        this.recordSize = wRecSize;
        this.encryptionType = encryptionType;
        
        magic = MobiFileHeader.MOBI_MAGIC;
        switch (version) {
        case VERSION_TWO:
            headerLength = FFV2_HEADER_LENGTH;
            break;
        case VERSION_THREE:
            headerLength = FFV3_HEADER_LENGTH;
            break;
        case 4:
            headerLength = FFV4_HEADER_LENGTH;
            break;
        default:
            throw new InvalidBookException(InvalidBookException.UNSUPPORTED_VERSION);
        }            
        this.contentType = contentType;
        this.encoding = encoding;
        this.randomId = randomId;
        this.version = version;
        
        dictionaryIndex = NO_INDEX;
        indexEntry1 = NO_INDEX;
        indexEntry2 = NO_INDEX;
        indexEntry3 = NO_INDEX;
        indexEntry4 = NO_INDEX;
        indexEntry5 = NO_INDEX;
        indexEntry6 = NO_INDEX;
        indexEntry7 = NO_INDEX;
        indexEntry8 = NO_INDEX;
        secondaryIndexRecord = NO_INDEX;
        indexEntry10 = NO_INDEX;
        titleOffset = NO_INDEX;
        titleLength = 0;
        title = "";
        language = 0;
        inputLanguage = 0;
        outputLanguage = 0;
        minVersion = 4;
        firstImageRecord = 0;
        huffRecordOffset = NO_INDEX;
        huffRecordCount = NO_INDEX;
        recordTableOffset = NO_INDEX;
        recordTableCount = NO_INDEX;
        extraFlags = 0;
        // Sized so writeHeader emits the full 32-byte key block for version 4.
        keyBytes = new byte[32];
        slaveIndexOffset = NO_INDEX;
        voucherOffset = 0;
        voucherTableLength = NO_INDEX;
        voucherLength = NO_INDEX;
        
        drmOffset = 0;
        drmCount = 0;
        drmSize = 0;
        drmTableOffset = NO_INDEX;
        flowCount = NO_INDEX;
        fontIndex = NO_INDEX;
        fontRecordCount = 0;
        extraRecordIndex = NO_INDEX;
        extraFlags2 = 0;
        unknownIndex = NO_INDEX;
        unknownCount = 0;
        
        tocIndex = NO_INDEX;
    }
    
    /**
     * Each read step catches its own errors and only logs them, so a short record leaves the
     * remaining fields at their defaults instead of failing.
     */
    public MobiFileHeader(byte[] ralvavexHeader, byte[] firstRecord, boolean isUpgrade) throws InvalidBookException {
        ByteDataInputStream dis;
        // Without a PDB header the record is parsed as a MOBI book, and pdbName stays unset.
        if (ralvavexHeader != null) {
            dis = new ByteDataInputStream(ralvavexHeader, true);
            try {
                pdbName = dis.readString(32).trim();
                title = pdbName;
                dis.skip(8);
                modificationDate = dis.readInt();
                dis.skip(16);
                type = dis.readInt();
                creator = dis.readInt();
                dis.skip(4);
            } catch (IOException e) {
                throw new InvalidBookException(InvalidBookException.CORRUPTED);
            }
            Log.log(2, "pdbName : " + pdbName + ";modificationDate :" + modificationDate + ";type :" + type + ";creator :" + creator);
        } else {
            type = BOOK_MAGIC;
            creator = MOBI_MAGIC;
        }
        dis = new ByteDataInputStream(firstRecord, true);
        if (type == BOOK_MAGIC && creator == MOBI_MAGIC) {
            readBaseHeader(dis);
            // A record shorter than 16 + 24 bytes cannot hold the MOBI header, and the book is
            // reported as version 0.
            if (firstRecord.length >= RECORD_INFO_OFFSET + FFV2_HEADER_LENGTH) {
                try {
                    // The 14-byte base header plus these 2 bytes put the MOBI header at offset
                    // RECORD_INFO_OFFSET (16). A missing short is only logged.
                    wSpare3 = dis.readShort();
                } catch (EOFException e) {
                    Log.log(8, "dummy error", e);
                }
                readMobiHeader(dis);
                if (magic != MOBI_MAGIC) {
                    throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
                }
                // A declared version must come with a header at least as long as that version's
                // fields, or later reads would run past the header. A header shorter than 24 bytes
                // is treated as version 2 whatever it declares.
                if (headerLength >= FFV2_HEADER_LENGTH) {
                    if (version < VERSION_TWO) {
                        throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
                    } else if (version >= VERSION_THREE && headerLength < FFV3_HEADER_LENGTH) {
                        throw new InvalidBookException(InvalidBookException.CORRUPTED);
                    } else if (version >= 4 && headerLength < FFV4_HEADER_LENGTH) {
                        throw new InvalidBookException(InvalidBookException.CORRUPTED);
                    } else if (version >= 6 && headerLength < FFV6_HEADER_LENGTH) {
                        throw new InvalidBookException(InvalidBookException.CORRUPTED);
                    }
                } else {// old format
                    version = VERSION_TWO;
                }
                if (version >= VERSION_THREE) {
                    readIndexFields(dis);
                }
                if (version >= 4) {
                    readFfv4Fields(dis);
                }
                // Version 5 headers carry the FFV5 fields only when they are at least 224 bytes
                // long.
                if (version >= 6 || (version == 5 && headerLength >= FFV5_HEADER_LENGTH)) {
                    readFfv5Fields(dis);
                }
                if (version >= 6) {
                    readTrailingByteTypes(dis);
                }
                // The extra index exists only in headers of at least 232 bytes.
                if (version >= 6 && headerLength >= FFV7_HEADER_LENGTH) {
                    readFfv7Index(dis);
                }
                // Bytes the parsed fields did not cover are kept so writeHeader can copy them back
                // unchanged. For example, version 6 with headerLength 240 ends parsing at 16 + 232
                // = 248 and keeps 240 + 16 - 248 = 8 bytes. A negative result is only logged, and
                // nothing is kept.
                int remainingSize = headerLength + RECORD_INFO_OFFSET - dis.getPosition();
                Log.logIf(8, remainingSize < 0, "error in header reading");
                if (remainingSize > 0) {
                   readRemainingBytes(dis, remainingSize);
                }
                // After copying the rest, the position should be exactly the header end; a
                // mismatch is only logged.
                Log.logIf(8, headerLength + RECORD_INFO_OFFSET - dis.getPosition() != 0, "Bug in the reading of the Ralvavex header record");
            } else {
                version = 0;
            }
        } else if (type == TEXT_MAGIC && creator == READ_MAGIC) {
            // A record longer than 166 bytes whose byte 150 equals 14 is taken as version 1
            // without looking at encryptionType.
            if (firstRecord.length > 166 && dis.byteAt(150) == 14) {
                readBaseHeader(dis);
                version = 1;
                contentType = 2;
            } else if (firstRecord.length >= 14) {
                readBaseHeader(dis);
                if (encryptionType == 1) {
                    version = 1;
                    contentType = 2;
                } else {
                    version = 0;
                    contentType = 3;
                }
            } else {
                throw new InvalidBookException(InvalidBookException.PALM_DOC_WRONG_FORMAT);
            }
            // MOBI books get contentCode in readMobiHeader; this path never calls it.
            contentCode = mapContentType(contentType);
        } else {
            throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
        }
        Log.log(2, "    This book was FFV :" + version +"\n");
    }

    /**
     * 3 maps to CONTENT_NONE, CONTENT_TYPE_DICTIONARY to CONTENT_ONE, and anything else to
     * CONTENT_TWO.
     */
    public int mapContentType(int contentType) {
        if (contentType == 3) {
            return CONTENT_NONE;
        } else if (contentType == CONTENT_TYPE_DICTIONARY) {
            return CONTENT_ONE;
        } else {
            return CONTENT_TWO;
        }
    }
    
    public int getContentCode() {
        return contentCode;
    }

    public void setContentCode(int theContentCode) {
        contentCode = theContentCode;
    }

    /**
     * False when either the book version or the minimum version is 1.
     */
    public boolean isStandardFormat() {
        return (version != 1 && minVersion != 1);
    }

    /**
     * True when the book carries the extended header (EXTH), flag 0x40 of extraFlags.
     */
    public boolean isExtended() {
        return (extraFlags & 0x40) != 0;
    }

    public int getCodePage() {
        return encoding;
    }

    public int getParseState() {
        return parseState;
    }

    public void setParseState(int parseState) {
        this.parseState = parseState;
    }

    public String getTitle() {
        return title;
    }
    
    public String getKeyString() {
        return ByteDataInputStream.readCString(keyBytes, 0, -1).trim();
    }

    public int getTextLength() {
        return textLength;
    }
    
    public String getGUID() {
        return formatGuid(pdbName, randomId);
    }

    /**
     * Appends the id as eight uppercase hex digits, most significant first, shifting by 28, 24
     * down to 0. For example, id 0x1A2B gives "name:00001A2B" and -1 gives "name:FFFFFFFF".
     */
    public static String formatGuid(String name, int id) {
        StringBuffer f = new StringBuffer();
        for (int i = 7; i >= 0; i--) {
            int v = (id >>> (i << 2)) & 0xF;
            if (v >= 10) {
                f.append((char) ('A' + (v - 10)));
            } else {
                f.append((char) ('0' + v));
            }
        }
        Log.logIf(8, f.length() != 8, "must not be");
        return name +':'+ f.toString(); 
    }
    
    /**
     * Needs a non-empty name before the last ':' and at least one character after it. A non-hex
     * suffix throws NumberFormatException.
     */
    public static int parseGuidValue(String guid) throws NumberFormatException {
        int last = guid.lastIndexOf(':');
        if (last >= 1 && last < guid.length() - 1) {
            // The parse runs as a long so eight hex digits fit, then keeps the low 32 bits:
            // "FFFFFFFF" yields -1, the same value returned for an invalid GUID.
            return (int) (Long.parseLong(guid.substring(last+1), 16) & 0xFFFFFFFFL);  
        }
        Log.log(8, "invalid GUID");
        return -1;
    }
    
    /**
     * Returns null when the GUID has no name or no suffix around its last ':'.
     */
    public static String stripGuidSuffix(String guid) {
        int last = guid.lastIndexOf(':');
        if (last >= 1 && last < guid.length() - 1) {
            return guid.substring(0, last);
        }
        Log.log(8, "invalid GUID");
        return null;
    }

    /**
     * read 14 fixed size bytes of the record
     */
    private void readBaseHeader(ByteDataInputStream dis) {
        try {
            compressionType = dis.readShort();
            wSpare1 = dis.readShort();
            textLength = dis.readInt();
            // The record count is unsigned 16-bit: a stored 0xFFFF becomes 65535, not -1.
            recordCount = (dis.readShort() & 0xFFFF);
            // Default used until the FFV3 fields supply their own value.
            firstImageRecord = recordCount + 1;
            recordSize = dis.readShort();
            encryptionType = dis.readShort();
            Log.log(2, "compressionType : " + compressionType + ";  dwStoryLen :" + textLength + ";  wNumRecs :" + recordCount + ";  wRecSize :" + recordSize + ";  encryptionType :" + encryptionType);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    /**
     * read the first 24 bytes of the mobi header.
     */
    private void readMobiHeader(ByteDataInputStream dis) {
        try {
            magic = dis.readInt();
            headerLength = dis.readInt();
            contentType = dis.readInt();
            contentCode = mapContentType(contentType);
            encoding = dis.readInt();
            randomId = dis.readInt();
            version = dis.readInt();
            Log.log(2, "magic : " + magic + ";  hsize :" + headerLength + ";  type :" + type + ";  content_type :" + contentType + ";  encoding :" + "" + encoding + ":" + encoding
                    + ";  random_id :" + randomId + ";  version :" + version);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    
    private void readIndexFields(ByteDataInputStream dis) {
        try {
            dictionaryIndex = dis.readInt();
            indexEntry1 = dis.readInt();
            indexEntry2 = dis.readInt();
            indexEntry3 = dis.readInt();
            indexEntry4 = dis.readInt();
            indexEntry5 = dis.readInt();
            indexEntry6 = dis.readInt();
            indexEntry7 = dis.readInt();
            indexEntry8 = dis.readInt();
            secondaryIndexRecord = dis.readInt();
            indexEntry10 = dis.readInt();
            titleOffset = dis.readInt();
            titleLength = dis.readInt();
            language = dis.readInt();
            inputLanguage = dis.readInt();
            outputLanguage = dis.readInt();
            // keyFlags is the low byte of the high flags followed by the low byte of the low
            // flags: high 0x12 and low 0x34 give 0x1234. It stays 0 when the top bit of the high
            // flags is set, and it is 0xFFFF when there is no index record.
            if (dictionaryIndex != -1) {
                // key flags built from the low bytes of both encryption flags
                keyFlags = 0;
                if ((inputLanguage >>> 31) == 0) {
                    keyFlags = (short)(inputLanguage & 0xFF);
                    keyFlags = (short)((keyFlags << 8) | (outputLanguage & 0xFF));
                }
            } else {
                keyFlags = (short) 0xFFFF;
            }
            minVersion = dis.readInt();
            firstImageRecord = dis.readInt();
            huffRecordOffset = dis.readInt();
            huffRecordCount = dis.readInt();
            recordTableOffset = dis.readInt();
            recordTableCount = dis.readInt();
            extraFlags = dis.readInt();
            Log.log(2, "Index :" + dictionaryIndex + " " + indexEntry1 + " " + indexEntry2 + " " + indexEntry3 + " " + indexEntry4 + " " + indexEntry5 + " " + indexEntry6 + " " + indexEntry7 + " "
                    + indexEntry8 + " " + secondaryIndexRecord + " " + indexEntry10);
            Log.log(2, "titleOffset :" + titleOffset + ";  title_len :" + titleLength + ";  title :" + title + "; minVersion:" + minVersion + "; firstImageRecord:" + firstImageRecord);
            Log.log(2, "Huffman : hufdic : " + huffRecordOffset + ";  hufdiclen :" + huffRecordCount + ";  absTable :" + recordTableOffset + "; tableLen:" + recordTableCount);
            
            if (encoding == UnicodeUtils.CP_UTF8) {
                title = dis.decodeUtf8At(titleOffset, titleLength);
            } else if (encoding == UnicodeUtils.CP_1252) {
                title = dis.decodeCp1252At(titleOffset, titleLength);
            } else {
                // With other encodings the title keeps its earlier value.
                Log.log(8, "encoding non supported");
            }
            // An empty decoded title falls back to the PDB name before normalizing.
            if (title.length() == 0) {
                title = pdbName;
            }
            title = TernaryTree.normalize(title);
            Log.log(2, "New big title :" + title);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    /**
     * Read 92 bytes of data of the FFV4 header.
     */
    private void readFfv4Fields(ByteDataInputStream dis) {
        try {
            keyBytes = dis.readBytes(32);
            
            slaveIndexOffset = dis.readInt();
            voucherOffset = dis.readInt();
            voucherTableLength = dis.readInt();
            voucherLength = dis.readInt();
            drmOffset = dis.readInt();
            drmCount = dis.readInt();
            drmSize = dis.readInt();
            drmTableOffset = dis.readInt();
            flowCount = dis.readInt();
            fontIndex = dis.readInt();
            fontRecordCount = dis.readInt();
            extraRecordIndex = dis.readInt();
            extraFlags2 = dis.readInt();
            unknownIndex = dis.readInt();
            unknownCount = dis.readInt();
            
            Log.log(2, "FFV4: idx_slaves :" + slaveIndexOffset + "; voucherOffset :" + voucherOffset + "; voucher_tblen :" + voucherTableLength + "; voucher_len :" + voucherLength + "; flow_count :" + flowCount);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }
    
    /**
     * Read 16 bytes for the FFV5 data if available.
     * only called if ffv is at least 5
     */
    private void readFfv5Fields(ByteDataInputStream dis) {
        try {
            fdstIndex = dis.readInt();
            fdstCount = dis.readInt();
            fcisIndex = dis.readInt();
            fcisCount = dis.readInt();
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }

    private void readTrailingByteTypes(ByteDataInputStream dis) {
        try {
            trailingEntriesFlags = dis.readInt();
            // Values outside 0..7, the range of the TRAILING_TYPE constants, are only logged.
            Log.logIf(8, (trailingEntriesFlags < 0 || trailingEntriesFlags > 7), "Wrong trailingEntriesFlags");
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }
    
    private void readFfv7Index(ByteDataInputStream dis) {
        try {
            tocIndex = dis.readInt();
            indexTableBase = tocIndex;
            Log.log(2,"header FFV6, idx="+tocIndex);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }
    
    private void readRemainingBytes(ByteDataInputStream dis, int remainingSize) {
        try {
            remainingBytes = dis.readBytes(remainingSize);
        } catch (Exception e) {
            Log.log(8, "read error", e);
        }
    }
    
    /**
     * write in the supplied buffer the data of the header based on the available data.
     * return the number of bytes written, or -1 on error.
     */
    public int writeHeader(byte [] data, int position) {
        Log.logIf(8, this.version < 2, "Header write supported for FFV >= 2");
        ByteDataInputStream dis = new ByteDataInputStream(data, true);
        try {
            dis.writeShort(compressionType);
            dis.writeShort(wSpare1);
            dis.writeInt(textLength);
            // Truncates back to the 16 bits readBaseHeader reads.
            dis.writeShort((short)(recordCount & 0xFFFF));
            dis.writeShort(recordSize);
            dis.writeShort(encryptionType);
            dis.writeShort(wSpare3);
            
            dis.writeInt(magic);
            dis.writeInt(headerLength);
            dis.writeInt(contentType);
            dis.writeInt(encoding);
            dis.writeInt(randomId);
            dis.writeInt(version);

            // FFV2 : end of the header
            if (headerLength + MobiFileHeader.RECORD_INFO_OFFSET <= dis.getPosition()) {
                return dis.getPosition();
            } else {
                // copy the unparsed rest of the header
                if (version == 2) {
                    dis.writeBytes(remainingBytes);
                    return dis.getPosition();
                }
            }
            // ffv3 start here
            dis.writeInt(dictionaryIndex);
            dis.writeInt(indexEntry1);
            dis.writeInt(indexEntry2);
            dis.writeInt(indexEntry3);
            dis.writeInt(indexEntry4);
            dis.writeInt(indexEntry5);
            dis.writeInt(indexEntry6);
            dis.writeInt(indexEntry7);
            dis.writeInt(indexEntry8);
            dis.writeInt(secondaryIndexRecord);
            dis.writeInt(indexEntry10);
            dis.writeInt(titleOffset);
            dis.writeInt(titleLength);
            dis.writeInt(language);
            dis.writeInt(inputLanguage);
            dis.writeInt(outputLanguage);
            dis.writeInt(minVersion);
            dis.writeInt(firstImageRecord);
            dis.writeInt(huffRecordOffset);
            dis.writeInt(huffRecordCount);
            dis.writeInt(recordTableOffset);
            dis.writeInt(recordTableCount);
            dis.writeInt(extraFlags);
            // FFV3 : end of the header
            if (headerLength + MobiFileHeader.RECORD_INFO_OFFSET <= dis.getPosition()) {
                return dis.getPosition();
            } else {
                // copy the unparsed rest of the header
                if (version == 3) {
                    dis.writeBytes(remainingBytes);
                    return dis.getPosition();
                }
            }
            // ffv4 start here
            dis.writeBytes(keyBytes);
            dis.writeInt(slaveIndexOffset);
            dis.writeInt(voucherOffset);
            dis.writeInt(voucherTableLength);
            dis.writeInt(voucherLength);
            dis.writeInt(drmOffset);
            dis.writeInt(drmCount);
            dis.writeInt(drmSize);
            dis.writeInt(drmTableOffset);
            dis.writeInt(flowCount);
            dis.writeInt(fontIndex);
            dis.writeInt(fontRecordCount);
            dis.writeInt(extraRecordIndex);
            dis.writeInt(extraFlags2);
            dis.writeInt(unknownIndex);
            dis.writeInt(unknownCount);
            
            // FFV4 : end of the header
            if (headerLength + MobiFileHeader.RECORD_INFO_OFFSET <= dis.getPosition()) {
                return dis.getPosition();
            } else {
                // copy the unparsed rest of the header
                if (version == 4) {
                    dis.writeBytes(remainingBytes);
                    return dis.getPosition();
                }
            }

            // ffv5 start here
            dis.writeInt(fdstIndex);
            dis.writeInt(fdstCount);
            dis.writeInt(fcisIndex);
            dis.writeInt(fcisCount);
            
            // FFV5 : end of the header
            if (headerLength + MobiFileHeader.RECORD_INFO_OFFSET <= dis.getPosition()) {
                return dis.getPosition();
            } else {
                // copy the unparsed rest of the header
                if (version == 5) {
                    dis.writeBytes(remainingBytes);
                    return dis.getPosition();
                }
            }
            
            // FFV6 start here
            dis.writeInt(trailingEntriesFlags);

            // Written only when the header has room for it, the same condition readFfv7Index is
            // read under.
            if (headerLength >= FFV7_HEADER_LENGTH) {
                dis.writeInt(tocIndex);
            }
            if (headerLength + MobiFileHeader.RECORD_INFO_OFFSET <= dis.getPosition()) {
                return dis.getPosition();
            } else {
                // copy the unparsed rest of the header
                if (version == 6) {
                    dis.writeBytes(remainingBytes);
                    return dis.getPosition();
                }
            }
            // Versions above 6 reach this point, and any bytes past the last parsed field are
            // copied back.
            if (headerLength + MobiFileHeader.RECORD_INFO_OFFSET > dis.getPosition()) {
                dis.writeBytes(remainingBytes);
            }
        } catch (EOFException e) {
            Log.log(8, "Write header error:", e);
            return -1;
        }
        return dis.getPosition();
    }

}
