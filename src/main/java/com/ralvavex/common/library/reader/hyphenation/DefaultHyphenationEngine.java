package com.ralvavex.common.library.reader.hyphenation;

import com.ralvavex.common.UnicodeWestern;

/**
 *
 * This class is the default engine the SDK uses if no other is used.</br>
 * This hyphenation is the most simple you could find, and do not consider any language phonetic rule.</br>
 * The only assumption you must know about that hyphenation is that a word won't be hyphenated if the result would be that some characters would be alone or group of characters that won't look right.</br>
 * Consider this engine as a last resort engine. It permits to hyphenate words a bit while conserving good typographic content.
 * 
 */
public class DefaultHyphenationEngine implements HyphenationEngine
{
    /**
     * Returns the hyphenation string used by this engine.
     */
    @Override
    public String getHyphenString()
    {
        return "-";
    }

    /**
     * Always returns 0 (language independent), 
     *  as DefaultHyphenationEngine is not using any language logic.
     */
    @Override
    public int[] getLanguageIds()
    {
        return new int[] { 0 };
    }
    
    /**
     * The main hyphenate method. Given a word in input, it will tries to provide hyphenation points for that word.
     */
    @Override
    public Hyphenation hyphenate(String word)
    {
        boolean startWordChanged = false;
        boolean endWordChanged = false;
        int startWord = 0;
        int endWord = word.length();

        // Skips leading characters whose UnicodeWestern class is 3; the returned index is the
        // first position not of that class, so a word of only such characters gives its full
        // length.
        startWord = scanForward(word.toLowerCase(), (byte) 3, startWord);
        if (startWord != 0)
        {
            startWordChanged = true;
        }
        // The result is discarded, so this scan leaves startWord unchanged; only the class-3 scan
        // above moves it.
        scanForward(word.toLowerCase(), (byte) 4, startWord);

        // Mirrors the leading scan from the end: endWord becomes the index just past the last
        // character not of class 3.
        endWord = scanBackward(word.toLowerCase(), (byte) 3, endWord);
        if (endWord != word.length())
        {
            endWordChanged = true;
        }
        endWord = scanBackward(word.toLowerCase(), (byte) 4, endWord);

        // left and right start at 1 and each gains 1 when trailing or leading class-3 characters
        // were stripped, e.g. both stripped gives left 2, right 2 and maxIteration 4.
        int left = 1;
        int right = 1;
        int maxIteration = 3;

        // Adds 1 to the minimal number of character of a word, by word beginning and word ending if they are changed
        if (endWordChanged)
        {
            left++;
        }
        if (startWordChanged)
        {
            right++;
        }
        // If the number of minimal characters to hyphenate on each hyphen is greater than the amount of hyphen points for a word, then use that instead
        if ((left + right) > maxIteration)
        {
            maxIteration = (left + right);
        }

        int index = 1;
        int current = endWord;
        Hyphenation hyphenation = new Hyphenation(word);
        Hyphenation finalHyphenation = new Hyphenation(word);
        while (true)
        {
            // Each pass walks one syllable back from current; a point is recorded only once index
            // has reached left, so the last left-1 splits (nearest the word end) are never added.
            int next = applySuffixRule(finalHyphenation, current, left <= index);

            // applySuffixRule returns its input unchanged when no class-2 run precedes a class-1
            // run, which ends the walk.
            if (next == current)
            {
                break;
            }

            current = next;
            index++;
        }

        // Too few syllables found: the word is returned with no hyphenation points at all.
        if (index < maxIteration)
        {
            return hyphenation;
        }

        // The first right-1 candidate points from the word start are dropped so the opening
        // fragment is not too short.
        int skipSplit = right - 1;

        // If we hit the final iteration, we limit the number of characters we will try to hyphenate on each hyphen point

        boolean wasProcessed = false;
        int hyphIndex = 0;

        int[] hyphenationPoints = finalHyphenation.getHyphenationPoints();

        for (int i = 0; i < finalHyphenation.toString().length(); ++i)
        {
            // Points come back in ascending order, so a single cursor hyphIndex is enough to match
            // them against i + 1 while scanning left to right.
            if (hyphIndex < hyphenationPoints.length && (hyphenationPoints[hyphIndex] == (i + 1)))
            {
                wasProcessed = true;
            }
            else
            {
                wasProcessed = false;
            }

            if (skipSplit != 0)
            {
                if (wasProcessed)
                {
                    skipSplit--;
                }
            }
            else
            {
                if (wasProcessed)
                {
                    // Only points at offset 3 or more are kept, so the first fragment has at least
                    // three characters.
                    if (i >= 2)
                    {
                        hyphenation.addHyphenationPoint(i + 1);
                    }
                }
            }

            if (wasProcessed)
            {
                hyphIndex++;
            }
        }

        return hyphenation;
    }

