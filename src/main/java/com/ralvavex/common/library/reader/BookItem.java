package com.ralvavex.common.library.reader;

import com.amazon.system.drawing.Dimension;
import com.amazon.system.drawing.Image;
import com.amazon.system.drawing.ImageFactory;
import com.amazon.system.drawing.ImageTools;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.book.ExtraHeaderData;
import com.ralvavex.common.library.reader.book.ExtraHeaderDataException;
import com.ralvavex.common.library.reader.book.ExtraHeaderDataItem;
import com.ralvavex.common.library.reader.book.FullMetaDataCollection;
import com.ralvavex.common.library.reader.book.MetaDataCollection;
import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.common.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A book file item
 * <p>
 * This class provide the main informations about a book and a set of methods to
 * get some basics book-related things such as book specific data, media for
 * instance.
 * <p>
 */
public class BookItem implements com.ralvavex.common.util.Comparable {
    /**
     * Type codes fall into ranges: single values below 0x100, a block from 0x100 to 0x1ff and a
     * block from 0x200 to 0x2ff. The private bounds are exclusive in the range checks, so a bound
     * value itself never matches its range.
     */
    public static final int UNKNOWN_VALUE = -1;
    private static final int TYPE_NONE = 0;
    public static final int TYPE_BOOK = 2;
    public static final int TYPE_PERIODICAL = 3;
    public static final int TYPE_MAGAZINE = 4;
    public static final int TYPE_DOCUMENT = 6;
    public static final int TYPE_PDF_SAMPLE = 7;
    private static final int TYPE_RANGE_START = 0x100;
    public static final int TYPE_AUDIO = 0x101;
    public static final int TYPE_AUDIO_BOOK = 0x102;
    public static final int TYPE_AUDIO_SAMPLE = 0x103;
    private static final int TYPE_RANGE_END = 0x1ff;
    private static final int TYPE_PERSONAL_START = 0x200;
    public static final int TYPE_PERSONAL_DOC = 0x201;
    public static final int TYPE_PERSONAL_NOTE = 0x202;
    public static final int TYPE_PERSONAL_BOOKMARK = 0x203;
    public static final int TYPE_PERSONAL_HIGHLIGHT = 0x204;
    public static final int TYPE_PERSONAL_CLIP = 0x205;
    public static final int TYPE_PERSONAL_SHARE = 0x206;
    private static final int TYPE_RANGE_LIMIT = 0x2ff;
    /**
     * Cover images whose width plus height is below this are not scaled, and loadScaledImage
     * returns null for them. For example, a 40x40 image sums to 80, so it is dropped.
     */
    private static final int DEFAULT_SIZE = 90;
    private final String identifier;
    private final String guidSeed;
    private final int seedNumber;
    private final String fallbackTitle;
    private int type;
    private final int flag;
    private final int textLength;
    private final int fileSize;
    private final int imageBase;
    private final int encoding;
    private final short dictionaryCode;
    private final int contentLanguage;
    private int contentStart;
    private int contentEnd;
    private final int reserved;
    private final int tocIndexRecord;
    private final int extraFlags;
    private final long createTime;
    /**
     * Modification date from the PDB header, in seconds since 1970 as ReadWritePDB writes it.
     */
    private final long date;
    private long modifiedTime;
    private ExtraHeaderDataItem[] extraHeaderItems;
    private FullMetaDataCollection metaData = null;
    private final PDBFactory pdbFactory;
    private boolean fresh = false; // marks the item as still listed, used in
                                    // cache algorithm

