package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Graphics;
import com.amazon.system.drawing.LineMetrics;
import com.amazon.system.drawing.Rectangle;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.util.VectorUtils;

import java.util.Vector;

/**
 * DisplayableFrame is holding the current displayed page 
 */
class DisplayableFrame {

    /* DisplayableFrame member variables
    * - frame is the displayed LayoutedFrame
     */
    LayoutedFrame frame;
    public final Vector clips; // gathers the IntTriples at setDecoration.
    public final ObjectSelection objectSelector;
    public final WordSelection wordSelector;
    public final HorizontalScroller tableScroller;

    int xOffset = 0;
    int yOffset = 0;

    DisplayableFrame() {
        clips = new Vector();
        // objectSelector reads wordSelector only when its methods run, so the order of creation
        // does not matter.
        objectSelector = new ObjectSelectionImpl();
        wordSelector = new WordSelectionImpl();
        tableScroller = new HorizontalScroller();
    }

    /**
     * Set the LayoutedFrame and reset Object & Word selection
     * @param frame The current LayoutedFrame
     */
    void setFrame(LayoutedFrame frame) {
        // Clearing clips and resetting the word selection also marks layout as needed, so runs are
        // rebuilt for the new page on first use.
        this.frame = frame;
        clips.removeAllElements();
        objectSelector.setActive(false);
        wordSelector.reset();
    }

    //-------------------------------------------------------------------------
    /**
     * Position of a frame in the context of the concatenated frame.
     */
    class PlacedFrame {

        private DisplayableFrame frame;
        private int offsetX, offsetY;

