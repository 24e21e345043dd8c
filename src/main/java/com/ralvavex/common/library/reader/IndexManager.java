/*
 * Opens an index inside a book file named by an IndexDescriptor, walks it with one shared
 * IndexState, and builds an IndexItem for the current entry. The move, search and item methods
 * need a successful open; without one they log and return false or null. Moves and searches work
 * on a copy of the state and copy it back only on success. When a search misses the main index, it
 * can switch to a secondary index, and usingDictionary then routes moveToPosition and getNextItem
 * through that index. save and restore store the descriptor together with the state position.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.historizer.Historizable;
import com.ralvavex.common.library.historizer.RestoreStateException;
import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.common.library.reader.indexes.Index;
import com.ralvavex.common.library.reader.indexes.IndexEntryControl;
import com.ralvavex.common.library.reader.indexes.IndexException;
import com.ralvavex.common.library.reader.indexes.IndexState;
import com.ralvavex.common.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Retrieves and use indexes into a book.
 */
public class IndexManager implements Historizable {
	private final PDBFactory pdbFactory;
	private IndexDescriptor descriptor;
	/**
	 * The current position in the open index, shared by every move, search and item read.
	 */
	private final IndexState state = new IndexState();
	
	private ReadPDB pdb;
	private Index index;
	private IndexEntryControl entryControl;
	/**
	 * Filter to limit the key to the one matching the descriptor
	 */
	private int[] keyFilter = null;
	
	/**
	 * Set only when search finds the word in the secondary index. moveToFirst, a main-index search
	 * and close clear it.
	 */
	private boolean usingDictionary = false;
	/**
	 * The secondary index that search builds from the header's secondaryIndexRecord; it stays null
	 * until then.
	 */
	Index dictionaryIndex = null;
	
	
	public IndexManager(PDBFactory pdbFactory) {
		Log.logIf(8, pdbFactory == null, "IndexManager: pdbFactory is null");
		this.pdbFactory = pdbFactory;
	}

	/**
	 * Opens the index associated with the descriptor.
	 * 
	 * @param descriptor the descriptor of the index to open
	 * @return true if the index was finally opened
	 */
	public boolean open(IndexDescriptor descriptor) {
		// The reset also happens when the open index is kept below, so a repeated open restarts at
		// the first position.
		state.reset();
		if (this.descriptor != null) {
			// The same identifier, mode, category, key name and key value keep the open index and
			// its key filter. A null descriptor throws here or below.
			if (this.descriptor.bookId.equals(descriptor.bookId) && descriptor.linkType == this.descriptor.linkType
					&& descriptor.indexName.equals(this.descriptor.indexName) && descriptor.filterIndex.equals(this.descriptor.filterIndex)
					&& descriptor.keyValue.equals(this.descriptor.keyValue))  {
				return true;
			}
			// A different descriptor releases the previous book before the new one is opened.
			close();
		}
		
		this.descriptor = descriptor;
		// From here on, each failure calls close, which clears descriptor and pdb, so isOpen
		// reports false.
		pdb = pdbFactory.openReadPDB(this.descriptor.bookId);
		if (pdb == null) {
			close();
			return false;
		}
	
		try {
			// With no mode and no category, the descriptor's dictionaryIndex is used directly as
			// the index record.
			int indexPosition = this.descriptor.dictionaryIndex;
			// Locate the index through the file header when a mode or a category is given
			if (descriptor.linkType != IndexDescriptor.MODE_NONE || (descriptor.indexName != null && !descriptor.indexName.equals("")) ) {
				// Read the file header
				Object prevList = null;
				byte[] recordZeroBytes = pdb.readRecord(0);
				Object curList = null;
				// The header is built from the record after record 0 together with record 0's
				// bytes.
				MobiFileHeader header = new MobiFileHeader(pdb.readNextRecord(), recordZeroBytes, false);

				// A negative indexEntry2 skips the lookups and keeps dictionaryIndex without the
				// indexEntry10 offset.
				if (header.indexEntry2 >= 0) {
					Index book2Index = new Index(pdb, header.indexEntry2);
					IndexEntryControl book2Control = new IndexEntryControl(book2Index);
					
					if (descriptor.linkType == IndexDescriptor.MODE_EXACT) {
						if (descriptor.filterIndex == null || descriptor.filterIndex.equals("")) {
							close();
							return false;
						}
						
						// Exact mode finds the index by the key name alone, and an empty key name
						// fails the open.
						indexPosition = book2Control.lookupSecond(descriptor.filterIndex);
					} else {
						indexPosition = book2Control.lookupFirst(descriptor.indexName);
						if (descriptor.linkType == IndexDescriptor.MODE_KEYED) {
							if (descriptor.filterIndex == null || descriptor.keyValue == null || descriptor.filterIndex.equals("") || descriptor.keyValue.equals("")) {
								close();
								return false;
							}
							// Find the index
							int flagIndexOffset = book2Control.lookupSecond(descriptor.filterIndex);
							// Keyed mode also needs a key value. The flag byte from lookupPair and
							// the key index at flagIndexOffset plus indexEntry10 produce
							// keyFilter, which later moves pass to findNearIndexState.
							byte flags = (byte) book2Control.lookupPair(descriptor.filterIndex, indexPosition);
							Index keyInformation = new Index(pdb, flagIndexOffset + header.indexEntry10);
							IndexEntryControl keyControl = new IndexEntryControl(keyInformation);
							keyFilter = keyControl.lookupValues(descriptor.keyValue, flags);
							prevList = null;
							curList = null;
						}
					}
					
					// Lookups yield offsets from indexEntry10. For example, a lookup result of 3
					// with indexEntry10 of 40 opens record 43.
					indexPosition += header.indexEntry10;
					prevList = null;
					curList = null;
				}
			}
		
			index = new Index(pdb, indexPosition);
		} catch (InvalidBookException e) {
			close();
			return false;
		} catch (IndexException e) {
			close();
			return false;
		}
		
		// Reads the tags of the main index and applies keyFilter for every later move and item
		// read.
		entryControl = new IndexEntryControl(index);
		
		return true;
	}
	
