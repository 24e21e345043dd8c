package com.ralvavex.common.library.reader.annotations;

import com.ralvavex.common.filesystem.RecordComparator;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.library.reader.MBPFile;
import com.ralvavex.common.log.Log;

/**
 * Orders raw records so annotations sort after every other record type in the same database.
 */
public class RecordComparatorForAnnotations implements RecordComparator {
	/**
	 * Orders records stored in the same database: the record with signature
	 * 1112555858 comes first, other non annotation records come before
	 * annotations, each non empty note (type flag 0x40) comes after each empty
	 * note, non empty notes are sorted by sortKey then start, empty notes are
	 * sorted only by start. Two empty annotations at the same place are
	 * considered equivalent.
	 */
	@Override
	public int compare(byte[] bytes0, byte[] bytes1) {
		Log.logIf(8, bytes0 == null || bytes1 == null,
				"record must be not null !!");
		// readIntAt gives -1 for a record shorter than 4 bytes, which matches neither signature
		// tested below.
		int refSignature = ByteDataInputStream.readIntAt(bytes0, 0, true);
		int curSignature = ByteDataInputStream.readIntAt(bytes1, 0, true);
		// This signature is checked before any annotation test, so it wins even against an
		// annotation.
		if (refSignature == MBPFile.MAGIC_HEADER)
			return -1;// ref comes first
		if (curSignature == MBPFile.MAGIC_HEADER)
			return +1;// cur comes first

		if (refSignature != Annotation.SIGNATURE
				&& curSignature != Annotation.SIGNATURE)
			return 0;// we don't know !
		if (refSignature != Annotation.SIGNATURE
				&& curSignature == Annotation.SIGNATURE) {
			return -1;
		}
		if (refSignature == Annotation.SIGNATURE
				&& curSignature != Annotation.SIGNATURE) {
			return 1;
		}
		Log.logIf(8, !(refSignature == Annotation.SIGNATURE
				&& curSignature == Annotation.SIGNATURE), "error");
		Annotation currentItem;
		Annotation referenceItem;
		try {
			referenceItem = new Annotation(bytes0);
			currentItem = new Annotation(bytes1);
		} catch (Exception e) {
			Log.log(8, "file is not good formated");
			return 0;
		}
		// 0x40 marks a non empty note
		boolean isCurrentNonEmpty = (currentItem.getType() & 0x40) != 0;
		boolean isReferenceNonEmpty = (referenceItem.getType() & 0x40) != 0;
		// Returning -1 when only the current record is non empty puts the empty reference first.
		if (isCurrentNonEmpty != isReferenceNonEmpty) {
			if (isCurrentNonEmpty)
				return -1;
			else
				return 1;
		}
		if (isReferenceNonEmpty) {
			int referenceSortKey = referenceItem.getSortKey();
			int currentSortKey = currentItem.getSortKey();
			// We have two non empty highlight. We sort them according sortKey,
			// if any:
			if (referenceSortKey < currentSortKey) {
				return -1;
			} else if (referenceSortKey > currentSortKey) {
				return 1;
			}
		}
		// we have two empty notes, or same sortKey: use starts.
		// this part of the code is same as for empty or non empty
		int referenceStart = referenceItem.getStart();
		int currentStart = currentItem.getStart();
		if (referenceStart < currentStart) {
			return -1;
		} else if (referenceStart > currentStart) {
			return 1;
		}
		return 0;
	}
}
