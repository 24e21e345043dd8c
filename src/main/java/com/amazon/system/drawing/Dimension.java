package com.amazon.system.drawing;

/**
 * Represents a width and a height.
 */
public class Dimension {
    /**
     * The width.
     */
    public int width;

    /**
     * The height.
     */
    public int height;

    /**
     * An empty dimension: width and height both start at 0 until set.
     */
    public Dimension() {
        width = 0;
        height = 0;
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
