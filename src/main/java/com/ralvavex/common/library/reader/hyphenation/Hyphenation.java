package com.ralvavex.common.library.reader.hyphenation;

import com.ralvavex.common.log.Log;

import java.util.Vector;

/**
 * This class is the representation of a word and its potential hyphenation points.</br>
 * It is used to return the result of a hyphenation engine. One hyphenation contains :</br>
 * -the Word for which hyphenation was computed.</br>
 * -all possible hyphenation locations for a word</br>
 * This object can be "hyphenated" and gives you the hyphenated word with "-" as hyphen
 * string.
 *
 */
public class Hyphenation
{
    private final String word;
    /**
     * Kept sorted ascending and without duplicates by addHyphenationPoint; getHyphenationPoints
     * and toHyphenatedString depend on that order.
     */
    private Vector points = new Vector();

    /**
     * Create a Hyphenation for a given word.
     * @param word  The word for which hyphenation locations are looked for. If null, an empty word is used.
     */
    public Hyphenation(String word)
    {
        if(word != null)
        {
            this.word = word;
            Log.log(2, "An hyphenation word with:'" + word + "' was created");
        }
        else
        {
            this.word = "";
            Log.log(8, "The word used to create hyphenation is NULL");
        }
    }

    /**
     * Add a possible hyphenation points. The points must be bigger than 0 (otherwise it means everything before the
     * word) and smaller than the word length.
    * @param point  Offset of the potential hyphenation point.
     */
    public void addHyphenationPoint(int point)
    {
        // Offsets 0 and word.length() would give an empty fragment, so they are logged and
        // ignored.
        if(point <= 0 || point >= word.length())
        {
            Log.log(8, "The hyphenation point added " + point + " is out of range of the word '" + word +
                    "'");
            return;
        }
    
        // Inserts before the first larger point so the list stays sorted; when none is larger it
        // is appended at the end.
        int pos = points.size();
        for (int i = 0; i < points.size(); i++)
        {
            int p = ((Integer) points.elementAt(i)).intValue();
            // A duplicate is logged and dropped, so adding the same offset twice has no effect.
            if (p == point)
            {
                Log.log(8, "The hyphenation point " + point + " already exists for word '" + word + "'");
                return;
            }
            if (p > point)
            {
                pos = i;
                break;
            }
        }
    
        Integer Ipoint = new Integer(point);
        points.insertElementAt(Ipoint, pos);
        Log.log(2, "Hyphenation point " + point + " for word '" + word + "' was added");
    }

    /**
     * Returns the hyphenation points.
     * @return  An array of int where each integer provides an hyphen point location,
     * in ascending order.
     */
    public int[] getHyphenationPoints()
    {
        int[] parray = new int[points.size()];
        for (int i = 0; i < parray.length; i++)
        {
            parray[i] = ((Integer) points.elementAt(i)).intValue();
        }
        return parray;
    }

    /**
     * Returns the word.
     * @return A string that represents the word for which the hyphenation is done
     */
    @Override
    public String toString()
    {
        return word;
    }

    /**
     * Returns the hyphenated word.
     * @return The word where all the hyphens were marked with "-".
     */
    public String toHyphenatedString()
    {
        StringBuffer buf = new StringBuffer();
    
        int p = 0;
        for (int i = 0; i < points.size(); i++)
        {
            // Each point is an offset into word, e.g. "hyphen" with points 2 and 4 gives
            // "hy-ph-en".
            buf.append(word.substring(p, ((Integer) points.elementAt(i)).intValue()) + "-");
    
            p = ((Integer) points.elementAt(i)).intValue();
        }
        buf.append(word.substring(p));
    
        Log.log(2, "Hyphenated word is '" + buf.toString() + "'");
    
        return buf.toString();
    }
}
