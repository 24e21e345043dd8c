/*
 * Checked exception that carries only a message and can be created only within this package.
 */
package com.ralvavex.common.library.reader;

public class NoDictionaryException extends Exception {

    NoDictionaryException(String message) {
        super(message);
    }

}
