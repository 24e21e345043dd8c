/*
 * Lists, sorts, searches and deletes the books and dictionaries held by a PDB factory, and looks
 * up words in dictionary indexes. getBookItems rebuilds the book list through the item cache and
 * also refreshes the cached dictionary array that both lookup methods read. Search and indexing
 * share openBook, which sizes pages from the stored view settings, and findStartPosition, which
 * moves the first search position up to where the content starts. BookIndexing keeps one open book
 * between text extractions until finishExtraction closes it. Dictionary lookups read each
 * dictionary's MOBI header, query its primary index and fall back to the secondary index when the
 * primary finds nothing.
 */
package com.ralvavex.common.library.reader;

import com.amazon.ebook.util.text.LanguageTag;
import com.amazon.system.drawing.Font;
import com.amazon.system.drawing.FontFactory;
import com.amazon.system.security.Security;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.PersistentSetting;
import com.ralvavex.common.library.reader.book.MobiFileHeader;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.library.reader.indexes.Index;
import com.ralvavex.common.library.reader.indexes.IndexEntryControl;
import com.ralvavex.common.library.reader.indexes.IndexException;
import com.ralvavex.common.library.reader.indexes.IndexState;
import com.ralvavex.common.library.reader.indexes.IndexStateSearchResult;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.EBookParser;
import com.ralvavex.common.parser.EBookSearcher;
import com.ralvavex.common.parser.HTMLEBookParser;
import com.ralvavex.common.parser.TXTEBookParser;
import com.ralvavex.common.util.Arrays;
import com.ralvavex.common.util.Comparator;

import java.io.EOFException;
import java.util.Locale;
import java.util.Vector;

public class BookManager {
    public static final int SORT_TITLE = 0;
    public static final int SORT_AUTHOR = 1;
    public static final int SORT_DATE = 2;
    public static final int SORT_NONE = 3;
    public static final int DEFAULT_LANGUAGE = 25;
    private PDBFactory pdbFactory;
    /**
     * Null until the first getBookItems call. After that it holds an array, possibly empty, that
     * is replaced on each refresh.
     */
    private BookItem[] dictionaries;
    private BookItemCacheHelper bookItemCache;
    /**
     * The single BookIndexing instance for this manager, so every caller shares its open book.
     */
    public final BookIndexing indexing;
    
    public BookManager(PDBFactory pdbFactory){
        this.pdbFactory=pdbFactory;
        Log.logIf(8, pdbFactory==null, "PdbFactory is null");
        indexing=new BookIndexing();
        bookItemCache=new BookItemCacheHelper(pdbFactory);
    }
    
    /**
     * Any mode other than title, author or date, SORT_NONE included, falls back to the
     * case-insensitive title order.
     */
    public class BookItemComparator implements Comparator {
        private int sortMode = BookManager.SORT_TITLE;
        
        public BookItemComparator(int sortMode) {
            super();
            this.sortMode = sortMode;
        }
        
        public int compare(Object obj1, Object obj2) {
            return compareBooks((BookItem) obj1, (BookItem) obj2);
        }
        
        public int compareBooks(BookItem lbi1, BookItem lbi2) {
            switch (this.sortMode) {
                case SORT_TITLE: {
                    return lbi1.getTitle().toLowerCase().compareTo(
                            lbi2.getTitle().toLowerCase());
                }
                case SORT_AUTHOR: {
                    // Authors are joined with "; " before lowercasing, so the whole author list is
                    // compared as one string, starting from the first author.
                    return lbi1.getAuthors("; ").toLowerCase().compareTo(
                            lbi2.getAuthors("; ").toLowerCase());
                }
                case SORT_DATE: {
                    long date1 = lbi1.getDate();
                    long date2 = lbi2.getDate();
                    
                    // Equal dates, and two books with no date (0 or less), compare as 0. Otherwise a
                    // book with no date sorts after a dated one, and dated books sort oldest first.
                    if (date1 == date2 || (date1<=0 && date2<=0))
                        return 0;
                    if (date1<=0)
                        return 1;
                    if (date2<=0)
                        return -1;
                    return (date1 > date2) ? 1 : -1;
                }
                default: {
                    return lbi1.getTitle().toLowerCase().compareTo(
                            lbi2.getTitle().toLowerCase());
                }
            }
        }
    }
    
