/*
 * Keeps a stack of attribute entries, each pairing a short attribute code with either text filled
 * in after the push or a fixed integer. Lookups search from the top down, so the latest entry for
 * a code wins. convertValue turns stored text into an integer read according to the code: plain
 * digits, keyword ids, RGB colours, lengths carrying unit flags, or signed numbers. Callers push
 * an entry, append to the descriptor from topText, and later read it back through getInt or
 * getString; copy rebuilds the stack entry by entry.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.UnicodeWestern;
import com.ralvavex.common.parser.styles.StyleDescriptor;

import java.util.Stack;

/**
 * Elements are stored raw and cast to AttributeEntry on every read, so anything pushed other than
 * through pushCode or pushValue makes those reads throw ClassCastException.
 */
public class AttributeStack extends Stack {
    // RGB values of the sixteen named colours, indexed by keyword id - 1
    private static final int[] namedColors = {0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF,
                                                  0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF};

    /**
     * Starts true and is cleared by either push method; popping does not restore it, and copy()
     * returns a stack where it is true again.
     */
    public boolean fresh = true;


    /**
     * A value of -1 marks a text-backed entry whose descriptor starts empty, while any other value
     * is stored directly and leaves text null.
     */
    private static class AttributeEntry {
        short attrCode;
        StrDescriptor text;
        int value = -1;

        private AttributeEntry(short attrCode) {
            this(attrCode, -1);
        }

        private AttributeEntry(short attrCode, int value) {
            this.attrCode = attrCode;
            this.value = value;
            // Passing -1 through pushValue also yields a text entry, so -1 cannot be kept as a
            // fixed value.
            if (value == -1) {
                text = new StrDescriptor();
            }
            else {
                text = null;
            }
        }

        /**
         * Appends this entry's text into the empty descriptor the constructor just made;
         * fixed-value entries have nothing more to copy.
         */
        private AttributeEntry copy() {
            AttributeEntry b = new AttributeEntry(this.attrCode, this.value);
            if (text != null) {
                b.text.appendDescriptor(text);
            }
            return b;
        }

    }


    /**
     * The new entry's text starts empty and is meant to be filled through topText().
     */
    public void pushCode(short code) {
        fresh = false;
        push(new AttributeEntry(code));
    }


    /**
     * convertValue hands this value back unchanged, whatever the code.
     */
    public void pushValue(short code, int value) {
        fresh = false;
        push(new AttributeEntry(code, value));
    }


    /**
     * Index 0 is the bottom of the stack, as with Vector.elementAt.
     */
    public short codeAt(int index) {
        return ((AttributeEntry) elementAt(index)).attrCode;
    }


    /**
     * peek throws EmptyStackException on an empty stack, as do topText and topValue.
     */
    public short topCode() {
        return ((AttributeEntry) peek()).attrCode;
    }


    /**
     * Returns the entry's own descriptor, so appending to it changes the entry; null for
     * fixed-value entries.
     */
    public StrDescriptor topText() {
        return ((AttributeEntry) peek()).text;
    }


    /**
     * Converts on every call, which also trims the stored text in place.
     */
    public int topValue() {
        return AttributeStack.convertValue((AttributeEntry) peek());
    }


    public int getInt(short code) {
        AttributeEntry candidate;
        // Walks from size()-1 down to 0 and converts the first match, so a later push shadows an
        // earlier one; -1 means no entry or a failed conversion.
        for (int i = size() - 1; i >= 0; i--) {
            candidate = (AttributeEntry) elementAt(i);
            if (candidate.attrCode == code) {
                return AttributeStack.convertValue(candidate);
            }
        }
        return -1;
    }


    /**
     * Searches from the top down like getInt and returns null when no entry has this code.
     */
    public String getString(short code) {
        AttributeEntry candidate;
        for (int i = size() - 1; i >= 0; i--) {
            candidate = (AttributeEntry) elementAt(i);
            if (candidate.attrCode == code) {
                if (candidate.text == null) {
                    // Fixed-value entries come back as their decimal form, e.g. 12 becomes "12".
                    return String.valueOf(candidate.value);
                }
                return candidate.text.toString();
            }
        }
        return null;
    }


