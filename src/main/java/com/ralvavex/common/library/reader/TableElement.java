package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Dimension;
import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.TagAndAttributeStack;
import com.ralvavex.common.parser.TextProperties;

import java.awt.Point;
import java.util.Vector;

/**
* A layout element displaying a table.
*/
public class TableElement extends LayoutElement {

	private int localDrawOffsetX = 0;
	private int localDrawOffsetY = 0;
	private int lastLineDisplayedIndex = 0;
	private int firstLineDisplayedIndex = 0;
	private int lineStart;
	private int screenMinX, screenMinY;
	private int screenMaxX, screenMaxY;
	private TableLayout layout;
	private boolean movedToNextScreen=false;
	private int previousPageBegin=-1;

	/**
	 * Creates a new TableElement
	 * @param layout layout of the table
	 * @param pPreviousPageBegin start position of the previous page ( determines wich line will be just before the first line displayed in this table)
	 * @param pScreenMinX screen X min
	 * @param pScreenMinY screen Y min
	 * @param pScreenMaxX screen X max
	 * @param pScreenMaxY screen Y max
	 * @param pi initial text property
	 * @param pLineStart start position of the text it displays (start and end is the whole text the table displays)
	 * @param pFirstLineX the available width
	 * @param pFirstLineY the available height
	 */
	public TableElement(TableLayout layout,
		int pPreviousPageBegin, int pScreenMinX, int pScreenMinY, 
		int pScreenMaxX, int pScreenMaxY,TextProperties pi, int pLineStart,int pFirstLineX,int pFirstLineY) {
		super();
		
		setTextProperties(pi);
		lineStart = pLineStart;
		this.layout = layout;
		screenMinX = pScreenMinX;
		screenMinY = pScreenMinY;
		screenMaxX = pScreenMaxX;
		screenMaxY = pScreenMaxY;
		localDrawOffsetX = 0;
		localDrawOffsetY = 0;
		previousPageBegin=pPreviousPageBegin;
		
        // Get the index of the line of the first line displayed on this screen.
		firstLineDisplayedIndex=this.layout.getLineIndexAt(previousPageBegin);

		Log.logDevFeature("TABLE_FEATURE","[TableElement] Creating new TableElt("+hashCode()+") with \"previous page begin\" position:"+previousPageBegin+" availableWidth:"+pFirstLineX+" availableHeight:"+pFirstLineY);
        
        // Set the available width in the table layout
        this.layout.setAvailableWidth(pFirstLineX);
        // Must run after setAvailableWidth, since line heights and positions depend on the layout
        // width.
        computeVisibleArea(pFirstLineY);
		
		//in case of there's enough room for all the table, the element dimension are the one of the layout
		// else the max height available and the max width available is used.
	    if (layout.getTotalHeight() <= pFirstLineY && layout.getTotalWidth() <= pFirstLineX) {
	        setWidth(layout.getTotalWidth());
	        setHeight(layout.getTotalHeight());
	    } else {
	    	if (layout.getTotalWidth() > pFirstLineX) {
	        	setWidth(pFirstLineX);
	        } else {
	            setWidth(layout.getTotalWidth());
	        }
	    	// A negative available height means no limit, so the full table height is used.
	    	if (pFirstLineY < 0 || layout.getTotalHeight() <= pFirstLineY) {
	            setHeight(layout.getTotalHeight());
	        } else {
	        	setHeight(pFirstLineY);
	        }
	    }
	    
	    // Checked again after sizing because the size logic above may have replaced the height set
	    // by computeVisibleArea.
	    int height=this.layout.getNonFittingFirstLineHeight(screenMaxY-screenMinY, pFirstLineY);
	    // A positive height with a non-negative available height means the first line will not fit
	    // on this screen.
	    if(height>0 && pFirstLineY>-1){
	    	//the first line of the table does not fit in the available space of this screen so the entire table will be moved to the next screen
	    	this.setHeight(height);
	    	//indicate the absence of displayed line
	    	firstLineDisplayedIndex=-1;
	    	movedToNextScreen=true;
	    	Log.logDevFeature("TABLE_FEATURE","[TableElement] available screen size:"+pFirstLineY+" max screen size:"+(screenMaxY-screenMinY)+" first line height:"+height);
	    	Log.logDevFeature("TABLE_FEATURE","[TableElement] So the first line of this table better fit on the next screen: the entire table will be moved on next screen");
	    }
	               
        Log.logDevFeature("TABLE_FEATURE","[TableElement] new TableElt("+hashCode()+") created. Width:"+getWidth()+". Height:"+getHeight());
			}
			
