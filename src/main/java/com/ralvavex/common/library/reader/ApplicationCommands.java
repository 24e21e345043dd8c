package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Graphics;

/**
 * Command interface. The book will use the interface callback routines for
 * either indicating changes with the book, or requesting changes into the view.
 */

public interface ApplicationCommands
{
    public void refreshDisplay();
    
    public void showMessage(String message);
    
    public void importAnnotations(byte[] data);
    
    public void openBook(String fileName);
    
    public void showIndex(IndexDescriptor indexDescriptor);
    
    public void goToLink(String link);
    
    /**
     * Called with the graphics to draw on, an x value and a flag.
     */
    public void paintOverlay(Graphics graphics, int x, boolean aFlag);
    
    public boolean handleKey(int keyCode, int modifiers, int stateMask);
    
    /**
     * Unlike openBook, this takes a BookItem and a link inside it.
     */
    public void openBookAt(BookItem book, String link);
    
}
