package com.ralvavex.common.library.reader;

import com.ralvavex.common.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data structure that hold information about an index item.
 * <p>
 * This is used by an {@link IndexManager} to pass information.
 */
 public class IndexItem {
	/**
	 * MatchType for getMatchType(): prefix match.
	 */
	public static final int MATCH_PREFIX	= 1;
	/**
	 * MatchType for getMatchType(): exact match.
	 */
	public static final int MATCH_EXACT		= 2;
	/**
	 * MatchType for getMatchType(): suffix match.
	 */
	public static final int MATCH_SUFFIX	= 3;

	/*
	 * Title of the item.
	 */
	private final String title;
	
	/*
	 * Display Title : the text used to display the item.
	 */
	private final String displayText;
	
	/**
	 * The position of the item.
	 */
	private final int position;
	/**
	 * Builders in this package set these to -1 when unknown. nextPosition is only filled in when
	 * endPosition is -1.
	 */
	private final int endPosition;
	private final int nextPosition;
	private final int matchType;

	/*
	 * Descriptor of the index item
	 */
	private final IndexDescriptor descriptor;
	
	 IndexItem(String label, String text, int position, int nextPosition, int matchType, int endPosition, IndexDescriptor descriptor) {
		this.title = label;
		this.displayText = text;
		this.position = position;
		this.nextPosition = nextPosition;
		this.matchType = matchType;
		this.endPosition = endPosition;
		this.descriptor = descriptor;
		
		// Values outside MATCH_PREFIX to MATCH_SUFFIX are only logged, and the value is still
		// stored.
		Log.logIf(8, matchType < MATCH_PREFIX || matchType > MATCH_SUFFIX,
				"matchType not right initialized !");
	}
	 
	/**
	 * Recreates an IndexItem from its state stored in the stream.
	 * @param stream stream where the state of the IndexItem was previously saved
	 * @throws IOException when a problem occurs while reading the stream
	 */
	public IndexItem(InputStream stream) throws IOException {
		DataInputStream dataIn = new DataInputStream(stream);
		this.title = dataIn.readUTF();
		this.displayText = dataIn.readUTF();
		this.position = dataIn.readInt();
		this.nextPosition = dataIn.readInt();
		this.matchType = dataIn.readInt();
		this.endPosition = dataIn.readInt();
		// The descriptor follows the six item fields in the stream. Reading it from the raw stream
		// works because DataInputStream keeps no buffer of its own.
		this.descriptor = new IndexDescriptor(stream);
	}
	 
	/**
     * Returns the title (text) of the index item.
     * @return the title of the index item
     */
	public String getTitle() {
		return title;
	}

	/**
     * Returns the displayed title (text) of the index item.
     * @return the displayed title of the index item.
     */
	public String getDisplayText() {
		return displayText;
	}

	/**
	 * Returns the book title stored in the descriptor.
	 * 
	 * @return the book title stored in the descriptor
	 */
	public String getDescriptorTitle() {
		// Like the other descriptor accessors except isExact, this needs a non-null descriptor.
		return descriptor.title;
	}

	/**
	 * Returns the low byte of the start record of the descriptor.
	 *
	 * @return the low byte of the start record
	 */
	public byte getStartRecordLow() {
		return (byte) (descriptor.inputLanguage & 0xFF);
	}

	/**
	 * Returns the byte at bit 10 of the start record of the descriptor.
	 *
	 * @return the byte at bit 10 of the start record
	 */
	public byte getStartRecordHigh() {
		// Example: startRecord 0x1234 (4660) gives 4660 >> 10 = 4, so this returns 4 while
		// getStartRecordLow returns 0x34.
		return (byte) ((descriptor.inputLanguage >> 10) & 0xFF);
	}

	/**
	 * Returns the low byte of the end record of the descriptor.
	 *
	 * @return the low byte of the end record
	 */
	public byte getEndRecordLow() {
		return (byte) (descriptor.outputLanguage & 0xFF);
	}

	/**
	 * Returns the byte at bit 10 of the end record of the descriptor.
	 *
	 * @return the byte at bit 10 of the end record
	 */
	public byte getEndRecordHigh() {
		return (byte) ((descriptor.outputLanguage >> 10) & 0xFF);
	}

    /**
     * @return a constant representing the type of match for the current item.
     */
	public int getMatchType() {
		return matchType;
	}

	/**
	 * Returns true if the item have an exact match.
	 * @return true if the item have an exact match.
	 */
	public boolean isExact() {
		return descriptor != null && descriptor.isExact();
	}
	
	IndexDescriptor getIndexDescriptor() {
		return descriptor;
	}
	
	String getIdentifier() {
		return descriptor.bookId;
	}
	
	int getPos() {
		return position;
	}
	int getNextPosition() {
		return nextPosition;
	}
	
	int getEndPosition() {
		return endPosition;
	}

	/**
	 * Writes the fields in the order the stream constructor reads them, with the descriptor last.
	 * The descriptor must be non-null.
	 */
	public void save(OutputStream output) throws IOException {
		DataOutputStream dataOut = new DataOutputStream(output);
		dataOut.writeUTF(this.title);
		dataOut.writeUTF(this.displayText);
		dataOut.writeInt(this.position);
		dataOut.writeInt(this.nextPosition);
		dataOut.writeInt(this.matchType);
		dataOut.writeInt(this.endPosition);
		descriptor.save(output);
	}
}
