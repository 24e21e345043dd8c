package com.ralvavex.common.library.reader;

/**
 * Data structure that hold information about a guide item.
 */
public class GuideItem {
	/**
	 * Type codes are kept as bytes. Only these two are declared here, and the constructor stores
	 * any byte it is given without checking it.
	 */
	static final byte TYPE_NONE = 0;
	
	static final byte TYPE_LINKED = 2;
	
	public static final String GUIDE_START = "start";
	public static final String GUIDE_TOC = "toc";
	
	private final String title;
	private final String name;
	private final byte type;

	
	/**
	 * Main position of the {@link GuideItem}
	 */
	private int position;
	
	/** 
	 * Descriptor of a linked marker to open, or null.
	 */
	private final IndexDescriptor descriptor;
	
	/**
	 * The descriptor may be null, which isIndexLink reports. The position is not taken here and
	 * stays 0 until setPosition is called.
	 */
	GuideItem(String title, String name, byte type, IndexDescriptor descriptor) {
		this.name = name;
		this.title = title;
		this.type = type;
		this.descriptor = descriptor;
	}
	
	byte getType() {
		return type;
	}

	int getPosition() {
		return position;
	}
	
	/**
	 * Position is the only mutable field of a guide item.
	 */
	void setPosition(int position) {
		this.position = position;
	}
	
	IndexDescriptor getIndexDescriptor() {
		return descriptor;
	}
	/**
     * Returns the name of this guide item. 
     * 
     * @return the name of this guide item.
     */
	public String getName() {
		return name;
	}

	/**
     * Returns the title of this guide item. 
     * 
     * @return the title of this guide item.
     */
	public String getTitle() {
		return title;
	}
	/**
	 * Returns true if a descriptor for this marker exist.
	 * @return true if a descriptor for this marker exist.
	 */
	public boolean isIndexLink() {
		return descriptor != null;
	}
}
