package com.ralvavex.common.util;

import java.util.Vector;

/**
 * Vector helpers.
 */
public final class VectorUtils {

    private VectorUtils() {
    }

    /**
     * Appends every element of the source, in order, to the end of the destination; a null source
     * appends nothing.
     */
    public static void addAll(Vector destination, Vector source) {
        if (source == null) {
            return;
        }
        // size() is read on every pass, so the source and destination must be different vectors,
        // or the loop never ends.
        for (int i = 0; i < source.size(); i++) {
            destination.addElement(source.elementAt(i));
        }
    }
}
