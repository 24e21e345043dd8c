/*
 * Host stand-in for the platform interface com.amazon.system.security.IBase64 (which the device's
 * reader application implements), over java.util.Base64.
 */
package com.ralvavex.host;

import com.amazon.system.security.IBase64;

import java.util.Base64;

public class JdkBase64 implements IBase64 {

    @Override
    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
