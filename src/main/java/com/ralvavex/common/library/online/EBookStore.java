package com.ralvavex.common.library.online;

import com.amazon.system.drawing.Dimension;
import com.amazon.system.net.HttpConnection;
import com.amazon.system.net.HttpConnectionFactory;
import com.amazon.system.util.Utilities;
import com.ralvavex.common.library.historizer.CacheManagerTool;
import com.ralvavex.common.library.historizer.Historizable;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.net.StringStream;
import com.ralvavex.common.net.WebLoader;
import com.ralvavex.common.net.XmlQuickReader;
import com.ralvavex.common.util.URLEncoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class representing an e-book store backend that can be queried. It is in charge of search indexes URL encoding, results
 * loading, results caching and has a result parser.
 */
public class EBookStore implements Historizable {

    // URL to fetch covers
    protected static final String GET_COVERS_URL = "http://covers.example/webservicesv2/getcovers.aspx"; 

    private OnlineResultsParser currentRequest;
    private final EBookStoreInfos infos;
    private final OnlineRequestObserver observer;
    /**
     * Keeps request results keyed by request URL, 12 entries to begin with. setCacheSize changes
     * that limit.
     */
    private CacheManagerTool cache = new CacheManagerTool(12);
    private String lastSearchUrl;
    private final HttpConnectionFactory connectionFactory;
    private final Utilities utilities;
    private int lastResponseCode = -1;

    /**
     * Create a new ebookstore object with the given infos, observer and connection factory
     *
     * @param infos Informations needed to perform queries through the e-bookstore.
     * @param observer An observer to notify of the parser's state.
     * @param connectionFactory Factory for connection objects
     */
    public EBookStore(EBookStoreInfos infos, OnlineRequestObserver observer, HttpConnectionFactory connectionFactory,
            Utilities utilities) {
        this.infos = infos;
        this.observer = observer;
        this.connectionFactory = connectionFactory;
        this.utilities = utilities;
    }

    /**
     * Return the informations needed to perform queries through the e-bookstore.
     *
     * @return infos
     */
    public EBookStoreInfos getInfos() {
        return infos;
    }

    /**
     * Save method to write the current data of this store. Saved datas are: lastSearchUrl
     *
     * @throws IOException can occur if pb when writing to the given stream
     */
    @Override
    public void save(OutputStream os) throws IOException {
        // get the URL used last time
        new DataOutputStream(os).writeUTF(lastSearchUrl == null ? "" : lastSearchUrl);
    }

    /**
     * Restore method to read the current data of this store. Restored datas are: lastSearchUrl
     *
     * @throws IOException can occur if pb when reading from the given stream
     */
    @Override
    public void restore(InputStream is) throws IOException {
        // get the URL used last time
        String url = new DataInputStream(is).readUTF();
        if (url.length() > 0) {
            startRequest(url);
        }
    }

    /**
     * Change the number of results URL pages that will be kept in cache.
     *
     * @param size query result pages to keep in cache.
     */
    public void setCacheSize(int size) {
        cache.resizeCache(size);
    }

    /**
     * Queries the e-bookstore for a list of books or searches according to options.
     *
     * @param su Search option describing what is needed.
     * @param search The search terms. Use <code>null</code> not to filter.
     * @param lang The language of results to get. Use <code>null</code> not to set it.
     */
    public void search(SearchOption su, String search, String lang) {
        // Optimization: Reject request if not enough characters in keywords
        if ((search != null) && (search.length() < 2)) {
            // The empty string is also rejected here. Only null means no filter.
            Log.log(8, "A search must have 2 characters min");
            return;
        }

        // Build the search url and start the request
        startRequest(buildSearchUrl(su, search, lang));
    }

    /**
     * Search for more details about a specific e-book.
     *
     * @param be Original entry to find more details about.
     * @param su Search option describing what details are needed.
     * @param lang The language of results to get. Use <code>null</code> not to set it.
     */
    public void searchRelated(BookOverview be, SearchOption su, String lang) {
        // Get the list of gotten information about each book
        startRequest(buildRelatedUrl(be, su, lang));
    }

    /**
     * Returns the URL of an e-book detail-page
     *
     * @param be The e-book overview to get details of.
     * @return an url
     */
    public String getDetailUrl(BookOverview be) {
        // The sample URL acts as the template for the detail id.
        if (null == infos.getSampleUrl()) {
            return null;
        }

        // Add the detail id to the url
        return URLEncoder.appendParameters(infos.getSampleUrl(), new String[] { be.getDetailId() });
    }

