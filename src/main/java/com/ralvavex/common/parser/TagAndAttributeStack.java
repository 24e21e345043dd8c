package com.ralvavex.common.parser;

import com.ralvavex.common.library.reader.ActiveArea;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.common.parser.styles.StyleStack;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

/**
 * This class handles the stack resulting from the parsing (tags and attributes), packed
 * into an int array.
 */
public class TagAndAttributeStack {

    public final static short TYPE_0 = 0;
    public final static short TYPE_1 = 1;
    public final static short TYPE_2 = 2;
    public final static short TYPE_3 = 3;
    public final static short TYPE_4 = 4;
    public final static short TYPE_5 = 5;
    public final static short TYPE_6 = 6;
    public final static short TYPE_7 = 7;
    public final static short TYPE_8 = 8;
    public final static short TYPE_9 = 9;
    public final static short TYPE_10 = 10;

    // ////////////////////////////////////////////////////////////////

    /**
     * All the data for each tags.<br>
     * 1 integer for the "header":<br>
     * bits 24-31: string count<br>
     * bits 16-23: tag length<br>
     * bits 0-15: tag id<br>
     * <p>
     * Followed by the text position and all the attributes (attribute id + attribute value).<br>
     * <p>
     * At the end there is another header with the same content...
     */
    private int[] tagData;

    /** The number of ints used in tagData. */
    private int dataSize;

    /** The number of tags in the stack */
    private int tagCount;

    /** This StrDesciptor array holds all the strings for the current stack of tags */
    private StrDescriptorStack strings;

    /** Position value of the last tag. */
    private int lastPosition;

    // ////////////////////////////////////////////////////////////////

    private static class StrDescriptorStack extends Stack {

        /**
         * Constructor
         */
        private StrDescriptorStack() {
            super();
        }

        /**
         * Copy constructor.
         */
        private StrDescriptorStack(StrDescriptorStack stack) {
            this();

            int s = stack.size();
            // Copies references, so both stacks share the same StrDescriptor objects.
            for (int i = 0; i < s; i++)
                this.addElement(stack.elementAt(i));
        }

        /**
         * Returns the total number of bytes needed to write all the strings in this
         * stack.
         */
        private int totalCharBytes() {
            int m = 0;

            int s = size();
            for (int i = 0; i < s; i++)
                m += 2 * ((StrDescriptor) elementAt(i)).length();

            return m;
        }

        /**
         * Truncates the stack of the given amount of elements
         */
        private void truncate(int m) {
            // m must not exceed size(); a negative size makes setSize throw.
            setSize(size() - m);
        }

    }

    /**
     * Default constructor.
     */
    public TagAndAttributeStack() {
        tagData = new int[16];
        dataSize = 0;
        tagCount = 0;
        lastPosition = -1;
        strings = new StrDescriptorStack();
    }

    /**
     * Copy constructor.
     */
    public TagAndAttributeStack(TagAndAttributeStack stack) {
        Log.logIf(8, stack == null, "Wrong call to TagAndAttributeStack constructor");

        tagCount = stack.tagCount;

        dataSize = stack.dataSize;
        // Sized to exactly dataSize; ensureCapacity grows it on the next pushTag.
        tagData = new int[dataSize];
        for (int i = 0; i < dataSize; i++) {
            tagData[i] = stack.tagData[i];
        }

        lastPosition = stack.lastPosition;

        // The StrDescriptor objects are shared with the source stack.
        strings = new StrDescriptorStack(stack.strings);
    }

