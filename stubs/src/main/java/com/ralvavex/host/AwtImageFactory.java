/*
 * Host stand-in for the platform interface com.amazon.system.drawing.ImageFactory (which the
 * device's reader application implements), over headless java.awt and javax.imageio. The format
 * and size are found from the bytes with the engine's ImageTools.readImageInfo (callers pass a fit
 * mode, not the format, as the third argument): BMP is decoded by ImageTools.getArgbPixels, GIF
 * after ImageTools.removeGifApplicationExtension, everything else (and any BMP that getArgbPixels
 * does not handle) by ImageIO.
 */
package com.ralvavex.host;

import com.amazon.system.drawing.BufferedImage;
import com.amazon.system.drawing.Dimension;
import com.amazon.system.drawing.Image;
import com.amazon.system.drawing.ImageFactory;
import com.amazon.system.drawing.ImageTools;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class AwtImageFactory implements ImageFactory {

    /** createScaledImage mode: scale to cover the whole outline, cutting off what lies outside. */
    public static final int MODE_FILL = 3;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Decodes the image and shrinks it, keeping its proportions, to fit within the given size (a
     * side of 0 or less sets no limit). It is never enlarged. Returns null if the bytes do not
     * decode.
     */
    @Override
    public Image createImage(byte[] bytes, Dimension prescaledDimension, int imageType) throws OutOfMemoryError {
        java.awt.image.BufferedImage src = decode(bytes);
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        double scale = 1.0;
        if (prescaledDimension.width > 0 && w > prescaledDimension.width) {
            scale = (double) prescaledDimension.width / w;
        }
        if (prescaledDimension.height > 0 && h * scale > prescaledDimension.height) {
            scale = (double) prescaledDimension.height / h;
        }
        int sw = Math.max(1, (int) Math.round(w * scale));
        int sh = Math.max(1, (int) Math.round(h * scale));
        return new AwtImage(scale(src, sw, sh, 0, 0, sw, sh));
    }

    /**
     * Decodes the image and scales it, keeping its proportions, to the given outline: mode 3
     * ({@link #MODE_FILL}) covers the whole outline and cuts off the overflow evenly on both sides;
     * any other mode fits it inside the outline. A side of 0 or less is taken from the other one.
     * Returns null if the bytes do not decode.
     */
    @Override
    public Image createScaledImage(byte[] bytes, Dimension prescaledDimension, int imageType) throws OutOfMemoryError {
        java.awt.image.BufferedImage src = decode(bytes);
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int ow = prescaledDimension.width;
        int oh = prescaledDimension.height;
        if (ow <= 0 && oh <= 0) {
            return new AwtImage(src);
        }
        double sx = ow > 0 ? (double) ow / w : (double) oh / h;
        double sy = oh > 0 ? (double) oh / h : sx;
        if (ow <= 0) {
            sx = sy;
        }
        double scale = imageType == MODE_FILL ? Math.max(sx, sy) : Math.min(sx, sy);
        int sw = Math.max(1, (int) Math.round(w * scale));
        int sh = Math.max(1, (int) Math.round(h * scale));
        int tw = sw;
        int th = sh;
        if (imageType == MODE_FILL) {
            tw = ow > 0 ? Math.min(ow, sw) : sw;
            th = oh > 0 ? Math.min(oh, sh) : sh;
        }
        return new AwtImage(scale(src, sw, sh, (tw - sw) / 2, (th - sh) / 2, tw, th));
    }

    /** Returns null when the size is not positive. */
    @Override
    public BufferedImage getBufferedImage(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        return new AwtBufferedImage(width, height);
    }

    /** Decodes the bytes to an ARGB image, or null. */
    static java.awt.image.BufferedImage decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Dimension size = new Dimension();
        int type = ImageTools.readImageInfo(bytes, size);
        java.awt.image.BufferedImage result = null;
        if (type == ImageTools.TYPE_BMP && size.width > 0 && size.height > 0) {
            // decoded at full size; getArgbPixels sets size to the size of the pixels it returns
            int[] pixels = ImageTools.getArgbPixels(bytes, size);
            if (pixels != null && pixels.length > 0 && pixels.length == size.width * size.height) {
                result = new java.awt.image.BufferedImage(size.width, size.height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                result.setRGB(0, 0, size.width, size.height, pixels, 0, size.width);
            }
        }
        if (result == null) {
            byte[] data = bytes;
            int length = bytes.length;
            if (type == ImageTools.TYPE_GIF) {
                data = bytes.clone(); // the extension is removed in place
                length = ImageTools.removeGifApplicationExtension(data);
            }
            try {
                java.awt.image.BufferedImage read = ImageIO.read(new ByteArrayInputStream(data, 0, length));
                if (read != null) {
                    result = toArgb(read);
                }
            } catch (IOException | RuntimeException e) {
                result = null;
            }
        }
        return result;
    }

    private static java.awt.image.BufferedImage toArgb(java.awt.image.BufferedImage src) {
        if (src.getType() == java.awt.image.BufferedImage.TYPE_INT_ARGB) {
            return src;
        }
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(src.getWidth(), src.getHeight(),
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Draws src scaled to sw x sh at (x, y) on a new tw x th image. Large reductions are done in
     * halving steps so that every source pixel counts.
     */
    private static java.awt.image.BufferedImage scale(java.awt.image.BufferedImage src, int sw, int sh,
            int x, int y, int tw, int th) {
        if (sw == src.getWidth() && sh == src.getHeight() && x == 0 && y == 0
                && tw == sw && th == sh) {
            return src;
        }
        java.awt.image.BufferedImage current = src;
        while (current.getWidth() / 2 >= sw && current.getHeight() / 2 >= sh) {
            current = draw(current, current.getWidth() / 2, current.getHeight() / 2, 0, 0,
                    current.getWidth() / 2, current.getHeight() / 2);
        }
        return draw(current, sw, sh, x, y, tw, th);
    }

    private static java.awt.image.BufferedImage draw(java.awt.image.BufferedImage src, int sw, int sh,
            int x, int y, int tw, int th) {
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(tw, th, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, x, y, sw, sh, null);
        g.dispose();
        return out;
    }
}