    /**
     * Returns the URL of e-book purschase page.
     * <p>
     * WARNING: as a side-effect, this function call the method getUserId from the current UserAccount.
     *
     * @param ebookId Id of the e-book to buy.
     * @param account User account identifying current buyer
     * @param storeName Name of the store, may be null
     * @return an url
     */
    public String getBuyUrl(String ebookId, UserAccount account, String storeName) {
        // Called before the buy URL is checked, so the side effect happens even when null is
        // returned.
        String userId = account.getUserId();

        if (null == infos.getBuyUrl()) {
            return null;
        }

        // add bookId and userId
        Log.logIf(2, userId == null, "! Buy URL but user not logged in");
        String baseurl = URLEncoder.appendParameters(infos.getBuyUrl(), new String[] { "bookId=" + ebookId });
        // add store name
        if (null != storeName) {
            baseurl = URLEncoder.appendParameters(baseurl, new String[] { "ebookstore=Integrated:mobile:" + URLEncoder.encode(storeName) });
        }
        if (null != userId) {
            baseurl = URLEncoder.appendParameters(baseurl, new String[] { "userId=" + userId, "username=" + URLEncoder.encode(account.getUserName()) });
        }
        return baseurl;
    }

    /**
     * Returns the URL of an e-book review page
     *
     * @param be The e-book overview to get the review of.
     * @return an url
     */
    public String getReviewUrl(BookOverview be) {
        if (null == infos.getFreeBookUrl()) {
            return null;
        }

        // Add the review id to the url
        return URLEncoder.appendParameters(infos.getFreeBookUrl(), new String[] { be.getReviewId() });
    }

    /*
     * Build the Search url
     */
    private String buildSearchUrl(SearchOption su, String search, String lang) {

        // build search Url
        String searchUrl = infos.getSearchUrl();

        // add user search if any
        if ((null != search) && !"".equals(search)) {
            searchUrl = URLEncoder.appendParameters(searchUrl, new String[] { "search=" + URLEncoder.encode(search) });
        }

        // add ID and search options
        if ((null != su) && (null != su.getID()) && !"".equals(su.getID())) {
            // The option id is inserted as a complete parameter string.
            searchUrl = URLEncoder.appendParameters(searchUrl, new String[] { su.getID() });
        }

        // add language
        if ((null != lang) && !"".equals(lang)) {
            searchUrl = URLEncoder.appendParameters(searchUrl, new String[] { "lang=" + lang });
        }

        return searchUrl;
    }

    /*
     * Build the Search Url for More information
     */
    private String buildRelatedUrl(BookOverview be, SearchOption su, String lang) {
        // url type
        String searchUrl = infos.getBookDetailsUrl();

        // add book id
        if ((null != be) && !"".equals(be.getId())) {
            searchUrl = URLEncoder.appendParameters(searchUrl, new String[] { "bookId=" + be.getId() });
        }

        // add ID and search options
        if ((null != su) && (null != su.getID()) && !"".equals(su.getID())) {
            searchUrl = URLEncoder.appendParameters(searchUrl, new String[] { su.getID() });
        }

        // add language
        if ((null != lang) && !"".equals(lang)) {
            searchUrl = URLEncoder.appendParameters(searchUrl, new String[] { "lang=" + lang });
        }

        return searchUrl;
    }

    /*
     * Start a request
     */
    private void startRequest(String url) {
        // Cancels any running request first, so at most one runs at a time.
        stop();
        
        Log.logIf(8, (currentRequest != null), "must not be");

        // With no observer nothing starts, and lastSearchUrl keeps its previous value.
        if (observer == null) {
            Log.log(8, "EBookStoreObserver is null");
            return;
        }
        lastSearchUrl = url;

        RequestResult rr;
        // Started from cache ?
        if ((rr = (RequestResult) cache.get(url)) != null) {
            // Make this item now at the top of cache
            cache.put(url, rr);

            // Notify Request Result Observer About cached entry
            ObserverNotifier notf = new ObserverNotifier(rr, observer, null);
            // A cached result is delivered synchronously on the calling thread. currentRequest
            // stays null, so isStopped() returns true.
            notf.flushAll();

        } else {
            // start parsing, notifying & filling cache.
            // Check if it's a search on list to apply a Pre search Cache
            boolean isMainList = url.equals(infos.getSearchUrl())
                    || url.startsWith(infos.getSearchUrl() + "?" + "lang");

            // If the search URL is S, then S and S?lang=en count as the main list, while
            // S?search=x does not. The flag is passed as saveToCache.
            currentRequest = new XmlSearchRequest(url, isMainList, cache, connectionFactory.createConnection(),
                    observer, utilities);
            // Asynchronously start parsing
            currentRequest.start();
        }

    }

    /**
     * Try to Stop the current EBookstore Request if it is running.
     */
    public void stop() {

        // Safe to repeat. When nothing is running it only logs.
        Log.logIf(2, (currentRequest == null), "Request already stopped");
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        currentRequest = null;
    }

    public boolean isStopped() {
        return (currentRequest == null);
    }

    /**
     * Fetches the store logo data from the web and returns it immediately. The fetch is blocking.
     *
     * @param ce notifications and cancellation requests (User Interface specific)
     *
     * @return The read data, or null if unavailable.
     */
    public byte[] fetchStoreData(ConnectionEvents ce) {

        // get logo URL
        String logoURL = infos.getLogo();
        if ((logoURL == null) || "".equals(logoURL)) {
            return null;
        }

        // fetch data
        WebLoader loader = new WebLoader(connectionFactory.createConnection());
        WebLoader.DownloadResult result = loader.fetchResult(logoURL, null);
        if (result != null) {
            // Updated only when a result was returned, so a failed fetch leaves the previous code
            // in place.
            lastResponseCode = result.responseCode;
        }
        return ((result == null) || (result.data == null)) ? null : result.data;
    }

