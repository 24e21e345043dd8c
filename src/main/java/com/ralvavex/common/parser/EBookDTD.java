/*
 * Static tables that describe elements, each identified by a short index into elementFlags. The
 * low five bits of an element's flags give its category, and higher bits mark block (0x20), inline
 * (0x40), empty (0x80) and preserve (0x100), which the predicates read with single-bit tests.
 * membershipMasks and exclusionMasks hold one row per category, KIND_0 to KIND_17. isAllowed and
 * isExcluded test those rows with one bit per category number.
 */
package com.ralvavex.common.parser;

public class EBookDTD {
    public static final short KIND_0 = 0;
    public static final short KIND_1 = 1;
    public static final short KIND_2 = 2;
    public static final short KIND_3 = 3;
    public static final short KIND_4 = 4;
    public static final short KIND_5 = 5;
    public static final short KIND_6 = 6;
    public static final short KIND_7 = 7;
    public static final short KIND_8 = 8;
    public static final short KIND_9 = 9;
    public static final short KIND_10 = 10;
    public static final short KIND_11 = 11;
    public static final short KIND_12 = 12;
    public static final short KIND_13 = 13;
    public static final short KIND_14 = 14;
    public static final short KIND_15 = 15;
    public static final short KIND_16 = 16;
    public static final short KIND_17 = 17;
    public static final short KIND_LAST = KIND_17;

    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    public static final int FLAG_32768 = 32768;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_131072 = 131072;
    public static final int MASK_ALL = 207367;
    public static final int MASK_BLOCK = 54272;
    public static final int NONE = -1;

    /**
     * The row is the parent's category; column 0 is used when not strict and column 1 when strict,
     * each a bit set of permitted child categories.
     */
    public static final int[][] membershipMasks = {
        {0, 1},
        {0, 56839},
        {0, 4},
        {261879, 261879},
        {261655, 261655},
        {261687, 261687},
        {261751, 261751},
        {0, 261751},
        {0, 0},
        {0, 261639},
        {261639, 261639},
        {0, 261639},
        {0, 4103},
        {0, 261879},
        {0, 32768},
        {0, 32768},
        {56839, 56839},
        {0, 131072}
    };

    /**
     * One mask per category, where bit n set means category n is excluded.
     */
    public static final int[] exclusionMasks = {
        -38257,
        -38257,
        131076,
        -38257,
        261767,
        16,
        32,
        96,
        -38257,
        1024,
        -38257,
        -34161,
        -38257,
        -38257,
        32768,
        32768,
        -38257,
        0
    };

    public static final short LEVEL_31 = 31;
    public static final short LEVEL_32 = 32;
    public static final short LEVEL_64 = 64;
    public static final short LEVEL_128 = 128;
    public static final short LEVEL_256 = 256;

    /**
     * Worked example: 162 is 0x80 | 0x20 | 2, an empty block element of category 2, and 291 is
     * 0x100 | 0x20 | 3.
     */
    public static final short[] elementFlags = {
        0, 40, 35, 162, 162, 291, 35, 33, 33, 33, 33, 33, 33, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
        32, 32, 32, 32, 32, 32, 32, 97, 160, 162, 33, 97, 48, 32, 43, 43, 108, 41, 106, 106, 39, 101, 100,
        100, 32, 49, 162, 0, 0, 0, 0, 0, 256, 0, 0, 0, 0, 0, 0, 0, 162, 34, 256, 34, 162, 256, 0, 256, 256,
        102, 102, 102, 34, 162, 32, 32, 35, 45, 174, 174, 46, 47, 111, 46, 430, 0, 0, 0, 256, 256, 0, 0, 256,
        256, 256, 256, 256, 0, 0, 256, 0, 256, 0, 0, 0, 0, 0, 256, 256, 0, 0, 305, 256, 256, 49, 49, 0, 162,
        99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 256, 32, 0, 0, 99, 256, 0, 288, 288, 0, 162, 256, 256,
        0, 256, 0
    };

    public static boolean isBlock(short element) {
        return (elementFlags[element] & 0x20) != 0;
    }

    public static boolean isEmptyElement(short element) {
        return (elementFlags[element] & 0x80) != 0;
    }

    public static boolean isInline(short element) {
        return (elementFlags[element] & 0x40) != 0;
    }

    public static boolean isTableTag(short element) {
        // The shift binds before &, so this is true for categories 4 to 7; isFlow uses 0x70, which
        // covers categories 4 to 6.
        return (1 << getCategory(element) & 0xF0) != 0;
    }

    public static boolean isFlow(short element) {
        return (1 << getCategory(element) & 0x70) != 0;
    }

    public static boolean isLeafLevel(byte level) {
        // 0x452 has bits 1, 4, 6 and 10 set, so only those levels count.
        return (1 << level & 0x452) != 0;
    }

    // The low five bits of an element's flags hold its category
    public static byte getCategory(short element) {
        return (byte) (elementFlags[element] & 0x1f);
    }

    public static boolean isValid(short element) {
        // The other accessors index elementFlags without a check, so an id outside this range
        // makes them throw ArrayIndexOutOfBoundsException.
        return element >= 0 && element < elementFlags.length;
    }

    public static boolean hasPreserveFlag(short element) {
        return (elementFlags[element] & 0x100) != 0;
    }

    public static boolean isExcluded(byte element, byte other) {
        return (exclusionMasks[element] & 1L << other) != 0L;
    }

    public static boolean isAllowed(boolean strict, byte parent, byte child) {
        if (!strict) {
            // E.g. parent 2, child 2: the non-strict mask is 0, so this is false, while the strict
            // mask 4 has bit 2 set and allows it.
            return (membershipMasks[parent][0] & 1L << child) != 0L;
        }
        return (membershipMasks[parent][1] & 1L << child) != 0L;
    }
}
