/*
 * Supplies the fixed layout values and numeric tag codes that the entry decoder checks against,
 * through one shared, lazily created instance. IndexEntryControl fetches the instance once, when
 * its fields are initialised. readHeader uses headerSize, entrySize and headerMagic to validate
 * and size the tag table, and the tag fields choose which entry values to read. Every field is a
 * compile-time constant, so any instance carries the same values.
 */
package com.ralvavex.common.library.reader.indexes;

public class IndexEntryControlData {
	private static IndexEntryControlData instance = null;

	/**
	 * Creates the instance on the first call and after clearInstance; otherwise returns the same
	 * object every time.
	 */
	public static IndexEntryControlData getInstance() {
		if (instance == null) {
			instance = new IndexEntryControlData();
		}
		return instance;
	}

	/**
	 * Objects that already fetched the instance keep their reference; only later getInstance calls
	 * build a new one.
	 */
	public static void clearInstance() {
		instance = null;
	}
	
	/**
	 * readHeader subtracts this from the stored header position to get the tag table's byte
	 * length. It refuses a header length that leaves no more than this many bytes. For example, a
	 * stored position of 28 gives a 16-byte table.
	 */
	final int headerSize = 12;
	/**
	 * Bytes per tag table row, read as tag, count, mask and value flag; a 16-byte table therefore
	 * holds 4 rows.
	 */
	final int entrySize = 4;
	/**
	 * The first int after the header must equal this, or readHeader fails and no tags are cached.
	 */
	final int headerMagic   = 0x54414758;

	/**
	 * getEntryRange compares tag_1 and tag_2 with the tag byte from nextTag to collect a range
	 * start and length.
	 */
	final int tag_0=0;
	final int tag_1=1;
	final int tag_2=2;
	final int tag_3=3;
	final int tag_4=4;
	final int tag_5=5;
	
	final int tag_none = 0x00;

	/**
	 * readValues casts its tag to byte, keeping only the low 8 bits, so tag_257 becomes 1 and
	 * tag_258 becomes 2. lookupFirst and lookupSecond therefore match the same stored tags as
	 * tag_1 and tag_2.
	 */
	final int tag_258 = 0x102;
	final int tag_257 = 0x101;
	final int tag_259 = 0x103;
	final int tag_260 = 0x104;
	final int tag_261 = 0x105;

	/**
	 * Cast to byte this is 6. lookupPair reads its values as consecutive pairs and returns the
	 * second of the first pair whose first equals the wanted value.
	 */
	final int tag_518 = 0x206;
	final int tag_520 = 0x208;
	final int tag_521 = 0x209;
	final int tag_522 = 0x20A;
	final int tag_519 = 0x207;
	final int tag_779 = 0x30B;
	final int tag_780 = 0x30C;
	final int tag_781 = 0x30D;
	final int tag_782 = 0x30E;
	final int tag_783 = 0x30F;

	final int tag_1040 = 0x0410;
	final int tag_1041 = 0x0411;
	final int tag_1042 = 0x0412;
	final int tag_1043 = 0x0413;
	final int tag_1044 = 0x0414;

	final int tag_21 = 0x15;

	final int tag_277  = 0x115;
	final int tag_278  = 0x116;
	final int tag_279  = 0x117;
	final int tag_280  = 0x118;
	final int tag_281  = 0x119;
	final int tag_282  = 0x11a;
	final int tag_283  = 0x11b;
	final int tag_284  = 0x11c;
	final int tag_285  = 0x11d;
	final int tag_286  = 0x11e;
	final int tag_287  = 0x11f;
	final int tag_288  = 0x120;
	final int tag_289  = 0x121;
	final int tag_290  = 0x122;
	final int tag_291  = 0x123;
	final int tag_292  = 0x124;
	final int tag_36   = 0x24;
	/**
	 * readTag37Values gathers every value stored under this tag.
	 */
	final int tag_37   = 0x25;
	final int tag_293  = 0x125;
	final int tag_294  = 0x126;
	final int tag_295  = 0x127;
	final int tag_296  = 0x128;
	final int tag_297  = 0x129;
	final int tag_298  = 0x12a;
	final int tag_299  = 0x12b;
	final int tag_300  = 0x12c;
	final int tag_301  = 0x12d;
	final int tag_302  = 0x12e;
	final int tag_303  = 0x12f;
	final int tag_304  = 0x130;
	final int tag_305  = 0x131;
	final int tag_306  = 0x132;
	final int tag_307  = 0x133;
	final int tag_308 = 0x134;
	final int tag_308_ALIAS = 0x134;
	final int tag_309 = 0x135;
	final int tag_309_ALIAS = 0x135;
	final int tag_310 = 0x136;
	final int tag_311 = 0x137;
	final int tag_312 = 0x138;
	final int tag_313 = 0x139;
	final int tag_314 = 0x13a;
	final int tag_315 = 0x13b;
	final int tag_316 = 0x13c;
	final int tag_317 = 0x13d;
	final int tag_318 = 0x13e;
	final int tag_319 = 0x13f;
	final int tag_320 = 0x140;
	final int tag_321 = 0x141;
	final int tag_322 = 0x142;
	final int tag_323 = 0x143;
	final int tag_324 = 0x144;

