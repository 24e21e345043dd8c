/*
 * Stand-in for the device framework's com.amazon.ebook.util.DisplayInfo (not obtainable): the
 * resolution of the host display. Only the member the engine calls is here.
 */
package com.amazon.ebook.util;

public final class DisplayInfo {

    /** System property holding the display resolution in dots per inch. */
    public static final String DPI_PROPERTY = "display.dpi";

    /** The engine's reference resolution (BookViewManager scales images by dpi / 212). */
    public static final int DEFAULT_DPI = 212;

    private DisplayInfo() {
    }

    /**
     * Returns the display resolution in dots per inch, read from the system property
     * {@value #DPI_PROPERTY} (default {@value #DEFAULT_DPI}). The host display has one resolution
     * for both axes, so the flag selects nothing here.
     */
    public static int getDpi(boolean flag) {
        return Integer.getInteger(DPI_PROPERTY, DEFAULT_DPI).intValue();
    }
}
