/*
 * Runs the HTML and plain-text parsers and the bare lexer over small books made by TestBooks.ebook
 * in a temporary folder, and compares what they return with expected sequences. entities()
 * flattens a parser's next() stream into one string of tags, breaks and texts. The lexer test
 * drives lex and lexAction directly with the HTML tables and records each code reported. Every
 * parser or lexer is positioned at 0 before it is read.
 */
package com.ralvavex.common.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvavex.common.TestBooks;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lexer tables as the parsers and the searcher read them, on books written by PRCGenerator.
 */
class EBookLexerTest {

    @TempDir
    File dir;

    /** The entities next() returns (held-back results 4 left out): tags as "<id" or "</id", breaks as 3, texts as "1:text". */
    private static String entities(EBookParser parser) {
        StringBuilder out = new StringBuilder();
        // One-element arrays that getTag fills in: whether the tag closes and whether it is empty.
        boolean[] closing = {false};
        boolean[] empty = {false};
        // A type of 0 ends the stream.
        for (int type = parser.next(); type != 0; type = parser.next()) {
            if (type == 2) {
                short tag = parser.getTag(closing, empty);
                out.append(closing[0] ? "</" : "<").append(tag).append(' ');
            } else if (type != 4) {
                // A break has no text, so it is written as its type alone.
                out.append(type).append(type == 3 ? "" : ":" + parser.getText()).append(' ');
            }
        }
        return out.toString().trim();
    }

    @Test
    void htmlLexesToTagsAttributesEntitiesScriptAndText() throws Exception {
        HTMLEBookParser parser = new HTMLEBookParser(TestBooks.ebook(dir, "<HTML><body><p ALIGN=\"Center\" id=x1 onmouse=\"a>b\">"
                + "Caf&eacute; &amp; <b>tea</b>&#x41;</p><script>if (a<b) go();</script>"
                + "<unknown>z</unknown> &bogus; end</body></html>"));
        // Reading starts only after the parser is positioned at the start of the book.
        parser.seek(0, false, null);
        assertEquals(2, parser.next());
        assertEquals(1, parser.getTag(new boolean[1], new boolean[1]));
        // The body tag is read without being checked; the third tag is the paragraph that carries
        // the three attributes.
        assertEquals(2, parser.next());
        assertEquals(2, parser.next());
        assertEquals(31, parser.getTag(new boolean[1], new boolean[1]));
        // the unknown attribute is skipped with its value; align is a keyword, id a string
        assertEquals(2, parser.getTagsProperties().size());
        assertEquals(18, parser.getTagsProperties().getInt((short) 51));
        assertEquals("x1", parser.getTagsProperties().getString((short) 92));
        // unknown tag dropped with its text kept; unknown entity kept as written
        assertEquals("1:Caf\u00e9 3 1:& 3 <13 1:tea </13 1:A </31 <49 7:if (a<b) go(); </49 1:z 3 1:&bogus; 3 1:end </2 </1",
                entities(parser));
    }

    @Test
    void plainTextGivesWordsLineEndsAndParagraphs() throws Exception {
        // A single line end reads as a break like a space, the blank CRLF pair starts a new
        // paragraph, and the leading spaces of "Four" produce nothing.
        TXTEBookParser parser = new TXTEBookParser(TestBooks.ebook(dir, "One two\nthree\r\n\r\n  Four"));
        parser.seek(0, false, null);
        assertEquals("<1 <2 1:One 3 1:two 3 1:three <32 1:Four </2 </1", entities(parser));
    }

    @Test
    void searchTablesGiveTheSearcherCodes() throws Exception {
        // The input has a '>' inside a quoted attribute value, an entity, a comment and a
        // non-Latin character after the closing tag.
        EBookLexer lexer = new EBookLexer(TestBooks.ebook(dir, "<p class=\"x>y\">Hi &amp; <!-- no -->bye</p>\u4e2d"));
        // The tables must be installed before the position is set and lex is called.
        lexer.initLexer(LexingTables.HTML_TABLES);
        lexer.setPosition(0);
        StringBuilder codes = new StringBuilder();
        int[] token = {0};
        int[] code = {0};
        // lex fills token[0] and the loop runs while it returns FLAG_0; lexAction sets code[0] and
        // returns true only when there is a code to record.
        while (lexer.lex(token) == EBookLexer.FLAG_0) {
            if (lexer.lexAction(token[0], code)) {
                // Code 11 is followed by the entity value lookupEntity gives for it.
                codes.append(code[0]).append(code[0] == 11 ? "=" + lexer.lookupEntity() : "").append(' ');
            }
        }
        assertEquals("5 11=31 1 17 18 16 18 17 4 11=31 1 17", codes.toString().trim());
    }
}
