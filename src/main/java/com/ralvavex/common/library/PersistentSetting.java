/*
 * Keeps the application settings in a pdb of four records: book view settings at index 0, an empty
 * record at 1, the tool's string pairs at 2 and its binary pairs at 3. load opens the file through
 * a ReadWritePDB, then fills bookViewSettings and the tool from whichever records exist. save
 * serializes the same parts back into the same slots and writes the pdb. save relies on load
 * having set pdb, tool and bookViewSettings first; both calls act on the single instance from
 * getInstance.
 */
package com.ralvavex.common.library;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadWritePDB;
import com.ralvavex.common.library.reader.BookViewSettings;
import com.ralvavex.common.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class holding the persistent settings
 */
public class PersistentSetting {

	private BookViewSettings bookViewSettings = null;
	private PersistentSettingTool tool = null;
	
	private ReadWritePDB pdb = null;
	
	private static PersistentSetting instance;
	/**
	 * Created on first call, so every caller shares the same pdb and tool.
	 */
	public static PersistentSetting getInstance() {
		if (instance == null) {
			instance = new PersistentSetting();
		}
		return instance;
	}
	
	private void logLoadError(Exception e) {
		Log.log(4, "PersistentSetting.load: Failed loading parameter file. Is it the first application launch ? ");
		if (e != null)
			Log.log(4, "PersistentSetting.load:     " + e.getMessage());
	}
	
	/**
	 * Read data from the database
	 * @return false if the settings could not all be loaded
	 */
	public boolean load(PDBFactory pdbFactory, String databasePath, PersistentSettingTool psTool) {
		Log.log(2, "PersistentSetting.load: Loading settings");
		boolean loadSuccess = true;
		// Creates new settings
		bookViewSettings = new BookViewSettings();
		tool = psTool;
		// Gets a new pdb by opening the database file
		pdb = new ReadWritePDB(pdbFactory, databasePath, "PARAMETER_PAR", "MPAR", null);
		// If there are enough records in the database
		if(pdb.getRecordCount() > 2) {
			// Fills the paramaters
			try {
				// Reached only with at least three records; with exactly three, record 3 is not
				// read and binarySettings keep whatever they held before.
				bookViewSettings.read(new DataInputStream(new ByteArrayInputStream(pdb.getRecord(0))));
			}
			catch (Exception e) {
				logLoadError(e);
				loadSuccess = false;
			}
			// Each record is parsed in its own try, so a bad record only makes the result false
			// while the others still load.
			try {
				tool.read(new DataInputStream(new ByteArrayInputStream(pdb.getRecord(2))));
			}
			catch (Exception e) {
				logLoadError(e);
				loadSuccess = false;
			}
		        // Random binary data field
			if (pdb.getRecordCount() > 3) {
				try {
					tool.binarySettings.read(new DataInputStream(new ByteArrayInputStream(pdb.getRecord(3))));
				}
				catch (Exception e) {
					logLoadError(e);
					loadSuccess = false;
				}
			}
		}
		// The database is missing or incomplete
		else {
			// A missing file leaves the ReadWritePDB empty, so the fresh BookViewSettings stays at
			// its defaults and the tool is not read.
			logLoadError(null);
			loadSuccess = false;
		}
		return loadSuccess;
	}
	
	public BookViewSettings getBookViewSettings() {
		return bookViewSettings;
	}
	
	/**
	 * Throws NullPointerException if load was never called, since pdb and tool are still null.
	 */
	public void save() throws IOException {
		Log.log(2, "PersistentSetting.save: Saving settings");
		// Updates settings records in database
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bookViewSettings.write(new DataOutputStream(baos));
		// Each slot is replaced when its index exists, otherwise appended; the pdb has no
		// comparator, so appends go to the end and an empty file fills slots 0 to 3 in order.
		if(pdb.getRecordCount() > 0)
			pdb.setRecord(baos.toByteArray(), 0);
		else
			pdb.addRecord(baos.toByteArray());
		// record 1 is kept empty
		baos = new ByteArrayOutputStream();

		// The zero-length record keeps the tool data at index 2, where load reads it.
		if(pdb.getRecordCount() > 1)
			pdb.setRecord(baos.toByteArray(), 1);
		else
			pdb.addRecord(baos.toByteArray());

		baos = new ByteArrayOutputStream();
		tool.write(new DataOutputStream(baos));

		if(pdb.getRecordCount() > 2)
			pdb.setRecord(baos.toByteArray(), 2);
		else
			pdb.addRecord(baos.toByteArray());
		
		baos = new ByteArrayOutputStream();
		tool.binarySettings.write(new DataOutputStream(baos));

		if(pdb.getRecordCount() > 3)
			pdb.setRecord(baos.toByteArray(), 3);
		else
			pdb.addRecord(baos.toByteArray());
		
		// Writes the file only when the pdb is dirty, which every setRecord and addRecord above
		// ensures.
		pdb.save();
  }
}