    /**
     * Sorts the array in place with the given comparator, for example new
     * BookItemComparator(SORT_DATE) for dated books oldest first.
     */
    public void sortBookItems(BookItem[] bis,BookItemComparator comparator){
        Arrays.sortWithComparator(bis, comparator);
    }
    
    /**
     * The cache refresh is bracketed by startRefresh and endRefresh. The returned list is sorted
     * with Arrays.sort, which uses the items' own ordering and not BookItemComparator.
     */
    public BookItem[] getBookItems() {
        bookItemCache.startRefresh();
        BookItem[] result=bookItemCache.createBookItems(pdbFactory.listDatabases());
        
        Vector dicVec = new Vector();
        
        // Dictionaries are collected before the sort, so the dictionaries array keeps the order in
        // which the factory listed the databases.
        for (int i = 0; i < result.length; i++) {
            if (result[i].isDictionary()) {
                dicVec.addElement(result[i]);
            }
        }
        dictionaries = new BookItem[dicVec.size()];
        for (int i = 0; i < dictionaries.length; i++) {
            dictionaries[i] = (BookItem) dicVec.elementAt(i);
        }
        
        Arrays.sort(result);
        bookItemCache.endRefresh();
        return result;
    }
    
    /**
     * Refreshes only while dictionaries is null. An empty array from an earlier refresh is
     * returned as it stands, with no new scan.
     */
    private BookItem[] ensureDictionaries() {
        if (dictionaries == null) {
            getBookItems();
        }
        return dictionaries;
    }
    
    
    /**
     * Runs a text search from the content start, or from startFrom when that is later, to the last
     * text position. A null or empty expression ends the search at once with se.close(true).
     * Invalid view or font input makes openBook close it with false.
     */
    public void search(SearchEvents se,String expression, int searchOption, int startFrom, int returnMax, BookItem bi,Security sec,FontFactory fontFactory,int viewWidth,int viewHeigth) throws InvalidBookException{
        if (expression==null ||expression.length()<=0){
            Log.log(8,"expression is no valid(null or the length<=0)");
            se.close(true);
            return;
        }
        // always sets bit 1 and keeps only bits 0x10 and 8 of the caller's options
        int options=1 | searchOption&0x10 | searchOption&8;
        EBook book=openBook(se, bi, fontFactory, sec, viewWidth, viewHeigth);
        if (book==null) return ;
        int startPosition=findStartPosition(book);
        if(startFrom<startPosition){
            startFrom=startPosition;
        }
        SearchManager searchManager=new SearchManager(book);
        // A negative returnMax means no limit on results.
        if (returnMax<0)
            returnMax=Integer.MAX_VALUE;
        searchManager.startSearch(se, expression, options, true, returnMax,startFrom,book.header.getTextLength()-1); 
    }
    
    
    /**
     * The constructor is private, so only BookManager creates this helper. Its currentBook is
     * shared by every extraction call.
     */
    public class BookIndexing {
        private EBook currentBook=null;
        private BookIndexing(){
            
        }
        /**
         * Same steps as search, but runs indexing, passes searchOption on without masking and
         * returns the opened book, or null when openBook rejected the input.
         */
        public EBook openBookForSearch(int searchOption,SearchEvents se, int startFrom,
                int returnMax, BookItem bi,Security sec,FontFactory fontFactory,int viewWidth,int viewHeigth) throws InvalidBookException {
            EBook book=openBook(se, bi, fontFactory, sec, viewWidth, viewHeigth);
            if (book==null) return null;
            int startPosition=findStartPosition(book);
            if(startFrom<startPosition){
                startFrom=startPosition;
            }
            SearchManager searchManager=new SearchManager(book);
            if (returnMax<0)
                returnMax=Integer.MAX_VALUE;
            searchManager.startIndexing(se, searchOption, true, returnMax,startFrom,book.header.getTextLength()-1);
            return book;
        }
        
