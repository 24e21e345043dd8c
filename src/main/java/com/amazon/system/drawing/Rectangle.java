package com.amazon.system.drawing;

/**
 * Represents a rectangle area.
 */
public class Rectangle {
    /**
     * The x coordinate of the area.
     */
    public int x;

    /**
     * The y coordinate of the area.
     */
    public int y;

    /**
     * The width of the area.
     */
    public int width;

    /**
     * The height of the area.
     */
    public int height;

    public Rectangle() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rectangle(int width, int height) {
        this(0, 0, width, height);
    }
    
    /**
     * Copies the four fields, so later changes to either rectangle do not affect the other.
     */
    public Rectangle(Rectangle r) {
        this.x = r.x;
        this.y = r.y;
        this.width = r.width;
        this.height = r.height;
    }   

    /**
     * Determines whether or not this strict rectangle contains the specified point.
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @return <code>true</code> if the point (x,y) is inside this rectangle; 
     *         <code>false</code> otherwise
     */
    public boolean contains(int x, int y) {
        // The bounds are strict and edge points are excluded. (0, 0, 10, 10) contains (1, 1) but
        // not (0, 5) or (10, 5), and a zero-width rectangle contains nothing.
        if(x> this.x && x < (this.x+this.width) && y > this.y && y < (this.y+this.height)) {
            return true;
        } else {
            return false;          
        }
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getWidth() {
        return this.width;
    }

    public double getHeight() {
        return this.height;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean isEmpty() {
        // Empty when either side is zero or negative, which includes the (0, 0, -1, -1) result of
        // intersection.
        if(width>0 && height>0) {
            return false;
        } else {
            return true;
        }
    }

    public Rectangle union(Rectangle r) {
        // This is the bounding box of both, with no special case for empty rectangles: (0, 0, 2,
        // 2) with (5, 5, 1, 1) gives (0, 0, 6, 6).
        int   newX      = Math.min(x,          r.x);
        int   newY      = Math.min(y,          r.y);
        int   newWidth  = Math.max(x+width,    r.x+r.width)  - newX;
        int   newHeight = Math.max(y+height,   r.y+r.height) - newY;         
        return new Rectangle(newX, newY, newWidth, newHeight);               
    }

    public void translate(int deltaX, int deltaY) {
        x = x+deltaX;
        y = y+deltaY;
    }
    public void inflate(int xInc, int yInc) {
        // Grows each side by the increment, or shrinks it for negatives: (10, 10, 4, 4) inflated
        // by (1, 2) becomes (9, 8, 6, 8).
        x      = x-xInc;
        y      = y-yInc;
        width  = width  + 2*xInc;
        height = height + 2*yInc;
    }
    public void expandToInclude(Rectangle r) {
        // Same bounding box as union, but written into this rectangle.
        int   newX      = Math.min(x,          r.x);
        int   newY      = Math.min(y,          r.y);
        int   newWidth  = Math.max(x+width,    r.x+r.width)  - newX;
        int   newHeight = Math.max(y+height,   r.y+r.height) - newY;
        x      = newX;
        y      = newY;
        width  = newWidth; 
        height = newHeight;         
    }    

    /**
     * Computes the intersection of this <code>Rectangle</code> with the
     * specified <code>Rectangle</code>. Returns a new <code>Rectangle</code>
     * that represents the intersection of the two rectangles. 
     * When they do not intersect, the resulting rectangle has its width/height attributes set to negative values so that isEmpty() returns true.
     * @param r the specified <code>Rectangle</code>
     */
    public Rectangle intersection(Rectangle r) {
        
        // Initiate intersection points
        int startingX = 0;
        int startingY = 0;
        int finishingX = 0;
        int finishingY = 0;
                
        // Look for the starting point on X vector
        if(this.x<r.x && (this.x+this.width)>r.x) { // this rectangle is on the left part of r
            startingX = r.x;
        } else if(r.x<=this.x && (r.x+r.width)>this.x) { // this rectangle is on the right part of r
            startingX = this.x;
        } else {
            // Return an empty 0,0 rectangle, rect attributes are -1 to be sure
            // that contains() return false
            return new Rectangle(0,0,-1,-1);
        }
        
        // Look for the starting point on Y vector
        if(this.y<r.y && (this.y+this.height)>r.y) { // this rectangle is on the top part of r
            startingY = r.y;
        } else if(r.y<=this.y && (r.y+r.height)>this.y) { // this rectangle is on the bottom part of r
            startingY = this.y;
        } else {
            // Return an empty 0,0 rectangle, rect attributes are -1 to be sure
            // that contains() return false
            return new Rectangle(0,0,-1,-1);
        }
        
        // Look for the finishing point on X and Y vectors
        finishingX = Math.min(this.x+this.width, r.x+r.width);
        finishingY = Math.min(this.y+this.height, r.y+r.height);
        
                
        // Reached only when both axes overlap, so width and height are positive. Rectangles that
        // merely share an edge take the early empty return.
        return new Rectangle(startingX, startingY, finishingX-startingX, finishingY-startingY);
        
    }


}