	public boolean isOpen() {
		return index != null;
	}
	
	/**
	 * Clears every field that open and search set, so a later open starts afresh. The book file is
	 * closed only if one was opened.
	 */
	public void close() {
		descriptor = null;
		if (pdb != null) {
			pdb.close();
		}
		pdb = null;
		index = null;
		entryControl = null;
		keyFilter = null;
		usingDictionary = false;
		dictionaryIndex = null;
	}
	
	public String getBookTitle() {
		if (descriptor == null) {
			Log.log(8, "No Index opened !");
			return null;
		} else {
			return descriptor.title;
		}
	}
	
	/**
	 * Returns to the main index. With a key filter, findNearIndexState moves the state to an entry
	 * the filter accepts, and its result is returned.
	 */
	public boolean moveToFirst() {
		if (index == null) {
			Log.logIf(8, index == null, "No Index opened !");
			return false;
		} else {
			state.reset();
			usingDictionary = false;
			try {
				if (!index.seekCurrent(state)) {
					return false;
				}
				
				if (keyFilter == null) {
					return true;
				} else {
					return entryControl.findNearIndexState(state, keyFilter);
				}
			} catch (IndexException e) {
				Log.log(8, "getFirstItem: Internal Error. Report it to Ralvavex");
				return false;
			}
		}
	}
	
