/*
 * Host stand-in for the platform interface com.amazon.system.drawing.Graphics (which the device's
 * reader application implements), drawing through a java.awt.Graphics2D. Colours come as 0xRRGGBB
 * or 0xAARRGGBB; an alpha byte of 0 means opaque (the engine passes plain RGB values).
 * drawChars draws with the top-left corner at (x, y); its last argument, which the engine fills
 * with the text's pixel width, does not change where the text goes.
 */
package com.ralvavex.host;

import com.amazon.system.drawing.BufferedImage;
import com.amazon.system.drawing.Font;
import com.amazon.system.drawing.Graphics;
import com.amazon.system.drawing.Image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;

public class AwtGraphics implements Graphics {

    private final Graphics2D g;
    private int color;
    private AwtFont font;

    public AwtGraphics(Graphics2D g) {
        this.g = g;
        AwtFont.applyTextHints(g);
        setColor(0);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int argbColor) {
        color = argbColor;
        int alpha = argbColor >>> 24;
        g.setColor(new Color((argbColor & 0xFFFFFF) | ((alpha == 0 ? 0xFF : alpha) << 24), true));
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    @Override
    public void setFont(Font font) {
        if (font instanceof AwtFont) {
            this.font = (AwtFont) font;
        } else {
            this.font = AwtFont.get(font.getName(), font.getSize(), font.isBold(), font.isItalic(), font.isUnderlined());
        }
        g.setFont(this.font.getAwtFont());
    }

    @Override
    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor)
            throws IndexOutOfBoundsException {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + data.length);
        }
        int ascent = font != null ? font.getAscent() : g.getFontMetrics().getAscent();
        g.drawChars(data, offset, length, x, y + ascent);
    }

    /** Makes the rectangle fully transparent. */
    @Override
    public void clearRect(int x, int y, int width, int height) {
        Composite previous = g.getComposite();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(x, y, width, height);
        g.setComposite(previous);
    }

    @Override
    public void drawImage(Image image, int x, int y) {
        g.drawImage(((AwtImage) image).getAwtImage(), x, y, null);
    }

    @Override
    public void drawImage(BufferedImage image, int x, int y) {
        g.drawImage(((AwtBufferedImage) image).getAwtImage(), x, y, null);
    }

    /** Releases the java.awt context. */
    public void dispose() {
        g.dispose();
    }
}
