package com.ralvavex.common.library.reader.bookreader;

import java.util.Arrays;

/**
 * Maps byte offsets in a UTF-8 buffer to character indexes.
 */
class CharOffsetIndex {
    private short[] charPositions;

    /**
     * Counts the leading UTF-8 continuation bytes (10xxxxxx), which are the tail of a character
     * cut off at the buffer start. These bytes are not indexed.
     */
    static short countContinuationBytes(final byte[] b) {
        short index = 0;
        while (index < b.length && (b[index] & 0xC0) == 0x80) // continuation
            ++index;
        return index;
    }

    CharOffsetIndex(final byte[] b, final int size) {
        // start offsets of characters; a gap of four or more bytes repeats the previous position
        final short[] positions = new short[b.length];
        short index = countContinuationBytes(b);
        short i = index;
        int posCount = 0;
        // Only bytes below size are indexed, and a continuation byte never starts an entry.
        // Example: lead bytes at 0, 1 and 5 give [0, 1, 1, 5].
        while (i < size) {
            if ((b[i] & 0xC0) != 0x80) {
                if (posCount != 0) {
                    if (i - positions[posCount - 1] >= 4) {
                        positions[posCount] = positions[posCount - 1];
                        ++posCount;
                    }
                }
                positions[posCount] = i;
                ++posCount;
            }
            ++i;
        }
        // A last character running four or more bytes up to size gets the same repeated marker.
        if (posCount != 0 && size - positions[posCount - 1] >= 4) {
            positions[posCount] = positions[posCount - 1];
            ++posCount;
        }

        // copy to an array of exact size
        this.charPositions = new short[posCount];
        System.arraycopy(positions, 0, this.charPositions, 0, posCount);
    }

    int positionAt(final int base, final int index) {
        return this.charPositions[index] + base;
    }

    int indexOfChar(final int offset) {
        // Floor lookup: a miss returns insertion point p as -p-1, so p-1 is the last entry not
        // above offset.
        int index = Arrays.binarySearch(this.charPositions, (short) offset);
        if (index < 0) {
            index = (-index - 1) - 1;
        }

        if (index <= 0) {
            return 0;
        }

        // equal neighbouring positions mark a repeated entry; use the first of the two
        if (this.charPositions[index] == this.charPositions[index - 1]) {
            --index;
        }

        return index;
    }
}
