/*
 * Groups text runs, possibly with different properties, into one word that is laid out as a single
 * inline element. mergeElement folds each added run into the aggregate: text is concatenated,
 * widths are summed, and height, baseline and descent take the largest values, with shorter runs
 * shifted so their baselines line up. setX and setY place the runs from the group's position. The
 * splitting constructor moves the part of a word past a given width into a new word and then
 * re-merges the first word from its first run. measureRange and getPropertiesAt map character
 * offsets in the merged text back to the runs.
 */
package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TextProperties;

import java.util.Vector;

class WordElement extends LayoutElement
{
	/**
	 * Walks the runs, adding up widths until the sum reaches maxWidth; that run is split at the
	 * width still left. With widths 30 and 40 and a maxWidth of 50, the second run is cut at 20
	 * pixels. Its fitting part stays in initialWord and its remainder starts this word. Any later
	 * runs move here whole.
	 */
	public WordElement(WordElement initialWord, int maxWidth)
	{
		int sumWidth = 0;
		boolean isCutFound = false;
		int count = 0;
		if(initialWord.getElement(count) != null)
		{
			while(count < initialWord.size())
            {
				TextElement element = initialWord.getElement(count);
				sumWidth += element.getWidth();
				if( !isCutFound && sumWidth >= maxWidth)
                {
                    	//First, we split the overflowing element in two TextElements
                    	int splitWidth = element.getWidth() - (sumWidth - maxWidth);
                        TextElement splitElement = new TextElement(element, splitWidth);
                        //If the cut is not in the first element of the WordElement:
                        //Create a new element with the whole overflowing element
                        if ((element.getWidth() > splitWidth) && (count != 0))
                        {
                        	// element now has the width of its kept part, which exceeds splitWidth
                        	// only when cutDescriptor had to keep a character that does not fit.
                        	// In that case, unless this is the first run, kept part and remainder
                        	// are rejoined and the whole run moves to this word. The first run
                        	// always leaves at least that one character behind.
                        	StrDescriptor remainningString = new StrDescriptor(element.text);
                        	if (splitElement.text.length > 0)
                        	{
                        		remainningString.appendDescriptor(splitElement.text);
                        	}
                        	splitElement = new TextElement(remainningString, element.getTextProperties(), element.getBookPositionOfEnd());
                        	//Remove the overflowing element from the initial word
                        	initialWord.removeElementAt(count);
                        	//Going back one position cause we've just removed the overflowing element.
                        	count--;
                        }
                    	// When sumWidth equals maxWidth exactly, the whole run fits, the remainder
                    	// is empty and nothing is added.
                    	if(splitElement.text.length > 0)
                    		addElement(splitElement);
                        isCutFound = true;
                }
				else if (isCutFound)
				{
					addElement(element);
                	initialWord.removeElementAt(count);
                	count--; //Going back one position cause we've just removed the overflowing element.
				}
				count++; //Going to next Element
            }
		}
		// Runs were removed or shortened, so the first word's text and metrics are rebuilt;
		// mergeElement(0) resets them before the rest are folded back in.
		initialWord.mergeAll();
		Log.log(2, "Word cutted: 1st:" + initialWord.toString() + " 2nd:" + toString());
	}
	
	public WordElement(TextElement element)
	{
		addElement(element);
	}
	
	/**
	 * Stops at the first element that is not a TextElement; the runs before it stay in the word.
	 */
	public WordElement(Vector elements)
	{
		try
		{
			for(int i = 0; i < elements.size(); i++)
			{
				addElement( (TextElement) elements.elementAt(i) );
			}
		}
		catch (ClassCastException e)
		{
			Log.log(8, "Attempt of creation of WordElement with elements other than TextElement");
		}
	}
	
	public int size()
	{
		 return elements.size();
	}
	
	/**
	 * Indexes at or beyond the size are ignored.
	 */
	private void removeElementAt(int index)
	{
		if(index < elements.size())
		{
			elements.removeElementAt(index);
		}
	}
	
