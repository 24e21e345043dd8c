/*
 * Host stand-in for the platform interface com.amazon.system.drawing.BufferedImage (which the
 * device's reader application implements): an offscreen ARGB java.awt image with a drawing context.
 */
package com.ralvavex.host;

import com.amazon.system.drawing.BufferedImage;
import com.amazon.system.drawing.Graphics;

public class AwtBufferedImage implements BufferedImage {

    private final java.awt.image.BufferedImage image;
    private AwtGraphics graphics;

    public AwtBufferedImage(int width, int height) {
        image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
    }

    /** The pixels drawn so far (for instance to write them to a PNG file). */
    public java.awt.image.BufferedImage getAwtImage() {
        return image;
    }

    /** Returns the drawing context, the same one until releaseGraphics. */
    @Override
    public synchronized Graphics getGraphics() {
        if (graphics == null) {
            graphics = new AwtGraphics(image.createGraphics());
        }
        return graphics;
    }

    /** Ends the drawing context; what was drawn stays in the image. */
    @Override
    public synchronized void releaseGraphics() {
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
    }
}
