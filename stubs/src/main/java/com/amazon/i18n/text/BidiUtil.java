/*
 * Stand-in for the device framework's com.amazon.i18n.text.BidiUtil (not obtainable): direction
 * detection and bidi reordering, handed on to ICU4J (com.ibm.icu.text.Bidi).
 */
package com.amazon.i18n.text;

import com.ibm.icu.text.Bidi;
import com.ibm.icu.util.ULocale;

public final class BidiUtil {

    public enum Direction {
        LTR, RTL
    }

    public enum Option {
        /** The direction of the first strong character decides. */
        FIRST_STRONG
    }

    private BidiUtil() {
    }

    /**
     * Returns the direction of text from its first strong character; when it has none, the
     * direction of the script of defaultLang (null: left to right).
     */
    public static Direction a(String text, String defaultLang, Option option) {
        if (text != null) {
            byte dir = Bidi.getBaseDirection(text);
            if (dir == Bidi.RTL) {
                return Direction.RTL;
            }
            if (dir == Bidi.LTR) {
                return Direction.LTR;
            }
        }
        if (defaultLang != null && new ULocale(defaultLang).isRightToLeft()) {
            return Direction.RTL;
        }
        return Direction.LTR;
    }

    /**
     * Returns in reordered into visual order, as it shows in the paragraph pre + in + post whose
     * direction is found as in {@link #a} (mirrored characters are mirrored).
     */
    public static String p(String pre, String in, String post, String defaultLang) {
        if (in == null || in.isEmpty()) {
            return in;
        }
        String before = pre == null ? "" : pre;
        String all = before + in + (post == null ? "" : post);
        byte level = a(all, defaultLang, Option.FIRST_STRONG) == Direction.RTL ? Bidi.RTL : Bidi.LTR;
        Bidi bidi = new Bidi();
        bidi.setPara(all, level, null);
        Bidi line = bidi.setLine(before.length(), before.length() + in.length());
        return line.writeReordered(Bidi.DO_MIRRORING);
    }
}
