/*
 * Base class for the layout elements: a box with x, y, width, height, baseline and descent, plus
 * text properties and a position in the book. The type queries default to false and canBreak to
 * true; subclasses override them to report what they are, and alignVertically and paint serve as
 * overridable hooks. A static font and colour cache, shared by all instances, lets applyFont skip
 * redundant graphics calls. computeRealSize turns encoded style sizes into pixels.
 */
package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Font;
import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.TextProperties;
import com.ralvavex.common.parser.styles.StyleDescriptor;

abstract class LayoutElement
{
    /**
     * Shared by all elements and compared in applyFont; null and -1 mean nothing is cached. The
     * cache mirrors only the last Graphics it was applied to. After resetFontCache, the next
     * applyFont sets both font and colour.
     */
    static Font currentFont = null;
    static int currentColor = -1;
    static void resetFontCache()
    {
        currentFont = null;
        currentColor = -1;
    }

    public boolean isBlank()
    {
        return false;
    }

    public boolean isBreakPoint()
    {
        return false;
    }

    public boolean isText()
    {
        return false;
    }

    public boolean isWordGroup()
    {
        return false;
    }

    public boolean isLine()
    {
        return false;
    }

    public boolean isImage()
    {
        return false;
    }
    public boolean isInline()
    {
        return false;
    }

    // returns true if it is possible to break the stream after this element.
    public boolean canBreak()
    {
        return true;
    }

    public boolean isSpacer()
    {
        return false;
    }

    public int getAlignment()
    {
        return 0;
    }

    public void alignVertically(int baselineHeigth, int descentHeigth, int fullHeigth) 
    {
        // The logs flag any element, other than a blank, that exceeds the line in some metric.
        // Only an element shorter than the line moves, by the gap between baselines: a line
        // baseline of 30 and an element baseline of 12 move y down 18.
        Log.logIf(8, (descent > descentHeigth) && !isBlank() , " descentHeigth > currentDescentLineHeight");
        Log.logIf(8, (baseline > baselineHeigth )&& !isBlank(), "baseLineHeigth > currentBaselineHeight");
        Log.logIf(8, (height > fullHeigth) && !isBlank() , "baseLineHeigth > currentBaselineHeight");
        if (height < fullHeigth)
        {
            y+=baselineHeigth-baseline;
        }
    }

    /** 
     * Set the color and the font using a cache, so that they are only
     * applied to the graphics when they change.
     * @param g The graphics 
     */
    public void applyFont(Graphics g)
    {
        // The null test also forces the color after a reset, even when the new value equals the
        // cached -1.
        if (currentColor != getTextProperties().getColor() || currentFont == null)
        {
            currentColor = getTextProperties().getColor();
            g.setColor(currentColor);
        }
        // Fonts are compared by identity, so an equal but distinct Font object is set again.
        if (currentFont != getTextProperties().getFont())
        {
            currentFont = getTextProperties().getFont();
            g.setFont(currentFont);
        }        
    }

    public void paint(Graphics g, int xDisplacement, int yDisplacement)
    {
    }

    /**
     * A negative value, such as the -1 default, is logged but still returned.
     */
    public int getBookPosition()
    {
        Log.logIf(8, bookPosition < 0, "wrong bookPosition:"+bookPosition);
        return bookPosition;
    }

    /**
     * Here this returns the same stored value as getBookPosition. WordElement overrides only
     * getBookPosition, so for a word the two differ: the start of its first run versus the end of
     * its last merged run.
     */
    public int getBookPositionOfEnd()
    {
        Log.logIf(8, bookPosition < 0, "wrong bookPosition:"+bookPosition);
        return bookPosition;
    }


    /**
     * Converts an encoded size to pixels. value carries a signed number plus StyleDescriptor flag
     * bits that choose the unit; maxSize bounds percentages and caps the result, and baseValue is
     * the em size. With FLAG_BIT_28 set, 3 at baseValue 16 gives 48. With FLAG_BIT_29 set, 50 at
     * maxSize 300 gives 150, and 120 is clamped to 90, giving 270. A result above maxSize becomes
     * 70% of it, so 48 with maxSize 40 becomes 28.
     */
    static int computeRealSize(int value, int maxSize, int baseValue)
    {
        // When SIGN_BIT is set the flag bits are filled with ones so the number reads as negative;
        // otherwise they are cleared, leaving only the number.
        int provisionalSize;

        // extends the value to the int format
        if ((value & StyleDescriptor.SIGN_BIT) != 0)
            provisionalSize = value | StyleDescriptor.FLAG_BITS_29_28 | StyleDescriptor.FLAG_BIT_30;
        else
            provisionalSize = value & ~(StyleDescriptor.FLAG_BITS_29_28 | StyleDescriptor.FLAG_BIT_30);

        // relient depends of flags
        if ((value & StyleDescriptor.FLAG_BITS_29_28) == 0)
        {
            // absolute size
            provisionalSize = provisionalSize;
        }
        else if ((value & StyleDescriptor.FLAG_BIT_28) == StyleDescriptor.FLAG_BIT_28)
        {
            // this is a em (relative to the font)
            provisionalSize = provisionalSize * baseValue;
        }
        else if ((value & StyleDescriptor.FLAG_BIT_29) == StyleDescriptor.FLAG_BIT_29)
        {
            // this is a percentage (relative to the bounds)
            if (provisionalSize < -90)
            {
                // clamp very negative percentages.
                provisionalSize = -90;
                Log.log(4, "strange2 (getRealSize)");
                provisionalSize = provisionalSize * maxSize / 100;
            }
            else if (provisionalSize > 90)
            {
                Log.log(4, "strange3 (getRealSize)");
                provisionalSize = 90;
                provisionalSize = provisionalSize * maxSize / 100;
            }
            else
                // this is a percentage
                provisionalSize = provisionalSize * maxSize / 100;
        }
        else
        {
            // must not be
            provisionalSize = provisionalSize;
            // Reached when the FLAG_BITS_29_28 test matched but neither single-bit test did; the
            // number is then returned unscaled.
            Log.log(8, "must not be");
        }
        // a size larger than the bounds is reduced to 70% of the bounds
        if (provisionalSize > maxSize)
            provisionalSize = 70 * maxSize / 100;

        return provisionalSize;
    }



    public int getX() 
    {
        return x;
    }
    public void setX(int x) 
    {
        this.x = x;
    }
    public int getY()
    {
        return y;
    }
    public void setY(int y) 
    {
        this.y = y;
    }
    public int getWidth()
    {
        return width;
    }
    public void setWidth(int width)
    {
        this.width = width;
    }
    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height) 
    {
        this.height = height;
    }
    public TextProperties getTextProperties()
    {
        return textProperties;
    }
    public void setTextProperties(TextProperties textProperties) 
    {
        this.textProperties = textProperties;
    }
    public int getDescent2() 
    {
        return descent;
    }
    public void setDescent(int descent) 
    {
        this.descent = descent;
    }
    public int getBaseline() 
    {
        return baseline;
    }

    protected void setBaseline(int baseline) 
    {
        this.baseline = baseline;
    }
    protected void setBookPosition(int bookPosition) 
    {
        this.bookPosition = bookPosition;
    }

    


    /**
     * x and y are relative to the container; the paint methods add the displacement they are
     * given.
     */
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private TextProperties textProperties;
    /**
     * baseline is the distance from the element's top to the text baseline, and descent is the
     * part below it; the text constructors set them from the properties' ascent and descent.
     */
    private int descent = 0;
    private int baseline = 0;
    /**
     * Stays -1 until setBookPosition runs; both position accessors log any negative value.
     */
    private int bookPosition = -1;
}
