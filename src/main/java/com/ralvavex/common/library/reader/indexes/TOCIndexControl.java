package com.ralvavex.common.library.reader.indexes;

import com.ralvavex.common.library.reader.TOC;
import com.ralvavex.common.library.reader.TOCItem;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.log.Log;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

/**
 * Implementation of the TOC interface using the new indexes 
 * 
 */
public class TOCIndexControl implements TOC {
	
	/**The index object*/
    Index index;
    /**A controller of the entries in an index*/
    IndexEntryControl entryControl;
    /**The book identifier*/
    String bookId = "";
    /**The index with the search attributes for the TOCItems*/
    Index searchIndex = null;
    /**A controller of the entries in the search index*/
    IndexEntryControl searchEntryControl = null;
    /**The part identifier*/
	int partIndex;
	/**The offset of an images*/
	int imageOffset;
    /**The separator that starts the keys of group entries*/
	private final String separator = "|";
	
	/**
	 * Initialize the TOC with its index
	 * @param index The index object
	 * @param eBookIdentifier The book identifier
	 * @throws IllegalArgumentException Thrown if any of the parameters is null
	 */
	public void setIndex(Index index, String eBookIdentifier) throws IllegalArgumentException{
		// The index is stored before the identifier is checked, so it is assigned even when the
		// call then throws for a bad identifier.
		if (index == null)
			throw new IllegalArgumentException("The index should not be NULL");
		
		this.index = index;
		// An empty identifier is rejected as well, because TOCItemImpl.isValid treats an empty
		// book identifier as invalid, so every item built from it would be dropped.
		if (eBookIdentifier == null || eBookIdentifier.equals(""))
			throw  new IllegalArgumentException("The eBookIdentifier should not be NULL");
		bookId = eBookIdentifier;
		entryControl = new IndexEntryControl(this.index);
	}
	
	/**
	 * Configure the search
	 * @param searchIndex The index with the search attributes for the TOCItems
	 * @param imgOffset The offset of an images
	 * @param partId The part identifier
	 */
	public void setExtendedIndex(Index searchIndex, int imgOffset, int partId){
		// The entry controller for the search index is discarded here and rebuilt lazily by
		// findAttribute, so attribute lookups always read the index passed most recently.
		this.searchIndex = searchIndex;
		partIndex = partId;
		imageOffset = imgOffset;
		searchEntryControl = null;
		// A negative image offset is clamped to 0; loadAttributes adds this offset to every image
		// record number.
		if (imageOffset < 0)
			imageOffset = 0;
	}
	
	
	/**		
	 * @param eBook The book to retreive data from
	 * @param itemAddress Position in the text
	 * @return The TOC item at the specified position. If no TOCItem exists at this position, then null is returned. 
	 */
	public TOCItem findItem(EBook eBook, int itemAddress) throws IOException {
		TOCItem item = null;
		try{
			// A null book yields null rather than an exception; EOF and index errors are logged
			// and rethrown as IOException.
			if (eBook != null){
				IndexState state = eBook.getIndexState(itemAddress, index);
				if (state != null)
					item = createItem(state);
			}
		}catch (EOFException eofe){
			Log.log(8,
			"EOFException when trying to get the TOCItem from a position");
			throw new IOException("EOFException when trying to get the TOCItem from a position");
		} catch (IndexException e) {
			Log.log(8,
			"IndexException when trying to get the TOCItem from a position");
			throw new IOException("IndexException when trying to get the TOCItem from a position");
		}
		return item;
	}

	/** 
	 * Get the next item (in order of text)
	 * @param currentItem The current TOC item 
	 * @return The next TOCItem in order of text
	 */
	@Override
	public TOCItem getNext(TOCItem currentItem) throws IOException {
		TOCItem item = null;
		item = getParent(currentItem);
		// When tag 278 leads nowhere, the loop takes the next sibling of the current item. Failing
		// that, it follows tag 277 and tries again from there. It returns null once tag 277 also
		// finds nothing.
		if (item == null){
			item = currentItem;
			TOCItem tmpNextTOCItem = null;
			while ((tmpNextTOCItem = getNextSibling(item)) == null) {
				item = getChild(currentItem);
				if (item == null)
					break; 
				currentItem = item;
			}
			if (tmpNextTOCItem != null)
				item = tmpNextTOCItem;
		}
		return item;
	}

