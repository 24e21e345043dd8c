package com.ralvavex.common.library.reader;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.common.library.reader.indexes.Index;
import com.ralvavex.common.library.reader.indexes.IndexException;
import com.ralvavex.common.library.reader.indexes.TOCIndexControl;
import com.ralvavex.common.log.Log;

/**
 * The implementation of the TOC, loading the TOC indexes of a book
 */
public class TOCManager extends TOCIndexControl implements TOC {

	private final PDBFactory pdbFactory;
	private BookItem bookItem;
	private ReadPDB readPdb;

	/**
	 * creates a TOC manager
	 */
	public TOCManager(PDBFactory pPDBFactory) {
		Log.logIf(8, (pPDBFactory==null), "IndexManager: pdbFactory is null");
		
		pdbFactory=pPDBFactory;
	}
	

	public boolean loadBook(BookItem pBook) throws InvalidBookException {
		if(pBook==null){
			Log.log(8,"BookItem is null !");
			throw new InvalidBookException(InvalidBookException.BOOK_NOT_READABLE);
		}

		// 1. Open the book.
		if (bookItem != null) {
			// Loading the book that is already open is a no-op returning true; a different book
			// closes the current one first so only one ReadPDB is ever held open.
			if (bookItem.getIdentifier().equals(pBook.getIdentifier()))
				return true;
			closeBook();
		}

		bookItem = pBook;
		readPdb = pdbFactory.openReadPDB(bookItem.getIdentifier());

		//If readPdb == null, The PDBFactory.getReadPDB failed -> Invalid book exception
		if (readPdb == null) {
			closeBook();
			Log.log(8,"can't read the book. The PDBFactory.getReadPDB failed");
			throw new InvalidBookException(InvalidBookException.BOOK_NOT_READABLE);
		}

		
		// 1.b : if the header of the book does not define a TOC, close the book
		if (!pBook.hasToc()) {
			// Without a TOC the book is closed again, so isLoaded() returns false after a false
			// result.
			closeBook();
			Log.log(2,"The header of the book :"+pBook+" does not define TOC");
			return false;
		}

		MobiFileHeader mobiHeader= null;
		
		try {

			//A. Load the Indexes.
			super.setIndex(new Index(readPdb, bookItem.getTOCIndexRecord()),pBook.getIdentifier());
			
			// b : load the secondary index declared in the header, if any
			byte[] firstRecord = readPdb.readRecord(0);
			// Reads record 0 first and then the record after it, so the header is built from
			// records 0 and 1 in that order.
			mobiHeader= new MobiFileHeader(readPdb.readNextRecord(),firstRecord,false);
			// A negative record number means the header declares no secondary index.
			if (mobiHeader.secondaryIndexRecord >= 0) {
				// The image offset is the first image record, and the part is the TOC index record
				// counted from the first content record.
				super.setExtendedIndex(new Index(readPdb, mobiHeader.secondaryIndexRecord),mobiHeader.firstImageRecord,mobiHeader.tocIndex-mobiHeader.firstContentRecord);
			}

		} catch (IndexException e) {
			// On an invalid index the book is closed before throwing, leaving the manager
			// unloaded.
			closeBook();
			Log.log(8,"The TOC of the eBook is not valid");
			throw new InvalidBookException(InvalidBookException.INVALID_TOC);
		}

		return true;
	}
	
	/**
	 * verifies if the TOC has a book loaded and OK to search
	 * @return true if the TOC is loaded
	 */
	public boolean isLoaded() {
		// Loaded means a ReadPDB is open, not that a TOC index was read.
		return (readPdb != null);
	}

	/**
	 * closes the book no matter what was in here before
	 */
	public void closeBook() {
		// Safe to call repeatedly or with nothing open; the reader is only closed when present.
		bookItem = null;
		if (readPdb != null) {
			readPdb.close();
		}
		readPdb = null;
	}

	/**
	 * returns the Book currently opened by this TOC
	 * @return the Book currently opened by this TOC
	 */
	public BookItem getBookItem() {
		return bookItem;
	}

}
