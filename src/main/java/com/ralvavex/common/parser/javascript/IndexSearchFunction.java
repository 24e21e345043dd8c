/*
 * Holds the first two arguments of a parsed index_search call, the index name and the search key
 * that getSearchExpression returns; subclasses add filters.
 */
package com.ralvavex.common.parser.javascript;

public class IndexSearchFunction extends JavaScriptFunction {
    private String indexName = null;
    private String searchKey = null;

    IndexSearchFunction(String indexName, String searchKey) {
        this.indexName = indexName;
        this.searchKey = searchKey;
    }
    
    @Override
    String getFunctionName() {
        return INDEX_SEARCH;
    }
    
    public String getSearchExpression() {
        return searchKey;
    }
    
    public String getIndexName() {
        return indexName;
    }
}