    /**
     * Constructs a new TagAndAttributeStack from a byte representation. This is a
     * expensive constructor... it test the "header" to figure out the tag, tag
     * length and attribute length.
     */
    public TagAndAttributeStack(byte[] bStack) throws Exception {
        ByteDataInputStream in;
        in = new ByteDataInputStream(bStack, true);
        String s;
        byte tmp_chars[];
        int tag_length = 0;
        int tmp_string_size = 0;
        int tmp_string_count = 0;
        // The layout read here is the one write() produces: the tag int count, the tag ints, then
        // the string block.
        int int_tag_size = in.readInt();
        tagData = new int[int_tag_size];
        this.dataSize = int_tag_size;
        tagCount = 0;

        strings = new StrDescriptorStack();

        //
        // here we run over the tag data to determine the header
        // and check if it's correct (end matches beginning).
        //

        for (int i = 0; i < int_tag_size; i++) {
            tagData[i] = in.readInt();
            // A header is read whenever the previous tag's length is used up. The length counts
            // the header itself, hence the decrement right after. The tail header is only counted,
            // never compared with the head.
            if (tag_length <= 0) {
                tag_length = getTagLength(tagData[i]);
                tagCount++;
            }
            tag_length--;

        }

        // A nonzero remainder means the last tag runs past the end of the data; this is only
        // logged.
        Log.logIf(8, tag_length != 0, "pb");

        //
        // StrDescriptor is grouped as follow:
        // string_count(4 bytes)
        // string_size (4 bytes)
        // encoding (4 bytes)
        // UTF-16 (string_size bytes)
        // tmp pad with 0 to make the UTF-16 multiple of 4
        // sf_size (a StrDescriptor size) (string_count x 4 byte)
        //

        tmp_string_count = in.readInt();
        tmp_string_size = in.readInt();

        // Only 65002 is accepted, the value write() puts in this slot.
        if (in.readInt() != 65002)
            throw (new Exception("wrong encoding"));

        tmp_chars = in.readBytes(tmp_string_size);

        // there is padding to make the stringSize on multiple of 4
        int pad = (4 - tmp_string_size % 4);
        if (pad >= 4)
            pad = 0;

        in.skip(pad);

        int currentIndex = 0;
        for (int i = 0; i < tmp_string_count; i++) {
            int sz = in.readInt();

            // sz is in chars, so sz << 1 is its UTF-16 byte count. A string reaching past the char
            // block becomes empty, but currentIndex still advances by its stated length.
            if (currentIndex + (sz << 1) <= tmp_chars.length)
                s = UnicodeUtils.bytesToString(tmp_chars, currentIndex, sz * 2);
            else
                s = "";

            strings.push(new StrDescriptor(s));

            currentIndex += sz << 1;
        }

        refreshLastPosition();
    }

    /**
     * Update the LastPosition attribute with the given stack
     */
    public void refreshLastPosition() {
        if (dataSize > 0) {
            final int len = getTagLength(tagData[dataSize - 1]);
            // The last int is the tail header, so dataSize - len is the index of the top tag's
            // head header, and the next int is its position. Example: one tag of length 3 at ints
            // 0..2 gives 3 - 3 + 1 = 1.
            this.lastPosition = tagData[dataSize - len + 1];
        }
    }

    /**
     * make sure there is a extra of i integer in the tagData
     */
    private void ensureCapacity(int i) {
        if (dataSize + i > tagData.length) {
            // Growth adds i on top of doubling because tagData can have length 0, as after copying
            // an empty stack; doubling alone would leave no room.
            int[] t = new int[tagData.length * 2 + i];
            for (int j = 0; j < tagData.length; j++)
                t[j] = tagData[j];
            tagData = t;
        }
    }

    // ////////////////////////////////////////////////////////////////
    // HEADER TAG
    // ////////////////////////////////////////////////////////////////

    /**
     * pack a tagId, a tagLength and a string_count together.
     * 
     * @param tagId
     *            the id of the tag.
     * @param tagLength
     *            the number of ints used by the tag, header and tail included
     * @param string_count
     *            number of attribute strings in tag.
     * @return the int "header"
     */
    private static int packHeader(short tagId, int tagLength, int string_count) {
        Log.logIf(8, tagLength > Byte.MAX_VALUE || string_count > Byte.MAX_VALUE, "too big");
        // Example: tag id 5, length 7 and 2 strings pack to 0x02070005. Length and count must stay
        // below 256, or they spill into the bits above.
        return (tagId | tagLength << 16 | string_count << 24);
    }

    /**
     * Gets the TagId from a header.
     * 
     * @param header
     *            the int header
     * @return tag id
     */
    private static short getTagId(int header) {
        return ((short) ((header) & 0xFFFF));
    }

    /**
     * Gets the Tag length from the header
     * 
     * @param header
     *            the int header
     * @return tag length (max 255)
     */
    private static int getTagLength(int header) {
        return ((header >> 16) & 0xFF);
    }