    /**
     * Checks if the table was moved to the next screen because its first line does not fit.
     */
    public boolean isMovedToNextScreen(){
    	return movedToNextScreen;
    }
    
    /**
     * Clears the "moved to next screen" flag.
     */
    public void clearMovedToNextScreen(){
    	movedToNextScreen=false;
    }
    
	/**
	 * TableElement contructor
	 * It shares the layout of the copied TableElement
	 * 
	 * @param previousLayout copied table element
	 * @param pHeight the available height
	 * @param pBegin the "previous page begin" position
	 * @param pdim the maximum dimension of the element
	 */
	public TableElement(TableElement previousLayout, int pHeight, int pBegin,final Dimension pdim) {
	    super();

	    setTextProperties(previousLayout.getTextProperties());
		lineStart = previousLayout.lineStart;
		// The layout object is shared with the copied element, so changes to it affect both.
		layout = previousLayout.layout;
		screenMinX = previousLayout.screenMinX;
		screenMinY = previousLayout.screenMinY;
		screenMaxX = previousLayout.screenMaxX;
		screenMaxY = previousLayout.screenMaxY;
		// drawing offsets relative to the layout (they indicate what portion of the table will be displayed)
		localDrawOffsetX = previousLayout.localDrawOffsetX;
		localDrawOffsetY = previousLayout.localDrawOffsetY;
		lastLineDisplayedIndex = previousLayout.lastLineDisplayedIndex;
		firstLineDisplayedIndex = previousLayout.firstLineDisplayedIndex;
		previousPageBegin=pBegin;
		// A copy starts with the flag cleared even if the source was moved to the next screen.
		movedToNextScreen=false;
		
		Log.logDevFeature("TABLE_FEATURE", "[TableElement] Copying TableElt("+previousLayout.hashCode()+") into TableElt("+hashCode()+")" +
			" with \"previous page begin\" position:"+pBegin+" availableHeight:"+pHeight+
			" inherited localDrawOffsetX:"+localDrawOffsetX+
			" inherited localDrawOffsetY:"+localDrawOffsetY+
			" inherited lastLineDisplayedIndex:"+lastLineDisplayedIndex+
			" inherited firstLineDisplayedIndex:"+firstLineDisplayedIndex);
		                  
        // Compute the visible area of the table lines from the drawOffsets and from the current size of the visible area.
        computeVisibleArea(pHeight);
		
	    //in case of there's enough room for all the table, the element dimension are the one of the layout
	    // else the max height available and the max width available is used.
	    if (layout.getTotalHeight() <= pdim.height && layout.getTotalWidth() <= pdim.width) {
	        setWidth(layout.getTotalWidth());
	        setHeight(layout.getTotalHeight());
	    } else {
	        if (layout.getTotalWidth() > pdim.width) {
	            setWidth(pdim.width);
	        } else {
	            setWidth(layout.getTotalWidth());
	        }
	        // Unlike the first constructor, a negative pdim.height is not treated as unlimited.
	        if (layout.getTotalHeight() > pdim.height) {
	            setHeight(pdim.height);
	        } else {
	            setHeight(layout.getTotalHeight());
	        }
	    }

        Log.logDevFeature("TABLE_FEATURE","[TableElement] TableElt("+previousLayout.hashCode()+") copyed into TableElt("+hashCode()+"). Width:"+getWidth()+". Height:"+getHeight());
	}

	@Override
	public boolean isSpacer() {
		return true;
	}

