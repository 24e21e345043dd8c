/*
 * Holds book metadata read from or written to items; null strings and null authors mean unset, and
 * int fields start at -1.
 */
package com.ralvavex.common.library.reader.book;

public class MetaDataCollection {

		public String author;

		public String publisher;

		public String imprint;

		public String description;

		public String isbn;

		public String subject;

		public String review;

		public String contributor;

		public String rights;

		public String[] authors;

		public String title;
		
		public String asin;

		public int value114 = -1;

		public int value115 = -1;

		public int value203 = -1;
		
}
