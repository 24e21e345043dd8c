/*
 * Holds a run of characters that share one set of text properties, measures it with the font and
 * draws it with drawChars. Besides plain runs it builds runs of blanks and splits an oversized
 * run. The splitting constructor shortens the original run in place, re-measures it and keeps the
 * remainder for itself. canBreak returns the flag given at construction.
 */
package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Font;
import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TextProperties;

class TextElement extends LayoutElement
{

    /**
     * Width comes from the font; height, baseline and descent come from the properties.
     */
    public TextElement(StrDescriptor text, TextProperties properties, int bookPosition, boolean canBreak)
    {
        this.text = new StrDescriptor(text);
        setTextProperties(properties);        
        int width = measureWidth(this.text, properties.getFont());
        setWidth(width);
        setHeight(properties.getHeight());
        setBaseline(properties.getAscent());
        setDescent(properties.getDescent());
        setBookPosition(bookPosition);
        this.breakable = canBreak;
    }
     
    public TextElement(StrDescriptor text, TextProperties properties, int bookPosition)
    {
        this(text, properties, bookPosition, true);
    }
    /**
     * Builds number spaces whose width is the font's space width times number, so 3 spaces of
     * width 4 give 12. A position of -1 means no book position, and getBookPosition logs it if
     * asked.
     */
    public TextElement(int number, TextProperties textProperties)
    {
        char[] blankText = new char[number];
        for(int i = 0; i < number; i++)
        {
            blankText[i] = ' ';
        }
        text = new StrDescriptor(blankText);
        setTextProperties(textProperties);    

        setWidth(textProperties.getFont().getSpaceWidth()*number);
        setHeight(textProperties.getHeight());
        setBaseline(textProperties.getAscent());
        setDescent(textProperties.getDescent());
        setBookPosition(-1);
        this.breakable = true;
    }
    
    @Override
    public boolean isText()
    {
        return true;
    }

    @Override
    public boolean isInline()
    {
        return true;
    }
    
    @Override
    public void paint(Graphics g, int xDisplacement, int yDisplacement)
    {
        applyFont(g);
        g.drawChars(text.buffer, text.start, text.length, xDisplacement+getX(), yDisplacement+getY(), getWidth());
    }
    
    /**
     * cutDescriptor shortens initialElement's descriptor in place, which is why initialElement's
     * width is recomputed. This element takes the remainder, with the original's height, baseline
     * and descent and its end book position.
     */
    public TextElement(TextElement initialElement, int previousWordWidth)
    {
		text= cutDescriptor(initialElement.text, previousWordWidth, initialElement.getTextProperties().getFont());
		int realWidth=measureWidth(initialElement.text, initialElement.getTextProperties().getFont());
		initialElement.setWidth(realWidth); // the initial element is measured again after the cut
	    
		setTextProperties(initialElement.getTextProperties());
		int width=measureWidth(this.text, getTextProperties().getFont());
		setWidth(width);

    	setHeight(initialElement.getHeight());
		setBaseline(initialElement.getBaseline());
		setDescent(initialElement.getDescent2());
		setBookPosition(initialElement.getBookPositionOfEnd());
        this.breakable = true;
    }
    
    public static int measureWidth(StrDescriptor sd, Font font)
    {
        return font.charsWidth(sd.buffer, sd.start, sd.length());
    }

    @Override
    public String toString()
    {
        return text.toString();
    }

    /**
     * Drops characters from the end of text until it fits previousWordWidth, but always keeps at
     * least one, even if it is too wide. With six characters 5 pixels wide and a width of 17,
     * three remain and the returned descriptor holds the other three. If everything fits, the
     * returned remainder is empty.
     */
    public StrDescriptor cutDescriptor(StrDescriptor text, int previousWordWidth, Font font)
    {
        // shortens the given text until it fits and returns the rest
        int originalLength = text.length;
        while(text.length > 0 && font.charsWidth(text.buffer, text.start, text.length) > previousWordWidth)
        {
            text.length--;
        }
        if(text.length < 1)
        {
            text.length = 1;
        }
        return new StrDescriptor(text.buffer, text.start + text.length, originalLength - text.length);
    }

    @Override
    public boolean canBreak()
    {
        return breakable;
    }

    public final StrDescriptor text;
    private final boolean breakable;
}
