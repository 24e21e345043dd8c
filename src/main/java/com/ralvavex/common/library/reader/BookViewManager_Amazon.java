/*
 * Adapts the inherited book view for a host that queries page layout directly. It reports table
 * rectangles, builds selectable word runs per line with the link spans that cover them, lists
 * element types and details, creates annotations, and navigates or restores positions.
 * createInstance is the only way to build an instance. It returns an anonymous subclass that wraps
 * the prelayout runnable and supplies a table limiter driven by the static system-property
 * settings. Most queries read the inherited currentFrame or displayableFrame, so they reflect the
 * page last laid out. Navigation and restore calls run the page loader after
 * navigator.stopPrelayout and before navigator.refresh.
 */
package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.FontFactory;
import com.amazon.system.drawing.ImageFactory;
import com.amazon.system.security.Security;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.library.historizer.HistoryManager;
import com.ralvavex.common.library.reader.hyphenation.Hyphenation;
import com.ralvavex.common.library.reader.hyphenation.HyphenationEngine;
import com.ralvavex.common.log.Log;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class is intended to handle all operations for displaying a book.
 */
public class BookViewManager_Amazon extends BookViewManager {
    /**
     * The listener and the factory may be null, and every use of them checks for null. The other
     * arguments go unchanged to the private constructor.
     */
    public static BookViewManager_Amazon createInstance(
            PDBFactory pdbFactory,
            FontFactory fontFactory,
            ImageFactory imageFactory,
            Security security,
            ApplicationCommands appCommands,
            final HistoryManager historyManager,
            final TableLimitListener tableLimitListener,
            final PrelayoutRunnableFactory prelayoutRunnableFactory) {
        return new BookViewManager_Amazon(pdbFactory, fontFactory, imageFactory, security, appCommands, historyManager) {

            @Override
            protected Runnable getPrelayoutRunnable() {
                Runnable runnable = super.getPrelayoutRunnable();
                // With no factory, the base runnable is used as it is.
                return prelayoutRunnableFactory == null ? runnable : prelayoutRunnableFactory.wrap(runnable);
            }

            @Override
            protected TableLimiter createTableLimiter() {
                return new TableLimiter() {

                    final Runtime runtime = Runtime.getRuntime();

                    // Only memory mode uses this flag. It is set after the first over-limit check
                    // triggers a collection, so the next over-limit check reports true. It is
                    // cleared whenever a check comes in under the limit.
                    private boolean gcRequested = false;

                    public void resetLimit() {
                        if (tableLimitListener != null)
                            tableLimitListener.onLimitReset();
                    }

                    public long getFreeMemory() {
                        // This only notifies the listener and then reports current free memory; it
                        // does not trigger a collection itself.
                        if (tableLimitListener != null)
                            tableLimitListener.onGcRequested();
                        return Runtime.getRuntime().freeMemory();
                    }

                    @Override
                    public boolean exceedsLimit(int tableSize) {
                        // There are two modes. With the size limit enabled, only tableSize counts:
                        // 400001 exceeds the default 400000, while 400000 does not. Otherwise
                        // tableSize is ignored, and the check compares free JVM memory with
                        // tableSizeLimitBytes, which defaults to 2,097,152 bytes.
                        boolean exceeded = tableSizeLimitEnabled ? (tableSize > tableSizeLimitValue) : ((runtime.freeMemory() < tableSizeLimitBytes));
                        if (exceeded) {
                            // In memory mode the first over-limit result calls System.gc, sleeps
                            // 100 ms and returns false without notifying the listener. Only a
                            // second consecutive over-limit check returns true.
                            if (!tableSizeLimitEnabled && !gcRequested) {
                                System.gc();
                                gcRequested = true;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                                return false; // wait for possible memory accumulation.
                            }
                        } else
                            gcRequested = false;
                        // The listener hears every result that is returned from here, whether it
                        // exceeds the limit or not.
                        if (tableLimitListener != null)
                            tableLimitListener.onLimitCheck(exceeded, tableSize);
                        return exceeded;
                    }

                    public boolean exceedsUnknownPageLimit(int unknownPageCount) {
                        // This limiter never limits by unknown page count.
                        return false;
                    }
                };
            }

            @Override
            protected UnknownPageLimiter createUnknownPageLimiter() {
                return new UnknownPageLimiter() {

                    @Override
                    public int getUnknownPageCount() {
                        // This reports Integer.MAX_VALUE in every case.
                        return Integer.MAX_VALUE;
                    }
                };
            }
        };
    }

