/*
 * Feeds plain text through an EBookLexer set up with the TXT lexing tables and reports it as a
 * stream of items. After a seek to offset 0, next first reports two opening tags. It then reports
 * text runs, line breaks and paragraph marks as the lexer yields them, and two closing tags once
 * the lexer returns result 2 or 3. Only next changes state and the lexer position; current, getTag
 * and getText read that state and describe what the last next call produced. charCount follows the
 * column within the current paragraph so that tabs can be expanded to stops of eight.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.common.parser.styles.StyleStack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Turns plain text into a sequence of states. current and getTag report a fixed value
 * for each state, so state, lastResult and tokenCode together fully describe the current item.
 */
public class TXTEBookParser extends EBookParser {
    public static final int STATE_START = 0;
    public static final int STATE_READ_FIRST = 1;
    public static final int STATE_READ_SECOND = 2;
    public static final int STATE_TAG_PENDING = 3;
    public static final int STATE_TAG_END = 4;
    public static final int STATE_TEXT = 5;
    public static final int STATE_PARAGRAPH = 6;
    public static final int STATE_LINE_BREAK = 7;
    public static final int STATE_LINE_END = 8;
    public static final int STATE_DONE = 9;
    public static final int STATE_LINE_END_ALIAS = 8;
    /**
     * Eight spaces, the most a single tab can expand to; expandTabs copies a prefix of this array.
     */
    public static final char[] spaces = new char[] { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };

    private int state;
    /**
     * Column within the current paragraph: it grows by each text run's length and by one per line
     * break, and resets to 0 on a paragraph token.
     */
    private int charCount;
    /**
     * Last lexToken result; current relies on it while the state is STATE_TEXT.
     */
    private int lastResult;
    /**
     * A one-element array so that lexAction can write the token code back.
     */
    private int[] tokenCode = { 0 };
    /**
     * Reused for every text item; getText hands out this same object, so its content changes on
     * the next call to next.
     */
    private final StrDescriptor textBuffer = new StrDescriptor();
    private StyleDescriptor styleDescriptor;

    /**
     * The lexer gets the plain-text tables once here; the style stays null until a seek supplies
     * it.
     */
    public TXTEBookParser(EBook mobi) {
        lexer = new EBookLexer(mobi);
        lexer.initLexer(LexingTables.TXT_TABLES);
    }

    @Override
    public boolean seek(int startOffset, boolean previousToken, StyleDescriptor styleDescriptor) {
        this.styleDescriptor = styleDescriptor;

        // Offset 0 replays the opening tags from STATE_START. Any other offset resumes in
        // STATE_TEXT with lastResult 1, which current reports as 0 until a token is read.
        if (startOffset == 0) {
            state = STATE_START;
            lastResult = 1;
        } else {
            state = STATE_TEXT;
            lastResult = 1;
        }
        lexer.setPosition(startOffset);

        // When resuming at a non-zero position, one token is consumed at once, so state reflects
        // the text at startOffset rather than STATE_TEXT with no token.
        if (previousToken && (startOffset != 0)) {
            next();
        }
        return true;
    }

    @Override
    public void seek(int startOffset, int limit, StyleDescriptor styleDescriptor, TagStack tagStack, StyleStack styleStack) {
        // limit, tagStack and styleStack are not used, and no token is read ahead here.
        seek(startOffset, false, styleDescriptor);
    }

    @Override
    public int getPosition() {
        return lexer.getCurrentPosition();
    }

