/*
 * Host stand-in for the platform interface com.ralvavex.common.filesystem.ReadPDB (which the
 * device's reader application implements): reads one PDB file. readNextRecord gives the PDB
 * database header (every byte before data record 0, record table included) on every call, as all
 * callers expect; readRecord(i) gives data record i (0-based) or null; getPosition gives the file
 * length and getOffset the header length.
 */
package com.ralvavex.host;

import com.ralvavex.common.filesystem.ReadPDB;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FolderReadPDB implements ReadPDB {

    /** Bytes of the PDB header before the record table. */
    private static final int HEADER_SIZE = 78;

    /** Bytes of one record table entry. */
    private static final int ENTRY_SIZE = 8;

    private final RandomAccessFile file;
    private final long length;
    private final long[] offsets;
    private final byte[] header;

    /** Opens the file; fails if it is not a PDB file (too short for its header and record table). */
    public FolderReadPDB(File path) throws IOException {
        file = new RandomAccessFile(path, "r");
        try {
            length = file.length();
            if (length < HEADER_SIZE) {
                throw new IOException("not a PDB file: " + path);
            }
            file.seek(HEADER_SIZE - 2);
            int count = file.readUnsignedShort();
            long tableEnd = HEADER_SIZE + (long) count * ENTRY_SIZE;
            if (tableEnd > length) {
                throw new IOException("truncated PDB record table: " + path);
            }
            offsets = new long[count];
            for (int i = 0; i < count; i++) {
                file.seek(HEADER_SIZE + (long) i * ENTRY_SIZE);
                offsets[i] = file.readInt() & 0xFFFFFFFFL;
            }
            long headerLength = count > 0 ? offsets[0] : length;
            if (headerLength < tableEnd || headerLength > length) {
                headerLength = tableEnd;
            }
            header = new byte[(int) headerLength];
            file.seek(0);
            file.readFully(header);
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    @Override
    public byte[] readNextRecord() {
        return header.clone();
    }

    /** Returns data record index, or null if there is none or its offsets are out of the file. */
    @Override
    public synchronized byte[] readRecord(int index) {
        if (index < 0 || index >= offsets.length) {
            return null;
        }
        long start = offsets[index];
        long end = index + 1 < offsets.length ? offsets[index + 1] : length;
        if (start < header.length || end < start || end > length) {
            return null;
        }
        try {
            byte[] record = new byte[(int) (end - start)];
            file.seek(start);
            file.readFully(record);
            return record;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int getPosition() {
        return (int) length;
    }

    @Override
    public int getRecordCount() {
        return offsets.length;
    }

    @Override
    public int getOffset() {
        return header.length;
    }

    @Override
    public synchronized void close() {
        try {
            file.close();
        } catch (IOException e) {
            // already closed or gone: nothing left to release
        }
    }
}
