/*
 * Abstract parser that subclasses build on an EBookLexer held in lexer, to which setPosition
 * forwards positioning. Subclasses supply token stepping through next and current, plus text,
 * tags, styles, seeking, and saving and restoring state as bytes.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.common.parser.styles.StyleStack;

import java.io.IOException;

public abstract class EBookParser
{

    /**
     * These are result codes shared with the lexer. For example, EBookLexer.classifyChar returns
     * STATE_5 for a leading zero-width non-joiner or ideographic char, and STATE_1 otherwise.
     */
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_7 = 7;
    public static final int STATE_8 = 8;
    protected EBookLexer lexer;

    public void setPosition(int pos)
    {
        lexer.setPosition(pos);
    }

    public abstract int getPosition();

    public abstract AttributeStack getTagsProperties();

    public abstract int next();

    public abstract int current();

    public abstract StrDescriptor getText();

    public abstract void setMultiJumpTableMode(boolean flag);

    public abstract short getTag(boolean isClosing[], boolean isEmpty[]);

    public abstract StyleDescriptor getStyle();

    public abstract byte[] saveState(TagAndAttributeStack tagAndAttributeStack, int currentPosition)
            throws IOException;

    public abstract void restoreState(byte data[])
            throws IOException;

    public abstract boolean seek(int startOffset, boolean bodyMode, StyleDescriptor baseStyle);

    public abstract void seek(int startOffset, int limit, StyleDescriptor baseStyle, TagStack tagStack, StyleStack styleStack);
}
