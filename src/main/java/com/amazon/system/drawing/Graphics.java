package com.amazon.system.drawing;

/**
 * Defines a graphics context that you can use to draw both primitive shapes
 * and images.
 * <p>
 * Use {@link BufferedImage#getGraphics()} to get the graphics of a buffered
 * image.
 * </p>
 *
 * @see Image
 * @see BufferedImage
 */
public interface Graphics {
    /**
     * Gets this graphics context's current color in <i>ARGB</i> format.
     * 
     * @return the context's current color
     * @see #setColor
     */
    int getColor();

    /**
     * Sets this graphics context's current color to the specified color in
     * <i>ARGB</i> format.
     * 
     * @param argbColor the new rendering color in <i>ARGB</i> format
     * @see #getColor
     */
    void setColor(int argbColor);

    /**
     * Draws a line, using the current color, between the points <code>(x1,
     * y1)</code> and <code>(x2, y2)</code>.
     *
     * @param x1 the x coordinate of the first point
     * @param y1 the y coordinate of the first point
     * @param x2 the x coordinate of the second point
     * @param y2 the y coordinate of the second point
     */
    void drawLine(int x1, int y1, int x2, int y2);

    /**
     * Draws the outline of a circular or elliptical arc covering the specified
     * rectangle, using the current color.
     *
     * @param x          the x coordinate of the upper-left corner of the arc to be
     *                   drawn
     * @param y          the y coordinate of the upper-left corner of the arc to be
     *                   drawn
     * @param width      the width of the arc to be drawn
     * @param height     the height of the arc to be drawn
     * @param startAngle the beginning angle
     * @param arcAngle   the angular extent of the arc relative to the start
     *                   angle
     */
    void drawArc(int x, int y, int width, int height, int startAngle,
            int arcAngle);

    /**
     * Fills a circular or elliptical arc covering the specified rectangle,
     * using the current color.
     *
     * @param x          the x coordinate of the upper-left corner of the arc to be
     *                   filled
     * @param y          the y coordinate of the upper-left corner of the arc to be
     *                   filled
     * @param width      the width of the arc to be filled
     * @param height     the height of the arc to be filled
     * @param startAngle the beginning angle
     * @param arcAngle   the angular extent of the arc relative to the start
     *                   angle
     */
    void fillArc(int x, int y, int width, int height, int startAngle,
            int arcAngle);

    /**
     * Draws the outline of the specified rectangle, using the current color.
     * 
     * @param x      the x coordinate of the rectangle to be drawn
     * @param y      the y coordinate of the rectangle to be drawn
     * @param width  the width of the rectangle to be drawn
     * @param height the height of the rectangle to be drawn
     */
    void drawRect(int x, int y, int width, int height);

    /**
     * Fills the specified rectangle, using the current color.
     * 
     * @param x      the x coordinate of the rectangle to be filled
     * @param y      the y coordinate of the rectangle to be filled
     * @param width  the width of the rectangle to be filled
     * @param height the height of the rectangle to be filled
     */
    void fillRect(int x, int y, int width, int height);

    /**
     * Sets this graphics context's current font to the specified font.
     * 
     * @param font the new rendering font
     */
    void setFont(Font font);

    /**
     * Draws the specified characters using the current font and color.
     *
     * @param data   the array of characters to be drawn
     * @param offset the start offset in the data
     * @param length the number of characters to be drawn
     * @param x      the x coordinate
     * @param y      the y coordinate
     * @param anchor the anchor point for alignment
     * @throws IndexOutOfBoundsException if <code>offset</code> and
     * <code>length</code> specify characters outside the range of the
     * <code>data</code> array
     * @see #setFont(Font)
     */
    void drawChars(char[] data, int offset, int length, int x, int y, int anchor)
            throws IndexOutOfBoundsException;

    /**
     * Clears the specified rectangle.
     *
     * @param x      x coordinate of the rectangle
     * @param y      y coordinate of the rectangle
     * @param width  width of the rectangle
     * @param height height of the rectangle
     */
    void clearRect(int x, int y, int width, int height);

    /**
     * Draws the specified image to this graphical context.
     *
     * @param image the image to be drawn
     * @param x     the destination x coordinate of the image
     * @param y     the destination y coordinate of the image
     */
    void drawImage(Image image, int x, int y);

    /**
     * Draws a buffered image to this graphical context.
     *
     * @param image the image to be drawn
     * @param x     the destination x coordinate of the image
     * @param y     the destination y coordinate of the image
     */
    void drawImage(BufferedImage image, int x, int y);
}
