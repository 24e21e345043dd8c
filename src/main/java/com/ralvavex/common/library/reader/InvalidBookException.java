/*
 * Reports that a book cannot be opened or read, carrying a reason code as its message. The public
 * strings are the codes to pass to either constructor. The second constructor also keeps the
 * underlying exception as the cause, so getMessage returns the code and getCause returns the
 * original failure.
 */
package com.ralvavex.common.library.reader;

/**
 * Exception used to transmit an error code.
 *
 */
public class InvalidBookException extends Exception {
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
	public static String UNSUPPORTED_VERSION = "UnsupportedVersion";
	public static String VALIDATION_FAILED = "ValidationFailed";
	public static String CORRUPTED_FILE = "CorruptedFile";
	public static String NO_CONTENT_START = "NoContentStart";
	public static String BOOK_NOT_READABLE = "BookNotReadable";
	public static String INVALID_TOC = "InvalidToc";
	public static String INVALID_CONTENT = "InvalidContent";
	public static String LOADING_ERROR = "LoadingError";
	
	public InvalidBookException(String message) {
		super(message);
	}
	
	public InvalidBookException(String message, Exception e) {
		super(message, e);
	}
}
