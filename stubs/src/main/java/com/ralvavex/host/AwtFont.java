/*
 * Host stand-in for the platform interface com.amazon.system.drawing.Font (which the device's reader
 * application implements), over a headless java.awt.Font. Also a FontMetricsProvider, which the
 * bidi renderer needs. Sizes are in pixels (1 point = 1 pixel on an untransformed image).
 */
package com.ralvavex.host;

import com.amazon.system.drawing.Font;
import com.amazon.system.util.FontMetricsProvider;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public final class AwtFont implements Font, FontMetricsProvider {

    /** Sizes a font can be derived to, ascending (FontTools relies on the order). */
    private static final int[] SIZES = {8, 10, 12, 14, 16, 18, 20, 22, 24, 28, 32, 36, 40, 48, 56, 64, 72};

    /** One instance per attribute set, so that equal fonts are the same object. */
    private static final ConcurrentHashMap<String, AwtFont> FONTS = new ConcurrentHashMap<String, AwtFont>();

    /** Scratch context the metrics are taken from, with the hints AwtGraphics draws with. */
    private static final Graphics2D METRICS_CONTEXT;

    static {
        System.setProperty("java.awt.headless", "true");
        METRICS_CONTEXT = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics();
        applyTextHints(METRICS_CONTEXT);
    }

    private final String name;
    private final int size;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final java.awt.Font awtFont;
    private final FontMetrics metrics;

    private AwtFont(String name, int size, boolean bold, boolean italic, boolean underlined) {
        this.name = name;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        java.awt.Font f = new java.awt.Font(name, (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0), size);
        if (underlined) {
            f = f.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
        }
        this.awtFont = f;
        synchronized (METRICS_CONTEXT) {
            this.metrics = METRICS_CONTEXT.getFontMetrics(f);
        }
    }

    /** Returns the font of the given family name, pixel size and style. */
    public static AwtFont get(String name, int size, boolean bold, boolean italic, boolean underlined) {
        String key = name + '\u0000' + size + (bold ? "b" : "") + (italic ? "i" : "") + (underlined ? "u" : "");
        return FONTS.computeIfAbsent(key, k -> new AwtFont(name, size, bold, italic, underlined));
    }

    static void applyTextHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    /** The java.awt font drawn with. */
    public java.awt.Font getAwtFont() {
        return awtFont;
    }

    @Override
    public FontMetrics getFontMetrics() {
        return metrics;
    }

    /** The style bits of java.awt.Font (BOLD, ITALIC). */
    @Override
    public int getStyle() {
        return awtFont.getStyle();
    }

    @Override
    public int charsWidth(char[] chars, int start, int length) throws IllegalArgumentException {
        if (chars == null || start < 0 || length < 0 || start + length > chars.length) {
            throw new IllegalArgumentException("invalid character range");
        }
        return metrics.charsWidth(chars, start, length);
    }

    @Override
    public int getSpaceWidth() {
        return metrics.charWidth(' ');
    }

    @Override
    public int getHeight() {
        return metrics.getHeight();
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getAscent() {
        return metrics.getAscent();
    }

    @Override
    public int getDescent() {
        return metrics.getDescent();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isBold() {
        return bold;
    }

    @Override
    public boolean isItalic() {
        return italic;
    }

    @Override
    public boolean isUnderlined() {
        return underlined;
    }

    @Override
    public int[] getAvailableSizes() {
        return SIZES.clone();
    }

    @Override
    public Font deriveFont(boolean bold, boolean italic, boolean underlined) {
        return get(name, size, bold, italic, underlined);
    }

    @Override
    public Font deriveSize(int size) {
        return get(name, size, bold, italic, underlined);
    }
}
