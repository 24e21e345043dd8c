/*
 * Describes a window of length characters that begins at start inside a char array, so slicing,
 * trimming and advancing only move the two ints and keep sharing the array. Appending works in two
 * layers. appendChar, appendChars and appendDescriptor first reserve room through ensureCapacity,
 * which always moves the window into a fresh array at index 0. putChar, copyAppendChars,
 * copyAppendDescriptor and appendSlice write just past the window and assume the caller already
 * made room. Indexes taken by charAt, indexOf and parseDigits are relative to start.
 */
package com.ralvavex.common.parser;

import java.io.DataOutputStream;
import java.io.IOException;

public class StrDescriptor {
    /**
     * Offset of the first character in buffer; every index argument of the public methods is
     * counted from it.
     */
    public int start;
    public int length;
    public char[] buffer;

    public StrDescriptor() {
    }

    /**
     * Allocates storage but leaves start and length at 0, so the descriptor is empty and ready for
     * the unchecked append methods.
     */
    public StrDescriptor(int size) {
        buffer = new char[size];
    }

    /**
     * Wraps the array without copying, so later writes through either reference are seen by both.
     */
    public StrDescriptor(char[] buffer) {
        start = 0;
        length = buffer.length;
        this.buffer = buffer;
    }

    /**
     * A String source is copied into a new array by toCharArray, unlike the char[] constructors.
     */
    public StrDescriptor(String source) {
        start = 0;
        buffer = source.toCharArray();
        length = buffer.length;
    }

    public StrDescriptor(String buffer, int start, int length) {
        this.start = start;
        this.length = length;
        this.buffer = buffer.toCharArray();
    }

    public StrDescriptor(char[] buffer, int start, int length) {
        this.start = start;
        this.length = length;
        this.buffer = buffer;
    }

    /**
     * Shares the source's array; only the start and length of the window are independent.
     */
    public StrDescriptor(StrDescriptor source) {
        this.start = source.start;
        this.length = source.length;
        this.buffer = source.buffer;
    }

    public void set(StrDescriptor str) {
        this.start = str.start;
        this.length = str.length;
        this.buffer = str.buffer;
    }

    public int length() {
        return length;
    }

    public void advance(int howMuchToAdvance) {
        start += howMuchToAdvance;
    }

    public void advanceAndShorten(int howMuchToAdvance) {
        start += howMuchToAdvance;
        length -= howMuchToAdvance;
    }

    /**
     * Both arguments are relative to the current start: with start 5, setRange(2, 7) gives start 7
     * and length 5.
     */
    public void setRange(int start, int endRelativeToStart) {
        this.start += start;
        length = endRelativeToStart - start;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void clear() {
        buffer = null;
        length = 0;
        start = 0;
    }

    public char charAt(int pos) {
        // Bounds are checked against the window, not the array, so characters outside the slice
        // cannot be read here.
        if (pos < 0 || pos >= length) {
            throw new IndexOutOfBoundsException();
        }
        return buffer[start + pos];
    }

    /**
     * An end of -1 means the whole window. The search runs over absolute array indexes and
     * converts a hit back, so with start 4 a match at array index 9 returns 5.
     */
    public int indexOf(char c, int startIndexRelativeToStart, int endIndexRelativeToStart) {
        if (endIndexRelativeToStart == -1) {
            endIndexRelativeToStart = length;
        }
        int i = startIndexRelativeToStart + start;
        int len = endIndexRelativeToStart + start;
        for (; i < len; i++) {
            if (buffer[i] == c) {
                return i - start;
            }
        }
        return -1;
    }

    // Assign a portion of the string as this slice. offset starts at 0
    public void assignSlice(StrDescriptor rhs, int offset, int len) {
        // A zero length drops the array reference through clear instead of keeping an empty view.
        if (len == 0) {
            clear();
        } else {
            buffer = rhs.buffer;
            start = rhs.start + offset;
            length = len;
        }
    }

    public void setBuffer(char[] buffer) {
        clear();

        this.buffer = buffer;
        start = 0;
        length = buffer.length;
    }

    public void ensureCapacity(int capacity) {
        // Never shrinks below the current length. A new array is allocated on every call, even
        // when the old one is large enough, which also detaches this descriptor from any array it
        // was sharing.
        capacity = capacity < length ? length : capacity;
        char[] newbuffer = new char[capacity];
        if (length > 0) {
            System.arraycopy(buffer, start, newbuffer, 0, length);
        }
        start = 0; // The buffer was just copied with no leading characters
        buffer = newbuffer;
    }

    public void reserveExtra(int moreCapacity) {
        ensureCapacity(length + moreCapacity);
    }
    
    public void appendChar(char c) {
        reserveExtra(1);
        putChar(c);
    }

    /**
     * Only the first length characters of the given array are copied.
     */
    public void appendChars(char[] buffer, int length) {
        if (length == 0) {
            return;
        }
        reserveExtra(length);
        copyAppendChars(buffer, length);
    }

    public void appendDescriptor(StrDescriptor rhs) {
        if (rhs.length() == 0) {
            return;
        }
        reserveExtra(rhs.length());
        copyAppendDescriptor(rhs);
    }

    public void copyAppendDescriptor(StrDescriptor rhs) {
        if (rhs.length <= 0) {
            return;
        }
        // There is no capacity check: the caller must already have room past start + length, as
        // appendDescriptor arranges.
        System.arraycopy(rhs.buffer, rhs.start, buffer, start + length, rhs.length);
        length += rhs.length;
    }

    public void putChar(char c) {
        buffer[start + length] = c;
        length++;
    }

    public void copyAppendChars(char[] chars, int length) {
        System.arraycopy(chars, 0, buffer, start + this.length, length);
        this.length += length;
    }

    /**
     * offset is relative to src.start; like the copy methods, this does not grow buffer.
     */
    public void appendSlice(StrDescriptor src, int offset, int length) {
        System.arraycopy(src.buffer, src.start + offset, buffer, start + this.length, length);
        this.length += length;
    }

    @Override
    public String toString() {
        // A cleared descriptor prints as an empty string instead of passing a null array to the
        // String constructor.
        if (buffer == null) {
            return "";
        }
        return new String(buffer, start, length);
    }

    public void writeTo(DataOutputStream dos) throws IOException {
        // Each character goes out as two bytes through writeChar, with no length prefix.
        for (int i = start, to = start + length; i < to; i++) {
            dos.writeChar(buffer[i]);
        }
    }

    public void trim(boolean left, boolean right) {
        if (left) {
            // Only space, newline, carriage return and tab count as whitespace; trimming just
            // moves start and length.
            while (length != 0) {
                char c = charAt(0);
                if ((c != ' ') && (c != '\n') && (c != '\r') && (c != '\t')) {
                    break;
                }
                start++;
                length--;
            }
        }
        if (right) {
            while (length != 0) {
                char c = charAt(length - 1);
                if ((c != ' ') && (c != '\n') && (c != '\r') && (c != '\t')) {
                    break;
                }
                length--;
            }
        }
    }

    // Returns the numeric value from offset on, or -1 if the string is empty or contains a non digit
    public int parseDigits(int offset) {
        // Digits accumulate left to right, so "123" yields 1, then 12, then 123. An offset at or
        // past the end of a non-empty string yields 0.
        if (length == 0) {
            return -1;
        }
        int retVal = 0;
        for (int i = offset; i < length; i++) {
            char c = charAt(i);
            if ((c < '0') || (c > '9')) {
                return -1;
            }
            retVal = (10 * retVal) + (c - '0');
        }
        return retVal;
    }
}
