package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.BufferedImage;
import com.amazon.system.drawing.Graphics;
import com.amazon.system.drawing.ImageFactory;
import com.amazon.system.drawing.Rectangle;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.TagAndAttributeStack;
import com.ralvavex.common.parser.TextProperties;

import java.util.Random;
import java.util.Vector;

/**
 * Content of a page. This class contains the layouted elements of the page and draws them.
 *
 * A LayoutedFrame also keeps the elements that were not inserted in the page along with the
 * index and the tag stack needed to resume the layout.
 */
public class LayoutedFrame {

  final boolean fixedLayout = false;
  private final boolean modernLayout = true;
  
  boolean layoutDirty = false;
  final Vector elements;             // layouted (absolute) positionned objects
  final Vector pageAreas;
  final Vector anchorAreas;
  final Vector linkAreas;         
  final Vector marginAreas;
  Vector decorations = null;         // highlight decorations
  private boolean pageFinished;
  int reservedWidth;
  int reservedHeight;
  
  private Vector nonInsertedElements;

  private int pageIndex;  // infos for reinitialisation
  private TagAndAttributeStack tagStack;
  
  private boolean predrawEnabled;  // if true, the page is drawn into an offscreen image first
  private BufferedImage pageImage;
  private boolean predrawn;
	public int width;
	public int height;
  LayoutState layoutState;
  private Random random;
  
  static class LayoutState {
    TableLayout tableLayout = null;
    
    boolean dirty = false;
    int counter = 0;
    
    public LayoutState() {
      this.reset();
    }
  
    public void reset() { 
      tableLayout = null;
      dirty = false;
      counter = 0;
    }
  }

  LayoutedFrame(ImageFactory imageFactory, int width, int height) {
  	this(imageFactory, width, height, true);
  }
  
  LayoutedFrame(ImageFactory imageFactory, int width, int height, boolean predrawEnabled) {
  	this.elements = new Vector();
  	this.pageAreas = new Vector();
  	this.anchorAreas = new Vector();
    this.linkAreas = new Vector();
    this.marginAreas = new Vector();
    this.pageFinished = false;
    this.nonInsertedElements = new Vector();
    this.layoutState = new LayoutState();
    this.pageIndex = -1;
    this.predrawn = false;

    this.width = width;
    this.height = height;
    this.predrawEnabled = predrawEnabled;

    this.random = new Random();
    // mix the page size into the time based seed
    long seed = 0xdeadbeefdeadbeefL ^ height << 8 ^ width << 16 ^ elements.size() << 24;
    this.random.setSeed(seed ^ System.currentTimeMillis());
    
    // If the factory returns null, pageImage stays null and drawPageInto falls back to drawing
    // straight onto the display.
    if (predrawEnabled) {
    	this.pageImage = imageFactory.getBufferedImage(width, height);
    }
  }
  
  void clearPage() {
    elements.removeAllElements();
    pageAreas.removeAllElements();
    anchorAreas.removeAllElements();
    linkAreas.removeAllElements();
    marginAreas.removeAllElements();
    layoutState.reset();
    pageFinished = false;
    // nonInsertedElements is left null until setPageContent runs again, so containsTable and
    // getNonInsertedElements need initPage or setPageContent first.
    nonInsertedElements = null;
    clearDecorations();
    pageIndex = -1;
    tagStack = null;
    predrawn = false;
  }
  
  /**
   * Clears the page and handles the resize of the page.
   * The offscreen image, if any, is recreated with the new size.
   * 
   * @param imageFactory
   * @param width
   * @param height
   */
  void resize(ImageFactory imageFactory, int width, int height) {
  	clearPage();
  	this.width = width;
  	this.height = height;
  	// The image is recreated only when one already existed, so a frame built without predrawing
  	// stays without it after a resize.
  	if (pageImage != null) {
  		pageImage = imageFactory.getBufferedImage(width, height);
  	}
  }
  
  
  void initPage(LayoutElement[] elements, int pageIndex, TagAndAttributeStack nextStartingAttributes) {
    clearPage();
    Vector vElements = new Vector(elements.length);
    // Element 0 is read without a length check, so an empty array throws here. A reinitialised
    // page is expected to begin with a BreakElement of type 6.
    Log.logIf(8, !(elements[0] instanceof BreakElement) || (((BreakElement)elements[0]).type != BreakElement.SECTION_BREAK), "Wrong call of page reinit");
    for (int i = 0; i < elements.length; ++i) {
      vElements.addElement(elements[i]);
    }
    setPageContent(vElements, pageIndex, nextStartingAttributes);
  }
  
