package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.annotations.Annotation;

/**
 * AnnotationItem describes a single annotation.
 */
public class AnnotationItem
{
    private static final int TYPE_NONE = 0;
    
    public static final int FLAG_BOLD = 0x01;
    public static final int FLAG_ITALIC = 0x02;
    public static final int FLAG_UNDERLINE = 0x04;
    private static final int FLAG_STRIKE = 0x08;
    private static final int FLAG_HIGHLIGHT = 0x10;
    private static final int FLAG_NOTE = 0x20;
    
    static final int FLAG_MASK_ALL = 0x7f;
    private static final int FLAG_MASK_STYLE = 0x3f;
    private static final int FLAG_MASK_TEXT = 0x36;
    
    public static final int FLAG_COLOR = 0x40;
    
    /** Extended data flag */
    public static final int FLAG_EXTENDED = 0x100;
    
    /** Shape flag */
    static final int FLAG_SHAPE = 0x4000;
    
    /** Annotation layer flag */
    private static final int FLAG_LAYER = 0x8000;
    
    /**
     * isValidFlags accepts only these bits. For example, 0x105 passes, while 0x09 fails because
     * strike (0x08) is not included.
     */
    private static final int FLAG_VALID_BITS = FLAG_BOLD | FLAG_ITALIC | FLAG_UNDERLINE | FLAG_EXTENDED;
    
    static final int COLOR_MASK = FLAG_BOLD | FLAG_ITALIC | FLAG_UNDERLINE | FLAG_STRIKE;
    static final int COLOR_SHIFT = 32;
    static final int COLOR_NIBBLE_MASK = 0xf;
    
    private final int id;
    private final int start;
    private final int end;
    private final int position;
    private final int pageIndex;
    private final int type;
    private final int flags;
    private String subject;
    private String text;
    private final byte[] data;
    
    /**
     * Creates a new instance.
     */
    AnnotationItem(int anID, Annotation annotation, String aSubject, String aText, byte[] aData)
    {
        id = anID;
        start = annotation.getStart();
        end = annotation.getEnd();
        position = annotation.getPos();
        // pageIndex comes from the sort key, and flags come from the record index.
        pageIndex = annotation.getSortKey();
        type = annotation.getType();
        flags = annotation.getRecordIndex();
        subject = aSubject;
        text = aText;
        data = aData;
    }
    
    /**
     * Returns the annotation ID
     */
    int getID()
    {
        return id;
    }
    
    byte[] getContent()
    {
        return data;
    }
    
    /**
     * Returns the annotation start
     */
    public int getStartPosition()
    {
        return start;
    }
    
    /**
     * Returns the annotation end
     */
    public int getEndPosition()
    {
        return end;
    }
    
    /**
     * Returns the annotation position
     */
    public int getPosition()
    {
        return position;
    }
    
    public int getPageNumber()
    {
        return pageIndex;
    }
    
    /**
     * Returns the annotation type
     */
    public int getType()
    {
        return type;
    }
    
    /**
     * Returns annotation flags
     */
    int getGroupId()
    {
        return flags;
    }
    
    /**
     * Returns the annotation color
     */
    int getColor()
    {
        // Only type 4 with the low nibble all set yields a color; anything else returns white
        // (0xffffff).
        if (type != 4)
            return 0xffffff;
        if ((flags & COLOR_NIBBLE_MASK) != COLOR_NIBBLE_MASK)
            return 0xffffff;
        // Reverses the top three bytes: flags 0xAABBCC0F give 0xCCBBAA.
        return ((flags & 0xff0000) >>> 8) | ((flags & 0xff00) << 8) | ((flags & 0xff000000) >>> 24);
    }
    
    /**
     * Checks if a type is one of the saved annotation types: bookmark (1), note (2), highlight (4)
     * or marker (256)
     */
    static boolean isAnnotationType(int aType)
    {
        return aType == 1 || aType == 2 || aType == 4 || aType == 256;
    }
    
    /**
     * Checks if a flag field is valid
     */
    static boolean isValidFlags(int flagsField)
    {
        return (flagsField & FLAG_VALID_BITS) == flagsField;
    }
    
    /**
     * Returns the annotation title
     */
    String getSubject()
    {
        return subject;
    }
    
    /**
     * Returns the annotation content as text
     */
    String getText()
    {
        return text;
    }
    
    /**
     * Returns the annotation title, using either subject or text
     */
    public String getTitle()
    {
        if (text != null)
            return text;
        else
            return subject;
    }
    
    /**
     * Sets the annotation title, into the text if present, else into the subject
     */
    void setTitle(String aSubject)
    {
        // Uses the same text-before-subject rule as getTitle, so a rename changes the field that
        // is shown.
        if (text != null)
            text = aSubject;
        else
            subject = aSubject;
    }
}