    /**
     * Fill the item with database data
     * 
     * @param identifier
     *            the book identifier
     * @param factory
     *            the database factory
     * @throws InvalidBookException
     *             thrown on errors opening or reading the book file
     */
    public BookItem(final String identifier, final PDBFactory factory) throws InvalidBookException {
        ReadPDB pdb = null;
        // Reject a null factory before any field is set, because every later step reads through
        // it.
        if (factory == null) {
            Log
                    .log(8,
                            "BookItem constructor called with a null pdbFactory");
            throw new InvalidBookException(InvalidBookException.UNKNOWN);
        }
        this.identifier = identifier;
        this.pdbFactory = factory;
        try {
            pdb = factory.openReadPDB(identifier);
            if (pdb == null) {
                Log.log(8, "BookItem constructor: "
                        + "getReadPDB(" + this.identifier
                        + ")returns null");
                throw new InvalidBookException(InvalidBookException.UNKNOWN);
            }
            // The format check runs before any field is assigned. An unsupported file is reported
            // as CORRUPTED, not UNKNOWN.
            if (!MobiFileHeader.isSupportedFormat(pdb.readNextRecord())) {
                resetHeader();
                if (pdb != null) {
                    pdb.close();
                }
                throw new InvalidBookException(InvalidBookException.CORRUPTED);
            }
            // Record 0 is fetched explicitly because MobiFileHeader needs it alongside the next
            // record. A null record means the file cannot be parsed.
            final byte[] pdbHeader = pdb.readRecord(0);
            if (pdbHeader == null) {
                Log.log(8, "GetRecord 0 failed");
                resetHeader();
                if (pdb != null) {
                    pdb.close();
                }
                throw new InvalidBookException(InvalidBookException.CORRUPTED);
            }
            MobiFileHeader header = new MobiFileHeader(pdb.readNextRecord(),
                    pdbHeader, false);
            guidSeed = header.pdbName;
            seedNumber = header.randomId;

            fallbackTitle = header.getTitle();
            type = header.contentType;
            flag = header.encryptionType;
            textLength = header.textLength;
            fileSize = (int) factory.getDatabaseSize(this.identifier);
            imageBase = header.firstImageRecord;
            encoding = header.encoding;
            date = header.modificationDate & 0xFFFFFFFFL;
            dictionaryCode = header.keyFlags;
            contentLanguage = header.language;
            tocIndexRecord = header.tocIndex;
            MBPFile mbpFile = new MBPFile(factory, this.identifier, guidSeed,
                    seedNumber);
            contentEnd = mbpFile.getFirstValue();
            contentStart = mbpFile.getSecondValue();
            reserved = UNKNOWN_VALUE;
            // These two values are snapshots that BookItemCacheHelper.createBookItems compares
            // against fresh factory calls to decide whether a cached item is stale. Both places
            // must compute them the same way.
            createTime = factory.getDatabaseSize(this.identifier);
            modifiedTime = factory.getDatabaseSize(factory
                    .getDatabaseType(this.identifier));
            extraFlags = header.extraFlags;
            // Only header version 4 and later carry extra header data. Both an older version and a
            // parse failure fall back to an empty item array and an empty collection, so the book
            // still loads.
            if (header.version >= 4) { // Read extra data
                try {
                    final ExtraHeaderData data = new ExtraHeaderData();
                    data.parseItems(header, pdbHeader);
                    metaData = (FullMetaDataCollection) data.getMetaData();
                    extraHeaderItems = data.getItems();
                    Log.logIf(2, data.getItems() == null,
                            "No extra header data in this book.");
                    Log.logIf(2, data.getItems() != null,
                            "Metadata now loaded into MetaDataCollection.");
                } catch (ExtraHeaderDataException e) {
                    Log.log(8, "ExtraHeaderData exception raised.",
                            e);
                    extraHeaderItems = new ExtraHeaderDataItem[0];
                    metaData = new FullMetaDataCollection();
                }
            } else {
                Log.log(2,
                        "No extra header data in this book. (FFV < 4)");
                extraHeaderItems = new ExtraHeaderDataItem[0];
                metaData = new FullMetaDataCollection();
            }
        } catch (OutOfMemoryError oom) {
            if (pdb != null) {
                pdb.close();
            }
            Log.log(8, "Out of memory--> not a PDB formatted file",
                    oom);
            resetHeader();
            throw new InvalidBookException(InvalidBookException.CORRUPTED);
        } finally {
            if (pdb != null) {
                pdb.close();
            }
        }
        // Only a fully read item starts out fresh.
        fresh = true;
    }