    /**
     * Gets the StringCount from the header
     * 
     * @param header
     *            the int header
     * @return string count (max 255)
     */
    private static int getStringCount(int header) {
        // Unsigned shift, so counts up to 255 come back non-negative.
        return (header >>> 24);
    }

    //
    // ////////////////////////////////////////////////////////////////
    // ATTR NAME VALUE
    // ////////////////////////////////////////////////////////////////
    //

    /**
     * returns the attribute id from an attribute <code>int</code>
     * 
     * @param nameStrIndex
     *            the attribute <code>int</code>
     */
    private static short getAttrId(int nameStrIndex) {
        return ((short) (nameStrIndex & 0xFFFF));
    }

    /**
     * returns the attribute value from an attribute <code>int</code>
     * 
     * @param nameStrIndex
     *            the attribute <code>int</code>
     */
    private static int getAttrValue(int nameStrIndex) {
        // Unsigned shift, so 65535 comes back as 65535, not -1.
        return (nameStrIndex >>> 16);
    }

    //
    // ////////////////////////////////////////////////////////////////
    // PACK ATTRIBUTE
    // ////////////////////////////////////////////////////////////////
    //

    /**
     * pack a name
     * 
     * @param name
     *            the Id of the name of the attribute (0 - 65535)
     * @return the int name
     */
    private static int packNameOnly(short name) {
        return packNameWithIndex(name, 65535);
    }

    /**
     * We use the name as an index in the string array and pack both
     * 
     * @param name
     *            the Id of the name of the attribute (0 - 65535)
     * @param index
     *            the index in the strings (0 - 65535)
     * @return The packed index
     */
    private static int packNameWithIndex(short name, int index) {
        Log.logIf(8, index > 65535, "strIndex too big");
        // Index 65535 is reserved to mean that no string is attached; see packNameOnly.
        return (name | (index) << 16);
    }

    //
    // ////////////////////////////////////////////////////////////////
    //

    /**
     * Add a tag.<br>
     * The attributes are fetched one at a time. Attributes with the preserve flag are
     * stored as the name packed with an index in the string array; the other ones are
     * stored as the name followed by the value, unless the value is -1. The format is
     * described below:
     * 
     * <pre>
     * 
     *  a0: item = (((i_count&lt;&lt;24) | (i_len&lt;&lt;16) | i_tag))
     *  a1: item = (int)textPosition
     *  a2: item = (i_name | (i_index&lt;&lt;16)) or (i_name | (65535&lt;&lt;16))
     *  a3: item = i_value (only when the name has no string index)
     *  ...
     *  an: item = (((i_count&lt;&lt;24) | (i_len&lt;&lt;16) | i_tag))
     * 
     * Tag length `i_len' is the number of ints used by the tag, from `a0' to `an' (inclusive).
     * `i_count' is the number of strings pushed for the tag.
     * </pre>
     * 
     * The header is duplicated at the end so that the last tag can be popped knowing
     * only the top of the data.
     * 
     * @param tagId
     *            the tag ID
     * @param attrStack
     *            the stack of attribute description
     * @param textPosition
     *            the position of the tag in the text
     */
    public void pushTag(short tagId, AttributeStack attrStack, int textPosition) {

        int newTagSize = 0;
        int cnt_string = 0;
        int attrCount = (attrStack == null) ? 0 : attrStack.size();
        short topAttId;
        int lastBeginAtt;

        // there no reason to write a tag if the position is not after the last one
        if (textPosition <= lastPosition) {
            Log.log(2, "add Tag ignored" + tagId + ";" + textPosition);
            return;
        }

        lastPosition = textPosition;

        // ensure capacity is:
        // 2 basic plus 1 tail + 2 per attributes pair (name+value)
        ensureCapacity(3 + (attrCount * 2));

        tagCount++;
        newTagSize = 3;
        lastBeginAtt = dataSize;
        cnt_string = 0;

        // Pushing the description, kept in Stack
        tagData[dataSize++] = packHeader(tagId, 2, 0);
        tagData[dataSize++] = textPosition;

        // Attributes are read from the top of attrStack down and popped, so attrStack is left
        // empty and the stored order is top first.
        for (int i = attrCount - 1; i >= 0; i--) {

            topAttId = attrStack.topCode();

            if (EBookDTD.hasPreserveFlag(topAttId)) {
                strings.push(attrStack.topText());
                // The index is an absolute position in strings. It stays valid because strings are
                // pushed and truncated only together with their tag.
                tagData[dataSize++] = packNameWithIndex(topAttId, strings.size() - 1);
                cnt_string++;
                newTagSize++;
            }
            else {

                // A value of -1 drops the attribute without using any ints.
                int value = attrStack.topValue();

                // attributes without a value are not stored
                if (value != -1) {

                    // the align values are stored remapped
                    switch (topAttId) {
                        case 51:
                            switch (value) {
                                case 17:
                                    value = 1;
                                    break;
                                case 18:
                                    value = 3;
                                    break;
                                case 19:
                                    value = 2;
                                    break;
                                case 20:
                                    value = 4;
                                    break;
                                case 22:
                                    value = 5;
                                    break;
                                case 23:
                                    value = 0;
                                    topAttId = 91;
                                    break;
                                case 24:
                                    value = 1;
                                    topAttId = 91;
                                    break;
                                case 25:
                                    value = 2;
                                    topAttId = 91;
                                    break;
                                case 26:
                                    value = 3;
                                    topAttId = 91;
                                    break;
                                case 27:
                                    value = 9;
                                    topAttId = 91;
                                    break;
                                case 28:
                                    value = 10;
                                    topAttId = 91;
                                    break;
                                case 29:
                                    value = 4;
                                    topAttId = 91;
                                    break;
                                default:
                                    // An unlisted value is logged but stored unchanged.
                                    Log.logIf(8, true, "ERROR");
                                    break;
                            }
                            break;
                    }

                    // The name int carries 65535 in its upper half, marking that a raw value int
                    // follows.
                    tagData[dataSize++] = packNameOnly(topAttId);
                    tagData[dataSize++] = value;
                    newTagSize += 2;
                }
            }

            // pop properly.
            if (attrStack.size() > 0)
                attrStack.pop();

        }

        // Pushing tail size of tag.
        tagData[dataSize++] = packHeader(tagId, newTagSize, cnt_string);
        tagData[lastBeginAtt] = packHeader(tagId, newTagSize, cnt_string);
    }

