/*
 * Holds the reader's display settings with their defaults and stores part of them as a
 * length-prefixed binary record. write emits the payload byte count, the font name's char count
 * and UTF-16 chars, seven ints, three booleans and the highlight color. read consumes the same
 * layout in the same order. read rejects a record whose prefix does not equal twice the char count
 * plus 39. Text color, bold, font style, table spacing, position limit, rendering, alignment,
 * column count and TOC level are neither written nor read.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.book.ByteDataInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class BookViewSettings {

    // Base Fonts
    private String fontName = null;

    private int fontSize = -1;

    private boolean invertColors = false;

    // Margins
    private int marginTop = 8;

    private int marginBottom = 4;

    private int lineSpacing = 1;

    private int marginLeft = 0;

    private int marginRight = 0;

    private int backgroundColor = 0xffffff;

    private boolean showImages = true;

    private boolean showTables = true;

    private int highlightColor = 0xffff00;

    private int textColor = 0x000000;

    private boolean bold = false;

    // passed to FontFactory.createFont as its bold flag
    private boolean fontStyle = false;

    private int tableSpacing = 2;

    // -1: no limit
    private int positionLimit = -1;

    private int textRendering = 0;

    private int defaultAlignment = 0;

    private int columnCount = 4;

    private int tocLevel = -1;

    public BookViewSettings() {}

    public final String getFontName() {
        return fontName;
    }

    public final void setFontName(String _fontName) {
        fontName = _fontName;
    }

    public final int getFontSize() {
        return fontSize;
    }

    public final void setFontSize(int _fontSize) {
        fontSize = _fontSize;
    }

    public final boolean isInvertColors() {
        return invertColors;
    }

    public final void setInvertColors(boolean _invertColors) {
        invertColors = _invertColors;
    }

    public final int getMarginTop() {
        return marginTop;
    }

    public final void setMarginTop(int _marginTop) {
        marginTop = _marginTop;
    }

    public final int getMarginBottom() {
        return marginBottom;
    }

    public final void setMarginBottom(int _marginBottom) {
        marginBottom = _marginBottom;
    }

    public final int getLineSpacing() {
        return lineSpacing;
    }

    public final void setLineSpacing(int _lineSpacing) {
        lineSpacing = _lineSpacing;
    }

    public final int getMarginLeft() {
        return marginLeft;
    }

    public final void setMarginLeft(int _marginLeft) {
        marginLeft = _marginLeft;
    }

    public final int getMarginRight() {
        return marginRight;
    }

    public final void setMarginRight(int _marginRight) {
        marginRight = _marginRight;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final void setBackgroundColor(int _backgroundColor) {
        backgroundColor = _backgroundColor;
    }

    public final boolean isShowImages() {
        return showImages;
    }

    public final void setShowImages(boolean _showImages) {
        showImages = _showImages;
    }

    public final boolean isShowTables() {
        return showTables;
    }

    public final void setShowTables(boolean _showTables) {
        showTables = _showTables;
    }

    public final int getHighlightColor() {
        return highlightColor;
    }

    public final void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final boolean isBold() {
        return bold;
    }

    public final boolean getFontStyle() {
        return fontStyle;
    }

    public final int getTableSpacing() {
        return tableSpacing;
    }

    public final int getPositionLimit() {
        return positionLimit;
    }

    public final int getTextRendering() {
        return textRendering;
    }

    public final int getDefaultAlignment() {
        return defaultAlignment;
    }

    public void read(DataInputStream in) throws EOFException, IOException {
        int bytesCount = in.readInt(); // Total length to read in bytes
        // Exactly bytesCount bytes are taken from the stream before any parsing, so a short stream
        // fails here with EOFException.
        byte[] settings = new byte[bytesCount];
        in.readFully(settings);

        ByteDataInputStream inset = new ByteDataInputStream(settings, true);

        int stringLength = inset.readInt();
        // Check if the total length between strigLenght and settings are consistent to avoid
        // parsing errors
        if (bytesCount != ((stringLength << 1) + 8 + 4 + 4 + 4 + 4 + 4 + 4 + 1 + 1 + 1 + 4)) {
            throw new IOException("Wrong settings format");
        }

        // stringLength counts chars, so it is doubled to get the byte count.
        fontName = inset.readUtf16String(stringLength * 2);

        fontSize = inset.readInt();
        marginTop = inset.readInt();
        marginBottom = inset.readInt();
        lineSpacing = inset.readInt();
        marginLeft = inset.readInt();
        marginRight = inset.readInt();
        backgroundColor = inset.readInt();
        showImages = inset.readBoolean();
        showTables = inset.readBoolean();
        invertColors = inset.readBoolean();
        highlightColor = inset.readInt();
    }

    /**
     * Field order and sizes must mirror read exactly. Adding a field means updating both size
     * expressions here and the check in read.
     */
    public void write(DataOutputStream out) throws IOException {
        if (fontName != null) {
            // Must match the check in read. writeChars emits 2 bytes per char.
            out.writeInt((fontName.length() << 1) + 8 + 4 + 4 + 4 + 4 + 4 + 4 + 1 + 1 + 1 + 4);
            // length() counts UTF-16 code units, which matches writeChars' two bytes per unit, so
            // a surrogate pair counts as 2.
            out.writeInt(fontName.length()); // write the string length
            out.writeChars(fontName); // write the string
        } else {
            out.writeInt(8 + 4 + 4 + 4 + 4 + 4 + 4 + 1 + 1 + 1 + 4);
            // A null font name is written as a zero-length name, giving a payload of 39 bytes.
            out.writeInt(0);
        }

        out.writeInt(fontSize);
        out.writeInt(marginTop);
        out.writeInt(marginBottom);
        out.writeInt(lineSpacing);
        out.writeInt(marginLeft);
        out.writeInt(marginRight);
        out.writeInt(backgroundColor);
        out.writeBoolean(showImages);
        out.writeBoolean(showTables);
        out.writeBoolean(invertColors);
        out.writeInt(highlightColor);
    }

    final int getColumnCount() {
        // This is package-private and kept only in memory.
        return columnCount;
    }

    final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getTocLevel() {
        return tocLevel;
    }

    public void setTocLevel(int tocLevel) {
        this.tocLevel = tocLevel;
    }

}
