package com.ralvavex.common.library.reader.indexes;

import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.UnicodeUtils;

import java.io.EOFException;

/**
 * This is the reader for the new index format.
 */
class IndexReader extends ByteDataInputStream
{
	/** "INDX" */
	protected static int MAGIC_HEADER = 'I' << 24 | 'N' << 16 | 'D' << 8 | 'X';

	/** "IDXT" */
	protected static int MAGIC_ENTRY_TABLE = 'I' << 24 | 'D' << 16 | 'X' << 8 | 'T';

	/** "LIGT" */
	protected static int MAGIC_SECOND = 'L' << 24 | 'I' << 16 | 'G' << 8 | 'T'; 
	
	/** "ORDT" */
	protected static int MAGIC_THIRD = 'O' << 24 | 'R' << 16 | 'D' << 8 | 'T';
	
	/**
	 * This is read right after the header magic; a value below MIN_HEADER_LENGTH is only logged
	 * and does not fail verification.
	 */
	int headerLength;

	/**
	 * The type
	 */
	int type;

	/**
	 * The subsystem.
	 */
	protected int subsystem;

	/**
	 * The version
	 */
	protected int version;

	/**
	 * the offset of the entry table within this header.
	 */
	protected int entryTableOffset;

	/**
	 * the number of entries in the entry table.
	 */
	protected int entryCount;

	/**
	 * the minimum length of a record
	 */
	protected static final int MIN_RECORD_LENGTH = 28;

	/**
	 * the minimum length of a header
	 */
	protected static final int MIN_HEADER_LENGTH = 56;

	/**
	 * the length of a partial header...
	 */
	protected static final int PARTIAL_HEADER_LENGTH = 164;

	/**
	 * the length of a full header.
	 */
	protected static final int FULL_HEADER_LENGTH = 192;

	static final int OFFSET_WIDTH_BYTE = 1;

	static final int OFFSET_WIDTH_SHORT = 2;

	/**
	 * Create a new IndexReader on the given index data.
	 */
	IndexReader(byte[] index)
	{
		super(index, true); 
	}

