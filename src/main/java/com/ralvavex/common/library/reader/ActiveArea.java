package com.ralvavex.common.library.reader;

import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.AttributeStack;
import com.ralvavex.common.parser.StrDescriptor;
import com.ralvavex.common.parser.javascript.CondIndexSearchFunction;
import com.ralvavex.common.parser.javascript.DialFunction;
import com.ralvavex.common.parser.javascript.FilteredIndexSearchFunction;
import com.ralvavex.common.parser.javascript.IndexSearchFunction;
import com.ralvavex.common.parser.javascript.JavaScriptFunction;
import com.ralvavex.common.parser.javascript.JavaScriptFunctionCallParser;

/**
 * Descriptor of a text-selection.
 */
public class ActiveArea
{
    /** Simple link active area (LINK) */
    static final int LINK       = 0;
    /** HTTP link active area  */
    static final int HTTP_LINK  = 1;
    /** LiveBook link active area (cross book link) (LINK) */
    static final int LIVEBOOK_LINK  = 2;
    /** Index reference active area (INDEX) */
    static final int INDEX_LINK = 3;
    /** Dial system active area (TITLE) */
    static final int DIAL_LINK = 4;
    /** Filtered view active area (TITLE) */
    static final int FILTER_LINK = 5;
    
    /** Title active area */
    static final int TITLE = 6;
    /** Item link area:  contains a integer LINK pointing to the item */
    static final int ITEM_LINK = 7;
    /** Conditional reference active area */
    static final int CONDITION_LINK = 8;
    /** Media Sample link active area */
    static final int SAMPLE_LINK = 9;
    /** Download link active area */
    static final int DOWNLOAD_LINK = 10;
    /** Cover URL active area */
    static final int COVER_LINK = 11;
    /** Media LiveBook link active area (cross book link) */
    static final int MEDIA_LINK = 12;
    
    
    /** Kinds of the active area */
    static final int BUY_DIAL = 30;
    /**
     * These kinds are set by classifyAttributes and translated by getType into the type constants
     * above.
     */
    static final int BUY_INDEX = 31;
    static final int BUY_FILTER = 32;
    static final int BUY_CONDITION = 33;
    static final int BUY = 34;
    
    
    /** Start offset in the textual data (array index) */
    private int start=-1;
    /** End offset in the textual data (array index) */
    private int end=-1;
    
    /** Type of the active area */
    private final int areaType;
    
    /** Kind of the active area */
    private int kind = LINK;
    
    /** Position (LINK) */
    private int position = -1;
    
    /** Other LINK values */
    private String link = null;
    
    /** Title of the link */
    private String title = null;

    /** Match ID */
    private String id = null;
    
    /** JavaScript functions present in the link */
    private JavaScriptFunction function = null;

    /** Page on which the area was opened */
    private int pageNumber = -1;
    
    
    /**
     * Creates a new instance.
     * @param aType see ap constants above
     */
    public ActiveArea(int aType)
    {
        areaType = aType;
    }
    
    /**
     * Creates a new split area instance holding the part after newPos;
     * the given area is cut at newPos
     */
    public ActiveArea(ActiveArea aa, int newPos)
    {
        // The new area's offsets are relative to newPos. For example, an end of 50 cut at 30 gives
        // the new area 0..20 and sets the old end to 30. An end of -1 stays -1. Title, id and
        // function are not copied.
        areaType = aa.areaType;
        position = aa.position;
        start = 0;
        end = (aa.end == -1) ? aa.end : aa.end - newPos;
        kind = aa.kind;
        aa.end = newPos;
        link = aa.link;
    }
    
    /**
     * Applies the attributes to this ActiveArea.
     * @return  true if the attributes were well applied
     */
    public boolean parse(AttributeStack attributes)
    {
        // Classification runs first. An id of "BUY" then overrides the chosen kind and reports
        // success even when classification failed.
        boolean success = classifyAttributes(attributes);
        id = attributes.getString((short) 92);
        if ("BUY".equals(id))
        {
            kind = BUY;
            success = true;
        }
        return success;
    }
    
    /**
     * Assigns a known attribute into known attributes
     * @return true if the link was assigned as a known one
     */
    private boolean classifyAttributes(AttributeStack attributes)
    {
        /* Tries to find a normal link */
        if ((link = attributes.getString((short) 97)) != null)
        {
            // Order matters: an http prefix wins over '$' and oeb:livebook. A link matching none
            // of them is still kept in link and checking falls through to index and event.
            String lowerCaseLink = link.toLowerCase();
            
            /* Determines if it's an html URL */
            if (lowerCaseLink.startsWith("http"))
            {
                kind = HTTP_LINK;			
                return true;
            }
            
            /* Determines if it's a message */
            if (lowerCaseLink.length() > 0 && lowerCaseLink.charAt(0) == '$')
            {
                kind = BUY_DIAL;
                return true;
            }
            
            /* Determines if it's a livebook link */
            if (lowerCaseLink.startsWith("oeb:livebook"))
            {
                kind = MEDIA_LINK;			
                return true;
            }
        }

        /* Tries to find an index link */
        if ((position = attributes.getInt((short) 59)) != -1)
        {
            // The lookup result is stored in position even when it fails, so an earlier position
            // is replaced by -1.
            kind = INDEX_LINK;
            return true;
        }
        
        /* Tries to find an event link */
        String event;
        if ((event = attributes.getString((short) 117)) != null)
        {
            // A handler that does not parse into a function makes the whole classification fail.
            function = new JavaScriptFunctionCallParser(event).getFunction();
            if (function == null)
                return false;
            
            /* Determines if it is an index search */
            if (function.isIndexSearch() || function.isFilteredIndexSearch() || function.isCondIndexSearch())
            {
                kind = BUY_INDEX;
                return true;
            }
            
            /* Determines if it is a dial entry */
            if (function.isDial())
            {
                kind = BUY_FILTER;
                return true;
            }
            
            /* Determines if it is a history back event */
            if (function.isHistoryBack())
            {
                kind = BUY_CONDITION;
                return true;
            }
            // An unrecognised function is cleared, so the query getters below return "".
            function = null;
        }
        
        /* Nothing important was found */
        return false;
    }
    
