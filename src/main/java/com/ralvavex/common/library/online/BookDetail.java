/*
 * Holds a title and a content string and serializes them as an int version followed by both
 * strings in DataOutputStream UTF form. The stream constructor reads the same layout back and
 * rejects any other version with IOException.
 */
package com.ralvavex.common.library.online;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BookDetail {
    private final String title;
    private final String content;
    static private final int VERSION = 1;

    public BookDetail(String pTitle, String pContent) {
        this.title = pTitle;
        this.content = pContent;
    }

    public BookDetail(InputStream pIn) throws IOException {
        final DataInputStream dis = new DataInputStream(pIn);
        final int version = dis.readInt();
        if (version != VERSION) {
            throw new IOException("Bad version");
        }
        title = dis.readUTF();
        content = dis.readUTF();
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void save(OutputStream pOut) throws IOException {
        final DataOutputStream dos = new DataOutputStream(pOut);
        dos.writeInt(VERSION);
        // writeUTF limits each string to 65535 encoded bytes.
        dos.writeUTF(title);
        dos.writeUTF(content);
    }
}
