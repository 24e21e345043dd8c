package com.ralvavex.common.library.reader.indexes;

import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.TernaryTree;

import java.io.EOFException;
import java.util.Locale;
import java.util.Vector;

/**
 * Reads the tag control header of an index and decodes the tag values of its
 * entries.
 */
public class IndexEntryControl
{
  private final static byte marker = -86;
  private final Index index;  // linked index file

  // cache some info from header
  private byte[] tags;
  private byte[] tagCounts;
  private byte[] tagMasks;
  private byte[] valueFlags;      // only interested in 0 or non 0
  private int entryCount;

  IndexEntryControlData constants = IndexEntryControlData.getInstance();


  // --------------- some tmp data for an IndexState positioning instance
  private IndexReader recordReader;
  private int currentRecord = -1;

  private int entryPos = -1;

  private byte[] tagBits;// bit mask for this entry
  private int bitPos; // which control byte are we on
  private int streamPos; // position in the entries value streams
  private int valuePos; // where we are in this entry
  private int valueSpan; // length of the current tag's values
  private int entryStart; // start position of the current tag's values


  /**
   * See functions below.
   */
  public IndexEntryControl(Index index)
  {
    this.index = index;
    if (!readHeader())
    {
      // no header so no work to be done
      Log.log(8, "");
    }
  }


  /**
   * read header info into cache
   */
  private boolean readHeader()
  {
    CollatedIndex table = index.master;
    int len = table.headerLength;
    table.setPosition(0);
    final int headerMax = table.remaining() - constants.headerSize;

    if (len >= headerMax)
    {
      return false;
    }

    table.skip(len);

    int headerPos, tmp;
    int i;
    try
    {
      int headerMagic = table.readInt();
      if (headerMagic != constants.headerMagic)
      {
        return false;
      }

      headerPos = table.readInt() - constants.headerSize;
      entryCount = table.readInt();
      i = 0;
    }
    catch (EOFException e)
    {
      return false;
    }

    if ((headerPos < 0) || (headerPos > table.remaining()) || (entryCount < 0)
        || (entryCount > headerPos / constants.entrySize))
    {
      Log.log(8, "bad data");
      entryCount = 0;
      return false;
    }

    try
    {
      tmp = headerPos / constants.entrySize;
      // read master header control info
      tags = new byte[tmp];
      tagCounts = new byte[tmp];
      tagMasks = new byte[tmp];
      valueFlags = new byte[tmp];

      for (int index = 0; index < tmp; index++)
      {
        tags[index] = table.readByte();
        tagCounts[index] = table.readByte();
        tagMasks[index] = table.readByte();
        if ((valueFlags[index] = table.readByte()) != 0)
        {
          i++;
        }
      }
    }
    catch (EOFException e)
    {
      return false;
    }
    if (i != entryCount)
    {
      Log.log(8, "bad data");
      return false;
    }

    return true;
  }


  /**
   *  load a record ready to read through. This is spacially complex as the
   * entries have optional value sequences.
   *
   * The record reader is cached in case it is called repeatedly for the same
   * record.
   *
   * all other functions should work off the current cached values (if any)
   */
  private void loadRecord(IndexState indexState) throws IndexException,
          EOFException
  {
    if (indexState.recordIndex != currentRecord)
    {
      recordReader = index.openRecordIndex(indexState.recordIndex);
      currentRecord = indexState.recordIndex;
    }

    final int entryEnd = recordReader.getEntryEnd(indexState.recordOffset);

    entryPos = 0;

    tagBits = new byte[entryCount];
    final IndexReader reader = recordReader;
    reader.setPosition(entryEnd);

    for (int i = 0; i < entryCount; i++)
    {
      tagBits[i] = reader.readByte();
    }

    bitPos = 0;
    // precompute how far into the value streams to move
    streamPos = entryEnd + entryCount; // needed later to read tag

    // precompute the start of this entries values
    valuePos = entryEnd + entryCount;

    while (bitPos < entryCount)
    {
      if (valueFlags[entryPos] != 0)
      {
        bitPos++;
      }
      else
      {
        if ((countBits(tagMasks[entryPos]) > 1) && (bitsAllSet(tagBits[bitPos],
                                                               tagMasks[entryPos]) == true))
        {
          valuePos += skipEntry(valuePos);
        }
      }
      entryPos++;
    }

    entryPos = -1;
    bitPos = 0;
    // now positioned ready for first call to next tag
  }


