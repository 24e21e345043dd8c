/*
 * Host stand-in for the platform interface com.amazon.system.drawing.FontFactory (which the device's
 * reader application implements): the fonts of headless java.awt. By default the three logical
 * families Serif, SansSerif and Monospaced, which every JVM has.
 */
package com.ralvavex.host;

import com.amazon.system.drawing.Font;
import com.amazon.system.drawing.FontFactory;

public class AwtFontFactory implements FontFactory {

    private final String[] names;
    private final String defaultName;
    private final String fallbackName;
    private final int defaultSize;

    /** Serif (default), SansSerif (fallback) and Monospaced; default size 24 pixels. */
    public AwtFontFactory() {
        this(new String[] {"Serif", "SansSerif", "Monospaced"}, "Serif", "SansSerif", 24);
    }

    public AwtFontFactory(String[] names, String defaultName, String fallbackName, int defaultSize) {
        this.names = names.clone();
        this.defaultName = defaultName;
        this.fallbackName = fallbackName;
        this.defaultSize = defaultSize;
    }

    @Override
    public String[] getFontNames() {
        return names.clone();
    }

    @Override
    public String getDefaultFontName() {
        return defaultName;
    }

    /** A null name gives the fallback font. */
    @Override
    public Font createFont(String name, int size, boolean bold, boolean italic, boolean underlined) {
        return AwtFont.get(name == null ? fallbackName : name, size, bold, italic, underlined);
    }

    @Override
    public String getFallbackName() {
        return fallbackName;
    }

    @Override
    public int getDefaultFontSize() {
        return defaultSize;
    }
}
