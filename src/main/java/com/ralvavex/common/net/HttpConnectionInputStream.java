package com.ralvavex.common.net;

import com.amazon.system.net.HttpConnection;
import com.ralvavex.common.log.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a resource in successive ranged requests, issuing the next Range request whenever the
 * current response body ends.
 */
public class HttpConnectionInputStream extends InputStream
{
    private final HttpConnection connection;
    private final String url;
    private InputStream currentStream;
    private int downloaded;

    public HttpConnectionInputStream(HttpConnection conn, String url) throws IOException
    {
        connection = conn;
        this.url = url;
        // Counts the bytes actually read, so each Range request starts where the previous body
        // ended.
        this.downloaded = 0;
        currentStream = connection.getInputStream();
    }

    public int read() throws IOException
    {
        int i = currentStream.read();
        // End of one chunk is not treated as end of data; a second -1 after reopening is returned
        // as end of stream.
        if (i == -1)
        {
            reopenPartial();
            i = currentStream.read();
        }
        if (i != -1)
            downloaded++;

        return i;
    }

    // Requests the next range of the resource once the current stream is exhausted.
    private void reopenPartial() throws IOException
    {
        // The connection must be closed before connectFrom reuses it for the next range.
        connection.close();
        int code = WebLoader.connectFrom(connection, url, downloaded);
        // Any answer other than 206 leaves currentStream on the exhausted stream, so the following
        // read returns -1.
        if (code == WebLoader.HTTP_PARTIAL)
        {
            currentStream = connection.getInputStream();
        }
        else
            Log.log(8, "not partial content answer");
    }
}
