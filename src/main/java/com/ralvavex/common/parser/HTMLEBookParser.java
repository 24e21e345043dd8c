/*
 * Turns the bytes of an EBook into a stream of parse entities by driving an EBookLexer over the
 * HTML lexing table. Callers must call one of the seek methods first, then call next repeatedly.
 * next either replays a closing tag queued earlier or lexes one entity through parse_one_entity,
 * applies the table-flattening and no-ncx skipping rules, and for tags asks interpretTagStack
 * whether the tag is accepted against the EBookDTD and the open tags. Accepted tags are pushed
 * onto or popped from the tag stack and the parallel style stack. getTag, getText,
 * getTagsProperties and getStyle then read the result of the last next call, and saveState writes
 * the position and open tag ids as bytes.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.library.reader.ActiveArea;
import com.ralvavex.common.library.reader.bookreader.EBook;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.parser.styles.StyleDescriptor;
import com.ralvavex.common.parser.styles.StyleStack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Parse progress lives in instance fields shared by next, parse_one_entity and interpretTagStack.
 * The table and ncx switches are static, so they apply to every instance at once.
 */
public class HTMLEBookParser
  extends EBookParser
{
  /**
   * Static, so every parser shares this flag. The constructor and both seek methods reset it
   * to true.
   */
  public static boolean tableFlatteningActive = true;
  /**
   * Offsets of table tags whose content is skipped. When a seek offset or an opening table tag (id
   * 44) matches an entry, tableFlatteningActive goes false and next swallows flow tags until a
   * closing table tag.
   */
  private Vector flattenTableIds = new Vector();
  private static final boolean debugEnabled = false;
  /**
   * Only the constructor writes this: true for header version below 2, otherwise false.
   */
  private static boolean legacyInlineTables = false;
  /**
   * When false, next skips every entity 6 by calling itself again, so such entities never reach
   * the caller.
   */
  private boolean emitEntities = false;
  /**
   * When true, a tag 37 whose attribute 111 equals "no-ncx-support" is skipped together with
   * everything up to its matching closing tag.
   */
  private static boolean ncxSupportEnabled = true;
  /**
   * Set through setMultiJumpTableMode. interpretTagStack reads it to report entity 8 when it drops
   * a flow tag.
   */
  private boolean tableDisabledPending = false;
  public static final int ENTITY_NONE = 0;
  public static final int ENTITY_TEXT = 1;
  public static final int ENTITY_TAG = 2;
  public static final int ENTITY_TAG_END = 3;
  public static final int ENTITY_COMMENT = 4;
  public static final int ENTITY_SCRIPT = 5;
  public static final int ENTITY_EOF = 6;
  /**
   * Carries lexing context between parse_one_entity calls. 1 means the next call starts inside a
   * closing tag after a script body, 5 means it starts in script lexing, and 0 means neither.
   */
  private int lexState;
  boolean scriptPending = false;
  /**
   * Tag ids of the open elements, with the top at level 0 for getStackTagAt. next pushes and pops
   * it together with styleStack, but it pushes a style only when baseStyle is non-null.
   */
  private TagStack tagStack = new TagStack();
  private StyleStack styleStack = new StyleStack();
  private StyleDescriptor baseStyle;
  /**
   * Closing tags queued by interpretTagStack for implicit closes. next hands them out from
   * pendingIndex before it lexes any new input.
   */
  private TagStack pendingTags = new TagStack();
  private int pendingIndex = 0;
  /**
   * Stacks change only for tags lexed past this position. -1 means every tag updates the stacks.
   */
  private int flattenLimit;
  private int lastEntity;
  private short pendingTag;
  private boolean pendingIsClosing;
  private boolean pendingIsEmpty;
  private AttributeStack attributes = new AttributeStack();
  /**
   * Set by parse_one_entity. A non-zero value at the start of next is a tag held back while queued
   * closes were replayed.
   */
  private short currentTag;
  private boolean inClosingTag;
  private boolean emptyTag;
  private final StrDescriptor textBuffer = new StrDescriptor();
  /**
   * Single-element arrays so checkEntityChar can update them in place. Together they track how
   * many text pieces in a row were deferred, up to 5.
   */
  boolean[] ampersandFlag = { false };
  int[] entityCount = { 0 };
  
  public HTMLEBookParser(EBook book)
  {
    // The field is static, so each new parser overwrites it for all existing parsers.
    legacyInlineTables = (book.header.version < 2);
    flattenTableIds.removeAllElements();
    tableFlatteningActive = true;
    lexer = new EBookLexer(book);
    lexer.initLexer(LexingTables.htmlTable);
    flattenLimit = -1;
  }
  
  public void setEmitEntities(boolean emit)
  {
    emitEntities = emit;
  }
  
  public static void setNcxSupport(boolean support)
  {
    ncxSupportEnabled = support;
  }
  
  /**
   * Classifies the book once and caches the result in the header parse state. 0 means not yet
   * probed, 1 is set before the probe so it is never repeated, and 2 means HTML. The probe reads
   * entities until the first entity 0, 1, 5 or 2, so other entities are passed over. The book
   * counts as HTML only when that first stop is tag id 1. For example, a book whose first entity
   * is 1 stays at state 1 and returns false.
   */
  public static boolean isHtml(EBook book)
  {
    if (book.header.getParseState() == 0)
    {
      book.header.setParseState(1);
      EBookParser parser = new HTMLEBookParser(book);
      parser.seek(0, false, null);
      boolean done = false;
      do
      {
        int entity = parser.next();
        switch (entity)
        {
        case 0: 
          done = true;
          break;
        case 1: 
        case 5: 
          done = true;
          break;
        case 2: 
          boolean[] isClosing = { false };
          boolean[] isEmpty = { false };
          short tagId = parser.getTag(isClosing, isEmpty);
          done = true;
          if (tagId == 1) {
            book.header.setParseState(2);
          }
          break;
        default: 
          break;
        }
      } while (!done);
    }
    return book.header.getParseState() == 2;
  }
  
  /**
   * Full reset that discards both stacks and the queued closes. For a non-zero offset, it seeds
   * tag ids 1 then 2 with two copies of the base style, so parsing resumes as if inside those
   * elements. With bodyMode, it also moves the lexer to the next tag and returns whether that
   * succeeded. Otherwise it returns true.
   */
  @Override
  public boolean seek(int startOffset, boolean bodyMode, StyleDescriptor baseStyle)
  {
    tagStack.removeAllElements();
    pendingTags.removeAllElements();
    pendingIndex = 0;
    styleStack.removeAllElements();
    this.baseStyle = baseStyle;
    currentTag = 0;
    // Starts current() at 4 until next records a real entity.
    lastEntity = 4;
    clearText();
    clearAttributes();
    lexer.clearLexParts();
    lexer.setPosition(startOffset);
    lexState = 0;
    scriptPending = false;
    tableDisabledPending = false;
    tableFlatteningActive = true;
    // Starting exactly at a listed table offset begins in skipping mode.
    for (int i = 0; i < flattenTableIds.size(); i++) {
      if (startOffset == ((Integer)flattenTableIds.elementAt(i)).intValue()) {
        tableFlatteningActive = false;
      }
    }
    flattenLimit = -1;
    if (startOffset != 0)
    {
      tagStack.pushTagId((short)1);
      tagStack.pushTagId((short)2);
      styleStack.push(new StyleDescriptor(baseStyle));
      styleStack.push(new StyleDescriptor(baseStyle));
      return (!bodyMode) || (lexer.advanceToNextTag());
    }
    return true;
  }
  
  /**
   * Resumes from a saved point and adopts the caller's stack objects instead of clearing them, so
   * later next calls push and pop those same objects. Unlike the other seek, it leaves lastEntity
   * and scriptPending as they were.
   */
  @Override
  public void seek(int startOffset, int limit, StyleDescriptor baseStyle, TagStack tagStack, StyleStack styleStack)
  {
    tableDisabledPending = false;
    tableFlatteningActive = true;
    for (int i = 0; i < flattenTableIds.size(); i++) {
      if (startOffset == ((Integer)flattenTableIds.elementAt(i)).intValue()) {
        tableFlatteningActive = false;
      }
    }
    pendingTags.removeAllElements();
    pendingIndex = 0;
    this.baseStyle = baseStyle;
    currentTag = 0;
    clearText();
    clearAttributes();
    lexer.clearLexParts();
    // Tags at or before limit leave the stacks unchanged, because the stacks passed in already
    // describe that range. next lowers the limit when tag 44 appears inside it.
    flattenLimit = limit;
    lexer.setPosition(startOffset);
    lexState = 0;
    // Compares the stacks being replaced, then the incoming ones. A size mismatch is only logged.
    Log.logIf(8, this.tagStack.size() != this.styleStack.size(), "ERROR " + this.tagStack.size() + " " + this.styleStack.size());
    Log.logIf(8, tagStack.size() != styleStack.size(), "ERROR");
    this.tagStack = tagStack;
    this.styleStack = styleStack;
  }
  
  @Override
  public int getPosition()
  {
    return lexer.getCurrentPosition();
  }
  
  /**
   * An id that is already listed is logged and not added again.
   */
  public void flattenTable(int flattenTableId)
  {
    if (!flattenTableIds.contains(new Integer(flattenTableId))) {
      flattenTableIds.addElement(new Integer(flattenTableId));
    } else {
      Log.log(4, "A table to flatten ID was added while it is already present in the table to flatten array - Should never occur!");
    }
  }
  
  /**
   * An instance method, but it writes the static flag and so affects every parser.
   */
  public void setFlattenTables(boolean tableFlatteningActive)
  {
    HTMLEBookParser.tableFlatteningActive = tableFlatteningActive;
  }
  
  /**
   * Returns one entity code. It returns 2 for a tag, which getTag then reads, and 4 when input was
   * consumed with nothing to report. 8 comes from interpretTagStack. Codes 0, 1, 3, 5, 6 and 7
   * from parse_one_entity are passed through and recorded for current().
   */
  @Override
  public int next()
  {
    // Replay closing tags queued by interpretTagStack first
    if (pendingIndex != pendingTags.size())
    {
      pendingIsClosing = true;
      pendingTag = pendingTags.getTagIdAtIndex(pendingIndex++);
      pendingIsEmpty = false;
      if (pendingIndex == pendingTags.size())
      {
        pendingTags.removeAllElements();
        pendingIndex = 0;
      }
      // A queued close changes the stacks only past flattenLimit, the same rule applied to lexed
      // tags below. Each pop is guarded against an empty stack.
      if (getPosition() > flattenLimit)
      {
        if (tagStack.size() > 0) {
          tagStack.pop();
        }
        if (styleStack.size() > 0) {
          styleStack.pop();
        }
      }
      lastEntity = 2;
      return 2;
    }
    int entity = 0;
    if (currentTag == 0)
    {
      // Position before lexing, passed on to interpretTagStack.
      int startPos = lexer.getCurrentPosition();
      entity = parse_one_entity();
      if (entity != 4) {
        Log.logIf(8, lexer == null, "must not be");
      }
      // In skipping mode every flow tag is swallowed and reported as 4, while non-flow tags and
      // other entities pass through. The closing table tag that switches the mode back is
      // swallowed as well.
      if (!tableFlatteningActive)
      {
        if ((entity == 2) && (EBookDTD.isFlow(currentTag)))
        {
          if ((currentTag == 44) && (inClosingTag))
          {
            Log.logDevFeature("TABLE_FEATURE", "[parser#get_next_entity] Parser was in table disabled mode and a closing table tag was encountered (pos:" + getPosition() + ")- entering in table enabled mode...");
            tableFlatteningActive = true;
          }
          resetTag();
          return 4;
        }
      }
      else if ((entity == 2) && (currentTag == 44))
      {
        int currentPosition = getPosition();
        if (currentPosition <= flattenLimit) {
          flattenLimit = (currentPosition - 1);
        }
        // Only opening table tags at a listed offset switch into skipping mode. That tag itself is
        // swallowed.
        if (!inClosingTag)
        {
          for (int i = 0; i < flattenTableIds.size(); i++) {
            if (currentPosition == ((Integer)flattenTableIds.elementAt(i)).intValue())
            {
              Log.logDevFeature("TABLE_FEATURE", "[parser#get_next_entity] A table which should be flattened was encountered (ID:" + currentPosition + ")- entering table disabled mode...");
              tableFlatteningActive = false;
              resetTag();
              return 4;
            }
          }
        }
      }
      // The skip loop counts nested tag 37 openings and closings and stops at depth 0 or at entity
      // 0. It leaves the matching closing tag in currentTag, so that tag then goes through the
      // normal tag path below.
      if ((ncxSupportEnabled) && (entity == 2) && (currentTag == 37))
      {
        String alias = attributes.getString((short)111);
        int nestingCount = 1;
        if ((alias != null) && (alias.equals("no-ncx-support"))) {
          while ((nestingCount > 0) && (entity != 0))
          {
            entity = parse_one_entity();
            if ((!inClosingTag) && (entity == 2) && (currentTag == 37)) {
              nestingCount++;
            }
            if ((inClosingTag) && (entity == 2) && (currentTag == 37)) {
              nestingCount--;
            }
          }
        }
      }
      if ((!emitEntities) && (entity == 6)) {
        return next();
      }
      // Entity 4 is returned without updating lastEntity, so current() keeps reporting the
      // previous entity.
      if ((entity == 0) || (entity == 1) || (entity == 3) || (entity == 5) || (entity == 7) || (entity == 6))
      {
        lastEntity = entity;
        return entity;
      }
      if (entity == 4) {
        return 4;
      }
      Log.logIf(8, entity != 2, "ERROR get_next_entity : HTMLEBOOKPARSER: ASSERT (entity == Tag):" + (entity == 2));
      // False means the tag was dropped or closes were queued. If the match is on top of the
      // stack, nothing is queued: next returns 4 once, and the held currentTag comes out on the
      // following call.
      if (!interpretTagStack(startPos)) {
        return lastEntity == 8 ? 8 : 4;
      }
    }
    else
    {
      entity = 2;
    }
    Log.logIf(8, currentTag == 0, "ERROR get_next_entity : HTMLEBOOKPARSER: ASSERT (tag_name != RET_None)" + (currentTag != 0));
    // A closing tag pops one level. An empty tag changes neither stack.
    if ((inClosingTag) && (getPosition() > flattenLimit))
    {
      if (tagStack.size() > 0) {
        tagStack.pop();
      }
      if (styleStack.size() > 0) {
        styleStack.pop();
      }
    }
    else if ((!emptyTag) && (getPosition() > flattenLimit))
    {
      tagStack.pushTagId(currentTag);
      if (baseStyle != null)
      {
        // The new style copies the top style, or baseStyle when the stack is empty, and then
        // applies the tag and its attributes.
        StyleDescriptor descriptor = null;
        if (styleStack.size() > 0) {
          descriptor = new StyleDescriptor((StyleDescriptor)styleStack.peek());
        } else {
          descriptor = new StyleDescriptor(baseStyle);
        }
        descriptor.applyTag(currentTag, attributes);
        styleStack.push(descriptor);
      }
    }
    lastEntity = entity;
    // Hands the result to getTag and clears currentTag, so the next call lexes new input.
    pendingTag = currentTag;
    pendingIsClosing = inClosingTag;
    pendingIsEmpty = emptyTag;
    currentTag = 0;
    return 2;
  }
  
  @Override
  public int current()
  {
    return lastEntity;
  }
  
  @Override
  public StrDescriptor getText()
  {
    return textBuffer;
  }
  
  @Override
  public short getTag(boolean[] isClosing, boolean[] isEmpty)
  {
    Log.logIf(8, lastEntity != 2, "ERROR in HTMLEBookParser in get_tag :ASSERT (tr_entity == Tag)" + (lastEntity == 2));
    // Valid only after next returned 2.
    isClosing[0] = pendingIsClosing;
    isEmpty[0] = pendingIsEmpty;
    Log.logIf(8, (pendingIsEmpty) && (pendingIsClosing), "ERROR in HTMLEBookParser in get_tag :ASSERT (!(tr_stack_neutral && tr_is_closing))" + ((!pendingIsEmpty) || (!pendingIsClosing)));
    return pendingTag;
  }
  
  /**
   * Falls back to baseStyle when no style has been pushed, which can be null.
   */
  @Override
  public StyleDescriptor getStyle()
  {
    return styleStack.size() > 0 ? (StyleDescriptor)styleStack.peek() : baseStyle;
  }
  
  private void clearText()
  {
    textBuffer.clear();
  }
  
  private void clearAttributes()
  {
    attributes.removeAllElements();
  }
  
  /**
   * Lexes tokens until one entity is complete. The local state follows the position inside a tag:
   * 0 outside any tag (WaitNothing in the log text), 1 after the tag opener, 2 waiting for an
   * attribute name, 3 after an attribute name, 4 waiting for a value, and 6 inside a CDATA section
   * (WaitCDataValue). Tags are reported as 2, and text pieces go through checkEntityChar. A script
   * body ends as 7, a CDATA body as 6, action 18 as 3, and the end of input as 0. Lexer state 4 is
   * used throughout to skip the rest of a tag that is being ignored.
   */
  private int parse_one_entity()
  {
    int[] token = { 0 };
    int[] action = { 0 };
    // state tracks the position inside the tag currently being lexed
    int state = lexState;
    // After a script body, the next call starts directly in lexer state 2 as a closing tag. In
    // script mode (5) it lexes from lexer state 1.
    if (lexState == 1)
    {
      inClosingTag = true;
      lexer.setLexerState(2);
    }
    else if (lexState == 5)
    {
      lexer.setLexerState(1);
    }
    else
    {
      lexer.setLexerState(lexer.getLexerStartState());
    }
    boolean ignoreTag = false;
    byte transition;
    do
    {
      // The token length is capped at 30 only at the lexer start state while outside a tag. Every
      // other token is unbounded.
      int max_length = (lexer.getLexerState() == lexer.getLexerStartState()) && (state == 0) ? 30 : Integer.MAX_VALUE;
      
      transition = lexer.lexToken(token, max_length);
      switch (transition)
      {
      case 0: 
        if (lexer.lexAction(token[0], action))
        {
          // Any action other than the two text actions ends a run of deferred text pieces.
          if ((action[0] != 16) && (action[0] != 6))
          {
            ampersandFlag[0] = false;
            entityCount[0] = 0;
          }
          switch (action[0])
          {
          // End of tag, where action 9 marks it empty. An ignored tag is discarded and scanning
          // continues. An opening tag 49 switches the next call into script lexing, and its
          // closing tag switches it back.
          case 1: 
          case 9: 
            Log.logIf(8, state == 0, "ERROR, parse_one_entity : HTMLEBookParser : (state != WaitNothing)" + (state != 0));
            emptyTag = (action[0] == 9);
            if (!ignoreTag)
            {
              if (currentTag == 49) {
                lexState = (inClosingTag ? 0 : 5);
              }
              return 2;
            }
            currentTag = 0;
            state = 0;
            break;
          // The whole tag is ignored and skipped with lexer state 4.
          case 2: 
          case 3: 
            Log.logIf(8, state != 0, "parse_one_entity : HTMLEBookParser (state != WaitNothing)");
            state = 1;
            lexer.setLexerState(4);
            ignoreTag = true;
            break;
          case 4: 
            Log.logIf(8, state != 0, "ERROR, parse_one_entity : HTMLEBookParser :(state == WaitNothing)" + (state == 0));
            inClosingTag = true;
            state = 1;
            ignoreTag = false;
            break;
          case 5: 
            Log.logIf(8, state != 0, "ERROR, parse_one_entity : HTMLEBookParser :(state == WaitNothing)" + (state == 0));
            inClosingTag = false;
            state = 1;
            ignoreTag = false;
            break;
          case 6: 
            Log.logIf(8, state != 0, "ERROR, parse_one_entity : HTMLEBookParser (state == WaitNothing)" + (state == 0));
            return checkEntityChar(lexer.decodeEntityQuiet(textBuffer, ampersandFlag[0]), ampersandFlag, entityCount);
          // In state 1 the tag is ignored. In state 4 this completes the pending attribute value
          // and goes back to waiting for a name. Any other state skips the rest of the tag. Each
          // continue re-tests transition, which is 0 here, so the loop goes on.
          case 7: 
          case 10: 
            Log.logIf(8, state == 0, "ERROR, parse_one_entity : HTMLEBookParser (state != WaitNothing)" + (state != 0));
            switch (state)
            {
            case 1: 
              ignoreTag = true;
              lexer.setLexerState(4);
              continue;
            case 4: 
              completeAttributeValue(true, true);
              state = 2;
              continue;
            default: 
              lexer.setLexerState(4);
              continue;
            }
          // A value is only expected right after an attribute name (state 3). Anywhere else the
          // tag is dropped.
          case 8: 
            if (state != 3)
            {
              lexer.setLexerState(4);
              ignoreTag = true;
            }
            else
            {
              state = 4;
            }
            break;
          case 11: 
            Log.logIf(8, state == 0, "ERROR, parse_one_entity : HTMLEBookParser :(state != WaitNothing)" + (state != 0));
            // A second name right after an attribute name means the previous attribute had no
            // value. It is marked fresh and this name is read as a new attribute.
            if (state == 3)
            {
              attributes.fresh = true;
              state = 2;
            }
            switch (state)
            {
            case 1: 
              // While a script is pending, any tag name other than 49 sends the lexer back into
              // the script body. Tags that are not block tags become 0 and are skipped. Closing
              // tags skip their remaining attributes, and attributes are cleared only when the tag
              // is kept.
              currentTag = lexer.lookupEntity();
              if ((scriptPending) && (currentTag != 49))
              {
                lexState = 5;
                lexer.setLexerState(1);
                continue;
              }
              scriptPending = false;
              if (!EBookDTD.isBlock(currentTag)) {
                currentTag = 0;
              }
              if ((!inClosingTag) && (currentTag != 0))
              {
                state = 2;
              }
              else
              {
                lexer.setLexerState(4);
                ignoreTag = currentTag == 0;
              }
              if (!ignoreTag) {
                clearAttributes();
              }
              continue;
            case 2: 
              // Unknown attribute names are skipped through lexer state 3. Known ones are pushed
              // as codes and wait for a value.
              short entityType = lexer.lookupEntity();
              boolean attNotFound = entityType == 0;
              if (attNotFound)
              {
                lexer.setLexerState(3);
                continue;
              }
              attributes.pushCode(entityType);
              state = 3;
              continue;
            case 4: 
              state = 2;
              continue;
            default: 
              Log.log(8, "ERROR GL_OK in HMTLEBOOKPARSER");
              continue;
            }
          // End of a script body. The decoded text loses its last two characters, and lexState 1
          // makes the next call read the closing tag.
          case 12: 
            Log.logIf(8, lexState != 5, ", parse_one_entity : HTMLEBookParser:(in_script != WaitScript)");
            lexer.decodeEntities(textBuffer, false, false);
            textBuffer.assignSlice(textBuffer, 0, textBuffer.length() - 2);
            inClosingTag = true;
            lexState = 1;
            scriptPending = true;
            return 7;
          case 16: 
            Log.log(2, "ID_TEXT_ENTITY");
            Log.logIf(8, state != 0, "HTMLEBookParser : ASSERT (state == WaitNothing);" + (state == 0));
            return checkEntityChar(lexer.decodeEntity(textBuffer, ampersandFlag[0]), ampersandFlag, entityCount);
          case 18: 
            return 3;
          case 83: 
            Log.logIf(8, state != 0, "HTMLEBookParser : ASSERT (state == WaitNothing)");
            inClosingTag = false;
            state = 6;
            ignoreTag = false;
            break;
          case 84: 
            // End of a CDATA section. The text loses its last three characters before it is
            // returned as 6.
            Log.logIf(8, state != 6, "HTMLEBookParser : ASSERT (state == WaitCDataValue)");
            inClosingTag = true;
            lexer.decodeEntities(textBuffer, false, false);
            textBuffer.assignSlice(textBuffer, 0, textBuffer.length() - 3);
            return 6;
          default: 
            break;
          }
        }
        break;
      // The tag being lexed is abandoned, and the script and deferred-text context is cleared.
      case 1: 
        Log.logIf(8, state == 0, "ERROR ASSERT (state != WaitNothing);" + (state != 0));
        lexer.setLexerState(4);
        ignoreTag = true;
        lexState = 0;
        ampersandFlag[0] = false;
        entityCount[0] = 0;
        break;
      case 2: 
      case 3: 
        return 0;
      default: 
        break;
      }
    } while (transition != 2);
    return 0;
  }
  
  /**
   * Defers a text result as 4 when the next character is '&' or falls in 768–879, 8400–8447 or
   * 65056–65071, as long as fewer than 5 pieces were deferred in a row and the result is not 5.
   * For example, with four pieces already deferred the fifth is still deferred, and the sixth
   * returns its own result and resets the counters.
   */
  private int checkEntityChar(int result, boolean[] ampersandFlag, int[] entityCount)
  {
    char ch = lexer.peekChar();
    if (((ch == '&') || ((ch >= 768) && (ch < 880)) || ((ch >= 8400) && (ch < 8448)) || ((ch >= 65056) && (ch < 65072))) && (entityCount[0] < 5) && (result != 5))
    {
      ampersandFlag[0] = true;
      entityCount[0] += 1;
      return 4;
    }
    ampersandFlag[0] = false;
    entityCount[0] = 0;
    return result;
  }
  
  /**
   * True tells next to push or pop the tag. False means the tag was dropped with resetTag, or
   * implicit closes were queued in pendingTags while currentTag stays set.
   */
  private boolean interpretTagStack(int startPos)
  {
    Log.logIf(8, !EBookDTD.isBlock(currentTag), "ERROR in interpret_tag_stack");
    // Closing tags of empty elements and any tag carrying attribute code 120 are dropped.
    if ((inClosingTag) && (EBookDTD.isEmptyElement(currentTag)))
    {
      resetTag();
      return false;
    }
    for (int i = 0; i < attributes.size(); i++) {
      if (attributes.codeAt(i) == 120)
      {
        resetTag();
        return false;
      }
    }
    int height = tagStack.size();
    byte tagClass = EBookDTD.getCategory(currentTag);
    // Empty elements are forced to emptyTag so next never pushes them. They are kept only when
    // isExcluded accepts them under the top tag's class, or, on an empty stack, when their class
    // is 2.
    if (EBookDTD.isEmptyElement(currentTag))
    {
      emptyTag = true;
      if (((height != 0) && (EBookDTD.isExcluded(getCurrentTagClass(), tagClass))) || ((height == 0) && (tagClass == 2))) {
        return true;
      }
      resetTag();
      return false;
    }
    boolean closingOrInline = (inClosingTag) || (EBookDTD.isInline(currentTag));
    if (height != 0)
    {
      int j = 0;
      // Leaf-level opening tags match any open tag of the same category, and all other tags need
      // the same id. The search goes down from the top and stops at a match, at the first level
      // where isAllowed fails, or at the bottom.
      boolean matchByClass = (EBookDTD.isLeafLevel(tagClass)) && (!inClosingTag);
      boolean found;
      boolean allowed;
      do
      {
        short stackTag = getStackTagAt(j);
        byte stackClass = EBookDTD.getCategory(stackTag);
        if (matchByClass) {
          found = stackClass == tagClass;
        } else {
          found = stackTag == currentTag;
        }
        allowed = EBookDTD.isAllowed(closingOrInline, tagClass, stackClass);
      } while ((!found) && (allowed) && (++j < height));
      // Implicit closes: the open tags from the top down to the match are queued, and next
      // returns them one at a time. currentTag stays set, so once the queue drains the triggering
      // tag itself is handled. For an opening tag, j is bumped so the matched sibling is closed
      // too. For example, a second leaf-level tag of the same class closes the first before it
      // opens.
      if ((found) && ((EBookDTD.isInline(currentTag)) || (inClosingTag)))
      {
        if (!inClosingTag) {
          j++;
        }
        for (int i = 0; i < j; i++)
        {
          short tagId = getStackTagAt(i);
          pendingTags.pushTagId(tagId);
        }
        return false;
      }
      // A closing tag with no reachable match is dropped.
      if (inClosingTag)
      {
        resetTag();
        return false;
      }
      // An opening tag is dropped unless isExcluded accepts it under the top tag's class. In
      // multi-jump mode, a dropped flow tag while flattening is active is reported as 8.
      if (!EBookDTD.isExcluded(getCurrentTagClass(), tagClass))
      {
        if ((EBookDTD.isFlow(currentTag)) && (tableDisabledPending) && (tableFlatteningActive)) {
          lastEntity = 8;
        }
        resetTag();
        return false;
      }
      if (currentTag == 44)
      {
        // A table is rejected inside another table. For books with a header version below 2, it is
        // also rejected unless it carries attribute code 60.
        for (int i = 0; i < tagStack.size(); i++) {
          if (tagStack.getTagIdAtIndex(i) == 44)
          {
            resetTag();
            Log.log(2, "reject tag table - nested");
            return false;
          }
        }
        if (legacyInlineTables)
        {
          boolean bInline = false;
          for (int i = 0; i < attributes.size(); i++) {
            if (attributes.codeAt(i) == 60)
            {
              bInline = true;
              break;
            }
          }
          if (!bInline)
          {
            resetTag();
            Log.log(2, "reject tag table - inline");
            return false;
          }
          return true;
        }
      }
      else if (EBookDTD.isTableTag(currentTag))
      {
        // Other table tags are forced non-empty so that next pushes them.
        emptyTag = false;
      }
      return true;
    }
    // On an empty stack, only opening tags of class 8 or 3 are accepted.
    if (inClosingTag)
    {
      resetTag();
      return false;
    }
    if ((tagClass != 8) && (tagClass != 3))
    {
      resetTag();
      return false;
    }
    return true;
  }
  
  @Override
  public void setMultiJumpTableMode(boolean state)
  {
    tableDisabledPending = state;
  }
  
  /**
   * Decodes into the text of the newest attribute. A true result marks that attribute fresh, and a
   * false result pops it, so the attribute is kept only with a value.
   */
  public boolean completeAttributeValue(boolean decodeEntities, boolean normalizeSpaces)
  {
    Log.logIf(8, (attributes.size() < 1) || (attributes.fresh), "PB with completeAttributeValue in HTMLEBookParser");
    boolean complexValue = lexer.decodeEntities(attributes.topText(), decodeEntities, normalizeSpaces);
    if (complexValue) {
      attributes.fresh = true;
    } else if (attributes.size() > 0) {
      attributes.pop();
    }
    return complexValue;
  }
  
  /**
   * Clears only the tag id and attributes. inClosingTag and emptyTag keep their values until the
   * next tag is lexed.
   */
  public void resetTag()
  {
    currentTag = 0;
    clearAttributes();
  }
  
  public byte getCurrentTagClass()
  {
    return getTagClassAt(0);
  }
  
  public byte getTagClassAt(int level)
  {
    return EBookDTD.getCategory(getStackTagAt(level));
  }
  
  public short peekTag()
  {
    return tagStack.peekTagId();
  }
  
  public short getStackTagAt(int level)
  {
    return tagStack.getTagIdFromTop(level);
  }
  
  @Override
  public AttributeStack getTagsProperties()
  {
    return attributes;
  }
  
  /**
   * Writes, in big-endian order, the data size, the position, the tag count and an attribute count
   * that is always 0, then one byte per tag id and zero padding to a multiple of 4. Without a
   * stack argument no tags are written and the parser's own position is used. For example, 3 tags
   * give padding 1, dataSize 12+3+1=16 and a 20-byte packet, while 0 tags give padding 0 and a
   * 16-byte packet.
   */
  @Override
  public byte[] saveState(TagAndAttributeStack tagAndAttributeStack, int currentPosition)
    throws IOException
  {
    TagStack attributeOwnerTags = new TagStack();
    int position = getPosition();
    StyleStack styleStack = null;
    if (tagAndAttributeStack != null)
    {
      styleStack = new StyleStack();
      ActiveArea[] areas = new ActiveArea[1];
      tagAndAttributeStack.restore(attributeOwnerTags, styleStack, baseStyle, areas);
      position = currentPosition;
    }
    int nAttOwnerTags = attributeOwnerTags.size();
    int nAtts = 0;
    int padding = 4 - (nAttOwnerTags + nAtts) % 4;
    if (padding >= 4) {
      padding = 0;
    }
    int dataSize = 12 + nAttOwnerTags * 1 + nAtts * 1 + padding;
    int packetSize = 4 + dataSize;
    ByteArrayOutputStream bout = new ByteArrayOutputStream(packetSize);
    DataOutputStream dout = new DataOutputStream(bout);
    dout.writeInt(dataSize);
    dout.writeInt(position);
    dout.writeInt(nAttOwnerTags);
    dout.writeInt(nAtts);
    for (int i = 0; i < nAttOwnerTags; i++) {
      // Only the low 8 bits of each tag id are written.
      dout.writeByte((byte)attributeOwnerTags.getTagIdAtIndex(i));
    }
    for (int i = 0; i < padding; i++) {
      dout.writeByte(0);
    }
    byte[] detachedDataBytes = bout.toByteArray();
    Log.logIf(8, detachedDataBytes.length != packetSize, "wrong size");
    return detachedDataBytes;
  }
  
  @Override
  public void restoreState(byte[] data) {}
}
