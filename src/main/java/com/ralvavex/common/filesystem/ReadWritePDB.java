package com.ralvavex.common.filesystem;

import com.ralvavex.common.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps a whole pdb in memory as a list of record byte arrays plus a map from record id to its
 * current index; the file is rewritten only by save, and only when dirty.
 */
public class ReadWritePDB {
	
	/**
	 * The file's path
	 */
	private final String fileName;
	/**
	 * Used to open the pdb for reading and writing
	 */
	private final PDBFactory factory;
	/**
	 * The pdb name as stored in the pdb header
	 */
	private final String pdbName;
	/**
	 * The pdb type as stored in the pdb header
	 */
	private final String type;
	/**
	 * The record comparator
	 * used to order inserted records
	 */
	private final RecordComparator comparator;
	/**
	 * The contents that have been reloaded
	 * Used when saving the file
	 */
	private final Vector records;
	
	/**
	 * Maps the record identification number (see pdb specification) to its index
	 */
	private final Hashtable recordIndexById;
	
	/**
	 * The index that will next be used to generate a new record id
	 */
	private int uniqueIdSeed;
	
	/**
	 * true if the records may have changed
	 */
	private boolean dirty;
	
	/**
	 * @param factory the factory used to open the pdb to save it
	 * @param fileName the file's path
	 * @param pdbName this is the name stored in the pdb db
	 * @param type the type of the database as stored in the pdb header
	 * @param comparator the comparator used for inserting new records, null to append them at the end
	 */
	public ReadWritePDB(final PDBFactory factory, final String fileName, final String pdbName, final String type, final RecordComparator comparator) {
		Log.log(2, "ReadWritePDB.<init>: " + fileName);
		this.fileName = fileName;
		this.factory = factory;
		this.pdbName = pdbName;
		this.type = type;
		this.comparator = comparator;
		records = new Vector();
		recordIndexById = new Hashtable();
		reload();
	}

	/**
	 * Record 0 returned by the reader is the header; a name or type differing from the expected
	 * values marks the contents dirty so the next save rewrites them.
	 */
	private void loadRecords(final ReadPDB rpdb) {
		dirty = false;

		
		try {
			final byte[] header = rpdb.readNextRecord();
			Log.logIf(8, !pdbName.equals(PDBUtilities.readName(header)), "Strange");
			if(!pdbName.equals(PDBUtilities.readName(header))) {
				dirty = true;
			}
			Log.logIf(8, !type.equals(PDBUtilities.readType(header)), "Strange");
			if(!type.equals(PDBUtilities.readType(header))) {
				dirty = true;
			}
			uniqueIdSeed = PDBUtilities.readUniqueIdSeed(header);
			
			final int nbRecords = PDBUtilities.readRecordCount(header);
			Log.log(2, "nbRecords : " + nbRecords);
			records.ensureCapacity(nbRecords);
			for (int i = 0; i < nbRecords; i++) {
				// Each id maps to a one-element int array so indexes can be shifted in place while
				// enumerating the map; a duplicate id replaces the earlier entry.
				Log.logIf(8, recordIndexById.containsKey(new Integer(PDBUtilities.readRecordAttributes(header, i))), "Multiple records with same ID!!!");
				recordIndexById.put(new Integer(PDBUtilities.readRecordAttributes(header, i)), new int[] {i});
				records.addElement(rpdb.readRecord(i));
			}
			
		} catch(Exception e) {
			// if we read an incomplete file, drop all records
			clearRecords();
		}
	}
	
	/**
	 * A file that cannot be opened, or fails to load, leaves the contents dirty so that save
	 * always writes a fresh file.
	 */
	private void reload() {
		boolean hasFailed = false;		
		ReadPDB rpdb = null;
		try {
			rpdb = factory.openReadPDB(fileName);
			if(rpdb==null) hasFailed=true;
		} catch (Throwable th) {
			hasFailed = true;
		}
		if(hasFailed) {
			dirty = true;
			return;
		}
		
		try {
			loadRecords(rpdb);
		} catch(Throwable th) {
			hasFailed = true;
		}
		if(hasFailed) {
			dirty = true;
		}
		
		// Reached only after a successful open, so rpdb is not null here.
		rpdb.close();
	}

