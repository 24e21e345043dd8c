package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Dimension;
import com.amazon.system.drawing.ImageFactory;
import com.ralvavex.common.library.reader.hyphenation.Hyphenation;
import com.ralvavex.common.library.reader.hyphenation.HyphenationEngine;
import com.ralvavex.common.library.reader.hyphenation.HyphenationManager;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.AttributeStack;
import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TagAndAttributeStack;
import com.ralvavex.common.parser.TextProperties;
import com.ralvavex.common.parser.styles.StyleDescriptor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Line-breaking and pagination engine. It takes the elements of a page one by one, groups the
 * TextElements of a word into a WordElement, fills lines word by word within the bounds, and
 * places each line with absolute positions into the target LayoutedFrame. When a line no longer
 * fits, the page is full: the line and everything added after it are handed to the next page
 * through the frame's non inserted elements.
 *
 * Every element of a line is appended to the target frame as soon as it arrives and positioned
 * when the line is closed, so the element indexes of active areas and line starts are final.
 */
public class FrameConstructor
{
    /** Layout parameters: bounds, spacing, justification and hyphenation. */
    final LayoutParams layoutParams = new LayoutParams();
    /** Builds and places the tables. */
    final TableController tableController;
    /** The lines placed while several pages are laid out in one frame. */
    final PageBreakTracker pageBreakTracker = new PageBreakTracker();
    /** The pen: top of the next line. */
    final LineCursor lineCursor = new LineCursor();

    /** Elements of the target frame; null when no frame is being laid out. */
    Vector elements;
    /** First line indent given to the indent breaks of paragraphs. */
    int defaultIndent = 0;
    /** Height of a paragraph break whose tag gives none. */
    int defaultParagraphSpacing = 0;

    /**
     * Null outside a layout; every adding path then sends elements to overflow or returns early.
     */
    private LayoutedFrame target;
    private StyleDescriptor defaultStyle;
    private StyleDescriptor currentStyle;
    private boolean bidi = false;

    /** The open active areas, innermost last. */
    private final Vector openAreas = new Vector();
    /** TextElements of the word being read. */
    private final Vector word = new Vector();
    private int wordMargin;
    private int wordAlign;
    /** Elements handed to the next page. */
    private Vector overflow = new Vector();
    /** Line tops, one per recorded line start, for the bidi renderer. */
    private Vector lineTops = new Vector();

    /**
     * Set only by carryFrom and cleared only by resetPage. While it is true, everything added goes
     * to overflow.
     */
    private boolean pageFull;
    /**
     * False sends everything to overflow just as a full page does, and accepting() returns false.
     */
    private boolean continuation = true;
    private boolean placedAny;
    private int pageBegin = -1;
    /**
     * -1 until a carry fixes where the next page starts; endsPageAt then falls back to
     * lastPlacedEnd.
     */
    private int nextBegin = -1;
    /**
     * Incremented once per page by resetPage and stamped on each area placed, so areas can be
     * matched to their page.
     */
    private int pageId = 0;
    /**
     * Gap owed above the next line that has height. It keeps the largest of several paragraph
     * breaks and never their sum.
     */
    private int pendingSpace;
    private int nextIndent;
    /** Table whose rows go on over the next page, for its tag stack. */
    private TableElement continuedTable;

    // the line being filled: elements [lineStart, elements.size())
    private int lineStart;
    private boolean lineOpen;
    private int lineMargin;
    private int lineAlign;
    private int lineIndent;
    /**
     * Width of the line up to its last non-space element.
     */
    private int lineContent;
    /**
     * Width of the spaces after that content. They join lineContent only if something follows
     * them.
     */
    private int lineTrailing;
    /**
     * Index the line may be split at, so elements from it on open the next line; -1 when there is
     * none.
     */
    private int lineBreak;

    public FrameConstructor(BookViewManager.TableLimiter limiter)
    {
        tableController = new TableController(limiter);
    }

    public void setDefaultStyle(StyleDescriptor style)
    {
        defaultStyle = style;
        currentStyle = style;
    }

    public void setBidi(boolean bidi)
    {
        this.bidi = bidi;
    }

    /**
     * Starts laying out dst. The elements src did not place, a page begin break first, are laid
     * out before anything else; dst is cleared, so src may be dst.
     * @return true if the page still takes content
     */
    public boolean startLayout(LayoutedFrame src, LayoutedFrame dst)
    {
        Vector carried = src.getNonInsertedElements();
        // The section break is inserted into this copy, never into src's vector, and the copy is
        // taken before clearTarget empties dst.
        carried = (carried == null) ? new Vector() : (Vector) carried.clone();
        int begin = src.getPageIndex();
        TagAndAttributeStack stack = src.getTagStack();
        if (carried.isEmpty() || !isPageBegin((LayoutElement) carried.elementAt(0)))
        {
            carried.insertElementAt(new BreakElement(BreakElement.SECTION_BREAK, properties(), begin), 0);
        }
        // The head break's position wins over src.getPageIndex(), so a carried break keeps the
        // position it was given.
        begin = ((LayoutElement) carried.elementAt(0)).getBookPosition();
        target = dst;
        elements = dst.elements;
        clearTarget(begin, stack);
        pageBreakTracker.tracking = false;
        // the areas still open are the ones the carried elements reopen
        openAreas.removeAllElements();
        for (int i = 0; i < carried.size(); i++)
        {
            LayoutElement e = (LayoutElement) carried.elementAt(i);
            // isBreakPoint marks an ActiveAreaElement, which the cast relies on. An end of -1
            // means the area is still open.
            if (e.isBreakPoint() && ((ActiveAreaElement) e).activeArea.getEnd() == -1)
            {
                openAreas.addElement(((ActiveAreaElement) e).activeArea);
            }
        }
        word.removeAllElements();
        continuation = true;
        // Must come before addAll: it empties overflow and the line state that the adds then fill.
        resetPage(begin);
        addAll(carried);
        return accepting();
    }

    /**
     * Applies the block style of the current tag: its left indent and alignment hold for the
     * lines opened from now on, and in a table for the elements that follow.
     * @return false if the page takes no more content
     */
    public boolean applyDisplay(StyleDescriptor style)
    {
        if (style != null)
        {
            currentStyle = style;
        }
        return accepting();
    }

    /**
     * Adds an element to the page.
     * @return false if the element did not fit; it then goes to the next page with the rest
     */
    public boolean addElement(LayoutElement e)
    {
        add(e);
        return accepting();
    }

