package com.ralvavex.common.library.historizer;

/**
 * <p>
 * This interface is used by the HistoryManager to inform the world when the
 * state change
 * </p>
 * 
 */
public interface EventListener {

    /**
     * Called after each change of the history, on the thread that made the change.
     */
    void onChanged();
}
