/*
 * Incremental hash: feed bytes through update, then read the result with digest.
 */
package com.amazon.system.security;

public interface IMessageDigest 
{
    public void update(byte[] input);
    public byte[] digest();
}