    /**
     * Index 0 resets the aggregate from that run, so merges must proceed in order from 0. Each
     * call stores the run's end book position, which makes getBookPositionOfEnd the end of the
     * last merged run.
     */
    private void mergeElement(int index)
    {
    	if( elements.size() > 0)
		{
			boolean merged = false;
			TextElement lastElement = (TextElement) elements.elementAt(index);
			setBookPosition(lastElement.getBookPositionOfEnd());
			if(index == 0)
			{
				setTextProperties(lastElement.getTextProperties());
				super.setX(lastElement.getX());
				super.setY(lastElement.getY());
				setHeight(lastElement.getHeight());
				setBaseline(lastElement.getBaseline());
				setDescent(lastElement.getDescent2());
				setWidth(lastElement.getWidth());
				text = new StrDescriptor(lastElement.text);
			}
			else
			{
				setWidth( getWidth() + lastElement.getWidth());
				if( getHeight() < lastElement.getHeight())
				{
					setHeight(lastElement.getHeight());
					merged = true;
				}
					
				if( getBaseline() < lastElement.getBaseline() )
				{
					setBaseline( lastElement.getBaseline() );
					merged = true;
				}
				if( getDescent2() < lastElement.getDescent2() )
				{
					setDescent( lastElement.getDescent2() );
					merged = true;
				}
				if( getHeight() < getBaseline() + getDescent2() ) 
					setHeight( getBaseline() + getDescent2() );
				
				// When this run raised a metric, the group takes its y. Runs shorter than the
				// group are then moved so their baselines match: a group at y 100 with baseline 15
				// puts a run with baseline 10 at y 105.
				if( merged )
				{
					super.setY( ( (TextElement) elements.elementAt(index) ).getY() );
				}
				text.appendDescriptor(lastElement.text);
				for(int i=0; i < elements.size(); i++)
				{
					TextElement textElement = (TextElement) elements.elementAt(i);
					if(textElement.getHeight() < getHeight())
					{
						textElement.setY( getY() + getBaseline() - textElement.getBaseline() );
					}
				}
			}
		}
    }
    
    private void mergeAll()
    {
    	for(int i=0; i < elements.size(); i++)
    	{
    		mergeElement(i);
    	}
    }
    
    /**
     * Returns null for an index outside the runs; the splitting constructor relies on this to skip
     * an empty word.
     */
    public TextElement getElement(int i)
    {
    	TextElement le = null;
    	if(i >= 0 && i < elements.size())
    	{
    		le = (TextElement) elements.elementAt(i);
    	}
    	return le;
    }
	
	/**
	 * A null element is ignored; otherwise the run is appended and merged as the last one.
	 */
	public void addElement( TextElement element )
	{
		if(element != null)
		{
			elements.addElement(element);
			mergeElement(elements.size()-1);
		}
	}
	
