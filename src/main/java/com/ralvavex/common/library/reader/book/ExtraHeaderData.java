/*
 * Parses the metadata record that sits after the MOBI header inside a header buffer into typed
 * items, lets callers merge new values into those items, and writes them back into the same
 * buffer. Reading goes through loadFromBook or parseItems, then openContext, which locates the
 * record and the trailing entities from MobiFileHeader fields and checks the magic, then skipItem,
 * checkItemBounds and readItem for each item. Writing starts with applyMetaData, addItems or
 * setIntIfGuid, which rebuild the items array, then saveMetadata, which calls buildRecord and uses
 * shiftRecords to move trailing data when the record grows. The items array and guid are instance
 * state shared by both paths, so parseItems or applyMetaData must run before saveMetadata. Static
 * helpers convert items to a metadata collection and to and from a data stream.
 */
package com.ralvavex.common.library.reader.book;

import com.ralvavex.common.library.reader.InvalidBookException;
import com.ralvavex.common.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Reads and writes the EXTH metadata record of a MOBI header, and serializes its items to data streams.
 */
public class ExtraHeaderData {

	/**
	 * Expected first int of the record; openContext rejects a record whose first int differs, and
	 * skipItem uses it to recognise the record header.
	 */
	private static final int MAGIC = 0x45585448;

	/**
	 * Each item starts with an int type and an int total length, and that length includes these 8
	 * bytes.
	 */
	private static final int ITEM_HEADER_SIZE = 8;

	/**
	 * The record header is three ints: magic, total length and item count.
	 */
	private static final int HEADER_SIZE = 12;

	/* extra flag value indicating metadata */
	private static final int EXTRA_FLAG = 0x40;

	/**
	 * GUID of the header last parsed; setIntIfGuid compares against it.
	 */
	private String guid;

	/**
	 * Current items in order; null until parseItems, applyMetaData or addItems sets it.
	 */
	private ExtraHeaderDataItem[] items;

	public ExtraHeaderData() {}



	/**
	 * Parse the meta data items of a book
	 * 
	 * @param bookData
	 * @throws ExtraHeaderDataException
	 */
	public void loadFromBook(byte bookData[], byte[] headerData) throws ExtraHeaderDataException {
		
		MobiFileHeader fileHeader;

		try {
			// Any InvalidBookException becomes an ExtraHeaderDataException, so callers handle one
			// exception type.
			fileHeader = new MobiFileHeader(bookData, headerData, true);
		} catch (InvalidBookException e) {
			throw new ExtraHeaderDataException("Invalid book exception.");
		}

		parseItems(fileHeader, headerData);
	}

	/**
	 * Reads every item into items; when the metadata flag is clear the count stays 0 and items
	 * becomes empty. Each loop pass first steps past what lies at the current offset: the record
	 * header on the first pass, the previous item after that. Example: with the record at 248, the
	 * first item is at 260; if that item's length is 20, the next starts at 280.
	 */
	public void parseItems(MobiFileHeader fileHeader, byte[] headerData) throws ExtraHeaderDataException {
		
		ParseContext context = openContext(fileHeader, headerData);
		this.guid = context.fileHeader.getGUID();

		if (context.count > 0) {
			// Every item needs at least 8 bytes, so a count above the bytes left after the record
			// header divided by 8 cannot fit. For example, a 1000-byte buffer with the record at
			// 248 allows at most (1000-248-12)/8 = 92 items. The check also keeps a huge count
			// from allocating a huge array.
			if (context.count > (headerData.length - context.itemRange.start - HEADER_SIZE) / ITEM_HEADER_SIZE) {
				throw new ExtraHeaderDataException("Invalid file format");
			}
			items = new ExtraHeaderDataItem[context.count];
			for (int i = 0; i < context.count; i++) {
				context.itemRange.start = skipItem(headerData, context.itemRange.start);
				// Checked before readItem so its header reads and payload copy stay inside
				// headerData.
				checkItemBounds(headerData, context.itemRange.start);
				items[i] = readItem(headerData, context.itemRange.start, context.encoding);
			}
		} else {
			items = new ExtraHeaderDataItem[0];
		}

	}

