/*
 * Checks that JavaScriptFunctionCallParser turns a call string into a typed function: an index
 * search with its two arguments, a history back call, and null for a call it does not know.
 */
package com.ralvavex.common.parser.javascript;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JavaScriptFunctionCallParserTest {

    @Test
    void linkBecomesItsFunctionWithArguments() {
        // The quoted arguments come back without their quotes and in their written order.
        JavaScriptFunction f = new JavaScriptFunctionCallParser("javascript:window.index_search('dict', 'word')").getFunction();
        assertTrue(f.isIndexSearch());
        assertEquals("dict", ((IndexSearchFunction) f).getIndexName());
        assertEquals("word", ((IndexSearchFunction) f).getSearchExpression());

        assertTrue(new JavaScriptFunctionCallParser("history.back()").getFunction().isHistoryBack());
        assertNull(new JavaScriptFunctionCallParser("window.unknown('x')").getFunction());
    }
}
