/*
 * Checked exception for a failed history restore. The reason, usually one of the constants below,
 * becomes the exception message.
 */
package com.ralvavex.common.library.historizer;

public class RestoreStateException extends Exception {
    public static String STATE_NOT_AVAILABLE = "STATE_NOT_AVAILABLE";
    public static String NOT_VALID = "NOT_VALID";
    public static String STATE_CORRUPTED = "STATE_CORRUPTED";
    public static String STATE_NOT_COMPATIBLE = "STATE_NOT_COMPATIBLE";

    public RestoreStateException(String pReason) {
        super(pReason);
    }

}