	/**
	 * Get the previous item (in order of text)
	 * @param item The current TOC item
	 * @return The previous TOCItem in order of text
	 */
	@Override
	public TOCItem getPrevious(TOCItem item) throws IOException {
		TOCItem child = null;
		TOCItem firstChild = null;
		// This prefers the previous entry that shares the same tag-277 value, descending through
		// tag 279 from it. Only when there is none does it fall back to following tag 277.
		child= getFirstChild(item);
		if (child == null)
			child = getChild(item);
		else {
			firstChild = child;
			child = getDeepestLast(firstChild);
			if (child == null)
				child = firstChild;
		}
		return child;
	}

	/** 
	 * Get the first item of the TOC (in order of text)
	 * @return The TOCItem found at the beginning of the text
	 */
	@Override
	public TOCItem getFirstItem() throws IOException{
		TOCItem item = null;
			IndexState state = new IndexState();
		    // The search starts at the separator key, which prefixes the keys of group entries. If
		    // createItem rejects the entry found, this returns null.
		    index.search(separator, state, true,true);
		    item = createItem(state);
		return item;
	}
	
	/**
	 * Get the TOCItem of a freshly reset index state
	 * @return The TOCItem found
	 */
    @Override
    public TOCItem getLastItem() throws IOException{
    	TOCItem item = null;
    	try{
    		// A freshly reset state is turned into an item as is, so the result depends on where
    		// IndexState.reset leaves the state.
    		IndexState state = new IndexState();
    		state.reset();
    		item = createItem(state);
    	}catch (EOFException eofe){
			Log.log(8,
			"EOFException when trying to get the First Toc TOCItem entry");
			throw new IOException("EOFException when trying to get the First Toc TOCItem entry");
		} catch (IndexException e) {
			Log.log(8,
			"IndexException when trying to get the First Toc TOCItem entry");
			throw new IOException("IndexException when trying to get the First Toc TOCItem entry");
		}
		return item;
	}

	/**
	 * Get the parent of the given item.
	 * @param item The child item whose parent is asked for
	 * @return The parent item
	 */
	@Override
	public TOCItem getChild( TOCItem item) throws IOException{
		TOCItem child = null;
		try{
			// Only the tag value is passed on; getRelatedItem narrows it to a byte.
			child = this.getRelatedItem(item, 277);
		} catch (EOFException eofe){
			Log.log(8,
				"EOFException when trying to get parent TOCItem from the child TOCItem");
			throw new IOException("EOFException when trying to get parent TOCItem from the child TOCItem");
		} catch (IndexException e) {
			Log.log(8,
				"IndexException when trying to get parent TOCItem from the child TOCItem");
			throw new IOException("IndexException when trying to get parent TOCItem from the child TOCItem");
		}
		return child;
	}
	
	/**
	 * Get the first child of the given item
	 * @param item The parent item whose first child is asked for
	 * @return The first child
	 */
    @Override
    public TOCItem getParent(TOCItem item) throws IOException{
    	TOCItem parent = null;
    	try{
    		parent = this.getRelatedItem(item, 278);
		} catch (EOFException eofe){
			Log.log(8,
				"EOFException when trying to get the first child TOCItem from a parent TOCItem");
			throw new IOException("EOFException when trying to get the first child TOCItem from a parent TOCItem");
		} catch (IndexException e) {
			Log.log(8,
				"IndexException when trying to get the first child TOCItem from a parent TOCItem");
			throw new IOException("IndexException when trying to get the first child TOCItem from a parent TOCItem");
		}
		return parent;
	}
	
	/**
	 * Get the last child of the given item
	 * @param item The parent item whose last child is asked for
	 * @return The last child
	 */
    @Override
    public TOCItem getPreviousSibling(TOCItem item) throws IOException{
    	TOCItem parent = null;
    	try{
    		parent = this.getRelatedItem(item, 279);
		} catch (EOFException eofe){
			Log.log(8,
				"EOFException when trying to get the last child TOCItem from a parent TOCItem");
			throw new IOException("EOFException when trying to get the last child TOCItem from a parent TOCItem");
		} catch (IndexException e) {
			Log.log(8,
				"IndexException when trying to get the last child TOCItem from a parent TOCItem");
			throw new IOException("IndexException when trying to get the last child TOCItem from a parent TOCItem");
		}
		return parent;
	}
	
