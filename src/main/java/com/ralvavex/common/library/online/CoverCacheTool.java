package com.ralvavex.common.library.online;

import com.amazon.system.drawing.Dimension;
import com.amazon.system.drawing.Image;
import com.amazon.system.drawing.ImageFactory;
import com.amazon.system.net.HttpConnection;
import com.ralvavex.common.log.Log;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Tool class to used to map some covers information
 */
public class CoverCacheTool {

    /**
     * Stored in a cache map instead of bytes to record that a book has no cover, so it is not
     * requested again. Map values are either byte[] or this marker, and readers must test for it
     * before casting.
     */
    private final String NO_COVER = "NoCover";
    private final ImageFactory imageFactory;
    /**
     * Keyed by cover URL. Written by the loader thread and read by the caller thread.
     */
    private final Hashtable coverCacheByUrl;
    private final Hashtable coverCacheByAsin;
    private Dimension maxDimension;
    /**
     * Only the most recently started loader is kept, and stop() reaches only that one.
     */
    private CoverLoader coverLoader = null;

    /**
     * A Thread that load Covers from OverView list, calling the CoverLoadedAlert for each cover
     * retrieved
     */
    private class CoverLoader extends Thread {

        /**
         * loaded is shared with loadCovers. loaded[i] becomes true once book i's cover has been
         * delivered, with or without an image.
         */
        private final BookOverview[] overviews;
        private final boolean[] loaded;
        private final HttpConnection connection;
        /**
         * A null alert means loading has stopped. Both loops in run() test it without taking the
         * lock.
         */
        private volatile CoverLoadedAlert alert;

        private CoverLoader(BookOverview[] overviews, boolean[] loaded, CoverLoadedAlert alert,
                HttpConnection connection) {
            this.overviews = overviews;
            this.loaded = loaded;
            this.connection = connection;
            this.alert = alert;
        }

        // close properly this thread. Could be call from an other thread
        private void finish() {
            // Runs under the same lock as the onCoverLoaded calls. Once finish() returns, no
            // further cover is reported, and onLoadingStopped fires at most once.
            synchronized (this) {
                if (alert != null) {
                    alert.onLoadingStopped();
                }
                alert = null;
            }
        }

        @Override
        public void run() {

            // Load covers in batches, identified by their ASIN
            boolean saturated = false;
            // At most 5 ASINs are sent per getcovers request. The first phase covers books without
            // a cover URL; the second phase fetches the rest one URL at a time.
            final int maxImages = 5;
            // Do not stop until no more covers are loading and viewer didnt
            // stop it
            while ((alert != null) && !saturated) {
                // Holds book indexes from the front, padded with -1, or null when no ASIN-only
                // book is left.
                int[] unloaded = pickUnloaded(maxImages);
                if (unloaded == null) {
                    saturated = true;

                } else {

                    // fill table with the ASIN of each book to load
                    String[] mobiIdentifiers = new String[maxImages];
                    for (int j = 0; j < maxImages; j++) {
                        if (unloaded[j] >= 0) {
                            mobiIdentifiers[j] = overviews[unloaded[j]].getAsin();
                        }
                    }

                    CoverInputStream coverStream = EBookStore.openCoverStream(mobiIdentifiers, maxDimension, connection);

                    // Stops at the first -1 slot, because pickUnloaded fills slots from the front.
                    // A null stream means the request did not get an OK reply.
                    for (int j = 0; (j < maxImages) && (unloaded[j] != -1) && (coverStream != null); j++) {

                        // read Cover from Stream (could be considered as slow
                        // operation)
                        byte[] asinCover = null;
                        try {
                            asinCover = coverStream.readNextCover();
                        } catch (IOException ioerr) {
                            Log.log(4, "ioException Read Cover --> CoverStream stopped ?", ioerr);
                            // The rest of this batch stays unloaded and is picked again on the
                            // next pass.
                            break;
                        }

                        // create Image from Byte[]
                        Image img = null;
                        // An empty array means the server had no cover for that id. Null means the
                        // stream ended or sent an invalid size. Either way the book gets no image.
                        if ((asinCover != null) && (asinCover.length > 0)) {
                            img = imageFactory.createScaledImage(asinCover, maxDimension, 2);
                        }

                        // Marked even without an image, so pickUnloaded moves on instead of
                        // requesting the same book forever.
                        loaded[unloaded[j]] = true;
                        synchronized (this) {
                            if (alert != null) {
                                alert.onCoverLoaded(overviews, unloaded[j], img);
                            }
                        }

                        // Cache the Cover if Cover is loaded
                        if (img != null) {
                            coverCacheByAsin.put(overviews[unloaded[j]].getAsin(), asinCover);
                        } else {
                            coverCacheByAsin.put(overviews[unloaded[j]].getAsin(), NO_COVER);
                        }
                        // Stop reading if loading was stopped
                        if (alert == null) {
                            break;
                        }

                    }// endfor: for asin loaded each

                    try {
                        // Close the Stream properly
                        if (coverStream != null) {
                            coverStream.close();
                        } else {
                            // Without a stream the ASIN phase ends. Otherwise the same books would
                            // be requested in an endless loop.
                            saturated = true;
                        }
                    } catch (IOException err) {
                        Log.log(8, "ioException in close of  Read Cover", err);
                    }
                }
            }// endwhile : while whole table is loaded

            // Load the remaining covers from their own URL
            while (alert != null) {

                // A value of overviews.length means no book with an unloaded cover URL remains.
                int toLoad = selectNextIndex();
                if (toLoad >= overviews.length) {
                    finish();
                    return;
                }

                // Download & create image
                BookOverview ov = overviews[toLoad];
                byte[] imageBuffer = EBookStore.downloadUrl(ov.getCoverUrl(), connection, null);
                Image img = null;
                if (imageBuffer != null) {
                    img = imageFactory.createScaledImage(imageBuffer, maxDimension, 2);
                }

                // Alert observer
                synchronized (this) {
                    if (alert != null) {
                        alert.onCoverLoaded(overviews, toLoad, img);
                        // Set only while the alert is still present, so a stopped load does not
                        // mark undelivered covers.
                        loaded[toLoad] = true;
                    }
                }
                // Cache
                if (img != null) {
                    coverCacheByUrl.put(ov.getCoverUrl(), imageBuffer);
                } else {
                    coverCacheByUrl.put(ov.getCoverUrl(), NO_COVER);
                }

            }// endwhile

            finish();
        }