    /**
     * The value is read once, when the class is initialized. It is public, static and mutable, so
     * a later assignment changes the check made by every instance.
     */
    public static long tableSizeLimitBytes = Long.getLong("html.table.limit", 2 << 20).longValue(); // override
    // with
    // 'java -Dhtml.table.limit=1234'

    public static boolean tableSizeLimitEnabled = Boolean.getBoolean("mobi.html.table.size.limit");

    /**
     * This cap applies only when mobi.html.table.size.limit is set to "true", ignoring case,
     * because that is the only value Boolean.getBoolean accepts.
     */
    public static int tableSizeLimitValue = Integer.getInteger("mobi.html.table.size.limit.value", 400000).intValue();

    public static boolean saveTableStatus = Boolean.getBoolean("mobi.html.save.table.status");

    /**
     * The limiter built in createInstance calls onLimitCheck after each check it returns,
     * onLimitReset from resetLimit and onGcRequested from getFreeMemory.
     */
    public interface TableLimitListener {

        public void onLimitCheck(boolean exceedsLimit, int size);

        public void onLimitReset();

        public void onGcRequested();
    }

    /**
     * The factory receives the base prelayout runnable and returns the runnable that is actually
     * used.
     */
    public interface PrelayoutRunnableFactory {

        public Runnable wrap(Runnable prelayoutRunnable);
    }

    // keys for return values
    public static final String IMAGE_ELEMENT = "image_element";

    public static final String BREAK_ELEMENT = "break_element";

    /**
     * getElementTypes gives this key to elements reporting isBreakPoint, HYPHEN_ELEMENT to isLine
     * and TABLE_ELEMENT to isSpacer. Several keys therefore do not echo the element test they come
     * from.
     */
    public static final String ACTIVE_AREA_ELEMENT = "activeArea_element";

    public static final String HYPHEN_ELEMENT = "hyphen_element";

    public static final String TABLE_ELEMENT = "table_element";

    public static final String TEXT_ELEMENT = "text_element";

    public static final String WORD_ELEMENT = "word_element";

    private BookViewManager_Amazon(PDBFactory pdbFactory, FontFactory fontFactory, ImageFactory imageFactory, Security security, ApplicationCommands appCommands, HistoryManager historyManager) {
        super(pdbFactory, fontFactory, imageFactory, security, appCommands, historyManager);
        // This installs the local hyphenation engine for language id 0 on the inherited layout.
        layout.setHyphenation(0, new SimpleHyphenationEngine());
    }

    public int getItemPosition(IndexItem item) {
        return item.getPos();
    }

    public int getItemEndPosition(IndexItem item) {
        return item.getEndPosition();
    }

    public int getItemStartPosition(IndexItem item) {
        return item.getNextPosition();
    }

    public int getCurrentIndex() {
        return bookBeginPosition;
    }

    /**
     * Each rectangle offsets x by the table's local draw offset but leaves y unshifted, and it
     * uses the table width rather than the element width. findTableElement matches on exactly
     * these four values, so the two methods must change together.
     */
    public Rectangle[] getTableRectangles() {

        TableElement[] tables = getTableElements();
        Rectangle[] rectangles = new Rectangle[tables.length];
        for (int i = 0; i < tables.length; i++) {

            TableElement _te = tables[i];
            Point _ldo = _te.getLocalDrawOffset();

            rectangles[i] = new Rectangle(_te.getX() + _ldo.x, _te.getY(), _te.getTableWidth(), _te.getHeight());

        }

        return rectangles;
    }

