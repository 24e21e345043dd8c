package com.ralvavex.common.filesystem;

/**
 * Interface for a ReadablePDB object.
 */
public interface ReadPDB
{

    /**
     * Reads the next record and returns it.
     * @return The next record.
     */
    public byte[] readNextRecord();

    /**
     * Reads the record at the given index and returns it.
     * @param index The index of the record to read.
     * @return The indexed record.
     */
    public byte[] readRecord(int index);

    /**
     * Returns the current read position.
     * @return The current read positon.
     */
    public int getPosition();

    /**
     * Returns the number of records in the PDB.
     * @return The number of records.
     */
    public int getRecordCount();

    /**
     * Returns the offset of the PDB data.
     * @return The offset of the PDB data.
     */
    public int getOffset();

    /**
     * Closes the Database.
     */
    public void close();
}
