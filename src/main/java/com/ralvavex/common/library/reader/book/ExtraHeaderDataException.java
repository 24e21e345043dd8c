package com.ralvavex.common.library.reader.book;

public class ExtraHeaderDataException extends Exception {
	/**
	 * Constructor for ExtraHeaderDataException.
	 */
	public ExtraHeaderDataException() {
		super();
	}

	/**
	 * Constructor for ExtraHeaderDataException.
	 * @param message
	 */
	public ExtraHeaderDataException(String message) {
		super(message);
	}

	/**
	 * Constructor for ExtraHeaderDataException.
	 * @param message
	 * @param cause
	 */
	public ExtraHeaderDataException(String message, Throwable cause) {
			// The cause is folded into the message text and not attached, so getCause() returns
			// null.
			super(message + cause);
	}

	/**
	 * Constructor for ExtraHeaderDataException.
	 * @param cause
	 */
	public ExtraHeaderDataException(Throwable cause) {
		super(cause.toString());
	}
}
