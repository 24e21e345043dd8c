package com.ralvavex.common.library.historizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * restore must read the format that save writes. HistoryManagerTool passes restore the exact bytes
 * of an earlier save.
 */
public interface Historizable {

    /**
     * Save the current state of the object.
     * 
     * @param pOut the stream where to save state informations.
     * @throws IOException if the export cannot been saved
     */
    public void save(OutputStream pOut) throws IOException;

    /**
     * Restore an exported objet.
     * 
     * @param pIn the stream to restore.
     * @throws IOException if the export is corrupted
     * @throws RestoreStateException if the a state cannot been restored
     */
    public void restore(InputStream pIn) throws IOException, RestoreStateException;

}