    public TableElement[] getTableElements() {
        // Tables are collected from currentFrame in element order. The array is empty when the
        // page has none.
        ArrayList tables = new ArrayList();
        for (Enumeration e = currentFrame.elements.elements(); e.hasMoreElements();) {
            Object element = e.nextElement();
            if (element instanceof TableElement)
                tables.add(element);
        }

        return (TableElement[]) tables.toArray(new TableElement[tables.size()]);
    }

    /**
     * Hack to find table element which was provided by getTableRectangles()
     * method.
     *
     */
    private TableElement findTableElement(Rectangle r) {
        // This returns the first table whose computed rectangle equals r exactly, or null. If
        // currentFrame has changed since the rectangles were taken, a match may not be found.
        for (Enumeration e = currentFrame.elements.elements(); e.hasMoreElements();) {
            Object element = e.nextElement();
            if (element instanceof TableElement) {
                TableElement tableElement = (TableElement) element;
                Point offset = tableElement.getLocalDrawOffset();
                if (tableElement.getX() + offset.x == r.x && tableElement.getY() == r.y && tableElement.getTableWidth() == r.width && tableElement.getHeight() == r.height)
                    return tableElement;
            }
        }

        return null;
    }

    /**
     * This builds one MobiSelectable for each word run on the given line of the word selector. It
     * returns an empty vector for a negative line, for missing line infos or runs, or for a line
     * at or past the line count. The walk starts at the line's first run and stops at the first
     * run on another line or at the end of the runs.
     */
    public Vector getSelectableAreas(int line) {
        Vector runRects = new Vector();

        // WORD RUNS ONLY

        if (line < 0)
            return runRects;

        ((DisplayableFrame.WordSelectionImpl) displayableFrame.wordSelector).ensureLayout();
        Vector textLines = displayableFrame.wordSelector.getLineInfos();
        if (textLines == null)
            return runRects;

        Vector runs = displayableFrame.wordSelector.getRuns();
        if (runs == null)
            return runRects;

        if (line >= textLines.size())
            return runRects;

        // runIdx indexes the runs vector and becomes sel.elementIndex. attachLinks compares that
        // index against the run bounds of each active span.
        int runIdx = ((DisplayableFrame.WordSelectionImpl.LineInfo) textLines.elementAt(line)).getFirstRun();
        if (runIdx >= runs.size())
            return runRects;

        while (true) {
            DisplayableFrame.WordSelectionImpl.TextRun run = (DisplayableFrame.WordSelectionImpl.TextRun) runs.elementAt(runIdx);
            // A run's start and end elements index into the element list of the run's own frame,
            // not currentFrame.
            DisplayableFrame runPage = run.getFrame();
            if (run.getLineIndex() != line) {
                break;
            }

            MobiSelectable sel = new MobiSelectable();

            sel.left = run.left;
            sel.right = run.right;
            sel.top = run.top;
            sel.bottom = run.bottom;

            sel.startOffset = run.getStartOffset();
            sel.endOffset = run.getEndOffset();
            sel.hasText = run.isTextElement();
            sel.hasHyphen = run.isImageElement();
            sel.elementIndex = runIdx;

            // links stays null unless attachLinks finds a covering span.
            sel.links = null;

            ArrayList rects = new ArrayList();
            List texts = new ArrayList();

            int dx = 0, dy = 0;

            // add text only for text runs
            if (sel.hasText) {
                int startEI = run.getStartElement();
                int endEI = run.getEndElement();
                StringBuffer text = new StringBuffer();
                int prevLineFinalY = 0;
                // are we on the same (first) line?
                for (int ei = startEI; ei <= endEI && ei < runPage.frame.elements.size(); ei++) {
                    LayoutElement element = (LayoutElement) runPage.frame.elements.elementAt(ei);
                    if (ei == startEI) {
                        // Both flags come from canBreak on the run's first and last elements. When
                        // the run holds a single element, both read the same element.
                        sel.startsSelected = element.canBreak();
                    }

                    if (ei == endEI) {
                        sel.endsSelected = element.canBreak();
                    }

                    // The run text gets the string of each text and word-group element and one
                    // space per blank element. texts receives every element's string, so it stays
                    // index-aligned with rects.
                    if (element.isText() || element.isWordGroup()) {
                        text.append(element.toString());
                    } else if (element.isBlank()) {
                        text.append(' ');
                    }

                    // calculate the row position to adjust the rectangle if
                    // has a table spacer
                    if (!runPage.frame.fixedLayout && (ei == startEI || element.getY() >= prevLineFinalY)) {
                        // dx and dy are recomputed at the first element and again whenever an
                        // element starts at or below the previous element's bottom. The last
                        // values computed apply to every rectangle of the run. In fixed layout
                        // they stay 0. For example, a run left of 120 over an element at x=100
                        // gives dx=20.
                        dx = sel.left - element.getX();
                        dy = sel.top - element.getY();
                    }

                    // This bottom edge decides whether the next element starts a new row.
                    prevLineFinalY = element.getY() + element.getHeight();
                    rects.add(new Rectangle(element.getX(), element.getY(), element.getWidth(), element.getHeight()));
                    texts.add(element.toString());

                }

                // move the rectangles to the current x,y position to handle
                // table spacers
                for (int r = 0; r < rects.size(); r++) {
                    // Every rectangle is shifted by the same final dx and dy, not by per-row
                    // values.
                    Rectangle rect = (Rectangle) rects.get(r);
                    rect.x += dx;
                    rect.y += dy;
                }

                sel.text = text.toString();
            }

            // Non-text runs get an empty list here, which the fallback below fills with one entry.
            sel.texts = texts;

            if (rects.size() > 0) {
                sel.rectangles = (Rectangle[]) rects.toArray(new Rectangle[] {});
            } else {
                // Elements that produce no rectangle fall back to the run bounds, paired with an
                // empty text. For example, left 10, right 50, top 5, bottom 25 gives
                // Rectangle(10,5,40,20).
                sel.rectangles = new Rectangle[] { new Rectangle(sel.left, sel.top, sel.right - sel.left, sel.bottom - sel.top) };
                sel.texts.add("");
            }

            runRects.addElement(sel);

            runIdx++;

            if (runIdx >= runs.size())
                break;
        }

        // Links are attached only when the page has at least one active span.
        if (displayableFrame.wordSelector.getActiveSpans().size() > 0)
            attachLinks(runRects);

        return runRects;
    }

