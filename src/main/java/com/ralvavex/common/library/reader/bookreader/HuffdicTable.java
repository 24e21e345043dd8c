/*
 * Indexes the entries of consecutive dictionary records, each entry a 16-bit length, with 1-based
 * ids running across records in order. Each record keeps a checkpoint table with one absolute
 * position per group of 2^shift entries, so an entry's start is a checkpoint plus the lengths of
 * earlier entries in its group. lookupEntry and getRecordStart go from an id to a length or a
 * start, and findRecordIndex goes from a position back to an id.
 */
package com.ralvavex.common.library.reader.bookreader;

import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;

class HuffdicTable {
    private final static int DICT_HEADER_LENGTH = 12;
    private final static int DICT_MAGIC = 0x44415450; // DATP

    /**
     * Group size exponent per checkpoint, read from the first record and applied to every record.
     */
    private int shift;

    private int dictCount;
    private byte[][] blocks;
    private int[] entryCounts;
    private int[] blockStarts;
    private int[][] offsetTables;

    /**
     * Every record has its magic first, its entry count at byte 10, its checkpoint table next and
     * then the 2-byte lengths; the first record also holds the header length, shift and
     * blockStarts before its checkpoints.
     */
    HuffdicTable(final ReadPDB pdb, final int start, final int dictCount) {
        if (dictCount < 1) {
            this.blockStarts = null; // not well initialized
            return;
        }
        this.dictCount = dictCount;
        this.entryCounts = new int[this.dictCount];
        this.blockStarts = new int[this.dictCount];
        this.offsetTables = new int[this.dictCount][];
        this.blocks = new byte[this.dictCount][];

        this.blocks[0] = pdb.readRecord(start);
        ByteDataInputStream is = new ByteDataInputStream(this.blocks[0], true);
        try {
            if ((is.readInt() != DICT_MAGIC) || (is.readInt() != DICT_HEADER_LENGTH)) {
                throw new Exception("File corrupted OR book not supported");
            }

            is.skip(1);
            this.shift = is.readByte() & 0xFF;
            this.entryCounts[0] = is.readShort() & 0xFFFF;

            for (int i = 0; i < this.dictCount; ++i) {
                this.blockStarts[i] = is.readInt();
            }
            int entryCount = this.entryCounts[0];
            // One checkpoint per started group: 100 entries with shift 3 need (99 >> 3) + 1 = 13.
            int offsetTableCount = ((entryCount - 1) >> this.shift) + 1;
            this.offsetTables[0] = new int[offsetTableCount];

            for (int i = 0; i < offsetTableCount; ++i) {
                this.offsetTables[0][i] = is.readInt();
            }
            for (int dictn = 1; dictn < this.dictCount; ++dictn) {
                this.blocks[dictn] = pdb.readRecord(start + dictn);

                is = new ByteDataInputStream(this.blocks[dictn], true);

                if (is.readInt() != DICT_MAGIC) {
                    throw new Exception("File corrupted OR book not supported");
                }

                is.skip(6);

                this.entryCounts[dictn] = is.readShort() & 0xFFFF;
                entryCount = this.entryCounts[dictn];
                offsetTableCount = ((entryCount - 1) >> this.shift) + 1;
                this.offsetTables[dictn] = new int[offsetTableCount];

                for (int i = 0; i < offsetTableCount; ++i) {
                    this.offsetTables[dictn][i] = is.readInt();
                }
            }
        }
        catch (Exception ex) {
            Log.log(8, "read error", ex);
            this.blockStarts = null; // not well initialized
        }
    }

    /**
     * Steps past whole records until the 0-based remainder falls inside one, then reads that
     * entry's length.
     */
    int lookupEntry(final int id) {
        int recordNumber = 0;
        int i = id - 1;
        while (i >= this.entryCounts[recordNumber]) {
            i -= this.entryCounts[recordNumber++];
            Log.logIf(8, recordNumber >= this.dictCount, "recordNumber too big??");
        }

        return readEntryAt(recordNumber, i);
    }

