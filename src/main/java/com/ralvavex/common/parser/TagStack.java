package com.ralvavex.common.parser;

import java.util.Stack;

/**
 * The class TagStack is used to store parsing information about the tags encountered. In a stack,
 * it can be saved to indicate the nested tags encountered in the processed documents.
 */
public class TagStack extends Stack {

    /** Add a tag Id to the stack */
    public void pushTagId(short tagId) {
        // Tag ids are boxed as Short; the getters cast back and fail on any other element type.
        super.push(new Short(tagId));
    }

    /** Removes and returns the top item */
    public short popTagId() {
        return ((Short) pop()).shortValue();
    }

    /** get top without pop it */
    public short peekTagId() {
        return ((Short) peek()).shortValue();
    }

    /** Gets the tag id from the top position. */
    public short getTagIdFromTop(int from) {
        // 0 is the top; from must be below size().
        return ((Short) elementAt(size() - 1 - from)).shortValue();
    }

    /** Gets the tag id according the index value */
    public short getTagIdAtIndex(int index) {
        return ((Short) elementAt(index)).shortValue();
    }
}