    /**
     * Download the data contains in the url
     *
     * @param urlString URL string to download
     * @param connect The connection to use
     * @param ce connection Event handler The classic code to give Feedback to user (UserInterface)
     * @return the data downloaded
     */
    public static byte[] downloadUrl(String urlString, HttpConnection connect, ConnectionEvents ce) {

        if (ce != null) {
            ce.setProgress(10);
        }
        // Progress moves from 10 to 70, and a cancel or null connection at either point returns
        // null.
        if (((ce != null) && ce.isCancelled()) || (connect == null)) {
            return null;
        }
        WebLoader loader = new WebLoader(connect);
        WebLoader.DownloadResult result = loader.fetchResult(urlString, null);
        byte[] file = result == null ? null : result.data;
        Log.log(2, "URL called :" + urlString + "\n");

        // Check if connection has been cancelled by user:
        if (ce != null) {
            ce.setProgress(70);
        }
        if (((ce != null) && ce.isCancelled()) || (file == null)) {
            return null;
        }

        return file;
    }

    /**
     * opens a getcovers URL and returns a CoverInputStream to read each
     * cover
     *
     * @param ids containing the ids of the covers you ask (some may be null if cover you ask doesn't exist)
     * @param maxSize max size of the cover to return
     * @param httpConnection connection to use; if null, null is returned
     * @return an CoverInputStream to read every covers sent to the stream
     */
    public static CoverInputStream openCoverStream(String ids[], Dimension maxSize, HttpConnection httpConnection) {

        if (httpConnection == null) {
            return null;
        }
        boolean firstTime = true;
        // Non-null ids are joined with commas. Example: {"A", null, "B"} gives "A,B". The reply
        // stays aligned because CoverInputStream also skips null ids.
        String strCoverIds = "";
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null) {
                if (firstTime) { // for the first id, not comma to separate them
                    firstTime = false;
                    strCoverIds += ids[i];
                } else {
                    strCoverIds += "," + ids[i];
                }
            }
        }

        String url = URLEncoder.appendParameters(GET_COVERS_URL, new String[] { "maxw=" + maxSize.width, "maxh=" + maxSize.height,
                "ids=" + strCoverIds });

        Log.log(2, "URL called :" + url + "\n");

        // Try to connect to the server
        if (WebLoader.connect(httpConnection, url) == WebLoader.HTTP_OK) {
            // The returned stream now owns the connection. Calling its close() releases it.
            return new CoverInputStream(httpConnection, ids);
        }

        Log.log(8, "connection not successfull");
        return null;
    }

    /*
     * Request that loads and parses an XML search result page
     */
    private static class XmlSearchRequest extends OnlineResultsParser {

        private final String url;
        private final boolean saveToCache;
        private final CacheManagerTool cache;

        public XmlSearchRequest(String url, boolean saveToCache, CacheManagerTool cache, HttpConnection connection,
                OnlineRequestObserver observer, Utilities utilities) {
            super(connection, observer, utilities);
            this.url = url;
            this.saveToCache = saveToCache;
            this.cache = cache;
        }

        @Override
        public void run() {
            int responseCode;
            // Start the connection
            if ((responseCode = WebLoader.connect(connection, url)) != WebLoader.HTTP_OK) {
                Log.log(8, "error HTTPConnection failed");
                results.message = "HTTP Connection failed: code " + responseCode;
                notifier.reportError(responseCode);
                notifier.addFlags(ObserverNotifier.FLAG_MESSAGE);
                return;
            }
            

            // connection is ok, use it to start parsing the xml response.
            // The request copies saveToCache into hasMore.
            results.hasMore = saveToCache;

            DataInputStream is = null;
            try {
                // parse the response
                is = new DataInputStream(connection.getInputStream());
                parseResponse(new XmlQuickReader(new StringStream(is), true));
            } catch (IOException err) {
                Log.log(8, "error HTTPConnection failed");
                results.message = "HTTPConnection IOException occured:" + err.getMessage();
                // -2 marks an I/O failure, as opposed to an HTTP status code.
                notifier.reportError(-2);
                notifier.addFlags(ObserverNotifier.FLAG_MESSAGE);
                return;
            } finally {

                // Close the current Stream
                if (is != null) {
                    // The stream and the connection are closed on both success and parse failure.
                    // Close errors are only logged.
                    try {
                        is.close();
                    } catch (IOException err) {
                        Log.log(8, "DataInputStream close error", err);
                    }
                }

                // close the connection
                try {
                    connection.close();
                } catch (IOException err) {
                    Log.log(8, "close error", err);
                }
            }
            // cache the result
            if (results.stopped) {
                // Only results whose stopped flag is set are cached, under the request URL. A
                // later startRequest with that URL is then replayed from the cache.
                synchronized (this) {
                    cache.put(url, results);
                }
            }
        }
    }

    public int getLastResponseCode() {
        return lastResponseCode;
    }
}
