package com.ralvavex.common.parser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The tables EllieLexer runs on, one set per kind of text, each turned from the row lists in
 * Rules when the interface loads.
 * <p>
 * A set has one lexer state per group of rows. In a state, a token starts at the first row; each
 * character either moves to another row (consumed), ends the token without being consumed, or is
 * consumed and ends the token with an action of its own. A token that ends on a row takes that
 * row's action; a row with no action (NONE) makes the token a lexing error. The action's entry
 * gives the code the parsers switch on and may switch the lexer state.
 */
public interface LexingTables
{
    /**
     * One table set, as EllieLexer.init reads it.
     */
    class SLexerInit
    {
        public byte[][] transitionTables;
        public int[] rowSizes;
        public byte[][] charClassTables;
        public int startState;
        public SLexerActEntry[] actionEntries;
    }

    /**
     * flags: 32 switches the lexer to nextState; the rest 0 yields code, 1 yields code and sets
     * putchar, any other value yields nothing (a skipped token).
     */
    class SLexerActEntry
    {
        public int flags;
        public int nextState;
        public int code;

        SLexerActEntry(int flags, int nextState, int code)
        {
            this.flags = flags;
            this.nextState = nextState;
            this.code = code;
        }
    }

    /**
     * HTML for HTMLEBookParser: text 6, entities 16, white space 18, tags and attributes, script
     * bodies 12, CDATA 83/84. States 1 to 4 are the ones the parser selects by number.
     */
    SLexerInit htmlTable = Rules.html();

    /**
     * HTML for EBookSearcher: text 17, entities 16, white space 18, tag starts 4/5, tag names 11
     * and tag ends 1; attributes, comments and declarations are skipped.
     */
    SLexerInit HTML_TABLES = Rules.htmlSearch();

    /**
     * Plain text, for TXTEBookParser and EBookSearcher: words 17, a space or a single line end 13,
     * a tab 14, a blank or indented line 15 (a new paragraph).
     */
    SLexerInit TXT_TABLES = Rules.text();

    class Rules
    {
        static final String WS = " \t\n\r\f\u000b";
        /**
         * EllieLexer folds every non-ASCII character to 0x80, ideographs and U+200C to 0x81.
         */
        static final String IDEOGRAPH = "\u0081";
        static final String ENTITY_CHARS = "#0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        static final String NAME_END = WS + "<>/=\"'";
        static final int NONE = -1;

