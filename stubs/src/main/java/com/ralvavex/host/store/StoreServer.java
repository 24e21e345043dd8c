/*
 * Stand-in for the online e-book store's servers (the store web services at www.ebookstore.example
 * and the cover service at covers.example, which can't be had): a small HTTP server on 127.0.0.1
 * over the JDK's com.sun.net.httpserver, answering by path whatever the Host, so that clients reach
 * it through the JVM's http.proxyHost/http.proxyPort. It does the work over its own StoreCatalog:
 * - retailer list, store details and logo;
 * - search (terms in titles and/or authors, language, pages of PAGE_SIZE books with next/previous
 *   options), book details with related books (same author and/or genre, in pages);
 * - covers: the batch reply (a count byte, then an int size and the PNG bytes per id) and single
 *   cover images;
 * - book info (download links and Base64 voucher tokens) and the book download, with ranges.
 * Sign-in and billing are stand-ins: one account, set when the server starts, can log on (others
 * are refused); a device is added to it by its PID; a buy link buys nothing (unpaid); the account
 * owns only the books markBought gives it. The bought edition of a book is the file the catalog
 * holds for it.
 * Start: java -cp <classes> com.ralvavex.host.store.StoreServer PORT [USER PASSWORD]
 */
package com.ralvavex.host.store;

import com.ralvavex.host.store.StoreCatalog.Book;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every request goes to handle, which records its path and raw query in requests, decodes the
 * query into parameters and picks a handler by exact path or, for images, logos and mobilestore
 * pages, by path segments; anything else gets 404, and a RuntimeException gets 500. Handlers build
 * XML in a StringBuilder that xml opens and sendXml closes, escaping values through esc, and send
 * writes the body. The account's token, devices and bought list, and the request log, are read and
 * changed under the server's own lock, since the cached thread pool may run several exchanges at
 * once. Each logon replaces the token, so adddevice, getbooklist and downloads of owned books need
 * the token from the latest logon, and start must run before stop.
 */
public class StoreServer {

    /** Books per result page. */
    public static final int PAGE_SIZE = 3;

    private static final String STORE_HOST = "http://www.ebookstore.example";
    private static final String COVER_HOST = "http://covers.example";
    private static final String BOOKS = STORE_HOST + "/webservices/books/";
    private static final String XML_TYPE = "text/xml; charset=utf-8";
    private static final String HTML_TYPE = "text/html; charset=utf-8";
    private static final String BOOK_TYPE = "application/x-ralvavex-ebook";

    /** A retailer: store 1 sells every book and has accounts; store 2 gives the free books only. */
    private static final class Store {
        final int number;
        final String name;
        final String commerceId;
        final boolean freeOnly;

        Store(int number, String name, String commerceId, boolean freeOnly) {
            this.number = number;
            this.name = name;
            this.commerceId = commerceId;
            this.freeOnly = freeOnly;
        }

        String url(String page) {
            return STORE_HOST + "/mobilestore/" + number + "/" + page + ".asp";
        }
    }

    private static final class Account {
        final String user;
        final String password;
        final String userId;
        final List<String> devices = new ArrayList<String>();
        final List<String> bought = new ArrayList<String>();
        String token;

        Account(String user, String password, String userId) {
            this.user = user;
            this.password = password;
            this.userId = userId;
        }
    }

    private final Store[] stores = {
        new Store(1, "Example eBooks", "RALVAVEX_0123", false),
        new Store(2, "Free Shelf", "", true),
    };
    private final StoreCatalog catalog;
    private final Account account;
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;
    private ExecutorService executor;

    /** A store whose one account is user with password; its catalog is made here. */
    public StoreServer(String user, String password) throws IOException {
        catalog = new StoreCatalog();
        account = new Account(user, password, "U" + Math.abs(user.hashCode() % 100000));
    }

    /** Listens on 127.0.0.1:port (0 for any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The requests answered so far, each as path?query. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Billing stand-in: the account of user now owns the book. */
    public synchronized void markBought(String user, String bookId) {
        if (account.user.equals(user) && catalog.find(bookId) != null && !account.bought.contains(bookId)) {
            account.bought.add(bookId);
        }
    }