    @Override
    public int next() {
        // Position last skipped to by the result-1 branch; it is kept only across loop passes
        // within this call.
        int last = -1;
        boolean tryAgain = true;
        int result[] = { 0 };
        // Loops again only when an action produced no token or an unrecognized character was
        // skipped, so each call ends on one reportable state.
        while (tryAgain) {
            tryAgain = false;
            switch (state) {
                case STATE_START:
                    // The two start states do no lexer work; they only step through the two
                    // opening tags.
                    state = STATE_READ_FIRST;
                    break;
                case STATE_READ_FIRST:
                    state = STATE_READ_SECOND;
                    break;
                case STATE_READ_SECOND:
                case STATE_TEXT:
                case STATE_PARAGRAPH:
                case STATE_LINE_END:
                    // Defaults to text; the token branches below override this for line breaks and
                    // paragraphs.
                    state = STATE_TEXT;

                    // Read one token
                    lastResult = lexer.lexToken(result, 30);

                    // Depending on token type, either get the action or just
                    // stall the tag
                    switch (lastResult) {
                        case 0:
                            // Execute Action
                            if (lexer.lexAction(result[0], tokenCode)) {
                                // Action yields a token, so accept it
                                switch (tokenCode[0]) {
                                    case 13:
                                        // With more than one part, the token holds text plus its
                                        // line break. Otherwise it is a bare line break that stays
                                        // in STATE_TEXT and only adds one column.
                                        if (lexer.getPartsLength() > 1) {
                                            state = STATE_LINE_BREAK;
                                            readText();
                                            // Strip the last character - the
                                            // line break
                                            textBuffer.assignSlice(textBuffer, 0, textBuffer.length() - 1);
                                            charCount += textBuffer.length();

                                        } else {
                                            charCount += 1;
                                        }
                                        break;
                                    case 14:
                                        state = STATE_LINE_BREAK;
                                        readText();
                                        // Tabs are expanded from the column reached so far, before
                                        // the trailing line break is removed.
                                        expandTabs(charCount);
                                        // Strip the last character - the line
                                        // break
                                        textBuffer.assignSlice(textBuffer, 0, textBuffer.length() - 1);
                                        // A line that is empty after stripping skips
                                        // STATE_LINE_BREAK and goes straight to the line-end
                                        // state, counting the break's column now. Otherwise the
                                        // break's column is added when STATE_LINE_BREAK moves on.
                                        if (textBuffer.length() == 0) {
                                            state = STATE_LINE_END_ALIAS;
                                            charCount++;
                                        } else {
                                            charCount += textBuffer.length();
                                        }
                                        break;
                                    case 15:
                                        // New paragraph
                                        state = STATE_PARAGRAPH;
                                        charCount = 0;
                                        break;
                                    case 17:
                                        readText();
                                        charCount += textBuffer.length();
                                        break;
                                    default:
                                        Log.log(8, "error TXTEBookParser");
                                }
                            } else {
                                // Doesn't matter -- tag just stalls
                                tryAgain = true;
                            }
                            break;
                        case 1:
                            // Result 1 skips one position and tries again, stepping one further if
                            // that lands on the position just tried. From lexer position 10 this
                            // sets position 11 and last 11; if the lexer is back at 10, 11 equals
                            // last, so it moves to 12 and last becomes 12.
                            int position = lexer.getCurrentPosition();
                            position++;
                            if (position == last) {
                                // Avoid reading the same position twice
                                position++;
                                last++;
                            } else {
                                last = position;
                            }
                            lexer.setPosition(position);
                            tryAgain = true;
                            break;
                        case 2:
                        case 3:
                            // End of input starts the closing sequence of tag pending, tag end and
                            // done, advancing one step per call.
                            state = STATE_TAG_PENDING;
                            break;
                        default:
                            Log.log(8, "error TXTEBookParser");
                            break;
                    }
                    break;
                case STATE_LINE_BREAK:
                    // The line's text was reported by the previous call; this step reports the
                    // line end and counts the break as one column.
                    state = STATE_LINE_END_ALIAS;
                    charCount++;
                    break;
                case STATE_TAG_PENDING:
                    state = STATE_TAG_END;
                    break;
                case STATE_TAG_END:
                    state = STATE_DONE;
                    break;
                // Once done, further calls leave the state unchanged and keep returning 0.
                case STATE_DONE:
                    break;
                default:
                    Log.log(8, "error TXTEBookParser");
                    return 0;
            }
        }

        return current();
    }

