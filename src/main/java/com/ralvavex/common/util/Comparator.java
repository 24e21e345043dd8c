package com.ralvavex.common.util;

/**
 * Imposes an order on objects.
 */
public interface Comparator {
    /**
     * @return a negative number, zero or a positive number as the first object is less than, equal to
     *         or greater than the second
     */
    int compare(Object first, Object second);
}
