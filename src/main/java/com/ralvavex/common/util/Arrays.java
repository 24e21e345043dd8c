package com.ralvavex.common.util;

/**
 * Array helpers.
 */
public final class Arrays {

    private Arrays() {
    }

    /**
     * Sorts the array in place in the natural order of its {@link Comparable} elements.
     */
    public static void sort(Object[] array) {
        // Comparable here is this package's interface, not java.lang's; an element that does not
        // implement it throws ClassCastException.
        java.util.Arrays.sort(array, (a, b) -> ((Comparable) a).compareTo(b));
    }

    /**
     * Sorts the array in place in the order of the comparator.
     */
    public static void sortWithComparator(Object[] array, Comparator comparator) {
        // Adapts this package's Comparator to java.util.Comparator.
        java.util.Arrays.sort(array, comparator::compare);
    }

    /**
     * @return one char per byte, the byte taken unsigned
     */
    public static char[] bytesToChars(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps bytes 0x80-0xFF as chars 128-255 instead of sign-extending them; 0xE9
            // becomes U+00E9.
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }

    /**
     * @return one byte per char, the low 8 bits of the char
     */
    public static byte[] charsToBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Only the low 8 bits are kept: U+20AC becomes 0xAC. A round trip with bytesToChars is
            // exact only for chars up to U+00FF.
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }
}