        /**
         * Same as openBookForSearch but returns the SearchManager that runs the indexing, so the
         * caller can keep working with it.
         */
        public SearchManager createSearchManager(int searchOption,SearchEvents se, int startFrom,
                int returnMax, BookItem bi,Security sec,FontFactory fontFactory,int viewWidth,int viewHeigth) throws InvalidBookException {
            EBook book=openBook(se, bi, fontFactory, sec, viewWidth, viewHeigth);
            if (book==null) return null;
            int startPosition=findStartPosition(book);
            if(startFrom<startPosition){
                startFrom=startPosition;
            }
            SearchManager searchManager=new SearchManager(book);
            if (returnMax<0)
                returnMax=Integer.MAX_VALUE;
            searchManager.startIndexing(se, searchOption, true, returnMax,startFrom,book.header.getTextLength()-1);
            return searchManager;
        }
        
        public String getWords(int stemming, Security security,BookItem book,int beginPosition,int minimumNumber) throws InvalidBookException{
            // Integer.MAX_VALUE as the end makes minimumNumber the limit. extractText does the
            // reverse.
            return getWordsBetween(stemming,security,book,beginPosition, Integer.MAX_VALUE, minimumNumber);
        }
        
        public String extractText(int stemming, Security security,BookItem book,int beginPosition,int endPosition) throws InvalidBookException{
            return getWordsBetween(stemming,security,book,beginPosition, endPosition, Integer.MAX_VALUE);
        }
        
        /**
         * An empty string comes back for a negative begin, for an end before the begin, and for a
         * begin past the text length. A begin equal to the text length still goes on to the
         * searcher.
         */
        public String getWordsBetween(int stemming, Security security,BookItem book,int beginPosition,int endPosition, int minimumNumber) throws InvalidBookException{
            if ( beginPosition<0 || endPosition<beginPosition){
                Log.log(8,"getWords called with wrong beginPosition ("+beginPosition+") or endPosition ("+endPosition+")");
                return "";
            }
            // The open book is kept between calls and reopened only when the identifier changes.
            // The caller must call finishExtraction to release it.
            if (this.currentBook==null || !book.getIdentifier().equals(this.currentBook.getIdentifier())){
                finishExtraction();
                this.currentBook=new EBook(book.getIdentifier(),pdbFactory,security);
            }
            if (beginPosition>this.currentBook.header.getTextLength()){
                Log.log(8,"getWord called with a endPosition bigger than the size of the book :"+endPosition+">"+this.currentBook.header.getTextLength());
                return "";
            }
            EBookSearcher eBookSearcher = new EBookSearcher(this.currentBook, null);
            return eBookSearcher.getWords(stemming, beginPosition, endPosition, minimumNumber);
        }
        
        /**
         * Safe to call more than once. The second call finds currentBook null and does nothing.
         */
        public void finishExtraction(){
            if (this.currentBook!=null)
                this.currentBook.closeBook();
            this.currentBook=null;
        }
    }
    
