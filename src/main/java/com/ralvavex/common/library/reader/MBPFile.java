package com.ralvavex.common.library.reader;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadWritePDB;
import com.ralvavex.common.library.reader.annotations.Annotation;
import com.ralvavex.common.library.reader.annotations.RecordComparatorForAnnotations;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stores a book's annotations in a record database: record 0 is a 64-byte header, and each
 * annotation record points by record ID to its content, title and note records.
 */
public class MBPFile extends AnnotationManager {
    /**
     * Both magic values are the four ASCII tag bytes read as one big-endian int.
     */
    public static final int MAGIC_HEADER = 1112555858; // "BPAR"
    static final int RECORD_MAGIC = 1145132097; // "DATA"
    private static final byte OFFSET_COUNT_A = 12;
    private static final byte OFFSET_COUNT_B = 16;
    private static final byte OFFSET_TEXT_REF = 20;
    private static final byte OFFSET_UPDATE_TIME = 36;
    private static final int HEADER_SIZE = 56;
    /**
     * Header word 36 holds the minutes since the epoch, plus ID_SALT, XOR ID_MASK; it is rewritten
     * on every header update.
     */
    private static final int ID_SALT = 12241610;
    private static final int ID_MASK = -559038737;
    private static final int NONE = -1;

    private final ReadWritePDB pdb;
    private byte[] header = null;

    /**
     * A missing header, a wrong magic value or a different random ID all discard the existing
     * records and start a fresh file.
     */
    public MBPFile(PDBFactory factory, String mobiFileName, int randomID, String identifier) {
        // the database name uses at most 27 characters of the identifier
        final String filename;
        // Identifiers longer than 27 characters are cut, so two books that share a 27-character
        // prefix map to the same database name.
        if (identifier.length() > 27) {
            filename = identifier.substring(0, 27) + "_PAR";
        } else {
            filename = identifier + "_PAR";
        }

        final RecordComparatorForAnnotations comparator = new RecordComparatorForAnnotations();
        this.pdb = new ReadWritePDB(factory, mobiFileName, filename, "BPAR", comparator);

        if (this.pdb.getRecordCount() > 0) { // a header exists
            if (!checkHeader(randomID)) {
                resetFile(randomID);
            }
        } else { // init a new file
            resetFile(randomID);
        }
    }

    public MBPFile(PDBFactory factory, String mobiName, String identifier, int randomID) {
        this(factory, factory.getDatabaseType(mobiName), randomID, identifier);
    }

    private boolean checkHeader(int expectedRandomID) {
        try {
            this.header = this.pdb.getRecord(0);
            final ByteDataInputStream in = new ByteDataInputStream(this.header, true);

            if (in.readInt() != MAGIC_HEADER) {
                Log.logIf(8, true, "Wrong file format");
                return false;
            }

            final int headerSize = in.readInt();

            // Shorter or older headers are widened to 64 bytes by keeping their own bytes and
            // taking the rest from a fresh header, so later reads at fixed offsets stay in range.
            if (headerSize < MBPFile.HEADER_SIZE || this.header.length < 64) { // short header
                final byte[] tmp_header = buildHeader(expectedRandomID);
                // complete the header from a fresh one
                final int size = (headerSize + 8 > this.header.length) ? this.header.length : headerSize + 8;
                final byte[] resizedHeader = new byte[64];
                System.arraycopy(this.header, 0, resizedHeader, 0, size);
                System.arraycopy(tmp_header, size, resizedHeader, size, tmp_header.length - size);
                this.pdb.setRecordById(resizedHeader, 0);
                this.header = resizedHeader;
            }

            // The random ID is read after the header has been widened, so offset 32 always lies
            // inside the buffer.
            if (getRandomId() == expectedRandomID) {
                return true;
            }
            Log.log(4, "Random ID doesn't match --> mbp recreated");
            return false;
        } catch (final Exception e) {
            Log.log(2, "Error in reading the .mbp file --> recreated", e);
            /* mbp recreated in this.resetFile() by the calling code */
            return false;
        }
    }

    /**
     * Prefers the note record and falls back to the title record; returns a value of 0 or less
     * when neither exists.
     */
    private int getTextRecordIndex(Annotation r) {
        int ref = r.getNoteRef();
        if (ref < 0) {
            ref = r.getTitleRef();
        }

        Log.logIf(8, ref <= 0, "Big ERROR : No Text");
        return ref;
    }

