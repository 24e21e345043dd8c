package com.ralvavex.common.library.reader;

import com.ralvavex.common.parser.TextProperties;

/**
* A zero-sized layout element holding an active area.
*/
class ActiveAreaElement extends LayoutElement {
	
	public ActiveArea activeArea;
	
	/**
	 * Creates a new Active Area element
	 * @param pArea the active area
	 * @param pt current text properties
	 * @param position the start position of the element  in the full text
	 */
	public ActiveAreaElement(ActiveArea pArea, TextProperties pt, int position) {
		super();
		this.activeArea= pArea;
		setTextProperties(pt);
		// Zero height, ascent and descent let it sit in a line without taking space; only its text
		// position places it.
		setHeight(0);
		setBaseline(0);
		setDescent(0);
		setBookPosition(position);
	}
	
	@Override
	public boolean isBreakPoint() {
		return true;
	}
}
