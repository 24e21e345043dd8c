/*
 * Holds a store's display settings (a logo string and three colour ints) and five URL strings. It
 * is built either by Retailer.getDetails or from a stream that save wrote earlier. The stream
 * constructor and save must keep the same field order, strings with writeUTF and colours with
 * writeInt, or a stored record reads back shifted.
 */
package com.ralvavex.common.library.online;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EBookStoreInfos {
    private final String retailerId;
    private final String logo;
    private final int bgColor;
    private final int titleColor;
    private final int bgColor2;
    private final String searchUrl;
    private final String bookDetailsUrl;
    private final String sampleUrl;
    private final String buyUrl;
    private final String freeBookUrl;
    
    /**
     * retailerId is the commerce id of the Retailer that fetched the details, and the logo or any
     * URL may be null when the store's reply lacked it.
     */
    EBookStoreInfos(String retailerId, String logo, int bgColor, int titleColor, int bgColor2, String searchUrl, String bookDetailsUrl, String sampleUrl, String buyUrl, String freeBookUrl) {
        this.retailerId = retailerId;
        this.logo = logo;
        this.bgColor = bgColor;
        this.titleColor = titleColor;
        this.bgColor2 = bgColor2;
        this.searchUrl = searchUrl;
        this.bookDetailsUrl = bookDetailsUrl;
        this.sampleUrl = sampleUrl;
        this.buyUrl = buyUrl;
        this.freeBookUrl = freeBookUrl;

    }
    /**
     * Reads the layout written by save; a stream that ends early throws EOFException and no object
     * is built.
     */
    public EBookStoreInfos(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        this.retailerId = in.readUTF();
        this.logo = in.readUTF();
        this.bgColor = in.readInt();
        this.titleColor = in.readInt();
        this.bgColor2 = in.readInt();
        this.searchUrl = in.readUTF();
        this.bookDetailsUrl = in.readUTF();
        this.sampleUrl = in.readUTF();
        this.buyUrl = in.readUTF();
        this.freeBookUrl = in.readUTF();
    }
    public String getRetailerId() {
        return retailerId;
    }
    String getLogo() {
        return logo;
    }
    public int getBgColor() {
        return this.bgColor;
    }
    public int getTitleColor() {
        return this.titleColor;
    }
    public int getBgColor2() {
        return this.bgColor2;
    }
    String getSearchUrl() {
        return searchUrl;
    }
    String getBookDetailsUrl() {
        return bookDetailsUrl;
    }
    String getSampleUrl() {
        return sampleUrl;
    }
    String getBuyUrl() {
        return buyUrl;
    }
    String getFreeBookUrl() {
        return freeBookUrl;
    }
    /**
     * Every string field must be non-null, since writeUTF throws NullPointerException on null, and
     * each must encode to at most 65535 bytes. The stream is neither flushed nor closed here.
     */
    public void save(OutputStream os) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeUTF(retailerId);
        out.writeUTF(logo);
        out.writeInt(bgColor);
        out.writeInt(titleColor);
        out.writeInt(bgColor2);
        out.writeUTF(searchUrl);
        out.writeUTF(bookDetailsUrl);
        out.writeUTF(sampleUrl);
        out.writeUTF(buyUrl);
        out.writeUTF(freeBookUrl);        
    }
    /**
     * Two records are equal when their retailer ids match, whatever their colours or URLs; a null
     * retailerId on this object makes the call throw NullPointerException.
     */
    public boolean equals(Object o) {
        if ((o instanceof EBookStoreInfos)&&retailerId.equals(((EBookStoreInfos)o).retailerId)) {
            return true;
        }
        return false;
    }
}
