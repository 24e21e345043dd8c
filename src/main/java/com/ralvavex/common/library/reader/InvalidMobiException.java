/*
 * A checked exception that carries only a message describing the failure.
 */
package com.ralvavex.common.library.reader;

public class InvalidMobiException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public InvalidMobiException(String message) {
		super(message);
	}

}
