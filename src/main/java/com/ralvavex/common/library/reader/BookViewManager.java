/*
 * Drives the reading of one opened e-book. It owns the parser, the current frame, the next frame
 * laid out ahead of time, the page history and the annotation side file, and exposes them through
 * public inner objects: layout, navigator, position, object and word selection, annotations,
 * search and table scrolling. Most page moves follow one path: stop the background prelayout, let
 * PageLoader seek the parser and lay out currentFrame through the frame constructor, then call
 * Navigator.refresh, which resets table scrolling and selection and schedules the next page's
 * prelayout on a worker thread. The navigation, layout and position calls dereference the parser,
 * book and frames, so a book must first be opened with openBook or openBookAndRestore.
 * historySaving keeps each page laid out since the last jump, with its start, number, tag stack
 * and parser state, and its top entry is what gets serialized for bookmarks, annotations and saved
 * reading positions.
 */
package com.ralvavex.common.library.reader;

import com.amazon.ebook.util.DisplayInfo;
import com.amazon.system.drawing.Dimension;
import com.amazon.system.drawing.Font;
import com.amazon.system.drawing.FontFactory;
import com.amazon.system.drawing.Graphics;
import com.amazon.system.drawing.ImageFactory;
import com.amazon.system.drawing.LineMetrics;
import com.amazon.system.security.Security;
import com.amazon.system.util.Utilities;
import com.ralvavex.common.MobiBidiSupportCommon;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.library.PersistentSetting;
import com.ralvavex.common.library.historizer.Historizable;
import com.ralvavex.common.library.historizer.HistoryManager;
import com.ralvavex.common.library.historizer.HistoryManagerTool;
import com.ralvavex.common.library.historizer.RestoreStateException;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.library.reader.hyphenation.HyphenationEngine;
import com.ralvavex.common.library.reader.indexes.Index;
import com.ralvavex.common.library.reader.indexes.IndexException;
import com.ralvavex.common.library.reader.indexes.TOCIndexControl;
import com.ralvavex.common.library.reader.indexes.TOCItemImpl;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.AttributeStack;
import com.ralvavex.common.parser.EBookDTD;
import com.ralvavex.common.parser.EBookParser;
import com.ralvavex.common.parser.HTMLEBookParser;
import com.ralvavex.common.parser.HistorySaving;
import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TXTEBookParser;
import com.ralvavex.common.parser.TagAndAttributeStack;
import com.ralvavex.common.parser.TagStack;
import com.ralvavex.common.parser.TextProperties;
import com.ralvavex.common.parser.UnicodeUtils;
import com.ralvavex.common.parser.javascript.CondIndexSearchFunction;
import com.ralvavex.common.parser.javascript.FilteredIndexSearchFunction;
import com.ralvavex.common.parser.javascript.IndexSearchFunction;
import com.ralvavex.common.parser.javascript.JavaScriptFunction;
import com.ralvavex.common.parser.javascript.JavaScriptFunctionCallParser;
import com.ralvavex.common.parser.styles.EBookCSS;
import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.common.parser.styles.StyleStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The inner classes are non-static and share this object's fields directly. For example, the page
 * PageLoader lays out into currentFrame is what Layout.draw, ObjectSelection and TableNavigation
 * read back through displayableFrame. As a Historizable, save writes the book identifier and then
 * the page loader state. restore reads them back in that order and reopens the book only when the
 * identifier differs from the open one.
 */
public class BookViewManager implements Historizable {
    // Reference DPI used to scale the image sizes given by the book.
    public static final int REFERENCE_DPI = 212;

    private static final int NONE = -1;

    /**
     * This class manages the layout and display process.
     */
    public class Layout {

        /**
         * Read only by draw, where it decides whether a selected scroll button is painted
         * highlighted; setFocused changes it.
         */
        private boolean focused = true;

        /**
         * Private, so the only instance is the one BookViewManager creates in its layout field.
         */
        private Layout() {}

        /**
         * Sets the paragraph spacing to the given value and redraws the current page if necessary.
         *
         * @param newParagraphSpacing the new paragraph spacing
         * @return true if the current page has been redrawn, false otherwise
         */
        public boolean setParagraphSpacing(int newParagraphSpacing) {
            // The check only logs; a non-positive value is still stored on the next line.
            Log.logIf(8, newParagraphSpacing <= 0, "Invalid newParagraphSpacing=" + newParagraphSpacing);
            frameConstructor.layoutParams.setParagraphSpacing(newParagraphSpacing);
            // A relayout happens only when a book is open and the history holds the current page.
            // Otherwise the new spacing is just stored and applies from the next layout.
            if (pageStyle != null && parser != null && historySaving.size() > 0) {
                Log.logDevFeature("TABLE_FEATURE", "[setDefaultParagraphSpacing] setDefaultParagraphSpacing asked... redraw");
                // Background prelayout is stopped first because it lays out from the same parser
                // that parseKnownPage is about to reseek.
                navigator.stopPrelayout();
                // Re-lays the current page from the history top: its page number, its tag stack
                // and its start position. saveState is true, so the history is reset to this
                // single page, and positionLimit caps where the page may end.
                pageLoader.parseKnownPage(historySaving.getPageNumber(), historySaving.getTagStack(), historySaving.getPosition(), true, positionLimit);
                // refresh resets table scrolling and selection for the new layout and schedules a
                // fresh prelayout of the next page.
                navigator.refresh();
                return true;
            }
            // False tells the caller that nothing was redrawn; the value waits for the next
            // layout.
            return false;
        }

        /**
         * The paragraph indentation is redefined to the value given and if
         * necessary, the current page is redrawn.
         *
         * @param newParagraphIndentation the value for the indentation
         * @return boolean redraw necessary
         */
        public boolean setParagraphIndentation(int newParagraphIndentation) {
            // Only logged, as in setParagraphSpacing; the value is stored regardless.
            Log.logIf(8, newParagraphIndentation <= 0, "Invalid newParagraphSpacing="
                    + newParagraphIndentation);
            frameConstructor.layoutParams.setParagraphIndentation(newParagraphIndentation);
            // Same relayout path as setParagraphSpacing: stop prelayout, re-lay the history top
            // with a reset history, then refresh.
            if (pageStyle != null && parser != null && historySaving.size() > 0) {
                Log.logDevFeature("TABLE_FEATURE", "[setDefaultParagraphIndentation] setDefaultParagraphIndentation asked... redraw");
                navigator.stopPrelayout();
                pageLoader.parseKnownPage(historySaving.getPageNumber(), historySaving.getTagStack(), historySaving.getPosition(), true, positionLimit);
                navigator.refresh();
                return true;
            }
            return false;
        }

        /**
         * this method reinitialize the size and redraw the book if necessary.
         *
         * @param windowWidth
         *            the width of the screen
         * @param windowHeight
         *            the height of the screen
         */
        public boolean setSize(int windowWidth, int windowHeight) {
            // Rejects sizes that leave no room inside the margins. For example, with xMargin 40 a
            // width of 40 or less is refused. Nothing is changed and false is returned.
            if (windowWidth <= 0 || windowHeight <= 0 || windowWidth - xMargin <= 0 || windowHeight - yMargin <= 0) {
                return false;
            }
            // An unchanged size returns true without a relayout, meaning the existing frame only
            // needs to be redrawn.
            if (width == windowWidth && height == windowHeight) {
                Log.log(4,
                        "setSize called but this is the same size as before --> page is not recalculated but can be redrawn");
                return true;
            }
            // Worked out before width and height change, so the prelayout can be stopped while the
            // old geometry is still in place.
            boolean redraw = (pageStyle != null) && (parser != null) && (historySaving.size() > 0);
            Log.logDevFeature("TABLE_FEATURE", "[setSize] setSize asked... redraw:" + redraw);
            if (redraw) {
                navigator.stopPrelayout();
            }
            // The new size is read by layoutFrame, TableNavigation and the page-count estimates,
            // so it must be stored before the relayout below.
            width = windowWidth;
            height = windowHeight;
            Log.logIf(8, width <= 0 || height <= 0, "size invalid:width=" + width + "; height=" + height);
            Log.logIf(8, width - xMargin <= 0 || height - yMargin <= 0,
                    "size incompatible with margin:width-xMargin=" + (width - xMargin) + "; height-yMargin=" + (height - yMargin));
            // Each frame is resized on its own. nextFrame exists only once prelayout utilities
            // have been supplied (see setUtilities and openBook).
            if (currentFrame != null) {
                currentFrame.resize(imageFactory, windowWidth, windowHeight);
            }
            if (utilities != null && nextFrame != null) {
                nextFrame.resize(imageFactory, windowWidth, windowHeight);
            }
            // The page is re-laid from the history top at the new size, with the history reset to
            // that page.
            if (redraw) {
                pageLoader.parseKnownPage(historySaving.getPageNumber(), historySaving.getTagStack(), historySaving.getPosition(), true, positionLimit);
                navigator.refresh();
            }
            // True only when a book page was actually relaid out.
            return redraw;
        }

        public BookViewSettings getSettings() {
            return settings;
        }

        /**
         * Rebuilds the highlight and note decorations of the displayed frame from the cached
         * annotations of the current page. Callers set currentPageAnnotations to null first when
         * the annotation set changed, which makes getCurrentPageAnnotations query the side file
         * again.
         */
        void updateAnnotations() {
            AnnotationItem[] ai = annotations.getCurrentPageAnnotations();
            applyAnnotations(currentFrame, ai);
        }

        /**
         * Turns annotations into (start, end, color) decorations. Type 4 items use their own
         * color. Type 2 items are decorated only while showNotes is on, and then with a value
         * combined from the background and text colors. Every other type keeps -1 and is skipped.
         * The frame's decoration list is replaced, not extended.
         */
        private void applyAnnotations(LayoutedFrame lf, AnnotationItem[] ai) {
            int hash = IntTriple.combineHash(settings.getBackgroundColor(), settings.getTextColor());
            Vector decorations = new Vector<>();
            for (int n = 0; n < ai.length; ++n) {
                int color = -1;
                if (ai[n].getType() == 4) {
                    color = ai[n].getColor();
                } else if (showNotes && (ai[n].getType() == 2)) {
                    color = hash;
                }
                if (color != -1) {
                    decorations.addElement(new IntTriple(ai[n].getStartPosition(), ai[n].getEndPosition(), color));
                }
            }
            // Passing an empty vector clears all decorations, for example when the page has no
            // annotations.
            lf.setDecorations(decorations);
        }

        /**
         * this method redraws the current page.
         */
        public void updatePage() {
            // Unlike the other setters, this also checks historySaving for null, since it may run
            // before any book is open.
            boolean redraw = historySaving != null && pageStyle != null && parser != null
                    && historySaving.size() > 0;
            Log.logDevFeature("TABLE_FEATURE", "[updatePage] updatePage asked... redraw:" + redraw);
            if (redraw) {
                navigator.stopPrelayout();
            }
            // Settings are applied even without a laid-out page. applySettings reads
            // book.header.language, so a book must have been opened or loaded.
            applySettings();
            if (redraw) {
                pageLoader.parseKnownPage(historySaving.getPageNumber(), historySaving.getTagStack(), historySaving.getPosition(), true,
                        positionLimit);
                navigator.refresh();
            }
        }

        /**
         * Actually update the settings of the engine.
         */
        private void applySettings() {
            // The value 4 when bold and 1 otherwise goes to the StyleDescriptor, while the font
            // itself is created with the style stored in the settings.
            int fontStyle = settings.isBold() ? 4 : 1;
            Font font = fontFactory.createFont(settings.getFontName(), settings.getFontSize(),
                    settings.getFontStyle(), false, false);
            pageStyle = new StyleDescriptor(fontFactory, new TextProperties(font, false,
                    settings.getTextColor(), 0xffffff, 0, 0, book.header.language), (short) fontStyle);
            // the margins the host sets: the left one for both sides, the top one for top and bottom
            xMargin = settings.getMarginLeft();
            yMargin = settings.getMarginTop();
            tableSpacing = settings.getTableSpacing();
            backgroundColor = settings.getBackgroundColor();
            highlightColor = settings.getHighlightColor();
            // -1 means no limit: createMainFrame turns any negative limit into Integer.MAX_VALUE.
            positionLimit = settings.getPositionLimit();
            frameConstructor.layoutParams.setLineSpacing(settings.getLineSpacing());
            frameConstructor.setDefaultStyle(pageStyle);
            // The table controller gets the new background color and table spacing and is then
            // reset, so the next layout starts from a clean controller state.
            frameConstructor.tableController.configure(backgroundColor, tableSpacing, imageFactory);
            frameConstructor.tableController.reset();
            // These are static fields of StyleDescriptor, so they affect every style descriptor in
            // the process, not only this book's.
            StyleDescriptor.textRendering = settings.getTextRendering();
            StyleDescriptor.defaultAlignment = settings.getDefaultAlignment();
        }

        /**
         * Sets if antialias should be enabled for some fonts.
         * This updates dynamically the {@link #pageStyle} field.
         *
         * @param enabled
         *                the value
         */
        public void setAntialias(boolean enabled) {
            // Needs pageStyle, which exists only after applySettings has run (from openBook or
            // updatePage).
            pageStyle.setAntialias(enabled);
        }

        /**
         * The page is drawn at the current position on a canvas.
         *
         * @param g Graphics object to draw on.
         */
        public void draw(Graphics g) {
            // The frame is painted first. When a table on the page can scroll, the four margin
            // bands are then filled with the background, covering any scrolled table content that
            // reaches past the text box, and the scroll buttons are drawn over them.
            if (displayableFrame != null) {
                displayableFrame.draw(g, width, height, backgroundColor, focused);
            }
            // Margins and buttons are drawn only while a table can scroll in either direction.
            if (tableNavigation.canScroll(TableNavigation.LEFT) || tableNavigation.canScroll(TableNavigation.RIGHT)) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, width, yMargin);
                g.fillRect(0, height - yMargin, width, yMargin);

