/*
 * Turns text such as window.dial('x') into a JavaScriptFunction. parse cuts the name before the
 * first '(' and the text up to the last ')'. ArgumentParser splits the quoted arguments, and parse
 * then picks the subclass by exact name and fills it by position. Missing arguments become empty
 * strings, and unknown names leave getFunction returning null. One instance can be reused, since
 * each parse resets both the result and the argument list.
 */
package com.ralvavex.common.parser.javascript;

import java.util.Vector;

/**
 * JavaScript function parser.
 * <p/>
 * <b><u>WARNING</u></b>This parser is NOT robust, it relies solely on a state machine which cannot
 * handle unexpected parameter combinations.
 * <p/>
 * Since the knowledge of the different function types relies
 * solely on the function name, any function named like a supported one
 * (index_search, filtered_index_search, cond_index_search, dial, history.back)
 * is parsed as that function. Anything up to and including <code>window.</code>
 * in the function name is ignored.
 */
public class JavaScriptFunctionCallParser {
    /**
     * Reused across parse calls; its own parse clears the previous arguments first.
     */
    private ArgumentParser argumentParser = new ArgumentParser();
    /**
     * Result of the latest parse; null until a supported name is recognised.
     */
    private JavaScriptFunction function = null;


    public JavaScriptFunctionCallParser() {

    }

    /**
     * Parses at once, so getFunction is ready right after construction.
     */
    public JavaScriptFunctionCallParser(String s) {
        parse(s);
    }

    /**
     *
     * @param s the function call as it appears
     */
    public void parse(String s) {
        // Finds the first '(' and the last ')': for "dial('a')" these are 4 and 8, so a ')' inside
        // a quoted argument does not cut the text short.
        int openParen = s.indexOf('(');
        int closeParen = s.lastIndexOf(')');
        // Cleared before the checks, so input without a call, or with an unknown name, yields null
        // rather than the previous result.
        function = null;

        // openParen > 0 demands at least one character before '('; text with no parentheses, or
        // with ')' before '(', is ignored.
        if (openParen > 0 && closeParen > openParen) {
            String fname = s.substring(0, openParen).trim();
            String win = "window.";
            // The search runs on a lower-cased copy, so Window. also matches, but the rest of the
            // name is then compared case-sensitively.
            int i = fname.toLowerCase().indexOf(win);
            if (i >= 0)
                fname = fname.substring(i + win.length(), fname.length());
            // The slice keeps both parentheses because ArgumentParser waits in STATE_OUTSIDE for
            // the '('; the slice is never empty here.
            argumentParser.parse(s.substring(openParen, closeParen + 1));

            // Exact match on the stripped name; surplus arguments are ignored.
            if (fname.equals(JavaScriptFunction.INDEX_SEARCH)) {
                function = new IndexSearchFunction(getArgument(0), getArgument(1));
            } else if (fname.equals(JavaScriptFunction.FILTERED_INDEX_SEARCH)) {
                // Arguments 0 to 3 are passed in call order: index, filter, search key, filter
                // value.
                function = new FilteredIndexSearchFunction(getArgument(0), getArgument(1), getArgument(2), getArgument(3));
            } else if (fname.equals(JavaScriptFunction.COND_INDEX_SEARCH)) {
                // Same positions, with the fourth argument taken as the condition.
                function = new CondIndexSearchFunction(getArgument(0), getArgument(1), getArgument(2), getArgument(3));
            } else if (fname.equals(JavaScriptFunction.DIAL)) {
                function = new DialFunction(getArgument(0));
            } else if (fname.equals(JavaScriptFunction.HISTORY_BACK)) {
                function = new HistoryBackFunction();
            }
        }
    }

    /**
     * Returns "" for positions past the parsed count, so the constructors above never get null
     * from here; with zero parsed arguments every position yields "".
     */
    private String getArgument(int i) {
        String retval = "";

        if (i < argumentParser.size()) {
            retval = argumentParser.getArgument(i);
        }

        return retval;
    }

    /**
     * Null when the last parse did not recognise a supported call.
     */
    public JavaScriptFunction getFunction() {
        return function;
    }

