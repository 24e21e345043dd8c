package com.ralvavex.common.library.reader.indexes;

import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.UnicodeUtils;

import java.io.EOFException;

/** A collated index: order by on Unicode char or different ordering than raw byte for international languages. */
class CollatedIndex extends IndexReader {
    // ////////////////////////////////////////////////////////////////////////
    // ///////////// Fields
    // ////////////////////////////////////////////////////////////////////////
    /** The total number of entries */
    int totalEntryCount;

    /** The encoding used in this index */
    int encoding;

    /** True if the encoding is UTF-16 */
    boolean isUtf16;

    /** The ligature table's absolute position in the whole file, 0 if there's no ligature table */
    int ligatureTableOffset;

    /** The number of ligatures in the ligature table */
    int ligatureCount;

    /** The ligature table when loaded */
    byte[] ligatureTable = null;

    /** A table that maps a character's byte value to a Java unicode character */
    private char[] charTable = null;

    /** The absolute position of the char table in the whole file, 0 if there's no char table */
    private int charTableOffset;

    /** The character table's number or size of entries */
    private static final int DEFAULT_CHAR_TABLE_SIZE = 256;

    /** The language */
    private int language;

    /** The flags of this index */
    private int indexFlags;

    /** The name of this index */
    String name = null;

    /** The sort mode */
    int sortMode;

    /** The sort table size */
    private int sortTableSize;

    /** Flags associated with the sort table */
    private int sortTableFlags;

    /** The sort table */
    private char[] sortTable = null;

    /** The sort table offset */
    private int sortTableOffset;

    /** The length of the name */
    private int nameLength;

    /** Flags associated with the name */
    private int nameFlags;

    // Integers read from the extended header
    private int extraIntC;

    private int extraIntD;

    private int extraIntE;

    private int extraIntF;

    private int extraIntG;

    private int extraIntH;

    private int extraIntI;

    private int extraIntJ;

    private int extraIntK;

    private int extraIntL;

    private int extraIntM;

    private int extraIntN;

    private int extraIntO;

    private int extraIntP;

    private int extraIntQ;

    private int extraIntR;

    private int extraIntS;

    private int extraIntT;

    private int extraIntU;

    private int extraIntV;

    private int extraIntW;

    private int extraIntX;

    private int extraIntY;

    private int extraIntZ;

    private int extraIntAa;

    private int extraIntAb;

    /** When non-zero, keys that are equal through the char table are compared raw */
    private int extraIntAc;

    // ////////////////////////////////////////////////////////////////////////
    // ///////////// Constructor
    // ////////////////////////////////////////////////////////////////////////
    /**
     * Constructs a collated index from given data.
     * 
     * @param data the data buffer containing the index
     * @throws IndexException if an exception occurs
     */
    CollatedIndex(byte[] data) throws IndexException {
        super(data);
    }

    // ////////////////////////////////////////////////////////////////////////
    // ///////////// Header verification and construction
    // ////////////////////////////////////////////////////////////////////////
    // Initialize the header
    @Override
    protected boolean verifyHeader() {
        if (!super.verifyHeader()) {
            return false;
        }
        // Read the header
        try {
            // The fields read here start at byte 28 of the header, and readHeader,
            // readExtendedHeader and readNameHeader must run in this order because each continues
            // from where the previous one stopped.
            setPosition(28);
            readHeader();
            // The basic header ends at 28 + 7 ints * 4 = 56 bytes, so the extended part is read
            // only when the header is longer than that.
            if (headerLength > 56) {
                readExtendedHeader();
            }
            // The extended part is 27 ints, or 108 bytes, so the name part starts at 56 + 108 =
            // 164.
            if (headerLength > 164) {
                readNameHeader();
            }
        } catch (EOFException e) {
            // A short header is not fatal: fields not yet read keep their previous values and
            // verification continues.
            Log.log(4, "not very good", e);
        }
        // Verify that the ligature records are actually there
        if ((ligatureTableOffset == 0) || (ligatureCount == 0)) {
            ligatureTableOffset = 0;
            ligatureCount = 0;
        }
        if (ligatureTableOffset != 0) {
            setPosition(ligatureTableOffset);
            try {
                int magic = readInt();
                // The ligature table must begin with MAGIC_SECOND; otherwise it is treated as
                // absent rather than failing the index.
                if (magic != MAGIC_SECOND) {
                    // ERROR, we've got nothing in there
                    Log.log(4, "strange..but same comportement"
                            + " as in the C++ code is used");
                    ligatureTableOffset = 0;
                    ligatureCount = 0;
                }
            } catch (EOFException e) {
                Log.log(8, "");
                ligatureTableOffset = 0;
                ligatureCount = 0;
            }
        }
        // Add tests to see if the tables are there
        if (charTableOffset + 4 + DEFAULT_CHAR_TABLE_SIZE > data.length) {
            charTableOffset = 0;
        }
        // Check magic to see if there's really a char map
        if (charTableOffset != 0) {
            setPosition(charTableOffset);
            try {
                if (readInt() != MAGIC_THIRD) {
                    charTableOffset = 0;
                }
            } catch (EOFException e) {
                Log.log(8, "");
                charTableOffset = 0;
            }
        }
        // Once the base header passes, this always succeeds: unusable tables are disabled instead
        // of rejecting the index.
        return true;
    }

