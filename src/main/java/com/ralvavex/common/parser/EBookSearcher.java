/*
 * Searches an EBook's text on a worker thread. run reads the query that setQuery or setRange
 * fills, drives the private find method, and sends hits to SearchManager.reportFound, progress to
 * reportPosition and the final position to onSearchClosed. find re-lexes from a start position
 * with the shared EBookLexer. It either feeds text pieces to a SearchMatcher that carries partial
 * matches across pieces, or, when searchFlags is NOT_SET, joins consecutive text into
 * firstDescriptor. Fields shared between calls tie the steps together: a three-slot ring of word
 * start positions gives run the context start for each hit, pendingResult holds a position for the
 * next find call, and searchDone and cancelled stop the loops.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.UnicodeWestern;
import com.ralvavex.common.library.reader.SearchManager;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.styles.EBookCSS;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one search over a book on its own thread. It walks the text token by token with EBookLexer
 * and sends hits and progress to SearchManager. When searchFlags is NOT_SET, which setRange
 * sets, it collects words instead of matching a pattern.
 */
public class EBookSearcher extends Thread {
    private EBook book;
    private SearchManager searchManager;
    private String searchText;
    /**
     * Bit 8 turns on case-sensitive matching, bit 0x10 symbol normalization, and the low three
     * bits pick the anchor in run; the value -1 switches find into collection and makes run demand
     * the security code.
     */
    private int searchFlags;
    private int startPosition;
    /**
     * When true, run reports each hit in turn up to maxResults instead of closing with a single
     * position; setRange always sets it.
     */
    private boolean backward;
    private int maxResults;
    private EBookLexer lexer;
    /**
     * Set when reportPosition returns true or the lexer yields token 2; it ends the buffer loop of
     * the non-backward path.
     */
    private boolean searchDone;
    private static final int NOT_SET = -1;
    private static final int RING_SIZE = 3;
    /**
     * find writes a position here at each word boundary and then advances occurrenceIndex, so the
     * slot at occurrenceIndex holds the oldest of the three; run reads that slot, so the context
     * text starts a few words before the hit.
     */
    private int[] occurrencePositions = new int[RING_SIZE];
    /**
     * Next slot to write; it wraps to 0 on reaching RING_SIZE.
     */
    private int occurrenceIndex = 0;
    private int securityCode = 0;
    /**
     * Collected text in collection mode; it stays null until the first non-empty piece, and run
     * reports nothing and does not count the result while it is null.
     */
    private StrDescriptor firstDescriptor = null;
    /**
     * Written by cancel from another thread and polled by run between hits or buffers; find itself
     * never checks it.
     */
    private boolean cancelled = false;
    /**
     * Reset at the start of every find call and set by actions 13, 14, 15 and 18, so the value run
     * passes to reportFound describes only the latest call.
     */
    private boolean inTag;
    /**
     * A position held back by find in collection mode; the next find call returns it before
     * handling any token.
     */
    private Integer pendingResult = null;

    /**
     * Streaming matcher that gets the text in pieces and keeps matchedCount across matchDescriptor
     * calls, so a pattern split between two lexer tokens is still found; find makes a new one per
     * call.
     */
    private static class SearchMatcher {
        private boolean caseSensitive;
        private boolean normalizeSymbols;
        private char[] pattern;
        private char[] matchedChars;
        private int matchedCount = 0;

        /**
         * Non-null only while matchChar replays characters after a mismatch; the nested calls see
         * it and rewind bufferIndex instead of allocating again.
         */
        private char[] buffer;
        private int bufferIndex;