    /**
     * Returns null after calling se.close(false) when the view size is not positive, the font
     * factory is missing, or the chosen font has no height. A null se or bi is only logged before
     * it is used.
     */
    private EBook openBook(SearchEvents se,BookItem bi,FontFactory fontFactory,Security sec,int viewWidth,int viewHeigth)throws InvalidBookException {
        Log.logIf(8,se==null,"the searchEvent is null");
        Log.logIf(8,bi==null ,"the book is null");
        if ( viewWidth<=0 || viewHeigth<=0 || fontFactory==null) {
            Log.log(8, "fontFactory==null or Invalid width("+viewWidth+") or height("+viewHeigth+"):must be > 0");
            se.close(false);
            return null;
        }
        EBook book=new EBook(bi.getIdentifier(), pdbFactory,sec);
        Font fontToDisplay;
        // A missing settings object, font name or font size is filled in from the font factory
        // defaults, so a first run with no stored settings still yields a usable font.
        BookViewSettings bvs = PersistentSetting.getInstance().getBookViewSettings();
        if (bvs == null) {
            bvs = new BookViewSettings();
        }
        if (bvs.getFontName() == null) {
            bvs.setFontName(fontFactory.getDefaultFontName());
        }
        if (bvs.getFontSize() <= 0) {
            bvs.setFontSize(fontFactory.getDefaultFontSize());
        }
        fontToDisplay = fontFactory.createFont(bvs.getFontName(), bvs.getFontSize(), bvs.getFontStyle(), false, false);
        if (fontToDisplay.getHeight()<=0){
            Log.log(8,"Invalid font size in the settings:"+fontToDisplay.getHeight());
            se.close(false);
            return null;
        }
        // Page geometry depends on the font height, which is why the font is built before any
        // search range is known.
        book.setPageGeometry(viewWidth, viewHeigth, fontToDisplay.getHeight());
        // Reports progress 0 of textLength-1 before the search starts, matching the end position
        // that the callers pass on.
        se.onProgress(0,book.header.getTextLength()-1);
        return book;
    }
    
    /**
     * Walks parser items until it meets tag 2 and returns that position. Outside a body, each text
     * item of type 1 or 5 and each tag other than 65, 64, 67 and 2 uses up one of 100 steps. When
     * the steps run out, or the parser returns 0 before tag 2 appears, InvalidBookException
     * NO_CONTENT_START is thrown.
     */
    private int findStartPosition(EBook book) throws InvalidBookException{
        EBookParser parser;
        if (!HTMLEBookParser.isHtml(book)) {
            parser = new TXTEBookParser(book);
        } else {
            parser = new HTMLEBookParser(book);
        }
        boolean startingTagFound=false;
        int tagCounter=100;
        int startPosition=0;
        boolean body=false;
        // The current item is checked first so that an item the parser already sits on is not
        // skipped. A 0 there means nothing is current yet, so the first item is read.
        int type=parser.current();
        if (type==0)
            type=parser.next();
        while (!startingTagFound && tagCounter>0 && type!=0){
            switch (type) {
            case 1:
            case 5:
                if(!body)
                    tagCounter--;
                break;
            case 2:
                // One-element arrays act as output parameters, letting getTag report whether the
                // tag is a closing or a self-contained one.
                boolean[] closingMark=new boolean[1];
                closingMark[0]=false;
                boolean[] aloneMark=new boolean[1];
                aloneMark[0]=false;
                switch(parser.getTag(closingMark,aloneMark)){
                case 65:
                    // An opening tag 65 sets body, and its closing tag clears it. While body is
                    // set, items no longer use up steps.
                    body=!closingMark[0];
                    break;
                case 64:
                case 67:
                    break;
                case 2:
                    // tag that marks the start of the content
                    startPosition=parser.getPosition();
                    startingTagFound=true;
                    break;
                default:
                    if(!body)
                        tagCounter--;
                    break;
                }
            default:
                break;
            }
            type=parser.next();
        }
        if (startingTagFound){
            return startPosition;
        }
        throw new InvalidBookException(InvalidBookException.NO_CONTENT_START);
    }
    
    /**
     * Returns null for a null word and throws when there are no dictionaries. A locale of 0
     * searches every dictionary. Results from all matching dictionaries go into one array, in
     * dictionary order, and a dictionary whose search fails adds nothing.
     */
    public IndexItem[] lookup(String word, int locale) throws NoDictionaryException {
        Vector resultVec = new Vector();
        if (word == null)
            return null;
        // looking for dictionaries
        ensureDictionaries();
        if (dictionaries == null || dictionaries.length <= 0)
            throw new NoDictionaryException("No dictionary available");
        // applying the lookup method to every dictionary
        for (int i = 0; i < dictionaries.length; i++) {
            // if the locale matches the one of the dictionary or no locale
            // was specified
            if (((locale & 0xFF) == ((dictionaries[i].getDictionaryCode() >>> 8) & 0xFF))
                    || locale == 0) {
                // fetching the result of the current dictionary
                searchBookIndexes(word, dictionaries[i], resultVec,
                        isEnglish(locale) && !isAllLowerCase(word),LanguageTag.toLocale(LanguageTag.getLanguageTag(locale)));
            }
        }
        IndexItem[] results = new IndexItem[resultVec.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = (IndexItem) resultVec.elementAt(i);
        }
        return results;
    }
    
