/*
 * Lays out and paints a table of book content. Calls from the parser (newLine, addCell,
 * addElement, addArea, addMarker, endCell, endLine) build a list of TableRow objects, and each
 * row's TableCell list is padded with placeholder cells so that column and row spans occupy grid
 * slots. setAvailableWidth then measures every real cell's minimum and maximum content width,
 * picks column widths for the given width, and assigns each cell its x and width. Row heights and
 * tops are computed lazily: the first query of a row's height or top lays out its cells through a
 * FrameConstructor, and a cell spanning rows also renders the rows it covers. Paging, painting and
 * hit collection then walk the rows, skipping placeholders and any cell that is not laid out or
 * lies outside the clip.
 */
package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Graphics;
import com.amazon.system.drawing.ImageFactory;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.AttributeStack;
import com.ralvavex.common.parser.TagAndAttributeStack;
import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.common.util.VectorUtils;

import java.util.Vector;

public class TableLayout
{
    /**
     * Set by startCell and cleared by endCell; ensureCell opens an implicit cell only while this
     * is false.
     */
    private boolean cellStarted;
    private boolean lineOpen;
    /**
     * True while the open cell was created by ensureCell rather than addCell, so the next addCell
     * closes it before starting its own cell.
     */
    private boolean implicitCell;
    /**
     * True while the open row was created by ensureLine; newLine ends such a row at the given
     * position before starting a new one.
     */
    private boolean implicitLine;
    /**
     * TableRow objects in the order they were opened; a row's index here is the line number used
     * by every public line query.
     */
    private Vector lines;
    /**
     * Row that receives new cells during building; null after endLine.
     */
    private TableRow currentLine;
    /**
     * Real cell that receives elements, areas and markers; null after endCell, and never a
     * placeholder.
     */
    private TableLayout.TableCell currentCell;
    /**
     * Largest row size seen while building, counting placeholders; setAvailableWidth pads every
     * shorter row up to it.
     */
    private int columnCount;
    private int cellPadding;
    private int leftMargin;
    private int topMargin;
    private int cellSpacing;
    private int textSpacing;
    private int textIndent;
    private int lineSpacing;
    private boolean fitContent;
    /**
     * Table width from the style, either a plain value or a percentage flagged with
     * StyleDescriptor.FLAG_BIT_29; resolveWidth turns it into pixels.
     */
    private int widthSpec;
    /**
     * -1 means no color. Otherwise it is the default for rows opened by newLine, and it replaces
     * the color passed to drawLines.
     */
    private int backgroundColor;
    /**
     * -1 means each cell derives its border from its own background, or uses 0 when it has none.
     */
    private int borderColor;
    private StyleDescriptor style;
    private ImageFactory imageFactory;
    private TagAndAttributeStack attributeStack;
    /**
     * Right edge of the last column plus one spacing, set at the end of setAvailableWidth.
     */
    private int totalWidth;
    /**
     * Width passed to the last setAvailableWidth call; overflowsScreen compares against it.
     */
    private int availableWidth;
    /**
     * Bottom y found by findLine or computeEndPosition, read back through getLastPosition.
     */
    private int lastPosition;
    /**
     * Handed to every FrameConstructor that TableRow.render creates for a cell.
     */
    private BookViewManager.TableLimiter limiter;

    // upper bounds for colspan and rowspan, as defined for HTML tables
    private static final int MAX_COL_SPAN = 1000;
    private static final int MAX_ROW_SPAN = 65534;

    /**
     * Starts with no rows and no open row or cell, with -1 (no color) for background and border;
     * columnCount and the spacings stay 0 until set.
     */
    public TableLayout(ImageFactory pImageFactory, BookViewManager.TableLimiter pLimiter)
    {
        cellStarted = false;
        lineOpen = false;
        implicitCell = false;
        implicitLine = false;
        fitContent = false;
        backgroundColor = -1;
        borderColor = -1;
        lines = new Vector();
        imageFactory = pImageFactory;
        limiter = pLimiter;
        attributeStack = new TagAndAttributeStack();
        fitContent = false;
    }

    public void setFitContent(boolean pFitContent)
    {
        fitContent = pFitContent;
    }

    public boolean isFitContent()
    {
        return fitContent;
    }

    /**
     * Records an opening tag with its attributes on the table's own stack, which getTagStack
     * exposes; cell layout uses a separate, fresh stack.
     */
    public void addTag(short pTag, AttributeStack pAttributeStack, int pAttributePosition)
    {
        attributeStack.pushTag(pTag, pAttributeStack, pAttributePosition);
    }

    /**
     * Passes the tag and its position to popTag on the same stack.
     */
    public void addTagValue(short pTag, int pTagPosition)
    {
        attributeStack.popTag(pTag, pTagPosition);
    }

    public TagAndAttributeStack getTagStack()
    {
        return attributeStack;
    }

    public void setLeftMargin(int pValue)
    {
        leftMargin = pValue;
    }

    public void setTopMargin(int pValue)
    {
        topMargin = pValue;
    }

    public int getLeftMargin()
    {
        return leftMargin;
    }

    public int getTopMargin()
    {
        return topMargin;
    }

    public void setCellPadding(int pValue)
    {
        cellPadding = pValue;
    }

    public void setCellSpacing(int pValue)
    {
        cellSpacing = pValue;
    }

    public void setTextIndent(int pValue)
    {
        textIndent = pValue;
    }

    public void setTextSpacing(int pValue)
    {
        textSpacing = pValue;
    }

    public void setLineSpacing(int pValue)
    {
        lineSpacing = pValue;
    }

    public void setStyle(StyleDescriptor pValue)
    {
        style = pValue;
    }

    public void setWidthSpec(int pValue)
    {
        widthSpec = pValue;
    }

    public void setBackgroundColor(int pValue)
    {
        backgroundColor = pValue;
    }

    public void setBorderColor(int pValue)
    {
        borderColor = pValue;
    }

    /**
     * Appends a real cell to the current row, which callers open first through ensureLine. The new
     * cell's column is the row's current size. If the cell at that column in the previous row
     * still spans down (rowSpan above 1), one placeholder per spanned column is inserted first,
     * each with rowSpan one lower, so the span carries on row by row. Example: a cell with colSpan
     * 2 and rowSpan 3 in row 0 yields two placeholders with rowSpan 2 in row 1 and two with
     * rowSpan 1 in row 2; a cell added to row 2 then lands in column 2.
     */
    private final void startCell(int pColSpan, int pRowSpan, int pWidthSpec, int pBackgroundColor, int pAlignment, int pPosition)
    {
        cellStarted = true;
        int backgroundColor = pBackgroundColor;

        // A cell without its own color takes the row's color, which may itself be -1.
        if(backgroundColor == -1)
        {
            backgroundColor = currentLine.getBackgroundColor();
        }

        // While building, the current row is the last entry of lines, so this looks at the same
        // column index in the row before it.
        TableCell lPreviousCell = getPreviousLineCell(currentLine.size());

        // placeholders for a cell of the previous line that spans down into this one
        if(lPreviousCell != null && lPreviousCell.rowSpan - 1 > 0)
        {
            for(int i = 0; i < lPreviousCell.colSpan; i++)
            {
                TableCell placeholder = new TableCell(lPreviousCell.colSpan - i, lPreviousCell.rowSpan - 1, cellPadding, 0, -1, 0, true, pPosition, style);
                currentLine.addCell(placeholder);
            }
        }

        TableCell cell = new TableCell(pColSpan, pRowSpan, cellPadding, pWidthSpec, backgroundColor, pAlignment, false, pPosition, style);
        currentLine.addCell(cell);

        // columnCount is checked after the real cell and after each column-span placeholder, so it
        // covers every slot the row has reached.
        if(currentLine.size() > columnCount)
        {
            columnCount = currentLine.size();
        }

        // A cell spanning columns is followed by colSpan - 1 placeholders whose colSpan counts
        // down (colSpan 3 gives 2, then 1) and which carry the cell's rowSpan.
        if(pColSpan > 1)
        {
            for(int i = 0; i < pColSpan - 1; i++)
            {
                TableCell placeholder = new TableCell(pColSpan - 1 - i, pRowSpan, cellPadding, 0, -1, 0, true, pPosition, style);
                currentLine.addCell(placeholder);

                if(currentLine.size() > columnCount)
                {
                    columnCount = currentLine.size();
                }
            }
        }

        // Only the real cell becomes current, so content never goes into a placeholder.
        currentCell = cell;
    }

    /**
     * Starts an explicit cell. Any implicit cell is closed first, and a row is opened if none is
     * open. Spans above MAX_COL_SPAN or MAX_ROW_SPAN are clamped to those bounds before startCell
     * runs; only the upper bound is applied. Example: a colSpan of 5000 becomes 1000, which adds
     * 999 placeholders.
     */
    public void addCell(int pColSpan, int pRowSpan, int pWidthSpec, int pBackgroundColor, int pAlignment, int pPosition)
    {
        endImplicitCell();
        ensureLine();
        int colSpan = Math.min(pColSpan, MAX_COL_SPAN);
        int rowSpan = Math.min(pRowSpan, MAX_ROW_SPAN);
        startCell(colSpan, rowSpan, pWidthSpec, pBackgroundColor, pAlignment, pPosition);
    }