    /**
     * Fill the item with serialized data
     * 
     * @param bytes
     *            array of bytes to read from
     * @param factory
     *            the database factory
     * @throws IOException
     *             if file corrupted
     */
    public BookItem(final byte[] bytes, final PDBFactory factory)
            throws IOException {
        // The read order and field widths must match toBytes exactly. Changing either side
        // requires raising CACHE_VERSION in BookItemCacheHelper, so that older cache files are
        // rejected instead of being misread.
        final ByteArrayInputStream byteArray = new ByteArrayInputStream(bytes);
        final DataInputStream dataStream = new DataInputStream(byteArray);
        identifier = dataStream.readUTF();
        guidSeed = dataStream.readUTF();
        seedNumber = dataStream.readInt();
        fallbackTitle = dataStream.readUTF();
        type = dataStream.readInt();
        flag = dataStream.readInt();
        textLength = dataStream.readInt();
        fileSize = dataStream.readInt();
        imageBase = dataStream.readInt();
        encoding = dataStream.readInt();
        dictionaryCode = dataStream.readShort();
        contentLanguage = dataStream.readInt();
        tocIndexRecord = dataStream.readInt();
        contentStart = dataStream.readInt();
        contentEnd = dataStream.readInt();
        reserved = dataStream.readInt();
        createTime = dataStream.readLong();
        modifiedTime = dataStream.readLong();
        date = dataStream.readLong();
        extraFlags = dataStream.readInt();

        // The metadata is rebuilt from the stored extra header items, so only those items need to
        // be serialized.
        extraHeaderItems = ExtraHeaderData.readItems(dataStream);
        metaData = ExtraHeaderData.toMetaDataCollection(extraHeaderItems);
        pdbFactory = factory;
    }

    /**
     * Serialized form used by the cache: fields in a fixed order, then the extra header items. It
     * must stay in step with the byte-array constructor.
     */
    byte[] toBytes() throws IOException {
        final ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        final DataOutputStream dataStream = new DataOutputStream(byteArray);
        dataStream.writeUTF(identifier);
        dataStream.writeUTF(guidSeed);
        dataStream.writeInt(seedNumber);
        dataStream.writeUTF(fallbackTitle);
        dataStream.writeInt(type);
        dataStream.writeInt(flag);
        dataStream.writeInt(textLength);
        dataStream.writeInt(fileSize);
        dataStream.writeInt(imageBase);
        dataStream.writeInt(encoding);
        dataStream.writeShort(dictionaryCode);
        dataStream.writeInt(contentLanguage);
        dataStream.writeInt(tocIndexRecord);
        dataStream.writeInt(contentStart);
        dataStream.writeInt(contentEnd);
        dataStream.writeInt(reserved);
        dataStream.writeLong(createTime);
        dataStream.writeLong(modifiedTime);
        dataStream.writeLong(date);
        dataStream.writeInt(extraFlags);
        ExtraHeaderData.writeItems(dataStream, extraHeaderItems);
        return byteArray.toByteArray();
    }

    /**
     * Placeholder for a book that could not be opened. All numeric fields are UNKNOWN_VALUE and
     * there is no factory, so readRecord always returns null for it.
     */
    BookItem(final String identifier) {
        this.identifier = identifier;
        guidSeed = "";
        seedNumber = -1;
        // This title appears in lists and drives sorting through compareTo.
        fallbackTitle = "ERROR";
        type = UNKNOWN_VALUE;
        flag = UNKNOWN_VALUE;
        textLength = UNKNOWN_VALUE;
        fileSize = UNKNOWN_VALUE;
        imageBase = UNKNOWN_VALUE;
        encoding = UNKNOWN_VALUE;
        // -1 makes isDictionary return false.
        dictionaryCode = UNKNOWN_VALUE;
        contentLanguage = UNKNOWN_VALUE;
        tocIndexRecord = UNKNOWN_VALUE;
        contentStart = UNKNOWN_VALUE;
        contentEnd = UNKNOWN_VALUE;
        reserved = UNKNOWN_VALUE;
        createTime = UNKNOWN_VALUE;
        modifiedTime = UNKNOWN_VALUE;
        date = UNKNOWN_VALUE;
        extraHeaderItems = new ExtraHeaderDataItem[0];
        metaData = new FullMetaDataCollection();
        fresh = false;
        pdbFactory = null;
        extraFlags = -1;
    }

    private void resetHeader() {
        type = UNKNOWN_VALUE;
        extraHeaderItems = new ExtraHeaderDataItem[0];
        metaData = new FullMetaDataCollection();
    }

    /**
     * Get the pdb factory for the book
     * 
     * @return The pdb factory
     */
    public PDBFactory getPdbFactory() {
        return pdbFactory;
    }