	/**
	 * Encodes the current items and writes them into headerData in place, updating the header's
	 * metadata flag and trailing-entity offsets. items must be non-null before this call.
	 */
	public void saveMetadata(byte[] headerData) throws ExtraHeaderDataException {
		MobiFileHeader fileHeader;
		try {
			fileHeader = new MobiFileHeader(null, headerData, true);
		} catch (InvalidBookException e1) {
			throw new ExtraHeaderDataException("Invalid Book Header");
		}
		ParseContext context = openContext(fileHeader, headerData);

		// A null from buildRecord (no items) is treated as an empty record, so the flag is cleared
		// and the old region is only zeroed.
		byte[] newRecord = buildRecord(context.encoding);
		if (newRecord == null) {
			newRecord = new byte[0];
		}

		if (newRecord.length > 0)
			context.fileHeader.extraFlags |= EXTRA_FLAG;
		else
			context.fileHeader.extraFlags &= ~EXTRA_FLAG;

		// Sanity check that extra headers don't overflow.
		if (newRecord.length > context.itemRange.length
				&& (context.trailerRange.start + context.trailerRange.length + newRecord.length - context.itemRange.length > headerData.length))
			throw new ExtraHeaderDataException("master record too small for new metadata");

		// Example: with an old region of 100 bytes and a new record of 140 bytes, a 40-byte gap
		// opens at itemStart+100 and everything after it moves down 40. shiftRecords changes the
		// header offsets, so the header must be written after it.
		if (newRecord.length > context.itemRange.length) {
			// Shift the trailer entities to make room.
			shiftRecords(headerData, new Range(context.itemRange.start + context.itemRange.length, newRecord.length
					- context.itemRange.length), context.fileHeader);
		}
		// Update the header so the offsets are correct.
		context.fileHeader.writeHeader(headerData, 0);

		// Clear the array containing the extra header data
		for (int i = 0; i < context.itemRange.length; ++i) {
			// Zeroing the old region first keeps leftover bytes of a longer old record from
			// surviving past the end of a shorter new one.
			headerData[context.itemRange.start + i] = 0;
		}

		// Replace the start of the range with the new header record.
		System.arraycopy(newRecord, 0, headerData, context.itemRange.start, newRecord.length);
	}

	/**
	 * Returns the live array, so changes to its elements affect this object.
	 */
	public ExtraHeaderDataItem[] getItems() {
		return items;
	}

	public MetaDataCollection getMetaData() {
		return toMetaDataCollection(items);
	}

	/**
	 * The last item of each single-value type wins. Type 100 items are counted in the first pass
	 * and then gathered in order into authors in a second pass. Integer types take the first four
	 * bytes of the binary payload. A null array gives an empty collection with authors left null.
	 */
	public static FullMetaDataCollection toMetaDataCollection(ExtraHeaderDataItem[] items) {
		FullMetaDataCollection res = new FullMetaDataCollection();

		int authorCount = 0;

		for (int i = 0; items != null && i < items.length; ++i) {
			ExtraHeaderDataItem item = items[i];

			switch (item.getType()) {
				case ExtraHeaderDataItem.TYPE_1:
					res.author = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_2:
					res.publisher = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_3:
					res.imprint = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_99:
					res.title = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_100:
					authorCount++;
					break;
				case ExtraHeaderDataItem.TYPE_101:
					res.description = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_102:
					res.isbn = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_104:
					res.rights = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_105:
					res.subject = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_106:
					res.review = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_110:
					res.contributor = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_113:
					res.asin = item.getStringValue();
					break;
				case ExtraHeaderDataItem.TYPE_114:
					res.value114 = ByteDataInputStream.readIntAt(item.getBinaryValue(), 0, true);
					break;
				case ExtraHeaderDataItem.TYPE_115:
					res.value115 = ByteDataInputStream.readIntAt(item.getBinaryValue(), 0, true);
					break;
				case ExtraHeaderDataItem.TYPE_116:
					res.startReadingPosition = ByteDataInputStream.readIntAt(item.getBinaryValue(), 0, true);
					break;
				case ExtraHeaderDataItem.TYPE_201:
					res.value201 = ByteDataInputStream.readIntAt(item.getBinaryValue(), 0, true);
					break;
				case ExtraHeaderDataItem.TYPE_202:
					res.value202 = ByteDataInputStream.readIntAt(item.getBinaryValue(), 0, true);
					break;
				case ExtraHeaderDataItem.TYPE_203:
					res.value203 = ByteDataInputStream.readIntAt(item.getBinaryValue(), 0, true);
					break;
			}
		}

		if (authorCount > 0) {
			int i = 0, j = 0;
			res.authors = new String[authorCount];
			for (i = 0; i < items.length; i++) {
				if (items[i].getType() == ExtraHeaderDataItem.TYPE_100) {
					res.authors[j++] = items[i].getStringValue();
				}
			}
		}

		return res;
	}

