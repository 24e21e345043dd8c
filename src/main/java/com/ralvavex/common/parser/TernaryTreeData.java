package com.ralvavex.common.parser;

import java.util.Vector;

/**
 * The name lists of the lexer, built into ternary search trees when the class loads. A tree is a
 * short[][] of nodes {char, lo, eq, hi, value}; -1 is "no node" and the root is node ROOT. value
 * is the id of the name that ends at that node, 0 for none.
 */
public class TernaryTreeData
{
    public static final int ROOT = 0;

    /**
     * These are slot indexes within one node array.
     */
    static final int CHAR = 0, LO = 1, EQ = 2, HI = 3, VALUE = 4;

    /**
     * Tag and attribute names with their ids, one id space indexing EBookDTD.elementFlags: ids
     * flagged 0x20 there are tags, the others attributes. A name that is both (title, style, abbr,
     * cite) has one id. Stored in lower case; TernaryTree.searchPart folds the input.
     */
    static final String NAMES =
        // tags
        "html=1 body=2 meta=3 link=4 title=5 h1=7 h2=8 h3=9 h4=10 h5=11 h6=12 b=13 i=14 u=15 s=16 "
        + "strike=17 em=18 strong=19 big=20 small=21 sub=22 sup=23 font=24 tt=25 code=26 var=27 kbd=28 "
        + "samp=29 dfn=30 p=31 br=32 hr=33 pre=34 address=35 blockquote=36 div=37 ul=38 ol=39 li=40 "
        + "dl=41 dt=42 dd=43 table=44 tr=45 td=46 th=47 a=48 script=49 img=50 reference=64 head=65 "
        + "guide=67 mbp:pagebreak=68 thead=73 tbody=74 tfoot=75 object=76 base=77 span=78 q=79 "
        + "form=81 input=82 select=84 optgroup=85 option=86 textarea=87 style=115 param=121 "
        + "center=132 acronym=134 abbr=140 cite=141 embed=143 "
        // attributes
        + "align=51 color=52 bgcolor=53 width=54 height=55 name=56 recindex=58 filepos=59 border=61 "
        + "cellspacing=62 cellpadding=63 type=66 alt=69 src=71 colspan=89 rowspan=90 valign=91 id=92 "
        + "face=96 href=97 value=105 size=109 start=110 class=111 onclick=117 hspace=124 vspace=125 "
        + "hirecindex=130 lorecindex=131 bordercolor=136";

    /**
     * Attribute value keywords with the ids AttributeStack, TagAndAttributeStack, StyleDescriptor
     * and ImageElement switch on: 1-16 the colours in AttributeStack.namedColors order, 17-22
     * text alignment, 23-29 image and vertical alignment, 46 a list bullet style.
     */
    static final String KEYWORDS =
        "black=1 silver=2 gray=3 white=4 maroon=5 red=6 purple=7 fuchsia=8 green=9 lime=10 olive=11 "
        + "yellow=12 navy=13 blue=14 teal=15 aqua=16 left=17 center=18 right=19 justify=20 "
        + "inherit=22 top=23 middle=24 bottom=25 baseline=26 absmiddle=27 absbottom=28 texttop=29 "
        + "circle=46";

    /**
     * The HTML 4 character entities (and apos). The value is the entity code, which is the
     * character itself (TernaryTree.codeToChar). Latin-1 runs from 160 and the Greek letters
     * from 913 and 945 in order, so they are listed by name only.
     */
    static final String LATIN1 =
        "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg "
        + "plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 "
        + "iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave "
        + "Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute "
        + "Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave "
        + "eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml "
        + "divide oslash ugrave uacute ucirc uuml yacute thorn yuml";

    // 930 has no capital letter (final sigma), so "-" skips it.
    static final String GREEK_CAPITALS =
        "Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho - "
        + "Sigma Tau Upsilon Phi Chi Psi Omega";

    /**
     * Order matters here: sigmaf takes 962 and sigma 963, so alpha=945, rho=961 and omega=969.
     */
    static final String GREEK_SMALL =
        "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho "
        + "sigmaf sigma tau upsilon phi chi psi omega";

