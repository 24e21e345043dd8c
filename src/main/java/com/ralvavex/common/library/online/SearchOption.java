/*
 * An immutable search or paging choice (id, type, start index, page size, title) that save writes
 * and the stream constructor reads back in the same field order.
 */
package com.ralvavex.common.library.online;

import com.ralvavex.common.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SearchOption {
    public static final String TYPE_SEARCH="srch";
    public static final String TYPE_NEXT="next";
    public static final String TYPE_PREV="prev";
    
    private final String title;
    private final String id;
    private final String type;
    private final int startIndex;
    private final int pageSize;
    
    /**
     * A null id or title is only logged, yet save would then throw NullPointerException from
     * writeUTF.
     */
    SearchOption(String id, String type, int startIndex, int pageSize, String title) {
        this.id=id;
        
        this.type=type;
        this.startIndex=startIndex;
        this.pageSize=pageSize;
        this.title=title;
        Log.logIf(8,this.id==null || this.title==null,"must not be");
    }
    public SearchOption(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        this.id = in.readUTF();
        this.type = in.readUTF();
        this.startIndex = in.readInt();    
        this.pageSize = in.readInt();    
        this.title = in.readUTF();    
    }
    public String getTitle() {
        return title;
    }
    /**
     * True only for TYPE_SEARCH; "next", "prev" or a null type give false.
     */
    public boolean isSearch() {
        return TYPE_SEARCH.equals(type);
    }
    public String getType() {
        return type;
    }
    public int getStartIndex() {
        return startIndex;
    }
    public int getPageSize() {
        return pageSize;
    }
    String getID() {
        return id;
    }
    /**
     * Field order here must match the stream constructor: id, type, startIndex, pageSize, title.
     */
    public void save(OutputStream os) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeUTF(id);
        out.writeUTF(type);
        out.writeInt(startIndex);
        out.writeInt(pageSize);
        out.writeUTF(title);
    }
}
