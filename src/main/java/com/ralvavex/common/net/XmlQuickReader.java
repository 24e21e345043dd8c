/*
 * Scans XML text from a StringStream one opening tag at a time, without building a tree. Each call
 * to next advances a shared position past the next element start. It records the tag name, the
 * attribute text, the text before the tag and, when the element holds only text, its content, and
 * it tracks nesting depth across calls. The getters then read what that call found. skipToTag
 * repeats next until a name matches, and reset rewinds the scan; closing tags are consumed, and
 * '<?' starts and, unless CDATA is enabled, '<!' starts are stepped over rather than reported.
 */
package com.ralvavex.common.net;

import com.ralvavex.common.parser.TernaryTree;


public class XmlQuickReader
{
    private final StringStream stringStream;

    /**
     * Index in the stream where the next call to next resumes; only reset moves it backwards.
     */
    private int position = 0;
    private String tagName = null;
    private String text = null;
    /**
     * depth counts the elements the scan has opened and not yet closed; tagDepth holds its value
     * for the element last returned, which is 1 for the root.
     */
    private int tagDepth = 0;
    private int depth = 0;
    /**
     * Incremented on every call to next, including a call that finds no more tags.
     */
    private int elementCount = 0;
    /**
     * Raw text from where the last next call started up to the most recent '<' it reached.
     */
    private String textBefore = null;

    public String getTextBefore()
    {
        return textBefore;
    }

    private String attributeString = null;
    /**
     * Attribute text is captured only while this is set; otherwise getAttribute returns null for
     * every name.
     */
    private boolean attributesEnabled = false;
    private int tokenStart = 0;

    public XmlQuickReader(StringStream stringStream)
    {
        this.stringStream = stringStream;
    }

    public XmlQuickReader(StringStream stringStream, boolean enableAttributes)
    {
        this.stringStream = stringStream;
        this.attributesEnabled = enableAttributes;
    }

    public void disableAttributes()
    {
        this.attributesEnabled = false;
    }

