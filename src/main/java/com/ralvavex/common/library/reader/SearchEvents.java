package com.ralvavex.common.library.reader;

public interface SearchEvents {

    /**
     * Notify the progression of the search
     * 
     * @param position the position of the search
     * @param max the maximum position
     */
    public void onProgress(int position, int max);

    /**
     * Reports the current search position; for backward searches it is measured from the maximum.
     */
    public void onPosition(int position);

    /**
     * Check if the search is cancelled
     * 
     * @return True if the search is cancelled, False otherwise
     */
    public boolean isCancelled();

    /**
     * Return a result of the search
     * 
     * @param item the main properties of this item
     */
    public void onItemFound(FoundItem item);

    /**
     * Called when the search is over
     * 
     * @param succeeded status of the finished search
     */
    public void close(boolean succeeded);
}