    /**
     * Opens an active area at the current place of the flow.
     */
    public void pushArea(ActiveArea area, int tagPos)
    {
        // Inside a table the area goes to the table layout. It is still pushed on openAreas so
        // popArea can find it.
        if (tableController.isBuilding())
        {
            tableController.layout.addArea(area, tagPos);
            openAreas.addElement(area);
            return;
        }
        // The pending word is placed first, so the area starts after it and its element index
        // stays in flow order.
        commitWord();
        openAreas.addElement(area);
        ActiveAreaElement aae = new ActiveAreaElement(area, properties(), tagPos);
        if (target == null)
        {
            // no page: only the open areas are kept, for the page that starts here
            if (elements == null)
            {
                elements = new Vector();
            }
            elements.addElement(aae);
            return;
        }
        add(aae);
    }

    /**
     * Closes the innermost open area of the given type after the last element added.
     */
    public void popArea(int type)
    {
        ActiveArea area = null;
        // Searches from the innermost area; only the first match is removed.
        for (int i = openAreas.size() - 1; i >= 0 && area == null; i--)
        {
            if (((ActiveArea) openAreas.elementAt(i)).getAreaType() == type)
            {
                area = (ActiveArea) openAreas.elementAt(i);
                openAreas.removeElementAt(i);
            }
        }
        // In a table the marker is added even when no open area matched the type.
        if (tableController.isBuilding())
        {
            tableController.layout.addMarker(type);
            return;
        }
        if (area == null)
        {
            Log.log(4, "no open area of type " + type);
            return;
        }
        commitWord();
        if (target == null)
        {
            removeAreaElement(elements, area);
            return;
        }
        // Here start and end are indexes into overflow, which is where the area's elements now
        // wait.
        if (pageFull || !continuation)
        {
            // the area starts in the elements handed to the next page: keep its length there
            int start = indexOfArea(overflow, area);
            if (start >= 0)
            {
                area.setStart(start);
                area.setEnd(overflow.size() - 1);
            }
            return;
        }
        if (!target.pageAreas.contains(area))
        {
            return;
        }
        int last = elements.size() - 1;
        boolean empty = true;
        // An area whose elements since its start are all area elements holds nothing visible. It
        // is dropped from the page rather than closed empty.
        for (int i = area.getStart(); i <= last && empty; i++)
        {
            empty = ((LayoutElement) elements.elementAt(i)).isBreakPoint();
        }
        if (empty)
        {
            target.pageAreas.removeElement(area);
        }
        else
        {
            area.setEnd(last);
        }
    }

    public ActiveArea getActiveArea()
    {
        return openAreas.isEmpty() ? null : (ActiveArea) openAreas.lastElement();
    }

    /**
     * Forgets the open areas and the frame: the areas pushed from now on are only collected in
     * elements, until the next startLayout.
     */
    public void clearAreas()
    {
        openAreas.removeAllElements();
        target = null;
        elements = null;
    }

    /**
     * Whether the page may end at this position: not inside a word.
     */
    public boolean canBreakAt(int pos)
    {
        // Only a word still being read blocks a page end.
        return word.isEmpty();
    }

    /**
     * Places the line being filled.
     */
    public void flushLine()
    {
        commitWord();
        // wrapped is false, so the last line of a paragraph is never justified. Nothing is closed
        // once the page is full.
        if (target != null && !pageFull && elements.size() > lineStart)
        {
            closeLine(elements.size(), false);
        }
    }

    /**
     * false ends the page here: what is added afterwards goes to the next page.
     */
    public void setContinuation(boolean continuation)
    {
        this.continuation = continuation;
    }

    /**
     * Ends the page. The elements not placed and the position the next page starts at are given
     * to the frame with the tag stack of that position.
     * @return true if every element was placed
     */
    public boolean endsPageAt(int pos, TagAndAttributeStack stack)
    {
        if (target == null)
        {
            return true;
        }
        flushLine();
        // Rendering runs before the next-page vector is built, because it may move lines into
        // overflow and set nextBegin.
        if (bidi)
        {
            renderBidi();
        }
        int begin = (nextBegin >= 0) ? nextBegin : lastPlacedEnd(pos);
        Vector next = new Vector();
        next.addElement(new BreakElement(BreakElement.SECTION_BREAK, properties(), begin));
        for (int i = 0; i < overflow.size(); i++)
        {
            next.addElement(overflow.elementAt(i));
        }
        TagAndAttributeStack nextStack = stack;
        if (stack != null && continuedTable != null)
        {
            // the next page starts inside the table: its tags go on the stack
            nextStack = new TagAndAttributeStack(stack);
            nextStack.concatenate(continuedTable.getDisplayedTags());
        }
        else if (stack != null)
        {
            // Walks from the top of the stack down to index 1; the bottom entry is never examined.
            for (int k = stack.size() - 1; k > 0; k--)
            {
                if (stack.getTag(k) == 44 && tableController.ends.containsKey(new Integer(stack.getPosition(k))))
                {
                    // a table put on the stack by the page before ended on this page
                    nextStack = new TagAndAttributeStack(stack);
                    nextStack.setEndInformations(k);
                    break;
                }
            }
        }
        target.setPageContent(next, begin, nextStack);
        // The return value reflects overflow after renderBidi, so lines pushed off by the bidi
        // pass count as not placed.
        return overflow.isEmpty();
    }

    /**
     * The book ends on this page, unless elements wait for the next one.
     */
    public void finishPage()
    {
        flushLine();
        if (target != null && overflow.isEmpty())
        {
            target.markPageFinished();
        }
    }

    public void releaseAll()
    {
        clearAreas();
        word.removeAllElements();
        overflow = new Vector();
        lineTops = new Vector();
        continuedTable = null;
        pageBreakTracker.tracking = false;
        pageBreakTracker.lines.removeAllElements();
        tableController.reset();
    }

    // ------------------------------------------------------------------------------------------

    private boolean accepting()
    {
        // While tracking, a full page is cleared and refilled in the same frame with its own
        // overflow. The loop stops when the start does not advance, so content that never fits
        // cannot loop forever.
        while (pageFull && continuation && pageBreakTracker.tracking && target != null)
        {
            // tracking: the next page starts in the same frame
            int begin = (nextBegin >= 0) ? nextBegin : lastPlacedEnd(pageBegin);
            if (begin <= pageBegin)
            {
                break;
            }
            // The carried elements are the overflow vector itself. resetPage swaps in a fresh
            // overflow, so new overflow entries never land in the vector being read.
            Vector carried = overflow;
            carried.insertElementAt(new BreakElement(BreakElement.SECTION_BREAK, properties(), begin), 0);
            clearTarget(begin, target.getTagStack());
            resetPage(begin);
            addAll(carried);
        }
        return !pageFull && continuation && target != null;
    }

