/*
 * Shared fixture for the online tests. Before the first test of a class it starts StoreServer on a
 * free port and routes plain HTTP through it by setting the JVM-wide proxy properties, then clears
 * them after the last test. The connection factory, worker utilities and Events are static and
 * shared by all tests of a class. Events only reports whether work should be cancelled. Results
 * gathers one request's callbacks and releases a latch on completion or error, so a test blocks in
 * await() and reuses the object through expect().
 */
package com.ralvavex.common.library.online;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.host.UrlHttpConnectionFactory;
import com.ralvavex.host.WorkerUtilities;
import com.ralvavex.host.store.StoreServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the store stand-in on 127.0.0.1 and points the store's hosts at it through the HTTP proxy settings. */
abstract class StoreTestBase {

    /**
     * The credentials the server is created with; logons with them succeed and any other password
     * is refused.
     */
    static final String USER = "reader";
    static final String PASSWORD = "secret";

    static StoreServer server;
    static final UrlHttpConnectionFactory connections = new UrlHttpConnectionFactory(10000);
    static final WorkerUtilities utilities = new WorkerUtilities();
    static final Events events = new Events();

    @BeforeAll
    static void startStore() throws Exception {
        server = new StoreServer(USER, PASSWORD);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) binds any free port and returns it; the proxy port must be set from it before
        // the first connection is made.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    @AfterAll
    static void stopStore() {
        server.stop();
        // Clearing the properties keeps later test classes from sending HTTP to the stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static class Events implements ConnectionEvents {
        /**
         * Returned by isCancelled; tests that want a cancelled request create their own instance
         * instead of changing the shared one.
         */
        boolean cancelled;

        public void setProgress(int progress) {
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void onErrorCode(int code) {
        }

        public void onStateChanged(int state) {
        }
    }

    /** Collects what one request reports; expect() readies it for the next request. */
    static class Results implements OnlineRequestObserver {
        final List<BookOverview> books = new ArrayList<BookOverview>();
        final List<SearchOption> options = new ArrayList<SearchOption>();
        final List<BookDetail> details = new ArrayList<BookDetail>();
        /**
         * Set on each onProgress as {currentPage, totalPages, pageSize, totalCount}; null until
         * the first progress call after expect().
         */
        int[] progress;
        String status;
        /**
         * The response code last passed to onError, which also opens the latch so await returns.
         */
        int error;
        /**
         * One-shot: once counted down it stays open, which is why expect() replaces it.
         */
        private CountDownLatch done = new CountDownLatch(1);

        Results expect() {
            books.clear();
            options.clear();
            details.clear();
            progress = null;
            status = null;
            done = new CountDownLatch(1);
            return this;
        }

        Results await() throws InterruptedException {
            // Fails the test if neither onComplete nor onError arrives within 10 seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }

        String[] titles() {
            String[] titles = new String[books.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = books.get(i).getTitle();
            }
            return titles;
        }

        /**
         * Returns the first collected option whose type equals the given one, or null if none
         * does.
         */
        SearchOption option(String type) {
            for (SearchOption option : options) {
                if (option.getType().equals(type)) {
                    return option;
                }
            }
            return null;
        }

        public void onError(int responseCode) {
            error = responseCode;
            done.countDown();
        }

        public void onProgress(int currentPage, int totalPages, int pageSize, int totalCount, boolean hasMore) {
            progress = new int[] {currentPage, totalPages, pageSize, totalCount};
        }

        public void onStatus(String status) {
            this.status = status;
        }

        public void onBookOverview(BookOverview view) {
            books.add(view);
        }

        public void onSearchOption(SearchOption option) {
            options.add(option);
        }

        public void onBookDetail(BookDetail detail) {
            details.add(detail);
        }

        public void onMessage(String message) {
        }

        public void onComplete() {
            done.countDown();
        }
    }
}
