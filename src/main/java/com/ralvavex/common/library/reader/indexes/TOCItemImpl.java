package com.ralvavex.common.library.reader.indexes;

import com.ralvavex.common.library.reader.TOCItem;

/**
 * This class implements the TOCItem interface
 * 
 */
public class TOCItemImpl implements TOCItem{
	
	
	/**The author key*/
	private final String authorKey = "author";
    /**The description key*/
	private final String descriptionKey = "description";
    /**The Image key*/
	private final String imageKey = "image";
    /**The caption key*/
	private final String captionKey = "caption";
    /**The credit key*/
	private final String creditKey = "credit";
    /**The updatedTime key*/
	private final String updatedTimeKey = "updatedTime";
    /**The book identifier*/
	private String bookId;
	/**The identifier*/
	private String ID;
	/**The title*/
	private String title;
	/**The page*/
	private int position;
	/**The length*/
	private int length;
	/**The level*/
	private int level;
	/**The group*/
	private String group;
    /**The Authors*/
	private String[] authors = null;
    /**The descriptions*/
	private String[] descriptions= null;
    /**The captions*/
	private String[] captions = null;
    /**The credits*/
	private String[] credits = null;
    /**The updatedTimes*/
	private String[] updatedTimes = null;
	/**The images*/
	private byte[][] images = null;
	/**TOCItem IndexState*/
	private IndexState indexState;
	/**The separator that starts the identifiers of group entries*/
	private final String separator = "|";
	
	/**
	 * Constructor
	 */
	TOCItemImpl(){
		reset();
	}
	
	/**
	 * Get the title
	 * @return the title
	 */
	@Override
	public String getTitle() {
		return title;
	}
	/**
	 * Get the identifier
	 * @return the identifier
	 */
    String getID() {
		return ID;
	}
	/**
	 * Get the page
	 * @return the page
	 */
	@Override
	public int getPage() {
		return position;
	}
	/**
	 * Get the Length
	 * @return the length
	 */
	@Override
	public int getLength() {
		return length;
	}
	/**
	 * Get the level
	 * @return the level
	 */
	@Override
	public int getLevel() {
		return level;
	}

	/**
	 * Get the book identifier
	 * @return the book identifier
	 */
	public String getBookId(){
		return bookId;
	}
	
	/**
	 * Get the path
	 * @return the path
	 */
	@Override
	public String getPath() {
		return group;
	}
	/**
	 * Get the String representation of the TOCItem
	 * @return the String representation (the title)
	 */
	@Override
	public String toString() {
		return title;
	}
	
	/** 
	 * Return true if this item is not a group entry
	 * @return true if it is not a group entry
	 */
	@Override
	public boolean isRoot() {
		// This returns true for every entry that is not a group entry, i.e. whose identifier does
		// not start with the separator.
		boolean itsNotTheRoot = true;
		if (isGroupEntry())
			itsNotTheRoot = false;
	    return itsNotTheRoot;
	}
	
	/** 
	 * Return true if this item is a group entry with a level above 0.
	 * @return true if this item is a group entry with a level above 0
	 */
	@Override
	public boolean isLeaf() {
		boolean b = false;
		// Group entries with a level above 0 count here; group entries of level 0 are reported by
		// isVisible instead.
		if (isGroupEntry() && (getLevel() > 0))
			b = true;
	    return b;
	}
	
	
	/**
	 * Return true if this item is a group entry of level 0.
	 * @return True if this item is a group entry of level 0
	 */
	@Override
	public boolean isVisible() {
		boolean b = false;
		if (isGroupEntry() && (getLevel() == 0))
			b = true;
	    return b;
	}
	
	/**
	 * Set the identifier
	 * @param id The identifier
	 */
    void setID(String id) {
		ID = id;
	}
	/**
	 * Set the title
	 * @param title The title
	 */
	void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Set the page
	 * @param aPosition The page
	 */
	void setPosition(int aPosition) {
		position = aPosition;
	}
	/**
	 * Set the length
	 * @param len The length
	 */
	void setLength(int len) {
		length = len;
	}
	/**
	 * Set the level
	 * @param desiredLevel The level
	 */
	void setLevel(int desiredLevel) {
		level = desiredLevel;
	}
	/**
	 * Set the group
	 * @param desiredGroup The group
	 */
	void setGroup(String desiredGroup) {
		group = desiredGroup;
	}
	
