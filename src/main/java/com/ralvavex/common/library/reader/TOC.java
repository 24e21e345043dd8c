/*
 * Read access to a table of contents made of TOCItem entries, linked as parent, child and sibling,
 * with previous and next stepping and an expanded state for each item; every lookup can throw
 * IOException.
 */
package com.ralvavex.common.library.reader;

import java.io.IOException;

public interface TOC {

    public TOCItem getFirstItem() throws IOException;

    public TOCItem getLastItem() throws IOException;

    public TOCItem getChild(TOCItem parent) throws IOException;

    public TOCItem getParent(TOCItem child) throws IOException;

    public TOCItem getNextSibling(TOCItem sibling) throws IOException;

    public TOCItem getPreviousSibling(TOCItem sibling) throws IOException;

    public TOCItem getFirstChild(TOCItem sibling) throws IOException;

    public boolean isExpanded(TOCItem item) throws IOException;

    public TOCItem getPrevious(TOCItem item) throws IOException;

    public TOCItem getNext(TOCItem item) throws IOException;

}