  void setPageContent(Vector nonInsertedElements, int pageIndex, TagAndAttributeStack tagStack) {
    Log.logIf(8, nonInsertedElements == null, "nonInsertedElements is null");
    Log.logIf(8, tagStack == null, "TagAndAttributeStack is null");
    this.nonInsertedElements = nonInsertedElements;
    this.pageIndex = pageIndex;
    this.tagStack = tagStack;
  }
  
  boolean containsTable () {
  	boolean found = false;
  	for (int i = 0; i < nonInsertedElements.size(); i++) {
      // Any block element counts, and setDecorations treats block elements as TableElement.
      if (((LayoutElement)nonInsertedElements.elementAt(i)).isSpacer()) {
      	found = true; break;
      }
  	}
  	return found;
  }
  
  /**
   * Obtains the elements which were not inserted in this page.
   * 
   * \return The elements not inserted.
   */
  Vector getNonInsertedElements() {
    Log.logIf(8, this.nonInsertedElements == null, "must not be");
    return nonInsertedElements;
  }
  
  /**
   * obtains the begining position of the page.
   *
   */
  int getPageBeginPosition() {
    Log.logIf(8, (elements.size() <= 0), "Wrong call to getPageBeginPosition : no objects in the current page");
    // An empty page returns 0 after logging.
    return (elements.size() > 0)?((LayoutElement)elements.elementAt(0)).getBookPosition():0;
  }

  int getPageIndex() {
    return pageIndex;
  }

  /**
   * Number of screen pages of this frame's height that its elements span; at least one.
   */
  int getPageCount() {
    int bottom = 0;
    for (int i = 0; i < elements.size(); i++) {
      LayoutElement le = (LayoutElement)elements.elementAt(i);
      if (le.getY() + le.getHeight() > bottom) {
        bottom = le.getY() + le.getHeight();
      }
    }
    return (height > 0 && bottom > height) ? (bottom + height - 1) / height : 1;
  }
  
  TagAndAttributeStack getTagStack() {
    return tagStack;
  }
  
  /**
   * This page is completely layouted, no other element is waiting.
   *
   */
  void markPageFinished() {
    pageFinished = true;
  }
  
  /**
   * check if this page is finished.
   *
   */
  boolean isPageFinished() {
    return pageFinished;
  }
  
  /**
   * Remove the decorations of the current page
   */
  synchronized void clearDecorations() {
    setDecorations(null);
  }
  
  /**
   * Replace the decorations with a new set of decorations.
   * The decorations are also passed to the table elements of the page.
   * 
   * @param decorations
   */
  synchronized void setDecorations(Vector decorations) {
    this.decorations = decorations;
  	// Tables are given the decorations directly so they can collect their own lines; a null vector
  	// clears them as well.
  	for (int indexElement = 0; indexElement < elements.size(); indexElement++) {
  		LayoutElement le = (LayoutElement)elements.elementAt(indexElement);
  		if (le.isSpacer()) {
  	    ((TableElement)le).collectLines(decorations);
  		}
  	}
    // The cached page image no longer matches the decorations, so the next draw must repaint it.
    predrawn = false;
  }

  public boolean isPredrawn() {
      return predrawn;
  }

  /**
   * Refreshes the image elements of the page.
   *
   */
  public void updateFloatingElements() {
    for (int i = 0; i < elements.size(); i++) {
      LayoutElement le  = (LayoutElement)elements.elementAt(i);
      if (le.isImage()) {
        ((ImageElement)le).refresh();
      }
    }
  }
  
  /**
   * draw a full page. call method drawPageInto in the topleft corner of the display (0,0)
   * @param display
   * @param width
   * @param height
   * @param colorBackground
   */
  public synchronized void drawPage(Graphics display, int width , int height, int colorBackground) {
    drawPageInto(display, 0,0, width, height, colorBackground);
  }

