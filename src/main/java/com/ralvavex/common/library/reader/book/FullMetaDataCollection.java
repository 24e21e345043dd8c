/*
 * Adds three int values, each -1 until toMetaDataCollection sets it.
 */
package com.ralvavex.common.library.reader.book;

public class FullMetaDataCollection extends MetaDataCollection {
		
		public int value201 = -1;
		
		public int value202= -1;
		
		public int startReadingPosition = -1;
}