    /**
     * Private helper class which decompose a string (function call argument line) into individual pieces
     * for further processing.
     */
    private class ArgumentParser {
        private String input;
        /**
         * Parsed arguments as Strings, in order, with their outer quotes stripped and whitespace
         * trimmed.
         */
        private Vector arguments = new Vector();
        /**
         * Only this single quote opens an argument; in STATE_IN_ARGS every other character except
         * ')' is skipped.
         */
        private final char QUOTE = '\'';
        private final char OPEN_PAREN = '(';
        private final char CLOSE_PAREN = ')';
        private final char SPACE = ' ';
        private final char COMMA = ',';
        /**
         * States of the machine in parse: outside the parentheses, between them, inside a quoted
         * argument, just after its closing quote, and just after a comma that follows that quote.
         */
        private final int STATE_OUTSIDE = 0;
        private final int STATE_IN_ARGS = 1;
        private final int STATE_IN_QUOTE = 2;
        private final int STATE_AFTER_QUOTE = 3;
        private final int STATE_AFTER_COMMA = 4;
        private int currentState = STATE_OUTSIDE;
        /**
         * Keeps its value when a case sets nothing, so ignored characters such as spaces leave the
         * state unchanged.
         */
        private int nextState = STATE_OUTSIDE;

        private int size() {
            return arguments.size();
        }

        private String getArgument(int i) {
            return (String) arguments.elementAt(i);
        }


        /**
         * Receives the raw token with its quotes and possibly a trailing comma. Leading quotes are
         * cut, then trailing commas and quotes in any mix, and the rest is trimmed: "'idx'," gives
         * left 1 and righ 4, so "idx".
         */
        private void addArgument(String s) {
            int left = 0;
            int righ = s.length();

            while (left < s.length() && s.charAt(left) == QUOTE)
                left++;

            while (righ > 0 && (s.charAt(righ - 1) == COMMA || s.charAt(righ - 1) == QUOTE))
                righ--;

            // When nothing is left, as for "''" where left reaches 2 and righ 0, an empty argument
            // is still recorded so later positions keep their index.
            if (righ > left) {
                arguments.addElement(s.substring(left, righ).trim());
            } else {
                arguments.addElement("");
            }
        }

        /**
         *
         * @param s string to parse (include opening & closing parenthesis)
         */
        public void parse(String s) {
            int i = 0;
            char c;
            input = s;
            // Cleared so arguments from an earlier call do not remain.
            arguments.removeAllElements();
            String token = new String("");
            currentState = STATE_OUTSIDE;

            // The do-while reads charAt(0) before any length check, so input must be non-empty;
            // the caller always passes at least "()".
            do {
                switch (currentState) {
                    case STATE_OUTSIDE:
                        if (input.charAt(i) == OPEN_PAREN)
                            nextState = STATE_IN_ARGS;
                        break;
                    case STATE_IN_ARGS:
                        c = input.charAt(i);
                        // Only a quote starts an argument; the quote goes into token so that
                        // addArgument strips it later.
                        if (c == QUOTE) {
                            token = "";
                            token += c;
                            nextState = STATE_IN_QUOTE;
                        } else if (c == CLOSE_PAREN) {
                            nextState = STATE_OUTSIDE;
                        }
                        break;
                    case STATE_IN_QUOTE:
                        c = input.charAt(i);
                        // Inside quotes every character, ')' and ',' included, joins the token; a
                        // quote only moves to STATE_AFTER_QUOTE, since it may be an apostrophe.
                        if (c == QUOTE) {
                            token += c;
                            nextState = STATE_AFTER_QUOTE;
                        } else {
                            token += c;
                        }
                        break;
                    case STATE_AFTER_QUOTE:
                        c = input.charAt(i);
                        // A ')' after a closing quote finishes the last argument, so "'k'" becomes
                        // k, and stops the loop.
                        if (c == CLOSE_PAREN) {
                            addArgument(token.trim());
                            nextState = STATE_OUTSIDE;
                        } else if (c == COMMA) {
                            token += c;
                            nextState = STATE_AFTER_COMMA;
                        } else if (c != SPACE) {
                            token += c;
                            nextState = STATE_IN_QUOTE;
                        }
                        break;
                    case STATE_AFTER_COMMA:
                        c = input.charAt(i);
                        // A quote here opens the next argument, so the pending token, such as
                        // "'idx',", is recorded first and token restarts with this quote.
                        if (c == QUOTE) {
                            addArgument(token.trim());
                            token = "";
                            token += c;
                            nextState = STATE_IN_QUOTE;
                        } else if (c != SPACE) {
                            token += c;
                            nextState = STATE_IN_QUOTE;
                        }
                        break;
                }

                // The loop ends at the first ')' seen outside quotes or at the end of input; a
                // quoted argument that is never closed is not recorded.
                i++;
                currentState = nextState;
            }
            while (currentState != STATE_OUTSIDE && i < input.length());

        }
    }
}
