package com.ralvavex.common.util;

/**
 * Imposes a natural order on the objects of a class.
 */
public interface Comparable {
    /**
     * @return a negative number, zero or a positive number as this object is less than, equal to or
     *         greater than the other
     */
    int compareTo(Object other);
}
