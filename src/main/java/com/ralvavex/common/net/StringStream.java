/*
 * Presents a UTF-8 character stream as a String that grows as needed, so a parser can index into
 * it as if the whole text were already loaded. Each accessor first checks whether the needed index
 * lies inside the buffer. If not, it calls fillBuffer, which appends chunks read from the reader
 * until the index is covered or the source ends. The String constructor gives a fixed buffer with
 * no reader, so fillBuffer reports end of input at once and the accessors behave like the plain
 * String methods.
 */
package com.ralvavex.common.net;

import com.ralvavex.common.log.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StringStream
{

    /**
     * Holds every character read so far; it is only ever appended to, so indices handed out
     * earlier stay valid.
     */
    private String buffer;
    private final InputStream source;
    private final InputStreamReader reader;

    public StringStream(String buffer)
    {
        source = null;
        reader = null;
        this.buffer = buffer;
    }

    public StringStream(InputStream source)
    {
        this.source = source;
        InputStreamReader reader = null;
        try
        {
            reader = new InputStreamReader(source, "UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            Log.log(8, "Wrong StringStream init : unsupported encoding", uee);
        }
        // If UTF-8 is unsupported the reader stays null, and the stream then acts as an empty
        // string because fillBuffer reports end of input on the first request.
        this.reader = reader;
        this.buffer = "";
    }

    String substring(int beginIndex, int endIndex)
    {
        // At end of input the failure is only logged, and the String call below then throws
        // StringIndexOutOfBoundsException if endIndex still lies beyond the buffer.
        if (buffer.length() <= endIndex)
        {
            try
            {
                fillBuffer(endIndex);
            }
            catch (EOFException eofe)
            {
                Log.log(4, "EOFException eofe");
            }
        }
        return buffer.substring(beginIndex, endIndex);
    }

    char charAt(int i)
    {
        if (buffer.length() <= i)
        {
            try
            {
                fillBuffer(i);
            }
            catch (EOFException eofe)
            {
                Log.log(4, "EOFException eofe");
            }
        }
        return buffer.charAt(i);
    }

    int indexOf(int i, int pos)
    {
        if (buffer.length() <= pos)
        {
            try
            {
                fillBuffer(pos);
            }
            catch (EOFException eofe)
            {
                Log.log(4, "EOFException eofe");
            }
        }
        // Searches the loaded text first and, on a miss, pulls in at least one more character and
        // searches again from pos, until a match is found or the source ends; in that case res
        // stays -1.
        int res;
        while (true)
        {

            res = buffer.indexOf(i, pos);
            if (res >= 0)
                break;
            try
            {
                fillBuffer(buffer.length() + 1);
            }
            catch (EOFException eofe)
            {
                break;
            }
        }
        return res;
    }

    boolean startsWith(String prefix, int pos)
    {
        // Fills to one past the end of the prefix; a prefix that runs past the end of input simply
        // yields false.
        if (buffer.length() <= pos + prefix.length())
        {
            try
            {
                fillBuffer(pos + prefix.length());
            }
            catch (EOFException eofe)
            {
                Log.log(4, "EOFException eofe");
            }
        }
        return buffer.startsWith(prefix, pos);
    }

    boolean hasCharAt(int pos)
    {
        if (buffer.length() <= pos)
        {
            try
            {
                fillBuffer(pos);
            }
            catch (EOFException eofe)
            {
                // Unlike the other accessors, end of input here is an answer, not a failure: a
                // position past the last character gives false.
                return false;
            }
        }
        return pos < buffer.length();
    }

    // Reads from the source until the buffer extends past maxIndex.
    private void fillBuffer(int maxIndex) throws EOFException
    {
        Log.log(2, "getMoreData maxIndex :" + maxIndex + ";");
        if (reader == null)
            throw new EOFException();
        // Example: with 10 characters loaded and maxIndex 10, the loop runs until at least 11
        // characters are buffered.
        while (!(buffer.length() > maxIndex))
        {
            int readtable = 0;
            char[] read;
            try
            {
                // Asks for as many characters as the byte stream reports available without
                // blocking, or 1000 when it reports none; the reader may return fewer.
                int available = source.available();
                if (available == 0)
                {
                    available = 1000;
                    Log.log(2, "available = 0 --> " + available);
                }
                Log.log(2, "getMoreData available :" + available + ";");
                read = new char[available];
                readtable = reader.read(read, 0, available);
            }
            catch (IOException ioe)
            {
                // An I/O error is turned into end of input, so callers see the same outcome as for
                // an exhausted source.
                Log.log(8, "IOException", ioe);
                throw new EOFException("IOException");
            }
            if (readtable == -1)
            {
                Log.log(2, "readtable = -1 --> EOFException");
                throw new EOFException();
            }
            Log.log(2, new String(read, 0, readtable));
            buffer = buffer + new String(read, 0, readtable);
        }
    }
}
