/*
 * Represents a non-text layout element, such as a space, line or paragraph end, indent, image,
 * page end or section break, identified by an int type and a book position. Its size depends on
 * the type: spaces take the font's space width, spaces and page ends take the font's height and
 * metrics, and indents keep their amount in indent rather than width. isBlank returns true, the
 * test BidiRenderer makes before casting to this class.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.TextProperties;

//
// Internal break element
//

class BreakElement extends LayoutElement {

    public static final int    SPACE         = 0;
    public static final int    LINE          = 1;
    public static final int    PARA_END      = 2;
    public static final int    INDENT        = 3;
	public static final int    IMAGE         = 4;
	public static final int    PAGE_END      = 5;
	public static final int    SECTION_BREAK = 6;


    /**
     * One of the constants above; other code compares against it directly.
     */
    public int type;
    int    indent;
    
    /**
     * Delegates with indentValue 0, so the width is first 0 and then replaced by the font's space
     * width for SPACE.
     */
    public BreakElement(final int type, final TextProperties properties, final int pos) {
        this(type, properties, pos, 0);

        // 
        // Setting width for spaces.
        //
        if (type == SPACE)
            setWidth(properties.getFont().getSpaceWidth());
        else // all other types have no width
            setWidth(0);
    }

    
    /**
     * properties must be non-null for SPACE and PAGE_END, whose height and metrics are read from
     * it. INDENT stores indentValue in indent with width 0; other types use indentValue as their
     * width.
     */
    public BreakElement(int type, final TextProperties properties, final int pos, final int indentValue) {
        this.type = type;
        setBookPosition(pos);
        Log.logIf(8, properties == null , "FONT NULL");

        setTextProperties(properties);
        if (type == PAGE_END || type == SPACE){
            setHeight(properties.getHeight());
            setBaseline(properties.getAscent());
            setDescent(properties.getDescent());
        }else{
            setHeight(0);
        }

        if (type == INDENT) {
            indent = indentValue;
            setWidth(0);
        } else {
            indent = 0;
            setWidth(indentValue);
        }
    }

    /**
     * Returns always <code>true</code>.
     */
    @Override
    public boolean isBlank() {
        return true;
    }

    public void updateHeight(int offset, int end) {
        Log.logIf(4, (type == PAGE_END ) || (type == SPACE) || (type == IMAGE), "strange (setHeight)");
        // An offset of -1 keeps the current height; a computed negative height is clamped to 0.
        setHeight(offset != -1 ? computeRealSize(offset, end, this.getTextProperties().getHeight()) : getHeight());
        if (getHeight() < 0) {
           setHeight(0);
        }
    }

    public void updateWidth(int offset, int end) {
        Log.logIf(4, (type != INDENT), "strange (setWidth)");
        // Changes indent, not width; an offset of -1 keeps the current value.
        indent = offset != -1 ? computeRealSize(offset, end, this.getTextProperties().getHeight()) : indent;
    }
}