    private void clearTarget(int begin, TagAndAttributeStack stack)
    {
        target.clearPage();
        if (stack != null)
        {
            target.setPageContent(new Vector(), begin, stack);
        }
    }

    private void resetPage(int begin)
    {
        overflow = new Vector();
        lineTops = new Vector();
        pageFull = false;
        placedAny = false;
        pageBegin = begin;
        nextBegin = -1;
        pageId++;
        pendingSpace = 0;
        nextIndent = 0;
        continuedTable = null;
        lineCursor.reset();
        lineStart = 0;
        resetLine();
    }

    private void addAll(Vector carried)
    {
        for (int i = 0; i < carried.size(); i++)
        {
            add((LayoutElement) carried.elementAt(i));
        }
    }

    private void add(LayoutElement e)
    {
        if (target == null || pageFull || !continuation)
        {
            overflow.addElement(e);
            return;
        }
        if (e.isText())
        {
            if (word.isEmpty())
            {
                wordMargin = marginOf(currentStyle);
                wordAlign = alignmentOf(currentStyle);
            }
            word.addElement(e);
            return;
        }
        commitWord();
        // commitWord may have just filled the page.
        if (pageFull)
        {
            overflow.addElement(e);
        }
        else if (e.isSpacer())
        {
            // isSpacer marks a TableElement, isBreakPoint an ActiveAreaElement and isBlank a
            // BreakElement; the casts rely on this.
            TableElement te = (TableElement) e;
            placeTable(te.getLayout(), -1, te);
        }
        else if (e.isBreakPoint())
        {
            placeAreaElement((ActiveAreaElement) e);
        }
        else if (e.isBlank())
        {
            placeBreak((BreakElement) e);
        }
        else if (e.isWordGroup() || e.isInline() || e.getWidth() > 0)
        {
            addInline(e);
        }
        else
        {
            // zero sized marks such as list bullets stay where the line is
            elements.addElement(e);
        }
    }

    private void commitWord()
    {
        if (word.isEmpty())
        {
            return;
        }
        if (target == null || pageFull || !continuation)
        {
            overflow.addAll(word);
            word.removeAllElements();
            return;
        }
        WordElement w = new WordElement(word);
        word.removeAllElements();
        // Opens the line with the margin and alignment captured at the word's start, not the
        // current style.
        if (!lineOpen)
        {
            openLine(wordMargin, wordAlign);
        }
        addInline(w);
    }

    private void placeAreaElement(ActiveAreaElement aae)
    {
        ActiveArea area = aae.activeArea;
        int index = elements.size();
        elements.addElement(aae);
        area.setPageNumber(pageId);
        if (area.getEnd() == -1)
        {
            // An open area is registered with its index. One closed earlier has its start moved to
            // this index.
            LayoutedFrame.addActiveArea(target.pageAreas, area, index);
        }
        else
        {
            // an area closed while its elements waited for this page
            area.shiftStart(index);
            target.pageAreas.addElement(area);
        }
    }

    private void placeBreak(BreakElement b)
    {
        switch (b.type)
        {
            case BreakElement.SPACE:
                addInline(b);
                return;
            case BreakElement.SECTION_BREAK:
                elements.addElement(b);
                return;
            default:
                break;
        }
        // Every other break type is appended and then ends the line, unjustified.
        elements.addElement(b);
        closeLine(elements.size(), false);
        if (pageFull)
        {
            return;
        }
        if (b.type == BreakElement.PARA_END || b.type == BreakElement.INDENT)
        {
            // Example: a PARA_END of 10 followed by an INDENT of 6 leaves 10, not 16.
            pendingSpace = Math.max(pendingSpace, b.getHeight());
        }
        if (b.type == BreakElement.INDENT)
        {
            nextIndent = b.indent;
        }
        // A page break before anything is placed is ignored, so no page is left empty. The -1
        // height marks a hard break for findPageStart.
        if (b.type == BreakElement.PAGE_END && placedAny)
        {
            // a hard page break: nothing more on this page
            pageBreakTracker.record(b.getBookPositionOfEnd(), -1);
            carryFrom(elements.size(), lastPlacedEnd(b.getBookPositionOfEnd()));
        }
    }

    /**
     * Adds an inline element to the line, closing lines while it does not fit: at the last place
     * the line may break, or after the head of the word hyphenated or cut to the room left.
     */
    private void addInline(LayoutElement e)
    {
        while (e != null)
        {
            if (!lineOpen)
            {
                openLine(marginOf(currentStyle), alignmentOf(currentStyle));
            }
            int width = e.getWidth();
            // Trailing spaces are excluded from the room, so a space placed at the end of a line
            // never takes room from the next word.
            int room = lineWidth() - lineContent - lineTrailing;
            boolean space = isSpace(e);
            // Spaces are always accepted; they never cause a line to close.
            if (space || width <= room)
            {
                elements.addElement(e);
                count(e, elements.size() - 1);
                return;
            }
            LayoutElement rest = null;
            // The fallbacks run in order: hyphenate, split at lineBreak, close the line before e,
            // then cut or overflow when e stands alone.
            if (e.isWordGroup())
            {
                rest = hyphenate((WordElement) e, room);
            }
            if (rest != null)
            {
                // e now holds the head plus the hyphen. It is appended without being counted
                // because the line closes right away.
                elements.addElement(e);
                closeLine(elements.size(), true);
            }
            else if (lineBreak > lineStart)
            {
                // The elements after lineBreak stay in the frame; closeLine recounts them into the
                // new line before e is tried again.
                closeLine(lineBreak, true);
                rest = e;
            }
            else if (lineContent > 0)
            {
                closeLine(elements.size(), true);
                rest = e;
            }
            else
            {
                // alone on the line and wider than it: cut the word, else let it overflow
                if (e.isWordGroup())
                {
                    rest = cut((WordElement) e, room);
                }
                elements.addElement(e);
                count(e, elements.size() - 1);
                if (rest != null)
                {
                    closeLine(elements.size(), true);
                }
            }
            // If the page filled, the elements of the closed line were carried already. The tail
            // follows them to the next page.
            if (pageFull)
            {
                if (rest != null)
                {
                    overflow.addElement(rest);
                }
                return;
            }
            // The tail is retried on the fresh line and may be split again.
            e = rest;
        }
    }

