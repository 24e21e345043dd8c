package com.ralvavex.common.library.reader;

import com.amazon.i18n.text.BidiUtil;
import com.ibm.icu.text.Bidi;
import com.ibm.icu.text.BreakIterator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class contains methods to display RTL text with proper LRM/RLM/BIDI characters.
 */
public final class MobiBidiUtils {

    /**
     * Utility class: don't instantiate
     */
    private MobiBidiUtils() {
        // empty
    }

    // RLM mark (bidirectional right to left mark)
    private static final String RLM_MARK = "\u200F";

    // LRM mark (bidirectional left to right mark)
    private static final String LRM_MARK = "\u200E";

    // space char
    private static final char SPACE = ' ';

    // bidi character to set RTL text direction wrapping a block of Hebrew or Arabic text.
    private static final char RLE_CHAR = '\u202B';

    // bidi character to reset original text direction wrapping a block of RTL text.
    private static final char PDF_CHAR = '\u202C';

    // English Locale
    private static final String LANG_EN = "en";

    // Arabic locale
    private static final String LANG_AR = "ar";

    /**
     * Wraps RTL text with RTL directional formatting characters.
     * Warning: Does NOT check if the text is not already wraped
     * 
     * @param rtlText the text to wrap
     * 
     * @return the String to be unicode formatted
     */
    public static String wrapRtl(String rtlText) {
        // No PDF_CHAR-aware check is made, so wrapping twice nests two embeddings.
        return RLE_CHAR + rtlText + PDF_CHAR;
    }

    /**
     * @param currentPreString the text displayed before the text
     * @param rtlText the text to wrap
     * @param currentPostString the text displayed after the text
     * @param isLTRText whether the LTR/RTL text that currently displaying, not the currentPre/PostStrings
     * @return String formatted with proper RTL/LTR bidi characters, or null if rtlText is null
     */
    public static String wrapWithDirection(String currentPreString, String rtlText, String currentPostString, boolean isLTRText) {
        String resultText = null;

        String defaultLanguage = LANG_EN;

        // The default language used for direction detection is English for LTR text and Arabic for
        // RTL text.
        if (!isLTRText) {
            defaultLanguage = LANG_AR;
        }

        if (rtlText == null) {
            return resultText;
        }

        StringBuilder bidiCharsBuilder = new StringBuilder();

        if (currentPreString == null || currentPreString.isEmpty()) {
            bidiCharsBuilder.append((isLTRText) ? LRM_MARK : RLM_MARK);
        } else {
            // The pre-string is reversed so that first-strong detection sees the character nearest
            // the wrapped text.
            BidiUtil.Direction dir = getDirection(new StringBuilder(currentPreString).reverse().toString(), defaultLanguage);
            // append an RLM
            if (dir == BidiUtil.Direction.RTL) {
                bidiCharsBuilder.append(RLM_MARK);
            } else {
                // append LRM
                bidiCharsBuilder.append(LRM_MARK);
            }
        }

        bidiCharsBuilder.append(rtlText);

        if (currentPostString == null || currentPostString.isEmpty()) {
            bidiCharsBuilder.append((isLTRText) ? LRM_MARK : RLM_MARK);
        } else {
            BidiUtil.Direction dir = getDirection(currentPostString, defaultLanguage);
            if (dir == BidiUtil.Direction.RTL) {
                // append RLM
                bidiCharsBuilder.append(RLM_MARK);
            } else {
                // append LRM
                bidiCharsBuilder.append(LRM_MARK);
            }
        }

        resultText = bidiCharsBuilder.toString();
        return resultText;
    }

    public static String reorderBidi(String pre, String in, String post, String defaultLang) {
        return BidiUtil.p(pre, in, post, defaultLang);
    }

    public static final BidiUtil.Direction detectDirection(String text) {
        return BidiUtil.a(text, null, BidiUtil.Option.FIRST_STRONG);
    }

    public static final BidiUtil.Direction getDirection(String text, String defaultLang) {
        return BidiUtil.a(text, defaultLang, BidiUtil.Option.FIRST_STRONG);
    }