        /**
         *
         * @param frame Frame to collate
         * @param offsetX Horizontal position of the frame in the concatenated frame
         * @param offsetY Vertical position of the frame in the concatenated frame
         */
        public PlacedFrame(DisplayableFrame frame, int offsetX, int offsetY) {
            this.frame = frame;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public DisplayableFrame getFrame() {
            return frame;
        }

        public void setFrame(DisplayableFrame frame) {
            this.frame = frame;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Selection of one of the active spans (images, links) of the frame.
     */
    interface ObjectSelection {

        boolean isActive();

        void setActive(boolean selected);

        int getSelectionX();

        int getSelectionY();

        int getIndex();

        int getAreaCount();

        int findAt(int x, int y);

        boolean select(int index);

        int getImageIndex();

        LineMetrics[] getLineMetrics();

        boolean isLineSelected(int index);

        boolean activate();

        boolean move(boolean forward);

        ActiveArea getSelectedArea();

        WordSelectionImpl.ActiveSpan getSelection();

        DisplayableFrame getFrame();

        void clearIndex();

        void markPending();
    }

    private class ObjectSelectionImpl implements ObjectSelection {

        private boolean selected = false;
        /**
         * -1 means no index, -2 means pending (set by markPending), and getAreaCount() means past the
         * last item after moving forward.
         */
        private int index = -1;

        public boolean isActive() {
            return selected;
        }

        public void setActive(boolean selected) {
            this.selected = selected;
        }

        public int getIndex() {
            return index;
        }

        private final Vector getActiveSpans() {
            return wordSelector.getActiveSpans();
        }

        private final Vector getRuns() {
            return wordSelector.getRuns();
        }

        private final WordSelectionImpl.ActiveSpan getSpan(int n) {
            Log.checkCondition((index >= 0 || index < getAreaCount()),
                    "invalid selection");
            return (WordSelectionImpl.ActiveSpan) getActiveSpans().elementAt(n);
        }

        private final WordSelectionImpl.TextRun getRun(int n) {
            return (WordSelectionImpl.TextRun) getRuns().elementAt(n);
        }

        /**
         * Number of active spans in the visible part of the frame.
         */
        public int getAreaCount() {
            ((WordSelectionImpl) wordSelector).ensureLayout();
            // activeSpans is null when there is no page to lay out.
            if (getActiveSpans() == null) {
                return 0;
            } else {
                return getActiveSpans().size();
            }
        }

        public int findAt(int x, int y) {
            ((WordSelectionImpl) wordSelector).ensureLayout();
            // Returns the first span with a rectangle containing the point, or -1. Spans without
            // rectangles never match.
            for (int n = 0; n < getAreaCount(); ++n) {
                WordSelectionImpl.ActiveSpan span = getSpan(n);
                Vector rects = span.getRects();
                for (int i = 0; rects != null && i < rects.size(); ++i) {
                    Rectangle r = (Rectangle) rects.elementAt(i);
                    if (r.contains(x, y)) {
                        return n;
                    }
                }
            }
            return -1;
        }

        /**
         * Returns the X offset of the frame holding the selected object.
         */
        public int getSelectionX() {
            // Both offsets come from the run where the selected span starts.
            return getOffsetXOf(index);
        }

        /**
         * Returns the Y offset of the frame holding the selected object.
         */
        public int getSelectionY() {
            return getOffsetYOf(index);
        }

        private final int getOffsetXOf(int i) {
            return getRun(getSpan(i).getStartRun()).offsetX;
        }

        private final int getOffsetYOf(int i) {
            return getRun(getSpan(i).getStartRun()).offsetY;
        }

        public boolean select(int index) {
            ((WordSelectionImpl) wordSelector).ensureLayout();
            // Selecting an object drops any word selection. An out-of-range index also clears the
            // object selection.
            wordSelector.setActive(false);
            if (index < 0 || index >= getAreaCount()) {
                setActive(false);
                return false;
            } else {
                this.index = index;
                setActive(true);
                return true;
            }
        }

        public int getImageIndex() {
            if (!isActive()) {
                return -1;
            }
            Log.checkCondition((index >= 0 || index < getAreaCount()),
                    "invalid selection");
            WordSelectionImpl.ActiveSpan span = getSpan(index);
            // For area type 5, the image index comes from the element right after the area's
            // start. For type 3, the area's link offset is returned.
            if (span.area.getType() == 5) {
                return ((ImageElement) span.getFrame().
                        elements.elementAt(span.area.getStart() + 1)).
                        getImageIndex();
            } else if (span.area.getType() == 3) {
                return span.area.getImageIndex();

            } else {
                Log.log(8, "getImage not on an image object");
                return -1;
            }
        }

        /**
         * One entry per active span, in span order.
         */
        public LineMetrics[] getLineMetrics() {

            ((WordSelectionImpl) wordSelector).ensureLayout();
            int count = getAreaCount();
            LineMetrics[] m = new LineMetrics[count];
            for (int i = 0; i < count; ++i) {
                m[i] = computeLineMetrics(i);
            }
            return m;
        }

        private LineMetrics computeLineMetrics(int index) {

            // Vertical extent over all runs of the span: runs with top 10, bottom 19 and top 20,
            // bottom 35 give y 10 and height 25.
            WordSelectionImpl.ActiveSpan span = getSpan(index);
            int startRun = span.getStartRun();
            int endRun = span.getEndRun();

            WordSelectionImpl.TextRun run0 = getRun(startRun);
            int ypos = run0.top;
            int maxy = run0.bottom;

            for (int i = startRun + 1; i <= endRun; i++) {
                WordSelectionImpl.TextRun run = getRun(i);
                int y0 = run.top;
                if (y0 < ypos) {
                    ypos = y0;
                }
                int y1 = run.bottom;
                if (y1 > maxy) {
                    maxy = y1;
                }
            }

            return new LineMetrics(ypos, maxy - ypos);
        }

        public boolean isLineSelected(int lineIndex) {
            // True only when the selected span covers every run of the line.
            WordSelectionImpl.ActiveSpan span = getSpan(index);
            return wordSelector.coversLine(span.getStartRun(),
                    span.getEndRun(), lineIndex);
        }

        public boolean activate() {
            ((WordSelectionImpl) wordSelector).ensureLayout();
            wordSelector.setActive(false);
            // A previously valid index is kept, so the earlier object stays selected.
            if (getAreaCount() == 0) {
                setActive(false);
                return false;
            }

            if (index < 0 || index >= getAreaCount()) {  // never selected
                index = 0;
            }
            setActive(true);
            return true;
        }

        public boolean move(boolean forward) {
            ((WordSelectionImpl) wordSelector).ensureLayout();
            wordSelector.setActive(false);
            if (getAreaCount() == 0) {
                setActive(false);
                return false;
            }

            // With a count of 3, forward from 2 goes to 3: the selection is dropped and true is
            // returned. A further forward returns false. Backward from 0 goes to -1 with true, and
            // once more returns false. Backward from 3 selects item 2.
            if (forward) {
                // Pending (-2) is resolved as past the end. Moving forward from pending returns
                // false, and moving backward selects the last item.
                if (index == -2) { // pending
                    index = getAreaCount();
                }
                if (index >= getAreaCount()) {
                    setActive(false);
                    return false;
                }
                ++index;

                if (index >= getAreaCount()) {
                    index = getAreaCount();
                    setActive(false); // unselect marks the last item
                    return true;
                }
            } else { // backward
                if (index == -2) { // pending
                    index = getAreaCount();
                }
                if (index < 0) {
                    setActive(false);
                    return false;
                }
                --index;

                if (index < 0) {
                    index = -1;
                    setActive(false);
                    return true;
                }
            }

            setActive(true);
            return true;
        }

        public ActiveArea getSelectedArea() {
            if (!isActive()) {
                return null;
            }
            return getSpan(index).getArea();
        }

        public WordSelectionImpl.ActiveSpan getSelection() {
            if (!isActive()) {
                return null;
            }
            return getSpan(index);
        }

        public DisplayableFrame getFrame() {
            // The frame holding the run where the selected span starts.
            return getRun(
                    getSpan(index).getStartRun()).
                    getFrame();
        }

        public void clearIndex() {
            // The selected flag is left unchanged.
            index = -1; // index only
        }

        public void markPending() {
            index = -2;
        }
    }

    //------------------------------------------------------------------

    /**
     * Interface for managing text selection in a frame
     */
    interface WordSelection {


        /**
         * Upper bound for the text getters. Larger requests are cut down to it.
         */
        public final static int MAX_WORD_COUNT = 50;

        /**
         * Set color used to highlight selected text
         */
        void setHighlightColor(int highLightColor);

        /**
         * get current highlighted text color
         */
        int getHighlightColor();

        /**
         * Select the first visible text element
         */
        boolean selectNextWord();

        /**
         * modify selected status of the word selection
         */
        void setActive(boolean selected);

        /**
         * return if word is select
         */
        boolean isActive();

        /**
         * reset the selection and the computed layout
         */
        void reset();

        /**
         * Rebuild frame offset list
         */
        void buildFrameOffsets();

        /**
         * get the index of the first selected element in this frame
         */
        int getStartOffset();

		/**
         * get the index of the last selected element in this frame
         */
        int getEndOffset();

        /**
         * Get text of the elements between callBegin and callEnd
         */
        String extractText(Vector elements, int callBegin, int callEnd, int maxWord);

        /**
         * Get text of the runs between callBegin and callEnd
         */
        String getSelectedTextRange(int callBegin, int callEnd, int maxWord);

        /**
         * Get the whole selected text, with a limitation in a maximum of
         * 50 words
         */
        String getContent();

        /**
         * move the word selection in the current visible frame
         * @param hit 1: next line, 2: previous word, 3: previous line,
         * other values: next word
         */
        boolean moveSelection(int hit);

        /**
         * keep the anchor at the current position
         * move the cursor position on the current visible frame
         * @param hit 1: down, 2: previous word, 3: up,
         * other values: next word
         */
        boolean extend(int hit);

        /**
         * pull the cursor back toward the anchor: the edge of the
         * selection on the dir side moves the other way
         * @param dir 0: right, 1: down, 2: left, 3: up
         */
        boolean shrink(int dir);

        /**
         * get a vector of PlacedFrame of current word selection
         */
        Vector getFrameOffsets();

        /**
         * Get the book position at the start of the first selected run
         */
        int getStart();

        /**
         * Get the book position at the end of the last selected run
         */
        int getEnd();

        /**
         * Vertical Line Metrics array:
         * ypos, height
         */
        LineMetrics[] getSelectionMetrics();

        boolean selectBetween(int x1, int y1, int x2, int y2);

        boolean selectLine(int lineIndex);

        boolean selectAt(int offset);

        boolean selectRange(int start, int end, int orientation, int offset);

        boolean coversLine(int callBegin, int callEnd, int lineIndex);

        void setDecoration(IntTriple t);

        /**
         * Find the line at the specified position by a binary search over the lines.
         * @param findVisible compare with the start of the lines when true,
         * with their end otherwise
         * @return line index
         */
        int getOffset(int ypos, boolean findVisible);

        void layoutRuns(int textOffset, int lineOffset,
                        int offsetX, int offsetY);

        /**
         * Retrieves the runs.
         */
        Vector getRuns();

        /**
         * Retrieves the line infos.
         */
        Vector getLineInfos();

        /**
         * Retrieves the ActiveSpans.
         */
        Vector getActiveSpans();

        int getCursorX();

        int getCursorLineX();

        String getFirstWord();
    }

    //------------------------------------------------------------------

    /**
     * Text selection over the runs of the displayed frame.
     */
    class WordSelectionImpl implements WordSelection {

        /* WordSelection member variables
        * - lineInfos is the list of LineInfo in the current page
        * - lineMetrics describes the vertical extent of each line
        * - runs is the list of TextRun of the current page
        * - activeSpans is the list of active spans got from the current
        *   LayoutedFrame
         */
        private Vector lineInfos;
        private LineMetrics[] lineMetrics;
        private Vector runs;
        private boolean needsLayout;
        private Vector activeSpans;
        private boolean hasText;
        private boolean selected;
        private int highlightColor;
        private int startOffset;
        private int endOffset;
        private Vector frameOffsets; // PlacedFrames

        // selection ends, as run indexes:
        private int anchorIndex; // fixed end of the selection
        private int cursorIndex; // moving end of the selection
        // horizontal position kept when moving between lines
        private int anchorX;


        /**
         * Range of runs covered by an active area.
         */
        class ActiveSpan {

            private int startRun;
            private int endRun;
            private ActiveArea area;
            private LayoutedFrame page;
            private Vector rects = null;

            public ActiveSpan(int begin, int end, ActiveArea area, LayoutedFrame frame) {
                startRun = begin;
                endRun = end;
                page = frame;
                this.area = area;
            }

            public final int getStartRun() {
                return startRun;
            }

            public final int getEndRun() {
                return endRun;
            }

            public final ActiveArea getArea() {
                return area;
            }

            public LayoutedFrame getFrame() {
                return page;
            }

            public final void setEndRun(int endRun) {
                this.endRun = endRun;
            }

            public void setRects(Vector rects) {
                this.rects = rects;
            }

            public Vector getRects() {
                return rects;
            }
        }

        //-----------------------------------------------------------------------

        /**
         * Consecutive elements of a frame handled as one selectable unit.
         */
        class TextRun {

            private DisplayableFrame frame;
            private int offsetX;
            private int offsetY;
            private int startElement;
            private int endElement;
            private int lineIndex;
            int left; // bounding box of a TextRun.
            int right;
            int top;
            int bottom;
            private int startOffset; // start book position of run
            private int endOffset;   // end book position of run
            private boolean visible;

            public TextRun(DisplayableFrame frame, int beg, int end, int lineIndex, int startOffset, int endOffset) {
                this.frame = frame;
                startElement = beg;
                endElement = end;
                this.lineIndex = lineIndex;
                this.startOffset = startOffset;
                this.endOffset = endOffset;
            }

            public void updateBounds(int offsetX, int offsetY) {
                this.offsetX = offsetX;
                this.offsetY = offsetY;

                // Left and Right.
                LayoutElement e = (LayoutElement) frame.frame.elements.
                        elementAt(startElement);
                // Bounds are inclusive: x 10, width 20 and offsetX 5 give left 15 and right 34.
                left = e.getX() + offsetX;
                right = e.getX() + e.getWidth() - 1 + offsetX;

                // Top and Bottom
                top = e.getY() + offsetY;
                bottom = e.getY() + e.getHeight() - 1 + offsetY;
                // The box is the union of the boxes of all elements of the run.
                for (int i = startElement + 1; i <= endElement; i++) {

                    e = (LayoutElement) frame.frame.elements.elementAt(i);
                    if (e.getX() + offsetX < left) {
                        left = e.getX() + offsetX;
                    }
                    if (e.getX() + e.getWidth() - 1 + offsetX > right) {
                        right = e.getX() + e.getWidth() - 1 + offsetX;
                    }
                    if (e.getY() + offsetY < top) {
                        top = e.getY() + offsetY;
                    }
                    if (e.getY() + e.getHeight() - 1 + offsetY > bottom) {
                        bottom = e.getY() + e.getHeight() - 1 + offsetY;
                    }
                }
            }


            public final DisplayableFrame getFrame() {
                return frame;
            }

            public final int getLineIndex() {
                return lineIndex;
            }

            public final int getStartElement() {
                return startElement;
            }

            public final int getEndElement() {
                return endElement;
            }

            public final int getStartOffset() {
                return startOffset;
            }

            public final int getEndOffset() {
                return endOffset;
            }

            int getOffsetX() {
                return offsetX;
            }

            int getOffsetY() {
                return offsetY;
            }

            public String toString() {
                return getText().toString();
            }

            public StringBuffer getText() {
                Log.checkCondition(isTextElement(), "should be a text object");
                StringBuffer b = new StringBuffer();
                // Every element of a text run is cast to WordElement.
                for (int i = startElement; i <= endElement; i++) {
                    WordElement e = (WordElement) frame.frame.elements.
                            elementAt(i);
                    b.append(e.toString());
                }
                return b;
            }

            public final boolean isTextElement() {
                LayoutElement e = (LayoutElement) frame.frame.elements.
                        elementAt(startElement);
                return e.isWordGroup() || e.isText();
            }

            public final boolean isImageElement() {
                LayoutElement e = (LayoutElement) frame.frame.elements.
                        elementAt(startElement);
                return e instanceof ImageElement;
            }

            private final int squaredDistance(int x1, int y1, int x2, int y2) {
                int dx = x1 - x2;
                int dy = y1 - y2;
                return dx * dx + dy * dy;
            }

            public int distanceTo(int x, int y) {
                // Zero inside the box, otherwise the squared distance to the nearest corner: point
                // (0, 0) and a box at left 3, top 4 give 25. Values are only compared, so no
                // square root is taken.
                int minDist = Integer.MAX_VALUE;
                if (containsPoint(x, y)) return 0;
                int dist = squaredDistance(x, y, left, top);
                if (dist < minDist) minDist = dist;
                dist = squaredDistance(x, y, right, top);
                if (dist < minDist) minDist = dist;
                dist = squaredDistance(x, y, left, bottom);
                if (dist < minDist) minDist = dist;
                dist = squaredDistance(x, y, right, bottom);
                if (dist < minDist) minDist = dist;
                return minDist;
            }

            private boolean containsPoint(int x, int y) {
                if (x < left) return false;
                if (x >= right) return false;
                if (y < top) return false;
                if (y >= bottom) return false;
                return true;
            }

        }

        //-----------------------------------------------------------------------
        /**
         * First run of a line and the book positions the line spans.
         */
        class LineInfo {
            /**
             * startY and endY hold book positions filled in by layoutRuns, and getOffset compares
             * against them.
             */
            private int firstRun;
            private int startY;
            private int endY;

            public LineInfo(int firstRun, int startY, int endY) {
                this.firstRun = firstRun;
                this.startY = startY;
                this.endY = endY;
            }

            public final int getFirstRun() {
                return firstRun;
            }

            public final int getStartY() {
                return startY;
            }

            public final int getEndY() {
                return endY;
            }
        }


        //-----------------------------------------------------------------------

        public WordSelectionImpl() {
            lineInfos = null;
            lineMetrics = null;
            runs = null;
            needsLayout = true;
            activeSpans = null;
            hasText = false;
            selected = false;
            frameOffsets = null;
            anchorIndex = -1;
            cursorIndex = -1;
            anchorX = 0;
            highlightColor = -1; // none
            startOffset = -1;
            endOffset = -1;
        }

        private final boolean isTextAt(int ypos) {
            LayoutElement e = (LayoutElement) frame.elements.elementAt(ypos);
            return e.isWordGroup() || e.isText();
        }

        private final boolean isImageAt(int index) {
            return (LayoutElement) frame.elements.elementAt(index) instanceof ImageElement;
        }

        private final boolean isTableAt(int index) {
            // Spacer elements are treated as tables, and callers cast them to TableElement.
            return ((LayoutElement) frame.elements.elementAt(index)).isSpacer();
        }

        /**
         * Create the LineMetrics of the current word selection
         * The Metrics contains:
         * ypos: the top of the runs of the line
         * height: The distance between the top and the bottom of the runs of the line
         */
        private void buildLineMetrics() {
            // The runs of a line must be contiguous from its firstRun, since the scan stops at the
            // first run of another line. Runs with tops 10 and 12 and bottoms 30 and 28 give y 10
            // and height 20.
            int numLines = lineInfos.size();
            LineMetrics[] metrics = new LineMetrics[numLines];
            for (int i = 0; i < numLines; ++i) {
                LineInfo info = (LineInfo) lineInfos.elementAt(i);
                int ypos = Integer.MAX_VALUE;
                int maxy = 0;
                for (int j = info.getFirstRun(); j < runs.size(); ++j) {
                    TextRun run = (TextRun) runs.elementAt(j);
                    if (run.getLineIndex() != i) {
                        break;
                    }
                    if (run.top < ypos) {
                        ypos = run.top;
                    }
                    if (run.bottom > maxy) {
                        maxy = run.bottom;
                    }
                }

                metrics[i] = new LineMetrics(ypos, maxy - ypos);
            }

            lineMetrics = metrics;
        }

        /**
         * Lays out all runs, then removes the runs, lines and active spans
         * that are not visible inside the margins of the page.
         */
        public void filterVisible() {

            // Layout is rebuilt from scratch with zero offsets, so every run, line and span index
            // below starts out as an original index. The maps built next translate those indexes
            // once the invisible entries are removed.
            layoutRuns(0, 0, 0, 0);

            // new index of each run and line once invisible ones are removed
            Vector modelRunIndexes = new Vector();
            Vector modelLineIndexes = new Vector();

            // shiftR counts the invisible runs seen so far. With five runs where runs 1 and 3 are
            // invisible, the map reads 0->0, 1->0, 2->1, 3->1, 4->2. Entries for invisible runs
            // are never read.
            int shiftR = 0;
            int i;
            for (i = 0; i < runs.size(); ++i) {
                TextRun run = (TextRun) runs.elementAt(i);

                // a run is visible when it overlaps the area inside the margins
                if (((run.top >= yOffset &&
                        run.top < frame.height - yOffset) ||
                        (run.bottom >= yOffset &&
                                run.bottom <
                                        frame.height - yOffset)) &&
                        ((run.left >= xOffset &&
                                run.left <
                                        frame.width - xOffset) ||
                                (run.right >= xOffset &&
                                        run.right <
                                                frame.width -
                                                        xOffset))) {

                    // One vertical edge and one horizontal edge must fall inside the margins. With
                    // height 800 and a vertical margin of 20, a run with top 10 and bottom 30
                    // counts, because 30 lies in [20, 780).
                    run.visible = true;
                } else {
                    run.visible = false;
                    shiftR--;
                }
                modelRunIndexes.addElement(new Integer(i + shiftR));
            }

            // in a second stage, we should filter lines.
            int shiftL = 0;
            int iLine = 0;
            i = 0;
            while (iLine < lineInfos.size()) {
                LineInfo info = (LineInfo) lineInfos.elementAt(iLine);
                int beg = info.getFirstRun(); // first run of the line
                int end;
                // Lines are walked in order, so the next line's firstRun is read before it is
                // rewritten and is still an original run index when used as this line's bound.
                if (iLine < lineInfos.size() - 1) {
                    end = ((LineInfo) lineInfos.elementAt(iLine + 1)).
                            getFirstRun() - 1;
                } else {
                    end = runs.size() - 1;
                }
                int iNewBeg = -1;
                for (int ii = beg; ii <= end; ++ii) {
                    TextRun run = (TextRun) runs.elementAt(ii);
                    if (run.visible) {
                        iNewBeg = ii;
                        break;
                    }
                }

                // After a removal iLine stays put because the next line slides into its slot. i
                // keeps counting original lines, so modelLineIndexes is keyed by original line
                // number. Lines 0, 1, 2 with line 1 emptied map to 0, 0, 1.
                if (iNewBeg == -1) {
                    // no more visible run in the line
                    lineInfos.removeElementAt(iLine);
                    shiftL--;
                } else {
                    // firstRun becomes the new index of the line's first visible run.
                    info.firstRun = ((Integer) modelRunIndexes.
                            elementAt(iNewBeg)).intValue();
                    iLine++;
                }
                modelLineIndexes.addElement(new Integer(i + shiftL));
                i++;
            }

            // al advances only when the span is kept, because a removal shifts the next span into
            // slot al.
            for (int al = 0; al < activeSpans.size(); ) {
                ActiveSpan s = (ActiveSpan) activeSpans.elementAt(al);
                int beg = s.getStartRun();
                int end = s.getEndRun();
                int iNewBeg = -1;
                int iNewEnd = -1;

                for (int ii = beg; ii <= end; ++ii) {
                    TextRun run = (TextRun) runs.elementAt(ii);
                    if (run.visible) {
                        if (iNewBeg == -1) {
                            iNewBeg = ii;
                        }
                        iNewEnd = ii;
                    }
                }
                if (iNewBeg == -1) {
                    // no visible run in the object
                    activeSpans.removeElementAt(al);
                    continue;
                } else {
                    // The span shrinks to its first and last visible runs, then both ends are
                    // renumbered.
                    s.startRun = ((Integer) modelRunIndexes.
                            elementAt(iNewBeg)).intValue();
                    s.endRun = ((Integer) modelRunIndexes.elementAt(iNewEnd)).
                            intValue();
                    al++;
                }
            }

            // Runs are removed last because the line and span passes above look runs up by their
            // original indexes.
            i = 0;
            while (i < runs.size()) {
                TextRun run = (TextRun) runs.elementAt(i);
                if (!run.visible) {
                    runs.removeElementAt(i);
                } else {
                    // getLineIndex() still returns the original line number here, and that is the
                    // key of modelLineIndexes.
                    run.lineIndex =
                            ((Integer) modelLineIndexes.
                                    elementAt(run.getLineIndex())).
                                    intValue();
                    i++;
                }
            }
        }

        /**
         * Layout all the current page element into a table of runs,
         * a table of lines and a table of active spans.
         */
        public void layoutRuns(int textOffset, int lineOffset,
                               int offsetX, int offsetY) {
            // Rebuilds runs, lineInfos and activeSpans from nothing. textOffset and lineOffset are
            // added to every recorded run and line number. offsetX and offsetY shift the run
            // bounds and the highlight rectangles.
            int lineIndex = 0;
            int ygroup = 0;
            boolean lineFirst = true;
            int iAnchor = 0;
            Vector newActive = new Vector();
            int iterEnd = 0;
            int runIndex = -1;

            runs = new Vector();
            lineInfos = new Vector();
            activeSpans = new Vector();

            // pendingIndex is the element index where the next line starts, taken from
            // frame.anchorAreas in order. Integer.MAX_VALUE means no further line start.
            int pendingIndex = Integer.MAX_VALUE;
            if (frame.anchorAreas.size() > 0) {
                pendingIndex = ((Integer) frame.anchorAreas.elementAt(0)).
                        intValue();
            }
            // ygroup is the book position where the next LineInfo begins.
            if (frame.elements.size() > 0) {
                ygroup = ((LayoutElement) frame.elements.elementAt(0)).
                        getBookPosition();
            }

            for (int i = 0; i < frame.elements.size();) {

                if (i >= pendingIndex) {
                    if (!lineFirst) {
                        lineFirst = true;
                        // the next run starts a new line
                        lineIndex += 1;
                    }
                    // Go to next anchor areas
                    while (i >= pendingIndex &&
                            iAnchor < frame.anchorAreas.size() - 1) {
                        pendingIndex = ((Integer) frame.anchorAreas.
                                elementAt(++iAnchor)).intValue();
                    }
                    // Once the last anchor has been consumed and it does not lie beyond i, no line
                    // start is pending any more.
                    if (i >= pendingIndex &&
                            iAnchor == frame.anchorAreas.size() - 1) {
                        pendingIndex = Integer.MAX_VALUE;
                    }
                }

                /* Manage current active element array
                 *  - close the active areas ending at the current element
                 */
                if (newActive.size() > 0) {
                    // The walk goes backwards so removeElementAt(j) never shifts a span that has
                    // not been visited yet.
                    for (int j = newActive.size() - 1; j >= 0; j--) {
                        ActiveSpan s = (ActiveSpan) newActive.elementAt(j);
                        ActiveArea a = s.getArea();
                        if (i >= a.getEnd()) {
                            if ( i==a.getEnd() && ((LayoutElement)frame.elements.
                            				elementAt(i)).isInline()) {
                            	// an area ending on an inline element also
                            	// covers the run starting there
                            	runIndex = runs.size() + textOffset;
                            }
                            s.setEndRun(runIndex);
                            newActive.removeElementAt(j);
                        } else {
                            // While an area stays open, runIndex tracks the index of the run about
                            // to be created. An area that later closes on a non-inline element
                            // therefore ends on the run made at an earlier element.
                            runIndex = runs.size() + textOffset;
                        }
                    }
                }

                // Areas are opened strictly in list order through iterEnd. An area starting beyond
                // i blocks every area after it until i reaches its start.
                while (iterEnd < frame.pageAreas.size()) {
                    ActiveArea a = (ActiveArea) frame.pageAreas.
                            elementAt(iterEnd);

                    // areas starting at or before the current element become active
                    if (i < a.getStart()) {
                        break;
                    }
                    else {
                    	runIndex = runs.size() + textOffset;

                        ActiveSpan s = new ActiveSpan(runIndex, runIndex, a,
                                frame);
                        // The rectangles use the same offsets as the runs, and findAt reads them.
                        s.setRects(frame.getHighlightRects(s.getArea().getStart(),
                                s.getArea().getEnd(),
                                offsetX, offsetY));
                        newActive.addElement(s);
                        activeSpans.addElement(s);
                        ++iterEnd;
                        // Areas with end -1 that follow an opened area are skipped and never get a
                        // span.
                        while (iterEnd < frame.pageAreas.size() &&
                                ((ActiveArea) frame.pageAreas.
                                        elementAt(iterEnd)).getEnd() == -1) {
                            ++iterEnd;
                        }
                    }
                }

                /*** create and index TextRun ***/
                LayoutElement e = (LayoutElement) frame.elements.elementAt(i);
                if (e.isInline()) {
                    int endRunAt;
                    if (isTextAt(i)) {
                        endRunAt = skipTextForward(i);
                    } else {
                        endRunAt = i;
                    }
                    // The run starts where element i-1 ends. For the first element that position
                    // is 0.
                    int startOffset = 0; // start book position of run
                    if (i > 0) {
                        // this gets the position at the end of elements i-1.
                        startOffset = ((LayoutElement) frame.elements.
                                elementAt(i - 1)).
                                getBookPosition();
                    }
                    int endOffset =
                            ((LayoutElement) frame.elements.
                                    elementAt(endRunAt)).
                                    getBookPositionOfEnd();

                    TextRun run =
                            new TextRun(DisplayableFrame.this, i, endRunAt,
                                    lineIndex + lineOffset,
                                    startOffset, endOffset);
                    run.updateBounds(offsetX, offsetY);

                    /** create linfo (Line Information)***/
                    if (lineFirst) {
                        // After the last line start, pendingIndex is Integer.MAX_VALUE. Clamping
                        // makes pendingIndex - 1 the last element: with 12 elements it points at
                        // element 11.
                        if (pendingIndex - 1 >= frame.elements.size()) {
                            pendingIndex = frame.elements.size();
                        }
                        // The line ends at the end book position of the element just before the
                        // next line start. LineInfo's startY and endY receive book positions, not
                        // pixels.
                        int end = ((LayoutElement) frame.elements.
                                elementAt(pendingIndex - 1)).
                                getBookPositionOfEnd();

                        LineInfo info = new LineInfo(runs.size() + textOffset,
                                ygroup, end);
                        lineInfos.addElement(info);
                        // The next line's start is taken from the last inline element before the
                        // next line start, or from element 0 when there is none.
                        int ii = pendingIndex - 1;
                        if (ii < frame.elements.size()) {
                            while (ii >= 0 && !((LayoutElement) frame.elements.
                                    elementAt(ii)).isInline()) {
                                --ii;
                            }
                            if (ii < 0) {      // no inline element before the line end
                                if (frame.elements.size() > 0) {
                                    ygroup = ((LayoutElement) frame.elements.
                                            elementAt(0)).
                                            getBookPosition();
                                } else {
                                    ygroup = 0;
                                }
                            } else {
                                ygroup = ((LayoutElement) frame.elements.
                                        elementAt(ii)).
                                        getBookPosition();
                            }
                        } else {
                            ygroup = end;
                            Log.checkCondition(
                                    iAnchor < frame.anchorAreas.size() - 1,
                                    "error");
                        }
                    }
                    runs.addElement(run);
                    lineFirst = false;

                } else if (isTableAt(i)) {
                    Log.checkCondition(lineFirst,
                            "should have a break before a table");
                    TableElement te = (TableElement) frame.elements.elementAt(i);
                    // Table runs, lines and spans are numbered from the current counts without
                    // textOffset and are appended as the table returns them. lineIndex then skips
                    // past the table's lines.
                    te.locateLine(runs.size(), lineIndex);
                    Vector tableRuns = te.getVisibleTexts();
                    Vector tableLines = te.getVisibleLines();
                    Vector tableSpans = te.getVisibleItems();
                    VectorUtils.addAll(runs, tableRuns);
                    VectorUtils.addAll(lineInfos, tableLines);
                    VectorUtils.addAll(activeSpans, tableSpans);
                    lineIndex += tableLines.size();
                }

                /** iterate to next element **/
                int li = nextElementIndex(i, false); // jump over words in a line
                // Only nextElementIndex moves i, so elements that are neither text, table nor
                // image are stepped over. An unchanged i ends the walk.
                if (li == i) {
                    break; // no further element
                } else {
                    i = li;
                }
            }

            // Areas still open after the last element end on the last recorded run index.
            if (newActive.size() > 0) {
                while (newActive.size() > 0) {
                    ActiveSpan s = (ActiveSpan) newActive.elementAt(0);
                    s.getArea();
                    s.setEndRun(runIndex);
                    newActive.removeElementAt(0);
                }
            }

            // hasText is true when at least one run starts on a text element, and selectNextWord
            // refuses to select otherwise.
            hasText = false;
            for (int i = 0; i < runs.size(); ++i) {
                TextRun run = (TextRun) runs.elementAt(i);
                if (run.isTextElement()) {
                    hasText = true;
                }
            }
        }

        /**
         * Get a vector of LineInfo.
         */
        public Vector getLineInfos() {
            return lineInfos;
        }

        /**
         * get a vector of TextRun.
         */
        public Vector getRuns() {
            return runs;
        }

        /**
         * Get a list of active spans.
         */
        public Vector getActiveSpans() {
            return activeSpans;
        }

        /**
         * Inform the WordSelection that layout should be
         * recalculated.
         */
        public void setNeedsLayout(boolean needsLayout) {
            this.needsLayout = needsLayout;
        }

        private int skipTextBack(int ypos) {
            // Returns the first element of the text group ending at ypos: with text at 3, 4 and 5,
            // ypos 5 gives 3. A non-text ypos is returned unchanged.
            int val = ypos;
            while (ypos >= 0 && isTextAt(ypos)) {
                val = ypos;
                --ypos;
            }
            return val;
        }

        private int skipTextForward(int ypos) {
            // Returns the last element of the text group starting at ypos: with text at 3, 4 and
            // 5, ypos 3 gives 5.
            if (ypos < 0) {
                return -1;
            }

            int val = ypos;
            while (ypos < frame.elements.size() && isTextAt(ypos)) {
                val = ypos;
                ++ypos;
            }
            return val;
        }


        /**
         * binary search of the line between begin and end
         */
        private int binarySearchLine(int ypos, boolean forward,
                                     int begin, int end) {
            // Forward mode returns the last line whose startY <= ypos, or line 0 when there is
            // none. With startYs 0, 10, 20, 30 and ypos 25 the search narrows 0..3, then 1..3,
            // then 2..3 and returns 2. The other mode returns the first line whose endY >= ypos,
            // or the last line when ypos lies beyond all of them.
            int middle = (begin + end) / 2;


            if (forward) {
                if (middle == begin) {
                    if (ypos >= ((LineInfo) lineInfos.elementAt(end)).
                            getStartY()) {
                        return end;
                    } else {
                        return begin;
                    }
                } else if (ypos >= ((LineInfo) lineInfos.elementAt(middle)).
                        getStartY()) {
                    return binarySearchLine(ypos, forward, middle, end);
                } else {
                    return binarySearchLine(ypos, forward, begin, middle);
                }
            } else { // compare with the end of the lines
                if (middle == begin) {
                    if (ypos > ((LineInfo) lineInfos.elementAt(begin)).
                            getEndY()) {
                        return end;
                    } else {
                        return begin;
                    }
                } else if (ypos > ((LineInfo) lineInfos.elementAt(middle)).
                        getEndY()) {
                    return binarySearchLine(ypos, forward, middle, end);
                } else {
                    return binarySearchLine(ypos, forward, begin, middle);
                }
            }
        }

        /**
         * Finds the index of the line at the given position.
         * This method assumes that the array of line infos is in accordance with
         * the natural reading of the book (same order).
         */
        public int getOffset(int ypos, boolean forward) {
            int begin = 0;
            // At least one line is required: with none, end is -1 and the lookup throws.
            int end = lineInfos.size() - 1;
            return binarySearchLine(ypos, forward, begin, end);
        }

        // index of the next text, table or image element after the one at index,
        // wrapping around once when direction is set; index when there is none
        private int nextElementIndex(int index, boolean direction) {
            // The search starts after the text group containing index. A text result is moved back
            // to the start of its group. Only direction=true wraps around to element 0, and only
            // once.
            int new_index = index;
            int ynew = skipTextForward(index);
            boolean is_first = direction;

            while (true) {
                ++ynew;
                if (ynew >= frame.elements.size()) {
                    if (is_first) {
                        is_first = false;
                        ynew = 0;
                    } else {
                        break;
                    }
                }
                if (isTextAt(ynew) || isTableAt(ynew) || isImageAt(ynew)) {
                    return skipTextBack(ynew);
                }
            }

            return new_index;
        }


        /****** SELECTION MANAGEMENT **************************/


        /**
         * Test whether the WordSelection is selected
         * @return true if the word selection is active
         */
        public boolean isActive() {
            return selected;
        }

        final void ensureLayout() {
            // Without a page nothing is laid out, and runs, lineInfos and activeSpans stay as they
            // are.
            if (frame == null) {
                return;
            }
            if (needsLayout) {
                // filterVisible must run first, because buildLineMetrics reads the filtered runs
                // and their renumbered line indexes.
                filterVisible();
                buildLineMetrics();
                needsLayout = false;
            }
        }

        /**
         * select the first word of the current visible page.
         * @return true when first word exists and is selected,
         * false when the page doesn't contain any text
         */
        public boolean selectNextWord() {

            ensureLayout();
            if (!hasText) {
                return false;
            }
            // Object and word selection exclude each other.
            objectSelector.setActive(false);

            // no existing selection: start on the first text run
            if (anchorIndex == -1) {
                // With no anchor yet, selection starts on run 0. If that run is not text, it steps
                // to the next text run, wrapping if needed. An existing anchor is kept.
                anchorIndex = 0;
                if (!((TextRun) runs.elementAt(anchorIndex)).isTextElement()) {
                    moveNextWord();
                } else {
                    updateAnchorX(anchorIndex);
                }
            }
            // The selection collapses onto the anchor run.
            cursorIndex = anchorIndex;
            setActive(true);
            buildFrameOffsets();
            return true;
        }


        public void setActive(boolean selected) {
            this.selected = selected;
            // When a layout exists, deselecting rebuilds frameOffsets as an empty vector, so
            // drawWords paints nothing.
            if (!selected) {
                buildFrameOffsets();
            }
        }

        public void reset() {
            if (frame != null) {
                // Tables keep their own layout state, so they are reset too.
                for (int i = 0; i < frame.elements.size(); i++) {
                    if (isTableAt(i)) {
                        TableElement e = (TableElement) frame.elements.
                                elementAt(i);
                        e.reset();
                    }
                }
            }
            needsLayout = true;
            // runs is nulled before setActive(false), so buildFrameOffsets returns early and
            // frameOffsets stays null.
            runs = null;
            lineInfos = null;
            lineMetrics = null;
            activeSpans = null;
            frameOffsets = null;
            anchorIndex = -1;
            cursorIndex = -1;
            setActive(false);
            objectSelector.setActive(false);
            // With the index cleared, a later activate starts again at item 0.
            objectSelector.clearIndex();
        }

        //----------- SELECTION PAINTING ------------------

        /**
         * modify the color value highlight on the frame for the current
         * selection.
         */
        public void setHighlightColor(int highLightColor) {
            this.highlightColor = highLightColor;
        }

        /**
         * returns the current highlight color.
         * @return -1 when no highlight
         */
        public int getHighlightColor() {
            return highlightColor;
        }

        /**
         * Construct the vector of PlacedFrame of the selection and
         * set the selected element range of each of these frames.
         */
        public void buildFrameOffsets() {
            // Without a layout, frameOffsets is left as it is, which is null after reset.
            if (runs == null) {
                return;
            }

            frameOffsets = new Vector();
            if (!isActive()) {
                return;
            }

            int minIndex = getMinIndex();
            int maxIndex = getMaxIndex();

            DisplayableFrame lastFrame = null;
            int start = -1;
            int end = -1;
            // Consecutive runs of one frame form a single PlacedFrame at the offset of that
            // group's first run. The frame's wordSelector receives the group's first start
            // element and last end element. If a frame's runs reappear after another frame's runs,
            // they start a new group.
            for (int i = minIndex; i <= maxIndex; i++) {
                TextRun run = (TextRun) runs.elementAt(i);
                if (run.getFrame() != lastFrame) {
                    if (lastFrame != null) {
                        ((WordSelectionImpl) lastFrame.wordSelector).
                                setStartOffset(start);
                        ((WordSelectionImpl) lastFrame.wordSelector).
                                setEndOffset(end);
                    }
                    lastFrame = run.getFrame();
                    frameOffsets.addElement(new PlacedFrame(
                            lastFrame, run.getOffsetX(),
                            run.getOffsetY()));

                    // new frame
                    start = run.getStartElement();
                }
                end = run.getEndElement();
            }
            // The last group is closed here because the loop only closes a group when the frame
            // changes.
            if (lastFrame != null) {
                ((WordSelectionImpl) lastFrame.wordSelector).
                        setStartOffset(start);
                ((WordSelectionImpl) lastFrame.wordSelector).
                        setEndOffset(end);
            }
        }

        //----------------------------------------------------------------------

        private int getMinIndex() {
            if (anchorIndex < cursorIndex) {
                return anchorIndex;
            } else {
                return cursorIndex;
            }
        }

        private int getMaxIndex() {
            if (anchorIndex < cursorIndex) {
                return cursorIndex;
            } else {
                return anchorIndex;
            }
        }

        /**
         * get the index of the first selected element in this frame
         */
        public int getStartOffset() {
            return startOffset;
        }

        /**
         * get the index of the last selected element in this frame
         */
        public int getEndOffset() {
            return endOffset;
        }

        /**
         * set the startOffSet
         */
        private void setStartOffset(int startOffset) {
            this.startOffset = startOffset;
        }

        /**
         * set the endOffset
         */
        private void setEndOffset(int endOffset) {
            this.endOffset = endOffset;
        }

        /**
         * Get text of the given elements
         * @param elements  elements holding the text
         * @param callBegin  begin boundary
         * @param callEnd end boundary
         * @param maxWordCount maximum of words to collect
         */
        public String extractText(Vector elements, int callBegin, int callEnd, int maxWordCount) {
            // Callers may ask for fewer words but never for more than MAX_WORD_COUNT: a request
            // for 80 becomes 50.
            if (maxWordCount > MAX_WORD_COUNT) {
                maxWordCount = MAX_WORD_COUNT;
            }
            StringBuffer buffer = new StringBuffer();

            if (callBegin < 0 || callBegin >= elements.size() ||
                    callEnd < 0 || callEnd >= elements.size()) {
                Log.log(8,
                        "getSelectedWords : invalid callBegin,end/max:" +
                                callBegin + "," + callEnd + "/" +
                                (elements.size() - 1));
                return "";
            }

            int nCount = 0;  // counter used to detect the maximum of words
            // Only blank elements are counted. The loop ends right after the blank that reaches
            // the limit, so the result then ends with that space.
            for (int i = callBegin; i <= callEnd && nCount < maxWordCount; i++) {
                LayoutElement element = (LayoutElement) elements.
                        elementAt(i);
                if (element.isWordGroup() || element.isText()) {
                    buffer.append(element.toString());
                } else if (element.isBlank()) {
                    buffer.append(' ');
                    nCount++;
                }
            }
            // The "..." mark appears only at the 50-word cap. A smaller limit that is reached gets
            // no mark.
            if (nCount >= MAX_WORD_COUNT) {
                buffer.append("...");
            }
            return buffer.toString();
        }


        /**
         * Get text of a range of TextRun
         * @param callBegin  begin index
         * @param callEnd end index
         * @param maxWordCount maximum of words to collect
         */
        public String getSelectedTextRange(int callBegin, int callEnd, int maxWordCount) {
            if (maxWordCount > MAX_WORD_COUNT) {
                maxWordCount = MAX_WORD_COUNT;
            }
            StringBuffer buffer = new StringBuffer();

            if (runs == null) {
                Log.log(8,
                        "getSelectedWords : invalid call, there is no element in the current page");
                return "";
            }

            // A range lying wholly outside the runs is rejected. One that only overlaps is
            // clamped: -3..100 over 10 runs becomes 0..9.
            if (callBegin >= runs.size() || callEnd < 0) {
                Log.log(8,
                        "getSelectedWords : invalid callBegin,end/max:" +
                                callBegin + "," + callEnd + "/" +
                                (runs.size() - 1));
                return "";
            }
            if (callBegin < 0) callBegin = 0;
            if (callEnd >= runs.size()) callEnd = runs.size()-1;

            int nCount = 0;  // counter used to detect the maximum of words
            boolean lastWasSpace = false; // the last appended character is a space
            // nCount grows once per run as well as once per blank. With a limit of 3 and no
            // blanks, at most three runs are read.
            for (int i = callBegin; i <= callEnd && nCount < maxWordCount; nCount++, i++) {
                TextRun run = (TextRun) runs.elementAt(i);
                for (int j = run.startElement; j <= run.endElement && nCount < maxWordCount; j++) {
                    LayoutElement element = (LayoutElement) run.frame.frame.elements.
                            elementAt(j);
                    if (element.isWordGroup() || element.isText()) {
                        lastWasSpace = false;
                        buffer.append(element.toString());
                    } else if (element.isBlank()) {
                        lastWasSpace = true;
                        buffer.append(' ');
                        nCount++;
                    }
                }
                // Runs are joined by one space unless a run already ended on a blank, so runs "a"
                // and "b" give "a b " and the result ends with a space.
                if (!lastWasSpace){
                    lastWasSpace = true;
                    buffer.append(' ');
                }
            }
            // As above, the mark appears only when the 50-word cap is reached.
            if (nCount >= MAX_WORD_COUNT) {
                buffer.append("...");
            }
            return buffer.toString();
        }


        /**
         * Collect the words of the selection, at most 50.
         */
        public String getContent() {
            // Anchor and cursor may be in either order. The text always runs from the lower to the
            // higher run index.
            int minIndex = getMinIndex();
            int maxIndex = getMaxIndex();
            return getSelectedTextRange(minIndex, maxIndex, MAX_WORD_COUNT);
        }

        //--------------- SELECTION MOVING -------------------------------------------

        private void updateAnchorX(int n) {
            // anchorX is the horizontal middle of the run: left 10 and right 29 give 19. Line
            // moves aim for this column.
            TextRun run = (TextRun) runs.elementAt(n);
            anchorX = (run.left + run.right) / 2;
        }

        // last text run of the line that starts at or before x,
        // the first run of the line if there is none
        private int lastTextRunInLine(int lineIndex, int x) {
            // The result can be a non-text run when no text run starts at or before x. Callers
            // then step to a neighbouring text run.
            LineInfo line = (LineInfo) lineInfos.elementAt(lineIndex);
            int index;
            int resultRun = index = line.getFirstRun();

            while (index < runs.size()) {
                TextRun r = (TextRun) runs.elementAt(index);
                if (r.getLineIndex() != lineIndex) {
                    break;
                }
                if (r.left > x) {
                    break;
                }
                if (r.isTextElement()) {
                    resultRun = index;
                }
                ++index;
            }
            return resultRun;
        }

        /** BASIC MOVES **/
        // returns the text run of the previous line at anchorX,
        // or n if not found
        private int prevLineRun(int n, boolean wraparound) {
            if (n < runs.size() && n >= 0) {
                TextRun run = (TextRun) runs.elementAt(n);
                int linePos = run.getLineIndex();
                // From line 0 with wraparound, the search continues on the last line.
                if (linePos == 0) {
                    if (!wraparound) {
                        return n;
                    } else {
                        linePos = lineInfos.size() - 1;
                    }
                } else {
                    linePos = linePos - 1;
                }

                // we need to keep track of current position on x-axis
                int result = lastTextRunInLine(linePos, anchorX);
                // If no text run lies at or before anchorX on the target line, the nearest earlier
                // text run is used. When none is found, n is kept.
                if (!((TextRun) runs.elementAt(result)).isTextElement()) {
                    int v = (prevTextRun(result, wraparound));
                    if (v == result) {
                        return n;
                    } else {
                        return v;
                    }
                }
                return result;
            }
            return n;
        }


        /**
         * This mirrors prevLineRun: the line after n at anchorX, wrapping from the last line to
         * line 0 when allowed, and n when no move is possible.
         */
        private int nextLineRun(int n, boolean wraparound) {
            if (n < runs.size() && n >= 0) {
                TextRun run = (TextRun) runs.elementAt(n);
                int linePos = run.getLineIndex();
                if (linePos >= lineInfos.size() - 1) {
                    if (!wraparound) {
                        return n;
                    } else {
                        linePos = 0;
                    }
                } else {
                    linePos = linePos + 1;
                }
                int result = lastTextRunInLine(linePos, anchorX);
                if (!((TextRun) runs.elementAt(result)).isTextElement()) {
                    int v = (nextTextRun(result, wraparound));
                    if (v == result) {
                        return n;
                    } else {
                        return v;
                    }
                }
                return result;
            }
            return n;
        }

        private int prevTextRun(int n, boolean wraparound) {
            // Wraps at most once, and n is returned when no other text run exists. If n is the
            // only text run, the wrapped search comes back to n, which also reads as no move.
            int iter = n;
            while (true) {
                iter--;
                if (iter < 0) {
                    if (wraparound) {
                        iter = runs.size() - 1;
                        wraparound = false;
                    } else {
                        return n;
                    }
                }
                if (iter >= 0) {
                    TextRun run = (TextRun) runs.elementAt(iter);
                    if (run.isTextElement()) {
                        return iter;
                    }
                } else {
                    return n;
                }
            }
        }

        private int nextTextRun(int n, boolean wraparound) {
            // Same rules as prevTextRun, searching forward.
            int iter = n;
            while (true) {
                iter++;
                if (iter > runs.size() - 1) {
                    if (wraparound) {
                        iter = 0;
                        wraparound = false;
                    } else {
                        return n;
                    }
                }
                if (iter < runs.size()) {
                    TextRun run = (TextRun) runs.elementAt(iter);
                    if (run.isTextElement()) {
                        return iter;
                    }
                } else {
                    return n;
                }
            }
        }


        /**
         * Moves the collapsed selection from the anchor to the line above.
         */
        private boolean moveUpLine() {
            // Line moves keep anchorX, so repeated moves stay in one column. Word moves reset it.
            int nextIndex = prevLineRun(anchorIndex, true);
            if (nextIndex == anchorIndex) {
                return false;
            }
            anchorIndex = nextIndex;
            cursorIndex = nextIndex;
            return true;
        }

        /**
         * Moves the collapsed selection from the anchor to the line below.
         */
        private boolean moveDownLine() {
            int nextIndex = nextLineRun(anchorIndex, true);
            if (nextIndex == anchorIndex) {
                return false;
            }
            anchorIndex = nextIndex;
            cursorIndex = nextIndex;
            return true;
        }

        /**
         * Moves the collapsed selection from the anchor to the previous word.
         */
        private boolean movePrevWord() {
            int nextIndex = prevTextRun(anchorIndex, true);
            if (nextIndex == anchorIndex) {
                return false;
            }

            anchorIndex = nextIndex;
            cursorIndex = nextIndex;
            updateAnchorX(nextIndex);
            return true;
        }

        /**
         * Moves the collapsed selection from the anchor to the next word.
         */
        private boolean moveNextWord() {
            int nextIndex = nextTextRun(anchorIndex, true);
            if (nextIndex == anchorIndex) {
                return false;
            }

            anchorIndex = nextIndex;
            cursorIndex = nextIndex;
            updateAnchorX(nextIndex);
            return true;
        }

        /**
         * move word selection.
         * It sets the anchor at the movement position.
         */
        public boolean moveSelection(int hit) {
            boolean changed = false;
            // Every move collapses the selection: anchor and cursor both land on the target run.
            switch (hit) {
                case 1:
                    changed = moveDownLine();
                    break;
                case 2:
                    changed = movePrevWord();
                    break;
                case 3:
                    changed = moveUpLine();
                    break;
                default:
                    changed = moveNextWord();
                    break;
            }

            if (!changed) {
                return false;
            } else {
                buildFrameOffsets();
                return true;
            }
        }

        public boolean coversLine(int firstIndex, int LastIndex, int lineIndex) {
            // True only when the run range covers the whole line. For a line of runs 5..9, the
            // range 3..7 gives false and 3..12 gives true.
            int left = ((LineInfo) lineInfos.elementAt(lineIndex)).getFirstRun();
            int right = runs.size() - 1;
            if (lineIndex < lineInfos.size() - 1) {
                right =
                        ((LineInfo) lineInfos.elementAt(lineIndex + 1)).
                                getFirstRun() - 1;
            }

            int intersectLeft;
            if (firstIndex > left) {
                intersectLeft = firstIndex;
            } else {
                intersectLeft = left;
            }

            int intersectRight;
            if (LastIndex > right) {
                intersectRight = right;
            } else {
                intersectRight = LastIndex;
            }

            if (intersectLeft > intersectRight) {
                return false;
            }
            return intersectLeft == left && intersectRight == right;
        }

        private boolean isLineBoundaryBefore(int n) {
            // A boundary exists when there is no earlier text run or the earlier text run sits on
            // another line.
            int previousIndex = prevTextRun(n, false);
            if (previousIndex == n) {
                return true;
            }
            TextRun run1 = (TextRun) runs.elementAt(n);
            TextRun run2 = (TextRun) runs.elementAt(previousIndex);
            if (run1.getLineIndex() != run2.getLineIndex()) {
                return true;
            } else {
                return false;
            }
        }

        private boolean isLineBoundaryAfter(int n) {
            int nextIndex = nextTextRun(n, false);
            if (nextIndex == n) {
                return true;
            }
            TextRun run1 = (TextRun) runs.elementAt(n);
            TextRun run2 = (TextRun) runs.elementAt(nextIndex);
            if (run1.getLineIndex() != run2.getLineIndex()) {
                return true;
            } else {
                return false;
            }
        }

        private boolean moveCursorToLineStart() {
            if (cursorIndex < 0 || cursorIndex >= runs.size()) {
                return false;
            }

            int n = cursorIndex;
            int lineIndex = ((TextRun) runs.elementAt(n)).getLineIndex();
            int firstIndex = ((LineInfo) lineInfos.elementAt(lineIndex)).getFirstRun();
            // A non-text first run is replaced by the next text run, which may lie beyond this
            // line.
            if (!((TextRun) runs.elementAt(firstIndex)).isTextElement()) {
                firstIndex = nextTextRun(firstIndex,false);
            }

            if (firstIndex == cursorIndex) {
                return false;
            }

            cursorIndex = firstIndex;
            return true;
        }

        private boolean moveCursorToLineEnd() {
            if (cursorIndex < 0 || cursorIndex >= runs.size()) {
                return false;
            }

            int n = cursorIndex;
            int lineIndex = ((TextRun) runs.elementAt(n)).getLineIndex();
            // The line's last run is the one before the next line's first run, or the last run
            // when this is the last line.
            lineIndex++;
            int lastIndex;
            if (lineIndex > lineInfos.size() - 1) {
                lastIndex = runs.size() - 1;
            } else {
                lastIndex =
                        ((LineInfo) lineInfos.elementAt(lineIndex)).
                                getFirstRun() - 1;
            }

            if (!((TextRun) runs.elementAt(lastIndex)).isTextElement()) {
                lastIndex = prevTextRun(lastIndex,false);
            }

            if (lastIndex == cursorIndex) {
                return false;
            }

            cursorIndex = lastIndex;
            return true;
        }

        private boolean extendCursorUp() {
            if (anchorIndex < 0 || anchorIndex >= runs.size() ||
                    cursorIndex < 0 || cursorIndex >= runs.size()) {
                return false;
            }

            int anchorLineIndex = ((TextRun) runs.elementAt(anchorIndex)).getLineIndex();
            int cursorLineIndex = ((TextRun) runs.elementAt(cursorIndex)).getLineIndex();

            // On the anchor's line, the first press only moves to the line start. After that the
            // cursor goes to the line above: to its start when the cursor is at or above the
            // anchor, so the selection grows, and to its end when the cursor is below the anchor,
            // so the selection shrinks by a line.
            boolean moveToEndOfLine;
            if (anchorLineIndex == cursorLineIndex) {
                if (isLineBoundaryBefore(cursorIndex)) {
                    moveToEndOfLine = false;
                } else {
                    return moveCursorToLineStart();
                }
            } else if (anchorLineIndex < cursorLineIndex) {
                moveToEndOfLine = true;
            } else {
                moveToEndOfLine = false;
            }

            // Without wraparound, prevLineRun returns cursorIndex on the first line, and then only
            // the move to the line start is tried.
            int nextIndex = prevLineRun(cursorIndex,false);
            if (nextIndex == cursorIndex) {
                return moveCursorToLineStart();
            }
            cursorIndex = nextIndex;
            if (moveToEndOfLine) {
                moveCursorToLineEnd();
            } else {
                moveCursorToLineStart();
            }
            return true;
        }

        private boolean extendCursorDown() {
            // anchorIndex and cursorIndex must be valid run indexes here. On or below the anchor's
            // line, a cursor not at its line end first moves there, and otherwise moves to the end
            // of the next line. Above the anchor it moves to the start of the next line, shrinking
            // the selection.
            int anchorLineIndex = ((TextRun) runs.elementAt(anchorIndex)).getLineIndex();
            int cursorLineIndex = ((TextRun) runs.elementAt(cursorIndex)).getLineIndex();

            boolean moveToEndOfLine;
            if (anchorLineIndex == cursorLineIndex) {
                if (isLineBoundaryAfter(cursorIndex)) {
                    moveToEndOfLine = true;
                } else {
                    return moveCursorToLineEnd();
                }
            } else if (anchorLineIndex < cursorLineIndex) {
                if (isLineBoundaryAfter(cursorIndex)) {
                    moveToEndOfLine = true;
                } else {
                    return moveCursorToLineEnd();
                }
            } else {
                moveToEndOfLine = false;
            }

            int nextIndex = nextLineRun(cursorIndex, false);
            if (nextIndex == cursorIndex) {
                return moveCursorToLineEnd();
            }

            cursorIndex = nextIndex;
            if (moveToEndOfLine) {
                moveCursorToLineEnd();
            } else {
                moveCursorToLineStart();
            }
            return true;
        }

        private boolean moveCursorPrevWord() {
            // Cursor word moves never wrap, and anchorX follows the cursor.
            int nextIndex = prevTextRun(cursorIndex,false);
            if (nextIndex == cursorIndex) {
                return false;
            }
            cursorIndex = nextIndex;
            updateAnchorX(cursorIndex);
            return true;
        }

        private boolean moveCursorNextWord() {
            int nextIndex = nextTextRun(cursorIndex,false);
            if (nextIndex == cursorIndex) {
                return false;
            }
            cursorIndex = nextIndex;
            updateAnchorX(cursorIndex);
            return true;
        }

        /**
         * Move the cursor on the current word selection.
         * The anchor stays in place and the selection extends
         * up to the new cursor position.
         */
        public boolean extend(int hit) {
            boolean changed = true;
            // The anchor stays fixed. The hit codes match moveSelection.
            switch (hit) {
                case 1:
                    changed = extendCursorDown();
                    break;
                case 2:
                    changed = moveCursorPrevWord();
                    break;
                case 3:
                    changed = extendCursorUp();
                    break;
                default:
                    changed = moveCursorNextWord();
                    break;
            }

            if (!changed) {
                return false;
            } else {
                buildFrameOffsets();
                return true;
            }
        }

        /**
         * Shrinks a selection that grew toward dir: shrink(0) moves the cursor of a selection
         * grown to the right one word back, shrink(1) one line up. A collapsed selection, or one
         * grown the other way, does not shrink, and the cursor stops at the anchor.
         */
        public boolean shrink(int dir) {
            if (!isActive() || runs == null || cursorIndex == anchorIndex) {
                return false;
            }
            boolean grewForward = cursorIndex > anchorIndex;
            if (grewForward != (dir == 0 || dir == 1)) {
                return false;
            }
            if (!extend((dir + 2) % 4)) {
                return false;
            }
            if (grewForward ? cursorIndex < anchorIndex : cursorIndex > anchorIndex) {
                cursorIndex = anchorIndex;
                buildFrameOffsets();
            }
            return true;
        }

        public Vector getFrameOffsets() {
            return frameOffsets;
        }

        public int getStart() {
            // Returns -1 when there is no layout or no selection yet, since both ends are then -1.
            int startRun = getMinIndex();
            if (runs == null || startRun < 0 || startRun >= runs.size()) {
                return -1;
            } else {
                TextRun run = (TextRun) runs.elementAt(startRun);
                return run.getStartOffset();
            }
        }

        public int getEnd() {

            int endRun = getMaxIndex();
            if (runs == null || endRun < 0 || endRun >= runs.size()) {
                return -1;
            } else {
                TextRun run = (TextRun) runs.elementAt(endRun);
                return run.getEndOffset();
            }
        }

        public LineMetrics[] getSelectionMetrics() {
            ensureLayout();
            return lineMetrics;
        }

        // frame of the run nearest to the given point

        private DisplayableFrame nearestFrame(int x, int y) {
            // The first run at the smallest distance wins. The result is null when there are no
            // runs.
            int dist = Integer.MAX_VALUE;
            DisplayableFrame nearest = null;
            for (int i = 0; i < runs.size(); i++) {
                TextRun run = (TextRun) runs.elementAt(i);
                DisplayableFrame frame = run.getFrame();
                int runDist = run.distanceTo(x, y);
                if (runDist < dist) {
                    dist = runDist;
                    nearest = frame;
                }
            }
            return nearest;
        }

        public boolean selectBetween(int startX, int startY, int xpos, int ypos) {
            objectSelector.setActive(false);
            ensureLayout();
            // Each point is resolved within the frame of the run nearest to it.
            if (runs.size() == 0) {
                return false;
            }

            DisplayableFrame startFrame = nearestFrame(startX, startY);
            DisplayableFrame endFrame = nearestFrame(xpos, ypos);
            return selectRangeInFrames(startX, startY, xpos, ypos, startFrame, endFrame);
        }

        private boolean selectRangeInFrames(int startX, int startY, int xpos, int ypos,
                                            DisplayableFrame startFrame, DisplayableFrame endFrame) {
            if (runs.size() == 0) return false;
            int startRun = startRunAt(startX, startY, startFrame);
            int endRun = endRunAt(xpos, ypos, endFrame);
            // A point lying past every text run of its frame resolves to the last run.
            if (startRun == -1) startRun = runs.size() - 1;
            if (endRun == -1) endRun = runs.size() - 1;


            if (startRun > endRun) {
                // starts after it ends: swap the two points
                startRun = startRunAt(xpos, ypos, endFrame);
                endRun = endRunAt(startX, startY, startFrame);
                if (startRun == -1) startRun = runs.size() - 1;
                if (endRun == -1) endRun = runs.size() - 1;
                if (startRun == -1) {
                    return false;
                } else {
                    setActive(true);
                }

                // The anchor is set on the earlier run, so the selection keeps reading order.
                anchorIndex = startRun;
                cursorIndex = endRun;
            } else { // startRun <= endRun
                if (startRun == -1) return false;
                setActive(true);
                anchorIndex = startRun;
                cursorIndex = endRun;
            }
            buildFrameOffsets();
            return true;
        }

        private int startRunAt(int xpos, int ypos, DisplayableFrame frame) {
            // Finds the first text run of the frame whose line starts at or below ypos, or that
            // lies on the line containing ypos with a right edge reaching xpos. Returns -1 if
            // there is none. lineMetrics must match the current runs.
            for (int i = 0; i < runs.size(); i++) {
                TextRun run = (TextRun) runs.elementAt(i);
                if (!run.isTextElement()) continue;
                if (run.getFrame() != frame) continue;
                int lineIndex = run.getLineIndex();
                LineMetrics m = lineMetrics[lineIndex];
                if (ypos <= m.y) {
                    return i;
                }
                if (ypos >= m.y &&
                        ypos < m.y + m.height) {
                    if (xpos <= run.right) {
                        return i;
                    }
                }
            }
            return -1;
        }

        private int endRunAt(int xpos, int ypos, DisplayableFrame frame) {
            // Finds the run just before the first text run of the frame that starts right of the
            // point on its line or lies on a later line. Falls back to the frame's last text run,
            // or to runs.size() - 1 when the frame has no text run.
            int index = runs.size() - 1;
            for (int i = 0; i < runs.size(); i++) {
                TextRun run = (TextRun) runs.elementAt(i);
                if (!run.isTextElement()) continue;
                if (run.getFrame() != frame) continue;
                index = i;
                int lineIndex = run.getLineIndex();
                LineMetrics m = lineMetrics[lineIndex];
                if (m.y + m.height > ypos) {
                    if (ypos < m.y || ypos >= m.y + m.height) {
                        return i == 0 ? 0 : i - 1;
                    }
                    if (run.left > xpos) {
                        return i == 0 ? 0 : i - 1;
                    }
                }
            }
            return index;
        }


        /**
         * Select a line within the current page.
         */
        public boolean selectLine(int lineIndex) {
            Log.checkCondition(lineIndex >= 0 &&
                    lineIndex < lineInfos.size(),
                    "invalid line number");
            LineInfo line = (LineInfo) lineInfos.elementAt(lineIndex);
            // A line's runs are contiguous from its firstRun, and the selection covers all of
            // them, text or not.
            int startRun = -1;
            int endRun = -1;
            for (int i = line.getFirstRun(); i < runs.size(); ++i) {
                TextRun run = (TextRun) runs.elementAt(i);
                if (run.getLineIndex() != lineIndex) break;
                if (startRun == -1) {
                    startRun = i;
                }
                endRun = i;
            }

            if (startRun == -1) {      // no run in the line
                setActive(false);
                return false;
            } else {
                setActive(true);
            }

            // setting anchorIndex & cursorIndex
            anchorIndex = startRun;
            cursorIndex = endRun;
            buildFrameOffsets();
            return true;
        }

        // first text run, from index from, that ends at or after the book
        // position, -1 if there is none
        private int textRunAt(int position, int from) {
            for (int i = from; i < runs.size(); i++) {
                TextRun run = (TextRun) runs.elementAt(i);
                if (run.isTextElement() && run.getEndOffset() >= position) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Selects the word (text run) at the given book position.
         */
        public boolean selectAt(int offset) {
            objectSelector.setActive(false);
            ensureLayout();
            int run = (runs == null) ? -1 : textRunAt(offset, 0);
            if (run == -1) {
                return false;
            }
            anchorIndex = run;
            cursorIndex = run;
            updateAnchorX(run);
            setActive(true);
            buildFrameOffsets();
            return true;
        }

        /**
         * Selects the words from book position start to book position end.
         * orientation is the direction the selection grew in: 0 (right) or
         * 1 (down) put the cursor on end, 2 (left) or 3 (up) on start.
         * offset is the horizontal position that line moves of the cursor keep.
         */
        public boolean selectRange(int start, int end, int orientation, int offset) {
            objectSelector.setActive(false);
            ensureLayout();
            int first = (runs == null) ? -1 : textRunAt(start, 0);
            if (first == -1) {
                return false;
            }
            int last = textRunAt(end, first);
            if (last == -1) {
                // end lies past the page: the selection runs to its last word
                last = prevTextRun(runs.size(), false);
            }
            if (orientation == 2 || orientation == 3) {
                anchorIndex = last;
                cursorIndex = first;
            } else {
                anchorIndex = first;
                cursorIndex = last;
            }
            anchorX = offset;
            setActive(true);
            buildFrameOffsets();
            return true;
        }

        /**
         * Adds a clip to the frame and to its tables.
         */
        public synchronized void setDecoration(IntTriple clip) {
            // Each table collects its own text for the clip before the clip is stored. clips is
            // later handed to drawDecorations.
            for (int i = 0; i < frame.elements.size(); i++) {
                LayoutElement e = (LayoutElement) frame.elements.elementAt(i);
                if (e.isSpacer()) {
                    TableElement te = (TableElement) e;
                    te.collectText(clip);
                }
            }
            clips.addElement(clip);
        }

        public int getCursorX() {
            // cursorIndex must be a valid run index. Both cursor getters return the left edge of
            // the cursor run.
            return ((TextRun) runs.elementAt(cursorIndex)).left;
        }

        public int getCursorLineX() {
            return ((TextRun) runs.elementAt(cursorIndex)).left;
        }


        public String getFirstWord() {
            ensureLayout();
            // The end index is clamped to the last run, and the limit of 3 keeps only the first
            // few words.
            return getSelectedTextRange(0, Integer.MAX_VALUE, 3);
        }

    }

    //--------------------------------------------------------------------------
    class HorizontalScroller {

        /**
         * scrollX is the offset currently subtracted from the x of every non-table element.
         */
        private int scrollX;

        public HorizontalScroller() {
            scrollX = 0;
        }

        public void reset() {
            scrollX = 0;
        }

        public TableElement scrollTo(int offset) {
            TableElement foundTable = null;
            for (int i = 0; i < frame.elements.size(); i++) {
                LayoutElement e = (LayoutElement) frame.elements.elementAt(i);
                if (e.isSpacer()) {
                    TableElement te = (TableElement) e;
                    foundTable = te;
                    // Tables are shifted through their local draw offset instead of their x
                    // position.
                    te.setLocalDrawOffsetX(-offset);
                } else {
                    // The previous scroll is undone before the new one is applied. With scrollX 30
                    // and offset 50, an element at x 70 (originally 100) goes back to 100 and then
                    // to 50.
                    e.setX(e.getX() + scrollX);
                    e.setX(e.getX() - offset);
                }
            }
            // A changed offset makes the run bounds and rectangles stale, so the selection is
            // dropped. The same offset only forces a new layout.
            if (offset != scrollX) {
                wordSelector.reset();
            } else {
                ((WordSelectionImpl) wordSelector).setNeedsLayout(true);
            }
            scrollX = offset;
            // When several tables exist, the last one found is returned.
            return foundTable;
        }
    }

    //--------------------------------------------------------------------------
    void clearSelections() {
        objectSelector.setActive(false);
        wordSelector.setActive(false);
    }


    public synchronized void draw(Graphics g, int width, int height, int backgroundColor,
                                        boolean drawObjectActiveRects) {
        this.paintPage(g, 0, 0, width, height, backgroundColor, drawObjectActiveRects);
    }

    //------------------------
    // paint word highlight of the frame.
    // Called by drawWords for each frame of the selection.
    private synchronized void drawWords(Graphics g, int drawX, int drawY,
                                        int width, int height, boolean hticks,
                                        boolean twoOnPage, int color) {

        int startOffset = wordSelector.getStartOffset();
        int endOffset = wordSelector.getEndOffset();

        // In hticks mode no colour triple is passed to drawHighlight.
        if (hticks) {
            frame.drawHighlight(g, drawX, drawY, startOffset, endOffset, null, false);
        }
        else {
            frame.drawHighlight(g, drawX, drawY, startOffset, endOffset, new IntTriple(0, 0, color), twoOnPage);
        }
    }

    public synchronized void drawWords(Graphics g, int drawX,
                                       int drawY, int width, int height,
                                       boolean hticks, boolean twoOnPage) {
        // The offsets are null until a layout exists.
        Vector offsets = wordSelector.getFrameOffsets();
        if (offsets == null) {
            return;
        }

        // Each frame draws its own element range, set by buildFrameOffsets, shifted by its placed
        // offset.
        for (int i = 0; i < offsets.size(); i++) {
            PlacedFrame f = (PlacedFrame) offsets.elementAt(i);
            f.getFrame().drawWords(g, f.getOffsetX() + drawX,
                    f.getOffsetY() + drawY,
                    width, height, hticks, twoOnPage, wordSelector.getHighlightColor());
        }

    }

    //----------------------------------------

    public synchronized void paintPage(Graphics g, int drawX, int drawY, int width,
                                       int height, int cleanLimit, boolean drawObjectActiveRects) {


        if (frame == null) {
            Log.log(8,
                    "drawPage must not be called with layoutedPage null ");
            return;
        }

        // first clear
        if (!frame.isPredrawn()) {
            // cleanLimit is the colour used to clear the page area.
            g.setColor(cleanLimit);
            g.fillRect(drawX, drawY, width, height);
            frame.drawDecorations(g, drawX, drawY, clips, false);
        }

        // On a page that is not predrawn, a coloured highlight goes under the content. On a
        // predrawn page it is drawn after the content.
        if (wordSelector.getHighlightColor() >= 0 && !frame.isPredrawn()) {
            drawWords(g, drawX, drawY, width, height, false, false);
        }

        frame.drawPageInto(g, drawX, drawY, width, height, cleanLimit);

        if (frame.isPredrawn()) {
            frame.drawDecorations(g, drawX, drawY, clips, true);
        }

        // highlight drawn after the page: plain when there is no highlight color
        if (wordSelector.getHighlightColor() < 0 || frame.isPredrawn()) {
            boolean colored = wordSelector.getHighlightColor() >= 0;
            // A coloured highlight on a predrawn page is drawn in two-on-page mode. Without a
            // colour, it is drawn as hticks with no colour.
            drawWords(g, drawX, drawY, width, height, !colored, colored);
        }

        // then draw the active rects, invertMode.
        if (drawObjectActiveRects) {
            drawActiveObject(g, drawX, drawY, width, height);
        }
    }


    public void drawOverlay(Graphics g, int drawX, int drawY,
                         BookViewManager browser) {

        // Replaces page without clearing clips or selections, unlike setFrame.
        frame = browser.currentFrame;
        frame.drawContent(g, drawX, drawY);
    }


    //--------------------------------------------------------------------------
    private void invertArea(Graphics g, int drawX, int drawY,
                            int width, int height, ActiveArea active) {
        int begin = active.getStart();
        int end = active.getEnd();
        Log.checkCondition(begin <= end,
                "error invertMode begin: " + begin + " > end: " + end);

        // No colour triple is passed to drawHighlight for the inverted area.
        frame.drawHighlight(g, drawX, drawY, begin, end, null, false);
    }


    private void drawActiveObject(Graphics g, int drawX, int drawY,
                                  int width, int height) {
        if (objectSelector.isActive()) {
            // The area is inverted in the frame holding the span's first run, shifted by that
            // run's offsets.
            ActiveArea active = objectSelector.getSelectedArea();
            objectSelector.getFrame().invertArea(g,
                    drawX + objectSelector.getSelectionX(),
                    drawY + objectSelector.getSelectionY(),
                    width, height, active);
        }
    }


    public synchronized void releaseAll() {
        // reset runs before page is cleared because it walks the page's tables.
        wordSelector.reset();
        frame = null;

    }
}
