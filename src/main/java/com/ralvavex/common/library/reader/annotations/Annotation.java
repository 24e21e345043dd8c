/*
 * Holds one annotation record: six fixed int fields, seven extra ints that default to -1, and any
 * trailing bytes. An annotation is either built from its fields or parsed from a big-endian
 * record. toByteArray writes the same layout back, including the trailing bytes, so a parsed
 * record survives a round trip. Parsing tolerates short records: a record with fewer than eight
 * ints is rejected, while extras missing from a shorter record keep -1.
 */
package com.ralvavex.common.library.reader.annotations;

import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class Annotation {

	/**
	 * Default for extras absent from a record, and also the length argument that makes readBytes
	 * read to the end of the array.
	 */
	private static final int NONE = -1;

	public static class NotAnAnnotationException extends Exception {
		NotAnAnnotationException(String error) {
			super(error);
		}
	};

	public static final int SIGNATURE = 0x424B4D4B; // hex of BKMK
	
	// signature + size + start + end + pos + sort + id + type + seven extra
	// ints; the size field counts the 52 bytes after signature and size
	private static final int SIZE = 60;

	/* Members */
	private final int start;
	private final int end;
	private final int pos;
	private final int sortKey;
	private final int recordIndex;
	private final int type;

	private int extra0 = NONE;
	private int extra1 = NONE;
	private int extra2 = NONE;
	private int extra3 = NONE;
	private int extra4 = NONE;
	private int extra5 = NONE;
	private int extra6 = NONE;
	/**
	 * Bytes after the 60-byte layout, kept so toByteArray can write them back; it stays empty when
	 * the record is 60 bytes or shorter.
	 */
	private byte[] extraData = new byte[0];

	
	/**
	 * Creates a new annotation.
	 */
	public Annotation(int start, int end, int pos, int sortKey, int recordIndex, int type) {
		this.start = start;
		this.end = end;
		this.pos = pos;
		this.sortKey = sortKey;
		this.recordIndex = recordIndex;
		this.type = type;
	}

	/**
	 * Unserialize an annotation from its byte representation, in big endian.
	 */
	public Annotation(byte bytes[]) throws NotAnAnnotationException {
		ByteDataInputStream input;
		try {
			// Big endian to match toByteArray, which writes through DataOutputStream.
			input = new ByteDataInputStream(bytes, true);
			if (input.readInt() != SIGNATURE)
				throw new NotAnAnnotationException("Not an annotation");
			int size = input.readInt();
			// A mismatch is only logged: a 68-byte record whose size field says 60 still parses,
			// and its last 8 bytes land in extraData.
			if (size != 52 || bytes.length != SIZE)
				Log.log(4, "mbp not full compatible");
			start = input.readInt();
			end = input.readInt();
			pos = input.readInt();
			sortKey = input.readInt();
			recordIndex = input.readInt();
			type = input.readInt();
		} catch (EOFException e) {
			throw new NotAnAnnotationException("Annotation corrupted");
		}

		// A separate try, so an EOF here keeps the fixed fields; extras read before the EOF keep
		// their values and the rest stay -1.
		try {
			extra0 = input.readInt();
			extra1 = input.readInt();
			extra2 = input.readInt();
			extra3 = input.readInt();
			extra4 = input.readInt();
			extra5 = input.readInt();
			extra6 = input.readInt();
			extraData = input.readBytes(NONE); // NONE means all
		} catch (EOFException e) {
			Log.log(4, "mbp not full compatible");
		}
	}

	public void setTitleRef(int extra0) {
		this.extra0 = extra0;
	}

	public void setNoteRef(int extra1) {
		this.extra1 = extra1;
	}

	public void setContentRef(int extra2) {
		this.extra2 = extra2;
	}

	public int getTitleRef() {
		return extra0;
	}

	public int getNoteRef() {
		return extra1;
	}
	
	public int getContentRef() {
		return extra2;
	}

	public int getFourthRef() {
		return extra3;
	}

	public int getFifthRef() {
		return extra4;
	}

	public int getSixthRef() {
		return extra5;
	}

	public int getSeventhRef() {
		return extra6;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getPos() {
		return pos;
	}

	public int getSortKey() {
		return sortKey;
	}

	public int getRecordIndex() {
		return recordIndex;
	}

	public int getType() {
		return type;
	}

	/**
	 * Serializes this annotation in big endian, suitable to write in a
	 * database.
	 */
	public byte[] toByteArray() {		
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(SIZE);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(SIGNATURE);
			// The size counts the 13 ints after signature and size (52 bytes) plus extraData, e.g.
			// 60 for 8 trailing bytes, 68 bytes in all.
			dos.writeInt(52 + extraData.length);
			dos.writeInt(start);
			dos.writeInt(end);
			dos.writeInt(pos);
			dos.writeInt(sortKey);
			dos.writeInt(recordIndex);
			dos.writeInt(type);
			dos.writeInt(extra0);
			dos.writeInt(extra1);
			dos.writeInt(extra2);
			dos.writeInt(extra3);
			dos.writeInt(extra4);
			dos.writeInt(extra5);
			dos.writeInt(extra6);
			// Flushing before writing to bos directly keeps every int ahead of extraData in the
			// output.
			dos.flush();
			bos.write(extraData, 0, extraData.length);
			bytes = bos.toByteArray();
		} catch (IOException e) {
			Log.log(4, "Write error", e);
		}
		// The total must be SIZE plus the trailing bytes.
		Log.logIf(8, bytes.length != SIZE + extraData.length,
				"Size ERROR");
		return bytes;
	}
}