    /**
     * This returns a non-text selectable for the table matching r, or null. Its left omits the
     * local draw offset and its right uses getWidth, so its bounds can differ from r. The two
     * overrides read tableElement each time they are called, so they reflect its state at that
     * moment.
     */
    public MobiSelectable findSelectable(Rectangle r) {

        final TableElement tableElement = findTableElement(r);
        if (tableElement == null)
            return null;

        MobiSelectable ms = new MobiSelectable() {
            @Override
            public boolean isOffscreenAbove() {
                return tableElement.getLocalDrawOffset().y < 0;
            }

            @Override
            public boolean isInvisible() {
                return tableElement.hasRowsAbove();
            }
        };
        ms.top = tableElement.getY();
        ms.left = tableElement.getX();
        ms.right = tableElement.getX() + tableElement.getWidth();
        ms.bottom = tableElement.getY() + tableElement.getHeight();
        ms.hasText = false;
        ms.text = "";
        ms.startOffset = tableElement.getBookPosition();
        // startOffset holds the table's book position. endOffset is always 0 for tables.
        ms.endOffset = 0;

        return ms;
    }

    /**
     * This is a plain data holder. In getSelectableAreas, rectangles and texts are index-aligned,
     * and elementIndex is the run index. Both visibility predicates return false unless
     * overridden, as findSelectable does.
     */
    public static class MobiSelectable {

