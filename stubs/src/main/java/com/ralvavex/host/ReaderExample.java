/*
 * Host side, no stand-in: the start example. It does the reader application's part and no more:
 * it creates the host stand-ins and the engine's classes, lists a folder of books, opens one and
 * draws its first pages into PNG files (in the folder "pages" of the working directory).
 * Usage: ReaderExample <book folder> [book file or title, "" for the first] [page count, default 3]
 */
package com.ralvavex.host;

import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.BookManager;
import com.ralvavex.common.library.reader.BookViewManager_Amazon;
import com.ralvavex.common.library.reader.InvalidBookException;
import com.ralvavex.common.log.Log;

import java.io.File;
import javax.imageio.ImageIO;

public class ReaderExample {

    private static final int WIDTH = 600;
    private static final int HEIGHT = 800;

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 3 || (args.length == 3 && !args[2].matches("[1-9][0-9]{0,5}"))) {
            System.err.println("usage: ReaderExample <book folder> [book file or title, \"\" for the first] [page count]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        String wanted = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
        int pageCount = args.length > 2 ? Integer.parseInt(args[2]) : 3;
        if (!folder.isDirectory()) {
            System.out.println("There is no folder " + folder + ".");
            System.exit(1);
        }
        Log.setLogger(new StderrLogger());
        Log.setLevelMask(Log.WARNING | Log.ERROR);

        // the host's platform
        FolderPDBFactory pdbFactory = new FolderPDBFactory(folder);
        AwtFontFactory fontFactory = new AwtFontFactory();
        AwtImageFactory imageFactory = new AwtImageFactory();
        NoKeySecurity security = new NoKeySecurity();
        PrintingApplicationCommands commands = new PrintingApplicationCommands(System.out);

        // the library
        BookItem[] books = new BookManager(pdbFactory).getBookItems();
        if (books.length == 0) {
            System.out.println("There are no books in " + folder + ".");
            System.exit(1);
        }
        BookItem chosen = wanted == null ? books[0] : null;
        System.out.println("Books in " + folder + ":");
        for (int i = 0; i < books.length; i++) {
            String file = new File(books[i].getIdentifier()).getName();
            String authors = books[i].getAuthors(", ");
            System.out.println("  " + file + ": " + books[i].getTitle() + (authors.isEmpty() ? "" : ", by " + authors));
            if (chosen == null && (file.equals(wanted) || file.startsWith(wanted + ".") || books[i].getTitle().equals(wanted))) {
                chosen = books[i];
            }
        }
        if (chosen == null) {
            System.out.println("There is no book " + wanted + " in " + folder + ".");
            System.exit(1);
        }

        // the book view: open the book where the reader left it, else at its start
        BookViewManager_Amazon view = BookViewManager_Amazon.createInstance(pdbFactory, fontFactory, imageFactory,
                security, commands, null, null, null);
        view.layout.setSize(WIDTH, HEIGHT);
        view.layout.getSettings().setMarginLeft(24);
        view.layout.getSettings().setMarginTop(16);
        view.layout.setParagraphIndentation(30);
        view.layout.setParagraphSpacing(10);
        System.out.println("Opening " + chosen.getTitle());
        try {
            if (!view.openBookAndRestore(chosen, true)) {
                view.restoreLastPosition(false);
            }
        } catch (InvalidBookException e) {
            System.out.println("The book can't be opened: " + e.getMessage());
            System.exit(1);
        }

        // the pages, one after the other
        File out = new File("pages");
        out.mkdirs();
        String name = new File(chosen.getIdentifier()).getName().replaceFirst("\\.[^.]*$", "");
        for (int page = 1; page <= pageCount; page++) {
            AwtBufferedImage image = (AwtBufferedImage) imageFactory.getBufferedImage(WIDTH, HEIGHT);
            Graphics g = image.getGraphics();
            view.layout.draw(g);
            image.releaseGraphics();
            File png = new File(out, name + "-" + page + ".png");
            ImageIO.write(image.getAwtImage(), "png", png);
            System.out.println(png.getPath() + ": page " + view.position.getPageNumber() + ", positions "
                    + view.position.getPageBegin() + " to " + view.position.getPageEnd() + " of "
                    + chosen.getTextLength());
            if (!view.navigator.hasNextPage()) {
                System.out.println("End of the book.");
                break;
            }
            view.navigator.nextPage();
        }
    }
}