    /**
     * Do not add a tag but rather set the parse position of the last tag in the
     * stack. And also check everything is ok
     * 
     * @param tagId
     *            The Id of the tag being closed.
     * @param parsingPosition
     *            The position where the tag close in the text.
     */
    public void popTag(short tagId, int parsingPosition) {

        // Several close tags may come at the same position: only the matching one pops.
        if (parsingPosition < lastPosition || (parsingPosition == lastPosition && getTagId(topPacked()) != tagId))
            return;

        // the position of the last tag SHOULD be before the close.
        // this way when rewinding we can use the parsingPos == correct tag
        lastPosition = parsingPosition - 1;
        // an empty stack has nothing to pop, whatever the tag.
        if (dataSize == 0)
            return;

        // be paranoid
        Log.logIf(4, getTagId(topPacked()) != tagId, "Close Tag Error");
        // lastPosition is now one before the close, so a tag starting at the close position still
        // passes pushTag's check. A mismatched top is popped anyway, except when the only tag is
        // tag 2.
        if (getTagId(topPacked()) != tagId) {
            if (getTagId(topPacked()) == 2 && tagCount == 1)
                return;
        }

        // now do the pop.
        pop();
    }

    /**
     * Rewind this TagAndAttributeStack to 'tagIndex+1' keys. After this operation a
     * call to size() will return tagIndex+1
     * 
     * @param tagIndex
     *            the index of the last tag to keep
     */
    public void truncate(int tagIndex) {
        // A negative index or one past the top gives -1: lastPosition becomes -1 and nothing is
        // popped. Otherwise lastPosition becomes the kept top's position, so pushTag accepts only
        // later positions.
        this.lastPosition = getPosition(tagIndex);
        if (lastPosition > -1) {
            while (tagCount > tagIndex + 1)
                pop();
        }
    }

    /**
     * Removes the tag at tagIndex and every tag above it, so that size() returns tagIndex.
     */
    public void removeFrom(int tagIndex) {
        if (tagIndex <= 0) {
            reset();
        } else {
            truncate(tagIndex - 1);
        }
    }

