/*
 * Reorders and positions one page's layout elements for bidirectional text. render takes the input
 * elements up to the line that reaches targetEnd and regroups them into paragraphs, each ending at
 * a LINE or PAGE_END break. It rewraps each paragraph's text to the line width, splits every line
 * into direction runs, and gives each resulting element an x and y. buildParaContext collects the
 * paragraph text with one book position per character; splitIntoLines and assignElements turn that
 * into LineContext objects holding elements and a key-sorted render order. justifyLine or
 * alignLine then place those elements from the left edge for LTR paragraphs or from the right edge
 * for RTL ones. The failures these steps check for make render return null instead of a partial
 * result.
 */
package com.ralvavex.common.library.reader;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.i18n.text.BidiUtil;
import com.amazon.system.drawing.Font;
import com.amazon.system.util.FontMetricsProvider;
import com.ralvavex.common.MobiBidiSupportCommon;
import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.TextProperties;

import java.awt.FontMetrics;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Lays out the elements of a page line by line, ordering and positioning them according to the
 * direction of each paragraph.
 */
class BidiRenderer {


    private static final Log LOG = Log.getLogger("BidiRendering");
    /**
     * Charset used to count each character's encoded bytes when deriving book positions.
     */
    private static final Charset charset = MobiBidiSupportCommon.getUtf8Charset();


    private static final String SPACE_TEXT = " ";
    /**
     * Encoded size of one space, used to find where a SPACE break at element index 0 starts.
     */
    private static final int spaceByteLength = SPACE_TEXT.getBytes(charset).length;

    /**
     * Subtracted from a PAGE_END's end position when that break is the first element.
     */
    private static final int LINE_BREAK_WIDTH = 2;
    /**
     * A LINE break at index 0 is treated as starting where it ends.
     */
    private static final int NO_OFFSET = 0;

    /**
     * Render-order keys for a line's extra space and its closing break; they sort after every run
     * key as long as a display line is shorter than 50000 characters.
     */
    private static final int EXTRA_ELEMENT_KEY = 50000;
    private static final int END_BREAK_KEY = 99999;
    private static final boolean USE_BIDI = true;

    private static final int MAX_CHARS = 200;