        public int left;

        public int right;

        public int top;

        public int bottom;

        public Rectangle[] rectangles;

        public List texts;

        public int line;

        public String text;

        public boolean hasText;

        public int startOffset;

        public int endOffset;

        public int elementIndex;

        public MobiSelectableLink[] links;

        public boolean hasHyphen;

        public boolean startsSelected;

        public boolean endsSelected;

        public boolean isOffscreenAbove() {
            return false;
        }

        public boolean isInvisible() {
            return false;
        }
    }

    public static class MobiSelectableLink {

        /**
         * This holds the index of the active span within the word selector's active spans, not an
         * element index.
         */
        public int elementIndex;

        public int linkType;
    }

    /**
     * The text is extracted only to reject empty or invalid ranges, in which case the method
     * returns null. The highlight itself is created with an empty text. A failure to read the
     * stack image stores null, and a negative color is only logged. Clearing
     * currentPageAnnotations and calling updateAnnotations lets the new highlight show on the
     * page.
     */
    public AnnotationItem addHighlight(BookManager bookManager, int stemming, Security security, BookItem bi, int color, int startOffset, int endOffset) {
        Log.logIf(8, color < 0, "highlightColor must be >= 0");
        byte[] stackImage;
        try {
            stackImage = annotations.getAnnotationStackImage();
        } catch (IOException ioe) {
            stackImage = null;
        }
        String highlightedText;
        try {
            highlightedText = bookManager.indexing.extractText(stemming, security, bi, startOffset, endOffset);

            // we're done with this hightlight now.
            bookManager.indexing.finishExtraction();
        } catch (InvalidBookException e1) {
            return null;
        }
        if (highlightedText.length() <= 0)
            return null;
        final AnnotationItem ai = mbpFile.createHighlight(startOffset, endOffset, position.getSavedPosition(), position.getPageNumber(), "", stackImage, color);
        currentPageAnnotations = null;
        layout.updateAnnotations();

        return ai;
    }

    /**
     * This clears the page annotation cache but, unlike highlights and notes, does not call
     * layout.updateAnnotations.
     */
    public AnnotationItem addBookmark(String label, int position) {
        byte[] stackImage;
        try {
            stackImage = annotations.getAnnotationStackImage();
        } catch (IOException ioe) {
            stackImage = null;
        }
        currentPageAnnotations = null;
        return mbpFile.createBookmark(position, 1, label, stackImage);
    }

    public AnnotationItem addMarker(int position, int level) {
        // The marker is created with an empty stack image rather than the annotation stack image.
        currentPageAnnotations = null;
        return mbpFile.createMarker(position, level, position, 1, "", "", new byte[] {}, 256);
    }

    public AnnotationItem addAnnotation(String note, int startOffset, int endOffset) {
        // A null note is logged and yields null, and nothing is created. An empty note is
        // accepted.
        if (note == null) {
            Log.log(8, "annotateSelection : the note is null");
            return null;
        }

        final String highlightedText = "";
        byte[] stackImage;
        try {
            stackImage = annotations.getAnnotationStackImage();
        } catch (IOException ioe) {
            Log.log(8, "Write Error in stackImage", ioe);
            stackImage = null;
        }
        AnnotationItem ai = mbpFile.createNote(startOffset, endOffset, position.getSavedPosition(), position.getPageNumber(), highlightedText, note, stackImage);

        currentPageAnnotations = null;
        layout.updateAnnotations();

        return ai;
    }

    public void setPageIndex(int pageIndex) {
        navigator.setPageIndex(pageIndex);
    }

    public void gotoPosition(int gotoPosition) {
        // Both recover and saveState are forced to true.
        navigateTo(gotoPosition, true, true);
    }