    private int readEntryAt(final int dictIndex, final int index) {
        final byte[] dict = this.blocks[dictIndex];
        // Skips the header, the checkpoint table and the earlier 2-byte lengths; record 0 also
        // carries the blockStarts ints.
        int offset = HuffdicTable.DICT_HEADER_LENGTH
                + ((((this.entryCounts[dictIndex] - 1) >> this.shift) + 1) << 2)
                + (index << 1);

        if (dictIndex == 0) {
            offset += this.dictCount << 2;
        }
        // An offset past the end is clamped to the last two bytes so the read stays inside the
        // array.
        if (offset >= dict.length - 1) {
            Log.log(8, "MUST not be");
            offset = dict.length - 2;
        }

        return ((dict[offset++] & 0xFF) << 8) | (dict[offset++] & 0xFF);
    }

    /**
     * Picks the first record whose blockStarts value is not below position, finds the checkpoint
     * at or before position, then walks lengths to the covering entry. Past every record it
     * returns the total entry count, and -1 if parsing failed.
     */
    int findRecordIndex(final int position) {
        int i = 0;
        if (this.blockStarts == null) {
            Log.log(8, "HuffdicTable not rightly initialized");
            return -1;
        }
        while (this.blockStarts[i] < position) {
            ++i;
            Log.logIf(8, i >= this.blockStarts.length, "error (treated)");
            if (i >= this.blockStarts.length) {
                int count = 0;
                for (int j = 0; j < this.blockStarts.length; ++j) {
                    count += this.entryCounts[j];
                }
                return count;
            }
        }
        final int[] offsetTable = this.offsetTables[i];
        int firstEntry = searchFloor(offsetTable, position);
        int recordStart = offsetTable[firstEntry];
        Log.logIf(8, offsetTable[firstEntry] > position || ((firstEntry
                + 1) < offsetTable.length && offsetTable[firstEntry + 1] < position), "error int getOffset()");

        firstEntry <<= this.shift;

        int offset = 0;
        for (int dict = 0; dict < i; ++dict) {
            offset += this.entryCounts[dict];
        }

        int entryIndex = firstEntry;
        int entryLength;
        // Checkpoint 100, lengths 30 and 50, position 140: the first entry ends at 130, so the
        // walk stops on the second, spanning 130 to 180.
        while (((recordStart + (entryLength = readEntryAt(i, entryIndex)))) <= position) {
            ++entryIndex;
            recordStart += entryLength;
            Log.logIf(8, (entryIndex - firstEntry) > (1 << this.shift), "this is bad");
            // Running off the record yields the id one past its last entry.
            if (entryIndex >= this.entryCounts[i]) {
                return offset + entryIndex + 1;
            }
        }

        // Turns the 0-based index into a 1-based id after the earlier records' entries were added.
        entryIndex++;
        return (offset + entryIndex);
    }

    /**
     * With shift 3, index 13 starts from checkpoint 1 and adds the lengths of entries 8 to 12.
     */
    int getRecordStart(final int id) {
        int recordNumber = 0;
        int i = id - 1;
        while (i >= this.entryCounts[recordNumber]) {
            i -= this.entryCounts[recordNumber++];
            Log.logIf(8, recordNumber >= this.dictCount, "recordNumber too big??");
        }
        final int offsetIndex = i >> this.shift;
        int offset = this.offsetTables[recordNumber][offsetIndex];

        int idIndex = offsetIndex << this.shift;

        for (int j = idIndex; j < i; ++j) {
            offset += readEntryAt(recordNumber, j);
        }

        return offset;
    }

    /**
     * Binary search on an ascending array for the index of the largest value not above key, or -1
     * when key is below the first value.
     */
    private int searchFloor(final int[] array, final int key) {
        int l = 0, h = array.length - 1;
        while (l < h) {
            int mid = (l + h) >> 1;
            int midVal = array[mid];

            if (midVal < key)
                l = mid + 1;
            else if (midVal > key)
                h = mid - 1;
            else
                return mid; // key found
        }

        int floor = l;
        if (array[floor] > key) --floor;
        return floor;
    }
}
