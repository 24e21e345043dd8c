/*
 * Drives the account flow against the local store server. A logon with a wrong password is
 * refused, and a correct logon from an unregistered device reports an unknown device until
 * addDevice registers that device id. The next logon then succeeds. The account's books are listed
 * through the shared Results observer, and the store's buy link is followed without paying. The
 * returned page and a second listing show that nothing was bought, and only after the server marks
 * the book bought does a third listing show its title.
 */
package com.ralvavex.common.library.online;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.system.net.HttpConnection;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class AccountTest extends StoreTestBase {

    /**
     * The device id sent with every logon; addDevice registers this same value, which is why the
     * second correct logon returns LOGON_OK.
     */
    private static final String PID = "PID0042";

    @Test
    void logsOnAddsTheDeviceListsPurchasesAndBuysNothingUnpaid() throws Exception {
        HttpConnection connection = connections.createConnection();
        Retailer shop = Retailer.getRetailers(connection, events)[0];
        UserAccount refused = Retailer.logon(shop.getId(), USER, "wrong", PID, connection, events);
        assertFalse(refused.isLoggedIn());
        assertEquals(UserAccount.LOGON_FAILED, refused.getCode());

        UserAccount account = Retailer.logon(shop.getId(), USER, PASSWORD, PID, connection, events);
        assertTrue(account.isLoggedIn());
        assertEquals(UserAccount.LOGON_UNKNOWN_DEVICE, account.getCode());
        assertEquals(UserAccount.ADD_DEVICE_OK, account.addDevice("Reader", "Kitchen reader", PID, connection, events));
        account = Retailer.logon(shop.getId(), USER, PASSWORD, PID, connection, events);
        assertEquals(UserAccount.LOGON_OK, account.getCode());

        Results results = new Results();
        account.startBookList(connection, results, utilities);
        // An empty library still reports progress as current page 1, total pages 0, page size 0
        // and total count 0.
        assertArrayEquals(new int[] {1, 0, 0, 0}, results.await().progress);
        assertEquals(0, results.books.size());

        EBookStore store = new EBookStore(shop.getDetails(connection, events), results, connections, utilities);
        String buy = store.getBuyUrl("b1", account, "Example eBooks");
        String page = new String(EBookStore.downloadUrl(buy, connection, events), StandardCharsets.UTF_8);
        assertTrue(page.contains("nothing was bought"), page);
        // Clears the lists and replaces the one-shot latch; without it the next await would return
        // at once with the previous listing's books.
        results.expect();
        account.startBookList(connection, results, utilities);
        assertEquals(0, results.await().books.size());

        // From here on the server counts the book as bought, so the next listing of the same
        // account includes it.
        server.markBought(USER, "b1");
        results.expect();
        account.startBookList(connection, results, utilities);
        assertArrayEquals(new String[] {"The Quiet Harbour"}, results.await().titles());
    }
}
