/*
 * Host stand-in for the reader application's part of
 * com.ralvavex.common.library.reader.ApplicationCommands: prints each request of the engine to
 * standard output and does nothing else (the start example has no screen, no browser and no phone).
 */
package com.ralvavex.host;

import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.library.reader.ApplicationCommands;
import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.IndexDescriptor;

import java.io.PrintStream;

public class PrintingApplicationCommands implements ApplicationCommands {

    private final PrintStream out;

    public PrintingApplicationCommands(PrintStream out) {
        this.out = out;
    }

    @Override
    public void repaint() {
        out.println("[engine] repaint");
    }

    @Override
    public void showTitle(String message) {
        out.println("[engine] show title: " + message);
    }

    @Override
    public void importAnnotations(byte[] data) {
        out.println("[engine] import annotations: " + (data == null ? 0 : data.length) + " bytes");
    }

    @Override
    public void showImage(byte[] imageRecord) {
        out.println("[engine] show image: " + (imageRecord == null ? 0 : imageRecord.length) + " bytes");
    }

    @Override
    public void openBook(String fileName) {
        out.println("[engine] open book: " + fileName);
    }

    @Override
    public void dial(String phoneNumber) {
        out.println("[engine] dial: " + phoneNumber);
    }

    @Override
    public void openIndex(IndexDescriptor indexDescriptor) {
        out.println("[engine] open index: " + (indexDescriptor == null ? null : indexDescriptor.getText()));
    }

    @Override
    public void openExternalLink(String link) {
        out.println("[engine] open external link: " + link);
    }

    /** Only printed: the example draws no table scroll button. */
    @Override
    public void drawScrollButton(Graphics graphics, int direction, boolean selected) {
        out.println("[engine] draw table scroll button: " + (direction == 2 ? "left" : "right") + (selected ? ", selected" : ""));
    }

    /** No button is drawn, so no point is on one. */
    @Override
    public boolean isScrollButtonAt(int x, int y, int direction) {
        out.println("[engine] is scroll button at " + x + "," + y + " (" + (direction == 2 ? "left" : "right") + ")");
        return false;
    }

    /** The example handles no key. */
    @Override
    public boolean handleKey(int keyCode, int modifiers, int stateMask) {
        out.println("[engine] key " + keyCode);
        return false;
    }

    @Override
    public void openDictionary(BookItem book, String link) {
        out.println("[engine] open dictionary " + (book == null ? null : book.getTitle()) + ": " + link);
    }
}
