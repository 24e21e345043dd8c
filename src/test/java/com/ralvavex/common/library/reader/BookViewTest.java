package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.host.AwtFontFactory;
import com.ralvavex.host.AwtGraphics;
import com.ralvavex.host.AwtImageFactory;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.NoKeySecurity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookViewTest {

    private static final int WIDTH = 300, HEIGHT = 400;

    @TempDir
    File dir;

    private FolderPDBFactory factory;

    /** What the view asked of the host. */
    private final Vector calls = new Vector();

    private final ApplicationCommands commands = new ApplicationCommands() {
        public void repaint() { calls.addElement("repaint"); }
        public void showTitle(String message) { calls.addElement("title " + message); }
        public void importAnnotations(byte[] data) { calls.addElement("import"); }
        public void showImage(byte[] imageRecord) { calls.addElement("image " + imageRecord.length); }
        public void openBook(String fileName) { calls.addElement("book " + fileName); }
        public void dial(String phoneNumber) { calls.addElement("dial " + phoneNumber); }
        public void openIndex(IndexDescriptor indexDescriptor) { calls.addElement("index " + indexDescriptor.indexName + " " + indexDescriptor.searchExpression); }
        public void openExternalLink(String link) { calls.addElement("link " + link); }
        public void drawScrollButton(Graphics graphics, int x, boolean aFlag) { }
        public boolean isScrollButtonAt(int x, int y, int direction) { return false; }
        public boolean handleKey(int keyCode, int modifiers, int stateMask) { return false; }
        public void openDictionary(BookItem book, String link) { calls.addElement("dictionary " + link); }
    };

    private BookItem write(String name, String html) throws Exception {
        factory = new FolderPDBFactory(dir);
        PRCGenerator generator = new PRCGenerator(factory);
        generator.appendHeader(html);
        String id = new File(dir, name + ".prc").getAbsolutePath();
        generator.writePdb(id, name);
        return new BookItem(id, factory);
    }

    private BookViewManager_Amazon view() {
        BookViewManager_Amazon view = BookViewManager_Amazon.createInstance(factory, new AwtFontFactory(), new AwtImageFactory(),
                new NoKeySecurity(), commands, null, null, null);
        view.layout.setSize(WIDTH, HEIGHT);
        return view;
    }

    private static BufferedImage draw(BookViewManager view) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        view.layout.draw(new AwtGraphics(image.createGraphics()));
        return image;
    }

    private static int dark(BufferedImage image, int x, int y, int w, int h) {
        int n = 0;
        for (int i = Math.max(0, x); i < Math.min(image.getWidth(), x + w); i++) {
            for (int j = Math.max(0, y); j < Math.min(image.getHeight(), y + h); j++) {
                if ((image.getRGB(i, j) & 0xFF) < 0x80) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void opensABookAndDrawsItsWordsWhereTheyAreLaidOut() throws Exception {
        BookItem item = write("draw", "<html><body><p>Hello reader, this is the first page.</p></body></html>");
        BookViewManager_Amazon view = view();
        // nothing saved yet: the host then shows the last position, here the start
        assertFalse(view.openBookAndRestore(item, true));
        assertFalse(view.restoreLastPosition(false));
        BufferedImage image = draw(view);
        java.util.ArrayList types = view.getElementTypes();
        int words = 0;
        for (int i = 0; i < types.size(); i++) {
            String[] info = view.getElementInfo(i);
            System.out.println(types.get(i) + " " + java.util.Arrays.toString(info));
            if (types.get(i) == BookViewManager_Amazon.WORD_ELEMENT || types.get(i) == BookViewManager_Amazon.TEXT_ELEMENT) {
                words++;
                int x = Integer.parseInt(info[1]), y = Integer.parseInt(info[2]);
                int h = Integer.parseInt(info[3]), w = Integer.parseInt(info[4]);
                assertTrue(dark(image, x, y, w, h) > 0, info[0]);
            }
        }
        assertTrue(words > 0);
        assertEquals(0, dark(image, 0, HEIGHT / 2, WIDTH, HEIGHT / 2));
    }
}
