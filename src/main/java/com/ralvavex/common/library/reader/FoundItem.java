/*
 * Carries one search hit: book identifier, page position, start and end offsets, optional start
 * and end positions, optional text and a leading-space flag. All values are set by the
 * constructors and only read afterwards in this class.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.log.Log;

public class FoundItem {
    
    private final String identifier;
    
    private final int startPosition;

    private final int endPosition;
    
        private final int position;

    private final int startOffset;

    private final int endOffset;

    private final String text;
    
    private boolean leadingSpace;

    FoundItem(boolean leadingSpace, String identifier,  int startPosition, int endPosition, 
	    int position, int startOffset, int endOffset, String text) {
        // Negative values or a null identifier are only logged, and the item is still built.
        Log.logIf(8,position < 0 || startOffset < 0, "Positions must be >=0");
	Log.logIf(8,identifier == null, "Book identifier must not be null !");

	this.identifier = identifier;
	this.startPosition = startPosition;
        this.endPosition = endPosition;
	this.position = position;
	this.startOffset = startOffset;
	this.endOffset = endOffset;
	this.text = text;
	this.leadingSpace = leadingSpace;
    }

    public FoundItem(boolean leadingSpace, String identifier, int position,  int startOffset) {
	// The start and end positions become 0, the text is null and the hit spans one offset, so
	// startOffset 40 gives endOffset 41.
	this(leadingSpace , identifier,  0 , 0 ,position, startOffset,
		startOffset + 1, null);
    }

    public int getStartPosition(){
        return this.startPosition;
    }
    
     public int getEndPosition(){
        return this.endPosition;
    }
    /**
     * @return text
     */
    public String getText() {
        return this.text;
    }

    /**
     * @return position
     */
    public int getPagePosition() {
        return this.position;
    }

    /**
     * @return start offset
     */
    public int getStartOffset() {
        return this.startOffset;
    }

    /**
     * @return end offset
     */
    public int getEndOffset() {
        return this.endOffset;
    }

    /**
     * @return identifier
     */
      String getIdentifier() {
        return this.identifier;
    }

    public boolean hasLeadingSpace() {
	return leadingSpace;
    }
}