    /**
     * Find all annotations in the specified range
     * 
     * @param from start index of the range of annotations
     * @param to end index of the range of annotations, or -1 for all annotations
     * @return An array of Annotation objects, an empty array if no annotation is
     *         found, or null if the file had to be recreated
     */
    public AnnotationItem[] findAnnotations(int from, int to) {
        final Vector<AnnotationItem> results = new Vector<AnnotationItem>();
        final boolean getAll = to == -1;

        try {
            // Walks from the last record down to the first and stops at the first record that is
            // not an annotation, so annotations are expected to sort after the data records.
            int index = this.pdb.getRecordCount();

            while (index > 0) {
                index--;
                final byte[] recorddata = this.pdb.getRecord(index);
                final Annotation r = new Annotation(recorddata);

                if (AnnotationItem.isAnnotationType(r.getType())) {
                    // Keeps an annotation when it overlaps the half-open range [from, to): it
                    // starts before to and ends at or after from.
                    if (getAll || (r.getStart() < to && r.getEnd() >= from)) {
                        final int id = this.pdb.getIdForIndex(index);
                        String noteString = null;
                        String titleString = null;
                        int ref = r.getTitleRef();
                        if (ref != NONE) {
                            final byte[] data = this.pdb.getRecordById(ref);
                            titleString = decodeRecordText(data);
                        }
                        ref = r.getNoteRef();
                        if (ref != NONE) {
                            final byte[] data = this.pdb.getRecordById(ref);
                            noteString = decodeRecordText(data);
                        }
                        // An annotation with neither a title nor a note is skipped.
                        if (noteString != null || titleString != null) {
                            final AnnotationItem c = new AnnotationItem(id, r, titleString, noteString, readTextById(id));
                            results.addElement(c);
                        }
                    }
                }
            }
        } catch (final Annotation.NotAnAnnotationException e) {
            // stop at the first record that is not an annotation
        } catch (final Exception e) {
            // The random ID is taken from the header before the reset, so the rebuilt file keeps
            // the same book identity.
            final int realRandomId = getRandomId();
            Log.log(2, "Error in the bookmark part of the .mbp file --> recreated", e);
            Log.logIf(8, realRandomId == 0, "real random ID of the book ?");
            resetFile(realRandomId);
            return null;
        }

        final int length = results.size();
        final AnnotationItem[] annotations = new AnnotationItem[length];
        // Reverses the order of collection, so the result follows ascending record index.
        for (int k = 0; k < length; k++) {
            annotations[k] = results.elementAt(length - 1 - k);
        }

        return annotations;
    }

    /**
     * Get all potential annotations
     * 
     * @return An array (of size 0 if no annotations were found)
     */
    @Override
    public AnnotationItem[] getAllAnnotations() {
        return findAnnotations(0, -1);
    }

    /**
     * Returns the stored text block
     * 
     * @return The text block, or null if none is stored
     */
    public byte[] getTextBlock() {
        // NONE in the header means no text block has been stored yet.
        final int textRef = ByteDataInputStream.readIntAt(this.header, MBPFile.OFFSET_TEXT_REF, true);
        if (textRef == NONE) {
            return null;
        }
        return this.pdb.getRecordById(textRef);
    }

    /**
     * Returns the first value field value for this book
     * 
     * @return The value stored in the mbp file
     */
    public int getFirstValue() {
        return ByteDataInputStream.readIntAt(this.header, MBPFile.OFFSET_COUNT_A, true);
    }

    /**
     * Returns the second value field value for this book
     * 
     * @return The value stored in the mbp file
     */
    public int getSecondValue() {
        return ByteDataInputStream.readIntAt(this.header, MBPFile.OFFSET_COUNT_B, true);
    }

    /**
     * Returns the random id for this book
     * 
     * @return The ID
     */
    public int getRandomId() {
        // the random ID is stored at offset 32
        return ByteDataInputStream.readIntAt(this.header, 32, true);
    }

