package com.ralvavex.common.library.reader;

/**
 * Several names share one value, such as LANGUAGE_CODE_1 and LANGUAGE_CODE_78 (both 0) or
 * LANGUAGE_CODE_14 and LANGUAGE_CODE_57 (both 0x1A). So a value cannot be mapped back to a single
 * name, and matching must be done on values. From LANGUAGE_CODE_78 onward, the values run in short
 * ascending series that restart at 1 many times, so a value alone does not pick out one constant.
 */
public interface LanguageCodes {
	/** Value is:<code>0(0x0)</code>.*/
	public static final byte LANGUAGE_CODE_1 = (byte)0x0;
	/** Value is:<code>54(0x36)</code>.*/
	public static final byte LANGUAGE_CODE_2 = (byte)0x36;
	/** Value is:<code>28(0x1C)</code>.*/
	public static final byte LANGUAGE_CODE_3 = (byte)0x1C;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_4 = (byte)0x1;
	/** Value is:<code>43(0x2B)</code>.*/
	public static final byte LANGUAGE_CODE_5 = (byte)0x2B;
	/** Value is:<code>77(0x4D)</code>.*/
	public static final byte LANGUAGE_CODE_6 = (byte)0x4D;
	/** Value is:<code>44(0x2C)</code>.*/
	public static final byte LANGUAGE_CODE_7 = (byte)0x2C;
	/** Value is:<code>45(0x2D)</code>.*/
	public static final byte LANGUAGE_CODE_8 = (byte)0x2D;
	/** Value is:<code>35(0x23)</code>.*/
	public static final byte LANGUAGE_CODE_9 = (byte)0x23;
	/** Value is:<code>69(0x45)</code>.*/
	public static final byte LANGUAGE_CODE_10 = (byte)0x45;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_11 = (byte)0x2;
	/** Value is:<code>3(0x3)</code>.*/
	public static final byte LANGUAGE_CODE_12 = (byte)0x3;
	/** Value is:<code>4(0x4)</code>.*/
	public static final byte LANGUAGE_CODE_13 = (byte)0x4;
	/** Value is:<code>26(0x1A)</code>.*/
	public static final byte LANGUAGE_CODE_14 = (byte)0x1A;
	/** Value is:<code>5(0x5)</code>.*/
	public static final byte LANGUAGE_CODE_15 = (byte)0x5;
	/** Value is:<code>6(0x6)</code>.*/
	public static final byte LANGUAGE_CODE_16 = (byte)0x6;
	/** Value is:<code>19(0x13)</code>.*/
	public static final byte LANGUAGE_CODE_17 = (byte)0x13;
	/** Value is:<code>9(0x9)</code>.*/
	public static final byte LANGUAGE_CODE_18 = (byte)0x9;
	/** Value is:<code>37(0x25)</code>.*/
	public static final byte LANGUAGE_CODE_19 = (byte)0x25;
	/** Value is:<code>56(0x38)</code>.*/
	public static final byte LANGUAGE_CODE_20 = (byte)0x38;
	/** Value is:<code>41(0x29)</code>.*/
	public static final byte LANGUAGE_CODE_21 = (byte)0x29;
	/** Value is:<code>11(0xB)</code>.*/
	public static final byte LANGUAGE_CODE_22 = (byte)0xB;
	/** Value is:<code>12(0xC)</code>.*/
	public static final byte LANGUAGE_CODE_23 = (byte)0xC;
	/** Value is:<code>55(0x37)</code>.*/
	public static final byte LANGUAGE_CODE_24 = (byte)0x37;
	/** Value is:<code>7(0x7)</code>.*/
	public static final byte LANGUAGE_CODE_25 = (byte)0x7;
	/** Value is:<code>8(0x8)</code>.*/
	public static final byte LANGUAGE_CODE_26 = (byte)0x8;
	/** Value is:<code>71(0x47)</code>.*/
	public static final byte LANGUAGE_CODE_27 = (byte)0x47;
	/** Value is:<code>13(0xD)</code>.*/
	public static final byte LANGUAGE_CODE_28 = (byte)0xD;
	/** Value is:<code>57(0x39)</code>.*/
	public static final byte LANGUAGE_CODE_29 = (byte)0x39;
	/** Value is:<code>14(0xE)</code>.*/
	public static final byte LANGUAGE_CODE_30 = (byte)0xE;
	/** Value is:<code>15(0xF)</code>.*/
	public static final byte LANGUAGE_CODE_31 = (byte)0xF;
	/** Value is:<code>33(0x21)</code>.*/
	public static final byte LANGUAGE_CODE_32 = (byte)0x21;
	/** Value is:<code>16(0x10)</code>.*/
	public static final byte LANGUAGE_CODE_33 = (byte)0x10;
	/** Value is:<code>17(0x11)</code>.*/
	public static final byte LANGUAGE_CODE_34 = (byte)0x11;
	/** Value is:<code>75(0x4B)</code>.*/
	public static final byte LANGUAGE_CODE_35 = (byte)0x4B;
	/** Value is:<code>63(0x3F)</code>.*/
	public static final byte LANGUAGE_CODE_36 = (byte)0x3F;
	/** Value is:<code>87(0x57)</code>.*/
	public static final byte LANGUAGE_CODE_37 = (byte)0x57;
	/** Value is:<code>18(0x12)</code>.*/
	public static final byte LANGUAGE_CODE_38 = (byte)0x12;
	/** Value is:<code>38(0x26)</code>.*/
	public static final byte LANGUAGE_CODE_39 = (byte)0x26;
	/** Value is:<code>39(0x27)</code>.*/
	public static final byte LANGUAGE_CODE_40 = (byte)0x27;
	/** Value is:<code>47(0x2F)</code>.*/
	public static final byte LANGUAGE_CODE_41 = (byte)0x2F;
	/** Value is:<code>62(0x3E)</code>.*/
	public static final byte LANGUAGE_CODE_42 = (byte)0x3E;
	/** Value is:<code>76(0x4C)</code>.*/
	public static final byte LANGUAGE_CODE_43 = (byte)0x4C;
	/** Value is:<code>58(0x3A)</code>.*/
	public static final byte LANGUAGE_CODE_44 = (byte)0x3A;
	/** Value is:<code>78(0x4E)</code>.*/
	public static final byte LANGUAGE_CODE_45 = (byte)0x4E;
	/** Value is:<code>97(0x61)</code>.*/
	public static final byte LANGUAGE_CODE_46 = (byte)0x61;
	/** Value is:<code>20(0x14)</code>.*/
	public static final byte LANGUAGE_CODE_47 = (byte)0x14;
	/** Value is:<code>72(0x48)</code>.*/
	public static final byte LANGUAGE_CODE_48 = (byte)0x48;
	/** Value is:<code>21(0x15)</code>.*/
	public static final byte LANGUAGE_CODE_49 = (byte)0x15;
	/** Value is:<code>22(0x16)</code>.*/
	public static final byte LANGUAGE_CODE_50 = (byte)0x16;
	/** Value is:<code>70(0x46)</code>.*/
	public static final byte LANGUAGE_CODE_51 = (byte)0x46;
	/** Value is:<code>23(0x17)</code>.*/
	public static final byte LANGUAGE_CODE_52 = (byte)0x17;
	/** Value is:<code>24(0x18)</code>.*/
	public static final byte LANGUAGE_CODE_53 = (byte)0x18;
	/** Value is:<code>25(0x19)</code>.*/
	public static final byte LANGUAGE_CODE_54 = (byte)0x19;
	/** Value is:<code>59(0x3B)</code>.*/
	public static final byte LANGUAGE_CODE_55 = (byte)0x3B;
	/** Value is:<code>79(0x4F)</code>.*/
	public static final byte LANGUAGE_CODE_56 = (byte)0x4F;
	/** Value is:<code>26(0x1A)</code>.*/
	public static final byte LANGUAGE_CODE_57 = (byte)0x1A;
	/** Value is:<code>27(0x1B)</code>.*/
	public static final byte LANGUAGE_CODE_58 = (byte)0x1B;
	/** Value is:<code>36(0x24)</code>.*/
	public static final byte LANGUAGE_CODE_59 = (byte)0x24;
	/** Value is:<code>46(0x2E)</code>.*/
	public static final byte LANGUAGE_CODE_60 = (byte)0x2E;
	/** Value is:<code>10(0xA)</code>.*/
	public static final byte LANGUAGE_CODE_61 = (byte)0xA;
	/** Value is:<code>48(0x30)</code>.*/
	public static final byte LANGUAGE_CODE_62 = (byte)0x30;
	/** Value is:<code>65(0x41)</code>.*/
	public static final byte LANGUAGE_CODE_63 = (byte)0x41;
	/** Value is:<code>29(0x1D)</code>.*/
	public static final byte LANGUAGE_CODE_64 = (byte)0x1D;
	/** Value is:<code>73(0x49)</code>.*/
	public static final byte LANGUAGE_CODE_65 = (byte)0x49;
	/** Value is:<code>68(0x44)</code>.*/
	public static final byte LANGUAGE_CODE_66 = (byte)0x44;
	/** Value is:<code>74(0x4A)</code>.*/
	public static final byte LANGUAGE_CODE_67 = (byte)0x4A;
	/** Value is:<code>30(0x1E)</code>.*/
	public static final byte LANGUAGE_CODE_68 = (byte)0x1E;
	/** Value is:<code>49(0x31)</code>.*/
	public static final byte LANGUAGE_CODE_69 = (byte)0x31;
	/** Value is:<code>50(0x32)</code>.*/
	public static final byte LANGUAGE_CODE_70 = (byte)0x32;
	/** Value is:<code>31(0x1F)</code>.*/
	public static final byte LANGUAGE_CODE_71 = (byte)0x1F;
	/** Value is:<code>34(0x22)</code>.*/
	public static final byte LANGUAGE_CODE_72 = (byte)0x22;
	/** Value is:<code>32(0x20)</code>.*/
	public static final byte LANGUAGE_CODE_73 = (byte)0x20;
	/** Value is:<code>67(0x43)</code>.*/
	public static final byte LANGUAGE_CODE_74 = (byte)0x43;
	/** Value is:<code>42(0x2A)</code>.*/
	public static final byte LANGUAGE_CODE_75 = (byte)0x2A;
	/** Value is:<code>52(0x34)</code>.*/
	public static final byte LANGUAGE_CODE_76 = (byte)0x34;
	/** Value is:<code>53(0x35)</code>.*/
	public static final byte LANGUAGE_CODE_77 = (byte)0x35;
	/** Value is:<code>0(0x0)</code>.*/
	public static final byte LANGUAGE_CODE_78 = (byte)0x0;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_79 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_80 = (byte)0x2;
	/** Value is:<code>3(0x3)</code>.*/
	public static final byte LANGUAGE_CODE_81 = (byte)0x3;
	/** Value is:<code>4(0x4)</code>.*/
	public static final byte LANGUAGE_CODE_82 = (byte)0x4;
	/** Value is:<code>5(0x5)</code>.*/
	public static final byte LANGUAGE_CODE_83 = (byte)0x5;
	/** Value is:<code>6(0x6)</code>.*/
	public static final byte LANGUAGE_CODE_84 = (byte)0x6;
	/** Value is:<code>7(0x7)</code>.*/
	public static final byte LANGUAGE_CODE_85 = (byte)0x7;
	/** Value is:<code>8(0x8)</code>.*/
	public static final byte LANGUAGE_CODE_86 = (byte)0x8;
	/** Value is:<code>9(0x9)</code>.*/
	public static final byte LANGUAGE_CODE_87 = (byte)0x9;
	/** Value is:<code>10(0xA)</code>.*/
	public static final byte LANGUAGE_CODE_88 = (byte)0xA;
	/** Value is:<code>11(0xB)</code>.*/
	public static final byte LANGUAGE_CODE_89 = (byte)0xB;
	/** Value is:<code>12(0xC)</code>.*/
	public static final byte LANGUAGE_CODE_90 = (byte)0xC;
	/** Value is:<code>13(0xD)</code>.*/
	public static final byte LANGUAGE_CODE_91 = (byte)0xD;
	/** Value is:<code>14(0xE)</code>.*/
	public static final byte LANGUAGE_CODE_92 = (byte)0xE;
	/** Value is:<code>15(0xF)</code>.*/
	public static final byte LANGUAGE_CODE_93 = (byte)0xF;
	/** Value is:<code>16(0x10)</code>.*/
	public static final byte LANGUAGE_CODE_94 = (byte)0x10;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_95 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_96 = (byte)0x2;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_97 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_98 = (byte)0x2;
	/** Value is:<code>3(0x3)</code>.*/
	public static final byte LANGUAGE_CODE_99 = (byte)0x3;
	/** Value is:<code>4(0x4)</code>.*/
	public static final byte LANGUAGE_CODE_100 = (byte)0x4;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_101 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_102 = (byte)0x2;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_103 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_104 = (byte)0x2;
	/** Value is:<code>3(0x3)</code>.*/
	public static final byte LANGUAGE_CODE_105 = (byte)0x3;
	/** Value is:<code>4(0x4)</code>.*/
	public static final byte LANGUAGE_CODE_106 = (byte)0x4;
	/** Value is:<code>5(0x5)</code>.*/
	public static final byte LANGUAGE_CODE_107 = (byte)0x5;
	/** Value is:<code>6(0x6)</code>.*/
	public static final byte LANGUAGE_CODE_108 = (byte)0x6;
	/** Value is:<code>7(0x7)</code>.*/
	public static final byte LANGUAGE_CODE_109 = (byte)0x7;
	/** Value is:<code>8(0x8)</code>.*/
	public static final byte LANGUAGE_CODE_110 = (byte)0x8;
	/** Value is:<code>10(0xA)</code>.*/
	public static final byte LANGUAGE_CODE_111 = (byte)0xA;
	/** Value is:<code>11(0xB)</code>.*/
	public static final byte LANGUAGE_CODE_112 = (byte)0xB;
	/** Value is:<code>12(0xC)</code>.*/
	public static final byte LANGUAGE_CODE_113 = (byte)0xC;
	/** Value is:<code>13(0xD)</code>.*/
	public static final byte LANGUAGE_CODE_114 = (byte)0xD;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_115 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_116 = (byte)0x2;
	/** Value is:<code>3(0x3)</code>.*/
	public static final byte LANGUAGE_CODE_117 = (byte)0x3;
	/** Value is:<code>4(0x4)</code>.*/
	public static final byte LANGUAGE_CODE_118 = (byte)0x4;
	/** Value is:<code>5(0x5)</code>.*/
	public static final byte LANGUAGE_CODE_119 = (byte)0x5;
	/** Value is:<code>6(0x6)</code>.*/
	public static final byte LANGUAGE_CODE_120 = (byte)0x6;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_121 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_122 = (byte)0x2;
	/** Value is:<code>3(0x3)</code>.*/
	public static final byte LANGUAGE_CODE_123 = (byte)0x3;
	/** Value is:<code>4(0x4)</code>.*/
	public static final byte LANGUAGE_CODE_124 = (byte)0x4;
	/** Value is:<code>5(0x5)</code>.*/
	public static final byte LANGUAGE_CODE_125 = (byte)0x5;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_126 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_127 = (byte)0x2;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_128 = (byte)0x1;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_129 = (byte)0x1;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_130 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_131 = (byte)0x2;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_132 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_133 = (byte)0x2;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_134 = (byte)0x2;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_135 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_136 = (byte)0x2;
	/** Value is:<code>3(0x3)</code>.*/
	public static final byte LANGUAGE_CODE_137 = (byte)0x3;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_138 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_139 = (byte)0x2;
	/** Value is:<code>4(0x4)</code>.*/
	public static final byte LANGUAGE_CODE_140 = (byte)0x4;
	/** Value is:<code>5(0x5)</code>.*/
	public static final byte LANGUAGE_CODE_141 = (byte)0x5;
	/** Value is:<code>6(0x6)</code>.*/
	public static final byte LANGUAGE_CODE_142 = (byte)0x6;
	/** Value is:<code>7(0x7)</code>.*/
	public static final byte LANGUAGE_CODE_143 = (byte)0x7;
	/** Value is:<code>8(0x8)</code>.*/
	public static final byte LANGUAGE_CODE_144 = (byte)0x8;
	/** Value is:<code>9(0x9)</code>.*/
	public static final byte LANGUAGE_CODE_145 = (byte)0x9;
	/** Value is:<code>10(0xA)</code>.*/
	public static final byte LANGUAGE_CODE_146 = (byte)0xA;
	/** Value is:<code>11(0xB)</code>.*/
	public static final byte LANGUAGE_CODE_147 = (byte)0xB;
	/** Value is:<code>12(0xC)</code>.*/
	public static final byte LANGUAGE_CODE_148 = (byte)0xC;
	/** Value is:<code>13(0xD)</code>.*/
	public static final byte LANGUAGE_CODE_149 = (byte)0xD;
	/** Value is:<code>14(0xE)</code>.*/
	public static final byte LANGUAGE_CODE_150 = (byte)0xE;
	/** Value is:<code>15(0xF)</code>.*/
	public static final byte LANGUAGE_CODE_151 = (byte)0xF;
	/** Value is:<code>16(0x10)</code>.*/
	public static final byte LANGUAGE_CODE_152 = (byte)0x10;
	/** Value is:<code>17(0x11)</code>.*/
	public static final byte LANGUAGE_CODE_153 = (byte)0x11;
	/** Value is:<code>18(0x12)</code>.*/
	public static final byte LANGUAGE_CODE_154 = (byte)0x12;
	/** Value is:<code>19(0x13)</code>.*/
	public static final byte LANGUAGE_CODE_155 = (byte)0x13;
	/** Value is:<code>20(0x14)</code>.*/
	public static final byte LANGUAGE_CODE_156 = (byte)0x14;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_157 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_158 = (byte)0x2;
	/** Value is:<code>1(0x1)</code>.*/
	public static final byte LANGUAGE_CODE_159 = (byte)0x1;
	/** Value is:<code>2(0x2)</code>.*/
	public static final byte LANGUAGE_CODE_160 = (byte)0x2;
}