	/**
	 * Writes an int count, then for each item the type, a binary flag, and either an int length
	 * plus raw bytes or a modified-UTF-8 string; readItems reads the same layout back. Nothing is
	 * written for a null array.
	 */
	public static void writeItems(DataOutputStream dataOutputStream, ExtraHeaderDataItem[] items) throws IOException {
		if (items != null) {
			dataOutputStream.writeInt(items.length);

			for (int i = 0; i < items.length; i++) {
				dataOutputStream.writeInt(items[i].getType());
				dataOutputStream.writeBoolean(items[i].isBinary());

				if (items[i].isBinary()) {
					dataOutputStream.writeInt(items[i].getBinaryValue().length);
					dataOutputStream.write(items[i].getBinaryValue());
				} else
					dataOutputStream.writeUTF(items[i].getStringValue());
			}
		}
	}

	/**
	 * Reverses writeItems; returns null for a null stream and an empty array for a count of 0.
	 */
	public static ExtraHeaderDataItem[] readItems(DataInputStream dataInputStream) throws IOException {
		ExtraHeaderDataItem ret[] = null;
		if (dataInputStream != null) {
			int nItems = dataInputStream.readInt();
			ret = new ExtraHeaderDataItem[nItems];
			for (int i = 0; i < nItems; i++) {
				int type = dataInputStream.readInt();
				if (dataInputStream.readBoolean()) {
					byte[] buf = new byte[dataInputStream.readInt()];
					dataInputStream.readFully(buf);
					ret[i] = new ExtraHeaderDataItem(buf, type);
				} else {
					String str = dataInputStream.readUTF();
					ret[i] = new ExtraHeaderDataItem(str, type);
				}
			}
		}
		return ret;
	}

	/**
	 * Apply meta data to existing extra headers
	 * 
	 * @param metaData
	 */
	public void applyMetaData(MetaDataCollection metaData) {
		// Existing items are copied without replacement, so any duplicates they hold are kept.
		// Then each non-null field or non-negative int replaces every item of its type, and the
		// new item goes at the end.
		Vector v = new Vector();
		if (items != null) { // note: we'll have to do an append here instead of replace
			for (int i = 0; i < items.length; i++) {
				addItem(v, items[i], false);
			}
		}

		if (metaData.author != null)
			addItem(v, new ExtraHeaderDataItem(metaData.author, ExtraHeaderDataItem.TYPE_1), true);

		if (metaData.publisher != null)
			addItem(v, new ExtraHeaderDataItem(metaData.publisher, ExtraHeaderDataItem.TYPE_2), true);

		if (metaData.imprint != null)
			addItem(v, new ExtraHeaderDataItem(metaData.imprint, ExtraHeaderDataItem.TYPE_3), true);

		if (metaData.authors != null) {
			for (int i = 0; i < metaData.authors.length; i++) {
				// Only the first author replaces existing type 100 items; later authors append, so
				// all given authors are kept in order.
				addItem(v, new ExtraHeaderDataItem(metaData.authors[i], ExtraHeaderDataItem.TYPE_100), i == 0);
			}
		}

		if (metaData.description != null)
			addItem(v, new ExtraHeaderDataItem(metaData.description, ExtraHeaderDataItem.TYPE_101), true);

		if (metaData.isbn != null)
			addItem(v, new ExtraHeaderDataItem(metaData.isbn, ExtraHeaderDataItem.TYPE_102), true);

		if (metaData.rights != null)
			addItem(v, new ExtraHeaderDataItem(metaData.rights, ExtraHeaderDataItem.TYPE_104), true);

		if (metaData.subject != null)
			addItem(v, new ExtraHeaderDataItem(metaData.subject, ExtraHeaderDataItem.TYPE_105), true);

		if (metaData.contributor != null)
			addItem(v, new ExtraHeaderDataItem(metaData.contributor, ExtraHeaderDataItem.TYPE_110), true);

		if (metaData.review != null)
			addItem(v, new ExtraHeaderDataItem(metaData.review, ExtraHeaderDataItem.TYPE_106), true);

		if (metaData.asin != null)
			addItem(v, new ExtraHeaderDataItem(metaData.asin, ExtraHeaderDataItem.TYPE_113), true);

		if (metaData.title != null)
			addItem(v, new ExtraHeaderDataItem(metaData.title, ExtraHeaderDataItem.TYPE_99), true);

		// Ints are stored as 4-byte big-endian payloads; -1, the collection default, writes
		// nothing and leaves any existing item in place.
		if (metaData.value114 >= 0) {
			byte[] value = new byte[4];
			writeInt(metaData.value114, value, 0);
			addItem(v, new ExtraHeaderDataItem(value, ExtraHeaderDataItem.TYPE_114), true);
		}

		if (metaData.value115 >= 0) {
			byte[] value = new byte[4];
			writeInt(metaData.value115, value, 0);
			addItem(v, new ExtraHeaderDataItem(value, ExtraHeaderDataItem.TYPE_115), true);
		}

		items = new ExtraHeaderDataItem[v.size()];
		v.copyInto(items);
	}