        private SearchMatcher(String searchText, boolean pCaseSensitive, boolean pNormalizeSymbols) {
            caseSensitive = pCaseSensitive;
            normalizeSymbols = pNormalizeSymbols;
            String patternStr;
            // The pattern is lowercased once here, and matchDescriptor lowercases each text
            // character the same way.
            if (caseSensitive) {
                patternStr = searchText;
            } else {
                patternStr = searchText.toLowerCase();
            }
            // The pattern is padded with a space at each end, so "cat" becomes " cat " of length 5
            // and only matches where the text, after symbols become spaces, has a separator on
            // both sides.
            if (normalizeSymbols) {
                int length = patternStr.length();
                pattern = new char[length + 2];
                pattern[0] = ' ';
                pattern[length + 1] = ' ';
                System.arraycopy(patternStr.toCharArray(), 0, pattern, 1, length);
            } else {
                pattern = patternStr.toCharArray();
            }
            // Same length as the pattern: it records the characters matched so far so they can be
            // replayed after a mismatch.
            matchedChars = new char[pattern.length];
        }

        /**
         * Feeds each character of one text piece into matchChar, lowercasing it when
         * case-insensitive and, with normalizeSymbols, turning characters of type 3 or 4 from
         * UnicodeWestern.getCharType into a space; it returns true at the first completed match
         * and leaves the rest of the piece unread.
         */
        private boolean matchDescriptor(StrDescriptor pdesc) {
            int i = 0;
            int length = pdesc.length();
            char c;
            int state;
            while (i < length) {
                if (caseSensitive) {
                    c = pdesc.charAt(i++);
                } else {
                    c = Character.toLowerCase(pdesc.charAt(i++));
                }
                if (normalizeSymbols) {
                    state = UnicodeWestern.getCharType(c);
                    if (state == 3 || state == 4) {
                        c = ' ';
                    }
                }
                if (matchChar(c)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Advances the partial match by one character. On a mismatch after k matched characters it
         * replays matchedChars[1..k-1] plus c through itself, so a match starting inside the
         * failed attempt is kept: pattern "aab" on "aaab" fails at the third 'a' with k=2, replays
         * 'a','a' to reach matchedCount 2, and the 'b' completes it. The replay holds k
         * characters, fewer than the pattern length, so it can never complete a match and its
         * results can be dropped.
         */
        private boolean matchChar(char c) {
            if (c == pattern[matchedCount]) {
                matchedChars[matchedCount] = c;
                matchedCount++;
                if (matchedCount == pattern.length) {
                    return true;
                }
            } else if (matchedCount > 0) {
                // Incomplete or completely wrong match, check the buffer for
                // any eventual match
                if (buffer != null) {
                    // Mismatch while replaying the buffer: rewind the replay
                    // index by the length of the partial match
                    bufferIndex -= matchedCount;
                    matchedCount = 0;

                    Log.logIf(8, matchedCount < 0, "buffer search error");
                } else {
                    // Replay the matched characters after the first one,
                    // followed by the current character, so that a match
                    // starting later is not missed
                    int mSaveLength = matchedCount;
                    buffer = new char[mSaveLength];
                    // With k=1 nothing is copied and only c is replayed.
                    System.arraycopy(matchedChars, 1, buffer, 0, matchedCount - 1);

                    // adjust the buffer for current character
                    buffer[mSaveLength - 1] = c;

                    // reset buffer for exclusive use
                    matchedCount = 0;
                    bufferIndex = 0;
                    while (bufferIndex < mSaveLength) {
                        matchChar(buffer[bufferIndex++]);
                    }
                    // Cleared so the next mismatch outside a replay allocates a new buffer.
                    buffer = null;
                }
            }
            return false;
        }

        /**
         * find subtracts this from the lexer position to turn the end of a match into its start,
         * padding included.
         */
        private int getPatternLength() {
            return pattern.length;
        }
    }

    /**
     * Uses TEXT tables when HTMLEBookParser.isHtml returns false and HTML tables otherwise;
     * lexer is set on both paths.
     */
    public EBookSearcher(EBook book, SearchManager searchManager) {
        this.book = book;
        this.searchManager = searchManager;
        if (!HTMLEBookParser.isHtml(book)) {
            lexer = new EBookLexer(book);
            lexer.initLexer(LexingTables.TXT_TABLES);
        } else {
            lexer = new EBookLexer(book);
            lexer.initLexer(LexingTables.HTML_TABLES);
        }
    }

    /**
     * Fills the fields run reads for a pattern search; a searchFlags of -1 here would make find
     * ignore searchText and collect words instead.
     */
    public void setQuery(String searchText, int searchFlags, boolean backward, int maxResults, int startPosition) {
        this.searchText = searchText;
        this.searchFlags = searchFlags;

        this.startPosition = startPosition;
        this.backward = backward;
        this.maxResults = maxResults;
    }

    /**
     * Only sets a flag; run returns at its next check without calling onSearchClosed.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Switches to collection: a null searchText and searchFlags -1 make find gather text rather
     * than match, backward true sends run into its reporting loop, and maxCount caps how many
     * collected pieces are reported.
     */
    public void setRange(int maxCount, int securityCode, int position) {
        this.securityCode = securityCode;
        this.searchText = null;
        this.searchFlags = -1;

        this.startPosition = position;
        backward = true;
        maxResults = maxCount;
    }

    /**
     * Decodes searchFlags, checks the security code in collection mode, then takes one of two
     * paths: the backward path reports every hit and closes at the last one, and the other path
     * finds a single position by anchor and closes with it. An exception is only logged, so the
     * manager then gets no close call.
     */
    @Override
    public void run() {
        try {
            int position = NOT_SET;
            searchDone = false;

            // For example, searchFlags 25 (16|8|1) gives case-sensitive, normalized matching with
            // anchor 1.
            boolean caseSensitive = (searchFlags & 8) == 8;
            boolean normalizeSymbols = (searchFlags & 0x10) == 16;
            int anchor = searchFlags & 7;

            if (lexer != null) {
                Log.log(2, "SEARCH in a HTML book");
            } else {
                Log.log(2, "SEARCH in a TEXT book");
            }

            // Same check as getWords. A code that fails it ends the thread with nothing
            // reported and no onSearchClosed call.
            if (searchFlags == -1) {
                // This is a hidden search to get information, only accessible
                // by security code
                int tmp = securityCode;
                // Each of four rounds XORs the mask into tmp, XORs the mask shifted left by the
                // round number into code, and shifts the mask right by 8 as an unsigned value; the
                // search runs only if tmp ends equal to code.
                int mask = 1425611459;
                int code = -936483661;
                for (int i = 0; i < 4; i++) {
                    tmp = tmp ^ mask;
                    code ^= (int) ((long) mask << i);
                    mask = (int) ((long) ((long) mask & 0xFFFFFFFFL) >> 8);
                }
                if (tmp != code) {
                    return;
                }
            }

            if (backward) {
                // Report up to maxResults occurrences, starting at startPosition
                int upperBound = startPosition;
                // Filling the ring with startPosition makes the first reports use it as the
                // context start until find writes real word positions.
                for (int i = 0; i < occurrencePositions.length; i++) {
                    occurrencePositions[i] = startPosition;
                }
                pendingResult = null;
                // checkGoto true lets find report progress each time a new 2048-position block is
                // reached.
                position = find(searchText, upperBound, Integer.MAX_VALUE, caseSensitive, normalizeSymbols, true);
                int currentMatch = position;

                while ((position >= 0) && (maxResults > 0)) {
                    if (cancelled) {
                        return;
                    }
                    maxResults--;
                    currentMatch = position;
                    if (searchFlags == -1) {
                        // call the callback if there is something
                        if (firstDescriptor != null) {
                            // The reported text is the collected run and its end is its start plus
                            // the collected length.
                            searchManager.reportFound(inTag, occurrencePositions[occurrenceIndex], currentMatch,
                                    currentMatch + firstDescriptor.length(), firstDescriptor.toString());
                        } else {
                            // nothing reported, so this does not count as a result
                            maxResults++;
                        }
                    } else {
                        // extractText here starts at the ring slot, has no position limit and ends
                        // after five spaces have been appended; it restores the lexer position
                        // afterwards.
                        searchManager.reportFound(inTag, occurrencePositions[occurrenceIndex], currentMatch, currentMatch
                                + searchText.length(), extractText(occurrencePositions[occurrenceIndex], Integer.MAX_VALUE, 5));
                    }
                    if (searchText == null) {
                        // no search text: go on from where the lexer stopped
                        upperBound = lexer.getCurrentPosition();
                    } else {
                        // Resuming just past the hit skips overlapping ones: searching "aa" in
                        // "aaa" reports 0 and the next find starts at 2.
                        upperBound = currentMatch + searchText.length();
                    }
                    position = find(searchText, upperBound, Integer.MAX_VALUE, caseSensitive, normalizeSymbols, true);
                }
                // Gets the last hit, or the first find result when the loop never ran, which is
                // negative when nothing was found.
                searchManager.onSearchClosed(currentMatch, currentMatch);
                return;
            }

            int resultPosition;
            if (anchor == 1 || anchor == 0) {
                // Search forward from the beginning, or from startPosition
                int upperBound = 0;
                if (anchor == 1) {
                    upperBound = startPosition;
                }
                // checkGoto true here too, so a forward search also reports progress and can be
                // stopped by reportPosition.
                resultPosition = find(searchText, upperBound, Integer.MAX_VALUE, caseSensitive, normalizeSymbols, true);
            } else {
                int upperBound;
                // Anchor 3 starts from getTextLength() - 1; anchors other than 0, 1 and 3 start
                // from startPosition.
                if (anchor == 3) {
                    upperBound = book.header.getTextLength() - 1;
                } else {
                    // search back a bufferful at a time, starting from
                    // startPosition
                    upperBound = startPosition;
                }
                // Walks buffers from the end toward the start: each round searches from the buffer
                // start to upperBound, then a window straddling the buffer start, and on a miss
                // steps upperBound to just before the buffer.
                while ((upperBound > 0) && (position < 0) && !searchDone) {
                    if (cancelled) {
                        return;
                    }
                    EBook.SBuffer buffer = book.getBuffer(upperBound);
                    if (buffer == null) {
                        Log.log(8, "Must not be null");
                        break;
                    } else {
                        int lowerBound = buffer.beginPos;
                        // A true result from reportPosition stops the search, the same as inside
                        // find.
                        if (searchManager.reportPosition(lowerBound)) {
                            searchDone = true;
                            break;
                        }

                        position = find(searchText, lowerBound, upperBound, caseSensitive, normalizeSymbols, false);
                        if ((position < 0) && (lowerBound > 0)) {
                            // search in overlap region
                            int delta = searchText.length();
                            int overlapStart = lowerBound - delta;
                            upperBound = lowerBound + delta;

                            position = find(searchText, overlapStart, upperBound, caseSensitive, normalizeSymbols, false);
                        }

                        if (position < 0) {
                            // move back to the previous buffer
                            upperBound = lowerBound - 1;
                        }
                    }
                }

                // keep searching after each hit to end on the last one in range
                int lastMatch = position;
                while (position >= 0) {
                    if (cancelled) {
                        return;
                    }
                    lastMatch = position;
                    // Starting one past the hit lets overlapping hits count, so the last hit
                    // before upperBound wins.
                    position = find(searchText, position + 1, upperBound, caseSensitive, normalizeSymbols, false);
                }
                resultPosition = lastMatch;
            }

            // with no hit, both values are negative and the search closes as failed
            searchManager.onSearchClosed(resultPosition, resultPosition < 0 ? resultPosition : resultPosition + searchText.length());
        } catch (Exception e) {
            // Any failure ends the thread here after logging, with no onSearchClosed call.
            Log.log(2, e.toString());
        }
    }

    /**
     * Lexes from lowerBound until the lexer reaches upperBound and returns a position or NOT_SET.
     * In match mode it feeds each text piece, and a single space for each word boundary, to a
     * fresh SearchMatcher and returns the match start. In collection mode it joins pieces into
     * firstDescriptor and returns the start of the run when a boundary or a break piece ends it.
     * It also records word starts in the ring, sets inTag and, with checkGoto, calls
     * reportPosition.
     */
    private int find(String searchText, int lowerBound, int upperBound, boolean caseSensitive, boolean normalizeSymbols,
            boolean checkGoto) {

        boolean lastOccurrenceSpace = true;
        boolean isIn = false;
        short currentEntity = 0;
        StrDescriptor desc;
        // Set when collection starts on the first non-empty piece and returned when the run ends.
        int occurrenceBeginPos = EBookSearcher.NOT_SET;

        // The overlap window in run can start before 0, as a buffer at 3 with a 5-character
        // pattern asks for -2.
        if (lowerBound < 0) {
            lowerBound = 0;
        }

        // Position of the last progress report; a report is made each time
        // a new 2048 position block is reached
        int triggerPosBlock = lowerBound;

        // match tokenType and tokenAction as found returned by lex()
        int[] tokenType = new int[] { 0 };
        // One-element arrays serve as out parameters for lex and lexAction.
        int[] tokenAction = new int[] { 0 };

        desc = new StrDescriptor();
        SearchMatcher matcher = null;

        if (searchFlags != EBookSearcher.NOT_SET) {
            // we do have a search text
            matcher = new SearchMatcher(searchText, caseSensitive, normalizeSymbols);
        } else {
            // we don't have a search text: collect the words found from
            // lowerBound on
            occurrencePositions[occurrenceIndex] = lowerBound;
            occurrenceIndex = occurrenceIndex + 1;
            if (occurrenceIndex >= RING_SIZE) {
                occurrenceIndex = 0;
            }
            // Reset so each call collects a new run of text.
            firstDescriptor = null;
        }

        lexer.setPosition(lowerBound);

        // Returns at once when the start is already at or past upperBound.
        if (lexer.getCurrentPosition() >= upperBound) {
            return EBookSearcher.NOT_SET;
        }
        byte token = lexer.lex(tokenType);
        inTag = false;

        // Start positions of the pieces joined into firstDescriptor during this call.
        List matches = new ArrayList();

        while (lexer.getCurrentPosition() < upperBound) {
            // return a result that the previous call held back
            if (pendingResult != null) {
                int res = pendingResult.intValue();
                pendingResult = null;
                return res;
            }

            switch (token) {
                case 0:
                    if (lexer.lexAction(tokenType[0], tokenAction)) {
                        switch (tokenAction[0]) {
                            case 1:
                                // a separator only ends a word inside a
                                // displayed block element
                                if (EBookDTD.isBlock(currentEntity) && (EBookCSS.getDisplayType(currentEntity, isIn, book.header.getCodePage()) != 0)) {
                                    // A word has just ended; in collection mode with text
                                    // gathered, the run ends here with its start.
                                    if (!lastOccurrenceSpace) {
                                        lastOccurrenceSpace = true;
                                        // Start of a new word
                                        if ((searchFlags == EBookSearcher.NOT_SET) && (firstDescriptor != null)) {
                                            Log.logIf(8, occurrenceBeginPos < 0, "pOccurenceBeginPosition not initialized");
                                            // an occurrence has been collected
                                            // and a new word starts, so return.
                                            return occurrenceBeginPos;
                                        }
                                        occurrencePositions[occurrenceIndex] = lexer.getCurrentPosition();

                                        // Shifting the distance right by 11 is non-zero once it
                                        // reaches 2048: with triggerPosBlock 100 a boundary at
                                        // 2200 gives 2100 >> 11 = 1 and reports, while one at 2000
                                        // gives 0 and does not.
                                        if (checkGoto && (occurrencePositions[occurrenceIndex] - triggerPosBlock) >> 11 != 0) {
                                            // Now in a new block
                                            triggerPosBlock = occurrencePositions[occurrenceIndex];

                                            if (searchManager.reportPosition(occurrencePositions[occurrenceIndex])) {
                                                searchDone = true;
                                                return EBookSearcher.NOT_SET;
                                            }
                                        }

                                        occurrenceIndex = occurrenceIndex + 1;
                                        if (occurrenceIndex >= RING_SIZE) {
                                            occurrenceIndex = 0;
                                        }
                                    } else {
                                        // A boundary right after another only moves the latest
                                        // recorded start forward, so the slot ends up at the
                                        // position after the last boundary.
                                        int savedOccurrenceIndex = occurrenceIndex - 1;
                                        if (savedOccurrenceIndex < 0) {
                                            savedOccurrenceIndex = RING_SIZE - 1;
                                        }
                                        occurrencePositions[savedOccurrenceIndex] = lexer.getCurrentPosition();
                                    }
                                    if (searchFlags != EBookSearcher.NOT_SET) {
                                        // The boundary becomes one space piece for the matcher,
                                        // which meets the padding added by normalizeSymbols.
                                        char sym[] = { ' ' };
                                        desc = new StrDescriptor(sym);
                                    }
                                }
                                break;
                            case 4:
                                // Clearing desc leaves no text piece to match for this action, and
                                // isIn feeds the later getDisplayType test.
                                desc.clear();
                                currentEntity = 0;
                                isIn = true;
                                break;
                            case 5:
                                isIn = false;
                                currentEntity = 0;
                                desc.clear();
                                break;
                            case 11:
                                // The looked-up value drives the block and display test on later
                                // separators.
                                currentEntity = lexer.lookupEntity();
                                break;
                            case 13:
                            case 14:
                            case 15:
                            case 18:
                                // Handles a word boundary like a separator but without the block
                                // test, and marks inTag for the report.
                                inTag = true;
                                if (!lastOccurrenceSpace) {
                                    lastOccurrenceSpace = true;
                                    if ((searchFlags == EBookSearcher.NOT_SET) && (firstDescriptor != null)) {
                                        Log.logIf(8, occurrenceBeginPos < 0, "pOccurenceBeginPosition not initialized");
                                        return occurrenceBeginPos;
                                    }
                                    occurrencePositions[occurrenceIndex] = lexer.getCurrentPosition();
                                    if (checkGoto && (occurrencePositions[occurrenceIndex] - triggerPosBlock) >> 11 != 0) {
                                        // Now in a new block
                                        triggerPosBlock = occurrencePositions[occurrenceIndex];
                                        if (searchManager.reportPosition(occurrencePositions[occurrenceIndex])) {
                                            searchDone = true;
                                            return EBookSearcher.NOT_SET;
                                        }
                                    }
                                    occurrenceIndex = occurrenceIndex + 1;
                                    if (occurrenceIndex >= RING_SIZE) {
                                        occurrenceIndex = 0;
                                    }
                                } else {
                                    int savedOccurrenceIndex = occurrenceIndex - 1;
                                    if (savedOccurrenceIndex < 0) {
                                        savedOccurrenceIndex = RING_SIZE - 1;
                                    }
                                    occurrencePositions[savedOccurrenceIndex] = lexer.getCurrentPosition();
                                }
                                if (searchFlags != EBookSearcher.NOT_SET) {
                                    char sym[] = { ' ' };
                                    desc = new StrDescriptor(sym);
                                }
                                break;
                            case 16:
                                // entity
                                lastOccurrenceSpace = false;
                                // A single decoded character of type 4 splits words like a
                                // separator: a gathered run is returned in collection mode, and a
                                // space piece replaces the character in match mode.
                                if (lexer.decodeEntity(desc, false) != 0) {
                                    if (desc.length() == 1 && UnicodeWestern.getCharType(desc.charAt(0)) == 4) {
                                        // we've got a non-alpha char representing
                                        // an entity, we need to insure the word
                                        // gets split
                                        if (searchFlags == EBookSearcher.NOT_SET) {
                                            if (firstDescriptor != null) {
                                                Log.logIf(8, occurrenceBeginPos < 0, "pOccurenceBeginPosition not initialized");
                                                return occurrenceBeginPos;

                                            }
                                            // clear accumulated desc
                                            desc.clear();
                                        } else {
                                            // clear accumulated desc and add a
                                            // split
                                            char sym[] = { ' ' };
                                            desc = new StrDescriptor(sym);
                                        }
                                    }
                                } else {
                                    Log.log(4, "strange (EBookLexer.ID_TEXT_ENTITY)");
                                    desc = new StrDescriptor();
                                }
                                break;
                            case 17:
                                lastOccurrenceSpace = false;
                                // A single part is used as it is; several parts are appended into
                                // desc after sizing it to their total length.
                                if (lexer.getPartCount() == 1) {
                                    desc = lexer.getPart(0);
                                } else {
                                    desc.clear();
                                    desc.ensureCapacity(lexer.getPartsLength());
                                    lexer.appendPartsTo(desc);
                                }
                                break;
                            default:
                                Log.log(8, "search lex Error2");
                                desc.clear();
                                break;
                        }
                        // Runs after every action, space pieces included; with the lexer at 120
                        // and a pattern of length 5 the result is 115.
                        if ((searchFlags != EBookSearcher.NOT_SET) && desc != null && desc.length() > 0
                                && matcher.matchDescriptor(desc)) {
                            return lexer.getCurrentPosition() - matcher.getPatternLength();
                        }
                        if (searchFlags == EBookSearcher.NOT_SET) {
                            if (firstDescriptor == null) {
                                // start collecting at the first non-empty text
                                if (desc.length() > 0) {
                                    // The start of the piece is the lexer position minus the piece
                                    // length.
                                    occurrenceBeginPos = lexer.getCurrentPosition() - desc.length();
                                    firstDescriptor = new StrDescriptor(desc);
                                    if (UnicodeUtils.isBreak(desc)) {
                                        if (!matches.isEmpty()) {
                                            pendingResult = new Integer(occurrenceBeginPos);
                                            int found = ((Integer) matches.get(matches.size() - 1)).intValue();
                                            matches.clear();
                                            return found;
                                        }
                                        return occurrenceBeginPos;
                                    }
                                    matches.add(new Integer(occurrenceBeginPos));
                                }
                            } else {
                                // A break piece ends the run: the last entry of matches is
                                // returned now and occurrenceBeginPos waits in pendingResult for
                                // the next call, or occurrenceBeginPos is returned when nothing
                                // was added.
                                if (UnicodeUtils.isBreak(desc)) {
                                    if (!matches.isEmpty()) {
                                        pendingResult = new Integer(occurrenceBeginPos);
                                        int found = ((Integer) matches.get(matches.size() - 1)).intValue();
                                        matches.clear();
                                        return found;
                                    }
                                    return occurrenceBeginPos;
                                }
                                matches.add(new Integer(occurrenceBeginPos));
                                // Later pieces extend the collected text that run reports.
                                firstDescriptor.appendDescriptor(desc);
                            }
                        }
                    }
                    break;
                case 1:
                case 3:
                    Log.log(8, "EBLError");
                    // falls through
                case 2:
                    // Token 2 ends the search and sets searchDone; tokens 1 and 3 log an error
                    // first and then fall through to the same end.
                    Log.log(2, "HTMLSearch:GL_None");
                    searchDone = true;
                    return EBookSearcher.NOT_SET;
                default:
                    break;
            }
            // The first token was read before the loop, so each loop test sees the lexer after the
            // token just handled.
            token = lexer.lex(tokenType);
        }
        // Reached when the lexer passes upperBound without a result.
        return EBookSearcher.NOT_SET;
    }

    /**
     * Runs the same four-round check on position and returns an empty string on failure; otherwise
     * it passes its other arguments in order to extractText, where they act as the lexer start,
     * the stop position and the number of spaces that ends extraction.
     */
    public String getWords(int position, int maxNumberSearchResultsChars, int positionHintLimit, int maxResultsCount) {
        int tmp = position;
        int mask = 1425611459;
        int code = -936483661;
        for (int i = 0; i < 4; i++) {
            tmp = tmp ^ mask;
            code ^= (int) ((long) mask << i);
            mask = (int) ((long) ((long) mask & 0xFFFFFFFFL) >> 8);
        }

        if (tmp != code) {
            Log.log(8, "Wrong security code :" + position);
            return "";
        }
        return extractText(maxNumberSearchResultsChars, positionHintLimit, maxResultsCount);
    }

    /**
     * Re-lexes from the first argument and joins text pieces and decoded entities into a string,
     * with one space per word boundary. It stops at token 2, once the spaces counted reach the
     * third argument, or after the token at which the lexer reaches the second argument. A
     * separate lexer with HTML tables is made only when this.lexer is null.
     */
    private String extractText(int maxNumberSearchResultsChars, int extractionStartPosition, int maxResultsCount) {

        // match tokenType and tokenAction as found returned by lex()
        int[] tokenType = new int[] { 0 };
        int[] tokenAction = new int[] { 0 };

        int charactersExtracted = 0;
        boolean overridePosition = false;
        boolean inTokenSpace = true;

        int currentPosition;
        boolean isIn = false;
        short currentEntity = 0;

        EBookLexer extractLexer = lexer;
        StrDescriptor desc;
        if (this.lexer == null) {
            extractLexer = new EBookLexer(book);
            extractLexer.initLexer(LexingTables.HTML_TABLES);
        }
        StringBuffer ret = new StringBuffer();
        // Saved and restored at the end because run reads lexer.getCurrentPosition() after reportFound
        // to continue collecting from the same point.
        currentPosition = extractLexer.getCurrentPosition();
        extractLexer.setPosition(maxNumberSearchResultsChars);
        byte token = extractLexer.lex(tokenType);

        while ((token != 2) && (charactersExtracted < maxResultsCount) && !overridePosition) {
            // The token in hand is still handled before the loop ends, so text up to the first
            // token at or past the limit is included.
            if (extractionStartPosition <= extractLexer.getCurrentPosition()) {
                overridePosition = true;
            }
            switch (token) {
                case 0:
                    if (extractLexer.lexAction(tokenType[0], tokenAction)) {
                        switch (tokenAction[0]) {
                            case 1:
                                // a separator only counts inside a displayed
                                // block element
                                if (EBookDTD.isBlock(currentEntity) && EBookCSS.getDisplayType(currentEntity, isIn, book.header.getCodePage()) != 0
                                        && !inTokenSpace) {
                                    inTokenSpace = true;
                                    ret.append(' ');
                                    // Only these appended spaces count toward the limit, so a
                                    // limit of 5 ends extraction after the fifth space.
                                    charactersExtracted++;
                                }
                                break;
                            case 4:
                                currentEntity = 0;
                                isIn = true;
                                break;
                            case 5:
                                isIn = false;
                                currentEntity = 0;
                                break;
                            case 11:
                                currentEntity = this.lexer.lookupEntity();
                                break;
                            case 13:
                            case 14:
                            case 15:
                            case 18:
                                if (!inTokenSpace) {
                                    inTokenSpace = true;
                                    ret.append(' ');
                                    charactersExtracted++;
                                }
                                break;
                            case 16:
                                // entity
                                inTokenSpace = false;
                                // A fresh descriptor per entity, since its text is appended
                                // straight to the result.
                                desc = new StrDescriptor();
                                if (extractLexer.decodeEntity(desc, false) != 0) {
                                    ret.append(desc.toString());
                                } else {
                                    Log.log(4, "strange (EBookLexer.ID_TEXT_ENTITY)");
                                }
                                break;
                            case 17:
                                inTokenSpace = false;
                                if (extractLexer.getPartCount() == 1) {
                                    ret.append(extractLexer.getPart(0).toString());
                                } else {
                                    desc = new StrDescriptor();
                                    desc.ensureCapacity(extractLexer.getPartsLength());
                                    extractLexer.appendPartsTo(desc);
                                    ret.append(desc.toString());
                                }
                                break;
                            default:
                                Log.log(8, "search lex Error2");
                                break;
                        }
                    }
                    break;
                case 1:
                case 3:
                    Log.log(8, "Must not be | search lex Error");
                    // Error tokens stop extraction, and the lexer position is still restored
                    // afterwards.
                    overridePosition = true;
                    break;
                default:
                    break;
            }
            token = extractLexer.lex(tokenType);
        }
        extractLexer.setPosition(currentPosition);
        return ret.toString();
    }
}