    /**
     * Splits the word at the last hyphenation point whose head with the hyphen fits in room.
     * @return the tail, or null if no point fits
     */
    private WordElement hyphenate(WordElement w, int room)
    {
        // With no room left, no head can fit.
        if (room <= 0)
        {
            return null;
        }
        HyphenationEngine engine = HyphenationManager.getInstance().getEngine(layoutParams.hyphenationLocale);
        if (engine == null)
        {
            return null;
        }
        String hyphen = engine.getHyphenString();
        TextElement last = w.getElement(w.size() - 1);
        // When the engine gives no hyphen string, an empty one is measured and appended.
        StrDescriptor hyphenText = new StrDescriptor(hyphen == null ? "" : hyphen);
        int hyphenWidth = TextElement.measureWidth(hyphenText, last.getTextProperties().getFont());
        Hyphenation h = engine.hyphenate(w.toString());
        int[] points = (h == null) ? new int[0] : h.getHyphenationPoints();
        // Points are scanned from the last, so the longest head that fits wins. Example: room 50,
        // hyphen 4, heads 20, 38 and 49: 38 is chosen, since 49 + 4 > 50.
        for (int i = points.length - 1; i >= 0; i--)
        {
            int head = w.measureRange(0, points[i]);
            if (head > 0 && head + hyphenWidth <= room)
            {
                WordElement tail = new WordElement(w, head);
                if (tail.size() == 0)
                {
                    return null;
                }
                TextElement end = w.getElement(w.size() - 1);
                w.addElement(new HyphenElement(hyphenText, end.getTextProperties(), end.getBookPositionOfEnd()));
                return tail;
            }
        }
        return null;
    }

    /**
     * Cuts a word wider than the line: after its last part that allows a break and fits, else
     * after the characters that fit.
     * @return the tail, or null if nothing is left
     */
    private WordElement cut(WordElement w, int room)
    {
        int head = 0;
        int width = 0;
        // The scan stops before the last part, so the head width found is always that of a strict
        // prefix.
        for (int i = 0; i < w.size() - 1; i++)
        {
            width += w.getElement(i).getWidth();
            if (width > room)
            {
                break;
            }
            if (w.getElement(i).canBreak())
            {
                head = width;
            }
        }
        // Example: parts of 30, 30 and 30 with only the first breakable and room 70 give head 30.
        // With none breakable, the split is at width 70.
        WordElement tail = new WordElement(w, head > 0 ? head : room);
        return tail.size() > 0 ? tail : null;
    }

    private void openLine(int margin, int align)
    {
        lineOpen = true;
        lineMargin = margin;
        lineAlign = align;
        // An INDENT break's indent applies only to the first line opened after it.
        lineIndent = nextIndent;
        nextIndent = 0;
    }

    private void resetLine()
    {
        lineOpen = false;
        lineContent = 0;
        lineTrailing = 0;
        lineBreak = -1;
        lineIndent = 0;
    }

    private int lineWidth()
    {
        return layoutParams.getMaxWidth() - lineMargin - lineIndent;
    }

    /**
     * Counts an element of the line: its width, and where the line may break around it.
     */
    private void count(LayoutElement e, int index)
    {
        if (isSpace(e))
        {
            // Leading spaces count for nothing. Spaces after content become trailing, and the line
            // may break right after them.
            if (lineContent > 0)
            {
                lineTrailing += e.getWidth();
                lineBreak = index + 1;
            }
        }
        else if (e.isInline() || e.getWidth() > 0)
        {
            // The line may break before and after a non-word inline element. A WordElement only
            // moves the break point through the spaces around it.
            if (!e.isWordGroup() && lineContent > 0)
            {
                lineBreak = index;
            }
            // Trailing spaces become content once something follows them.
            lineContent += lineTrailing + e.getWidth();
            lineTrailing = 0;
            if (!e.isWordGroup())
            {
                lineBreak = index + 1;
            }
        }
    }

    /**
     * Places the elements [lineStart, end) as one line; the elements after end open the next
     * line. A line that does not fit below the lines already placed ends the page.
     * @param wrapped the line was broken to fit the width, so it may be justified
     */
    private void closeLine(int end, boolean wrapped)
    {
        if (end <= lineStart)
        {
            return;
        }
        int[] m = measure(end);
        int maxHeight = layoutParams.getMaxHeight();
        // Only lines with images are reduced, each image by the same excess. Example: max height
        // 600 and line height 750 shrink each image by 150, and the line is measured again.
        if (m[2] > maxHeight && m[3] > 0)
        {
            // images taller than the page are reduced to it
            int excess = m[2] - maxHeight;
            for (int i = lineStart; i < end; i++)
            {
                LayoutElement e = (LayoutElement) elements.elementAt(i);
                if (e.isImage())
                {
                    ((ImageElement) e).redimension(m[0] - excess, m[1], m[2] - excess);
                }
            }
            m = measure(end);
        }
        int baseline = m[0];
        int full = m[2];
        int top = lineCursor.y;
        // Paragraph spacing goes only above a line with height, and never at the top of the page.
        if (full > 0 && placedAny)
        {
            top += pendingSpace;
        }
        // A line that does not fit is carried over unless it is the first on the page. A first
        // line too tall is placed anyway, so every page makes progress.
        if (full > 0 && placedAny && top + full > layoutParams.bottom)
        {
            carryFrom(lineStart, lastPlacedEnd(pageBegin, lineStart));
            return;
        }
        // A line closed without being opened, holding only breaks or marks, takes the current
        // style.
        if (!lineOpen)
        {
            lineMargin = marginOf(currentStyle);
            lineAlign = alignmentOf(currentStyle);
        }
        position(end, top, baseline, m[1], full, wrapped);
        // anchorAreas holds line start indexes and lineTops their tops, kept parallel. carryFrom
        // and renderBidi rely on this.
        target.anchorAreas.addElement(new Integer(lineStart));
        lineTops.addElement(new Integer(top));
        if (full > 0)
        {
            // The recorded height is the whole cursor advance: pending space, line height and line
            // spacing.
            pageBreakTracker.record(lastPlacedEnd(pageBegin, lineStart), top + full + layoutParams.lineSpacing - lineCursor.y);
            lineCursor.y = top + full + layoutParams.lineSpacing;
            placedAny = true;
            pendingSpace = 0;
        }
        int margin = lineMargin;
        int align = lineAlign;
        lineStart = end;
        resetLine();
        // Elements already past end are recounted into the line opened here.
        if (wrapped || end < elements.size())
        {
            // the paragraph goes on: what followed the break opens the next line in its style
            openLine(wrapped ? margin : marginOf(currentStyle), wrapped ? align : alignmentOf(currentStyle));
            for (int i = end; i < elements.size(); i++)
            {
                count((LayoutElement) elements.elementAt(i), i);
            }
        }
    }