        static SLexerInit html()
        {
            final int TEXT = 0, SCRIPT = 1, SCRIPT_END = 2, SKIP_ATTRIBUTE = 3, SKIP_TAG = 4, TAG = 5, VALUE = 6, CDATA = 7;
            Builder b = new Builder();
            int text = b.token(6), entity = b.token(16), space = b.token(18);
            int open = b.token(5, TAG), close = b.token(4, TAG);
            int declaration = b.token(2, SKIP_TAG), instruction = b.token(3, SKIP_TAG);
            int cdata = b.token(83, CDATA), cdataEnd = b.token(84, TEXT), script = b.token(12);
            int name = b.token(11), nameInTag = b.token(11, TAG), equals = b.token(8, VALUE);
            int quoted = b.token(7, TAG), unquoted = b.token(10, TAG), junkQuoted = b.token(7), junk = b.token(10);
            int end = b.token(1, TEXT), emptyEnd = b.token(9, TEXT);
            int skip = b.skip(), skipToTag = b.skip(TAG);

            b.state(TEXT);
            b.row("start", NONE).on(WS, "space").on("&", "entity").on("<", "lt").emit(IDEOGRAPH, text).other("word");
            b.row("space", space).on(WS, "space");
            b.row("word", text).stop(WS + "&<" + IDEOGRAPH).other("word");
            b.row("entity", entity).on(ENTITY_CHARS, "entity name").emit(";", entity);
            b.row("entity name", entity).on(ENTITY_CHARS, "entity name").emit(";", entity);
            b.row("lt", open).emit("/", close).emit("?", instruction).on("!", "<!").emit(WS, text);
            b.row("<!", declaration).on("-", "<!-").on("[", "<![");
            b.row("<!-", declaration).on("-", "comment");
            b.row("comment", declaration).on("-", "comment-").other("comment");
            b.row("comment-", declaration).on("-", "comment--").other("comment");
            b.row("comment--", declaration).on("-", "comment--").stop(">").other("comment");
            b.row("<![", declaration).on("C", "<![C");
            b.row("<![C", declaration).on("D", "<![CD");
            b.row("<![CD", declaration).on("A", "<![CDA");
            b.row("<![CDA", declaration).on("T", "<![CDAT");
            b.row("<![CDAT", declaration).on("A", "<![CDATA");
            b.row("<![CDATA", declaration).emit("[", cdata);

            // The body up to and including "</"; the parser cuts those two characters off.
            b.state(SCRIPT);
            b.row("body", script).on("<", "lt").other("body");
            b.row("lt", script).emit("/", script).on("<", "lt").other("body");

            // The name after a script's "</"; anything else is a lexing error.
            b.state(SCRIPT_END);
            b.row("start", NONE).emit(WS, skip).stop(NAME_END).other("name");
            b.row("name", name).stop(NAME_END).other("name");

            // After an unknown attribute name: its value is skipped, a next name goes back to TAG.
            b.state(SKIP_ATTRIBUTE);
            b.row("start", NONE).on(WS, "space").on("=", "equals").emit(">", end).on("/", "slash")
                .on("\"", "dq").on("'", "sq").emit("<", skipToTag).other("name");
            b.row("space", skip).on(WS, "space");
            b.row("equals", skipToTag).on(WS, "equals").on("\"", "dq").on("'", "sq").stop(">").other("unquoted");
            b.row("dq", skipToTag).emit("\"", skipToTag).other("dq");
            b.row("sq", skipToTag).emit("'", skipToTag).other("sq");
            b.row("unquoted", skipToTag).stop(WS + ">").other("unquoted");
            b.row("slash", skip).emit(">", emptyEnd);
            b.row("name", nameInTag).stop(NAME_END).other("name");

            // The rest of a closing, unknown or broken tag.
            b.state(SKIP_TAG);
            b.row("start", NONE).emit(">", end).on("/", "slash").other("skip");
            b.row("skip", skip).stop(">/").other("skip");
            b.row("slash", skip).emit(">", emptyEnd).on("/", "slash").other("skip");

            b.state(TAG);
            b.row("start", NONE).on(WS, "space").emit("=", equals).emit(">", end).on("/", "slash")
                .on("\"", "dq").on("'", "sq").emit("<", junk).other("name");
            b.row("space", skip).on(WS, "space");
            b.row("name", name).stop(NAME_END).other("name");
            b.row("slash", junk).emit(">", emptyEnd);
            b.row("dq", junkQuoted).emit("\"", junkQuoted).other("dq");
            b.row("sq", junkQuoted).emit("'", junkQuoted).other("sq");

            // After "=".
            b.state(VALUE);
            b.row("start", NONE).on(WS, "space").on("\"", "dq").on("'", "sq").emit(">", end).other("unquoted");
            b.row("space", skip).on(WS, "space");
            b.row("dq", quoted).emit("\"", quoted).other("dq");
            b.row("sq", quoted).emit("'", quoted).other("sq");
            b.row("unquoted", unquoted).stop(WS + ">").other("unquoted");

            // The body up to and including "]]>"; the parser cuts those three characters off.
            b.state(CDATA);
            b.row("body", cdataEnd).on("]", "]").other("body");
            b.row("]", cdataEnd).on("]", "]]").other("body");
            b.row("]]", cdataEnd).emit(">", cdataEnd).on("]", "]]").other("body");
            return b.build(TEXT);
        }