	/**
	 * Builds an buffer of data that represents the items, or null if there are none
	 * 
	 * @param encoding
	 */
	private byte[] buildRecord(int encoding) {
		int len;

		// Reads through getItems, so items must be non-null.
		if (getItems().length == 0) {
			return null;
		}

		len = 0;
		len += HEADER_SIZE;
		for (int i = 0; i < getItems().length; i++) {
			ExtraHeaderDataItem item = getItems()[i];
			if (!item.isBinary()) {
				/*
				 * Make sure we have a byte[] representation of this item
				 */
				try {
					// The encoded bytes are cached on the item, so the length pass and the copy
					// pass below use the same bytes. If neither charset is supported, binaryValue
					// stays as it was.
					item.binaryValue = item.getStringValue().getBytes((encoding == 1252) ? "WINDOWS-1252" : "UTF-8");
				} catch (UnsupportedEncodingException e) {
					try {
						item.binaryValue = item.getStringValue().getBytes((encoding == 1252) ? "ISO-8859-1" : "UTF-8");
					} catch (UnsupportedEncodingException ee) {}
				}
			}
			len += ITEM_HEADER_SIZE;
			len += item.getBinaryValue().length;
		}
		// Pads the length to a multiple of 4; a new array's bytes are zero, so the padding is
		// zeros. Example: payloads of 5 and 4 bytes give 12+13+12 = 37, padded to 40. The length
		// written below includes the padding.
		while ((len & 3) != 0) {
			++len;
		}

		byte[] ret = new byte[len];
		int i = 0;
		MetaHeader mh = new MetaHeader();
		mh.magic = MAGIC;
		mh.length = len;
		mh.itemCount = getItems().length;
		i += writeInt(mh.magic, ret, i);
		i += writeInt(mh.length, ret, i);
		i += writeInt(mh.itemCount, ret, i);
		// One ItemHeader is reused for every item and only stages the two ints before they are
		// written.
		ItemHeader it = new ItemHeader();
		for (int n = 0; n < getItems().length; n++) {
			ExtraHeaderDataItem item = getItems()[n];
			it.type = item.getType();
			it.len = item.getBinaryValue().length + ITEM_HEADER_SIZE;
			i += writeInt(it.type, ret, i);
			i += writeInt(it.len, ret, i);
			System.arraycopy(item.getBinaryValue(), 0, ret, i, item.getBinaryValue().length);
			i += item.getBinaryValue().length;
		}
		return ret;
	}