	@Override
	public boolean isWordGroup()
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
		for(int i=0; i < elements.size(); i++)
    	{
			((TextElement)elements.elementAt(i)).paint(g, xDisplacement, yDisplacement);
    	}
	}

	@Override
	public String toString()
	{
    	return (text == null ? "" : text.toString());
    }
	
    /**
     * Lays the runs left to right from x, each after the widths of those before it: widths 30 and
     * 40 at x 10 give 10 and 40.
     */
    @Override
    public void setX(int x)
    {
        super.setX(x);
        int padding = 0;
        for(int i = 0; i < elements.size(); i++)
        {
            if(i > 0)
            {
                padding += ((TextElement)elements.elementAt(i-1)).getWidth();
            }
            ((TextElement)elements.elementAt(i)).setX(x + padding);
        }
	}
    
    /**
     * Moves every run by the same amount, so the baseline offsets set in mergeElement are kept.
     */
    @Override
    public void setY(int y)
    {
    	int deltaY = (y - getY());
    	int childY = 0;
    	super.setY(y);
    	for(int i = 0; i < elements.size(); i++)
        {
    		childY = ((TextElement)elements.elementAt(i)).getY();
    		((TextElement)elements.elementAt(i)).setY(childY + deltaY);
        }
    }
        
	/**
	 * Unlike the base version this logs nothing; a word at least as tall as the line stays where
	 * it is.
	 */
	@Override
	public void alignVertically(int baselineHeigth, int descentHeigth, int fullHeigth)
    {
		if (getHeight() < fullHeigth)
		{
			setY(getY()+baselineHeigth-getBaseline());
		}
    }

	/**
	 * position counts characters from 1. The result is the properties of the run that holds that
	 * character, or null for 0 or beyond the text. With runs of 3 and 4 characters, position 3
	 * gives the first run and position 4 the second.
	 */
	public TextProperties getPropertiesAt(int position)
	{
		TextProperties p = null;
		if(position > 0 && position <= text.length)
		{
			int count = 0;
			int i= 0;
			do
			{
				TextElement te = (TextElement) elements.elementAt(i);
				count += te.text.length;
				i++;
			}
			while( i < elements.size() && count < position );
			
			p = ((TextElement)elements.elementAt(i-1)).getTextProperties();
		}
		return p;
	}
	
	/**
	 * Returns the properties of the last character, or null for empty text.
	 */
	public TextProperties getProperties()
	{
		TextProperties p = null;
		if(text.length > 0)
		{
			p = getPropertiesAt(text.length);
		}
		return p;
	}
	
	public int getLastY()
	{
		int y = 0;
		if (elements.size() > 0)
			y = ((TextElement)elements.lastElement()).getY();
		return y;
	}

	//returns the bookPosition at the beginning of element
	@Override
	public int getBookPosition() 
	{
		// An empty word gives 0 rather than -1.
		int bookPosition = 0;
		if(elements.size() > 0)
		{
			bookPosition = ((TextElement) elements.firstElement()).getBookPosition();
		}
		return bookPosition;
	}
	
    /**
     * Sums the width of the characters from wordStartPosition to wordEndPosition, measuring each
     * run's share with that run's font. An invalid start becomes 0, and the end is clamped to the
     * text length. With runs "abc" and "defg" and the range 2 to 5, the first run is advanced by 2
     * and the second is cut at offset 2 within it.
     */
    public int measureRange(int wordStartPosition, int wordEndPosition)
    {
        int width = 0;
        int elementEndPosition = 0;
        int elementStartPosition = 0;
        if(wordStartPosition < 0 || wordStartPosition > wordEndPosition || wordStartPosition > text.length)
            wordStartPosition = 0;
        if(wordEndPosition > text.length)
            wordEndPosition = text.length;
        int count = 0;
        // Continues while the runs read so far end at or before wordEndPosition; runs after that
        // hold none of the range.
        while(count < elements.size() && elementEndPosition < wordEndPosition + 1)
        {
            TextElement le = (TextElement) elements.elementAt(count);
            
            elementEndPosition += le.toString().length();
            StrDescriptor sd;
            if(elementEndPosition > wordStartPosition && wordStartPosition >= elementStartPosition)
            {
                if(elementEndPosition > wordEndPosition)
                {
                    sd = new StrDescriptor(le.text);
                    sd.setRange(wordStartPosition-elementStartPosition, wordEndPosition-elementStartPosition);
                }
                else
                {
                    sd = new StrDescriptor(le.text);
                    sd.advanceAndShorten(wordStartPosition-elementStartPosition);
                }
            }
            else if(elementEndPosition > wordEndPosition)
            {
                sd = new StrDescriptor(le.text);
                sd.setRange(0, wordEndPosition-elementStartPosition);
            }
            else if(elementEndPosition <= wordEndPosition && elementEndPosition > wordStartPosition)
                sd = le.text;
            else
                sd = new StrDescriptor(0);
            width += TextElement.measureWidth(sd, le.getTextProperties().getFont());
            elementStartPosition += le.toString().length();
            count++;
        }
        return width;
    }

	/**
	 * The runs in reading order; every member that reads them casts them to TextElement.
	 */
	private Vector elements = new Vector();
    /**
     * Concatenated text of all runs, built by mergeElement; it stays null until the first run is
     * added.
     */
    StrDescriptor text;
}
