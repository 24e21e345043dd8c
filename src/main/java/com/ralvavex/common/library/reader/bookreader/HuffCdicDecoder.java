/*
 * Decodes variable-length coded text records: the constructor reads a header record holding two
 * code tables and the dictionary records that follow it, and decompress turns one compressed
 * record into bytes. A code is looked up in rootTable by its top 8 bits, with leafTable handling
 * longer codes, and the resulting symbol index picks a dictionary entry that is either literal
 * bytes or another coded sequence. Nested sequences are decoded with a stack of per-level state
 * held in parallel arrays indexed by nbRecurs, not by recursion.
 */
package com.ralvavex.common.library.reader.bookreader;

import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;

import java.io.IOException;

class HuffCdicDecoder {
    private final static int HEADER_LENGTH = 24;
    private final static int UNUSED_SIZE = 32; // bits in an int
    private final static int CDIC_MAGIC = 0x43444943; // CDIC
    private final static int CDIC_HEADER_LENGTH = 16;
    private final static int HUFF_MAGIC = 0x48554646; // HUFF

    /**
     * Low bits of a symbol index that select the entry inside one dictionary record; the higher
     * bits select the record.
     */
    private final int blockShift;
    private final int[] rootTable;
    private final int[] leafTable;
    private final byte[][] dataBlocks;

    /**
     * start is the header record number and size counts it plus the dictionary records, so size
     * must be at least 2. Any failure inside the try, including the magic and header-length
     * checks, is logged and rethrown as a plain File corrupted IOException.
     */
    HuffCdicDecoder(final ReadPDB pdb, final int start, final int size) throws IOException {
        // first record
        final byte[] firstHeader = pdb.readRecord(start);
        final ByteDataInputStream is = new ByteDataInputStream(firstHeader, true);

        if (size <= 1) {
            throw new IOException("File corrupted");
        }

        this.dataBlocks = new byte[size - 1][];
        for (int i = 1; i < size; ++i) {
            this.dataBlocks[i - 1] = pdb.readRecord(start + i);
        }
        final ByteDataInputStream is2 = new ByteDataInputStream(this.dataBlocks[0], true);
        try {
            if ((is.readInt() != HUFF_MAGIC)
                    || (is2.readInt() != CDIC_MAGIC)) {
                throw new IOException("File corrupted OR book not supported");
            }

            if ((is.readInt() != HEADER_LENGTH)
                    || (is2.readInt() != CDIC_HEADER_LENGTH)) {
                throw new IOException("File corrupted OR book not supported");
            }

            final int rootOffset = is.readInt();
            final int leafOffset = is.readInt();

            // Skips the 4 bytes after the dictionary header length; the next int is blockShift.
            is2.skip(4);
            this.blockShift = is2.readInt();
            // rootTable has one entry per value of a code's first byte; leafTable holds 32 pairs,
            // one per code length from 1 to 32.
            this.rootTable = readBigEndianInts(firstHeader, rootOffset, 256);
            this.leafTable = readBigEndianInts(firstHeader, leafOffset, 64);
        }
        catch (Exception ex) {
            Log.log(8, "read error", ex);
            throw new IOException("File corrupted");
        }
    }

    static int[] readBigEndianInts(final byte[] codes, final int codesOffset, final int codesSize) {
        final int[] ints = new int[codesSize];

        for (int i = codesOffset, count = 0; count < codesSize; ++count) {
            // The first byte needs no mask because its sign-extended high bits are shifted out by
            // the 24-bit shift.
            ints[count] = codes[i++] << 24 |
                    (codes[i++] & 0xFF) << 16 |
                    (codes[i++] & 0xFF) << 8 |
                    (codes[i++] & 0xFF);
        }
        return ints;
    }

