package com.ralvavex.common.util;

import java.util.Base64;

/**
 * Decodes the voucher tokens of the store's book information, which carry their bytes in Base64.
 */
public class Crypto {

    /**
     * @return the bytes of the token; an empty token gives an empty array
     */
    public byte[] decode(String token) {
        // trim drops surrounding whitespace such as a trailing newline; invalid Base64 throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(token.trim());
    }
}