	public boolean moveToPosition(int position) {
		if (index == null) {
			Log.logIf(8, index == null, "No Index opened !");
			return false;
		} else {
			// Advancing a copy leaves the current position unchanged when either the advance or
			// the filter fails.
			IndexState tmpState = new IndexState(state.recordIndex, state.recordOffset);
			// Advances by the given number of entries, in the secondary index while
			// usingDictionary is set and otherwise in the main index.
			if (!(usingDictionary ? dictionaryIndex : index).advance(tmpState, position)) {
				return false;
			}
			
			if (keyFilter == null ||
					entryControl.findNearIndexState(tmpState, keyFilter)) {
				state.copyFrom(tmpState);
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Will skip to the position where the word
	 * provided will be (using the fuzzy-search)
	 * @param word the word to search for
	 * @return true when the item exists in the list
	 */
	public boolean search(String word) {
		if (index == null) {
			Log.logIf(8, index == null, "No Index opened !");
			return false;
		} else {
			try {
				// The search runs on a copy, so a miss leaves state where it was.
				IndexState tmpState = new IndexState(state.recordIndex, state.recordOffset);
				index.search(word, tmpState, false, true);
				usingDictionary = false;
				if (index.seekCurrent(tmpState)) {
					if (keyFilter != null && !entryControl.findNearIndexState(tmpState, keyFilter)) {
						return false;
					}
					
					state.copyFrom(tmpState);
					return true;
				}
				
				// Not found in the main index: try the alternative index of the header
				try {
					// On a miss the header is read again to find the secondary index. A record
					// number of zero or below means there is none, and the search fails.
					byte[] recordZeroBytes = pdb.readRecord(0);
					Object prevList = null;
					MobiFileHeader header = new MobiFileHeader(pdb.readNextRecord(), recordZeroBytes, false);
					if (header.secondaryIndexRecord <= 0) {
						return false;
					}
					dictionaryIndex = new Index(pdb, header.secondaryIndexRecord);
					// Restarts from the saved position, because the main search has already moved
					// tmpState.
					tmpState.set(state.recordIndex, state.recordOffset);
					dictionaryIndex.search(word, tmpState, false, true);
					if (!dictionaryIndex.seekCurrent(tmpState)) {
						return false;
					}
					// Later moves and item reads now use the secondary index until moveToFirst, a
					// main-index hit or close.
					usingDictionary = true;
					state.copyFrom(tmpState);
					return true;
				} catch (InvalidBookException err) {
					Log.log(4, "Unable to open file header of dictionary that is open to attempt to use alternative index.");
					return false;
				}
			} catch (IndexException e) {
				Log.log(8, "searchItem: Internal Error. Report it to Ralvavex");
				return false;
			}
		}
	}
	
	public IndexItem getNextItem() {
		if (index == null) {
			Log.logIf(8, index == null, "No Index opened !");
			return null;
		} else {
			try {
				// Reads the entry at the current position without moving state; stepping to
				// another entry is done by moveToPosition.
				IndexState tmpState = new IndexState(state.recordIndex, state.recordOffset);
				String origin = null;
				if (usingDictionary) {
					origin = dictionaryIndex.getKey(tmpState);
					// Get the hint of position
					int[] tags = new IndexEntryControl(dictionaryIndex).readTag37Values(tmpState);
					tmpState = index.getState(tags[0]);
				}
				
				if (keyFilter == null || entryControl.findNearIndexState(tmpState, keyFilter)) {

					String text = index.getKey(tmpState);
					String displayText;
					if (origin != null) {
						// Show the alternative key before the text
						displayText = "\u3010" + origin + "\u3011 " + text;
					} else {
						origin = text;
						displayText = text;
					}
					Log.log(2, "text index: " + origin);
					// Exact descriptors leave all three positions at -1.
					int pos = -1;
					int nextPos = -1;
					int endPos = -1;
					if (!descriptor.isExact()) {
						int tags[] = entryControl.readRangeTags(tmpState);
						pos = tags[0];
						endPos = tags[1];
						// When there is no end position, the next entry's start is used as
						// nextPos; on the last entry it stays -1.
						if (endPos == -1) {
							IndexState nextState = tmpState.copy();
							if (index.advance(nextState, 1)) {
								tags = entryControl.readRangeTags(nextState);
								nextPos = tags[0];
							}
						}
					}
					
					return new IndexItem(origin, displayText, pos, nextPos, IndexItem.MATCH_PREFIX, endPos, descriptor);
				} else {
					return null;
				}
				
			} catch (IndexException e) {
				Log.log(8, "getNextItem: Internal Error. Report it to Ralvavex");
				return null;
			}
		}
	}
	
	// Historizable interface
	@Override
	public void save(OutputStream ram) throws IOException {
		// Must be called while an index is open. The descriptor is written first and then the two
		// state fields, the order in which restore reads them.
		Log.logIf(8, descriptor == null, "No Index opened !");
		descriptor.save(ram);
		DataOutputStream out = new DataOutputStream(ram);
		out.writeInt(state.recordIndex);
		out.writeInt(state.recordOffset);
	}

	@Override
	public void restore(InputStream input) throws IOException, RestoreStateException {
		IndexDescriptor id = new IndexDescriptor(input);
		// open resets state, so the stored position is applied only after it succeeds. A book that
		// no longer opens raises STATE_NOT_AVAILABLE.
		if (!open(id)) {
			throw new RestoreStateException(RestoreStateException.STATE_NOT_AVAILABLE);
		}
		DataInputStream in = new DataInputStream(input);
		state.recordIndex = in.readInt();
		state.recordOffset = in.readInt();
	}
}