    /**
     * Returns the rewrapped page, or null when a paragraph cannot be validated or split into
     * lines. input.lineEnds needs at least one entry, since findLineEndIndex must yield at least 1
     * for the lookup below.
     */
    static RenderResult render(RenderInput input) {
        if (Log.isDebugEnabled()) {
            LOG.debug("In BidiRender pe_sz=" + input.elements.size() + " el_sz=" + input.lineEnds.size() + " lastLineEnds=" + input.lineEnds.lastElement());
        }

        RenderResult result = new RenderResult(new ArrayList<LayoutElement>(), new ArrayList<Integer>());

        int curElemIdx = 0;
        int curLineNumInPage = 0;

        int lineEndIdx = findLineEndIndex(input);

        // lineEnds holds exclusive element ends, so subtracting one gives the inclusive index of
        // the last element to rewrap; e.g. lineEndIdx 2 with lineEnds [3,7,12] gives 6.
        int lastElementIdx = input.lineEnds.elementAt(lineEndIdx - 1).intValue() - 1;
        
        // Copy the leading SECTION_BREAK and PAGE_END BreakElements, if any 
        while (curElemIdx <= lastElementIdx) {
            LayoutElement fe = input.elements.elementAt(curElemIdx);
            if (!fe.isBlank()) {
                break;
            }

            // Blank elements are cast to BreakElement; the copy stops at the first non-blank
            // element or break of another type, which then opens the first paragraph.
            BreakElement be = (BreakElement) fe;
            if (be.type == BreakElement.SECTION_BREAK || be.type == BreakElement.PAGE_END) {
                result.elements.add(be);
            } else {
                break;
            }
            curElemIdx++;
        }

        while (curElemIdx <= lastElementIdx) {
            // Extract paragraph
            ParaContext rpc = buildParaContext(input, curElemIdx, lastElementIdx);

            // The paragraph range includes its closing LINE or PAGE_END break, so the next
            // paragraph starts just after endIndex.
            curElemIdx = rpc.endIndex + 1;
            if (Log.isDebugEnabled()) {
                LOG.debug("CurElem[" + curElemIdx + "] rpc.wm=" + (rpc.isWellFormed() || rpc.isEndBreakOnly()) + " rpc_len=[" + rpc.text.length() + "]");
            }
            
            if (rpc.isEndBreakOnly() || rpc.isWellFormed()) {
                ArrayList<LineContext> rlcs = buildLineContexts(input, rpc, curLineNumInPage);
                if (rlcs.isEmpty()) {
                    // An empty list means validation or wrapping failed; the whole page result is
                    // dropped rather than returned half-built.
                    result = null;
                    break;
                }

                int rlcs_sz = rlcs.size();
                for (int i = 0; i < rlcs_sz; ++i) {
                    LineContext rlc = rlcs.get(i);
                    if (Log.isDebugEnabled()) {
                        LOG.debug("rlc.wm=" + rlc.isValid() + " rlc.line=\"" + rlc.line + "\"");
                    }
                    // Clamping to the last original line makes extra lines from rewrapping reuse
                    // that line's y; e.g. with lineEndIdx 3, output line index 4 uses yPerLine[2].
                    int yoffset = input.yPerLine.elementAt(Math.min(curLineNumInPage, lineEndIdx - 1)).intValue();

                    // Every line but the last of a paragraph is justified; the last keeps natural
                    // spacing.
                    if (i < rlcs_sz - 1) {
                        justifyLine(rlc, yoffset, input.left, input.right);
                    } else {
                        alignLine(rlc, yoffset, input.left, input.right);
                    }

                    result.elements.addAll(rlc.elements);
                    // Each entry is the running element count, i.e. the exclusive end of this line
                    // in result.elements.
                    result.lineEnds.add(Integer.valueOf(result.elements.size()));

                    // paraSplitIndex ends up as the element count after the last line that still
                    // falls within the original line count.
                    if (curLineNumInPage < lineEndIdx) {
                        result.paraSplitIndex = result.elements.size();
                    }
                    curLineNumInPage++;
                }
                // Once the original line count is reached, the rest of the input elements are
                // passed through unpositioned and processing stops.
                if (curLineNumInPage >= lineEndIdx) {
                    // Append all other elements
                    if (curElemIdx < input.elements.size()) {
                        result.elements.addAll(input.elements.subList(curElemIdx, input.elements.size()));
                    }
                    break;
                }
            } else {
                // This should not hit.
                LOG.error("MobiBidiFatal paraContext was not Well Made. PageLocations[Start:" + input.elements.firstElement().getBookPosition() + ";End:" + input.elements.lastElement().getBookPositionOfEnd() + "]");
                result = null;
                break;
            }
        }
        return result;
    }

    /**
     * Returns how many lines to process: scanning lineEnds from the end, an entry equal to
     * targetEnd counts the lines up to it, and the first smaller entry counts one more line, the
     * one crossing targetEnd. With lineEnds [3,7,12], targetEnd 7 gives 2 and targetEnd 9 gives 3.
     */
    private static int findLineEndIndex(RenderInput input) {
        int lineEndIdx = -1;
        for (int idx = input.lineEnds.size(); idx > 0; idx--) {
            int element = input.lineEnds.elementAt(idx - 1).intValue();

            if (element == input.targetEnd) {
                lineEndIdx = idx;
                break;
            } else if (element < input.targetEnd) {
                lineEndIdx = idx + 1;
                break;
            }
        }
        if (lineEndIdx == -1) {
            // When every entry exceeds targetEnd, all lineEnds entries are counted.
            lineEndIdx = input.lineEnds.size();
        }
        return lineEndIdx;
    }

