/*
 * Holds the text properties, alignment and title in effect while styled text is parsed, and
 * changes them as tags arrive. applyTag looks the tag up in the EBookCSS tables. It rebuilds the
 * font in a fixed order: size, bold, italic, underline, strike-out, baseline shift, then face. It
 * then reads color, font size, alignment and list indent from the AttributeStack. Each method
 * replaces textProperties with a newly built object, so copies made with the copy constructors
 * start from the same object and then diverge.
 */
package com.ralvavex.common.parser.styles;

import com.amazon.system.drawing.Font;
import com.amazon.system.drawing.FontFactory;
import com.amazon.system.drawing.FontTools;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.AttributeStack;
import com.ralvavex.common.parser.TextProperties;

/**
 * A <code>StyleDescriptor</code> is used to keep track of the
 * different parameters set by tags in a Stylesheet (font face,
 * font size, bold, ...) and of the current text alignment.
 */
public class StyleDescriptor {
    /**
     * Allow underline
     *
     * If true and the font override is active, the text is underlined.
     */
    public boolean allowUnderline = true;

    /**
     * Define a the current text alignment
     */
    private short textAlign;

    // Common used masks
    public static int SIGN_BIT = 0x80000000;
    /**
     * Masks for the packed font size read in applyTag: bit 30 marks an absolute size, bits 28 and
     * 29 are cleared or sign-filled along with it, and SIGN_BIT decides between the two.
     */
    public static int FLAG_BIT_30 = 0x40000000;
    public static int FLAG_BIT_29 = 0x20000000;
    public static int FLAG_BIT_28 = 0x10000000;
    public static int FLAG_BITS_29_28 = FLAG_BIT_29 | FLAG_BIT_28;

    // Set the textProperties modes
    public static final short ACTION_NONE = 0;
    /**
     * Codes stored in the EBookCSS action cells. Each column reuses them, so in the bold, italic,
     * underline and strike-out columns ACTION_SIZE_DELTA means set or clear according to the
     * matching value cell.
     */
    public static final short ACTION_SIZE = 1;
    public static final short ACTION_SIZE_STEP = 2;
    public static final short ACTION_SIZE_DELTA = 3;
    public static final short ACTION_RESET = 4;
    public static final short ACTION_SIZE_SCALE = 5;

    // Font families
    public static final short FAMILY_DEFAULT = 0;
    public static final short FAMILY_MONOSPACE = 1;
    public static final short FAMILY_SERIF = 2;

    // paragraph text alignment.
    public static final short TEXT_ALIGN_DEFAULT = 0;
    /**
     * Values held in textAlign; applyTag maps attribute codes 17, 18, 19, 20 and 22 onto LEFT,
     * CENTER, RIGHT, JUSTIFY and INHERIT.
     */
    public static final short TEXT_ALIGN_LEFT = 1;
    public static final short TEXT_ALIGN_RIGHT = 2;
    public static final short TEXT_ALIGN_CENTER = 3;
    public static final short TEXT_ALIGN_JUSTIFY = 4;
    public static final short TEXT_ALIGN_INHERIT = 5;
    public static final short TEXT_ALIGN_START = 6;
    public static final short TEXT_ALIGN_END = 7;

    // paragraph pagination
    public static final short PAGE_BREAK_AUTO = 100;
    public static final short PAGE_BREAK_ALWAYS = 101;
    public static final short PAGE_BREAK_AVOID = 102;
    public static final short PAGE_BREAK_LEFT = 103;
    public static final short PAGE_BREAK_RIGHT = 104;

    /**
     * Static, so every descriptor reads the same values in markLink.
     */
    public static boolean useFontOverride = false;
    /**
     * markLink hands this to every TextProperties it builds, whatever the descriptor's current
     * properties hold.
     */
    public static int baseFontSize = 0;

    /**
     * Reading settings copied here when the engine applies them (BookViewSettings'
     * text rendering and default alignment).
     */
    public static int textRendering = 0;
    public static int defaultAlignment = 0;

    /**
     * Private members
     */
    private final FontFactory fontFactory;
    /**
     * Font of the properties given at construction, passed unchanged to every copy; reset, bold
     * revert, size scaling and indent steps all measure from it.
     */
    private final Font baseFont;
    /**
     * Current properties; every styling change replaces this field with a new object.
     */
    private TextProperties textProperties;

    /**
     * Title for the current section.
     */
    private String title = null;

    /**
     * Whether antialiased text is asked for this descriptor.
     */
    private boolean antialias = false;