    /**
     * Get the previous sibling of a given TOCItem
     * @param node The TOCItem whose previous sibling is asked for
     * @return The previous sibling
     */
	@Override
	public TOCItem getFirstChild(TOCItem node) throws IOException{
		TOCItem child = null;
		IndexState state;
		String key;
		int parentOffset;
		try{
			// Invalid items and items whose state has no key give null. This covers items from
			// another book as well as unset ones.
			if ((null != node) && ((TOCItemImpl)node).isValid()){
				// The state is copied so that stepping backwards does not move the state stored in
				// the caller's item.
				state = ((TOCItemImpl)node).getIndexState().copy();
				key = index.getKey(state);
				if (null != key){
					// Entries count as siblings only when their tag-277 values are equal. The
					// neighbouring entry in index order is accepted only if it matches.
					parentOffset = this.entryControl.lookupValue(state, 277);
					if(index.previous(state)) {
						int offset = this.entryControl.lookupValue(state, 277);
						if (offset == parentOffset) {
							child = createItem(state);
						}
					}
				}

			}
		} catch (EOFException eofe){
			Log.log(8,
				"EOFException when trying to get the previous sibling");
			throw new IOException("EOFException when trying to get the previous sibling");
		} catch (IndexException e) {
			Log.log(8,
				"IndexException when trying to get the previous sibling");
			throw new IOException("IndexException when trying to get the previous sibling");
		}
		return child;
	}
	
	/**
	 * Get the next sibling of a given child TOCItem
	 * @param node The child TOCItem whose next sibling we ask for
 	 * @return The next sibling TOCItem 
	 */
	@Override
	public TOCItem getNextSibling(TOCItem node)throws IOException{
		TOCItem child = null;
		IndexState state;
		String key;
		int parentOffset;
		try{
			if ((null != node)  && ((TOCItemImpl)node).isValid()){
				// The state is copied so that stepping forwards leaves the caller's item where it
				// was.
				state = ((TOCItemImpl)node).getIndexState().copy();
				key = index.getKey(state);
				if (null != key){
					parentOffset = this.entryControl.lookupValue(state, 277);
					if(index.next(state)) {
						int offset = this.entryControl.lookupValue(state, 277);
						if (offset == parentOffset) {
							child = createItem(state);
						}
					}
				}

			}
		} catch (EOFException eofe){
			Log.log(8,
				"EOFException when trying to get the next sibling");
			throw new IOException("EOFException when trying to get the next sibling");
		} catch (IndexException e) {
			Log.log(8,
				"IndexException when trying to get the next sibling");
			throw new IOException("IndexException when trying to get the next sibling");
		}
		return child;
	}
	
	/**
	 * Get the deepest first descendant node of the given node
	 * @param node The node whose deepest first descendant is asked for 
	 * @return The deepest first descendant
	 */
	public TOCItem getDeepestFirst(TOCItem node) throws IOException{
		TOCItem parent = null;
		// Tag 278 is followed repeatedly, and the last item reached before it fails is returned.
		// If the first step already fails, the result is null.
		if ((null != node)  && ((TOCItemImpl)node).isValid()){
			parent = getParent(node);
			if (null != parent){
				TOCItem tmpNode;
				do{
					tmpNode = parent;
					parent = getParent(parent);
				}while (null != parent);
				parent = tmpNode;
			}
		}
		return parent;
	}
	
	/**
	 * Get the deepest last descendant node of the given node
	 * @param node The node whose deepest last descendant is asked for 
	 * @return The deepest last descendant
	 */
	public TOCItem getDeepestLast(TOCItem node) throws IOException{
		TOCItem previousSibling = null;
		// Tag 279 is followed repeatedly, and the last item reached is returned. If there is no
		// first step, the result is null.
		if ((null != node)  && ((TOCItemImpl)node).isValid()){
			previousSibling = getPreviousSibling(node);
			if (null != previousSibling){
				TOCItem tmpNode;
				do{
					tmpNode = previousSibling;
					previousSibling = getPreviousSibling(previousSibling);
				}while (null != previousSibling);
				previousSibling = tmpNode;
			}
		}
		return previousSibling;
	}

