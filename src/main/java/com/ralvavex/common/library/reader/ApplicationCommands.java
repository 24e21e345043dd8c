package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Graphics;

/**
 * Command interface. The book will use the interface callback routines for
 * either indicating changes with the book, or requesting changes into the view.
 */

public interface ApplicationCommands
{
    public void repaint();
    
    public void showTitle(String message);
    
    public void importAnnotations(byte[] data);
    
    /**
     * Shows the full image record of the selected image.
     */
    public void showImage(byte[] imageRecord);
    
    public void openBook(String fileName);
    
    public void dial(String phoneNumber);
    
    public void openIndex(IndexDescriptor indexDescriptor);
    
    public void openExternalLink(String link);
    
    /**
     * Called with the graphics to draw on, the direction of the table scroll button (2 left,
     * 0 right) and whether the button is selected.
     */
    public void drawScrollButton(Graphics graphics, int direction, boolean selected);
    
    /**
     * Tells if the point (x,y) is on the table scroll button of the given direction (2 left,
     * 0 right).
     */
    public boolean isScrollButtonAt(int x, int y, int direction);
    
    public boolean handleKey(int keyCode, int modifiers, int stateMask);
    
    /**
     * Unlike openBook, this takes a BookItem and a link inside it.
     */
    public void openDictionary(BookItem book, String link);
    
}