    /**
     * Compute a list of BidiSegment for a space-delimited string.
     * The first and last characters of the text are left out.
     * 
     * @param text the sentence
     * @param defaultLTR text direction
     * @return the segments keyed by their start index
     */
    static Set<Map.Entry<Integer, BidiSegment>> splitBidiRuns(String text, boolean defaultLTR) {
        BidiLevelMap bidiLevelMap = MobiBidiUtils.computeBidi(text, defaultLTR);
        Map<Integer, BidiSegment> segments = new TreeMap<Integer, MobiBidiUtils.BidiSegment>();
        // With two characters or fewer, nothing is left once the first and last are dropped.
        if (text.length() <= 2) {
            return segments.entrySet();
        }
        // Levels, the map and the text are all trimmed by one at each end, so the same index lines
        // up across all three.
        byte[] levels = Arrays.copyOfRange(bidiLevelMap.getLevels(), 1, bidiLevelMap.getLevels().length - 1);
        int[] logicalMap = Arrays.copyOfRange(bidiLevelMap.getLogicalMap(), 1, bidiLevelMap.getLogicalMap().length - 1);
        text = text.substring(1, text.length() - 1);
        BreakIterator bi = BreakIterator.getLineInstance();
        bi.setText(text);
        int start = bi.first();
        int end;
        byte currentLevel;

        int segmentIndex = 0;
        for (end = bi.next(); end != BreakIterator.DONE; start = end, end = bi.next()) {
            int segmentEnd = end;
            // leading spaces become segments of their own
            while (start < segmentEnd && text.charAt(start) == SPACE) {
                segments.put(start, new BidiSegment(text.substring(start, start + 1), logicalMap[start], start, levels[start],
                        segmentIndex++));
                start++;
            }
            // trailing spaces become segments of their own
            while (start < segmentEnd && text.charAt(segmentEnd - 1) == SPACE) {
                segments.put(segmentEnd - 1, new BidiSegment(text.substring(segmentEnd - 1, segmentEnd), logicalMap[segmentEnd - 1],
                        segmentEnd - 1, levels[segmentEnd - 1], segmentIndex++));
                segmentEnd--;
            }
            currentLevel = start < segmentEnd ? levels[start] : 0;
            for (int i = start + 1; i < segmentEnd; i++) {
                if (levels[i] != currentLevel) {
                    segments.put(start, new BidiSegment(text.substring(start, i), logicalMap[start], start, levels[start],
                            segmentIndex));
                    start = i;
                    currentLevel = levels[start];
                }
            }
            if (start != segmentEnd) {
                // Saving the last segment of the sentence
                segments.put(start, new BidiSegment(text.substring(start, segmentEnd), logicalMap[start], start, levels[start],
                        segmentIndex));
            }
            segmentIndex++;
        }

        return segments.entrySet();
    }

    /**
     * Compute {@link BidiLevelMap} for the supplied sentence.
     * 
     * @param text - the sentence
     * @param defaultLTR - text direction
     * @return {@link BidiLevelMap}
     */
    static BidiLevelMap computeBidi(String text, boolean defaultLTR) {
        Bidi bidi = new Bidi(text, (defaultLTR ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT));
        BidiLevelMap bidiLevelMap = new BidiLevelMap(bidi.getLogicalMap(), bidi.getLevels());
        return bidiLevelMap;
    }

    /**
     * Represent a Bidi segment in a sentence.
     */
    static class BidiSegment {

        private final String text;

        private final int logicalStart;

        private final int start;

        private final boolean evenLevel;

        private final int id;

        private BidiSegment(String text, int logicalStart, int start, int level, int id) {
            this.text = text;
            this.logicalStart = logicalStart;
            this.start = start;
            // Even bidi levels are left-to-right.
            this.evenLevel = (level % 2 == 0);
            this.id = id;
        }

        /**
         * Indicates whether the segment is defined in even level.
         * 
         * @return boolean
         */
        public boolean isEvenLevel() {
            return evenLevel;
        }

        public String getText() {
            return text;
        }

        public int getLogicalStart() {
            return logicalStart;
        }

        public int getStart() {
            return start;
        }

        public int getId() {
            return this.id;
        }

    }

    /**
     * Represent a Bidi levels map.
     * 
     */
    static class BidiLevelMap {

        private final int[] logicalMap;

        private final byte[] levels;

        private BidiLevelMap(int[] logicalMap, byte[] levels) {
            this.logicalMap = logicalMap;
            this.levels = levels;
        }

        /**
         * @return the logicalMap
         */
        public int[] getLogicalMap() {
            return logicalMap;
        }

        /**
         * @return the levels
         */
        public byte[] getLevels() {
            return this.levels;
        }

    }

}