                g.fillRect(0, 0, xMargin, height);
                g.fillRect(width - xMargin, 0, xMargin, height);
                if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                    // The left button is highlighted when selectedItem is SELECTION_RIGHT_PAGE,
                    // and the right one when it is SELECTION_LEFT_PAGE; selectAt and getType use
                    // the same pairing. Highlighting also needs the view to be focused.
                    if (objectSelection.selectedItem == ObjectSelection.SELECTION_RIGHT_PAGE && focused) {
                        applicationCommands.drawScrollButton(g, TableNavigation.LEFT, true);
                    } else {
                        applicationCommands.drawScrollButton(g, TableNavigation.LEFT, false);
                    }
                }
                if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                    if (objectSelection.selectedItem == ObjectSelection.SELECTION_LEFT_PAGE && focused) {
                        applicationCommands.drawScrollButton(g, TableNavigation.RIGHT, true);
                    } else {
                        applicationCommands.drawScrollButton(g, TableNavigation.RIGHT, false);
                    }
                }
            }
        }

        /**
         * Draw overlay on top of the main draw method.
         *
         * @param g The graphics.
         */
        public void drawOverlay(Graphics g) {
            if (displayableFrame != null) {
                // The overlay is drawn at the origin rather than at the margin offsets, with the
                // manager passed in.
                displayableFrame.drawOverlay(g, 0, 0, BookViewManager.this);
            }
        }

        /**
         * Returns the default text font used for rendering the pages.
         *
         * @return the font
         */
        public Font getFont() {
            return pageStyle.getFont();
        }

        /**
         * Sets the object responsible for doing pre-layout in background.
         *
         * @param utilities the object
         */
        public void setUtilities(Utilities utilities) {
            // A null value is accepted. Prelayout is then off, because stopPrelayout, nextPage and
            // updateState all test utilities.
            Log.logIf(8, utilities == null, "utilities is null --> the prelayouting is not enabled");
            BookViewManager.this.utilities = utilities;
            // A next frame is created only when a book already has a current frame; an existing
            // one is brought to the current size instead.
            if (nextFrame == null && currentFrame != null) {
                nextFrame = new LayoutedFrame(imageFactory, width, height);
            } else if (nextFrame != null) {
                nextFrame.resize(imageFactory, width, height);
            }
        }

        /**
         * Sets if the document bears right-to-left text.
         *
         * @param rightToLeft    true for enabling it, false for disabling it
         */
        public void setRightToLeft(boolean rightToLeft) {
            // Read by parseImage to choose the order in which the image source attributes are
            // tried.
            BookViewManager.this.rightToLeft = rightToLeft;
        }

        /**
         * This method is used to give the focus to the eBookReader.
         *
         * @param focused       true for having the focus
         */
        public void setFocused(boolean focused) {
            // Focus only affects whether the selected scroll button is drawn highlighted.
            this.focused = focused;
        }

        /**
         * Sets a hyphenation engine to be used during the layout process.
         *
         * @param locale language flags
         * @param hyphenator engine to be used for hyphenation
         *
         * @return <code>true</code> if the engine would be used successfully.
         */
        public boolean setHyphenation(int locale, HyphenationEngine hyphenator) {
            // Nothing is relaid out here. Like the justification setters below, the change shows
            // on the current page only after the next layout, such as updatePage.
            return frameConstructor.layoutParams.setHyphenation(locale, hyphenator);
        }

        /**
         * Sets the text justification mode.
         *
         * @param justification value from {@link BookViewSettings}.
         */
        public void setJustification(int justification) {
            frameConstructor.layoutParams.setJustification(justification);
        }

        /**
         * Resets the text justification mode.
         */
        public void resetJustification() {
            frameConstructor.layoutParams.resetJustification();
        }
    }

    /**
     * Read-only views of the reading position. Positions are offsets into the book text, compared
     * against the header's text length. Page numbers and counts come from EBook's page-geometry
     * estimate, not from counting laid-out pages.
     */
    public class Position {

        private Position() {}

        public int getPageNumber() {
            return pageNumber;
        }

        /**
         * Computes the page index of the saved position with the font, the margin
         * and the line spacing set.
         *
         * @return the page index
         */
        public int getPageIndex() {
            // The geometry is set from the current size and font height before each estimate,
            // because the page count depends on them. The count is taken over the distance from
            // the body start, so text before bookBeginPosition is not counted.
            book.setPageGeometry(width, height, pageStyle.getFont().getHeight());
            return book.getPageCount(historySaving.getPosition() - bookBeginPosition);
        }

        public int getPageCount() {
            return getTotalPages();
        }

        /**
         * Calculates the page count of the book.
         *
         * @return total pages
         */
        public int getTotalPages() {
            // Same estimate, taken over the whole text after the body start.
            book.setPageGeometry(width, height, pageStyle.getFont().getHeight());
            return book.getPageCount(book.header.getTextLength() - bookBeginPosition);
        }

        public int getPageEnd() {
            // Returns the position where the current page ends, which parseNextPage also uses as
            // the start of the following page.
            return currentFrame.getPageIndex();
        }

        public int getPageBegin() {
            return currentFrame.getPageBeginPosition();
        }

        public int getBookType() {
            return bookItem.getBookType();
        }

        /**
         * The current offset of the opened document
         */
        public int getSavedPosition() {
            // The start of the displayed page, taken from the history top; most saves and
            // annotations use this value as their position.
            return historySaving.getPosition();
        }

        /**
         * Get the TocSection corresponding to the current page
         *
         * @return the TOCSection
         * @throws java.io.IOException
         *             if there is no TOC or the section can't be read
         */
        public TOCItem getCurrentTocItem() throws IOException {
            TOCItem tocItem = null;
            int order = getSavedPosition();

            // The three TOC lookups share one order of checks. No book gives null, a book without
            // the TOC flag throws, a TOC that failed to load (tocControl null) gives null, and an
            // end of stream during the search is rethrown as IOException. The section found is the
            // one containing the saved page start.
            if (book == null) {
                return null;
            } else if (!bookItem.hasToc()) {
                throw new IOException("There is not TOC defined for the current eBook");
            } else if (tocControl == null) {
                return tocItem;
            }
            try {
                // findItem searches the loaded TOC index for the section covering this position.
                tocItem = tocControl.findItem(book, order);
            } catch (EOFException e) {
                Log.log(8, "EOFException when trying to get the section from position");
                throw new IOException("EOFException when trying to get the section from position");
            }
            return tocItem;
        }

        /**
         * Get the Previous TOCSection from the current position
         *
         * @return the TOCSection
         * @throws java.io.IOException
         *             if there is no TOC or the section can't be read
         */
        public TOCItem getPreviousTocItem() throws IOException {
            TOCItem tocItem = null;
            int order = getSavedPosition();

            if (book == null) {
                return null;
            } else if (!bookItem.hasToc()) {
                throw new IOException("There is not TOC defined for the current eBook");
            } else if (tocControl == null) {
                return tocItem;
            }
            try {
                // Neighbouring sections are looked up only when the current one was found;
                // otherwise null is returned.
                tocItem = tocControl.findItem(book, order);
                if (tocItem != null) {
                    tocItem = tocControl.getPrevious(tocItem);
                }
            } catch (EOFException e) {
                Log.log(8, "EOFException when trying to get the section from position");
                throw new IOException("EOFException when trying to get the section from position");
            }
            return tocItem;
        }

        /**
         * Get the Next TOCSection from the current position
         *
         * @return the TOCSection
         * @throws java.io.IOException
         *             if there is no TOC or the section can't be read
         */
        public TOCItem getNextTocItem() throws IOException {
            TOCItem tocItem = null;
            int order = getSavedPosition();

            if (book == null) {
                return null;
            } else if (!bookItem.hasToc()) {
                throw new IOException("There is not TOC defined for the current eBook");
            } else if (tocControl == null) {
                return tocItem;
            }
            try {
                tocItem = tocControl.findItem(book, order);
                if (tocItem != null) {
                    tocItem = tocControl.getNext(tocItem);
                }
            } catch (EOFException e) {
                Log.log(8, "EOFException when trying to get the section from position");
                throw new IOException("EOFException when trying to get the section from position");
            }
            return tocItem;
        }

        /**
         * Calculates the user location corresponding to the saved position.
         *
         * @return user location
         */
        public int getUserLocation() {
            // Uses the page start, while getCurrentUserLocation uses the page end. The two differ
            // by about two thirds of the page length.
            return toUserLocation(historySaving.getPosition());
        }

        /**
         * Calculate the user location corresponding to the end of the current page
         *
         * @return user location
         */
        public int getCurrentUserLocation() {
            // Example: a page ending at position 4500 gives 9000 / 3 + 100 = 3100.
            return toUserLocation(currentFrame.getPageIndex());
        }

    }

    /**
     * Focus over the targets of the displayed page. selectedItem holds either a non-negative index
     * into the frame's active areas, or one of the negative SELECTION_ constants for the page
     * itself, its top or bottom, or one of the two table scroll buttons. Every change goes through
     * applySelection, which brings the frame's object selector and the word selection in line with
     * it.
     */
    public class ObjectSelection {
        public static final int NO_SELECTION = -1;
        /**
         * A link that will jump to an other position in the book
         */
        public static final int LINK = 0;
        /**
         * A link that need to be open using the default browser
         */
        public static final int EXTERNAL_LINK = 1;

        /**
         * A link that will open an other book
         */
        public static final int BOOK_LINK = 2;

        /**
         * A link to an image
         */
        public static final int IMAGE = 3;
        public static final int INDEX = 4;
        public static final int IMAGE_LINK = 5;
        public static final int TITLE = 6;
        public static final int PHONE_NUMBER = 7;
        public static final int BACK = 8;
        public static final int SCROLL_LEFT = 9;
        public static final int SCROLL_RIGHT = 10;
        public static final int DICTIONARY = 11;

        /**
         * Negative sentinels kept apart from area indices, which start at 0, and from NO_SELECTION
         * (-1).
         */
        private static final int SELECTION_TOP_MOST = -106;
        private static final int SELECTION_TOP = -105;
        private static final int SELECTION_BOTTOM = -104;
        /**
         * Going by the code, SELECTION_LEFT_PAGE stands for the right scroll button and
         * SELECTION_RIGHT_PAGE for the left one: getType maps them to SCROLL_RIGHT and
         * SCROLL_LEFT, and draw highlights the buttons that way.
         */
        private static final int SELECTION_LEFT_PAGE = -103;
        private static final int SELECTION_PAGE = -102;
        private static final int SELECTION_RIGHT_PAGE = -101;

        /**
         * Starts on the page itself, with no target highlighted.
         */
        private int selectedItem = SELECTION_PAGE;
        /**
         * When true, stop, word-selection stop and table scrolling move the focus on to the first
         * available target instead of leaving it on the page.
         */
        private boolean keepSelection = false;

        private ObjectSelection() {}

        /**
         * enable or disable the hold of the active area selection.
         *
         * @param value         true for having the selection on. It's false by default.
         */
        public void setKeepSelection(boolean value) {
            keepSelection = value;
        }

        /**
         * adjusts the selection mode to the first available target.
         */
        private void adjustSelection() {
            // Acts only from the page or bottom states. From the page it takes the first target in
            // left-to-right order: left scroll button, then area 0, then right scroll button. From
            // the bottom it takes the last: right scroll button, then the last area, then left
            // scroll button. Example: with 3 areas and no scrollable table, page moves to area 0
            // and bottom to area 2. With no target the state stays.
            int availableActiveAreas = displayableFrame.objectSelector.getAreaCount();
            switch (objectSelection.selectedItem) {
                case (SELECTION_BOTTOM):
                    if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                        selectedItem = SELECTION_LEFT_PAGE;
                        objectSelection.applySelection();
                    } else if (availableActiveAreas > 0) {
                        objectSelection.selectedItem = availableActiveAreas - 1;
                        objectSelection.applySelection();
                    } else if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                        selectedItem = SELECTION_RIGHT_PAGE;
                        objectSelection.applySelection();
                    }
                    break;
                case (SELECTION_PAGE):
                    if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                        selectedItem = SELECTION_RIGHT_PAGE;
                        objectSelection.applySelection();
                    } else if (availableActiveAreas > 0) {
                        objectSelection.selectedItem = 0;
                        objectSelection.applySelection();
                    } else if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                        selectedItem = SELECTION_LEFT_PAGE;
                        objectSelection.applySelection();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * normalizes the selection when the selection is kept.
         */
        private void prepare() {
            // Runs only when keepSelection is on; otherwise the focus stays on the page.
            if (!keepSelection) {
                return;
            }
            adjustSelection();

        }

        /**
         * ensures that the selection on the page is in sync with the internal
         * state
         */
        private void applySelection() {
            // The page, top and bottom states switch the object selector off. The scroll-button
            // states also stop any word selection. An area index stops word selection first, then
            // selects that area and activates the selector.
            switch (selectedItem) {
                case SELECTION_TOP_MOST:
                case SELECTION_TOP:
                case SELECTION_BOTTOM:
                case SELECTION_PAGE:
                    if (displayableFrame.objectSelector.isActive()) {
                        displayableFrame.objectSelector.setActive(false);
                    }
                    break;
                // Scroll buttons are drawn by Layout.draw rather than by the selector, so the
                // selector is switched off.
                case SELECTION_LEFT_PAGE:
                case SELECTION_RIGHT_PAGE:
                    wordSelection.stop();
                    if (displayableFrame.objectSelector.isActive()) {
                        displayableFrame.objectSelector.setActive(false);
                    }
                    break;
                // Any non-negative value is taken as an area index.
                default:
                    wordSelection.stop();
                    displayableFrame.objectSelector.select(selectedItem);
                    if (!displayableFrame.objectSelector.isActive()) {
                        displayableFrame.objectSelector.activate();
                    }
                    break;
            }
        }

        /**
         * moves the selection to the next available object (link/table) below
         * the current one (if possible)
         *
         * @return true if the selection has moved
         */
        public boolean moveDown() {
            // Moving down only leaves the page-level states. Once an area or a scroll button is
            // selected, it returns true without changing anything. From top-most or bottom it
            // takes the last target, from top or page the first; false means the page has no
            // target at all.
            int availableActiveAreas = displayableFrame.objectSelector.getAreaCount();
            switch (selectedItem) {
                case SELECTION_TOP_MOST:
                case SELECTION_BOTTOM:
                    if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                        selectedItem = SELECTION_LEFT_PAGE;
                    } else {
                        if (availableActiveAreas > 0) {
                            selectedItem = availableActiveAreas - 1;
                        } else if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                            selectedItem = SELECTION_RIGHT_PAGE;
                        } else {
                            return false;
                        }
                    }
                    applySelection();
                    return true;

                case SELECTION_TOP:
                case SELECTION_PAGE:
                    if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                        selectedItem = SELECTION_RIGHT_PAGE;
                    } else {
                        if (availableActiveAreas > 0) {
                            selectedItem = 0;
                        } else if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                            selectedItem = SELECTION_LEFT_PAGE;
                        } else {
                            return false;
                        }
                    }
                    applySelection();
                    return true;
                default:
                    break;
            }
            // Reached for area indices and scroll buttons, which are left as they are.
            return true;
        }

        /**
         * resets the selection
         */
        public void stop() {
            // Back to the page state; with keepSelection on, prepare then moves the focus to the
            // first target.
            clearSelection();
            prepare();
        }

        /**
         * moves the selection to the next available object on the right side of
         * the current one (if possible)
         *
         * @return true if the selection has moved
         */
        public boolean moveRight() {
            // Order across the page, left to right: left scroll button (SELECTION_RIGHT_PAGE),
            // areas 0 to n-1, right scroll button (SELECTION_LEFT_PAGE). From an area index it
            // picks the next area, or the right button after the last area. Example: with 3 areas,
            // index 2 moves to the right button if the table can scroll right, and otherwise
            // returns false.
            int availableActiveAreas = displayableFrame.objectSelector.getAreaCount();
            // The candidate is kept apart from selectedItem, so a refused move leaves the current
            // focus untouched.
            int currentSelectedItem = selectedItem;
            switch (selectedItem) {
                case SELECTION_TOP_MOST:
                    return false;
                case SELECTION_TOP:
                    return false;
                case SELECTION_BOTTOM:
                case SELECTION_PAGE:
                    if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                        currentSelectedItem = SELECTION_RIGHT_PAGE;
                    } else if (availableActiveAreas > 0) {
                        currentSelectedItem = 0;
                    } else if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                        currentSelectedItem = SELECTION_LEFT_PAGE;
                    } else {
                        return false;
                    }
                    selectedItem = currentSelectedItem;
                    applySelection();
                    return true;
                case SELECTION_LEFT_PAGE:
                    return false;
                case SELECTION_RIGHT_PAGE:
                    if (availableActiveAreas > 0) {
                        currentSelectedItem = 0;
                    } else if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                        currentSelectedItem = SELECTION_LEFT_PAGE;
                    } else {
                        return false;
                    }
                    selectedItem = currentSelectedItem;
                    applySelection();
                    return true;
                default:
                    break;
            }
            // Only area indices get here, since every other state returned inside the switch.
            if (currentSelectedItem >= availableActiveAreas - 1) {
                if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                    currentSelectedItem = SELECTION_LEFT_PAGE;
                } else {
                    return false;
                }
            } else {
                ++currentSelectedItem;
            }
            selectedItem = currentSelectedItem;
            applySelection();
            return true;
        }

        /**
         * moves the selection to the next available object on the left side of
         * the current one (if possible)
         *
         * @return true if the selection has moved
         */
        public boolean moveLeft() {
            // Mirror of moveRight. From page or bottom it moves only while keepSelection is off,
            // starting at the rightmost target; with keepSelection on it returns false.
            int availableActiveAreas = displayableFrame.objectSelector.getAreaCount();
            switch (selectedItem) {
                case SELECTION_TOP_MOST:
                    return false;
                case SELECTION_TOP:
                    return false;
                case SELECTION_BOTTOM:
                case SELECTION_PAGE:
                    // Same rightmost-first order as adjustSelection from the bottom state.
                    if (!keepSelection) {
                        if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                            selectedItem = SELECTION_LEFT_PAGE;
                            applySelection();
                            return true;
                        } else if (availableActiveAreas > 0) {
                            selectedItem = availableActiveAreas - 1;
                            applySelection();
                            return true;
                        } else if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                            selectedItem = SELECTION_RIGHT_PAGE;
                            applySelection();
                            return true;
                        }
                    }
                    return false;
                case SELECTION_LEFT_PAGE:
                    if (availableActiveAreas > 0) {
                        selectedItem = availableActiveAreas - 1;
                    } else if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                        selectedItem = SELECTION_RIGHT_PAGE;
                    } else {
                        return false;
                    }
                    applySelection();
                    return true;
                case SELECTION_RIGHT_PAGE:
                    return false;
                default:
                    // Area 0 moves to the left scroll button when the table can scroll left; any
                    // higher index steps back by one.
                    if (selectedItem == 0) {
                        if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                            selectedItem = SELECTION_RIGHT_PAGE;
                        } else {
                            return false;
                        }
                    } else {
                        --selectedItem;
                    }
                    applySelection();
                    return true;
            }
        }

        /**
         * if the given point (x,y) is on top of some link/table or a button, it
         * returns which kind of link/table or button that is (and also selects
         * that link/table if 'activate' is true).
         *
         * @param x         the x-coordinate of the point to test
         * @param y         the y-coordinate of the point to test
         * @param activate  true to select also the link under the point
         * @return the object on top of the point
         */
        public int selectAt(int x, int y, boolean activate) {
            // Scroll buttons are tested before page areas, so a button drawn over text wins.
            // Without activate it only reports what is under the point: the negative SELECTION_
            // constant for a button, or the value from findAt for the page.
            if (tableNavigation.canScroll(TableNavigation.LEFT) && applicationCommands.isScrollButtonAt(x, y, TableNavigation.LEFT)) {
                if (activate) {
                    selectedItem = SELECTION_RIGHT_PAGE;
                    applySelection();
                    return selectedItem;
                }
                return SELECTION_RIGHT_PAGE;
            } else if (tableNavigation.canScroll(TableNavigation.RIGHT) && applicationCommands.isScrollButtonAt(x, y, TableNavigation.RIGHT)) {
                if (activate) {
                    selectedItem = SELECTION_LEFT_PAGE;
                    applySelection();
                    return selectedItem;
                }
                return SELECTION_LEFT_PAGE;
            } else {
                // The value from findAt also becomes selectedItem when activating.
                int type = displayableFrame.objectSelector.findAt(x, y);
                if (type != NO_SELECTION && activate) {
                    selectedItem = type;
                    applySelection();
                }
                return type;
            }

        }

        /**
         * returns the type of the link/table that is currently selected
         * (-1: none, 0: link, 1: external link, 2: book link, 3: image, 4: index, 5: image link, 6: title,
         * 7: phone number, 8: back, 9: scroll left, 10: scroll right, 11: dictionary)
         *
         * @return type of link
         */
        public int getType() {
            // Negative states map to the scroll types for the two buttons and to NO_SELECTION for
            // the rest; an area index asks the frame for the type of its selected area.
            if (0 > selectedItem) {
                switch (selectedItem) {
                    case SELECTION_LEFT_PAGE:
                        return SCROLL_RIGHT;
                    case SELECTION_RIGHT_PAGE:
                        return SCROLL_LEFT;
                    default:
                        return NO_SELECTION;
                }
            } else {
                // The selector may report no selected area even for a non-negative index, which
                // gives NO_SELECTION.
                ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
                int type = NO_SELECTION;
                if (aa != null) {
                    type = aa.getType();
                }
                return type;
            }
        }

        /**
         * Performs specific action regarding the type of the selected object if any.
         * The right action is defined by the use of {@link ApplicationCommands}.
         */
        public boolean performAction() {
            // Negative states other than the two scroll buttons do nothing and return false.
            if (applicationCommands == null) {
                Log.log(8, "perform action but application command is null");
                return false;
            } else if (0 > selectedItem) {
                switch (selectedItem) {
                    case SELECTION_LEFT_PAGE:
                    case SELECTION_RIGHT_PAGE:
                        break;
                    default:
                        return false;
                }
            }
            // Read once up front and possibly null. Then a link jumps to position 0, and external
            // links, titles, phone numbers and dictionaries are given null.
            ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
            switch (getType()) {
                case LINK: {
                    navigator.stopPrelayout();
                    int position = 0;
                    if (aa != null) {
                        position = aa.getPosition();
                    }
                    // No recovery pass, but the old page is saved in the history, so goBack
                    // returns to it.
                    pageLoader.gotoPosition(position, false, true);
                    navigator.refresh();
                    applicationCommands.repaint();
                    return true;
                }
                case (EXTERNAL_LINK): {
                    String url = null;
                    if (aa != null) {
                        url = aa.getAddress();
                    }
                    applicationCommands.openExternalLink(url);
                    return true;
                }
                case (BOOK_LINK):
                    applicationCommands.openBook(getBookLinkAddress());
                    return true;
                case (IMAGE):
                case (IMAGE_LINK): {
                    // Image actions use the image index kept by the selector rather than the area,
                    // and fail when it is -1.
                    int position = displayableFrame.objectSelector.getImageIndex();
                    if (position != -1) {
                        applicationCommands.showImage(book.getImageRecord(position));
                        return true;
                    }
                    Log.log(8, "performAction:No Image available, please report this issue to Ralvavex.");
                    return false;
                }
                case (INDEX): {
                    // Index actions need an open book and a selected area, as they read both to
                    // build the descriptor.
                    if (bookItem == null || book == null || displayableFrame == null || aa == null) {
                        return false;
                    }
                    // Link mode: none without a filter index, keyed when a filter value is also
                    // present, exact otherwise.
                    int linkType = IndexDescriptor.MODE_NONE;
                    if (aa.getFilterIndex() != null && !aa.getFilterIndex().equals("")) {
                        if (aa.getFilterValue() != null && !aa.getFilterValue().equals("")) {
                            linkType = IndexDescriptor.MODE_KEYED;
                        } else {
                            linkType = IndexDescriptor.MODE_EXACT;
                        }
                    }
                    IndexDescriptor indexDescriptor = new IndexDescriptor(bookItem.getIdentifier(), bookItem.getTitle(),
                            book.header.dictionaryIndex, book.header.inputLanguage, book.header.outputLanguage, aa.getIndexName(), aa.getFilterIndex(),
                            aa.getFilterValue(), aa.getSearchExpression(), aa.getFilterExpression(), linkType);
                    applicationCommands.openIndex(indexDescriptor);
                    return true;
                }
                case (TITLE): {
                    String titolo = null;
                    if (aa != null) {
                        titolo = aa.getTitle();
                    }
                    applicationCommands.showTitle(titolo);
                    return true;
                }
                case (PHONE_NUMBER): {
                    String phone = null;
                    if (aa != null) {
                        phone = aa.getPhoneNumber();
                    }
                    applicationCommands.dial(phone);
                    return true;
                }
                case (BACK): {
                    navigator.goBack();
                    return true;
                }
                case SCROLL_LEFT:
                    tableNavigation.scroll(TableNavigation.LEFT);
                    applicationCommands.repaint();
                    return true;
                case SCROLL_RIGHT:
                    tableNavigation.scroll(TableNavigation.RIGHT);
                    applicationCommands.repaint();
                    return true;
                case DICTIONARY: {
                    String title = null;
                    if (aa != null) {
                        title = aa.getAddress();
                    }
                    applicationCommands.openDictionary(bookItem, title);
                    return true;
                }
                default:
                    Log.log(8, "performAction: case not handled, report this issue to Ralvavex wit code:"
                            + getType());
                    return false;
            }
        }

        /**
         * if a link is selected, it goes to the corresponding position. If no
         * link is selected, nothing is done.
         *
         * @return false if no link found
         */
        public boolean followSelectedLink() {
            // Prelayout is stopped before any check, even when no link turns out to be selected.
            navigator.stopPrelayout();
            ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
            // Type 0 is LINK; only internal links are followed here.
            if (aa != null && aa.getType() == 0) {
                pageLoader.gotoPosition(aa.getPosition(), false, true);
                navigator.refresh();
                return true;
            } else {
                Log.log(8, "followSelectedLink called but no link selected!");
                return false;
            }
        }

        /**
         * gets the url of the current selected external link, if there any.
         *
         * @return the url of the current external link, otherwise null.
         */
        public String getExternalLinkAddress() {
            ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
            // Type 1 is EXTERNAL_LINK.
            if (aa != null && aa.getType() == 1) {
                return aa.getAddress();
            } else {
                Log.log(8, "getExternalLinkAdress called but no external link selected!");
                return null;
            }
        }

        /**
         * gets the book id of the current link to another book, if there is any.
         *
         * @return the book id of the link, otherwise null.
         */
        public String getBookLinkAddress() {
            ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
            // Type 2 is BOOK_LINK.
            if (aa != null && aa.getType() == 2) {
                String address = aa.getAddress();
                // skips the link scheme prefix
                address = address.substring(13).toLowerCase();
                // The rest has been lower-cased, and its first letter is upper-cased when more
                // than two characters remain. For example, a remainder of ABCD becomes Abcd.
                if (address.length() > 2) {
                    address = address.substring(0, 1).toUpperCase() + address.substring(1);
                }
                return address;
            } else {
                Log.log(8, "getBookLinkAdress called but no book link is selected!");
                return null;
            }
        }

        /**
         * gets the raw image data of the current selected image, if there any.
         *
         * @return a raw byte array containing the image.
         */
        public byte[] getImageData() {
            // -1 means no image is selected.
            int position = displayableFrame.objectSelector.getImageIndex();
            if (position != -1) {
                return book.getImageRecord(position);
            } else {
                Log.log(8, "getImagedata called but no image selected!");
                return null;
            }
        }

        /**
         * gets the title of the current selected title, if there any.
         *
         * @return the title as a string
         */
        public String getTitle() {
            ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
            if (aa != null && aa.getType() == 6) {
                return aa.getTitle();
            } else {
                Log.log(8, "getTitle called but no title selected!");
                return null;
            }
        }

        /**
         * gets the phone number of the current selected phone number, if there any.
         *
         * @return the phone number as a string
         */
        public String getPhoneNumber() {
            ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
            if (aa != null && aa.getType() == 7) {
                return aa.getPhoneNumber();
            } else {
                Log.log(8, "getPhoneNumber called but no phone number selected!");
                return null;
            }
        }

        /**
         * gets the selected text corresponding to the current selectable
         * object, if there is any.
         *
         * @return the current selected text
         */
        public String getSelectedText() {
            // Text is taken from the frame the span belongs to, between the area's start and end,
            // capped by MAX_WORD_COUNT.
            DisplayableFrame.WordSelectionImpl.ActiveSpan ae = displayableFrame.objectSelector.getSelection();
            if (ae == null) {
                return null;
            }
            ActiveArea aa = ae.getArea();
            if (aa == null) {
                return null;
            }
            // The span's own frame is used rather than displayableFrame.frame, so spans carried
            // from another frame still resolve.
            return displayableFrame.wordSelector.extractText(ae.getFrame().elements, aa.getStart(), aa.getEnd(),
                    DisplayableFrame.WordSelection.MAX_WORD_COUNT);
        }

        /** Retrieves the current selected object ID.
         *
         * @return an object that have uniquely identify the selected object or null.
         */
        public String getSelectedId() {

            ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
            if (aa == null) {
                return null;
            }
            return aa.getId();
        }

        /**
         * get the metrics of the current selected object.
         *
         * @return the current selected object metrics
         */
        public LineMetrics[] getLineMetrics() {
            return displayableFrame.objectSelector.getLineMetrics();
        }

        /**
         * change the current selectable object.
         *
         * @param i
         *            index of the object to select
         * @return true if the selectable object index is successfully changed.
         */
        public boolean changeSelection(int i) {
            // Allowed only while an area is selected and its type is not -1. The new index goes
            // straight to the selector, and selectedItem is not updated.
            ActiveArea aa = displayableFrame.objectSelector.getSelectedArea();
            if (aa == null || aa.getType() == -1) {
                Log.log(8, "no selectable object is selected --> return false");
                return false;
            }
            // The selector decides whether the index is valid.
            return displayableFrame.objectSelector.select(i);

        }

        /**
         * set selected index. Index must be less than the number of
         * selectable objects and not negative.
         *
         * @param index
         *            index of the object to select
         * @return true if the selectable object index is successfully changed.
         */
        public boolean setSelectedIndex(int index) {
            // The valid range is 0 to areaCount-1; with 3 areas, index 3 is refused.
            if (index < 0) {
                return false;
            } else if (index >= displayableFrame.objectSelector.getAreaCount()) {
                return false;
            }
            this.selectedItem = index;
            applySelection();
            return true;
        }

        private void selectTop() {
            // Sets the bottom state, so a following adjustSelection picks the last target.
            this.selectedItem = SELECTION_BOTTOM;
            applySelection();
        }

        private void clearSelection() {
            // The page state also switches the object selector off through applySelection.
            selectedItem = SELECTION_PAGE;
            applySelection();
        }

        /**
         * Type values follow TableNavigation: 2 (LEFT) asks about the left scroll button and 0
         * (RIGHT) about the right one.
         */
        public boolean isSelected(int type) {
            if (type == 2) {
                return selectedItem == SELECTION_RIGHT_PAGE;
            } else if (type == 0) {
                return selectedItem == SELECTION_LEFT_PAGE;
            }
            return false;
        }

        public void select(int type) {
            // Any other type value leaves selectedItem as it was but still reapplies it.
            if (type == 2) {
                selectedItem = SELECTION_RIGHT_PAGE;
            } else if (type == 0) {
                selectedItem = SELECTION_LEFT_PAGE;
            }
            applySelection();

        }

        private boolean isSelectable() {
            // Only the page-level states count as unselectable; area indices and both scroll
            // buttons are selectable.
            switch (selectedItem) {
                case SELECTION_PAGE:
                    return false;
                case SELECTION_TOP:
                    return false;
                case SELECTION_TOP_MOST:
                    return false;
                case SELECTION_BOTTOM:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * This selects the top of the page.
         *
         * @return true is something is selectable
         */
        public boolean activateTop() {
            // Resets to the page state and then focuses the first target. The result tells whether
            // any target was taken.
            objectSelection.clearSelection();
            objectSelection.adjustSelection();
            return isSelectable();
        }

        /**
         * This selects the bottom of the page.
         *
         * @return true is something is selectable
         */
        public boolean activateBottom() {
            // selectTop sets the bottom state, so adjustSelection then focuses the last target.
            objectSelection.selectTop();
            objectSelection.adjustSelection();
            return isSelectable();
        }

        public boolean hasNavigableTargets() {
            // Same availability test as adjustSelection, without changing any state.
            int availableActiveAreas = displayableFrame.objectSelector.getAreaCount();
            if (tableNavigation.canScroll(TableNavigation.RIGHT)) {
                return true;
            } else if (availableActiveAreas > 0) {
                return true;
            } else if (tableNavigation.canScroll(TableNavigation.LEFT)) {
                return true;
            }
            return false;
        }

    }

    /**
     * Annotation calls for the open book, passed on to the side file held in mbpFile. Without a
     * side file, creating calls return null, boolean calls return false and listing calls return
     * an empty array. Every change sets currentPageAnnotations to null so the cached list for the
     * current page is rebuilt on its next use; some calls also redraw the decorations at once
     * through updateAnnotations.
     */
    public class Annotations extends AnnotationManager {

        private Annotations() {}

        /**
         * Active or disable the display of the bookmarks
         *
         * @param showBookmarks true for displaying the bookmarks, false for hiding them
         */
        public void setShowBookmarks(boolean showBookmarks) {
            // Only type 2 annotations depend on this flag, and it is read the next time
            // decorations are built.
            showNotes = showBookmarks;
        }

        /**
         * Add a bookmark to the current position. If it succeeds, the corresponding
         * annotation is added to the annotation list.
         *
         * @return The bookmark
         */
        public AnnotationItem addBookmark() {
            // A bookmark is named after the first word of the page, or p. plus the page number
            // when the page has no word, for example p.12.
            String word = displayableFrame.wordSelector.getFirstWord();
            if (word.length() <= 0) {
                Log.log(4, "BookMark:no word on the current page");
                word = "p." + position.getPageNumber();
            }
            return addAnnotation(word);
        }

        /**
         * Add a new annotation at the current position
         *
         * @param name The name of the annotation
         * @return Annotation Item or null if the annotation can't be added
         */
        public AnnotationItem addAnnotation(String name) {
            // With no side file nothing can be stored.
            if (mbpFile == null) {
                return null;
            }
            byte[] stackImage;
            // The serialized page state lets openAnnotation later reopen the exact page. If
            // writing it fails, the bookmark is still created without it.
            try {
                stackImage = getAnnotationStackImage();
            } catch (IOException ex) {
                Log.log(8, "Write Error int stackImage", ex);
                stackImage = null;
            }
            // Cleared before the side file changes, so the next read of the page's annotations
            // includes the new one.
            currentPageAnnotations = null;
            return mbpFile.createBookmark(
                    position.getSavedPosition(), position.getPageNumber(), name,
                    stackImage);
        }

        public AnnotationItem addNote(String note) {
            if (mbpFile == null) {
                return null;
            }
            byte[] stackImage;
            try {
                stackImage = getAnnotationStackImage();
            } catch (IOException ex) {
                Log.log(8, "Write Error in stackImage", ex);
                stackImage = null;
            }
            // Same naming rule as addBookmark.
            String word = displayableFrame.wordSelector.getFirstWord();
            if (word.length() <= 0) {
                Log.log(4, "addNote:no word on the current page");
                word = "p." + position.getPageNumber();
            }
            currentPageAnnotations = null;
            // The note covers the page from the saved start to one before the page end position.
            return mbpFile.addNote(position.getSavedPosition(),
                    currentFrame.getPageIndex() - 1, position.getPageNumber(), word,
                    note, stackImage);
        }

        /**
         * Sets the text of a particular annotation.
         * @param annotation the target annotation
         * @param text the new text.
         * @return true in case of success, false otherwise.
         */
        @Override
        public boolean setAnnotationText(AnnotationItem annotation, String text) {
            if (mbpFile == null) {
                return false;
            }
            // The cache is cleared, but the decorations are not redrawn here.
            currentPageAnnotations = null;
            return mbpFile.setAnnotationText(annotation, text);
        }


        @Override
        public boolean removeAnnotation(AnnotationItem annotation) {
            if (mbpFile == null) {
                return false;
            }
            // Unlike setAnnotationText, removal redraws the decorations right away.
            boolean result = mbpFile.removeAnnotation(annotation);
            currentPageAnnotations = null;
            layout.updateAnnotations();
            return result;
        }

        /**
         * Creates an export of the current position.
         *
         * The stack image is included with the export.
         */
        public AnnotationExport createExport() {
            // An export needs an open book, because the state record comes from the page history.
            if (book != null) {
                byte[] stackImage;
                try {
                    stackImage = annotations.getAnnotationStackImage();
                } catch (IOException ex) {
                    Log.log(8, "Write Error int stackImage", ex);
                    stackImage = null;
                }
                AnnotationExport res = new AnnotationExport();
                // An export of the reading position itself: start, end and pos are all the saved
                // page start.
                res.startPosition = position.getSavedPosition();
                res.endPosition = position.getSavedPosition();
                res.pos = position.getSavedPosition();
                res.pageNumber = position.getPageNumber();
                res.flags = 0;
                // Type 128 and flags 0 are written as fixed values.
                res.type = 128;
                res.stackImage = stackImage;
                return res;
            }
            Log.log(8, "no book opened");
            return null;
        }

        public int getStartOffset(AnnotationItem ai) {
            // Converts the annotation's start position through the word selector of the displayed
            // frame.
            return displayableFrame.wordSelector.getOffset(ai.getStartPosition(), true);
        }

        public int getEndOffset(AnnotationItem ai) {
            return displayableFrame.wordSelector.getOffset(ai.getEndPosition(), false);
        }

        public AnnotationItem[] getCurrentPageAnnotations() {
            // Built lazily from the saved page start to the current page end and cached until a
            // change sets it to null. It stays null while no page is laid out.
            if (currentPageAnnotations == null && historySaving != null && currentFrame != null) {
                Log.log(2, "Initialization of curentPageAnnotations");
                currentPageAnnotations = getAnnotationsBetween2(historySaving.getPosition(),
                        currentFrame
                        .getPageIndex());
            }
            return currentPageAnnotations;
        }

        AnnotationItem[] getAnnotationsBetween2(int fromPosition, int toPosition) {
            // Returns an empty array without a side file, so callers such as applyAnnotations can
            // loop over it without a null check.
            if (mbpFile == null) {
                Log.log(8, "getAnnotationsBetween() but not mbp !--> return null");
                return new AnnotationItem[0];
            }
            Log.log(2, "Initialization of curentPageAnnotations");
            return mbpFile.findAnnotations(fromPosition, toPosition);
        }

        /**
         * Open an annotation and goto to the corresponding position
         */
        public void openAnnotation(AnnotationItem annotation) {
            // The page is restored from the state record stored with the annotation; see
            // PageLoader.openAnnotation.
            navigator.stopPrelayout();
            pageLoader.openAnnotation(annotation);
            navigator.refresh();

        }

        @Override
        public AnnotationItem[] getAllAnnotations() {
            // Includes annotations anywhere in the book, not only on the current page.
            if (mbpFile == null) {
                return new AnnotationItem[0];
            }
            return mbpFile.getAllAnnotations();
        }

        byte[] getAnnotationStackImage() throws IOException {
            // Serializes the page loader state for the history top (see writeState). The buffer is
            // sized by getStateSize. Both the sizing and the writing read the top entry's parser
            // state and tag stack, so a page must be in the history.
            int size = pageLoader.getStateSize();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size);
            pageLoader.writeState(byteStream);
            // Only logs a size mismatch; the bytes written are returned anyway.
            Log.logIf(8, byteStream.toByteArray().length != size, "Wrong size");
            return byteStream.toByteArray();
        }

        @Override
        public AnnotationExport exportAnnotation(AnnotationItem ai) {
            // The export and import calls only pass through to the side file.
            if (mbpFile == null) {
                return null;
            }
            return mbpFile.exportAnnotation(ai);
        }

        @Override
        public AnnotationItem importAnnotation(AnnotationExport ae) {
            if (mbpFile == null) {
                return null;
            }
            return mbpFile.importAnnotation(ae);
        }

        @Override
        public boolean containsExport(AnnotationExport ae) {
            if (mbpFile == null) {
                return false;
            }
            return mbpFile.containsExport(ae);
        }

        @Override
        public boolean saveChanges() {
            // Unsaved side-file changes are also flushed when the book is released.
            if (mbpFile == null) {
                return false;
            }
            return mbpFile.saveChanges();
        }
    }

    /**
     * Word-based selection on the displayed frame, built on its word selector, plus dictionary
     * lookups and annotations over the selected range. Starting a word selection puts object
     * selection back on the page, and stopping it returns there too.
     */
    public class WordSelection {
        // used for move selection
        public static final int RIGHT = 0;
        public static final int DOWN = 1;
        public static final int LEFT = 2;
        public static final int UP = 3;

        private WordSelection() {}

        /**
         * starts selecting.
         *
         * @return true if something is selectable, false otherwise.
         */
        public boolean selectNextWord() {
            // Object focus goes back to the page before word selection starts, so the two
            // selectors are not active together.
            objectSelection.clearSelection();
            objectSelection.applySelection();
            return displayableFrame.wordSelector.selectNextWord();
        }

        /**
         * stops the current word selection and re-sets to the 'selection-free'
         * state.
         */
        public void stop() {
            // Does nothing when no word selection is active. Otherwise it drops back to the page
            // state and, with keepSelection on, refocuses the first target.
            if (!displayableFrame.wordSelector.isActive()) {
                return;
            }
            displayableFrame.wordSelector.setActive(false);
            objectSelection.clearSelection();
            objectSelection.prepare();
        }

        public void moveSelection(int dir) {
            // Direction values are the RIGHT, DOWN, LEFT and UP constants above.
            displayableFrame.wordSelector.moveSelection(dir);
        }

        /**
         * tries to extend the current selection in 'dir' and returns true if it
         * has succeeded.
         *
         * @param dir
         *            the direction
         * @return true if the selection has been extended
         */
        public boolean extendSelection(int dir) {
            return displayableFrame.wordSelector.extend(dir);
        }

        /**
         * tries to shrink the current selection in 'dir' and returns true if it
         * has succeeded.
         *
         * @param dir
         *            the direction
         * @return true if the selection has been shrink
         */
        public boolean shrinkSelection(int dir) {
            return displayableFrame.wordSelector.shrink(dir);
        }

        /**
         * Helper method that returns the content of the current
         * (word-based)selection.
         *
         * @return the string corresponding to the content of the current
         *         (word-based) selection
         */
        public String getContent() {
            return displayableFrame.wordSelector.getContent();
        }

        /**
         * Uses the given manager to lookup the selected text in the current
         * book's dictionary.
         *
         * @param manager
         *            the manager to use
         * @return the result list
         * @throws NoDictionaryException
         *             if the book doesn't have a dictionary attached to it.
         * @see #getContent()
         */
        public IndexItem[] lookupWord(BookManager manager, String word) throws NoDictionaryException {
            // A null word means the current selection; see lookupWordInBook.
            return this.lookupWordInBook(manager, word, null);
        }

        /**
         * Uses the given manager to lookup the selected text in the current
         * book's dictionary.
         *
         * @param manager
         *            the manager to use
         * @param item the dictionary or index to lookup in
         * @return the result list
         * @throws NoDictionaryException
         *             if the book doesn't have a dictionary attached to it.
         * @see #getContent()
         */
        public IndexItem[] lookupWordInBook(BookManager manager, String word, BookItem item)
                throws NoDictionaryException {
            // A null word means the current selection, normalized.
            if (word == null) {
                word = UnicodeUtils.normalize(displayableFrame.wordSelector
                        .getContent());
            }
            // Without valid, distinct input and output languages, a single lookup is done in the
            // book language.
            if (book.header.inputLanguage <= -1 || book.header.outputLanguage <= -1
                    || book.header.inputLanguage == book.header.outputLanguage) {
                if (item != null) {
                    return manager.lookup(word, book.header.language, item);
                } else {
                    return manager.lookup(word, book.header.language);
                }
            }
            // Otherwise both languages are searched. The input-language failure is dropped, while
            // the output-language exception is kept for rethrowing.
            IndexItem[] itemsIn = null;
            IndexItem[] itemsOut = null;
            NoDictionaryException nde = null;
            try {
                if (item != null) {
                    itemsIn = manager.lookup(word, book.header.inputLanguage, item);
                } else {
                    itemsIn = manager.lookup(word, book.header.inputLanguage);
                }
            } catch (NoDictionaryException ex) {
                itemsIn = null;
            }
            try {
                if (item != null) {
                    itemsOut = manager.lookup(word, book.header.outputLanguage, item);
                } else {
                    itemsOut = manager.lookup(word, book.header.outputLanguage);
                }

            } catch (NoDictionaryException ex) {
                itemsOut = null;
                nde = ex;
            }
            // If only one lookup succeeds, its results are returned alone. If neither does, the
            // output-language exception is rethrown.
            if (itemsIn == null || itemsOut == null) {
                if (itemsIn != null) {
                    return itemsIn;
                } else if (itemsOut != null) {
                    return itemsOut;
                }
                throw nde;
            } else {
                // The results are joined with the input hits first. Example: 2 input hits and 3
                // output hits give an array of 5, with the output hits at indices 2 to 4.
                IndexItem[] items = new IndexItem[itemsIn.length
                        + itemsOut.length];
                for (int n = 0; n < itemsIn.length; ++n) {
                    items[n] = itemsIn[n];
                }
                for (int n = 0; n < itemsOut.length; ++n) {
                    items[n + itemsIn.length] = itemsOut[n];
                }
                return items;
            }
        }

        /**
         * Highlights the current word selection.
         *
         * @param highlightColor
         *            the color used for highlighting
         * @see WordSelection#annotateSelection(String)
         * @see WordSelection#getContent()
         */
        public AnnotationItem highlightSelection(int highlightColor) {
            // A highlight needs a selection range whose start and end are both not -1. Otherwise
            // nothing is stored and null is returned, even though the state record was already
            // built.
            if (mbpFile == null) {
                return null;
            }
            // A negative color is only logged and still used.
            Log.logIf(8, highlightColor < 0, "highlightColor must be >= 0");
            byte[] stackImage;
            try {
                stackImage = annotations.getAnnotationStackImage();
            } catch (IOException ex) {
                Log.log(8, "Write Error in stackImage", ex);
                stackImage = null;
            }
            // The label falls back to p. plus the page number when the selection text is empty.
            String word = displayableFrame.wordSelector.getContent();
            if (word.length() <= 0) {
                Log.log(4, "highlightSelection:no word currently selected");
                word = "p." + position.getPageNumber();
            }
            int start = displayableFrame.wordSelector.getStart();
            int end = displayableFrame.wordSelector.getEnd();
            AnnotationItem ai = null;
            // Stored with the selection range and the saved page start, so opening the highlight
            // later returns to this page.
            if (start > -1 && end > -1) {
                ai = mbpFile.createHighlight(start, end,
                        position
                        .getSavedPosition(), position.getPageNumber(), word,
                        stackImage, highlightColor);
                // The cache is cleared and the decorations redrawn, so the highlight shows at
                // once.
                currentPageAnnotations = null;
                layout.updateAnnotations();
            }
            return ai;
        }

        /**
         * removes any highlight in the selection.
         */
        public void removeHighlights() {
            if (mbpFile == null) {
                return;
            }
            // Without a selection range nothing is removed.
            int start = displayableFrame.wordSelector.getStart();
            int end = displayableFrame.wordSelector.getEnd();
            if (start > -1 && end > -1) {
                AnnotationItem[] ais = mbpFile.findAnnotations(start, end);
                for (int n = 0; ais != null && n < ais.length; ++n) {
                    AnnotationItem ai = ais[n];
                    // Only type 4 items overlapping the selection are removed; notes and other
                    // types stay. Each removal goes through annotations.removeAnnotation, which
                    // redraws once per item.
                    if (ai.getType() == 4) {
                        annotations.removeAnnotation(ai);
                    }
                }
                currentPageAnnotations = null;
                layout.updateAnnotations();
            }
        }

        /**
         * Returns the annotations within the current selection.
         *
         * @return the annotations, possibly empty
         */
        public AnnotationItem[] getHighlightsInSelection() {
            int start = displayableFrame.wordSelector.getStart();
            int end = displayableFrame.wordSelector.getEnd();
            // Uses getAnnotationsBetween2, so every annotation type in the range is returned, not
            // only highlights.
            if (start > -1 && end > -1) {
                return annotations.getAnnotationsBetween2(start, end);
            }
            return new AnnotationItem[0];
        }

        /**
         * Annotates the current word selection.
         *
         * @param annotationText text of the annotation.
         * @return the new annotation if a selection effectively took place or null otherwise.
         */
        public AnnotationItem annotateSelection(String annotationText) {
            if (mbpFile == null) {
                return null;
            }
            // A null note is refused, while an empty one is accepted.
            if (annotationText == null) {
                Log.log(8, "annotateSelection : the note is null");
                return null;
            }
            byte[] stackImage;
            try {
                stackImage = annotations.getAnnotationStackImage();
            } catch (IOException ex) {
                Log.log(8, "Write Error in stackImage", ex);
                stackImage = null;
            }
            String word = displayableFrame.wordSelector.getContent();
            if (word.length() <= 0) {
                Log.log(4, "highlightSelection:no word currently selected");
                word = "p." + position.getPageNumber();
            }
            int start = displayableFrame.wordSelector.getStart();
            int end = displayableFrame.wordSelector.getEnd();
            AnnotationItem ai = null;
            // Same range rule and redraw as highlightSelection.
            if (start > -1 && end > -1) {
                ai = mbpFile.createNote(start, end, position
                        .getSavedPosition(), position.getPageNumber(), word,
                        annotationText, stackImage);
                currentPageAnnotations = null;
                layout.updateAnnotations();
            }
            return ai;
        }

        /**
         * Adds a special reserved annotation to the current selection.
         *
         * @param object
         *            the object (may be null)
         * @param type
         *            the type of the annotation (must be 256)
         * @return the new annotation, <code>null</code> if it is not
         *         possible.
         */
        public AnnotationItem addReservedAnnotation(String object, String key,
                int type) {
            if (mbpFile == null) {
                return null;
            }
            // Only type 256 is accepted; any other value is logged and refused.
            if (type != 256) {
                Log.log(8, "addReservedAnnotation not correctly used --> not added");
                return null;
            }
            byte[] stackImage;
            try {
                stackImage = annotations.getAnnotationStackImage();
            } catch (IOException ex) {
                Log.log(8, "Write Error in stackImage", ex);
                stackImage = null;
            }
            int start = displayableFrame.wordSelector.getStart();
            int end = displayableFrame.wordSelector.getEnd();
            AnnotationItem ai = null;
            // The marker keeps the caller's object and key along with the range and the state
            // record.
            if (start > -1 && end > -1) {
                ai = mbpFile.createMarker(start, end, position
                        .getSavedPosition(), position.getPageNumber(), object, key,
                        stackImage, type);
                currentPageAnnotations = null;
                layout.updateAnnotations();
            }
            return ai;
        }

        /**
         * accessor to the coordinates of the current selection
         */
        public LineMetrics[] getSelectionMetrics() {
            return displayableFrame.wordSelector.getSelectionMetrics();
        }

        /**
         * selects the word at the given offset
         *
         * @param offset
         *            the offset
         * @return true if a word has been selected
         */
        public boolean selectAt(int offset) {
            // Any object focus is cleared first.
            objectSelection.clearSelection();
            return displayableFrame.wordSelector.selectAt(offset);
        }

        public boolean selectRange(int start, int end, int orientation,
                int offset) {
            objectSelection.clearSelection();
            return displayableFrame.wordSelector.selectRange(start, end, orientation, offset);
        }

    }

    /**
     * Full-text search over the open book, run by a SearchManager. searchPosition remembers one
     * past the start of the last hit shown, so a repeated search can resume after it.
     */
    public class Search {
        // match flags for search function

        /** Finds any match of the <b>word</b> */
        public static final int MATCH_ANY = 0;

        /** Matches the <b>whole</b> string (not only a part) */
        public static final int MATCH_WHOLE_WORDS = 1;

        /** Matches <b>case sensitive</b> */
        public static final int MATCH_CASE_SENSITIVE = 2;

        /**
         * Low bits of the direction argument; search masks it with 7, the same value as
         * FLAGS_MASK.
         */
        public static final int DIRECTION_MASK = 0x03;

        /**
         * Covers the direction bits and the case-sensitivity flag.
         */
        public static final int FLAGS_MASK = 0x07;

        /** Flag for a match with any words, <b>between</b> words */
        public static final int MATCH_BETWEEN_WORDS = 0x08;

        /** Flag for a match with any single words */
        public static final int MATCH_SINGLE_WORDS = 0x10;

        private Search() {}

        /**
         * Performs a search starting at the saved position.
         *
         * @param searchEvent for having the progress status
         * @param searchExpression        The search string
         * @param direction       the search flags
         */
        public Thread search(SearchEvents searchEvent, String searchExpression, int direction) {
            // Stopped first, since the search manager reads the same book while the prelayout uses
            // the shared parser.
            navigator.stopPrelayout();
            Log.logIf(8, searchEvent == null, "the searchEvent is null");
            if (searchExpression != null && searchExpression.length() > 0) {
                BookViewManager.this.searchExpression = searchExpression;
                // Starts at the saved page start. When the last hit shown lies further on
                // (searchPosition), with flags 0 to 3 the search resumes from there instead, so a
                // repeated search does not find the same hit again.
                int fromPosition = historySaving.getPosition();
                if (BookViewManager.this.searchExpression.equals(searchExpression) && searchPosition >= 0) {
                    int flags = direction & 7;
                    if ((flags == 1 || flags == 0) && fromPosition < searchPosition) {
                        fromPosition = searchPosition;
                    }
                    if ((flags == 2 || flags == 3) && fromPosition < searchPosition) {
                        fromPosition = searchPosition;
                    }
                }
                // Progress is reported over the whole text, 0 to length-1. The returned Thread
                // comes from startSearch, so results arrive through searchEvent.
                searchEvent.onProgress(0, book.header.getTextLength() - 1);
                // A new manager per search, bound back to this view so it can show results.
                SearchManager manager = new SearchManager(book);
                manager.setViewManager(BookViewManager.this);
                return manager.startSearch(searchEvent, searchExpression, direction, false, -1, fromPosition,
                                    book.header.getTextLength() - 1);
            }
            // An empty or null expression closes the event with true and returns no thread.
            Log.log(8, "expression is no valid(null or the length<=0)");
            searchEvent.close(true);
            return null;
        }

        /**
         * Goes to a search result and highlights it.
         *
         * @param position
         *            the position of the page to go to
         * @param startPos
         *            the beginning position of the occurence
         * @param endPos
         *            the end position of the occurence
         * @param recover
         *            recover the parser state before the position
         * @param saveState
         *            save the old page in the history
         */
        void showSearchResult(int position, int startPos, int endPos, boolean recover, boolean saveState) {
            // The hit is drawn as a decoration in the highlight color from the settings.
            IntTriple decoration = new IntTriple(startPos, endPos, highlightColor);
            if (position >= 0) {
                // A negative position does nothing at all, not even a refresh.
                pageLoader.gotoPosition(position, recover, saveState);
                displayableFrame.wordSelector.setDecoration(decoration);

                // Set after gotoPosition, because laying out a page resets searchPosition to -1.
                // The next search then resumes one position past this hit's start.
                searchPosition = startPos + 1;
                navigator.refresh();
            }
        }
    }

    /**
     * Horizontal scrolling of wide tables on the displayed page. scrollOffset is the shift applied
     * through the frame's table scroller. canScrollLeft and canScrollRight are recomputed after
     * each scroll and on each refresh, and draw, object selection and performAction consult them.
     */
    public class TableNavigation {
        /**
         * RIGHT and LEFT share their values, 0 and 2, with WordSelection.RIGHT and LEFT, which
         * ObjectSelection.isSelected and select rely on.
         */
        public static final int RIGHT = 0;
        public static final int LEFT = 2;
        private static final int UP = 3;
        private static final int DOWN = 1;
        /**
         * Pixels the tables are shifted left; 0 means unscrolled.
         */
        private int scrollOffset = 0;
        private boolean canScrollLeft = false;
        private boolean canScrollRight = false;
        private boolean rowsAbove = false;
        private boolean moreRows = false;
        private int contentWidth = 0;
        /**
         * When false, the update methods leave the previous flags untouched.
         */
        private boolean enabled = true;

        private TableNavigation() {}

        /**
         * Scrolling left is possible whenever the offset is non-zero. Scrolling right is possible
         * when any spacer element (a table) between the top and bottom margins says so.
         * contentWidth becomes the widest right edge among those elements, measured from the left
         * margin, plus the offset. Example: xMargin 20, a table at x 20 that is 900 wide, offset
         * 0, gives 900.
         */
        private void updateScrollState() {
            if (!enabled) {
                return;
            }
            canScrollLeft = false;
            // Any offset other than 0 means content is hidden on the left.
            if (scrollOffset != 0) {
                canScrollLeft = true;
            }
            LayoutedFrame frame = displayableFrame.frame;
            canScrollRight = false;
            contentWidth = 0;
            for (int i = 0; i < frame.elements.size(); i++) {
                LayoutElement element = (LayoutElement) frame.elements.elementAt(i);
                if (!element.isBlank() && element.getWidth() != 0) {
                    int y = element.getY();
                    int bottom = y + element.getHeight();
                    // Only elements overlapping the area between the margins count.
                    if (y <= getMaxY() && bottom >= getMinY()) {
                        int elementWidth;
                        // Spacer elements are cast to TableElement for their full table width, not
                        // the width shown.
                        if (element.isSpacer()) {
                            elementWidth = ((TableElement) element).getTableWidth();
                            if (((TableElement) element).canScrollRight()) {
                                canScrollRight = true;
                            }
                        } else {
                            elementWidth = element.getWidth();
                        }
                        // Keeps the largest right edge relative to the left margin.
                        if (element.getX() + elementWidth - xMargin > contentWidth) {
                            contentWidth = element.getX() + elementWidth - xMargin;
                        }
                    }
                }
            }
            // The offset is added back because positions are measured after the shift.
            contentWidth += scrollOffset;
        }

        /**
         * Looks only at the first spacer element on the page and copies its row flags.
         * contentWidth is zeroed here and ends up equal to scrollOffset.
         */
        private void updateRowState() {
            if (!enabled) {
                return;
            }
            LayoutedFrame frame = displayableFrame.frame;
            rowsAbove = false;
            moreRows = false;
            contentWidth = 0;
            int i = 0;
            while (i < frame.elements.size()) {
                LayoutElement element = (LayoutElement) frame.elements.elementAt(i);
                if (!element.isSpacer()) {
                    i++;
                    continue;
                }
                if (((TableElement) element).hasMoreRows()) {
                    moreRows = true;
                }
                if (((TableElement) element).hasRowsAbove()) {
                    rowsAbove = true;
                }
                break;
            }
            contentWidth += scrollOffset;
        }

        /**
         * After scrolling, the decorations are rebuilt from a fresh annotation query and the
         * scroll flags recomputed.
         */
        private void applyScroll() {
            displayableFrame.tableScroller.scrollTo(scrollOffset);
            currentPageAnnotations = null;
            layout.updateAnnotations();
            updateScrollState();
        }

        /**
         * Called from updateState before each refresh, so every newly shown page starts
         * unscrolled.
         */
        private void reset() {
            contentWidth = 0;
            scrollOffset = 0;
            canScrollLeft = false;
            displayableFrame.tableScroller.reset();
        }

        /**
         * The text box spans from yMargin to height - yMargin; for example, 800 with yMargin 30
         * gives 30 to 770.
         */
        private final int getMaxY() {
            return height - yMargin;
        }

        private final int getMinY() {
            return yMargin;
        }

        private final int getWidth() {
            return width - xMargin * 2;
        }

        /**
         * Moves by half the text width and clamps the offset to 0 through contentWidth minus text
         * width. Example: width 600 and xMargin 50 give a text width of 500 and a step of 250;
         * with contentWidth 900 the offset goes 0, 250, then 400.
         */
        private void scrollBy(int direction) {
            int step = (width - xMargin * 2) / 2;
            int contentWidth = this.contentWidth;
            switch (direction) {
                case RIGHT:
                    scrollOffset += step;
                    break;
                case LEFT:
                    scrollOffset -= step;
                    break;
                default:
                    break;
            }
            // When the content is narrower than the text box this limit is negative, and the check
            // below turns it into 0.
            if (scrollOffset > contentWidth - getWidth()) {
                scrollOffset = contentWidth - getWidth();
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            applyScroll();
            // Scrolling right puts the focus in the bottom state while more remains, otherwise
            // back on the page; prepare may then refocus a target.
            if (direction == RIGHT) {
                if (canScroll(RIGHT)) {
                    objectSelection.selectTop();
                } else {
                    objectSelection.clearSelection();
                }
            } else {
                objectSelection.clearSelection();
            }
            objectSelection.prepare();
        }

        /**
         * Only x is tested: a point counts as visible from the offset up to the offset plus the
         * text width plus one margin.
         */
        private boolean isVisible(int x, int y) {
            if (x < scrollOffset) {
                return false;
            }
            if (x > scrollOffset + getWidth() + xMargin) {
                return false;
            }
            return true;
        }

        /**
         * Scrolls one step at a time until the point is visible; each step recomputes the flags
         * and the selection.
         */
        private void scrollToVisible(int x, int y) {
            while (!isVisible(x, y)) {
                if (x > scrollOffset + getWidth()) {
                    scroll(RIGHT);
                    continue;
                }
                scroll(LEFT);
            }
        }

        /**
         * Refreshes the row flags before answering.
         */
        private boolean hasMoreRows() {
            updateRowState();
            return moreRows;
        }

        /**
         * Returns the value from the last updateRowState, which runs only from hasMoreRows.
         */
        private boolean hasRowsAbove() {
            return rowsAbove;
        }

        /**
         * Other directions, including UP and DOWN, always give false.
         */
        public boolean canScroll(int direction) {
            switch (direction) {
                case RIGHT:
                    return canScrollRight;
                case LEFT:
                    return canScrollLeft;
                default:
                    return false;
            }
        }

        public void scroll(int direction) {
            switch (direction) {
                case RIGHT:
                    scrollBy(RIGHT);
                    break;
                case LEFT:
                    scrollBy(LEFT);
                    break;
                default:
                    break;
            }
        }

        /**
         * Disabling freezes the current flags rather than clearing them.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Converts a text position into the location shown to the user: two thirds of the position
     * plus 100. Example: 3000 gives 6000 / 3 + 100 = 2100, and position 0 gives 100.
     */
    public static int toUserLocation(int bookPosition){
        return (bookPosition << 1) / 3 + 100;
    }

    /**
     * Inverse of toUserLocation, with locations below 100 clamped to 100. Example: 2100 gives
     * (2000 * 3) >> 1 = 3000. Integer division makes the round trip lossy: position 3001 gives
     * 2100 and maps back to 3000.
     */
    public static int fromUserLocation(int userLocation){
        if (userLocation < 100)
            userLocation = 100;
        return ((userLocation - 100)*3) >> 1;
    }

    /**
     * Page turning and jumps. Most moves stop the prelayout first and end with refresh (or
     * updateState), which resets table scrolling and focus and schedules the prelayout of the
     * following page.
     */
    public class Navigator {

        /**
         * Posted through utilities.invokeLater by updateState. The scheduled flag keeps at most
         * one post pending. The run only starts the worker thread; the layout itself happens on
         * that thread.
         */
        private class PrelayoutTask implements Runnable {

            public boolean scheduled = false;

            @Override
            public void run() {
                // A post whose flag was already cleared does nothing.
                if(!scheduled) {
                    return;
                }
                scheduled = false;
                try {
                    // A new thread each time; Navigator keeps it so nextPage and stopPrelayout can
                    // wait for it.
                    prelayoutThread = new Thread(getPrelayoutRunnable());
                    prelayoutThread.start();
                } catch (IllegalThreadStateException ex) {
                    Log.log(8, "prelayout error", ex);
                }
            }
        }
        /**
         * Null when no prelayout is pending or it has been waited for.
         */
        private Thread prelayoutThread;
        /**
         * Single instance, so its scheduled flag is shared by every updateState call.
         */
        private PrelayoutTask prelayoutTask = new PrelayoutTask();

        private Navigator() {}

        /**
         * Opens the first page.
         */
        public void firstPage() {
            // Opens the body's first page, saving the current page in the history manager.
            stopPrelayout();
            pageLoader.openPage(true);
            refresh();

        }

        /**
         * Goes to the table of contents.
         *
         * @return true if there was a table of contents
         *
         * @see #gotoStartReading()
         */
        public boolean gotoTableOfContents() {
            stopPrelayout();
            // Falls back to the first page when there is no usable toc or start guide item.
            boolean res = pageLoader.openTableOfContents();
            refresh();
            return res;
        }

        /**
         * Checks if there is a table of contents.
         *
         * @return true if there is a table of contents
         */
        public boolean hasTableOfContents() {
            // True when a toc or start guide item exists, whether or not its position is valid.
            return pageLoader.hasTocGuide();
        }

        /**
         * Goes to the start-of-reading position of the book.
         *
         * @return true if a start-of-reading position was found.
         *
         * @see #gotoTableOfContents()
         */
        public boolean gotoStartReading() {
            stopPrelayout();
            boolean res;
            // A position of 0 or less means no start was found (findStartReadingPosition returns
            // -1), and the first page is opened instead.
            int pos = pageLoader.findStartReadingPosition();
            if (pos > 0) {
                res = true;
                // Recovery is asked for so the parser state is rebuilt from up to 1000 characters
                // earlier.
                pageLoader.gotoPosition(pos, true, true);
            } else {
                res = false;
                pageLoader.openPage(true);
            }
            refresh();
            return res;
        }

        /**
         * Gets all the items from the file's guide.
         *
         * @return array containing the guide with zero or more elements.
         */
        public GuideItem[] getGuideItems() {
            // A fresh array copy, so callers cannot change the guide list.
            GuideItem[] g = new GuideItem[guideItems.size()];
            for (int n = 0; n < guideItems.size(); ++n) {
                g[n] = (GuideItem) guideItems.elementAt(n);
            }
            return g;
        }

        /**
         * Navigates to the position pointed to by the given guide item.
         *
         * @param item the item to use
         * @return false if the given guide item is null or its position is invalid
         *
         * @see #getGuideItems()
         */
        public boolean gotoGuideItem(GuideItem item) {
            stopPrelayout();
            boolean res = false;
            if (item != null) {
                // Index links go to the application and do not move the page, so no refresh
                // follows.
                if (item.isIndexLink()) {
                    res = true;
                    applicationCommands.openIndex(item.getIndexDescriptor());

                } else {
                    // Positional items jump without recovery and save the old page in the history.
                    res = pageLoader.gotoGuideItem(item);
                    refresh();
                }
            }
            return res;
        }

        /**
         * Two paths. If the history holds more than one page, the current one is popped and the
         * previous one is re-laid from its stored tag stack and position. Otherwise the previous
         * page is unknown and computePreviousPage works out where it starts.
         */
        public void previousPage() {
            Log.logDevFeature("TABLE_FEATURE", "[previousPage] Previous page asked... Current page begin position:" + currentFrame.getPageBeginPosition() + ". Current page end position:" + currentFrame.getPageIndex());
            // When the page shows a table with rows above, the focus goes back to the page start
            // before turning.
            if (tableNavigation.hasRowsAbove()) {
                //Put back the selection at the beginning
                objectSelection.clearSelection();
                objectSelection.prepare();
            }

            // In case previousPage is called but not possible, nothing is done
            if (!hasPreviousPage()) {
                // Nothing happens when the page already begins at the body start.
                Log.log(4, "previousPage is not possible --> nothing done");
                return;
            }
            // Stopped only after the checks, so a refused turn leaves a running prelayout alone.
            stopPrelayout();
            // More than one entry means the previous page is still in the history.
            if (historySaving.size() > 1) {
                Log.logDevFeature("TABLE_FEATURE", "[previousPage] Known Previous Page");
                Log.log(1, "keep the current page as next page");
                // The current frame is cleared before popping. parseKnownPage gets saveState false
                // so the rest of the history is kept.
                currentFrame.clearPage();
                historySaving.pop();
                pageLoader.parseKnownPage(historySaving.getPageNumber(), historySaving.getTagStack(),
                        historySaving.getPosition(), false, positionLimit);
            } else {
                // With one entry or none, the start of the previous page must be computed.
                pageLoader.computePreviousPage();
            }
            // Focus returns to the page and a new prelayout is scheduled.
            updateState(true, true);
        }

        /**
         * Uses the page laid out ahead by the prelayout when it is ready; otherwise lays out the
         * next page here from the parser's current position.
         */
        public void nextPage() {
            Log.logDevFeature("TABLE_FEATURE", "[nextPage] Next page asked... Current page begin position:" + currentFrame.getPageBeginPosition() + ". Current page begin position:" + currentFrame.getPageIndex());
            // When a table on the page continues below, the focus goes back to the page start.
            if (tableNavigation.hasMoreRows()) {
                //Put back the selection at the beginning
                objectSelection.clearSelection();
                objectSelection.prepare();
            }

            // A pending prelayout is waited for so its result can be used. When the thread is not
            // alive, run() executes the prelayout runnable on this thread; join then returns.
            if (utilities != null && prelayoutThread != null) {
                try {
                    if (!prelayoutThread.isAlive()) {
                        // If the prelayouting thread hasn't started yet, run the prelayouting here
                        prelayoutThread.run();
                    }
                    prelayoutThread.join();
                } catch (InterruptedException ex) {
                }
                // Cleared so stopPrelayout and later turns don't wait on a finished thread.
                prelayoutThread = null;
                // If the current page already ended the book, there is nothing to turn to.
                if (currentFrame.isPageFinished()) {
                    return;
                }
            }

            // The prelaid-out page is used only when the prelayout finished and both frames carry
            // tag stacks. The current page's end, stack and parser state become the new history
            // top, then the frames are swapped so the old current frame is the buffer for the next
            // prelayout.
            if (nextPagePrelayouted && currentFrame.getTagStack() != null && nextFrame != null && nextFrame.getTagStack() != null) {
                ++pageNumber;
                Log.logDevFeature("TABLE_FEATURE", "[nextPage] Saving the TagStack with Current page end position:" + currentFrame.getPageIndex() + " and TagStack:" + currentFrame.getTagStack().toString());
                try {
                    // One entry per page turned, so previousPage can pop back without recomputing.
                    historySaving.push(currentFrame.getTagStack(), currentFrame.getPageIndex(), pageNumber, parser.saveState(currentFrame.getTagStack(), currentFrame.getPageIndex()));
                } catch (IOException ex) {
                    Log.logDevFeature("TABLE_FEATURE", "[parseKnownPage] ERROR during history saving: unexpected behaviour !");
                    Log.log(8, "ERROR during history saving: unexpected behaviour !");
                    ex.printStackTrace();
                }
                // Swapping the two frames avoids building a new buffer each page.
                LayoutedFrame lastPage = currentFrame;
                currentFrame = nextFrame;
                nextFrame = lastPage;
                nextFrame.clearPage();
                displayableFrame.setFrame(currentFrame);
                // The annotation cache belonged to the old page.
                currentPageAnnotations = null;
            } else {
                Log.log(2, "no prelayouted page --> calculate current page");
                // Same end-of-book check when no prelayout was used.
                if (currentFrame.isPageFinished()) {
                    return;
                }

                Log.logIf(4, utilities != null, "strange pNextPage is null");
                // The page number is raised before the new page is pushed, because parseNextPage
                // records pageNumber.
                ++pageNumber;
                pageLoader.parseNextPage(false);
            }
            refresh();
            // Only a consistency log comparing the saved start with the new page end.
            Log.logIf(8, position.getSavedPosition() > currentFrame.getPageIndex(),
                    "previous page position is less than current page end position");
        }

        /**
         * Jumps to a position on the current book which is equivalent to the
         * given percentage of the complete book.
         *
         * @param percentage the percentage of the book
         */
        public void gotoPercentage(int percentage) {
            stopPrelayout();
            // percentToPosition works on the text after the body start, so bookBeginPosition is
            // added back.
            book.setPageGeometry(width, height, pageStyle.getFont().getHeight());
            pageLoader.gotoPosition(book.percentToPosition(percentage) + bookBeginPosition,
                    true, true);
            refresh();
        }

        /**
         * opens the page corresponding to the given position.
         *
         * @param position
         *            The position of the page to go to
         * @param pageNumber
         *            the page number to set
         */
        public void gotoPosition(int position, int pageNumber) {
            // Without an opened book there is no parser to move.
            if (bookItem == null) {
                Log.log(8, "can't handle gotoPosition since no book was opened");
                return;
            }
            Log.logIf(8, position < 0, "position can't be < 0");
            stopPrelayout();
            pageLoader.gotoPosition(position, true, true);
            refresh();
            // Set after the jump because gotoPosition stores its own estimate, which this
            // caller-supplied number then replaces.
            BookViewManager.this.pageNumber = pageNumber;
        }

        /**
         * Sets the page number of the current page, as returned by {@link Position#getPageNumber()}.
         */
        void setPageIndex(int pageIndex) {
            // Only the number changes; nothing is laid out.
            BookViewManager.this.pageNumber = pageIndex;
        }

        /**
         * Open a screen and goto to the corresponding position
         *
         * @param userLocation location corresponding to the page that the user want see
         */
        public void gotoUserLocation(int userLocation) {
            // Only logged: fromUserLocation clamps lower values to 100, which is position 0.
            Log.logIf(8, userLocation < 100, "user Location can't be < 100");
            navigator.stopPrelayout();
            pageLoader.gotoPosition(fromUserLocation(userLocation), true, true);
            navigator.refresh();
        }

        /**
         * Is there at least one page in the history
         *
         * @return boolean There is an history
         *
         * @see #goBack()
         */
        public boolean hasHistory() {
            // History here means the HistoryManager's saved states, not the page history in
            // historySaving.
            return historyManager.hasHistory();
        }

        /**
         * Is there at least one more page in the book
         *
         * @return boolean
         */
        public boolean hasNextPage() {
            // False once the current frame has been marked finished.
            return !currentFrame.isPageFinished();
        }

        /**
         * Checks if there is a preceding page, that is if the current page is
         * past the book begin position.
         *
         * @return and true if there is a preceding page, otherwise false.
         */
        public boolean hasPreviousPage() {
            // True when the current page begins after the body start. For example, with the body
            // at 250, a page starting at 250 has no previous page.
            return currentFrame.getPageBeginPosition() > bookBeginPosition;
        }

        /**
         * Pop a state from the history stack if possible
         *
         * @return boolean
         *
         * @see #hasHistory()
         */
        public boolean goBack() {
            // goBack calls back into restore, which reopens the book if needed and re-lays the
            // saved page.
            if (historyManager.hasHistory()) {
                try {
                    historyManager.goBack();
                } catch (RestoreStateException ex) {
                    Log.log(8, "unable to restore back state", ex);
                }
                // Returns true even when restoring fails, as long as there was history to go back
                // to.
                return true;
            }
            return false;
        }

        /**
         * This function goes to the previous section
         */
        public void gotoPreviousSection() {
            // Errors are only logged; a missing neighbouring section does nothing.
            if (position == null) {
                Log.log(8, "Internal error - The position was not instanciated");
            } else {
                try {

                    // May throw IOException when the book has no TOC, which is logged below.
                    TOCItem prevSection = position.getPreviousTocItem();
                    if (prevSection != null) {
                        openTocItem(prevSection);
                    }
                } catch (InvalidBookException ex) {
                    Log.log(8, "Can't open the TOCSection:" + ex.getMessage());
                } catch (IOException ex) {
                    Log.log(8, "Can't open the next Section:" + ex.getMessage());
                }
            }
        }

        /**
         * This function goes to the next section
         */
        public void gotoNextSection() {
            if (position == null) {
                Log.log(8, "Internal error - The position was not instanciated");
            } else {
                try {
                    TOCItem nextSection = position.getNextTocItem();
                    if (nextSection != null) {
                        openTocItem(nextSection);
                    }
                } catch (InvalidBookException ex) {
                    Log.log(8, "Can't open the TOCSection:" + ex.getMessage());
                } catch (IOException ex) {
                    Log.log(8, "Can't open the next Section:" + ex.getMessage());
                }
            }
        }

        /**
         * Test if there is a Next Section
         *
         * @return true if there is one
         */
        public boolean hasNextSection() {
            // Same lookup as gotoNextSection without opening. Any IOException, including a book
            // without a TOC, gives false.
            boolean enableButton = false;
            if (position == null) {
                Log.log(8, "Internal error - The position was not instanciated");
            } else {
                try {
                    TOCItem nextSection = position.getNextTocItem();
                    if (nextSection != null) {
                        enableButton = true;
                    }
                } catch (IOException ex) {
                    Log.log(8, "Can't open the next Section:" + ex.getMessage());
                }
            }
            return enableButton;
        }

        /**
         * Test if there is a Previous Section
         *
         * @return true if there is one
         */
        public boolean hasPreviousSection() {
            boolean enableButton = false;

            if (position == null) {
                Log.log(8, "Internal error - The position was not instanciated");
            } else {
                try {
                    TOCItem prevSection = position.getPreviousTocItem();
                    if (prevSection != null) {
                        enableButton = true;
                    }
                } catch (IOException ex) {
                    Log.log(8, "Can't open the next Section:" + ex.getMessage());
                }
            }

            return enableButton;
        }

        /**
         * This method will cancel any running prelayouting and wait for it to end.
         * The method doesn't do anything if utilities is null.
         */
        void stopPrelayout() {
            // Cancelling works by asking, not by interrupting: prelayoutCancelled is polled by
            // createMainFrame on every parser token, so the worker returns early and the join
            // completes.
            if (utilities == null || prelayoutThread == null) {
                return;
            }
            Log.log(2, "Stop prelayouting if it's still running");
            // cancel the prelayout
            prelayoutCancelled = true;

            try {
                // An interrupt only ends the wait; the thread reference is dropped anyway.
                prelayoutThread.join();
            } catch (InterruptedException ex) {
            }
            prelayoutThread = null;
            Log.log(2,
                    "Prelayouting of the current page cancelled --> Ready to prelayout a new page");
            // Cleared only after the join, so the flag cannot leak into a later layout.
            prelayoutCancelled = false;
        }

        /**
         * Common tail of every page change. Table scroll is reset and recomputed for the new page,
         * focus goes to the page (or to the bottom state when clearSelection is false), prepare
         * may refocus a target, and a prelayout is scheduled.
         */
        private void updateState(boolean clearSelection, boolean keepAlternateContent) {
            // reset must come before updateScrollState so the flags are computed for an unscrolled
            // page.
            tableNavigation.reset();
            tableNavigation.updateScrollState();
            // Focus goes to the page when clearSelection is true and to the bottom state when it
            // is false.
            if (clearSelection) {
                objectSelection.clearSelection();
            } else {
                objectSelection.selectTop();
            }
            objectSelection.prepare();
            // Scheduling needs prelayout utilities, an open book and a current frame, and no post
            // already pending.
            if (utilities != null && !prelayoutTask.scheduled && book != null && currentFrame != null) {
                Log.logIf(8, currentFrame.getTagStack() == null, "tagAndAttributeStack is null --> must not be");
                prelayoutTask.scheduled = true;
                // Launch the prelayouting thread when the current page has been drawn
                utilities.invokeLater(prelayoutTask);
            }
        }

        /**
         * Passes clearSelection true, so the focus returns to the page start.
         */
        void refresh() {
            updateState(true, false);
        }
    }

    /**
     * Runs on the worker thread and lays out the page after the current one into nextFrame,
     * continuing from where the parser stopped after the current page. It shares the parser with
     * the foreground, which is why foreground navigation stops or joins it first.
     */
    private Runnable prelayoutRunnable = new Runnable() {

        @Override
        public void run() {
            // A book released before the thread ran leaves nothing to lay out.
            if (currentFrame == null) {
                Log.log(4, "pCurrentPage is null in prelayouting function");
                return;
            }

            Log.logIf(8, currentFrame.getTagStack() == null, "must not be");
            Log.logIf(8, bookItem == null || book == null || parser == null, "Book is not set!");
            Log.logIf(8, width <= 0 || height <= 0, "size invalid:width=" + width + "; height=" + height);
            Log.logIf(8, width - xMargin <= 0 || height - yMargin <= 0,
                    "size incompatible with margin:width-xMargin=" + (width - xMargin) + "; height-yMargin=" + (height - yMargin));
            // When current() yields 0, one token is read so layout starts on real content;
            // parseNextPage does the same.
            int pos = parser.current();
            if (pos == 0) {
                pos = parser.next();
            }
            // At the end of the book nothing is laid out, and the next frame is marked finished
            // below.
            if (!currentFrame.isPageFinished()) {
                // Sets the layout bounds from the current size and margins and starts the
                // constructor with both frames. The result tells whether the page can take
                // content.
                boolean firstDrawnPage = pageLoader.layoutFrame(currentFrame, nextFrame);
                TagAndAttributeStack stack = currentFrame.getTagStack();

                // The stack is copied because createMainFrame pushes and pops tags on the stack it
                // gets, and the current frame's stack must stay intact for the history push in
                // nextPage.
                TagAndAttributeStack clonedStack =
                        stack == null ? new TagAndAttributeStack() : new TagAndAttributeStack(stack);

                // No link cutoff (-1), and the next page ends at positionLimit if one is set.
                pageLoader.createMainFrame(pos, firstDrawnPage, -1,
                        clonedStack, positionLimit);

                // Decorations for the next page cover the range from the current page end to the
                // next page end.
                AnnotationItem[] ai = annotations.getAnnotationsBetween2(
                        currentFrame.getPageIndex(), nextFrame.getPageIndex());
                layout.applyAnnotations(nextFrame, ai);
                Log.log(2, "Next Page prelayouted");
                nextFrame.updateFloatingElements();
                // Pre-drawn with a null Graphics at the current size, so the page is ready when
                // nextPage swaps it in.
                nextFrame.drawPage(null, width, height, backgroundColor);
                // Set only after drawing, so nextPage can tell a complete prelayout from a
                // cancelled one.
                nextPagePrelayouted = true;
                return;
            }
            // At the end of the book the next frame is emptied and marked finished.
            nextFrame.clearDecorations();
            nextFrame.clearPage();
            nextFrame.markPageFinished();
        }
    };

    /**
     * This method returns the runnable that is run in a separate thread for prelayouting.
     *
     * @return the prelayouting runnable
     */
    protected Runnable getPrelayoutRunnable() {
        // Protected, so a subclass can supply another runnable for the worker thread.
        return prelayoutRunnable;
    }

    /*
     * This interface defines how page loading can be limited when a sequence of
     * unknown pages are encountered.
     */
    protected interface UnknownPageLimiter{
        /**
         * Number of backward jumps of 1000 characters allowed while looking for a position outside
         * a table; 0 skips that search.
         */
        int getUnknownPageCount();
    }

    /*
     * This interface defines how table parsing can be limited when encountering
     * a table.
     */
    protected interface TableLimiter{
        /**
         * Table content length beyond which findTableFreePosition marks a table for flattening.
         */
        int DEFAULT_LIMIT = 5000;
        boolean exceedsLimit(int tableSize);
    }

    /**
     * Protected factories let a subclass change the limits; the constructor calls both.
     */
    protected TableLimiter createTableLimiter(){
        return new TableLimiter(){
            /**
             * Defines a limit of 5000 chars for flattening the content of a table.
             */
            @Override
            public boolean exceedsLimit(int tableSize){
                return tableSize > DEFAULT_LIMIT;
            }
        };
    }

    /**
     * The default count stays 0, so gotoPosition and computePreviousPage skip
     * findTableFreePosition unless a subclass returns more.
     */
    protected  UnknownPageLimiter createUnknownPageLimiter(){
        return new UnknownPageLimiter() {

            int unknownPageCount = 0;

            @Override
            public int getUnknownPageCount() {
                return unknownPageCount;
            }

        };
    }

    /**
     * Moves the shared parser and lays pages out into currentFrame. Entry points such as
     * gotoPosition, parseKnownPage, computePreviousPage and restoreStateFromStack first seek the
     * parser and rebuild the tag stack that was open at the page start. They then hand off to
     * parseNextPage or createMainFrame, which record the page in historySaving and feed parser
     * tokens to the frame constructor. It also writes and reads the state record used for
     * bookmarks, annotations and saved positions.
     */
    class PageLoader {
        private static final int NO_POSITION = -1;
        static final int HEADER_SIZE = 8;

        /**
         * Markers written by writeState and checked by restoreStateFromStack; a record whose
         * markers differ is rejected.
         */
        private static final int STATE_MAGIC_START = 1145132097;
        private static final int STATE_MAGIC_VERSION = 1161970002;
        private static final int STATE_MAGIC_END = 1161975379;

        /**
         * Maximum content height taken from the layout parameters on the last layoutFrame call.
         */
        private int layoutHeight;
        /**
         * Book position of the last element that fit, used to place the space put before a type 5
         * text token; -1 until something fits on the page.
         */
        private int lastElementPosition;

        /**
         * Parses the beginning of the book up to the body tag, collecting the guide items.
         *
         * @param initPage initializes the current page at the body position
         */
        private void parseGuide(boolean initPage) throws InvalidBookException {
            // Scans the front matter up to tag 2, which the scan treats as the body start. Tag 67
            // switches whether the scan is inside the guide, tag 64 entries inside it become guide
            // items, and nothing is counted while inside tag 65. Other tags and text tokens each
            // use up one of 100 allowances, so a book whose body is not reached within that count
            // is rejected.
            boolean bodyFound = false;
            int remainingTags = 100;
            boolean skipCounting = false;
            boolean inGuide = false;
            // A current() of 0 means nothing has been read yet, so one token is read.
            int currentTag = parser.current();
            if (currentTag == 0) {
                currentTag = parser.next();
            }
            int bodyPosition = 0;
            TagAndAttributeStack stack = new TagAndAttributeStack();
            // Each pass advances with parser.next(); the loop ends at the body, at token 0, or
            // when the allowance runs out.
            for (; !bodyFound && currentTag != 0 && remainingTags > 0; currentTag = parser.next()) {
                switch (currentTag) {
                    // Text tokens count against the allowance outside tag 65.
                    case 1:
                    case 5:
                        if (!skipCounting) {
                            remainingTags--;
                        }
                        break;
                    case 2: {
                        boolean[] tagBeginClose = {false};
                        boolean[] isempty = {false};
                        short tagType = parser.getTag(tagBeginClose, isempty);
                        switch (tagType) {
                            case 2:
                                // The body tag goes onto the stack so the first page starts inside
                                // it.
                                bodyFound = true;
                                stack.pushTag(tagType, parser.getTagsProperties(), parser.getPosition());
                                bodyPosition = parser.getPosition();
                                // The body start becomes bookBeginPosition, the floor for later
                                // jumps and page estimates.
                                bookBeginPosition = bodyPosition;
                                continue;
                            case 64:
                                // Guide items are collected only on the opening pass (initPage
                                // false), and openBook clears the list before that pass, so
                                // reopening the first page adds no duplicates. Only opening tags
                                // inside the guide count.
                                if (!initPage && !tagBeginClose[0] && inGuide) {
                                    String type = parser.getTagsProperties().getString((short) 5);
                                    String name = parser.getTagsProperties().getString((short) 66);
                                    if (type != null && name != null) {
                                        int filePosition;
                                        // An entry with a file position (attribute 59) becomes a
                                        // plain positional item; otherwise a script call in
                                        // attribute 117 becomes an index item.
                                        if ((filePosition = parser.getTagsProperties().getInt((short) 59)) != -1) {
                                            GuideItem item = new GuideItem(type, name, (byte) 2, null);
                                            item.setPosition(filePosition);
                                            guideItems.addElement(item);
                                            continue;
                                        }
                                        String call;
                                        // A call that does not parse to a known function adds
                                        // nothing.
                                        if ((call = parser.getTagsProperties().getString((short) 117)) != null) {
                                            JavaScriptFunction function = new JavaScriptFunctionCallParser(call).getFunction();
                                            if (function != null) {
                                                String indexName = "";
                                                String filterIndex = "";
                                                String filterValue = "";
                                                String searchExpression = "";
                                                String filterExpression = "";
                                                // The three call forms map to the three index modes:
                                                // plain search to none, filtered search to exact,
                                                // conditional search to keyed.
                                                int linkType = IndexDescriptor.MODE_NONE;
                                                if (function.isIndexSearch()) {
                                                    indexName = ((IndexSearchFunction) function).getIndexName();
                                                    searchExpression = ((IndexSearchFunction) function).getSearchExpression();
                                                    linkType = IndexDescriptor.MODE_NONE;
                                                } else if (function.isFilteredIndexSearch()) {
                                                    indexName = ((FilteredIndexSearchFunction) function).getIndexName();
                                                    filterIndex = ((FilteredIndexSearchFunction) function).getFilterIndex();
                                                    searchExpression = ((FilteredIndexSearchFunction) function).getSearchExpression();
                                                    filterExpression = ((FilteredIndexSearchFunction) function).getFilterExpression();
                                                    linkType = IndexDescriptor.MODE_EXACT;
                                                } else if (function.isCondIndexSearch()) {
                                                    indexName = ((CondIndexSearchFunction) function).getIndexName();
                                                    filterIndex = ((CondIndexSearchFunction) function).getFilterIndex();
                                                    filterValue = ((CondIndexSearchFunction) function).getFilterValue();
                                                    searchExpression = ((CondIndexSearchFunction) function).getSearchExpression();
                                                    filterExpression = ((CondIndexSearchFunction) function).getFilterExpression();
                                                    linkType = IndexDescriptor.MODE_KEYED;
                                                }
                                                IndexDescriptor descriptor = new IndexDescriptor(bookItem.getIdentifier(),
                                                        bookItem.getTitle(),
                                                        book.header.dictionaryIndex,
                                                        book.header.inputLanguage,
                                                        book.header.outputLanguage, indexName, filterIndex, filterValue,
                                                        searchExpression, filterExpression, linkType);
                                                GuideItem item = new GuideItem(type, name, (byte) 2, descriptor);
                                                guideItems.addElement(item);
                                            }
                                        }
                                        continue;
                                    }
                                    // Reached when type or name is missing; the entry is skipped.
                                    Log.log(4, "strange reference in the guide");
                                }
                                continue;
                            // Opening tag 65 stops counting and its closing tag starts it again.
                            case 65:
                                skipCounting = !tagBeginClose[0];
                                continue;
                            // Opening tag 67 enters the guide and its closing tag leaves it.
                            case 67:
                                inGuide = !tagBeginClose[0];
                                continue;
                            default:
                                if (!skipCounting) {
                                    remainingTags--;
                                }
                                continue;
                        }
                    }
                    default:
                        break;
                }
            }
            // No body within the allowance means the book cannot be shown.
            if (!bodyFound) {
                throw new InvalidBookException(InvalidBookException.INVALID_CONTENT);
            }
            // For a page open, the current frame starts at the body with a section break and a
            // stack that holds only the body tag.
            if (initPage) {
                currentFrame.initPage(new LayoutElement[]{new BreakElement(BreakElement.SECTION_BREAK, parser.getStyle().getProperties(), bodyPosition)},
                        bodyPosition, stack);
            }
        }

        /**
         * Matches both the byte type and the exact name; the first match in guide order wins.
         */
        private GuideItem findGuideItem(String name, byte type) {
            for (int i = 0; i < guideItems.size(); i++) {
                GuideItem item = (GuideItem) guideItems.elementAt(i);
                if (item.getType() == type && item.getName().equals(name)) {
                    return item;
                }
            }
            return null;
        }

        private boolean openTableOfContents() {
            GuideItem item;
            boolean found;
            // Tries the toc guide item first, then the start item.
            if ((item = findGuideItem("toc", (byte) 2)) == null && (item = findGuideItem("start", (byte) 2)) == null) {
                found = false;
            } else {
                found = gotoGuideItem(item);
                Log.logIf(8, !found, "ERROR in GotoTOC : GuideItem found but not valid!");
            }
            // Both a missing and an invalid item open the first page.
            if (!found) {
                Log.log(2, "GotoTOC: no guide item --> first page is opened.");
                openPage(true);
            }
            return found;
        }

        /**
         * Same lookup as openTableOfContents, without moving.
         */
        private boolean hasTocGuide() {
            if (findGuideItem("toc", (byte) 2) == null && findGuideItem("start", (byte) 2) == null) {
                return false;
            }
            return true;
        }

        /**
         * Finds the start-of-reading position from the book metadata, the guide or
         * the first internal link after the table of contents.
         *
         * @return the position, or -1 if the first page must be used
         */
        protected int findStartReadingPosition() {
            // Order: books with non-crossable sections always start at the first page; then the
            // metadata position; then a start guide item, trying two names; then a heuristic that
            // follows the first suitable internal link after the toc page.
            if (hasNonCrossableSections()) {
                Log.log(2, "book with index or non crossable sections --> start reading is first page");
                return -1;
            }
            // A negative metadata value means it was not set.
            if (bookItem.getMetaData().startReadingPosition >= 0) {
                return bookItem.getMetaData().startReadingPosition;
            }
            GuideItem item;
            // An item found with position -1 is logged and the heuristic runs.
            if ((item = findGuideItem("start", (byte) 2)) != null || (item = findGuideItem("other.ms-firstpage", (byte) 2)) != null) {
                if (item.getPosition() != -1) {
                    return item.getPosition();
                }
                Log.log(8, "ERROR in gotoStartReading : GuideItem found but not valid!");
            }
            Log.log(2, "no start guide --> heuristic");
            GuideItem tocItem;
            // The heuristic needs a toc guide item with a valid position.
            if ((tocItem = findGuideItem("toc", (byte) 2)) != null) {
                int tocPosition = tocItem.getPosition();
                if (tocPosition == -1) {
                    Log.log(8, "TOC guideItem invalid!");
                    return -1;
                }
                // Seeks straight to the toc without normalizing; this replaces the current frame's
                // page state.
                reinitParserAtPosition(tocItem.getPosition(), false);
                int textLength = book.header.getTextLength();
                boolean done = false;
                do {
                    int currentTag = parser.next();
                    // The scan covers at most 2048 characters past the toc start, and also stops
                    // at the end of text or where tag 2 closes.
                    if (parser.getPosition() - tocPosition > 2048) {
                        done = true;
                    }
                    switch (currentTag) {
                        case 0:
                            done = true;
                            break;
                        case 2: {
                            boolean[] tagBeginClose = {false};
                            boolean[] isempty = {false};
                            switch (parser.getTag(tagBeginClose, isempty)) {
                                // Closing tag 2 ends the scan.
                                case 2:
                                    done = tagBeginClose[0];
                                    continue;
                                case 48:
                                    if (!tagBeginClose[0]) {
                                        // Only opening anchors that parse as internal links (type
                                        // 0) are candidates.
                                        ActiveArea area = new ActiveArea(0);
                                        if (area.parse(((HTMLEBookParser) parser).getTagsProperties())
                                                && area.getType() == 0) {
                                            int position = area.getPosition();
                                            // Links into the second half of the text are skipped,
                                            // and when the toc sits in the first half, so are
                                            // links to it or before it. Example: text length
                                            // 100000 and toc at 5000: links to 4000 and 60000 are
                                            // skipped, one to 12000 is returned.
                                            if (position < 0
                                                    || (position >= textLength >> 1 || tocPosition <= textLength >> 1 && position <= tocPosition)) {
                                                continue;
                                            }
                                            return position;
                                        }
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        default:
                            break;
                    }
                } while (!done);
            }
            // A toc with no suitable link, or none at all, gives the first page.
            Log.log(2, "Heuristic failed --> first page");
            return -1;
        }

        /**
         * Jumps without recovery and saves the old page in the history.
         */
        private boolean gotoGuideItem(GuideItem item) {
            Log.logIf(8, item == null, "The guide item is null");
            if (item != null && item.getPosition() != -1) {
                gotoPosition(item.getPosition(), false, true);
                return true;
            }
            Log.log(8, "guideItem = null or position invalid!");
            return false;
        }

        /**
         * Seeks with the tag and style stacks rebuilt for a saved page, so the text that follows
         * is styled as if inside those tags.
         */
        private final void initParser(int position, int neutralizePosition, StyleDescriptor style, TagStack tagStack, StyleStack styleStack) {
            parser.seek(position, neutralizePosition, style, tagStack, styleStack);
        }

        /**
         * Seeks with only the base style and no open tags.
         */
        private final void initParserAt(int position, boolean normalize, StyleDescriptor style) {
            parser.seek(position, normalize, style);
        }

        /**
         * Resets the page number and history, reads from position 0 and scans the guide. opening
         * true only collects guide items; false also sets the current frame at the body.
         */
        private void init(boolean opening) throws InvalidBookException {
            Log.logIf(8, bookItem == null || book == null || parser == null, "Book is not set!");
            Log.logIf(8, width <= 0 || height <= 0, "size invalid:width=" + width + "; height=" + height);
            Log.logIf(8, width - xMargin <= 0 || height - yMargin <= 0,
                    "size incompatible with margin:width-xMargin=" + (width - xMargin) + "; height-yMargin=" + (height - yMargin));
            // Positions from here on start counting at page 1.
            pageNumber = 1;
            initParserAt(0, false, pageStyle);
            historySaving.clear();
            // Reads the first token so parseGuide starts on content.
            parser.next();
            parseGuide(!opening);
        }

        /**
         * Opens the first page of the body. Errors from init are only logged, since openBook
         * already passed the same scan.
         */
        protected void openPage(boolean saveState) {
            Log.logIf(8, bookItem == null || book == null || parser == null, "Book is not set!");
            Log.logIf(8, width <= 0 || height <= 0, "size invalid:width=" + width + "; height=" + height);
            Log.logIf(8, width - xMargin <= 0 || height - yMargin <= 0,
                    "size incompatible with margin:width-xMargin=" + (width - xMargin) + "; height-yMargin=" + (height - yMargin));
            // The page being left is saved in the history manager before the parser moves.
            if (saveState) {
                historyManager.saveState();
            }
            try {
                init(false);
            } catch (InvalidBookException ex) {
                Log.log(8, "must not be (tested in setebook");
            }
            parseNextPage(false);
        }

        /**
         * Frame offsets and layout bounds come from the margins: the text box spans xMargin to
         * width - xMargin and yMargin to height - yMargin. Example: 600 by 800 with margins 40 and
         * 30 gives 40 to 560 by 30 to 770.
         */
        private boolean layoutFrame(LayoutedFrame aPage, LayoutedFrame lastPage) {
            displayableFrame.xOffset = xMargin;
            displayableFrame.yOffset = yMargin;
            frameConstructor.layoutParams.setBounds(xMargin, yMargin,
                    width - xMargin, height - yMargin);
            // Read back after setBounds, so it reflects the new height.
            layoutHeight = frameConstructor.layoutParams.getMaxHeight();
            return frameConstructor.startLayout(aPage, lastPage);
        }

        /**
         * Parses the page following the current one and saves it in the history.
         *
         * @param restoreTable
         *            looks for an open table in the tag stack before parsing
         */
        private void parseNextPage(boolean restoreTable) {
            Log.logIf(8, bookItem == null || book == null || parser == null, "Book is not set!");
            Log.logIf(8, width <= 0 || height <= 0, "size invalid:width=" + width + "; height=" + height);
            Log.logIf(8, width - xMargin <= 0 || height - yMargin <= 0,
                    "size incompatible with margin:width-xMargin=" + (width - xMargin) + "; height-yMargin=" + (height - yMargin));
            // A current() of 0 means nothing was read yet, so one token is read first.
            int pos = parser.current();
            if (pos == 0) {
                pos = parser.next();
            }
            // The frame's page end and tag stack describe where the new page starts.
            TagAndAttributeStack stack = currentFrame.getTagStack();
            int currentpagePosition = currentFrame.getPageIndex();
            // With restoreTable, an open table in the stack moves the parser back to the table
            // start, so the table is laid out again from its start.
            if (restoreTable) {
                lookForTableTag(stack);
            }
            Log.logIf(8, stack == null, "TagAndAttributeStack must not be null");
            Log.logDevFeature("TABLE_FEATURE", "[parseNextPage] Saving the TagStack with Current position:" + currentpagePosition + " and TagStack:" + stack.toString());
            try {
                // Each page pushes one history entry with its start, number, stack and parser
                // state; previousPage pops these to go back without recomputing.
                historySaving.push(stack, currentpagePosition, pageNumber,
                        parser.saveState(stack, currentpagePosition));
            } catch (IOException ex) {
                Log.logDevFeature("TABLE_FEATURE", "[parseNextPage] ERROR during history saving: unexpected behaviour !");
                Log.log(8, "ERROR during history saving: unexpected behaviour !");
                ex.printStackTrace();
            }
            // The frame is both the page and its predecessor, so layout continues within it.
            boolean firstDrawnPage = layoutFrame(currentFrame,
                    currentFrame);
            // The displayed frame switches before layout, so the selectors refer to the page being
            // built.
            displayableFrame.setFrame(currentFrame);
            // Any layout drops the search resume point; Search.showSearchResult sets it again
            // afterwards.
            searchPosition = -1;

            // No link cutoff (-1), and the page ends at positionLimit if one is set.
            createMainFrame(pos, firstDrawnPage,
                    -1,
                    stack, positionLimit);
            // Floating elements are placed once all content of the page is in.
            currentFrame.updateFloatingElements();
            currentPageAnnotations = null;
            layout.updateAnnotations();
        }

        /**
         * Used when the history no longer holds the previous page. It goes back one estimated page
         * length, lays out forward up to the current page start while tracking page breaks, and
         * takes the last break before that start as the previous page start. It then rebuilds the
         * parser state up to that point and lays the page out normally.
         */
        private void computePreviousPage() {
            // previous page must be recomputed
            historySaving.clear();
            // The start of the page on screen is the end of the page being looked for.
            int currentpagePosition = currentFrame.getPageBeginPosition();
            Log.logIf(8, currentpagePosition <= 0, "error ??");
            Log.logDevFeature("TABLE_FEATURE", "[getPreviousPage] Computing unknown previous page. Current page begin position:" + currentpagePosition);
            // The running number drops by one for the page being moved to.
            --pageNumber;
            // When that gives 0 or less, the number is estimated again from the distance to the
            // body start.
            if (pageNumber <= 0) {
                book.setPageGeometry(width, height,
                        pageStyle.getFont().getHeight());
                pageNumber = book.getPageCount(currentpagePosition - bookBeginPosition);
            }
            // Goes back one estimated page length, but not past the body start; for example, a
            // page start of 5000 and an estimate of 1200 gives 3800.
            int currentPos = currentpagePosition
                    - EBook.estimatePageLength(
                    width,
                    height,
                    pageStyle.getFont().getHeight());
            if (currentPos < bookBeginPosition) {
                currentPos = bookBeginPosition;
            }
            // Only with a non-zero limiter count is the start moved further back out of any table.
            if (unknownPageLimiter.getUnknownPageCount() > 0) {
                currentPos = findTableFreePosition(currentPos, currentpagePosition);
            }
            Log.log(2, "Previous page search start from position:" + currentPos);
            Log.logDevFeature("TABLE_FEATURE", "[getPreviousPage] Computing unknown previous page. Jumping the parser to the position:" + currentPos);
            // The parser is normalized at the trial start and the frame reset there.
            reinitParserAtPosition(currentPos, true);
            parser.next();
            int currentTag = parser.current();
            if (currentTag == 0) {
                currentTag = parser.next();
            }

            // The fresh stack set up by reinitParserAtPosition.
            TagAndAttributeStack stack = currentFrame.getTagStack();
            boolean firstDrawnPage = layoutFrame(currentFrame, currentFrame);
            // Records the page breaks of this trial layout, which findPageStart reads below.
            frameConstructor.pageBreakTracker.startTracking();
            searchPosition = -1;
            Log.logDevFeature("TABLE_FEATURE", "[getPreviousPage] Computing unknown previous page. Layouting from @" + currentPos + " to @" + currentpagePosition);

            // Lay out until the current page begin to find where the previous page starts
            createMainFrame(currentTag, firstDrawnPage, -1, stack, currentpagePosition);
            // Start of the page that ends at the current page start; at or before the body start,
            // the page number is reset to 1.
            int previousStartPos = frameConstructor.pageBreakTracker.findPageStart(currentpagePosition);
            // A start at the body means this is the first page whatever the running number said.
            if (previousStartPos <= bookBeginPosition) {
                pageNumber = 1;
            }
            Log.logDevFeature("TABLE_FEATURE", "[getPreviousPage] Computing unknown previous page. Previous page begin position:" + previousStartPos);
            displayableFrame.setFrame(currentFrame);
            currentPageAnnotations = null;
            layout.updateAnnotations();
            // Rebuilds the tag stack and links from the trial start to the found start, then skips
            // type 4 tokens so the page does not begin with them.
            initParserAtPosition(currentPos, previousStartPos);
            // Type 4 tokens are skipped one by one until another token comes.
            while (parser.next() == 4) {
            }
            // restoreTable true re-enters a table left open at that start.
            parseNextPage(true);
        }

        /**
         * Adds the element to the current table if one is open, otherwise to the frame.
         *
         * @param element
         *            the element to add
         */
        private boolean addElement(LayoutElement element) {
            // Content goes to the open table when one is being built, otherwise to the frame.
            boolean didFit;
            if (frameConstructor.tableController.isInTable()) {
                didFit = frameConstructor.tableController.addElement(element);
            } else {
                didFit = frameConstructor.addElement(element);
            }
            // Only an element that fit moves lastElementPosition, which places spaces before type
            // 5 text.
            if (didFit) {
                lastElementPosition = element.getBookPosition();
            }
            return didFit;
        }

        private ActiveArea getActiveArea() {
            return frameConstructor.getActiveArea();
        }

        /**
         * This method add an active area on top of the stack
         *
         * @param activeArea
         *            the Active Area
         * @param tagPos
         *            The position of the tag
         */
        private void addArea(ActiveArea activeArea, int tagPos) {
            // Areas nest: the constructor keeps them as a stack, and endArea pops the top one of a
            // type.
            frameConstructor.pushArea(activeArea, tagPos);
            // Area type 6 is a title; titleOpen lets endArea tell whether one is open.
            if (activeArea.getAreaType() == 6) {
                titleOpen = true;
            }
        }

        /**
         * This method will end the top Active Area on the stack
         *
         * @param type
         *            The type of the area to end
         */
        private void endArea(int type) {
            // a title area is only ended if one was opened
            if (type != 6 || titleOpen) {
                // Reset before popping, so a second close of the same title does nothing.
                titleOpen = false;
                frameConstructor.popArea(type);
            }
        }

        /**
         * Builds the image element for an image tag. The record index comes from the first of
         * three attributes that is set, and the size is scaled for screen density and capped to
         * the page.
         */
        private ImageElement parseImage(int imageWidth, int imageHeight) throws InvalidMobiException {
            HTMLEBookParser htmlParser = (HTMLEBookParser) parser;
            short[] attributes = new short[3];
            // The attribute order depends on the text direction: 131 before 58 for right-to-left.
            if (rightToLeft) {
                attributes[0] = 131;
                attributes[1] = 58;
                attributes[2] = 130;
            } else {
                attributes[0] = 58;
                attributes[1] = 131;
                attributes[2] = 130;
            }
            int recordIndex = -1;
            int n = 0;
            // The update step reads the next attribute before incrementing n, so after the loop
            // attributes[n - 1] is the one that gave recordIndex. With rightToLeft the order is
            // 131, 58, 130, otherwise 58, 131, 130. If all three are -1, the exception below is
            // thrown.
            for (; recordIndex == -1 && n < attributes.length; recordIndex = htmlParser.getTagsProperties().getInt(attributes[n]), n++) {}
            if (recordIndex != -1) {
                int source;
                // The attribute found sets the source value handed to ImageElement: 58 gives 2,
                // 130 gives 1, 131 gives 3.
                switch (attributes[n - 1]) {
                    case 58:
                        source = 2;
                        break;
                    case 130:
                        source = 1;
                        break;
                    case 131:
                        source = 3;
                        break;
                    default:
                        Log.log(8, "must not be");
                        source = 2;
                        break;
                }
                // A missing or non-positive alignment (attribute 51) falls back to 26.
                int alignment = htmlParser.getTagsProperties().getInt((short) 51);
                if (alignment <= 0) {
                    alignment = 26;
                }
                // Sizes are scaled from REFERENCE_DPI to the screen density. For example, at 300
                // dpi the scale is about 1.415 and a 100 by 200 image becomes 141 by 283.
                double scale = DisplayInfo.getDpi(true) / (double) REFERENCE_DPI;
                int scaledWidth = (int) (imageWidth * scale);
                int scaledHeight = (int) (imageHeight * scale);
                Dimension dimension;
                // A missing size attribute is -1, which scales to a non-positive value.
                if (scaledWidth > 0 && scaledHeight > 0) {
                    // A scaled size larger than the page, or not positive, is replaced by the full
                    // maximum width and height rather than shrunk in proportion.
                    if (scaledWidth <= frameConstructor.layoutParams.getMaxWidth() && scaledHeight <= frameConstructor.layoutParams.getMaxHeight()) {
                        dimension = new Dimension(scaledWidth, scaledHeight);
                    } else {
                        dimension = new Dimension(frameConstructor.layoutParams.getMaxWidth(),
                                frameConstructor.layoutParams.getMaxHeight());
                    }
                } else {
                    dimension = new Dimension(frameConstructor.layoutParams.getMaxWidth(),
                            frameConstructor.layoutParams.getMaxHeight());
                }
                // The element keeps the book so it can load the image record when drawn.
                return new ImageElement(imageFactory, parser.getStyle().getProperties(), book,
                        recordIndex, alignment, source, dimension, parser.getPosition());
            }
            // None of the three attributes was set.
            throw new InvalidMobiException("Failure parsing image tag because of invalid mobi.");
        }

        private ControlElement createImageElement(int position) {
            // Objects are shown only for books with the extended header. null lets handleObject
            // treat the tag as fitting.
            if (!book.header.isExtended()) {
                return null;
            }
            // Width left for the object under the current style.
            int availableWidth = frameConstructor.layoutParams.getAvailableWidth(parser.getStyle());
            return new ControlElement((short) 1, parser.getStyle().getProperties(), -1, availableWidth, position,
                    parser.getTagsProperties().getInt((short) 52), parser.getPosition());
        }

        private ControlElement createControlElement(boolean tagBeginClose) {
            short control = parser.getStyle().getProperties().getControlType();
            // Only opening tags whose style control type is 1 or 2 give a control. The inline
            // style picks its kind: 1 gives 3, 6 gives 4, 100 to 104 give 10, anything else 2.
            if (!tagBeginClose && (control == 1 || control == 2)) {
                int type;
                // Control kinds are picked here and drawn by ControlElement.
                switch (parser.getStyle().getProperties().getInlineStyle()) {
                    case 1:
                        type = 3;
                        break;
                    case 6:
                        type = 4;
                        break;
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                        type = 10;
                        break;
                    default:
                        type = 2;
                        break;
                }
                return new ControlElement((short) type, parser.getStyle().getProperties(),
                        parser.getTagsProperties().getInt((short) 105), frameConstructor.layoutParams.getMaxWidth(), 0,
                        parser.getTagsProperties().getInt((short) 52), parser.getPosition());
            }
            return null;
        }

        /**
         * Parses the content from the parser position and lays it out in the current frame.
         *
         * @param tagDescriptor
         *            the current parser element type
         * @param canContainTS
         *            true if the frame can take more content
         * @param endTagDescriptor
         *            links before this position are not added
         * @param savedTAAS
         *            the tag stack of the page
         * @param limit
         *            position after which the page is ended
         */
        private void createMainFrame(int tagDescriptor, boolean canContainTS, int endTagDescriptor, TagAndAttributeStack savedTAAS, int limit) {
            // A negative limit means no limit.
            if (limit < 0) {
                limit = Integer.MAX_VALUE;
            }
            Log.logIf(8, bookItem == null || book == null || parser == null, "Book is not set!");
            Log.logIf(8, width <= 0 || height <= 0, "size invalid:width=" + width + "; height=" + height);
            if (width > 0 && height > 0) {
                Log.logIf(8, width - xMargin <= 0 || height - yMargin <= 0,
                        "size incompatible with margin:width-xMargin=" + (width - xMargin) + "; height-yMargin=" + (height - yMargin));
                Log.log(2, "CreateMainFrame and parser is at position:" + parser.getPosition());
                int currentTag = tagDescriptor;
                boolean pageAccepts = canContainTS;
                boolean afterToken5 = false;
                // Reset per layout so the first type 5 space uses the parser position.
                lastElementPosition = -1;
                // The current style's display mode is applied before the first token.
                frameConstructor.applyDisplay(parser.getStyle());
                // Tokens are taken until the page refuses more content or the text ends. Type 4
                // tokens are still read after the page is full, so the parser stops past them.
                for (; (pageAccepts || currentTag == 4) && currentTag != 0; currentTag = parser.next()) {
                    // Checked on every token so stopPrelayout can end a background layout quickly.
                    if (prelayoutCancelled) {
                        Log.log(2, "Prelayouting stopped : not needed anymore");
                        return;
                    }
                    switch (currentTag) {
                        // Text tokens. Type 5 text gets a space before it unless the previous
                        // token was also type 5, and another space after it. The first space sits
                        // at the last fitted element's position, or at the parser position when
                        // none fit yet. ZWNJ or empty text adds nothing and keeps the page open.
                        case 1:
                        case 5: {
                            StyleDescriptor fs = parser.getStyle();
                            StrDescriptor str = parser.getText();
                            // Only a log; the check below decides what is added.
                            Log.logIf(8, str.length > 0 && str.charAt(0) == '\u200c' && currentTag != 5,
                                    "ZWNJ must be a break text");
                            // A leading ZWNJ is not added as text.
                            if (str != null && str.length > 0 && str.charAt(0) != '\u200c') {
                                // The leading space goes before the text so a run of type 5 tokens
                                // is separated by single spaces.
                                if (currentTag == 5 && !afterToken5) {
                                    int position = lastElementPosition > 0 ? lastElementPosition : parser.getPosition();
                                    addElement(new BreakElement(BreakElement.SPACE, fs.getProperties(), position, 0));
                                }
                                pageAccepts = addElement(new TextElement(str, fs.getProperties(), parser.getPosition()));
                            } else {
                                // no adding empty strings, ZWNJ is handled as a break char
                                pageAccepts = true;
                            }
                            // The trailing space is added only if the text fit.
                            if (currentTag == 5) {
                                afterToken5 = true;
                                if (pageAccepts) {
                                    pageAccepts = addElement(new BreakElement(BreakElement.SPACE, fs.getProperties(), parser.getPosition(), 0));
                                }
                                break;
                            }
                            afterToken5 = false;
                            break;
                        }
                        case 2: {
                            // A tag breaks any run of type 5 text.
                            afterToken5 = false;
                            boolean[] tagBeginClose = {false};
                            boolean[] isempty = {false};
                            // Tags get their display style applied first; then the tag's break
                            // element, title area, special handling and table logic follow, and
                            // each may close the page.
                            short tagType = parser.getTag(tagBeginClose, isempty);
                            // A display change that does not fit closes the page.
                            if (!frameConstructor.applyDisplay(parser.getStyle())) {
                                pageAccepts = false;
                            }
                            // Attributes 55 and 54 serve both as image size and as the height and
                            // width passed to the tag's break element.
                            int imageHeight = parser.getTagsProperties().getInt((short) 55);
                            int imageWidth = parser.getTagsProperties().getInt((short) 54);
                            // The break type comes from the style sheet for this tag and
                            // direction.
                            if (!addTagElement(tagType, getCssType(tagType, tagBeginClose[0]), tagBeginClose[0], imageWidth, imageHeight)) {
                                pageAccepts = false;
                            }
                            String atitle;
                            // A title attribute (5) opens a title area; the style keeps the title
                            // only for non-empty tags.
                            if ((atitle = parser.getTagsProperties().getString((short) 5)) != null) {
                                if (!isempty[0]) {
                                    parser.getStyle().setTitle(atitle);
                                }
                                ActiveArea activeArea = new ActiveArea(6);
                                activeArea.setTitle(atitle);
                                addArea(activeArea, parser.getPosition());
                            }
                            // Ends the title on a closing tag whose style no longer has a title,
                            // or at once for an empty tag with a title.
                            if (tagBeginClose[0] && parser.getStyle().getTitle() == null || atitle != null && isempty[0]) {
                                endArea(6);
                            }
                            // Tags 33, 40, 48 and 50 get extra handling: object, special control,
                            // anchor and image.
                            switch (tagType) {
                                case 33:
                                    if (!handleObject(imageWidth)) {
                                        pageAccepts = false;
                                    }
                                    break;
                                case 40:
                                    if (!handleSpecialTag(tagBeginClose[0])) {
                                        pageAccepts = false;
                                    }
                                    break;
                                case 48:
                                    handleAnchor(endTagDescriptor, tagBeginClose[0]);
                                    break;
                                case 50:
                                    // An image that cannot be decoded is skipped; the page stays
                                    // open.
                                    try {
                                        if (!handleImage(imageWidth, imageHeight)) {
                                            pageAccepts = false;
                                        }
                                        break;
                                    } catch (InvalidMobiException ex) {
                                        Log.log(4, "Failure parsing image tag because of invalid mobi. Skipping.");
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Table tags. If this table was already laid out (getTableEnd known),
                            // the stack is cut below its table tag, the parser state is rebuilt
                            // and the parser jumps to the table end to continue after it.
                            // Otherwise the table controller handles the tag.
                            if (EBookDTD.isTableTag(tagType)) {
                                // Link filtering ends once a table is met.
                                endTagDescriptor = -1;
                                int currentPosition = parser.getPosition();
                                // -1 means the controller has not laid this table out yet.
                                int tablePosition = frameConstructor.tableController.getTableEnd(currentPosition);
                                if (tablePosition > -1) {
                                    Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] Table tag:" + tagType + " encountered. Table @" + currentPosition + " already parsed. Taking the parser at the end of the table:" + tablePosition);
                                    Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] Looking inside the TagStack for an opening <table> tag:" + savedTAAS.toString() + "");
                                    // Each tag 44 in the saved stack is taken as the table tag;
                                    // the stack is cut below it.
                                    for (int k = 0; k < savedTAAS.size(); k++) {
                                        if (savedTAAS.getTag(k) == 44) {
                                            Log.logIf(8, frameConstructor.tableController.getTableBegin() != savedTAAS.getPosition(k),
                                                    "Tag table encountered but isn't the right one since the begenning position doesn't correspond");
                                            // The stack is cut just below the table tag (k - 1),
                                            // or emptied when the table tag is at the bottom.
                                            if (k - 1 < 0) {
                                                Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] ERROR, the TagAndAttributeStack seems to be wrong, unexpected behaviour");
                                                Log.log(8, "The TagAndAttribute Stack seems to be wrong, unexpected behaviour");
                                                savedTAAS.truncate(0);
                                            } else {
                                                savedTAAS.truncate(k - 1);
                                            }
                                            Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] Tag table found @" + k + ": removing it. New TagStack:" + savedTAAS.toString());
                                        }
                                    }
                                    // Fresh stacks filled from the cut saved stack, used to seek
                                    // with the right styles.
                                    TagStack tagStack = new TagStack();
                                    StyleStack styleStack = new StyleStack();
                                    ActiveArea[] associatedActiveArea = new ActiveArea[1];
                                    savedTAAS.restore(tagStack, styleStack, pageStyle, associatedActiveArea);
                                    // The bottom entry is removed after restoring, as in the other
                                    // seek paths.
                                    savedTAAS.removeBottom();
                                    initParser(tablePosition, savedTAAS.getNeutralizePosition(), pageStyle, tagStack, styleStack);
                                    // the table was already laid out, continue after it
                                    pageAccepts = frameConstructor.tableController.resume(parser.getStyle());
                                    break;
                                }
                                // A false result ends the page, for example when the table does
                                // not fit.
                                pageAccepts = frameConstructor.tableController.handleTableTag(tagType, tagBeginClose[0],
                                        isempty[0], parser.getTagsProperties(), currentPosition);
                                break;
                            }
                            // Outside tables the page's tag stack follows the tags: opening
                            // non-empty tags are pushed and closing ones popped, so it holds the
                            // tags open at the parser.
                            if (!frameConstructor.tableController.isInTable()) {
                                if (tagBeginClose[0]) {
                                    if (!isempty[0]) {
                                        savedTAAS.popTag(tagType, parser.getPosition());
                                    }
                                    break;
                                }
                                if (!isempty[0]) {
                                    savedTAAS.pushTag(tagType, parser.getTagsProperties(),
                                            parser.getPosition());
                                }
                            }
                            break;
                        }
                        // Type 3 adds a space break.
                        case 3:
                            pageAccepts = addElement(new BreakElement(BreakElement.SPACE, parser.getStyle().getProperties(),
                                    parser.getPosition()));
                            break;
                        // Types 4 and 7 add nothing.
                        case 4:
                        case 7:
                            break;
                        case 6:
                            Log.log(8, "CDataContent is not used today");
                            break;
                        default:
                            Log.log(8, "type not handled from parser");
                            break;
                    }

                    // A table that has grown past the limit is given up as a table. The parser
                    // goes back to the later of the table start and the page start, with the table
                    // tag removed from the stack, and the parser is told to flatten that table so
                    // it is read as plain content.
                    if (frameConstructor.tableController.isInTable() && frameConstructor.tableController.exceedsLimit()) {
                        int tableId = frameConstructor.tableController.getTableId();
                        int pageBeginPosition = currentFrame.getPageBeginPosition();
                        Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] Table begin position @" + tableId + " page begin position @" + pageBeginPosition);
                        int offset;
                        // A table that began before this page is restarted from the page start, so
                        // content already shown is not repeated.
                        if (currentFrame.getPageBeginPosition() < tableId) {
                            offset = tableId;
                            Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] The parser will be taken to the beginning of table @" + tableId);
                        } else {
                            offset = currentFrame.getPageBeginPosition();
                            Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] The parser will be taken to the beginning of page @" + offset);
                        }
                        // Remove the tag table from the tag stack
                        for (int k = 0; k < savedTAAS.size(); k++) {
                            // Only the table tag recorded at tableId is removed.
                            int tablePosition = savedTAAS.getPosition(k);
                            if (savedTAAS.getTag(k) == 44 && tableId == tablePosition) {
                                if (k - 1 < 0) {
                                    Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] ERROR, the TagAndAttributeStack seems to be wrong, unexpected behaviour");
                                    Log.log(8, "The TagAndAttribute Stack seems to be wrong, unexpected behaviour");
                                    savedTAAS.truncate(0);
                                } else {
                                    savedTAAS.truncate(k - 1);
                                }
                                Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] Tag table found @" + k + ": removing it. New TagStack:" + savedTAAS.toString());
                            }
                        }
                        TagStack tagStack = new TagStack();
                        StyleStack styleStack = new StyleStack();
                        ActiveArea[] associatedActiveArea = new ActiveArea[1];
                        savedTAAS.restore(tagStack, styleStack, pageStyle, associatedActiveArea);
                        savedTAAS.removeBottom();
                        initParser(offset, savedTAAS.getNeutralizePosition(), pageStyle, tagStack, styleStack);
                        Log.logDevFeature("TABLE_FEATURE", "[createMainFrame] A table which exceed the limit was encountered table id:"
                            + tableId + ". The parser was initialized @" + offset);
                        // Ends the table in the controller before the parser reads it flattened.
                        frameConstructor.tableController.endTable();
                        // Flattening is known only to the HTML parser; for other parsers this is
                        // just logged.
                        if (parser instanceof HTMLEBookParser) {
                            ((HTMLEBookParser) parser).flattenTable(tableId);
                            ((HTMLEBookParser) parser).setFlattenTables(false);
                        } else {
                            Log.log(4, "If table is encountered, the parser is expected to be an HTML parser.");
                        }
                    }

                    // Reaching the limit ends the page at the first position where a break is
                    // allowed, flushing the current line and ending any table.
                    if (parser.getPosition() >= limit && frameConstructor.canBreakAt(parser.getPosition())) {
                        pageAccepts = false;
                        // The half-built line is emitted before the page closes, so its text is
                        // not lost.
                        frameConstructor.flushLine();
                        frameConstructor.setContinuation(false);
                        if (frameConstructor.tableController.isInTable()) {
                            frameConstructor.tableController.endTable();
                        }
                    }
                }

                // At the end of the text a final line break flushes the last line.
                if (currentTag == 0) {
                    addElement(new BreakElement(BreakElement.LINE, parser.getStyle().getProperties(),
                            parser.getPosition()));
                }

                // Read as (endsPageAt and end of text) or a tag token. For a tag token the page is
                // finished only when the tag is tag 2 and the page holds no table.
                if (frameConstructor.endsPageAt(parser.getPosition(), savedTAAS) && currentTag == 0
                        || currentTag == 2) {
                    if (currentTag == 2) {
                        boolean[] tagBeginClose = {false};
                        boolean[] isempty = {false};
                        // getTag re-reads the token the loop stopped on.
                        if (parser.getTag(tagBeginClose, isempty) == 2 && !currentFrame.containsTable()) {
                            frameConstructor.finishPage();
                        }
                    } else {
                        frameConstructor.finishPage();
                    }
                }
                // A non-positive size skips the whole layout.
                return;
            }
        }

        /**
         * Extended headers may change which break type a tag gets.
         */
        private short getCssType(int tagType, boolean tagBeginClose) {
            return EBookCSS.getBreakType(tagType, tagBeginClose,
                    book.header.isExtended());
        }

        /**
         * Tags without a break element always fit.
         */
        private boolean addTagElement(int tagType, short cssType, boolean tagBeginClose, int imageWidth, int imageHeight) {
            BreakElement breakElement = createTagElement(tagType, cssType, tagBeginClose,
                    imageWidth, imageHeight);
            // No break for this css type.
            if (breakElement == null) {
                return true;
            }
            return addElement(breakElement);
        }

        /**
         * Maps the tag's css break type to a break element: 1 a line or indent break, 2 a
         * paragraph end or indent, 3 a type 4 break, 7 a page end; others give none.
         */
        private BreakElement createTagElement(int tagType, short cssType, boolean tagBeginClose, int imageWidth, int imageHeight) {
            BreakElement breakElement = null;
            switch (cssType) {
                case 1:
                    // Case 1: with a width attribute, and not for tag 44, an indent break sized
                    // from it is created. A negative width is also added to the style's indent.
                    // Otherwise a plain line break. The height attribute sets the height in either
                    // case.
                    if (imageWidth != -1 && tagType != 44) {
                        breakElement = new BreakElement(BreakElement.INDENT, parser.getStyle().getProperties(),
                                parser.getPosition(),
                                frameConstructor.defaultIndent);
                        // Width is capped to the maximum layout width.
                        breakElement.updateWidth(imageWidth, frameConstructor.layoutParams.getMaxWidth());

                        // negative indents -> fill them with the style descriptor
                        if (imageWidth < 0) {
                            parser.getStyle().addIndent(-breakElement.indent);
                            breakElement.setTextProperties(parser.getStyle().getProperties());
                        }
                    } else {
                        breakElement = new BreakElement(BreakElement.LINE,
                                parser.getStyle().getProperties(), parser.getPosition());
                    }
                    // Height is capped to the maximum layout height.
                    breakElement.updateHeight(imageHeight, frameConstructor.layoutParams.getMaxHeight());

                    break;
                case 2:
                    // Case 2: inside a table a missing width counts as 0.
                    if (frameConstructor.tableController.isInTable() && imageWidth == -1) {
                        imageWidth = 0;
                    }

                    // Opening tag 31 gives an indent; anything else a paragraph end.
                    if (tagType == 31 && !tagBeginClose) {
                        breakElement = new BreakElement(BreakElement.INDENT, parser.getStyle().getProperties(),
                                parser.getPosition(), frameConstructor.defaultIndent);

                        breakElement.updateWidth(imageWidth, frameConstructor.layoutParams.getMaxWidth());

                        // negative indents -> fill them with the style descriptor
                        if (imageWidth < 0 && imageWidth != -1) {
                            parser.getStyle().addIndent(-breakElement.indent);
                            breakElement.setTextProperties(parser.getStyle().getProperties());
                        }
                    } else {
                        breakElement = new BreakElement(BreakElement.PARA_END,
                                parser.getStyle().getProperties(), parser.getPosition());
                    }
                    // Opening tags get the height attribute, or the default paragraph spacing when
                    // it is -1.
                    if (!tagBeginClose) {
                        if (imageHeight == -1) {
                            imageHeight = frameConstructor.defaultParagraphSpacing;
                        }
                        breakElement.updateHeight(imageHeight, frameConstructor.layoutParams.getMaxHeight());
                    }
                    break;
                case 3:
                    // Case 3 gives a break of type 4.
                    breakElement = new BreakElement(4,
                            parser.getStyle().getProperties(), parser.getPosition());
                    break;
                // Case 7 forces a page end.
                case 7:
                    breakElement = new BreakElement(BreakElement.PAGE_END,
                            parser.getStyle().getProperties(), parser.getPosition());
                    break;
                default:
                    break;
            }
            return breakElement;
        }

        /**
         * position is the lower bound from the caller. Anchors at or before it open no link area,
         * but closing anchors still end one.
         */
        private void handleAnchor(int position, boolean tagBeginClose) {
            // Type 0 is the internal-link area type.
            ActiveArea activeArea = new ActiveArea(0);
            // Links before the given position are not added
            if (parser.getPosition() > position) {
                HTMLEBookParser htmlParser = (HTMLEBookParser) parser;
                if (!tagBeginClose) {
                    if (activeArea.parse(htmlParser.getTagsProperties())) {
                        parser.getStyle().markLink();
                        addArea(activeArea, parser.getPosition());
                    }
                } else if (tagBeginClose) {
                    endArea(0);
                }
            } else if (tagBeginClose) {
                endArea(0);
            }
        }

        /**
         * Adds the image, wrapping it in an image-link area when needed; false means it did not
         * fit.
         */
        private boolean handleImage(int imageWidth, int imageHeight) throws InvalidMobiException {
            boolean didFit = false;
            ImageElement imageE = parseImage(imageWidth, imageHeight);
            if (imageE != null && imageE.isValid()) {
                boolean isImageLink = imageE.isLink();
                boolean differentImage = true;
                if (isImageLink) {
                    ActiveArea activeArea = getActiveArea();
                    // An image inside an area of type 3 for the same image index is not wrapped
                    // again; other image links get their own type 5 area around the image.
                    if (activeArea != null && activeArea.getType() == 3 && activeArea.getImageIndex() == imageE.getImageIndex()) {
                        differentImage = false;
                    }
                    if (differentImage) {
                        addArea(new ActiveArea(5), parser.getPosition());
                    }
                }
                // The element is added between opening and ending the area so the area covers it.
                didFit = addElement(imageE);
                if (isImageLink && differentImage) {
                    endArea(5);
                }
            }
            return didFit;
        }

        /**
         * The tag's width attribute is passed on as the element position.
         */
        private boolean handleObject(int position) {
            boolean didFit = true;
            ControlElement objectElement = createImageElement(position);
            if (objectElement != null) {
                didFit = addElement(objectElement);
            }
            return didFit;
        }

        /**
         * Tags that give no control count as fitting.
         */
        private boolean handleSpecialTag(boolean tagBeginClose) {
            boolean didFit = true;
            ControlElement control = createControlElement(tagBeginClose);
            if (control != null) {
                didFit = addElement(control);
            }
            return didFit;
        }

        /**
         * Jumps to the given position, saves the state in the history if asked
         * and recalculates the current page.
         *
         * @param position
         *            The position to jump
         * @param recover
         *            parses from an earlier position to restore the parser state
         * @param saveState
         *            the old page must be saved in the history
         */
        void gotoPosition(int position, boolean recover, boolean saveState) {
            // Positions are clamped into the body: below bookBeginPosition up to it, and at or
            // past the end to 420 before the end with recovery forced. Example: text length 50000
            // and position 60000 gives 49580.
            Log.logIf(4, position < 0, "must not be but catched");
            // Negative positions end up here as well.
            if (position < bookBeginPosition) {
                position = bookBeginPosition;
            }
            // Recovery is forced because a position that far back has to rebuild its parser state.
            if (position >= book.header.getTextLength()) {
                position = book.header.getTextLength() - 420;
                recover = true;
            }
            // Geometry is set from the current size before estimating.
            book.setPageGeometry(width, height,
                    pageStyle.getFont().getHeight());
            // The page number is an estimate from the position.
            pageNumber = book.getPageCount(position - bookBeginPosition);
            if (recover) {
                // With recovery, parsing starts up to 1000 characters earlier so tag and link
                // state is rebuilt. For example, 4000 with the body at 250 starts at 3000, while
                // 900 starts at 250.
                int position2 = position - 1000 > bookBeginPosition ? position - 1000 : bookBeginPosition;
                // Only with a non-zero limiter count is the start moved out of any table.
                if (unknownPageLimiter.getUnknownPageCount() > 0) {
                    position2 = findTableFreePosition(position2, position);
                }
                Log.logDevFeature("TABLE_FEATURE", "[gotoPosition] GoToLocation with recovery. To position:"
                        + position + ". Recovering position:" + position2);
                // Rebuilds the tag stack and links up to position and sets the frame there.
                initParserAtPosition(position2, position);
            } else {
                Log.logDevFeature("TABLE_FEATURE", "[gotoPosition] GoToLocation without recovery. To position:" + position);
                // Without recovery the page starts with only the base tag on the stack.
                reinitParserAtPosition(position, recover);
            }

            // call history save, in order to get current TagStack
            if (saveState && historySaving.getTagStack() != null) {
                historyManager.saveState();
            }

            // The page history starts over at the target.
            historySaving.clear();

            // skip the page breaks at the beginning of the page
            while (parser.next() == 4) {
            }
            // restoreTable true re-enters a table open at the target.
            parseNextPage(true);
            // Any next page laid out ahead belonged to the old position and is dropped.
            nextPagePrelayouted = false;
        }

        private void openAnnotation(AnnotationItem annotation) {
            // The page being left is saved in the history manager first.
            historyManager.saveState();
            int position = annotation.getPosition();
            Log.logDevFeature("TABLE_FEATURE", "[openAnnotation] Open annotation. So restoring tagStack. Annotation position:" + position);
            // The record stored with the annotation holds the page state at creation.
            if (pageLoader.restoreStateFromStack(new ByteArrayInputStream(
                    mbpFile.getAnnotationContent(annotation)), annotation.getPosition(),
                    annotation.getPageNumber())) {
                // The stored state restores the page the annotation was made on. If the annotation
                // begins later, pages are laid out forward until one reaches it or the book ends.
                while (currentFrame.getPageIndex() < annotation.getStartPosition()
                        && !currentFrame.isPageFinished()) {
                    pageLoader.parseNextPage(true);
                }
            } else {
                Log.log(8, "The annotation file is corrupter and can't be restored");
            }

        }

        /* Look for the first position before initPosition which is not inside a table */
        private int findTableFreePosition(int firstPosition, int initPosition) {
            // Looks for a start before initPosition that is not inside a table, moving back 1000
            // characters per retry. On each pass it scans up to initPosition, marking tables
            // longer than the limit for flattening. A type 8 token means the start is inside a
            // table and triggers the next retry. Returns the start found, never below the body
            // start.
            int count = 0;
            Log.logDevFeature("TABLE_FEATURE", "[initParserAtPosition] findTableFreePosition - firstPosition @" + firstPosition + " initPosition @" + initPosition);
            boolean tableFound;
            do {
                // Each pass re-seeks the parser and resets the frame at the trial start.
                reinitParserAtPosition(firstPosition, true);
                tableFound = false;
                // Multi-jump mode is on for each pass until the allowed jump count is reached. The
                // type 8 check below expects that mode.
                parser.setMultiJumpTableMode(count < unknownPageLimiter.getUnknownPageCount());
                int tableStart = -1;
                // A start at or past initPosition skips the scan, reading only the current token.
                boolean parsing = parser.getPosition() < initPosition;
                // Otherwise the scan begins on the next token.
                int tagDescriptor = parser.getPosition() >= initPosition ? parser.current()
                        : parser.next();
                while (parsing && tagDescriptor != 0) {
                    switch (tagDescriptor) {
                        case 1:
                        case 3:
                        case 5:
                            // A table open for longer than the limit since its start is marked for
                            // flattening, and then forgotten.
                            if (tableStart > -1 && tableLimiter.exceedsLimit(parser.getPosition() - tableStart)
                                    && parser instanceof HTMLEBookParser) {
                                Log.logDevFeature("TABLE_FEATURE",
                                        "[findTableFreePosition]A table which exceed the limit was found (ID:" + tableStart
                                        + ") during step 0. Adding it in the table to flatten array !");
                                ((HTMLEBookParser) parser).flattenTable(tableStart);
                                tableStart = -1;
                            }
                            break;
                        case 2: {
                            boolean[] retTagEnd = {false};
                            boolean[] retComplete = {false};
                            // Tag 44 is the table tag: opening records its start, closing clears
                            // it.
                            if (parser.getTag(retTagEnd, retComplete) == 44) {
                                if (!retTagEnd[0]) {
                                    tableStart = parser.getPosition();
                                    break;
                                }
                                tableStart = -1;
                                break;
                            }
                            if (tableStart > -1 && tableLimiter.exceedsLimit(parser.getPosition() - tableStart)
                                    && parser instanceof HTMLEBookParser) {
                                Log.logDevFeature("TABLE_FEATURE",
                                        "[findTableFreePosition]A table which exceed the limit was found (ID:" + tableStart
                                        + ") during step 0. Adding it in the table to flatten array !");
                                ((HTMLEBookParser) parser).flattenTable(tableStart);
                                tableStart = -1;
                            }
                            break;
                        }
                        // Type 8 means the start lies inside a table.
                        case 8:
                            Log.checkCondition(count < unknownPageLimiter.getUnknownPageCount(), "must be in multiJumpTableMode !!!");
                            tableFound = true;
                            parsing = false;
                            break;
                        default:
                            break;
                    }
                    // The scan stops at initPosition, but type 4 tokens there are still read
                    // through.
                    if (parser.getPosition() >= initPosition) {
                        parsing = false;
                    }
                    // Ends the loop, since parsing is now false.
                    if (!parsing && tagDescriptor != 4) {
                        continue;
                    }
                    tagDescriptor = parser.next();
                    parsing = true;
                }
                if (tableFound) {
                    // we are in a table area
                    if (firstPosition == bookBeginPosition) {
                        break;
                    }
                    // Counts the jump, which also limits multi-jump mode on the next pass.
                    count++;
                    // Each retry starts 1000 characters earlier, but not before the body start.
                    firstPosition = firstPosition - 1000 > bookBeginPosition ? firstPosition - 1000 : bookBeginPosition;
                }
            } while (tableFound);

            // Multi-jump mode is switched off again before returning.
            parser.setMultiJumpTableMode(false);
            // Only a safety floor; the position is raised to the body start.
            if (firstPosition < bookBeginPosition) {
                Log.log(4, "[findTableFreePosition] A table free position was found before the book begin position: should not happen !");
                firstPosition = bookBeginPosition;
            }
            Log.logDevFeature("TABLE_FEATURE", "[findTableFreePosition] Table free position @" + firstPosition + ". To find it " + count + " backward jump was made");
            return firstPosition;
        }

        /*
         * Parses from firstPosition to initPosition to rebuild the tag stack and the
         * open active areas, then initializes the current page at the reached position.
         */
        private void initParserAtPosition(int firstPosition, int initPosition) {
            // Link areas are cleared first because the scan below rebuilds the ones open at
            // initPosition.
            frameConstructor.clearAreas();
            Log.logDevFeature("TABLE_FEATURE", "[initParserAtPosition] InitParserAtPosition - firstPosition @" + firstPosition + " initPosition @" + initPosition);
            // Resets the frame with a stack holding only tag 2, which the scan then fills.
            reinitParserAtPosition(firstPosition, true);
            // The stack just set by reinitParserAtPosition.
            TagAndAttributeStack newStack = currentFrame.getTagStack();
            // A start at or past initPosition skips the scan.
            boolean parsing = parser.getPosition() < initPosition;
            int tagDescriptor = parser.getPosition() >= initPosition ? parser.current()
                    : parser.next();
            // The loop ends once the parser reaches initPosition, except that type 4 tokens there
            // are read through first.
            while (parsing && tagDescriptor != 0) {
                switch (tagDescriptor) {
                    case 2: {
                        boolean[] retTagEnd = {false};
                        boolean[] retComplete = {false};
                        short tagType = parser.getTag(retTagEnd, retComplete);
                        // Anchors (tag 48) open link areas and closing anchors end them, so a link
                        // that spans the page start is still active on the new page.
                        if (tagType == 48) {
                            boolean below = false;
                            ActiveArea activeArea = new ActiveArea(0);
                            HTMLEBookParser htmlParser = (HTMLEBookParser) parser;
                            if (!retTagEnd[0]) {
                                below = activeArea.parse(htmlParser.getTagsProperties());
                            }
                            if (below) {
                                parser.getStyle().markLink();
                                addArea(activeArea, parser.getPosition());
                            } else if (retTagEnd[0]) {
                                endArea(0);
                            }
                        }
                        // Closing tags pop and opening non-empty tags push, as in createMainFrame.
                        if (retTagEnd[0]) {
                            if (!retComplete[0]) {
                                newStack.popTag(tagType, parser.getPosition());
                            }
                            break;
                        }
                        if (!retComplete[0]) {
                            newStack.pushTag(tagType, parser.getTagsProperties(), parser.getPosition());
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Same stop rule as findTableFreePosition.
                if (parser.getPosition() >= initPosition) {
                    parsing = false;
                }
                if (!parsing && tagDescriptor != 4) {
                    continue;
                }
                tagDescriptor = parser.next();
                parsing = true;
            }
            // The new page starts where the scan stopped.
            int currentPagePosition = parser.getPosition();

            int stackSize = 1;
            if (frameConstructor.elements != null) {
                for (int index = 0; index < frameConstructor.elements.size(); index++) {
                    if (((LayoutElement) frameConstructor.elements.elementAt(index)).isBreakPoint()) {
                        stackSize++;
                    }
                }
            }
            Log.logDevFeature("TABLE_FEATURE", "[initParserAtPosition] InitParserAtPosition - Current page begin position @" + currentPagePosition);

            // The page starts with a section break at the reached position, followed by the
            // breakpoint elements the frame constructor still holds.
            List<LayoutElement> listActivearea = new ArrayList<>();
            listActivearea.add(new BreakElement(BreakElement.SECTION_BREAK,
                    parser.getStyle().getProperties(),
                    currentPagePosition));
            // Elements marked as breakpoints are carried over in their existing order.
            if (frameConstructor.elements != null) {
                for (int index = 0; index < frameConstructor.elements.size(); index++) {
                    if (((LayoutElement) frameConstructor.elements.elementAt(index)).isBreakPoint()) {
                        listActivearea.add((LayoutElement) frameConstructor.elements.elementAt(index));
                    }
                }
            }

            LayoutElement[] startElements = listActivearea.toArray(new LayoutElement[listActivearea.size()]);
            // The rebuilt stack becomes the page's tag stack.
            currentFrame.initPage(startElements, parser.getPosition(), newStack);
        }

        /*
         * Looks for an open table in the tag stack. If found, the stack is truncated
         * there and the parser is taken to the table beginning.
         */
        private int lookForTableTag(TagAndAttributeStack stack) {
            // Finds the first tag 44 in the stack, which the log messages treat as the table tag.
            // If found, the stack is cut there and the parser seeks to the table start with the
            // remaining tags restored. Returns the table position, or -1 when no table is open.
            int tablePosition = -1;
            boolean found = false;
            Log.logDevFeature("TABLE_FEATURE", "[lookForTableTag] Looking for <table> tag in the tagStack");
            int i = 0;
            // Only the first tag 44 from the bottom is used.
            while (i < stack.size()) {
                if (stack.getTag(i) != 44) {
                    i++;
                    continue;
                }
                tablePosition = stack.getPosition(i);
                AttributeStack attributeStack = stack.getAttributes(i);
                Log.logDevFeature("TABLE_FEATURE", "[lookForTableTag] Tag <table> found @" + tablePosition);
                // A table not laid out yet is opened again in the controller from its stored
                // attributes; one already laid out is marked as such.
                if (frameConstructor.tableController.getTableEnd(tablePosition) == -1) {
                    Log.logDevFeature("TABLE_FEATURE", "[lookForTableTag] Table @" + tablePosition + " was NOT already parsed so creating a new table...");
                    frameConstructor.tableController.openTable(44, false, false, attributeStack, tablePosition);
                } else {
                    Log.logDevFeature("TABLE_FEATURE", "[lookForTableTag] Table @" + tablePosition + " was already parsed");
                    frameConstructor.tableController.markAlreadyParsed();
                }
                // The first table tag found ends the search.
                found = true;
                break;
            }
            if (found) {
                // Tags from the table tag up are cut, then the parser seeks to the table start
                // with the remaining stack restored.
                stack.truncate(i);
                Log.logDevFeature("TABLE_FEATURE", "[lookForTableTag] Returning the TagStack to the position:" + i + ". New TagStack contains:" + stack.toString());
                TagStack tagStack = new TagStack();
                StyleStack styleStack = new StyleStack();
                ActiveArea[] associatedActiveArea = new ActiveArea[1];
                stack.restore(tagStack, styleStack, pageStyle, associatedActiveArea);
                stack.removeBottom();
                // Taken after removeBottom, from the same stack used to seek.
                int neutralizePosition = stack.getNeutralizePosition();
                Log.logDevFeature("TABLE_FEATURE", "[lookForTableTag] Taking the parser @" + tablePosition + " with neutralizeStackPosition:" + neutralizePosition);
                initParser(tablePosition, neutralizePosition, pageStyle, tagStack, styleStack);
            }
            // -1 tells parseKnownPage to start at the page position itself.
            return tablePosition;
        }

        /**
         * With initialParserPosition true the parser may normalize the seek, and the page's parser
         * position is taken from where it landed; with false the requested position is used as is.
         * Either way the page is reset with a stack holding only tag 2 at position 0.
         */
        private void reinitParserAtPosition(int position, boolean initialParserPosition) {
            initParserAt(position, initialParserPosition, pageStyle);
            int parserPosition;
            // Normalizing can move the parser away from the requested position.
            if (initialParserPosition) {
                parserPosition = parser.getPosition();
            } else {
                parserPosition = position;
            }

            // A fresh stack, so no tags from the old page carry over.
            TagAndAttributeStack newStack = new TagAndAttributeStack();
            newStack.pushTag((short) 2, new AttributeStack(), 0);
            Log.logDevFeature("TABLE_FEATURE", "[initParserAtPosition(int, bool)] Current page reinit - Current page begin position:" + position + ". Parser end position:" + parserPosition);
            // The section break keeps the requested position even when the parser landed
            // elsewhere.
            currentFrame.initPage(new LayoutElement[]{new BreakElement(BreakElement.SECTION_BREAK, parser.getStyle().getProperties(), position)},
                    parserPosition, newStack);
        }

        /**
         * Parses a known page from the history.
         *
         * @param pageNumber
         *            The page number of the page to parse
         * @param savedTAAS
         *            The tag stack at the page beginning
         * @param currentPagePosition
         *            The begin position of the page
         * @param saveState
         *            Saves the state in the history
         * @param limit
         *            Limit the ending of the page to a given position
         */
        private void parseKnownPage(int pageNumber, TagAndAttributeStack savedTAAS, int currentPagePosition,
                boolean saveState, int limit) {
            // Re-lays a page whose start, number and open tags are known from the history or a
            // saved record, optionally making it the only history entry.
            Log.logIf(8, savedTAAS == null || pageStyle == null || parser == null, "ERROR");

            // The page number is set first because the push and later turns use it.
            BookViewManager.this.pageNumber = pageNumber;

            TagStack tagStack = new TagStack();
            StyleStack styleStack = new StyleStack();

            ActiveArea[] associatedActiveArea = new ActiveArea[1];
            int parserStartPosition = currentPagePosition;

            // Works on a copy, so the caller's stack, which may be the history top, stays
            // unchanged for the push below.
            TagAndAttributeStack restoredTAAS = new TagAndAttributeStack(savedTAAS);

            Log.logDevFeature("TABLE_FEATURE", "[parseKnownPage] Restoring page begin position:" + currentPagePosition);

            // When the page began inside a table, layout starts from the table start while the
            // page still records currentPagePosition.
            int tableDescriptor = lookForTableTag(restoredTAAS);
            if (tableDescriptor >= 0) {
                Log.logDevFeature("TABLE_FEATURE", "[parseKnownPage] Table found in the previous page. Table begin position:" + tableDescriptor);
                parserStartPosition = tableDescriptor;
            }
            Log.logDevFeature("TABLE_FEATURE", "[parseKnownPage] Parser begin position:" + parserStartPosition + ". Restoring page begin position:" + currentPagePosition);

            // Setup the parser with the tag stacks and style properties
            restoredTAAS.restore(tagStack, styleStack, pageStyle,
                    associatedActiveArea);
            // The bottom entry is removed after restoring, as in the other seek paths.
            restoredTAAS.removeBottom();
            // The restored stack's neutralize position is also passed to createMainFrame as the
            // link cutoff.
            int tagDescriptor = restoredTAAS.getNeutralizePosition();
            initParser(parserStartPosition, tagDescriptor, pageStyle, tagStack, styleStack);

            LayoutElement[] elementToInit;
            // An area open at the page start is carried in as an element so the link continues on
            // this page.
            if (associatedActiveArea[0] != null) {
                elementToInit = new LayoutElement[2];
                elementToInit[1] = new ActiveAreaElement(associatedActiveArea[0],
                        parser.getStyle().getProperties(),
                        parser.getPosition());
            } else {
                elementToInit = new LayoutElement[1];
            }
            Log.logDevFeature("TABLE_FEATURE", "[parseKnownPage] Adding Previous PAGE_BEGIN with position:" + currentPagePosition);
            // The section break records the page start, not the table start.
            elementToInit[0] = new BreakElement(BreakElement.SECTION_BREAK,
                    parser.getStyle().getProperties(),
                    currentPagePosition);
            // The frame starts at the parser start with the restored stack.
            currentFrame.initPage(elementToInit, parserStartPosition, restoredTAAS);
            // Reads the first token of the page; a 0 gets one more read.
            int currentTag = parser.next();
            if (currentTag == 0) {
                currentTag = parser.next();
            }

            // saveState resets the history to this page alone.
            if (saveState) {
                historySaving.clear();
                Log.logDevFeature("TABLE_FEATURE", "[parseKnownPage] Saving the TagStack with Current page position:" + currentPagePosition + " with TagStack:" + savedTAAS.toString() + " and page number:" + pageNumber);
                try {
                    historySaving.push(savedTAAS, currentPagePosition, pageNumber, parser.saveState(savedTAAS, currentPagePosition));
                } catch (IOException ex) {
                    Log.logDevFeature("TABLE_FEATURE", "[parseKnownPage] ERROR during history saving: unexpected behaviour !");
                    Log.log(8, "ERROR during history saving: unexpected behaviour !");
                    ex.printStackTrace();
                }
            }
            // Layout starts with the frame as its own predecessor, as in parseNextPage.
            boolean firstDrawnPage = layoutFrame(currentFrame, currentFrame);
            displayableFrame.setFrame(currentFrame);
            searchPosition = -1;

            // Links before the neutralize position are not added again.
            createMainFrame(currentTag, firstDrawnPage, tagDescriptor, restoredTAAS, limit);
            currentFrame.updateFloatingElements();
            currentPageAnnotations = null;
            layout.updateAnnotations();
        }

        /**
         * Restores the page saved when the book was closed.
         *
         * @return false if the page could not be restored
         */
        protected boolean restoreClosedPage() {
            // The side file keeps the closed page's state record together with two values, used
            // here as the start position and the page number.
            if (mbpFile == null) {
                return false;
            }
            Log.logIf(8, bookItem == null || book == null || parser == null, "Book is not set!");
            Log.logIf(8, width <= 0 || height <= 0, "size invalid:width=" + width + "; height=" + height);
            Log.logIf(8, width - xMargin <= 0 || height - yMargin <= 0,
                    "size incompatible with margin:width-xMargin=" + (width - xMargin) + "; height-yMargin=" + (height - yMargin));
            byte[] data;
            // No stored record means nothing to restore.
            if ((data = mbpFile.getTextBlock()) == null) {
                return false;
            }
            Log.logDevFeature("TABLE_FEATURE", "[restoreClosedPage] Restoring closed page");
            // A record that fails its checks returns false, and the caller opens the first page.
            if (!pageLoader.restoreStateFromStack(
                    new ByteArrayInputStream(data),
                    mbpFile.getFirstValue(), mbpFile.getSecondValue())) {
                return false;
            }
            return true;
        }

        /**
         * Restores a saved state.
         *
         * @param mbp the saved state
         * @param startPosition the start position
         * @param pageNumber the page number
         * @return a boolean to know if it could be restored
         */
        protected boolean restoreState(byte[] mbp, int startPosition,
                int pageNumber) {
            // Same restore from a caller-supplied record.
            if (!pageLoader.restoreStateFromStack(
                    new ByteArrayInputStream(mbp), startPosition, pageNumber)) {
                return false;
            }
            return true;
        }

        /**
         * Returns the last reading position saved in the side file by saveCurrentPosition, or -1
         * if there is no side file.
         */
        int getLastPosition() {
            // -1 when no side file is open.
            return mbpFile == null ? -1 : mbpFile.getFirstValue();
        }

        /**
         * get state size
         *
         * @return state size
         */
        private int getStateSize() {
            // 48 bytes for the twelve ints writeState writes before the parser state, plus the
            // parser state and the serialized tag stack of the history top.
            return 48 + historySaving.getParserState().length + historySaving.getTagStack().getSerializedSize();
        }

        /**
         * Writes the history top as a record: header ints, parser state, then the tag stack.
         */
        private void writeState(OutputStream out) throws IOException {
            DataOutputStream oStream = new DataOutputStream(out);
            oStream.writeInt(STATE_MAGIC_START);
            // The size field leaves out the two ints up to and including itself; for example, a
            // 208-byte record stores 200.
            oStream.writeInt(getStateSize() - 8);
            oStream.writeInt(STATE_MAGIC_VERSION);
            oStream.writeInt(1);
            // no focus path
            oStream.writeInt(0);
            oStream.writeInt(STATE_MAGIC_END);
            // restoreStateFromStack checks this 4.
            oStream.writeInt(4);
            // Written for the book but skipped on restore.
            oStream.writeInt(book.header.randomId);
            // Read and ignored on restore.
            oStream.writeInt(1);
            // Restore reads this 8 as a block length and skips the next 8 bytes, the -1 and 0
            // below.
            oStream.writeInt(8);
            oStream.writeInt(-1);
            oStream.writeInt(0);
            // The parser's own state bytes; restore reads a length and one more int from their
            // start.
            oStream.write(historySaving.getParserState());
            historySaving.getTagStack().writeTo(oStream);
        }

        /**
         * Reads a record written by writeState, restores the parser and re-lays the page with the
         * given start and number. False means the record did not match or could not be read.
         */
        private boolean restoreStateFromStack(InputStream in, int startPosition, int pageNumber) {
            TagAndAttributeStack savedTAAS;
            byte[] parserState;

            // Reads through the same stream the caller may have read ints from.
            DataInputStream iStream = new DataInputStream(in);
            try {
                // A wrong start marker is a quiet false.
                if (iStream.readInt() != STATE_MAGIC_START) {
                    return false;
                }
                // Size of the packet
                int size = iStream.readInt();
                // A record without the expected markers returns false. An unsupported version or
                // layout throws, which the catch below also turns into false.
                if (iStream.readInt() != STATE_MAGIC_VERSION) {
                    return false;
                }
                // Only version 1 is read.
                if (iStream.readInt() != 1) {
                    throw new Exception("version not supported");
                }

                // focus path
                int focusLength = iStream.readInt();
                // A focus path is not used and is only logged.
                if (focusLength != 0) {
                    Log.log(2, "focus path not supported");
                }
                // A focus path, if present, is skipped as focusLength ints.
                iStream.skipBytes(focusLength << 2);

                // The end marker separates the header from the name and state blocks.
                if (iStream.readInt() != STATE_MAGIC_END) {
                    throw new Exception("Wrong format");
                }
                // writeState always writes 4 here.
                if (iStream.readInt() != 4) {
                    throw new Exception("Must read 4 I don't know why");
                }
                // Skips the stored random id without checking it, then reads the int writeState
                // writes as 1.
                iStream.skipBytes(4);
                iStream.readInt();

                // Length of the block to skip; writeState writes 8.
                int recordNameLenth = iStream.readInt();
                iStream.skipBytes(recordNameLenth);

                // The next int gives the parser-state block length F; the int after it plus F - 4
                // bytes make up that block.
                int fingerPrintLength = iStream.readInt();
                iStream.readInt();
                // Example: F 96 reads 92 bytes of parser state.
                parserState = new byte[fingerPrintLength - 4];
                iStream.readFully(parserState);

                // The stack takes what remains: size minus the focus bytes, the skipped block, F,
                // and 36 for the nine fixed ints read after the size field. Example: size 200, no
                // focus, block 8 and F 96 give 200 - 8 - 96 - 36 = 60.
                byte[] stackData = new byte[size
                        - (focusLength << 2) - recordNameLenth
                        - fingerPrintLength - 36];
                iStream.readFully(stackData);
                // Only a log when bytes remain after the stack.
                Log.logIf(8, iStream.available() != 0, "must not be; restoreStateFromStack");
                // The stack is rebuilt from its serialized bytes.
                savedTAAS = new TagAndAttributeStack(stackData);
            } catch (Exception ex) {
                // Any read or format failure returns false.
                Log.log(8, "READ ERROR", ex);
                return false;
            }
            try {
                // A parser state that fails to load is only logged; the page is still laid out
                // from the stored stack.
                parser.restoreState(parserState);
            } catch (IOException ex) {
                Log.log(8, "parser error", ex);
            }
            Log.logDevFeature("TABLE_FEATURE", "[restoreStateFromStack] Restoring state from Tag Stack:" + savedTAAS.toString() + " @ position:" + startPosition);
            // The history is reset to this page (saveState true).
            parseKnownPage(pageNumber, savedTAAS, startPosition, true, positionLimit);
            return true;
        }

        /**
         * Record for the history manager: the saved position, the page number, then the state
         * record.
         */
        public void saveState(OutputStream out) throws IOException {
            DataOutputStream stream = new DataOutputStream(out);
            // The saved page start.
            stream.writeInt(position.getSavedPosition());
            stream.writeInt(historySaving.getPageNumber());
            // The record goes to the same stream right after the two ints.
            pageLoader.writeState(out);
        }

        /**
         * Reads what saveState wrote: two ints, then the record.
         */
        public void restoreState(InputStream in) throws IOException, RestoreStateException {
            DataInputStream stream = new DataInputStream(in);
            // Arguments are evaluated left to right, so the first int is the start position and
            // the second the page number, matching saveState.
            restoreStateFromStack(in, stream.readInt(), stream.readInt());
        }
    }

    /**
     * Loaded from the persistent store in the constructor; applySettings copies it into the layout
     * fields.
     */
    private BookViewSettings settings;
    /**
     * Background color used for drawing and table margins, copied from the settings.
     */
    private int backgroundColor = 0;
    /**
     * When true, type 2 annotations are decorated on the page.
     */
    private boolean showNotes = false;
    /**
     * Read by parseImage.
     */
    private boolean rightToLeft = false;
    /**
     * The helpers are created once with the manager and keep serving as books are opened and
     * closed.
     */
    final PageLoader pageLoader = new PageLoader();
    public final Navigator navigator = new Navigator();
    public final Layout layout = new Layout();
    public final Position position = new Position();
    public final ObjectSelection objectSelection = new ObjectSelection();
    public final Annotations annotations = new Annotations();
    public final WordSelection wordSelection = new WordSelection();
    public final Search search = new Search();
    public final TableNavigation tableNavigation = new TableNavigation();
    /**
     * The body start found by parseGuide. Jumps and page estimates clamp to it.
     */
    int bookBeginPosition = 0;
    /**
     * Shared by layout, prelayout, search starts and findPositionAfter; null while no book is
     * open.
     */
    private EBookParser parser;
    private final PDBFactory pdbFactory;
    private final FontFactory fontFactory;
    private final ImageFactory imageFactory;
    private final Security security;
    private final ApplicationCommands applicationCommands;
    private final HistoryManager historyManager;
    /**
     * Builds page content; owns the layout parameters and the table controller.
     */
    private final FrameConstructor frameConstructor;
    /**
     * Pages laid out since the last jump; null while no book is open.
     */
    private HistorySaving historySaving;
    /**
     * Null disables background prelayout.
     */
    private Utilities utilities = null;
    /**
     * Set only by stopPrelayout for the length of its join.
     */
    private boolean prelayoutCancelled = false;
    /**
     * The displayed frame that PageLoader lays out into.
     */
    LayoutedFrame currentFrame;
    /**
     * Buffer for the page laid out ahead; nextPage swaps it with currentFrame.
     */
    private LayoutedFrame nextFrame = null;
    /**
     * Set when a prelayout completes and cleared by gotoPosition.
     */
    private boolean nextPagePrelayouted;
    /**
     * Default style from the settings, used for seeks and page estimates.
     */
    private StyleDescriptor pageStyle;
    /**
     * Guide items collected on opening; cleared per book.
     */
    private Vector guideItems = new Vector<>();
    /**
     * The book item opened or loaded last.
     */
    protected BookItem bookItem;
    EBook book;
    /**
     * Null when the book has no TOC or it could not be read.
     */
    protected TOCIndexControl tocControl = null;
    /**
     * Cache for the current page; null means it must be rebuilt.
     */
    AnnotationItem[] currentPageAnnotations;
    /**
     * The annotation side file; null when none could be opened.
     */
    MBPFile mbpFile;
    /**
     * Gives the selectors and drawing access to whichever frame is shown.
     */
    final DisplayableFrame displayableFrame;
    /**
     * Set in the constructor from createTableLimiter.
     */
    private TableLimiter tableLimiter = null;
    /**
     * Set in the constructor from createUnknownPageLimiter.
     */
    private UnknownPageLimiter unknownPageLimiter = null;
    private static final boolean ENABLE_TRACE = false;

    /**
     * Creates a new BookViewManager tied to the given factories and the given
     * Security Object
     *
     * @param factory
     *            the source of objects of type PDB
     * @param fontFactory
     *            the source of objects of type Font
     * @param imageFactory
     *            the source of objects of type Image
     * @param security
     *            An implementation of Security class
     * @param applicationCommands
     *            for having the callbacks to the user interface
     * @param historyManager
     *            Optional history manager. If null, uses the default
     *            one.
     */
    public BookViewManager(PDBFactory factory, FontFactory fontFactory,
            ImageFactory imageFactory, Security security,
            ApplicationCommands applicationCommands,
            HistoryManager historyManager) {
        // Missing factories are only logged, not rejected.
        Log.logIf(8, factory == null || fontFactory == null
                || imageFactory == null || security == null,
                "A factory is not defined!\n\tpdbFactory:" + factory
                + "\n\tfontFactory" + fontFactory + "\n\timageFactory"
                + imageFactory + "\n\tsecurity" + security
                + "\n\thistoryManager" + historyManager);

        // A missing history manager is logged, then replaced below.
        Log.logIf(4, historyManager == null,
                "History Manager is not set. Default will be used and the UI won't have access to it."
                + historyManager);

        Log.logIf(4, applicationCommands == null,
                "Application commands is not set. Warning: Manual application commands are now deprecated!"
                + applicationCommands);

        // No book is open until openBook runs.
        parser = null;
        pdbFactory = factory;
        this.fontFactory = fontFactory;
        this.imageFactory = imageFactory;
        // The frame constructor gets its own table limiter from the same factory.
        frameConstructor = new FrameConstructor(createTableLimiter());
        this.security = security;
        this.applicationCommands = applicationCommands;
        // Without a supplied history manager a default tool is built around this object, with 7 as
        // its argument.
        this.historyManager = historyManager == null ? new HistoryManagerTool(
                this, 7) : historyManager;
        historySaving = null;
        pageStyle = null;
        book = null;
        bookItem = null;
        mbpFile = null;
        currentPageAnnotations = null;
        width = 0;
        height = 0;
        xMargin = 0;
        yMargin = 0;
        // Settings come from the persistent store, or defaults when none are stored.
        settings = PersistentSetting.getInstance().getBookViewSettings();
        if (settings == null) {
            settings = new BookViewSettings();
        }
        // An unset font name or a non-positive size is replaced by the font factory's defaults.
        if (settings.getFontName() == null) {
            Log.log(4,
                    "the settings font name is invalid --> default font name is used");
            settings.setFontName(fontFactory.getDefaultFontName());
        }
        if (settings.getFontSize() <= 0) {
            Log.log(4,
                    "the settings font size is invalid --> default font size is used");
            settings.setFontSize(fontFactory.getDefaultFontSize());
        }
        // One displayable frame for the manager's whole life.
        displayableFrame = new DisplayableFrame();
        // The limiter fields are always null here, so the protected factories are called.
        if ( tableLimiter == null ) {
            tableLimiter = createTableLimiter();
        }
        if ( unknownPageLimiter == null ) {
            unknownPageLimiter = createUnknownPageLimiter();
        }
    }

    public Security getSecurity() {
        return security;
    }

    public PDBFactory getPdbFactory() {
        return pdbFactory;
    }

    /**
     * View size in pixels, set by Layout.setSize; 0 until then.
     */
    private int width;
    private int height;
    /**
     * Margins from the settings: xMargin applies to the left and right, yMargin to the top and
     * bottom.
     */
    private int xMargin;
    private int yMargin;
    /**
     * Table spacing from the settings, passed to the table controller.
     */
    private int tableSpacing;
    /**
     * Estimated number of the current page; set from position estimates on jumps and counted up or
     * down when turning pages.
     */
    private int pageNumber;
    /**
     * True while a title area (type 6) is open.
     */
    private boolean titleOpen;
    /**
     * Last non-empty search expression.
     */
    private String searchExpression = ""; // search expression
    /**
     * One past the start of the last hit shown; -1 after any page layout.
     */
    private int searchPosition = -1; // position of the last occurence
    /**
     * Color for search hits, copied from the settings.
     */
    private int highlightColor = 0;

    private static final int MAX_SELECTION_TYPE = 128;
    private static final int SELECTION_TYPE_1 = 1;
    private static final int SELECTION_TYPE_2 = 2;
    private static final int SELECTION_TYPE_3 = 3;
    private static final int SELECTION_TYPE_4 = 4;
    private static final int SELECTION_TYPE_5 = 5;
    private static final int SELECTION_TYPE_6 = 6;
    private static final int SELECTION_TYPE_7 = 7;
    private static final int SELECTION_TYPE_8 = 8;
    private static final int SELECTION_TYPE_9 = 9;
    private static final int SELECTION_TYPE_10 = 10;
    private static final int SELECTION_TYPE_11 = 11;

    /**
     * Position after which pages are cut; -1 for none.
     */
    private int positionLimit = -1;

    public BookItem getBookItem() {
        return bookItem;
    }

    /**
     * This functions sets an EBook along with its MOBIFile and initializes it.
     *
     * This information is extracted from bookItem.
     *
     * @param bookItem
     * @throws InvalidBookException
     */
    protected void openBook(BookItem bookItem) throws InvalidBookException {
        // Steps: book and side file, a parser chosen by content type, the bidi setting, a history
        // of depth 4, the settings, the guide scan, then the frames and the TOC. On any failure
        // the half-opened state is released, and an InvalidBookException is thrown, either
        // unchanged or as LOADING_ERROR.
        try{
            Log.logDevFeature("TABLE_FEATURE", "[openBook] Opening eBook...");
            this.bookItem = bookItem;
            // The book is read through the platform's PDB factory and security object.
            book = new EBook(bookItem.getIdentifier(), getPdbFactory(), getSecurity());
            // opens the annotation side file of the book
            mbpFile = (MBPFile) AnnotationManager.create(pdbFactory,
                    pdbFactory.getDatabaseType(bookItem.getIdentifier()), bookItem.getGUID());
            // create parser
            if (!HTMLEBookParser.isHtml(book)) {
                parser = new TXTEBookParser(book);
            } else {
                parser = new HTMLEBookParser(book);
            }
            // Bidirectional layout is enabled only for one fixed document identifier, and only
            // when the platform supports it.
            boolean bidi = false;
            if (MobiBidiSupportCommon.isBidiSupported() && "/mnt/us/documents/My Clippings.txt".equals(this.bookItem.getIdentifier())) {
                bidi = true;
            }
            frameConstructor.setBidi(bidi);
            // initialize the history system
            historySaving = new HistorySaving(4);
            // Settings go in before the guide scan so the parser seeks with the current style.
            layout.applySettings();
            // Guide items from a previous book are dropped before the new scan.
            guideItems.removeAllElements();
            // init(true) only scans the guide, which is why it can run before currentFrame exists.
            pageLoader.init(true);
            // Runs before the frames below exist.
            objectSelection.clearSelection();
            // The frames start at the current view size; openBookAndRestore then lays out the
            // first page.
            currentFrame = new LayoutedFrame(imageFactory, width,
                    height);
            // A next frame is needed only when prelayout is on.
            if (utilities != null) {
                nextFrame = new LayoutedFrame(imageFactory, width,
                        height);
            }
            // load the TOC
            if (book.header.tocIndex > 0) {
                // A TOC index record above 0 is loaded, and a secondary index adds extended TOC
                // levels. If the index cannot be read, the book still opens without a TOC.
                try {
                    Index tocIndex = new Index(book.getPdb(),
                            book.header.tocIndex);
                    tocControl = new TOCIndexControl();
                    tocControl.setIndex(tocIndex, book.getIdentifier());
                    // A negative record means there is no extended TOC.
                    if ( book.header.secondaryIndexRecord >= 0 ) {
                        Index extoc = new Index(book.getPdb(), book.header.secondaryIndexRecord);
                        // The extended index is offset by the first image record.
                        extoc.setOffset(book.header.firstImageRecord);
                        tocControl.setExtendedIndex(extoc, book.header.tocLevel, book.header.tocIndex -
                                    book.header.firstContentRecord );
                    }
                } catch (IndexException ex) {
                    // A TOC that cannot be read leaves the book open without one.
                    tocControl = null;
                    Log.log(2, "Can't open the TOC for The current eBook(" + this.bookItem.getIdentifier() + ")");
                }

            } else {
                tocControl = null;
                Log.log(2, "The current eBook(" + this.bookItem.getIdentifier() + ") doesn't contain TOC");
            }
        } catch (InvalidBookException e) {
            // Releasing without saving: there is no valid position yet.
            releaseBook(false);
            throw e;
        } catch (Throwable t ) {
            // Any other failure closes the book and is reported as a loading error.
            Log.log(8, "throwable launched while opening the book --> book closed", t);
            releaseBook(false);
            throw new InvalidBookException(InvalidBookException.LOADING_ERROR);
        }

    }

    private void openBookById(String id) throws InvalidBookException {
        // Reopens only when a different book is asked for; otherwise the open book and its
        // position stay.
        if (book == null || !id.equals(book.getIdentifier())) {
            closeBook();
            openBook(new BookItem(id, getPdbFactory()));
        }
    }

    /**
     * Opens the book and shows the saved page or the first page.
     *
     * @param bookItem
     * @param restoreTempPage
     *            restores the page saved when the book was closed
     * @return boolean if the saved page was restored
     */
    public boolean openBookAndRestore(BookItem bookItem, boolean restoreTempPage) throws InvalidBookException {
        // Tries the state saved at close when asked; on failure, or when not asked, the first page
        // of the body is shown. Returns whether the restore happened.
        boolean restored = restoreTempPage;
        openBook(bookItem);
        // Any prelayout still running from an earlier book is stopped before laying out.
        navigator.stopPrelayout();
        if (restoreTempPage) {
            // if the page is not restored, start from the first page
            restored = pageLoader.restoreClosedPage();
        }
        // Opens the first page without a history entry.
        if (!restored) {
            pageLoader.openPage(false);
        }
        // Sets up scrolling, focus and prelayout for the shown page.
        navigator.refresh();
        return restored;
    }

    /**
     * Opens the item with the given number (from an index search).
     *
     * @param item item and index item to use
     */
    public void openIndexItem(IndexItem item) throws InvalidBookException {
        // Link types 0 and 1 jump into the book at the item's position, opening it if needed. Type
        // 2 reopens the index in mode 1 with the item title as the filter value. Other types do
        // nothing.
        IndexDescriptor ix = item.getIndexDescriptor();
        // Types 0 and 1 are handled in the else branch below.
        if (ix.linkType != 0 && ix.linkType != 1) {
            if (ix.linkType == 2) {
                // The new descriptor keys the index on the chosen item's title.
                IndexDescriptor ix2 = new IndexDescriptor(ix.bookId,
                        ix.title, ix.dictionaryIndex, ix.inputLanguage,
                        ix.outputLanguage, ix.indexName, ix.filterIndex, item.getTitle(), ix.searchExpression, "", 1);
                applicationCommands.openIndex(ix2);
            }
        } else {
            // The item may belong to another book, which openBookById opens first.
            navigator.stopPrelayout();
            openBookById(item.getIdentifier());
            pageLoader.gotoPosition(item.getPos(),
                    false, true);
            navigator.refresh();
        }
    }

    /**
     * Opens the TOC item with the given offset. The book is implicitely opened.
     *
     * @param tocItem TOC item to use
     */
    public void openTocItem(TOCItem tocItem) throws InvalidBookException {
        // A missing item or a negative page is refused.
        if (tocItem == null || tocItem.getPage() < 0) {
            Log.log(8, "TOCSection is null or invalid!");
            throw new InvalidBookException(InvalidBookException.LOADING_ERROR);
        }
        navigator.stopPrelayout();
        // The item may belong to another book, which is opened first.
        openBookById(((TOCItemImpl) tocItem).getBookId());
        // The target book must have a TOC.
        if (!bookItem.hasToc()) {
            Log.log(8, "TOCSection is not valid for this eBook");
            throw new InvalidBookException(InvalidBookException.LOADING_ERROR);
        }
        pageLoader.gotoPosition(tocItem.getPage(),
                false, true);
        navigator.refresh();
    }

    /**
     * Opens the found item with the given offset. The book is implicitely
     * opened.
     *
     * @param foundItem
     * @throws InvalidBookException
     */
    public void openFoundItem(FoundItem foundItem) throws InvalidBookException {
        // Stopped first, as the target may be in another book.
        navigator.stopPrelayout();
        openBookById(foundItem.getIdentifier());
        // No recovery and no history entry: the result page replaces the current one.
        search.showSearchResult(foundItem.getPagePosition(),
                foundItem.getStartOffset(), foundItem.getEndOffset(),
                false, false);

        navigator.refresh();
    }

    /**
     * This functions keeps track of the last position and saves the last page
     * in the MBP file.
     *
     * @return false if the position has not been saved
     */
    public boolean saveCurrentPosition() {
        // Writes the saved page start, page number and state record into the side file header. The
        // book item's last position is updated only if that write succeeded.
        boolean saved = false;
        if (book != null) {
            // A failed state record still lets the position be saved without it.
            byte[] stackImage;
            try {
                stackImage = annotations.getAnnotationStackImage();
            } catch (IOException ex) {
                Log.log(8, "Write Error int stackImage", ex);
                stackImage = null;
            }
            // Without a side file nothing is saved and false is returned.
            if (mbpFile != null) {
                saved = mbpFile.updateHeader(position.getSavedPosition(),
                        position.getPageNumber(), stackImage);
                // The book item is updated only after a successful write.
                if (saved && bookItem != null) {
                    bookItem.setLastPosition(position.getSavedPosition(),
                            position.getPageNumber());
                }
            }
        }
        return saved;
    }

    /**
     * This functions frees all the memory held for this eBook.
     *
     * @param saveBookMark saves the current position before
     */
    public void releaseBook(boolean saveBookMark) {
        // Frees the open book and the state tied to it. The manager's helpers stay usable for the
        // next book.
        Log.logDevFeature("TABLE_FEATURE", "[closeBook] Closing eBook...");
        // Prelayout is stopped before anything is freed, since it uses the parser and the frames.
        navigator.stopPrelayout();
        // The position is saved before the book and history are dropped, because the state record
        // reads them.
        if (saveBookMark) {
            saveCurrentPosition();
        }
        if (book != null) {
            book.closeBook();
        }
        parser = null;
        bookItem = null;
        book = null;
        // Side-file changes are saved before the reference is dropped.
        if (mbpFile != null) {
            mbpFile.saveChanges();
        }
        mbpFile = null;
        historySaving = null;
        currentPageAnnotations = null;
        pageNumber = 0;
        // The frame constructor and displayable frame release their book data but stay in place
        // for the next book.
        frameConstructor.releaseAll();
        displayableFrame.releaseAll();
        currentFrame = null;
        nextFrame = null;
    }

    /**
     * Closes the currently open book. This function won't save any bookmark.
     */
    public void closeBook() {
        // Same as releaseBook without saving the position.
        releaseBook(false);

    }

    /**
     * Gets an IndexDescriptor object for this book (if it has a dictionary attached).
     *
     * @return null if this book does not have a dictionary attached to it
     */
    public IndexDescriptor getIndexDescriptor() {
        // Null without an open book, or when the book has no dictionary index.
        if (bookItem != null && book != null) {
            // A dictionary index of 0 or less means none.
            if (book.header.dictionaryIndex <= 0) {
                return null;
            }
            return new IndexDescriptor(bookItem.getIdentifier(),
                    bookItem.getTitle(),
                    book.header.dictionaryIndex, book.header.inputLanguage, book.header.outputLanguage,
                    "", "", "", "", "", 0);
        }
        return null;
    }

    /**
     * Gets an IndexQuery object for this book (if it has one attached).
     *
     * @return null if this book does not have a dictionary attached to it
     */
    public IndexQuery getIndexQuery() {
        // Needs an open or loaded book; returns null when there is no dictionary index or it
        // cannot be read.
        if (book.header.dictionaryIndex <= 0) {
            return null;
        }
        Index index;
        try {
            // The index is opened from the book's PDB at the dictionary record.
            index = new Index(book.getPdb(), book.header.dictionaryIndex);
        } catch (IndexException e) {
            Log.log(8, "");
            return null;
        }
        return new IndexQuery(
                book.getIdentifier(), book.header, index);

    }

    /**
     * findStartReadingPosition uses this to keep such books on their first page.
     */
    public boolean hasNonCrossableSections() {
        return book.hasRecords();
    }

    @Override
    public void restore(InputStream in) throws IOException, RestoreStateException {
        // Stopped before the book may be swapped.
        navigator.stopPrelayout();
        DataInputStream stream = new DataInputStream(in);
        try {
            // Reads the identifier that save wrote first and reopens that book if it differs.
            openBookById(stream.readUTF());
        } catch (InvalidBookException ex) {
            Log.log(8, "restoreState invalid book Exception", ex);
            throw new RestoreStateException(RestoreStateException.STATE_NOT_COMPATIBLE);
        }
        // Then re-lays the saved page from the record that follows.
        pageLoader.restoreState(in);
        navigator.refresh();
    }

    @Override
    public void save(OutputStream out) throws IOException {
        // The identifier comes first so restore can reopen the right book before reading the page
        // state.
        new DataOutputStream(out).writeUTF(bookItem.getIdentifier());
        // Followed by the page loader record; see PageLoader.saveState.
        pageLoader.saveState(out);
    }

    /**
     * get the current Table of content
     */
    public TOC getTOC() {
        // The TOC index control itself, or null when the book has none.
        return tocControl;
    }

    /**
     * Applies from the next layout on; -1 removes the limit.
     */
    public void setPositionLimit(int positionLimit) {
        this.positionLimit = positionLimit;
    }

    public boolean canGoFurther() {
         // Without a limit this is just hasNextPage.
         if (positionLimit < 0) {
             return navigator.hasNextPage();
         }
         // Elements that did not fit on the current page.
         Vector v = currentFrame.getNonInsertedElements();
         // A single blank leftover element counts as the end of the book.
         if (v.size() == 1 && ((LayoutElement) v.firstElement()).isBlank()) {
             // we have only a break at end of book here.
             return false;
         }
         // With a limit, the current page must end before it and more pages must exist.
         return currentFrame.getPageIndex() < positionLimit && navigator.hasNextPage();
    }

    /**
     * Sets the book instance used by the methods taking a book item as a parameter,
     * without laying it out.
     *
     * @return boolean true if it succeed
     */
    public boolean loadBook(BookItem item) {
        // Replaces bookItem and book without touching the parser, frames or history.
        this.bookItem = item;
        try {
            // Any failure, including an unchecked exception, gives false; bookItem stays replaced.
            this.book = new EBook(item.getIdentifier(), getPdbFactory(), getSecurity());
            return true;
        } catch ( Exception e ) {
            Log.log(8, "Couldn't open the book", e);
            return false;
        }
    }

    /** This function finds the position of the next page break.
     *
     * @param item the book on which to work
     * @param startPosition the position to start the search from
     * @param pageNumber the number of parser elements to look at
     * @return the position, or -1 if none was found
     */
    public int findPositionAfter(BookItem item, int startPosition, int pageNumber) {
        // Seeks the shared parser with normalization and walks at most pageNumber tokens. The
        // first tag whose break type is 7, or a closing tag of break type 2, returns its position;
        // otherwise -1. This moves the parser that layout uses.
        int lastPosition = -1;
        // The seek uses the default page style.
        parser.seek(startPosition, true, pageStyle);
        int currentTag = parser.current();

        // pageNumber counts tokens here, not pages.
        for(int i = 0; i < pageNumber; i++){
            if(currentTag != 2) {
                currentTag = parser.next();
            } else {
                boolean[] retTagEnd = new boolean[] {false};
                boolean[] retComplete = new boolean[] {false};
                short type = pageLoader.getCssType(parser.getTag(retTagEnd, retComplete), retTagEnd[0]);
                // Type 7 is a page end; type 2 counts only on closing tags.
                if (type == 7 || (type == 2 && retTagEnd[0])) {
                    return parser.getPosition();
                }
                currentTag = parser.next();
            }
        }

        // No break within the token budget.
        return lastPosition;
    }
}
