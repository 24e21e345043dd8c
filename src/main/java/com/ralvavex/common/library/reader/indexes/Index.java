/*
 * Searches a collated dictionary index split across records of a ReadPDB. The master record at
 * baseRecord has one slot per record-index record, giving that record's entry count, and record n
 * sits at baseRecord + n, counting from 1. Text records follow those. An IndexState holds a
 * (record, offset) position: search and searchChars find a key first in the master and then inside
 * one record, while advance, next and previous move a position across record boundaries using the
 * master's counts. lookup collects the entries equal to a word and, when an inflection index of
 * type 2 is loaded, adds entries found through suffix stems or inflection rules. The loaded record
 * reader (recordIndex, currentRecord) and the single cached text record (recordBuffer,
 * bufferRecord) are shared, so any call that loads a different record replaces them.
 */
package com.ralvavex.common.library.reader.indexes;

import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.book.ByteDataInputStream;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.UnicodeUtils;
import com.ralvavex.common.util.Arrays;

import java.io.EOFException;
import java.util.Locale;
import java.util.Vector;

public class Index {
   static final int FLAG_NONE = 0;
   static final int FLAG_FORWARD = 2;
   static final int FLAG_REVERSE = 3;
   /**
    * searchStems needs a word longer than MIN_MATCH characters and looks at no more than MAX_MATCH
    * of them.
    */
   private static final int MIN_MATCH = 2;
   private static final int MAX_MATCH = 256;
   /**
    * Number of the record-index record now held in recordIndex, or -1 before any is loaded;
    * loadRecordIndex compares against it to avoid rereading.
    */
   private int currentRecord;
   private IndexReader recordIndex;
   private final ReadPDB pdb;
   private final int baseRecord;
   /**
    * Reader for the master record: its slots give per-record entry counts, and it supplies the
    * collation (compare, compareChars, sort-key conversion) and the encoding used throughout.
    */
   final CollatedIndex master;
   /**
    * Second Index over the same PDB, used only for stem and rule lookups; null when none is loaded
    * or loading failed.
    */
   private Index inflectionIndex;
   /**
    * One-record cache for text records, shared by readInflectionText and readText; bufferRecord
    * holds its absolute record number, -1 meaning empty.
    */
   private byte[] recordBuffer;
   private int bufferRecord = -1;
   public String name;
   private int recordOffset = 0;
   /**
    * Longest rule key searchRule builds, marker characters included; longer words are cut to fit.
    */
   private static final int RULE_BUFFER_SIZE = 60;
   private static final int RULE_TYPE_PREFIX = 2;
   private static final int RULE_TYPE_SUFFIX = 3;
   private static final int RULE_TYPE_EXACT = 1;
   private static final int RULE_TYPE_MARK = 4;
   /**
    * Rule characters from RULE_CHAR_BASE to RULE_CHAR_MAX carry a count equal to the value minus
    * RULE_CHAR_BASE, e.g. 13 means three characters in applyRule and a mark of three in
    * encodeRule.
    */
   private static final int RULE_CHAR_BASE = 10;
   private static final int RULE_CHAR_MAX = 19;

   /**
    * Reads and checks the master record at baseRecord; a header that fails verifyHeader throws
    * IndexException, so every constructed Index has a verified master.
    */
   public Index(ReadPDB pdb, int baseRecord) throws IndexException {
      this.pdb = pdb;
      byte[] rec = this.pdb.readRecord(baseRecord);
      this.baseRecord = baseRecord;
      this.master = new CollatedIndex(rec);
      if (!this.master.verifyHeader()) {
         throw new IndexException("error init master");
      } else {
         this.currentRecord = -1;
         this.recordIndex = null;
         this.inflectionIndex = null;
         this.name = this.master.name;
      }
   }