    /**
     * @return baseline, descent and height of the line [lineStart, end), and its image count
     */
    private int[] measure(int end)
    {
        int baseline = 0;
        int descent = 0;
        int images = 0;
        for (int i = lineStart; i < end; i++)
        {
            LayoutElement e = (LayoutElement) elements.elementAt(i);
            if (e.isImage())
            {
                images++;
            }
            // Box-aligned images do not set the baseline; only their own height counts toward the
            // line height.
            if (measured(e) && !isBoxAligned(e))
            {
                baseline = Math.max(baseline, e.getBaseline());
                descent = Math.max(descent, e.getDescent2());
            }
        }
        int full = baseline + descent;
        for (int i = lineStart; i < end; i++)
        {
            LayoutElement e = (LayoutElement) elements.elementAt(i);
            if (measured(e))
            {
                // Example: line baseline 20, element baseline 12 and height 30 give a bottom of
                // 38.
                int bottom = isBoxAligned(e) ? e.getHeight() : baseline - e.getBaseline() + e.getHeight();
                full = Math.max(full, bottom);
            }
        }
        return new int[] {baseline, descent, full, images};
    }

    private static boolean measured(LayoutElement e)
    {
        if (e.isBlank())
        {
            // Of the breaks, only a space counts toward the line height.
            return ((BreakElement) e).type == BreakElement.SPACE;
        }
        return e.getHeight() > 0 && !e.isBreakPoint();
    }

    /** Images aligned on the top, middle or bottom of the line rather than on its baseline. */
    private static boolean isBoxAligned(LayoutElement e)
    {
        int a = e.getAlignment();
        return e.isImage() && (a == 23 || a == 27 || a == 28);
    }

    private void position(int end, int top, int baseline, int descent, int full, boolean wrapped)
    {
        int first = lineStart;
        // Leading spaces are given an x but do not advance it.
        while (first < end && isSpace((LayoutElement) elements.elementAt(first)))
        {
            first++;
        }
        int last = end - 1;
        // Trailing spaces and elements that do not count are left out of the used width, so they
        // never shift the alignment.
        while (last >= first && !counts((LayoutElement) elements.elementAt(last)))
        {
            last--;
        }
        int used = 0;
        int spaces = 0;
        for (int i = first; i <= last; i++)
        {
            LayoutElement e = (LayoutElement) elements.elementAt(i);
            used += e.getWidth();
            if (isSpace(e) && e.getWidth() > 0)
            {
                spaces++;
            }
        }
        int x = layoutParams.left + lineMargin + lineIndent;
        int free = lineWidth() - used;
        int extra = 0;
        int remainder = 0;
        if (free > 0)
        {
            if (lineAlign == StyleDescriptor.TEXT_ALIGN_RIGHT)
            {
                x += free;
            }
            else if (lineAlign == StyleDescriptor.TEXT_ALIGN_CENTER)
            {
                x += free / 2;
            }
            else if (lineAlign == StyleDescriptor.TEXT_ALIGN_JUSTIFY && wrapped && spaces > 0)
            {
                // Example: 10 free pixels and 3 spaces give extra 3 and remainder 1, so the first
                // space grows by 4 and the others by 3.
                extra = free / spaces;
                remainder = free % spaces;
            }
        }
        for (int i = lineStart; i < end; i++)
        {
            LayoutElement e = (LayoutElement) elements.elementAt(i);
            if (i > first && i < last && isSpace(e) && e.getWidth() > 0 && (extra > 0 || remainder > 0))
            {
                // The widened width is stored on the element itself.
                e.setWidth(e.getWidth() + extra + (remainder > 0 ? 1 : 0));
                remainder--;
            }
            e.setX(x);
            if (i >= first)
            {
                x += e.getWidth();
            }
            if (e.isImage())
            {
                e.setY(top);
                e.alignVertically(baseline, descent, full);
            }
            else
            {
                e.setY(top + baseline - e.getBaseline());
            }
        }
    }

    private static boolean counts(LayoutElement e)
    {
        return !isSpace(e) && (e.isInline() || e.getWidth() > 0);
    }

    private static boolean isSpace(LayoutElement e)
    {
        return e.isBlank() && ((BreakElement) e).type == BreakElement.SPACE;
    }

    private static boolean isPageBegin(LayoutElement e)
    {
        return e.isBlank() && ((BreakElement) e).type == BreakElement.SECTION_BREAK;
    }

    /**
     * Hands the elements from index from on to the next page, which starts at begin. The areas
     * still open there are split: the next page gets their rest.
     */
    private void carryFrom(int from, int begin)
    {
        // The next page receives, in order: the rests of areas crossing from, the moved elements,
        // then the overflow already waiting.
        Vector moved = new Vector();
        for (int i = from; i < elements.size(); i++)
        {
            moved.addElement(elements.elementAt(i));
        }
        elements.setSize(from);
        // Line records starting at or after from are dropped in pairs, keeping anchorAreas and
        // lineTops parallel.
        while (target.anchorAreas.size() > 0 && ((Integer) target.anchorAreas.lastElement()).intValue() >= from)
        {
            target.anchorAreas.removeElementAt(target.anchorAreas.size() - 1);
            lineTops.removeElementAt(lineTops.size() - 1);
        }
        Vector next = new Vector();
        for (int i = 0; i < target.pageAreas.size(); i++)
        {
            ActiveArea area = (ActiveArea) target.pageAreas.elementAt(i);
            if (area.getStart() >= from)
            {
                // its element goes along and opens it again
                target.pageAreas.removeElementAt(i--);
                // A closed area is rebased on the position of its element among the moved
                // elements.
                if (area.getEnd() != -1)
                {
                    area.shiftStart(indexOfArea(moved, area));
                }
            }
            else if (area.getEnd() == -1 || area.getEnd() >= from)
            {
                // An area crossing from is split. Its rest opens the next page and replaces it
                // among the open areas, so popArea closes the rest.
                ActiveArea rest = new ActiveArea(area, from - 1);
                if (area.getAreaType() == ActiveArea.TITLE)
                {
                    rest.setTitle(area.getTitle());
                }
                int open = openAreas.indexOf(area);
                if (open >= 0)
                {
                    openAreas.setElementAt(rest, open);
                }
                next.addElement(new ActiveAreaElement(rest, properties(), begin));
            }
        }
        for (int i = 0; i < moved.size(); i++)
        {
            next.addElement(moved.elementAt(i));
        }
        for (int i = 0; i < overflow.size(); i++)
        {
            next.addElement(overflow.elementAt(i));
        }
        overflow = next;
        nextBegin = begin;
        pageFull = true;
        // lineStart now equals elements.size(); the next line starts on an empty tail.
        lineStart = from;
        resetLine();
    }

