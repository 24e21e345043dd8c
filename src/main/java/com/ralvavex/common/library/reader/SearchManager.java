/*
 * Runs a search or an indexing pass over one in-memory book on an EBookSearcher thread, and passes
 * the searcher's callbacks on to a SearchEvents listener. startSearch or startIndexing must be
 * called first, because they set the listener, the maximum position and the searcher that
 * stopSearch, reportPosition, reportFound and onSearchClosed use later. For a backward search,
 * positions are reported as distances from the maximum. When the search closes, the view manager
 * shows the results if one is set; otherwise the book is closed.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.EBookSearcher;

public class SearchManager {

    private final EBook book;
    private BookViewManager viewManager = null;
    SearchEvents events;
    private boolean forward;
    private int maxPosition;
    private EBookSearcher searcher;

    /**
     * Creates a search manager for the given book
     * 
     * @param book the in memory book
     */
    SearchManager(EBook book) {
        this.book = book;
    }

    public EBook getBook() {
        return this.book;
    }

    /**
     * Needs a search or indexing pass to have been started, because searcher stays null until
     * then.
     */
    public void stopSearch() {
        this.searcher.cancel();
    }

    void setViewManager(BookViewManager vm) {
        this.viewManager = vm;
    }

    Thread startSearch(SearchEvents eventlog, String key, int options, boolean b, int start, int end, int max) {
        this.events = eventlog;
        // Only the low three bits choose the method, so options 0x0A gives method 2 and a backward
        // search.
        final int method = options & 0x07;

        // methods 0 and 1 search forward, all others backward
        this.forward = method == 0 || method == 1;

        this.maxPosition = max;

        this.searcher = new EBookSearcher(this.book, this);
        this.searcher.setQuery(key, options, b, start, end);
        this.searcher.start();
        return this.searcher;
    }

    /**
     * Start a search on the loaded book
     */
    void startIndexing(SearchEvents eventlog, int start, boolean b, int offset, int maxDirection, int max) {
        this.events = eventlog;
        this.maxPosition = max;

        // forward is not set here, so reportPosition keeps the direction left by the last
        // startSearch, or backward if there was none.
        this.searcher = new EBookSearcher(this.book, this);
        this.searcher.setRange(offset, start, maxDirection);
        this.searcher.start();
    }

    /**
     * Report the current position of the search
     * 
     * @param position the current position
     * @return True if the search is canceled, False otherwise
     */
    public boolean reportPosition(int position) {
        if (this.forward == true) {
            this.events.onPosition(position);
        } else {
            // A backward search reports the distance from the maximum: with max 1000, position 250
            // is reported as 750.
            Log.logIf(8, ((this.maxPosition - position) < 0), "bad bad bad");
            this.events.onPosition(this.maxPosition - position);
        }
        return this.events.isCancelled();
    }

    public void reportFound(boolean wrapped, int position, int length, int offset, String match) {
        final FoundItem item = new FoundItem(wrapped, book.getIdentifier(), book.getPageCount(position),
                book.getPageCount(book.header.getTextLength()), position, length, offset, match);
        this.events.onItemFound(item);
    }

    public void onSearchClosed(int pagenum, int searchfound) {
        if (this.viewManager != null) {
            // Shows results for the range that ends at pagenum and starts 40 pages before it.
            this.viewManager.search.showSearchResult(pagenum - 40, pagenum, searchfound, true, true);
        } else {
            this.book.closeBook();
        }
        // A negative found count is reported as a failed search.
        if (searchfound >= 0) {
            this.events.close(true);
        } else {
            this.events.close(false);
        }
    }
}
