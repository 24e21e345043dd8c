package com.ralvavex.common.library.reader;

public interface TOCItem {

    /** Get the title of the item */
    public String getTitle();

    /** Get the page this TOCItem refers to */
    public int getPage();

    /** Get the length of the item */
    public int getLength();

    /** Get the level of the item */
    public int getLevel();

    /**
     * Returns the path of this item.
     */
    public String getPath();

    /**
     * Create a readable description of this item
     */
    @Override
    public String toString();

    /**
     * Check if the item is root
     * 
     * @return True if this item is root, False otherwise
     */
    public boolean isRoot();

    /** Determines whether this TOCItem is an article/leaf or a section */
    public boolean isLeaf();

    /**
     * Get if the item is visible
     * 
     * @return true visible false not visible
     */
    public boolean isVisible();

    /** Split the title in pieces */
    public String[] splitTitles(String commonStr);

    /**
     * Returns one byte array per title piece.
     */
    public byte[][] encodeTitles(String commonStr);
}