	private void clearRecords() {
		records.removeAllElements();
		recordIndexById.clear();
		// Ids restart at 0 after clearing.
		uniqueIdSeed = 0;
	}
	
	/**
	 * Mark the contents as dirty and obsolete
	 */
	public void invalidate() {
		dirty = true;
		clearRecords();
	}
	
	public int getRecordCount() {
		return records.size();
	}
	
	public byte[] getRecord(final int index) throws ArrayIndexOutOfBoundsException {
		return (byte[])  records.elementAt(index);
	}
	
	
	/**
	 * Getting a record by id
	 */
	public byte[] getRecordById(final int id) {
		// Throws NullPointerException if the id is unknown.
		return (byte[])  records.elementAt( ((int[]) recordIndexById.get(new Integer(id)))[0] );
	}
	
	/**
	 * Requires O(n) iterations
	 * @param index
	 * @return the id if found
	 *   -1 if not id corresponds to the index
	 */
	public int getIdForIndex(int index) {
		for(final Enumeration e = recordIndexById.keys(); e.hasMoreElements();) {
			final Integer id = (Integer) e.nextElement();
			if(((int[]) recordIndexById.get(id))[0] == index) return id.intValue();
		}
		return -1;
	}
	
	public void removeRecord(final int id) {
		// Every index after the removed one shifts down by one to stay in step with the vector.
		// This method sets dirty.
		final int index = ((int[]) recordIndexById.get(new Integer(id)))[0];
		records.removeElementAt(index);
		dirty = true;
		
		// correct index
		for(final Enumeration e = recordIndexById.elements(); e.hasMoreElements(); ) {
			final int[] val = (int[]) e.nextElement();
			if(val[0] > index) {
				--val[0];
			}
		}
		recordIndexById.remove(new Integer(id));
	}
	
	public void setRecord(byte[] value, final int index) throws ArrayIndexOutOfBoundsException {
		dirty = true;
		records.setElementAt(value, index);
	}
	
	/**
	 * see getRecordById
	 * @param value
	 * @param recordId the record id that was set when the record was inserted
	 * @throws ArrayIndexOutOfBoundsException there is no such record
	 */
	public void setRecordById(final byte[] value, final int recordId) throws ArrayIndexOutOfBoundsException {
		dirty = true;
		records.setElementAt(value, ((int[]) recordIndexById.get(new Integer(recordId)))[0]);
	}
	
	public void markDirty() {
		dirty = true;
	}
	
	/**
	 * @param value
	 * @return the id of the new record
	 */
	public int addRecord(final byte[] value) {
		dirty = true;
		
		int index;
		if(comparator==null) {
			index=records.size();
		} else {
			
			// Linear scan: the new record goes after every record that compares less or equal, so
			// equal records keep insertion order.
			for(index=0; index<records.size() && comparator.compare( (byte[]) records.elementAt(index), value )<1; ++index);
			
			// correct index
			for(final Enumeration e = recordIndexById.elements(); e.hasMoreElements(); ) {
				final int[] val = (int[]) e.nextElement();
				// Existing entries at or after the insertion point move up one before the new
				// entry is added, so the new id is not shifted.
				if(val[0] >= index) {
					++val[0];
				}
			}
		}
		
		records.insertElementAt(value, index);
		// The id is the seed before increment; e.g. seed 5 gives id 5 and leaves the seed at 6.
		recordIndexById.put(new Integer(uniqueIdSeed++), new int[] {index});
		return uniqueIdSeed-1;
	}
	
