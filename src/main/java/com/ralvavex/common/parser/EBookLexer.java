/*
 * Splits an EBook's text into tokens by running EllieLexer's transition tables over the book's
 * buffers, which EBook hands out one at a time by absolute position. The state shared by all
 * methods is currentBuffer, position (the index into its text) and bufferPosition (where the next
 * buffer is fetched). While a token is lexed, its text collects in lexParts as descriptors over
 * buffer text; when a token crosses a buffer end, the slice so far is stored and fetchBuffer folds
 * the stored parts into one copied descriptor. After lexing, callers read the parts or decode them
 * with decodeEntity/decodeEntities. Those use findEntity to locate '&' sequences across parts and
 * resolveEntityValue to turn them into characters through the ternary-tree tables.
 */
package com.ralvavex.common.parser;

import com.ibm.icu.lang.UCharacter;
import com.ralvavex.common.UnicodeWestern;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.log.Log;

import java.io.PrintStream;
import java.util.Vector;

public class EBookLexer extends EllieLexer.State implements LexingTables
{

    /**
     * Strings that start with '<' or a space are printed with no newline, and other strings are
     * printed with println. Empty strings and strings that start with CR or LF are dropped, and
     * any Throwable from printing is swallowed.
     */
    private static void printDebug( String str)
    {
        try
        {
            if( str.length()<=0)
                return ;
            char c = str.charAt(0);
            if(c=='\r' || c=='\n')
                return ;
            if(c=='<' || c==' ')
                debugStream.print(str);
            else
                debugStream.println(str);
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Text of the token being lexed, as descriptors in order. It is cleared by resetLexer at the
     * start of each lexToken and merged into one descriptor whenever a new buffer is fetched.
     */
    final public Vector lexParts = new Vector();
    private final EllieLexer lexer;
    private static final boolean DEBUG_ENABLED = false;
    private static final PrintStream debugStream = System.out;
    /**
     * TOKEN_2 through TOKEN_87 run consecutively from 1 to 86. TOKEN_1 has the same value, 3, as
     * TOKEN_4, and TOKEN_88 has the same value, 30, as TOKEN_31.
     */
    public static final int TOKEN_1 = 3;
    public static final int TOKEN_2 = 1;
    public static final int TOKEN_3 = 2;
    public static final int TOKEN_4 = 3;
    public static final int TOKEN_5 = 4;
    public static final int TOKEN_6 = 5;
    public static final int TOKEN_7 = 6;
    public static final int TOKEN_8 = 7;
    public static final int TOKEN_9 = 8;
    public static final int TOKEN_10 = 9;
    public static final int TOKEN_11 = 10;
    public static final int TOKEN_12 = 11;
    public static final int TOKEN_13 = 12;
    public static final int TOKEN_14 = 13;
    public static final int TOKEN_15 = 14;
    public static final int TOKEN_16 = 15;
    public static final int TOKEN_17 = 16;
    public static final int TOKEN_18 = 17;
    public static final int TOKEN_19 = 18;
    public static final int TOKEN_20 = 19;
    public static final int TOKEN_21 = 20;
    public static final int TOKEN_22 = 21;
    public static final int TOKEN_23 = 22;
    public static final int TOKEN_24 = 23;
    public static final int TOKEN_25 = 24;
    public static final int TOKEN_26 = 25;
    public static final int TOKEN_27 = 26;
    public static final int TOKEN_28 = 27;
    public static final int TOKEN_29 = 28;
    public static final int TOKEN_30 = 29;
    public static final int TOKEN_31 = 30;
    public static final int TOKEN_32 = 31;
    public static final int TOKEN_33 = 32;
    public static final int TOKEN_34 = 33;
    public static final int TOKEN_35 = 34;
    public static final int TOKEN_36 = 35;
    public static final int TOKEN_37 = 36;
    public static final int TOKEN_38 = 37;
    public static final int TOKEN_39 = 38;
    public static final int TOKEN_40 = 39;
    public static final int TOKEN_41 = 40;
    public static final int TOKEN_42 = 41;
    public static final int TOKEN_43 = 42;
    public static final int TOKEN_44 = 43;
    public static final int TOKEN_45 = 44;
    public static final int TOKEN_46 = 45;
    public static final int TOKEN_47 = 46;
    public static final int TOKEN_48 = 47;
    public static final int TOKEN_49 = 48;
    public static final int TOKEN_50 = 49;
    public static final int TOKEN_51 = 50;
    public static final int TOKEN_52 = 51;
    public static final int TOKEN_53 = 52;
    public static final int TOKEN_54 = 53;
    public static final int TOKEN_55 = 54;
    public static final int TOKEN_56 = 55;
    public static final int TOKEN_57 = 56;
    public static final int TOKEN_58 = 57;
    public static final int TOKEN_59 = 58;
    public static final int TOKEN_60 = 59;
    public static final int TOKEN_61 = 60;
    public static final int TOKEN_62 = 61;
    public static final int TOKEN_63 = 62;
    public static final int TOKEN_64 = 63;
    public static final int TOKEN_65 = 64;
    public static final int TOKEN_66 = 65;
    public static final int TOKEN_67 = 66;
    public static final int TOKEN_68 = 67;
    public static final int TOKEN_69 = 68;
    public static final int TOKEN_70 = 69;
    public static final int TOKEN_71 = 70;
    public static final int TOKEN_72 = 71;
    public static final int TOKEN_73 = 72;
    public static final int TOKEN_74 = 73;
    public static final int TOKEN_75 = 74;
    public static final int TOKEN_76 = 75;
    public static final int TOKEN_77 = 76;
    public static final int TOKEN_78 = 77;
    public static final int TOKEN_79 = 78;
    public static final int TOKEN_80 = 79;
    public static final int TOKEN_81 = 80;
    public static final int TOKEN_82 = 81;
    public static final int TOKEN_83 = 82;
    public static final int TOKEN_84 = 83;
    public static final int TOKEN_85 = 84;
    public static final int TOKEN_86 = 85;
    public static final int TOKEN_87 = 86;
    public static final int TOKEN_88 = 30;

    /**
     * Results of lexToken: FLAG_0 means a token was accepted with its action in code[0], FLAG_1
     * means the lexer reached no accept action, and FLAG_2 means no buffer was available.
     */
    public final static byte FLAG_0=0, FLAG_1=1, FLAG_2=2, FLAG_3=3;
    
    /**
     * Absolute book position where fetchBuffer loads the next buffer. After a fetch it is that
     * buffer's end, and after setPosition it is the requested position.
     */
    private int bufferPosition;
    /**
     * Null means the next read must fetch a buffer at bufferPosition first.
     */
    EBook.SBuffer currentBuffer;
    private EBook mebook;
    public EBookLexer(EBook mebook)
    {
        lexer = new EllieLexer();
        this.mebook = mebook;
    }
    /**
     * Only drops the current buffer, so the next read fetches the buffer holding this absolute
     * position. lexParts and the lexer state are left as they are.
     */
    public void setPosition(int position)
    {
        currentBuffer = null;
        bufferPosition = position;
    }
    /**
     * Moves position to a tag boundary, either just past a '>' or back to the first whitespace
     * seen before a '<'. It may cross several buffers to get there. It returns false only when no
     * buffer can be fetched at the start.
     */
    boolean advanceToNextTag()
    {
        if(currentBuffer==null && !fetchBuffer())
            return false;
        // Already at a boundary: the current char is '<' or the previous one is '>'.
        if(currentBuffer.text[position] == '<' || (position>0 && currentBuffer.text[position-1] == '>'))
            return true;
        boolean found = false;
        // The whitespace position is absolute and kept across buffer fetches, so it may lie in an
        // earlier buffer than the '<'.
        boolean space_or_cr_found = false;
        int space_or_cr_p = -1;
        while(!found)
        {
            char c = 0;
            int i = position;
            for(; i < currentBuffer.length; ++i)
            {
                c = currentBuffer.text[i];
                if(c == '<' || c == '>')
                {
                    found = true;
                    break;
                }
                if(!space_or_cr_found)
                {
                    if(c == ' ' || c == '\r' || c == '\n' || c == '\t')
                    {
                        space_or_cr_found = true;
                        space_or_cr_p = currentBuffer.getAbsolutePosition(i);
                    }
                }
            }
            position = i;
            if(found)
            {
                switch (c)
                {
                case '<':
                    // For example, in "ab cd<p>" scanned from 0, the '<' is at 5 and the first
                    // whitespace is at 2, so position is moved back to 2.
                    if(space_or_cr_found)
                    {
                        // The whitespace lies before this buffer's start, so the buffer is dropped
                        // and the next fetch restarts at that absolute position.
                        if(space_or_cr_p < currentBuffer.beginPos)
                        {
                            bufferPosition = space_or_cr_p;
                            currentBuffer = null;
                            break;
                        }
                        position = currentBuffer.mapPosition(space_or_cr_p - currentBuffer.beginPos);
                    }
                    break;
                // Stops just after the '>'.
                case '>':
                    ++position;
                    break;
                }
            }
            else
            {
                // Neither char was in this buffer, so the scan goes on in the next one; at the end
                // of the book it stops with position at the buffer's length.
                if(!fetchBuffer())
                    break;
            }
        }
        // Once the buffer is used up, it is dropped so the next read fetches at bufferPosition.
        if(currentBuffer != null && position == currentBuffer.length)
            currentBuffer = null;
        return true;
    }
    /**
     * This is an absolute book position. With no buffer loaded, it is where the next fetch will
     * start.
     */
    public int getCurrentPosition()
    {
        if(currentBuffer == null)
            return bufferPosition;
        return currentBuffer.getAbsolutePosition(position);
    }
    public void initLexer(LexingTables.SLexerInit info)
    {
        lexer.init(info);
    }
    public byte lex(int[] code)
    {
        return lexToken(code, Integer.MAX_VALUE);
    }
    /**
     * Runs the transition tables until a token ends. Each time followTransitions stops at the end
     * of a buffer, the slice read so far is stored and the next buffer fetched. Because each fetch
     * merges the stored parts, lexParts ends with at most two parts: the merged copy from earlier
     * buffers and the slice from the last buffer.
     */
    byte lexToken(int[] code, int max_length)
    {
        resetLexer();
        if(currentBuffer == null)
            if(!fetchBuffer())
                return FLAG_2;
        int from = position, i=0;
        int l = 0;
        // The length cap is handed to the transition run through the inherited remaining field;
        // lex passes Integer.MAX_VALUE.
        this.remaining = max_length;
        while(!lexer.followTransitions(currentBuffer.text, currentBuffer.length - position, this))
        {
            l = position - from;
            lexParts.addElement(new StrDescriptor(currentBuffer.text, from, l));
            if(!fetchBuffer()){
                i = 1;
                break;
            }
            from = position;
        }
        if(from != position)
        {
            if(i==0){
                lexParts.addElement(new StrDescriptor(currentBuffer.text, from, position - from));
            }
        }
        if(currentBuffer != null && position == currentBuffer.length)
            currentBuffer = null;
        // A negative accept action means the text matched no token.
        if(lexer.getAcceptAction() < 0)
            return FLAG_1;
        code[0] = lexer.getAcceptAction();
        return FLAG_0;
    }
    void clearLexParts()
    {
        lexParts.setSize(0);
    }
    /**
     * Looks at the next char without consuming it; returns 0 when no buffer can be fetched or the
     * buffer is used up.
     */
    char peekChar()
    {
        if(currentBuffer == null)
            if(!fetchBuffer())
                return 0;
        if(position >= currentBuffer.length)
            return 0;
        return currentBuffer.text[position];
    }
    private void resetLexer()
    {
        lexer.reset();
        clearLexParts();
    }
    public void setLexerState(int lexerState)
    {
        lexer.setState(lexerState);
    }
    public int getLexerState()
    {
        return lexer.getState();
    }
    public int getLexerStartState()
    {
        return lexer.getStartState();
    }
    public boolean lexAction(int nAction, int[] code) {
        return runAction(nAction, code, null);
    }
    /**
     * Bit 32 of the entry's flags switches the lexer to nextState. For the remaining flag values,
     * 0 and 1 put the entry's code in code[0] and return true, and 1 also sets putchar[0]; any
     * other value returns false. For example, flags 33 changes the state, sets putchar and returns
     * the code.
     */
    public boolean runAction(int nAction, int[] code, boolean[] putchar)
    {
        LexingTables.SLexerActEntry info = lexer.getActionEntry(nAction);
        if((info.flags & 32) != 0)
            lexer.setState(info.nextState);
        if(putchar != null)
            putchar[0] = (info.flags & ~32) == 1;
        switch(info.flags & ~32)
        {
        case 0:
        case 1:
            code[0] = info.code;
            return true;
        }
        return false;
    }
    public int getPartCount()
    {
        return lexParts.size();
    }
    public StrDescriptor getPart(int part)
    {
        return (StrDescriptor)lexParts.elementAt(part);
    }
    public int getPartsLength()
    {
        int length = 0;
        for(int i = 0; i < lexParts.size(); i++)
            length += ((StrDescriptor)lexParts.elementAt(i)).length();
        return length;
    }
    public void appendPartsTo(StrDescriptor str)
    {
        int n = lexParts.size();
        for(int i = 0; i < n; i++)
            str.copyAppendDescriptor((StrDescriptor)lexParts.elementAt(i));
    }
    /**
     * Appends the text from offset ol in part p up to, but not including, offset ol2 in part p2;
     * ol applies only to the first part. For example, p=0, ol=2, p2=1, ol2=3 appends part 0 from
     * index 2 to its end, then the first 3 chars of part 1.
     */
    public void copyPartsRange(StrDescriptor str, int p, int ol, int p2, int ol2)
    {
        for(int i = p; i < p2; i++)
        {
            StrDescriptor part = (StrDescriptor)lexParts.elementAt(i);
            str.appendSlice(part, ol, part.length() - ol);
            ol = 0;
        }
        str.appendSlice((StrDescriptor)lexParts.elementAt(p2), ol, ol2 - ol);
    }
    public short lookupEntity()
    {
        short[][] tr=TernaryTreeData.lookupTable;
        int[] code = {TernaryTreeData.ROOT};
        short result = matchEntity(tr, code);
        return result;
    }
    /**
     * Feeds the parts in order to searchPart, which moves code and ref_state along the tree. It
     * stops at the first part for which searchPart reports true; either way the last state is
     * returned.
     */
    public short matchEntity(short[][] t, int[] code)
    {
        short state = 0;
        short[] ref_state = new short[1];
        ref_state[0] = state;
        for(int i = 0; i < lexParts.size(); i++)
            if(TernaryTree.searchPart((StrDescriptor)lexParts.elementAt(i), t, code, ref_state))
            {
                return ref_state[0];
            }
        return ref_state[0];
    }
    /**
     * Loads the buffer at the current position; pending parts are first merged into one descriptor.
     */
    public boolean fetchBuffer()
    {
        currentBuffer = mebook.getBuffer(bufferPosition);
        if(currentBuffer != null)
        {
            // The slices from earlier buffers are copied into one descriptor sized to their total
            // length, so lexParts shrinks to a single part before the new buffer's text is added.
            if(lexParts.size() > 0)
            {
                Log.log(2, "lex_parts.size()>0------------------------------------------------------------------------------");
                StrDescriptor desc_temp = new StrDescriptor(getPartsLength());
                appendPartsTo(desc_temp);
                lexParts.setSize(0);
                lexParts.addElement(desc_temp);
            }
            position = currentBuffer.currentPos;
            // The next fetch will load the buffer that follows this one.
            bufferPosition = mebook.getEndPosition(currentBuffer);
            return true;
        }
        return false;
    }
    
    /**
     * UTF-16 chars of a numeric entity that has no tree code. resolveEntityValue sets it and
     * returns 32767 as the signal; each decode clears it first.
     */
    private char[] pendingChars = null;
    
    boolean decodeEntities(StrDescriptor desc, boolean isCheckEntity, boolean is_attr_removeQuote)
    {
        return decodeEntities(desc,isCheckEntity,is_attr_removeQuote,false);
    }
    /**
     * Writes the token text into desc, replacing its content unless incl is true, in which case it
     * appends. With isCheckEntity, it replaces entities as it copies; with is_attr_removeQuote, it
     * first strips one quote char from each end. It always returns true.
     */
    boolean decodeEntities(StrDescriptor desc, boolean isCheckEntity, boolean is_attr_removeQuote, boolean incl)
    {
        int last_elem = getPartCount() - 1;
        int first_elem = 0;
        StrDescriptor first_moinsun = null;
        StrDescriptor last_moinsun = (StrDescriptor)lexParts.elementAt(last_elem);
        // A trailing quote is removed by dropping a one-char last part or shortening it; a leading
        // quote is removed by skipping a one-char first part or moving its start forward.
        if(is_attr_removeQuote)
        {
            first_moinsun = (StrDescriptor)lexParts.elementAt(first_elem);
            char tempc = 0;
            tempc = last_moinsun.charAt(last_moinsun.length() - 1);
            if(tempc == '\'' || tempc == '"')
            {
                if(last_moinsun.length() == 1)
                {
                    lexParts.removeElementAt(last_elem);
                    last_elem--;
                    if(last_elem < 0)
                        last_moinsun = null;
                    else
                        last_moinsun = (StrDescriptor)lexParts.elementAt(last_elem);
                } else
                {
                    last_moinsun.setLength(last_moinsun.length() - 1);
                }
            }
            if(first_moinsun.length() > 0 && ((tempc = first_moinsun.charAt(0)) == '\'' || tempc == '"'))
            {
                if(first_moinsun.length() == 1)
                {
                    first_elem++;
                    first_moinsun.setLength(0);
                    if(first_elem < lexParts.size())
                    {
                        StrDescriptor descriptor3 = (StrDescriptor)lexParts.elementAt(first_elem);
                    } else
                    {
                        first_moinsun = null;
                    }
                } else
                {
                    first_moinsun.start++;
                    first_moinsun.setLength(first_moinsun.length() - 1);
                }
            }
        }
        int partsLength = getPartsLength();
        // After quote removal the value may be empty, for example an attribute written as "".
        if(partsLength == 0)
        {
            if(!incl)
                desc.clear();
            return true;
        }
        // Three chars is the shortest text that can hold an entity, such as "&a;".
        boolean in_place = isCheckEntity && partsLength >= 3;
        if(in_place)
        {
            boolean ok;
            // Layout used with findEntity: [0],[1] are the search start, which becomes the '&'
            // part and offset; [2],[3] are the part and offset past the terminator; [4],[5] are
            // the part and offset just after '&'.
            int temp[] = {
                first_elem, 0, 0, 0, 0, 0
            };
            int part = first_elem;
            int offset = 0;
            boolean termicated[] = {
                false
            };
            boolean hex[] = {
                false
            };
            pendingChars = null;
            for(ok = false; findEntity(temp, termicated, hex);)
            {
                if(!ok)
                {
                    if(!incl)
                        desc.clear();
                    desc.ensureCapacity(partsLength);
                    ok = true;
                }
                // Copies the plain text between the previous stop and the '&'.
                copyPartsRange(desc, part, offset, temp[0], temp[1]);
                int c = resolveEntityValue(temp[4], temp[5], temp[2], temp[3], termicated[0], hex[0]);
                if(c != 0)
                {
                    // 32767 means the value had no tree code, so its UTF-16 chars from
                    // pendingChars are appended instead.
                    if (c==32767 && this.pendingChars!=null)
                    {
                        desc.copyAppendChars(pendingChars, pendingChars.length);
                    } else {
                        desc.putChar(TernaryTree.codeToChar(c));
                    }
                    part = temp[0] = temp[2];
                    offset = temp[1] = temp[3];
                } else
                {
                    // Unresolved: copying later restarts at the '&', so the text stays as written,
                    // while the search resumes after the candidate's terminator.
                    part = temp[0];
                    offset = temp[1];
                    temp[0] = temp[2];
                    temp[1] = temp[3];
                }
            }
            // When nothing was decoded, desc has not been touched, and the code falls through to
            // the plain copy below.
            if(ok)
            {
                if(last_moinsun != null)
                    copyPartsRange(desc, part, offset, last_elem, last_moinsun.length());
                return true;
            }
        }
        // With several parts, all are appended. With one part, desc takes that part directly or
        // appends it.
        if(last_elem > first_elem)
        {
            if(!incl){
                desc.clear();
            }
            desc.reserveExtra(partsLength);
            appendPartsTo(desc);
        } else
        {
            Log.logIf(8, last_elem != first_elem,"ERROR :ASSERT(last_usefull_elem == first_usefull_elem)"+(last_elem == first_elem));
            if(incl)
                desc.appendDescriptor(getPart(first_elem));
            else
                desc.set(getPart(first_elem));
        }
        return true;
    }
    // 5 when the first char is a zero-width non-joiner or ideographic, otherwise 1
    private final int classifyChar(StrDescriptor desc) {
        if (desc.length > 0) {
            char one = desc.buffer[desc.start];
            if (one == '\u200c') {
                return EBookParser.STATE_5;
            }
            if (UnicodeUtils.isIdeographic(one)) {
                return EBookParser.STATE_5;
            }
        }
        return EBookParser.STATE_1;
    }
    /**
     * Tries to read one entity from the token, starting at part 0 offset 0. On success, desc gets
     * its char, or its pendingChars when the code is 32767, and a zero-width non-joiner returns
     * STATE_5 without writing. Otherwise the token is copied as plain text; either result is then
     * classified by classifyChar.
     */
    public int decodeEntity(StrDescriptor desc, boolean incl)
    {
        int toReturn = EBookParser.STATE_0;
        int temp[] = new int[6];
        int c;
        boolean termicated[] = new boolean[1];
        boolean hex[] = new boolean[1];
        pendingChars = null;
        if(findEntity(temp, termicated, hex) && (c = resolveEntityValue(temp[4], temp[5], temp[2], temp[3], termicated[0], hex[0])) != 0)
        {
            if (c==32767) {
                if(!incl)
                    desc.clear();
                if (pendingChars!=null) {
                    desc.appendChars(pendingChars, pendingChars.length);
                }        
            }
            else
            {
                // The zero-width non-joiner (its code is the character) is a break with no text.
                if (c==0x200c) 
                    return EBookParser.STATE_5;
                if(incl)
                {
                    char one = TernaryTree.codeToChar(c);
                    desc.appendChar(one);
                }
                else
                {
                    char buffer[] = new char[1];
                    buffer[0] = TernaryTree.codeToChar(c);
                    desc.setBuffer(buffer);
                }
            }
            int nc = classifyChar(desc);
            return nc;
        }
        if(!decodeEntities(desc, false, false, incl))
            return toReturn;
        int nc = classifyChar(desc);
        return nc;
    }
    /**
     * Copies the token text without entity decoding, then classifies its first char.
     */
    public int decodeEntityQuiet(StrDescriptor desc, boolean incl)
    {
        decodeEntities(desc, false, false, incl);
        return classifyChar(desc);
    }
    /**
     * Scans the parts from elem_info[0],[1] for '&', then reads name chars until ';' (is_fake
     * true) or a char that is not an ASCII letter, digit or '#' (is_fake false). is_hex is set
     * whenever '#' appears, so it also covers decimal references. It returns false when there is
     * no '&' or the '&' is the last char.
     */
    boolean findEntity(int[] elem_info, boolean[] is_fake, boolean[] is_hex)
    {
        Log.logIf(8, elem_info[0] > lexParts.size() || lexParts.size() == 0 || ((StrDescriptor)lexParts.elementAt(elem_info[0])).length() < elem_info[1],"ERROR : find_lex_entity ");
        // A start offset at the very end of a part is moved to the beginning of the next part.
        if(((StrDescriptor)lexParts.elementAt(elem_info[0])).length() == elem_info[1])
        {
            elem_info[0]++;
            elem_info[1] = 0;
        }
        int last_elem = lexParts.size() - 1;
        int last_usefull_elem_length = ((StrDescriptor)lexParts.elementAt(last_elem)).length();
        if(elem_info[0] > last_elem)
            return false;
        int pentity = 0;
        int ol_p2 = 0;
        boolean ok = false;
        int state = 1;
        for(int part = elem_info[0]; part <= last_elem && !ok; part++)
        {
            StrDescriptor part_descr = (StrDescriptor)lexParts.elementAt(part);
            int ol = elem_info[1];
            int max = part != last_elem ? part_descr.length() - elem_info[1] : last_usefull_elem_length - elem_info[1];
            for(int i = 0; i < max && !ok; i++)
            {
                char cut_char = part_descr.charAt(ol++);
                switch(state)
                {
                case 1:
                    if(cut_char == '&')
                    {
                        pentity = part;
                        // The '&' offset is absolute within the part: elem_info[1] is the start
                        // offset in the first part and 0 after that, and i counts from it.
                        ol_p2 = elem_info[1] + i;
                        elem_info[4] = part;
                        elem_info[5] = elem_info[1] + i + 1;
                        is_hex[0] = false;
                        state = 2;
                    }
                    break;

                case 2:
                    if(cut_char == ';')
                    {
                        is_fake[0] = true;
                        elem_info[2] = part;
                        elem_info[3] = elem_info[1] + i + 1;
                        ok = true;
                    }
                    else
                    if(cut_char == '#')
                        is_hex[0] = true;
                    else
                    if((cut_char < 'A' || cut_char > 'Z') && (cut_char < 'a' || cut_char > 'z') && (cut_char < '0' || cut_char > '9'))
                    {
                        // The end offset here counts the terminating char itself, unlike the ';'
                        // case, where resolveEntityValue steps back over it.
                        is_fake[0] = false;
                        elem_info[2] = part;
                        elem_info[3] = elem_info[1] + i + 1;
                        ok = true;
                    }
                    break;
                }
            }

            elem_info[1] = 0;
        }

        // When the text ends inside a name that has at least one char after '&', the entity runs
        // to the end of the last part.
        if(!ok && state == 2)
        {
            if(elem_info[4] < last_elem || elem_info[4] == last_elem && elem_info[5] < last_usefull_elem_length)
            {
                ok = true;
                is_fake[0] = false;
                elem_info[2] = last_elem;
                elem_info[3] = last_usefull_elem_length;
            }
        }
        elem_info[0] = pentity;
        elem_info[1] = ol_p2;
        return ok;
    }
    /**
     * Numeric references ("#65", "#x41") are parsed to a number and mapped to a tree code. Names
     * go through matchEntityTable. The result 0 means unresolved, and 32767 means the chars are in
     * pendingChars.
     */
    public int resolveEntityValue(int pamp, int ampol, int term, int term_ol, boolean is_fake, boolean is_hex)
    {
        // Excludes the ';'. When it is the first char of part term (term_ol 1), the end moves to
        // the end of the previous part.
        if(is_fake)
            if(term_ol <= 1)
            {
                term_ol = ((StrDescriptor)lexParts.elementAt(--term)).length() + term_ol - 1;
            } else
            {
                term_ol--;
            }
        // For example, "#x41" gives j = 4*16 + 1 = 65, and "#65" gives j = 6*10 + 5 = 65; any char
        // outside the expected digits returns 0.
        if (is_hex)
        {
            int j = 0;
            int state = 1;
            for(int part = pamp; part <= term; part++)
            {
                StrDescriptor part_descr = (StrDescriptor)lexParts.elementAt(part);
                int sol = ampol;
                int max = part != term ? part_descr.length() - ampol : term_ol - ampol;
                for(int i = 0; i < max; i++)
                {
                    char tchar = part_descr.charAt(sol++);
                    switch (state)
                    {
                    case 1:
                        if(tchar != '#')
                            return 0;
                        state = 2;
                        break;

                    // When the char is not 'x' or 'X', this case falls through to decimal digit
                    // parsing.
                    case 2:
                        if(tchar == 'x' || tchar == 'X')
                        {
                            state = 4;
                            break;
                        }
                    case 3:
                        if(tchar < '0' || tchar > '9')
                            return 0;
                        j = j * 10 + (tchar - 48);
                        break;

                    case 4:
                        if(tchar >= '0' && tchar <= '9')
                            j = j * 16 + (tchar - 48);
                        else
                        if(tchar >= 'a' && tchar <= 'f')
                            j = j * 16 + (10 + (tchar - 97));
                        else
                        if(tchar >= 'A' && tchar <= 'F')
                            j = j * 16 + (10 + (tchar - 65));
                        else
                            return 0;
                        break;
                    }
                }

                ampol = 0;
            }
            int jc = 0;
            if(j < 160)
            {
                // Values below 160 pass through UnicodeWestern.toUnicode before lookup.
                j = UnicodeWestern.toUnicode(j);
            }
            // Tab, line feed, vertical tab, form feed, carriage return and space all become a
            // plain space.
            if (j==9 || j==10 || j==32 || j==11 || j==12 || j==13) {
                j = 32;
            }
            // Values of 0xffff or above skip the tree, so jc stays 0. For example, "#x1F600" is
            // 128512, so UCharacter.toChars gives its surrogate pair in pendingChars and 32767 is
            // returned.
            if (j<0xffff)
                jc = TernaryTree.charToCode(j);
            if (jc==0)
            {
                pendingChars = UCharacter.toChars(j);
                return 32767;
            }
            return jc;
        } else
        {
            int il[] = {
                TernaryTreeData.ROOT
            };
            return matchEntityTable(TernaryTree.entityTable, pamp, ampol, term, term_ol, il);
        }
    }
    /**
     * Feeds each part from pa up to term to matchPart as a trimmed copy, with ol applied only to
     * the first part and the last part cut at term_ol. It returns as soon as matchPart reports
     * true; otherwise it returns the final result, where 0 means no match.
     */
    public int matchEntityTable(short[][] t, int pa, int ol, int term, int term_ol, int[] il)
    {
        short result[] = {
            0
        };
        for(int i = pa; i < term; i++)
        {
            StrDescriptor desc = new StrDescriptor((StrDescriptor)lexParts.elementAt(i));
            desc.start += ol;
            desc.setLength(desc.length() - ol);
            if(TernaryTree.matchPart(desc, t, il, result))
                return result[0];
            ol = 0;
        }

        StrDescriptor desc = new StrDescriptor((StrDescriptor)lexParts.elementAt(term));
        desc.start += ol;
        desc.setLength(term_ol - ol);
        TernaryTree.matchPart(desc, t, il, result);
        return result[0];
    }

}