    /**
     * This builds a valid empty MBP file header
     */
    private byte[] buildHeader(int randomID) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(os);
        try {
            out.writeInt(MAGIC_HEADER); // 0 magic header ID (BPAR)
            out.writeInt(MBPFile.HEADER_SIZE); // 4 header size
            out.writeInt(-1); // 8
            out.writeInt(0); // 12 first value
            out.writeInt(1); // 16 second value
            out.writeInt(-1); // 20 text block ref
            out.writeInt(-1); // 24
            out.writeInt(0x7F); // 28
            out.writeInt(randomID); // 32 random ID
            // Same masked-minutes stamp that updateHeader writes at offset 36.
            out.writeInt(((int) (System.currentTimeMillis() / 60000L) + ID_SALT) ^ ID_MASK); // 36
            out.writeInt(-1); // 40
            out.writeInt(-1); // 44
            out.writeInt(-1); // 48
            out.writeInt(-1); // 52
            out.writeInt(0); // 56
            out.writeInt(0); // 60
        } catch (final IOException ex) {
            Log.log(8, "Write error", ex);
        }
        Log.logIf(8, os.toByteArray().length != 64, "bad MBP File implementation");
        return os.toByteArray();
    }

    private void resetFile(int randomID) {
        // Drops every record before the new header is added, so the header becomes record 0.
        this.pdb.invalidate();
        this.header = buildHeader(randomID);
        this.pdb.addRecord(this.header);
    }

    // base of bookmarks
    public AnnotationItem createBookmark(int pageNumber, int pageOffset, String title, byte[] pos) {
        return saveAnnotation(pageNumber, pageNumber, pageNumber, pageOffset, null, title, pos, 0, 1);
    }

    // base of notes
    public AnnotationItem addNote(int from, int to, int pageOffset, String title, String text, byte[] pos) {
        return saveAnnotation(from, to, from, pageOffset, title, text, pos, 32, 2);
    }

    // base of notes
    public AnnotationItem createNote(int from, int to, int pageNumber, int pageOffset, String title, String text, byte[] pos) {
        return saveAnnotation(from, to, pageNumber, pageOffset, title, text, pos, 32, 2);
    }

    /**
     * Type 4 annotations that are nested with the new range are removed, those with the same key
     * are merged into it, and any other partial overlap is cut back to the part outside the new
     * range.
     */
    public AnnotationItem createHighlight(int from, int to, int pageNumber, int pageOffset, String titles, byte[] p, int annotationKey) {
        // p == pos == content
        // the key bytes are reordered into the group ID, with the low bits set to 15
        final int groupId = 15 | ((annotationKey & 0xFF) << 24) | ((annotationKey & 0xFF00) << 8)
                | ((annotationKey & 0xFF0000) >>> 8);
        // Returns null if the file had to be recreated; the loop is then skipped.
        final AnnotationItem[] allAnnotations = findAnnotations(from, to);
        for (int i = 0; allAnnotations != null && i < allAnnotations.length; i++) {
            if (allAnnotations[i].getType() == 4) {
                if ((allAnnotations[i].getStartPosition() <= from && allAnnotations[i].getEndPosition() >= to)
                        || (allAnnotations[i].getStartPosition() >= from && allAnnotations[i].getEndPosition() <= to)) {
                    this.removeAnnotation(allAnnotations[i]);
                } else if (allAnnotations[i].getColor() == annotationKey) {
                    // The merged range grows toward the side of the neighbour, and its title is
                    // joined on that same side.
                    if (allAnnotations[i].getStartPosition() <= from) {
                        from = allAnnotations[i].getStartPosition();
                        titles = allAnnotations[i].getTitle() + titles;
                    } else {
                        to = allAnnotations[i].getEndPosition();
                        titles = titles + allAnnotations[i].getTitle();
                    }
                    this.removeAnnotation(allAnnotations[i]);
                } else {
                    int startTemp;
                    int endTemp;
                    if (allAnnotations[i].getStartPosition() <= from) {
                        startTemp = allAnnotations[i].getStartPosition();
                        endTemp = from;
                    } else {
                        startTemp = to;
                        endTemp = allAnnotations[i].getEndPosition();
                    }

                    // The cut piece is saved as a new record before the original is removed.
                    saveAnnotation(startTemp, endTemp, allAnnotations[i].getPosition(),
                            allAnnotations[i].getPageNumber(), allAnnotations[i].getTitle(), null,
                            getAnnotationContent(allAnnotations[i]),
                            allAnnotations[i].getGroupId(), 4);
                    this.removeAnnotation(allAnnotations[i]);
                }
            }
        }

        return saveAnnotation(from, to, pageNumber, pageOffset, titles, null, p, groupId, 4);
    }

    AnnotationItem createMarker(int from, int to, int pageNumber, int pageOffset, String subject, String text, byte[] pos,
                                 int type) {
        return saveAnnotation(from, to, pageNumber, pageOffset, subject, text, pos, 0, type);
    }

    /**
     * Before writing, existing annotations of the same type in the range are replaced: a bookmark
     * with the same bounds is removed, and notes are merged or cut back in the same way as in
     * createHighlight.
     */
    private AnnotationItem saveAnnotation(int from, int to, int pageNumber, int pageOffset, String subject, String noteText,
                                          byte[] pos, int groupID, int type) {
        byte[] noteTitle = null;
        AnnotationItem[] allAnnotations = null;

        if (type == 1) { // bookmark
            // A bookmark's range covers one page, so the end is widened by one to match the
            // half-open search.
            allAnnotations = this.findAnnotations(from, to + 1);
        } else {
            allAnnotations = this.findAnnotations(from, to);
        }

        for (int i = 0; allAnnotations != null && i < allAnnotations.length; i++) {
            if (type == 1 && type == allAnnotations[i].getType()) {
                if (allAnnotations[i].getStartPosition() == from && allAnnotations[i].getEndPosition() == to) {
                    this.removeAnnotation(allAnnotations[i]);
                }
            } else if (type == 2 && type == allAnnotations[i].getType()) {
                if ((allAnnotations[i].getStartPosition() <= from && allAnnotations[i].getEndPosition() >= to)
                        || (allAnnotations[i].getStartPosition() >= from && allAnnotations[i].getEndPosition() <= to)) {
                    this.removeAnnotation(allAnnotations[i]);
                } else {
                    if (allAnnotations[i].getGroupId() == groupID) {
                        if (allAnnotations[i].getStartPosition() <= from) {
                            from = allAnnotations[i].getStartPosition();
                            subject = allAnnotations[i].getTitle() + subject;
                        } else {
                            to = allAnnotations[i].getEndPosition();
                            subject = subject + allAnnotations[i].getTitle();
                        }

                        this.removeAnnotation(allAnnotations[i]);
                    } else {
                        int startTemp, endTemp;
                        if (allAnnotations[i].getStartPosition() <= from) {
                            startTemp = allAnnotations[i].getStartPosition();
                            endTemp = from;
                        } else {
                            startTemp = to;
                            endTemp = allAnnotations[i].getEndPosition();
                        }
                        this.saveAnnotation(startTemp, endTemp, allAnnotations[i].getPosition(), allAnnotations[i].getPageNumber(),
                                allAnnotations[i].getTitle(), allAnnotations[i].getText(),
                                this.getAnnotationContent(allAnnotations[i]), allAnnotations[i].getGroupId(),
                                allAnnotations[i].getType());
                        this.removeAnnotation(allAnnotations[i]);
                    }
                }
            }
        }

        if (subject != null) {
            noteTitle = encodeRecord(subject);
        }
        byte[] noteContent = null;
        if (noteText != null) {
            noteContent = encodeRecord(noteText);
        }

        // Consistency check
        if (noteText != null && noteContent == null || subject != null && noteTitle == null || noteText == null && subject == null
                || pos == null) {
            Log.log(8, "Incomplete information in order to save this annotation");
            return null;
        }

        // Linked records are added first so that their IDs can be stored in the annotation record.
        final int contentRecord = this.pdb.addRecord(pos);

        final Annotation newAnnotation = new Annotation(from, to, pageNumber, pageOffset, groupID, type);

        newAnnotation.setContentRef(contentRecord);

        int subjectRecord = -1;
        if (subject != null) {
            subjectRecord = this.pdb.addRecord(noteTitle);
            newAnnotation.setTitleRef(subjectRecord);
        }

        int noteTextRecord = -1;
        if (noteText != null) {
            noteTextRecord = this.pdb.addRecord(noteContent); // note's content
            newAnnotation.setNoteRef(noteTextRecord);
        }

        final byte[] annotationToSave = newAnnotation.toByteArray();

        if (annotationToSave == null) {
            Log.log(8, "annotationToSave must not be null");
            this.pdb.removeRecord(contentRecord);
            // The checks skip ID 0, so a linked record at ID 0 would not be rolled back.
            if (noteTextRecord > 0)
                this.pdb.removeRecord(noteTextRecord);
            if (subjectRecord > 0)
                this.pdb.removeRecord(subjectRecord);
            return null;
        }

        final int recordId = this.pdb.addRecord(annotationToSave);

        // If saving fails, every record just added is removed, so the database is left with no
        // partial annotation.
        if (!this.pdb.save()) {
            /* Logging it */
            Log.log(8, "Add annotation: File save error");

            /* We undo the efforts */
            this.pdb.removeRecord(contentRecord);
            if (noteTextRecord > 0)
                this.pdb.removeRecord(noteTextRecord);
            if (subjectRecord > 0)
                this.pdb.removeRecord(subjectRecord);
            this.pdb.removeRecord(recordId);

            /* Returning null to tell that we do not have a new annotation */
            return null;
        }

        return new AnnotationItem(recordId, newAnnotation, subject, noteText, pos);
    }

    @Override
    public boolean setAnnotationText(AnnotationItem item, String newName) {
        // rename own annotation
        try {
            final Annotation oldAnnotation = new Annotation(this.pdb.getRecordById(item.getID()));
            // Renames whichever text record getTextRecordIndex picks, the note when one is
            // present, and that may not be the title.
            final int ref = this.getTextRecordIndex(oldAnnotation);

            if (ref <= 0) {
                return false;
            }
            final byte[] namebyte = encodeRecord(newName);
            this.pdb.setRecordById(namebyte, ref);
            item.setTitle(newName);
            return true;
        } catch (final Annotation.NotAnAnnotationException e) {
            // must not be:
            Log.log(8, "must not be");
            return false;
        }
    }

    @Override
    public boolean removeAnnotation(AnnotationItem a) {
        return this.deleteById(a.getID());
    }

    /**
     * Removes all seven linked records before the annotation itself; any exception is logged and
     * reported as false.
     */
    boolean deleteById(int id) {
        try {
            final Annotation entry = new Annotation(this.pdb.getRecordById(id));

            // first get the index and remove the linked record
            int ref = entry.getTitleRef(); // get the title Ref

            if (ref != NONE)
                this.pdb.removeRecord(ref);

            ref = entry.getNoteRef(); // get the Note Ref

            if (ref != NONE)
                this.pdb.removeRecord(ref);

            ref = entry.getContentRef(); // get the Text Ref

            if (ref != NONE)
                this.pdb.removeRecord(ref);

            // remaining linked records are removed as well
            ref = entry.getFourthRef();
            if (ref != NONE) {
                this.pdb.removeRecord(ref);
            }

            ref = entry.getFifthRef();
            if (ref != NONE) {
                this.pdb.removeRecord(ref);
            }

            ref = entry.getSixthRef();
            if (ref != NONE) {
                this.pdb.removeRecord(ref);
            }

            ref = entry.getSeventhRef();
            if (ref != NONE) {
                this.pdb.removeRecord(ref);
            }

            // finally remove the annotation record itself
            this.pdb.removeRecord(id);

            return true;
        } catch (final Exception e) {
            Log.log(8, "error in deleting bookmark", e);
        }
        return false;
    }

    public byte[] getAnnotationContent(AnnotationItem n) {
        return this.readTextById(n.getID());
    }

    /**
     * Returns the content record that the annotation points to, or null if the annotation record
     * cannot be read.
     */
    private byte[] readTextById(int id) {
        Annotation r;
        try {
            r = new Annotation(this.pdb.getRecordById(id));
        } catch (final Exception e) {
            Log.log(8, "why read error ?");
            return null;
        }

        // second read the Text at the location
        return this.pdb.getRecordById(r.getContentRef());
    }

    /**
     * Method to decode MBP records in bookmark and note records
     * 
     * @param data record data
     * @return a String decoded
     * @throws IOException if the data is incorrectly formated, or on decoding
     *                     error
     */
    private static String decodeRecordText(byte[] data) throws IOException {
        final ByteDataInputStream in = new ByteDataInputStream(data, true);
        if (in.readInt() != MBPFile.RECORD_MAGIC)
            throw new IOException("record not good formated");
        final int length = in.readInt();
        return in.readUtf16String(length);
    }

    /**
     * Method to encode texts in the MBP structured format (for bookmarks and
     * notes)
     * 
     * @param text the text to encode
     * @return an array of bytes, or null on write error
     */
    private static byte[] encodeRecord(String text) {
        final int textLength = text.length();
        // Two bytes per char plus 8 header bytes; for example, "abc" becomes 14 bytes with a
        // length field of 6.
        final int totalLength = 8 + 2 * textLength;
        byte[] r = null;
        final ByteArrayOutputStream os = new ByteArrayOutputStream(totalLength);
        final DataOutputStream out = new DataOutputStream(os);
        try {
            out.writeInt(MBPFile.RECORD_MAGIC);
            out.writeInt(totalLength - 8);
            for (int i = 0; i < textLength; i++) {
                out.writeChar(text.charAt(i));
            }
            r = os.toByteArray();
            Log.logIf(8, r.length != totalLength, "Size ERROR");
        } catch (final IOException ex) {
            Log.log(8, "Write error", ex);
        }
        return r;
    }

    /**
     * Set the new textblock and update the record structure
     * 
     * @param firstNumber  New value for the first field
     * @param secondNumber New value for the second field
     * @param newTextblock New text block for the main text, or null to only save
     * @return True if the file was saved
     */
    public boolean updateHeader(int firstNumber, int secondNumber, byte[] newTextblock) {
        if (newTextblock == null) {
            return this.pdb.save();
        }
        // Make sure the header is present
        if (this.pdb.getRecordCount() <= 0) {
            Log.log(8, "must not be!!");
        }
        // update the record
        final int ref = ByteDataInputStream.readIntAt(this.header, MBPFile.OFFSET_TEXT_REF, true);
        if (ref != NONE) {
            this.pdb.setRecordById(newTextblock, ref);
        } else {
            final int newId = this.pdb.addRecord(newTextblock);
            ByteDataInputStream.writeIntAt(this.header, OFFSET_TEXT_REF, true, newId);
        }
        // save the different sizes
        ByteDataInputStream.writeIntAt(this.header, OFFSET_COUNT_A, true, firstNumber);
        ByteDataInputStream.writeIntAt(this.header, OFFSET_COUNT_B, true, secondNumber);

        // store the masked time of this update
        final int last = (int) (System.currentTimeMillis() / 60000);
        ByteDataInputStream.writeIntAt(this.header, OFFSET_UPDATE_TIME, true, (last + ID_SALT) ^ ID_MASK);

        // save the file on disk
        return this.pdb.save();
    }

    @Override
    public AnnotationExport exportAnnotation(AnnotationItem o) {
        final AnnotationExport rpe = new AnnotationExport();

        rpe.startPosition = o.getStartPosition();
        rpe.endPosition = o.getEndPosition();
        rpe.pos = o.getPosition();
        rpe.pageNumber = o.getPageNumber();
        rpe.flags = o.getGroupId();
        rpe.type = o.getType();
        rpe.subject = o.getSubject();
        rpe.text = o.getText();
        rpe.stackImage = o.getContent();

        return rpe;
    }

    @Override
    public AnnotationItem importAnnotation(AnnotationExport rpe) {
        // Type 128 carries header values rather than an annotation: pos becomes the first value
        // and pageNumber the second.
        if (rpe.type == 128) {
            this.updateHeader(rpe.pos, rpe.pageNumber, rpe.stackImage);
            return null;
        } else {
            return saveAnnotation(rpe.startPosition, rpe.endPosition, rpe.pos, rpe.pageNumber, rpe.subject, rpe.text, rpe.stackImage, rpe.flags, rpe.type);
        }
    }

    public boolean deleteExported(AnnotationExport rpe) {
        boolean result = false;

        final AnnotationItem[] list = this.getAllAnnotations();
        // Removes every match, but returns only the result of the last removal attempted.
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].getStartPosition() == rpe.startPosition && list[i].getEndPosition() == rpe.endPosition && list[i].getPosition() == rpe.pos
                    && list[i].getType() == rpe.type) {
                result = this.removeAnnotation(list[i]);
            }
        }

        return result;
    }

    /**
     * Tells whether an annotation matches the export, by the same rule as deleteExported: same
     * start, end, position and type.
     */
    @Override
    public boolean containsExport(AnnotationExport rpe) {
        final AnnotationItem[] list = this.getAllAnnotations();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].getStartPosition() == rpe.startPosition && list[i].getEndPosition() == rpe.endPosition && list[i].getPosition() == rpe.pos
                    && list[i].getType() == rpe.type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean saveChanges() {
        return this.pdb.save();
    }

}