    /**
     * Places a table from its first row shown on this page: after the rows shown on the page
     * before if previous is given, else from the row holding the page begin.
     */
    private boolean placeTable(TableLayout layout, int begin, TableElement previous)
    {
        flushLine();
        // widths holds the width each layout was last placed at. A different width has its rows
        // rendered again.
        Integer width = new Integer(layoutParams.getAvailableWidth(currentStyle));
        Object before = tableController.widths.put(layout, width);
        if (before != null && !before.equals(width))
        {
            // laid out before for another width: the rows are rendered again
            layout.onScreenSizeChanged();
        }
        if (pageFull || !continuation)
        {
            overflow.addElement(previous != null ? previous : new TableElement(layout, pageBegin,
                    layoutParams.left, layoutParams.top, layoutParams.right, layoutParams.bottom,
                    properties(), begin, layoutParams.getAvailableWidth(currentStyle), -1));
            return false;
        }
        int top = lineCursor.y + (placedAny ? pendingSpace : 0);
        int availableHeight = layoutParams.bottom - top;
        int availableWidth = layoutParams.getAvailableWidth(currentStyle);
        TableElement te;
        if (previous == null)
        {
            te = new TableElement(layout, pageBegin, layoutParams.left, layoutParams.top,
                    layoutParams.right, layoutParams.bottom, properties(), begin,
                    availableWidth, availableHeight);
        }
        else
        {
            te = new TableElement(previous, availableHeight, pageBegin,
                    new Dimension(availableWidth, availableHeight));
        }
        // A table moved to the next screen ends this page before it, unless nothing is placed yet;
        // then it is placed anyway.
        if (te.isMovedToNextScreen() && placedAny)
        {
            carryFrom(elements.size(), lastPlacedEnd(pageBegin));
            overflow.addElement(te);
            return false;
        }
        int index = elements.size();
        te.setX(layoutParams.left + marginOf(currentStyle));
        te.setY(top);
        elements.addElement(te);
        // A table counts as one line in anchorAreas and lineTops.
        target.anchorAreas.addElement(new Integer(index));
        lineTops.addElement(new Integer(top));
        boolean more = te.hasMoreRows();
        int first = Math.max(te.findLineIndex(pageBegin), 0);
        int last = more ? te.findLineIndex(te.getBookPositionOfEnd()) : te.getLineCount() - 1;
        // Row offsets are cumulative, so this is the height of the rows from first to the end of
        // the table.
        int height = more ? availableHeight : te.getLayoutHeight() - te.getLineOffset(first - 1);
        if (height < te.getHeight())
        {
            te.setHeight(height);
        }
        // each row shown is a line for the page break tracker
        int advance = top + te.getHeight() + layoutParams.lineSpacing - lineCursor.y;
        // At least one record is made even when last < first. The last record takes the whole
        // remaining advance, so the records add up to the cursor move. Example: advance 130 and
        // rows of 40 and 50 give records of 40 and 90.
        for (int row = first; row <= last || row == first; row++)
        {
            int rowHeight = te.getLineOffset(row) - te.getLineOffset(row - 1);
            pageBreakTracker.record(row == first ? lastPlacedEnd(pageBegin, index) : te.getLineEnd(row - 1),
                    row >= last ? advance : rowHeight);
            advance -= rowHeight;
        }
        lineCursor.y = top + te.getHeight() + layoutParams.lineSpacing;
        placedAny = true;
        pendingSpace = 0;
        lineStart = elements.size();
        resetLine();
        if (more)
        {
            // The next page resumes after the last row shown. If that does not pass pageBegin, the
            // end of the last placed element is used so the layout advances.
            int next = te.getLineEnd(last < 0 ? first : last);
            carryFrom(elements.size(), next > pageBegin ? next : lastPlacedEnd(pageBegin));
            overflow.addElement(te);
            continuedTable = te;
            return false;
        }
        return true;
    }

    /**
     * Reorders the lines of the page through the bidi renderer. The words it makes again are
     * held as WordElements; the lines it pushes past the page go to the next page.
     */
    private void renderBidi()
    {
        if (elements.isEmpty() || target.anchorAreas.isEmpty())
        {
            return;
        }
        Vector lineEnds = new Vector();
        // Each line ends where the next one starts; the last ends at elements.size().
        for (int i = 1; i < target.anchorAreas.size(); i++)
        {
            lineEnds.addElement(target.anchorAreas.elementAt(i));
        }
        lineEnds.addElement(new Integer(elements.size()));
        BidiRenderer.RenderResult result;
        try
        {
            // A copy is passed because elements is cleared before the result is read back.
            result = BidiRenderer.render(new BidiRenderer.RenderInput(new Vector(elements), lineEnds,
                    elements.size(), lineTops, layoutParams.left, layoutParams.right));
        }
        catch (RuntimeException e)
        {
            // On failure the page keeps its lines unreordered.
            Log.log(8, "bidi rendering failed", e);
            return;
        }
        if (result == null)
        {
            return;
        }
        // Elements from paraSplitIndex on go to the next page, ahead of the overflow already
        // waiting.
        int keep = (result.paraSplitIndex >= 0) ? result.paraSplitIndex : result.elements.size();
        elements.removeAllElements();
        target.anchorAreas.removeAllElements();
        // After a bidi pass the page keeps no active areas.
        target.pageAreas.removeAllElements();
        int start = 0;
        // Line starts are rebuilt only for the lines that start before keep.
        for (int i = 0; i < result.lineEnds.size() && start < keep; i++)
        {
            target.anchorAreas.addElement(new Integer(start));
            start = ((Integer) result.lineEnds.get(i)).intValue();
        }
        Vector rest = new Vector();
        for (int i = 0; i < result.elements.size(); i++)
        {
            LayoutElement e = (LayoutElement) result.elements.get(i);
            if (i >= keep)
            {
                rest.addElement(e);
            }
            else
            {
                // Each text element the renderer returns is wrapped alone in a WordElement.
                elements.addElement(e.isText() ? new WordElement((TextElement) e) : e);
            }
        }
        if (!rest.isEmpty())
        {
            for (int i = 0; i < overflow.size(); i++)
            {
                rest.addElement(overflow.elementAt(i));
            }
            overflow = rest;
            nextBegin = lastPlacedEnd(pageBegin);
        }
    }

    /**
     * The end position of the last element placed, where the next page begins.
     */
    private int lastPlacedEnd(int fallback)
    {
        return lastPlacedEnd(fallback, elements.size());
    }