    /**
     * Retrieve the title of the book
     * <p>
     * Get the title provided in the extra header fields if available, else
     * return the title found in the part 1 of the file header.
     * </p>
     * 
     * @return The book title
     */
    public String getTitle() {
        // The title from the extra header metadata wins, and the file header title is used only
        // when none is present.
        if ((getMetaData() != null) && (getMetaData().title != null)) {
            return getMetaData().title;
        }
        return fallbackTitle;
    }

    public String getAsin() {
        if (getMetaData() != null) {
            return getMetaData().asin;
        }
        return null;
    }

    /**
     * @return true if this is a sample book.
     */
    public boolean isSample() {
        return getMetaData().value115 == 1;
    }

    /**
     * @return true if this item is a subscription
     */
    public boolean isSubscription() {
        return type > TYPE_BOOK
                && type <= TYPE_MAGAZINE;
    }

    /**
     * @return true if this Item is a pdf Sample . False instead.
     */
    public boolean isPdfSample() {
        return (type == TYPE_PDF_SAMPLE);
    }

    /**
     * gets the content dictionarycode, meaning the content language and dictionary (locale)
     */
    short getDictionaryCode() {
        return dictionaryCode;
    }
    
    int getContentLanguage() {
        return contentLanguage;
    }

    /**
     * @return true if this item is a dictionary
     */
    public boolean isDictionary() {
        // Both -1 (unknown) and 0 mean no dictionary.
        return dictionaryCode != -1 && dictionaryCode != 0;
    }

    /**
     * @return true if this item is a document
     */
    public boolean isDocType() {
        return (type > TYPE_PERSONAL_START) && (type < TYPE_RANGE_LIMIT);
    }

    /**
     * @return true if the item is an audio document
     */
    public boolean isAudioType() {
        return (type > TYPE_RANGE_START) && (type < TYPE_RANGE_END);
    }

    /**
     * Retrieve the size of the book file
     * 
     * @return The size in bytes
     */
    public int getSize() {
        return fileSize;
    }

    /**
     * Join author names into a string
     * 
     * @param separator
     *            the separator to be used. (can be an empty string)
     * @return a string with all the book authors name separated by the separator
     */
    public String getAuthors(final String separator) {
        String authorAll = "";

        if (getMetaDataCollection() != null) {
            final String[] authors = getMetaDataCollection().authors;
            for (int i = 0; (authors != null) && (i < authors.length); i++) {
                if (i > 0) {
                    authorAll += separator;
                }
                authorAll += authors[i];
            }
        }
        return authorAll;
    }

    /**
     * Retrieve the item number of pages
     * 
     * @return The number of pages
     */
    public static int computePageCount(final int textlength) {
        // About one page per 1365 bytes, with each term rounded to nearest. For example, 10000
        // bytes gives ((9+1)>>1) + ((4+1)>>1) = 5 + 2 = 7 pages. For 100 bytes both terms are 0.
        // For -1 both terms are also 0.
        int pageCount = (((textlength >> 10) + 1) >> 1)
                + (((textlength >> 11) + 1) >> 1);

        // Any non-empty text counts as at least one page, while zero or an unknown (-1) length
        // stays at 0.
        if ((pageCount <= 0) & (textlength > 0)) {
            pageCount = 1;
        }

        return pageCount;
    }

    /**
     * Retrieve the item number of pages
     * 
     * @return The number of pages
     */
    public int getPageCount() {
        return computePageCount(getTextLength());
    }

    public int getContentEnd() {
        return contentEnd;
    }

    public int getBookType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getContentStart() {
        return contentStart;
    }

    public byte[] getMbpBytes() {
        return new MBPFile(pdbFactory, identifier, guidSeed, seedNumber)
                .getTextBlock();
    }

    public int getTextLength() {
        return (textLength);
    }

    public int getTextLengthRaw() {
        return (textLength);
    }

    public boolean isProtected() {
        // Only flag values 1 and 2 count as protected.
        return flag == 1 || flag == 2;
    }

    public int getSeedNumber() {
        return seedNumber;
    }

    public int getEncoding() {
        return encoding;
    }

    /**
     * Derived from the header's pdbName and randomId, so items loaded from the cache give the same
     * GUID.
     */
    public String getGUID() {
        return MobiFileHeader.formatGuid(guidSeed, seedNumber);
    }

