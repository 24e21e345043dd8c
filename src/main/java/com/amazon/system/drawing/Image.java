package com.amazon.system.drawing;

/**
 * Holds an image to be rendered, possibly with transparency. You can not
 * render to this image
 *
 * @see Graphics
 * @see BufferedImage
 */
public interface Image {

    /**
     * Gets the height for this image.
     *
     * @return the image height
     */
    int getHeight();

    /**
     * Gets the width for this image.
     *
     * @return the image width
     */
    int getWidth();

    /**
     * Tells if the image data contains transparent pixels.
     *
     * @return true if image contains transparent pixels
     * @see #isLoaded
     * @see #prepare()
     */
    boolean isTransparent();

    /**
     * Test whether or not the image is loaded and ready to be used
     *
     * @return true if image is in memory
     * @see #prepare()
     */
    boolean isLoaded();

    /**
     * Forces the image to be fully loaded and ready to use.
     *
     * @return true if image is ready for use
     * @throws OutOfMemoryError if there is not enough memory to completely load the image
     * @see #isLoaded()
     */
    boolean prepare() throws OutOfMemoryError;

}
