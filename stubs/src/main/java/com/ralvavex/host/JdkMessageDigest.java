/*
 * Host stand-in for the platform interface com.amazon.system.security.IMessageDigest (which the
 * device's reader application implements), over java.security.MessageDigest. digest() resets it.
 */
package com.ralvavex.host;

import com.amazon.system.security.IMessageDigest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JdkMessageDigest implements IMessageDigest {

    private final MessageDigest digest;

    public JdkMessageDigest(String algorithm) {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(algorithm, e);
        }
    }

    @Override
    public void update(byte[] input) {
        digest.update(input);
    }

    @Override
    public byte[] digest() {
        return digest.digest();
    }
}