    /**
     * Advances from startWord while characters are of characterType and returns the first index
     * that is not; an empty or null text returns startWord unchanged.
     */
    private int scanForward(String text, byte characterType, int startWord)
    {
        if (text != null && text.length() > 0)
        {
            char[] characters = text.toCharArray();

            for (int i = startWord; i < characters.length; i++)
            {
                if (UnicodeWestern.getCharType(characters[i]) == characterType)
                {
                    startWord = i;
                    startWord++;
                }
                else
                {
                    break;
                }
            }
        }

        return startWord;
    }

    /**
     * Moves back from endWord while the character before the index is of characterType and returns
     * the lowest such index; endWord itself is returned when the preceding character differs.
     */
    private int scanBackward(String text, byte characterType, int endWord)
    {
        if (text != null && text.length() > 0)
        {
            char[] characters = text.toCharArray();

            for (int i = endWord; i > 0; i--)
            {
                if (UnicodeWestern.getCharType(characters[i - 1]) == characterType)
                {
                    endWord = i;
                    endWord--;
                }
                else
                {
                    break;
                }
            }
        }

        return endWord;
    }

    /**
     * Starting at endWord, skips back over a class-1 run and then a class-2 run, then moves the
     * split before a consonant cluster kept with the following syllable, and returns the new split
     * offset.
     */
    private int applySuffixRule(Hyphenation hyphenation, int endWord, boolean addHyphen)
    {
        int wordEnd = scanBackward(hyphenation.toString().toLowerCase(), (byte) 1, endWord);
        int resultEndWord = scanBackward(hyphenation.toString().toLowerCase(), (byte) 2, wordEnd);

        if (resultEndWord == wordEnd)
        {
            return endWord;
        }

        boolean found = false;

        // Needs two characters before the split so that charAt(resultEndWord - 2) in the cluster
        // checks stays in range.
        if (resultEndWord >= 2)
        {
            switch (hyphenation.toString().toLowerCase().charAt(resultEndWord - 1))
            {
                case 'r':
                {
                    switch (hyphenation.toString().toLowerCase().charAt(resultEndWord - 2))
                    {
                        case 'g':
                        case 'c':
                        case 'p':
                        case 'f':
                        case 'v':
                        case 't':
                        case 'd':
                        case 'b':
                        {
                            // Consonant plus 'r' such as "tr" or "br" stays together, so the split
                            // moves before both letters.
                            resultEndWord -= 2;
                            break;
                        }
                        default:
                        {
                            resultEndWord--;
                            break;
                        }
                    }

                    found = true;
                    break;
                }
                case 'n':
                {
                    switch (hyphenation.toString().toLowerCase().charAt(resultEndWord - 2))
                    {
                        case 'g':
                        {
                            resultEndWord -= 2;
                            break;
                        }
                        default:
                        {
                            resultEndWord--;
                            break;
                        }
                    }

                    found = true;
                    break;
                }
                case 'l':
                {
                    switch (hyphenation.toString().toLowerCase().charAt(resultEndWord - 2))
                    {
                        case 'g':
                        case 'c':
                        case 'p':
                        case 'f':
                        case 'b':
                        {
                            resultEndWord -= 2;
                            break;
                        }
                        default:
                        {
                            resultEndWord--;
                            break;
                        }
                    }

                    found = true;
                    break;
                }
                default:
                {
                    break;
                }
            }

            // Runs after the r/n/l rule, so an 'h' cluster such as "ch" or "sch" is moved as a
            // whole before the split; "sch" moves three characters.
            if ((resultEndWord - 2) >= 0 && hyphenation.toString().toLowerCase().charAt((resultEndWord - 1)) == 'h')
            {
                switch (hyphenation.toString().toLowerCase().charAt((resultEndWord - 2)))
                {
                    case 't':
                    case 'p':
                    case 's':
                    case 'w':
                    {
                        resultEndWord -= 2;
                        break;
                    }
                    case 'c':
                    {
                        if ((resultEndWord - 3 >= 0) && hyphenation.toString().toLowerCase().charAt(resultEndWord - 3) == 's')
                        {
                            resultEndWord -= 3;
                        }
                        else
                        {
                            resultEndWord -= 2;
                        }
                        break;
                    }
                    default:
                    {
                        resultEndWord--;
                        break;
                    }
                }

                found = true;
            }
        }

        // With no known cluster, a single class-1 character before the split moves into the
        // following syllable.
        if (!found && resultEndWord > 0)
        {
            if ((UnicodeWestern.getCharType(hyphenation.toString().toLowerCase().charAt((resultEndWord - 1)))) == 1)
            {
                resultEndWord--;
            }
        }

        // Offset 0 would split before the whole word, so it is never recorded.
        if (resultEndWord != 0)
        {
            if (addHyphen)
            {
                hyphenation.addHyphenationPoint(resultEndWord);
            }
        }

        return resultEndWord;
    }
}
