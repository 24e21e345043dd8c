package com.ralvavex.common.library.reader.indexes;

public class IndexState
{
    public int recordIndex  = 1; // index of record
    public int recordOffset = 0; // offset in record

    public IndexState()
    {}

    public IndexState(int constructorRecordIndex,int constructorRecordOffset)
    {
        recordIndex = constructorRecordIndex;
        recordOffset = constructorRecordOffset;
    }

    public final void reset()
    {
        recordIndex  = 1; // index of record
        recordOffset = 0; // offset in record
    }

    public IndexState copy()
    {
        IndexState newIndexState = new IndexState();
        newIndexState.recordIndex = recordIndex;
        newIndexState.recordOffset = recordOffset;
        return newIndexState;
    }

    // This method modifies the parameters of this object instance.
    public final void set(int newRecordIndex, int newRecordOffset)
    {
        recordIndex = newRecordIndex;
        recordOffset = newRecordOffset;
    }

    // Similar to set, but uses a IndexState as source of field values.
    public final void copyFrom(IndexState src)
    {
        recordIndex = src.recordIndex;
        recordOffset = src.recordOffset;
    }

    public boolean sameLocation(IndexState otherState)
    {
        return recordIndex == otherState.recordIndex &&
                recordOffset == otherState.recordOffset;
    }
}
