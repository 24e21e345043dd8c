/*
 * Declares the operations for listing, retitling, removing, exporting, importing and checking the
 * annotations of one document, plus saveChanges; create is the factory, and it builds an MBPFile
 * from a GUID.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.common.log.Log;

public abstract class AnnotationManager
{
    protected AnnotationManager()
    {
    }
    
    public abstract AnnotationItem[] getAllAnnotations();
    
    public abstract boolean setAnnotationText(AnnotationItem item, String title);
    
    public abstract boolean removeAnnotation(AnnotationItem item);
    
    public abstract AnnotationExport exportAnnotation(AnnotationItem item);
    
    /**
     * Creates the annotation manager for the given GUID, or returns null if the GUID is invalid
     */
    public static AnnotationManager create(PDBFactory factory, String location, String guid)
    {
        int docId;
        String fileName;
        try
        {
            docId = MobiFileHeader.parseGuidValue(guid);
            fileName = MobiFileHeader.stripGuidSuffix(guid);
        }
        catch (NumberFormatException e)
        {
            Log.log(8, "invalid GUID", e);
            return null;
        }
        // Both failure paths log at level 8 before returning null.
        if (fileName == null)
        {
            Log.log(8, "invalid GUID");
            return null;
        }
        // MBPFile is the concrete manager, given the factory, location, the parsed document id and
        // the stripped file name.
        return new MBPFile(factory, location, docId, fileName);
    }
    
    public abstract AnnotationItem importAnnotation(AnnotationExport export);
    
    public abstract boolean containsExport(AnnotationExport export);
    
    public abstract boolean saveChanges();
    
}
