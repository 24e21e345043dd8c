package com.amazon.system.drawing;

/**
 * Defines the primary interface to create images.
 *
 * @see Image
 * @see BufferedImage
 * @see Graphics
 */
public interface ImageFactory {
    /**
     * Constant for <i>BMP</i> image type
     *
     */
    public static final int TYPE_BMP = 1;

    /**
     * Constant for <i>GIF</i> image type
     *
     */
    public static final int TYPE_GIF = 2;

    /**
     * Constant for <i>JPEG</i> image type
     *
     */
    public static final int TYPE_JPEG = 3;

    /**
     * Creates an image using the specified raw bytes.
     * 
     * @param bytes
     *            the array of bytes to decode
     * @param prescaledDimension
     *            the pre-scaling dimension to use while decoding
     * @param imageType
     *            the image type
     * @return the created image
     * @throws OutOfMemoryError,
     *             if there is not enough memory to create the image
     */
    Image createImage(byte[] bytes, Dimension prescaledDimension, int imageType)
            throws OutOfMemoryError;

    /**
     * Creates a scaled image using the specified raw bytes.
     *
     * @param bytes
     *            the array of bytes to decode
     * @param prescaledDimension
     *            the pre-scaling dimension to use while decoding
     * @param imageType
     *            the image type
     * @return the created image
     * @throws OutOfMemoryError,
     *             if there is not enough memory to create the image
     */
    Image createScaledImage(byte[] bytes,
            Dimension prescaledDimension, int imageType)
            throws OutOfMemoryError;

    /**
     * Creates a bufferedImage at the specified size.
     *
     * @param width the desired bufferedImage width
     * @param height the desired bufferedImage height
     * @return a new bufferedImage of the specified size
     * @see BufferedImage#releaseGraphics()
     */
    BufferedImage getBufferedImage(int width, int height);
}
