/*
 * Declares one HTTP request and its response. Callers set the URL, method and request headers, may
 * write a body through the output stream, then read the status code, header fields, content type,
 * length and body stream, and finally close the connection.
 */
package com.amazon.system.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface defines a basic HTTP connection used to request data.
 */
public interface HttpConnection
{
    // HTTP methods
    String POST_METHOD = "POST";
    String GET = "GET";

    void setUrl(String url) throws IOException;

    int getRetryCount();

    void setRequestProperty(String key, String value)
    throws IOException;

    void setHeader(String key, String value)
    throws IOException;

    int getResponseCode()
    throws IOException;

    String getHeaderField(String key)
    throws IOException;

    String getContentType();

    long getContentLength();

    InputStream getInputStream()
    throws IOException;

    void close()
    throws IOException;

    OutputStream getOutputStream() throws IOException;

    void setRequestMethod(String method) throws IOException;

}