    // Read the basic header
    private void readHeader() throws EOFException {
        // Read the specific values
        encoding = readInt();
        language = readInt();
        totalEntryCount = readInt();
        charTableOffset = readInt();
        ligatureTableOffset = readInt();
        ligatureCount = readInt();
        indexFlags = readInt();
        // Set the type of this index
        isUtf16 = encoding == UnicodeUtils.CP_UTF16;
        // Some logging
        Log.log(2, "type:" + type 
                + "; subsystem:" + subsystem 
                + "; version:" + version 
                + "; ent_tab:" + entryTableOffset 
                + "; nb_ent:" + entryCount 
                + "; encoding:" + encoding 
                + "; language:" + language 
                + "; total_nb_ent:" + totalEntryCount);
    }

    // Read the extended header
    private void readExtendedHeader() throws EOFException {
        // The order of these reads is the file layout; extraIntAc, the last one, is the only one
        // used by comparisons.
        extraIntC = readInt();
        extraIntD = readInt();
        extraIntE = readInt();
        extraIntF = readInt();
        extraIntG = readInt();
        extraIntH = readInt();
        extraIntI = readInt();
        extraIntJ = readInt();
        extraIntK = readInt();
        extraIntL = readInt();
        extraIntM = readInt();
        extraIntN = readInt();
        extraIntO = readInt();
        extraIntP = readInt();
        extraIntQ = readInt();
        extraIntR = readInt();
        extraIntS = readInt();
        extraIntT = readInt();
        extraIntU = readInt();
        extraIntV = readInt();
        extraIntW = readInt();
        extraIntX = readInt();
        extraIntY = readInt();
        extraIntZ = readInt();
        extraIntAa = readInt();
        extraIntAb = readInt();
        extraIntAc = readInt();
    }

    // Read the name of the index
    private void readNameHeader() throws EOFException {
        // Read the values
        sortMode = readInt();
        sortTableSize = readInt();
        sortTableFlags = readInt();
        sortTableOffset = readInt();
        int nameOffset = readInt();
        nameLength = readInt();
        // Special case for UTF-16
        int nameEncoding = encoding;
        // When the index encoding is 65002, the name is decoded with 65001 instead.
        if (nameEncoding == UnicodeUtils.CP_UTF16) {
            nameEncoding = UnicodeUtils.CP_UTF8;
        }
        name = decodeAt(nameOffset, nameLength, nameEncoding);
        nameFlags = readInt();
    }

    // True if a table of byteCount bytes after a 4-byte magic at offset lies within the data
    private boolean fitsInData(int offset, long byteCount) {
        // Long arithmetic keeps offset + 4 + byteCount from overflowing int. For example, offset
        // 100 with 10 ligatures of 4 bytes needs 100 + 4 + 40 = 144 <= data.length.
        return (offset >= 0) && (byteCount >= 0)
                && (offset + 4L + byteCount <= data.length);
    }