    /**
     * @param properties TextProperties used as base properties
     */
    public StyleDescriptor(FontFactory ff, TextProperties properties, short align) {
        fontFactory = ff;
        // Taken once as the fixed reference font; later tag changes only affect textProperties.
        baseFont = properties.getFont();
        textProperties = properties;
        textAlign = align;
    }

    /**
     * Copies the given descriptor.
     *
     * @param ld       StyleDescriptor used as base
     */
    public StyleDescriptor(StyleDescriptor ld) {
        // The copy starts with the same TextProperties object; since changes here assign a new
        // one, styling either descriptor later leaves the other as it was.
        fontFactory = ld.fontFactory;
        baseFont = ld.baseFont;
        textProperties = ld.textProperties;
        textAlign = ld.textAlign;
        title = ld.title;
        allowUnderline = ld.allowUnderline;
    }

    /**
     * Copies the given descriptor with other text properties.
     *
     * @param csslayout StyleDescriptor used as base
     */
    public StyleDescriptor(StyleDescriptor csslayout, TextProperties properties) {
        fontFactory = csslayout.fontFactory;
        baseFont = csslayout.baseFont;
        // Only the properties differ from the source; font factory, base font, alignment, title
        // and underline permission are carried over.
        textProperties = properties;
        textAlign = csslayout.textAlign;
        title = csslayout.title;
        allowUnderline = csslayout.allowUnderline;
    }

    /**
     * Restyles the current font for a link, keeping bold and italic. With the static override on,
     * underline is allowUnderline or the font's own underline; with it off, underline is false
     * even if the font was underlined.
     */
    public void markLink() {
        Font font = textProperties.getFont();
        boolean underline = false;
        if (useFontOverride)
            underline = allowUnderline | font.isUnderlined();

        // The new properties keep the old enabled flag, trailing, baseline shift, code and clamped
        // limit, and take the shared baseFontSize as their third argument.
        textProperties = new TextProperties(
                font.deriveFont(font.isBold(), font.isItalic(), underline),
                textProperties.isEnabled(),
                baseFontSize,
                textProperties.getTrailing(),
                textProperties.getBaselineShift(),
                textProperties.clampToLimit(Integer.MAX_VALUE),
                textProperties.getCode());
    }

    public void setAllowUnderline(boolean flag) {
        allowUnderline = flag;
    }

    public void setTitle(String newtitle) {
        title = newtitle;
    }

    public void setAntialias(boolean enabled) {
        antialias = enabled;
    }

    /**
     * Moves the left indent by delta.
     */
    public void addIndent(int delta) {
        // Adds delta to the limit and keeps the control type and inline style: a limit of 40 with
        // a delta of 10 gives 50, and a negative delta moves it back.
        textProperties = new TextProperties(textProperties, textProperties.getLimit() + delta, textProperties.getControlType(),
                textProperties.getInlineStyle());
    }