	/**
	 * Uses the same merge as applyMetaData: existing items are kept as they are, then each extra
	 * item is appended, replacing every earlier item of its type when replace is true.
	 */
	public void addItems(ExtraHeaderDataItem extraItems[], boolean replace) {
		Vector v = new Vector();
		if (items != null) { // note: we'll have to do an append here instead of replace
			for (int i = 0; i < items.length; i++) {
				addItem(v, items[i], false);
			}
		}

		for (int i = 0; i < extraItems.length; i++) {
			addItem(v, extraItems[i], replace);
		}
		items = new ExtraHeaderDataItem[v.size()];
		v.copyInto(items);
	}

	/**
	 * Stores the value as a type 116 item if the given GUID matches the book's
	 * 
	 * @param hash
	 * @param offset
	 * @return whether the GUID matched
	 */
	public boolean setIntIfGuid(String hash, int offset) {
		// hash must be non-null; guid stays null until parseItems runs, so nothing matches before
		// then.
		if (hash.equals(guid)) {
			byte[] coverValue = new byte[4];
			ExtraHeaderData.writeInt(offset, coverValue, 0);
			// Replacing keeps at most one type 116 item.
			ExtraHeaderDataItem[] items = { new ExtraHeaderDataItem(coverValue, ExtraHeaderDataItem.TYPE_116) };
			addItems(items, true);
			return true;
		} else {
			Log.log(8, "Wrong GUID");
			return false;
		}
	}

	/**
	 * With replace, removes every element of the same type before appending. The index only
	 * advances when nothing is removed, because a removal shifts later elements down.
	 */
	private static void addItem(Vector v, ExtraHeaderDataItem item, boolean replace) {
		if (replace) {
			for (int i = 0; i < v.size();) {
				if(((ExtraHeaderDataItem) v.elementAt(i)).getType() == item.getType())
					v.removeElementAt(i);
				else
					i++;
			}
		}
		v.addElement(item);
	}

	/**
	 * Locates the record from the header: it starts 16 bytes past headerLength and runs up to the
	 * first trailing entity or, when there is none, to the end of headerData. count is read only
	 * when the metadata flag is set and stays 0 otherwise.
	 */
	private static ParseContext openContext(MobiFileHeader fileHeader, byte[] headerData) throws ExtraHeaderDataException {
		ParseContext ret = new ParseContext();

		ret.fileHeader = fileHeader;

		/* prevent loading of files older than FFV 4 */
		if (ret.fileHeader.version < 4)
			throw new ExtraHeaderDataException("File format too old. Must be FFV 4 at least.");

		ret.itemRange = new Range(ret.fileHeader.headerLength + 16, 0);
		ret.encoding = ret.fileHeader.encoding;

		// trailerRange spans from the lowest start to the highest end of the title, voucher and
		// drm ranges; merge ignores zero-length ranges.
		ret.trailerRange = new Range(ret.fileHeader.titleOffset, ret.fileHeader.titleLength);

		ret.trailerRange.merge(new Range(ret.fileHeader.voucherOffset, ret.fileHeader.voucherLength));
		ret.trailerRange.merge(new Range(ret.fileHeader.drmCount, ret.fileHeader.drmSize));

		if (ret.trailerRange.length == 0) {
			/* Everything else is empty */
			ret.itemRange.length = headerData.length - ret.itemRange.start;
		} else {
			/* The Extra Header Data is before the trailer entities. */
			ret.itemRange.length = ret.trailerRange.start - ret.itemRange.start;
		}

		if ((ret.fileHeader.extraFlags & EXTRA_FLAG) == 0) {
			return ret;
		}
		ret.hasMetadata = true;
		// Bounds check so the three header ints can be read.
		if (ret.itemRange.start < 0 || ret.itemRange.start > headerData.length - HEADER_SIZE) {
			Log.log(8, "Invalid file format for metadata");
			throw new ExtraHeaderDataException("Invalid file format");
		}
		MetaHeader m = new MetaHeader();

		m.magic = readInt(headerData, ret.itemRange.start);

		m.length = readInt(headerData, ret.itemRange.start + 4);

		m.itemCount = readInt(headerData, ret.itemRange.start + 8);

		if (m.magic != MAGIC) {
			Log.log(8, "Invalid file format for metadata");
			throw new ExtraHeaderDataException("Invalid file format");
		}

		ret.count = m.itemCount;

		return ret;
	}