  /**
   * count the width of a tag mask (length of its lowest run of set bits)
   */
  private static int countBits(byte i)
  {
    if (i == 0)
    {
      return 0;
    }

    if (((i | 0xffffffaa) == -86) || ((i | 2147483605) == 2147483605))
    {
      return 1;
    }

    int count = 0;
    while (((i & 0x01) == 0))
    {
      i = (byte) ((i >>> 1) & 0x7f);
    }

    while (((i & 0x01) == 0x01))
    {
      i = (byte) ((i >>> 1) & 0x7f);
      count++;
    }
    // return the count
    return count;
  }


  /**
   * see if all bits are set
   */
  private static boolean bitsAllSet(byte i, byte j)
  {
    return (byte) (i & j) == j;
  }


  /**
   * Get the value of the masked bits, shifted down to the mask's lowest bit.
   */
  private static int lowestSetBitValue(byte bits, byte lowest)
  {
    bits = (byte) (bits & lowest);
    if ((lowest == 0) || (bits == 0))
    {
      return 0;
    }

    while (((lowest & 0x01) == 0))
    {
      lowest = (byte) ((lowest >>> 1) & 0x7f);
      bits = (byte) ((bits >>> 1) & 0x7f);
    }
    return bits;
  }


  /**
   * skip a single entry (i.e. move the stream forward)
   */
  private int skipEntry(int fromPos) throws EOFException
  {
    int count = 0;
    recordReader.setPosition(fromPos);
    byte b = recordReader.readByte();
    while (count < Integer.MAX_VALUE)
    {
      if ((b & 0x80) != 0)
      {
        count++;
        break;
      }
      count++;
      b = recordReader.readByte();
    }
    return count;
  }


  /**
   * read a single entries values
   */
  private int readEntryValue() throws EOFException
  {
    return recordReader.readVarInt();
  }


  boolean matchTag(IndexState indexState, byte desiredTag)
  {
    try
    {
      loadRecord(indexState);
      return advanceToTag(desiredTag);
    }
    catch (IndexException e)
    {
      Log.log(8, "strange", e);
      return false;
    }
    catch (EOFException e)
    {
      Log.log(8, "strange", e);
      return false;
    }
  }


  /**
   *  skip tag values until match tag (works off the current state).
   *
   * This is not an efficient function as tag (and therefore value) is not known
   * until the entries value is read.
   *
   * @return   true if the requested tag was reached before the end.
   */
  boolean advanceToTag(byte tag) throws EOFException
  {
    byte ntag;
    do
    {
      ntag = nextTag();
    }
    while ((ntag != tag) && (ntag != -1));
    return (ntag != -1);
  }


  /**
   * move to next tag (should always call to pre-increment) returns -1 if end
   */
  private byte nextTag() throws EOFException
  {
    if (entryPos < 0)
    {
      entryPos = 0;
      valueSpan = 0;
      entryStart = valuePos;
    }
    else
    {
      entryPos++;
      if (valueFlags[entryPos] != 0)
      {
        bitPos++;
        if (bitPos >= entryCount)
        {
          bitPos--;
          entryPos--;// leave it pointing at the last record
          return -1;
        }
        else
        {
          entryPos++;
        }
      }
    }

    entryStart += valueSpan; // move to the start of this entries value stream

    valuePos = entryStart; // update value start pos

    if (bitPos >= entryCount)
    {
      return -1;
    }

    int tagValueSize;
    if ((tagBits[bitPos] & tagMasks[entryPos]) == 0)
    {
      valueSpan = 0;
      return tags[entryPos];
    }
    else if (countBits(tagMasks[entryPos]) == 1)
    {
      for (int i = 0; i < tagCounts[entryPos]; i++)
      {
        valuePos += skipEntry(valuePos);
      }
      valueSpan = valuePos - entryStart;
      valuePos = entryStart;
      return tags[entryPos];
    }
    else if (bitsAllSet(tagBits[bitPos], tagMasks[entryPos]) == false)
    {
      tagValueSize = lowestSetBitValue(tagBits[bitPos], tagMasks[entryPos]);
      for (int i = 0; i < tagCounts[entryPos] * tagValueSize; i++)
      {
        valuePos += skipEntry(valuePos);
      }

      valueSpan = valuePos - entryStart;
      valuePos = entryStart;
      return tags[entryPos];
    }

    recordReader.setPosition(streamPos);
    tagValueSize = readEntryValue();
    streamPos = recordReader.getPosition();
    valueSpan = tagValueSize;

    if (tagValueSize == 0)
    {
      Log.log(8, "this should never happen!!!");
      return -1;
    }
    return tags[entryPos];
  }