    /**
     * Removes the bottom tag (index 0) with its strings; the tags above it keep their order and
     * lastPosition is unchanged.
     */
    public void removeBottom() {
        if (tagCount == 0)
            return;
        int len = getTagLength(tagData[0]);
        int removedStrings = getStringCount(tagData[0]);
        System.arraycopy(tagData, len, tagData, 0, dataSize - len);
        dataSize -= len;
        tagCount--;
        for (int s = 0; s < removedStrings; s++)
            strings.removeElementAt(0);
        if (removedStrings == 0)
            return;
        // The string indexes stored in the remaining tags move down with the strings.
        for (int ti = 0, i = 0; ti < tagCount; ti++) {
            int end = i + getTagLength(tagData[i]) - 1;
            for (int j = i + 2; j < end; j++) {
                if (getAttrValue(tagData[j]) == 65535)
                    j++; // a name followed by its value
                else
                    tagData[j] = packNameWithIndex(getAttrId(tagData[j]), getAttrValue(tagData[j]) - removedStrings);
            }
            i = end + 1;
        }
    }

    /**
     * pop stuff from stack. not that pop is different from close. This is actually
     * removing the last entry from the stack.
     */
    private void pop() {
        // topPacked is the top tag's tail header. Its string count matches the strings pushed
        // last, since strings are kept in tag order.
        int i = topPacked();
        shrinkData(getTagLength(i));
        tagCount--;
        strings.truncate(getStringCount(i));
    }

    /**
     * shrink the tagData stack
     * 
     * @param i
     *            the amount
     */
    private void shrinkData(int i) {
        dataSize -= i;
        Log.logIf(8, dataSize < 0, "Error");
    }

    /**
     * Reset the tag and attribute stack
     */
    public void reset() {
        dataSize = 0;
        tagCount = 0;
        strings.removeAllElements();
        lastPosition = -1;
    }

    /**
     * gets the top item
     * 
     * @return top tag
     */
    private int topPacked() {
        // 0 on an empty stack decodes as tag id 0 with length 0 and no strings.
        return (dataSize > 0) ? tagData[dataSize - 1] : 0;
    }

    /**
     * Gets the current size of stack.
     * 
     * @return the tagCount
     */
    public int size() {
        return tagCount;
    }

    /**
     * Gets the TagId from an index.<BR> Because of the packed format all the length
     * MUST be decoded so this is a bit paranoid.
     * 
     * @param height
     *            the index of tag.
     * @return the tag in question
     */
    public int getTag(final int height) {
        // Decode all the tagId and returns the one needed.
        for (int ti = 0, i = 0; ti < tagCount; ti++) {

            // Tags vary in length, so the walk starts from the bottom header on every call, taking
            // time linear in the data.
            int TagDecode = getTagLength(tagData[i]);
            int tagType = getTagId(tagData[i]);

            if (ti == height)
                return tagType;

            // skip the data for the tag.
            i += TagDecode;
        }

        // -1 when height is negative or not below tagCount.
        return -1;
    }

    /**
     * Gets the Position of tag at height.
     * 
     * @param height
     *            the height of tag in stack.
     * @return the the position in text.
     */
    public int getPosition(final int height) {
        // Decode all the pos and returns the one needed.
        for (int ti = 0, i = 0; ti < tagCount; ti++) {

            int TagDecode = getTagLength(tagData[i]);

            if (ti == height)
                return tagData[i + 1];

            // skip the data for the tag.
            i += TagDecode;
        }

        return -1;
    }

