package com.ralvavex.common.library.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.system.drawing.Graphics;
import com.ralvavex.common.TestBooks;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.filesystem.ReadWritePDB;
import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.common.library.reader.book.MobiFileHeaderSecure;
import com.ralvavex.host.AwtFontFactory;
import com.ralvavex.host.AwtGraphics;
import com.ralvavex.host.AwtImageFactory;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.NoKeySecurity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reading jobs through BookViewManager_Amazon and the host stand-ins. */
class BookViewTest {

    /**
     * Page size in pixels, given both to the layout and to each image drawn. Scans by dark() may
     * overrun it, since dark() clips to the image.
     */
    private static final int WIDTH = 300, HEIGHT = 400;

    /**
     * JUnit makes a fresh folder for each test, and every book file and saved state is written
     * there.
     */
    @TempDir
    File dir;

    /**
     * Replaced on each write() call, so a view must be created after the book it opens is written.
     */
    private FolderPDBFactory factory;

    /** What the view asked of the host. */
    private final Vector calls = new Vector();

    private final ApplicationCommands commands = new ApplicationCommands() {
        public void repaint() { calls.addElement("repaint"); }
        public void showTitle(String message) { calls.addElement("title " + message); }
        public void importAnnotations(byte[] data) { }
        public void showImage(byte[] imageRecord) { calls.addElement("image"); }
        public void openBook(String fileName) { calls.addElement("book " + fileName); }
        public void dial(String phoneNumber) { calls.addElement("dial " + phoneNumber); }
        public void openIndex(IndexDescriptor descriptor) { calls.addElement("index " + descriptor.indexName + " " + descriptor.searchExpression); }
        public void openExternalLink(String link) { calls.addElement("link " + link); }
        public void drawScrollButton(Graphics graphics, int direction, boolean selected) { }
        public boolean isScrollButtonAt(int x, int y, int direction) { return false; }
        public boolean handleKey(int keyCode, int modifiers, int stateMask) { return false; }
        // Only the link is recorded; the book argument is ignored.
        public void openDictionary(BookItem book, String link) { calls.addElement("dictionary " + link); }
    };

    /**
     * Each paragraph's second word is its number, which is how tests find a paragraph by element
     * text. The prefix "<html><body>" is 12 characters and the suffix "</body></html>" is 14;
     * other tests cut these off with substring to splice the paragraphs into their own markup.
     */
    private static String paragraphs(int n) {
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 0; i < n; i++) {
            html.append("<p>Paragraph ").append(i).append(" tells a short story of words.</p>");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * Writes the HTML with PRCGenerator as name.prc under dir, titled name. The returned item's
     * identifier is the file's absolute path, and it is bound to the new factory.
     */
    private BookItem write(String name, String html) throws Exception {
        factory = new FolderPDBFactory(dir);
        PRCGenerator generator = new PRCGenerator(factory);
        generator.appendHeader(html);
        String id = new File(dir, name + ".prc").getAbsolutePath();
        generator.writePdb(id, name);
        return new BookItem(id, factory);
    }

    /**
     * The page size is set right after creation, before any book is opened through this view, so
     * every page is laid out at WIDTH by HEIGHT.
     */
    private BookViewManager_Amazon view() {
        BookViewManager_Amazon view = BookViewManager_Amazon.createInstance(factory, new AwtFontFactory(), new AwtImageFactory(),
                new NoKeySecurity(), commands, null, null, null);
        view.layout.setSize(WIDTH, HEIGHT);
        return view;
    }

    /** Opens as a host does: the page saved on closing, else the last position or the start. */
    private BookViewManager_Amazon open(BookItem item) throws Exception {
        BookViewManager_Amazon view = view();
        // On a new book nothing was saved on closing, so this answers false (the first test
        // asserts it) and restoreLastPosition places the view instead.
        if (!view.openBookAndRestore(item, true)) {
            view.restoreLastPosition(false);
        }
        return view;
    }

    /**
     * A new TYPE_INT_RGB image starts all black, so the first test's check for no dark pixels in
     * the lower half depends on the layout painting the page background itself.
     */
    private static BufferedImage draw(BookViewManager view) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        view.layout.draw(new AwtGraphics(image.createGraphics()));
        return image;
    }

