/*
 * Holds one lookup hit: a private copy of its location, unaffected by later changes to the
 * caller's state, plus its rank.
 */
package com.ralvavex.common.library.reader.indexes;

/**
 * A SearchResult result.
 */
public class IndexStateSearchResult
{
    public IndexState state;
    public int relevance;
    public IndexStateSearchResult(IndexState theState, int theRank)
    {
        state = theState.copy();
        relevance = theRank;
    }
}
