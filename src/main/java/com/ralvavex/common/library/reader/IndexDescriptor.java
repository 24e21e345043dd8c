/*
 * Describes where an index sits in a book and how to query it, and moves that description through
 * byte streams. Both constructors fill the same fields and pass the search text through expandKey
 * only after keyValue is set, because expansion reads that field. save writes the fields in
 * exactly the order the stream constructor reads them, so any change to one must be made to the
 * other.
 */
package com.ralvavex.common.library.reader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IndexDescriptor {
	/**
	 * The link modes kept in linkType: IndexManager locates the index through the header for keyed
	 * and exact modes, and isExact tests for the exact mode.
	 */
	static final int MODE_NONE = 0;
	static final int MODE_KEYED = 1;
	static final int MODE_EXACT = 2;
	
	final String bookId;
	final String title;
	final String indexName;
	final String filterIndex;
	final String keyValue;
	
	final String searchExpression;
	final String extra;
	
	final int dictionaryIndex; 
	final int inputLanguage;
	final int outputLanguage;
	final int linkType;
	
	IndexDescriptor(String identifier, String title, int dictionaryIndex, int inputLanguage, int outputLanguage, 
    			 String category, String keyName, String keyValue, String text, String extra, int mode) {
		this.bookId = identifier;
		this.title = title;
		this.indexName = category;
		this.filterIndex = keyName;
		this.keyValue = keyValue;
		// Must come after the keyValue assignment, since expandKey reads that field to replace
		// each "%key".
		this.searchExpression = expandKey(text);
		this.extra = extra;
		
		this.dictionaryIndex = dictionaryIndex;
		this.inputLanguage = inputLanguage;
		this.outputLanguage = outputLanguage;
		this.linkType = mode;
	}
	
	IndexDescriptor(InputStream input) throws IOException {
		DataInputStream dataIn = new DataInputStream(input);
		bookId = dataIn.readUTF();
		title = dataIn.readUTF();
		indexName = dataIn.readUTF();
		
		filterIndex = dataIn.readUTF();
		keyValue = dataIn.readUTF();
		String text = dataIn.readUTF();
		this.searchExpression = expandKey(text);
		
		extra = dataIn.readUTF();
		
		dictionaryIndex = dataIn.readInt();
		inputLanguage = dataIn.readInt();
		outputLanguage = dataIn.readInt();
		
		linkType = dataIn.readInt();
	}
	
	/**
	 * writeUTF rejects null, so every string field must be non-null to be saved. The text written
	 * is already expanded, and the stream constructor expands it again when reading it back.
	 */
	void save(OutputStream output) throws IOException {
		DataOutputStream data = new DataOutputStream(output);
		data.writeUTF(this.bookId);
		data.writeUTF(this.title);
		data.writeUTF(this.indexName);
		
		data.writeUTF(this.filterIndex);
		data.writeUTF(this.keyValue);
		data.writeUTF(this.searchExpression);
		 
		data.writeUTF(this.extra);
		data.writeInt(this.dictionaryIndex);
		data.writeInt(this.inputLanguage);
		data.writeInt(this.outputLanguage);
		
		data.writeInt(this.linkType);
	}
	
	/**
	 * Returns the text of the descriptor
	 * @return the text of the descriptor
	 */
	public String getText() {
		return searchExpression;
	}
	
	boolean isExact() {
		return linkType == MODE_EXACT;
	}

	/**
	 * Replaces every "%key", ignoring case, with the key value.
	 */
	private String expandKey(String text) {
		// A null or empty key or text returns the text unchanged.
		String ret = text;
		if (keyValue != null && !keyValue.equals("") && ret != null && !ret.equals("")) {
			int fromIndex = 0;
			do {
				// Both sides are upper-cased, so the match ignores case. For example, with
				// keyValue "cat", "find %KEY or %key" becomes "find cat or cat".
				fromIndex = ret.toUpperCase().indexOf("%key".toUpperCase(), fromIndex);
				if (fromIndex != -1) {
					ret = ret.substring(0, fromIndex) +
						keyValue + ret.substring(fromIndex + "%key".length(), ret.length());
				}
			} while (fromIndex != -1);
		}
		return ret;
	}
}
