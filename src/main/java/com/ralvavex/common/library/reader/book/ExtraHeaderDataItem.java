/*
 * One metadata entry: an int type with either a string or a byte payload. The string constructor
 * leaves binaryValue null until ExtraHeaderData.buildRecord encodes it; the byte constructor
 * leaves stringValue null until readItem decodes a string type and clears isBinary.
 */
package com.ralvavex.common.library.reader.book;

public class ExtraHeaderDataItem {
	private int type;

	/**
	 * Package-private so ExtraHeaderData can switch an item between forms after reading or before
	 * writing.
	 */
	boolean isBinary;

	String stringValue;

	byte binaryValue[];

	static final int TYPE_1 = 1;

	static final int TYPE_2 = 2;

	static final int TYPE_3 = 3;

	static final int TYPE_99 = 99;

	public static final int TYPE_100 = 100;

	public static final int TYPE_101 = 101;

	public static final int TYPE_102 = 102;

	public static final int TYPE_103 = 103;

	public static final int TYPE_104 = 104;

	public static final int TYPE_105 = 105;

	public static final int TYPE_106 = 106;

	public static final int TYPE_107 = 107;

	public static final int TYPE_108 = 108;

	public static final int TYPE_109 = 109;

	public static final int TYPE_110 = 110;

	public static final int TYPE_111 = 111;

	public static final int TYPE_112 = 112;

	public static final int TYPE_113 = 113;

	public static final int TYPE_114 = 114;

	public static final int TYPE_115 = 115;

	public static final int TYPE_116 = 116;

	static final int TYPE_200 = 200;

	static final int TYPE_201 = 201;

	static final int TYPE_202 = 202;

	static final int TYPE_203 = 203;

	static final int TYPE_204 = 204;

	static final int TYPE_205 = 205;

	static final int TYPE_206 = 206;

	static final int TYPE_207 = 207;

	public static final int TYPE_208 = 208;

	public static final int TYPE_209 = 209;

	static final int TYPE_300 = 300;

	public static final int TYPE_400 = 400;

	public static final int TYPE_499 = 499;

	/**
	 * Together with TYPE_599, bounds the range that readItem decodes as strings.
	 */
	public static final int TYPE_500 = 500;

	public static final int TYPE_599 = 599;

	/**
	 * Constructor for a string item.
	 */
	public ExtraHeaderDataItem(String value, int type) {
		stringValue = value;
		isBinary = false;
		this.type = type;
	}

	/**
	 * Constructor for ExtraHeaderDataItem.
	 */
	public ExtraHeaderDataItem(byte[] value, int type) {
		binaryValue = value;
		isBinary = true;
		this.type = type;
	}

	public boolean isBinary() {
		return isBinary;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return Returns the stringValue.
	 */
	public String getStringValue() {
		return stringValue;
	}

	/**
	 * @return Returns the binaryValue.
	 */
	public byte[] getBinaryValue() {
		return binaryValue;
	}
}
