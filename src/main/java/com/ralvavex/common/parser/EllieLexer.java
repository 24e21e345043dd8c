package com.ralvavex.common.parser;

import com.ralvavex.common.log.Log;

/**
 * Table-driven DFA. state selects a set of tables: transitions, row size and character classes.
 * lastState is the row within the current transitions. Cell lastState * rowSize + class gives the
 * next row, negative when there is no move, and the last column of each row holds its accept
 * action. Example: rowSize 10, row 2 and class 3 read cell 23; the action is in cell 29.
 */
public class EllieLexer {
    private int startState = 0;

    private byte[] transitions;

    private int rowSize;

    private byte[] charClasses;

    private int lastState;

    /**
     * Action of the state reached by the last run; -1 after a reset.
     */
    private int acceptAction;

    private LexingTables.SLexerActEntry[] actionEntries;

    private byte[][] transitionTables;

    private byte[][] charClassTables;

    private int[] rowSizes;

    private int state;

    public static class State {
        public int position;

        public int remaining;
    }

    public void init(LexingTables.SLexerInit init) {
        this.transitionTables = init.transitionTables;
        this.rowSizes = init.rowSizes;
        this.charClassTables = init.charClassTables;
        this.startState = init.startState;
        this.state = startState;
        this.transitions = transitionTables[state];
        this.rowSize = rowSizes[state];
        this.charClasses = charClassTables[state];
        this.actionEntries = init.actionEntries;
    }

    /**
     * Tables are swapped only on an actual change; lastState is left as it is.
     */
    public void setState(int newState) {
        if (state != newState) {
            state = newState;
            transitions = transitionTables[state];
            rowSize = rowSizes[state];
            charClasses = charClassTables[state];
        }
    }

    public int getStartState() {
        return this.startState;
    }

    public int getState() {
        return this.state;
    }

    /**
     * followTransitions continues from lastState, so a new token needs reset first; otherwise it
     * starts from the row where the previous run stopped.
     */
    public void reset() {
        this.lastState = 0;
        this.acceptAction = -1;
    }

    public int getAcceptAction() {
        return this.acceptAction;
    }

    /**
     * Run the lexer FSM on input, starting at state.position, for at most totalLength characters.
     * <p>
     * Processing stops as soon as one of
     * <ul>
     * <li>totalLength characters have been consumed</li>
     * <li>an input character is found that does not have a transition out of the current state</li>
     * <li>state.remaining drops to zero</li>
     * </ul>
     * Returns true if no transition was found or the input is exhausted.
     */
    public boolean followTransitions(char[] input, int totalLength, State state) {
        // Row of the last successful step; the accept action is read from it.
        byte localLastAcceptState = (byte) lastState;
        boolean isValidSoFar = true;
        int currentLength = 0;
        boolean ideograph;
        char c;

        Log.logIf(4, totalLength < 0, "strange (follow_transitions_ex)");
        while (totalLength > 0) {
            // Precondition: input holds a character at every position reached before totalLength
            // or state.remaining runs out.
            c = input[state.position];
            ideograph = UnicodeUtils.isIdeographic(c);
            // Treat the zero-width non-joiner as ideographic
            if (c == '\u200c') {
                ideograph = true;
            }
            // Ideographs and U+200C map to 0x81 and other non-ASCII to 0x80, so charClasses needs
            // entries up to 0x81.
            if (ideograph) {
                c = '\u0081';
                // Non-ideographic, but yet non-ascii
            } else if (c >= '\u0080') {
                c = '\u0080';
            }
            lastState = transitions[lastState * rowSize + charClasses[c]];
            isValidSoFar = (lastState >= 0);
            if (isValidSoFar) {
                localLastAcceptState = (byte) lastState;
                state.remaining--;
                state.position++;
                currentLength++;
                if (state.remaining == 0) {
                    totalLength = 0; // We have no more data, this is our loop condition
                    continue;
                }
                totalLength--;
            } else
                break;
        }

        // On a dead end with -1, the character is not consumed and the action comes from the last
        // good row. Any other negative cell consumes the character and encodes the action as -2 -
        // lastState, so -5 gives 3.
        if (totalLength == 0 || (lastState == -1)) {
            acceptAction = transitions[localLastAcceptState * rowSize + rowSize - 1];
        } else {
            state.remaining--;
            state.position++;
            totalLength--;
            currentLength++;
            acceptAction = -2 - lastState;
        }
        // False means totalLength ran out while state.remaining is still above zero.
        return !isValidSoFar || state.remaining == 0;
    }

    public LexingTables.SLexerActEntry getActionEntry(int i) {
        return this.actionEntries[i];
    }

}