    /**
     * Calls next until a tag of exactly that name comes up; when input runs out it returns false,
     * with the reader left at the end.
     */
    public final boolean skipToTag(String name)
    {
        while (next())
        {
            if (tagName.equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewinds to the start; the StringStream keeps its buffered text, so a second pass does not
     * read the source again.
     */
    public final void reset()
    {
        position = 0;
        depth = 0;
        tagName = null;
        text = null;
        elementCount = 0;
    }

    public final String getTagName()
    {
        return tagName;
    }

    /**
     * Decodes entities in the element's text; the text is empty when the element was self-closing
     * or its content began with a child element.
     */
    public final String value()
    {
        return TernaryTree.decodeEntities(text);
    }

    public final int getTagDepth()
    {
        return tagDepth;
    }

    public final int getElementCount()
    {
        return elementCount;
    }

    public final int position()
    {
        return position;
    }

    public final String getAttributeString()
    {
        return attributeString;
    }

    public final String getAttribute(String curName)
    {
        if (attributeString == null)
            return null;
        int index;
        if ((index = attributeString.indexOf(curName + "=")) != -1)
        {
            // Skips the name, '=' and one quote character. Example: for the attributes ` id="a1"`,
            // "id=" is at 1, so begin is 1+2+1+1 = 5 and the closing quote at 7 gives a1.
            int begin = index + curName.length() + 1 + 1;
            int end;
            // The value ends at the next double quote or, if none follows, at the next single
            // quote.
            if ((end = attributeString.indexOf("\"", begin)) == -1)
                end = (attributeString.indexOf("'", begin));
            if (end == -1)
                return null;
            return (TernaryTree.decodeEntities(attributeString.substring(begin, end)));
        }
        return null;
    }

    /**
     * Returns the raw text the last next call moved over, from where it started to where it
     * stopped.
     */
    public final String getTokenText()
    {
        return stringStream.substring(tokenStart, position);
    }

    public void enableCdata()
    {
        // With this set, a '<!' start is no longer skipped by next but read as a tag.
        cdataEnabled = true;
    }
    private boolean cdataEnabled = false;

    // Advances to the next opening tag, reading its name, attributes and text content.
    public final boolean next()
    {
        // Clears the per-element results so that nothing carries over from the previous tag.
        tagName = null;
        text = "";
        attributeString = null;
        elementCount++;
        size = 0;
        tokenStart = position;

        for (int i = this.position; stringStream.hasCharAt(i); i++)
        {
            if (stringStream.charAt(i) == '<')
            {
                this.textBefore = stringStream.substring(tokenStart, i);
                // A closing tag lowers the depth, and the scan jumps to its '>' and continues.
                if (stringStream.charAt(i + 1) == '/')
                {
                    depth--;
                    i = stringStream.indexOf('>', i);
                }
                else
                {
                    // '<?' starts, and '<!' starts while CDATA is off, are passed one character at
                    // a time without touching depth.
                    if (stringStream.charAt(i + 1) == '!' && !cdataEnabled || stringStream.charAt(i + 1) == '?')
                    {
                        continue;
                    }
                    else
                    {
                        depth++;

                        int p = i;
                        // The tag name ends at the first space, '>', newline, tab or '/'.
                        for (int k = i; stringStream.hasCharAt(k); k++)
                        {
                            if (stringStream.charAt(k) == ' ' ||
                                    stringStream.charAt(k) == '>' ||
                                    stringStream.charAt(k) == '\n' ||
                                    stringStream.charAt(k) == '\t' ||
                                    stringStream.charAt(k) == '/')
                            {
                                p = k;
                                break;
                            }
                        }
                        tagName = stringStream.substring(i + 1, p);
                        // When the name is not followed directly by '>', p moves on to the tag's
                        // '>', and the text between the delimiter and that '>' becomes the
                        // attribute string.
                        if (stringStream.charAt(p) != '>')
                        {
                            int attributeend = p;
                            for (int j = p; stringStream.hasCharAt(j); j++)
                            {
                                if (stringStream.charAt(j) == '>')
                                {
                                    attributeend = j;
                                    break;
                                }
                            }
                            if (attributesEnabled && attributeend > p)
                            {
                                attributeString = stringStream.substring(p + 1, attributeend);
                            }
                            p = attributeend;
                        }
                        // A '/' just before '>' marks a self-closing element, which is returned at
                        // once with empty text and depth restored; for example <br/> returns the
                        // tag name br.
                        if (stringStream.charAt(p - 1) == '/')
                        {
                            if (stringStream.hasCharAt(p + 1))
                            {
                                this.position = p + 1;
                            }
                            else
                            {
                                this.position = p;
                            }
                            tagDepth = depth;
                            depth--;
                            return true;
                        }
                        boolean cdata = false;
                        boolean cdataFound = false;
                        // Scans the content for the first '<' outside a CDATA section to decide
                        // whether the element holds only text.
                        for (int j = p; stringStream.hasCharAt(j); j++)
                        {
                            if (stringStream.startsWith("<![CDATA[", j))
                            {
                                cdata = true;

                                cdataFound = true;
                            }
                            if (cdata && stringStream.startsWith("]]>", j))
                            {
                                cdata = false;
                                j += 3;
                            }
                            if (!cdata && stringStream.charAt(j) == '<')
                            {
                                int newPos = (stringStream.hasCharAt(j + 1) ? j + 1 : j);
                                if (stringStream.charAt(newPos) == '/')
                                {
                                    // Only the matching end tag yields text: <a>hi</a> sets text
                                    // to hi, moves position past </a> and leaves depth where it
                                    // was before the element.
                                    if (stringStream.substring(j + 2, j + 2 + tagName.length())
                                            .equals(tagName))
                                    {
                                        if (j - p > 1)
                                        {
                                            if (cdataFound)
                                            {
                                                // The offsets skip the '>' plus the nine characters
                                                // of "<![CDATA[" and drop "]]>", so
                                                // <a><![CDATA[x]]></a> gives x.
                                                text = stringStream.substring(p + 10, j - 3);
                                            }
                                            else
                                            {
                                                text = stringStream.substring(p + 1, j);
                                            }
                                        }
                                        p = stringStream.indexOf('>', j);
                                        if (stringStream.hasCharAt(p + 1))
                                        {
                                            this.position = p + 1;
                                        }
                                        else
                                        {
                                            this.position = p;
                                        }

                                        tagDepth = depth;
                                        depth--;

                                        return true;
                                    }
                                    // A different end tag returns the element with empty text and
                                    // leaves position just after its opening '>', with depth still
                                    // counting it as open.
                                    tagDepth = depth;
                                    if (stringStream.hasCharAt(p + 1))
                                    {
                                        this.position = p + 1;
                                    }
                                    else
                                    {
                                        this.position = p;
                                    }

                                    return true;
                                }
                                // A child element likewise returns the parent with empty text, so
                                // the next call descends into its content one level deeper.
                                tagDepth = depth;
                                if (stringStream.hasCharAt(p + 1))
                                {
                                    this.position = p + 1;
                                }
                                else
                                {
                                    this.position = p;
                                }


                                return true;
                            }
                        }

                    }
                }
            }
            // Keeps position at the last character scanned, so that when no tag is found the
            // reader stays at the end of input.
            this.position = i;
        }
        return false;
    }

    public int size;
}