        static SLexerInit htmlSearch()
        {
            final int TEXT = 0, TAG_NAME = 1, ATTRIBUTES = 2, COMMENT = 3, DECLARATION = 4;
            Builder b = new Builder();
            int text = b.token(17), entity = b.token(16), space = b.token(18);
            int open = b.token(5, TAG_NAME), close = b.token(4, TAG_NAME), name = b.token(11, ATTRIBUTES);
            int end = b.token(1, TEXT);
            int skip = b.skip(), toAttributes = b.skip(ATTRIBUTES), toComment = b.skip(COMMENT);
            int toDeclaration = b.skip(DECLARATION), toText = b.skip(TEXT);

            b.state(TEXT);
            b.row("start", NONE).on(WS, "space").on("&", "entity").on("<", "lt").emit(IDEOGRAPH, text).other("word");
            b.row("space", space).on(WS, "space");
            b.row("word", text).stop(WS + "&<" + IDEOGRAPH).other("word");
            b.row("entity", entity).on(ENTITY_CHARS, "entity name").emit(";", entity);
            b.row("entity name", entity).on(ENTITY_CHARS, "entity name").emit(";", entity);
            b.row("lt", open).emit("/", close).emit("?", toDeclaration).on("!", "<!").emit(WS, text);
            b.row("<!", toDeclaration).on("-", "<!-");
            b.row("<!-", toDeclaration).emit("-", toComment);

            b.state(TAG_NAME);
            b.row("start", NONE).on(WS, "space").emit(">", end).emit(NAME_END, toAttributes).other("name");
            b.row("space", skip).on(WS, "space");
            b.row("name", name).stop(NAME_END).other("name");

            b.state(ATTRIBUTES);
            b.row("start", NONE).emit(">", end).on("\"", "dq").on("'", "sq").other("skip");
            b.row("skip", skip).stop(">\"'").other("skip");
            b.row("dq", skip).emit("\"", skip).other("dq");
            b.row("sq", skip).emit("'", skip).other("sq");

            b.state(COMMENT);
            b.row("body", skip).on("-", "-").other("body");
            b.row("-", skip).on("-", "--").other("body");
            b.row("--", skip).emit(">", toText).on("-", "--").other("body");

            b.state(DECLARATION);
            b.row("start", NONE).emit(">", toText).other("skip");
            b.row("skip", skip).stop(">").other("skip");
            return b.build(TEXT);
        }

        static SLexerInit text()
        {
            final String BLANK = " \t\r\f\u000b";
            Builder b = new Builder();
            int line = b.token(13), tab = b.token(14), paragraph = b.token(15), text = b.token(17);
            int skip = b.skip();

            b.state(0);
            b.row("start", NONE).emit(" \f\u000b", line).emit("\t", tab).emit("\r", skip).on("\n", "newline")
                .emit(IDEOGRAPH, text).other("word");
            b.row("word", text).stop(WS + IDEOGRAPH).other("word");
            b.row("newline", line).on("\n", "paragraph").on(BLANK, "indent");
            b.row("indent", paragraph).on(BLANK, "indent").on("\n", "paragraph");
            b.row("paragraph", paragraph).on(WS, "paragraph");
            return b.build(0);
        }
    }

    /**
     * Turns row lists into tables: each state gets the smallest set of character classes that
     * tells its rows' moves apart.
     */
    class Builder
    {
        /**
         * Characters as EllieLexer indexes them after folding: ASCII, 0x80 and 0x81.
         */
        static final int CHARS = 0x82;
        private static final Object STOP = new Object();

        private final Vector actions = new Vector();
        private final Vector states = new Vector();
        private Vector rows;

        int token(int code)
        {
            return action(0, code);
        }

        int token(int code, int nextState)
        {
            return action(32, nextState, code);
        }

        int skip()
        {
            return action(2, 0);
        }

        int skip(int nextState)
        {
            return action(2 | 32, nextState, 0);
        }

        private int action(int flags, int code)
        {
            return action(flags, 0, code);
        }

        private int action(int flags, int nextState, int code)
        {
            actions.addElement(new SLexerActEntry(flags, nextState, code));
            return actions.size() - 1;
        }

