/*
 * Holds a parsed filtered_index_search call: besides the index name and search key kept by
 * IndexSearchFunction, it stores a filter index and a filter value, and reports the value as the
 * filter expression, which the cond subclass replaces.
 */
package com.ralvavex.common.parser.javascript;

public class FilteredIndexSearchFunction extends IndexSearchFunction {
    private String filter = null;
    private String filterValue = null;

    FilteredIndexSearchFunction(String indexName, String filter, String searchKey, String filterValue) {
        super(indexName, searchKey);
        this.filter = filter;
        this.filterValue = filterValue;
    }
    
    @Override
    String getFunctionName() {
        return FILTERED_INDEX_SEARCH;
    }
    
    public String getFilterIndex() {
        return filter;
    }
    
    public String getFilterValue() {
        return filterValue;
    }

    /**
     * The expression the filter tests: here the filter value.
     */
    public String getFilterExpression() {
        return filterValue;
    }
}
