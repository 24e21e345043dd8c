package com.ralvavex.common.util;

/**
 * Symmetric stream cipher over a byte key (RC4 key schedule and keystream). Each call starts again
 * from its key, so one instance serves any number of keys; the output is as long as the input, the
 * source and destination may be the same array, and decrypting undoes encrypting.
 */
public class Cipher {

    /**
     * Encrypts or decrypts <code>length</code> bytes of <code>source</code> into
     * <code>destination</code>.
     */
    public void crypt(byte[] key, byte[] source, int sourceOffset, byte[] destination,
            int destinationOffset, int length, boolean decrypt) {
        // The state is rebuilt on every call, so calls do not depend on each other and the
        // instance holds nothing.
        int[] state = new int[256];
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // Key bytes are taken unsigned and repeat cyclically; an empty key throws
            // ArithmeticException from the %.
            j = (j + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int swap = state[i];
            state[i] = state[j];
            state[j] = swap;
        }
        for (int n = 0, i = 0, j = 0; n < length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + state[i]) & 0xFF;
            int swap = state[i];
            state[i] = state[j];
            state[j] = swap;
            // XOR is its own inverse, so the decrypt flag does not change the output. Each source
            // byte is read before the same index is written, so in-place use works.
            destination[destinationOffset + n] = (byte) (source[sourceOffset + n] ^ state[(state[i] + state[j]) & 0xFF]);
        }
    }

    /**
     * Encrypts or decrypts the whole of <code>data</code> in place.
     */
    public void cryptInPlace(byte[] key, byte[] data, boolean decrypt) {
        crypt(key, data, 0, data, 0, data.length, decrypt);
    }
}
