/*
 * Wraps a byte array with a cursor that reads and writes shorts, ints and longs in the byte order
 * chosen at construction, plus static helpers that work at a given offset and string decoders that
 * hand off to UnicodeUtils. Reads and writes share one position, and each call moves it past the
 * bytes it used, so calls must follow the field order of the record being parsed, as the
 * Annotation constructor does. The array is kept by reference, so writes change the caller's
 * array. The checked methods throw EOFException before touching data when too few bytes remain.
 */
package com.ralvavex.common.library.reader.book;

import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.UnicodeUtils;

import java.io.EOFException;

public class ByteDataInputStream {
    protected final byte[] data;
    /**
     * Index of the next byte to read or write; skip and setPosition can move it past the end
     * without a check, after which remaining() is negative and the checked reads throw
     * EOFException.
     */
    private int position = 0;
    /**
     * Set once in the constructor and used by every instance read and write; the static helpers
     * take their own flag instead.
     */
    private boolean bigEndian;

    public ByteDataInputStream(byte[] data, boolean bigEndian) {
        this.data = data;
        this.bigEndian = bigEndian;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public byte[] getData() {
        return this.data;
    }

    public int remaining() {
        return this.data.length - this.position;
    }

    public byte byteAt(int position) {
        return this.data[position];
    }

    public boolean readBoolean() {
        // No bounds check here: reading past the end throws ArrayIndexOutOfBoundsException rather
        // than EOFException. Any nonzero byte reads as true.
        byte dataByte = this.data[this.position++];
        return dataByte != 0;
    }

    public void writeBoolean(boolean value) {
        // Overwrites the byte at the cursor with 1 or 0, also without a bounds check.
        if (value) {
            this.data[this.position] = 1;
        } else {
            this.data[this.position] = 0;
        }
        this.position++;
    }

    public byte readByte() throws EOFException {
        if (this.position + 1 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading one byte");
        }
        return this.data[this.position++];
    }

    public byte[] readBytes(int len) throws EOFException {
        // A negative length means the rest of the array, so readBytes(-1) at position 60 of a
        // 68-byte array returns the last 8 bytes.
        if (len < 0) len = this.data.length - this.position;
        if (this.position + len > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading " + len + " bytes");
        }
        byte[] result = new byte[len];
        // The result is a copy, so later writes through this stream don't change it.
        System.arraycopy(data, this.position, result, 0, len);
        this.position += len;
        return result;
    }

    public void writeBytes(byte[] bytes) throws EOFException {
        if (this.position + bytes.length > this.data.length) {
            throw new EOFException("this input stream reaches the end before writing " + bytes.length + " bytes");
        }
        System.arraycopy(bytes, 0, data, this.position, bytes.length);
        this.position += bytes.length;
    }

    public short readShort() throws EOFException {
        if (this.position + 2 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading two bytes");
        }
        short result;
        if (this.bigEndian) {
            // The high byte keeps its sign and the low byte is masked to stop sign extension:
            // bytes 0xFF 0xFE read as -2 big endian and -257 (0xFEFF) little endian.
            result = (short) (((((short) this.data[this.position++]) << 8) + (((short) this.data[this.position++]) & 0xFF)));
        } else {
            result = (short) (((((short) this.data[this.position++]) & 0xFF) + (((short) this.data[this.position++]) << 8)));
        }
        return result;
    }

    public void writeShort(short value) throws EOFException {
        if (this.position + 2 > this.data.length) {
            throw new EOFException("this input stream reaches the end before writing 2 bytes");
        }
        if (this.bigEndian) {
            // The byte order mirrors readShort, so a write followed by a read at the same position
            // returns the same value.
            data[this.position++] = (byte) ((value >>> 8) & 0xFF);
            data[this.position++] = (byte) (value & 0xFF);
        } else {
            data[this.position++] = (byte) (value & 0xFF);
            data[this.position++] = (byte) ((value >>> 8) & 0xFF);
        }
    }

    public int readInt() throws EOFException {
        int result;
        if (this.position + 4 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading 4 bytes");
        }
        if (this.bigEndian) {
            // Only the top byte is left unmasked because shifting it by 24 pushes its
            // sign-extension bits out; bytes 00 00 01 02 give 258 big endian and 0x02010000 little
            // endian.
            result = ((this.data[this.position++]) << 24) + ((this.data[this.position++] & 0xFF) << 16) + ((this.data[this.position++] & 0xFF) << 8) + (this.data[this.position++] & 0xFF);
        } else {
            result = (this.data[this.position++] & 0xFF) + ((this.data[this.position++] & 0xFF) << 8) + ((this.data[this.position++] & 0xFF) << 16) + ((this.data[this.position++]) << 24);
        }
        return result;
    }

    public void writeInt(int value) throws EOFException {
        if (this.position + 4 > this.data.length) {
            throw new EOFException("this input stream reaches the end before writing 4 bytes");
        }
        if (this.bigEndian) {
            data[this.position++] = (byte) ((value >>> 24));
            data[this.position++] = (byte) ((value >>> 16) & 0xFF);
            data[this.position++] = (byte) ((value >>> 8) & 0xFF);
            data[this.position++] = (byte) (value & 0xFF);
        } else {
            data[this.position++] = (byte) (value & 0xFF);
            data[this.position++] = (byte) ((value >>> 8) & 0xFF);
            data[this.position++] = (byte) ((value >>> 16) & 0xFF);
            data[this.position++] = (byte) ((value >>> 24));
        }
    }

    public long readLong() throws EOFException {
        long result;
        if (this.position + 8 > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading 8 bytes");
        }
        if (this.bigEndian) {
            // Each byte is widened to long before shifting, since an int shifted by 32 or more
            // would have its shift count wrapped and give the wrong value.
            result = ((long) (this.data[this.position++]) << 56) +
                    ((long) (this.data[this.position++] & 0xFF) << 48) +
                    ((long) (this.data[this.position++] & 0xFF) << 40) +
                    ((long) (this.data[this.position++] & 0xFF) << 32) +
                    ((long) (this.data[this.position++] & 0xFF) << 24) +
                    ((long) (this.data[this.position++] & 0xFF) << 16) +
                    ((long) (this.data[this.position++] & 0xFF) << 8) +
                    (this.data[this.position++] & 0xFF);
        } else {
            result = (this.data[this.position++] & 0xFFL) +
                    ((this.data[this.position++] & 0xFFL) << 8) +
                    ((this.data[this.position++] & 0xFFL) << 16) +
                    ((this.data[this.position++] & 0xFFL) << 24) +
                    ((long) (this.data[this.position++] & 0xFF) << 32) +
                    ((long) (this.data[this.position++] & 0xFF) << 40) +
                    ((long) (this.data[this.position++] & 0xFF) << 48) +
                    ((long) (this.data[this.position++]) << 56);
        }
        return result;
    }

    public void writeLong(long value) throws EOFException {
        if (this.position + 8 > this.data.length) {
            throw new EOFException("this input stream reaches the end before writing 8 bytes");
        }
        if (this.bigEndian) {
            data[this.position++] = (byte) (value >>> 56);
            data[this.position++] = (byte) (value >>> 48 & 0xFF);
            data[this.position++] = (byte) (value >>> 40 & 0xFF);
            data[this.position++] = (byte) (value >>> 32 & 0xFF);
            data[this.position++] = (byte) (value >>> 24 & 0xFF);
            data[this.position++] = (byte) (value >>> 16 & 0xFF);
            data[this.position++] = (byte) (value >>> 8 & 0xFF);
            data[this.position++] = (byte) (value & 0xFF);
        } else {
            data[this.position++] = (byte) (value & 0xFF);
            data[this.position++] = (byte) (value >>> 8 & 0xFF);
            data[this.position++] = (byte) (value >>> 16 & 0xFF);
            data[this.position++] = (byte) (value >>> 24 & 0xFF);
            data[this.position++] = (byte) (value >>> 32 & 0xFF);
            data[this.position++] = (byte) (value >>> 40 & 0xFF);
            data[this.position++] = (byte) (value >>> 48 & 0xFF);
            data[this.position++] = (byte) (value >>> 56);
        }
    }

    public static int readIntAt(byte[] data, int offset, boolean bigEndian) {
        int result;
        Log.logIf(8, (offset + 4 > data.length), "ERROR !");
        // Returns -1 instead of throwing when fewer than four bytes follow offset, so callers such
        // as the record comparator get a value even for short records.
        if (offset + 4 > data.length) return -1;
        if (bigEndian) {
            result = ((data[offset++]) << 24) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 8) + (data[offset++] & 0xFF);
        } else {
            result = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++]) << 24);
        }
        return result;
    }

    public static void writeIntAt(byte[] data, int offset, boolean bigEndian, int value) {
        Log.logIf(8, (offset + 4 > data.length), "ERROR !");
        if (offset + 4 > data.length) return;
        if (bigEndian) {
            data[offset++] = (byte) ((value >>> 24));
            data[offset++] = (byte) ((value >>> 16) & 0xFF);
            data[offset++] = (byte) ((value >>> 8) & 0xFF);
            data[offset++] = (byte) (value & 0xFF);
        } else {
            data[offset++] = (byte) (value & 0xFF);
            data[offset++] = (byte) ((value >>> 8) & 0xFF);
            data[offset++] = (byte) ((value >>> 16) & 0xFF);
            data[offset++] = (byte) ((value >>> 24));
        }
    }

    public static int readLittleEndianShortAt(byte[] data, int offset) {
        // Always little endian, whatever the instance setting; the high byte keeps its sign, so
        // 0x00 0x80 gives -32768 rather than 32768.
        return (data[offset] & 0xFF) + (data[offset + 1] << 8);
    }

    public static String readCString(byte[] data, int offset, int length) {
        if (length < 0) length = data.length - offset;
        int i = offset;

        // Stops at the first zero byte or after length bytes, whichever comes first; a negative
        // length means up to the end of the array.
        while (i < offset + length && data[i] != 0) {
            i++;
        }
        try {
            return UnicodeUtils.decodeString(data, offset, i - offset, UnicodeUtils.CP_1252);
        } catch (Exception e) {
            Log.log(8, "exception");
        }
        // Fallback when UnicodeUtils throws: the same bytes decoded with the platform default
        // charset.
        return new String(data, offset, i - offset);
    }

    public String readString(int len) throws EOFException {
        if (this.position + len > this.data.length) {
            throw new EOFException("this input stream reaches the end before reading " + len + " bytes");
        }
        // The position moves by the full len even when a zero byte ends the text earlier, so
        // fixed-width fields that follow stay aligned.
        this.position += len;
        return readCString(data, this.position - len, len);
    }

    public String readUtf16String(int len) {
        // Unlike readString this only logs when len runs past the end, and the position still
        // moves by len.
        String result = decodeUtf16At(this.position, len);
        this.position += len;
        return result;
    }

    public String decodeUtf16At(int position, int len) {
        Log.logIf(8, position + len > this.data.length, "this input stream reaches the end before reading UTF16 string");
        return UnicodeUtils.decodeString(this.data, position, len, UnicodeUtils.CP_UTF16);
    }

    public String decodeUtf8At(int position, int len) {
        return UnicodeUtils.decodeString(this.data, position, len, UnicodeUtils.CP_UTF8);
    }

    public String decodeCp1252At(int position, int len) {
        return UnicodeUtils.decodeString(this.data, position, len, UnicodeUtils.CP_1252);
    }

    public String decodeAt(int position, int len, int encoding) {
        return UnicodeUtils.decodeString(this.data, position, len, encoding);
    }

    public void skip(int len) {
        // No bounds check; a negative len moves the cursor backwards.
        this.position += len;
    }

    /**
     * Combines 7-bit groups, most significant first, ending at the first byte whose top bit is
     * set: bytes 0x01 0x82 give (1 << 7) | 2 = 130, and a single 0x85 gives 5.
     */
    public int readVarInt() throws EOFException {
        int i = 8;
        int retValue = 0;
        byte v = this.readByte();
        for (int a = 0; a < i; a++) {
            if ((v & 0x80) != 0) {
                retValue = retValue << 7 | v & 0x7F;
                a++;
                break;
            } else {
                // The top bit is clear on this branch, so OR-ing the whole byte equals OR-ing its
                // low 7 bits.
                retValue = retValue << 7 | v;
                v = this.readByte();
            }
        }
        return retValue;
    }
}