	/**
	 * Get the IndexState
	 * @return The indexState
	 */
	IndexState getIndexState(){
		return indexState;
	}
	
	/**
	 * Set the index state of the item
	 * @param indexState The index state of the item
	 */
	void setIndexState(IndexState indexState){
		this.indexState = indexState;
	}
	
	void setBookId(String eBookId){
		bookId = eBookId;
	}
	
	
	/**
	 * Reset the TOCItem object
	 */
	void reset(){
		bookId = "";
		ID = "";
		title = "";
		position = 0;
		length = 0;
		// A level of -1 marks an item that has never been filled in, and isValid rejects it.
		level = -1;
		group = "";
		indexState = null;
	}
	/**
	 * Verify the validity of the object
	 * @return True if it's valid
	 */
	boolean isValid(){
		boolean b = true;
		// An item is valid only with a non-empty book identifier, a level other than -1 and a
		// non-null index state.
		if ((bookId == null) || bookId.equals(""))
			b = false;
		else{
			if (level != -1){
				// A plain entry needs a position and a length above 0. A group entry needs a
				// position above 0 only when its level is not 0, so a level-0 group may sit at
				// position 0.
				if(!isGroupEntry()){
				    if ((position <= 0) )
				    	b = false;
				    if (length <= 0)
				    	b = false;
				}else if ((level != 0) && (position <= 0))
					b = false;
				if ((indexState == null))
					b = false;
			}else
				b = false;
		}
		return b;
	}
	
	/**
	 * True if is a group entry, i.e. the identifier starts with the separator.
	 * @return true if is a group entry
	 */
	boolean isGroupEntry(){
		boolean b = false;
		// ID is never null after reset, but setID(null) would make this throw.
		if (ID.startsWith(separator)) 
			b = true;
		return b;
	}
	
	/**
	 * Set the authors
	 * @param authors All the authors
	 */
	void setAuthors(String[] authors){
		this.authors = authors;
	}
	/**
	 * Set the descriptions
	 * @param descriptions All the descriptions
	 */			
	void setDescriptions(String[] descriptions){
		this.descriptions = descriptions;
	}
	/**
	 * Set the captions
	 * @param captions All the captions
	 */		
	void setCaptions(String[] captions){
		this.captions = captions;
	}
	/**
	 * Set the credits
	 * @param credits All the credits
	 */		
	void setCredits(String[] credits){
		this.credits = credits;
	}

	/**
	 * Set the images
	 * @param images All the images
	 */	
	void setImages(byte[][] images){
		this.images = images;
	}
	
	/**
	 * Set the updated times
	 * @param updatedTimes The updated times
	 */	
	void setUpdatedTimes(String[] updatedTimes){
		this.updatedTimes = updatedTimes;
	}
	
	
	
	/*TOCItem interface implementation*/
	@Override
	public byte[][] encodeTitles(String key) {
		byte [][] images = new byte[0][0];
		// Images are returned only for the "image" key. Any other key, or no images, gives an
		// empty array and never null. The stored array itself is returned, not a copy.
		if ((key != null) && key.equals(imageKey) && (this.images != null))
			images = this.images;
		return images;
	}
	
	@Override
	public String[] splitTitles(String key){
		// This never returns null: an unknown key, a null key or a missing attribute gives an
		// empty array. A match returns the stored array itself.
		String[] attributes = new String[0];
		 if (key == null)
			 return attributes;
		 else{
			 if(key.equals(authorKey) && (null != this.authors))
				  attributes = this.authors;
			 else if(key.equals(descriptionKey) && (null != this.descriptions))
				  attributes = this.descriptions;
			 else if(key.equals(captionKey) && (null != this.captions))
				  attributes = this.captions;
			 else if(key.equals(creditKey) && (null != this.credits))
				  attributes = this.credits;
			 else if(key.equals(updatedTimeKey) && (null != this.updatedTimes))
				  attributes = this.updatedTimes;
		 }
		return attributes;
		}
}
