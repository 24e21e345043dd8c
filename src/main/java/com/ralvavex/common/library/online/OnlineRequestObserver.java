/*
 * Callbacks through which a running online request reports progress, status text, each search
 * option, book overview and detail, a message, completion or an HTTP error code.
 */
package com.ralvavex.common.library.online;

public interface OnlineRequestObserver {
    public static final int STATE_LOADING = 1;
    public static final int STATE_SUCCESS= 2;
    public static final int STATE_FAILED= 3;

    public void onError(int responseCode);
    public void onProgress(int currentPage, int totalPages, int pageSize, int totalCount, boolean hasMore);
    public void onStatus(String status);
    public void onBookOverview(BookOverview view);
    public void onSearchOption(SearchOption option);
    public void onBookDetail(BookDetail detail);
    public void onMessage(String message);
    public void onComplete();
}
