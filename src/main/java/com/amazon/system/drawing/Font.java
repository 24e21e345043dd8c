package com.amazon.system.drawing;

/**
 * Defines a font based on its attributes.
 * <p>
 * Use {@link FontFactory#createFont} to create font objects.
 * </p>
 *
 * @see FontTools
 * @see FontFactory#createFont
 */
public interface Font {
    /**
     * Gets the style of this font.
     *
     * @return the font style value
     */
    int getStyle();

    /**
     * Gets the width of the specified characters as rendered with this font.
     *
     * @param chars   the string to test
     * @param start   index in <code>chars</code> to start testing
     * @param length  number of characters to test
     * @return the width of the specified string in pixels
     * @throws IllegalArgumentException if the arguments are not valid
     */
    int charsWidth(char[] chars, int start, int length)
            throws IllegalArgumentException;

    /**
     * Gets the width of a space as rendered with this font.
     *
     * @return the width of a space in pixels
     */
    int getSpaceWidth();

    /**
     * Gets the height of this font.
     *
     * @return the font height
     */
    int getHeight();

    /**
     * Gets the font size in pixels.
     *
     * @return the font size
     */
    int getSize();

    /**
     * Gets the font ascent in pixels.
     *
     * @return the font ascent
     * @see #getDescent
     */
    int getAscent();

    /**
     * Gets the font descent in pixels.
     *
     * @return the font descent
     * @see #getAscent
     */
    int getDescent();

    /**
     * Gets the font name.
     *
     * @return the font name
     */
    String getName();

    /**
     * Tests whether this font is in a <i>bold</i> style.
     *
     * @return <code>true</code> if this font is in a <i>bold</i> style,
     * <code>false</code> otherwise
     */
    boolean isBold();

    /**
     * Tests whether this font is in an <i>italic</i> style.
     *
     * @return <code>true</code> if this font is in an <i>italic</i> style,
     * <code>false</code> otherwise
     */
    boolean isItalic();

    /**
     * Tests whether this font styled as <i>underline</i>.
     *
     * @return <code>true</code> if this font styled as <i>underline</i>,
     * <code>false</code> otherwise
     */
    boolean isUnderlined();

    /**
     * Gets the available sizes the system can derive this font from.
     *
     * @return the available sizes
     * @see #deriveSize
     */
    int[] getAvailableSizes();

    /**
     * Derives a font from this font with the specified attributes.
     *
     * @param bold       wanted font bold attribute
     * @param italic     wanted font italic attribute
     * @param underlined wanted font underlined attribute
     * @return the derived font
     * @see FontFactory#createFont
     */
    Font deriveFont(boolean bold, boolean italic, boolean underlined);

    /**
     * Derives a font from this font with the specified size.
     *
     * @param size  the wanted font size
     * @return the derived font
     * @see #getAvailableSizes
     * @see FontFactory#createFont
     */
    Font deriveSize(int size);
}
