package com.amazon.system.drawing;

/**
 * Contains information about a line of text that allows the renderer
 * to render it properly.
 */
public class LineMetrics {

    /**
     * The advised baseline position to render Y
     */
    public int y;

    /**
     * The advised band height for the line of text.
     */
    public int height;

    /**
     * y is a baseline position, not the top of the band, and both values are stored unchecked.
     */
    public LineMetrics(int y, int height) {
        this.y = y;
        this.height = height;
    }
}
