/*
 * Places a book image in a text line. The constructor fetches the image record by index from the
 * book and has the factory build the image at a requested size, taking width and height from the
 * result. The style then decides how baseline and descent are derived, how redimension resizes the
 * image to fit a line's baseline, descent and full height, and where alignVertically puts it.
 * paint goes through refresh, which asks the image to prepare itself, and draws nothing while
 * loadPending is set. The element is usable only when isValid reports a created image.
 */
package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Dimension;
import com.amazon.system.drawing.Graphics;
import com.amazon.system.drawing.Image;
import com.amazon.system.drawing.ImageFactory;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.TextProperties;

class ImageElement extends LayoutElement
{

    /**
     * size is only the requested target; the factory's result, not this value, sets the element's
     * width and height.
     */
    public ImageElement(ImageFactory imageFactory,
                        TextProperties textProperties,
                        EBook book,
                        int imageIndex,
                        int style,
                        int imageMode,
                        Dimension size,
                        int bookPosition)
    {
        this.imageFactory = imageFactory;
        setTextProperties(textProperties);
        this.book = book;
        this.imageIndex = imageIndex;
        this.style = style;
        this.imageMode = imageMode;
        setBookPosition(bookPosition);
        // On failure the constructor returns here. image stays null, baseline and descent stay 0,
        // and isValid reports false.
        if (!loadImage(size))
            return;
        updateBaseline();
        this.loadPending = false;
    }

    /**
     * (Re)load the image from its source
     * @return false if unable to load the image
     */
    private boolean loadImage(Dimension targetSize)
    {
        // Only a size with both dimensions zero is refused; a single zero dimension is passed on
        // to the factory. Every failure path leaves image null, which is why redimension saves the
        // previous image. Width and height change only on success, so a failed reload keeps the
        // old metrics.
        try
        {
            //Size not acceptable.
            if (0 == targetSize.height && 0 == targetSize.width)
            {
                image = null;
                return false;
            }
            //Create an image
            byte[] record = book.getImageRecord(imageIndex);
            if (null == record)
            {
                image = null;
                return false;
            }

            image = imageFactory.createImage(record, targetSize, imageMode);
            if (null == image)
            {
                Log.log(8, "Image not generated");
                return false;
            }

            setWidth(image.getWidth());
            setHeight(image.getHeight());
            return true;
        }
        catch ( Exception e)
        {
            Log.log(8,"Exception", e);
            image=null;
            return false;
        }
        catch (OutOfMemoryError e)
        {
            Log.log(8,"OutOfMemoryError", e);
            image=null;
            return false;
        }
    }

    boolean isValid()
    {
        return (image != null);
    }

    /**
     * Style 24 centres the image on the text: height 40, ascent 12 and font height 16 give
     * baseline 20 + 12 - 8 = 24 and descent 16. Style 29 puts the image top at the text top. The
     * default sets the baseline to the full height with descent 0. Styles 23, 27 and 28 leave both
     * untouched, so after the constructor they stay 0 and alignVertically places those by height
     * alone.
     */
    private void updateBaseline() 
    {
        switch (style)
        {
            case 24 :
                setBaseline((getHeight() >> 1) + getTextProperties().getFont().getAscent() - (getTextProperties().getFont().getHeight() >> 1));
                setDescent(getHeight() - getBaseline());
                break;
            case 23 :
            case 27 :
            case 28 :
                // do nothing
                break;
            case 29 :
                setBaseline(getTextProperties().getFont().getAscent());
                setDescent(getHeight() - getBaseline());
                break;
            default:
                setBaseline(getHeight());
                setDescent(getHeight() - getBaseline());

        }
    }

    @Override
    public int getAlignment()
    {
        return style;
    }

