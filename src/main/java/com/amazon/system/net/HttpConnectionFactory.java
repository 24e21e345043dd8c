package com.amazon.system.net;

/**
 * This interface defines a factory which is used to create new {@link HttpConnection} objects
 *
 */
public interface HttpConnectionFactory
{	
    /**
     * This method returns the value of the connection timeout.
     * @return the timeout
     */
    int getTimeout();
    
    /**
     * This method creates a new {@link HttpConnection} object.
     * @return A new {@link HttpConnection} object.
     */
    HttpConnection createConnection();
}