    /**
     * Positions a non-final line and widens its SPACE breaks toward the full width; returns false
     * without positioning anything when the line has no render order.
     */
    private static boolean justifyLine(LineContext rlc, int yoffset, int left, int right) {
        if (null == rlc.renderOrder || rlc.renderOrder.isEmpty()) {
            return false;
        }
        int x0 = 0;
        if (rlc.para.ltr) {
            x0 = left;
        } else {
            x0 = right;
        }
        int lineWidth = right - left;
        int widthToExpand = lineWidth - rlc.usedWidth;
        int expandPerSpace = 0;

        if (Log.isDebugEnabled()) {
            LOG.debug("lineWidth=" + lineWidth + " widthToExpand=" + widthToExpand);
        }

        // spaceWidth is only set when assignElements met a space run, so a positive spaceWidth
        // means spaceCount is at least one and the division never sees zero.
        if (widthToExpand > 0 && rlc.spaceWidth > 0) {
            int calculatedExpandPerSpace = widthToExpand / rlc.spaceCount;
            int maxExpandPerSpace = rlc.spaceWidth * 2;
            
            if (Log.isDebugEnabled()) {
                LOG.debug("expansionPerSpace" + calculatedExpandPerSpace + " allowedExpansionPerSpace" + maxExpandPerSpace);
            }

            // Expansion per space is capped at twice the space width, so a sparse line can stay
            // short of the far edge. E.g. width 600, used 540, four spaces of 10: 60/4 = 15 is
            // under the cap 20, so each space becomes 25; with two spaces 30 is capped to 20 and
            // the line ends 20 short.
            expandPerSpace = Math.min(calculatedExpandPerSpace, maxExpandPerSpace);
        }

        int idx = 0;
        for (Map.Entry<Integer, LayoutElement> e : rlc.renderOrder) {
            LayoutElement elem = e.getValue();

            if (Log.isDebugEnabled()) {
                LOG.debug("RenderingOrder[" + idx + "] text=[" + elem.toString() + "]");
            }

            int elemWidth = elem.getWidth();
            // Every SPACE break in the render order is widened, including the line's extra
            // trailing space element, which spaceCount and usedWidth do not include.
            if (elem.isBlank() && (BreakElement.SPACE == ((BreakElement) elem).type)) {
                elemWidth += expandPerSpace;
            }

            // x0: X coordinate for next element, for the current direction, either LTR or RTL 
            // Set the position of curent element for the rendering
            elem.setX(rlc.para.ltr ? x0 : (x0 - elemWidth));
            elem.setY(yoffset);

            // advance x0 
            if (rlc.para.ltr) {
                x0 += elemWidth;
            } else {
                // RTL moves the cursor leftward: from right edge 600, an element of width 50 gets
                // x 550 and the next one ends at 550.
                x0 -= elemWidth;
            }
            idx++;
        }
        return true;
    }
    
    /**
     * Positions the elements of a line in rendering order without expanding the spaces.
     */
    private static boolean alignLine(LineContext rlc, int yoffset, int left, int right) {
        // Used for a paragraph's final line and for break-only lines, so these start flush at the
        // paragraph's leading edge with no space expansion.
        if (null == rlc.renderOrder || rlc.renderOrder.isEmpty()) {
            return false;
        }
        int x0 = 0;
        
        if (rlc.para.ltr) {
            x0 = left;
        } else {
            x0 = right;
        }
        
        int idx = 0;
        for (Map.Entry<Integer, LayoutElement> e : rlc.renderOrder) {
            LayoutElement elem = e.getValue();

            if (Log.isDebugEnabled()) {
                LOG.debug("RenderingOrder[" + idx + "] text=[" + elem.toString() + "]");
            }

            int elemWidth = elem.getWidth();

            // x0: X coordinate for next element, for the current direction, either LTR or RTL 
            // Set the position of curent element for the rendering
            elem.setX(rlc.para.ltr ? x0 : (x0 - elemWidth));
            elem.setY(yoffset);

            // advance x0 
            if (rlc.para.ltr) {
                x0 += elemWidth;
            } else {
                x0 -= elemWidth;
            }
            idx++;
        }
        return true;
    }

