package com.ralvavex.common;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.PRCGenerator;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.host.FolderPDBFactory;
import com.ralvavex.host.NoKeySecurity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

/**
 * Builds the book records that no writer of the tree produces, for the tests: PalmDOC-compressed
 * text and HUFF/CDIC/DATP records. All values are big-endian.
 */
public final class TestBooks {

    private TestBooks() {
    }

    /** Writes a book of the given text with PRCGenerator into dir as name.prc; returns its identifier. */
    public static String prc(PDBFactory factory, File dir, String name, String text) throws Exception {
        PRCGenerator generator = new PRCGenerator(factory);
        generator.appendHeader(text);
        String id = new File(dir, name + ".prc").getPath();
        generator.writePdb(id, name);
        return id;
    }

    /** A new book of the given text in dir, opened. */
    public static EBook ebook(File dir, String text) throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        // The name uses the count of entries already in dir, so that successive books in one
        // folder get different names.
        return new EBook(prc(factory, dir, "book" + dir.list().length, text), factory, new NoKeySecurity());
    }

    /** PalmDOC (LZ77) compression of text: back references, space pairs and literals. */
    public static byte[] palmDoc(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int bestLen = 0, bestDist = 0;
            // Distances are limited to 2047 by the 11 bits they get; lengths run 3-10 in 3 bits.
            for (int d = 1; d <= Math.min(i, 2047); d++) {
                int l = 0;
                while (l < 10 && i + l < in.length && in[i + l] == in[i + l - d]) l++;
                if (l > bestLen) { bestLen = l; bestDist = d; }
            }
            int b = in[i] & 0xFF;
            if (bestLen >= 3) {
                // Pair layout: top bits 10, 11 bits of distance, 3 bits of length - 3. Distance 5
                // and length 4 give 0x8029.
                int bond = 0x8000 | (bestDist << 3) | (bestLen - 3);
                out.write(bond >> 8);
                out.write(bond & 0xFF);
                i += bestLen;
            } else if (b == ' ' && i + 1 < in.length && (in[i + 1] & 0xFF) >= 0x40 && (in[i + 1] & 0xFF) < 0x80) {
                out.write((in[i + 1] & 0xFF) ^ 0x80);
                i += 2;
            } else if (b == 0 || (b >= 0x09 && b < 0x80)) {
                out.write(b);
                i++;
            } else {
                // The count byte (1-8) is followed by that many raw bytes; only bytes of 0x80 and
                // up join the first one.
                int n = 1;
                while (n < 8 && i + n < in.length && (in[i + n] & 0xFF) >= 0x80) n++;
                out.write(n);
                out.write(in, i, n);
                i += n;
            }
        }
        return out.toByteArray();
    }

    /**
     * HUFF/CDIC compression of text records: returns the HUFF record, the CDIC record, then one
     * compressed record per text. The symbols are the bytes of the texts (literal CDIC entries) and
     * the first four bytes of the first text (an entry that is itself compressed). The code is a
     * complete prefix code with lengths 1..8 for the first symbols and longer ones for the rest, so
     * both the root table and the leaf table are used; at least 10 symbols are needed.
     */
    public static byte[][] huffCdic(byte[][] texts) {
        Vector symbols = new Vector();
        byte[] phrase = new byte[4];
        // The first text must have at least 4 bytes.
        System.arraycopy(texts[0], 0, phrase, 0, 4);
        symbols.addElement(phrase);
        for (int t = 0; t < texts.length; t++) {
            for (int i = 0; i < texts[t].length; i++) {
                // Single bytes are added in first-seen order, each once.
                if (indexOf(symbols, new byte[] {texts[t][i]}) < 0) symbols.addElement(new byte[] {texts[t][i]});
            }
        }
        int m = symbols.size();
        // With at least 10 symbols, two or more symbols fall beyond the 1-8 chain, so codes longer
        // than 8 bits exist.
        if (m < 10) throw new IllegalArgumentException("at least 10 symbols are needed");
        // code lengths: a chain 1..8, then a complete balanced subtree of the remaining space
        int rest = m - 8, d = 0;
        while ((1 << d) < rest) d++;
        // For m = 11: rest is 3 and d is 2, giving one code of 9 bits and two of 10. These fill
        // the 2^-8 of code space left by the chain.
        int shortOnes = (1 << d) - rest;
        int[] len = new int[m];
        // Slots 1-32 are for the code lengths; the extra slot leaves room around them.
        int[] count = new int[34];
        for (int s = 0; s < m; s++) {
            len[s] = s < 8 ? s + 1 : (s - 8 < shortOnes ? 8 + d - 1 : 8 + d);
            count[len[s]]++;
        }
        // codes of each length at the top of the space left by the shorter ones
        int[] first = new int[34], top = new int[34], base = new int[34];
        int[] code = new int[m];
        int[] seen = new int[34];
        for (int l = 1, b = 0; l <= 32; l++) {
            // Codes of each length are taken down from top[l], one past the largest. Length 1
            // gives code 1, and length 2 gives 01.
            top[l] = l == 1 ? 2 : first[l - 1] * 2;
            first[l] = top[l] - count[l];
            base[l] = b;
            b += count[l];
        }
        for (int s = 0; s < m; s++) {
            // Within a length, earlier symbols get higher codes.
            code[s] = top[len[s]] - 1 - seen[len[s]]++;
        }
        // A 24-byte header, 256 four-byte root entries, then 32 pairs of four-byte leaf bounds.
        byte[] huff = new byte[24 + 256 * 4 + 64 * 4];
        putInt(huff, 0, 0x48554646);
        putInt(huff, 4, 24);
        // The root table starts at 24 and the leaf table at 24 + 1024.
        putInt(huff, 8, 24);
        putInt(huff, 12, 24 + 1024);
        for (int p = 0; p < 256; p++) {
            // Only the all-zero 8-bit prefix matches no short code. Its entry leaves the 0x80 flag
            // clear, so the leaf table decides.
            int entry = 8;
            for (int l = 1; l <= 8; l++) {
                int prefix = p >> (8 - l);
                if (count[l] > 0 && prefix >= first[l] && prefix < top[l]) {
                    // Bits 8 and up hold the bias top - 1 + base, 0x80 marks a complete code, and
                    // the low bits hold the length. The index of a code is the bias minus the
                    // code.
                    entry = ((top[l] - 1 + base[l]) << 8) | 0x80 | l;
                    break;
                }
            }
            putInt(huff, 24 + p * 4, entry);
        }
        for (int l = 1; l <= 32; l++) {
            // The smallest code of each length and its bias. A length with no codes has first
            // equal to top, so nothing matches it.
            putInt(huff, 24 + 1024 + (l - 1) * 8, first[l]);
            putInt(huff, 24 + 1024 + (l - 1) * 8 + 4, top[l] - 1 + base[l]);
        }
        // CDIC: the symbols in code index order (the index of symbol s is base + its rank)
        byte[][] entries = new byte[m][];
        for (int s = 0; s < m; s++) {
            byte[] value = (byte[]) symbols.elementAt(s);
            // The phrase entry is compressed from single bytes only, so it is never coded with
            // itself.
            boolean literal = s != 0;
            byte[] data = literal ? value : encode(value, symbols, code, len, true);
            byte[] e = new byte[2 + data.length];
            // Two-byte length with the top bit marking a literal; entries must be shorter than
            // 0x8000 bytes.
            e[0] = (byte) ((data.length >> 8) | (literal ? 0x80 : 0));
            e[1] = (byte) data.length;
            System.arraycopy(data, 0, e, 2, data.length);
            // The slot is base plus the code's rank down from top. This matches the bias in the
            // root and leaf tables.
            entries[base[len[s]] + (top[len[s]] - 1 - code[s])] = e;
        }
        int shift = 0;
        while ((1 << shift) < m) shift++;
        ByteArrayOutputStream cdic = new ByteArrayOutputStream();
        byte[] head = new byte[16 + 2 * m];
        putInt(head, 0, 0x43444943);
        putInt(head, 4, 16);
        putInt(head, 8, m);
        putInt(head, 12, shift);
        // Offsets count from the end of the 16-byte header, so the first entry sits just past the
        // 2m bytes of offsets.
        int offset = 2 * m;
        for (int i = 0; i < m; i++) {
            head[16 + 2 * i] = (byte) (offset >> 8);
            head[17 + 2 * i] = (byte) offset;
            offset += entries[i].length;
        }
        cdic.write(head, 0, head.length);
        for (int i = 0; i < m; i++) cdic.write(entries[i], 0, entries[i].length);
        byte[][] result = new byte[texts.length + 2][];
        result[0] = huff;
        result[1] = cdic.toByteArray();
        // Texts may use the phrase symbol.
        for (int t = 0; t < texts.length; t++) result[t + 2] = encode(texts[t], symbols, code, len, false);
        return result;
    }

    /**
     * DATP record of a HUFF/CDIC book: the uncompressed size of each text record, one block, the
     * record starts of every group of four records.
     */
    public static byte[] datp(int[] sizes) {
        // Groups of four records (shift 2); 9 records give 3 groups.
        int shift = 2, n = sizes.length, groups = ((n - 1) >> shift) + 1, total = 0;
        byte[] r = new byte[16 + groups * 4 + n * 2];
        putInt(r, 0, 0x44415450);
        putInt(r, 4, 12);
        r[9] = (byte) shift;
        r[10] = (byte) (n >> 8);
        r[11] = (byte) n;
        for (int i = 0; i < n; i++) {
            // The start offset of records 0, 4, 8 and so on.
            if ((i & ((1 << shift) - 1)) == 0) putInt(r, 16 + (i >> shift) * 4, total);
            // Sizes take 16 bits, so each record must be below 65536 bytes.
            r[16 + groups * 4 + i * 2] = (byte) (sizes[i] >> 8);
            r[17 + groups * 4 + i * 2] = (byte) sizes[i];
            total += sizes[i];
        }
        putInt(r, 12, total);
        return r;
    }

    /**
     * INDX index (UTF-8, type 0) with one data record: returns the master record (header, TAGX,
     * the last key with the entry count of the data record, IDXT), the data record and the CNCX
     * record, to be stored in this order. Keys must be sorted. Each tag takes one value and one bit
     * of the single control byte (at most 8 tags); values[i][t] is the value of tags[t] for entry
     * i: an Integer, a String (stored in the CNCX record and named by its offset) or null (none).
     */
    public static byte[][] index(String[] keys, int[] tags, Object[][] values) {
        ByteArrayOutputStream cncx = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Room for the 56-byte INDX header that withIdxt fills in.
        data.write(new byte[56], 0, 56);
        int[] offsets = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            offsets[i] = data.size();
            writeKey(data, keys[i]);
            ByteArrayOutputStream v = new ByteArrayOutputStream();
            int control = 0;
            for (int t = 0; t < tags.length; t++) {
                Object value = values[i][t];
                if (value == null) continue;
                control |= 1 << t;
                if (value instanceof String) {
                    // A string value is stored as the CNCX offset of its length-prefixed text.
                    writeVarint(v, cncx.size());
                    byte[] text = ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    writeVarint(cncx, text.length);
                    cncx.write(text, 0, text.length);
                } else {
                    writeVarint(v, ((Integer) value).intValue());
                }
            }
            data.write(control);
            data.write(v.toByteArray(), 0, v.size());
        }
        ByteArrayOutputStream master = new ByteArrayOutputStream();
        byte[] head = new byte[56];
        // 65001 is the code page number of UTF-8.
        putInt(head, 28, 65001);
        putInt(head, 36, keys.length);
        putInt(head, 52, 1);
        master.write(head, 0, 56);
        byte[] tagx = new byte[12 + 4 * (tags.length + 1)];
        putInt(tagx, 0, 0x54414758);
        putInt(tagx, 4, tagx.length);
        // Each entry has one control byte.
        putInt(tagx, 8, 1);
        for (int t = 0; t < tags.length; t++) {
            tagx[12 + 4 * t] = (byte) tags[t];
            tagx[13 + 4 * t] = 1;
            // Tag t owns bit 1 << t of the control byte, so at most 8 tags fit.
            tagx[14 + 4 * t] = (byte) (1 << t);
        }
        // The closing entry has only its last byte set, marking the end of the tag list.
        tagx[tagx.length - 1] = 1;
        master.write(tagx, 0, tagx.length);
        int entry = master.size();
        // The master record names the last key of the data record, with its entry count as 2
        // bytes.
        writeKey(master, keys[keys.length - 1]);
        master.write(keys.length >> 8);
        master.write(keys.length);
        return new byte[][] {withIdxt(master, new int[] {entry}), withIdxt(data, offsets), cncx.toByteArray()};
    }

    /**
     * Text record followed by an index trailer (trailing entry flag 2) that names the given
     * entries of the TOC index, each with table 0 (the TOC index record itself).
     */
    public static byte[] withIndexTrailer(byte[] record, int[] entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(record, 0, record.length);
        for (int i = 0; i < entries.length; i++) {
            // The entry index is shifted left 3, with flag 2 in the low bits, followed by table 0.
            writeVarint(out, (entries[i] << 3) | 2);
            writeVarint(out, 0);
        }
        // The trailer ends with its own length, this byte included, and that length must stay
        // below 0x80. Two entries below 16 take 4 bytes, so this byte is 0x85.
        out.write(0x80 | (out.size() - record.length + 1));
        return out.toByteArray();
    }

    private static void writeKey(ByteArrayOutputStream out, String key) {
        byte[] k = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The key length takes one byte, so keys are at most 255 UTF-8 bytes.
        out.write(k.length);
        out.write(k, 0, k.length);
    }

    /** Forward varint: 7 bits a byte, most significant first, high bit set on the last byte. */
    private static void writeVarint(ByteArrayOutputStream out, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write((v >>> shift) & 0x7F);
        out.write((v & 0x7F) | 0x80);
    }

    /** Completes an INDX record: magic, header length 56, IDXT offset and entry count, IDXT. */
    private static byte[] withIdxt(ByteArrayOutputStream body, int[] offsets) {
        while (body.size() % 4 != 0) body.write(0);
        // IDXT starts on a multiple of 4 after the padding.
        int idxt = body.size();
        body.write(new byte[] {'I', 'D', 'X', 'T'}, 0, 4);
        for (int i = 0; i < offsets.length; i++) {
            // Offsets take 2 bytes, so a record must stay below 65536 bytes.
            body.write(offsets[i] >> 8);
            body.write(offsets[i]);
        }
        byte[] r = body.toByteArray();
        putInt(r, 0, 0x494E4458);
        putInt(r, 4, 56);
        putInt(r, 20, idxt);
        putInt(r, 24, offsets.length);
        return r;
    }

    private static byte[] encode(byte[] text, Vector symbols, int[] code, int[] len, boolean bytesOnly) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long bits = 0;
        int n = 0;
        byte[] phrase = (byte[]) symbols.elementAt(0);
        for (int i = 0; i < text.length;) {
            int s;
            // The phrase is tried before single bytes, except when coding the phrase itself.
            if (!bytesOnly && i + phrase.length <= text.length && startsWith(text, i, phrase)) {
                s = 0;
                i += phrase.length;
            } else {
                // Every byte of the texts is a symbol, so the index is never -1 here.
                s = indexOf(symbols, new byte[] {text[i++]});
            }
            // After the loop, fewer than 8 bits stay pending, so codes up to 56 bits fit in the
            // long.
            bits = (bits << len[s]) | (code[s] & 0xFFFFFFFFL);
            n += len[s];
            while (n >= 8) {
                out.write((int) (bits >>> (n - 8)) & 0xFF);
                n -= 8;
            }
        }
        // The last byte is padded on the right with zero bits.
        if (n > 0) out.write((int) (bits << (8 - n)) & 0xFF);
        return out.toByteArray();
    }

    private static boolean startsWith(byte[] text, int at, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (text[at + i] != prefix[i]) return false;
        }
        return true;
    }

    private static int indexOf(Vector symbols, byte[] value) {
        for (int i = 0; i < symbols.size(); i++) {
            if (java.util.Arrays.equals((byte[]) symbols.elementAt(i), value)) return i;
        }
        return -1;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
