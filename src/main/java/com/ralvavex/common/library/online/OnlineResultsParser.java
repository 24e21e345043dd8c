/*
 * Reads an XML web response through an XmlQuickReader and fills one RequestResult with paging
 * figures, book overviews, search options and book details, raising ObserverNotifier flags as each
 * piece is stored. parseResponse walks the tags and hands Items, Select and Details nodes to
 * parseBookList, parseOptionList and parseDetailList. Each of these consumes tags until the
 * reader's depth drops back to the node's own depth. Every loop also ends once cancel has set the
 * cancelled field. The end of parsing always raises FLAG_COMPLETE, while results.stopped is set
 * only for an uncancelled parse.
 */
package com.ralvavex.common.library.online;

import com.amazon.system.net.HttpConnection;
import com.amazon.system.util.Utilities;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.net.XmlQuickReader;

/**
 * Class that parses the web results
 */
class OnlineResultsParser extends Thread
{
    protected final HttpConnection      connection;
    /**
     * Created once per parser and handed to the notifier, so the notifier is built around the same
     * object that the parse methods fill.
     */
    protected final RequestResult       results;
    protected final ObserverNotifier    notifier;
    /**
     * Checked by every parsing loop; once true, the loop ends at its next check and
     * results.stopped is left unset.
     */
    protected boolean                   cancelled   = false;
    
    /**
     * Creates the parser for the results
     */
    OnlineResultsParser(HttpConnection connection, OnlineRequestObserver observer, Utilities utilities)
    {
        // A null connection is only logged at level 8; construction still proceeds and stores it.
        Log.logIf(8, connection == null, "HTTPConnection is null");
        this.connection = connection;
        this.results = new RequestResult();
        this.notifier = new ObserverNotifier(results, observer, utilities);
    }
    
    /**
     * Cancels the processing
     */
    void cancel()
    {
        // The notifier is stopped first, then the flag checked by every parse loop is set; a
        // running loop ends at its next check rather than at once.
        notifier.stop();
        cancelled = true;
    }
    
