package com.ralvavex.common.library.reader.hyphenation;

/**
 * This interface must be implemented by all hyphenator engines. <br/>
 * The SDK uses a manager to add or remove engines. It must not return null on its 'hyphenate()' method even if it is
 * possible that no hyphenPoints can be found for the given word. 
 *
 */
public interface HyphenationEngine
{
    /**
     * Return the String used as Hyphen character for that engine.
     * @return a String that is used as a visual hyphen on the word.
     */
    public String getHyphenString();

    /**
     * Gets the langauge identifiers supported by the engine.
     * @return
     * An array containing the id of each supported language.
     */
    public int[] getLanguageIds();

    /**
     * Given a word in input, hyphenates that word.
     * @param word    The word to hyphenate
     * @return        an Hyphenation Object that contains the word and the computed hyphenation points.
     *     You can use it to get the array of hyphenation points or get the Hyphenated word.
     */
    public Hyphenation hyphenate(String word);
}
