package com.amazon.system.drawing;

/**
 * Defines the primary interface to get fonts.
 *
 * @see Font
 */
public interface FontFactory {
    /**
     * Gets the names of the fonts available.
     *
     * @return the font names
     */
    String[] getFontNames();

    /**
     * Gets the name of the system default font.
     *
     * @return the system default font name
     */
    String getDefaultFontName();

    /**
     * Creates a font with the specified characteristics.
     *
     * @param name       font family name (face)
     * @param size       font size in pixels
     * @param bold       whether the font style is <i>bold</i>
     * @param italic     whether the font style is <i>italic</i>
     * @param underlined whether the font style is <i>underlined</i>
     * @return the created font
     * @see Font
     */
    Font createFont(String name, int size, boolean bold, boolean italic,
                    boolean underlined);

    /**
     * Gets the name of the fallback font.
     *
     * @return the fallback font name
     * @see Font
     */
    String getFallbackName();

    /**
     * Gets the default font size.
     *
     * @return the system default font size
     * @see Font
     */
    int getDefaultFontSize();
}
