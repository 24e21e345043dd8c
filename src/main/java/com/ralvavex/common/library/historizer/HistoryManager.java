package com.ralvavex.common.library.historizer;

/**
 * <p>
 * the HistoryManager can be used to add/manage/use HistoryState informations.
 * </p>
 * 
 */
public interface HistoryManager {

    /**
     * Memorizes the current state in the history.
     * 
     */
    public void saveState();

    /**
     * This is used when the current history state should be removed. This is
     * useful if you first add a state, and then decide that you don't want this
     * historystate.
     */
    public void removeHistoryState();

    /**
     * @return if goBack should be successful
     */
    public boolean hasHistory();

    /**
     * Go to the previous position in the History.
     * 
     * @throws RestoreStateException if the previous position cannot be restored.
     */
    public void goBack() throws RestoreStateException;

    /**
     * @return if goForward should be successful
     */
    public boolean canGoForward();

    /**
     * Go to the next position in the History.
     * 
     * @throws RestoreStateException if the next position cannot be restored.
     */
    public void forward() throws RestoreStateException;

    /**
     * Drops every stored state, so neither goBack nor forward is possible afterwards.
     */
    void clean();

    /**
     * A registered listener gets onChanged after each change of the history.
     */
    void addListener(EventListener pListener);

    void removeListener(EventListener pListener);
}
