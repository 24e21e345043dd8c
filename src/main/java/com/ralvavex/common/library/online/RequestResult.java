/*
 * Mutable result of one online request, filled by the request and read by ObserverNotifier; the
 * three vectors must only grow, since the notifier tracks delivered entries by index.
 */
package com.ralvavex.common.library.online;

import java.util.Vector;

class RequestResult {

    boolean hasMore;
    int currentPage;
    int totalPages;
    int pageSize;
    int totalCount;
    String statusText;
    String message;
    boolean stopped;

    final Vector searchOptions;
    final Vector bookOverviews;
    final Vector bookDetails;

    RequestResult() {
        hasMore=false;
        currentPage=0;
        totalPages=0;
        pageSize=0;
        totalCount=0;
        statusText=null;
        searchOptions = new Vector();
        bookOverviews = new Vector();
        bookDetails = new Vector();
        stopped=false;

    }

}
