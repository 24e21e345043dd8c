package com.ralvavex.common.library.reader;

/**
 * Exception used to transmit an error code.
 *
 */
public class InvalidBookException extends Exception {
	/**
	 * The message carries one of these codes. Compare with equals, since they are plain strings.
	 */
	public static String EXPIRED = "Expired";
	public static String BAD_FORMAT = "BadFormat";
	public static String CORRUPTED = "Corrupted";
	public static String UNKNOWN = "UNKNOWN";
	public static String PID = "PID";
	public static String PASSWORD = "Password";
	public static String SECURITY_NOT_HANDLED = "SecurityNotHandled";
	public static String NOT_YET_ACTIVE = "NotYetActive";
	public static String MULTIPART = "Multipart";
	public static String BOOK_NOT_SUPPORTED = "BookNotSupported";
	public static String PALM_DOC_WRONG_FORMAT = "PalmDocWrongFormat";
	
	public InvalidBookException(String message) {
		super(message);
	}
	
	/**
	 * Keeps the underlying exception as the cause.
	 */
	public InvalidBookException(String message, Exception e) {
		super(message, e);
	}
}