    void setLastPosition(final int start, final int end) {
        this.contentStart = end;
        this.contentEnd = start;
        // The stored modified time is refreshed so the next getBookItems comparison does not treat
        // this item as stale.
        refreshModifiedTime();
    }

    /**
     * Updates the stored first and last position of mbp block
     * 
     * @param start
     *            the first position of mbp block
     * @param end
     *            the last position of mbp block
     * @param intro
     *            the intro block
     * @return true if success, false otherwise
     */
    public boolean updateContent(final int start, final int end,
            final byte[] intro) {
        final MBPFile mbpFile = new MBPFile(pdbFactory, identifier, guidSeed,
                seedNumber);
        // The in-memory range changes only when the file header was written, which keeps the two
        // consistent.
        final boolean success = mbpFile.updateHeader(start, end, intro);
        if (success) {
            setLastPosition(start, end);
        }
        return success;
    }

    public ExtraHeaderDataItem[] getExtraHeaderItems() {
        return extraHeaderItems;
    }

    FullMetaDataCollection getMetaData() {
        return metaData;
    }

    public MetaDataCollection getMetaDataCollection() {
        return getMetaData();
    }

    /**
     * Test if the Big Cover Art is provided.
     * <p>
     * Some book files can have a cover image, this cover can be provided on 2
     * sizes. A big one used to be displayed on large screen, such as
     * workstation devices, and a small used on more constrained devices such
     * as handheld devices.
     * This is the Big cover
     * </p>
     * 
     * @return true if the Big Cover Art is provided, false otherwise.
     */
    public boolean hasBigCoverArt() {
        // A non-negative value201 is a record offset from imageBase; negative means no big cover.
        return getMetaData().value201 >= 0;
    }

    /**
     * Test if the cover is provided
     * 
     * @return true if the book has a CoverImage.
     */
    public boolean hasCoverImage() {
        // Without a usable declared cover index, the first image record is probed. value202,
        // relative to imageBase, is read when that finds nothing. value203 == 1 marks the declared
        // cover as a fake one.
        byte[] recordData = null;
        final boolean ignoreCoverRecordWhenFake = getMetaData().value203 == 1;
        final int coverRecordIndex = getMetaData().value202;

        if (coverRecordIndex == -1 || ignoreCoverRecordWhenFake) {
            recordData = readRecord(imageBase);
        }
        if ((recordData == null) && (coverRecordIndex >= 0)) {
            recordData = readRecord(coverRecordIndex + imageBase);
        }

        return recordData != null;
    }

    /**
     * Get the book cover image
     * 
     * @param factory
     *            the image factory instance to get the cover image
     * @param outline
     *            the bounds to scale the image to
     * @return The cover image
     */
    public Image getCoverImage(final ImageFactory factory,
            final Dimension outline) {
        return loadScaledImage(factory, outline, getCoverRecordIndex(), true);
    }

    /**
     * Get the book cover bytes
     * 
     * @return The cover bytes array
     */
    public byte[] getCoverBytes() {
        // A cover given by value201 takes precedence over any guessing.
        final int covIndex = getCoverRecordIndex();
        if (covIndex != -1) {
            return readRecord(covIndex);
        }

        final boolean ignoreCoverRecordWhenFake = getMetaData().value203 == 1;
        final int overridingCoverRecordIndex = getMetaData().value202;

        if (overridingCoverRecordIndex != -1 && !ignoreCoverRecordWhenFake) {
            return readRecord(overridingCoverRecordIndex + imageBase);
        }

        // The first image record is the first guess at a cover.
        byte[] probableCover = readRecord(imageBase);
        if ((probableCover == null) && (overridingCoverRecordIndex >= 0)) {
            probableCover = readRecord(overridingCoverRecordIndex
                    + imageBase);
        }

        return probableCover;
    }

