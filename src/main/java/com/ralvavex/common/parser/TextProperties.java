package com.ralvavex.common.parser;

import com.amazon.system.drawing.Font;
import com.ralvavex.common.log.Log;

/**
 * The class TextProperties represents the properties of the text. These values are immutable:
 * a change creates a new instance starting from an existing one.
 */
public class TextProperties {

    /** <code>font</code> the current font used */
    private final Font font;

    /** the enabled flag */
    private final boolean enabled;

    /** the color of the text */
    private final int color;

    /** the trailing */
    private final int trailing;

    /** the baseline shift of the text */
    private final int baselineShift;

    /** the limit value of the text properties */
    private final int limit;

    /** the kind of the text property */
    private final short kind;

    /** the level of the text properties ( default value = 1 ) */
    private final short level;

    /** the code of the property */
    private final int code;

    /**
     * Creates a new text properties
     * 
     * @param font
     *            the font
     * @param enabled
     *            the enabled flag
     * @param color
     *            the color
     * @param trailing
     *            the trailing of text
     * @param baselineShift
     *            the Baseline shift
     * @param limit
     *            the limit
     * @param code
     *            the code
     */
    public TextProperties(Font font, boolean enabled, int color, int trailing, int baselineShift, int limit, int code) {
        this.font = font;
        // A null font is only logged and stored anyway; the height, ascent and descent getters
        // dereference it.
        Log.logIf(8, (font == null), "must not be");
        this.enabled = enabled;
        this.color = color;
        this.trailing = trailing;
        this.baselineShift = baselineShift;
        this.limit = limit;
        // kind and level only get other values through the limit, kind and level constructor.
        this.kind = 0;
        this.level = 1;
        this.code = code;
    }

    /**
     * Creates a new text properties starting from an existing one
     * 
     * @param textProperties
     *            the existing TextProperties
     */
    public TextProperties(TextProperties textProperties) {
        // Copies every field; the Font reference is shared, not duplicated.
        this.font = textProperties.font;
        this.enabled = textProperties.enabled;
        this.color = textProperties.color;
        this.trailing = textProperties.trailing;
        this.baselineShift = textProperties.baselineShift;
        this.limit = textProperties.limit;
        this.kind = textProperties.kind;
        this.level = textProperties.level;
        this.code = textProperties.code;
    }

    /**
     * Creates a new text properties starting from an existing one and changing the font
     * 
     * @param textProperties
     *            the existing TextProperties
     * @param font
     *            the new font
     */
    public TextProperties(TextProperties textProperties, Font font) {
        // Only the font changes; the metric getters read from this new font while baselineShift
        // stays.
        this.font = font;
        Log.logIf(8, (font == null), "must not be");
        this.enabled = textProperties.enabled;
        this.color = textProperties.color;
        this.trailing = textProperties.trailing;
        this.baselineShift = textProperties.baselineShift;
        this.limit = textProperties.limit;
        this.kind = textProperties.kind;
        this.level = textProperties.level;
        this.code = textProperties.code;
    }

    /**
     * Creates a new text properties starting from an existing one and changing the color
     * 
     * @param textProperties
     *            the existing TextProperties
     * @param color
     *            the new color
     */
    public TextProperties(TextProperties textProperties, int color) {
        this.font = textProperties.font;
        this.enabled = textProperties.enabled;
        this.color = color;
        this.trailing = textProperties.trailing;
        this.baselineShift = textProperties.baselineShift;
        this.limit = textProperties.limit;
        this.kind = textProperties.kind;
        this.level = textProperties.level;
        this.code = textProperties.code;
    }

    /**
     * Creates a new text properties starting from an existing one and changing the enabled
     * flag and the baseline shift
     * 
     * @param textProperties
     *            the existing TextProperties
     * @param enabled
     *            the enabled flag
     * @param baselineShift
     *            the baseline shift
     */
    public TextProperties(TextProperties textProperties, boolean enabled, int baselineShift) {
        this.font = textProperties.font;
        this.enabled = enabled;
        this.color = textProperties.color;
        this.trailing = textProperties.trailing;
        this.baselineShift = baselineShift;
        this.limit = textProperties.limit;
        this.kind = textProperties.kind;
        this.level = textProperties.level;
        this.code = textProperties.code;
    }

    /**
     * Creates a new text properties starting from an existing one and changing the limit,
     * the kind and the level
     * 
     * @param textProperties
     *            the existing TextProperties
     * @param limit
     *            the new limit
     * @param kind
     *            the new kind
     * @param level
     *            the new level
     */
    public TextProperties(TextProperties textProperties, int limit, short kind, short level) {
        this.font = textProperties.font;
        this.enabled = textProperties.enabled;
        this.color = textProperties.color;
        this.trailing = textProperties.trailing;
        this.baselineShift = textProperties.baselineShift;
        // code and the metrics carry over; only limit, kind and level change.
        this.code = textProperties.code;
        this.limit = limit;
        this.kind = kind;
        this.level = level;
    }

    /**
     * Returns the font
     * 
     * @return Font
     */
    public Font getFont() {
        return font;
    }

    /**
     * Returns the enabled flag
     * 
     * @return boolean
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the height of the text
     * 
     * @return int
     */
    public int getHeight() {
        // Taken from the font alone; baselineShift does not change it.
        return font.getHeight();
    }

    /**
     * Returns the ascent of the text
     */
    public int getAscent() {
        // A positive shift raises the text: ascent grows and descent shrinks by the same amount,
        // so their sum is unchanged. Example: ascent 10, descent 3 and shift 2 give 12 and 1.
        return font.getAscent() + baselineShift;
    }

    /**
     * Returns the descent of the text
     */
    public int getDescent() {
        return font.getDescent() - baselineShift;
    }

    /**
     * Returns the color of the text
     */
    public int getColor() {
        return color;
    }

    /**
     * Returns the trailing of the text
     */
    public int getTrailing() {
        return trailing;
    }

    /**
     * Returns the baseline shift of the text
     */
    public int getBaselineShift() {
        return baselineShift;
    }

    /**
     * Returns half of the given value, capped at the limit of this text properties
     * 
     * @param limit
     *            the value to halve
     */
    public int clampToLimit(int limit) {
        // Halves first, then caps. Example with limit 5: 14 gives 5 and 6 gives 3. The shift
        // rounds toward negative infinity, so -3 gives -2.
        return (limit >> 1) > this.limit ? this.limit : limit >> 1;
    }

    /**
     * Returns the limit of this text properties
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Returns the kind of the text properties
     */
    public short getControlType() {
        return kind;
    }

    /**
     * Returns the level of the text properties
     */
    public short getInlineStyle() {
        return level;
    }

    /**
     * Returns the code of this text properties
     */
    public int getCode() {
        return code;
    }
}