    /**
     * Changes current position point to point specified byte location in the
     * book.
     */
    public void navigateTo(int position, boolean recover, boolean saveState) {
        // A negative position is only logged, and navigation still goes ahead.
        Log.logIf(8, position < 0, "user Location can't be < 0");
        navigator.stopPrelayout(); // Transaction start

        // Keep the page loader call between stopPrelayout and refresh, as the restore methods do.
        pageLoader.gotoPosition(position, recover, saveState);

        navigator.refresh(); // Transaction end
    }

    public boolean isEndOfSection() {
        // we are 'at the end' if the last element is blank and is a break of type 4.
        LayoutElement element = (LayoutElement) currentFrame.elements.get(currentFrame.elements.size() - 1);
        return element.isBlank() && ((BreakElement) element).type == 4;
    }

    // test if the current page contains only blank (spacer) elements.
    public boolean areAllBreaks() {
        // A null or empty element list counts as all breaks. The loop stops at the first non-blank
        // element.
        if (currentFrame.elements == null || currentFrame.elements.isEmpty()) {
            return true;
        }
        boolean allBreaks = true;
        for (Iterator i = currentFrame.elements.iterator();
                        i.hasNext() && allBreaks;
                        ) {
            allBreaks = ((LayoutElement) i.next()).isBlank();
        }
        return allBreaks;
    }

    public static int toSettingsValue(int actualNumberOfColumns, int maxValue) {
        // maxValue is ignored. With integer division, 6 columns give 100 + 12/3 = 104, and 4
        // columns give 100 + 8/3 = 102.
        return 100 + ((actualNumberOfColumns << 1) / 3);
    }

    public static int fromSettingsValue(int settingsNumberOfColumns, int maxValue) {
        final int valueOffset = 100;
        // Values below 100 map to 0 columns. Otherwise the result is (value - 100) * 3 / 2: 104
        // gives 6, and 102 gives 3.
        final int valueCheck = settingsNumberOfColumns < valueOffset ? 0 : settingsNumberOfColumns - valueOffset;
        return (valueCheck * 3) >> 1;
    }

    public int getPageCount() {
        return currentFrame.getPageCount();
    }

    public int getLengthInPages() {
        // This is the saved position converted to a user location, not a page count of the frame.
        return toUserLocation(position.getSavedPosition());
    }

    public int getTotalPageCount() {
        return toUserLocation(book.header.textLength);
    }

    private void attachLinks(Vector selectables) {

        if (selectables.size() < 1)
            return;

        // The first and last selectables bound the run range used to find overlapping spans.
        int firstElement = ((MobiSelectable) selectables.elementAt(0)).elementIndex;
        int lastElement = ((MobiSelectable) selectables.elementAt(selectables.size() - 1)).elementIndex;

        Vector activeSpans = displayableFrame.wordSelector.getActiveSpans();
        int firstLinkIdx = -1;
        int lastLinkIdx = -1;

        // traverse through all the active spans
        for (int i = 0; i < activeSpans.size(); i++) {
            // The loop assumes spans are ordered by start run. It stops at the first span starting
            // after lastElement and records the first and last spans whose end run reaches
            // firstElement.
            DisplayableFrame.WordSelectionImpl.ActiveSpan activeSpan = (DisplayableFrame.WordSelectionImpl.ActiveSpan) activeSpans.elementAt(i);
            if (activeSpan.getStartRun() > lastElement)
                break;
            if (activeSpan.getEndRun() >= firstElement) {
                if (firstLinkIdx == -1)
                    firstLinkIdx = i;
                else
                    lastLinkIdx = i;
            }
        }

        if (firstLinkIdx == -1)
            return;
        // When only one span overlaps, the range collapses to that span.
        if (lastLinkIdx == -1)
            lastLinkIdx = firstLinkIdx;

        // now traverse through all the selectables and see where they overlap,
        // if they do.
        for (int i = 0; i < selectables.size(); i++) {
            Vector links = new Vector();
            MobiSelectable m = (MobiSelectable) selectables.elementAt(i);
            for (int ln = firstLinkIdx; ln <= lastLinkIdx; ln++) {
                DisplayableFrame.WordSelectionImpl.ActiveSpan activeSpan = (DisplayableFrame.WordSelectionImpl.ActiveSpan) activeSpans.elementAt(ln);
                // Because spans are ordered by start run, no later span can cover this selectable.
                if (m.elementIndex < activeSpan.getStartRun())
                    break;
                if (m.elementIndex >= activeSpan.getStartRun() && m.elementIndex <= activeSpan.getEndRun()) {
                    MobiSelectableLink link = new MobiSelectableLink();
                    link.elementIndex = ln;
                    link.linkType = activeSpan.getArea().getType();
                    links.add(link);
                }
            }
            // Selectables with no covering span keep links as null.
            if (links.size() > 0) {
                m.links = new MobiSelectableLink[links.size()];
                links.toArray(m.links);
            }
        }
    }