  /**
   *
   * @param display
   * @param xOut
   * @param yOut
   * @param width
   * @param height
   * @param colorBackground the background color we fill the background with in the case of predrawing 
   */
  public synchronized void drawPageInto(Graphics display, int xOut, int yOut, int width , int height, int colorBackground) {
    Graphics pageDisplay = null;
    int nbElements = elements.size();
    Log.logIf(8, nbElements <= 0,"Draw called, but the current page contains no elements");
    Log.logIf(8, predrawn && (display == null),"invalid call of drawPage (internal Core bug");
    Log.logIf(2, pageImage == null && predrawEnabled,"no predrawing of the page : not enough memory for imageFactory.getBufferedImage or not implemented (return null)");
    boolean drawIntoImage = false;
    int xOffset = 0, yOffset = 0;
    // The fast path reuses the cached image only. The width, height and background arguments are
    // ignored there.
    if (predrawn && (display != null)) {
      display.drawImage(pageImage, xOut, yOut);
      Log.log(2, "Fast draw");
    }
    else {
      if (pageImage != null) {
        Log.log(2, "Preblitting enabled");      
        drawIntoImage = true;
        pageDisplay = pageImage.getGraphics();
        Log.logIf(8,pageDisplay == null,"BufferedImage.getGraphics() return null ! --> catched but preblitting doesn't work");
      } else {
        Log.logIf(2, predrawEnabled, "Preblitting NOT enabled");
        pageDisplay = display;
      }
      if (pageDisplay != null) {
        // When drawing into the offscreen image, page coordinates start at (0,0), and the image is
        // blitted at (xOut, yOut) afterwards.
        if (drawIntoImage == true) {
          xOffset = 0;
          yOffset = 0;
        } else {
          xOffset = xOut; 
          yOffset = yOut;
        }
        if (drawIntoImage == true) {
          // The offscreen image is cleared with the background colour, because it would otherwise
          // keep the previous page's pixels.
          pageDisplay.setColor(colorBackground);
          pageDisplay.fillRect(0, 0, width, height);
        }       
        // Decorations are drawn before the elements, so highlight fills stay behind the text.
        drawDecorations(pageDisplay, xOffset, yOffset, decorations, false);
        this.drawElementRange(pageDisplay, xOffset, yOffset, 0, nbElements);
        
        if (drawIntoImage == true) {
          // predrawn is set only after a full repaint into the image; setDecorations and clearPage
          // reset it.
          pageImage.releaseGraphics();
          predrawn = true;
          if (display != null) {
            display.drawImage(pageImage, xOut, yOut);
          }
        }
      } else {
        Log.log(8, "wrong call of drawPage : Prelayouting enabled but BufferedImages not implemented");
      }
    } 
  }

  public void drawContent(Graphics pageDisplay, int xOut, int yOut) {
    if (pageDisplay != null) {
      drawDecorations(pageDisplay, xOut, yOut, decorations, false);
      drawElementRange(pageDisplay, xOut, yOut, 0, elements.size());
    }
  }
  
