package com.ralvavex.common.parser;

/**
 * Result of a ligature process: a code and one or two chars.
 */
public class UnicodeLigatureResult {

    /** the result of the Ligature, may be 2 or 1 chars. */
    public char[] chars;

    /** the code result of a Ligature process. */
    public int code;

    /**
     * Creates a new <code>UnicodeLigatureResult</code> according an integer code and two chars.
     * 
     * @param code
     *            the new process code result
     * @param c0
     *            the new first char ligature process result
     * @param c1
     *            the new second char ligature process result
     */
    public UnicodeLigatureResult(int code, char c0, char c1) {
        // Two-char result. Callers tell the cases apart by chars.length.
        this.chars = new char[2];
        chars[0] = c0;
        chars[1] = c1;
        this.code = code;
    }

    /**
     * Creates a new <code>UnicodeLigatureResult</code> according an integer code and one char.
     * 
     * @param code
     *            the new process code result
     * @param c0
     *            the new first char ligature process result
     */
    public UnicodeLigatureResult(int code, char c0) {
        // One-char result. The fields are public and not final, so holders can change them after
        // construction.
        this.chars = new char[1];
        chars[0] = c0;
        this.code = code;
    }
}
