/*
 * Builds a book database from UTF-8 text with embedded image and anchor references. A caller
 * resets state, registers images and anchors to get indexes, and appends text pieces, inserting
 * zero-filled placeholders for references and marking anchor targets. It then calls writePdb.
 * writePdb patches the placeholders with real numbers and writes a header record with the book
 * metadata. It then adds text records of at most 4096 bytes, adds one record per image and saves.
 * All builder state lives in instance fields, so one generator builds one book at a time.
 */
package com.ralvavex.common.filesystem;

import com.ralvavex.common.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class PRCGenerator
{
    private static final int RECORD_SIZE = 0x1000;
    private static final int MAX_IMAGE_REF_LENGTH = 2;
    private static final int ENCODING_BYTES = 4;
    private static final int MAGIC_ID = 0x101;
    private static final int VERSION = 2;
    /**
     * Static, so one flag is shared by every PRCGenerator in the process; reset leaves it
     * untouched and only markHeaderWritten sets it.
     */
    private static boolean headerWritten = false;

    protected static boolean isHeaderWritten() {
        return headerWritten;
    }

    protected static void markHeaderWritten() {
        PRCGenerator.headerWritten = true;
    }

    public PRCGenerator(PDBFactory factory)
    {
        pdbFactory = factory;
    }

    private PDBFactory pdbFactory = null;

    /**
     * Reads a classpath resource, resolved relative to this class, into a byte array; if reading
     * throws an IOException it logs and returns null.
     */
    private byte[] loadResource(final String ressourceName)
    {
        try
        {
            byte result[] = null;

             InputStream s = getClass().getResourceAsStream(ressourceName);

            // Read InputStream.
            StringBuffer buffer = new StringBuffer();
            char c[] = new char[1];

            int i;
            // Each value read is 0 to 255, stored as one char and cast back to byte below, so the
            // byte values come out unchanged.
            while((i = s.read()) != -1)
            {
                 c[0] = (char) i;
                 String letter = new String(c);
                 buffer.append(letter);
            }

                // Copy buffer into result array.
             result = new byte[buffer.length()];
            for (i = 0; i < buffer.length(); i++) {
                 result[i] = (byte) buffer.charAt(i);
             }

            s.close();
            return result;
        }
        catch(IOException e)
        {
            Log.log(2, "RssPrcGenerator.getRessourceImage: Failed reading ressource image " + ressourceName);
        }
        return null;

    }

    //
    // Stuff for PRC writing
    //

    private void writeShort(final byte[] buffer, final int offset, final short value)
    {
        buffer[offset + 1] = (byte)((value >> 0 ) & 0xFF);
        buffer[offset + 0] = (byte)((value >> 8 ) & 0xFF);
    }

    /**
     * Big-endian, high byte first: writeInt(buf, 0, 0x01020304) stores 01 02 03 04, and -1 stores
     * four 0xFF bytes; writeShort does the same with two bytes.
     */
    private void writeInt(final byte[] buffer, final int offset, final int value)
    {
        buffer[offset + 3] = (byte)((value >> 0 ) & 0xFF);
        buffer[offset + 2] = (byte)((value >> 8 ) & 0xFF);
        buffer[offset + 1] = (byte)((value >> 16) & 0xFF);
        buffer[offset + 0] = (byte)((value >> 24) & 0xFF);
    }

    private ReadWritePDB pdbWriter = null;     // DB for generation

    private StringBuffer headerBuffer = null; // used to build text header string
    private String headerText = null;         // Text Header string
    private byte textBytes[] = null;       // Text string bytes
    /**
     * Counts UTF-8 bytes, not chars, so it can differ from headerBuffer.length(): appending "é"
     * adds one char but two bytes. Anchor positions are taken from this count.
     */
    private int headerByteCount = 0;          // Header string length in bytes
    // used to record the images that will be referenced by <img
    private Vector imageEntries = new Vector();
    // Binary header record
    private byte[] headerRecord = null;
    /**
     * Set by writeTextRecords; after the text is written, the header stores this count plus one
     * for the header record itself.
     */
    private int textRecordCount = 0;  // number of book.text records (not header)

    private Vector anchorEntries = new Vector();    // positions of anchors (as book char offset)

    // must be called before each book generation start
    protected void reset()
    {
        // Clears all per-book state, so image and anchor indexes restart at 0; recordCountOffset
        // is not cleared, but buildHeaderRecord sets it again.
        pdbWriter = null;
        headerBuffer = null;
        headerText = null;
        textBytes = null;
        headerByteCount = 0;
        imageEntries.removeAllElements();
        headerRecord = null;
        textRecordCount = 0;
        anchorEntries.removeAllElements();
    }

    /**
     * The add methods set only one of name or bytes; positions holds the headerBuffer char index
     * of the first digit of each placeholder that refers to this image.
     */
    private class ImageEntry
    {
        public String name = null;      // name of image resource
        public byte[] bytes = null;
        // list of positions within the header (index) of all
        // <img recindex="0000000000"> tags referencing the same image
        public Vector positions = new Vector();
    }

    /**
     * position stays -1 until appendAnchorLocation sets it to a UTF-8 byte offset; references
     * holds the char index of each placeholder's first digit.
     */
    private class AnchorEntry
    {
        public int position = -1;     // position of anchor within the book chars
        public Vector references = new Vector();
    }

    /**
     * Byte offset within headerRecord of the field that receives the header-plus-text record
     * count; buildHeaderRecord sets it to 108 and writeResourceRecords writes there.
     */
    private int recordCountOffset = 0;

    /**
     * Returns the 0-based index for appendImageReference; the resource is loaded only in
     * writeResourceRecords, and the text refers to the image by index plus one.
     */
    public int addImageResource(String resource_name)
    {
        ImageEntry entry = new ImageEntry();
        entry.name = resource_name;
        imageEntries.addElement(entry);
        return imageEntries.size() - 1; // index in imageEntries
    }

    public int addImageBytes(byte[] imageBytes)
    {
        ImageEntry entry = new ImageEntry();
        entry.bytes = imageBytes;
        imageEntries.addElement(entry);
        return imageEntries.size() - 1; // index in imageEntries
    }

    /**
     * The returned index serves both appendAnchorReference and appendAnchorLocation, which may
     * come in either order before writePdb.
     */
    public int addAnchor()
    {
        anchorEntries.addElement(new AnchorEntry());
        return anchorEntries.size() - 1;
    }

    public void appendHeader(String header_line)
    {
        if(headerBuffer == null)
            headerBuffer = new StringBuffer();
        headerBuffer.append(header_line);
        try
        {
            headerByteCount += header_line.getBytes("UTF-8").length;
        }
        catch(UnsupportedEncodingException e)
        {
            Log.log(8, "writeHeader: Failed converting to UTF-8");
        }
    }

    public void appendImageReference(int image_index)
    {
        ImageEntry ie = (ImageEntry)imageEntries.elementAt(image_index);
        // The digits start 15 chars into the tag, just after <img recindex=". headerBuffer is
        // created by appendHeader, so appendHeader must have been called at least once before
        // this.
        ie.positions.addElement(new Integer(headerBuffer.length() + 15));
        appendHeader("<img recindex=\"" + "0000000000" + "\" >");
    }

    public void appendAnchorReference(int anchor_index)
    {
        AnchorEntry ae = (AnchorEntry)anchorEntries.elementAt(anchor_index);
        // The digits start 12 chars into the tag, just after <A FILEPOS=". As with images,
        // headerBuffer must already exist.
        ae.references.addElement(new Integer(headerBuffer.length() + 12));
        appendHeader("<A FILEPOS=\"" + "0000000000" + "\">");
    }

    public void appendAnchorLocation(int index)
    {
        AnchorEntry ae = (AnchorEntry)anchorEntries.elementAt(index);
        // Marks the next appended text as the anchor target, measured as the bytes appended so
        // far, which is the unit used for book positions.
        ae.position = headerByteCount;
    }

    /**
        * Resolves image and anchor references, finalizes the text,
        * creates the database and adds the header record.
        * @param prcName The name of the PRC file.
        * @param title The book title.
        */
    private void buildHeaderRecord(String prcName, String title) throws Exception
    {
        // Replaces the ten zeros of each image placeholder with the 1-based image number,
        // right-aligned; an entry with neither name nor bytes aborts with an exception.
        for(int i = 0; i < imageEntries.size(); i++)
        {
            ImageEntry ie = (ImageEntry)imageEntries.elementAt(i);
            if(ie.name == null && ie.bytes==null)
                throw new Exception("Image not set (addImage not called)");

            // loop for all referenced images
            for(int ii = 0; ii < ie.positions.size(); ii++)
            {
                // modify the header buffer to set image references
                int offset = ((Integer)ie.positions.elementAt(ii)).intValue();
                // Example: the third image (i = 2) gives "3", written at offset + 9, so the tag
                // reads recindex="0000000003".
                String imgnum = String.valueOf(i + 1);
                for(int c = 0; c < imgnum.length(); c++)
                    headerBuffer.setCharAt(offset + (10 - imgnum.length()) + c, imgnum.charAt(c));
            }
        }

        // Same right-aligned patch for anchors, using the byte position: position 1234 turns the
        // placeholder into 0000001234; an anchor without a location aborts.
        for (int i = 0; i < anchorEntries.size(); i++) {

            AnchorEntry ae = (AnchorEntry)anchorEntries.elementAt(i);
            if(ae.position == -1)
                throw new Exception("Anchor location not set (appendAnchorLocation not called)");

            for (int ii = 0; ii < ae.references.size(); ii++) {
                int offset = ((Integer) ae.references.elementAt(ii)).intValue();
                String filePos = String.valueOf(ae.position);

                for (int c = 0; c < filePos.length(); c++)
                    headerBuffer.setCharAt(offset + (10 - filePos.length()) + c, filePos.charAt(c));
            }
        }

        // Placeholders are a fixed ten digits wide, so patching changes no lengths, and every
        // recorded char index and byte position stays valid.
        headerText = headerBuffer.toString();
        headerBuffer = null; // free some memory...

        try {
            textBytes = headerText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.log(8, "writeHeader: Failed converting to UTF-8");
        }
        headerText = null;  // free some memory

        pdbFactory.deleteDatabase(prcName);

        // Create the database writer, named after the title
        String name = title.substring(0,Math.min(27,title.length())).replace(':','_');

        // The database name is the title cut to at most 27 chars with ':' replaced by '_'; the
        // full title goes into the header record below.
        pdbWriter = new ReadWritePDB(pdbFactory,prcName, name,"BOOK", null);

        int fullTextRecSize = textBytes.length;

        // Now construct the header.
        int textLength = fullTextRecSize; // length of the text in bytes, the unit of book positions
        int compression = 1; // no compression
        int unknown1 = 0;
        // This is the ceiling of length / RECORD_SIZE: 10000 bytes gives 2 full records plus a
        // remainder of 1808, so recordCount becomes 3.
        int recordCount = (short)(fullTextRecSize / RECORD_SIZE);
        if ((fullTextRecSize - recordCount * RECORD_SIZE) > 0) recordCount += 1;
        int recordSize = (short)Math.min(fullTextRecSize, RECORD_SIZE);
        int cryptoType = 0; // no encryption
        int unknown2 = 0;
        int magicId = 0x4D4F4249; // MOBI
        byte[] titleBytes = title.getBytes("UTF-8");
        // The fixed fields fill exactly 0xE0 bytes, and the title bytes follow them, matching
        // fullNameOffset.
        int headerSize = 0xE0 + titleBytes.length;
        int version = VERSION;
        int encoding = 0xFDE9; // UTF-8
        int uniqueId = 1;
        int fileVersion = 4;
        int checksumSeed = -1;
        int reserved1 = -1;
        int reserved2 = -1;
        int reserved3 = -1;
        int reserved4 = -1;
        int reserved5 = -1;
        int reserved6 = -1;
        int reserved7 = -1;
        int reserved8 = -1;
        int reserved9 = -1;
        int reserved10 = -1;
        int fullNameOffset = 0xE0;// where the full book title string can be found.
        int fullNameLength = titleBytes.length; // length of title in bytes
        int reserved11 = 0;
        int reserved12 = 0;
        int reserved13 = 0;
        int reserved14 = 1;
        int reserved15 = 0;
        int dictionaryMarker = 0;
        int dictionaryLookup = 0;
        int reserved16 = 0;
        int reserved17 = 0;
        int reserved18 = 0;
        String lastUpdaterID = "";
        int reserved19 = -1;
        int reserved20 = 0;
        int reserved21 = 0;
        int reserved22 = 0;
        int reserved23 = 0;

        // New Java arrays are zero-filled, so unwritten bytes stay 0; each write advances offset
        // by the field size, and magicId lands at byte 16.
        headerRecord = new byte[headerSize];
        int offset = 0;
        writeShort(headerRecord,offset,(short)compression);
        offset += 2;
        writeShort(headerRecord,offset,(short)unknown1);
        offset += 2;
        writeInt(headerRecord,offset,textLength);
        offset += 4;
        writeShort(headerRecord,offset,(short)recordCount);
        offset += 2;
        writeShort(headerRecord,offset,(short)recordSize);
        offset += 2;
        writeShort(headerRecord,offset,(short)cryptoType);
        offset += 2;
        writeShort(headerRecord,offset,(short)unknown2);
        offset += 2;
        writeInt(headerRecord,offset,magicId);
        offset += 4;

        writeInt(headerRecord,offset,fullNameOffset - 16); // MOBI header length, from its magic at offset 16
        offset += 4;
        writeInt(headerRecord,offset,version);
        offset += 4;
        writeInt(headerRecord,offset,encoding);
        offset += 4;
        writeInt(headerRecord,offset,uniqueId);
        offset += 4;
        writeInt(headerRecord,offset,fileVersion);
        offset += 4;
        writeInt(headerRecord,offset,checksumSeed);
        offset += 4;
        writeInt(headerRecord,offset,reserved1);
        offset += 4;
        writeInt(headerRecord,offset,reserved2);
        offset += 4;
        writeInt(headerRecord,offset,reserved3);
        offset += 4;
        writeInt(headerRecord,offset,reserved4);
        offset += 4;
        writeInt(headerRecord,offset,reserved5);
        offset += 4;
        writeInt(headerRecord,offset,reserved6);
        offset += 4;
        writeInt(headerRecord,offset,reserved7);
        offset += 4;
        writeInt(headerRecord,offset,reserved8);
        offset += 4;
        writeInt(headerRecord,offset,reserved9);
        offset += 4;
        writeInt(headerRecord,offset,reserved10);
        offset += 4;
        // fullNameOffset sits at byte 84 and fullNameLength at 88; together they tell a reader
        // where the title copied at the end starts and how long it is.
        writeInt(headerRecord,offset,fullNameOffset);
        offset += 4;
        writeInt(headerRecord,offset,fullNameLength);
        offset += 4;
        writeInt(headerRecord,offset,reserved11);
        offset += 4;
        writeInt(headerRecord,offset,reserved12);
        offset += 4;
        writeInt(headerRecord,offset,reserved13);
        offset += 4;
        writeInt(headerRecord,offset,reserved14);
        offset += 4;
        writeInt(headerRecord,offset,reserved15);
        // Captures offset 108 before advancing; writeResourceRecords later overwrites this field
        // with the text record count plus one.
        recordCountOffset = offset;
        offset += 4;
        writeInt(headerRecord,offset,dictionaryMarker);
        offset += 4;
        writeInt(headerRecord,offset,dictionaryLookup);
        offset += 4;
        writeInt(headerRecord,offset,reserved16);
        offset += 4;
        writeInt(headerRecord,offset,reserved17);
        offset += 4;
        writeInt(headerRecord,offset,reserved18);
        offset += 4;
        // A 32-byte zero-terminated field; with an empty ID, only the terminator is written, into
        // a byte that is already zero.
        for(int c = 0; c < lastUpdaterID.length(); c++)
            headerRecord[offset + c] = (byte)lastUpdaterID.charAt(c);
        // zero terminator
        headerRecord[offset + lastUpdaterID.length()] = (byte)0;
        offset += 32;
        writeInt(headerRecord,offset,reserved19);
        offset += 4;
        writeInt(headerRecord,offset,reserved20);
        offset += 4;
        writeInt(headerRecord,offset,reserved21);
        offset += 4;
        writeInt(headerRecord,offset,reserved22);
        offset += 4;
        writeInt(headerRecord,offset,reserved23);
        offset += 4;

        // Ten zero words move offset from 184 to 224 (0xE0), where the title is copied.
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;
        writeInt(headerRecord,offset,0);
        offset += 4;

        // copy the title
        for(int c = 0; c < titleBytes.length; c++)
            headerRecord[offset + c] = titleBytes[c];


        // Added before any text record; writeResourceRecords later rewrites it through setRecord
        // at index 0, after patching the count.
        pdbWriter.addRecord(headerRecord);

    }

    /**
     * Splits textBytes into chunks of at most 4096 bytes and adds one zero-terminated record per
     * chunk, counting them; an empty text adds no record.
     */
    private void writeTextRecords()
    {
        // write record by record
        int textBytesOffset = 0;
        int bytesLeft = textBytes.length;

        textRecordCount = 0;
        while(bytesLeft > 0)
        {
            int sizeToWrite = Math.min(RECORD_SIZE,bytesLeft);
            // be sure to break on a UTF-8 character boundary
            boolean boundaryFound = false;
            int remove;

            int badCharLength = 0;
            // Walks back from the chunk's last byte, checking at most six bytes, until it finds
            // the lead byte of the character the chunk ends in.
            for(remove = 0; !boundaryFound && remove < 6;remove++)
            {
                badCharLength = countTrailingBytes(textBytes[textBytesOffset + sizeToWrite - 1 - remove]);
                boundaryFound = (badCharLength >= 0);
            }

            // create book record with the rest of a character cut at its end (the loop leaves
            // remove one past the character's first byte)
            byte[] textRecord = new byte[sizeToWrite + badCharLength - (remove - 1) + 1];
            // terminate record by 0x00 character
            textRecord[textRecord.length-1] = (byte)0x00;
            // The record holds the chunk, plus the missing bytes of its last character, plus a
            // terminator. If the chunk ends on the lead byte of a 3-byte character, 4096 + 2 - 0 +
            // 1 gives 4099. A chunk ending on an ASCII byte gives 4097.
            System.arraycopy(textBytes,textBytesOffset,textRecord,0,textRecord.length-1);
            pdbWriter.addRecord(textRecord);

            // Advances by the chunk size only, so continuation bytes copied to finish a character
            // are also the start of the next record.
            textBytesOffset += sizeToWrite;
            bytesLeft -= sizeToWrite;
            textRecordCount++;
        }
    }

    // the number of continuation bytes that follow a UTF-8 lead byte (0 for a one-byte character),
    // or -1 for a continuation byte, which is no character boundary
    private int countTrailingBytes(byte bt)
    {
        // Counts leading 1 bits: 0x41 has none and returns 0, a 10xxxxxx byte has one and returns
        // -1, and a 1110xxxx lead has three and returns 2.
        int ones = 0;
        while(ones < 8 && (bt & (0x80 >> ones)) != 0)
            ones++;
        return ones == 1 ? -1 : Math.max(ones - 1, 0);
    }


    /**
     * Generates the PRC file.
     * @param prcName The name of the PRC file.
     * @param title The book title.
     */
    public void writePdb(String prcName, String title) throws Exception
    {
        // Order matters: the header step creates pdbWriter and textBytes for the text step, and
        // the count patched in the last step comes from the text step.
        buildHeaderRecord(prcName,title);
        writeTextRecords();
        writeResourceRecords();
    }

    private void writeResourceRecords()
    {
        // add text record count in the header
        writeInt(headerRecord, recordCountOffset, textRecordCount+1);
        // Rewrites the first record now that its count field holds the header plus text records,
        // for example 4 after 3 text records.
        pdbWriter.setRecord(headerRecord, 0);

        // write images
        for(int i = 0; i < imageEntries.size(); i++)
        {
            ImageEntry ie = (ImageEntry)imageEntries.elementAt(i);
            // Images are added in registration order, matching the 1-based numbers patched into
            // the recindex placeholders.
            if(ie.name != null)
            {
                byte[] imgbuf = loadResource(ie.name);
                pdbWriter.addRecord(imgbuf);
            } else
                pdbWriter.addRecord(ie.bytes);
        }
        // force a save of the PRC document
        pdbWriter.save();
    }
}