   /**
    * Opens a second Index at inflRecord and keeps it only if its master type is 2. A negative
    * record returns false and leaves any earlier inflection index in place, while a failed open or
    * a wrong type clears it to null.
    */
   public boolean loadInflectionIndex(int inflRecord) {
      if (inflRecord < 0) {
         return false;
      } else {
         try {
            this.inflectionIndex = new Index(this.pdb, inflRecord);
         } catch (IndexException e) {
            Log.log(8, "not good", e);
            this.inflectionIndex = null;
            return false;
         }

         if (this.inflectionIndex.master.type != 2) {
            Log.log(8, "not good");
            this.inflectionIndex = null;
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Makes the state's record current and rejects an offset at or past that record's entry count,
    * so callers can read state.recordOffset without their own bounds check.
    */
   private void selectRecord(IndexState state) throws IndexException {
      this.loadRecordIndex(state.recordIndex);
      if (state.recordOffset >= this.recordIndex.getEntryCount()) {
         throw new IndexException("bad entry requested in the record index");
      }
   }

   /**
    * Replaces recordIndex with a reader over record baseRecord + n only when n differs from
    * currentRecord; a null record or a bad header throws IndexException.
    */
   private void loadRecordIndex(int n) throws IndexException {
      if (n != this.currentRecord) {
         this.currentRecord = n;
         byte[] xrec = this.pdb.readRecord(this.baseRecord + this.currentRecord);
         if (xrec == null) {
            throw new IndexException("bad record index");
         }

         this.recordIndex = new IndexReader(xrec);
         if (!this.recordIndex.verifyHeader()) {
            throw new IndexException("index init exception");
         }
      }

   }

   /**
    * Moves state by numEntries across records, using master slot r-1 as the entry count of record
    * r. The state is written only on success; false means the target lies before the first entry
    * or after the last. Forward example with counts 5, 7, 4: record 1 offset 3 advanced by 4 gives
    * offset 7; 7 minus 5 is 2, and 2 is below 7, so the result is record 2 offset 2.
    */
   public boolean advance(IndexState state, int numEntries) {
      Log.logIf(8, state.recordIndex <= 0, "error");
      int currentRecordIndex = state.recordIndex;
      int currentRecordOffset = state.recordOffset + numEntries;
      int i;
      // Going backwards borrows whole previous records: record 2 offset 1 stepped by -3 gives -2,
      // adding record 1's count of 5 gives 3, so the result is record 1 offset 3.
      if (currentRecordOffset < 0) {
         for(i = currentRecordIndex - 1 - 1; i >= 0; --i) {
            Log.log(1, "verify this part");

            try {
               currentRecordOffset += this.master.readUnsignedShortAt(i);
            } catch (EOFException e) {
               Log.log(8, "");
               return false;
            }

            --currentRecordIndex;
            if (currentRecordOffset >= 0) {
               state.set(currentRecordIndex, currentRecordOffset);
               return true;
            }
         }
      } else {
         // Slot i describes the current record; each record the offset overflows is subtracted,
         // and the walk moves on until the offset fits or the master runs out of slots.
         i = currentRecordIndex - 1;

         while(i < this.master.getEntryCount()) {
            try {
               int recordEntries = this.master.readUnsignedShortAt(i);
               if (currentRecordOffset < recordEntries) {
                  state.set(currentRecordIndex, currentRecordOffset);
                  return true;
               }

               currentRecordOffset -= recordEntries;
               ++currentRecordIndex;
               ++i;
            } catch (EOFException e) {
               Log.log(8, "");
               return false;
            }
         }
      }

      // Reached when stepping back exhausts record 1 or stepping forward exhausts the last slot.
      return false;
   }

   /**
    * seekCurrent, seekNext and seekPrevious advance a copy, so they only report whether the
    * current, next or previous position exists and leave state unchanged; next and previous move
    * state itself.
    */
   public boolean seekCurrent(IndexState state) throws IndexException {
      return this.advance(state.copy(), 0);
   }

   public boolean seekNext(IndexState state) {
      return this.advance(state.copy(), 1);
   }

   public boolean seekPrevious(IndexState state) {
      return this.advance(state.copy(), -1);
   }

   public boolean next(IndexState state) {
      return this.advance(state, 1);
   }

   public boolean previous(IndexState state) {
      return this.advance(state, -1);
   }

   /**
    * Converts the key to the master's sort form before searching: sort characters for UTF-16
    * indexes, a ligature-aware sort key when the master declares ligatures, and plain characters
    * otherwise.
    */
   public boolean search(String key, IndexState state, boolean firstEntry, boolean lowerBound) throws IndexException {
      char[] keyChars = null;
      if (this.master.isUtf16) {
         keyChars = this.master.toSortChars(key);
      } else if (this.master.ligatureCount > 0) {
         keyChars = this.master.toSortKey(key);
      } else {
         keyChars = key.toCharArray();
      }

      return this.searchChars(keyChars, state, firstEntry, lowerBound);
   }

   /**
    * Searches on two levels: the master picks the record, then that record's reader picks the
    * entry. state is set to the found position even on a miss; true means the entry there compares
    * equal to the key. With firstEntry false, lowerBound true moves to the first of a run of equal
    * entries and lowerBound false moves to the last.
    */
   private boolean searchChars(char[] keyChars, IndexState state, boolean firstEntry, boolean lowerBound) throws IndexException {
      boolean success = false;

      int entryIndex;
      try {
         entryIndex = this.master.searchEntry(keyChars, this.master);
         // A key past the master's last slot is clamped to the last record, so the inner search
         // still runs on an existing record.
         if (entryIndex >= this.master.entryCount) {
            entryIndex = this.master.entryCount - 1;
         }

         // Master slot k describes record-index record k+1, as in advance.
         int recordIndex = entryIndex + 1;
         this.loadRecordIndex(recordIndex);
         entryIndex = this.recordIndex.searchEntry(keyChars, this.master);
         state.set(recordIndex, entryIndex);
         // An insertion point past the record's end has no entry to compare, so the search reports
         // no match and leaves state there.
         if (entryIndex >= this.recordIndex.entryCount) {
            return false;
         }

         success = this.recordIndex.compareAt(keyChars, entryIndex, this.master) == 0;
      } catch (EOFException e) {
         throw new IndexException("An error occur during the search");
      }

      if (success && !firstEntry) {
         boolean endOfEntries = false;
         // sameEntry moves the state it is given even when the neighbour differs, so the walk runs
         // on a copy and state takes each step only after the neighbour proved equal.
         IndexState previousState = state.copy();

         while(!endOfEntries) {
            try {
               // lowerBound true steps backwards, false steps forwards.
               endOfEntries = !this.sameEntry(previousState, !lowerBound);
            } catch (EOFException e) {
               Log.log(8, "must not be", e);
               endOfEntries = true;
            }

            if (!endOfEntries) {
               state.copyFrom(previousState);
            }
         }
      }

      return success;
   }

   /**
    * Collects into results each entry equal to searchString (lowercased with locale when
    * ignoreCase). With doInflection it then adds entries reached by stems or by rules, depending
    * on getInflectionMode. Returns true if the exact search or an inflection search matched;
    * errors during collection or inflection are logged and the results found so far are kept.
    */
   public boolean lookup(String searchString, Vector results, boolean doInflection, boolean ignoreCase, Locale locale) throws IndexException {
      IndexState lookupState = new IndexState();
      IndexEntryControl control = new IndexEntryControl(this);
      String s = searchString;
      if (ignoreCase) {
         s = searchString.toLowerCase(locale);
      }

      boolean matchFound = false;
      // firstEntry false with lowerBound true lands on the first equal entry, and collectEntries
      // walks forwards from there.
      if (this.search(s, lookupState, false, true)) {
         matchFound = true;

         try {
            this.collectEntries(lookupState, 2, results, control);
         } catch (IndexException e) {
            Log.log(8, "", e);
         } catch (EOFException e) {
            Log.log(8, "", e);
         }
      }

      if (doInflection) {
         switch(this.getInflectionMode()) {
         case 0:
            break;
         case 1:
            try {
               if (this.searchStems(s, results, control)) {
                  matchFound = true;
               }
            } catch (IndexException e) {
               Log.log(8, "", e);
            } catch (EOFException e) {
               Log.log(8, "", e);
            }
            break;
         case 2:
            try {
               if (this.searchInflectionRules(s, results, control)) {
                  matchFound = true;
               }
            } catch (IndexException e) {
               Log.log(8, "", e);
            } catch (EOFException e) {
               Log.log(8, "", e);
            }
            break;
         default:
            Log.log(8, "not allowed or not supported");
            break;
         }
      }

      return matchFound;
   }

   /**
    * Adds the entry at lookupState and each following entry with an equal key, tagging them with
    * resultType. It works on a copy, and a read error ends the walk instead of propagating.
    */
   private void collectEntries(IndexState lookupState, int resultType, Vector results, IndexEntryControl control) throws IndexException, EOFException {
      IndexEntryControlData.getInstance();
      boolean couldReadPreviousEqual = true;
      IndexState ssText = lookupState.copy();

      while(couldReadPreviousEqual) {
         this.addResult(ssText, results, control, -1, resultType, false);

         try {
            couldReadPreviousEqual = this.sameEntry(ssText, true);
         } catch (EOFException e) {
            Log.log(4, "EOFException StoreAllEqual", e);
            couldReadPreviousEqual = false;
         } catch (IndexException e) {
            Log.log(4, "IndexException StoreAllEqual", e);
            couldReadPreviousEqual = false;
         }
      }

   }

   /**
    * Chooses how lookup inflects. It returns 0 without an inflection index, 1 (stems) when tag 11
    * or tag 7 is found from a fresh start state, otherwise 2 (rules) when tag 27 is found, and
    * otherwise 0. Stems win when both kinds are present.
    */
   private int getInflectionMode() {
      if (this.inflectionIndex == null) {
         return 0;
      } else {
         IndexEntryControl control = new IndexEntryControl(this.inflectionIndex);
         IndexEntryControlData.getInstance();
         // tag 27 is used by the rule search, tags 11 and 7 by the stem search
         IndexState ssInf = new IndexState();
         boolean hasRules = control.matchTag(ssInf, (byte) 27);
         ssInf = new IndexState();
         boolean hasStems = control.matchTag(ssInf, (byte) 11);
         ssInf = new IndexState();
         hasStems |= control.matchTag(ssInf, (byte) 7);
         if (hasStems) {
            return 1;
         } else if (hasRules) {
            return 2;
         } else {
            Log.log(4, "strange but ok...");
            return 0;
         }
      }
   }

   /**
    * Tries suffixes of the word, longest first. For each suffix found in the inflection index, the
    * entry's tag 7 values and then its tag 11 values name replacement texts, and the word minus
    * the suffix plus each text is searched in this index. Matching entries are added as result
    * type 3 unless they carry tag 25.
    */
   private boolean searchStems(String searchString, Vector results, IndexEntryControl control) throws IndexException, EOFException {
      boolean matchFound = false;
      boolean exitLoop = false;
      IndexState ssInf = new IndexState();
      int[] info = new int[0];
      if (this.inflectionIndex == null) {
         return false;
      } else {
         char[] characters = searchString.toCharArray();
         int charactersLength = this.master.effectiveLength(characters);
         // Words of MIN_MATCH characters or fewer are not inflected; longer ones are cut to
         // MAX_MATCH.
         if (charactersLength <= MIN_MATCH) {
            return false;
         } else {
            if (charactersLength > MAX_MATCH) {
               charactersLength = MAX_MATCH;
            }

            IndexEntryControl inflectionControl = new IndexEntryControl(this.inflectionIndex);
            IndexEntryControl inflectionIdentifierControl = new IndexEntryControl(this.inflectionIndex);
            IndexEntryControlData.getInstance();

            // i is the suffix length: it starts two short of the word, so at least two characters
            // stay as prefix, and descends to 0. Example: for walked (6), suffix length 4 is lked
            // with prefix wa, and length 2 is ed with prefix walk.
            for(int i = charactersLength - 2; !exitLoop; --i) {
               char[] lookupChars = new char[i];
               System.arraycopy(searchString.toCharArray(), charactersLength - i, lookupChars, 0, i);
               boolean lookupResult = false;

               try {
                  lookupResult = this.inflectionIndex.searchChars(lookupChars, ssInf, false, true);
               } catch (IndexException e) {
                  Log.log(8, "must not be", e);
                  lookupResult = false;
               }

               if (lookupResult) {
                  IndexState currentState = ssInf.copy();
                  inflectionIdentifierControl.matchTag(currentState, (byte) 24);
                  // the inflections of tag 7 are tried first, then those of tag 11
                  int currentInflection = 7;
                  boolean inflectionsStillFound = true;

                  while(inflectionsStillFound) {
                     IndexState inflectionState = ssInf.copy();
                     // Each pass starts from a fresh copy of the suffix entry's position, so tag
                     // 11 is searched from the same place as tag 7.
                     boolean outOfGlobalInflections = !inflectionControl.matchTag(inflectionState, (byte) currentInflection);
                     if (!outOfGlobalInflections) {
                        info = inflectionControl.readValueArray(true);
                        if (info == null) {
                           outOfGlobalInflections = true;
                        }
                     }

                     boolean badInfo = (currentInflection == 519 && info.length != 2 || currentInflection == 779 && info.length != 3) && !outOfGlobalInflections;
                     Log.logIf(8, badInfo, "");

                     while(!outOfGlobalInflections) {
                        // A value array holds the text length first and the coded record/offset
                        // second; arrays shorter than two are skipped.
                        char[] inflText = info.length >= 2 ? this.inflectionIndex.readInflectionText(info[1], info[0]) : null;
                        if (inflText != null) {
                           // The prefix is the first charactersLength - i characters, e.g. prefix
                           // walk with a text ing gives the stem walking.
                           char[] combinedInflection = new char[charactersLength - i + inflText.length];
                           System.arraycopy(searchString.toCharArray(), 0, combinedInflection, 0, charactersLength - i);
                           System.arraycopy(inflText, 0, combinedInflection, charactersLength - i, inflText.length);
                           String stem = new String(combinedInflection);
                           IndexState ssStem = new IndexState();
                           boolean ok = this.search(stem, ssStem, false, true);

                           while(ok) {
                              // skipIfSeeked true drops entries that carry tag 25; positions
                              // already in results are dropped too.
                              boolean resultAdded = this.addResult(ssStem, results, control, currentInflection, 3, true);
                              if (resultAdded) {
                                 matchFound = true;
                              }

                              try {
                                 ok = this.sameEntry(ssStem, true);
                              } catch (EOFException e) {
                                 ok = false;
                              }
                           }
                        }

                        info = inflectionControl.readValueArray(true);
                        if (info == null) {
                           outOfGlobalInflections = true;
                        }
                     }

                     if (currentInflection == 7) {
                        currentInflection = 11;
                     } else {
                        inflectionsStillFound = false;
                     }
                  }
               }

               // The empty suffix is the last one tried.
               if (i == 0) {
                  exitLoop = true;
               }
            }

            return matchFound;
         }
      }
   }

   /**
    * Writes the first num characters of src into dst starting at dOff, in reverse order; e.g. abc
    * with dOff 1 gives dst[1] c, dst[2] b, dst[3] a.
    */
   private void reverseCopy(char[] src, int sOff, char[] dst, int dOff, int num) {
      for(int i = 0; i < num; ++i) {
         dst[dOff + num - i - 1] = src[i];
      }

   }

   /**
    * Builds the key for rule kinds 5 to 13: RULE_CHAR_BASE + mark, then 2, then the word without
    * its last mark characters, reversed. For walking with mark 3 that is 13, 2, k, l, a, w, with
    * length 6. A word of mark characters or fewer sets done, so searchRule skips the search.
    */
   private void encodeRule(RuleState state, int mark, char[] ruleBuffer, int ruleBufferSize, char[] key, int keyLength) {
      state.done = false;
      state.minLength = 2;
      ruleBuffer[0] = (char)(RULE_CHAR_BASE + mark);
      ruleBuffer[1] = 2;
      if (keyLength <= mark) {
         state.done = true;
         state.length = state.minLength;
      } else {
         // Caps the key at ruleBufferSize; the kept part is then the word's first ruleBufferSize -
         // 2 characters.
         if (keyLength - mark < ruleBufferSize - 2) {
            state.length = 2 + keyLength - mark;
         } else {
            state.length = ruleBufferSize;
         }

         this.reverseCopy(key, 0, ruleBuffer, 2, state.length - 2);
      }

   }

   /**
    * True for the rule markers 1 to 4 and for the counted characters 10 to 19.
    */
   private final boolean isControlChar(char c) {
      return c == 2 || c == 3 || c == 1 || c == 4 || c >= RULE_CHAR_BASE && c <= RULE_CHAR_MAX;
   }

   /**
    * Builds the search key for rule kind inflectionIndex (0 to 22) in ruleBuffer. It then scans
    * the inflection index for rule entries that start with that key, shortening the key one
    * character at a time, and passes each entry to matchInflection, which may add results. Returns
    * true if any did.
    */
   private boolean searchRule(int inflectionIndex, char[] key, IndexState ssSearch, Vector results, IndexEntryControl resultControl, IndexEntryControl inflectionControl) throws IndexException, EOFException {
      boolean success = false;
      int keyLength = key.length;
      char[] ruleBuffer = new char[RULE_BUFFER_SIZE];
      RuleState state = new RuleState();
      state.done = false;
      state.minLength = 1;
      switch(inflectionIndex) {
      // Kind 0 searches marker 2 followed by the whole word reversed, and kind 2 searches marker 1
      // followed by the word as is; kinds 1, 3 and 4 search a single marker character.
      case 0:
         ruleBuffer[0] = 2;
         if (keyLength < RULE_BUFFER_SIZE - 1) {
            state.length = 1 + keyLength;
         } else {
            state.length = RULE_BUFFER_SIZE;
         }

         this.reverseCopy(key, 0, ruleBuffer, 1, state.length - 1);
         break;
      case 1:
         ruleBuffer[0] = 3;
         state.length = 1;
         break;
      case 2:
         ruleBuffer[0] = 1;
         if (keyLength < RULE_BUFFER_SIZE - 1) {
            state.length = 1 + keyLength;
         } else {
            state.length = RULE_BUFFER_SIZE;
         }

         System.arraycopy(key, 0, ruleBuffer, 1, state.length - 1);
         break;
      case 3:
         ruleBuffer[0] = 4;
         state.length = 1;
         break;
      case 4:
         ruleBuffer[0] = 10;
         state.length = 1;
         break;
      // Kinds 5 to 13 use encodeRule with marks 1 to 9.
      case 5:
         this.encodeRule(state, 1, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      case 6:
         this.encodeRule(state, 2, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      case 7:
         this.encodeRule(state, 3, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      case 8:
         this.encodeRule(state, 4, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      case 9:
         this.encodeRule(state, 5, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      case 10:
         this.encodeRule(state, 6, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      case 11:
         this.encodeRule(state, 7, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      case 12:
         this.encodeRule(state, 8, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      case 13:
         this.encodeRule(state, 9, ruleBuffer, RULE_BUFFER_SIZE, key, keyLength);
         break;
      // Kinds 14 to 22 search a counted character from 11 to 19 followed by marker 3; with
      // minLength 2 the loop runs once, at length 2.
      case 14:
         ruleBuffer[0] = 11;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
         break;
      case 15:
         ruleBuffer[0] = 12;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
         break;
      case 16:
         ruleBuffer[0] = 13;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
         break;
      case 17:
         ruleBuffer[0] = 14;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
         break;
      case 18:
         ruleBuffer[0] = 15;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
         break;
      case 19:
         ruleBuffer[0] = 16;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
         break;
      case 20:
         ruleBuffer[0] = 17;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
         break;
      case 21:
         ruleBuffer[0] = 18;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
         break;
      case 22:
         ruleBuffer[0] = 19;
         ruleBuffer[1] = 3;
         state.length = 2;
         state.minLength = 2;
      }

      // Tries lengths from state.length down to minLength + 1, or just once when the key starts at
      // or below minLength; e.g. kind 0 on abc tries 2 c b a, then 2 c b, then 2 c.
      if (!state.done) {
         do {
            char[] ruleKeyBuffer = new char[state.length];
            System.arraycopy(ruleBuffer, 0, ruleKeyBuffer, 0, state.length);
            // Positions ssSearch at the first entry not below the key; seekCurrent then checks the
            // position without moving it.
            this.inflectionIndex.searchChars(ruleKeyBuffer, ssSearch, false, true);
            boolean firstResult = this.inflectionIndex.seekCurrent(ssSearch);

            while(firstResult) {
               char[] ruleValue = Arrays.bytesToChars(this.inflectionIndex.getRecordBytes(ssSearch));
               int ruleValueLength = ruleValue.length;
               // Once the key is longer than its minimum, an entry that continues past the key
               // with an ordinary character ends the scan for this length.
               if (state.length > state.minLength && state.length < ruleValueLength && !this.isControlChar(ruleValue[state.length])) {
                  break;
               }

               // Only the entry's first state.length characters are compared with the key, using
               // the master's collation; the first entry that differs ends the scan.
               if (state.length < ruleValueLength) {
                  ruleValueLength = state.length;
               }

               char[] matchKey = new char[ruleValueLength];
               System.arraycopy(ruleValue, 0, matchKey, 0, ruleValueLength);
               if (this.master.compareChars(matchKey, ruleKeyBuffer) != 0) {
                  break;
               }

               if (this.matchInflection(key, results, ssSearch, inflectionControl, resultControl)) {
                  success = true;
               }

               firstResult = this.inflectionIndex.next(ssSearch);
            }

            // Dropping the last key character widens the match to shorter word endings.
            --state.length;
         } while(state.length > state.minLength);
      }

      return success;
   }

   private void reverse(char[] text) {
      for(int i = 0; i < text.length / 2; ++i) {
         char tmp = text[text.length - i - 1];
         text[text.length - i - 1] = text[i];
         text[i] = tmp;
      }

   }

   /**
    * Applies a rule string to word. Characters before the first 2, 3 or 10..19 form a head of
    * markers 1 and 4 and literals. The rest is a tail read against the word's end: 2 and 3 switch
    * between appending the rule's literals and consuming (and, with word2RuleMatching, checking)
    * word characters, while 10..19 copy that many word characters. The result is built back to
    * front and reversed; null means the word did not fit the rule.
    */
   private char[] applyRule(boolean forward, char[] word, char[] rule, boolean word2RuleMatching) {
      boolean result = true;
      int wordLength = word.length;
      int ruleLength = rule.length;
      if (word == null) {
         return null;
      } else if (rule == null) {
         char[] c = new char[word.length];
         System.arraycopy(word, 0, c, 0, word.length);
         return c;
      } else {
         int ruleCopyLength = 0;
         int wordCopyLength = 0;
         boolean copyRule = false;
         int copyRuleEnd = ruleLength;

         // Counts the head's literals. After 4 in forward mode or 1 in reverse mode they count
         // toward wordCopyLength, the word's leading characters that are left out and checked when
         // matching; otherwise they count toward ruleCopyLength, characters put in front of the
         // result.
         for(int j = 0; j < ruleLength; ++j) {
            if (rule[j] == 2 || rule[j] == 3 || rule[j] >= RULE_CHAR_BASE && rule[j] <= RULE_CHAR_MAX) {
               copyRuleEnd = j;
               break;
            }

            if (rule[j] == 4) {
               copyRule = forward;
            } else if (rule[j] == 1) {
               copyRule = forward ^ true;
            } else if (copyRule) {
               ++wordCopyLength;
            } else if (!copyRule) {
               ++ruleCopyLength;
            }
         }

         StringBuffer sb = new StringBuffer();
         int wordPos = 0;
         boolean forwardMode = false;

         int count;
         // Tail pass. Reverse mode with matching, rule 2 d e and word walked: 2 selects reverse
         // mode, d and e are checked against the word's last two characters and consumed, and klaw
         // is appended, so reversing gives walk. Forward mode with word walk appends d and e, then
         // klaw, giving walked.
         for(count = copyRuleEnd; count < ruleLength; ++count) {
            int i;
            if (rule[count] == 3) {
               forwardMode = forward ^ true;
            } else if (rule[count] == 2) {
               forwardMode = forward;
            } else if (rule[count] >= RULE_CHAR_BASE && rule[count] <= RULE_CHAR_MAX) {
               i = rule[count] - RULE_CHAR_BASE;

               for(int k = 0; k < i && wordLength > wordPos; ++k) {
                  sb.append(word[wordLength - wordPos - 1]);
                  ++wordPos;
               }
            } else if (forwardMode) {
               sb.append(rule[count]);
            } else {
               if (word2RuleMatching && (wordPos >= wordLength || word[wordLength - wordPos - 1] != rule[count])) {
                  result = false;
               }

               ++wordPos;
            }
         }

         if (!result) {
            return null;
         } else {
            // Appends the unconsumed word characters, last first, leaving out the first
            // wordCopyLength.
            for(count = wordPos; count + wordCopyLength < wordLength; ++count) {
               sb.append(word[wordLength - count - 1]);
            }

            boolean appendRule = false;
            int ruleMarkerEnd;
            // Finds the first head marker that enables prepending; ruleMarkerEnd stops one past
            // it, where the literals to prepend begin.
            for(ruleMarkerEnd = 0; ruleMarkerEnd < copyRuleEnd && !appendRule; ++ruleMarkerEnd) {
               if (rule[ruleMarkerEnd] == 1) {
                  appendRule = forward;
               } else if (rule[ruleMarkerEnd] == 4) {
                  appendRule = forward ^ true;
               }
            }

            // The literals are appended last first, so the final reversal puts them at the front
            // in rule order.
            if (appendRule) {
               for(count = 0; count < ruleCopyLength; ++count) {
                  sb.append(rule[ruleCopyLength + ruleMarkerEnd - count - 1]);
               }
            }

            // With matching, the word's leading wordCopyLength characters must equal the literals
            // after the marker that enabled word copying, or the result is null.
            if (word2RuleMatching) {
               copyRule = false;
               int wordMarkerEnd;
               for(wordMarkerEnd = 0; wordMarkerEnd < copyRuleEnd && !copyRule; ++wordMarkerEnd) {
                  if (rule[wordMarkerEnd] == 1) {
                     copyRule = forward ^ true;
                  } else if (rule[wordMarkerEnd] == 4) {
                     copyRule = forward;
                  }
               }

               if (copyRule) {
                  for(count = 0; count < wordCopyLength; ++count) {
                     if (count >= wordLength || word[count] != rule[wordMarkerEnd + count]) {
                        result = false;
                     }
                  }
               }

               if (!result) {
                  return null;
               }
            }

            char[] Result = sb.toString().toCharArray();
            this.reverse(Result);
            return Result;
         }
      }
   }

   /**
    * Forward mode appends rule literals without checking the word; reverse mode consumes them and
    * requires the word to match.
    */
   private char[] applyRuleForward(char[] word, char[] rule) {
      return this.applyRule(true, word, rule, false);
   }

   private char[] applyRuleReverse(char[] word, char[] rule) {
      return this.applyRule(false, word, rule, true);
   }

   /**
    * For a rule entry that carries tag 27, undoes the rule on text to get a stem and searches the
    * stem in this index. A stem entry is added as result type 3 when one of its tag 42 reference
    * ids also appears among the rule entry's tag 27 values. Returns true when such an entry is
    * found, even if it was already in results.
    */
   private boolean matchInflection(char[] text, Vector results, IndexState ssSearch, IndexEntryControl inflectionControl, IndexEntryControl resultControl) throws IndexException, EOFException {
      boolean result = false;
      IndexState ssRules = new IndexState();
      IndexEntryControlData.getInstance();
      int textLength = text.length;
      IndexState ssHasInfl = ssSearch.copy();
      boolean ok = false;
      if (inflectionControl.matchTag(ssHasInfl, (byte) 27)) {
         char[] param = Arrays.bytesToChars(this.inflectionIndex.getRecordBytes(ssSearch));
         char[] rule = this.applyRuleReverse(text, param);
         if (rule != null && rule.length > 0) {
            String stem = "";
            // text holds one encoded byte per character, so the stem is turned back into bytes and
            // decoded with UTF-8 or CP-1252, the same way searchInflectionRules encoded it.
            byte[] sBytes = Arrays.charsToBytes(rule);
            if (this.master.isUtf16) {
               stem = UnicodeUtils.decodeString(sBytes, 0, sBytes.length, UnicodeUtils.CP_UTF8);
            } else {
               stem = UnicodeUtils.decodeString(sBytes, 0, sBytes.length, UnicodeUtils.CP_1252);
            }

            ok = this.search(stem, ssRules, false, true);
         }

         if (ok) {
            boolean inflectionMatchesWord = false;

            do {
               IndexState ssIdRevInf = ssRules.copy();
               if (resultControl.matchTag(ssIdRevInf, (byte) 42)) {
                  int[] referenceQuery = new int[0];
                  int[] referenceResult = new int[0];

                  // Each query id from the stem entry is compared with the rule's ids; the inner
                  // loop stops once a rule id exceeds the query id, which relies on both lists
                  // being in ascending order.
                  while(!inflectionMatchesWord && (referenceQuery = resultControl.readValueArray(true)) != null) {
                     int queryReferenceID = referenceQuery[0];

                     while(!inflectionMatchesWord && (referenceResult = inflectionControl.readValueArray(true)) != null) {
                        int inflectionReferenceID = referenceResult[0];
                        if (queryReferenceID == inflectionReferenceID) {
                           inflectionMatchesWord = true;
                        }

                        if (inflectionReferenceID > queryReferenceID) {
                           break;
                        }
                     }

                     // Re-matching tag 27 on a fresh copy of the rule position lets
                     // inflectionControl read the rule's ids from the start for the next query id.
                     IndexState infState2 = ssSearch.copy();
                     inflectionControl.matchTag(infState2, (byte) 27);
                  }
               }

               if (inflectionMatchesWord) {
                  break;
               }

               // Moves to the next stem entry with an equal key until one matches.
               ok = this.sameEntry(ssRules, true);
            } while(ok);

            if (inflectionMatchesWord) {
               this.addResult(ssRules, results, resultControl);
               result = true;
            }
         }
      }

      return result;
   }

   private boolean addResult(IndexState result, Vector results, IndexEntryControl control) throws IndexException, EOFException {
      return this.addResult(result, results, control, -1, 3, false);
   }

   /**
    * Adds a copy of result unless skipIfSeeked is set and tag 25 is found, or an entry at the same
    * location is already in results; returns whether it was added. The stored mode is 2 for exact
    * lookups and 3 for inflected ones.
    */
   private boolean addResult(IndexState result, Vector results, IndexEntryControl resultControl, int usedInflection, int inflectionMode, boolean skipIfSeeked) throws IndexException, EOFException {
      boolean sameResult = false;
      IndexEntryControlData.getInstance();
      IndexState sealed = result.copy();
      boolean seeked = resultControl.seekTag(sealed, (byte) 25);
      if (skipIfSeeked && seeked) {
         return false;
      } else {
         for(int l = 0; l < results.size(); ++l) {
            IndexStateSearchResult old = (IndexStateSearchResult)results.elementAt(l);
            IndexState skip = old.state;
            if (sealed.sameLocation(skip)) {
               sameResult = true;
            }
         }

         if (!sameResult) {
            results.addElement(new IndexStateSearchResult(sealed, inflectionMode));
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Encodes the word's effective prefix to bytes, UTF-8 for UTF-16 indexes and CP-1252 otherwise,
    * one byte per char. It then tries the 23 rule kinds in order, reusing ssSearch, which each
    * search inside searchRule sets afresh.
    */
   private boolean searchInflectionRules(String searchString, Vector results, IndexEntryControl resultControl) throws IndexException, EOFException {
      IndexState ssSearch = new IndexState();
      boolean result = false;
      if (this.inflectionIndex == null) {
         Log.log(8, "inflection index not loaded");
         return false;
      } else {
         char[] searchChars = searchString.toCharArray();
         int searchKeyLength = this.master.effectiveLength(searchChars);
         IndexEntryControl ruleControl = new IndexEntryControl(this.inflectionIndex);
         char[] encodedSearchKey = null;
         if (this.master.isUtf16) {
            encodedSearchKey = Arrays.bytesToChars(UnicodeUtils.encode(searchString.substring(0, searchKeyLength), UnicodeUtils.CP_UTF8));
         } else {
            encodedSearchKey = Arrays.bytesToChars(UnicodeUtils.encode(searchString.substring(0, searchKeyLength), UnicodeUtils.CP_1252));
         }

         for(int i = 0; i < 23; ++i) {
            if (this.searchRule(i, encodedSearchKey, ssSearch, results, resultControl, ruleControl)) {
               result = true;
            }
         }

         return result;
      }
   }

   /**
    * Reads the entry at state, moves state one step forwards or backwards, and compares the two
    * entries with the master's collation. Once the step succeeds, state stays moved even when the
    * entries differ, so callers that need the old position pass a copy.
    */
   private boolean sameEntry(IndexState state, boolean forwards) throws IndexException, EOFException {
      this.selectRecord(state);
      byte[] entryA = this.recordIndex.readBytes(state.recordOffset, this.master);
      if (entryA == null) {
         return false;
      } else {
         if (forwards) {
            if (!this.next(state)) {
               return false;
            }
         } else if (!this.previous(state)) {
            return false;
         }

         this.selectRecord(state);
         byte[] entryB = this.recordIndex.readBytes(state.recordOffset, this.master);
         if (entryB == null) {
            return false;
         } else {
            return this.master.compare(entryA, entryB) == 0;
         }
      }
   }

   /**
    * Decodes length bytes of a text record with the master's encoding. Example: base record 100
    * and 5 master slots, with coded value 131088 (2 * 65536 + 16), read record 100 + 6 + 2 = 108
    * from offset 16. Record numbers not below master.getIndexFlags() give null.
    */
   private char[] readInflectionText(int codedValue, int length) {
      byte[] inflectionBytes = null;
      char[] inflectionChars = null;
      // high 16 bits select the text record, low 16 bits the offset inside it
      int inflectionRecordMask = 65535;
      int inflectionRecordNumber = codedValue >>> 16;
      int inflectionRecordOffset = codedValue & inflectionRecordMask;
      if (inflectionRecordNumber >= this.master.getIndexFlags()) {
         return null;
      } else {
         int absoluteRecordNumber = inflectionRecordNumber + (this.master.getEntryCount() + 1) + this.baseRecord;
         // Rereads only when a different text record is needed; readText shares the same cache.
         if (absoluteRecordNumber != this.bufferRecord) {
            this.bufferRecord = absoluteRecordNumber;
            this.recordBuffer = this.pdb.readRecord(this.bufferRecord);
         }

         // Rejects a negative length and any span going past the record's end.
         if (this.recordBuffer == null || length < 0 || length > this.recordBuffer.length - inflectionRecordOffset) {
            Log.log(8, "must not be");
            return null;
         } else {
            inflectionBytes = new byte[length];
            for(int i = 0; i < length; ++i) {
               inflectionBytes[i] = this.recordBuffer[inflectionRecordOffset + i];
            }

            String inflectionString = UnicodeUtils.decodeString(inflectionBytes, 0, inflectionBytes.length, this.master.encoding);
            inflectionChars = inflectionString.toCharArray();
            return inflectionChars;
         }
      }
   }

   /**
    * Uses the same addressing as readInflectionText, but the length is a variable-length integer
    * stored at the offset, with the text after it. The position is read back after readVarInt so
    * that decoding starts past the length.
    */
   char[] readText(int codedValue) throws EOFException {
      char[] textChars = null;
      // high 16 bits select the text record, low 16 bits the offset inside it
      int inflectionRecordMask = 65535;
      int inflectionRecordNumber = codedValue >>> 16;
      int inflectionRecordOffset = codedValue & inflectionRecordMask;
      if (inflectionRecordNumber >= this.master.getIndexFlags()) {
         return null;
      } else {
         int absoluteRecordNumber = inflectionRecordNumber + (this.master.getEntryCount() + 1) + this.baseRecord;
         if (absoluteRecordNumber != this.bufferRecord) {
            this.bufferRecord = absoluteRecordNumber;
            this.recordBuffer = this.pdb.readRecord(this.bufferRecord);
         }

         if (this.recordBuffer == null || inflectionRecordOffset >= this.recordBuffer.length) {
            Log.log(8, "must not be");
            return null;
         }

         ByteDataInputStream byteData = new ByteDataInputStream(this.recordBuffer, true);
         byteData.setPosition(inflectionRecordOffset);
         int length = byteData.readVarInt();
         inflectionRecordOffset = byteData.getPosition();
         // A negative length, or one running past the record, gives null.
         if (length < 0 || length > this.recordBuffer.length - inflectionRecordOffset) {
            Log.log(8, "must not be");
            return null;
         } else {
            String inflectionString = byteData.decodeAt(inflectionRecordOffset, length, this.master.encoding);
            textChars = inflectionString.toCharArray();
            return textChars;
         }
      }
   }

   /**
    * Returns the current reader when physicalRecord is the loaded record. Otherwise it builds a
    * separate reader without touching currentRecord or recordIndex, so an ongoing search position
    * is not disturbed.
    */
   IndexReader openRecordIndex(int physicalRecord) throws IndexException {
      if (physicalRecord == this.currentRecord) {
         return this.recordIndex;
      } else {
         byte[] xrec = this.pdb.readRecord(this.baseRecord + physicalRecord);
         if (xrec == null) {
            throw new IndexException("bad record index");
         } else {
            IndexReader recIndex = new IndexReader(xrec);
            if (!recIndex.verifyHeader()) {
               throw new IndexException("index init exception");
            } else {
               return recIndex;
            }
         }
      }
   }

   /**
    * Loads the state's record and reads its entry as a string; a truncated record gives null.
    */
   public String getKey(IndexState state) throws IndexException {
      this.selectRecord(state);

      try {
         String n = this.recordIndex.readString(state.recordOffset, this.master);
         return n;
      } catch (EOFException e) {
         Log.log(8, "error");
         return null;
      }
   }

   /**
    * Returns the raw entry bytes rather than a string; searchRule and matchInflection read rule
    * values this way.
    */
   public byte[] getRecordBytes(IndexState state) throws IndexException {
      this.selectRecord(state);

      try {
         byte[] b = this.recordIndex.readBytes(state.recordOffset, this.master);
         return b;
      } catch (EOFException e) {
         Log.log(8, "error");
         return null;
      }
   }

   /**
    * Returns a fresh IndexState advanced by numEntries, or null when that position does not exist.
    */
   public IndexState getState(int numEntries) {
      IndexState ssStart = new IndexState();
      if (!this.advance(ssStart, numEntries)) {
         ssStart = null;
      }

      return ssStart;
   }

   /**
    * Counts the entries in the records before the state's record, plus its offset; e.g. with
    * counts 5, 7, 4, record 3 offset 2 gives 5 + 7 + 2 = 14. Returns -1 for a record below 1 or a
    * truncated master.
    */
   public int absoluteOffset(IndexState state) {
      if (state.recordIndex <= 0) {
         Log.log(8, "error the state is incorrect for makeXlink method");
         return -1;
      } else {
         int res = state.recordOffset;

         try {
            for(int j = 1; j < state.recordIndex; ++j) {
               res += this.master.readUnsignedShortAt(j - 1);
            }

            return res;
         } catch (EOFException e) {
            Log.log(8, "EOFException when trying to execute makeXlink method");
            return -1;
         }
      }
   }

   /**
    * The master's record number; record-index and text records are located relative to it.
    */
   public int getTableIndex() {
      return this.baseRecord;
   }

   /**
    * Record numbers read out of the index (readRecord) count from this offset.
    */
   public void setOffset(int offset) {
      this.recordOffset = offset;
   }

   /**
    * The code page of the index's strings, when it differs from the one in its master header.
    */
   public void setEncoding(int encoding) {
      this.master.encoding = encoding;
   }

   /**
    * Unlike the record-index reads, which add baseRecord, this read adds only recordOffset.
    */
   byte[] readRecord(int recordId) {
      return this.pdb.readRecord(recordId + this.recordOffset);
   }

   /**
    * Key state for one searchRule call: length is how many ruleBuffer characters are searched,
    * minLength is the bound it shrinks towards, and done skips the search.
    */
   private class RuleState {
      public int length;
      public int minLength;
      public boolean done;

      private RuleState() {
      }
   }
}
