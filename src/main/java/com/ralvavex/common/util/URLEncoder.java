package com.ralvavex.common.util;

import java.io.UnsupportedEncodingException;

/**
 * Builds the query strings of the online requests.
 */
public final class URLEncoder {

    private URLEncoder() {
    }

    /**
     * @return the value encoded for a query string, in UTF-8
     */
    public static String encode(String value) {
        try {
            // Form encoding: a space becomes '+', so "a b&c" gives "a+b%26c".
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8.
            return value;
        }
    }

    /**
     * Appends the parameters, each a complete <code>name=value</code> string taken as it is, to the
     * URL: after a '?' if the URL has none yet, else after a '&amp;', joined by '&amp;'.
     */
    public static String appendParameters(String url, String[] parameters) {
        StringBuffer result = new StringBuffer(url);
        // "x?a=1" with {"b=2"} gives "x?a=1&b=2". Parameters are not encoded here, so values must
        // be encoded before they are passed in.
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (int i = 0; i < parameters.length; i++) {
            result.append(separator).append(parameters[i]);
            separator = '&';
        }
        return result.toString();
    }
}