	final int tag_68  = 0x44;
	final int tag_69  = 0x45;
	final int tag_325 = 0x145;
	final int tag_326 = 0x146;
	final int tag_327 = 0x147;
	final int tag_328 = 0x148;
	final int tag_329 = 0x149;
	final int tag_330 = 0x14a;
	final int tag_331 = 0x14b;
	final int tag_332 = 0x14c;
	final int tag_333 = 0x14d;
	final int tag_334 = 0x14e;
	final int tag_335 = 0x14f;
	final int tag_336 = 0x150;
	final int tag_337 = 0x151;
	final int tag_338 = 0x152;
	final int tag_339 = 0x153;
	final int tag_340 = 0x154;
	final int tag_341 = 0x155;
	final int tag_342 = 0x156;
	final int tag_343 = 0x157;
	final int tag_344 = 0x158;
	final int tag_345 = 0x159;
	final int tag_346 = 0x15a;
	final int tag_347 = 0x15b;
	final int tag_348 = 0x15c;
	final int tag_349 = 0x15d;
	final int tag_350 = 0x15e;
	final int tag_351 = 0x15f;
	final int tag_352 = 0x160;
	final int tag_353 = 0x161;
	final int tag_354 = 0x162;
	final int tag_355 = 0x163;
	final int tag_356 = 0x164;

	final int tag_100 = 0x0064;
	final int tag_101 = 0x0065;
	final int tag_613 = 0x0265;
	final int tag_614 = 0x0266;
	final int tag_615 = 0x0267;
	final int tag_616 = 0x0268;
	final int tag_617 = 0x0269;
	final int tag_618 = 0x026A;
	final int tag_619 = 0x026B;
	final int tag_620 = 0x026C;

	final int tag_108 = 0x6C;
	final int tag_108_ALIAS = 0x6C;

	final int tag_109 = 0x6D;


	/**
	 * Equals the end marker nextTag returns, so advanceToTag given this value always reports
	 * failure.
	 */
	final int tag_minus_1 = -1;  // special

	/// -------- Special definition of what each tag is in an eBook
	final int tag_span                    = tag_293;

	/**
	 * These role names reuse plain codes, and some roles share one code. tag_spanTextLength and
	 * tag_NCSnippetOffset are both 0x207, so a tag read back cannot tell them apart.
	 */
	final int tag_spanEntryBreak          = tag_257;
	final int tag_spanEntryName           = tag_258;
	final int tag_spanEntryCount          = tag_518;
	final int tag_spanTextLength          = tag_519;
	final int tag_spanOccurrences         = tag_779;
	final int tag_spanDistance            = tag_296;

	// ------ Navigation Block -  NC
	final int tag_NCOffsetBlock           = tag_279;
	final int tag_NCTopLevel              = tag_280;
	final int tag_NCIndexEntryOffset      = tag_296;

	// ------ Navigation Block -  NC- Snippet
	final int tag_NCSnippetOffset         = tag_519;
	final int tag_NCSnippetLength         = tag_779;

	// ------ File Cross reference
	final int tag_indexedFileName              = tag_278;
	final int tag_indexedFileLength               = tag_281;

	/**
	 * Every ALIAS field equals the code it names, so comparing with an alias or with its base
	 * gives the same result.
	 */
	final int tag_routeResult  = tag_518;
	final int tag_257_ALIAS  = tag_257;
	final int tag_routeResultCount  = tag_520;

	final int tag_259_ALIAS = tag_259;
	final int tag_260_ALIAS = tag_260;
	final int tag_258_ALIAS = tag_258;
	final int tag_297_ALIAS = tag_297;
	final int tag_261_ALIAS = tag_261;
	final int tag_298_ALIAS = tag_298;
	final int tag_283_ALIAS = tag_283;
	final int tag_282_ALIAS = tag_282;
	final int tag_261_ALIAS2 = tag_261;

	final int tag_518_ALIAS = tag_518;
	final int tag_519_ALIAS = tag_519;
	final int tag_257_ALIAS2 = tag_257;
	final int tag_277_ALIAS = tag_277;
	final int tag_278_ALIAS = tag_278;

	final int tag_518_ALIAS2 = tag_518;
	final int tag_779_ALIAS = tag_779;
	final int tag_519_ALIAS2 = tag_519;
	final int tag_257_ALIAS3 = tag_257;
	final int tag_258_ALIAS2 = tag_258;
	final int tag_520_ALIAS = tag_520;
	final int tag_521_ALIAS = tag_521;
	final int tag_259_ALIAS2 = tag_259;
	final int tag_260_ALIAS2 = tag_260;
	final int tag_325_ALIAS = tag_325;
	final int tag_326_ALIAS = tag_326;
	final int tag_613_ALIAS = tag_613;
	final int tag_261_ALIAS3 = tag_261;

	final int tag_293_ALIAS = tag_293;
	final int tag_257_ALIAS4 = tag_257;
	final int tag_294_ALIAS = tag_294;
	final int tag_295_ALIAS = tag_295;
	final int tag_258_ALIAS3 = tag_258;
	final int tag_259_ALIAS3 = tag_259;
	final int tag_260_ALIAS3 = tag_260;

	final int tag_277_ALIAS2 = tag_277;
	final int tag_278_ALIAS2 = tag_278;
	final int tag_279_ALIAS = tag_279;

	final int tag_257_ALIAS5 = tag_257;
	final int tag_258_ALIAS4 = tag_258;
	final int tag_261_ALIAS4 = tag_261;
}
