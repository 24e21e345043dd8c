package com.amazon.system.util;

/**
 *  This interface exposes utility methods.
 *  
 */
public interface Utilities
{
    /**
     * This method schedules a runnable to execute later.
     */
    void invokeLater(Runnable runnable);
    /**
     * This method forces a runnable to execute and return when execution is complete.
     */
    void invokeAndWait(Runnable runnable);
}
