package com.ralvavex.common.library.online;

import com.amazon.system.net.HttpConnection;
import com.ralvavex.common.log.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class to easily close the inputStream of the covers request
 */
public class CoverInputStream {

    /**
     * Reply format: one unsigned byte giving the cover count, then an int size followed by that
     * many bytes for each non-null id in order. Null ids take no bytes.
     */
    private final HttpConnection httpConnection;
    private DataInputStream is;
    private final String ids[];
    private int count;
    private int index;

    /**
     * constructor with HttpConnection object to close and inputStream
     * of datas and ids asked to
     *
     * @param connect connection to read the covers from
     * @param ids ids of the requested covers
     */
    CoverInputStream(HttpConnection connect, String ids[]) {
        this.httpConnection = connect;
        this.ids = ids;

        try {
            // Create InputStream and read count of cover incoming
            is = new DataInputStream(connect.getInputStream());
            // The mask gives a count from 0 to 255.
            count = ((int) is.readByte()) & 0xFF;
        } catch (IOException ioerr) {
            Log.log(8, "wrong CoverInputStream", ioerr);
            // A count of 0 makes readNextCover close the stream and return null on the first call.
            count = 0;
        }
        // A count above the number of ids would index past ids.
        if (count > ids.length) {
            // Bad Implementation protection !!
            Log.log(8, "getMobiCovers error : invalid returned datas");
            count = 0;
        }

        index = 0;
    }

    /**
     * reads the next cover from the inputStream.
     * Don't forget to close() if this stream if everything is consumed
     * or if you want to stop before the end of flow.
     *
     * @return byte[] of the cover: If you need a Mobi Compatible Cover
     * (No scaling) use the byte come directly from the stream
     * without reformation.
     * @throws IOException if reading from the stream fails
     */
    public byte[] readNextCover() throws IOException {

        if (index >= count) {
            close();
            return null;
        }

        // cover not available
        if (ids[index] == null) {
            // A null id has no data in the reply. It yields an empty array and reads nothing.
            index++;
            return new byte[0];
        }

        index++;

        // size of the cover
        int size = is.readInt();

        // 256 KiB, which is 262144 bytes.
        int MAX_COVER_SIZE = 1024 * 256;

        // cover is too big
        if ((size > MAX_COVER_SIZE) || (size < 0)) {
            Log.log(8, "getMobiCovers error : invalid returned datas");
            close();
            return null;
        }

        byte[] coverData = new byte[size];
        // Throws EOFException if the reply ends before size bytes have arrived.
        is.readFully(coverData);

        return coverData;
    }

    /**
     * this method close the HttpConnection and the InputStream.
     * /!\ This method has to be called if user want to stop the recuperation of
     * cover of if everything has been consumed.
     *
     * @throws IOException is a problem occurs when closing the stream/connection
     */
    public void close() throws IOException {
        if (is != null) {
            is.close();
        }
        // The connection is closed even when no input stream was opened. This can run twice, once
        // at the end of reading and once from the caller.
        httpConnection.close();
    }

}
