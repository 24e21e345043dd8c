/*
 * Host stand-in for the platform interface com.amazon.system.net.HttpConnection (which the device's
 * reader application implements), over java.net.HttpURLConnection. One object serves one request
 * at a time and is reused after close() through setUrl. The request is sent by the first call that
 * needs the response (getResponseCode, a header, the body); a POST body is what was written to
 * getOutputStream before that. Redirects are not followed here (the engine follows them itself).
 * The JVM's proxy settings (http.proxyHost, http.proxyPort) apply. getRetryCount() is 0: no
 * requests in ranges.
 */
package com.ralvavex.host;

import com.amazon.system.net.HttpConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlHttpConnection implements HttpConnection {

    private final int timeout;
    private String url;
    private String method = GET;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private ByteArrayOutputStream body;
    private HttpURLConnection connection;
    private InputStream input;
    private int responseCode = -1;

    /** @param timeout connect and read timeout in milliseconds */
    public UrlHttpConnection(int timeout) {
        this.timeout = timeout;
    }

    /** Starts a new request to url (a GET with no headers until told otherwise). */
    @Override
    public void setUrl(String url) throws IOException {
        close();
        this.url = url;
        method = GET;
        headers.clear();
        body = null;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void setRequestProperty(String key, String value) throws IOException {
        headers.put(key, value);
    }

    @Override
    public void setHeader(String key, String value) throws IOException {
        headers.put(key, value);
    }

    @Override
    public int getResponseCode() throws IOException {
        send();
        return responseCode;
    }

    @Override
    public String getHeaderField(String key) throws IOException {
        send();
        return connection.getHeaderField(key);
    }

    /** Null if the request fails. */
    @Override
    public String getContentType() {
        try {
            send();
        } catch (IOException e) {
            return null;
        }
        return connection.getContentType();
    }

    /** -1 when the length is unknown or the request fails. */
    @Override
    public long getContentLength() {
        try {
            send();
        } catch (IOException e) {
            return -1;
        }
        return connection.getContentLengthLong();
    }

    /** The response body (for an error status, the error body, empty if there is none). */
    @Override
    public InputStream getInputStream() throws IOException {
        send();
        if (input == null) {
            if (responseCode >= 400) {
                InputStream error = connection.getErrorStream();
                input = error != null ? error : new ByteArrayInputStream(new byte[0]);
            } else {
                input = connection.getInputStream();
            }
        }
        return input;
    }

    /** Ends the current request; setUrl starts the next one. */
    @Override
    public void close() throws IOException {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // the stream is dropped either way
            }
            input = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        responseCode = -1;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (connection != null) {
            throw new IOException("request already sent");
        }
        if (body == null) {
            body = new ByteArrayOutputStream();
        }
        return body;
    }

    @Override
    public void setRequestMethod(String method) throws IOException {
        this.method = method;
    }

    private void send() throws IOException {
        if (connection != null) {
            return;
        }
        if (url == null) {
            throw new IOException("no URL set");
        }
        URLConnection opened = new URL(url).openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("not an HTTP URL: " + url);
        }
        HttpURLConnection c = (HttpURLConnection) opened;
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                c.setDoOutput(true);
                byte[] bytes = body.toByteArray();
                c.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = c.getOutputStream();
                os.write(bytes);
                os.close();
            }
            responseCode = c.getResponseCode();
        } catch (IOException e) {
            c.disconnect();
            throw e;
        } catch (RuntimeException e) {
            c.disconnect();
            throw new IOException(e);
        }
        connection = c;
    }
}