	@Override
	public void paint(Graphics g, int pOffsetX, int pOffsetY) {
	    Log.logDevFeature("TABLE_FEATURE","[draw] drawing tableElt("+hashCode()+") getX()+offsetX:"+(getX()+pOffsetX)+" getY()+offsetY:"+(getY()+pOffsetY)+" localDrawOffsetX:"+localDrawOffsetX+" localDrawOffsetY:"+localDrawOffsetY +
	    		" pScreenMinX:"+screenMinX+" pScreenMinY:"+screenMinY + " pScreenMaxX:"+screenMaxX+" pScreenMaxY:"+screenMaxY );
	    int current = layout.drawLines(g, getX()+pOffsetX, getY()+pOffsetY,
									localDrawOffsetX, localDrawOffsetY,
									screenMinX, screenMinY, screenMaxX, screenMaxY,
									lineStart);
		// A mismatch means the drawn lines differ from what computeVisibleArea predicted; the
		// drawn value is kept.
		if (lastLineDisplayedIndex != current) {
			Log.log(8,"ERROR " + this +" the last line displayed is "+current+" and the expected last line displayed is "+lastLineDisplayedIndex);
		}
		lastLineDisplayedIndex = current;
	}

	/**
	 * adds the visible lines of the table to the given vector
	 */
	public void collectLines(Vector pLines) {
		 layout.addLines(pLines,getX(), getY(),
							 localDrawOffsetX, localDrawOffsetY,
							 screenMinX, screenMinY, screenMaxX, screenMaxY);		 
	}
	
	/**
	 * collects the visible text of the table into the given triple
	 */
	public void collectText(final IntTriple pText) {
		 layout.addText(pText,getX(), getY(),
							 localDrawOffsetX, localDrawOffsetY,
							 screenMinX, screenMinY, screenMaxX, screenMaxY);		 
	}

	/**
	 * locates the line of the table at the given point
	 */
	public void locateLine(int pX, int pY) {
		layout.locateLineAt(pX, pY, getX(), getY(), localDrawOffsetX, localDrawOffsetY, screenMinX, screenMinY, screenMaxX, screenMaxY);
	}
	
	/**
	 * resets the current position of the displayed text in the table<BR>
	 * to get the first LINE on the screen
	 */
	public void reset() {
		layout.reset();
	}
	
	/**
	 * returns an array of visible lines on this page of the TableElement
	 * @return an array of visible lines on this page of the TableElement
	 */
	public Vector getVisibleLines() {
		return layout.computeVisibleLines(getX(), getY(), localDrawOffsetX, localDrawOffsetY, screenMinX, screenMinY, screenMaxX, screenMaxY);
	}

	/**
	 * returns an array of visible TagTokenizer_Text tokens on this page of the TableElement
	 * @return an array of visible TagTokenizer_Text tokens on this page of the TableElement
	 */
	public Vector getVisibleTexts() {
		return layout.computeVisibleTexts(getX(), getY(), localDrawOffsetX, localDrawOffsetY, screenMinX, screenMinY, screenMaxX, screenMaxY);
	}

	/**
	 * returns an array of visible TagRef and TextRun on this page of the TableElement
	 * 
	 * @return an array of visible TagRef and TextRun on this page of the TableElement
	 */
	public Vector getVisibleItems() {
		return layout.computeVisibleItems(getX(), getY(), localDrawOffsetX, localDrawOffsetY, screenMinX, screenMinY, screenMaxX, screenMaxY);
	}

	/**
	 * Returns the total width of the table.
	 * 
	 * @return the total width of the table.
	 */
	public int getTableWidth() {
		return layout.getTotalWidth();
	}

	/**
	 * returns the total height of the table in the format of the tablelayout
	 * 
	 * @return the total height of the table
	 */
	public int getLayoutHeight() {
		return layout.getTotalHeight();
	}

    /**
     * Checks if there is a next line in this table element.
     * 
     * @return True if there is a next line. False if not.
     */
	public boolean hasMoreRows() {
        return layout.hasLineAfter(lastLineDisplayedIndex);		
	}

    /**
     * Checks if there is a previous line in this table element.
     * 
     * @return True if there is a previous line. False if not.
     */
	public boolean hasRowsAbove() {
        return layout.hasLineBefore(firstLineDisplayedIndex);
	}

	/**
	 * Checks if this table element does not fit in the screen.
	 * 
	 * @return True if this table element overflows the screen. False if not.
	 */
	public boolean isOverflowing() {
		return layout.overflowsScreen();
	}

    /**
     * Checks if this table of element is left of the screen. 
     * 
     * @return True if it is left of the screen. False if not.
     */
	public boolean isLeftOfScreen() {
        // Same expression as canScrollRight, compared with the opposite screen edge.
        return ((getX()+layout.getTotalWidth() + localDrawOffsetX) < screenMinX);
    }

