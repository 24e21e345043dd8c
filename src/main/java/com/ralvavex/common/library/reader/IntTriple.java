package com.ralvavex.common.library.reader;

class IntTriple {
    
    private final int first;

    private final int second;

    private final int third;

    IntTriple(int f, int s, int t) {
        first = f;
        second = s;
        third = t;
    }

    int getFirst() {
        return first;
    }

    int getSecond() {
        return second;
    }

    int getThird() {
        return third;
    }
    
    // Mixes the low three bytes of both values, weighting the first by 5/8 and the second by 3/8.
    static int combineHash(int hash1, int hash2) {
        int result = 0;
        for (int i = 0; i < 3; i++) {
            int digit = (((hash1 & 0xFF) * 5) + ((hash2 & 0xFF) * 3)) >>> 3;
            result += digit << (i * 8);
            hash1 >>>= 8;
            hash2 >>>= 8;
        }
        return result;
    }

}
