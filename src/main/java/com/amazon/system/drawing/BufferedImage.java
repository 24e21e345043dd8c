package com.amazon.system.drawing;

/**
 * Defines a buffered image, which is an image that has an offscreen bitmap
 * allocated for drawing, and drawn to it via its Graphics context.
 * <p>
 * Use {@link ImageFactory#getBufferedImage} to create buffered images.
 * </p>
 *
 * @see Graphics
 * @see ImageFactory#getBufferedImage
 */
public interface BufferedImage {
    /**
     * Gets the graphics context assigned to this image.
     * <p>
     * Any drawing operations issued to it will be drawn in this image's
     * offscreen buffer. When all drawing operations in this graphics context
     * are complete, {@link #releaseGraphics} should be called to fully render this
     * buffered image, which can then be drawn with
     * {@link com.amazon.system.drawing.Graphics#drawImage(BufferedImage, int, int)}.
     * </p>
     *
     * @return the image associated buffered graphics context
     */
    Graphics getGraphics();

    /**
     * Flushes any rendering operations pending in the buffered image Graphics
     * context to this image.
     */
    void releaseGraphics();
}