    /**
     * Converts each wrapped line into layout elements: runs that are a single space become SPACE
     * breaks and every other run becomes a TextElement, each stored under a key that fixes its
     * render order. It also sums usedWidth and counts spaces for justifyLine, then appends the
     * line's extra space and, on the paragraph's last line, the closing break.
     */
    private static void assignElements(ParaContext pc, ArrayList<LineContext> lcs) {
        // Assign the layout elements
        int lines_sz = lcs.size();
        for (int idx = 0; idx < lines_sz; ++idx) {
            LineContext rlc = lcs.get(idx);
            
            Set<Map.Entry<Integer, MobiBidiUtils.BidiSegment>> segments = MobiBidiUtils.splitBidiRuns(rlc.displayLine, rlc.para.ltr);
            if (Log.isDebugEnabled()) {
                LOG.debug("Line[" + idx + "] line=[" + rlc.line + "]");
            }

            TreeMap<Integer, LayoutElement> displayOrder = new TreeMap<Integer, LayoutElement>();

            rlc.elements = new ArrayList<LayoutElement>();
            for (Map.Entry<Integer, MobiBidiUtils.BidiSegment> e : segments) {
                MobiBidiUtils.BidiSegment seg = e.getValue();
                LayoutElement elem = null;
                if (SPACE_TEXT.equals(seg.getText())) {
                    // The index is the line's offset in the paragraph plus the run start, so the
                    // break takes the book position recorded after that space character.
                    elem = new BreakElement(BreakElement.SPACE, rlc.para.properties, rlc.para.charPositions.get(rlc.offset + seg.getStart()).intValue());
                    rlc.spaceCount++;
                    rlc.spaceWidth = elem.getWidth();
                } else {
                    String strElem = seg.getText();
                    if (!seg.isEvenLevel())
                    {
                        strElem = MobiBidiUtils.wrapRtl(strElem);
                    }
                    // The element takes the book position recorded after the run's last character,
                    // at offset + start + length - 1 in charPositions.
                    elem = new TextElement(new StrDescriptor(strElem), rlc.para.properties, rlc.para.charPositions.get(rlc.offset + seg.getStart() + seg.getText().length() - 1).intValue(), seg.isEvenLevel());
                }
                
                // RTL paragraphs are laid out in reverse of the visual order
                int reversedLO = rlc.para.ltr ? seg.getLogicalStart() : (rlc.displayLine.length() - seg.getLogicalStart());
                if (Log.isDebugEnabled()) {
                    LOG.debug("TokenId[" + seg.getId() + "] lo=" + seg.getStart() + " vo[" + seg.getLogicalStart() + "] renderingOrder[" + reversedLO + "] ltr=" + seg.isEvenLevel() + " txt[" + seg.getText() + "] fe_txt[" + elem.toString() + "] lengthBytes=" + seg.getText().getBytes(charset).length);
                }
                // A repeated key replaces the earlier element in displayOrder, while both elements
                // stay in rlc.elements and usedWidth.
                displayOrder.put(Integer.valueOf(reversedLO), elem);
                rlc.elements.add(elem);
                // usedWidth covers the runs only; the extra element and the end break add nothing
                // to it.
                rlc.usedWidth += elem.getWidth();
            }

            if (null != rlc.extraElement) {
                displayOrder.put(Integer.valueOf(EXTRA_ELEMENT_KEY), rlc.extraElement);
                rlc.elements.add(rlc.extraElement);
            }

                       // Only the paragraph's last line carries the closing LINE or PAGE_END
                       // break, rebuilt from the paragraph's end type and position.
                       if (idx == lines_sz - 1) {
                           if (pc.endBreakType != -1) {
                               BreakElement be = new BreakElement(pc.endBreakType, pc.properties, pc.endBookPos);
                               displayOrder.put(Integer.valueOf(END_BREAK_KEY), be);
                               rlc.elements.add(be);
                           } 
                       }
            // renderOrder is the TreeMap's entry set, so it iterates in ascending key order.
            rlc.renderOrder = displayOrder.entrySet();
        }
    }