    private int lastPlacedEnd(int fallback, int end)
    {
        for (int i = end - 1; i >= 0; i--)
        {
            int pos = ((LayoutElement) elements.elementAt(i)).getBookPositionOfEnd();
            // Elements with a negative end position are skipped.
            if (pos >= 0)
            {
                return pos;
            }
        }
        return fallback;
    }

    private static int indexOfArea(Vector v, ActiveArea area)
    {
        for (int i = 0; i < v.size(); i++)
        {
            LayoutElement e = (LayoutElement) v.elementAt(i);
            if (e.isBreakPoint() && ((ActiveAreaElement) e).activeArea == area)
            {
                return i;
            }
        }
        return -1;
    }

    private static void removeAreaElement(Vector v, ActiveArea area)
    {
        int i = (v == null) ? -1 : indexOfArea(v, area);
        if (i >= 0)
        {
            v.removeElementAt(i);
        }
    }

    private TextProperties properties()
    {
        StyleDescriptor s = (currentStyle != null) ? currentStyle : defaultStyle;
        return (s == null) ? null : s.getProperties();
    }

    /** The left indent of a block, at most half the width. */
    private int marginOf(StyleDescriptor s)
    {
        if (s == null)
        {
            return 0;
        }
        int margin = s.getProperties().getLimit();
        int max = layoutParams.getMaxWidth() / 2;
        // Example: with max width 600, a limit of 400 becomes 300 and -5 becomes 0.
        return margin < 0 ? 0 : (margin > max ? max : margin);
    }

