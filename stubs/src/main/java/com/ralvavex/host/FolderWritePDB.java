/*
 * Host stand-in for the platform interface com.ralvavex.common.filesystem.WritePDB (which the
 * device's reader application implements): writes the header bytes, then each record, to a
 * temporary file beside the target; close() replaces the target file with it.
 */
package com.ralvavex.host;

import com.ralvavex.common.filesystem.WritePDB;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FolderWritePDB implements WritePDB {

    private final File target;
    private final File temp;
    private OutputStream out;
    private boolean failed;

    public FolderWritePDB(File target, byte[] header) throws IOException {
        this.target = target;
        this.temp = new File(target.getParentFile(), target.getName() + ".tmp");
        out = new BufferedOutputStream(new FileOutputStream(temp));
        try {
            out.write(header);
        } catch (IOException e) {
            out.close();
            temp.delete();
            throw e;
        }
    }

    @Override
    public boolean writeRecord(byte[] record) {
        if (out == null || failed) {
            return false;
        }
        try {
            out.write(record);
            return true;
        } catch (IOException e) {
            failed = true;
            return false;
        }
    }

    /** Replaces the target file with what was written; on a write error the target is left as it was. */
    @Override
    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            failed = true;
        }
        out = null;
        if (!failed) {
            try {
                try {
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                failed = true;
            }
        }
        if (failed) {
            temp.delete();
        }
    }
}