    public void setTitle(String atitle)
    {
        title = atitle;
    }
    
    /**
     * Sets the start offset (used to internally to cut a ActiveArea)
     */
    void setStart(int start)
    {
        this.start = start;
    }
    
    /**
     * Sets the end offset (used to internally to cut a ActiveArea)
     */
    void setEnd(int end)
    {
        this.end = end;
    }
    
    void shiftStart(int newStart)
    {
        // Moves the area while keeping its length; start 5 end 12 shifted to 20 gives end 27.
        end = end - start + newStart;
        start = newStart;
    }
    
    /**
     * Return the start offset in the textual data (array index)
     */
    public int getStart()
    {
        return start;
    }
    
    /**
     * Return the end offset in the textual data (array index)
     */
    public int getEnd()
    {
        return end;
    }
    
    /**
     * Return the position
     */
    public int getPosition()
    {
        Log.logIf(8, areaType != LINK, "ERROR privAAType != LINK");
        // An unset position of -1 is stored back as 0, so later reads also return 0.
        if (position < 0)
            position = 0;
        return position;
    }
    
    /**
     * Return the link
     */
    public String getAddress()
    {
        return link;
    }
    
    
    /**
     * Return the title of the link.
     */
    public String getTitle()
    {
        Log.logIf(8, areaType != TITLE, "ERROR privAAType != TITLE");
        
        return title;
    }
    
    /**
     * Gets the dial value
     */
    public String getPhoneNumber()
    {
        // These getters return "" rather than null when the function is absent or of another kind.
        String result = "";
        if (function != null && function.isDial())
            result = ((DialFunction) function).getNumber();
        return result;
    }
    
    /**
     * Gets the index name for the query index search method
     */
    public String getIndexName()
    {
        String result = "";
        if (function != null && (function.isIndexSearch() || function.isFilteredIndexSearch() || function.isCondIndexSearch()))
            result = ((IndexSearchFunction) function).getIndexName();
        return result;
    }
    
    /**
     * Gets the filter for the query index search method
     */
    public String getFilterIndex()
    {
        String result = "";
        if (function != null && (function.isFilteredIndexSearch() || function.isCondIndexSearch()))
            result = ((FilteredIndexSearchFunction) function).getFilterIndex();
        return result;
    }
    
    /**
     * Gets the condition for the query index search method
     */
    public String getFilterExpression()
    {
        String result = "";
        if (function != null && (function.isCondIndexSearch()))
            result = ((CondIndexSearchFunction) function).getFilterExpression();
        return result;
    }
    
    
    /**
     * Gets the search expression (the key searched in the index)
     */
    public String getSearchExpression()
    {
        String result = "";
        if (function != null && (function.isIndexSearch() || function.isFilteredIndexSearch() || function.isCondIndexSearch()))
            result = ((IndexSearchFunction) function).getSearchExpression();
        return result;
    }
    
    /**
     * Gets the value of the filter
     */
    public String getFilterValue()
    {
        String result = "";
        if (function != null && (function.isFilteredIndexSearch()))
            result = ((FilteredIndexSearchFunction) function).getFilterValue();
        return result;
    }
    
    /**
     * return the offset contained in the link for LINK
     */
    public int getImageIndex()
    {
        return (new StrDescriptor(link)).parseDigits(1);
    }
    
    void setPageNumber(int aPageNumber)
    {
        pageNumber = aPageNumber;
    }

    /**
     * Return the page on which the area was opened
     */
    int getPageNumber()
    {
        return pageNumber;
    }

    int getAreaType()
    {
        return areaType;
    }
    
    /**
     * Return the type
     */
    int getType()
    {
        // BUY_DIAL reports INDEX_LINK, BUY_INDEX reports DIAL_LINK, BUY_FILTER reports ITEM_LINK,
        // BUY_CONDITION reports CONDITION_LINK and BUY reports COVER_LINK. Any other kind reports
        // areaType.
        switch (kind)
        {
        case HTTP_LINK:
            return HTTP_LINK;
        case MEDIA_LINK:    
            return LIVEBOOK_LINK;
        case BUY_DIAL:
            return INDEX_LINK;
        case BUY_INDEX:
            return DIAL_LINK;
        case BUY_FILTER:
            return ITEM_LINK;
        case BUY_CONDITION:
            return CONDITION_LINK;
        case BUY:
            return COVER_LINK;
        default:
            return areaType;
        }
    }
    
    /**
     * Return the ID associated
     */
    String getId()
    {
        return id;
    }
}