    /**
     * Checks if this table of element is right of the screen. 
     * 
     * @return True if it is right of the screen. False if not.
     */
    public boolean canScrollRight() {
        return ((getX()+layout.getTotalWidth() + localDrawOffsetX) > screenMaxX);
    }

    
	/**
	 * Compute the Visible Area of the Table Element from the local Drawing Offsets
	 */
	public void computeVisibleArea(int pHeightAvailable) {
        Log.logDevFeature("TABLE_FEATURE","[TableElement] Computing the Visible Area of the TableElt("+hashCode()+"). Max height available:"+pHeightAvailable+". \"Previous page begin\" position:"+previousPageBegin);

        // Screen height is screenMaxY - screenMinY, for example 800 - 0 = 800 when min is 0.
        int height=this.layout.getNonFittingFirstLineHeight(screenMaxY-screenMinY, pHeightAvailable);
	    if(height>0 && pHeightAvailable>-1){
	    	//the first line of the table does not fit in the available space of this screen so the entire table will
	    	//be "moved" to the next screen
	    	this.setHeight(height);
	    	//the element ends at the start of the first line
	    	this.setBookPosition(layout.getLineStartPosition(0));
	    	movedToNextScreen=true;
	    	Log.logDevFeature("TABLE_FEATURE","[TableElement] computeVisibleArea: available screen size:"+pHeightAvailable+" max screen size:"+(screenMaxY-screenMinY)+" first line height:"+height);
	    	Log.logDevFeature("TABLE_FEATURE","[TableElement] So the first line of this table better fit on the next screen: the entire table will be moved on next screen");
	    } else {
	    
	        // Get the index of the line just before the first line displayed in the visible area.
	        firstLineDisplayedIndex=layout.getLineIndexAt(previousPageBegin);
	        // -2 from getLineIndexAt is handled as past the last line: the offset scrolls so only
	        // the last line shows.
	        if( firstLineDisplayedIndex == -2) {
	            // If the last line of the table is larger than the visible area and drawOffsetY is equal to 0, 
	            // we display only the last line.
	            setLocalDrawOffsetY(-layout.getLineOffsetY(layout
	                    .getLayoutLineCount() - 2));
	            // For a 5-line layout this gives index 4, with the offset taken from line 3.
	            firstLineDisplayedIndex = layout.getLayoutLineCount() - 1;
	        } else if (firstLineDisplayedIndex == -1) {
	            // If the first line of the table is larger than the visible area and drawOffsetY is equal to 0, 
	            // we display only the first line.
	            setLocalDrawOffsetY(-layout.getLineOffsetY(-1));
	            firstLineDisplayedIndex = 0;
	        } else {
	            // firstLineDisplayedIndex - 1 is greater or equal to 0.
	            setLocalDrawOffsetY(-layout.getLineOffsetY(firstLineDisplayedIndex - 1));
	        }
	        

	        // Ask to the TableLayout to find the last line displayed.
	        lastLineDisplayedIndex = layout.findLastDisplayedLine(firstLineDisplayedIndex - 1,
	                                                        pHeightAvailable,  
	                                                        screenMaxY - screenMinY );
	    	
	        // Set the size (height and width) of the table element
	        int lheight=this.layout.getTotalHeight();
	        // Get the last position of the last line displayed on the visible area 
	        int lposition=this.layout.getLineLastPosition(lastLineDisplayedIndex);
	        // The height is the full table height here, not the height available on the screen.
	        setHeight(lheight);
	        // The text position is the last position of the last displayed line, where the next
	        // page continues.
	        setBookPosition(lposition);

	        Log.logDevFeature("TABLE_FEATURE","[TableElement] Visible Area of the TableElet("+hashCode()+") Computed...");
	        Log.logDevFeature("TABLE_FEATURE","[TableElement] First line displayed:" + firstLineDisplayedIndex+ ". Last line displayed:"+lastLineDisplayedIndex+". Last position:"+lposition+". TableElement height:"+lheight);
	    }
	}

	/**
	 * Update the DrawOffsetY of the Element
	 * @param pOffset
	 */
	public void setLocalDrawOffsetY(int pOffset) {
        Log.logDevFeature("TABLE_FEATURE","[TableElement] Update of the DrawOffsetY of the TableElt("+hashCode()+") to the following value:"+pOffset);
        localDrawOffsetY = pOffset;
	}

