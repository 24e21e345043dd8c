package com.ralvavex.common.parser;

/**
 * Name lookups over the trees of TernaryTreeData, the entity code maps and the text helpers that
 * decode entities in plain strings.
 */
public class TernaryTree
{
    /**
     * The tree of entity names (case sensitive), walked by matchPart.
     */
    public static final short[][] entityTable = TernaryTreeData.entityTable;

    /**
     * Code 32767 is EBookLexer's "character is in pendingChars"; codes stop below it.
     */
    private static final int NO_CODE_FROM = 32767;

    /**
     * Walks one part of a tag or attribute name, ASCII letters folded to lower case. node[0] is
     * the node the next character is compared with and carries over to the next part; result[0]
     * is the id of the name read so far, 0 for none. Returns true when the name is settled
     * early, that is unknown.
     */
    public static boolean searchPart(StrDescriptor part, short[][] t, int[] node, short[] result)
    {
        return walk(part, t, node, result, true);
    }

    /**
     * As searchPart, for entity names, which are case sensitive. result[0] is an entity code.
     */
    public static boolean matchPart(StrDescriptor part, short[][] t, int[] node, short[] result)
    {
        return walk(part, t, node, result, false);
    }

    /**
     * An empty part changes nothing and returns false. If node[0] is already -1, the previous part
     * ended on a leaf, so the next character fails at once.
     */
    private static boolean walk(StrDescriptor part, short[][] t, int[] node, short[] result, boolean fold)
    {
        int length = part.length();
        for (int i = 0; i < length; i++)
        {
            char c = part.charAt(i);
            if (fold && c >= 'A' && c <= 'Z')
                c += 'a' - 'A';
            int n = node[0];
            // Siblings are kept in binary search order: smaller characters under LO, larger under
            // HI.
            while (n != -1 && t[n][TernaryTreeData.CHAR] != c)
                n = c < t[n][TernaryTreeData.CHAR] ? t[n][TernaryTreeData.LO] : t[n][TernaryTreeData.HI];
            if (n == -1)
            {
                node[0] = -1;
                result[0] = 0;
                return true;
            }
            result[0] = t[n][TernaryTreeData.VALUE];
            node[0] = t[n][TernaryTreeData.EQ];
        }
        return false;
    }

    /**
     * Looks up an attribute value keyword, in any case. Sets ids[0] and returns true when known.
     */
    public static boolean lookup(StrDescriptor value, short[] ids)
    {
        int[] node = { TernaryTreeData.ROOT };
        short[] result = { 0 };
        // A result of 0 means the value is only a prefix of a keyword, as "cent" is of "center".
        // An empty value also gives 0.
        if (walk(value, TernaryTreeData.keywordTable, node, result, true) || result[0] == 0)
            return false;
        ids[0] = result[0];
        return true;
    }

    /**
     * Entity codes are the characters themselves, from 1 up to 32766.
     */
    public static char codeToChar(int code)
    {
        return (char) code;
    }

    /**
     * The code of a character, 0 when it has none (0 and from 32767 up).
     */
    public static int charToCode(int unicode)
    {
        if (unicode <= 0 || unicode >= NO_CODE_FROM)
            return 0;
        return unicode;
    }

    /**
     * Decodes the entities of an XML text or attribute value: named ones, "&#N;" and "&#xH;". An
     * entity that isn't known, or has no ';', stays as written. null stays null.
     */
    public static String decodeEntities(String text)
    {
        if (text == null || text.indexOf('&') < 0)
            return text;
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        int amp;
        while ((amp = text.indexOf('&', i)) >= 0)
        {
            out.append(text, i, amp);
            int semi = text.indexOf(';', amp);
            // semi > amp + 1 keeps the name non-empty, which entityValue needs; "&;" stays as
            // written.
            int c = semi > amp + 1 ? entityValue(text.substring(amp + 1, semi)) : -1;
            if (c < 0)
            {
                out.append('&');
                // Resuming right after the '&' still decodes a later '&' in the same span: "&a
                // &amp;" gives "&a &".
                i = amp + 1;
            }
            else
            {
                // appendCodePoint writes values above U+FFFF as a surrogate pair, so "&#x1F600;"
                // becomes two chars.
                out.appendCodePoint(c);
                i = semi + 1;
            }
        }
        out.append(text, i, text.length());
        return out.toString();
    }

    /**
     * The character of an entity name ("amp", "#65", "#x41"); -1 when unknown.
     */
    private static int entityValue(String name)
    {
        if (name.charAt(0) == '#')
        {
            try
            {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                // Empty digits ("#", "#x") and overflow throw, giving -1. A negative value fails
                // isValidCodePoint.
                int c = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                return Character.isValidCodePoint(c) ? c : -1;
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
        int[] node = { TernaryTreeData.ROOT };
        short[] result = { 0 };
        if (walk(new StrDescriptor(name), entityTable, node, result, false) || result[0] == 0)
            return -1;
        return codeToChar(result[0]);
    }

    /**
     * Text shown on one line (titles, index entries): entities decoded, every run of white space
     * made one space, none at either end.
     */
    public static String normalize(String text)
    {
        text = decodeEntities(text);
        if (text == null)
            return null;
        StringBuffer out = new StringBuffer(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (Character.isWhitespace(c))
            {
                // The space is only written before the next non-space char, so runs at either end
                // vanish: "  a \n b " gives "a b". A decoded &nbsp; is not Character.isWhitespace
                // and stays.
                space = out.length() > 0;
            }
            else
            {
                if (space)
                    out.append(' ');
                space = false;
                out.append(c);
            }
        }
        return out.toString();
    }
}
