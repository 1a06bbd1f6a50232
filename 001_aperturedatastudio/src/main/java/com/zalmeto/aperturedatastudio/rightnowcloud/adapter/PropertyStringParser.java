/*
 * Turns a string of key=value entries separated by ";" into Properties, and writes Properties back
 * in that form. The constructor narrows the range to the text inside one pair of enclosing
 * parentheses. parse then calls parseNext repeatedly; each call clears key and buffer and feeds
 * characters to the nested state objects until one reaches finalState. Keys are lower-cased.
 * Values may be unquoted, or quoted with single or double quotes, where a doubled quote stands for
 * itself. serialize quotes values so that parse can read them back.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import java.util.Enumeration;
import java.util.Properties;

public class PropertyStringParser {

  static String revision = "$Revision$";

  private String input;
  private StringBuilder buffer;
  private String key;
  private int position;
  private int keyStart;
  private int start;
  private int end;
  /**
   * The nested State objects read and replace this field, and parseNext stops once it equals
   * finalState. The state objects below are created once and reused for every entry.
   */
  private State state;
  private State keyStartState = new KeyStartState();
  private State keyState = new KeyState();
  private State valueStartState = new ValueStartState();
  private State valueState = new ValueState();
  private State doubleEqualsState = new DoubleEqualsState();
  private State singleQuotedState = new SingleQuotedValueState();
  private State afterSingleQuoteState = new AfterSingleQuoteState();
  private State doubleQuotedState = new DoubleQuotedValueState();
  private State afterDoubleQuoteState = new AfterDoubleQuoteState();
  private State afterQuotedState = new AfterQuotedValueState();
  private State finalState = new FinalState();

  private final ErrorFactory errors;

  /**
   * Initializes the parser and determines the parsing boundaries.
   * 
   * @param str
   *          the input to parse
   * @param errorFactory
   *          the error factory
   */
  PropertyStringParser(String str, ErrorFactory errorFactory) {
    errors = errorFactory;
    input = str;
    // Without a matching pair of parentheses the range stays the whole string, so for "(a=1" start
    // is 0 and the key read is "(a".
    end = input.length();
    buffer = new StringBuilder();

    // find start/end parenthesis
    int s = -1;
    int e = -1;
    for (int i = 0; i < end; i++) {
      char c = str.charAt(i);
      if (c == '(') {
        s = i;
        break;
      }
      if (!isSpace(c)) {
        break;
      }
    }
    if (s == -1) {
      return;
    }
    // The ")" must be the last non-blank character and must come after "(". For " (a=1) " start
    // becomes 2 and end becomes 5, so only "a=1" is parsed.
    for (int i = end - 1; i > s; i--) {
      char c = str.charAt(i);
      if (c == ')') {
        e = i;
        break;
      }
      if (!isSpace(c)) {
        break;
      }
    }
    if (e == -1) {
      return;
    }
    start = s + 1;
    end = e;
  }

  /**
   * Gets the index of the start of the parse range.
   */
  final int getStart() {
    return start;
  }

  /**
   * Gets the index of the end of the parse range.
   */
  final int getEnd() {
    return end;
  }

  /**
   * Reset buffer and skip empty entries such as white space or ";".
   * 
   * @param aStartIndex
   *          the index at which to begin parsing properties
   */
  final int parseNext(int aStartIndex) throws SchemaException {
    key = "";
    buffer.setLength(0);
    position = aStartIndex;
    state = keyStartState;

    // At the end of the range, finish runs instead of handle, and position does not advance. An
    // unterminated key, quoted value or trailing "=" throws; the other states move to finalState.
    do {
      if (position == end) {
        state.finish();
      } else {
        char c = input.charAt(position);
        state.handle(c);
        position++;
      }
    } while (!(state == finalState));

    // When ";" ends an entry, position is advanced after that handle call, so the count includes
    // the ";" and parse can add it to its index to reach the next entry.
    return position - aStartIndex;
  }

  /**
   * Gets the parsed property key.
   */
  final String getKey() {
    return key;
  }

  /**
   * Gets the parsed property value.
   */
  final String getValue() {
    return buffer.toString();
  }

  /**
   * Only the space character counts as blank; tabs and line breaks are ordinary characters in keys
   * and values.
   */
  static boolean isSpace(char c) {
    return c == ' ';
  }

  abstract class State {
    abstract void handle(char c) throws SchemaException;

    void finish() throws SchemaException {
      state = finalState;
    }
  }

  class KeyStartState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      if (c == ';' || isSpace(c)) {
        return;
      }
      if (c == '=') {
        throw errors.indexError(position);
      }
      // The character at keyStart is never blank, ";" or "=", which guarantees that the backward
      // scan in captureKey stops there at the latest.
      keyStart = position;
      state = keyState;
    }
  }

  class KeyState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      // Every character before "=" belongs to the key, including ";" and inner blanks; only
      // trailing blanks are dropped later.
      if (c == '=') {
        captureKey();
        state = valueStartState;
      }
    }

    @Override
    final void finish() throws SchemaException {
      throw errors.indexError(position);
    }
  }

  class ValueStartState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      if (isSpace(c)) {
        return;
      }
      if (c == '\'') {
        state = singleQuotedState;
        return;
      }
      if (c == '\"') {
        state = doubleQuotedState;
        return;
      }
      if (c == '=') {
        throw errors.indexError(position);
      }
      // An empty value such as "a=;" ends the entry with an empty buffer, and parse then drops it.
      if (c == ';') {
        state = finalState;
        return;
      }
      appendChar(c);
      state = valueState;
    }
  }

  class ValueState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      // A lone "=" inside an unquoted value is an error, while two in a row give one literal "=",
      // so "a=x==y" yields "x=y".
      if (c == '=') {
        state = doubleEqualsState;
        return;
      }
      if (c == ';') {
        // excess white space removed
        trimTrailingSpaces();
        state = finalState;
        return;
      }
      appendChar(c);
    }

    @Override
    final void finish() throws SchemaException {
      trimTrailingSpaces();
      state = finalState;
    }
  }

  class DoubleEqualsState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      if (c != '=') {
        // The reported position is that of the lone "=" before the unexpected character.
        throw errors.indexError(position - 1);
      }
      appendChar(c);
      state = valueState;
    }

    @Override
    final void finish() throws SchemaException {
      throw errors.indexError(position - 1);
    }
  }

  class SingleQuotedValueState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      if (c == '\'') {
        state = afterSingleQuoteState;
        return;
      }
      appendChar(c);
    }

    @Override
    final void finish() throws SchemaException {
      throw errors.indexError(position);
    }
  }

  class AfterSingleQuoteState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      // A doubled quote inside the value is literal, so 'x''y' gives x'y. Blanks inside quotes are
      // kept, because neither quoted state trims.
      if (c == '\'') {
        appendChar(c);
        state = singleQuotedState;
        return;
      }
      if (c == ';') {
        state = finalState;
        return;
      }
      if (isSpace(c)) {
        state = afterQuotedState;
        return;
      }
      throw errors.indexError(position);
    }
  }

  class DoubleQuotedValueState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      if (c == '\"') {
        state = afterDoubleQuoteState;
        return;
      }
      appendChar(c);
    }

    @Override
    final void finish() throws SchemaException {
      throw errors.indexError(position);
    }
  }

  class AfterDoubleQuoteState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      if (c == '\"') {
        appendChar(c);
        state = doubleQuotedState;
        return;
      }
      if (c == ';') {
        state = finalState;
        return;
      }
      if (isSpace(c)) {
        state = afterQuotedState;
        return;
      }
      throw errors.indexError(position);
    }
  }

  /**
   * After a closing quote, only blanks and ";" may follow; any other character raises an index
   * error at its position.
   */
  class AfterQuotedValueState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      if (c == ';') {
        state = finalState;
        return;
      }
      if (isSpace(c)) {
        state = afterQuotedState;
        return;
      }
      throw errors.indexError(position);
    }
  }

  class FinalState extends State {
    @Override
    final void handle(char c) throws SchemaException {
      // final state
    }
  }

  /** Capture key from input by trimming trailing blanks. */
  private final void captureKey() {
    // position sits on the "=", so for "ab =" starting at keyStart the length starts at 3, drops
    // to 2 past the blank, and the key becomes "ab".
    int i = position - keyStart;
    while (isSpace(input.charAt(keyStart + i - 1))) {
      i--;
    }
    key = input.substring(keyStart, keyStart + i).toLowerCase();
  }

  private final void appendChar(char c) {
    buffer.append(c);
  }

  /** Remove trailing blanks from parsed property value. */
  private final void trimTrailingSpaces() {
    while (buffer.length() > 0 && isSpace(buffer.charAt(buffer.length() - 1))) {
      buffer.setLength(buffer.length() - 1);
    }
  }

  /**
   * An entry with an empty key or empty value is skipped. A later entry whose lower-cased key
   * matches an earlier one overwrites it, so "A=1;a=2" yields a=2.
   */
  public static Properties parse(String input, ErrorFactory errorFactory) throws SchemaException {
    Properties props = new Properties();
    PropertyStringParser parser = new PropertyStringParser(input, errorFactory);
    int index = parser.getStart();
    int end = parser.getEnd();
    while (index < end) {
      int length = parser.parseNext(index);
      String key = parser.getKey();
      if (key.length() != 0) {
        String value = parser.getValue();
        if (value.length() != 0) {
          props.setProperty(key, value);
        }
      }
      index += length;
    }
    return props;
  }

  /**
   * Entries are written as key=value; in the enumeration order of propertyNames, without
   * parentheses. Keys are written as stored, although parse lower-cases them on reading.
   */
  public static String serialize(Properties props) {
    StringBuilder sb = new StringBuilder();
    Enumeration<?> enPropertyName = props.propertyNames();
    while (enPropertyName.hasMoreElements()) {
      String propertyName = (String) enPropertyName.nextElement();
      String value = props.getProperty(propertyName);
      String key = propertyName;
      if (key == null || key.length() <= 0) {
        continue;
      }
      if (value == null || value.length() == 0) {
        continue;
      }
      sb.append(key);
      sb.append("=");
      if (value != null && value.length() != 0) {
        // Quoted output always uses double quotes and doubles any inner double quote, which is the
        // form AfterDoubleQuoteState reads back.
        if (needsQuoting(value)) {
          sb.append("\"");
          int l = value.length();
          for (int i = 0; i < l; i++) {
            char ch = value.charAt(i);
            switch (ch) {
              case '\"':
                sb.append("\"\"");
                break;
              default:
                sb.append(ch);
                break;

            }
          }
          sb.append("\"");
        } else {
          sb.append(value);
        }
      }
      sb.append(";");
    }
    return sb.toString();
  }

  /**
   * Callers pass only non-empty values, which charAt(0) requires. Leading or trailing blanks force
   * quoting because parse strips them from unquoted values. The four listed characters would
   * otherwise end the entry or change how it is read.
   */
  private static boolean needsQuoting(String value) {
    int l = value.length();
    if (isSpace(value.charAt(0)) || isSpace(value.charAt(l - 1))) {
      return true;
    }
    for (int i = 0; i < l; i++) {
      char ch = value.charAt(i);
      switch (ch) {
        case ';':
        case '=':
        case '\'':
        case '\"':
          return true;
        default:
          break;
      }
    }
    return false;
  }
}