    // Converts the entry's text to an integer according to its attribute code; -1 when it cannot be converted
    private static int convertValue(AttributeEntry entry) {
        int valueLength;
        boolean valueMinus;
        boolean valuePlus;
        boolean valuePX;
        boolean valuePercent;
        boolean valueEm;
        int parseResult;
        short[] identifiers = {-1};
        int colorValue;

        // Fixed-value entries skip all parsing.
        if (entry.text == null) {
            return entry.value;
        }
        // The stored text itself is trimmed, so every later read sees the trimmed form.
        entry.text.trim(true, true);

        // The length cases below advance and shorten this descriptor rather than entry.text.
        StrDescriptor value = new StrDescriptor(entry.text);

        colorSwitch:
        switch (entry.attrCode) {
            // These codes take a bare number read by parseDigits from index 0.
            case 37:
            case 58:
            case 61:
            case 62:
            case 63:
            case 89:
            case 90:
            case 105:
            case 110:
            case 128:
            case 129:
            case 130:
            case 131:
            case 135:
                return value.parseDigits(0);

            // The id found by TernaryTree.lookup is returned directly, or -1 if the word is
            // unknown.
            case 51:
            case 66:
                if (!TernaryTree.lookup(value, identifiers)) {
                    return -1;
                }
                return identifiers[0];

            // Colours accept #rgb, #rrggbb, or a keyword whose id is 1 to 16.
            case 52:
            case 53:
            case 136:
                valueLength = value.length();
                // Only lengths 4 and 7 starting with '#' take the hex path; anything else, such as
                // "#ab", goes to the keyword lookup.
                if ((valueLength == 4) || (valueLength == 7)) {
                    if (value.charAt(0) == '#') {
                        if (valueLength == 4) {
                            int ic1 = UnicodeWestern.hexValue(value.charAt(1));
                            if (ic1 == -1) {
                                return -1;
                            }
                            int ic2 = UnicodeWestern.hexValue(value.charAt(2));
                            if (ic2 == -1) {
                                return -1;
                            }
                            int ic3 = UnicodeWestern.hexValue(value.charAt(3));
                            if (ic3 == -1) {
                                return -1;
                            }
                            // Each short-form digit is doubled: #f0c gives 0xFF0000 | 0x000000 |
                            // 0x0000CC = 0xFF00CC.
                            colorValue = ((ic1 << 20) | (ic1 << 16)) | ((ic2 << 12) | (ic2 << 8)) | ((ic3 << 4) | ic3);
                        } else {
                            // The six digits are shifted in four bits at a time, so #1a2b3c gives
                            // 0x1A2B3C; any non-hex digit returns -1.
                            colorValue = UnicodeWestern.hexValue(value.charAt(1));
                            if (colorValue == -1) {
                                return -1;
                            }
                            int ic6 = UnicodeWestern.hexValue(value.charAt(2));
                            if (ic6 == -1) {
                                return -1;
                            }
                            colorValue = (colorValue << 4) | ic6;
                            ic6 = UnicodeWestern.hexValue(value.charAt(3));
                            if (ic6 == -1) {
                                return -1;
                            }
                            colorValue = (colorValue << 4) | ic6;
                            ic6 = UnicodeWestern.hexValue(value.charAt(4));
                            if (ic6 == -1) {
                                return -1;
                            }
                            colorValue = (colorValue << 4) | ic6;
                            ic6 = UnicodeWestern.hexValue(value.charAt(5));
                            if (ic6 == -1) {
                                return -1;
                            }
                            colorValue = (colorValue << 4) | ic6;
                            ic6 = UnicodeWestern.hexValue(value.charAt(6));
                            if (ic6 == -1) {
                                return -1;
                            }
                            colorValue = (colorValue << 4) | ic6;
                        }
                        return colorValue;
                    }
                }
                if (!TernaryTree.lookup(value, identifiers)) {
                    return -1;
                }
                // Only ids 1 to 16 index namedColors; id 6, for example, gives namedColors[5] =
                // 0xFF0000.
                if ((identifiers[0] < 1) || (identifiers[0] > 16)) {
                    return -1;
                }
                return AttributeStack.namedColors[identifiers[0] - 1];

            // Lengths: an optional leading sign and one trailing unit (%, pt, px or em) are
            // stripped before the digits are parsed, and the unit becomes a flag bit.
            case 54:
            case 55:
            case 124:
            case 125:
            case 126:
            case 127:
                valueLength = value.length();
                valuePercent = (valueLength != 0) && (value.charAt(valueLength - 1) == '%');
                valuePX = (valueLength >= 2) && (Character.toLowerCase(value.charAt(valueLength - 2)) == 'p') &&
                              ((Character.toLowerCase(value.charAt(valueLength - 1)) == 't') ||
                               (Character.toLowerCase(value.charAt(valueLength - 1)) == 'x'));
                valueEm = (valueLength >= 2) && (Character.toLowerCase(value.charAt(valueLength - 2)) == 'e') &&
                              (Character.toLowerCase(value.charAt(valueLength - 1)) == 'm');
                valueMinus = (valueLength > 0) && (Character.toLowerCase(value.charAt(0)) == '-');
                valuePlus = (valueLength > 0) && (Character.toLowerCase(value.charAt(0)) == '+');
                // Only one suffix is removed, and '%' is checked before the two-letter units.
                if (valuePercent) {
                    --valueLength;
                } else if (valuePX || valueEm) {
                    valueLength -= 2;
                }
                // valueLength already excludes the suffix; dropping the sign too leaves just the
                // digits, e.g. "-12px" has length 5 and keeps "12" after advancing one and setting
                // length 2.
                int skip = 0;
                if (valueMinus || valuePlus) {
                    skip = 1;
                    --valueLength;
                }
                value.advance(skip);
                value.setLength(valueLength);
                value.trim(false, true);
                parseResult = value.parseDigits(0);
                // Negation sets the high bits, so the flag bits are cleared afterwards to keep
                // them free for the unit markers.
                if (valueMinus) {
                    parseResult = -parseResult;
                    parseResult &= ~(StyleDescriptor.FLAG_BITS_29_28 | StyleDescriptor.FLAG_BIT_30);
                }
                // % sets FLAG_BIT_29 and em sets FLAG_BIT_28; px, pt and bare numbers get no unit
                // flag, so "50%" yields 50 | FLAG_BIT_29.
                if (valuePercent) {
                    parseResult |= StyleDescriptor.FLAG_BIT_29;
                } else if (valueEm) {
                    parseResult |= StyleDescriptor.FLAG_BIT_28;
                }
                return parseResult;

            // Rejects empty text, a leading 'X' and a leading sign before parsing the digits.
            case 59:
                valueLength = value.length();
                if ((valueLength == 0 || value.charAt(0) == 'X') || (value.charAt(0) == '+' || value.charAt(0) == '-')) {
                    return -1;
                }
                return value.parseDigits(0);

            // Maps keyword ids 23 to 26 onto 0 to 3; code 123 accepts only ids 23 and 25, giving 0
            // or 2.
            case 91:
            case 123:
                if (!TernaryTree.lookup(value, identifiers)) {
                    return -1;
                }
                switch (identifiers[0]) {
                    case 23:
                        return 0;

                    case 24:
                        if (entry.attrCode == 123) {
                            return -1;
                        }
                        return 1;

                    case 25:
                        return 2;

                    case 26:
                        if (entry.attrCode == 123) {
                            return -1;
                        }
                        return 3;
                    default:
                        // Every inner case returns or leaves the outer switch here, so control
                        // never falls into case 109 below.
                        break colorSwitch;
                }

            // Signed integers: a leading + or - makes parsing start at index 1 and marks the
            // result with FLAG_BIT_30.
            case 109:
            case 113:
                valueLength = value.length();
                // Empty text leaves the switch and returns -1.
                if (valueLength == 0) {
                    break;
                }
                valueMinus = value.charAt(0) == '-';
                valuePlus = value.charAt(0) == '+';
                parseResult = 0;
                if (valueMinus || valuePlus) {
                    ++parseResult;
                    --valueLength;
                }
                parseResult = value.parseDigits(parseResult);
                if (parseResult == -1) {
                    return -1;
                }
                // E.g. "-3" parses 3, is negated, has the flag bits cleared and gets FLAG_BIT_30,
                // while an unsigned "3" returns 3 with no flag.
                if (valueMinus || valuePlus) {
                    if (value.charAt(0) == '-') {
                        parseResult = -parseResult;
                    }
                    parseResult &= ~(StyleDescriptor.FLAG_BITS_29_28 | StyleDescriptor.FLAG_BIT_30);
                    parseResult |= StyleDescriptor.FLAG_BIT_30;
                }
                return parseResult;

            default:
                break;
        }
        return -1;
    }


    /**
     * Entries are copied bottom to top, so addElement keeps their order.
     */
    public AttributeStack copy() {
        AttributeStack b = new AttributeStack();
        for (int i = 0; i < size(); i++) {
            b.addElement(((AttributeEntry) elementAt(i)).copy());
        }
        return b;
    }

}