        /**
         * Return the Next Cover Index to load using some criteria
         * 
         * @return the index of Next Cover to load
         */
        private int selectNextIndex() {

            // return index of selected Book row
            CoverLoadedAlert currentAlert = alert;
            if (currentAlert == null) {
                return loaded.length;
            }
            int selected = currentAlert.getSelectedIndex();

            Log.logIf(8, ((selected < 0) || (selected > loaded.length)),
                    "wrong return of coverLoadedAlert.getSelectedBook(): invalid index");
            // Order of preference: the selected row, the row after it, the row before it, then the
            // first eligible row from the top. A row is eligible if it is not loaded and has a
            // non-empty cover URL.
            if ((selected > 0) && !loaded[selected]
                    && ((overviews[selected].getCoverUrl() != null) && (overviews[selected].getCoverUrl().length() > 0))) {
                return selected;
            }
            // search even higher :
            if ((selected < loaded.length - 1) && !loaded[selected + 1]
                    && ((overviews[selected + 1].getCoverUrl() != null) && (overviews[selected + 1].getCoverUrl().length() > 0))) {
                return selected + 1;
            }
            // search even lower:
            if (((selected - 1) > 0) && !loaded[selected - 1] && (overviews[selected - 1].getCoverUrl() != null)
                    && (overviews[selected - 1].getCoverUrl().length() > 0)) {
                return selected - 1;
            }
            // search from the top
            int i = 0;
            for (; (i < loaded.length)
                    && !(!loaded[i] && ((overviews[i].getCoverUrl() != null) && (overviews[i].getCoverUrl().length() > 0))); i++) {
                ;
            }
            // Returns loaded.length when no row is eligible, which run() treats as the end.
            return i;
        }

        /**
         * return the first indexes that are unloaded from overview array
         */
        private int[] pickUnloaded(int nbReturn) {

            // Books with a cover URL are left for the URL phase. Example: if books 0 and 2 lack a
            // cover URL and none is loaded, the result is {0, 2, -1, -1, -1}.
            int[] unloaded = new int[nbReturn];
            for (int j = 0; j < unloaded.length; j++) {
                unloaded[j] = -1;
            }
            int nbCoverFound = 0;
            for (int i = 0; (i < loaded.length) && (nbCoverFound < nbReturn); i++) {
                if (!loaded[i] && (overviews[i].getAsin() != null)
                        && ((overviews[i].getCoverUrl() == null) || (overviews[i].getCoverUrl().length() <= 0))) {
                    unloaded[nbCoverFound] = i;
                    nbCoverFound++;
                }
            }

            if (nbCoverFound <= 0) {
                return null;
            }
            return unloaded;

        }

    }

    /**
     * Alert to be informed when cover is loaded
     */
    public interface CoverLoadedAlert {

        /**
         * Alert to inform that cover is loaded Do not care thread side
         */
        void onCoverLoaded(BookOverview[] overviews, int bookIndex, Image cover);