    /**
     * @return the content language of the equivalent reader reader
     * identification
     */
    public int getContentLanguage() {
        return book.header.language;
    }

    /**
     * @return the language of the equivalent reader reader identification
     */
    public int getItemLanguage(BookItem item) {
        return item.getContentLanguage();
    }

    @Override
    public boolean openBookAndRestore(BookItem bi, boolean withRestore) throws InvalidBookException {
        // The withRestore parameter is reused to hold the restore result. Refresh runs only when a
        // closed page was restored. When false is returned, prelayout stays stopped.
        final boolean useRestore = withRestore;

        openBook(bi);
        navigator.stopPrelayout();
        if (useRestore) {
            withRestore = pageLoader.restoreClosedPage();
        }

        if (withRestore) {
            navigator.refresh();
        }
        return withRestore;
    }

    /**
     * Restore the bvmSavedState
     */
    public boolean restoreState(BookItem bi, byte[] bvmSavedState, int index, int length) throws InvalidBookException {
        openBook(bi);
        navigator.stopPrelayout();
        boolean restored = false;
        // A null state or a negative index or length skips the restore. Refresh runs only on
        // success.
        if (bvmSavedState != null && index > -1 && length > -1) {
            restored = pageLoader.restoreState(bvmSavedState, index, length);
        }

        if (restored) {
            navigator.refresh();
        }
        return restored;
    }

    public boolean restoreLastPosition(boolean reflow) {
        navigator.stopPrelayout();
        boolean restored;
        int lastPosition = pageLoader.getLastPosition();
        // A last position of 0 or below opens a fresh page with the given reflow flag and returns
        // false. Refresh runs in both cases.
        if (lastPosition > 0) {
            pageLoader.gotoPosition(lastPosition, true, true);
            restored = true;
        } else {
            pageLoader.openPage(reflow);
            restored = false;
        }

        navigator.refresh();

        return restored;
    }

    /**
     * Return the last position.
     *
     * @return the last book position.
     */
    public int getLastPosition() {
        return pageLoader.getLastPosition();
    }

    public byte[] getStackImageBytes() {
        try {
            // An IOException is logged, and null is returned instead.
            return annotations.getAnnotationStackImage();
        } catch (IOException e) {
            Log.log(8, "Write Error int stackImage", e);
            return null;
        }
    }

    /**
     * Return the TOC item at the given index for the current book
     *
     * @return the TOC item
     */
    public TOCItem getTocItem(int index) throws IOException {

        // Returns null when no book is open or there is no TOC control. Throws whenever the
        // current item reports no TOC.
        TOCItem tocItem = null;
        if (book != null) {

            if (!bookItem.hasToc()) {
                throw new IOException("There is not TOC defined for the current eBook");
            }

            if (tocControl != null) {
                tocItem = tocControl.findItem(book, index);
            }
        }

        return tocItem;
    }

    // convenience method for user level calls

    public short getItemLevel(BookItem fr) {
        // A null item yields -1.
        if (fr == null)
            return -1;

        return fr.getDictionaryCode();
    }