    /** Adds a book sold as the given file, with the given vouchers; returns its id. */
    public String addBook(String title, String author, byte[] file, byte[][] vouchers) {
        return catalog.addBook(title, author, file, vouchers).id;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            synchronized (this) {
                requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
            }
            Map<String, String> p = params(uri.getRawQuery());
            String[] parts = path.split("/");
            if (path.equals("/webservices/retailers/getlist.asp")) {
                retailers(ex);
            } else if (path.equals("/webservices/users/mlogon.asp")) {
                logon(ex, p);
            } else if (path.equals("/webservices/users/adddevice.asp")) {
                addDevice(ex, p);
            } else if (path.equals("/webservices/users/getbooklist.asp")) {
                bookList(ex, p);
            } else if (path.equals("/webservices/books/bookinfo.asp")) {
                bookInfo(ex, p);
            } else if (path.equals("/webservices/books/download.asp") || path.equals("/webservices/books/mirror/download.asp")) {
                download(ex, p);
            } else if (path.equals("/webservicesv2/getcovers.aspx")) {
                covers(ex, p);
            } else if (parts.length == 3 && parts[1].equals("images") && parts[2].endsWith(".png")
                    && catalog.findByAsin(parts[2].substring(0, parts[2].length() - 4)) != null) {
                send(ex, 200, "image/png", StoreCatalog.image(parts[2].substring(0, parts[2].length() - 4), 200, 300));
            } else if (parts.length == 3 && parts[1].equals("logos") && store(parts[2].replace(".png", "")) != null) {
                send(ex, 200, "image/png", StoreCatalog.image(parts[2], 160, 40));
            } else if (parts.length == 4 && parts[1].equals("mobilestore") && store(parts[2]) != null) {
                storePage(ex, store(parts[2]), parts[3], p);
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, HTML_TYPE, bytes("<html><body>Server error</body></html>"));
        } finally {
            ex.close();
        }
    }

    private Store store(String number) {
        for (int i = 0; i < stores.length; i++) {
            if (String.valueOf(stores[i].number).equals(number)) {
                return stores[i];
            }
        }
        return null;
    }

    private void storePage(HttpExchange ex, Store store, String page, Map<String, String> p) throws IOException {
        if (page.equals("store.asp")) {
            storeDetails(ex, store);
        } else if (page.equals("search.asp")) {
            search(ex, store, p);
        } else if (page.equals("details.asp")) {
            details(ex, store, p);
        } else if (page.equals("sample.asp") || page.equals("free.asp") || page.equals("buy.asp")) {
            bookPage(ex, store, page, p);
        } else {
            notFound(ex);
        }
    }

    private void retailers(HttpExchange ex) throws IOException {
        StringBuilder x = xml("Retailers");
        for (int i = 0; i < stores.length; i++) {
            x.append("<Retailer>\n");
            leaf(x, "Name", stores[i].name);
            leaf(x, "CommerceID", stores[i].commerceId);
            leaf(x, "MobileStoreURL", stores[i].url("store"));
            x.append("</Retailer>\n");
        }
        sendXml(ex, x, "Retailers");
    }

    private void storeDetails(HttpExchange ex, Store store) throws IOException {
        StringBuilder x = xml(null);
        x.append("<Retailer logo=\"").append(esc(COVER_HOST + "/logos/" + store.number + ".png"))
                .append("\" bgcolor=\"#1A3C5E\" titlecolor=\"#FFFFFF\" bgcolor2=\"#E8EEF4\">\n");
        href(x, "SearchUrl", store.url("search"));
        href(x, "BookDetailsUrl", store.url("details"));
        href(x, "SampleUrl", store.url("sample"));
        href(x, "BuyUrl", store.url("buy"));
        href(x, "FreeBookUrl", store.url("free"));
        sendXml(ex, x, "Retailer");
    }

    private void search(HttpExchange ex, Store store, Map<String, String> p) throws IOException {
        String terms = p.get("search");
        String in = p.get("in");
        List<Book> found = catalog.search(terms, in, p.get("lang"), store.freeOnly);
        int start = start(p, found.size());
        StringBuilder x = xml(null);
        x.append("<EbookStore nbItm=\"").append(PAGE_SIZE).append("\" nbOpt=\"").append(pages(found.size())).append("\">\n");
        leaf(x, "Title", found.isEmpty() ? "No book found"
                : "Books " + (start + 1) + "-" + Math.min(start + PAGE_SIZE, found.size()) + " of " + found.size());
        items(x, found, start, null);
        x.append("<Select>\n");
        paging(x, found.size(), start, in == null ? "" : "in=" + in + "&");
        opt(x, "in=title", "srch", -1, "Search in titles");
        opt(x, "in=author", "srch", -1, "Search in authors");
        x.append("</Select>\n");
        sendXml(ex, x, "EbookStore");
    }

    private void details(HttpExchange ex, Store store, Map<String, String> p) throws IOException {
        Book book = catalog.find(p.get("bookId"));
        if (book == null || (store.freeOnly && !book.isFree())) {
            notFound(ex);
            return;
        }
        String rel = p.get("rel");
        List<Book> related = catalog.related(book, rel, p.get("lang"), store.freeOnly);
        int start = start(p, related.size());
        String[][] details = {
            {"Title", book.title}, {"Author", book.author}, {"Genre", book.genre}, {"Language", book.language},
            {"Price", book.priceText()}, {"Rating", book.rating + "/5"}, {"Description", book.description},
        };
        StringBuilder x = xml(null);
        x.append("<BookDetails nbOpt=\"").append(pages(related.size())).append("\" nbDetails=\"").append(details.length).append("\">\n");
        leaf(x, "Title", book.title);
        x.append("<Details>\n");
        for (int i = 0; i < details.length; i++) {
            x.append("<Detail title=\"").append(esc(details[i][0])).append("\">").append(esc(details[i][1])).append("</Detail>\n");
        }
        x.append("</Details>\n");
        items(x, related, start, null);
        x.append("<Select>\n");
        paging(x, related.size(), start, rel == null ? "" : "rel=" + rel + "&");
        opt(x, "rel=author", "norm", -1, "More by " + book.author);
        opt(x, "rel=genre", "norm", -1, "More in " + book.genre);
        x.append("</Select>\n");
        sendXml(ex, x, "BookDetails");
    }

    /** A page for the browser: the book's sample or free page, or the (unpaid) buy page. */
    private void bookPage(HttpExchange ex, Store store, String page, Map<String, String> p) throws IOException {
        Book book = catalog.find(p.get("bookId"));
        if (book == null || (store.freeOnly && !book.isFree())) {
            notFound(ex);
            return;
        }
        String text;
        if (page.equals("buy.asp")) {
            boolean known;
            synchronized (this) {
                known = account.userId.equals(p.get("userId")) && account.user.equals(p.get("username"));
            }
            text = known ? "Payment for " + esc(book.title) + " (" + book.priceText() + ") was not made: nothing was bought."
                    : "Log on to buy " + esc(book.title) + ".";
        } else {
            text = esc(book.title) + " by " + esc(book.author) + ", " + book.priceText() + ". " + esc(book.description)
                    + " <a href=\"" + esc(BOOKS + "download.asp?bookId=" + book.id + "&edition=sample") + "\">Sample</a>";
        }
        send(ex, 200, HTML_TYPE, bytes("<html><body><h1>" + esc(store.name) + "</h1><p>" + text + "</p></body></html>"));
    }

    private synchronized void logon(HttpExchange ex, Map<String, String> p) throws IOException {
        StringBuilder x = xml("Logon");
        if (!stores[0].commerceId.equals(p.get("CommerceID")) || !account.user.equals(p.get("Username"))
                || !account.password.equals(p.get("Password"))) {
            leaf(x, "Code", "-1");
            leaf(x, "Description", "Wrong user name or password");
        } else {
            account.token = UUID.randomUUID().toString().replace("-", "");
            boolean known = account.devices.contains(p.get("PID"));
            leaf(x, "Code", "0");
            leaf(x, "Description", "Logged on");
            leaf(x, "Token", account.token);
            leaf(x, "UserId", account.userId);
            leaf(x, "PIDStatus", known ? "0" : "5");
            leaf(x, "PIDStatusDescription", known ? "Device registered" : "Unknown device");
        }
        sendXml(ex, x, "Logon");
    }

    private synchronized void addDevice(HttpExchange ex, Map<String, String> p) throws IOException {
        StringBuilder x = xml("AddDevice");
        String pid = p.get("DevicePID");
        if (!loggedOn(p.get("Token")) || pid == null || pid.isEmpty()) {
            leaf(x, "Code", "-1");
            leaf(x, "Description", "Not logged on, or no device PID");
        } else {
            if (!account.devices.contains(pid)) {
                account.devices.add(pid);
            }
            leaf(x, "Code", "0");
            leaf(x, "Description", "Device added");
        }
        sendXml(ex, x, "AddDevice");
    }

    private void bookList(HttpExchange ex, Map<String, String> p) throws IOException {
        List<Book> owned = new ArrayList<Book>();
        String token = p.get("Token");
        synchronized (this) {
            if (!loggedOn(token)) {
                send(ex, 403, HTML_TYPE, bytes("<html><body>Not logged on</body></html>"));
                return;
            }
            for (String id : account.bought) {
                owned.add(catalog.find(id));
            }
        }
        StringBuilder x = xml(null);
        x.append("<Items nbItm=\"").append(owned.size()).append("\">\n");
        for (Book book : owned) {
            item(x, book, token);
        }
        sendXml(ex, x, "Items");
    }

    /** The files of a book: its sample, or with the token of an account that bought it, the book. */
    private void bookInfo(HttpExchange ex, Map<String, String> p) throws IOException {
        Book book = catalog.find(p.get("bookId"));
        String token = p.get("Token");
        if (book == null || (token != null && !owns(token, book))) {
            notFound(ex);
            return;
        }
        String query = "bookId=" + book.id + (token == null ? "&edition=sample" : "&Token=" + token);
        StringBuilder x = xml("BookInfo");
        leaf(x, "BookID", book.id);
        leaf(x, "CommerceID", stores[0].commerceId);
        x.append("<File>\n");
        leaf(x, "DownloadLink", BOOKS + "download.asp?" + query);
        leaf(x, "DownloadLink2", BOOKS + "mirror/download.asp?" + query);
        leaf(x, "Voucher", token == null ? "" : String.join("\n", book.vouchers));
        leaf(x, "BookTitle", book.title);
        x.append("</File>\n");
        sendXml(ex, x, "BookInfo");
    }

    /** The book file, whole (200) or the range the Range header asks for (206). */
    private void download(HttpExchange ex, Map<String, String> p) throws IOException {
        Book book = catalog.find(p.get("bookId"));
        String token = p.get("Token");
        if (book == null || (token == null ? !"sample".equals(p.get("edition")) : !owns(token, book))) {
            notFound(ex);
            return;
        }
        byte[] file = book.file;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=") || range.indexOf(',') >= 0) {
            send(ex, 200, BOOK_TYPE, file);
            return;
        }
        String[] ends = range.substring(6).trim().split("-", -1);
        long from;
        long to;
        try {
            from = ends[0].isEmpty() ? file.length - Long.parseLong(ends[1]) : Long.parseLong(ends[0]);
            to = ends[0].isEmpty() || ends[1].isEmpty() ? file.length - 1 : Math.min(Long.parseLong(ends[1]), file.length - 1);
        } catch (NumberFormatException e) {
            from = -1;
            to = -1;
        }
        if (from < 0 || from >= file.length || to < from) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(ex, 416, BOOK_TYPE, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(file, (int) from, part, 0, part.length);
        send(ex, 206, BOOK_TYPE, part);
    }

    /** The covers of the ids (comma separated), each fitted into maxw x maxh; size 0 for an unknown id. */
    private void covers(HttpExchange ex, Map<String, String> p) throws IOException {
        String[] ids = p.get("ids") == null ? new String[0] : p.get("ids").split(",", -1);
        int maxw = number(p.get("maxw"), 120);
        int maxh = number(p.get("maxh"), 180);
        int width = Math.min(maxw, maxh * 2 / 3);
        if (ids.length > 255) {
            send(ex, 400, HTML_TYPE, bytes("<html><body>Too many ids</body></html>"));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(ids.length);
        for (int i = 0; i < ids.length; i++) {
            if (catalog.findByAsin(ids[i]) == null) {
                out.writeInt(0);
            } else {
                byte[] image = StoreCatalog.image(ids[i], width, width * 3 / 2);
                out.writeInt(image.length);
                out.write(image);
            }
        }
        send(ex, 200, "application/octet-stream", bytes.toByteArray());
    }

    private boolean loggedOn(String token) {
        return token != null && token.equals(account.token);
    }

    private synchronized boolean owns(String token, Book book) {
        return loggedOn(token) && account.bought.contains(book.id);
    }

    /** The items of one page, starting at start; with a token, the books are the account's own. */
    private void items(StringBuilder x, List<Book> books, int start, String token) {
        int end = Math.min(start + PAGE_SIZE, books.size());
        x.append("<Items nbItm=\"").append(end - start).append("\">\n");
        for (int i = start; i < end; i++) {
            item(x, books.get(i), token);
        }
        x.append("</Items>\n");
    }

    private void item(StringBuilder x, Book book, String token) {
        x.append("<Item id=\"").append(book.id).append("\" ebbId=\"").append(book.asin).append("\" allowRelated=\"1\">\n");
        leaf(x, "Name", book.title);
        leaf(x, "Author", book.author);
        leaf(x, "Rating", String.valueOf(book.rating));
        leaf(x, "Size", String.valueOf(book.sizeKiB));
        leaf(x, "Price", book.priceText());
        if (token == null && !book.isFree()) {
            x.append("<Buy/>\n");
        }
        x.append("<Sample size=\"").append(book.sampleKiB()).append("\">bookId=").append(book.id).append("</Sample>\n");
        if (book.isFree()) {
            leaf(x, "Free", "bookId=" + book.id);
        }
        leaf(x, "DownloadLink", BOOKS + "bookinfo.asp?bookId=" + book.id + (token == null ? "" : "&Token=" + token));
        if (book.coverUrl) {
            x.append("<Cover href=\"").append(esc(COVER_HOST + "/images/" + book.asin + ".png")).append("\" mobiBookId=\"")
                    .append(book.asin).append("\"/>\n");
        } else {
            x.append("<Cover mobiBookId=\"").append(book.asin).append("\"/>\n");
        }
        x.append("</Item>\n");
    }

    /** Previous and next page options, their ids keeping the request's own options (prefix). */
    private static void paging(StringBuilder x, int total, int start, String prefix) {
        if (start > 0) {
            int previous = Math.max(0, start - PAGE_SIZE);
            opt(x, prefix + "start=" + previous, "prev", previous, "Previous page");
        }
        if (start + PAGE_SIZE < total) {
            opt(x, prefix + "start=" + (start + PAGE_SIZE), "next", start + PAGE_SIZE, "Next page");
        }
    }

    private static void opt(StringBuilder x, String id, String type, int startIndex, String title) {
        x.append("<Opt id=\"").append(esc(id)).append("\" type=\"").append(type).append("\"");
        if (startIndex >= 0) {
            x.append(" nbOpt=\"").append(startIndex).append("\" nbItm=\"").append(PAGE_SIZE).append("\"");
        }
        x.append(">").append(esc(title)).append("</Opt>\n");
    }

    private static int start(Map<String, String> p, int total) {
        int start = number(p.get("start"), 0);
        return start < 0 || start >= total ? 0 : start;
    }

    private static int pages(int total) {
        return (total + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    private static int number(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static StringBuilder xml(String root) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (root != null) {
            x.append("<").append(root).append(">\n");
        }
        return x;
    }

    private static void leaf(StringBuilder x, String name, String text) {
        x.append("<").append(name).append(">").append(esc(text)).append("</").append(name).append(">\n");
    }

    private static void href(StringBuilder x, String name, String url) {
        x.append("<").append(name).append(" href=\"").append(esc(url)).append("\"/>\n");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                params.put(decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq)), decode(eq < 0 ? "" : pairs[i].substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return text;
        }
    }

    private static void sendXml(HttpExchange ex, StringBuilder x, String root) throws IOException {
        x.append("</").append(root).append(">\n");
        send(ex, 200, XML_TYPE, bytes(x.toString()));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, HTML_TYPE, bytes("<html><body>Not found</body></html>"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** Runs the store on 127.0.0.1:PORT (default 8080) with the account USER/PASSWORD (default reader/secret). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String user = args.length > 2 ? args[1] : "reader";
        String password = args.length > 2 ? args[2] : "secret";
        StoreServer server = new StoreServer(user, password);
        port = server.start(port);
        System.out.println("Store stand-in on 127.0.0.1:" + port + " (account " + user + "/" + password
                + "); clients use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
        Thread.currentThread().join();
    }
}