    /**
     * This is not a compile-time constant because it calls numbered, so it is set during class
     * initialization in textual order. It must stay above entityTable, or build would read null.
     */
    static final String ENTITIES =
        "quot=34 amp=38 apos=39 lt=60 gt=62 OElig=338 oelig=339 Scaron=352 scaron=353 Yuml=376 "
        + "fnof=402 circ=710 tilde=732 thetasym=977 upsih=978 piv=982 ensp=8194 emsp=8195 "
        + "thinsp=8201 zwnj=8204 zwj=8205 lrm=8206 rlm=8207 ndash=8211 mdash=8212 lsquo=8216 "
        + "rsquo=8217 sbquo=8218 ldquo=8220 rdquo=8221 bdquo=8222 dagger=8224 Dagger=8225 "
        + "bull=8226 hellip=8230 permil=8240 prime=8242 Prime=8243 lsaquo=8249 rsaquo=8250 "
        + "oline=8254 frasl=8260 euro=8364 image=8465 weierp=8472 real=8476 trade=8482 "
        + "alefsym=8501 larr=8592 uarr=8593 rarr=8594 darr=8595 harr=8596 crarr=8629 lArr=8656 "
        + "uArr=8657 rArr=8658 dArr=8659 hArr=8660 forall=8704 part=8706 exist=8707 empty=8709 "
        + "nabla=8711 isin=8712 notin=8713 ni=8715 prod=8719 sum=8721 minus=8722 lowast=8727 "
        + "radic=8730 prop=8733 infin=8734 ang=8736 and=8743 or=8744 cap=8745 cup=8746 int=8747 "
        + "there4=8756 sim=8764 cong=8773 asymp=8776 ne=8800 equiv=8801 le=8804 ge=8805 sub=8834 "
        + "sup=8835 nsub=8836 sube=8838 supe=8839 oplus=8853 otimes=8855 perp=8869 sdot=8901 "
        + "lceil=8968 rceil=8969 lfloor=8970 rfloor=8971 lang=9001 rang=9002 loz=9674 spades=9824 "
        + "clubs=9827 hearts=9829 diams=9830 "
        + numbered(LATIN1, 160) + numbered(GREEK_CAPITALS, 913) + numbered(GREEK_SMALL, 945);

    /**
     * Tag and attribute names (NAMES), read by EBookLexer.lookupEntity.
     */
    public static final short[][] lookupTable = build(NAMES);

    static final short[][] keywordTable = build(KEYWORDS);

    static final short[][] entityTable = build(ENTITIES);

    /**
     * Gives "name=first name=first+1 ..." for a run of names with consecutive values.
     */
    private static String numbered(String names, int first)
    {
        StringBuffer list = new StringBuffer();
        String[] items = split(names);
        for (int i = 0; i < items.length; i++)
        {
            // "-" still takes its place in the count, so Sigma gets 913 + 18 = 931 rather than
            // 930.
            if (!items[i].equals("-"))
                list.append(items[i]).append('=').append(first + i).append(' ');
        }
        return list.toString();
    }

    private static String[] split(String list)
    {
        // Trimming first keeps a leading space from yielding an empty first item. A run of spaces
        // counts as one separator, so numbered's trailing space is harmless.
        return list.trim().split(" +");
    }

    /**
     * Builds a balanced tree from "name=value" items: the names are sorted and the middle one of
     * each range is inserted first.
     */
    static short[][] build(String list)
    {
        String[] items = split(list);
        // Sorting only affects balance: any insertion order gives a correct tree, just a deeper
        // one. The whole "name=value" string is sorted, which is close to name order.
        java.util.Arrays.sort(items);
        Vector nodes = new Vector();
        insertRange(nodes, items, 0, items.length);
        short[][] tree = new short[nodes.size()][];
        nodes.copyInto(tree);
        return tree;
    }

    private static void insertRange(Vector nodes, String[] items, int from, int to)
    {
        if (from >= to)
            return;
        // The unsigned shift gives the lower middle of [from, to); from 0 and to 5 give 2.
        int middle = (from + to) >>> 1;
        insert(nodes, items[middle]);
        insertRange(nodes, items, from, middle);
        insertRange(nodes, items, middle + 1, to);
    }

    private static void insert(Vector nodes, String item)
    {
        // The last '=' splits the item, so a name must contain no '='. Every value must fit in a
        // short, or parseShort throws and class initialization fails.
        int split = item.lastIndexOf('=');
        String key = item.substring(0, split);
        short value = Short.parseShort(item.substring(split + 1));
        // The first item inserted creates node 0, so the root is always at ROOT.
        if (nodes.isEmpty())
            nodes.addElement(newNode(key.charAt(0)));
        int n = ROOT;
        int i = 0;
        while (true)
        {
            short[] node = (short[]) nodes.elementAt(n);
            char c = key.charAt(i);
            int slot;
            if (c < node[CHAR])
                slot = LO;
            else if (c > node[CHAR])
                slot = HI;
            else if (i == key.length() - 1)
            {
                // A name given twice keeps the value inserted last, which follows build's
                // middle-first order rather than list order.
                node[VALUE] = value;
                return;
            }
            else
            {
                slot = EQ;
                // The EQ child is compared with the next character, so a node created there holds
                // key.charAt(i) after this step.
                c = key.charAt(++i);
            }
            if (node[slot] == -1)
            {
                // Node indexes are stored as short, so a tree holds at most 32767 nodes.
                node[slot] = (short) nodes.size();
                nodes.addElement(newNode(c));
            }
            n = node[slot];
        }
    }

    private static short[] newNode(char c)
    {
        // A new node has no children (-1) and no name ending at it (0).
        return new short[] { (short) c, -1, -1, -1, 0 };
    }
}