    /**
     * keepOn tracks whether the reader still has tags, and only the final else branch advances it
     * here; the list parsers advance the reader themselves.
     */
    protected void parseResponse(XmlQuickReader parser)
    {
        boolean keepOn = parser.next();
        while (keepOn && !cancelled)
        {
            if ("EbookStore".equals(parser.getTagName()))
            {
                try
                {
                    // A missing or non-numeric nbItm is logged and falls back to 0, since
                    // Integer.parseInt throws NumberFormatException for null as well; every
                    // numeric attribute in this method follows the same pattern.
                    results.pageSize = Integer.parseInt(parser.getAttribute("nbItm"));
                }
                catch (NumberFormatException nfe)
                {
                    Log.log(2, "bad number of nbItm returned", nfe);
                    results.pageSize = 0;
                }
                try
                {
                    results.totalPages = Integer.parseInt(parser.getAttribute("nbOpt"));
                }
                catch (NumberFormatException nfe)
                {
                    Log.log(2, "bad number of nbOpt returned", nfe);
                    results.totalPages = 0;
                }
                // currentPage records which root form was read: 1 for a depth-1 Items, 2 for
                // EbookStore, 3 for BookDetails.
                results.currentPage = 2;
                notifier.addFlags(ObserverNotifier.FLAG_PROGRESS);
            }
            else if ("BookDetails".equals(parser.getTagName()))
            {
                try
                {
                    results.totalPages = Integer.parseInt(parser.getAttribute("nbOpt"));
                }
                catch (NumberFormatException nfe)
                {
                    Log.log(2, "bad number of nbOpt returned", nfe);
                    results.totalPages = 0;
                }
                try
                {
                    results.totalCount = Integer.parseInt(parser.getAttribute("nbDetails"));
                }
                catch (NumberFormatException nfe)
                {
                    Log.log(2, "bad number of nbOpt returned", nfe);
                    results.totalCount = 0;
                }
                results.currentPage = 3;
                notifier.addFlags(ObserverNotifier.FLAG_PROGRESS);
            }
            else if ("Title".equals(parser.getTagName())) {
                // The Title text becomes the status text and raises FLAG_STATUS.
                results.statusText = parser.value();
                notifier.addFlags(ObserverNotifier.FLAG_STATUS);
            }
            
            // This is a separate if, not part of the chain above: after an EbookStore, BookDetails
            // or Title tag, this chain still runs, and for any name other than Items, Select or
            // Details its final else advances the reader.
            if ("Items".equals(parser.getTagName()))
            {
                // Only an Items tag at depth 1 sets pageSize and currentPage; nested Items nodes
                // are still read as book lists.
                if (parser.getTagDepth() == 1)
                {
                    try
                    {
                        results.pageSize = Integer.parseInt(parser.getAttribute("nbItm"));
                    }
                    catch (NumberFormatException nfe)
                    {
                        Log.log(2, "bad number of nbOpt returned", nfe);
                        results.pageSize = 0;
                    }
                    results.currentPage = 1;
                    notifier.addFlags(ObserverNotifier.FLAG_PROGRESS);
                }
                // parseBookList leaves the reader on the first tag after the Items node, so keepOn
                // is not refreshed and the loop examines that tag without another call to next.
                parseBookList(parser);
                
            }
            else if ("Select".equals(parser.getTagName()))
                parseOptionList(parser);
            else if ("Details".equals(parser.getTagName()))
                parseDetailList(parser);
            else
                keepOn = parser.next();
        }
        
        // FLAG_COMPLETE is raised even after a cancel; only results.stopped tells a finished parse
        // from a cancelled one.
        notifier.addFlags(ObserverNotifier.FLAG_COMPLETE);
        
        // Notifies the end of the parsing if not cancelled
        if (!cancelled)
            results.stopped = true;
    }
    
    
    /**
     * Reads the books of an Items node
     * @return the number of books read, or -1 if not on an Items node
     */
    private int parseBookList(XmlQuickReader parser)
    {
        // Temporary variables
        int nbElements = 0;
        
        /** Depth of the Items tag */
        int tagDepth = parser.getTagDepth();
        
        // Defines attributes variables
        String id = null;
        // These hold the Item being built; each new Item tag first stores the previous one and
        // then resets them all, so no value carries over between items.
        String ebbId = null;
        String allowRelated = null;
        String name = null;
        String author = null;
        // -1 marks rating, size and sampleSize as absent; a bad number is logged and leaves the -1
        // in place.
        int rating = -1;
        int size = -1;
        String price = null;
        String download_link = null;
        int sampleSize = -1;
        String sample = null;
        String free = null;
        String cover = null;
        // buy becomes true only if a Buy tag is read while the ebbId from the Item attribute is
        // non-null; a Cover mobiBookId never affects it, because that substitution happens only
        // when the item is stored.
        boolean buy = false;
        String secondId = null;
        
        // Make sure we're going through an Items node
        if (!"Items".equals(parser.getTagName()))
        {
            Log.log(8, "getBookDetailList not on an \"Items\" node");
            return -1;
        }
        
        // Parses while we don't exit the node or cancelled
        while (parser.next() && parser.getTagDepth() > tagDepth && !cancelled)
        {
            // New item
            if ("Item".equals(parser.getTagName()))
            {
                // Store down any previous element
                if (id != null)
                {
                    // When the Item had no ebbId, the mobiBookId from its Cover tag stands in; for
                    // example, a null ebbId and a secondId of "B" store "B".
                    if (ebbId == null && secondId != null)
                        ebbId = secondId;
                    BookOverview book = 
                        new BookOverview(id, ebbId, allowRelated, name, author, rating, size, price, buy, sample, sampleSize, free, download_link, cover);
                    nbElements++;
                    results.bookOverviews.addElement(book);
                    notifier.addFlags(ObserverNotifier.FLAG_OVERVIEWS);
                }
                
                // Start from scratch
                buy = false;
                // Item attributes are read here; child tags fill the remaining fields until the
                // next Item tag or the end of the node.
                id = parser.getAttribute("id");
                allowRelated = parser.getAttribute("allowRelated");
                ebbId = parser.getAttribute("ebbId");
                name = null;
                author = null;
                rating = -1;
                size = -1;
                price = null;
                sample = null;
                sampleSize = -1;
                free = null;
                download_link = null;
                cover = null;
                secondId = null;
            }
            // Identification of attributes
            else if ("Name".equals(parser.getTagName()))
            {
                name = parser.value();
            }
            else if ("Author".equals(parser.getTagName()))
            {
                author = parser.value();
            }
            else if ("Rating".equals(parser.getTagName()))
            {
                try
                {
                    rating = Integer.parseInt(parser.value());
                }
                catch (NumberFormatException nfe)
                {
                    Log.log(8, "bad rating", nfe);
                }
            }
            else if ("Size".equals(parser.getTagName()))
            {
                try
                {
                    // The shift multiplies by 1024; for example, "3" gives 3072.
                    size = Integer.parseInt(parser.value()) << 10;
                }
                catch (NumberFormatException nfe)
                {
                    Log.log(8, "bad file size", nfe);
                }
            }
            else if ("Price".equals(parser.getTagName()))
            {
                price = parser.value();
            }
            else if ("Buy".equals(parser.getTagName()))
                buy = (ebbId != null);
            else if ("Sample".equals(parser.getTagName()))
            {
                try
                {
                    // The sample's size attribute is scaled the same way, and the tag's text
                    // becomes the sample even when the size is bad.
                    sampleSize = Integer.parseInt(parser.getAttribute("size")) << 10;
                }
                catch (NumberFormatException nfe)
                {
                    Log.log(2, "bad file size", nfe);
                }
                sample = parser.value();
            }
            else if ("Free".equals(parser.getTagName()))
                free = parser.value();
            else if ("DownloadLink".equals(parser.getTagName()))
                download_link = parser.value();
            else if ("Cover".equals(parser.getTagName()))
            {
                cover = parser.getAttribute("href");
                // href becomes the cover, and mobiBookId is kept aside as the ebbId fallback.
                secondId = parser.getAttribute("mobiBookId");
            }
        }
        
        // Store down the last element
        if (id != null)
        {
            // This repeats the storing step from inside the loop for the last Item, which no
            // following Item tag flushes.
            if (ebbId == null && secondId != null)
                ebbId = secondId;
            BookOverview book = 
                new BookOverview(id, ebbId, allowRelated, name, author, rating, size, price, buy, sample, sampleSize, free, download_link, cover);
            nbElements++;
            results.bookOverviews.addElement(book);
            notifier.addFlags(ObserverNotifier.FLAG_OVERVIEWS);
        }
        
        // Item tags without an id attribute are neither stored nor counted.
        return nbElements;
    }
    
    
    /**
     * Reads each Opt child of a Select node into a SearchOption; an Opt lacking an id or text is
     * dropped without logging, and other children are skipped.
     */
    private void parseOptionList(XmlQuickReader parser)
    {
        // The depth is taken before the name check; the children are the tags read while the depth
        // stays above it.
        int nodeDepth = parser.getTagDepth();
        
        // Make sure we're going through a Select node
        if (!"Select".equals(parser.getTagName()))
        {
            Log.log(8, "getOptionsList not on an \"Select\" node");
            return;
        }
        
        // Parses while we don't exit the node or cancelled
        while (parser.next() && parser.getTagDepth() > nodeDepth && !cancelled)
        {
            // New option
            if ("Opt".equals(parser.getTagName()))
            {
                // Values for this option
                String id = parser.getAttribute("id");
                String text = parser.value();
                String nbOpt_string = parser.getAttribute("nbOpt");
                // nbOpt and nbItm stay -1 when the attribute is absent, empty or not a number.
                int nbOpt = -1;
                if (nbOpt_string != null && !"".equals(nbOpt_string))
                {
                    try
                    {
                        nbOpt = Integer.parseInt(nbOpt_string);
                    }
                    catch (NumberFormatException nfe)
                    {
                        Log.log(4, "bad file size", nfe);
                    }
                }
                String nbItm_string = parser.getAttribute("nbItm");
                int nbItm = -1;
                if (nbItm_string != null && !"".equals(nbItm_string))
                {
                    try
                    {
                        nbItm = Integer.parseInt(nbItm_string);
                    }
                    catch (NumberFormatException nfe)
                    {
                        Log.log(4, "bad file size", nfe);
                    }
                }
                // An absent or empty type defaults to "norm".
                String type = parser.getAttribute("type");
                if (type == null || type.length() <= 0)
                    type = "norm";
                
                // If we have all required values
                if (id != null && text != null)
                {
                    // Creates a new option
                    SearchOption opt = new SearchOption(id, type, nbOpt, nbItm, text);
                    
                    // Adds it to the option vectors
                    results.searchOptions.addElement(opt);
                    notifier.addFlags(ObserverNotifier.FLAG_SEARCHES);
                }
            }
        }
    }
    
    
    /**
     * Reads each Detail child of a Details node into a BookDetail, keeping only those that have
     * both a title attribute and a value.
     */
    private void parseDetailList(XmlQuickReader parser)
    {
        int nodeDepth = parser.getTagDepth();
        
        // Make sure we're going through a Details node
        if (!"Details".equals(parser.getTagName()))
        {
            Log.log(8, "getDetailList not on an \"Details\" node");
            return;
        }
        
        // Parses while we don't exit the node or cancelled
        while (parser.next() && parser.getTagDepth() > nodeDepth && !cancelled)
        {
            // New detail
            if ("Detail".equals(parser.getTagName()))
            {
                // New values
                String title = parser.getAttribute("title");
                String value = parser.value();
                
                // If we have all required values
                if (title != null && value != null)
                {
                    // Creates a new detail
                    BookDetail detail = new BookDetail(title, value);
                    
                    // Adds it to the vector
                    results.bookDetails.addElement(detail);
                    notifier.addFlags(ObserverNotifier.FLAG_DETAILS);
                }
            }
        }
    }
    
    
}
