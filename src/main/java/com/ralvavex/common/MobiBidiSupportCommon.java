/*
 * Holds fixed settings: bidirectional text is always reported as supported, UTF-8 is looked up by
 * name, and a clippings file path is defined.
 */
package com.ralvavex.common;

import java.nio.charset.Charset;

public class MobiBidiSupportCommon {

    private static final String UTF8_NAME = "UTF-8";
    private static final boolean BIDI_ENABLED = true;

    public static boolean isBidiSupported(){
        return BIDI_ENABLED;
    }

    public static Charset getUtf8Charset() {
        return Charset.forName(UTF8_NAME);
    }

    public final static String CLIPPINGS_PATH = "/mnt/us/documents/My Clippings.txt";

}