    @Override
    public int current() {
        // Worked values in STATE_TEXT: a plain text token (17) gives 1, a line-break token (13 or
        // 14) gives 3 and a paragraph token (15) gives 2; lastResult 1, 2 or 3 gives 0.
        int length = 0;
        switch (state) {
            case STATE_START:
                length = 0;
                break;
            case STATE_READ_FIRST:
            case STATE_READ_SECOND:
                length = 2;
                break;
            case STATE_TEXT:
                switch (lastResult) {
                    case 0:
                        switch (tokenCode[0]) {
                            case 13:
                            case 14:
                                length = 3;
                                break;
                            case 15:
                                length = 2;
                                break;
                            case 17:
                                length = 1;
                                break;
                            default:
                                Log.log(8, "error TXTEBookParser");
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        length = 0;
                        break;
                    default:
                        Log.log(8, "error TXTEBookParser");
                }
                break;
            case STATE_PARAGRAPH:
                length = 2;
                break;
            case STATE_LINE_BREAK:
                length = 1;
                break;
            // Same value as STATE_LINE_END, so this case covers the line-end state.
            case STATE_LINE_END_ALIAS:
                length = 3;
                break;
            case STATE_TAG_PENDING:
                length = 2;
                break;
            case STATE_TAG_END:
                length = 2;
                break;
            case STATE_DONE:
                length = 0;
                break;
            default:
                Log.log(8, "error TXTEBookParser");
        }
        return length;
    }

    @Override
    public StrDescriptor getText() {
        // Only logs when the text is longer than 50 characters; the shared descriptor itself is
        // returned.
        Log.logIf(4, textBuffer.length > 50, "must not be --> slow!");
        return textBuffer;
    }

    @Override
    public short getTag(boolean[] isClosing, boolean[] isEmpty) {
        // Name codes 1 and 2 open in the two read states and close in reverse order in the
        // tag-pending and tag-end states. A paragraph reports the empty, non-closing tag 32. The
        // line-end state falls through to the default and returns 0, and states that set no tag
        // leave isClosing and isEmpty untouched.
        short nameCode = 0;
        
        switch (state) {
            case STATE_START:
            case STATE_LINE_BREAK:
            case STATE_DONE:
                break;
            case STATE_READ_FIRST:
                isClosing[0] = false;
                isEmpty[0] = false;
                nameCode = 1;
                break;
            case STATE_READ_SECOND:
                isClosing[0] = false;
                isEmpty[0] = false;
                nameCode = 2;
                break;
            case STATE_TAG_PENDING:
                isClosing[0] = true;
                isEmpty[0] = false;
                nameCode = 2;
                break;
            case STATE_TAG_END:
                isClosing[0] = true;
                isEmpty[0] = false;
                nameCode = 1;
                break;
            case STATE_PARAGRAPH:
                isClosing[0] = false;
                isEmpty[0] = true;
                nameCode = 32;
                break;
            case STATE_TEXT:
                Log.log(8, "PB in get_tag in TXTEBOOKPARSER");
                break;
            default:
                nameCode = 0;
        }
        return nameCode;
    }

    @Override
    public StyleDescriptor getStyle() {
        return styleDescriptor;
    }
    
    @Override
    public void setMultiJumpTableMode(boolean skipWhiteentity) {
    }

    private void readText() {
        // A single lexer part is shared by reference without copying; several parts are joined
        // into a new array sized to their total length.
        if (lexer.getPartCount() == 1) {
            textBuffer.set(lexer.getPart(0));
        } else {
            int length = lexer.getPartsLength();
            textBuffer.clear();
            textBuffer.ensureCapacity(length);
            lexer.appendPartsTo(textBuffer);
        }
    }

    private final StrDescriptor sourceLine = new StrDescriptor();
    private final StrDescriptor pieceBuffer = new StrDescriptor();

    /**
     * Rewrites textBuffer with every tab replaced by spaces up to the next multiple of eight,
     * counting columns from colStart. The first pass counts tabs so the new array can be sized at
     * the old length plus 7 per tab, the most extra room any tab can need.
     */
    private void expandTabs(int colStart) {
        int lastRangeStart = 0;
        int lastRangeEnd = 0;

        int count = 0;
        boolean lastHit = false;
        int prevHit = 0;
        // Count number of tabs
        int origSize = textBuffer.length();
        while ((prevHit < origSize) && !lastHit) {
            int nextHit = textBuffer.indexOf('\t', prevHit, -1);
            lastHit = (nextHit == -1);
            if (!lastHit) {
                prevHit = nextHit + 1;
                count++;
            }
        }

        // Can't append to string in memory since we shorten and enlarge it
        sourceLine.set(textBuffer);
        // sourceLine keeps a view of the old array while clear and ensureCapacity give textBuffer
        // a fresh one, so the copy never reads what it is writing.
        int newSize = textBuffer.length() + (count * 7);
        textBuffer.clear();
        textBuffer.ensureCapacity(newSize);

        prevHit = 0;
        // Before the first tab: the text after it starts at 0.
        lastRangeEnd = -1;
        lastRangeStart = 0;

        lastHit = false;
        while ((prevHit < sourceLine.length()) && !lastHit) {
            int nextHit = sourceLine.indexOf('\t', prevHit, origSize);
            lastHit = (nextHit == -1);
            if (!lastHit) {
                prevHit = nextHit;
                lastRangeEnd = prevHit;

                pieceBuffer.assignSlice(sourceLine, lastRangeStart, (lastRangeEnd - lastRangeStart));
                textBuffer.copyAppendDescriptor(pieceBuffer);
                colStart += lastRangeEnd - lastRangeStart;

                // How many column positions to next mod eigth
                int offset = 8 - (colStart & 7);
                // For example, with colStart 3 and the line "ab\tc", "ab" brings the column to 5,
                // offset is 3 and the column becomes 8, giving "ab", three spaces, then "c". A tab
                // that starts exactly on a stop gets a full 8 spaces.
                textBuffer.copyAppendChars(spaces, offset);
                colStart += offset;

                lastRangeStart = lastRangeEnd + 1;
                prevHit = nextHit + 1;
            }
        }

        // Appends the text after the last tab, or the whole line when there was no tab, since
        // lastRangeEnd is still -1. An empty remainder clears pieceBuffer and appends nothing.
        pieceBuffer.assignSlice(sourceLine, lastRangeEnd + 1, sourceLine.length() - (lastRangeEnd + 1));
        textBuffer.copyAppendDescriptor(pieceBuffer);
    }

    @Override
    public AttributeStack getTagsProperties() {
        // Builds a new AttributeStack on every call.
        return new AttributeStack();
    }

    @Override
    public byte[] saveState(TagAndAttributeStack ignoredTagStack, int ignoredMask) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(16);
        DataOutputStream data = new DataOutputStream(output);

        // Counts the three ints after the size field, so the finished array should be 16 bytes;
        // any other size is only logged.
        int parserDataSize = 12;
        data.writeInt(parserDataSize);

        data.writeInt(getPosition());
        data.writeInt(state);
        data.writeInt(charCount);

        byte[] retVal = output.toByteArray();
        Log.logIf(8, (retVal.length != (parserDataSize + 4)), "wrong size");
        return retVal;
    }

    @Override
    public void restoreState(byte[] readTagBytes) throws IOException {
        // Accepts exactly 8 bytes and reads state, then charCount. This layout has no size field
        // or position, unlike the 16 bytes saveState writes, and the lexer position is not changed
        // here.
        Log.logIf(8, readTagBytes.length != 8, "WRONG FORMAT");
        if (readTagBytes.length != 8) {
            throw new IOException("wrong parser state data");
        }

        ByteDataInputStream input = new ByteDataInputStream(readTagBytes, true);
        state = input.readInt();
        charCount = input.readInt();
    }
}
