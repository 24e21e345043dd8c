/*
 * Opens a generated book holding a two-row, two-column HTML table through BookViewManager_Amazon
 * on a 400 by 600 layout. It then checks that the current frame holds a TableElement with exactly
 * two rows and two columns. Before that it parses another book whose header version is set to 1.
 */
package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.TestBooks;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.parser.HTMLEBookParser;
import com.ralvavex.host.AwtFontFactory;
import com.ralvavex.host.AwtImageFactory;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.NoKeySecurity;
import com.ralvavex.host.PrintingApplicationCommands;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A table in a book opened the way the start example opens it. */
class TablePageTest {

    @TempDir
    File dir;

    @Test
    void aTableOnAPageHasItsRowsAndNoEmptyRowAfterThem() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        // a book of format version 1 read first must leave this book's tables on
        EBook older = new EBook(TestBooks.prc(factory, dir, "older", "<html><body><p>Old</p></body></html>"), factory, new NoKeySecurity());
        // Set before the parser is built, so that parser reads the older book as version 1.
        older.header.version = 1;
        new HTMLEBookParser(older);
        PRCGenerator generator = new PRCGenerator(factory);
        // The table sits between two paragraphs, and the book is written to t.prc in the temporary
        // folder; that path is the book id.
        generator.appendHeader("<html><body><p>Before</p><table border=\"1\"><tr><td>a</td><td>b</td></tr>"
                + "<tr><td>c</td><td>d</td></tr></table><p>After</p></body></html>");
        String id = new File(dir, "t.prc").getPath();
        generator.writePdb(id, "Table");
        BookViewManager_Amazon view = BookViewManager_Amazon.createInstance(factory, new AwtFontFactory(),
                new AwtImageFactory(), new NoKeySecurity(), new PrintingApplicationCommands(System.out), null, null, null);
        // The page size is set before the book is opened, so the layout has a width and height to
        // fill.
        view.layout.setSize(400, 600);
        BookItem book = new BookItem(id, factory);
        // The frame is read below either way, so a false result from openBookAndRestore is
        // followed by restoring the last position.
        if (!view.openBookAndRestore(book, true)) {
            view.restoreLastPosition(false);
        }

        TableElement table = null;
        // Keeps the last TableElement in the frame; the book has only one table.
        for (int i = 0; i < view.currentFrame.elements.size(); i++) {
            if (view.currentFrame.elements.elementAt(i) instanceof TableElement) {
                table = (TableElement) view.currentFrame.elements.elementAt(i);
            }
        }
        assertTrue(table != null);
        // Two rows means no empty row was added after the last row's closing tag.
        assertEquals(2, table.getLineCount());
        assertEquals(2, table.getLayout().getColumnCount());
    }
}