    /**
     * Gets the AttributeStack at height.
     * 
     * @param height
     *            the height of tag in stack (first tag is 0)
     * @return the the AttributeStack
     */
    public AttributeStack getAttributes(final int height) {
        int i, Ai;
        int hs = 0;
        int hl = 0;
        int y;

        // One stack is cleared and refilled for each tag, and only the one at height is returned.
        // Null is returned when height is out of range.
        AttributeStack currentAS = new AttributeStack();

        for (Ai = 0, i = 0; Ai < tagCount; Ai++) {
            // need to clean it up
            currentAS.removeAllElements();

            // Decode the tag header
            hl = getTagLength(tagData[i]);
            hs = getStringCount(tagData[i]);
            i++;
            // header, position and tail are not attributes
            int nb_att = (hl + hs - 3) >> 1;

            for (int j = 0; j < nb_att; j++) {

                ++i;
                short name = getAttrId(tagData[i]);
                // An invalid name with 65535 in its upper half has a value int to skip. One with a
                // string index takes just this int.
                if (!EBookDTD.isValid(name)) {
                    if (getAttrValue(tagData[i]) == 65535) {
                        // we inc the counter, skipping the attr
                        ++i;
                        continue;
                    }

                }
                else {

                    // Storing 'sf' case here.
                    if (EBookDTD.hasPreserveFlag(name)) {

                        currentAS.pushCode(name);
                        // the string id extract from the data
                        y = getAttrValue(tagData[i]);
                        Log.logIf(8, y >= 65535, "THIS IS A DECODED ATTRIBUTE NOT A STR");
                        // y indexes strings by absolute position, as set in pushTag.
                        currentAS.topText().set((StrDescriptor) strings.elementAt(y));

                    }
                    else {

                        ++i; // pointer tmp value.
                        // tagData[i - 1] is the name int. Attribute 91 is returned as stored, not
                        // mapped back to 51.
                        if (getAttrId(tagData[i - 1]) == 51) {

                            // the stored align value is mapped back
                            short value;
                            switch (tagData[i] & 0xFFFF) {
                                case 1:
                                    value = 17;
                                    break;
                                case 2:
                                    value = 19;
                                    break;
                                case 3:
                                    value = 18;
                                    break;
                                case 4:
                                    value = 20;
                                    break;
                                case 5:
                                    value = 22;
                                    break;
                                default:
                                    // Values outside 1 to 5 are returned unchanged after logging.
                                    Log.log(8, "wrong attribute for the tag REA_ALIGN");
                                    value = (short) (tagData[i] & 0xFFFF);
                                    break;
                            }

                            currentAS.pushValue(name, value);
                        }
                        else {
                            currentAS.pushValue(name, tagData[i]);
                        }
                    }
                }
            }
            // Skip the tail header, then step to the next tag's head header.
            i++;

            // get ready for next position.
            i++;

            if (Ai == height) {
                return currentAS;
            }
        }
        return null;
    }

    /**
     * Builds a StyleStack corresponding to the current TagStack.
     * 
     * @param tagStack
     *            the tag stack to fill
     * @param styleStack
     *            the style stack to fill
     * @param currentStyle
     *            the style of the BODY
     * @param activeAreas
     *            receives the active area found, if any
     */
    public void restore(TagStack tagStack, StyleStack styleStack, StyleDescriptor currentStyle, ActiveArea[] activeAreas) {
        AttributeStack aStack = new AttributeStack(); // Attribute Stack
        int nb_att = 0; // Number of attributes
        short tagType = 1; // Tag type
        int tagLength = 0; // Tag Length (size of id)

        // cleaning the Stacks before the processing
        tagStack.removeAllElements();
        styleStack.removeAllElements();

        // default behaviour: push the BODY descriptor
        tagStack.pushTagId((short) 1);
        styleStack.push(new StyleDescriptor(currentStyle));

        // iterates over the stored tags to build the different stacks.
        for (int i = 0, Ai = 0; Ai < tagCount; Ai++) {

            // Each tag's style starts as a copy of the style below it, so settings carry up the
            // stack.
            StyleDescriptor addedStyle = new StyleDescriptor((StyleDescriptor) styleStack.peek());
            // and pop all the attribute to size = 0;
            aStack.removeAllElements();
            // Tag type
            tagType = getTagId(tagData[i]); // Tag type
            // Tag length with size of id (for equality test between begining and tail)
            tagLength = getTagLength(tagData[i]); // Tag Length
            i++;

            // Same count as in getAttributes. It only holds because every attribute without a
            // string index takes exactly two ints.
            nb_att = (tagLength + getStringCount(tagData[i - 1]) - 3) >> 1;

            for (int j = 0; j < nb_att; j++) {
                short name = getAttrId(tagData[++i]);
                if (!EBookDTD.isValid(name)) {
                    if (getAttrValue(tagData[i]) == 65535) {
                        // we inc the counter, skipping the attr
                        ++i;
                    }

                }
                else {

                    if (EBookDTD.hasPreserveFlag(name)) {
                        // pushing the attribute environnement
                        aStack.pushCode(name);
                        // the string id extract from the data
                        int y = getAttrValue(tagData[i]);

                        Log.logIf(8, y >= 65535, "THIS IS A DECODED ATTRIBUTE NOT A STR");
                        aStack.topText().set((StrDescriptor) strings.elementAt(y));

                    }
                    else {

                        ++i; // pointer tmp value.
                        if (getAttrId(tagData[i - 1]) == 51) {

                            // the stored align value is mapped back
                            short value;
                            switch (tagData[i] & 0xFFFF) {
                                case 1:
                                    value = 17;
                                    break;
                                case 2:
                                    value = 19;
                                    break;
                                case 3:
                                    value = 18;
                                    break;
                                case 4:
                                    value = 20;
                                    break;
                                case 5:
                                    value = 22;
                                    break;
                                default:
                                    Log.log(8, "wrong attribute for the tag REA_ALIGN");
                                    value = (short) (tagData[i] & 0xFFFF);
                                    break;
                            }
                            aStack.pushValue(name, value);
                        }
                        else {
                            aStack.pushValue(name, tagData[i]);
                        }
                    }
                }

            }
            i++; // get ready for next position.
            i++; // get rid of tail.

            // applying tag and set font properties
            addedStyle.applyTag(tagType, aStack);

            // For tag 48, a fresh ActiveArea replaces activeAreas[0] only when parse
            // returns true, and a later tag 48 overwrites an earlier one. activeAreas needs at
            // least one slot when such a tag is stored.
            if (tagType == 48) {

                ActiveArea aa = new ActiveArea(0);
                if (aa.parse(aStack)) {
                    addedStyle.markLink();
                    activeAreas[0] = aa;
                }

            }

            tagStack.pushTagId(tagType);
            styleStack.push(addedStyle);
        }
    }