    /**
     * Each ligature is 4 bytes after the magic. On any failure the table stays null, so callers
     * retry loading on every call.
     */
    private void loadLigatureTable() {
        if (ligatureTableOffset <= 0
                || !fitsInData(ligatureTableOffset, ligatureCount * 4L)) {
            ligatureTable = null;
            return;
        }
        ligatureTable = new byte[ligatureCount << 2];
        setPosition(ligatureTableOffset + 4);
        try {
            for (int i = 0; i < (ligatureCount << 2); i++) {
                ligatureTable[i] = readByte();
            }
        } catch (EOFException e) {
            // No ligature table possible
            ligatureTable = null;
        }
    }

    /**
     * Single-byte indexes use 256 one-byte entries. UTF-16 indexes use sortTableSize entries, 2
     * bytes each only when sortMode is 0. For example, sortTableSize 300 with sortMode 0 needs 600
     * bytes after the magic.
     */
    private void loadCharTable() {
        if (charTableOffset <= 0) {
            charTable = null;
            return;
        }
        int charEntriesCount = DEFAULT_CHAR_TABLE_SIZE;
        if (isUtf16) {
            charEntriesCount = sortTableSize;
        }
        int bytesPerEntry = (isUtf16 && sortMode == 0) ? 2 : 1;
        if (!fitsInData(charTableOffset, (long) charEntriesCount * bytesPerEntry)) {
            charTable = null;
            return;
        }
        charTable = new char[charEntriesCount];
        setPosition(charTableOffset + 4);
        if (isUtf16 && sortMode == 0) {
            try {
                for (int i = 0; i < charEntriesCount; i++) {
                    charTable[i] = (char) readShort();
                }
            } catch (EOFException e) {
                charTable = null;
            }
        } else {
            try {
                for (int i = 0; i < charEntriesCount; i++) {
                    // Masking with 0xff stops sign extension: byte 0xE9 becomes char 233, not
                    // 65513.
                    charTable[i] = (char) (readByte() & 0xff);
                }
            } catch (EOFException e) {
                charTable = null;
            }
        }
    }