    /**
     * Decodes huffData from offset 0 up to infoVal into hufOut and returns the number of bytes
     * written; on bad input, a full hufOut or nesting past 32 levels it logs and returns the count
     * written so far.
     */
    int decompress(final byte[] huffData, final byte[] hufOut, final int infoVal) {
        final int bufsize = 32;
        // Per level, currentCode is a left-aligned window of currentCodeLength valid bits used for
        // matching, code holds bitsLeft fetched bits not yet moved into it, and lastBlock marks a
        // source whose bytes are all read.
        final int[] currentCode = new int[bufsize];
        final int[] currentCodeLength = new int[bufsize];
        final int[] code = new int[bufsize];
        final int[] bitsLeft = new int[bufsize];
        final byte[][] dataRecords = new byte[bufsize][];
        dataRecords[0] = huffData;
        final int[] dataEndOffset = new int[bufsize];
        dataEndOffset[0] = infoVal;
        final int[] dataPos = new int[bufsize];
        final boolean[] lastBlock = new boolean[bufsize];
        lastBlock[0] = false;
        int nbRecurs = 0;
        int out = 0;

        decode:
        for (; ; ) {
            // Without fetched bits or a finished source, control drops to the refill step below.
            if (bitsLeft[nbRecurs] > 0 || lastBlock[nbRecurs]) {
                if (currentCodeLength[nbRecurs] == 0) {
                    // An empty window takes all fetched bits; unless the source is finished, a
                    // window under 32 bits waits for more.
                    currentCode[nbRecurs] = code[nbRecurs];
                    currentCodeLength[nbRecurs] = bitsLeft[nbRecurs];
                    bitsLeft[nbRecurs] = 0;

                    if (!lastBlock[nbRecurs] && currentCodeLength[nbRecurs] < UNUSED_SIZE) {
                        continue;
                    }
                }
                else {
                    Log.logIf(8, currentCodeLength[nbRecurs] >= UNUSED_SIZE, "ERROR");
                    // Tops up the window: with 20 valid bits, the top 12 bits of code fill its low
                    // 12 bits, code shifts left by 12, and of 32 fetched bits 20 stay in bitsLeft.
                    currentCode[nbRecurs] |= code[nbRecurs] >>> currentCodeLength[nbRecurs];
                    final int nbOfBitSet = UNUSED_SIZE - currentCodeLength[nbRecurs];
                    code[nbRecurs] <<= nbOfBitSet;

                    if (bitsLeft[nbRecurs] >= nbOfBitSet) {
                        Log.logIf(8, currentCodeLength[nbRecurs] + bitsLeft[nbRecurs] < UNUSED_SIZE, "ERROR");
                        bitsLeft[nbRecurs] -= nbOfBitSet;
                        currentCodeLength[nbRecurs] = UNUSED_SIZE;
                    }
                    else {
                        currentCodeLength[nbRecurs] += bitsLeft[nbRecurs];
                        bitsLeft[nbRecurs] = 0;

                        Log.logIf(8, currentCodeLength[nbRecurs] >= UNUSED_SIZE, "ERROR currentCodeLength[nbRecurs]");

                        // Still short: fetch more unless the source is finished, in which case a
                        // short window is decoded as is.
                        if (!lastBlock[nbRecurs]) {
                            continue;
                        }
                    }
                }

                // The root entry gives a code length in its low 5 bits; with flag 0x80 the code is
                // complete and the upper 24 bits are the max value used below, otherwise the
                // length is only a starting point.
                final int depth2 = rootTable[currentCode[nbRecurs] >>> 24];
                int depth = depth2 & 0x1f;
                int codeLen = depth2 >>> 8;
                int cur = (currentCode[nbRecurs] >>> (UNUSED_SIZE - depth));

                if ((depth2 & 0x80) != 0x80) {
                    if (depth < 1) {
                        Log.log(8, "File corrupted");
                        return out;
                    }
                    // Lengthens the code a bit at a time until it reaches the minimum code for
                    // that length, at even leafTable positions; the next odd position holds that
                    // length's max value.
                    while (cur < leafTable[((depth - 1) << 1)]) {
                        ++depth;
                        Log.logIf(8, depth > UNUSED_SIZE - 1, "error codeLength!!!!");
                        if (depth > UNUSED_SIZE) {
                            Log.log(8, "File corrupted");
                            return out;
                        }

                        cur = (currentCode[nbRecurs] >>> (UNUSED_SIZE - depth));
                    }
                    codeLen = leafTable[((depth - 1) << 1) + 1];
                }

                // A code longer than the window can't be consumed yet, so control falls through to
                // fetch more bytes.
                if (depth <= currentCodeLength[nbRecurs]) {
                    currentCode[nbRecurs] <<= depth;
                    currentCodeLength[nbRecurs] -= depth;

                    // The symbol index is how far the code lies below that max value.
                    final int idPos = codeLen - cur;

                    // With blockShift 10, index 1500 gives record 1 and entry 476, whose 2-byte
                    // offset sits at 16 + 2 * 476 = 968.
                    final int idRec = idPos >>> blockShift;
                    if (idRec < 0 || idRec >= dataBlocks.length || dataBlocks[idRec] == null) {
                        Log.log(8, "File corrupted");
                        return out;
                    }

                    final int xxx = idRec << blockShift;
                    int startR = 2 * (idPos - xxx);
                    startR += CDIC_HEADER_LENGTH;
                    if (startR < 0 || startR + 1 >= dataBlocks[idRec].length) {
                        Log.log(8, "File corrupted");
                        return out;
                    }
                    int idOffset = ((dataBlocks[idRec][startR++] & 0xFF) << 8) |
                            (dataBlocks[idRec][startR] & 0xFF);
                    // Stored offsets count from the end of the 16-byte record header.
                    idOffset += CDIC_HEADER_LENGTH;
                    if (idOffset + 1 >= dataBlocks[idRec].length) {
                        Log.log(8, "File corrupted");
                        return out;
                    }

                    int symbolLength = ((dataBlocks[idRec][idOffset++] & 0xFF) << 8) |
                            (dataBlocks[idRec][idOffset++] & 0xFF);
                    // Each entry starts with a 16-bit word whose low 15 bits are its byte length.
                    final int dataLen = symbolLength & ~0x8000;
                    if (idOffset + dataLen > dataBlocks[idRec].length) {
                        Log.log(8, "File corrupted");
                        return out;
                    }
                    // high bit set: literal bytes, otherwise a compressed sub-sequence
                    if (symbolLength != dataLen) {
                        if (out + dataLen > hufOut.length) {
                            Log.log(8, "Output buffer too small");
                            return out;
                        }
                        for (int cptdata = 0; cptdata < dataLen; ++cptdata) {
                            hufOut[out++] = dataBlocks[idRec][idOffset++];
                        }
                        continue;
                    }
                    else {
                        // A coded entry becomes a new level reading only its own bytes; the
                        // enclosing level keeps its window and resumes once this one is exhausted.
                        ++nbRecurs;
                        if (nbRecurs >= bufsize) {
                            Log.log(8, "Too many recursion");
                            return out;
                        }
                        dataRecords[nbRecurs] = dataBlocks[idRec];
                        dataPos[nbRecurs] = idOffset;
                        dataEndOffset[nbRecurs] = idOffset + dataLen;

                        currentCode[nbRecurs] = 0;
                        currentCodeLength[nbRecurs] = 0;
                        bitsLeft[nbRecurs] = 0;
                        lastBlock[nbRecurs] = false;
                    }
                }
            }

            // Refill step, reached when the window is empty or too short for the next code.
            if (dataPos[nbRecurs] >= dataEndOffset[nbRecurs]) {
                // resume the nearest enclosing level that still has bits or data
                while (nbRecurs > 0) {
                    --nbRecurs;
                    if (bitsLeft[nbRecurs] != 0 || (lastBlock[nbRecurs] && currentCodeLength[nbRecurs] != 0) ||
                            (dataPos[nbRecurs] < dataEndOffset[nbRecurs])) {
                        continue decode;
                    }
                }
                // No level has bits or bytes left, so decoding ends.
                break;
            }
            else {
                // Only more than 4 remaining bytes give a full int, so the last 1 to 4 bytes of a
                // source go to the branch that sets lastBlock.
                if (dataEndOffset[nbRecurs] - dataPos[nbRecurs] > 4) {
                    code[nbRecurs] = (dataRecords[nbRecurs][dataPos[nbRecurs]++] << 24) |
                            ((dataRecords[nbRecurs][dataPos[nbRecurs]++] & 0xFF) << 16) |
                            ((dataRecords[nbRecurs][dataPos[nbRecurs]++] & 0xFF) << 8) |
                            (dataRecords[nbRecurs][dataPos[nbRecurs]++] & 0xFF);

                    bitsLeft[nbRecurs] = UNUSED_SIZE;
                }
                else {
                    Log.logIf(8, bitsLeft[nbRecurs] != 0, "error");
                    code[nbRecurs] = 0;
                    int cptnbbit = bitsLeft[nbRecurs];
                    int tmp;
                    while ((dataEndOffset[nbRecurs] - dataPos[nbRecurs]) > 0) {
                        tmp = dataRecords[nbRecurs][dataPos[nbRecurs]++] & 0xFF;
                        code[nbRecurs] = (code[nbRecurs] << 8) | tmp;
                        cptnbbit += 8;
                    }
                    // Left-aligns the final bytes, e.g. 3 bytes give 24 bits shifted left by 8.
                    code[nbRecurs] = code[nbRecurs] << (UNUSED_SIZE - cptnbbit);
                    bitsLeft[nbRecurs] = cptnbbit;
                    lastBlock[nbRecurs] = true;
                }
            }
        }

        return out;
    }
}