    private int alignmentOf(StyleDescriptor s)
    {
        int align = (s == null) ? StyleDescriptor.TEXT_ALIGN_DEFAULT : s.getTextAlign();
        int j = layoutParams.justification;
        // A justification above 0 overrides only the default, left, justify and inherit
        // alignments; right, center and end are kept.
        if (j > 0 && (align == StyleDescriptor.TEXT_ALIGN_DEFAULT || align == StyleDescriptor.TEXT_ALIGN_LEFT
                || align == StyleDescriptor.TEXT_ALIGN_JUSTIFY || align == StyleDescriptor.TEXT_ALIGN_INHERIT))
        {
            align = j;
        }
        if (align == StyleDescriptor.TEXT_ALIGN_DEFAULT || align == StyleDescriptor.TEXT_ALIGN_INHERIT)
        {
            align = StyleDescriptor.defaultAlignment;
        }
        // Mapped after the defaults are resolved, so a defaultAlignment of END also ends as right.
        if (align == StyleDescriptor.TEXT_ALIGN_END)
        {
            align = StyleDescriptor.TEXT_ALIGN_RIGHT;
        }
        return align;
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Bounds of the text box as edges, spacing, justification and hyphenation.
     */
    class LayoutParams
    {
        int left;
        int top;
        int right;
        int bottom;
        int lineSpacing;
        int justification;
        int hyphenationLocale;

        public void setParagraphSpacing(int spacing)
        {
            defaultParagraphSpacing = spacing;
        }

        public void setParagraphIndentation(int indentation)
        {
            defaultIndent = indentation;
        }

        public void setLineSpacing(int spacing)
        {
            lineSpacing = spacing;
        }

        public void setJustification(int justification)
        {
            this.justification = justification;
        }

        public void resetJustification()
        {
            justification = 0;
        }

        /**
         * Registers the engine with the HyphenationManager for the language, which the layout then
         * hyphenates in.
         * @return true if the engine was registered
         */
        public boolean setHyphenation(int locale, HyphenationEngine engine)
        {
            // The locale is set even when registration fails.
            hyphenationLocale = locale;
            return HyphenationManager.getInstance().registerEngine(locale, engine);
        }

        public void setBounds(int left, int top, int right, int bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int getMaxWidth()
        {
            return right - left;
        }

        public int getMaxHeight()
        {
            return bottom - top;
        }

        /** The width left by the left indent of the style. */
        public int getAvailableWidth(StyleDescriptor style)
        {
            return getMaxWidth() - marginOf(style);
        }
    }

    /**
     * The pen position: the top of the next line.
     */
    class LineCursor
    {
        int y;

        public void reset()
        {
            y = layoutParams.top;
        }
    }

    /**
     * Records the lines placed while a stretch of the book is laid out page after page in one
     * frame, to find where the page that ends at a position starts.
     */
    class PageBreakTracker
    {
        boolean tracking;
        private int begin;
        /** {book position the line starts at, height it takes; -1 after a hard page break} */
        final Vector lines = new Vector();

        public void startTracking()
        {
            tracking = true;
            // The page begin at this moment is what findPageStart returns when no earlier page
            // start is found.
            begin = pageBegin;
            lines.removeAllElements();
        }

        void record(int start, int height)
        {
            if (tracking)
            {
                lines.addElement(new int[] {start, height});
            }
        }

        /**
         * @return the start of the first line of the page whose lines end at pos (a hard break
         *         right before pos ends that page), or where the layout began if it starts there
         */
        public int findPageStart(int pos)
        {
            // Walks back over lines starting before pos. Hard breaks are skipped until a line is
            // counted. The first line counted is always taken, even if taller than the page.
            // Example: room 100 and lines of 30, 40 and 50 before pos: 50 and 40 fit, 30 goes
            // past, so the start of the 40 line is returned.
            int found = -1;
            int room = layoutParams.getMaxHeight();
            for (int i = lines.size() - 1; i >= 0; i--)
            {
                int[] line = (int[]) lines.elementAt(i);
                if (line[0] >= pos || (line[1] < 0 && found < 0))
                {
                    continue;
                }
                room -= line[1];
                if (line[1] < 0 || (room < 0 && found >= 0))
                {
                    return found;
                }
                found = line[0];
            }
            return begin;
        }
    }

    /**
     * Builds the tables from their tags and cells and places them; parsed tables are kept by
     * their begin position.
     */
    class TableController
    {
        // attribute ids
        private static final short WIDTH = 54;
        private static final short BGCOLOR = 53;
        private static final short BORDERCOLOR = 136;
        private static final short CELLSPACING = 62;
        private static final short CELLPADDING = 63;
        private static final short COLSPAN = 89;
        private static final short ROWSPAN = 90;
        private static final short VALIGN = 91;

        private final BookViewManager.TableLimiter limiter;
        private ImageFactory imageFactory;
        private int backgroundColor = -1;
        private int spacing = 0;
        /** The table being built. */
        TableLayout layout;
        private int begin = -1;
        private int depth;
        private boolean cellOpen;
        private int lastPosition;
        /** The tags of a table already laid out are skipped until it is resumed. */
        private boolean skipping;
        private int found = -1;
        private final Hashtable tables = new Hashtable();
        private final Hashtable ends = new Hashtable();
        /** The width each table was last laid out for. */
        private final Hashtable widths = new Hashtable();

        TableController(BookViewManager.TableLimiter limiter)
        {
            this.limiter = limiter;
        }

        public void configure(int backgroundColor, int spacing, ImageFactory imageFactory)
        {
            this.backgroundColor = backgroundColor;
            this.spacing = spacing;
            this.imageFactory = imageFactory;
        }

        public void reset()
        {
            tables.clear();
            ends.clear();
            widths.clear();
            endTable();
            found = -1;
        }

        boolean isBuilding()
        {
            return layout != null;
        }

        public boolean isInTable()
        {
            return layout != null || skipping;
        }

        public boolean addElement(LayoutElement e)
        {
            // the breaks of the tags between the cells hold nothing
            if (layout != null && (cellOpen || !e.isBlank()))
            {
                layout.addElement(e, currentStyle);
                lastPosition = Math.max(lastPosition, e.getBookPositionOfEnd());
            }
            return true;
        }

        /**
         * @return the end of the parsed table holding this position, or -1
         */
        public int getTableEnd(int pos)
        {
            for (Enumeration keys = ends.keys(); keys.hasMoreElements();)
            {
                Integer key = (Integer) keys.nextElement();
                int end = ((Integer) ends.get(key)).intValue();
                // Keys are table begin positions and the range is inclusive. found keeps that
                // begin for getTableBegin and resume.
                if (key.intValue() <= pos && pos <= end)
                {
                    found = key.intValue();
                    return end;
                }
            }
            return -1;
        }

        public int getTableBegin()
        {
            return found;
        }

        public int getTableId()
        {
            return begin;
        }

        /**
         * Places the table found by getTableEnd, which was laid out before, from the row
         * holding the page begin.
         * @return false if the page takes no more content
         */
        public boolean resume(StyleDescriptor style)
        {
            skipping = false;
            applyDisplay(style);
            // Nothing is placed if no table is stored at found.
            TableLayout parsed = (TableLayout) tables.get(new Integer(found));
            if (parsed != null)
            {
                placeTable(parsed, found, null);
            }
            return accepting();
        }

        public boolean handleTableTag(short tag, boolean closing, boolean empty, AttributeStack attributes, int pos)
        {
            lastPosition = Math.max(lastPosition, pos);
            if (skipping)
            {
                // a table that was not found again is skipped to its end
                if (tag == 44)
                {
                    // Example: skipping at depth 0, tag 44 opening gives 1 and closing gives 0,
                    // still skipping; the next closing gives -1, which ends skipping and resets
                    // depth to 0.
                    depth += closing ? -1 : 1;
                    skipping = depth >= 0;
                    depth = Math.max(depth, 0);
                }
                return true;
            }
            if (tag == 44)
            {
                // Tag 44 opening inside a table under construction only raises depth. The tags
                // inside it are ignored until depth is back to 0.
                if (!closing && layout != null)
                {
                    depth++;
                }
                else if (!closing)
                {
                    open(attributes, pos);
                }
                else if (depth > 0)
                {
                    depth--;
                }
                else if (layout != null)
                {
                    close(pos);
                }
                return accepting();
            }
            if (layout == null || depth > 0)
            {
                return true;
            }
            if (tag == 45)
            {
                // a row left open ends where the next one starts
                layout.endLine(pos);
                cellOpen = false;
                if (!closing)
                {
                    layout.newLine(value(attributes, BGCOLOR, -1), pos);
                }
            }
            else if (tag == 46 || tag == 47)
            {
                if (!closing)
                {
                    // valign 24 gives 1, 25 gives 2, any other value 0.
                    int valign = value(attributes, VALIGN, 0);
                    layout.addCell(value(attributes, COLSPAN, 1), value(attributes, ROWSPAN, 1),
                            value(attributes, WIDTH, 0), value(attributes, BGCOLOR, -1),
                            valign == 24 ? 1 : (valign == 25 ? 2 : 0), pos);
                }
                // An empty cell tag ends the cell at once.
                cellOpen = !closing && !empty;
                if (!cellOpen)
                {
                    layout.endCell();
                }
            }
            return true;
        }

        public boolean openTable(int tag, boolean closing, boolean empty, AttributeStack attributes, int pos)
        {
            return handleTableTag((short) tag, closing, empty, attributes, pos);
        }

        public void markAlreadyParsed()
        {
            skipping = true;
        }

        public boolean exceedsLimit()
        {
            // Measures the span from the table's begin to the furthest position seen.
            return layout != null && limiter != null && limiter.exceedsLimit(lastPosition - begin);
        }

        /**
         * Leaves the table being built; it is not placed.
         */
        public void endTable()
        {
            layout = null;
            depth = 0;
            cellOpen = false;
            skipping = false;
        }

        private void open(AttributeStack attributes, int pos)
        {
            layout = new TableLayout(imageFactory, limiter);
            begin = pos;
            lastPosition = pos;
            depth = 0;
            layout.setStyle(currentStyle);
            layout.setTextIndent(defaultIndent);
            layout.setTextSpacing(defaultParagraphSpacing);
            layout.setLineSpacing(layoutParams.lineSpacing);
            // Padding and spacing fall back to the configured spacing when the attribute is
            // absent.
            layout.setCellPadding(value(attributes, CELLPADDING, spacing));
            layout.setCellSpacing(value(attributes, CELLSPACING, spacing));
            layout.setWidthSpec(value(attributes, WIDTH, 0));
            layout.setBackgroundColor(value(attributes, BGCOLOR, backgroundColor));
            layout.setBorderColor(value(attributes, BORDERCOLOR, -1));
            layout.addTag((short) 44, attributes, pos);
        }

        private void close(int pos)
        {
            TableLayout built = layout;
            cellOpen = false;
            built.endCell();
            built.endLine(pos);
            layout = null;
            // Stored by begin before placing, so getTableEnd, resume and the stack check in
            // endsPageAt can find it.
            tables.put(new Integer(begin), built);
            ends.put(new Integer(begin), new Integer(pos));
            placeTable(built, begin, null);
        }

        private int value(AttributeStack attributes, short id, int absent)
        {
            // -1 means absent, so an attribute explicitly -1 also takes the default. Null
            // attributes give every default.
            int v = (attributes == null) ? -1 : attributes.getInt(id);
            return (v == -1) ? absent : v;
        }
    }
}