    /**
     * Counts pixels whose blue channel is below 0x80, as a rough test for ink on a light page. The
     * loops stop at the image edge, so a rectangle reaching past it is clipped instead of failing.
     * For example, (0, 200, 300, 200) scans the lower half: 300 × 200 = 60000 pixels.
     */
    private static int dark(BufferedImage image, int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < Math.min(image.getWidth(), x + w); i++) {
            for (int j = y; j < Math.min(image.getHeight(), y + h); j++) {
                n += (image.getRGB(i, j) & 0xFF) < 0x80 ? 1 : 0;
            }
        }
        return n;
    }

    /** [text, x, y, height, width] of the first element of the page whose text starts with word. */
    private static int[] element(BookViewManager_Amazon view, String word) {
        for (int i = 0; i < view.getElementTypes().size(); i++) {
            String[] info = view.getElementInfo(i);
            if (info[0].length() > 0 && info[0].startsWith(word)) {
                return new int[] {i, Integer.parseInt(info[1]), Integer.parseInt(info[2]), Integer.parseInt(info[3]), Integer.parseInt(info[4])};
            }
        }
        return null;
    }

    /**
     * The range is half open: the page-end offset belongs to the next page.
     */
    private static boolean shows(BookViewManager view, int position) {
        return view.position.getPageBegin() <= position && position < view.position.getPageEnd();
    }

    @Test
    void opensABookAndDrawsItsWordsWhereTheyAreLaidOut() throws Exception {
        // The seven words (Hello, reader, this, is, the, first, page) fit on one page, so all
        // seven word elements are counted below.
        BookItem item = write("draw", "<html><body><p>Hello reader, this is the first page.</p></body></html>");
        BookViewManager_Amazon view = view();
        // nothing saved yet: the host then shows the last position, here the start
        assertFalse(view.openBookAndRestore(item, true));
        assertFalse(view.restoreLastPosition(false));
        BufferedImage image = draw(view);
        int words = 0;
        for (int i = 0; i < view.getElementTypes().size(); i++) {
            if (view.getElementTypes().get(i) == BookViewManager_Amazon.WORD_ELEMENT) {
                int[] e = element(view, view.getElementInfo(i)[0]);
                // Each word must have ink inside its own reported box, which ties the drawing to
                // the coordinates getElementInfo gives. Width is e[4] and height is e[3].
                assertTrue(dark(image, e[1], e[2], e[4], e[3]) > 0);
                words++;
            }
        }
        assertEquals(7, words);
        // One short line of text leaves the lower half of the page blank.
        assertEquals(0, dark(image, 0, HEIGHT / 2, WIDTH, HEIGHT / 2));
    }

    @Test
    void pagesForwardAndBackAndGoesToAPositionAndAPercentage() throws Exception {
        // A heading is put first and a hard page break before paragraph 10, so paging forward and
        // back must cross a forced break.
        String html = paragraphs(100).replace("<body>", "<body><h1>Pages</h1>")
                .replace("<p>Paragraph 10 ", "<mbp:pagebreak/><p>Paragraph 10 ");
        BookViewManager_Amazon view = open(write("pages", html));
        int first = view.position.getPageBegin();
        int end = view.position.getPageEnd();
        assertEquals(1, view.position.getPageNumber());
        assertFalse(view.navigator.hasPreviousPage());
        view.navigator.nextPage();
        assertEquals(2, view.position.getPageNumber());
        // The saved position tracks the page shown: after one page forward it equals the first
        // page's end.
        assertEquals(end, view.position.getSavedPosition());
        view.navigator.previousPage();
        assertEquals(first, view.position.getPageBegin());
        assertEquals(1, view.position.getPageNumber());

        // An offset into the HTML string; the test treats book positions as offsets into the
        // generated text, as the page-end check against html.length() below also does.
        int target = html.indexOf("Paragraph 40");
        view.gotoPosition(target);
        assertTrue(shows(view, target));
        view.navigator.gotoPercentage(50);
        // a page starts at the word at half of the text
        assertTrue(Math.abs(view.position.getPageBegin() - html.length() / 2) < 20);
        // Pages are counted by walking forward from the first. The last page's number must equal
        // that count, while getTotalPages may miss by up to a quarter: with 20 pages, any total
        // from 15 to 25 passes.
        int pages = 1;
        view.navigator.firstPage();
        while (view.navigator.hasNextPage()) {
            view.navigator.nextPage();
            pages++;
        }
        assertEquals(pages, view.position.getPageNumber());
        assertEquals(html.length(), view.position.getPageEnd());
        assertTrue(Math.abs(view.position.getTotalPages() - pages) <= pages / 4);

        // back to the first page, over the hard break and beyond the history: no text skipped
        Vector shown = new Vector();
        while (true) {
            for (int i = 0; i < view.getElementTypes().size(); i++) {
                shown.addElement(view.getElementInfo(i)[0]);
            }
            if (!view.navigator.hasPreviousPage()) {
                break;
            }
            view.navigator.previousPage();
        }
        assertEquals(first, view.position.getPageBegin());
        // the first page, with the heading, is shown once
        assertEquals(shown.indexOf("Pages"), shown.lastIndexOf("Pages"));
        // Every paragraph's number must appear as a word on some page visited backwards, so no
        // text was skipped.
        for (int i = 0; i < 100; i++) {
            assertTrue(shown.contains(String.valueOf(i)), "paragraph " + i);
        }
    }

    /** Taps the first word starting with text and returns the type of what was selected. */
    private static int tap(BookViewManager_Amazon view, String text) {
        int[] e = element(view, text);
        view.objectSelection.selectAt(e[1] + 2, e[2] + 2, true);
        return view.objectSelection.getType();
    }

    @Test
    void followsLinksInsideTheBookAndBackAndHandsTheOthersToTheHost() throws Exception {
        factory = new FolderPDBFactory(dir);
        PRCGenerator generator = new PRCGenerator(factory);
        // The anchor is reserved first, referenced by the first link and placed after forty
        // paragraphs, so the jump target lies pages later.
        int anchor = generator.addAnchor();
        generator.appendHeader("<html><body><p>");
        generator.appendAnchorReference(anchor);
        // The leading "Jump</A>" closes the reference that appendAnchorReference opened.
        generator.appendHeader("Jump</A> or <a href=\"http://example.org/page\">Web</a> or "
                + "<a onclick=\"javascript:window.index_search('dict', 'apple')\">Look</a> or "
                + "<a href=\"oeb:livebook:otherbook\">Other</a></p>");
        // Drops the first 12 characters, the opening html and body tags.
        generator.appendHeader(paragraphs(40).substring(12));
        generator.appendAnchorLocation(anchor);
        generator.appendHeader("<p>Target of the jump.</p></body></html>");
        String id = new File(dir, "links.prc").getAbsolutePath();
        generator.writePdb(id, "links");
        BookViewManager_Amazon view = open(new BookItem(id, factory));
        int first = view.position.getPageBegin();

        assertEquals(BookViewManager.ObjectSelection.LINK, tap(view, "Jump"));
        // After the jump, the target paragraph is on the page and history lets goBack return to
        // the first page.
        assertTrue(view.objectSelection.performAction());
        assertNotNull(element(view, "Target"));
        assertTrue(view.navigator.hasHistory());
        assertTrue(view.navigator.goBack());
        assertEquals(first, view.position.getPageBegin());

        assertEquals(BookViewManager.ObjectSelection.EXTERNAL_LINK, tap(view, "Web"));
        assertTrue(view.objectSelection.performAction());
        assertEquals(BookViewManager.ObjectSelection.INDEX, tap(view, "Look"));
        assertTrue(view.objectSelection.performAction());
        assertEquals(BookViewManager.ObjectSelection.BOOK_LINK, tap(view, "Other"));
        assertTrue(view.objectSelection.performAction());
        // A single repaint is recorded, before the three host requests, which follow in tap order.
        // The book link reaches the host as the name after the last colon, with its first letter
        // upper-cased.
        assertEquals(Arrays.asList("repaint", "link http://example.org/page", "index dict apple", "book Otherbook"), calls);
    }

    @Test
    void findsTheCurrentNextAndPreviousTocItemsAndOpensOne() throws Exception {
        factory = new FolderPDBFactory(dir);
        // The 20 paragraphs without their outer tags, repeated under each of three headings.
        String body = paragraphs(20).substring(12, paragraphs(20).length() - 14);
        String text = "<html><body><h1>One</h1>" + body + "<h1>Two</h1>" + body + "<h1>Three</h1>" + body + "</body></html>";
        int one = text.indexOf("<h1>One"), two = text.indexOf("<h1>Two"), three = text.indexOf("<h1>Three");
        // One entry per heading: its start offset, its length up to the next heading or the end of
        // the text, its title and a trailing 0.
        byte[][] index = TestBooks.index(new String[] {"|0", "|1", "|2"}, new int[] {1, 2, 3, 4},
                new Object[][] {{one, two - one, "One", 0}, {two, three - two, "Two", 0}, {three, text.length() - three, "Three", 0}});
        String id = IndexBrowseTest.indexedBook(factory, dir, "toc", text, index, true, new int[] {0, 1, 2});
        BookViewManager_Amazon view = open(new BookItem(id, factory));

        assertEquals("One", view.position.getCurrentTocItem().getTitle());
        assertNull(view.position.getPreviousTocItem());
        TOCItem next = view.position.getNextTocItem();
        assertEquals("Two", next.getTitle());
        view.openTocItem(next);
        assertTrue(shows(view, two));
        assertEquals("Two", view.position.getCurrentTocItem().getTitle());
        assertEquals("One", view.position.getPreviousTocItem().getTitle());
        assertEquals("Three", view.position.getNextTocItem().getTitle());
        // getTocItem finds the entry covering an offset; 20 characters past the third heading's
        // start lies within Three.
        assertEquals("Three", view.getTocItem(three + 20).getTitle());
    }

    /** Collects the found items until the search closes. */
    private static class Events implements SearchEvents {
        final Vector found = new Vector();
        final CountDownLatch closed = new CountDownLatch(1);
        public void onProgress(int position, int max) { }
        public void onPosition(int position) { }
        public boolean isCancelled() { return false; }
        public void onItemFound(FoundItem item) { found.addElement(item); }
        boolean succeeded;
        public void close(boolean succeeded) { this.succeeded = succeeded; closed.countDown(); }
    }

    @Test
    void searchesTheBookAndOpensAFoundItemOnItsPageWithTheMatchHighlighted() throws Exception {
        // Only paragraphs 12 and 25 contain the word, so a forward search has two stops.
        String html = paragraphs(30).replace("Paragraph 12 tells", "Paragraph 12 unicorn tells")
                .replace("Paragraph 25 tells", "Paragraph 25 unicorn tells");
        BookItem item = write("search", html);
        BookViewManager_Amazon view = open(item);
        // the view's search forward (direction 1) goes to the next match, then to the one after
        Events hit = new Events();
        // join() waits for this search to finish before the page is checked.
        view.search.search(hit, "unicorn", 1).join();
        assertTrue(hit.succeeded && shows(view, html.indexOf("unicorn")));
        view.search.search(new Events(), "unicorn", 1).join();
        assertTrue(shows(view, html.lastIndexOf("unicorn")));
        // past the last match the search fails and the view stays
        Events miss = new Events();
        view.search.search(miss, "unicorn", 1).join();
        // A zero count shows close was called, with false because no match lies after the second
        // one.
        assertTrue(miss.closed.getCount() == 0 && !miss.succeeded);
        assertTrue(shows(view, html.lastIndexOf("unicorn")));

        Events events = new Events();
        // Searches the book apart from any view, with 0, 0, -1 and null passed as they stand, and
        // waits up to 20 seconds for close.
        new BookManager(factory).search(events, "unicorn", 0, 0, -1, item, null, new AwtFontFactory(), WIDTH, HEIGHT);
        assertTrue(events.closed.await(20, TimeUnit.SECONDS));
        // The first item found is the earlier match, in paragraph 12.
        view.openFoundItem((FoundItem) events.found.elementAt(0));
        assertTrue(shows(view, html.indexOf("unicorn")));
        BufferedImage image = draw(view);
        int highlighted = 0;
        for (int i = 0; i < view.getElementTypes().size(); i++) {
            String[] info = view.getElementInfo(i);
            // A highlighted word shows a pure yellow pixel one pixel inside its box's top-left
            // corner. Exactly one element, the match, may have it.
            if ((image.getRGB(Integer.parseInt(info[1]) + 1, Integer.parseInt(info[2]) + 1) & 0xFFFFFF) == 0xFFFF00) {
                assertEquals("unicorn", info[0]);
                highlighted++;
            }
        }
        assertEquals(1, highlighted);
    }

    @Test
    void selectsWordsAndKeepsHighlightBookmarkNoteAndLastPositionAcrossReopen() throws Exception {
        String html = paragraphs(30).replace("<body>", "<body><table><tr><td>One cell</td></tr></table>");
        BookItem item = write("notes", html);
        BookViewManager_Amazon view = open(item);
        draw(view);
        // a page just drawn, no selection on: each line's word areas, the cell's words too
        Vector cell = view.getSelectableAreas(0);
        // The cell's two words, One and cell; the second one's startOffset is the offset of "cell"
        // in the HTML.
        assertEquals(2, cell.size());
        assertEquals(html.indexOf("cell"), ((BookViewManager_Amazon.MobiSelectable) cell.elementAt(1)).startOffset);
        int runs = 0;
        // Lines are read until the first empty one, and their areas together must account for
        // every page element.
        for (int line = 0; view.getSelectableAreas(line).size() > 0; line++) {
            runs += view.getSelectableAreas(line).size();
        }
        assertEquals(runs, view.getElementCount());
        view.navigator.nextPage();
        int page = view.position.getPageBegin();
        assertTrue(view.wordSelection.selectNextWord());
        String first = view.wordSelection.getContent();
        // Extending right keeps the selection's start and adds at least one character.
        assertTrue(view.wordSelection.extendSelection(BookViewManager.WordSelection.RIGHT));
        assertTrue(view.wordSelection.getContent().startsWith(first));
        assertTrue(view.wordSelection.getContent().length() > first.length());
        assertNotNull(view.wordSelection.highlightSelection(0xFF0000));
        assertNotNull(view.annotations.addBookmark());
        assertNotNull(view.annotations.addNote("A note"));
        // After this, reopening finds a saved page, so openBookAndRestore answers true and returns
        // to the second page.
        view.releaseBook(true);

        BookViewManager_Amazon reopened = view();
        assertTrue(reopened.openBookAndRestore(item, true));
        assertEquals(page, reopened.position.getPageBegin());
        assertEquals(page, reopened.getLastPosition());
        // The highlight, the bookmark and the note made on that page all start at its first
        // position.
        AnnotationItem[] all = reopened.annotations.getCurrentPageAnnotations();
        String types = "";
        for (int i = 0; i < all.length; i++) {
            types += all[i].getType();
            assertEquals(page, all[i].getStartPosition());
        }
        // highlight, bookmark, note
        assertEquals("412", types);
    }

    @Test
    void savesTheReadingStateAndRestoresItInANewView() throws Exception {
        BookItem item = write("state", paragraphs(30));
        BookViewManager_Amazon view = open(item);
        view.navigator.nextPage();
        view.navigator.nextPage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // save writes the reading state to the stream. A new view over the same factory reads it
        // back and reaches the same page, number 3 after two steps forward.
        view.save(out);

        BookViewManager_Amazon other = view();
        other.restore(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(view.position.getPageBegin(), other.position.getPageBegin());
        assertEquals(view.position.getPageEnd(), other.position.getPageEnd());
        assertEquals(3, other.position.getPageNumber());

        // the page state image with its position and page number restores the page too
        BookViewManager_Amazon third = view();
        // The same page can also be rebuilt from the stack image bytes, the saved position and the
        // page number.
        assertTrue(third.restoreState(item, view.getStackImageBytes(), view.position.getSavedPosition(), 3));
        assertEquals(view.position.getPageEnd(), third.position.getPageEnd());
    }

    @Test
    void laysThePageOutAgainWhenFontSizeMarginsAndSpacingChange() throws Exception {
        BookViewManager_Amazon view = open(write("settings", paragraphs(30)));
        // the settings are the process-wide ones: they are put back at the end
        BookViewSettings settings = view.layout.getSettings();
        int size = settings.getFontSize(), left = settings.getMarginLeft(), top = settings.getMarginTop();
        int lineSpacing = settings.getLineSpacing();
        try {
            int end = view.position.getPageEnd();
            // The y of the number word of paragraph 1, the first element starting with "1".
            int second = element(view, "1")[2];
            settings.setFontSize(size * 2);
            view.layout.updatePage();
            // At double font size, less text fits, so the page ends earlier and paragraph 1 moves
            // down.
            assertTrue(view.position.getPageEnd() < end);
            assertTrue(element(view, "1")[2] > second);
            settings.setFontSize(size);
            settings.setMarginLeft(40);
            settings.setMarginTop(30);
            view.layout.updatePage();
            // "Paragraph" is the page's first word, so it sits exactly at the new margins: x 40, y
            // 30.
            assertEquals(40, element(view, "Paragraph")[1]);
            assertEquals(30, element(view, "Paragraph")[2]);
            assertTrue(view.position.getPageEnd() < end);
            settings.setMarginLeft(left);
            settings.setMarginTop(top);
            view.layout.updatePage();
            assertEquals(second, element(view, "1")[2]);
            // paragraph spacing, then line spacing, push the second paragraph down
            assertTrue(view.layout.setParagraphSpacing(40));
            int spaced = element(view, "1")[2];
            assertTrue(spaced > second);
            settings.setLineSpacing(20);
            view.layout.updatePage();
            assertTrue(element(view, "1")[2] > spaced);
        } finally {
            settings.setFontSize(size);
            settings.setMarginLeft(left);
            settings.setMarginTop(top);
            settings.setLineSpacing(lineSpacing);
        }
    }

    @Test
    void refusesAnEncryptedBookOnADeviceWithNoKey() throws Exception {
        String id = write("locked", paragraphs(3)).getIdentifier();
        // The first record read from the raw file is passed as the PDB header; record 0 is the
        // book header that gets rewritten.
        ReadPDB read = factory.openReadPDB(id);
        byte[] pdbHeader = read.readNextRecord();
        read.close();
        ReadWritePDB pdb = new ReadWritePDB(factory, id, "locked", "BOOK", null);
        byte[] record0 = pdb.getRecord(0);
        MobiFileHeader header = new MobiFileHeader(pdbHeader, record0, false);
        // The header is parsed, marked with the encryption type, written back at offset 0 and
        // saved, so the file itself is changed.
        header.encryptionType = MobiFileHeaderSecure.ENC_TYPE_2;
        header.writeHeader(record0, 0);
        pdb.setRecord(record0, 0);
        pdb.save();

        BookViewManager_Amazon view = view();
        // Opening fails with the PID message, and the view is left holding no book item.
        InvalidBookException refused = assertThrows(InvalidBookException.class,
                () -> view.openBookAndRestore(new BookItem(id, factory), true));
        assertEquals(InvalidBookException.PID, refused.getMessage());
        assertNull(view.getBookItem());
    }
}
