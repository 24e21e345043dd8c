/*
 * Host stand-in for the platform class com.amazon.system.security.Security (which the device's
 * reader application extends): a device that holds no key. It has no secret, no place keys, no
 * device identity and no salts, and an empty password, so the engine's own DRM check refuses
 * every book that needs a key or a password. Digest and encoder are JdkMessageDigest (SHA-1) and
 * JdkBase64.
 */
package com.ralvavex.host;

import com.amazon.system.security.IBase64;
import com.amazon.system.security.IMessageDigest;
import com.amazon.system.security.Security;

public class NoKeySecurity extends Security {

    /** No secret. */
    @Override
    public String getProviderName() {
        return null;
    }

    /** The device's password is empty. */
    @Override
    public String getRange(int offset, int bytes) {
        return "";
    }

    /** No place has a key. */
    @Override
    public int getIndex(String key) {
        return -1;
    }

    @Override
    public String getSecretKey(String name) {
        return null;
    }

    /** No device identity. */
    @Override
    public String getAlgorithmName() {
        return null;
    }

    @Override
    public String[] getSalts() {
        return new String[0];
    }

    @Override
    public IMessageDigest getDigest() {
        return new JdkMessageDigest("SHA-1");
    }

    @Override
    public IBase64 getEncoder() {
        return new JdkBase64();
    }
}
