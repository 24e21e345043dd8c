/*
 * Builds a fixed-size element that is drawn with graphics primitives rather than text: a rule line
 * spanning the available width, or a list marker (filled circle, circle, square, or a number
 * followed by a dot) placed to the left of its own x. The constructor fixes the metrics and the
 * line length from the font and the width arguments. paint then draws according to type, and only
 * the rule line reports itself as inline.
 */
package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.TextProperties;

class ControlElement extends LayoutElement
{

    /**
     * nchildren is kept as the number that TYPE_NUMBER draws. lineLength is computed for every
     * type, but only the rule line paints with it. When sizeFromDynamicTag is -1 it is 90% of the
     * available width, so 300 gives 270; otherwise computeRealSize decodes the size against that
     * width and the font height.
     */
    public ControlElement(short type,
                          TextProperties textProperties,
                          int nchildren, 
                          int avaliableWidth,
                          int sizeFromDynamicTag, 
                          int color,
                          int bookPosition
                          )
    {
        this.type =type;
        this.number = nchildren;
                
        Log.logIf(8, (this.type != TYPE_LINE) && (this.type != TYPE_FILLED_CIRCLE) && (this.type != TYPE_CIRCLE) && (this.type != TYPE_SQUARE) && (this.type != TYPE_NUMBER), "type not supported for MobiImageElement");
        if (this.type==TYPE_LINE)
        {
            setWidth(avaliableWidth);
            setDescent(0);
            setBaseline(textProperties.getFont().getHeight());
            // A non-positive color falls back to a fixed default for the rule line; markers fall
            // back to 0 below.
            this.color=(color>0)?color:0x888888;
        }
        else
        {
            setWidth(sizeFromDynamicTag);
            setDescent(textProperties.getFont().getDescent());
            setBaseline(textProperties.getFont().getAscent());
            this.color=(color>0)?color:0;
        }
        setHeight(textProperties.getFont().getHeight());
        setTextProperties(textProperties);
        lineLength = (sizeFromDynamicTag!=-1)
            ?computeRealSize(sizeFromDynamicTag, avaliableWidth, getHeight())
            :(9*avaliableWidth/10);
        setBookPosition(bookPosition);
    }

    @Override
    public void paint(Graphics g, int xDisplacement, int yDisplacement)
    {
        if (this.type==TYPE_LINE)
        {
            int old = g.getColor();
            g.setColor(color);       
            // The rule is centred both ways: with width 300 and lineLength 270 it starts 15 pixels
            // right of x, halfway down the element.
            int y=getY()+(getHeight()>>1);
            int xlt=getX()+((getWidth()-lineLength)>>1);

            g.drawLine(xDisplacement+xlt-1, yDisplacement+y ,xDisplacement+xlt+lineLength, yDisplacement+y);
            // A second line, one pixel lower and one to the right, is drawn in a colour derived
            // from color by IntTriple.combineHash. The previous colour is then restored, so the
            // colour cache kept by applyFont still matches the graphics.
            g.setColor(IntTriple.combineHash(color,0));
            g.drawLine(xDisplacement+xlt, yDisplacement+y+1 ,xDisplacement+xlt+lineLength+1, yDisplacement+y+1);
            g.setColor(old);           
        }
        else
        {
            applyFont(g);
            // Markers sit left of x. With height 20 the shape is 5 pixels square, its left edge 10
            // pixels before x and its top half the baseline below y.
            int bulletY = getY()+(getBaseline()>>1);
            int size = getHeight()>>2;
            if (this.type==TYPE_FILLED_CIRCLE)
                g.fillArc(xDisplacement+getX()-(getHeight()>>1), yDisplacement+bulletY, size, size, 0, 360);
            else if (this.type==TYPE_CIRCLE)
                g.drawArc(xDisplacement+getX()-(getHeight()>>1), yDisplacement+bulletY, size, size, 0, 360);
            else if (this.type==TYPE_SQUARE)
                g.fillRect(xDisplacement+getX()-(getHeight()>>1), yDisplacement+bulletY, size, size);
            else if (this.type==TYPE_NUMBER)
            {
                if (this.number >= 0)
                {
                    // The text ends a quarter of the height before x, so it is right-aligned in
                    // the indent. currentFont is the font that applyFont selected just above.
                    // Negative numbers draw nothing.
                    String txt = number+".";
                    char buf[] = txt.toCharArray();
                    int len = currentFont.charsWidth(buf, 0, buf.length);
                    g.drawChars(buf, 0, buf.length, xDisplacement+getX()-(getHeight()>>2)-len, yDisplacement+getY(), len);
                }
            }
            else Log.log(8, "type not supported");
        }
    }
    @Override
    public boolean isInline()
    {
        return (this.type==TYPE_LINE);
    }

    // line other than hr or indiquant puce
    final static public short TYPE_LINE = 1;
    final static public short TYPE_FILLED_CIRCLE = 2;
    final static public short TYPE_CIRCLE = 3;
    final static public short TYPE_SQUARE=4;
    final static public short TYPE_NUMBER=10;


    final private short type;
    final private int lineLength;
    final private int color;
    final private int number;
}