    /**
     * Gives loose content a cell. It opens a row if needed and, when no cell is open, starts an
     * implicit 1x1 cell at the given position with no width, an inherited background and alignment
     * 0.
     */
    private void ensureCell(int pPosition)
    {
        ensureLine();

        if(!cellStarted)
        {
            implicitCell = true;
            startCell(1, 1, 0, -1, 0, pPosition);
        }
    }

    /**
     * Closes whichever cell is open, explicit or implicit; the next content then starts a new
     * implicit cell in the same row.
     */
    public void endCell()
    {
        currentCell = null;
        cellStarted = false;
        implicitCell = false;
    }

    private void endImplicitCell()
    {
        if(implicitCell)
        {
            endCell();
        }
    }

    /**
     * Opens an implicit row with background -1; unlike newLine, it does not fall back to the table
     * background.
     */
    private void ensureLine()
    {
        if(!lineOpen)
        {
            implicitLine = true;
            startLineInternal(-1);
        }
    }

    /**
     * Appends a new row and makes it current; the previous current row is not ended here.
     */
    private void startLineInternal(int pBackgroundColor)
    {
        Log.log(2, "add line");
        lineOpen = true;
        TableRow tableRow = new TableRow(this, pBackgroundColor);
        lines.addElement(tableRow);
        currentLine = tableRow;
    }

    /**
     * Opens an explicit row, ending any implicit row at pPosition first; a color of -1 falls back
     * to the table background.
     */
    public void newLine(int pBackgroundColor, int pPosition)
    {
        closeImplicitLine(pPosition);
        int backgroundColor = pBackgroundColor;

        if(backgroundColor == -1)
        {
            backgroundColor = this.backgroundColor;
        }

        startLineInternal(backgroundColor);
    }

    /**
     * Stores the end position on the current row, which getLineIndexAt compares against, then
     * leaves no row open.
     */
    public void endLine(int pCurrentPosition)
    {
        Log.log(2, "close line");

        if(currentLine != null)
        {
            currentLine.setLineEnd(pCurrentPosition);
        }

        currentLine = null;
        lineOpen = false;
        implicitLine = false;
    }

    private void closeImplicitLine(int pCurrentPosition)
    {
        if(implicitLine)
        {
            endLine(pCurrentPosition);
        }
    }

    /**
     * Returns the cell at pColumnNumber in the second-to-last row, which during building is the
     * row before the current one. Returns null when there are fewer than two rows or that row is
     * shorter.
     */
    private TableCell getPreviousLineCell(int pColumnNumber)
    {
        TableCell previousCell = null;
        int lineCount = lines.size();

        if(lineCount > 1)
        {
            TableRow previousLine = (TableRow)lines.elementAt(lineCount - 2);

            if(pColumnNumber < previousLine.size())
            {
                previousCell = previousLine.getCell(pColumnNumber);
            }
        }

        return previousCell;
    }

    /**
     * Finds pLine by a linear scan and returns the row after it. TableRow does not override
     * equals, so the scan compares identity. Returns null when pLine is the last row or is not in
     * the table.
     */
    private TableRow nextLine(TableRow pLine)
    {
        TableRow returnedLine = null;
        int lineCount = lines.size();
        int index;

        for(index = 0; index < lineCount; index++)
        {
            if(lines.elementAt(index).equals(pLine))
            {
                break;
            }
        }

        if(index < lineCount - 1)
        {
            returnedLine = (TableRow)lines.elementAt(index + 1);
        }

        return returnedLine;
    }

    /**
     * Scans from the end for pLine and returns the row before it. Returns null for the first row,
     * or for a row not in the table because the scan then stops at -1.
     */
    private TableRow previousLine(TableRow pLine)
    {
        TableRow returnedLine = null;
        int index;

        for(index = lines.size() - 1; index >= 0; index--)
        {
            if(lines.elementAt(index).equals(pLine))
            {
                break;
            }
        }

        if(index >= 1)
        {
            returnedLine = (TableRow)lines.elementAt(index - 1);
        }

        return returnedLine;
    }

    /**
     * A blank element that arrives with no cell open is dropped only if it is a SPACE break, so
     * whitespace between cells does not create implicit cells; every other element opens a cell if
     * needed. The cast is reached only for blank elements, so blank elements must be BreakElement
     * instances.
     */
    public void addElement(LayoutElement pLayoutElement, StyleDescriptor pStyle)
    {
        if(currentCell != null || !pLayoutElement.isBlank() || ((BreakElement)pLayoutElement).type != BreakElement.SPACE)
        {
            ensureCell(pLayoutElement.getBookPositionOfEnd());
            currentCell.addElement(pLayoutElement, pStyle);
        }
    }

