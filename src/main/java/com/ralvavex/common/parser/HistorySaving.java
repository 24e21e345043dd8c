/*
 * Keeps a bounded stack of parser snapshots, each made of a copied TagAndAttributeStack, a file
 * position, an int returned by getPageNumber and saved state bytes. push drops the oldest snapshot
 * when full, the getters read the newest, and pop and clear only move the count.
 */
package com.ralvavex.common.parser;

public class HistorySaving
{
  private TagAndAttributeStack[] stackEntries;
  private int[] entryPositions;
  private int[] entryFlags;
  private int entryCount;
  private byte[][] entryBytes;
  
  /**
   * fifoSize must be at least 1, because with 0, push writes to slot -1.
   */
  public HistorySaving(int fifoSize)
  {
    stackEntries = new TagAndAttributeStack[fifoSize];
    entryPositions = new int[fifoSize];
    entryFlags = new int[fifoSize];
    entryCount = 0;
    entryBytes = new byte[fifoSize][];
  }
  
  /**
   * When full, every entry shifts down one slot and the oldest is lost. For example, with size 3
   * and 3 entries, slots 1 and 2 move to 0 and 1 and the new snapshot goes into slot 2.
   */
  public void push(TagAndAttributeStack tplStack, int filepos, int parseFlags, byte[] entityBytes)
  {
    if (entryCount >= stackEntries.length)
    {
      for (int i = 1; i < stackEntries.length; i++)
      {
        stackEntries[(i - 1)] = stackEntries[i];
        entryPositions[(i - 1)] = entryPositions[i];
        entryFlags[(i - 1)] = entryFlags[i];
        entryBytes[(i - 1)] = entryBytes[i];
      }
      entryCount = (stackEntries.length - 1);
    }
    stackEntries[entryCount] = new TagAndAttributeStack(tplStack);
    entryPositions[entryCount] = filepos;
    entryFlags[entryCount] = parseFlags;
    entryBytes[entryCount] = entityBytes;
    entryCount += 1;
  }
  
  /**
   * The getters return null or 0 when the history is empty.
   */
  public TagAndAttributeStack getTagStack()
  {
    return entryCount > 0 ? stackEntries[(entryCount - 1)] : null;
  }
  
  public int getPosition()
  {
    return entryCount > 0 ? entryPositions[(entryCount - 1)] : 0;
  }
  
  public int getPageNumber()
  {
    return entryCount > 0 ? entryFlags[(entryCount - 1)] : 0;
  }
  
  public byte[] getParserState()
  {
    return entryCount > 0 ? entryBytes[(entryCount - 1)] : null;
  }
  
  /**
   * Popping an empty history leaves the count at 0. Popped slots keep their references until they
   * are overwritten.
   */
  public void pop()
  {
    entryCount -= 1;
    if (entryCount < 0) {
      entryCount = 0;
    }
  }
  
  public void clear()
  {
    entryCount = 0;
  }
  
  public int size()
  {
    return entryCount;
  }
}
