/*
 * Receives pdb records one at a time, then closes the pdb.
 */
package com.ralvavex.common.filesystem;

public interface WritePDB {

	public boolean writeRecord(byte[] record);
	
	/**
	 * Closes the pdb
	 */
	public void close();
}
