package com.ralvavex.common.library.online;

import com.ralvavex.common.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used like an overview of a Book. It's consists only to principals information about it. It's not the
 * purpose to load whole book here: only little information.
 */
public class BookOverview {

    /**
     * Every String field is non-null once built: the parameter constructor maps null to "" and
     * readUTF never returns null. save() relies on this, because DataOutputStream.writeUTF throws
     * NullPointerException on null.
     */
    private final String bookId ;
    private final String asin;
    private final String sampleUrl;
    private final String title;
    private final String author;
    private final int pages;
    private final int rating;
    private final String price;
    private final boolean sampleAvailable;
    private final String reviewId;
    private final String coverUrl;
    private final String downloadLink;
    private final String detailId;
    private final int position ;

    // current version of file format for serializing to/from stream
    private static final int FORMAT_VERSION = 1;

    /**
     * Constructor used to build (server side) a BookOverview object with following information.
     *
     * @param bookId stringBook unique Id
     * @param sampleUrl String to retrieve the sample to read: Could be null
     * @param title String Title of the Book
     * @param author String Author of the Book:
     * @param pages integer represents the number of pages
     * @param rating Integer. Rating of the book.
     * @param price String describing the price of the book
     * @param position position where to display the book.
     * @param downloadLink String URL of the book's download information.
     * @param coverUrl thumbnail cover URL of the book
     */
    BookOverview(String bookId, String asin, String sampleUrl, String title, String author, int pages, int rating,
            String price, boolean sampleAvailable, String detailId, int position, String reviewId, String downloadLink,
            String coverUrl) {
        // A null id is only logged at level 8. The object is still built, with "" as its id.
        Log.logIf(8, bookId == null, "must not be");
        this.bookId = bookId == null ? "" : bookId;
        this.asin = asin == null ? "" : asin;
        this.sampleUrl = sampleUrl == null ? "" : sampleUrl;
        this.title = title == null ? "" : title;
        this.author = author == null ? "" : author;
        this.pages = pages;
        this.rating = rating;
        Log.logIf(8, price == null, "price null: must not be");
        this.price = price == null ? "" : price;
        this.sampleAvailable = sampleAvailable;
        this.detailId = detailId == null ? "" : detailId;
        this.position = position;
        this.reviewId = reviewId == null ? "" : reviewId;
        this.downloadLink = downloadLink == null ? "" : downloadLink;
        this.coverUrl = coverUrl == null ? "" : coverUrl;
    }

    /**
     * Encapsulate BookId UTF string from Stream information (for example Network)
     *
     * @param is Stream to read the overview from
     * @param newVersion <code>true</code> if the stream starts with a format version
     * @throws IOException when reading from the stream
     */
    public BookOverview(InputStream is, boolean newVersion) throws IOException {
        // The versioned layout starts with an int that must equal FORMAT_VERSION (1). Any other
        // value fails with IOException before any field is read.
        if (newVersion) {
            DataInputStream dis = new DataInputStream(is);
            int fileVersion = dis.readInt();
            if (fileVersion != FORMAT_VERSION)
                throw new IOException("Bad version");
            // This order must match save() exactly. Reordering either one shifts every later field
            // and misreads the stream.
            bookId = dis.readUTF();
            asin = dis.readUTF();
            sampleUrl = dis.readUTF();
            title = dis.readUTF();
            author = dis.readUTF();
            pages = dis.readInt();
            rating = dis.readInt();
            price = dis.readUTF();
            sampleAvailable = dis.readBoolean();
            detailId = dis.readUTF();
            position = dis.readInt();
            reviewId = dis.readUTF();
            downloadLink = dis.readUTF();
            coverUrl = dis.readUTF();
        } else {
            // older format without version header
            DataInputStream dis = new DataInputStream(is);
            // The older layout has no version int and stores the ASIN last rather than second.
            bookId = dis.readUTF();
            sampleUrl = dis.readUTF();
            title = dis.readUTF();
            author = dis.readUTF();
            pages = dis.readInt();
            rating = dis.readInt();
            price = dis.readUTF();
            // This layout holds a UTF string where the versioned layout holds a boolean. That
            // string is consumed here so the following fields stay aligned.
            sampleAvailable = dis.readUTF() != null;
            detailId = dis.readUTF();
            position = dis.readInt();
            reviewId = dis.readUTF();
            downloadLink = dis.readUTF();
            coverUrl = dis.readUTF();
            asin = dis.readUTF();
        }
    }

    /**
     * @return The Book Id
     */
    public String getId() {
        return bookId;
    }

    /**
     * @return <code>true</code> if a sampleUrl is existing
     */
    public boolean hasSampleUrl() {
        // An empty string means there is no sample URL, since null inputs are stored as "".
        return (sampleUrl != null) && !sampleUrl.equals("");
    }

    /**
     * @return The title of the book
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return The name of the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @return The number of pages the book is composed of.
     */
    public int getPages() {
        return pages;
    }

    /**
     * @return The rating of the book.
     */
    public int getRating() {
        return rating;
    }

    /**
     * @return a string describing the price
     */
    public String getPrice() {
        return price;
    }

    /**
     * @return true if a Sample could be read
     */
    public boolean hasSample() {
        // A sample is offered only when the flag is set and an ASIN is present.
        return sampleAvailable && (asin!= null) && (asin.length()!= 0);
    }

    /**
     * @return return <code>true</code> if a reviewId is found
     */
    public boolean hasReviewId() {
        return (reviewId != null) && (reviewId.length() > 0);
    }

    /**
     * @return the review Id
     */
    String getReviewId() {
        return reviewId;
    }

    /**
     * @return the position of the book
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return <code>true</code> if a detailId is found.
     */
    public boolean hasDetailId() {
        return (detailId != null) && (detailId.length() > 0);
    }

    /**
     * @return the URL of the download information
     */
    String getDownloadLink() {
        return downloadLink;
    }

    /**
     * @return the cover URL
     */
    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * @return the detail ID
     */
    String getDetailId() {
        return detailId;
    }

    /**
     * @return ASIN of the book
     */
    public String getAsin() {
        return asin;
    }

    /**
     * Save this overview data to the specified stream.
     *
     * @param os OutputStream to receive the overview
     * @throws IOException if there is a problem writing to the stream
     */
    public void save(OutputStream os) throws IOException {
        // This always writes the versioned layout, so it must be read back with newVersion set to
        // true. writeUTF throws UTFDataFormatException for any string whose modified UTF-8 form
        // exceeds 65535 bytes.
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(FORMAT_VERSION);
        dos.writeUTF(bookId);
        dos.writeUTF(asin);
        dos.writeUTF(sampleUrl);
        dos.writeUTF(title);
        dos.writeUTF(author);
        dos.writeInt(pages);
        dos.writeInt(rating);
        dos.writeUTF(price);
        dos.writeBoolean(sampleAvailable);
        dos.writeUTF(detailId);
        dos.writeInt(position);
        dos.writeUTF(reviewId);
        dos.writeUTF(downloadLink);
        dos.writeUTF(coverUrl);
    }
}