  void drawElementRange(Graphics pageDisplay, int xOut, int yOut, int lowerIndice, int upperIndice) {
    LayoutElement.resetFontCache();
    Log.logIf(8, lowerIndice > upperIndice, "error handled in LayoutedFrame.drawText");
    // An inverted range draws nothing.
    int nbElements = (upperIndice >= lowerIndice)?(upperIndice-lowerIndice):0;
    int indice [] = new int [nbElements];
    for (int i = 0; i < nbElements; i++) {
      indice[i] = i+lowerIndice;
    }
    // take the pending indices one by one, the last pending index fills the freed slot
    int next = 0;
    // Pending indices are taken in order from the front; once the counter passes the shrinking
    // count, the last pending slot is taken instead. Every index in [lowerIndice, upperIndice) is
    // drawn exactly once, but not always in order. With 0..4 the draw order is 0, 1, 2, 4, 3.
    while (nbElements > 0) {
      int slot;
      if (next < nbElements) {
        slot = next;
        next++;
      } else {
        slot = nbElements - 1;
      }
      int current = indice[slot];
      // Moving the last pending index into the freed slot keeps the first nbElements entries as
      // the undrawn set, so no array shifting is needed.
      indice[slot] = indice[nbElements - 1];
      nbElements--;
      LayoutElement le = (LayoutElement)elements.elementAt(current);
      le.paint(pageDisplay, xOut, yOut);
      if (le.isWordGroup() || le.isBlank()) {
        if (le.getTextProperties().getFont().isUnderlined()) {
          LayoutElement last = null;
          // The scan stops at index 1 and never looks at element 0. It walks back over blank
          // elements only and stops at the first text or break element, or at any other non-blank
          // element.
          for (int prev = current-1; prev > 0; prev--) {
            LayoutElement le1 = (LayoutElement)elements.elementAt(prev);
            if (le1.isWordGroup() || le1.isBlank()) {
              if (le1.getTextProperties().getFont().isUnderlined()) {
                last = le1;
              }
              break;
            } else {
              if (!le1.isBlank()) {
                break;
              }
            }
          }
          if (last != null) {
            // The gap runs from the right edge of the previous underlined element to the left edge
            // of this one. It is filled by drawing an underlined run of blanks at that element's
            // baseline, so the underline looks continuous across the gap.
            int x = last.getX() + last.getWidth(), w = le.getX() - x;
            if (w > 0) {
              TextProperties tp;
              int baseline;
              Log.logIf(8, w < 0, "error");
              if (last.isWordGroup()) {
                tp = ((WordElement)last).getProperties();
                baseline = last.getBaseline();
              } else {
                tp = last.getTextProperties();
                baseline = last.getY();
              }
              // One more blank than fits in the gap, so the underline covers it fully. For
              // example, a 13 px gap with 4 px spaces gives 13/4+1 = 4 blanks.
              int nbBlanks = w / tp.getFont().getSpaceWidth() + 1;
              if (nbBlanks < 0) {
                Log.log(8, "negative number of blanks on the line: must be impossible");
                nbBlanks = 0;
              }
              TextElement te = new TextElement(nbBlanks, tp);
              te.setBookPosition(last.getBookPositionOfEnd());
              WordElement pt = new WordElement(te);
              pt.setX(x);
              pt.setY(baseline);
              pt.paint(pageDisplay, xOut, yOut);
            }
          }
        }
        if (le.getTextProperties().isEnabled()) {
          LayoutElement last = null;
          for (int prev = current-1; prev > 0; prev--) {
            LayoutElement le1 = (LayoutElement)elements.elementAt(prev);
            if (le1.isWordGroup() || le1.isBlank()) {
              if (le1.getTextProperties().isEnabled()) {
                last = le1;
              }
              break;
            } else {
              if (!le1.isBlank()) {
                break;
              }
            }
          }
          // The strike line sits at the vertical middle, rounded down. For example, y=10 and
          // height 7 give 10+4 = 14.
          int y = le.getY() + ((le.getHeight() + 1) >> 1);
          pageDisplay.drawLine(xOut+le.getX(), yOut+y, xOut+le.getX()+le.getWidth(), yOut+y);
          // The gap to the previous struck element is joined only when both elements share the
          // same bottom edge, which means they are on the same line.
          if ((last != null) && (last.getY() + last.getHeight() == le.getY() + le.getHeight())) {
            int x = last.getX() + last.getWidth(), w = le.getX() - x;
            pageDisplay.drawLine(xOut+x, yOut+y, xOut+le.getX(), yOut+y);
            Log.logIf(8, w < 0, "error"); 
          }
        }
      }
    }
  }
  