    /**
     * Wraps the paragraph text to the page width with the font's metrics and adds one LineContext
     * per wrapped line, tracking where each line starts in pc.text. Returns false without adding
     * lines when the font gives no metrics, wrapping throws, or no lines come back.
     */
    private static boolean splitIntoLines(RenderInput input, ParaContext pc, ArrayList<LineContext> lcs, int curLineNumInPage) {
        Font font = pc.properties.getFont();
        if (font instanceof FontMetricsProvider) {
            FontMetrics metrics = ((FontMetricsProvider) font).getFontMetrics();
            List<String> lines = null;
            int lines_sz = 0;                                                 
            try {
                // The last argument is the number of y positions left plus one; e.g. 20 positions
                // with curLineNumInPage 17 passes 4.
                lines = StringUtil.wrapText(metrics, pc.text, input.right - input.left, input.yPerLine.size() - curLineNumInPage + 1);
            } catch (Exception ex) {
                LOG.error("MobiBidiFatal Exception in splitIntoLines PageLocations[Start:" + input.elements.firstElement().getBookPosition() + ";End:" + input.elements.lastElement().getBookPositionOfEnd() + "]", ex);
                return false;
            }
            
            if (null != lines && !lines.isEmpty()) {
                int offset = 0;
                lines_sz = lines.size();
                String prevLine = null;
                String nextLine = null;
                for (int idx = 0; idx < lines_sz; ++idx) {
                    BreakElement cbe = null;
                    nextLine = (idx + 1) < lines_sz ? lines.get(idx + 1) : null;                                               
                    String line = lines.get(idx);
                    int subStr_offset = 0;
                    if (null != nextLine) {
                        // Despite its name this is a char index into pc.text: where the next line
                        // would begin if nothing were dropped between the lines.
                        int byteOffset = offset + line.length();
                        // subStr_offset counts the characters skipped before nextLine. For text
                        // "ab cd" wrapped as "ab" and "cd", byteOffset is 2 and "cd" is found at 1
                        // in " cd", so a SPACE break takes charPositions[2] and the next offset
                        // becomes 3.
                        subStr_offset = pc.text.substring(byteOffset).indexOf(nextLine);
                        if (subStr_offset != 0) {
                            

                            cbe = new BreakElement(BreakElement.SPACE, pc.properties, pc.charPositions.get(byteOffset + subStr_offset - 1));
                        }
                    }
                    // The display text depends on the neighbouring lines and the paragraph
                    // direction, which is why prevLine is carried across iterations.
                    String dlTxt = MobiBidiUtils.wrapWithDirection(prevLine, line, nextLine, pc.ltr);
                    lcs.add(new LineContext(pc, line, dlTxt, offset, cbe));
                    offset += line.length() + subStr_offset;
                    prevLine = line;
                }
            } else {
                LOG.error("MobiBidiFatal Empty Lines from splitIntoLines curLineNum=" + curLineNumInPage + " PageLocations[Start:" + input.elements.firstElement().getBookPosition() + ";End:" + input.elements.lastElement().getBookPositionOfEnd() + "]");
                return false;
            }
        } else {
            LOG.error("MobiBidiFatal Font is not a FontMetricsProvider.");
            return false;
        }
        return true;
    }

    /**
     * Returns the paragraph's line contexts, or an empty list when the paragraph is not well
     * formed or splitting fails; render treats an empty list as failure. A paragraph holding only
     * its closing break yields one line whose sole element is that break, keyed 0.
     */
    private static ArrayList<LineContext> buildLineContexts(RenderInput input, ParaContext pc, int curLineNumInPage) {
        ArrayList<LineContext> rlcs = new ArrayList<LineContext>();
        if (pc.isWellFormed()) {
            if (pc.isEndBreakOnly()) {
                ArrayList<LayoutElement> elements = new ArrayList<LayoutElement>(1);
                TreeMap<Integer, LayoutElement> displayOrder = new TreeMap<Integer, LayoutElement>();
                BreakElement be = new BreakElement(pc.endBreakType, pc.properties, pc.endBookPos);
                displayOrder.put(Integer.valueOf(0), be);
                elements.add(be);
                rlcs.add(new LineContext(pc, elements, displayOrder.entrySet()));
            } else if (splitIntoLines(input, pc, rlcs, curLineNumInPage)) {
                assignElements(pc, rlcs);
            } else {
                LOG.error("MobiBidiFatal Unable to populate lines to lineContexts");
            }
        } else {
            LOG.error("MobiBidiFatal Something Wrong with Para Context curLineNum=" + curLineNumInPage + " PageLocations[Start:" + input.elements.firstElement().getBookPosition() + ";End:" + input.elements.lastElement().getBookPositionOfEnd() + "]");
        }
        return rlcs;
    }

