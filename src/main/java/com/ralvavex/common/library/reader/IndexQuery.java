/*
 * Browses an index that is already open, keeping its own IndexState as the current entry and
 * turning the entry it lands on into an IndexItem. getFirstItem, getNextItem, getPreviousItem and
 * searchItem move the state first and then call buildItem; a failed move or an IndexException
 * gives null.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.common.library.reader.indexes.Index;
import com.ralvavex.common.library.reader.indexes.IndexEntryControl;
import com.ralvavex.common.library.reader.indexes.IndexException;
import com.ralvavex.common.library.reader.indexes.IndexState;
import com.ralvavex.common.log.Log;

public class IndexQuery {
	private final String identifier;
	private final MobiFileHeader header;
	private final Index index;
	private final IndexEntryControl entryControl;
	private final IndexState state = new IndexState();
	
	IndexQuery(String identifier, MobiFileHeader header, Index index) {
		this.identifier = identifier;
		this.header = header;
		this.index = index;
		this.entryControl = new IndexEntryControl(this.index);
	}
	
	public String getBookTitle() {
		return header.getTitle();
	}
	
	public IndexItem getFirstItem() {
		state.reset();
		try {
			if (!index.seekCurrent(state)) {
				return null;
			}
			return buildItem();
		} catch (IndexException e) {
			Log.log(8, "");
			return null;
		}
	}
	
	/**
	 * Check if the current position has a previous item.
	 * @return true if the current position has an item before it
	 */
	public boolean hasPrevious() {
		return index.seekPrevious(state);
	}
	
	/**
	 * Check if the current position has a next item.
	 * @return true if the current position has an item after it
	 */
	public boolean hasNext() {
		return index.seekNext(state);
	}
	
	public IndexItem getNextItem() {
		try {
			if (!index.next(state)) {
				return null;
			}
			return buildItem();
		} catch (IndexException e) {
			Log.log(8, "");
			return null;
		}
	}
	
	public IndexItem getPreviousItem() {
		try {
			if (!index.previous(state)) {
				return null;
			}
			return buildItem();
		} catch (IndexException e) {
			Log.log(8, "");
			return null;
		}
	}
	
	public IndexItem searchItem(String word) {
		try {
			index.search(word, state, false, true);
			if (!index.seekCurrent(state)) {
				return null;
			}
			return buildItem();
		} catch (IndexException e) {
			Log.log(8, "");
			return null;
		}
	}

	/**
	 * The entry's key serves as both title and display text, the first range tag as position and
	 * the second as end. When the end is -1, the next entry's start becomes nextPos; for example,
	 * tags 120 and -1 followed by an entry starting at 300 give pos 120 and nextPos 300. The
	 * descriptor carries the identifier, the header title, the dictionary index and the languages,
	 * with empty strings and mode 0, so the item is never exact.
	 */
	private IndexItem buildItem() throws IndexException {
		String text = index.getKey(state);
		Log.log(2, "text index: " + text);
		int tags[] = entryControl.readRangeTags(state);
		int pos = tags[0];
		int endPos = tags[1];
		int nextPos = -1;
		if (endPos == -1) {
			IndexState nextState = state.copy();
			if (index.advance(nextState, 1)) {
				tags = entryControl.readRangeTags(nextState);
				nextPos = tags[0];
			}
		}
		IndexDescriptor descriptor = new IndexDescriptor(identifier, header.getTitle(),
				header.dictionaryIndex,
				header.inputLanguage, header.outputLanguage, 
				"", "", "", "", "", 0);
		return new IndexItem(text, text, pos, nextPos, IndexItem.MATCH_PREFIX, endPos, descriptor);
	}
}