  /**
   * read an array of values for the current tags span. Tag should have been set
   * to the current point before calling this is not a check so to do this
   * cheaply it assumes it is being called at the correct moment
   *
   * NOTE this updates the value pointer when useThisSpanOfValue is set.
   */
  int[] readValueArray(boolean useThisSpanOfValue) throws EOFException
  {
    int[] value = null;
    final int span = tagCounts[entryPos];
    value = new int[span];

    int remain = valueSpan - (valuePos - entryStart);
    Log.logIf(8, remain < 0, "");

    if (remain > 0)
    {
      final IndexReader reader = recordReader;
      reader.setPosition(valuePos);
      for (int i = 0; i < span; i++)
      {
        remain = valueSpan - (reader.getPosition() - entryStart);
        Log.logIf(8, remain < 0, "");

        value[i] = readEntryValue();
        if (useThisSpanOfValue)
        {
          valuePos = reader.getPosition();
        }
      }
      return value;
    }
    else
    {
      return null;
    }
  }


  /**
   * read a single value for the current tag
   *
   * @return   value, -1 if none
   */
  int readSingleValue() throws EOFException
  {
    int remain = valueSpan - (valuePos - entryStart);
    Log.logIf(8, remain < 0, "");

    if (remain > 0)
    {
      final IndexReader reader = recordReader;
      reader.setPosition(valuePos);
      return readEntryValue();
    }
    return -1;
  }


  /**
   * seek to a tag in this entry
   *
   * @return   success
   */
  boolean seekTag(IndexState indexState, byte desiredTag) throws IndexException,
          EOFException
  {
    Log.logIf(8, !((desiredTag >= 21) && (desiredTag <= 36)),
              "must not be called with this tag");

    loadRecord(indexState);
    if (advanceToTag(desiredTag) == false)
    {
      return false;
    }

    if (valueSpan > 0)
    {
      Log.logIf(8, (tagCounts[entryPos] != 1),
                "");
      final int value = readValueArray(true)[0];
      Log.logIf(8, (value >= index.master.totalEntryCount),
                "");

      if (value < index.master.totalEntryCount)
      {
        indexState.reset();
        index.advance(indexState, value);
        return true;
      }
    }
    return false;
  }


  /**
   * read range tags (values of tags 1 and 2) from this entry.
   *
   * This call is not allocation free ...
   */
  public int[] readRangeTags(IndexState indexState)
  {
    final int[] range =
      {
        -1,
        -1
      };

    try
    {
      final IndexState stateCopy = indexState.copy();

      boolean parts = seekTag(stateCopy, (byte) 25);
      parts |= seekTag(stateCopy, (byte) 22);

      loadRecord(stateCopy);

      if (advanceToTag((byte) 1) == false)
      {
        Log.log(8, "must not be");
        return range;
      }
      Log.logIf(8, (tagCounts[entryPos] != 1),
                "must not be");
      int[] vals = readValueArray(true);
      if (vals != null)
      {
        range[0] = vals[0];
      }

      if (advanceToTag((byte) 2) == false)
      {
        Log.log(8, "must not be");
        return range;
      }
      Log.logIf(8, (tagCounts[entryPos] != 1),
                "must not be");

      vals = readValueArray(true);
      if (vals != null)
      {
        range[1] = vals[0];
      }
      return range;
    }
    catch (IndexException e)
    {
      Log.log(8, "", e);
    }
    catch (EOFException e)
    {
      Log.log(8, "", e);
    }
    return range;
  }


  // Get all values of tag 37 from an entry.
  public int[] readTag37Values(IndexState indexState)
  {
    try
    {
      return readValues(indexState, constants.tag_37);
    }
    catch (EOFException e)
    {
      Log.log(8, "", e);
    }
    return null;
  }


