package com.ralvavex.common.library.reader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stream layout is seven UTF strings followed by four ints. The save method and the stream
 * constructor must keep the same field order.
 */
public class IndexDescriptor {
	static final int MODE_NONE = 0;
	static final int MODE_KEYED = 1;
	static final int MODE_EXACT = 2;
	
	final String identifier;
	final String title;
	final String category;
	final String keyName;
	final String keyValue;
	
	final String text;
	final String extra;
	
	final int position; 
	final int startRecord;
	final int endRecord;
	final int mode;
	
	IndexDescriptor(String identifier, String title, int position, int startRecord, int endRecord, 
    			 String category, String keyName, String keyValue, String text, String extra, int mode) {
		this.identifier = identifier;
		this.title = title;
		this.category = category;
		this.keyName = keyName;
		this.keyValue = keyValue;
		// Must run after keyValue is assigned, because expandKey reads that field.
		this.text = expandKey(text);
		this.extra = extra;
		
		this.position = position;
		this.startRecord = startRecord;
		this.endRecord = endRecord;
		this.mode = mode;
	}
	
	IndexDescriptor(InputStream input) throws IOException {
		DataInputStream dataIn = new DataInputStream(input);
		identifier = dataIn.readUTF();
		title = dataIn.readUTF();
		category = dataIn.readUTF();
		
		keyName = dataIn.readUTF();
		keyValue = dataIn.readUTF();
		String text = dataIn.readUTF();
		// keyValue is read before this line, so the expansion can use it.
		this.text = expandKey(text);
		
		extra = dataIn.readUTF();
		
		position = dataIn.readInt();
		startRecord = dataIn.readInt();
		endRecord = dataIn.readInt();
		
		mode = dataIn.readInt();
	}
	
	/**
	 * writeUTF throws NullPointerException on a null string, so every string field must be
	 * non-null to save.
	 */
	void save(OutputStream output) throws IOException {
		DataOutputStream data = new DataOutputStream(output);
		data.writeUTF(this.identifier);
		data.writeUTF(this.title);
		data.writeUTF(this.category);
		
		data.writeUTF(this.keyName);
		data.writeUTF(this.keyValue);
		data.writeUTF(this.text);
		 
		data.writeUTF(this.extra);
		data.writeInt(this.position);
		data.writeInt(this.startRecord);
		data.writeInt(this.endRecord);
		
		data.writeInt(this.mode);
	}
	
	/**
	 * Returns the text of the descriptor
	 * @return the text of the descriptor
	 */
	public String getText() {
		return text;
	}
	
	boolean isExact() {
		return mode == MODE_EXACT;
	}

	/**
	 * Replaces every "%key", ignoring case, with the key value.
	 */
	private String expandKey(String text) {
		String ret = text;
		if (keyValue != null && !keyValue.equals("") && ret != null && !ret.equals("")) {
			int fromIndex = 0;
			do {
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
