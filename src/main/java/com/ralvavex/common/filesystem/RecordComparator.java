package com.ralvavex.common.filesystem;

/**
 * Orders records for ReadWritePDB.addRecord.
 */
public interface RecordComparator {

	/**
	 * @param recordA
	 * @param recordB
	 * @return <0 if recordA < recordB
	 * =0 if recordA == recordB
	 * >0 if recordA > recordB
	 */
	public int compare(byte[] recordA, byte[] recordB);
}