    /**
     * Apply a tag to the current layout descriptor
     *
     * @param tag the tag to apply
     * @param as  the current attribute stack used for mse attribute
     */
    public void applyTag(short tag, AttributeStack as) {
        short actionIndex;
        int actionValue;
        Font font;

        // Exit if the action index is out of bounds or if there is no action
        if (tag >= EBookCSS.ACTION_INDEX.length || (actionIndex = EBookCSS.ACTION_INDEX[tag]) == -1)
            return;

        // FONT_ACTION selects nothing, a full reset, or ACTION_SIZE_SCALE, which walks the other
        // font columns of the same row in turn.
        switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.FONT_ACTION]) {
            case ACTION_NONE:
                break;
            case ACTION_RESET:
                // Reset the font to the base font, reset the few possible alignment tags
                textProperties = new TextProperties(baseFont, false, 0, 16777215, 0, 0, 0);
                textAlign = TEXT_ALIGN_DEFAULT;
                break;
            case ACTION_SIZE_SCALE:
                // Height is handled first so every later step derives from the resized font; the
                // baseline shift below reads the new ascent.
                switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.HEIGHT_ACTION]) {
                    case ACTION_NONE:
                        break;
                    case ACTION_SIZE:
                        // set the font size
                        actionValue = EBookCSS.ACTIONS[actionIndex][EBookCSS.SIZE_VALUE];
                        font = textProperties.getFont();

                        int size = font.getSize();

                        // Steps the size SIZE_VALUE times, each step starting from the previous
                        // result, passing true as the third argument; a value of 0 or less leaves
                        // the size as it is.
                        for (int i = 0; i < actionValue; i++)
                            size = FontTools.getAdjacentSize(font, size, EBookCSS.ACTIONS[actionIndex][EBookCSS.HEIGHT_ACTION] == ACTION_SIZE);

                        textProperties = new TextProperties(textProperties, font.deriveSize(size));
                        break;
                    case ACTION_SIZE_STEP:
                        // set the font size
                        actionValue = EBookCSS.ACTIONS[actionIndex][EBookCSS.SIZE_VALUE];
                        Font FONT = textProperties.getFont();

                        int SIZE = FONT.getSize();

                        // Same stepping, but the third argument is false here because
                        // HEIGHT_ACTION is ACTION_SIZE_STEP.
                        for (int i = 0; i < actionValue; i++)
                            SIZE = FontTools.getAdjacentSize(FONT, SIZE, EBookCSS.ACTIONS[actionIndex][EBookCSS.HEIGHT_ACTION] == ACTION_SIZE);

                        textProperties = new TextProperties(textProperties, FONT.deriveSize(SIZE));
                        break;
                    case ACTION_SIZE_DELTA:
                        // The value is offset by 3 before scaling against the base size, so 0
                        // passes 3 and -1 passes 2; the absolute font-size attribute below uses
                        // the same offset.
                        actionValue = EBookCSS.ACTIONS[actionIndex][EBookCSS.SIZE_VALUE];
                        textProperties = new TextProperties(textProperties,
                                FontTools.scaleFont(actionValue + 3, textProperties.getFont(), baseFont.getSize()));

                        break;
                    case ACTION_RESET:
                        // Returns to the base font's size, keeping the current bold, italic and
                        // underline.
                        textProperties = new TextProperties(textProperties, textProperties.getFont().deriveSize(baseFont.getSize()));
                        break;
                    default:
                        Log.log(8, "HEIGHT_ACTION_INDEX pb for tag :" + tag);
                }

                switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.BOLD_ACTION]) {
                    case ACTION_NONE:
                        break;
                    case ACTION_SIZE_DELTA:
                        actionValue = EBookCSS.ACTIONS[actionIndex][EBookCSS.BOLD_VALUE];
                        font = textProperties.getFont();

                        // A positive value sets bold; otherwise bold falls back to the base font's
                        // bold, not to false, unlike italic and underline below.
                        if (actionValue > 0)
                            textProperties = new TextProperties(textProperties, font.deriveFont(true, font.isItalic(), font.isUnderlined()));
                        else
                            textProperties = new TextProperties(textProperties, font.deriveFont(baseFont.isBold(), font.isItalic(), font.isUnderlined()));
                        break;
                    case ACTION_RESET:
                        font = textProperties.getFont();
                        textProperties = new TextProperties(textProperties, font.deriveFont(baseFont.isBold(), font.isItalic(), font.isUnderlined()));
                        break;
                    default:
                        Log.log(8, "BOLD_ACTION_INDEX pb for tag :" + tag);
                }


                switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.ITALIC_ACTION]) {
                    case ACTION_NONE:
                        break;
                    case ACTION_SIZE_DELTA:
                        actionValue = EBookCSS.ACTIONS[actionIndex][EBookCSS.ITALIC_VALUE];
                        font = textProperties.getFont();

                        if (actionValue > 0)
                            textProperties = new TextProperties(textProperties, font.deriveFont(font.isBold(), true, font.isUnderlined()));
                        else
                            textProperties = new TextProperties(textProperties, font.deriveFont(font.isBold(), false, font.isUnderlined()));
                        break;
                    case ACTION_RESET:
                        font = textProperties.getFont();
                        // Reset clears italic outright, while the bold reset restores the base
                        // font's bold.
                        textProperties = new TextProperties(textProperties, font.deriveFont(font.isBold(), false, font.isUnderlined()));
                        break;
                    default:
                        Log.log(8, "ITALIC_ACTION_INDEX pb for tag :" + tag);
                }


                // Sets the underline font: character have to underlined by draw
                switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.UNDERLINE_ACTION]) {
                    case ACTION_NONE:
                        break;
                    case ACTION_SIZE_DELTA:
                        actionValue = EBookCSS.ACTIONS[actionIndex][EBookCSS.UNDERLINE_VALUE];
                        font = textProperties.getFont();

                        if (actionValue > 0)
                            textProperties = new TextProperties(textProperties, font.deriveFont(font.isBold(), font.isItalic(), true));
                        else
                            textProperties = new TextProperties(textProperties, font.deriveFont(font.isBold(), font.isItalic(), false));
                        break;
                    case ACTION_RESET:
                        font = textProperties.getFont();
                        textProperties = new TextProperties(textProperties, font.deriveFont(font.isBold(), font.isItalic(), false));
                        break;
                    default:
                        Log.log(8, "UNDERLINE_ACTION_INDEX pb for tag :" + tag);
                }


                // Sets the strike out: text have to be struck out by draw routines
                switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.STRIKE_OUT_ACTION]) {
                    case ACTION_NONE:
                        break;
                    case ACTION_SIZE_DELTA:
                        actionValue = EBookCSS.ACTIONS[actionIndex][EBookCSS.STRIKE_OUT_VALUE];

                        // Strike-out is stored in the flag that isEnabled reports, since the
                        // baseline step calls the same constructor with isEnabled() in that place;
                        // the baseline shift passes through unchanged.
                        if (actionValue > 0)
                            textProperties = new TextProperties(textProperties, true, textProperties.getBaselineShift());
                        else
                            textProperties = new TextProperties(textProperties, false, textProperties.getBaselineShift());
                        break;
                    case ACTION_RESET:
                        textProperties = new TextProperties(textProperties, false, textProperties.getBaselineShift());
                        break;
                    default:
                        Log.log(8, "STRIKE_OUT_ACTION_INDEX pb for tag :" + tag);
                }


                // Sets the baseline shift property
                switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.BASELINE_ACTION]) {
                    case ACTION_NONE:
                        break;
                    // A shift of half the ascent, rounded down: an ascent of 13 gives 6.
                    case 6:
                        int baseline = textProperties.getFont().getAscent() >> 1;
                        textProperties = new TextProperties(textProperties, textProperties.isEnabled(), baseline);
                        break;
                    case 7:
                        // The negative half of ascent minus descent: an ascent of 13 and a descent
                        // of 3 give -5.
                        baseline = -((textProperties.getFont().getAscent() - textProperties.getFont().getDescent()) >> 1);
                        textProperties = new TextProperties(textProperties, textProperties.isEnabled(), baseline);
                        break;
                    default:
                        Log.log(8, "FONT_FACE_INDEX pb for tag :" + tag);
                }


                switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.FONT_FACE_ACTION]) {
                    case ACTION_NONE:
                        break;
                    case 2:
                        font = textProperties.getFont();

                        // Swaps in the factory's default face, keeping the size, bold, italic and
                        // underline set by the steps above.
                        textProperties = new TextProperties(textProperties, fontFactory.createFont(
                                fontFactory.getDefaultFontName(), font.getSize(), font.isBold(), font.isItalic(), font.isUnderlined()));
                        break;
                    default:
                        Log.log(8, "FONT_FACE_INDEX pb for tag :" + tag);
                }

                break;
            default:
                Log.log(8, "FONT_ACTION_INDEX pb");
        }

        // Runs after the font step for every row, including ACTION_NONE and ACTION_RESET rows, so
        // a resetting tag may still set alignment; any TEXT_ACTION value not listed changes
        // nothing.
        switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.TEXT_ACTION]) {
            case 0:
                // A result of -1 is treated as absent throughout. The color is applied only when
                // positive, so zero cannot be set here.
                int color = as.getInt((short) 52);
                if ( color>0 )
                    textProperties = new TextProperties( textProperties, color );

                // Packed value: bit 30 marks absolute, SIGN_BIT gives the sign, bits 28 and 29 are
                // not part of the number, and -1 means absent.
                int fontsize = as.getInt((short) 109);
                if (fontsize != -1) {
                    boolean absolute = (fontsize & FLAG_BIT_30) != 0;
                    // Rebuilds the signed number: a negative one gets bits 28 to 30 set, a
                    // positive one has them cleared. 0x40000002 is absolute with value 2, so
                    // scaleFont gets 5; 0xCFFFFFFF is absolute with value -1, so it gets 2.
                    int value = (fontsize & StyleDescriptor.SIGN_BIT) != 0 ? fontsize | FLAG_BITS_29_28 | FLAG_BIT_30 : fontsize & ~(FLAG_BITS_29_28 | FLAG_BIT_30);

                    if (absolute) {
                        textProperties = new TextProperties(textProperties,
                                FontTools.scaleFont(3 + value, textProperties.getFont(), baseFont.getSize()));
                    } else {
                        // A relative value is used directly, and only from 1 to 7: 4 passes 4,
                        // while 0 or 9 leaves the font unchanged.
                        if (value > 0 && value < 8)
                            textProperties = new TextProperties(textProperties,
                                    FontTools.scaleFont(value, textProperties.getFont(), baseFont.getSize()));
                    }
                }
                break;
            case 1: // text alignment
                // -1 means no alignment attribute, so the row's ALIGN_VALUE applies unless it is
                // TEXT_ALIGN_DEFAULT, which keeps the current alignment; unrecognised codes are
                // logged and change nothing.
                switch (as.getInt((short) 51)) {
                    case -1:
                        if (EBookCSS.ACTIONS[actionIndex][EBookCSS.ALIGN_VALUE] != TEXT_ALIGN_DEFAULT)
                            textAlign = (short) EBookCSS.ACTIONS[actionIndex][EBookCSS.ALIGN_VALUE];

                        break;
                    case 17:
                        textAlign = TEXT_ALIGN_LEFT;
                        break;
                    case 18:
                        textAlign = TEXT_ALIGN_CENTER;
                        break;
                    case 19:
                        textAlign = TEXT_ALIGN_RIGHT;
                        break;
                    case 20:
                        textAlign = TEXT_ALIGN_JUSTIFY;
                        break;
                    case 22:
                        textAlign = TEXT_ALIGN_INHERIT;
                        break;
                    default:
                        Log.log(8, "unknow");
                }

                // Only rows with a positive INDENT_STEPS indent, and the list style is settled
                // first.
                if (EBookCSS.ACTIONS[actionIndex][EBookCSS.INDENT_STEPS] > 0) {
                    short listStyle = (short) EBookCSS.ACTIONS[actionIndex][EBookCSS.LIST_STYLE];

                    switch (EBookCSS.ACTIONS[actionIndex][EBookCSS.LIST_KIND]) {
                        case 1:
                            // For LIST_KIND 1, an attribute 66 value of 46 forces style 1; any
                            // other value, -1 included, keeps the row's style.
                            switch (as.getInt((short) 66)) {
                                case 46:
                                    listStyle = 1;
                                    break;
                                default:
                                    listStyle = (short) EBookCSS.ACTIONS[actionIndex][EBookCSS.LIST_STYLE];
                            }
                            break;
                        case 2:
                            // LIST_KIND 2 always uses style 100, whatever the row holds.
                            listStyle = 100;
                            break;
                        default:
                            listStyle = (short) EBookCSS.ACTIONS[actionIndex][EBookCSS.LIST_STYLE];
                    }

                    // Each step adds twice the base font height to the clamped limit, so 2 steps
                    // at height 12 add 48; LIST_KIND is passed as the third argument.
                    textProperties = new TextProperties(textProperties,
                            textProperties.clampToLimit(Integer.MAX_VALUE) + EBookCSS.ACTIONS[actionIndex][EBookCSS.INDENT_STEPS] * (baseFont.getHeight() << 1),
                            (short) EBookCSS.ACTIONS[actionIndex][EBookCSS.LIST_KIND], listStyle);
                }

                break;

            // These rows set alignment only, and unlike case 1, a missing attribute with a default
            // ALIGN_VALUE falls back to TEXT_ALIGN_LEFT.
            case 3:
            case 7:
            case 8:
                switch (as.getInt((short) 51)) {
                    case -1:
                        if (EBookCSS.ACTIONS[actionIndex][EBookCSS.ALIGN_VALUE] != TEXT_ALIGN_DEFAULT)
                            textAlign = (short) EBookCSS.ACTIONS[actionIndex][EBookCSS.ALIGN_VALUE];
                        else
                            textAlign = TEXT_ALIGN_LEFT;
                        break;
                    case 17:
                        textAlign = TEXT_ALIGN_LEFT;
                        break;
                    case 18:
                        textAlign = TEXT_ALIGN_CENTER;
                        break;
                    case 19:
                        textAlign = TEXT_ALIGN_RIGHT;
                        break;
                    case 20:
                        textAlign = TEXT_ALIGN_JUSTIFY;
                        break;
                    case 22:
                        textAlign = TEXT_ALIGN_INHERIT;
                        break;
                    default:
                        Log.log(8, "unknow");
                }

                break;
        }
    }

    /**
     * Access the text properties associated with the
     * current layout descriptor.
     */
    public TextProperties getProperties() {
        return textProperties;
    }

    public Font getFont() {
        // Font of the current properties, not the base font.
        return textProperties.getFont();
    }

    /**
     * Access the text alignment associated with the
     * current layout descriptor.
     */
    public short getTextAlign() {
        return textAlign;
    }

    /**
     * Access the title associated with the
     * current layout descriptor.
     */
    public String getTitle() {
        return title;
    }


    /**
     * @param align the new text alignment
     */
    public void setTextAlign(int align) {
        // The int is narrowed to short, so values outside the short range wrap.
        textAlign = (short) align;
    }
}