	/**
	 * Opens move.length zero bytes at move.start by moving every later byte down, then shifts the
	 * header offsets at or after move.start. The last move.length bytes of the buffer are dropped;
	 * saveMetadata checks beforehand that the trailing entities still fit.
	 */
	private void shiftRecords(byte[] headerData, Range move, MobiFileHeader header) {
		/* Shift headerData */
		/* First shift the metadata and anything that may follow */
		for (int bytePos = headerData.length - move.start - move.length - 1; bytePos >= 0; --bytePos) {
			// Copies from the end backwards so the overlapping source bytes are read before they
			// are overwritten.
			headerData[move.start + move.length + bytePos] = headerData[move.start + bytePos];
		}
		/* Now clear the empty space that remains */
		for (int bytePos = 0; bytePos < move.length; ++bytePos) {
			headerData[move.start + bytePos] = 0;
		}
		/*
		 * Update the header offsets that lie at or after the start of the moved range.
		 */
		if (header.titleOffset != 0xFFFFFFFF && header.titleOffset >= move.start)
			header.titleOffset += move.length;
		if (header.voucherOffset != 0xFFFFFFFF && header.voucherOffset >= move.start)
			header.voucherOffset += move.length;
		if (header.drmCount != 0xFFFFFFFF && header.drmCount >= move.start)
			header.drmCount += move.length;
		if ((header.drmTableOffset == 0xFFFFFFFF) && (header.flowCount == 0x1000000))
			/* Without a DRM table, reset the flow count to 1. */
			header.flowCount = 1;
	}

	/**
	 * Returns the offset just past whatever starts at offset: 12 bytes past the record header when
	 * the magic is there, otherwise past an item, using its stored total length.
	 */
	private static int skipItem(byte[] data, int offset) {
		if (readInt(data, offset) == MAGIC) {
			offset += HEADER_SIZE;
		} else {
			ItemHeader it = new ItemHeader();
			it.type = readInt(data, offset);
			it.len = readInt(data, offset + 4);
			offset += it.len;
		}
		return offset;
	}

	/**
	 * Rejects an item whose 8-byte header would run off the end, or whose length is below 8 or
	 * beyond the bytes left; readItem relies on this for its array size and copy.
	 */
	private static void checkItemBounds(final byte[] data, int offset) throws ExtraHeaderDataException {
		if (offset < 0 || offset > data.length - ITEM_HEADER_SIZE) {
			throw new ExtraHeaderDataException("Invalid file format");
		}
		int len = readInt(data, offset + 4);
		if (len < ITEM_HEADER_SIZE || len > data.length - offset) {
			throw new ExtraHeaderDataException("Invalid file format");
		}
	}

