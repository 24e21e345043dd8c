/*
 * Part of the stand-in for the online e-book store's servers (which can't be had): the store's
 * catalog. A few books with titles, authors, genres, languages, prices and a free sample file
 * each. The sample files are made when the catalog is built, with the engine's own PRCGenerator
 * (authors and the sample flag added with ExtraHeaderData) in a temporary folder; cover and logo
 * images are drawn with java.awt and written as PNG with javax.imageio. The books are not
 * encrypted, so the catalog holds no vouchers for them; a book added with addBook may carry some.
 */
package com.ralvavex.host.store;

import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.SampleBook;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

class StoreCatalog {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** One book of the catalog. */
    static final class Book {
        final String id;
        final String asin;
        final String title;
        final String author;
        final String genre;
        final String language;
        /** Price in cents, 0 for a free book. */
        final int price;
        final int rating;
        /** Declared size of the whole book, in KiB. */
        final int sizeKiB;
        final String description;
        /** Covers of odd-numbered books have their own URL, the others come by the batch request. */
        final boolean coverUrl;
        byte[] file;
        /** Base64 tokens of the book's vouchers, sent with the bought edition. */
        String[] vouchers = new String[0];

        Book(int number, String title, String author, String genre, String language, int price, int rating,
                int sizeKiB, String description) {
            this.id = "b" + number;
            this.asin = String.format("B%09d", number);
            this.title = title;
            this.author = author;
            this.genre = genre;
            this.language = language;
            this.price = price;
            this.rating = rating;
            this.sizeKiB = sizeKiB;
            this.description = description;
            this.coverUrl = number % 2 == 1;
        }

        boolean isFree() {
            return price == 0;
        }

        String priceText() {
            return isFree() ? "Free" : String.format(Locale.ROOT, "$%d.%02d", price / 100, price % 100);
        }

        int sampleKiB() {
            return (file.length + 1023) / 1024;
        }
    }

    private final List<Book> books = new ArrayList<Book>();

    StoreCatalog() throws IOException {
        add("The Quiet Harbour", "Anna Berg", "Fiction", "en", 699, 4, 320,
                "A fishing town waits for a boat that is three days late.");
        add("Harbour Lights", "Anna Berg", "Fiction", "en", 549, 3, 280,
                "The lighthouse keeper's daughter comes home for one winter.");
        add("Stars Above the Sea", "Tom Ray", "Science", "en", 0, 5, 410,
                "How sailors found their way by the night sky.");
        add("A Garden Year", "Lea Moss", "Home", "en", 399, 4, 190,
                "Twelve months of sowing, planting and harvest in a small garden.");
        add("The Salt Road", "Tom Ray", "History", "en", 799, 4, 530,
                "The old trade routes that carried salt across the mountains.");
        add("Le Petit Jardin", "Lea Moss", "Home", "fr", 299, 3, 150,
                "Un petit jardin sur un balcon, saison par saison.");
        add("Night Trains", "Omar Vale", "Fiction", "en", 0, 2, 240,
                "Stories told between midnight and dawn on sleeper trains.");
        File folder = Files.createTempDirectory("store-samples").toFile();
        try {
            FolderPDBFactory factory = new FolderPDBFactory(folder);
            for (Book book : books) {
                book.file = sampleFile(factory, folder, book);
            }
        } finally {
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            folder.delete();
        }
    }

    private void add(String title, String author, String genre, String language, int price, int rating, int sizeKiB,
            String description) {
        books.add(new Book(books.size() + 1, title, author, genre, language, price, rating, sizeKiB, description));
    }

    /** Adds a book with the given file and vouchers (a book the store sells as it is); returns it. */
    synchronized Book addBook(String title, String author, byte[] file, byte[][] vouchers) {
        Book book = new Book(books.size() + 1, title, author, "Fiction", "en", 199, 3, (file.length + 1023) / 1024, title);
        book.file = file;
        book.vouchers = new String[vouchers.length];
        for (int i = 0; i < vouchers.length; i++) {
            book.vouchers[i] = Base64.getEncoder().encodeToString(vouchers[i]);
        }
        books.add(book);
        return book;
    }

    synchronized Book find(String id) {
        for (Book book : books) {
            if (book.id.equals(id)) {
                return book;
            }
        }
        return null;
    }

    synchronized Book findByAsin(String asin) {
        for (Book book : books) {
            if (book.asin.equals(asin)) {
                return book;
            }
        }
        return null;
    }

    /**
     * The books matching the terms (in the title, the author or either, as "in" says; all books when
     * terms is null), in the language if one is given, only free ones if freeOnly; sorted by title.
     */
    synchronized List<Book> search(String terms, String in, String lang, boolean freeOnly) {
        String t = terms == null ? null : terms.toLowerCase(Locale.ROOT);
        List<Book> found = new ArrayList<Book>();
        for (Book book : books) {
            boolean match = t == null
                    || (!"author".equals(in) && book.title.toLowerCase(Locale.ROOT).contains(t))
                    || (!"title".equals(in) && book.author.toLowerCase(Locale.ROOT).contains(t));
            if (match && accepts(book, lang, freeOnly)) {
                found.add(book);
            }
        }
        found.sort(Comparator.comparing((Book b) -> b.title.toLowerCase(Locale.ROOT)));
        return found;
    }

    /**
     * The books related to book: by the same author ("author"), of the same genre ("genre"), or
     * either (null); never the book itself; sorted by title.
     */
    synchronized List<Book> related(Book book, String rel, String lang, boolean freeOnly) {
        List<Book> found = new ArrayList<Book>();
        for (Book other : books) {
            boolean match = (!"genre".equals(rel) && other.author.equals(book.author))
                    || (!"author".equals(rel) && other.genre.equals(book.genre));
            if (other != book && match && accepts(other, lang, freeOnly)) {
                found.add(other);
            }
        }
        found.sort(Comparator.comparing((Book b) -> b.title.toLowerCase(Locale.ROOT)));
        return found;
    }

    private static boolean accepts(Book book, String lang, boolean freeOnly) {
        return (lang == null || lang.isEmpty() || book.language.equals(lang)) && (!freeOnly || book.isFree());
    }

    /** The free sample of the book, written by PRCGenerator, then given its author and sample flag. */
    private static byte[] sampleFile(FolderPDBFactory factory, File folder, Book book) throws IOException {
        PRCGenerator generator = new PRCGenerator(factory);
        generator.appendHeader("<html><head><title>" + book.title + "</title></head><body>");
        generator.appendHeader("<h1>" + book.title + "</h1><p><i>by " + book.author + "</i></p>");
        generator.appendHeader("<p>" + book.description + "</p><h2>Chapter One</h2>");
        generator.appendHeader("<p>The first pages of " + book.title + " open here. " + book.description
                + " The rest of the book is waiting in the store.</p>");
        generator.appendHeader("<p>This is the end of the free sample.</p></body></html>");
        String id = new File(folder, book.id + ".prc").getPath();
        try {
            generator.writePdb(id, book.title);
            // room for the metadata, and for what the downloader adds to it
            SampleBook.addMetadata(factory, id, book.title, book.author, 1, 256);
        } catch (Exception e) {
            throw new IOException("sample of " + book.id + " not made", e);
        }
        return Files.readAllBytes(new File(id).toPath());
    }

    /** A PNG image of the given size, in colours of its own for each key. */
    static byte[] image(String key, int width, int height) {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = key.hashCode();
        g.setColor(new Color(0x404040 | (hash & 0xBFBFBF)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0xF0F0F0));
        g.fillRect(image.getWidth() / 8, image.getHeight() / 4, image.getWidth() * 3 / 4, image.getHeight() / 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