        void state(int number)
        {
            if (number != states.size())
                throw new IllegalStateException("states must be given in order: " + number);
            rows = new Vector();
            states.addElement(rows);
        }

        Row row(String name, int accept)
        {
            Row row = new Row(name, accept);
            rows.addElement(row);
            return row;
        }

        SLexerInit build(int startState)
        {
            SLexerInit init = new SLexerInit();
            int n = states.size();
            init.transitionTables = new byte[n][];
            init.charClassTables = new byte[n][];
            init.rowSizes = new int[n];
            for (int s = 0; s < n; s++)
                buildState((Vector) states.elementAt(s), init, s);
            init.startState = startState;
            init.actionEntries = new SLexerActEntry[actions.size()];
            actions.copyInto(init.actionEntries);
            return init;
        }

        private void buildState(Vector stateRows, SLexerInit init, int s)
        {
            int n = stateRows.size();
            Hashtable rowIndex = new Hashtable();
            for (int r = 0; r < n; r++)
                rowIndex.put(((Row) stateRows.elementAt(r)).name, new Integer(r));
            int[][] cells = new int[n][CHARS];
            for (int r = 0; r < n; r++)
            {
                Row row = (Row) stateRows.elementAt(r);
                for (int c = 0; c < CHARS; c++)
                {
                    Object target = row.target((char) c);
                    if (target == STOP)
                        cells[r][c] = -1;
                    else if (target instanceof Integer)
                        cells[r][c] = -2 - ((Integer) target).intValue();
                    else if (rowIndex.get(target) != null)
                        cells[r][c] = ((Integer) rowIndex.get(target)).intValue();
                    else
                        throw new IllegalStateException("no row " + target + " in state " + s);
                }
            }
            // Characters that every row treats alike share a class.
            byte[] classes = new byte[CHARS];
            Hashtable classOf = new Hashtable();
            Vector firstChars = new Vector();
            for (int c = 0; c < CHARS; c++)
            {
                StringBuffer moves = new StringBuffer();
                for (int r = 0; r < n; r++)
                    moves.append(cells[r][c]).append(',');
                Integer k = (Integer) classOf.get(moves.toString());
                if (k == null)
                {
                    k = new Integer(firstChars.size());
                    classOf.put(moves.toString(), k);
                    firstChars.addElement(new Integer(c));
                }
                classes[c] = k.byteValue();
            }
            int rowSize = firstChars.size() + 1;
            byte[] table = new byte[n * rowSize];
            for (int r = 0; r < n; r++)
            {
                for (int k = 0; k < rowSize - 1; k++)
                    table[r * rowSize + k] = (byte) cells[r][((Integer) firstChars.elementAt(k)).intValue()];
                table[r * rowSize + rowSize - 1] = (byte) ((Row) stateRows.elementAt(r)).accept;
            }
            init.transitionTables[s] = table;
            init.charClassTables[s] = classes;
            init.rowSizes[s] = rowSize;
        }

        /**
         * A row: its action, and for each character set (first match wins) the row it moves to,
         * an action it is consumed into, or a stop; characters in no set go to "other".
         */
        class Row
        {
            final String name;
            final int accept;
            private final Vector sets = new Vector();
            private final Vector targets = new Vector();
            private Object other = STOP;

            Row(String name, int accept)
            {
                this.name = name;
                this.accept = accept;
            }

            Row on(String chars, String row)
            {
                sets.addElement(chars);
                targets.addElement(row);
                return this;
            }

            Row emit(String chars, int action)
            {
                sets.addElement(chars);
                targets.addElement(new Integer(action));
                return this;
            }

            Row stop(String chars)
            {
                sets.addElement(chars);
                targets.addElement(STOP);
                return this;
            }

            Row other(String row)
            {
                other = row;
                return this;
            }

            Object target(char c)
            {
                for (int i = 0; i < sets.size(); i++)
                {
                    if (((String) sets.elementAt(i)).indexOf(c) >= 0)
                        return targets.elementAt(i);
                }
                return other;
            }
        }
    }
}