    /**
     * Gets the last Position in the stream.
     * 
     * @return the the last position the is save in a TagData.
     */
    public int getNeutralizePosition() {
        return lastPosition;
    }

    /**
     * the stream of byte size of the stack.
     * 
     * @return the number of byte needed to copy this stack to an array.
     */
    public int getSerializedSize() {
        // here we need to know the same of all the UTF-16 string.
        int strBytes = strings.totalCharBytes();
        // we need pad to make the strBytes on multiple of 4

        int pad = (4 - strBytes % 4);
        // 4 - 0 gives 4 when already aligned, which means no pad.
        if (pad >= 4)
            pad = 0;

        // This must match write() byte for byte: the size int and tag ints, three string-block
        // header ints, the chars, the pad, and one length int per string. Example: 3 tag ints and
        // one 3-char string give 16 + 12 + 6 + 2 + 4 = 40.
        final int al = strings.size();
        strBytes += pad + al * 4;

        // return size_of_int + tag_size+strBytes+tot
        return (1 + dataSize) * 4 + 12 + strBytes;
    }

    /**
     * Writes the stack to the specified OutputStream.
     * 
     * @param out
     *            the OutputStream to write to
     * @throws IOException
     */
    public void writeTo(OutputStream out) throws IOException {
        // The pad lands on a 4-byte boundary only if each writeTo emits two bytes per char, as
        // totalCharBytes counts.
        final int totalCharBytes = strings.totalCharBytes();
        int pad = 4 - (totalCharBytes % 4);
        if (pad >= 4)
            pad = 0;

        final int al = strings.size();

        DataOutputStream outStream = new DataOutputStream(out);
        outStream.writeInt(dataSize);
        for (int i = 0; i < dataSize; i++)
            outStream.writeInt(tagData[i]);

        // The string block starts with the string count, the total char bytes and 65002, the order
        // the byte constructor reads.
        outStream.writeInt(al);
        outStream.writeInt(totalCharBytes);
        outStream.writeInt(65002); // encoding

        for (int i = 0; i < al; i++)
            ((StrDescriptor) strings.elementAt(i)).writeTo(outStream);

        // here fill with byte 0 to become multiple of 4
        for (int i = 0; i < pad; i++)
            outStream.writeByte(0);

        // Char lengths come after the pad; the byte constructor uses them to split the char block.
        for (int i = 0; i < al; i++)
            outStream.writeInt(((StrDescriptor) strings.elementAt(i)).length());
    }

