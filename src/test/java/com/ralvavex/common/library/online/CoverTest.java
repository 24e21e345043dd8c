/*
 * Checks that CoverCacheTool fetches the covers of one three-book search result page, each scaled
 * to fit 60 by 90, and keeps them so that a second load comes from its cache. Alert stores each
 * delivered cover under its book index and counts covers handed over as a batch. It releases a
 * latch when loading stops, and the test waits on that latch. The server's request log shows which
 * requests the first load made and that the second load adds none.
 */
package com.ralvavex.common.library.online;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.system.drawing.Dimension;
import com.amazon.system.drawing.Image;
import com.ralvavex.host.AwtImageFactory;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class CoverTest extends StoreTestBase {

    /**
     * Receives covers from the tool; covers holds one slot for each book on the three-book page.
     */
    static class Alert implements CoverCacheTool.CoverLoadedAlert {
        final Image[] covers = new Image[3];
        int fromCache;
        final CountDownLatch stopped = new CountDownLatch(1);

        public void onCoverLoaded(BookOverview[] overviews, int bookIndex, Image cover) {
            covers[bookIndex] = cover;
        }

        /**
         * Covers delivered together are counted in fromCache; the loop stops at the first null
         * image, so nothing after a null in the batch is stored.
         */
        public void onCoversLoaded(BookOverview[] overviews, int[] bookIndexes, Image[] images) {
            for (int i = 0; i < images.length && images[i] != null; i++) {
                covers[bookIndexes[i]] = images[i];
                fromCache++;
            }
        }

        public int getSelectedIndex() {
            return 0;
        }

        public void onLoadingStopped() {
            stopped.countDown();
        }
    }

    @Test
    void loadsTheCoversOfAResultPageAndKeepsThemInItsCache() throws Exception {
        Retailer shop = Retailer.getRetailers(connections.createConnection(), events)[0];
        Results results = new Results();
        EBookStore store = new EBookStore(shop.getDetails(connections.createConnection(), events), results, connections, utilities);
        store.search(null, "ar", "en");
        BookOverview[] page = results.await().books.toArray(new BookOverview[0]);
        // The first book has an empty cover URL and the third a real one; this decides which of
        // the two request kinds below each cover uses.
        assertEquals("", page[0].getCoverUrl());
        assertTrue(page[2].getCoverUrl().length() > 0);

        int before = server.requests().size();
        CoverCacheTool tool = new CoverCacheTool(new Dimension(60, 90), new AwtImageFactory());
        Alert alert = new Alert();
        tool.loadCovers(page, alert, connections.createConnection());
        assertTrue(alert.stopped.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < page.length; i++) {
            assertTrue(alert.covers[i].getWidth() <= 60 && alert.covers[i].getHeight() <= 90);
            assertNotNull(tool.getCover(page[i]));
        }
        List<String> requests = server.requests().subList(before, server.requests().size());
        // Books without a cover URL are asked for together in one getcovers request carrying the
        // size limits and their ids joined by a comma. The book with its own URL is fetched from
        // that URL alone, so the first load makes two requests.
        assertArrayEquals(new String[] {
            "/webservicesv2/getcovers.aspx?maxw=60&maxh=90&ids=" + page[0].getAsin() + "," + page[1].getAsin(),
            "/images/" + page[2].getAsin() + ".png",
        }, requests.toArray());

        // again from the cache, without a request
        Alert again = new Alert();
        tool.loadCovers(page, again, connections.createConnection());
        assertTrue(again.stopped.await(10, TimeUnit.SECONDS));
        // All three covers return through onCoversLoaded, and the request count stays exactly two
        // above the count taken before the first load.
        assertEquals(3, again.fromCache);
        assertEquals(before + 2, server.requests().size());

        // a cover that can't be had gives no data
        assertNull(EBookStore.downloadUrl("http://covers.example/images/none.png", connections.createConnection(), null));
    }
}