    public int getLayoutLineCount()
    {
        return lines.size();
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    /**
     * Fixes column widths and cell x positions for pAvailableWidth, in the manner of automatic
     * HTML table layout. Each real cell is measured, per-column minimum, maximum and specified
     * widths are collected, spanning cells are reconciled with their columns, and one of three
     * width rules is chosen. It must run after building and before rows render, because cell
     * layout uses cellWidth. It renders no rows itself.
     */
    public void setAvailableWidth(int pAvailableWidth)
    {
        availableWidth = pAvailableWidth;
        // Zero or less means the table asked for no width; only a positive value triggers the
        // scaling in the max-width case.
        int lTableWidth = resolveWidth(widthSpec, pAvailableWidth);
        int lineCount = getLayoutLineCount();
        int column;

        // First pass. Any rowSpan running past the last row is shortened: a cell in row 2 of 4
        // with rowSpan 5 keeps rowSpan 2. Every row is padded with 1x1 placeholders up to
        // columnCount, so each row has exactly columnCount cells and getCell(column) below stays
        // in range.
        for(int line = 0; line < lineCount; line++)
        {
            TableRow tableRow = (TableRow)lines.elementAt(line);

            for(column = 0; column < getColumnCount(); column++)
            {
                if(column < tableRow.size())
                {
                    TableCell cell = tableRow.getCell(column);

                    if(line + cell.rowSpan > lineCount)
                    {
                        cell.rowSpan = lineCount - line;
                    }
                }
                else
                {
                    TableCell placeholder = new TableCell(1, 1, cellSpacing, 0, -1, 0, true, -1, style);
                    tableRow.addCell(placeholder);
                }
            }
        }

        // Every real cell recomputes its minWidth and maxWidth from its elements, padding
        // included.
        for(int line = 0; line < lineCount; line++)
        {
            TableRow tableRow = (TableRow)lines.elementAt(line);

            for(column = 0; column < getColumnCount(); column++)
            {
                TableCell cell = tableRow.getCell(column);

                if(!cell.isPlaceholder())
                {
                    cell.measureWidths();
                }
            }
        }

        // Per column: the widest minimum content, the widest maximum content, and the widest
        // resolved width spec.
        int[] minCol = new int[getColumnCount()];
        int[] maxCol = new int[getColumnCount()];
        int[] pCol = new int[getColumnCount()];

        for(int line = 0; line < lineCount; line++)
        {
            TableRow tableRow = (TableRow)lines.elementAt(line);

            for(column = 0; column < getColumnCount(); column++)
            {
                TableCell cell = tableRow.getCell(column);

                // Single-column cells feed their own column directly, each array keeping the
                // largest value seen.
                if(!cell.isPlaceholder() && cell.colSpan == 1)
                {
                    if(cell.minWidth > minCol[column])
                    {
                        minCol[column] = cell.minWidth;
                    }

                    if(cell.maxWidth > maxCol[column])
                    {
                        maxCol[column] = cell.maxWidth;
                    }

                    int specifiedWidth = resolveWidth(cell.widthSpec, pAvailableWidth);

                    if(specifiedWidth > pCol[column])
                    {
                        pCol[column] = specifiedWidth;
                    }
                }
                else if(!cell.isPlaceholder() && cell.colSpan != 1)
                {
                    // A spanning cell counts toward its first column only while that column has no
                    // min or max yet and no real single-column cell sits in it from this row down.
                    // Its whole width is then credited to that first column, as for a column whose
                    // only real cell is a colSpan 2 cell.
                    boolean isLastNonZero = true;

                    if(minCol[column] == 0 || maxCol[column] == 0)
                    {
                        for(int k = line; k < lines.size(); k++)
                        {
                            TableRow tableLine = (TableRow)lines.elementAt(k);
                            TableCell tableLineCell = tableLine.getCell(column);

                            if(!tableLineCell.isPlaceholder() && tableLineCell.colSpan == 1)
                            {
                                isLastNonZero = false;
                                break;
                            }
                        }

                        if(isLastNonZero)
                        {
                            if(cell.minWidth > minCol[column])
                            {
                                minCol[column] = cell.minWidth;
                            }

                            if(cell.maxWidth > maxCol[column])
                            {
                                maxCol[column] = cell.maxWidth;
                            }

                            int specifiedWidth = resolveWidth(cell.widthSpec, pAvailableWidth);

                            if(specifiedWidth > pCol[column])
                            {
                                pCol[column] = specifiedWidth;
                            }
                        }
                    }
                }
            }
        }

        for(int line = 0; line < lineCount; line++)
        {
            TableRow tableLine =(TableRow)lines.elementAt(line);

            for(column = 0; column < getColumnCount(); column++)
            {
                TableCell cell = tableLine.getCell(column);

                // Second pass: each spanning cell is reconciled with the columns it covers. The
                // placeholders added by startCell keep column + k below the column count.
                if(!cell.isPlaceholder() && cell.colSpan > 1)
                {
                    int requiredMinWidth = 0;
                    int requiredMaxWidth = 0;

                    for(int k = 0; k < cell.colSpan; k++)
                    {
                        requiredMinWidth += minCol[column + k];
                        requiredMaxWidth += maxCol[column + k];
                    }

                    // If the columns already need more than the cell, the cell's minimum grows to
                    // their sum; otherwise the nonzero columns are scaled up to share the cell's
                    // minimum. Example: columns of 40 and 60 under a cell needing 150 become 60
                    // and 90. The division runs only for a nonzero column, so requiredMinWidth is
                    // positive there.
                    if(requiredMinWidth > cell.minWidth)
                    {
                        cell.minWidth = requiredMinWidth;
                    }
                    else
                    {
                        for(int k = 0; k < cell.colSpan; k++)
                        {
                            if(minCol[column + k] != 0)
                            {
                                minCol[column + k] = minCol[column + k] * cell.minWidth / requiredMinWidth;
                            }
                        }
                    }

                    // The same rule applied to maximum widths.
                    if(requiredMaxWidth > cell.maxWidth)
                    {
                        cell.maxWidth = requiredMaxWidth;
                    }
                    else
                    {
                        for(int k = 0; k < cell.colSpan; k++)
                        {
                            if(maxCol[column + k] != 0)
                            {
                                maxCol[column + k] = maxCol[column + k] * cell.maxWidth / requiredMaxWidth;
                            }
                        }
                    }
                }
            }
        }

        // The table totals include one spacing before each column and one after the last. Example:
        // spacing 2 with minimums 50, 60 and 70 gives 2 + 52 + 62 + 72 = 188.
        int minTableWidth = cellSpacing;
        int maxTableWidth = cellSpacing;

        for(column = 0; column < getColumnCount(); column++)
        {
            minTableWidth += minCol[column] + cellSpacing;
            maxTableWidth += maxCol[column] + cellSpacing;
        }

        // A specified width narrower than the column's content is dropped.
        for(column = 0; column < getColumnCount(); column++)
        {
            if(pCol[column] < minCol[column])
            {
                pCol[column] = 0;
            }
        }

        // The width the table would take with specified columns at their specified width and the
        // rest at their minimum.
        int sysTableWidth = cellSpacing;

        for(column = 0; column < getColumnCount(); column++)
        {
            if(pCol[column] > 0)
            {
                sysTableWidth += pCol[column] + cellSpacing;
            }
            else
            {
                sysTableWidth += minCol[column] + cellSpacing;
            }
        }

        // If that fits, each specified width becomes its column's minimum, and the column's
        // maximum is raised to match; minTableWidth and maxTableWidth keep the values computed
        // above. Otherwise every specified width is discarded.
        if(sysTableWidth <= pAvailableWidth)
        {
            for(column = 0; column < getColumnCount(); column++)
            {
                if(pCol[column] > minCol[column])
                {
                    minCol[column] = pCol[column];

                    if(maxCol[column] < minCol[column])
                    {
                        maxCol[column] = minCol[column];
                    }
                }
            }
        }
        else
        {
            for(column = 0; column < getColumnCount(); column++)
            {
                pCol[column] = 0;
            }
        }

        int[] width = new int[getColumnCount()];

        Log.log(2, "TableMinWidth:" + minTableWidth + " TableMaxWidth:" + maxTableWidth + " ScreenWidth:" + pAvailableWidth + " pMinTableWidth:" + lTableWidth);

        // There are three cases. If even the minimums overflow, columns take their minimum and the
        // table may end wider than pAvailableWidth. If all maximums fit, columns take their
        // maximum. If the width lies between, each column is interpolated.
        if(minTableWidth >= pAvailableWidth)
        {
            for(column = 0; column < getColumnCount(); column++)
            {
                width[column] = minCol[column];
            }
        }
        else if(maxTableWidth <= pAvailableWidth)
        {
            for(column = 0; column < getColumnCount(); column++)
            {
                width[column] = maxCol[column];
            }

            // When a table width is given, columns without a specified width are scaled to share
            // what the specified columns leave, and each then loses ceil(cellSpacing /
            // columnCount). Example: table width 300, a specified column of 50, others of 100 and
            // 50, and spacing 4 over 3 columns. The 250 left over is shared as 166 and 83, which
            // become 164 and 81.
            if(lTableWidth > 0)
            {
                int totalDiff = lTableWidth;
                int totalWidths = 0;

                for(column = 0; column < getColumnCount(); column++)
                {
                    if(pCol[column] == 0)
                    {
                        totalWidths += width[column];
                    }
                    else
                    {
                        totalDiff -= width[column];
                    }
                }

                int borderAdjustments = cellSpacing / getColumnCount();

                if(cellSpacing % getColumnCount() != 0)
                {
                    borderAdjustments++;
                }

                for(column = 0; column < getColumnCount(); column++)
                {
                    // Zero-width columns are skipped, so the division runs only when some
                    // unspecified column has width, which makes totalWidths nonzero.
                    if(pCol[column] == 0 && width[column] != 0)
                    {
                        width[column] = width[column] * totalDiff / totalWidths;

                        if(width[column] > borderAdjustments)
                        {
                            width[column] -= borderAdjustments;
                        }
                    }
                }
            }
        }
        else
        {
            // Each column gets its minimum plus a share of the spare width proportional to its own
            // max-min gap. Example: with 300 available, a table minimum of 200 and a maximum of
            // 400, a column with min 50 and max 150 gets 50 + 100 * 100 / 200 = 100. totalWidths
            // is positive here because maxTableWidth exceeds pAvailableWidth, which exceeds
            // minTableWidth.
            int totalDiff = pAvailableWidth - minTableWidth;
            int totalWidths = maxTableWidth - minTableWidth;
            int borderAdjustements = cellSpacing / getColumnCount();

            if(cellSpacing % getColumnCount() != 0)
            {
                borderAdjustements++;
            }

            for(column = 0; column < getColumnCount(); column++)
            {
                int currColWidths = maxCol[column] - minCol[column];
                width[column] = minCol[column] + currColWidths * totalDiff / totalWidths;

                // One spacing plus ceil(cellSpacing / columnCount) is then taken from each column
                // wide enough to give it.
                if(width[column] > borderAdjustements + cellSpacing)
                {
                    width[column] -= borderAdjustements + cellSpacing;
                }
            }
        }

        // A spanning cell covers its columns and the spacings between them: colSpan 2 over widths
        // 100 and 80 with spacing 4 gives 184.
        for(int line = 0; line < lineCount; line++)
        {
            TableRow tableRow = (TableRow)lines.elementAt(line);

            for(column = 0; column < getColumnCount(); column++)
            {
                TableCell cell = tableRow.getCell(column);

                if(!cell.isPlaceholder())
                {
                    if(cell.colSpan > 1)
                    {
                        int spanWidth = 0;

                        for(int k = 0; k < cell.colSpan; k++)
                        {
                            spanWidth += width[column + k];
                        }

                        cell.cellWidth = spanWidth + cellSpacing * (cell.colSpan - 1);
                    }
                    else
                    {
                        cell.cellWidth = width[column];
                    }
                }
            }
        }

        // x starts at one spacing and advances by each column width plus a spacing, placeholders
        // included, so every row gives the same x for a column and the same final edge.
        int currentXPosition = 0;

        for(int line = 0; line < lineCount; line++)
        {
            TableRow tableRow = (TableRow)lines.elementAt(line);
            currentXPosition = cellSpacing;

            for(column = 0; column < getColumnCount(); column++)
            {
                TableCell cell = tableRow.getCell(column);

                if(!cell.isPlaceholder())
                {
                    cell.cellX = currentXPosition;
                }

                currentXPosition += width[column] + cellSpacing;
            }
        }

        // With no rows this stays 0.
        totalWidth = currentXPosition;
    }

    /**
     * A negative position asks for the whole table: computeEndPosition returns the row count (one
     * past the last index) and records the table bottom. Otherwise findLine searches from
     * pStartLine.
     */
    public int findLastDisplayedLine(int pStartLine, int pPosition, int pHeight)
    {
        return pPosition < 0 ? computeEndPosition() : findLine(pStartLine, pPosition, pHeight);
    }

    /**
     * Walks the rows, rendering each one it touches, and returns the last row that fits within
     * pPosition pixels below the bottom of row pStartLine (-1 means the table top). Rows up to
     * pStartLine only move that baseline. A later row fits when its bottom and its tallest cell
     * end above the limit, or when the row is at least pHeight tall, so an oversized row still
     * gets a page. The first row past the start is taken even if it does not fit, and the walk
     * stops at the next row that does not fit.
     */
    private int findLine(int pStartLine, int pPosition, int pHeight)
    {
        int startY = 0;
        int bottomY = 0;
        boolean stop = false;
        int lastLine = 0;
        int pNewPosition = pPosition;

        if(pNewPosition < 0)
        {
            pNewPosition = -pNewPosition;
        }

        int lineCount = lines.size();

        for(int i = 0; i < lineCount && !stop; i++)
        {
            TableRow currentLine = (TableRow)lines.elementAt(i);

            if(pStartLine >= 0 && i <= pStartLine)
            {
                startY = currentLine.getLineY() + currentLine.getHeight();
            }
            else
            {
                // bottomY is the current row's bottom measured from the baseline row's bottom.
                bottomY = currentLine.getLineY() + currentLine.getHeight() - startY;
            }

            // Example: start -1, rows with bottoms 100, 200 and 300 and no taller cell, pPosition
            // 250 and a larger pHeight. Rows 0 and 1 fit, row 2 does not, so the walk stops with
            // lastLine 1.
            if(currentLine.fitsAbove(-startY, 0, 0, pNewPosition) || currentLine.fillsHeight(pHeight))
            {
                lastLine = i;
            }
            else if(lastLine > pStartLine)
            {
                break;
            }
            else
            {
                lastLine = i;
            }
        }

        // When rows remain below, lastPosition is the requested position; at the end of the table
        // it is the real bottom of the last row examined.
        if(hasLineAfter(lastLine))
        {
            lastPosition = pNewPosition;
        }
        else
        {
            lastPosition = bottomY;
        }

        return lastLine;
    }

    /**
     * Renders the first row and returns its bottom (height plus one spacing) when that reaches
     * pBufferHeight and pCurrentTop is past pBufferHeight. Otherwise returns -1, including for an
     * empty table.
     */
    public int getNonFittingFirstLineHeight(int pCurrentTop, int pBufferHeight)
    {
        int newTopY = -1;

        if(lines.size() > 0)
        {
            TableRow line = ((TableRow)lines.elementAt(0));

            int firstLineBottomY = line.getHeight() + cellSpacing;

            if(firstLineBottomY >= pBufferHeight && pCurrentTop > pBufferHeight)
            {
                newTopY = firstLineBottomY;
            }
        }

        return newTopY;
    }

    /**
     * Renders every row in order, sets lastPosition to the bottom of the last row (0 for an empty
     * table), and returns the row count.
     */
    public int computeEndPosition()
    {
        int lastYPosition = 0;
        int lineCount = lines.size();

        for(int i = 0; i < lineCount; i++)
        {
            TableRow currentLine = (TableRow)lines.elementAt(i);
            lastYPosition = currentLine.getLineY() + currentLine.getHeight();
        }

        lastPosition = lastYPosition;
        return lineCount;
    }

    /**
     * Bottom of the row (its top plus its height), rendering the row if needed; 0 for an index out
     * of range.
     */
    public int getLineOffsetY(int pLineNumber) {
        int lineBottom = 0;
        if(pLineNumber >= 0 && pLineNumber < lines.size()) {
            TableRow tableLine = (TableRow) lines.elementAt(pLineNumber);
            lineBottom = tableLine.getLineY() + tableLine.getHeight();
        }
        return lineBottom;
    }

    public final int getTotalWidth()
    {
        return totalWidth;
    }

    /**
     * Height of the whole table: the bottom of the last line plus the spacing below it.
     */
    public int getTotalHeight()
    {
        // With no rows, getLineOffsetY(-1) gives 0, so the height is just one spacing.
        return getLineOffsetY(getLayoutLineCount() - 1) + cellSpacing;
    }

    /**
     * The table is wider than the width it was laid out for.
     */
    public boolean overflowsScreen()
    {
        // Compares values from the last setAvailableWidth call; before any call both are 0, so the
        // result is false.
        return totalWidth > availableWidth;
    }

    public final int getLastPosition()
    {
        return lastPosition;
    }

    /**
     * Paints rows top-down and stops at the first row whose paint returns false (not rendered, or
     * not drawable in the clip). Returns the last row painted, or -1. A table background replaces
     * pBackgroundColor for every cell without its own color. Rows are not rendered here, so only
     * rows already laid out by a height or position query get painted.
     */
    public int drawLines(Graphics g, int pDocumentX, int pDocumentY, int pOffsetX, int pOffsetY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom, int pBackgroundColor)
    {
        int backgroundColor = pBackgroundColor;

        if(this.backgroundColor != -1)
        {
            backgroundColor = this.backgroundColor;
        }

        boolean pContinue = true;
        int lastlineDrawn = -1;
        int lineCount = lines.size();

        for(int i = 0; i < lineCount && pContinue; i++)
        {
            TableRow currentLine = (TableRow)lines.elementAt(i);
            pContinue = currentLine.paint(g, backgroundColor, pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom);

            if(pContinue)
            {
                lastlineDrawn = i;
            }
        }

        return lastlineDrawn;
    }

    /**
     * For each rendered row in the clip, every visible laid-out cell hands pVector to its frame's
     * setDecorations.
     */
    public void addLines(Vector pVector, int pDocumentX, int pDocumentY, int pOffsetX, int pOffsetY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
    {
        int lineCount = lines.size();

        for(int i = 0; i < lineCount; i++)
        {
            TableRow currentLine = (TableRow)lines.elementAt(i);

            if(currentLine.rendered && currentLine.isDrawable(pOffsetY, pDocumentY, pClipTop, pClipBottom))
            {
                currentLine.collectHits(pVector, pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom);
            }
        }
    }

    /**
     * Same walk as addLines, giving pIntTriple to each visible cell's word selector through
     * setDecoration.
     */
    public void addText(IntTriple pIntTriple, int pDocumentX, int pDocumentY, int pOffsetX, int pOffsetY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
    {
        int lineCount = lines.size();

        for(int i = 0; i < lineCount; i++)
        {
            TableRow currentLine = (TableRow)lines.elementAt(i);

            if(currentLine.rendered && currentLine.isDrawable(pOffsetY, pDocumentY, pClipTop, pClipBottom))
            {
                currentLine.dispatchHits(pIntTriple, pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom);
            }
        }
    }

    /**
     * Gives each visible laid-out cell, row by row and left to right, consecutive area and overlay
     * index ranges: a cell starts at the running offsets, which then advance by its overlay and
     * area counts. The cell's absolute top-left, built from its x and y plus the offsets and the
     * document origin, is passed along. The advanced offsets are local and are not returned.
     */
    public void locateLineAt(int pAreaOffset, int pOverlayOffset, int pDocumentX, int pDocumentY, int pOffsetX, int pOffsetY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
    {
        int lineCount = lines.size();

        for(int i = 0; i < lineCount; i++)
        {
            TableRow line = (TableRow)lines.elementAt(i);

            if(line.rendered && line.isDrawable(pOffsetY, pDocumentY, pClipTop, pClipBottom))
            {
                for(int column = 0; column < getColumnCount(); column++)
                {
                    TableCell cell = line.getCell(column);

                    if(!cell.isPlaceholder() && cell.isLaidOut() && cell.isVisible(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom))
                    {
                        cell.updateOffsets(pAreaOffset, pOverlayOffset, cell.cellX + pOffsetX + pDocumentX, cell.cellY + pOffsetY + pDocumentY);
                        pOverlayOffset += cell.getOverlays().size();
                        pAreaOffset += cell.getAreas().size();
                    }
                }
            }
        }
    }

    /**
     * Resets the word selector of every laid-out real cell; layout and heights are kept.
     */
    public void reset()
    {
        int lineCount = lines.size();

        for(int i = 0; i < lineCount; i++)
        {
            TableRow line = (TableRow)lines.elementAt(i);

            for(int column = 0; column < getColumnCount(); column++)
            {
                TableCell cell = line.getCell(column);

                if(!cell.isPlaceholder() && cell.isLaidOut())
                {
                    cell.reset();
                }
            }
        }
    }

    /**
     * Marks every row and cell as needing layout, so the next height or position query lays them
     * out again at the current cellWidth. Widths change only through another setAvailableWidth
     * call.
     */
    public void onScreenSizeChanged()
    {
        Log.logDevFeature("TABLE_FEATURE", "[screenSizeChanged] page size has changed. Table Layouting has been reseted.");

        for(int i = 0, lineCount = lines.size(); i < lineCount; i++)
        {
            ((TableRow)lines.elementAt(i)).invalidate();
        }
    }

    /**
     * Concatenates, in row order, the area vectors of visible laid-out cells in rendered, drawable
     * rows; the two methods below do the same for overlays and for regions.
     */
    public Vector computeVisibleTexts(int pDocumentX, int pDocumentY, int pOffsetX, int pOffsetY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
    {
        Vector areas = new Vector();
        int lineCount = lines.size();

        for(int i = 0; i < lineCount; i++)
        {
            TableRow line = (TableRow)lines.elementAt(i);
            Vector newareas = line.collectAreas(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom);
            VectorUtils.addAll(areas, newareas);
        }

        return areas;
    }

    public Vector computeVisibleLines(int pDocumentX, int pDocumentY, int pOffsetX, int pOffsetY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
    {
        Vector overlays = new Vector();
        int lineCount = lines.size();

        for(int i = 0; i < lineCount; i++)
        {
            TableRow line = (TableRow)lines.elementAt(i);
            Vector newoverlays = line.collectOverlays(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom);
            VectorUtils.addAll(overlays, newoverlays);
        }

        return overlays;
    }

    public Vector computeVisibleItems(int pDocumentX, int pDocumentY, int pOffsetX, int pOffsetY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
    {
        Vector regions = new Vector();
        int lineCount = lines.size();

        for(int i = 0; i < lineCount; i++)
        {
            TableRow line = (TableRow)lines.elementAt(i);
            Vector newRegions = line.collectRegions(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom);
            VectorUtils.addAll(regions, newRegions);
        }

        return regions;
    }

    /**
     * Top y of the row, rendering it if needed; -1 when the index is out of range.
     */
    public int getLineTop(int pLineNumber)
    {
        int lineY = -1;

        if(lines.size() > 0 && pLineNumber >= 0 && pLineNumber < lines.size())
        {
            lineY = ((TableRow)lines.elementAt(pLineNumber)).getLineY();
        }

        return lineY;
    }

    /**
     * Needs an open cell. Returns the area of that cell's latest entry, or null when the cell has
     * no entries or the latest one is a marker.
     */
    ActiveArea getActiveArea()
    {
        return currentCell.getActiveArea();
    }

    /**
     * Opens an implicit cell if needed, then records the area against the number of elements the
     * cell holds so far.
     */
    public void addArea(ActiveArea pActiveArea, int pPosition)
    {
        ensureCell(pPosition);
        currentCell.addArea(pActiveArea, pPosition);
    }

    /**
     * A marker with no open cell is dropped rather than opening one.
     */
    public void addMarker(int pPosition)
    {
        if(currentCell == null)
        {
            return;
        }

        currentCell.addMarker(pPosition);
    }

    /**
     * True for any index before the last row, negative ones included, as long as the table has
     * rows.
     */
    public boolean hasLineAfter(int pLine)
    {
        boolean nextLine = false;

        if(lines.size() > 0 && pLine < lines.size() - 1)
        {
            nextLine = true;
        }

        return nextLine;
    }

    /**
     * True for any positive index when rows exist, including indexes past the last row.
     */
    public boolean hasLineBefore(int pLine)
    {
        boolean lineBefore = false;

        if(lines.size() > 0 && pLine > 0)
        {
            lineBefore = true;
        }

        return lineBefore;
    }

    /**
     * Book position of the row's first element; 0 for an index out of range, -1 when the row holds
     * no elements.
     */
    public int getLineStartPosition(int pLine)
    {
        int pFirstPosition = 0;

        if(pLine >= 0 && pLine < lines.size())
        {
            TableRow line = (TableRow)lines.elementAt(pLine);
            pFirstPosition = line.getFirstPosition();
        }

        return pFirstPosition;
    }

    /**
     * Book end position of the row's last element, with the same 0 and -1 results.
     */
    public int getLineLastPosition(int pLine)
    {
        int pLastPosition = 0;

        if(pLine >= 0 && pLine < lines.size())
        {
            TableRow line = (TableRow)lines.elementAt(pLine);
            pLastPosition = line.getLastPosition();
        }

        return pLastPosition;
    }

    /**
     * The position stored by endLine; 0 for a row never ended that way or an index out of range.
     */
    public int getLineEndPosition(int pLine)
    {
        int lineEnd = 0;

        if(pLine >= 0 && pLine < lines.size())
        {
            TableRow line = (TableRow)lines.elementAt(pLine);
            lineEnd = line.getLineEnd();
        }

        return lineEnd;
    }

    /**
     * Maps a book position to a row. Returns -1 for an empty table or a position before the first
     * row's start, and -2 after the last row's last element. Otherwise returns the first row whose
     * end position exceeds the position, or -1 if none does. Example: rows ending at 100 and 200
     * and position 150 give row 1.
     */
    public int getLineIndexAt(int pPosition)
    {
        int lineCount = -1;
        int tableLineCount = lines.size();

        if(tableLineCount == 0)
        {
            return lineCount;
        }
        else
        {
            int firstPosition = getLineStartPosition(0);

            if(pPosition < firstPosition)
            {
                return lineCount;
            }
            else
            {
                int lastPosition = getLineLastPosition(tableLineCount - 1);

                if(pPosition > lastPosition)
                {
                    return lineCount - 1;
                }

                int i = 0;

                while(i < tableLineCount)
                {
                    TableRow tableLine = (TableRow)lines.elementAt(i);

                    if(pPosition < tableLine.getLineEnd())
                    {
                        lineCount = i;
                        break;
                    }
                    else
                    {
                        ++i;
                    }
                }

                return lineCount;
            }
        }
    }

    /**
     * A flagged width is a percentage of availableWidth: flagged 50 with 320 available gives 160.
     * Negative and unflagged widths are returned unchanged.
     */
    private int resolveWidth(int width, int availableWidth)
    {
        // flagged widths are percentages of the available width
        if(width >= 0 && (width & StyleDescriptor.FLAG_BIT_29) != 0)
        {
            return (width & ~StyleDescriptor.FLAG_BIT_29) * availableWidth / 100;
        }

        return width;
    }

    /**
     * The same invalidation as onScreenSizeChanged, without the log line.
     */
    public void resetLines()
    {
        for(int i = 0, lineCount = lines.size(); i < lineCount; i++)
        {
            ((TableRow)lines.elementAt(i)).invalidate();
        }
    }


    /**
     * One table row: its cells in column order, placeholders included, plus a lazily computed top
     * and height. Any query of the row's height, top or tallest cell renders the row first, which
     * lays out its cells and, through previousLine, every row above it.
     */
    private class TableRow
    {
        /**
         * Row color given at creation, -1 if none; cells without a color of their own start from
         * it.
         */
        private int backgroundColor;
        /**
         * Shared height of the row; only raiseHeight changes it, and only upward.
         */
        private int height;
        /**
         * Tallest cell height seen; for a row-spanning cell it can exceed the row's height.
         */
        private int maxCellHeight;
        private Vector cells;
        private TableLayout table;
        /**
         * Set at the end of render and cleared by invalidate; painting and collection skip rows
         * without it.
         */
        private boolean rendered;
        /**
         * Top y of the row inside the table; it starts at one spacing and is set by render.
         */
        private int lineY;
        private int lineEnd;

        public TableRow(TableLayout pTable, int pBackgroundColor)
        {
            table = null;
            rendered = false;
            lineY = 0;
            lineEnd = 0;
            cells = new Vector();
            backgroundColor = pBackgroundColor;
            height = 0;
            table = pTable;
            lineY = table.cellSpacing;
        }

        public void addCell(TableCell pCell)
        {
            cells.addElement(pCell);
        }

        public int size()
        {
            return cells.size();
        }

        /**
         * Clears the rendered flag on the row and the laid-out flag on each of its cells.
         */
        public void invalidate()
        {
            rendered = false;

            for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
            {
                TableCell cell = getCell(i);
                cell.invalidate();
            }
        }

        public TableCell getCell(int pIndex)
        {
            return (TableCell)cells.elementAt(pIndex);
        }

        public int getBackgroundColor()
        {
            return backgroundColor;
        }

        /**
         * Lays out every real cell not yet laid out, at its cellWidth, using a fresh
         * FrameConstructor that carries the table's style, indent, paragraph spacing and line
         * spacing. Heights are then reconciled: a single-row cell and its row grow to the taller
         * of the two, and a row-spanning cell is matched against the rows it covers. Finally the
         * row is placed one spacing below the previous row's bottom, and its tallest cell is
         * recorded.
         */
        public void render()
        {
            int cellCount = cells.size();

            for(int cellIndex = 0; cellIndex < cellCount; cellIndex++)
            {
                TableCell cell = getCell(cellIndex);

                if(!cell.isPlaceholder() && !cell.isLaidOut())
                {
                    FrameConstructor lFrameConstructor = new FrameConstructor(limiter);
                    lFrameConstructor.setDefaultStyle(table.style);
                    lFrameConstructor.layoutParams.setParagraphIndentation(table.textIndent);
                    lFrameConstructor.layoutParams.setParagraphSpacing(table.textSpacing);
                    lFrameConstructor.layoutParams.setLineSpacing(table.lineSpacing);
                    cell.layout(lFrameConstructor, table.imageFactory, table.style);

                    if(cell.rowSpan == 1)
                    {
                        if(cell.cellHeight > height)
                        {
                            raiseHeight(cell.cellHeight);
                        }
                        else
                        {
                            cell.cellHeight = height;
                        }
                    }
                    else
                    {
                        // For a row-spanning cell, the following rowSpan - 1 rows are rendered
                        // first and their cell heights at this column are summed.
                        TableRow currentLine = this;
                        int spannnedCellsHeight = 0;

                        for(int i = 1; i < cell.rowSpan; i++)
                        {
                            currentLine = table.nextLine(currentLine);
                            currentLine.render();
                            spannnedCellsHeight += currentLine.getCellHeightAt(cellIndex);
                        }

                        // The height the covered rows already provide: this row, the following
                        // rows' cells in this column, and one spacing between each pair of rows.
                        int total = spannnedCellsHeight + (height + table.cellSpacing * (cell.rowSpan - 1));

                        // If that is more than the cell's content needs, the cell grows to it;
                        // otherwise the surplus is spread over the rows by each row's share of the
                        // total.
                        if(total > cell.cellHeight)
                        {
                            cell.cellHeight = total;
                        }
                        else
                        {
                            // spread the spanning cell's height over the lines it covers
                            int cumulatedHeight = 0;
                            int totalIndex = 0;
                            int cellheight = cell.cellHeight;

                            for(currentLine = this; totalIndex < cell.rowSpan && currentLine != null; currentLine = table.nextLine(currentLine))
                            {
                                // Example: a cell of 300 over rows of 100 and 80 with spacing 4
                                // gives a total of 184. Row 0 gets 100 * 300 / 184 = 163. The last
                                // row gets 300 - 163 = 137, less the spacing, so 133, and 163 + 4
                                // + 133 = 300.
                                int lineHeight = currentLine.getHeight() * cellheight / total;

                                // The last row takes the remainder, so rounding loses nothing.
                                if(totalIndex == cell.rowSpan - 1)
                                {
                                    lineHeight = cellheight - cumulatedHeight;
                                }

                                // Rows after the first give up one spacing, because the gap above
                                // them is part of the spanned height.
                                if(totalIndex != 0)
                                {
                                    lineHeight -= table.cellSpacing;
                                }

                                currentLine.raiseHeight(lineHeight);
                                // applyRowSpan then stretches each cell of that row whose rowSpan
                                // matches to the full spanned height.
                                currentLine.applyRowSpan(cell.rowSpan, cellheight);
                                cumulatedHeight += lineHeight;
                                totalIndex++;
                            }
                        }
                    }
                }
            }

            // Querying the previous row renders it if needed, so rendering a row renders every row
            // above it; the first row sits one spacing from the top.
            TableRow prevLine = table.previousLine(this);
            int space = 0;

            if(prevLine != null)
            {
                space = prevLine.getLineY() + prevLine.getHeight();
            }

            setY(space + table.cellSpacing);
            rendered = true;
            computeMaxCellHeight();
        }

        public int getHeight()
        {
            if(!rendered)
            {
                render();
            }

            return height;
        }

        public int getMaxCellHeight()
        {
            if(!rendered)
            {
                render();
            }

            return maxCellHeight;
        }

        private int getLineY()
        {
            if(!rendered)
            {
                render();
            }

            return lineY;
        }

        /**
         * An index beyond the row returns the row's height without rendering; otherwise the row is
         * rendered and that cell's height is returned.
         */
        private int getCellHeightAt(int pIndex)
        {
            int sh = height;

            if(pIndex < cells.size())
            {
                if(!rendered)
                {
                    render();
                }

                TableCell cell = getCell(pIndex);
                sh = cell.cellHeight;
            }

            return sh;
        }

        /**
         * Only grows. Every shorter cell, placeholders included, is stretched to the new height,
         * and laid-out real cells re-align their content.
         */
        private void raiseHeight(int pHeight)
        {
            if(pHeight > height)
            {
                for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
                {
                    TableCell cell = getCell(i);

                    if(pHeight > cell.cellHeight)
                    {
                        cell.cellHeight = pHeight;

                        if(!cell.isPlaceholder() && cell.isLaidOut())
                        {
                            cell.alignContent();
                        }
                    }
                }

                this.height = pHeight;
            }
        }

        /**
         * Keeps the larger of the stored value and each cell's height.
         */
        private void computeMaxCellHeight()
        {
            for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
            {
                TableCell cell = getCell(i);

                if(cell.cellHeight > maxCellHeight)
                {
                    maxCellHeight = cell.cellHeight;
                }
            }
        }

        /**
         * Raises cells whose rowSpan equals pSpan to pCessionHeight, re-aligning those that are
         * laid out and real.
         */
        private void applyRowSpan(int pSpan, int pCessionHeight)
        {
            for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
            {
                TableCell cell = getCell(i);

                if(cell.rowSpan == pSpan && pCessionHeight > cell.cellHeight)
                {
                    cell.cellHeight = pCessionHeight;

                    if(!cell.isPlaceholder() && cell.isLaidOut())
                    {
                        cell.alignContent();
                    }
                }
            }
        }

        /**
         * All cells share the row's top, so a row-spanning cell starts at its first row.
         */
        private void setY(int pY)
        {
            for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
            {
                TableCell cell = getCell(i);
                cell.cellY = pY;
            }

            lineY = pY;
        }

        private void layoutColumns(int pLeftOffset)
        {
            int offset = 0;

            for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
            {
                TableCell cell = getCell(i);
                cell.cellX = pLeftOffset + offset;
                offset += cell.cellWidth;
            }
        }

        /**
         * Paints laid-out real cells only when the row is rendered and drawable, passing the
         * table's spacing as border width along with its border color. A false return stops
         * drawLines.
         */
        public boolean paint(Graphics canvas, int pLineBackgroundColor, int pOffsetX, int pOffsetY, int pDocumentX, int pDocumentY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
        {
            boolean painted = false;

            if(rendered && isDrawable(pOffsetY, pDocumentY, pClipTop, pClipBottom))
            {
                for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
                {
                    TableCell cell = getCell(i);

                    if(!cell.isPlaceholder() && cell.isLaidOut())
                    {
                        cell.paint(canvas, pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom, TableLayout.this.cellSpacing, pLineBackgroundColor, TableLayout.this.borderColor);
                    }
                }

                painted = true;
            }

            return painted;
        }

        /**
         * The non-short-circuit | runs both tests. A row is drawable when it ends above the clip
         * bottom or is at least as tall as the clip.
         */
        private boolean isDrawable(int pOffsetY, int pDocumentY, int pClipTop, int pClipBottom)
        {
            return fitsAbove(pOffsetY, pDocumentY, pClipTop, pClipBottom) | fillsHeight(pClipBottom - pClipTop);
        }

        /**
         * A row fits when both its bottom and its tallest cell's bottom, in screen coordinates,
         * lie strictly above pClipBottom. Example: origin 0, lineY 10, height 50 and clip bottom
         * 100 give 60, which fits.
         */
        private boolean fitsAbove(int pOffsetY, int pDocumentY, int pClipTop, int pClipBottom)
        {
            boolean visible = true;

            if(pDocumentY + pOffsetY + lineY + height >= pClipBottom)
            {
                visible = false;
            }
            else if(pDocumentY + pOffsetY + lineY + maxCellHeight >= pClipBottom)
            {
                visible = false;
            }

            return visible;
        }

        /**
         * True when the row's height, or its tallest cell's height, plus one spacing reaches
         * pHeight.
         */
        private boolean fillsHeight(int pHeight)
        {
            boolean std = false;

            if(height + cellSpacing >= pHeight)
            {
                std = true;
            }

            if(maxCellHeight + cellSpacing >= pHeight)
            {
                std = true;
            }

            return std;
        }

        /**
         * Loops up to the column count, which the padding in setAvailableWidth makes equal to the
         * row size.
         */
        public void collectHits(Vector pIntTripleVector, int pOffsetX, int pOffsetY, int pDocumentX, int pDocumentY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
        {
            for(int i = 0; i < getColumnCount(); i++)
            {
                TableCell cell = getCell(i);

                if(!cell.isPlaceholder() && cell.isLaidOut() && cell.isVisible(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom))
                {
                    cell.collectHits(pIntTripleVector);
                }
            }
        }

        /**
         * Same cell selection as collectHits, handing pIntTriple to each cell instead.
         */
        public void dispatchHits(IntTriple pIntTriple, int pOffsetX, int pOffsetY, int pDocumentX, int pDocumentY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
        {
            for(int i = 0; i < getColumnCount(); i++)
            {
                TableCell cell = getCell(i);

                if(!cell.isPlaceholder() && cell.isLaidOut() && cell.isVisible(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom))
                {
                    cell.addHandler(pIntTriple);
                }
            }
        }

        /**
         * Returns an empty vector when the row is not rendered or not drawable; otherwise returns
         * the areas of visible laid-out real cells in column order.
         */
        public Vector collectAreas(int pOffsetX, int pOffsetY, int pDocumentX, int pDocumentY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
        {
            Vector areas = new Vector();

            if(!rendered || !isDrawable(pOffsetY, pDocumentY, pClipTop, pClipBottom))
            {
                return areas;
            }

            for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
            {
                TableCell cell = getCell(i);

                if(!cell.isPlaceholder() && cell.isLaidOut() && cell.isVisible(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom))
                {
                    Vector cellAreas = cell.getAreas();
                    VectorUtils.addAll(areas, cellAreas);
                }
            }

            return areas;
        }

        public Vector collectOverlays(int pOffsetX, int pOffsetY, int pDocumentX, int pDocumentY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
        {
            Vector overlays = new Vector();

            if(!rendered || !isDrawable(pOffsetY, pDocumentY, pClipTop, pClipBottom))
            {
                return overlays;
            }

            for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
            {
                TableCell cell = getCell(i);

                if(!cell.isPlaceholder() && cell.isLaidOut() && cell.isVisible(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom))
                {
                    Vector cellOverlays = cell.getOverlays();
                    VectorUtils.addAll(overlays, cellOverlays);
                }
            }

            return overlays;
        }

        public Vector collectRegions(int pOffsetX, int pOffsetY, int pDocumentX, int pDocumentY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
        {
            Vector regions = new Vector();

            if(!rendered || !isDrawable(pOffsetY, pDocumentY, pClipTop, pClipBottom))
            {
                return regions;
            }

            for(int i = 0, cellCount = cells.size(); i < cellCount; i++)
            {
                TableCell tableCell = getCell(i);

                if(!tableCell.isPlaceholder() && tableCell.isLaidOut() && tableCell.isVisible(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom))
                {
                    Vector cellRegions = tableCell.getRegions();
                    VectorUtils.addAll(regions, cellRegions);
                }
            }

            return regions;
        }

        /**
         * Book position of the first element of the first real cell that has one, or -1 if there
         * is none; the flag stops both loops once it is found.
         */
        public int getFirstPosition()
        {
            int lFirstPosition = -1;
            boolean first = false;

            for(int i = 0, cellCount = cells.size(); i < cellCount && !first; i++)
            {
                TableCell currentCell = getCell(i);

                if(!currentCell.isPlaceholder())
                {
                    int elemCount = currentCell.elements.size();

                    for(int j = 0; j < elemCount && !first; j++)
                    {
                        LayoutElement elem = (LayoutElement)currentCell.elements.elementAt(j);
                        lFirstPosition = elem.getBookPosition();
                        first = true;
                    }
                }
            }

            return lFirstPosition;
        }

        /**
         * Mirrors getFirstPosition, scanning from the last cell and the last element and returning
         * that element's end position.
         */
        public int getLastPosition()
        {
            int lLastPosition = -1;
            boolean first = false;

            for(int i = cells.size() - 1; i >= 0 && !first; i--)
            {
                TableCell currentCell = getCell(i);

                if(!currentCell.isPlaceholder())
                {
                    for(int j = currentCell.elements.size() - 1; j >= 0 && !first; j--)
                    {
                        LayoutElement elem = (LayoutElement)currentCell.elements.elementAt(j);
                        lLastPosition = elem.getBookPositionOfEnd();
                        first = true;
                    }
                }
            }

            return lLastPosition;
        }

        public void setLineEnd(int pLineEnd)
        {
            lineEnd = pLineEnd;
        }

        public int getLineEnd()
        {
            return lineEnd;
        }
    }


    /**
     * One grid slot: either a real cell holding elements with their styles plus recorded areas and
     * markers, or a placeholder standing for part of a spanning cell. Real cells are measured by
     * measureWidths, laid out into a frame by layout, and then painted and queried through that
     * frame.
     */
    private class TableCell
    {
        /**
         * Rows covered; setAvailableWidth shortens it to the rows that exist.
         */
        public int rowSpan;
        public int colSpan;
        /**
         * Measured width including padding on both sides; setAvailableWidth may raise it for
         * spanning cells.
         */
        public int minWidth;
        public int maxWidth;
        public int columnIndex;
        /**
         * Top-left relative to the table, set by setAvailableWidth and by the row's setY.
         */
        public int cellX;
        public int cellY;
        public int cellWidth;
        /**
         * Content height after layout, later raised to the row height or the spanned height.
         */
        public int cellHeight;
        /**
         * CellEntry records for areas and markers in call order, each tagged with the element
         * count at the time it was recorded.
         */
        private Vector entries;
        /**
         * Created by layout and null before it, which is why callers check isLaidOut.
         */
        private DisplayableFrame frame;
        /**
         * -1 means paint with the color passed in.
         */
        private int backgroundColor;
        private int cellPadding;
        private int widthSpec;
        /**
         * 1 centers the content and 2 bottom-aligns it; any other value leaves it at the top.
         */
        private int verticalAlign;
        /**
         * Placeholders are never measured, laid out, painted or collected.
         */
        private boolean placeholder;
        /**
         * Book position given at creation, used as the position of the section break that opens
         * the cell's frame; padding placeholders get -1.
         */
        private int tag;
        /**
         * Parallel to styles: entry i of one belongs with entry i of the other.
         */
        private Vector elements;
        private Vector styles;
        /**
         * Lowest element bottom plus padding, set by layoutContent.
         */
        private int contentHeight;
        private boolean laidOut;
        /**
         * Shift already applied by alignContent, so a later call moves the content only by the
         * difference.
         */
        private int alignedOffset;

        public TableCell(int pColumnSpan, int pRowSpan, int pCellPadding, int pWidthSpec, int pBackgroundColor, int pVerticalAlign, boolean pPlaceholder, int pTag, StyleDescriptor pStyle)
        {
            laidOut = false;
            colSpan = pColumnSpan;
            rowSpan = pRowSpan;
            elements = new Vector();
            styles = new Vector();
            cellPadding = pCellPadding;
            widthSpec = pWidthSpec;
            verticalAlign = pVerticalAlign;
            placeholder = pPlaceholder;
            tag = pTag;
            entries = new Vector();
            backgroundColor = pBackgroundColor;
        }

        public void addElement(LayoutElement pLayoutElement, StyleDescriptor pStyleDescriptor)
        {
            styles.addElement(pStyleDescriptor);
            elements.addElement(pLayoutElement);
        }

        /**
         * Either an area to push or a marker to pop, tagged with the index of the element it
         * precedes.
         */
        private class CellEntry {
            private int type;
            private boolean hasArea;
            private int position;
            private ActiveArea area;
            private int index;

            public CellEntry(ActiveArea pArea, int pIndex, int pPosition) {
                hasArea = true;
                area = pArea;
                index = pIndex;
                position = pPosition;
            }

            /**
             * Used for markers; addMarker passes its position as the type, and flushEntries hands
             * that value to popArea.
             */
            public CellEntry(int pType, int pIndex) {
                hasArea = false;
                type = pType;
                index = pIndex;
            }

            public final int getIndex() {
                return index;
            }

            public final boolean hasArea() {
                return hasArea;
            }

            public final ActiveArea getArea() {
                return area;
            }

            public final int getPosition() {
                return position;
            }

            public final int getType() {
                return type;
            }
        }

        ActiveArea getActiveArea()
        {
            if(entries.size() > 0)
            {
                return ((CellEntry)entries.elementAt(entries.size() - 1)).area;
            }
            else
            {
                return null;
            }
        }

        public void addArea(ActiveArea pArea, int pPosition)
        {
            CellEntry entry = new CellEntry(pArea, elements.size(), pPosition);
            entries.addElement(entry);
        }

        public void addMarker(int pPosition)
        {
            CellEntry entry = new CellEntry(pPosition, elements.size());
            entries.addElement(entry);
        }

        /**
         * Replays at most one entry: the one at pIndex, if it was recorded at element index
         * pPreviousIndex. Returns pIndex plus one when it replays an entry, or pIndex unchanged
         * otherwise.
         */
        private int flushEntries(FrameConstructor pFrameConstructor, int pPreviousIndex, int pIndex)
        {
            int lIndex = pIndex;

            if(lIndex < entries.size())
            {
                CellEntry entry = (CellEntry)entries.elementAt(lIndex);

                if(entry.getIndex() == pPreviousIndex)
                {
                    if(entry.hasArea())
                    {
                        pFrameConstructor.pushArea(entry.getArea(), entry.getPosition());
                    }
                    else
                    {
                        pFrameConstructor.popArea(entry.getType());
                    }

                    lIndex++;
                }
            }

            return lIndex;
        }

        /**
         * Feeds the cell's elements to the frame constructor, replaying each recorded area or
         * marker just before the element it was recorded against, then measures the content
         * height.
         */
        private void layoutContent(FrameConstructor pFrameConstructor)
        {
            int i = 0;
            StyleDescriptor style = null;
            LayoutElement layoutElement = null;
            int elementsCount = elements.size();
            int index;

            for(index = 0; index < elementsCount; index++)
            {
                int oldIndex;

                // replay every area and marker recorded before this element
                do
                {
                    oldIndex = i;
                    i = flushEntries(pFrameConstructor, index, i);
                }
                while(oldIndex != i);

                style = (StyleDescriptor)styles.elementAt(index);
                layoutElement = (LayoutElement)elements.elementAt(index);
                pFrameConstructor.applyDisplay(style);
                pFrameConstructor.addElement(layoutElement);
            }

            int oldIndex;

            // Entries recorded after the last element; index now equals the element count.
            do
            {
                oldIndex = i;
                i = flushEntries(pFrameConstructor, index, i);
            }
            while(oldIndex != i);

            // When the cell had elements, a LINE break in the last element's style closes its
            // final line.
            if(layoutElement != null)
            {
                BreakElement breakElement = new BreakElement(BreakElement.LINE, style.getProperties(), layoutElement.getBookPositionOfEnd());
                pFrameConstructor.addElement(breakElement);
            }

            // index is reused as the running bottom, starting at the padding, so content ending
            // above it leaves a height of twice the padding. Example: padding 3 and a lowest
            // element bottom of 40 give 43.
            index = cellPadding;
            int i2 = 0;

            for(int elementCount = pFrameConstructor.elements.size(); i2 < elementCount; i2++)
            {
                layoutElement = (LayoutElement)pFrameConstructor.elements.elementAt(i2);

                if(layoutElement.getY() + layoutElement.getHeight() > index)
                {
                    index = layoutElement.getY() + layoutElement.getHeight();
                }
            }

            contentHeight = index + cellPadding;
            laidOut = true;
        }

        public void invalidate()
        {
            laidOut = false;
        }

        public boolean isLaidOut()
        {
            return laidOut;
        }

        private int getContentHeight()
        {
            return contentHeight;
        }

        public final boolean isPlaceholder()
        {
            return placeholder;
        }

        private void raiseMaxWidth(int pWidth)
        {
            if(pWidth > maxWidth)
            {
                maxWidth = pWidth;
            }
        }

        /**
         * minWidth is the widest unbreakable run: consecutive text or word-group elements add up,
         * and any other element resets the run and counts alone. maxWidth is the widest line, with
         * lines split at blank elements that are not SPACE breaks. Example: text of 20 and 15, a
         * non-text, non-blank element of 10, then text of 30, with padding 2: min is 35 + 4 = 39
         * and max is 75 + 4 = 79.
         */
        public void measureWidths()
        {
            int elementCount = elements.size();
            minWidth = 0;
            maxWidth = 0;
            int lineWidth = 0;
            int wordWidth = 0;

            for(int elementIndex = 0; elementIndex < elementCount; elementIndex++)
            {
                LayoutElement element = (LayoutElement)elements.elementAt(elementIndex);

                if(!element.isText() && !element.isWordGroup())
                {
                    wordWidth = 0;

                    if(element.getWidth() > minWidth)
                    {
                        minWidth = element.getWidth();
                    }
                }
                else
                {
                    wordWidth += element.getWidth();

                    if(wordWidth > minWidth)
                    {
                        minWidth = wordWidth;
                    }
                }

                if(element.isBlank() && ((BreakElement)element).type != BreakElement.SPACE)
                {
                    raiseMaxWidth(lineWidth);
                    lineWidth = 0;
                }

                lineWidth += element.getWidth();
            }

            raiseMaxWidth(lineWidth);
            minWidth += 2 * cellPadding;
            maxWidth += 2 * cellPadding;
        }

        /**
         * Lays the content out in a frame cellWidth wide and Integer.MAX_VALUE tall, so height
         * never breaks the content; the frame opens with a section break at the cell's tag.
         * Content bounds start at cellPadding and are cellWidth - cellPadding wide, or cellPadding
         * if that is negative. cellHeight then takes the content height, and alignment restarts
         * from zero.
         */
        public void layout(FrameConstructor pFrameConstructor, ImageFactory pImageFactory, StyleDescriptor pStyleDescriptor)
        {
            System.currentTimeMillis();
            int lHeight = 2147483647;
            LayoutedFrame lFrame = new LayoutedFrame(pImageFactory, cellWidth, lHeight, false);
            BreakElement elem = new BreakElement(BreakElement.SECTION_BREAK, pStyleDescriptor.getProperties(), tag);
            lFrame.initPage(new LayoutElement[] {elem}, tag, new TagAndAttributeStack());
            int width = cellWidth - cellPadding;

            if(width < 0)
            {
                width = cellPadding;
            }

            pFrameConstructor.layoutParams.setBounds(cellPadding, cellPadding, width, lHeight);
            pFrameConstructor.startLayout(lFrame, lFrame);
            pFrameConstructor.lineCursor.reset();
            System.currentTimeMillis();
            layoutContent(pFrameConstructor);
            System.currentTimeMillis();
            pFrameConstructor.finishPage();
            cellHeight = getContentHeight();
            alignedOffset = 0;
            frame = new DisplayableFrame();
            frame.setFrame(lFrame);
        }

        /**
         * Sets the frame height to cellHeight and shifts the elements for alignment; it needs the
         * frame that layout creates. Example: a centered cell of 100 with content of 60 shifts by
         * 20; if the cell later grows to 140, it shifts another 20.
         */
        public void alignContent()
        {
            frame.frame.height = cellHeight;
            int i;

            switch(verticalAlign)
            {
                case 1:
                    i = (cellHeight - getContentHeight()) / 2 - alignedOffset;

                    for(int j = 0; j < frame.frame.elements.size(); j++)
                    {
                        LayoutElement elem = (LayoutElement)frame.frame.elements.elementAt(j);
                        elem.setY(elem.getY() + i);
                    }

                    alignedOffset += i;
                    break;

                case 2:
                    i = cellHeight - getContentHeight() - alignedOffset;

                    for(int j = 0; j < frame.frame.elements.size(); j++)
                    {
                        LayoutElement elem = (LayoutElement)frame.frame.elements.elementAt(j);
                        elem.setY(elem.getY() + i);
                    }

                    alignedOffset += i;
                    break;
            }
        }

        /**
         * Returns false without drawing when the cell is outside the clip. Otherwise it draws
         * pBorderWidth rectangles, each one pixel further outside the cell (width 2 gives rings at
         * 1 and 2), then paints the frame over the cell's area.
         */
        public boolean paint(Graphics pGraphics, int pOffsetX, int pOffsetY, int pDocumentX, int pDocumentY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom, int pBorderWidth, int pLineBackgroundColor, int pBorderColor)
        {
            if(!isVisible(pOffsetX, pOffsetY, pDocumentX, pDocumentY, pClipLeft, pClipTop, pClipRight, pClipBottom))
            {
                return false;
            }

            int backgroundColor = pLineBackgroundColor;
            int borderColor = pBorderColor;

            if(this.backgroundColor != -1)
            {
                backgroundColor = this.backgroundColor;

                // Example: a background of 0x804020 gives a border of 0x402010.
                if(borderColor == -1)
                {
                    // default border: the cell background at half brightness
                    borderColor = ((0xff & backgroundColor >> 16) / 2 << 16) + ((0xff & backgroundColor >> 8) / 2 << 8) + (0xff & backgroundColor >> 0) / 2;
                }
            }

            // When there is no color at all, the border uses 0.
            if(borderColor == -1)
            {
                borderColor = 0;
            }

            pGraphics.setColor(borderColor);

            for(int borderIndex = 1; borderIndex <= pBorderWidth; borderIndex++)
            {
                pGraphics.drawRect(cellX + pDocumentX + pOffsetX - borderIndex, cellY + pDocumentY + pOffsetY - borderIndex, cellWidth + borderIndex * 2 - 1, cellHeight + borderIndex * 2 - 1);
            }

            frame.paintPage(pGraphics, cellX + pDocumentX + pOffsetX, cellY + pDocumentY + pOffsetY, cellWidth, cellHeight, backgroundColor, false);
            return true;
        }

        /**
         * Visible when the cell's rectangle, in screen coordinates, extends past the clip's left
         * and top edges and starts no further than its right and bottom edges.
         */
        public boolean isVisible(int pOffsetX, int pOffsetY, int pDocumentX, int pDocumentY, int pClipLeft, int pClipTop, int pClipRight, int pClipBottom)
        {
            boolean visible = true;

            if(pDocumentX + pOffsetX + cellX + cellWidth > pClipLeft && pDocumentY + pOffsetY + cellY + cellHeight > pClipTop)
            {
                if(pDocumentX + pOffsetX + cellX > pClipRight || pDocumentY + pOffsetY + cellY > pClipBottom)
                {
                    visible = false;
                }
            }
            else
            {
                visible = false;
            }

            // a cell taller than the visible area stays visible while it overlaps it
            if(cellHeight > pClipBottom - pDocumentY && pDocumentY + pOffsetY + cellY < pClipBottom && pDocumentY + pOffsetY + cellY + cellHeight > pClipTop && pDocumentX + pOffsetX + cellX < pClipRight && pDocumentX + pOffsetX + cellX + cellWidth > pClipLeft)
            {
                visible = true;
            }

            return visible;
        }

        /**
         * This method and those below delegate to the frame, so the cell must be laid out first.
         */
        public void collectHits(Vector pHits)
        {
            frame.frame.setDecorations(pHits);
        }

        public void addHandler(IntTriple pIntTriple)
        {
            frame.wordSelector.setDecoration(pIntTriple);
        }

        public void updateOffsets(int pAreaOffset, int pOverlayOffset, int pLeftOffset, int pTopOffset)
        {
            frame.wordSelector.layoutRuns(pAreaOffset, pOverlayOffset, pLeftOffset, pTopOffset);
        }

        public void reset()
        {
            frame.wordSelector.reset();
        }

        public Vector getAreas()
        {
            return frame.wordSelector.getRuns();
        }

        public Vector getOverlays()
        {
            return frame.wordSelector.getLineInfos();
        }

        public Vector getRegions()
        {
            return frame.wordSelector.getActiveSpans();
        }
    }
}
