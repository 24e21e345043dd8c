/*
 * Keeps up to a fixed number of key/value pairs in two parallel arrays, ordered from least to most
 * recently put. Putting an existing key moves it to the newest end. A new key in a full cache
 * drops the oldest pair by shifting all slots left. Lookups scan newest first, and resizing keeps
 * the oldest pairs that fit.
 */
package com.ralvavex.common.library.historizer;

import com.ralvavex.common.log.Log;

/**
 * <p>
 * Simple CacheTool with a fixed Size
 * </p>
 */

public class CacheManagerTool {

    private Object[] values;
    private Object[] keys;
    private int count = 0;

    public CacheManagerTool(int pCacheSize) {
        values = new Object[pCacheSize];
        keys = new Object[pCacheSize];
    }

    public void resizeCache(int pCacheSize) {
        Object[] oldElements = values;
        Object[] oldIdentifiers = keys;
        values = new Object[pCacheSize];
        keys = new Object[pCacheSize];
        // Shrinking keeps the lowest, oldest slots: five pairs resized to 3 keep the first three.
        int length = pCacheSize > count ? count : pCacheSize;
        if (length > 0) {
            System.arraycopy(oldElements, 0, values, 0, length);
            System.arraycopy(oldIdentifiers, 0, keys, 0, length);
        }
        count = length;
    }

    /**
     * add a cache Element in the cache
     * 
     * @param pId cacheId, should not be null
     * @param pElement cache element, should not be null
     */
    public void put(Object pId, Object pElement) {
        if (pId == null || pElement == null) {
            Log.log(8, "An cache Identifier or Element must not be null --> not added");
            return;
        }
        if (values.length <= 0) {
            return;
        }
        int index;
        if ((index = getIndexOf(pId)) >= 0) {
            // For an existing key, close the gap at index and rewrite the pair in the last used
            // slot. Keys A,B,C with B put again become A,C,B, and count stays 3.
            System.arraycopy(keys, index + 1, keys, index, count - index - 1);
            System.arraycopy(values, index + 1, values, index, count - index - 1);
            Log.logIf(8, count <= 0, "how can we find it if pCacheSize <= 0 ???");
            keys[count - 1] = pId;
            values[count - 1] = pElement;
            return;
        }
        // When full, drop slot 0, the oldest pair, and free the last slot for the new one.
        if (count >= values.length) {
            System.arraycopy(keys, 1, keys, 0, values.length - 1);
            System.arraycopy(values, 1, values, 0, values.length - 1);
            count = values.length - 1;
        }
        keys[count] = pId;
        values[count] = pElement;
        count++;
    }

    /**
     * @param pId Id of the cached element
     * @return the element associated with the identifier
     */
    public Object get(Object pId) {
        int index;
        if ((index = getIndexOf(pId)) >= 0) {
            return values[index];
        }
        return null;
    }

    private int getIndexOf(Object pId) {
        for (int i = count - 1; i >= 0; i--) {
            if (keys[i].equals(pId)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return count;
    }
}
