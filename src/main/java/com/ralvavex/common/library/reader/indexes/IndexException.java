/*
 * Checked I/O exception for index faults; its constructor is package-private, so only this package
 * can create it.
 */
package com.ralvavex.common.library.reader.indexes;

import java.io.IOException;

public class IndexException extends IOException
{
    IndexException(String msg)
    {
        super(msg);
    }
}