    /**
     * Update the DrawOffsetX of the Element
     * @param pOffset
     */
    public void setLocalDrawOffsetX(int pOffset) {
        Log.logDevFeature("TABLE_FEATURE","[TableElement] Update of the DrawOffsetX of the TableElt("+hashCode()+") to the following value:"+pOffset);
        localDrawOffsetX = pOffset;
    }
	
	/**
	 * Resets both local drawing offsets to 0
	 */
	public void resetLocalDrawOffset(){
		localDrawOffsetX = 0;
	    localDrawOffsetY = 0;
	}
	
	
	@Override
	public int getBookPosition(){
		// Only logs on a negative index; the layout is still queried with it.
		Log.logIf(8,	(firstLineDisplayedIndex<0), "wrong first line displayed index:"+firstLineDisplayedIndex);
		return layout.getLineStartPosition(firstLineDisplayedIndex);
	}
	
    /**
    * Returns the Y of the given line relative to the element's container, or -1.
    *
    * @see com.ralvavex.common.library.reader.TableElement#getLineY(int)
    */
	public int getAbsoluteLineY(int pLineIndex) {
        int y = -1;
        int lineY = layout.getLineTop(pLineIndex);
        if (lineY >= 0) {
            // The draw offset is added, so a scroll offset of -120 moves a line at 160 up to
            // getY() + 40.
            y = lineY + getY() + localDrawOffsetY;
        }

        return y;	    
	}
	
    
    /**
     * Returns the Y of the given line inside the table, or -1.
     */
    public int getLineY(int pLineIndex) {
        int y = -1;
        int lineY = layout.getLineTop(pLineIndex);
        // A negative top from the layout is reported as -1.
        if (lineY >= 0) {
            y = lineY;
        }

        return y;
    }

    public int getLineCount() {
        return layout.getLayoutLineCount();
    }
	
	public int getLineEnd(int pLineIndex) {
	    return layout.getLineEndPosition(pLineIndex);
	}
	
	public int getLineStart(int pLineIndex) {
	    return layout.getLineStartPosition(pLineIndex);
	}

	public int findLineIndex(int position) {
	    return layout.getLineIndexAt(position);
	}
	
    public int getLineOffset(int pLineIndex) {
        return layout.getLineOffsetY(pLineIndex);
    }

    public int getTopPosition() {
        return layout.getLineStartPosition(0);
    }

    public int getBottomPosition() {
        // With an empty layout this asks for line -1.
        return layout.getLineEndPosition(layout.getLayoutLineCount() - 1);
    }

    public int getTotalLines() {
        return layout.getLayoutLineCount();
    }

    /**
     * Returns the tags of the table up to the last displayed position.
     */
    public TagAndAttributeStack getDisplayedTags() {
        int lastPosition = layout.getLineLastPosition(lastLineDisplayedIndex);
        // Works on a new stack built from the layout's stack, so removals do not touch the
        // layout's tags.
        TagAndAttributeStack displayStack = new TagAndAttributeStack(layout.getTagStack());
        Log.logDevFeature("TABLE_FEATURE", "[TableElement] Displayed table lastPosition:"+lastPosition);
        Log.logDevFeature("TABLE_FEATURE", "[TableElement] Number of tag in the overhall table:"+displayStack.size());
        // Assumes tag positions are in ascending order: everything from the first tag past the
        // last shown position is dropped.
        for(int i=0; i<displayStack.size(); i++) {
            if(displayStack.getPosition(i)>lastPosition) {
				displayStack.removeFrom(i);
				break;
            }
        }
        Log.logDevFeature("TABLE_FEATURE", "[TableElement] Number of tag in the currentlty displayed table:"+displayStack.size());
        
        return displayStack;
    }    

    
    /**
     * returns the TableLayout of this element
     * @return the TableLayout of this element
     */
    public TableLayout getLayout() {
        return layout;
    }
    
    /**
     * returns the current local drawing offset for the table
     * @return the current local drawing offset for the table
     */
    public Point getLocalDrawOffset() {
        // A new Point each call, so callers cannot change the offsets through it.
        return new Point(localDrawOffsetX, localDrawOffsetY);
    }

}