    /**
     * Requests a new image size so the element fits a line with the given baseline, descent and
     * full heights; the current width is passed unchanged.
     */
    public void redimension(int baseLineHeigth, int descentHeigth, int fullHeigth)
    {
        Dimension size;
        switch (style)
        {
            case 24 : 
                    // The two bounds invert the style-24 baseline and descent formulas, and the
                    // smaller height satisfies both. With baseline 30, descent 10, ascent 12 and
                    // font height 16 they give 52 and 28, so 28 is requested.
                    int newHeight = 2*(baseLineHeigth-getTextProperties().getFont().getAscent())+getTextProperties().getFont().getHeight();
                    int newHeight2 = 2*(descentHeigth+getTextProperties().getFont().getAscent())-getTextProperties().getFont().getHeight();
                    if (newHeight>newHeight2) newHeight = newHeight2;
                    size = new Dimension(getWidth(), newHeight);
                    break;
            case 23 :
            case 27 :
            case 28 :
                size= new Dimension(getWidth(), fullHeigth);
                break;
            case 29 :
                // Ascent plus the line descent is the largest height whose descent, height minus
                // ascent, still fits the line.
                size = new Dimension(getWidth(), descentHeigth+getTextProperties().getFont().getAscent());
                break;
            default:
                size= new Dimension(getWidth(), baseLineHeigth);
        }
        // On failure the previous image is kept; the log below flags only a size still larger than the line.
        Image previous = image;
        if (!loadImage(size))
            image = previous;
        updateBaseline();
        Log.logIf(8, (getHeight() > fullHeigth) || (getBaseline() > baseLineHeigth) || (getDescent2() > descentHeigth), "error in the redimension algorithm");
    }

    @Override
    public void alignVertically(int baseLineHeigth, int descentHeigth, int fullHeigth)
    {
        // Style 27 centres in the full line height, so a 20-high image in a 40-high line moves
        // down 10. Style 28 aligns the bottom and 23 keeps the top. Every other style aligns its
        // baseline with the line's.
        int yInit = getY();
        switch (style)
        {
            case 23 :
                break;
            case 27 :
                setY(yInit+((fullHeigth-getHeight())>>1));
                break;
            case 28 :
                setY(yInit+fullHeigth-getHeight());
                break;
            default:
                setY(yInit+baseLineHeigth-getBaseline());
                break;
        }
    }

    /* 
     * Attempts to bring the image in the cache.
     */
    public void refresh()
    {
        // if the image has already been loaded, there is nothing to do.
        if (!image.isLoaded() && !this.loadPending)
        {
            // Requires a non-null image, that is, isValid true. A false prepare or an
            // OutOfMemoryError sets loadPending. While it is set, refresh tries no further prepare
            // and paint draws nothing.
            try
            {
                this.loadPending = !image.prepare();
            }
            catch (OutOfMemoryError e)
            {
                Log.log(8, "OutOfmemory Exception during creation of image");
                // image too big. cannot draw.
                this.loadPending = true; 
            }

        }
    }

    @Override
    public void paint(Graphics g, int xDisplacement, int yDisplacement)
    {
        refresh();

        if (!loadPending)
        {
            // parano
            if ( (image.getHeight() != 0) && (image.getWidth() != 0))
            {
                g.drawImage(this.image, xDisplacement+getX(), yDisplacement+getY());
            }
        }
    }

    public int getImageIndex()
    {
        return imageIndex;
    }

    /**
     * Transparency alone decides: a transparent image counts as inline, and any other is treated
     * as a link by isLink.
     */
    public boolean isInlineImage()
    {
        return image.isTransparent();
    }

    /**
     * An image that is not inline can be opened on its own, so it is laid out as a link.
     */
    public boolean isLink()
    {
        return !isInlineImage();
    }

    @Override
    public boolean isInline()
    {
        return true;
    }

    @Override
    public boolean isImage()
    {
        return true;
    }

    private final ImageFactory imageFactory;
    private final EBook book;
    private final int imageIndex;
    private final int style;
    private final int imageMode;
    private Image image;
    /**
     * Set after a failed prepare; it blocks both further prepare attempts and painting.
     */
    private boolean loadPending = false;

}