    public int getPageWidth() {
        // With no book open, this returns -1, as getPageHeight does.
        if (book != null)
            return book.header.pageWidth;

        return -1;
    }

    public int getPageHeight() {
        if (book != null)
            return book.header.pageHeight;

        return -1;
    }

    public ArrayList getElementTypes() {
        // The list index matches the element index of currentFrame, the same index getElementInfo
        // takes. The tests run in a fixed order, so an element matching several predicates gets
        // the first matching key. Anything matching none becomes WORD_ELEMENT.
        Vector elements = currentFrame.elements;
        // initialize the array with the right size
        int size = elements.size();
        ArrayList typeList = new ArrayList(size);

        // populate the array with corresponding keys
        for (int i = 0; i < size; i++) {
            LayoutElement element = (LayoutElement) elements.get(i);
            if (element.isImage()) {
                typeList.add(i, IMAGE_ELEMENT);
            } else if (element.isBlank()) {
                typeList.add(i, BREAK_ELEMENT);
            } else if (element.isBreakPoint()) {
                typeList.add(i, ACTIVE_AREA_ELEMENT);
            } else if (element.isLine()) {
                typeList.add(i, HYPHEN_ELEMENT);
            } else if (element.isSpacer()) {
                typeList.add(i, TABLE_ELEMENT);
            } else if (element.isText()) {
                typeList.add(i, TEXT_ELEMENT);
            } else {
                // anything that doesn't fit above, ie. (element.isWordGroup())
                typeList.add(i, WORD_ELEMENT);
            }
        }
        typeList.trimToSize();

        return typeList;
    }

    public String[] getElementInfo(int elementIndex) {
        // The entries are text, x, y, height and width, in that order, with height before width.
        // Text is empty for elements other than text and word groups. An index outside the page's
        // elements throws.
        String[] elementData = new String[5];
        LayoutElement element = (LayoutElement) currentFrame.elements.get(elementIndex);
        // value at elementData[0] can be a String for textElement or wordGroup
        elementData[0] = element.isWordGroup() ? element.toString() : element.isText() ? element.toString() : "";
        elementData[1] = Integer.toString(element.getX());
        elementData[2] = Integer.toString(element.getY());
        elementData[3] = Integer.toString(element.getHeight());
        elementData[4] = Integer.toString(element.getWidth());
        return elementData;
    }

    /**
     * Serves only language 0, with an empty hyphen string, and builds a new Hyphenation per call.
     */
    private class SimpleHyphenationEngine implements HyphenationEngine {
        @Override
        public int[] getLanguageIds() {
            return new int[] { 0 };
        }

        @Override
        public String getHyphenString() {
            return "";
        }

        @Override
        public Hyphenation hyphenate(String lang) {
            return new Hyphenation(lang);
        }
    }

    // amazon specific navigation methods

    public int getStartElementIndex() {
        DisplayableFrame.WordSelectionImpl.ActiveSpan activeSpan = displayableFrame.objectSelector.getSelection();
        // The objectSelector's current selection supplies the run index, and -1 means nothing is
        // selected. The two methods below follow the same pattern.
        return activeSpan == null ? -1 : activeSpan.getStartRun();
    }

    public int getEndElementIndex() {
        DisplayableFrame.WordSelectionImpl.ActiveSpan activeSpan = displayableFrame.objectSelector.getSelection();
        return activeSpan == null ? -1 : activeSpan.getEndRun();
    }

    public int getActiveAreaPosition() {
        ActiveArea activeArea = displayableFrame.objectSelector.getSelectedArea();
        return activeArea == null ? -1 : activeArea.getPosition();
    }

    public int getElementCount() {
        ((DisplayableFrame.WordSelectionImpl) displayableFrame.wordSelector).ensureLayout();
        // This counts word runs, not frame elements, so it matches the run indices used by
        // getSelectableAreas.
        return displayableFrame.wordSelector.getRuns().size();
    }

}
