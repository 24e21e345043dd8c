/*
 * Batches change notices for a RequestResult and replays them to an OnlineRequestObserver.
 * Producers OR event bits into pendingFlags under lock, and only the call that finds no bits
 * pending passes this object to utilities.invokeLater, so updates between runs collapse into one
 * delivery. run takes and clears the bits, then calls the observer in a fixed order: progress,
 * status, search options, overviews, details, message, complete. Per-list indices remember what
 * was already delivered, so each vector element reaches the observer once.
 */
package com.ralvavex.common.library.online;

import com.amazon.system.util.Utilities;

class ObserverNotifier implements Runnable{
    /**
     * Distinct bits, so several events can be OR-ed into one int.
     */
    static final int FLAG_COMPLETE=1;
    static final int FLAG_MESSAGE=1<<2;
    static final int FLAG_PROGRESS=1<<3;
    static final int FLAG_STATUS=1<<4;
    static final int FLAG_SEARCHES=1<<5;
    static final int FLAG_OVERVIEWS=1<<6;
    static final int FLAG_DETAILS=1<<7;
    
    private final RequestResult response;
    private final Utilities utilities;
    protected volatile OnlineRequestObserver observer;
    private final Object lock;
    private int pendingFlags;
    /**
     * Counts of elements in each result vector already delivered; only run advances them.
     */
    private int overviewIndex;
    private int detailIndex;
    private int searchIndex;
    ObserverNotifier(RequestResult response,OnlineRequestObserver observer, Utilities utilities) {
        lock=new Object();
        overviewIndex=0;
        detailIndex=0;
        searchIndex=0;
        this.response = response;
        this.observer = observer;
        this.utilities = utilities;
        pendingFlags=0;
    }
    void addFlags(int flags) {
        if (observer==null) return;
        synchronized(lock) {
            // a run is only scheduled when none is pending yet
            if (pendingFlags!=0) {
                pendingFlags|=flags;
            } else {
                pendingFlags|=flags;
                utilities.invokeLater(this); 
            }
        }
        
    }

    /**
     * Marks every event except FLAG_MESSAGE and runs on the calling thread at once, rather than
     * waiting for a scheduled run.
     */
    void flushAll() {
        synchronized (lock) {
            pendingFlags|=FLAG_COMPLETE | FLAG_PROGRESS | FLAG_STATUS | FLAG_SEARCHES | FLAG_OVERVIEWS | FLAG_DETAILS;
        }
        run();
    }
    /**
     * Being synchronized on this, it waits for any run in progress; later runs and addFlags then
     * return at their null check.
     */
    synchronized void stop() {
        if (observer==null) return;
        observer=null;
    }
    public synchronized void run() {
        if (observer==null) return;
        int flags;
        synchronized (lock) {
            flags=pendingFlags;
            pendingFlags=0;
        }
        if ((flags & FLAG_PROGRESS)==FLAG_PROGRESS) {
            observer.onProgress(response.currentPage, response.totalPages, response.pageSize, response.totalCount,response.hasMore);
        }
        if ((flags & FLAG_STATUS)==FLAG_STATUS) {
            observer.onStatus(response.statusText);
        }
        if ((flags &  FLAG_SEARCHES)==FLAG_SEARCHES) {
            // Starts from the saved index, so a list flagged again only delivers new entries; e.g.
            // with 3 options delivered and 5 present, options 3 and 4 are sent and searchIndex
            // ends at 5.
            for (int i=searchIndex;i<response.searchOptions.size();i++) {
                observer.onSearchOption((SearchOption) response.searchOptions.elementAt(i));
                searchIndex=i+1;
            }
        }
        if ((flags & FLAG_OVERVIEWS)==FLAG_OVERVIEWS) {
            for (int i=overviewIndex;i<response.bookOverviews.size();i++) {
                observer.onBookOverview((BookOverview) response.bookOverviews.elementAt(i));
                overviewIndex=i+1;
            }
        }
        if ((flags & FLAG_DETAILS)==FLAG_DETAILS) {
            for (int i=detailIndex;i<response.bookDetails.size();i++) {
                observer.onBookDetail((BookDetail) response.bookDetails.elementAt(i));
                detailIndex=i+1;
            }
        }
        if ((flags & FLAG_MESSAGE)==FLAG_MESSAGE) {
            observer.onMessage(response.message);
        }
        if ((flags & FLAG_COMPLETE)==FLAG_COMPLETE) {
            observer.onComplete();
        }


    }
    public void reportError(int responseCode) {
        observer.onError(responseCode);
    }

}