	/**
	 * Get the next deepest node within text 
	 * @param nodeP The node to ask for
	 * @return The next deepest node within text
	 */
	public TOCItem getPreviousDeep(TOCItem nodeP) throws IOException{
		TOCItem parent = null;
		if((null != nodeP) && ((TOCItemImpl)nodeP).isValid()){
			// The first choice is the deepest item via tag 278. Otherwise the code climbs through
			// tag 277 until some ancestor has a next sibling, then descends from that sibling. It
			// returns null once the climb runs out.
			parent = this.getDeepestFirst(nodeP);
			if (null == parent){
				TOCItem nextSibling;
				TOCItem tmpMotherTOCItem = nodeP;
				TOCItem tmpNextTOCItem;
				// climb up until an ancestor has a next sibling
				while((nextSibling= getNextSibling(tmpMotherTOCItem))== null){
					tmpMotherTOCItem = getChild(nodeP);
					if (null == tmpMotherTOCItem){
						return null;
					}
					nodeP = tmpMotherTOCItem;
				}
				if (null != nextSibling)
					parent = nextSibling;
				tmpNextTOCItem = getDeepestFirst(parent);
				if (null != tmpNextTOCItem)
					parent = tmpNextTOCItem;
			}
		}
		return parent;
	}
	
	/**
	 * Get the previous deepest node within text
	 * @param node The node to ask for
	 * @return The previous deepest node within text
	 */
	public TOCItem getNextDeep(TOCItem node) throws IOException{
		TOCItem child = null;
		if((null != node) && ((TOCItemImpl)node).isValid()){
			// This is the mirror of getPreviousDeep. It uses getDeepestLast and getFirstChild
			// while climbing through tag 277, and returns null when the climb ends without a
			// match.
			child = this.getDeepestLast(node);
			if(null == child){
				TOCItem parent = node;
				TOCItem deeperChild;
				// climb up until an ancestor has a previous sibling
				while ((deeperChild = getFirstChild(parent))== null){
					parent = getChild(node);
					if (null == parent){
						return null;
					}
					node = parent;
				}
				if ( null != deeperChild)
					child = deeperChild;
				deeperChild = getDeepestLast(child);
				if (null != deeperChild)
					child = deeperChild;
			}
		}
		return child;
	}
	
	/**
	 * Create the TOCItem object
	 * @param indexState The state to get the object from 
	 * @return The TOCItem object
	 */
	TOCItem createItem(IndexState indexState) throws EOFException ,IndexException{
		TOCItemImpl itemImpl = null;
		TOCItemImpl item = new TOCItemImpl();
		String id;
		// Null is returned when the state is null, has no key, or gives an item that fails
		// isValid.
		if (indexState != null){
			id = index.getKey(indexState);
			if (id != null) {
			   	item.setID(id);
			   	// The title comes from tag 259 and the level from tag 260. Position comes from tag
			   	// 257, length from tag 258 and the group path from tag 261.
			   	item.setTitle(entryControl.readString(indexState, 259));
		    	item.setLevel(entryControl.lookupValue(indexState, 260));
		    	item.setPosition(entryControl.lookupValue(indexState, 257));
		        item.setLength(entryControl.lookupValue(indexState, 258));
		    	item.setGroup(entryControl.readString(indexState, 261));
		    	// A copy is stored so that later navigation on the caller's state cannot move this
		    	// item.
		    	item.setIndexState(indexState.copy());
		    	item.setBookId(bookId);
		    	// Attributes are loaded before the validity check, so the lookups also run for
		    	// entries that are then rejected.
		    	this.loadAttributes(item);
		    	if(item.isValid()){
			    	itemImpl = item;
			    }
			}
		}
		return itemImpl;
	}
	 
	/**
	 * Ask if a given TOCItem has no first child
	 * @param node The TOCItem to ask for
	 * @return True if no first child is found
	 */
	@Override
	public boolean isExpanded(TOCItem node) throws IOException{
		boolean b = false;
	     // True exactly when following tag 278 from this item finds nothing.
	     if (getParent(node) == null)
	    	 b = true;
	    return b;
	}
	