    // sort table is in number of shorts
    private void loadSortTable() {
        // sortTableSize counts shorts, so the table needs 2 bytes per entry after the 4-byte
        // magic, which is skipped without being checked.
        if (sortTableSize <= 0
                || !fitsInData(sortTableOffset, sortTableSize * 2L)) {
            sortTable = null;
            return;
        }
        sortTable = new char[sortTableSize];
        setPosition(sortTableOffset + 4);
        try {
            for (int i = 0; i < sortTableSize; i++) {
                sortTable[i] = (char) readShort();
            }
        } catch (EOFException e) {
            // No sort table possible
            sortTable = null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // ///////////// Sort table and collation
    // ////////////////////////////////////////////////////////////////////////
    // Take the incoming byte array, and apply the ligatures
    byte[] applyLigatures(byte[] input, int position, int length) {
        // Loading is lazy; when no table can be loaded the input array itself is returned, with
        // position and length ignored.
        if (ligatureTable == null) {
            loadLigatureTable();
            if (ligatureTable == null) {// No ligatures
                Log.log(8, "Error initializing the ligature table");
                return input;
            }
        }
        return UnicodeUtils.applyLigatures(input, position, length,ligatureTable,false);
    }

    // Take the incoming string, decode it according to the specified encoding,
    // apply the ligatures as well as other sort-order related transformations.
    // Output the result as an array of chars.
    char[] toSortKey(String s) {
        byte[] bytes = UnicodeUtils.encode(s, UnicodeUtils.CP_1252);
        byte[] ligatured;
        // Without ligatures, each byte is widened to one char with no further mapping.
        if (ligatureTable == null) {
            loadLigatureTable();
            if (ligatureTable == null) {
                // No ligatures
                Log.log(8, "Error initializing the ligature table");
                char[] ccopy = new char[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    ccopy[i] = (char) (bytes[i] & 0xff);
                }
                return ccopy;
            }
        }
        ligatured = UnicodeUtils.applyLigatures(bytes, 0, bytes.length, 
                ligatureTable, true);
        char[] output = new char[ligatured.length];
        for (int i = 0; i < ligatured.length; i++) {
            output[i] = (char) (ligatured[i] & 0xff);
        }
        return output;
    }

    int getIndexFlags() {
        return indexFlags;
    }

    // ////////////////////////////////////////////////////////////////////////
    // ///////////// Chunk and section access
    // ////////////////////////////////////////////////////////////////////////
    // Read an unsigned two-byte integer for the given index
    int readUnsignedShortAt(int index) throws EOFException {
        // The short is read at the position where entry index ends.
        setPosition(getEntryEnd(index));
        // Masking gives an unsigned value in 0..65535.
        return readShort() & 0xffff;
    }

    // ////////////////////////////////////////////////////////////////////////
    // ///////////// Chunk comparisons
    // ////////////////////////////////////////////////////////////////////////
    // Decode a byte array using the sort table
    String decodeWithSortTable(byte[] chunk, int offset, int length) {
        // The table may still be null after this; it is passed on as is.
        if (sortTable == null) {
            loadSortTable();
        }
        // Just hand it over to the decoder
        return UnicodeUtils.decodeKey(chunk, offset, length, sortTable, 
                sortMode != 0);
    }

    // /// Utility functions
    char[] toSortChars(String s) {
        return UnicodeUtils.toKeyChars(s, (sortMode != 0) ,
                null);
    }

    String toCodeString(char[] chars) {
        String retour = new String();
        for (int i = 0; i < chars.length; i++) {
            retour = retour.concat(" ").concat(String.valueOf((int) chars[i]));
        }
        return retour;
    }

    // Take one char in a string and transform it using the char table
    final char mapChar(char cc, int chartableSize) {
        // Chars below chartableSize go through charTable, so charTable must be loaded whenever
        // chartableSize is non-zero; compareKeys passes 0 when it is null.
        if (cc < chartableSize) {
            return charTable[cc];
        } else if (UnicodeUtils.isCollationMapped(cc)) {
            return UnicodeUtils.collationValue(cc);
        } else {
            return cc;
        }
    }

    // Compare two keys after mapping their chars through the char table,
    // skipping the chars that map to 0, until a difference is found.
    private final int compareKeys(char[] key1, char[] key2) {
        // Chars that map to 0 are ignored on both sides, leading ones included. For example, if
        // '-' maps to 0, "a-b" and "ab" compare equal.
        if (charTable == null) {
            loadCharTable();
        }
        int chartableSize;
        if (charTable == null) {
            chartableSize = 0;
        } else {
            chartableSize = charTable.length;
        }
        int length1 = key1.length;
        int length2 = key2.length;
        // Two empty keys are equal without consulting the table.
        if ((length1 == 0) && (length2 == 0)) {
            return 0;
        }
        int i = 0;
        int j = 0;
        char savedC1 = 0;
        char savedC2 = 0;
        char savedC3 = 0;
        char savedC4 = 0;
        boolean done = false;
        while ((i < length1) && (mapChar(key1[i], chartableSize) == 0)) {
            i++;
        }
        while ((j < length2) && (mapChar(key2[j], chartableSize) == 0)) {
            j++;
        }
        while ((i < length1) && (j < length2) && !done) {
            savedC1 = key1[i];
            savedC2 = key2[j];
            savedC3 = mapChar(savedC1, chartableSize);
            savedC4 = mapChar(savedC2, chartableSize);
            if (savedC3 != savedC4) {
                done = true;
            }
            i++;
            j++;
            while ((i < length1) && (mapChar(key1[i], chartableSize) == 0)) {
                i++;
            }
            while ((j < length2) && (mapChar(key2[j], chartableSize) == 0)) {
                j++;
            }
        }
        // Based on the last character position and savedC, return
        if (done) {
            // At the first difference, a char inside the char table sorts before one outside it,
            // whatever their mapped values.
            if ((savedC1 < chartableSize) && (savedC2 >= chartableSize)) {
                return -1;
            }
            if ((savedC1 >= chartableSize) && (savedC2 < chartableSize)) {
                return 1;
            }
            // savedC3 and savedC4 always differ here, because done is set only when they do.
            if (savedC3 < savedC4) {
                return -1;
            } else {
                return 1;
            }
        } else {
            // No difference was found, so the key that ran out first sorts first.
            boolean l1 = i >= length1;
            boolean c1 = j >= length2;
            if (l1 && c1) {
                return 0;
            } else if (l1) {
                return -1;
            } else if (c1) {
                return 1;
            } else {
                // The loop ends only on a difference or when a key runs out, so this branch is
                // never reached.
                Log.log(8, "Must be impossible");
                return 0;
            }
        }
    }

    // Take in two bytes containers and compare their transformed sort keys
    final int compare(byte[] text, byte[] pattern) {
        return compareChars(bytesToChars(text, 0, text.length), 
                bytesToChars(pattern, 0, pattern.length));
    }

    // Take in two char containers and compare their sort keys
    final int compareChars(char[] text, char[] pattern) {
        // Collation is used for UTF-16 indexes or when a char table was found; otherwise chars
        // compare by raw value.
        if (isUtf16 || (charTableOffset != 0)) {
            int retour = compareKeys(text, pattern);
            // When extraIntAc is non-zero, keys equal under collation are ordered by raw chars, so
            // 0 comes back only for identical arrays.
            if ((retour == 0) && (extraIntAc != 0)) {
                // More in-depth sort comparison
                return compareRaw(text, pattern);
            }
            return retour;
        } else {
            return compareRaw(text, pattern);
        }
    }

    // Do a raw binary comparison
    private final int compareRaw(char[] text, char[] pattern) {
        int i = 0;
        int textLen = text.length;
        int patternLen = pattern.length;
        // Loop
        while ((i < textLen) && (i < patternLen) && (text[i] == pattern[i])) {
            i++;
        }
        // Based on the last comparison, return
        if ((i >= textLen) && (i >= patternLen)) {
            // Case 1
            return 0;
        } else if (i >= textLen) {
            // Case 2
            return -1;
        } else if (i >= patternLen) {
            // Case 3
            return 1;
        } else if (text[i] < pattern[i]) {
            return -1;
        } else {
            return 1;
        }
    }

    /** @return the "real" length of a string, i.e. excluding the trailing characters to be ignored. */
    public int effectiveLength(char[] key) {
        // Returns the index after the last significant char: trailing chars mapping to 0 are
        // dropped, inner ones kept. The char table is used only if it is already loaded.
        int significantLen = 0;
        for (int i = 0; i < key.length; i++) {
            char c = key[i];
            if (charTable != null && (c < charTable.length)) {
                c = charTable[c];
            } else if (UnicodeUtils.isCollationMapped(c)) {
                c = UnicodeUtils.collationValue(c);
            } 
            if (c != 0) {
                // For example, "ab" followed by two chars mapping to 0 gives 2.
                significantLen = i+1;
            }
        }
        return significantLen;
    }

    /** @return the chars of text array, after to have applied the needed tranformations (ligatures, sort keys, etc...) */
    public char[] bytesToChars(byte[] pattern, int begin, int patternLen) {
        char[] chars;
        if (sortTable == null) {
            loadSortTable();
        }
        // Indexes with ligatures widen bytes to chars without the sort table.
        if (ligatureCount > 0) {
            chars = new char[patternLen];
            for (int i = 0; i < patternLen; i++) {
                chars[i] = (char) (pattern[i + begin] & 0xff);
            }
        } else if (isUtf16) {
            if (sortMode != 0) {
                // Sort characters by means of the sort table
                chars = new char[patternLen];
                for (int i = 0; i < patternLen; i++) {
                    // Each byte is mapped on its own; bytes beyond the sort table pass through
                    // unchanged.
                    int b = pattern[i + begin] & 0xff;
                    if ((sortTable != null) && (b < sortTable.length)) {
                        chars[i] = sortTable[b];
                    } else {
                        chars[i] = (char) b;
                    }
                }
            } else {
                // Decode the UTF-16 bytes, then map them through the sort table
                chars = UnicodeUtils.bytesToString(pattern, begin, 
                        patternLen).toCharArray();
                // Only the first patternLen / 2 chars are mapped, one per two input bytes; for
                // example, 10 bytes map the first 5 chars.
                for (int i = 0; i < patternLen / 2; i++) {
                    if ((sortTable != null) 
                            && (chars[i] < sortTable.length)) {
                        chars[i] = sortTable[chars[i]];
                    }
                }
            }
        } else {
            chars = new char[patternLen];
            for (int i = 0; i < patternLen; i++) {
                chars[i] = (char) (pattern[i + begin] & 0xff);
            }
        }
        return chars;
    }
}
