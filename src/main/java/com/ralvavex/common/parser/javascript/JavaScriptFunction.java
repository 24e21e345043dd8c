/*
 * Base of the parsed call types: each subclass returns one name constant from getFunctionName, and
 * every is* test compares that exact string, so the overriding class decides the answer, not
 * inheritance.
 */
package com.ralvavex.common.parser.javascript;

public abstract class JavaScriptFunction {
    static final String INDEX_SEARCH = "index_search";
    static final String FILTERED_INDEX_SEARCH = "filtered_index_search";
    static final String COND_INDEX_SEARCH = "cond_index_search";
    static final String DIAL = "dial";
    /**
     * The parser compares names case-sensitively after removing any window. prefix, so this name
     * keeps its inner dot.
     */
    static final String HISTORY_BACK = "history.back";

    abstract String getFunctionName();
    
    public boolean isIndexSearch() {
        return getFunctionName().equals(INDEX_SEARCH);
    }
    
    public boolean isFilteredIndexSearch() {
        return getFunctionName().equals(FILTERED_INDEX_SEARCH);
    }
    
    public boolean isCondIndexSearch() {
        return getFunctionName().equals(COND_INDEX_SEARCH);
    }
    
    public boolean isDial() {
        return getFunctionName().equals(DIAL);
    }

    public boolean isHistoryBack() {
        return getFunctionName().equals(HISTORY_BACK);
    }
}
