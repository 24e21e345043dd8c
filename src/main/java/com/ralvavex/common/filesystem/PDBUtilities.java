/*
 * Reads fields at fixed offsets from a database header byte array. Integers are read big-endian
 * and strings are decoded in the platform default charset. Record-list entries are 8 bytes apart,
 * starting at byte 78.
 */
package com.ralvavex.common.filesystem;

public class PDBUtilities
{
    static final int NAME_SIZE = 32;
    static final int ATTRIBUTES_OFFSET = 36;
    static final int CREATION_DATE_OFFSET = 36;
    static final int TYPE_OFFSET = 60;
    static final int CREATOR_OFFSET = 64;
    static final int UNIQUE_ID_SEED_OFFSET = 68;
    static final int RECORD_COUNT_OFFSET = 76;
    static final int RECORD_LIST_OFFSET = 78;

    static final int HEADER_VERSION_OFFSET = 8;

    private PDBUtilities()
    {
        // Static methods only -- do not instantiate
    }

    public static String readName(byte header[])
    {
        int namelen = 0;
        // Stops at the first zero byte or after 32 bytes, whichever comes first; trim then drops
        // surrounding spaces.
        while(header[namelen]!=0 && namelen<NAME_SIZE)
            namelen++;
        return new String(header,0,namelen).trim();
    }

    public static int readCreationDate(byte header[])
    {
        int index = CREATION_DATE_OFFSET;
        // Big-endian signed 32 bits: only the top byte is left unmasked, so bytes 80 00 00 01 give
        // 0x80000001, a negative int.
        return
            (header[index++] << 24) +
            ((header[index++] & 0xFF) << 16) +
            ((header[index++] & 0xFF) << 8) +
            (header[index++] & 0xFF);
    }

    public static String readType(byte header[])
    {
        return new String(header,TYPE_OFFSET,4);
    }

    public static int readUniqueIdSeed(byte header[])
    {
        int index = UNIQUE_ID_SEED_OFFSET;
        return
            (header[index++] << 24) +
            ((header[index++] & 0xFF) << 16) +
            ((header[index++] & 0xFF) << 8) +
            (header[index++] & 0xFF);
    }

    public static int readRecordCount(byte header[])
    {
        int index = RECORD_COUNT_OFFSET;
        // Unsigned 16 bits from bytes 76 and 77, so the result ranges from 0 to 65535.
        return
            ((header[index++] & 0xFF) << 8) +
               (header[index++] & 0xFF);
    }

    public static int readRecordOffset(byte header[], int number)
    {
        // Entry n starts at 78 + 8n, and its first four bytes hold the big-endian offset; entry 2
        // starts at byte 94.
        int index = RECORD_LIST_OFFSET + 8*number;
        return
            (header[index++] << 24) +
            ((header[index++] & 0xFF) << 16) +
            ((header[index++] & 0xFF) << 8) +
            (header[index++] & 0xFF);
    }

    public static int readRecordAttributes(byte header[], int number)
    {
        // Reads bytes 5 to 7 of entry n as an unsigned 24-bit value; entry 2 gives bytes 99 to
        // 101.
        int index = RECORD_LIST_OFFSET + 8*number + 5;
        return
            ((header[index++] & 0xFF) << 16) +
            ((header[index++] & 0xFF) << 8) +
            (header[index++] & 0xFF);
    }

}
