package com.ralvavex.common;

/**
 * Character helpers for western text: hexadecimal digits, the character classes used by the
 * search and the hyphenation, and code page 1252's 0x80-0x9F range.
 */
public class UnicodeWestern {

    /** Character class of anything not listed below: digits, letters of other scripts. */
    public static final int TYPE_OTHER = 0;
    /** Character class of a consonant letter. */
    public static final int TYPE_CONSONANT = 1;
    /** Character class of a vowel letter. */
    public static final int TYPE_VOWEL = 2;
    /** Character class of punctuation marks and quotes, stripped at both ends of a word. */
    public static final int TYPE_PUNCTUATION = 3;
    /** Character class of the other characters that are neither letters nor digits: spaces, dashes, symbols. */
    public static final int TYPE_SEPARATOR = 4;

    /**
     * Unicode values of code page 1252's bytes 0x80 to 0x9F; 0 where the code page leaves the
     * byte undefined.
     */
    private static final char[] CP1252_HIGH = {
        '\u20AC', 0, '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
        '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', 0, '\u017D', 0,
        0, '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
        '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', 0, '\u017E', '\u0178'
    };

    /**
     * Lowercase only, because getCharType lowercases before the lookup. 'y' is listed, so it
     * always counts as a vowel.
     */
    private static final String VOWELS = "aeiouy\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e8\u00e9\u00ea\u00eb"
            + "\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff\u0153";

    /**
     * Returns the value of a hexadecimal digit, 0 to 15, or -1 for any other character.
     */
    public static int hexValue(char c) {
        // Example: '7' gives 7, 'b' and 'B' both give 11, 'g' gives -1.
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    /**
     * Returns the class of a character: TYPE_CONSONANT or TYPE_VOWEL for latin letters,
     * TYPE_PUNCTUATION for punctuation marks and quotes, TYPE_SEPARATOR for spaces, dashes, symbols
     * and control characters, TYPE_OTHER for digits, marks and letters of other scripts.
     */
    public static int getCharType(char c) {
        if (Character.isLetter(c)) {
            // The vowel list is checked before the script test. A letter outside the list that is
            // not Latin, such as a Greek or Cyrillic letter, ends as TYPE_OTHER.
            if (VOWELS.indexOf(Character.toLowerCase(c)) >= 0) {
                return TYPE_VOWEL;
            }
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN) {
                return TYPE_CONSONANT;
            }
            return TYPE_OTHER;
        }
        // Non-letters are classed by Unicode general category. Any category not listed, including
        // dash punctuation, spaces, symbols and controls, falls to TYPE_SEPARATOR.
        switch (Character.getType(c)) {
            case Character.DECIMAL_DIGIT_NUMBER:
            case Character.LETTER_NUMBER:
            case Character.OTHER_NUMBER:
            case Character.NON_SPACING_MARK:
            case Character.COMBINING_SPACING_MARK:
            case Character.ENCLOSING_MARK:
            case Character.FORMAT:
            case Character.UNASSIGNED:
                return TYPE_OTHER;
            case Character.CONNECTOR_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
                return TYPE_PUNCTUATION;
            default:
                return TYPE_SEPARATOR;
        }
    }

    /**
     * Maps a byte value of code page 1252 in 0x80-0x9F to its Unicode character. Other values,
     * and the bytes the code page leaves undefined, come back unchanged.
     */
    public static int toUnicode(int c) {
        // The range check keeps c - 0x80 within the table's 32 entries. An entry of 0 lets the
        // byte through unchanged.
        if (c >= 0x80 && c <= 0x9F && CP1252_HIGH[c - 0x80] != 0) {
            return CP1252_HIGH[c - 0x80];
        }
        return c;
    }
}