  /**
   * 
   * search for the rectangles we need to draw the highlight.
   * 
   * @param linePositionBegin - the index of the first element (inclusive)
   * @param linePositionEnd - the index of the last element (inclusive)
   * @param xOffset is the offset of the x in the display
   * @param yOffset is the offset of the y in the display
   * 
   * @return the rectangles to highlight
   */
  Vector getHighlightRects(int linePositionBegin, int linePositionEnd, int xOffset, int yOffset) {
    Vector rects = new Vector();
    // Any index outside the page, or an inverted range, gives an empty result.
    if ((linePositionBegin < 0) || (linePositionBegin >= elements.size()) || (linePositionEnd < 0) || (linePositionEnd >= elements.size()) || (linePositionEnd < linePositionBegin)) {
      Log.log(8, "must not be");
      return rects;
    }
    int indexOfBegin = linePositionBegin;
    // Leading and trailing blanks are trimmed, so rectangles hug the visible content. indexOfEnd
    // never drops below indexOfBegin.
    while ((indexOfBegin < elements.size()) && (((LayoutElement)elements.elementAt(indexOfBegin)).isBlank())) {
      indexOfBegin++;
    }
    if (indexOfBegin >= elements.size()) {
      /* only blank elements until the end of the page */
      return rects;
    }
    int indexOfEnd = linePositionEnd;
    while ((indexOfEnd > indexOfBegin) && (((LayoutElement)elements.elementAt(indexOfEnd)).isBlank())) {
      indexOfEnd--;
    }
    int x = 0, y = 0, w = 0, bottom = 0, h = 0;
    boolean rectOpen = false;
    int index = indexOfBegin;
    // The loop runs one step past indexOfEnd with le set to null, which closes the rectangle still
    // open.
    while (index <= indexOfEnd + 1) {
      LayoutElement le  = null;
      if (index <= indexOfEnd) {
        le = (LayoutElement)elements.elementAt(index);
      }
      if (rectOpen) {
        boolean closeRect = false;
        if (le == null) {
          closeRect = true;
        } else {
          if (le.isBlank()) {
          }
          if (le.isSpacer()) {
            closeRect = true;
          } else if (le.getY() > bottom) {
            closeRect = true;
          }
        }
        if (closeRect) {
          rects.addElement(new Rectangle(xOffset + x, yOffset + y, w, h));
          rectOpen = false;
          // the same element is handled again and may start the next rectangle
          continue;
        }
        int realHeight = le.getY() + le.getHeight();
        if (realHeight >= bottom) {
          bottom = realHeight;
        }
        if (le.getY() < y) {
          y = le.getY();
        }
        if (bottom - y > h) {
          h = bottom - y;
        }
        // The width stretches to the right edge of the latest element; elements further left on
        // the same line would shrink it.
        w = le.getX() + le.getWidth() - x;
        index++;
        continue;
      }
      if (le == null) {
        break;
      }
      // A block element ends any rectangle and sets w to 0, so the next rectangle starts at its
      // own top rather than at the old bottom.
      if (le.isSpacer()) {
        w = 0;
        index++;
        continue;
      }
      x = le.getX();
      // A rectangle that follows another starts at the previous bottom, so stacked rectangles
      // leave no gap between lines.
      y = ((w == 0) ? le.getY() : bottom);
      w = le.getWidth();
      bottom = le.getY() + le.getHeight();
      h = bottom - y;
      rectOpen = true;
      index++;
    }
    return rects;
  }

  /**
   * Draws the highlight rectangles of a range of elements.
   * Also, this function may draw the highlighted text
   *
   * @param pageDisplay the graphic context we need to draw to
   * @param xOut the x coordinate of the top left corner. This coordinate is used to translate the coordinates of the page (in pixel) 
   * @param yOut the y coordinate of the top left corner. This coordinate is used to translate the coordinates of the page (in pixel)
   * @param linePositionBegin the index of the first element
   * @param linePositionEnd the index of the last element
   * @param intTriple its third value is the highlight color (negative: only the outline is drawn)
   * @param drawTextToo if true, the elements of the range are drawn again
   */
  void drawHighlight(Graphics pageDisplay, int xOut, int yOut, int linePositionBegin, int linePositionEnd,IntTriple intTriple, boolean drawTextToo) {
    // A negative colour leaves the current colour unchanged and switches to outline drawing below.
    // A null triple is handled the same way.
    if (intTriple != null && intTriple.getThird() >=0) {
    	pageDisplay.setColor(intTriple.getThird());
    }
    Vector rects = getHighlightRects(linePositionBegin, linePositionEnd, xOut, yOut);
    for (int index = 0; index < rects.size(); index++) {
      Rectangle aRect = ((Rectangle)rects.elementAt(index));
      if (intTriple != null && intTriple.getThird() >=0) {
        pageDisplay.fillRect(aRect.x, aRect.y, aRect.width, aRect.height);
      } else {
        pageDisplay.drawRect(aRect.x, aRect.y, aRect.width, aRect.height);
      }
    }
    if (drawTextToo) {
      // The end index is inclusive here, while drawElementRange takes an exclusive upper bound,
      // hence the +1.
      drawElementRange(pageDisplay, xOut, yOut, linePositionBegin, linePositionEnd + 1);
    }
  }
  
