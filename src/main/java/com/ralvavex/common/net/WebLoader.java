/*
 * Sends HTTP requests over a platform HttpConnection and reads the response body into memory. The
 * static connectRange sets the URL, the headers, an optional Range and a POST body, then follows
 * redirects and returns the final status code. connect, connectWith and connectFrom are shorthands
 * for it. An instance wraps one connection: fetchResult connects, reads the whole body and closes
 * the connection, and download turns that body into a UTF-8 string. The last status code is kept
 * for getResponseCode.
 */
package com.ralvavex.common.net;

import com.amazon.system.net.HttpConnection;
import com.ralvavex.common.log.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class WebLoader
{
    /**
     * These two codes end the redirect loop as success: 200 for a full body and 206 for a partial
     * range.
     */
    public static int HTTP_OK = 200;
    public static int HTTP_PARTIAL = 206;

    /**
     * Codes handled as redirects; any other code that is not a success ends connectRange and is
     * returned as is.
     */
    public static int HTTP_MOVED_PERM = 301;
    public static int HTTP_MOVED_TEMP = 302;
    public static int HTTP_SEE_OTHER = 303;
    public static int HTTP_TEMP_REDIRECT = 307;

    /**
     * Stays -1 until a request is made, and is -1 again when connectRange hits an I/O error.
     */
    private int responseCode = -1;
    private long timestamp = 0;

    private final HttpConnection connection;

    public WebLoader(HttpConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Holds what fetchResult read: the body bytes, the Content-Length value, and the status code
     * and content type, all read before the connection was closed.
     */
    public class DownloadResult
    {
        public byte[] data;
        public int length;
        public int responseCode;
        public String contentType;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String download(String url, DownloadEventListener listener)
    {
        DownloadResult result = fetchResult(url, listener);
        // Replaces the code fetchResult stored with the one read from the connection after
        // connecting; when fetchResult returns null, the stored code stays.
        if (result != null)
            responseCode = result.responseCode;
        if (result != null && result.data != null)
        {
            String retstring;
            try
            {
                // Decodes as UTF-8 and falls back to the platform default charset if that throws.
                retstring = new String(result.data, "UTF-8");
            }
            catch (Exception e)
            {
                Log.log(8, "exception");
                retstring = new String(result.data);
            }
            return retstring;
        }
        else
        {
            Log.log(8, "No Result or Bad result");
            // A null return covers a status other than 200, an I/O error before the body was
            // stored, and a body that ended short of Content-Length.
            return null;
        }
    }

    public static int connect(HttpConnection conn, String url)
    {
        return connectRange(conn, url, 0, null, null);
    }

    public static int connectWith(HttpConnection conn, String url, Hashtable attribute, String postString)
    {
        return connectRange(conn, url, 0, attribute, postString);
    }

    /**
     * Used by HttpConnectionInputStream to reopen the resource at byte offset from, after the
     * current body is exhausted.
     */
    static int connectFrom(HttpConnection conn, String url, int from)
    {
        return connectRange(conn, url, from, null, null);
    }

    // Opens the url, following up to 10 redirects; returns the final response code or -1 on I/O error.
    static int connectRange(HttpConnection conn, String url, int from, Hashtable attribute, String postString)
    {
        Log.log(2, "downloadBytes : Downloading " + url);
        try
        {
            conn.setUrl(url);
            if (attribute != null)
            {
                Enumeration attrNames = attribute.keys();
                while (attrNames.hasMoreElements())
                {
                    String attr = (String) attrNames.nextElement();
                    conn.setHeader(attr, (String) attribute.get(attr));
                }
            }
            // Example: from 100 with a retry count of 50 sends Range: bytes=100-149; a count of 0
            // sends no Range header, and from is then ignored.
            if (conn.getRetryCount() > 0)
            {
                conn.setRequestProperty("Range", "bytes=" + from + "-" + (from + conn.getRetryCount() - 1));
            }
            if (postString != null)
            {
                // The body is written as platform-default-charset bytes before the status is read
                // below.
                conn.setRequestMethod("POST");

                OutputStream os = conn.getOutputStream();
                os.write(postString.getBytes());
                os.flush();
            }
            int code = conn.getResponseCode();
            Log.log(2, "downloadBytes : Response code is " + code);

            int nesting = 0;
            // Each pass handles one redirect; after 10 passes the loop stops with whatever code
            // the last request returned.
            while (code != HTTP_OK && code != HTTP_PARTIAL && nesting < 10)
            {
                nesting++;
                // Any other code, for example 404, closes the connection and is returned to the
                // caller unchanged.
                if ((code != HTTP_MOVED_PERM) &&
                        (code != HTTP_MOVED_TEMP) &&
                        (code != HTTP_SEE_OTHER) &&
                        (code != HTTP_TEMP_REDIRECT))
                {
                    Log.log(8, "Error " + code);
                    conn.close();
                    return code;
                }

                String location = conn.getHeaderField("Location");
                String baseUrl = url;

                // Relative locations are resolved against the original url.
                if (location.indexOf("://") < 0)
                {
                    if (location.startsWith("/"))
                    {
                        int start = baseUrl.indexOf("://");
                        if (start < 0)
                        {
                            Log.log(4, "WebLoader: wrong URL syntax");
                            location = null;
                        }
                        else
                        {
                            int hostEnd = baseUrl.indexOf("/", start + 3);
                            if (hostEnd > 0)
                                baseUrl = baseUrl.substring(0, hostEnd);
                            location = baseUrl + location;
                        }
                    }
                    else
                    {
                        int lastSlash = baseUrl.lastIndexOf('/');
                        if (lastSlash < 0)
                        {
                            Log.log(4, "WebLoader: wrong URL syntax2");
                            location = null;
                        }
                        location = baseUrl.substring(0, lastSlash + 1) + location;
                    }
                }
                Log.log(2, "downloadBytes : Jumping to " + location);
                // The same connection object is closed and reused for the next hop by setting the
                // new URL on it.
                conn.close();
                if (location != null)
                {
                    conn.setUrl(location);
                    code = conn.getResponseCode();
                }

                Log.log(2, "downloadBytes : Response code is " + code);
            }

            if (nesting >= 10)
            {
                Log.log(8, "Too many attemps: " + nesting);
                conn.close();
                return code;
            }
            return code;
        }
        catch (IOException ioe)
        {
            // An I/O failure while connecting, writing the body or following redirects is reported
            // as -1, after a close attempt whose own failure is only logged.
            int code = -1;
            Log.log(8, "error", ioe);
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (IOException ioe2)
                {
                    Log.log(8, "Close httpConnection IOException :" + ioe2);
                }
            }
            return code;
        }

    }

    /**
     * Returns null when the final status is not 200, so a 206 or an unresolved redirect gives no
     * result. On an I/O error it returns the partly filled result, whose data may still be null.
     * Because the connection is closed before returning, the result must carry everything the
     * caller needs.
     */
    public DownloadResult fetchResult(String url, DownloadEventListener listener)
    {
        DownloadResult result = new DownloadResult();
        int code = connect(connection, url);
        responseCode = code;
        if (code != HTTP_OK)
            return null;

        DataInputStream dis = null;
        try
        {
            result.responseCode = connection.getResponseCode();
            result.contentType = connection.getContentType();
            // Content-Length is narrowed to int; a value of zero or less takes the growing-buffer
            // path below, and a positive one is read into an array of exactly that size.
            result.length = (int) connection.getContentLength();

            dis = new DataInputStream(connection.getInputStream());

            int length = result.length;
            long lastCall = System.currentTimeMillis();

            if (length <= 0)
            {
                // Unknown length: read into a growing buffer until the stream ends.
                int cap = 65536;
                int pos = 0;
                byte data[] = new byte[cap];
                int n;
                while (true)
                {
                    n = dis.read(data, pos, cap - pos);
                    // A read that returns 0 is treated as end of input, the same as -1.
                    if ((n == 0) || (n == -1))
                        break;
                    pos += n;
                    // The buffer doubles when full: after 65536 bytes it becomes 131072, and the
                    // bytes read so far are copied across.
                    if (pos == cap)
                    {
                        cap *= 2;
                        byte old[] = data;
                        data = new byte[cap];
                        System.arraycopy(old, 0, data, 0, pos);
                    }
                }
                // Trims the buffer to exactly the bytes read; on this path the listener gets no
                // length or progress calls.
                result.data = new byte[pos];
                System.arraycopy(data, 0, result.data, 0, result.data.length);
            }
            else
            {
                if (listener != null)
                    listener.reportLength(length);

                int position = 0;
                int n = 0;

                byte buffer[] = new byte[length];
                // When the stream ends early the read is treated as an I/O failure and data stays
                // null.
                while (position != length)
                {
                    n = dis.read(buffer, position, length - position);
                    if (n == -1)
                        throw new IOException("stream ended before Content-Length");
                    position += n;

                    long now = System.currentTimeMillis();
                    // Progress is reported at most once every 500 ms with the byte count so far;
                    // its boolean result is ignored, and fetchResult calls neither end, error nor
                    // warn.
                    if (listener != null && now - lastCall > 500)
                    {
                        lastCall = now;
                        listener.reportProgress(position);
                    }
                }
                result.data = buffer;

                return result;
            }

        }
        catch (IOException ioe)
        {
            Log.log(8, "downloadByte : catched " + ioe.getMessage());
            return result;
        }
        finally
        {
            // Every path that enters the try block closes both the stream and the connection here,
            // including the return above, so the connection cannot be read after fetchResult.
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException ioe)
                {
                    Log.log(8, "DataInputStream close error", ioe);
                }
            }

            try
            {
                connection.close();
            }
            catch (IOException ioe)
            {
                Log.log(8, "close error", ioe);
            }
        }

        // Reached only from the unknown-length path, which has no return of its own.
        return result;
    }
}
