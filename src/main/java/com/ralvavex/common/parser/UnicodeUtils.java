package com.ralvavex.common.parser;

import com.ralvavex.common.UnicodeWestern;

import java.nio.charset.Charset;
import java.text.Normalizer;

/**
 * Text decoding and encoding by code page (1252, 65001 for UTF-8, 65002 for UTF-16 big endian),
 * character classes of the lexer and the collation helpers of the indexes.
 */
public class UnicodeUtils {

    public static final int CP_1252 = 1252;
    public static final int CP_UTF8 = 65001;
    public static final int CP_UTF16 = 65002;

    /**
     * Decodes len bytes from off in the given code page, or returns null for a code page this
     * device cannot decode. UTF-8 gives one char per sequence start (two for a four-byte
     * sequence), as the book's char-to-byte offset index counts them; a stray continuation byte
     * gives nothing and a broken sequence gives U+FFFD.
     */
    public static char[] decode(byte[] b, int off, int len, int encoding) {
        switch (encoding) {
            case CP_1252: {
                char[] chars = new char[len];
                for (int i = 0; i < len; i++) {
                    // & 0xFF turns the signed byte into 0..255 for the table.
                    chars[i] = (char) UnicodeWestern.toUnicode(b[off + i] & 0xFF);
                }
                return chars;
            }
            case CP_UTF8:
                return decodeUtf8(b, off, len);
            case CP_UTF16:
                return bytesToString(b, off, len).toCharArray();
            default:
                try {
                    // The code page number becomes a charset name, 1251 as "Cp1251". An unknown or
                    // unsupported name throws, giving null.
                    return new String(b, off, len, Charset.forName("Cp" + encoding)).toCharArray();
                } catch (Exception ex) {
                    return null;
                }
        }
    }

    /**
     * Same as decode, as a String; null for a code page this device cannot decode.
     */
    public static String decodeString(byte[] b, int off, int len, int encoding) {
        char[] chars = decode(b, off, len, encoding);
        return chars == null ? null : new String(chars);
    }

