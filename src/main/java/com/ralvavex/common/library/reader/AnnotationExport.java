package com.ralvavex.common.library.reader;

/**
 * Class used to hold annotation I/O data.
 */
public class AnnotationExport
{
    /** Default flags */
    public static final int FLAG_DEFAULT = 128;
    
    /** Annotation start position */
    public int startPosition;
    /** Annotation end position */
    public int endPosition;
    /** Annotation spot position */
    public int pos;
    /** Annotation page number (for type 128, the second header value) */
    public int pageNumber;
    /** Annotation content flags */
    public int flags;
    /** Annotation content type */
    public int type;
    /** Annotation title */
    public String subject;
    /** Annotation content, as text */
    public String text;
    /** Annotation content, as binary data: the page-stack image */
    public byte[] stackImage;
}