    /**
     * Gives the book position at which element curElemIdx starts, used as the base for its
     * characters' positions. Normally that is the preceding element's end position; when that
     * equals the current element's end and the preceding element is not blank, the last collected
     * character position is used instead. Returns -1 when the index is out of range or the first
     * element's type is unhandled.
     */
    private static int calculateBookPos(RenderInput input, ParaContext pc, int curElemIdx) {
        int bookPosition = -1;

        if (curElemIdx > 0 && curElemIdx < input.elements.size()) {
            LayoutElement prevElem = input.elements.elementAt(curElemIdx - 1);
            bookPosition = prevElem.getBookPositionOfEnd();

            if (bookPosition == input.elements.elementAt(curElemIdx).getBookPositionOfEnd() && !prevElem.isBlank()) {
                // Use the position of the last character collected so far
                if (!pc.charPositions.isEmpty()) {
                    bookPosition = pc.charPositions.get(pc.charPositions.size() - 1);
                } else {
                    LOG.error("MobiBidiFatal Calculate Book Pos from last char when empty para.");
                }
            }
        } else if (curElemIdx == 0) {
            // With no predecessor, prevElem here is the element at index 0 itself, and its start
            // is its end minus its own length: the encoded text length for word and text elements,
            // a space's byte length for SPACE, 2 for PAGE_END and nothing for LINE.
            LOG.error("MobiBidiFatal Every page starts with BreakElement.PAGE_BEGIN");

            LayoutElement prevElem = input.elements.elementAt(curElemIdx);
            int lastBookPosition = prevElem.getBookPositionOfEnd();

            if (prevElem.isWordGroup()) {
                bookPosition = lastBookPosition - ((WordElement) prevElem).text.toString().getBytes(charset).length;
            } else if (prevElem.isText()) {
                bookPosition = lastBookPosition - ((TextElement) prevElem).text.toString().getBytes(charset).length;
            } else if (prevElem.isBlank()) {
                BreakElement lle = (BreakElement) prevElem;
                if (lle.type == BreakElement.SPACE) {
                    bookPosition = lastBookPosition - spaceByteLength;
                } else if (lle.type == BreakElement.PAGE_END) {
                    bookPosition = lastBookPosition - LINE_BREAK_WIDTH;
                } else if (lle.type == BreakElement.LINE) {
                    bookPosition = lastBookPosition - NO_OFFSET;
                }
            }
        }
        return bookPosition;
    }

    /**
     * Collects one paragraph from startIdx: text and word elements and SPACE breaks are
     * concatenated, with a book position per character, until a LINE or PAGE_END break ends the
     * paragraph and is recorded as its end break. Other element kinds are logged and add no text.
     * Properties come from the last text element, or from the end break when no text came first.
     */
    private static ParaContext buildParaContext(RenderInput input, int startIdx, int lastElementIdx) {
        ParaContext pc = new ParaContext();
        pc.charPositions = new ArrayList<Integer>();

        StringBuilder sb = new StringBuilder();
        TextProperties properties = null;
        int curElemIdx = startIdx;
        for (; curElemIdx <= lastElementIdx; curElemIdx++) {
            // Computed before this element's text is appended, so a fallback to the last character
            // position refers to the previous element's characters.
            int bookPosition = calculateBookPos(input, pc, curElemIdx);
            LayoutElement elem = input.elements.elementAt(curElemIdx);
            String text = null;
            
            if (elem.isText() || elem.isWordGroup()) {
                text = elem.toString();
                properties = elem.getTextProperties();
            } else if (elem.isBlank()) {
                BreakElement lle = (BreakElement) elem;

                if (lle.type == BreakElement.SPACE) {
                    text = SPACE_TEXT;
                } else if (lle.type == BreakElement.PAGE_END) {
                    pc.endBreakType = BreakElement.PAGE_END;

                    if (properties == null) {
                        properties = lle.getTextProperties();
                    }
                    pc.endBookPos = lle.getBookPositionOfEnd();
                    break;
                } else if (lle.type == BreakElement.LINE) {
                    pc.endBreakType = BreakElement.LINE;
                    if (properties == null) {
                        properties = lle.getTextProperties();
                    }
                    pc.endBookPos = lle.getBookPositionOfEnd();
                    break;
                } else {
                    LOG.error("MobiBidiFatal Unforeseen BreakElement type[" + lle.type + "] for My Clippings.txt PageLocations[Start:" + input.elements.firstElement().getBookPosition() + ";End:" + input.elements.lastElement().getBookPositionOfEnd() + "]");
                }
            } else {
                LOG.error("MobiBidiFatal Unforeseen FlowElement type at Idx[" + curElemIdx + "] for My Clippings.txt PageLocations[Start:" + input.elements.firstElement().getBookPosition() + ";End:" + input.elements.lastElement().getBookPositionOfEnd() + "]");
            }
            if (text != null) {
                appendText(text, sb, bookPosition, elem.getBookPositionOfEnd(), pc);
            }
        }
        pc.properties = properties;
        pc.text = sb.toString();
        pc.startIndex = startIdx;
        // Without an end break the loop ran past lastElementIdx, so the clamp keeps endIndex on
        // the last element; otherwise endIndex is the break's own index.
        pc.endIndex = Math.min(curElemIdx, lastElementIdx);

        // Direction is detected once from the whole paragraph text and applies to all of its
        // lines.
        pc.ltr = MobiBidiUtils.detectDirection(pc.text) == BidiUtil.Direction.LTR;

        return pc;
    }