	/**
	 * Copies the payload (length minus 8) into a binary item, then decodes it for the listed
	 * string types and for 500 to 599. Encoding 1252 uses WINDOWS-1252 with ISO-8859-1 as
	 * fallback, and any other encoding uses UTF-8. If decoding fails, the string stays null while
	 * the bytes remain.
	 */
	private static ExtraHeaderDataItem readItem(final byte[] data, int offset, int encoding) {

		ItemHeader it = new ItemHeader();
		it.type = readInt(data, offset);
		it.len = readInt(data, offset + 4);
		ExtraHeaderDataItem item = new ExtraHeaderDataItem(new byte[it.len - ITEM_HEADER_SIZE], it.type);

		System.arraycopy(data, offset + ITEM_HEADER_SIZE, item.getBinaryValue(), 0, item.getBinaryValue().length);

		switch (item.getType()) {
			case ExtraHeaderDataItem.TYPE_1:
			case ExtraHeaderDataItem.TYPE_2:
			case ExtraHeaderDataItem.TYPE_3:
			case ExtraHeaderDataItem.TYPE_99:
			case ExtraHeaderDataItem.TYPE_100:
			case ExtraHeaderDataItem.TYPE_101:
			case ExtraHeaderDataItem.TYPE_102:
			case ExtraHeaderDataItem.TYPE_103:
			case ExtraHeaderDataItem.TYPE_104:
			case ExtraHeaderDataItem.TYPE_105:
			case ExtraHeaderDataItem.TYPE_106:
			case ExtraHeaderDataItem.TYPE_107:
			case ExtraHeaderDataItem.TYPE_108:
			case ExtraHeaderDataItem.TYPE_109:
			case ExtraHeaderDataItem.TYPE_110:
			case ExtraHeaderDataItem.TYPE_111:
			case ExtraHeaderDataItem.TYPE_112:
			case ExtraHeaderDataItem.TYPE_113:
			case ExtraHeaderDataItem.TYPE_200:
			case ExtraHeaderDataItem.TYPE_208:
				// these types hold string data
				item.isBinary = false;
				try {
					item.stringValue = new String(item.getBinaryValue(), (encoding == 1252) ? "WINDOWS-1252" : "UTF-8");
				} catch (UnsupportedEncodingException e) {
					try {
						item.stringValue = new String(item.getBinaryValue(), (encoding == 1252) ? "ISO-8859-1" : "UTF-8");
					} catch (UnsupportedEncodingException e1) {
					}
				}
				break;
			default:
				// the whole 5xx range is string data as well
				if ((item.getType() >= ExtraHeaderDataItem.TYPE_500) && (item.getType() <= ExtraHeaderDataItem.TYPE_599)) {
					item.isBinary = false;
					try {
						item.stringValue = new String(item.getBinaryValue(), (encoding == 1252) ? "WINDOWS-1252" : "UTF-8");
					} catch (UnsupportedEncodingException e) {
						try {
							item.stringValue = new String(item.getBinaryValue(), (encoding == 1252) ? "ISO-8859-1" : "UTF-8");
						} catch (UnsupportedEncodingException e1) {
						}
					}
				}

		}

		return item;
	}

	/**
	 * byte[] to int in big-endian
	 */
	private static int readInt(final byte[] data, int offset) {
		int ret = 0;
		// The first byte is added signed, but its sign bits are shifted out by the three shifts
		// below. Example: 00 00 01 02 gives 258, and FF FF FF FE gives -2.
		ret += data[offset++];
		ret <<= 8;
		ret += (data[offset++] & 0xFF);
		ret <<= 8;
		ret += (data[offset++] & 0xFF);
		ret <<= 8;
		ret += (data[offset++] & 0xFF);

		return ret;
	}

	/**
	 * int to byte[] in big-endian
	 */
	private static int writeInt(int value, byte[] data, int offset) {
		data[offset++] = (byte) ((value >> 24) & 0xFF);
		data[offset++] = (byte) ((value >> 16) & 0xFF);
		data[offset++] = (byte) ((value >> 8) & 0xFF);
		data[offset++] = (byte) (value & 0xFF);

		// Returns the byte count so callers can add it to their write index.
		return 4;
	}

	/**
	 * Per-call results of openContext, shared by parseItems and saveMetadata.
	 */
	private static class ParseContext {
		MobiFileHeader fileHeader;

		/**
		 * Item count from the record header; 0 when the metadata flag is clear.
		 */
		int count;

		/**
		 * Region from the record start to the trailing entities or the buffer end; parseItems
		 * advances start as it walks the items.
		 */
		Range itemRange;

		Range trailerRange;

		int encoding;

		boolean hasMetadata;
	}

	private static class ItemHeader {
		public int type;

		public int len;
	}

	private static class MetaHeader {
		public int magic;

		public int length;

		public int itemCount;
	}

	/**
	 * Span covering start up to but not including start+length.
	 */
	private static class Range {
		int start;

		int length;

		Range() {}

		Range(int start, int length) {
			this.start = start;
			this.length = length;
		}

		/**
		 * Widens to cover both spans, including any gap between them; for example, 300/20 merged
		 * with 340/10 gives 300/50. An empty side takes the other as it is.
		 */
		void merge(Range other) {
			if (other.length == 0) {
				return;
			} else if (length == 0) {
				start = other.start;
				length = other.length;
			} else {
				int end = start + length;
				int oEnd = other.start + other.length;
				if (other.start < start)
					start = other.start;
				if (oEnd > end)
					end = oEnd;
				length = (end - start);
			}
		}
	}

}