	/**
	 * Quickly verify the index header: the header magic value and the entry table magic value.
	 */
	protected boolean verifyHeader()
	{
		// Fewer than 8 bytes cannot hold the magic and the header length, so such data is rejected
		// before reading.
		if (this.data == null || this.data.length < 8)
			return false;
		setPosition(0);
		try
		{
			if (readInt() != MAGIC_HEADER)
				return false;
			this.headerLength = readInt();
		}
		catch (EOFException e1)
		{
			// impossible.
			Log.log(8, "impossible", e1);
		}
		Log.logIf(4, this.headerLength < MIN_HEADER_LENGTH, "!exist !");
		try
		{
			readHeaderFields();
		}
		catch (EOFException e)
		{
			// If the header fields run out early, entryTableOffset keeps its earlier value, and
			// the check below decides the result.
			Log.log(4, "not very good", e);
		}
		setPosition(this.entryTableOffset);
		try
		{
			// The entry table must begin with its own magic; getEntryOffset skips these 4 bytes.
			if (readInt() != IndexReader.MAGIC_ENTRY_TABLE)
				return false;
		}
		catch (EOFException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Read the header fields following the header length.
	 * <p>
	 * Can also be used as a hook.
	 */
	protected void readHeaderFields() throws EOFException
	{
		this.type = readInt();
		this.subsystem = readInt();
		this.version = readInt();
		this.entryTableOffset = readInt();
		this.entryCount = readInt();
		Log.log(2, "type:" + this.type +
				"; subsystem:" + this.subsystem + "; version:" + this.version + "; ent_tab:" + this.entryTableOffset
				+ "; nb_ent:" + this.entryCount);
	}

	/**
	 * Return the entry count in this index.
	 */
	int getEntryCount()
	{
		return this.entryCount;
	}

	/**
	 * Entry point for searching entry.
	 * <p>
	 * This performs a binary search on the entries and
	 * RETURNS:
	 * <br>-1 IF there is no data or no entry in this index.
	 * <br>index OF found entry if exact match is found
	 * <br>otherwise the index where the search stopped.
	 */
	int searchEntry(char[] txt, CollatedIndex scollated) throws EOFException
	{
		// For an empty index the result is -1. Otherwise it is the index of an exact match, or a
		// neighbouring slot where the search stopped. It is entryCount when the text sorts after
		// the last entry at the end of the range.
		if (this.data == null || this.entryCount <= 0)
			return -1;
		int s = 0;
		int e = (this.entryCount) - 1;
		// For example, with 5 entries the search starts with s = 0, e = 4 and m = 2. The loop
		// stops when m meets s or e.
		int m = (s + e) >> 1;
		boolean m_is_perfect_match = false;
		int cmp;
		while (!m_is_perfect_match)
		{
			if ((cmp = this.compareAt(txt, m, scollated)) == 0)
			{
				m_is_perfect_match = true;
				break;
			}
			else if (cmp < 0)
				e = m;
			else
				s = m;
			m = (s + e) >> 1;
			if (m == s || m == e)
			{
				// txt is between
				if (s == 0)
				{
					// first elem is INFERIOR (if equals, return 0 also).
					if (this.compareAt(txt, s, scollated) <= 0)
						return 0;
				}
				// last elem is INFERIOR
				// (if equals, go to the next entry, WHICH IS BIGGER).
				if (e == this.entryCount - 1 && this.compareAt(txt, e, scollated) > 0)
					return e + 1;
				return e;
			}
		}
		return m;
	}

	/**
	 * Compare the given text with the entry whose index is passed in parameter.
	 * BEWARE: This method has side effect on the entry table or read pointer.
	 */
	public final int compareAt(char[] txt, int indx, CollatedIndex scollated) throws EOFException
	{
		// This moves the read position, so callers must not rely on it afterwards.
		EntryRange er = readEntryRange(indx, scollated.type);
		return compareRange(txt, er.offset, er.length, scollated); // compare associated string bytes.
	}


	/**
	 * Compare a subrange os the index with the given txt. 
	 * BEWARE: This method has side effect on the read pointer.
	 */
	private final int compareRange(char[] txt, int offs, int len, CollatedIndex scollated)
	{
		char[] byteValue = this.readChars(offs, len, scollated);
		return scollated.compareChars(txt, byteValue); // compare associated string bytes.
	}
	
	private class EntryRange{
		public int offset;
		public int length;
		
		public EntryRange(int offset, int length){
			this.offset = offset;
			this.length = length;
		}
	}

	/**
	 * BEWARE: This method has side effect on the entry table or read pointer.
	 */
	private final EntryRange readEntryRange(int indx, int t) throws EOFException
	{
		int offs = this.getEntryOffset(indx);
		setPosition(offs);
		int len;
		// Type 3 entries use a 2-byte unsigned length prefix and other types use 1 byte. The
		// returned offset points just past the prefix, e.g. entry start 300 with type 3 gives
		// offset 302.
		if (t == 3)
		{
			len = (((int) readShort()) & 0xFFFF);
			offs += 2;
		}
		else
		{
			len = (readByte()) & 0xFF; // defined to be an 'unsigned' byte.
			offs += 1;
		}
		
		return new EntryRange(offs, len);
	}
	
	/**
	 * Return the position following the entry at the given index.
	 */
	int getEntryEnd(int indx) throws EOFException
	{
		// This uses the header's own type, not a collation's, to choose the prefix width.
		EntryRange er = readEntryRange(indx, type);
		return er.offset + er.length;
	}
	
	/**
	 * Read the string of the entry at the given index.
	 * BEWARE: This method has side effect on the entry table or read pointer.
	 */
	String readString(int indx, CollatedIndex scollated) throws EOFException
	{
		EntryRange er = readEntryRange(indx, scollated.type);
		return decodeRange(er.offset, er.length, scollated);
	}

	/**
	 * Read the raw bytes of the entry at the given index.
	 * BEWARE: This method has side effect on the entry table or read pointer.
	 */
	byte[] readBytes(int indx, CollatedIndex scollated) throws EOFException
	{
		EntryRange er = readEntryRange(indx, scollated.type);
		int offs = er.offset;
		int len = er.length;
		byte[] val = new byte[len];
		System.arraycopy(this.getData(), offs, val, 0, len);
		return val;
	}
	
	private final String decodeBytes(byte[] val, CollatedIndex scollated)
	{
		return UnicodeUtils.decodeString(val, 0, val.length, scollated.encoding); // read value only.
	}

	private String decodeRange(int offs, int len, CollatedIndex scollated)
	{
		// Ligature expansion takes precedence over UTF-16 decoding. A collation with ligatures is
		// never decoded through the sort table.
		if (scollated.ligatureCount > 0)
		{
			byte[] newBuffer = scollated.applyLigatures(this.getData(), offs, len);
			return decodeBytes(newBuffer, scollated);
		}
		if (scollated.isUtf16)
		{
			return scollated.decodeWithSortTable(this.getData(), offs, len);
		}
		else	
		{
			byte[] val = new byte[len];
			System.arraycopy(this.getData(), offs, val, 0, len);
			return decodeBytes(val, scollated);
		}
	}

	private char[] readChars(int offs, int len, CollatedIndex scollated)
	{
		return scollated.bytesToChars(this.getData(), offs, len);
	}
	
	/**
	 * @param indx the index of the desired entry.
	 * @return the offset of the record describing the entry, read from the entry table
	 */
	private int getEntryOffset(int indx) throws EOFException
	{
		// Entries are 2-byte unsigned offsets after the 4-byte table magic. For example, entry 3
		// in a table at 100 is read from 4 + 100 + 6 = 110.
		int startRead = 4 + this.entryTableOffset + (indx << 1);
		setPosition(startRead);
		return ((int) readShort()) & 0xFFFF;
	}
}
