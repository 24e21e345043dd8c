/*
 * Turns raw bytes into Base64 text through an implementation-supplied encoder.
 */
package com.amazon.system.security;

public interface IBase64
{
    public String encode(byte[] data);
}
