package com.ralvavex.common.library.reader;

import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TextProperties;

/**
 * Counts as a line for layout through isLine, yet adds no characters to text output because
 * toString returns empty.
 */
public class HyphenElement extends TextElement {

	public HyphenElement(StrDescriptor text, TextProperties properties, int offset) {
		super(text, properties, offset);
	}

	@Override
	public boolean isLine() {
		return true;
	}
	/**
	 * Get the text contained in the element.
	 * The text can be empty ("") but cannot be <code>null</code>.
	 * @return the text contained in the element.
	 */
	@Override
	public String toString() {
		return "";
	}
}
