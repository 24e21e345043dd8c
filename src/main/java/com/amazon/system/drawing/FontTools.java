package com.amazon.system.drawing;

import com.ralvavex.common.log.Log;

/**
 * Provides common methods to navigate font sizes and font names.
 *
 * @see Font
 */
public class FontTools {

    private FontTools() {
    }

    // ===========================================================================
    // ==================================================== FONT SIZE MANAGEMENT

    /**
     * Gets an available font adjacent size on given direction.
     * <p>
     * If the font does not have any available sizes, the current font size
     * is returned.
     * </p>
     *
     * @param font    the font to get
     * @param size    the reference size
     * @param larger  <code>true</code> adjusts the size on the larger
     *                direction, <code>false</code> on the smaller direction
     * @return the adjacent size
     * @see Font#getAvailableSizes
     */
    public static int getAdjacentSize(Font font, int size, boolean larger) {
        // Sizes are assumed ascending, since findSizeIndex stops at the first size not below the
        // reference. With sizes {8, 10, 12}, a size of 10 steps to 12 or 8. A size of 11 starts at
        // index 2, so it steps down to 10, and stepping up clamps to 12.
        int[] availableSizes = font.getAvailableSizes();
        Log.logIf(8, availableSizes.length==0, "but why ??");

        // If the font has no available sizes, return default
        if(availableSizes.length==0) return font.getSize();

        // Finds the index of the size
        int sizeIndex = findSizeIndex(availableSizes, size);
        // Retrieved size is actually larger or smaller
        sizeIndex = larger ? sizeIndex+1 : sizeIndex-1;
        // Crop size to lowest supported size
        if(sizeIndex < 0) sizeIndex = 0;
        // Crop size to highest supported size
        if(sizeIndex >= availableSizes.length) sizeIndex = availableSizes.length-1;
        // Because of the clamps, stepping past either end returns the smallest or largest size
        // rather than failing.
        return availableSizes[sizeIndex];
    }

    /**
     * Gets a font scaled from a <i>source size</i> among the available sizes
     * of the target font.
     * <p>
     * If the font does not have any available sizes, the specified font is
     * returned.
     * </p>
     *
     * @param scaleFactor the font scale factor, normal scaling is 3
     * @param targetFont  the font to get
     * @param sourceSize  the source font size
     * @return the scaled font
     * @see #getAdjacentSize
     * @see Font#getAvailableSizes
     */
    public static Font scaleFont(int scaleFactor, Font targetFont, int sourceSize) {
        int[] targetSizes = targetFont.getAvailableSizes();
        Log.logIf(8, targetSizes.length==0, "but why ??");

        // If the font has no available sizes, return font
        if(targetSizes.length==0) return targetFont;

        // Source size index in the target's available sizes
        int sizeIndex = findSizeIndex(targetSizes, sourceSize);
        // Scale the target index/size
        sizeIndex += scaleFactor-3;
        // Crop target size to lowest supported size
        if(sizeIndex < 0) sizeIndex = 0;
        // Crop target size to highest supported size
        if(sizeIndex >= targetSizes.length) sizeIndex = targetSizes.length-1;
        // The source position moves scaleFactor - 3 steps. With sizes {8, 10, 12, 14} and source
        // 10 (index 1), factor 5 gives 14, factor 3 gives 10, and factor 0 clamps to 8.
        return targetFont.deriveSize(targetSizes[sizeIndex]);
    }

    /**
     * Gets the index of the first available size that is greater than or
     * equal to the current size, or the array length if there is none.
     *
     * @param availableSizes available sizes
     * @param currentSize    the current size
     */
    static int findSizeIndex(int[] availableSizes, int currentSize) {
        int i;
        // A reference above every size yields the array length, which callers clamp to the last
        // index.
        for(i=0; i<availableSizes.length && availableSizes[i]<currentSize; ++i);
        return i;
    }

    // ===========================================================================
    // ==================================================== FONT NAME MANAGEMENT

    /**
     * Gets the name of the font following the specified font in the factory's
     * font names, wrapping around to the first one.
     * <p>
     * If the factory has no font names, this font name is returned.
     * </p>
     *
     * @param font        the font to get
     * @param fontFactory the fonts
     * @return the next font name
     */
    public static String getNextFontName(Font font, FontFactory fontFactory) {
        String[] systemFontNames = fontFactory.getFontNames();
        Log.logIf(8, systemFontNames.length==0, "but why ??");

        // If the font has no available names, return font
        if(systemFontNames.length==0) return font.getName();

        // A name that is not in the list yields the list length, so the wrap below returns the
        // first name. The comparison ignores leading and trailing whitespace on both names.
        int actualIndex = findNameIndex(systemFontNames, font.getName());

        // Retrieve next index
        int nextIndex = actualIndex + 1;
        // If we are at the end
        if(nextIndex >= systemFontNames.length) {
            // Retrieve first index
            nextIndex = 0;
        }
        return systemFontNames[nextIndex];
    }

    /**
     * Gets the index of the specified font in the font list. If the font is not
     * found in the list, the list length is returned.
     */
    static int findNameIndex(String[] availableFontNames, String baseFontName) {
        int i;
        for(i=0; i<availableFontNames.length &&
                 !availableFontNames[i].trim().equals(baseFontName.trim()); ++i);
        return i;
    }
}