    private static char[] decodeUtf8(byte[] b, int off, int len) {
        // len chars always suffice: every char written consumes at least one byte, and a four-byte
        // sequence writes only two chars.
        char[] out = new char[len];
        int n = 0;
        int end = off + len;
        int i = off;
        while (i < end) {
            int c = b[i++] & 0xFF;
            if (c < 0x80) {
                out[n++] = (char) c;
                continue;
            }
            if ((c & 0xC0) == 0x80) {
                // continuation byte without a start
                continue;
            }
            int extra;
            int value;
            if ((c & 0xE0) == 0xC0) {
                extra = 1;
                value = c & 0x1F;
            } else if ((c & 0xF0) == 0xE0) {
                extra = 2;
                value = c & 0x0F;
            } else if ((c & 0xF8) == 0xF0) {
                extra = 3;
                value = c & 0x07;
            } else {
                // Bytes F8 to FF start no sequence; each one gives a single U+FFFD.
                out[n++] = '\uFFFD';
                continue;
            }
            int k = 0;
            // A byte that is not a continuation ends the sequence without being consumed, so it
            // starts the next one. A sequence cut off by the end of input counts as broken too.
            while (k < extra && i < end && (b[i] & 0xC0) == 0x80) {
                value = (value << 6) | (b[i++] & 0x3F);
                k++;
            }
            if (k < extra) {
                out[n++] = '\uFFFD';
            } else if (value >= 0x10000 && value <= 0x10FFFF) {
                // Only a four-byte sequence can reach 0x10000: F0 9F 98 80 is 0x1F600, written as
                // D83D DE00.
                out[n++] = Character.highSurrogate(value);
                out[n++] = Character.lowSurrogate(value);
            } else if (extra == 3) {
                // out of range: keep the two places the offset index counts
                out[n++] = '\uFFFD';
                out[n++] = '\uFFFD';
            } else {
                out[n++] = (char) value;
            }
        }
        char[] result = new char[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /**
     * Encodes a string in the given code page; in 1252 a character the code page lacks becomes
     * '?'.
     */
    public static byte[] encode(String s, int encoding) {
        switch (encoding) {
            case CP_1252: {
                // One byte is written per char, so a surrogate pair becomes two '?'.
                byte[] bytes = new byte[s.length()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) toCp1252(s.charAt(i));
                }
                return bytes;
            }
            case CP_UTF8:
                return s.getBytes(Charset.forName("UTF-8"));
            case CP_UTF16:
                return s.getBytes(Charset.forName("UTF-16BE"));
            default:
                try {
                    return s.getBytes(Charset.forName("Cp" + encoding));
                } catch (Exception ex) {
                    // Unlike decode, an unknown code page falls back to 1252 instead of failing.
                    return encode(s, CP_1252);
                }
        }
    }

    private static int toCp1252(char c) {
        // ASCII and A0 to FF keep their values; only 0x80 to 0x9F is searched for a 1252 match.
        if (c < 0x80 || (c >= 0xA0 && c <= 0xFF)) {
            return c;
        }
        for (int i = 0x80; i <= 0x9F; i++) {
            if (UnicodeWestern.toUnicode(i) == c) {
                return i;
            }
        }
        return '?';
    }

    /**
     * Decodes UTF-16 big endian: byteLen bytes from off, two per char.
     */
    public static String bytesToString(byte[] b, int off, int byteLen) {
        // An odd byteLen drops the last byte.
        char[] chars = new char[byteLen / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (((b[off + 2 * i] & 0xFF) << 8) | (b[off + 2 * i + 1] & 0xFF));
        }
        return new String(chars);
    }

    /**
     * True for the characters laid out and searched one by one: Han, kana and bopomofo, the CJK
     * punctuation and the full-width forms.
     */
    public static boolean isIdeographic(char c) {
        // Nothing below U+2E80 qualifies, so Western text skips the script lookups. A surrogate
        // char never matches, so Han outside the BMP does not count.
        if (c < 0x2E80) {
            return false;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.BOPOMOFO) {
            return true;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /**
     * True when a text starts with a character that stands as a word of its own: an ideographic
     * character or the zero-width non-joiner.
     */
    public static boolean isBreak(StrDescriptor desc) {
        if (desc == null || desc.length() == 0) {
            return false;
        }
        char c = desc.charAt(0);
        return c == '\u200c' || isIdeographic(c);
    }

    /**
     * Normalizes a selected word for a lookup: composed form (NFC), soft hyphens and zero-width
     * characters removed, and the spaces, quotes and punctuation around it stripped.
     */
    public static String normalize(String word) {
        if (word == null) {
            return null;
        }
        // Composing first makes e followed by U+0301 and a precomposed é give the same string.
        String s = Normalizer.normalize(word, Normalizer.Form.NFC);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\u00ad' && c != '\u200b' && c != '\u200c' && c != '\u200d' && c != '\ufeff') {
                sb.append(c);
            }
        }
        int start = 0;
        int end = sb.length();
        // A word made only of punctuation and separators comes out empty.
        while (start < end && isEdge(sb.charAt(start))) {
            start++;
        }
        while (end > start && isEdge(sb.charAt(end - 1))) {
            end--;
        }
        return sb.substring(start, end);
    }

    private static boolean isEdge(char c) {
        int type = UnicodeWestern.getCharType(c);
        return type == UnicodeWestern.TYPE_PUNCTUATION || type == UnicodeWestern.TYPE_SEPARATOR;
    }

    /**
     * Ligatures of an index, 4 bytes each: the code that stands for the ligature in the index
     * keys, then the 1 to 3 bytes it stands for (0 where unused). With compress false the codes
     * found in len bytes from off are expanded; with compress true the byte sequences are
     * replaced by their codes, the longest first.
     */
    public static byte[] applyLigatures(byte[] in, int off, int len, byte[] ligatureTable, boolean compress) {
        // Expansion writes at most three bytes per input byte and compression at most one, so out
        // never overflows.
        byte[] out = new byte[compress ? len : len * 3];
        int n = 0;
        int i = off;
        int end = off + len;
        int count = ligatureTable.length / 4;
        while (i < end) {
            int found = -1;
            int foundLength = 0;
            for (int l = 0; l < count; l++) {
                int entry = l * 4;
                if (compress) {
                    int k = 0;
                    // A 0 ends the entry's sequence early, and the end of input also stops the
                    // comparison.
                    while (k < 3 && ligatureTable[entry + 1 + k] != 0 && i + k < end
                            && in[i + k] == ligatureTable[entry + 1 + k]) {
                        k++;
                    }
                    // Only a fully matched sequence counts. Entry {code, 'o', 'e', 0} against "oe"
                    // gives k = 2 and counts as whole; against a lone final "o" it does not.
                    boolean whole = k == 3 || ligatureTable[entry + 1 + k] == 0;
                    // The strict > keeps the longest match, and the earlier entry on a tie. An
                    // entry whose first byte is 0 never matches.
                    if (k > 0 && whole && k > foundLength) {
                        found = l;
                        foundLength = k;
                    }
                } else if (in[i] == ligatureTable[entry]) {
                    // Expansion takes the first entry whose code equals the byte.
                    found = l;
                    break;
                }
            }
            if (found == -1) {
                // A byte that no entry covers is copied as it is.
                out[n++] = in[i++];
            } else if (compress) {
                out[n++] = ligatureTable[found * 4];
                i += foundLength;
            } else {
                for (int k = 1; k < 4 && ligatureTable[found * 4 + k] != 0; k++) {
                    out[n++] = ligatureTable[found * 4 + k];
                }
                i++;
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /**
     * Decodes len bytes of a UTF-16 index key from off. With byteKeys each byte is one char,
     * looked up in the index's sort table (bytes past it, or with no table, stand for
     * themselves); otherwise the bytes are UTF-16 big endian.
     */
    public static String decodeKey(byte[] chunk, int off, int len, char[] sortTable, boolean byteKeys) {
        if (!byteKeys) {
            return bytesToString(chunk, off, len);
        }
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            int b = chunk[off + i] & 0xFF;
            // The mask makes the byte an index from 0 to 255.
            chars[i] = (sortTable != null && b < sortTable.length) ? sortTable[b] : (char) b;
        }
        return new String(chars);
    }

    /**
     * Turns a search key into the chars a UTF-16 index compares: with two-byte keys (byteKeys
     * false) each char below the sort table's size goes through the table; otherwise, or with no
     * table, the chars stand for themselves.
     */
    public static char[] toKeyChars(String s, boolean byteKeys, char[] sortTable) {
        char[] chars = s.toCharArray();
        if (!byteKeys && sortTable != null) {
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] < sortTable.length) {
                    chars[i] = sortTable[chars[i]];
                }
            }
        }
        return chars;
    }

    /**
     * True when collationValue gives the collation another char than c itself: upper case, accented letters
     * and the marks the collation ignores.
     */
    public static boolean isCollationMapped(char c) {
        return collationValue(c) != c;
    }

    /**
     * Collation value of a char outside an index's char table: the lower-case base letter
     * (accents dropped), 0 for combining marks and zero-width characters, which the comparison
     * skips.
     */
    public static char collationValue(char c) {
        int type = Character.getType(c);
        // Marks and zero-width characters give 0, which isCollationMapped reports as mapped.
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK || c == '\u00ad'
                || (c >= '\u200b' && c <= '\u200d') || c == '\ufeff') {
            return 0;
        }
        // ASCII has no decomposition, so lower-casing is enough.
        if (c < 0x80) {
            return Character.toLowerCase(c);
        }
        // NFD puts the base letter first, so É becomes E plus U+0301 and collates as 'e'. A char
        // with no decomposition, such as ß, is only lower-cased.
        String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        char base = d.charAt(0);
        // A lone surrogate comes back from NFD unchanged and is kept as it is.
        if (Character.isSurrogate(base)) {
            return c;
        }
        return Character.toLowerCase(base);
    }
}
