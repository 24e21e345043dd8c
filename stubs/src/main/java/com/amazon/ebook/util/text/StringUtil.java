/*
 * Stand-in for the device framework's com.amazon.ebook.util.text.StringUtil (not obtainable): word
 * wrapping of a paragraph by measured width, as BidiRenderer uses it.
 */
package com.amazon.ebook.util.text;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Wraps text into lines no wider than width pixels as measured by metrics, breaking at spaces.
     * Each line is a substring of text; the spaces (and a line feed) at a break belong to no line.
     * A word wider than a line is cut where it stops fitting. At most maxLines lines are returned
     * (no limit when maxLines is 0 or less); the rest of the text is left out.
     */
    public static List<String> wrapText(FontMetrics metrics, String text, int width, int maxLines) {
        List<String> lines = new ArrayList<String>();
        int n = text.length();
        int start = 0;
        while (start < n && (maxLines <= 0 || lines.size() < maxLines)) {
            int end = start;
            int scan = start;
            boolean forced = false;
            while (scan < n) {
                if (text.charAt(scan) == '\n') {
                    forced = true;
                    break;
                }
                int wordEnd = scan;
                while (wordEnd < n && text.charAt(wordEnd) == ' ') {
                    wordEnd++;
                }
                while (wordEnd < n && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '\n') {
                    wordEnd++;
                }
                if (width(metrics, text, start, wordEnd) > width) {
                    break;
                }
                end = wordEnd;
                scan = wordEnd;
            }
            if (end == start && !forced) {
                // not even the first word fits: cut it where it stops fitting (at least one char)
                end = start + 1;
                while (end < n && text.charAt(end) != ' ' && text.charAt(end) != '\n'
                        && width(metrics, text, start, end + 1) <= width) {
                    end++;
                }
            }
            lines.add(text.substring(start, end));
            start = end;
            while (start < n && text.charAt(start) == ' ') {
                start++;
            }
            if (start < n && text.charAt(start) == '\n') {
                start++;
            }
        }
        return lines;
    }

    private static int width(FontMetrics metrics, String text, int start, int end) {
        return metrics.stringWidth(text.substring(start, end));
    }
}
