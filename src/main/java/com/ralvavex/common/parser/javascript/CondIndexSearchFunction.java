/*
 * Represents a parsed cond_index_search call: the filtered search's index, filter and search key,
 * an empty filter value, and a condition returned as the filter expression.
 */
package com.ralvavex.common.parser.javascript;

public class CondIndexSearchFunction extends FilteredIndexSearchFunction {
    private String condition = null;

    CondIndexSearchFunction(String indexName, String filter, String condition, String searchKey) {
        super(indexName, filter, searchKey, "");
        this.condition = condition;
    }
    
    /**
     * Makes isFilteredIndexSearch false here, though this class is a FilteredIndexSearchFunction
     * subclass.
     */
    @Override
    String getFunctionName() {
        return COND_INDEX_SEARCH;
    }
    
    /**
     * The expression the filter tests: here the condition.
     */
    @Override
    public String getFilterExpression() {
        return condition;
    }
}