    /**
     * Appends text and one book position per char: the running position plus that char's encoded
     * byte length, capped at lastBookPosition. E.g. if each char encodes to one byte, "abc"
     * starting at 100 with end 102 records 101, 102, 102. charPositions grows exactly as the text
     * does, which isWellFormed checks.
     */
    private static void appendText(String text, StringBuilder sb, Integer bookPosition, int lastBookPosition, ParaContext pc) {
        sb.append(text);
        Integer curBookPos = bookPosition;
        for (int idx = 0; idx < text.length(); ++idx) {
            String ch = text.substring(idx, idx + 1);
            curBookPos += ch.getBytes(charset).length;
            pc.charPositions.add(Math.min(curBookPos.intValue(), lastBookPosition));
        }
    }

    /**
     * Paragraph state shared by line splitting and element assignment; -1 and null mark values not
     * yet set.
     */
    private static class ParaContext {
        boolean ltr = true;
        int startIndex = -1;
        int endIndex = -1;

        String text = null;
        /**
         * Entry i is the book position after character i of text.
         */
        ArrayList<Integer> charPositions = null;

        TextProperties properties = null;

        /**
         * -1 when no closing break was found, otherwise BreakElement.LINE or PAGE_END.
         */
        int endBreakType = -1;

        int endBookPos = -1;

        @Override
        public String toString() {
            // Detailed dump only when debug logging is on; otherwise the default Object string.
            if (Log.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder();
                builder.append("isLTR=" + ltr);
                builder.append(" startElementIndex=" + startIndex);
                builder.append(" endElementIndex=" + endIndex);
                builder.append(" paraText=\"" + text + "\"");
                builder.append(" charLevelPosition=" + charPositions.toString());
                builder.append(" endBreakElementType=" + endBreakType);
                builder.append(" endBookPosition=" + endBookPos);
                return builder.toString();
            }
            return super.toString();
        }

        public ParaContext() {

        }

        /**
         * True for a paragraph with no text that still has a usable closing break: type LINE or
         * PAGE_END, properties set and a non-negative end position.
         */
        public boolean isEndBreakOnly() {
            return (text == null || text.isEmpty()) && (endBreakType == BreakElement.PAGE_END || endBreakType == BreakElement.LINE) && properties != null && endBookPos > -1;
        }

        /**
         * Requires text and charPositions of equal length, a set element range and properties with
         * a font; empty text passes, which lets break-only paragraphs through.
         */
        public boolean isWellFormed() {
            return text != null && charPositions != null && text.length() == charPositions.size() && startIndex > -1 && endIndex > -1 && properties != null && properties.getFont() != null;
        }
    }

    /**
     * One wrapped line of a paragraph: its text, display text, elements, render order and the
     * width figures justifyLine uses.
     */
    private static class LineContext {

        ParaContext para;

        String line;
        /**
         * Line text with one directional mark on each side.
         */
        String displayLine;

        /**
         * Start of line within para.text; -1 for a line holding only an end break.
         */
        int offset;

        /**
         * Iteration order of these entries is the placement order used by justifyLine and
         * alignLine.
         */
        Set<Map.Entry<Integer, LayoutElement>> renderOrder;

        /**
         * Sum of the run widths; spaceCount counts SPACE runs and spaceWidth keeps the last one's
         * width.
         */
        int usedWidth;
        int spaceCount;

        int spaceWidth;

        ArrayList<LayoutElement> elements;

        /**
         * SPACE break standing for characters dropped between this line and the next, or null.
         */
        LayoutElement extraElement;

        public LineContext(ParaContext para, String line, String displayLine, int offset, LayoutElement extra) {
            this(para, line, displayLine, offset, null, 0, 0, 0, null, extra);
        }

        /**
         * For a break-only line: no text, offset -1, with prebuilt elements and order.
         */
        public LineContext(ParaContext para, ArrayList<LayoutElement> elements, Set<Map.Entry<Integer, LayoutElement>> renderOrder) {
            this(para, null, null, -1, renderOrder, 0, 0, 0, elements, null);
        }

