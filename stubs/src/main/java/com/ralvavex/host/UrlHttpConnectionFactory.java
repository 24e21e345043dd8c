/*
 * Host stand-in for the platform interface com.amazon.system.net.HttpConnectionFactory (which the
 * device's reader application implements): makes UrlHttpConnection objects.
 */
package com.ralvavex.host;

import com.amazon.system.net.HttpConnection;
import com.amazon.system.net.HttpConnectionFactory;

public class UrlHttpConnectionFactory implements HttpConnectionFactory {

    private final int timeout;

    /** Connections with a 30 second connect and read timeout. */
    public UrlHttpConnectionFactory() {
        this(30000);
    }

    /** @param timeout connect and read timeout in milliseconds */
    public UrlHttpConnectionFactory(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public HttpConnection createConnection() {
        return new UrlHttpConnection(timeout);
    }
}
