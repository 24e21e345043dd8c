package com.amazon.system.security;

import com.ralvavex.common.log.Log;

/**
 * Abstract access point to application secrets, together with the checksum
 * and hashing helpers used with them.
 */
public abstract class Security
{
    public static int STATE_0 = 0;
    public static int STATE_1 = 1;
    public static int STATE_2 = 2;
    public static int STATE_3 = 3;
    public static int STATE_4 = 4;
    public static int STATE_5 = 5;
    
    protected Security()
    {
        
    }
    
    /**
     * This method returns the name of the Security provider used to access the keys.
     * @return the name of the Security provider.
     */
    public abstract String getProviderName();

    /**
     * This method returns a range of the secret data.
     * @param offset first byte to use
     * @param bytes number of bytes
     * @return the requested range as a string
     */
    public abstract String getRange(int offset, int bytes);
 
    /**
     * This method returns the offset of the requested key.
     * @param key the requested key
     * @return offset of the key
     */
    public abstract int getIndex(String key);
 
    /**
     * This method looks up the requested named key and returns the corresponding
     * secret key from the Security object.
     * @param name - the unique name of the secret key to be retrieved.
     * @return the secret.
     */
    public abstract String getSecretKey(String name);
    
    /**
     * Computes the CRC-32 of the given bytes.
     * @param input - The bytes to checksum.
     * @return - The CRC value.
     */
    protected static int crc32(byte[] input) {

        int crc = 0;
        for ( int i = 0; i < input.length; i++ ) {
            crc = crctable[(crc ^ input[i]) & 0xff] ^ (crc >>> 8);
        }

        return crc;
    }


    /**
     * This method takes a string and appends a 2-char checksum derived from its CRC.
     * @param s - The string to have a checksum appended.
     * @return - The same string with the checksum appended.
     */
    public static String appendChecksum(String s)
    {
        if(s == null)
        {
            return null;
        }
                
        byte[] a = new byte[s.length()];
        for(int i = 0; i < s.length(); i++)
        {
            a[i] = (byte)s.charAt(i);
        }
        int crc = crc32(a);
        crc ^= (crc >> 16);
        
        char[] crcChar = new char[2];
        for(int i = 0; i < crcChar.length; i++)
        {
            int rem = crc & 0xFF;
            int index = rem / alphabet.length ^ rem % alphabet.length;
            if(index >= alphabet.length)
            {
                index -= alphabet.length;
            }
            crcChar[i] = alphabet[index];
            crc >>=  8;
        }

        s += crcChar[0];
        s += crcChar[1];

        return s;
    }

    /**
     * Scramble a string into an array of chars
     * @param s - The string to be scrambled
     * @param sz - the size of the destination array
     * @return the scrambled array
     */
    public static String scramble(String s, int sz)
    {
        byte[] a = new byte[s.length()];
        for(int i = 0; i < s.length(); i++)
        {
            a[i] = (byte)s.charAt(i);
        }
        int crc = crc32(a);

        byte[] b = new byte[sz];
        for(int i = 0; i < b.length; i++)
        {
            b[i] = 0x00;
        }

        for(int i = 0, j = 0; i < s.length(); i++)
        {
            b[j++] ^= a[i];
            if(j == b.length)
            {
                j = 0;
            }
        }

        byte[] crcBytes = new byte[4];
        crcBytes[0] = (byte)((crc >>> 24) & 0xFF);
        crcBytes[1] = (byte)((crc >>> 16) & 0xFF);
        crcBytes[2] = (byte)((crc >>>  8) & 0xFF);
        crcBytes[3] = (byte)((crc       ) & 0xFF);
        for(int i = 0; i < b.length; i++)
        {
            b[i] ^= crcBytes[i & 0x3];
        }

        String t = new String();
        for(int i = 0; i < b.length; i++)
        {
            int code = b[i] & 0xFF;
            t += alphabet[(code >>> 7) + ((code & 0x1f) ^ ((code >>> 5) & 0x3))];
        }

        return t;
    }
    
    /**
     * This method returns the highest index of secret supported by the Security Object.
     * @return the highest index of secret supported by the Security implementation.
     */
    public int getLimit()
    {
        return -1;
    }

    public abstract String getAlgorithmName();
    
    public abstract String[] getSalts();
    
    public abstract IMessageDigest getDigest();
    public abstract IBase64 getEncoder();
 
    /**
     * Returns the secret followed by the salted hashes of the device info,
     * the unsalted hash of the device info and the salt-only hashes.
     */
    public static String[] computeHashes(IMessageDigest digest, 
                                         IBase64 encoder, 
                                         String secret, 
                                         String deviceInfo, 
                                         String[] salts, 
                                         byte[] publicKey, 
                                         byte[][] packagesContent)
    {
        int size = 0;
        if(salts != null)
        {
            size = salts.length;
        }
        
        String[] hashes = new String[1 + size + 1 + size];
        int index = 0;
        
        hashes[index] = secret;
        for(int i=0; i<size; i++)
        {
            hashes[++index] = computeHash(digest, encoder, deviceInfo, salts[i], publicKey, packagesContent);
        }
        
        hashes[++index] = computeHash(digest, encoder, deviceInfo, null, publicKey, packagesContent);
        for(int i=0; i<size; i++)
        {
            hashes[++index] = computeHash(digest, encoder, null, salts[i], publicKey, packagesContent);
        }
        
        return hashes;
    }
    
    private static String computeHash(IMessageDigest digest, 
                                      IBase64 encoder, 
                                      String deviceInfo, 
                                      String salt, 
                                      byte[] publicKey, 
                                      byte[][] packagesContent)
    {
        String hash = null;
        if(digest != null)
        {
            try
            {
                if(deviceInfo != null)
                {
                    digest.update(deviceInfo.getBytes("UTF-8"));
                }
                if(salt != null)
                {
                    digest.update(salt.getBytes("UTF-8"));
                }
                if(publicKey != null)
                {
                    digest.update(publicKey);
                }
                if(packagesContent != null)
                {
                    for(int index = 0; index < packagesContent.length; index++)
                    {
                        digest.update(packagesContent[index]);
                    }
                }                
                hash = encoder.encode(digest.digest()).substring(0,8);
            }
            catch(Exception e)
            {
                Log.log(8, e.getMessage());
            }
        }
        return hash;
    }
    
    private static final char[] alphabet = {  };

    private static final int[] crctable = new int[256];
    
    static
    {
        int c;
        for (int n = 0; n < crctable.length; n++) {
            c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 0x01) == 0)
                        c = c >>> 1;
                else
                    c = 0xEDB88320 ^ (c >>> 1); 
            }
            crctable[n] = c;
        }
    }

}