    /**
     * True only for the exact value DEFAULT_LANGUAGE. Higher bits are not masked here, unlike in
     * the dictionary match.
     */
    private boolean isEnglish(int locale) {
        return locale==DEFAULT_LANGUAGE;
    }
    
    /**
     * Returns null when word or dic is null. A book that is not a dictionary is only logged, and
     * the search goes on. Unlike the other lookup, locale 0 gets no special treatment, so it
     * throws unless the dictionary's language byte is 0.
     */
    public IndexItem[] lookup(String word, int locale, BookItem dic)
    throws NoDictionaryException {
       if (word!=null && dic!=null){
           Log.logIf(8,!dic.isDictionary(),"the lookup(word, lang, dictionary) function is not called with a valid dictionary");
            // if the locale is not the locale of the dictionary
            if (((locale & 0xFF) != ((dic.getDictionaryCode() >>> 8) & 0xFF)))
                throw new NoDictionaryException(
                        "lookup(word, lang, dictionary):The given language does not match the dictionary language.");
            Vector resultVec = new Vector();
            // fetching the result of the current dictionary
            searchBookIndexes(word, dic, resultVec,isEnglish(locale) && !isAllLowerCase(word),LanguageTag.toLocale(LanguageTag.getLanguageTag(locale)));
            IndexItem[] results = new IndexItem[resultVec.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = (IndexItem) resultVec.elementAt(i);
            }
            return results;
        }
        return null;
    }
    
    /**
     * Digits, spaces and punctuation count as not lowercase. An empty word returns true.
     */
    private boolean isAllLowerCase(String word){
        for(int i=0; i<word.length(); i++){
            if(!Character.isLowerCase(word.charAt(i)))
                return false;
        }
        return true;
    }
    
    /**
     * Returns false, with no result added, when the database cannot be opened, the index read
     * fails, the book cannot be decrypted, or the data ends early. The loop in lookup(word, locale) then
     * moves on to the next dictionary.
     */
    private boolean searchBookIndexes(String word,BookItem dic, Vector results,boolean specialEnglishCase,Locale wordLanguage){
        boolean searchResultFound=false;
        Vector indexesResults=new Vector();
        ReadPDB rpdb=null;
        try{
            String id =dic.getIdentifier();
            rpdb=pdbFactory.openReadPDB(id);
            if (rpdb==null)
                return false;
            // Java evaluates arguments left to right, so readNextRecord runs before readRecord(0).
            // A dictionaryIndex below 0 leaves the method returning false with nothing added.
            MobiFileHeader mfh=new MobiFileHeader(rpdb.readNextRecord(),rpdb.readRecord(0),false);
            if (mfh.dictionaryIndex>=0){
                Index primaryIndex =new Index(rpdb,mfh.dictionaryIndex);
                primaryIndex.setEncoding(mfh.encoding);
                IndexEntryControl primaryIndexEntryControl =new IndexEntryControl(primaryIndex);
                // looking in main index
                primaryIndex.lookup(word, indexesResults,true,specialEnglishCase,wordLanguage);
                if (indexesResults.size()>0){
                    // result(s) found in the main index
                    collectSearchResults(id, mfh, primaryIndex, primaryIndexEntryControl, indexesResults,results);
                    searchResultFound=true;
                } else {
                    // looking in the index of the main index
                    if(mfh.secondaryIndexRecord>0){
                        Index secondaryIndex =new Index(rpdb,mfh.secondaryIndexRecord);
                        secondaryIndex.setEncoding(mfh.encoding);
                        IndexEntryControl secondaryIndexEntryControl =new IndexEntryControl(secondaryIndex);
                        secondaryIndex.lookup(word, indexesResults, true,specialEnglishCase,wordLanguage);
                        if (indexesResults.size()>0){
                            Vector primaryIndexesResults= collectLinkedStates(secondaryIndex, primaryIndex,secondaryIndexEntryControl, indexesResults);
                            collectSearchResults(id, mfh, primaryIndex, primaryIndexEntryControl, primaryIndexesResults,results);
                            searchResultFound=true;
                        }
                    }
                }
            }
        } catch (IndexException e) {
            // must not be
            Log.log(8, "must not be, but continue with other indexes");
            searchResultFound=false;
        } catch (InvalidBookException e) {
            Log.log(8, "Book with password or with the wrong PID or PB");
            searchResultFound=false;
        } catch (EOFException e) {
            searchResultFound=false;
        } finally {
            // The database is closed on every path, including the early return and each caught
            // exception.
            if (rpdb!=null)
                rpdb.close();
        }
        return searchResultFound;
    }
    