  // --------------------------------------------------------------------------
  //
  // -- wrappers for index searcher
  //
  // --------------------------------------------------------------------------
  public int[] getEntryRange(int offset) throws EOFException, IndexException
  {
    final int[] result = new int[3];
    result[0] = 0;
    result[1] = -1;
    result[2] = -1;
    final IndexState block = index.getState(offset);
    if (block != null)
    {
      loadRecord(block);
      int rangeStart = -1;
      int rangeLength = -1;
      while (true)
      {
        final byte tag = nextTag();
        int[] values = null;

        if (tag == constants.tag_1)
        {
          values = readValueArray(true);
          if ((values != null) && values.length == 1)
          {
            rangeStart = values[0];
          }
          else
          {
            Log.log(8,
                    "Only one value expected for tag " + tag);
          }
        }
        else if (tag == constants.tag_2)
        {
          values = readValueArray(true);
          if ((values != null) && values.length == 1)
          {
            rangeLength = values[0];
          }
          else
          {
            Log.log(8,
                    "Only one value expected for tag " + tag);
          }
        }

        if ((rangeStart != -1) && (rangeLength != -1))
        {

          result[0] = 1;
          result[1] = rangeStart;
          result[2] = rangeLength;

          return result;
        }

        if (tag == -1)
        {
          break;
        }
      }
    }

    return result;
  }


  /**
   * Read and return the value of the given tag of the entry described by the
   * given IndexState.
   *
   * @param pos Position to read tag from
   *
   * @param tag The tag to read.
   *
   * @return -1 if not found, otherwise the value of the of tag.
   */
  int lookupValue(IndexState pos, int tag) throws EOFException
  {
    if (matchTag(pos, (byte) tag))
    {
      return readSingleValue();
    }

    return -1;
  }


  /**
   * Read and return the string associated to the given tag of the entry
   * described by the given IndexState.
   *
   * @param position Position to read tag from
   * @param tag The tag to read. Must be a string tag.
   *
   * @return String associated to the given index. <CODE>null</CODE> if not
   *         found.
   */
  String readString(IndexState position, int tag)
          throws EOFException
  {
    String ret = null;

    int rawNumTextIdx = lookupValue(position, tag);
    if (rawNumTextIdx != -1)
    {
      char[] readText = index.readText(rawNumTextIdx);
      if ((readText != null) && (readText.length > 0))
      {
        ret = new String(readText);

        ret = TernaryTree.normalize(ret);
      }
    }
    return ret;
  }


  /**
   * Read and return the value of the given tag of the entry described by the
   * given IndexState.
   *
   * @return null if not found, otherwise the values of the of tag.
   */
  int[] readValues(IndexState pos, int tag) throws EOFException
  {
    final Vector vect = new Vector();
    int[] values = null;

    if (matchTag(pos, (byte) tag))
    {
      while (true)
      {
        values = null;
        int[] someValues = readValueArray(true);
        if (someValues == null)
        {
          if (vect.size() > 0)
          {
            values = new int[vect.size()];
            for (int i = 0; i < vect.size(); i++)
            {
              values[i] = ((Integer) (vect.elementAt(i))).intValue();
            }
            return values;
          }
          break;
        }

        for (int i = 0; i < someValues.length; i++)
        {
          vect.addElement(new Integer(someValues[i]));
        }
      }
    }

    return null;
  }


  /**
   * Read and return the string values associated to all the given tags of the
   * entry described by the given IndexState.
   *
   * @return null if not found, otherwise the values of the of tag.
   */
  String[] readStrings(IndexState pos, int tag)
          throws EOFException
  {
    String[] strings = null;

    final int[] values = readValues(pos, tag);
    if (values != null)
    {
      final Vector valuesV = new Vector();
      for (int i = 0; i < values.length; i++)
      {
        char[] readText = index.readText(values[i]);
        if ((readText != null) && (readText.length > 0))
        {
          String ret = new String(readText);
          ret = TernaryTree.normalize(ret);
          valuesV.addElement(ret);
        }
      }

      if (valuesV.size() > 0)
      {
        strings = new String[valuesV.size()];
        for (int i = 0; i < valuesV.size(); i++)
        {
          strings[i] = (String) valuesV.elementAt(i);
        }
      }
    }

    return strings;
  }


  /**
   * for tag (1, 257) looks up key and returns the first associated value
   *
   * @return -1 if not found
   */
  public int lookupFirst(String keyStr)
  {
    int res = -1;
    final int[] results = collectValues(keyStr, constants.tag_257);
    if ((results != null) && (results.length > 0))
    {
      res = results[0];
    }
    return res;
  }


  /**
   * for tag (2, 258) looks up key and returns the first associated value
   *
   * @return -1 if not found
   */
  public int lookupSecond(String keyStr)
  {
    int res = -1;
    final int[] results = collectValues(keyStr, constants.tag_258);
    if ((results != null) && (results.length > 0))
    {
      res = results[0];
    }
    return res;
  }


