/*
 * Host stand-in for the platform interface com.amazon.system.drawing.Image (which the device's
 * reader application implements): a decoded java.awt.image.BufferedImage, always fully loaded.
 */
package com.ralvavex.host;

import com.amazon.system.drawing.Image;

public class AwtImage implements Image {

    private final java.awt.image.BufferedImage image;
    private final boolean transparent;

    public AwtImage(java.awt.image.BufferedImage image) {
        this.image = image;
        this.transparent = hasTransparentPixel(image);
    }

    private static boolean hasTransparentPixel(java.awt.image.BufferedImage image) {
        if (!image.getColorModel().hasAlpha()) {
            return false;
        }
        int w = image.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(0, y, w, 1, row, 0, w);
            for (int i = 0; i < w; i++) {
                if ((row[i] >>> 24) != 0xFF) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The decoded pixels. */
    public java.awt.image.BufferedImage getAwtImage() {
        return image;
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public boolean isTransparent() {
        return transparent;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean prepare() throws OutOfMemoryError {
        return true;
    }
}