    /**
     * Maps each secondary hit to the primary index states listed in its tag 37 values. Every
     * linked state keeps the relevance of the hit that named it, so one hit can yield several
     * results, or none when the list is empty.
     */
    Vector collectLinkedStates(Index secondaryIndex,Index targetIndex,IndexEntryControl secondaryIndexEntryControl,Vector results) throws IndexException, EOFException{
        Vector indexesResults=new Vector();
        for (int i=0; i<results.size(); i++){
            IndexStateSearchResult iss=(IndexStateSearchResult)results.elementAt(i);
            int[] pic=secondaryIndexEntryControl.readTag37Values(iss.state);
            for (int p=0; p<pic.length;p++){
                IndexState linkedState=targetIndex.getState(pic[p]);
                indexesResults.addElement(new IndexStateSearchResult(linkedState,iss.relevance));
            }
        }
        return indexesResults;
    }
    
    /**
     * Adds one IndexItem per collected state. The index key serves as both text arguments, and the
     * range tags give the text start and size. The descriptor carries the book id, title, index
     * record and languages, with blank strings and 0 for the remaining fields.
     */
    void collectSearchResults(String bookUUID,MobiFileHeader mobiFileHeader,Index index,IndexEntryControl indexEntryControl,Vector collectedResults,Vector results) throws IndexException{
        for (int i=0; i<collectedResults.size(); i++){
            IndexStateSearchResult iss=(IndexStateSearchResult)collectedResults.elementAt(i);
            IndexState is=iss.state;
            String text=index.getKey(is);
            Log.log(2, "text index: "+text);
            int[] pic=indexEntryControl.readRangeTags(is);
            int textIndex=pic[0];
            int size=pic[1];
            int textIndexFollowing=-1;
            // A size of -1 leaves the length open. The start of the next index entry is then read
            // as the end bound. On the last entry advance fails and textIndexFollowing stays -1.
            if ( size==-1){
                // The state is copied so that advancing does not move the state that is used for
                // this item.
                IndexState isFollowing=is.copy();
                if (index.advance(isFollowing, 1)){
                    int[] pic2=indexEntryControl.readRangeTags(isFollowing);
                    textIndexFollowing=pic2[0];
                }
            }
            IndexDescriptor indexInfo=new IndexDescriptor(bookUUID, mobiFileHeader.getTitle(), mobiFileHeader.dictionaryIndex, mobiFileHeader.inputLanguage, mobiFileHeader.outputLanguage, "", "", "", "", "", 0); 
            results.addElement(new IndexItem(text, text, textIndex, textIndexFollowing, iss.relevance, size,indexInfo ));
        }
    }
    
    /**
     * The database named by getDatabaseType(id) is deleted first and its result is ignored. Only
     * the deletion of the book's own database decides the return value.
     */
    public boolean removeBook(BookItem bookItem) {
        String id = bookItem.getIdentifier();
        pdbFactory.deleteDatabase(pdbFactory.getDatabaseType(id));
        return pdbFactory.deleteDatabase(id);
    }
    
}