  /**
   * looks up key keyStr and, among the value pairs of its tag 518, returns the
   * second value of the pair whose first value is value2Find
   *
   * @return -1 if not found
   */
  public int lookupPair(String keyStr, int value2Find)
  {
    int resPos = -1;
    final int[] parts = collectValues(keyStr, constants.tag_518);
    for (int i = 0; (parts != null) && (i + 1 < parts.length); i += 2)
    {
      if (parts[i] == value2Find)
      {
        return parts[i + 1];
      }
    }
    return resPos;
  }


  public int[] lookupValues(String keyStr, byte tag)
  {
    int[] res = null;
    final Vector f = new Vector();
    try
    {
      index.lookup(keyStr, f, false, false, Locale.getDefault());
    }
    catch (IndexException e)
    {
      Log.log(8,
              "Error when retrieveing the fileter values in foreign key table - Can't "
              + "find the key:" + keyStr);
    }

    for (int i = 0; i < f.size(); i++)
    {
      final IndexStateSearchResult m = (IndexStateSearchResult) f.elementAt(i);
      final IndexState sis = m.state;
      try
      {
        res = readValues(sis, tag);

      }
      catch (EOFException e)
      {
        Log.log(8,
                "Error when retrieveing the fileter values in foreign key table "
                + "- can't get the filter column:" + tag);
      }
    }
    return res;
  }


  /**
   * looks up the key and reads the values of the given tag (257, 258 or 518)
   * of the found entries; the last entry read wins
   */
  private int[] collectValues(String keyStr, int tag)
  {
    final Vector f = new Vector();
    int[] res = null;

    try
    {
      index.lookup(keyStr, f, false, false, Locale.getDefault());
      for (int i = 0; i < f.size(); i++)
      {
        final IndexStateSearchResult m = (IndexStateSearchResult) f.elementAt(i);
        final IndexState sis = m.state;
        if (tag == constants.tag_257)  // Tag Value 1
        {
          res = readValues(sis, constants.tag_257);
        }
        else if (tag == constants.tag_258) // Tag Value 2
        {
          res = readValues(sis, constants.tag_258);
        }
        else if (tag == constants.tag_518)
        {
          res = readValues(sis, constants.tag_518);
        }
      }
    }
    catch (IndexException e)
    {
      return res;
    }
    catch (EOFException e)
    {
      return res;
    }
    return res;
  }


  /**
   * Moves the incoming IndexState to the first element of indexTable at or
   * after its absolute offset.
   *
   * @param   indexState  A valid IndexState
   * @param   indexTable  Offsets sorted from smallest to biggest
   * @return  true if a next nearby IndexState was found, false otherwise (the
   *          incoming IndexState is then unmodified).
   */
  public boolean findNearIndexState(IndexState indexState, int[] indexTable)
  {
    if ((indexTable == null) || (indexTable.length == 0) || (indexState == null))
    {
      Log.log(8, "wrong parameter for findNextNearIndexState method");
      return false;
    }
    int idx = -1;
    boolean found = false;
    final int file_offset = index.absoluteOffset(indexState);

    if (file_offset != -1)
    {
      idx = searchSorted(file_offset, indexTable);
    }

    if ((idx != -1) && (idx < indexTable.length))
    {
      final IndexState target_offset = index.getState(indexTable[idx]);
      if (target_offset != null)
      {
        // Found something, modify points and return true
        indexState.set(target_offset.recordIndex, target_offset.recordOffset);
        found = true;
      }
      else
      {
        Log.log(8, "can't convert " + indexTable[idx]
                           + " into indexState");
      }
    }
    return found;
  }


  /**
   * Finds the first value not smaller than the passed value in the passed
   * array. Array must be sorted from smallest to biggest.
   *
   * @return -1 if none found, otherwise the position of that value
   */
  private int searchSorted(int v, int[] l)
  {
    if ((l == null) || (l.length == 0))
    {
      return -1;
    }

    int pos = 0;
    int range = l.length;

    while (range - pos >= 22)
    {
      final int midPoint = range + pos >> 1;
      if (l[midPoint] > v)
      {
        range = midPoint;
      }
      else
      {
        pos = midPoint;
      }
    }

    for (; ((pos < l.length) && (l[pos] < v)); pos++)
    {}
    if (pos == l.length)
    {
      return -1;
    }
    return pos;
  }
}
