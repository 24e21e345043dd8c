package com.ralvavex.common.library.reader;

/**
 * Class used to hold annotation I/O data.
 */
public class AnnotationExport
{
    /** Default flags */
    public static final int FLAG_DEFAULT = 128;
    
    /** Annotation start position */
    public int start;
    /** Annotation end position */
    public int end;
    /** Annotation spot position */
    public int pos;
    /** Annotation content length */
    public int length;
    /** Annotation content flags */
    public int flags;
    /** Annotation content type */
    public int type;
    /** Annotation title */
    public String subject;
    /** Annotation content, as text */
    public String text;
    /** Annotation content, as binary data */
    public byte[] data;
}