    /**
     * Concatenates the given TagAndAttributeStack to the current one.
     */
    public void concatenate(TagAndAttributeStack stack) {

        Log.logDevFeature("TABLE_FEATURE", "[concatTagAndAttributeStack] Concatenation of two TagStack.");
        Log.logDevFeature("TABLE_FEATURE", "[concatTagAndAttributeStack] Current TagStack: " + this.toString());
        Log.logDevFeature("TABLE_FEATURE", "[concatTagAndAttributeStack] New TagStack: " + stack.toString());

        // We have to :
        // find the position where we will start to add new tag.
        // Rewind the stack to this position.
        // And finally add one by one the new tag in the current TagStack.

        if (stack.size() > 0) {
            // Keeps the tags below the first existing one at or after newPosition, then appends
            // the other stack's tags. pushTag drops any whose position is not above lastPosition.
            int newPosition = stack.getPosition(0);
            // If no existing tag reaches newPosition, nothing is rewound and the new tags go on
            // top.
            for (int i = 0; i < size(); i++) {
                // We need to find the position where we will add the new positions
                if (getPosition(i) < newPosition)
                    continue;

                Log.logDevFeature("TABLE_FEATURE", "[concatTagAndAttributeStack] Current TagStack restored to the index:" + (i - 1));

                // With i equal to 0, tag 0 is still kept.
                if ((i - 1) < 0) {
                    Log.logDevFeature("TABLE_FEATURE", "[concatTagAndAttributeStack] ERROR, the TagAndAttributeStack seems to be wrong, unexpected behaviour");
                    Log.log(8, "The TagAndAttribute Stack seems to be wrong, unexpected behaviour");
                    truncate(0);
                }
                else {
                    truncate(i - 1);
                }

                break;
            }

            for (int i = 0; i < stack.size(); i++) {
                // getAttributes returns a fresh stack each time, which pushTag empties.
                pushTag((short) stack.getTag(i), stack.getAttributes(i), stack.getPosition(i));
            }
        }

        Log.logDevFeature("TABLE_FEATURE", "[concatTagAndAttributeStack] Current TagStack after the concatenation:" + this.toString());
    }

    public void setEndInformations(int firstIndexToSave) {
        AttributeStack tempAttributeStack[] = new AttributeStack[0];
        int tempTagId[] = new int[0];
        int tempPositions[] = new int[0];

        // Tags above firstIndexToSave are saved before rewinding, since pushTag reuses the ints
        // that truncate releases.
        if (firstIndexToSave < (size() - 1)) {
            tempAttributeStack = new AttributeStack[size() - 1 - firstIndexToSave];
            tempTagId = new int[size() - 1 - firstIndexToSave];
            tempPositions = new int[size() - 1 - firstIndexToSave];

            for (int i = 0; i < tempTagId.length; i++) {
                tempAttributeStack[i] = getAttributes(i + firstIndexToSave + 1);
                tempPositions[i] = getPosition(i + firstIndexToSave + 1);
                tempTagId[i] = getTag(i + firstIndexToSave + 1);
            }
        }

        // With index 0, tag 0 is kept as well, so the stack ends unchanged.
        if (firstIndexToSave - 1 < 0) {
            Log.logDevFeature("TABLE_FEATURE", "[setEndInformations] ERROR, the TagAndAttributeStack seems to be wrong, unexpected behaviour");
            Log.log(8, "The TagAndAttribute Stack seems to be wrong, unexpected behaviour");
            truncate(0);
        }
        else {
            // Drops the tag at firstIndexToSave along with everything above it; the saved upper
            // tags are then re-added. Example: 5 tags and index 2 leave tags 0, 1, 3, 4.
            truncate(firstIndexToSave - 1);
        }

        for (int i = 0; i < tempTagId.length; i++) {
            pushTag((short) tempTagId[i], tempAttributeStack[i], tempPositions[i]);
        }
    }

    @Override
    public String toString() {
        String temp = "";
        // Each lookup walks from the bottom, so this is quadratic in the tag count.
        for (int i = 0; i < size(); i++) {
            int tagId = getTag(i);
            int position = getPosition(i);
            temp += ("<" + tagId + ">" + ":@" + position + ";");
        }

        return temp;
    }
}