        /**
         * Informs of several covers loaded at the same time.
         */
        void onCoversLoaded(BookOverview[] overviews, int[] bookIndexes, Image[] covers);

        /**
         * @return Return selected Book from Ui side
         */
        int getSelectedIndex();

        /**
         * Called when loading stopped
         */
        void onLoadingStopped();

    }

    @SuppressWarnings("unchecked")
    public CoverCacheTool(Dimension maxDimension, ImageFactory imageFactory) {

        Log.logIf(8, (maxDimension == null), "maxDimension is null");
        Log.logIf(8, (imageFactory == null), "imageFactory is null");

        this.maxDimension = maxDimension;
        this.imageFactory = imageFactory;
        coverCacheByUrl = new Hashtable();
        coverCacheByAsin = new Hashtable();
    }

    // This method save Cover is hash table
    public void cacheCover(BookOverview ov, byte[] coverData) {

        String coverUrl = ov.getCoverUrl();
        // Uses the same keys as getCachedCover: the cover URL when non-empty, otherwise the ASIN.
        if ((coverUrl != null) && (coverUrl.length() > 0)) {
            coverCacheByUrl.put(coverUrl, coverData);
        } else {
            String asinNumber;
            if ((asinNumber = ov.getAsin()) != null) {
                coverCacheByAsin.put(asinNumber, coverData);
            }
        }
    }

    /**
     * Loads the covers for the given book list.
     *
     * @param ov The list of overviews for wich covers needs to be loaded.
     * @param coverLoadedAlert The CoverLoadedAlert to inform when a cover is loaded.
     * @param httpConnection The connection used to retrieve the cover.
     */
    public void loadCovers(BookOverview[] ov, CoverLoadedAlert coverLoadedAlert, HttpConnection httpConnection) {

        Log.logIf(8, (httpConnection == null), "httpConnection is null");
        Log.logIf(8, (coverLoadedAlert == null), "coverLoadedAlert is null");

        boolean[] loaded = new boolean[ov.length];
        for (int i = 0; i < ov.length; loaded[i++] = false) {
            ;
        }

        // Only the first counter entries of indices and images are filled. The trailing slots stay
        // 0 and null.
        int[] indices = new int[ov.length];
        int counter = 0;
        Image[] images = new Image[ov.length];
        Object imageBuffer;

        // Inform the alert instantly of cached covers to limit requests to the server
        for (int k = 0; k < ov.length; k++) {

            // Try to find cached cover.
            imageBuffer = getCachedCover(ov[k]);
            if (imageBuffer != null) {

                indices[counter] = k;
                // A known missing cover is reported as a null image and is not requested again.
                if (NO_COVER.equals(imageBuffer)) {
                    // no cover
                    images[counter] = null;
                } else {
                    byte[] buff = (byte[]) imageBuffer;
                    images[counter] = imageFactory.createScaledImage(buff, maxDimension, 2);
                }
                loaded[k] = true;
                counter++;

            }

        }

        if (counter > 0) {
            coverLoadedAlert.onCoversLoaded(ov, indices, images);
        }

        // Covers that are not in cache are loaded in a different thread.
        coverLoader = new CoverLoader(ov, loaded, coverLoadedAlert, httpConnection);
        coverLoader.start();
    }

    /**
     * This method search book of cover cache Hashtable. If nothing found, null is returned If a array of bytes exits it
     * contains the image.
     */
    private Object getCachedCover(BookOverview ov) {

        Object imageBuffer = null;
        String coverUrl = ov.getCoverUrl();
        if (coverUrl != null) {
            imageBuffer = coverCacheByUrl.get(coverUrl);
        }
        // Fall back to the cache by ASIN
        if (imageBuffer == null) {
            String asin;
            if ((asin = ov.getAsin()) != null) {
                imageBuffer = coverCacheByAsin.get(asin);
            }
        }

        return imageBuffer;
    }

    /**
     * Gets the data containing the cover for the given book. If data are not existing in the cache, <code>null</code>
     * is returned
     *
     * @param ov The book overview to seek a cover for.
     * @return The content of the loaded cover, or <code>null</code> if no covers are cached
     */
    public byte[] getCover(BookOverview ov) {
        Object imageBuffer = getCachedCover(ov);
        if (imageBuffer != null) {
            // A known missing cover returns null, the same as no cached entry, so callers cannot
            // tell the two apart.
            if (NO_COVER.equals(imageBuffer)) {
                // no cover
                return null;
            } else {
                return (byte[]) imageBuffer;
            }
        }

        return null;
    }

    /**
     * Stop every Cover that are loaded
     */
    public void stop() {
        // This only clears the alert. A download already in progress finishes, and the thread ends
        // at its next check.
        if (coverLoader != null) {
            coverLoader.finish();
        }
    }
}