	/**
	 * Search for an attribute
	 * @param key The key to search for
	 * @param type The type of the search (Author, description,...)
	 * @return THe offset of the attribute if found and -1 otherwise
	 */
	private int findAttribute(String key, int type) { 
		Vector v = new Vector(); 
		// The result is -1 when there is no search index, no matching entry, or a read error.
		if (searchIndex == null)
			return -1;
		if (searchEntryControl == null) 
	          searchEntryControl = new IndexEntryControl(searchIndex);
		try {
			searchIndex.lookup(key, v, false,false, Locale.getDefault());
			
			int[] controlvalues;
			int i;
			IndexState state = null;
			for (i = 0; i < v.size(); i++) {
				state = ((IndexStateSearchResult) (v.elementAt(i))).state;
				controlvalues = searchEntryControl.readValues(state, 779); 
				// A search hit matches only if its tag-779 values are exactly three, the first
				// equals the requested type and the second equals the part identifier. The third
				// value is the tag offset returned.
				if ((controlvalues != null) && (controlvalues.length == 3) &&
				    (controlvalues[0] == type) && (controlvalues[1] == partIndex)){
					return controlvalues[2];
				}
			}
		}  catch (IndexException e) {
		 } catch (EOFException eofe) { 
		}
		return -1; 
	}
	/**
	 * Load all the attributes to the TOCItemImpl object
	 * @param itemImpl The item to load to
	 */
	private void loadAttributes(TOCItemImpl itemImpl){
		int [] img = null;
		byte[][] images;
		int attOffset = -1;
		if (searchIndex == null)
			return;
		try{
		    if ((attOffset = findAttribute("author", 0)) != -1) {
		           itemImpl.setAuthors(entryControl.readStrings(itemImpl.getIndexState(), attOffset));
		    }
		    if ((attOffset = findAttribute("description", 0)) != -1) {
		    	itemImpl.setDescriptions(entryControl.readStrings(itemImpl.getIndexState(), attOffset));
		    }
		    if ((attOffset = findAttribute("caption", 0)) != -1) {
		    	itemImpl.setCaptions(entryControl.readStrings(itemImpl.getIndexState(), attOffset));
		    }
		    if ((attOffset = findAttribute("credit", 0)) != -1) {
		    	itemImpl.setCredits(entryControl.readStrings(itemImpl.getIndexState(), attOffset));
		    }
		    if ((attOffset = findAttribute("updatedTime", 0)) != -1) {
		    	itemImpl.setUpdatedTimes(entryControl.readStrings(itemImpl.getIndexState(), attOffset));
		    }

            if ((attOffset = findAttribute("mastheadImage", 5)) != -1) {
		       // Each value plus imageOffset is a record number in the search index. For example,
		       // values {2, 5} with offset 10 read records 12 and 15.
		       img = entryControl.readValues(itemImpl.getIndexState(), attOffset);
		       if (img != null){
		    	   Vector v = new Vector();
		    	   images = null;
		        	int i;
		    	   for (i = 0; i < img.length; i++)
		    		   v.addElement(searchIndex.readRecord(img[i] + imageOffset));
		    	   // When there are no values, images stays null, and setImages receives null
		    	   // rather than an empty array.
		    	   if (v.size() > 0) {
		    		   images = new byte[v.size()][0];
		    		   for (i = 0; i < v.size(); i++)
		    			   images[i] = (byte[])v.elementAt(i);
		    	   }
		    	   itemImpl.setImages(images);
		       }
		    }
		} catch (EOFException eofe) { eofe.printStackTrace();}
	
	}
	/**
	 * Return a TOCItem relative to the given one
	 * @param node The node relative to which we are looking for a node
	 * @param operator The tag to follow from the given node
	 * @return the TOCItem found
	 */
	private TOCItem getRelatedItem(TOCItem node, int operator) throws EOFException, IndexException{
		TOCItem item = null;
		if (node != null){
			if (((TOCItemImpl)node).getIndexState() != null){
				IndexState state = ((TOCItemImpl)node).getIndexState().copy();
				// The cast keeps only the low eight bits of the tag, so 277 reaches seekTag as 21.
				// The state is a copy, so seeking does not move the item's own state.
				boolean found = entryControl.seekTag(state, (byte)operator);
				if (found)
					item = createItem(state);
			}
		}
		
		return item;
	}
}
