/*
 * Walks the store's browsing flow on one connection. It checks the two retailers, where only the
 * first has a commerce id and is the default, then that retailer's details and store data. It then
 * runs a title search paged three books at a time, a search option that searches authors, the
 * related books of one hit with their detail lines and a two-word search. Finally it checks that a
 * one-character search makes no request at all. Every request after the first calls
 * results.expect() so the shared observer starts empty and waits again.
 */
package com.ralvavex.common.library.online;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.system.net.HttpConnection;

import org.junit.jupiter.api.Test;

class StoreTest extends StoreTestBase {

    @Test
    void listsRetailersSearchesPagesAndShowsDetailsWithRelatedBooks() throws Exception {
        HttpConnection connection = connections.createConnection();
        Retailer[] retailers = Retailer.getRetailers(connection, events);
        assertEquals(2, retailers.length);
        assertEquals("Example eBooks", retailers[0].toString());
        assertTrue(retailers[0].hasCommerceId() && retailers[0].isDefault());
        assertFalse(retailers[1].hasCommerceId());
        EBookStoreInfos infos = retailers[0].getDetails(connection, events);
        assertEquals(0x1A3C5E, infos.getBgColor());
        Results results = new Results();
        EBookStore store = new EBookStore(infos, results, connections, utilities);
        byte[] logo = store.fetchStoreData(events);
        // Only the byte at index 1 of the fetched store data is checked, to be 'P'.
        assertEquals('P', logo[1]);

        store.search(null, "ar", "en");
        results.await();
        assertArrayEquals(new String[] {"A Garden Year", "Harbour Lights", "Night Trains"}, results.titles());
        assertArrayEquals(new int[] {2, 2, 3, 0}, results.progress);
        assertEquals("Books 1-3 of 5", results.status);
        SearchOption next = results.option(SearchOption.TYPE_NEXT);
        // The next-page option starts at index 3, right after the three books of the first page,
        // and on the second page the previous option starts at 0.
        assertEquals(3, next.getStartIndex());
        results.expect();
        store.search(next, "ar", "en");
        results.await();
        assertArrayEquals(new String[] {"Stars Above the Sea", "The Quiet Harbour"}, results.titles());
        assertEquals(0, results.option(SearchOption.TYPE_PREV).getStartIndex());

        // The third option received is the author search; passing it with "ray" matches authors
        // rather than titles.
        SearchOption inAuthors = results.options.get(2);
        assertTrue(inAuthors.isSearch());
        assertEquals("Search in authors", inAuthors.getTitle());
        results.expect();
        store.search(inAuthors, "ray", null);
        results.await();
        assertArrayEquals(new String[] {"Stars Above the Sea", "The Salt Road"}, results.titles());

        BookOverview salt = results.books.get(1);
        results.expect();
        store.searchRelated(salt, null, null);
        results.await();
        // Related books of the second author hit come with seven detail lines, the author's name
        // being the second. Progress is {3, 1, 0, 7}, with one related title and two options.
        assertEquals(7, results.details.size());
        assertEquals("Tom Ray", results.details.get(1).getContent());
        assertArrayEquals(new int[] {3, 1, 0, 7}, results.progress);
        assertArrayEquals(new String[] {"Stars Above the Sea"}, results.titles());
        assertEquals(2, results.options.size());

        // two words are searched together
        results.expect();
        store.search(null, "harbour lights", null);
        results.await();
        assertArrayEquals(new String[] {"Harbour Lights"}, results.titles());

        // one character is too little to search: no request is made
        int requests = server.requests().size();
        store.search(null, "a", null);
        // A too-short search never completes, so the test cannot await; it sleeps briefly and
        // compares the server's request count instead.
        Thread.sleep(200);
        assertEquals(requests, server.requests().size());
    }
}