        public LineContext(ParaContext para, String line, String displayLine, int offset, Set<Map.Entry<Integer, LayoutElement>> renderOrder, 
                int usedWidth, int spaceCount, int spaceWidth, ArrayList<LayoutElement> elements, LayoutElement extra) {
            this.para = para;
            this.line = line;
            this.displayLine = displayLine;
            this.offset = offset;
            this.renderOrder = renderOrder;
            this.usedWidth = usedWidth;
            this.spaceCount = spaceCount;
            this.spaceWidth = spaceWidth;
            this.elements = elements;
            this.extraElement = extra;
        }

        /**
         * Only used in debug logging; checks that line sits at offset in the paragraph text and
         * that displayLine is line with one character added at each end.
         */
        public boolean isValid() {
            return para != null && para.text != null && line != null && displayLine != null && offset > -1
                    && renderOrder != null && elements != null
                    // Will need update if line text changes
                    && line.length() == displayLine.length() - 2
                    && para.text.substring(offset).startsWith(line)
                    && displayLine.substring(1, displayLine.length() - 1).equals(line);
        }
    }

    /**
     * Page data for render. lineEnds holds each line's exclusive end index into elements, yPerLine
     * each line's y, left and right bound the line width, and targetEnd is matched against
     * lineEnds to decide how many lines to rewrap.
     */
    static class RenderInput {
        final Vector<LayoutElement> elements;
        final Vector<Integer> lineEnds;
        final int targetEnd;
        final Vector<Integer> yPerLine;
        final int left;
        final int right;

        public RenderInput(Vector<LayoutElement> elements, Vector<Integer> lineEnds, int targetEnd, Vector<Integer> yPerLine, int left, int right) {

            this.elements = elements;
            this.lineEnds = lineEnds;
            this.targetEnd = targetEnd;
            this.yPerLine = yPerLine;
            this.left = left;
            this.right = right;
        }

    }

    /**
     * Rewrapped elements with their new positions, plus per-line running element counts.
     * paraSplitIndex stays -1 only when no line was produced.
     */
    static class RenderResult {
        final ArrayList<LayoutElement> elements;
        final ArrayList<Integer> lineEnds;

        int paraSplitIndex = -1;

        public RenderResult(ArrayList<LayoutElement> elements, ArrayList<Integer> lineEnds) {
            this.elements = elements;
            this.lineEnds = lineEnds;
        }
    }

    /**
     * Debug dump of a layout: each element's positions, coordinates and size with type-specific
     * flags, then lineEnds and yPerLine; does nothing unless debug logging is on.
     */
    static void logLayout(Vector<LayoutElement> peVector, Vector<Integer> lineEnds, Vector<Integer> yPerLine) {
        if (Log.isDebugEnabled()) {
            LayoutElement elem;
            int endElement;
            int yPos;
            for (int i = 0; i < peVector.size(); i++) {
                elem = peVector.elementAt(i);
                if (elem.isBlank()) {
                    LOG.debug("[" + i + "] bpf[" + elem.getBookPosition() + "] bpl[" + elem.getBookPositionOfEnd() + "] " + "x[" + elem.getX() + "] y[" + elem.getY() + "] w[" + elem.getWidth() + "] BE type" + ((BreakElement) elem).type);
                } else if (elem.isText() || elem.isWordGroup()) {
                    LOG.debug("[" + i + "]  bpf[" + elem.getBookPosition() + "] bpl[" + elem.getBookPositionOfEnd() + "] " + "x[" + elem.getX() + "] y[" + elem.getY() + "] w[" + elem.getWidth() + "] WE=" + elem.isWordGroup() + " TE=" + elem.isText() + " HE=" + elem.isLine() + " txt=\"" + elem.toString() + "\"");
                } else {
                    LOG.debug("[" + i + "]  bpf[" + elem.getBookPosition() + "] bpl[" + elem.getBookPositionOfEnd() + "] " + "x[" + elem.getX() + "] y[" + elem.getY() + "] w[" + elem.getWidth() + "] AE=" + elem.isBreakPoint() + " IE=" + elem.isImage() + " TE=" + elem.isSpacer());
                }
            }
            for (int i = 0; i < lineEnds.size(); i++) {
                endElement = lineEnds.elementAt(i).intValue();
                LOG.debug("lineEnds [" + i + "]=" + endElement);
            }
            for (int i = 0; i < yPerLine.size(); i++) {
                yPos = yPerLine.elementAt(i).intValue();
                LOG.debug("yPerLine [" + i + "]=" + yPos);
            }
        }
    }
}
