/*
 * Keeps a table of BookItem objects keyed by identifier and persists it as a "cache" database in
 * the factory's directory. startRefresh loads that file once, createBookItems reuses each cached
 * item unless its size snapshots differ from new factory calls, and endRefresh prunes vanished
 * books and rewrites the whole file when anything changed. The intended order is startRefresh,
 * then createBookItems, then endRefresh. A static lock serializes file access across all helper
 * instances.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadWritePDB;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BookItemCacheHelper {

    /**
     * Record 0 of the cache file holds these magic bytes followed by a 4-byte CACHE_VERSION;
     * startRefresh rejects the file if either differs.
     */
    private static final byte[] CACHE_MAGIC = { 0x4D, // M
            0x4F, // O
            0x42, // B
            0x49, // I
            0x43, // C
            0x41, // A
            0x43, // C
            0x48, // H
            0x45 // E
    };
    /**
     * Raise this whenever BookItem.toBytes changes. A mismatched version makes startRefresh ignore
     * the whole file.
     */
    private static final int CACHE_VERSION = 15;
    private PDBFactory pdbFactory;
    /**
     * Filled only through cacheItem, so it stays empty while caching is disabled.
     */
    private Hashtable itemsByIdentifier;
    /**
     * Set when an item is added, replaced or dropped, or a cached record fails to parse; cleared
     * only after a save completes.
     */
    private boolean dirty = false;
    private boolean loaded = false;
    private boolean cacheEnabled = true;
    private static final Object CACHE_LOCK = new Object();

    public BookItemCacheHelper(final PDBFactory pdbFactory) {
        this.pdbFactory = pdbFactory;
        itemsByIdentifier = new Hashtable();
    }

    /**
     * Returns an array parallel to identifierList, or null for a null list. Every slot is filled:
     * a book that cannot be read gets the BookItem(identifier) placeholder, titled "ERROR", with
     * UNKNOWN_VALUE fields.
     */
    public BookItem[] createBookItems(final Vector identifierList) {
        Log.logIf(8, identifierList == null,
                "Wrong list returned by PDBFactory->listEbooks()");
        if (identifierList == null) {
            return null;
        }
        final int size;
        BookItem[] bi = null;
        // Clearing every flag first means that, after the loop, only items listed in this call are
        // fresh, which is what endRefresh relies on.
        clearFreshFlags();
        size = identifierList.size();
        bi = new BookItem[size];
        Log.log(2, "list Ebooks : length :" + size);
        for (int i = 0; i < size; i++) {
            final String identifier = (String) identifierList.elementAt(i);
            bi[i] = (BookItem) itemsByIdentifier.get(identifier);
            if (bi[i] == null) {
                try {
                    bi[i] = new BookItem(identifier, pdbFactory);
                } catch (final InvalidBookException err) {
                    // The placeholder's snapshot fields are -1, so on the next call the check
                    // below rebuilds it unless the factory also returns -1.
                    bi[i] = new BookItem(identifier);
                }
                dirty = true;
                cacheItem(identifier, bi[i]);
            } else {
                // A replacement built in the branch below is already fresh from its constructor.
                bi[i].setFresh(true);
                // Both values are computed exactly as the BookItem constructor computes them; any
                // mismatch discards the cached item and reparses the book.
                if ((bi[i].getCreateTime() != pdbFactory
                        .getDatabaseSize(identifier))
                        || (bi[i].getModifiedTime() != pdbFactory
                                .getDatabaseSize(pdbFactory
                                        .getDatabaseType(identifier)))) {
                    try {
                        bi[i] = new BookItem(identifier, pdbFactory);
                    } catch (final InvalidBookException err) {
                        bi[i] = new BookItem(identifier);
                    }
                    dirty = true;
                    cacheItem(identifier, bi[i]);
                }
            }
        }
        return bi;
    }

    private void cacheItem(final Object identifier, final Object value) {
        // With caching disabled, nothing is kept, so createBookItems reparses every book on each
        // call.
        if (!cacheEnabled) {
            return;
        }
        itemsByIdentifier.put(identifier, value);
    }

    private void clearFreshFlags() {
        final Enumeration e = itemsByIdentifier.elements();
        while (e.hasMoreElements()) {
            ((BookItem) e.nextElement()).setFresh(false);
        }
    }

    public void endRefresh() {
        // Does nothing until startRefresh has run, so a cache file that was never read is not
        // overwritten.
        if (!loaded) {
            return;
        }
        Enumeration e;
        final String cacheDir = pdbFactory.getDirectory();
        if (!cacheEnabled || (cacheDir == null) || cacheDir.equals("")) {
            return;
        }
        Log.log(2, "write cache " + cacheDir);
        final Vector obsoletes = new Vector();
        BookItem bi;
        e = itemsByIdentifier.elements();
        while (e.hasMoreElements()) {
            bi = (BookItem) e.nextElement();
            // An item is dropped only when it was not listed in the last createBookItems call and
            // its database no longer exists; unlisted books that still exist stay cached.
            if (!bi.isFresh() && !pdbFactory.databaseExists(bi.getIdentifier())) {
                obsoletes.addElement(bi.getIdentifier());
                dirty = true;
            }
        }
        for (int i = 0; i < obsoletes.size(); i++) {
            final String obs = (String) obsoletes.elementAt(i);
            itemsByIdentifier.remove(obs);
        }
        if (!dirty) {
            return;
        }
        Log.log(2, "write cache dirty");
        synchronized (CACHE_LOCK) {
            final ReadWritePDB rwpdb = new ReadWritePDB(pdbFactory, cacheDir,
                    "cache", "MPAR", null);
            // The old records are discarded, so the file is rebuilt as the header record followed
            // by one record per item, in Hashtable order.
            rwpdb.invalidate();
            // Magic length plus 4 bytes for the int version.
            final byte[] header = new byte[CACHE_MAGIC.length + 4];
            final ByteDataInputStream dis = new ByteDataInputStream(header,
                    true);
            boolean failed = false;
            try {
                dis.writeBytes(CACHE_MAGIC);
                dis.writeInt(CACHE_VERSION);
            } catch (final IOException err) {
                failed = true;
            }
            if (failed) {
                // Returning here leaves dirty set, so the next endRefresh tries again.
                return;
            }
            rwpdb.addRecord(header);
            e = itemsByIdentifier.elements();
            while (e.hasMoreElements()) {
                bi = (BookItem) e.nextElement();
                try {
                    // A failing item is logged and skipped; the others are still written and dirty
                    // is cleared.
                    rwpdb.addRecord(bi.toBytes());
                } catch (final IOException err) {
                    Log.log(8, "ERROR during cache WRITE");
                }
            }
            Log.log(2, "write cache ok");
            rwpdb.save();
            dirty = false;
        }
    }

    public void startRefresh() {
        if (loaded) {
            return;
        }
        Log.log(2, "load cache");
        // Marked loaded before any early return, so loading is attempted only once. Without a
        // directory, caching is disabled and cacheItem and endRefresh become no-ops.
        loaded = true;
        int recordCount;
        byte[] buffer;
        final String cacheDir = pdbFactory.getDirectory();
        if ((cacheDir == null) || cacheDir.equals("")) {
            cacheEnabled = false;
            return;
        }
        cacheEnabled = true;
        synchronized (CACHE_LOCK) {
            final ReadWritePDB rwpdb = new ReadWritePDB(pdbFactory, cacheDir,
                    "cache", "MPAR", null);
            recordCount = rwpdb.getRecordCount();
            Log.log(2, "load cache " + recordCount);
            // An empty file loads nothing but leaves caching enabled, so endRefresh will create
            // it.
            if (recordCount == 0) {
                return;
            }
            buffer = rwpdb.getRecord(0);
            final ByteDataInputStream dis = new ByteDataInputStream(buffer,
                    true);
            boolean failed = false;
            // The magic is checked directly on the buffer; readBytes then advances the stream past
            // it so readInt reads the version.
            for (int i = 0; i < CACHE_MAGIC.length; i++) {
                if (CACHE_MAGIC[i] != buffer[i]) {
                    Log.log(4, "load cache invalid header");
                    failed = true;
                    break;
                }
            }
            try {
                dis.readBytes(CACHE_MAGIC.length);
            } catch (final IOException err) {
                failed = true;
            }
            if (failed) {
                return;
            }
            int version = -1;
            try {
                version = dis.readInt();
            } catch (final IOException err) {
                failed = true;
            }
            if (failed) {
                return;
            }
            // On a version mismatch nothing is loaded and dirty stays false, so the file is only
            // rewritten once createBookItems adds items.
            if (CACHE_VERSION != version) {
                Log.log(4, "load cache invalid version");
                failed = true;
            }
            if (failed) {
                return;
            }
            // The first record that fails to parse ends loading and drops the rest. Setting dirty
            // forces the next endRefresh to rewrite the file.
            for (int i = 1; i < recordCount; i++) {
                BookItem newItem = null;
                buffer = rwpdb.getRecord(i);
                try {
                    // Catching Throwable makes any failure, including runtime errors from a short
                    // record, end the load rather than propagate.
                    newItem = new BookItem(buffer, pdbFactory);
                } catch (final Throwable err) {
                    Log.log(8, "cache error");
                    dirty = true;
                }
                if (newItem == null) {
                    break;
                }
                cacheItem(newItem.getIdentifier(), newItem);
            }
        }
        Log.log(2, "load cache ok");
    }
}