    /**
     * Get the book cover image
     * 
     * @param factory
     *            the image factory instance to get the cover image
     * @param outline
     *            the bounds to scale the image to
     * @return The cover image
     */
    public Image getCoverImageScaled(final ImageFactory factory,
            final Dimension outline) {
        Image img = null;
        final boolean ignoreCoverRecordWhenFake = getMetaData().value203 == 1;

        final int overridingCoverRecordIndex = getMetaData().value202;

        // When no cover index is declared, or the declared one is fake, try the first image record
        // before falling back.
        if (overridingCoverRecordIndex < 0 || ignoreCoverRecordWhenFake) { // we
                                                                            // try
                                                                            // to
                                                                            // find
                                                                            // our
                                                                            // cover
                                                                            // from
                                                                            // our
                                                                            // image
                                                                            // record
            Log.log(2,
                    "no defined Cover in the file or a fake one --> try to find it automatically");
            img = loadScaledImage(factory, outline, imageBase, false);
        }
        // if a cover record index is defined AND img is null, it means we did
        // not find any cover automatically,
        // so we fall back to the defined cover, which may be a fake one
        if ((overridingCoverRecordIndex >= 0) && (img == null)) {
            Log.log(2, "Return the defined cover");
            Log.logIf(2, ignoreCoverRecordWhenFake,
                    "which is a fake one (no valid other cover has been found)");
            img = loadScaledImage(factory, outline,
                    overridingCoverRecordIndex + imageBase, false);
        }

        return img;
    }

    /**
     * value201 is relative to imageBase. For example, value201 = 0 with imageBase = 120 gives
     * record 120, and a negative value gives -1.
     */
    private int getCoverRecordIndex() {
        final int coverImageOffset = getMetaData().value201;

        return coverImageOffset < 0 ? -1 : coverImageOffset + imageBase;
    }

    private Image loadScaledImage(final ImageFactory factory,
            final Dimension outline, final int recordIndex,
            final boolean fillOutline) {
        Image image = null;
        final byte[] coverData = readRecord(recordIndex);
        if (coverData == null) {
            return null;
        }

        final Dimension size = new Dimension();
        ImageTools.readImageInfo(coverData, size);
        // Scale mode 3 is used when the image should fill the outline, otherwise mode 2.
        if ((size.height + size.width) >= DEFAULT_SIZE) {
            image = factory.createScaledImage(coverData, outline,
                    fillOutline ? 3 : 2);
        }

        return image;
    }

    private byte[] readRecord(final int recordIndex) {
        // Record 0 is the header, so 0 and any negative index (including the -1 used for "no
        // cover") yield null without opening the file.
        if (recordIndex <= 0) {
            return null;
        }

        if (pdbFactory == null) {
            return null;
        }

        // The file is opened and closed on each call, so no handle is held between reads.
        final ReadPDB pdb = pdbFactory.openReadPDB(identifier);
        if (pdb == null) {
            return null;
        }

        byte[] record = null;
        // An index past the last record yields null instead of being passed to readRecord.
        if (recordIndex < pdb.getRecordCount()) {
            record = pdb.readRecord(recordIndex);
        }
        if (pdb != null) {
            pdb.close();
        }
        return record;
    }

    @Override
    public int compareTo(final Object other) {
        // Sorting is by title, ignoring case. Passing anything other than a BookItem throws
        // ClassCastException.
        return getTitle().toLowerCase().compareTo(
                ((BookItem) other).getTitle().toLowerCase());
    }

    long getCreateTime() {
        return createTime;
    }

    long getModifiedTime() {
        return modifiedTime;
    }

    /**
     * @return the book date, 0 or less when unknown
     */
    public long getDate() {
        return date;
    }

    public long getLastModified() {
        return getModifiedTime();
    }

    public void refreshModifiedTime() {
        // Needs a non-null pdbFactory, which items built with the identifier-only constructor do
        // not have.
        modifiedTime = pdbFactory.getDatabaseSize(pdbFactory
                .getDatabaseType(identifier));
    }

    boolean isFresh() {
        return fresh;
    }

    void setFresh(final boolean fresh) {
        this.fresh = fresh;
    }

    int getTOCIndexRecord() {
        return tocIndexRecord;
    }

    public boolean hasToc() {
        boolean toc = false;
        // Both 0 and UNKNOWN_VALUE (-1) mean no TOC.
        if (tocIndexRecord > 0) {
            toc = true;
        }
        return toc;
    }

    public String getWatermark() {

        String name = null;
        final ExtraHeaderDataItem[] items = getExtraHeaderItems();
        for (int i = 0; (items != null) && (i < items.length); i++) {
            // The first non-null extra header item of type 208 wins; without one the result is
            // null.
            if (items[i] != null
                    && (items[i].getType() == 208)) {
                name = items[i].getStringValue();
                break;
            }
        }
        return name;
    }

    public int getExtraFlags() {
        return extraFlags;
    }

}
