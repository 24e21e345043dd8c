/*
 * Makes an IndexItem's package-private position readable from outside this package.
 */
package com.ralvavex.common.library.reader;

public class IndexItemExtension {

	private IndexItem item;
	
	public IndexItemExtension(IndexItem item) {
		this.item = item;
	}

	public int getPos() {
		return item.getPos();
	}

}