	private byte[] buildDatabaseBytes() {
		final int now = (int) (System.currentTimeMillis()/1000);
		final int creation_date = now;
		// 78 fixed header bytes, 8 bytes per record entry, then 2 trailing bytes; e.g. 4 records
		// give a 112-byte header and the first record at offset 112.
		final int baseOffset = 80 + 8*getRecordCount();
		
		int realOffset = baseOffset;
		final byte[] firstRecord = new byte[realOffset];
		int in=0;
	
		Log.logIf(8, type!=null && type.length() != 4, "TYPE MUST HAVE 4 LETTERS");
		Log.logIf(8, pdbName!=null && pdbName.length()>31, "PDBNAME MUST BE SHORTER THAN 32 LETTERS");
		
		// database name
		final byte[] name = pdbName.getBytes();
		// Names over 32 bytes are cut to 32 with no terminating zero.
		System.arraycopy(name, 0, firstRecord, in, name.length>32?32:name.length);
		in+=32;
		
		// attributes
		in+=2;
		
		// version
		in+=2;
		
		// Dates are seconds since 1970, stored big-endian.
		firstRecord[in++] = (byte) (creation_date >> 24);
		firstRecord[in++] = (byte) ((creation_date >> 16) & 0xFF);
		firstRecord[in++] = (byte) ((creation_date >> 8) & 0xFF);
		firstRecord[in++] = (byte) (creation_date & 0xFF);
		Log.logIf(8, in!=40, "ERROR");
		
		final int last_modification_date = now;
		firstRecord[in++] = (byte) (last_modification_date >> 24);
		firstRecord[in++] = (byte) ((last_modification_date >> 16) & 0xFF);
		firstRecord[in++] = (byte) ((last_modification_date >> 8) & 0xFF);
		firstRecord[in++] = (byte) (last_modification_date & 0xFF);
		
		// last backup date
		in+=4;
		
		// modification number
		in+=4;
		
		// AppInfoID
		in+=4;
		
		// SortInfoID
		in+=4;
		
		// type
		System.arraycopy(type.getBytes(), 0, firstRecord, in, 4);
		in+=4;
		
		// creator
		System.arraycopy("MOBI".getBytes(), 0, firstRecord, in, 4);
		in+=4;
		
		// uniqueidSeed
		firstRecord[in++] = (byte) (uniqueIdSeed >> 24);
		firstRecord[in++] = (byte) ((uniqueIdSeed >> 16) & 0xFF);
		firstRecord[in++] = (byte) ((uniqueIdSeed >> 8) & 0xFF);
		firstRecord[in++] = (byte) (uniqueIdSeed & 0xFF);

		// next record list id
		in+=4;

		// list of entries
		final int nbRecords = getRecordCount();
		
		// number of records
		firstRecord[in++] = (byte) ((nbRecords >> 8) & 0xFF);
		firstRecord[in++] = (byte) (nbRecords & 0xFF);
		
		// First pass writes only the low 3 bytes of each id into its entry at 78 + index*8 + 5;
		// ids of 2^24 or more lose their high bits.
		for(final Enumeration ek = recordIndexById.keys(); ek.hasMoreElements();) {
			final int id = ((Integer) ek.nextElement()).intValue();
			final int index = ((int[]) recordIndexById.get(new Integer(id)))[0];
			in=PDBUtilities.RECORD_LIST_OFFSET+index*8;
			Log.logIf(8, index>=nbRecords, "ERROR");

			// offset and attributes
			in+=5;
			
			// uniqueID
			firstRecord[in++] = (byte) ((id >> 16) & 0xFF);
			firstRecord[in++] = (byte) ((id >> 8) & 0xFF);
			firstRecord[in++] = (byte) (id & 0xFF);
		}
		
		// Second pass fills each entry's 4-byte offset; offsets accumulate record lengths, so they
		// follow vector order.
		in=PDBUtilities.RECORD_LIST_OFFSET;
		for(int i=0; i<nbRecords; ++i) {
			firstRecord[in++] = (byte) (realOffset >> 24);
			firstRecord[in++] = (byte) ((realOffset >> 16) & 0xFF);
			firstRecord[in++] = (byte) ((realOffset >> 8) & 0xFF);
			firstRecord[in++] = (byte) (realOffset & 0xFF);
			// attributes
			++in;
			// UniqueID
			in+=3;
			
			realOffset += ((byte[]) records.elementAt(i)).length;
		}		
				
		return firstRecord;
	}
	/**
	 * @return false if the pdb could not be opened for writing
	 */
	public boolean save() {
		// A clean instance returns true without touching the file.
		if(dirty) {
			final byte[] headerRecord = buildDatabaseBytes();
			final WritePDB wpdb = factory.createWritePDB(fileName, headerRecord);
			if(wpdb==null) return false;
			final int size = records.size();
			for(int i=0; i< size; ++i) {
				wpdb.writeRecord( (byte[]) records.elementAt(i) );
			}
			wpdb.close();
			dirty=false;
		}
		return true;
	}
}