  /**
   * Draws the decorations within the current page
   *
   * @param pageDisplay the graphic context we need to draw to
   * @param xOff the x coordinate of the top left corner. This coordinate is used to translate the coordinates of the page (in pixel) 
   * @param yOff the y coordinate of the top left corner. This coordinate is used to translate the coordinates of the page (in pixel)
   * @param aVector is the decorations to draw
   * @param fillbackGroundPage passed to drawHighlight to draw the text too
   */
  void drawDecorations(Graphics pageDisplay, int xOff, int yOff, Vector aVector, boolean fillbackGroundPage) {
    int nbElements = elements.size();
    if (aVector == null) {
      return;
    }
    for (int decoIndex = 0; decoIndex < aVector.size(); decoIndex++) {
      IntTriple aTriple = (IntTriple)aVector.elementAt(decoIndex);
      int firstPos = aTriple.getFirst(), lastPos = aTriple.getSecond(), firstDisplayable = -1, lastDisplayable = 0, pos1 = 0, pos2 = 0;
      Log.checkCondition(firstDisplayable <= -1,"error deco begin > end");
      int index = 0;
      for (index = 0; index < nbElements; index++) {
        LayoutElement le = (LayoutElement)elements.elementAt(index);
        // pos2 holds the previous element's first line position. The search stops once that
        // position is past the end of the decoration, or at the first element that starts after
        // firstPos.
        pos2 = pos1;
        pos1 = le.getBookPosition();
        if (pos2 > lastPos) {
          break;
        }
        if (pos1  > firstPos) {
          firstDisplayable = index;
          break;
        }
      }
      // When no element qualifies, nothing is drawn for this decoration.
      if (firstDisplayable >= 0) {
        lastDisplayable = firstDisplayable;
        for (; index < nbElements; index++) {
          int pos = ((LayoutElement)elements.elementAt(index)).getBookPositionOfEnd();
          // The highlight grows while the element's last line position stays within lastPos; it
          // always includes at least firstDisplayable.
          if (pos <= lastPos) {
            lastDisplayable = index;
          }
          if (pos > lastPos) {
            break;
          }
        }
        Log.log(2, "drawdecoration begin:" +firstDisplayable +" end:"+ lastDisplayable + " x:" + xOff + " y:" + yOff);
        this.drawHighlight(pageDisplay, xOff, yOff, firstDisplayable, lastDisplayable, aTriple, fillbackGroundPage);
      }
    }
  }
  
  static void addActiveArea(Vector activeAreas, ActiveArea activeArea, int elementIndex) {
    // An area that already has an end is closed at this element; otherwise it starts here. The
    // area is appended in either case.
    if (activeArea.getEnd() != -1) {
      activeArea.setEnd(elementIndex);
    } else {
      activeArea.setStart(elementIndex);
    }
    activeAreas.addElement(activeArea);
  }

  static boolean allElementsReady(Vector elements, int firstPageIndice, Vector pageElements, int nbElementsInThisPass) {
    boolean ready = true;
    // findOpenArea can return null, so this must only be called when an open area exists, as
    // closeArea checks. The bound is inclusive of nbElementsInThisPass.
    for (int index = findOpenArea(elements, firstPageIndice).getStart(); index <= nbElementsInThisPass; index++) {
      if (!((LayoutElement)pageElements.elementAt(index)).isBreakPoint()) {
        ready = false;
      }
    }
    return ready;
  }

  /**
   * Closes the open area of the given page.
   *
   */
  static boolean closeArea(Vector elements, int firstPageIndice, Vector pageElements, int nbElementsInThisPass) {
    // Returns true when the area stays in the list (or there is none) and false when it was
    // removed as complete.
    if (elements.isEmpty()) {
      return true;
    }
    ActiveArea area = findOpenArea(elements, firstPageIndice);
    if (area == null) {
      return true;
    }
    if (!allElementsReady(elements, firstPageIndice, pageElements, nbElementsInThisPass)) {
      /*
        not all objects of the area are ready to be clicked on -> the area is split
      */
      area.setEnd(nbElementsInThisPass);
      return true;
    }
    elements.removeElement(area);
    return false;
  }

  public static ActiveArea findOpenArea(Vector elements, int pageIndex) {
    if (elements.isEmpty()) {
      return null;
    }
    ActiveArea area = (ActiveArea)elements.lastElement();
    // The last area is checked first, since it is usually the open one; only otherwise is the list
    // scanned backwards.
    if ((area.getPageNumber() == pageIndex) && (area.getEnd() == -1)) {
      return area;
    }
    return scanOpenArea(elements, pageIndex);
  }

  private static ActiveArea scanOpenArea(Vector elements, int pageIndex) {
    int index = elements.size() - 1;
    boolean found = false;
    // The scan begins one before the last entry, which was already checked, and never reaches
    // index 0. An open area at index 0 is not found.
    while ((index > 0) && !found) {
      index--;
      found = (((ActiveArea)elements.elementAt(index)).getEnd() == -1) && (((ActiveArea)elements.elementAt(index)).getPageNumber() == pageIndex);
    }
    Log.checkCondition(index >= 0,"No Non Ended area --> internal bug");
    if (!found) {
      return null;
    } else {

      return (ActiveArea)elements.elementAt(index);
    }
  }
}
