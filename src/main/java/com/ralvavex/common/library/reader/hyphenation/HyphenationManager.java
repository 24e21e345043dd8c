package com.ralvavex.common.library.reader.hyphenation;

import com.ralvavex.common.log.Log;

import java.util.Hashtable;

/**
 * The hyphenation manager provide a way to store and access HyphenationEngines.
 * This is single instantiate pattern.
 */
public class HyphenationManager
{
    /**
     * Keyed by Integer language id; holds only user-registered engines, never defaultEngine.
     */
    Hashtable engines = new Hashtable();
    HyphenationEngine defaultEngine = new DefaultHyphenationEngine();

    private static HyphenationManager instance = null;
    
    private HyphenationManager()
    {
    }
    
    /**
     * @return Giving access to  HyphenationManager one and onlyinstance.
     */
    public static HyphenationManager getInstance()
    {
        // The lazy creation is not synchronized; two threads calling at once could each create an
        // instance.
        if (instance == null)
        {
            instance = new HyphenationManager();
        }
    
        return instance;
    }

    /**
     * This methods adds an hyphenation engine for the languages defined by that hyphenation engine.
     * 
     * @param languageID the ID of the language or set of languages handled by the HyphenationEngine.
     * @param engine The HyphenationEngine.
     * @return true if the engine was added.
     * 
     * The engine is only added if it reports the given languageID among its language ids. An engine registered
     * later for the same languageID replaces the previous one.
     */
    public boolean registerEngine(int languageID, HyphenationEngine engine)
    {
        boolean languageFound = false;

        if (engine != null)
        {
            int LanguageIds[] = engine.getLanguageIds();
            if (LanguageIds != null)
            {
                for (int i = 0; i < LanguageIds.length; i++)
                {
                    // Only the id equal to languageID is stored, even when the engine reports
                    // several ids.
                    if (languageID == LanguageIds[i])
                    {
                        languageFound = true;
                        Log.log(2, "Adding user defined engine for the following language "
                            + LanguageIds[i]);
                        // put replaces any engine already stored under this id.
                        engines.put(new Integer(LanguageIds[i]), engine);
                    }
                }
            }
            else
            {
                Log.log(8, "The hyphenation engine to add is wrong. It returns null for the languagesID");
            }
        }
        else
        {
            Log.log(8,"Trying to add NULL hyphenation engine");
        }

        if (!languageFound)
        {
            Log.log(8, "The hyphenation engine to add is wrong. The LanguagesID returned isn't equalt to the given languageID");
        }

        return languageFound;
    }

    /**
     * Remove a specific engine attached to a language.
     * @param languageID   Language identifier associated to the Hyphenation engine to remove,
     */
    public void unregisterEngine(int languageID)
    {
        // Negative ids are refused and logged; a missing id is removed silently.
        if (languageID >= 0)
        {
            engines.remove(new Integer(languageID));
        }
        else
        {
            Log.log(8, "the languageID to remove is negative. Can't do that");
        }
    }

    /**
     * Remove all the engines added by user.
     */
    public void removeAll()
    {
        Log.log(2, "Clearing all user defined hyphenation engine");
        engines.clear();
    }
    
    /**
     * Search the engine that is attached to the languageID and return it.
     * If none is found, it will return the user engine registered for language 0, otherwise the default SDK engine
     * if it supports the specified language or language 0.
     * @param languageID the language Identifier
     * @return  the Engine or null if nothing was found.
     */
    public HyphenationEngine getEngine(int languageID)
    {
        Log.log(2, "Looking for an hyphenationEngine for the following language ID :" + languageID);

        // Lookup order: user engine for this id, then user engine for id 0, then defaultEngine if
        // it lists this id, then defaultEngine if it lists id 0.
        HyphenationEngine engine = (HyphenationEngine) engines.get(new Integer(languageID));
        HyphenationEngine fallbackEngine = null;
        if (engine == null)
        {
            engine = (HyphenationEngine) engines.get(new Integer(0));
            if (engine == null)
            {
                Log.log(2, "No User Hyphenation engine found for language ID :" + languageID);
                int[] langIDs = defaultEngine.getLanguageIds();
                for (int i = 0; i < langIDs.length; ++i)
                {
                    // An exact id match wins over an id-0 entry seen earlier in the loop.
                    if (langIDs[i] == languageID)
                    {
                        engine = defaultEngine;
                        Log.log(2,
                                "SDK core default hyphenation engine found for language ID :" + languageID);
                        break;
                    }
                    else
                    {
                        if (langIDs[i] == 0)
                        {
                            fallbackEngine = defaultEngine;
                        }
                    }
                }
            }
            else
            {
                Log.log(2, "User Hyphenation engine found default languageID");
            }

            if (engine == null)
            {
                Log.log(2,
                        "SDK core default hyphenation engine found default language ID will be used");
                // Stays null when defaultEngine lists neither this id nor 0; callers must handle a
                // null result.
                engine = fallbackEngine;
            }
        }
        else
        {
            Log.log(2, "User Hyphenation engine found for language ID " + languageID);
        }

        return engine;
    }
}
