package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.props;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.QuoteUtil;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.StringUtils;

import java.util.Enumeration;
import java.util.Properties;

/**
 * This class provides methods for the parsing and serialising of connection strings.
 *
 */
public class ConnectionStringParser {
  /**
   * Source text; keys are cut from it by index, so it is never modified.
   */
  private final String input;
  private final StringBuilder valueBuilder;
  private int pos;
  private State state;
  private String key;
  /**
   * Exclusive end of the parse window. It starts as the full input length and drops to the index
   * of the closing parenthesis when the whole string is wrapped in parentheses.
   */
  private int length;
  /**
   * Start of the parse window; 0 unless the input is wrapped in parentheses.
   */
  private int valueStart;
  /**
   * Index of the first key character. The key is cut from the input by substring, not collected
   * character by character.
   */
  private int keyStart;

  /**
   * When true, a value starting with '(' runs to the next ')' with no escaping. The one-argument
   * constructor, and so parse, leaves this off.
   */
  private final boolean braceValues;

  public ConnectionStringParser(String connectionString) {
    this(connectionString, false);
  }

  public ConnectionStringParser(String connectionString, boolean braceValues) {
    input = connectionString;

    length = input.length();
    valueBuilder = new StringBuilder();
    this.braceValues = braceValues;

    int openBraceIndex = -1;
    int closeBraceIndex = -1;

    // Only spaces may come before an opening parenthesis. Any other first character means the
    // string is not wrapped and the whole input is parsed.
    for (int i = 0; i < length; i++) {
      char ch = input.charAt(i);
      if (ch == '(') {
        openBraceIndex = i;
        break;
      } else if (isSpace(ch)) {
        continue;
      } else {
        break;
      }
    }

    if (openBraceIndex != -1) {
      // Scan back from the end, skipping trailing spaces, for a ')'. Both parentheses must be
      // present to be stripped: for "  (a=1) " valueStart becomes 3 and length 6, which covers
      // "a=1".
      for (int i = length - 1; i > openBraceIndex; i--) {
        char ch = input.charAt(i);
        if (ch == ')') {
          closeBraceIndex = i;
          break;
        } else if (isSpace(ch)) {
          continue;
        } else {
          break;
        }
      }

      if (closeBraceIndex != -1) {
        valueStart = openBraceIndex + 1;
        length = closeBraceIndex;
      }
    }
  }

  public int getValueStart() {
    return valueStart;
  }

  public int getLength() {
    return length;
  }

  /**
   * Parses one key/value pair from startPos and returns the characters consumed, including the
   * closing ';'. Key and value are overwritten on every call. The count is at least 1 whenever
   * startPos is below the window end, so caller loops always advance.
   */
  public int parseNext(int startPos) throws ConnectionStringException {
    key = "";
    valueBuilder.setLength(0);
    pos = startPos;
    state = startState;

    do {
      // At the window end the current state either completes the pair or rejects it as unfinished.
      if (pos == length) {
        state.onEnd();
      } else {
        state.process(input.charAt(pos));
        // pos also advances on the character that leads to endState, so the ';' is consumed.
        pos++;
      }
    } while (state != endState);

    return pos - startPos;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return EscapeUtil.unescape(valueBuilder);
  }

  /**
   * Only the plain space counts as blank; tabs and newlines become part of keys and values.
   */
  static boolean isSpace(char ch) {
    switch (ch) {
      case ' ':
        return true;
      default:
        return false;
    }
  }

  private void appendChar(char ch) {
    valueBuilder.append(ch);
  }

  private final State startState = new StartState();
  private final State keyState = new KeyState();
  private final State valueStartState = new ValueStartState();
  private final State unquotedValueState = new UnquotedValueState();
  private final State singleQuotedState = new QuotedValueState('\'');
  private final State doubleQuotedState = new QuotedValueState('"');
  private final State braceState = new BraceValueState();
  private final State afterBraceState = new AfterBraceState();
  private final State afterValueState = new AfterValueState();
  private final State endState = new EndState();

  abstract class State {
    abstract void process(char ch) throws ConnectionStringException;

    /**
     * By default, input that stops here is a complete, possibly empty, pair.
     */
    void onEnd() throws ConnectionStringException {
      state = endState;
    }
  }

  class StartState extends State {
    StartState() {
    }

    @Override
    void process(char ch) throws ConnectionStringException {
      // Leading separators and spaces are skipped. Input holding only these ends with an empty
      // key, which parse ignores.
      if (ch == ';' || isSpace(ch))
        return;
      if (ch == '=')
        throw new ConnectionStringException(pos);

      // KeyState never sees this first key character, so its position is recorded here.
      keyStart = pos;
      state = keyState;
    }
  }

  class KeyState extends State {
    KeyState() {
    }

    @Override
    void process(char ch) {
      if (ch == '=') {
        readKey();
        state = valueStartState;
      }
    }

    @Override
    void onEnd() throws ConnectionStringException {
      // A key without '=' is an error; the offset is the window end.
      throw new ConnectionStringException(pos);
    }

    private void readKey() {
      // Spaces before '=' are dropped; the loop cannot pass keyStart because that character is
      // never a space. "User =x" gives key "user".
      int length = pos - keyStart;
      while (isSpace(input.charAt(keyStart + length - 1)))
        length--;
      key = input.substring(keyStart, keyStart + length).toLowerCase();
    }
  }

  class ValueStartState extends State {
    ValueStartState() {
    }

    @Override
    void process(char ch) throws ConnectionStringException {
      // Spaces after '=' are skipped. A ';' straight away gives an empty value, which parse drops.
      if (isSpace(ch))
        return;
      if (ch == '\'') {
        state = singleQuotedState;
        return;
      }
      if (ch == '"') {
        state = doubleQuotedState;
        return;
      }
      // '=' right after '=' is rejected, but a later '=' inside an unquoted value is kept.
      if (ch == '=')
        throw new ConnectionStringException(pos);
      if (ch == ';') {
        state = endState;
        return;
      }
      if (braceValues && ch == '(') {
        state = braceState;
        return;
      }
      appendChar(ch);
      state = unquotedValueState;
    }
  }

  /**
   * Everything up to ';' or the window end is value, including '=' and quote characters. Trailing
   * spaces are trimmed.
   */
  class UnquotedValueState extends State {
    @Override
    void process(char ch) {
      if (ch == ';') {
        trimTrailingSpaces();
        state = endState;
      } else {
        appendChar(ch);
      }
    }

    @Override
    void onEnd() {
      trimTrailingSpaces();
      state = endState;
    }

    private void trimTrailingSpaces() {
      while (valueBuilder.length() > 0 && isSpace(valueBuilder.charAt(valueBuilder.length() - 1)))
        valueBuilder.setLength(valueBuilder.length() - 1);
    }
  }

  class QuotedValueState extends State {
    private final char quote;
    private final State afterQuoteState = new AfterQuoteState(this);

    QuotedValueState(char quote) {
      this.quote = quote;
    }

    @Override
    void process(char ch) {
      if (ch == quote) {
        state = afterQuoteState;
      } else {
        appendChar(ch);
      }
    }

    @Override
    void onEnd() throws ConnectionStringException {
      throw new ConnectionStringException(pos);
    }
  }

  /**
   * A doubled quote inside the value stands for one quote: 'it''s' gives it's (likewise with '"').
   * After the closing quote only spaces, ';' or the end may follow.
   */
  class AfterQuoteState extends State {
    private final QuotedValueState quoted;

    AfterQuoteState(QuotedValueState quoted) {
      this.quoted = quoted;
    }

    @Override
    void process(char ch) throws ConnectionStringException {
      if (ch == quoted.quote) {
        appendChar(ch);
        state = quoted;
      } else if (ch == ';') {
        state = endState;
      } else if (isSpace(ch)) {
        state = afterValueState;
      } else {
        throw new ConnectionStringException(pos);
      }
    }
  }

  /**
   * The first ')' closes the value, so a braced value cannot contain ')'.
   */
  class BraceValueState extends State {
    @Override
    void process(char ch) {
      if (ch == ')') {
        state = afterBraceState;
      } else {
        appendChar(ch);
      }
    }

    @Override
    void onEnd() throws ConnectionStringException {
      throw new ConnectionStringException(pos);
    }
  }

  class AfterBraceState extends State {
    @Override
    void process(char ch) throws ConnectionStringException {
      if (ch == ';') {
        state = endState;
      } else if (isSpace(ch)) {
        state = afterValueState;
      } else {
        throw new ConnectionStringException(pos);
      }
    }
  }

  /**
   * Only spaces may follow a closed value before ';' or the end.
   */
  class AfterValueState extends State {
    @Override
    void process(char ch) throws ConnectionStringException {
      if (ch == ';') {
        state = endState;
      } else if (isSpace(ch)) {
        state = afterValueState;
      } else {
        throw new ConnectionStringException(pos);
      }
    }
  }

  /**
   * Terminal state; parseNext stops as soon as it is reached.
   */
  class EndState extends State {
    @Override
    void process(char c) {
    }
  }

  /**
   * Parses the connection string.
   *
   * @param connectionString connection string to parse
   * @return a {@link Properties} with lower-cased keywords and unescaped values
   * @throws ConnectionStringException if the connection string contains illegal characters
   */
  public static Properties parse(String connectionString) throws ConnectionStringException {
    Properties properties = new Properties();
    ConnectionStringParser parser = new ConnectionStringParser(connectionString);

    String createMap = null;

    // Parsing stays inside the window, so wrapping parentheses never reach the states.
    int currentPos = parser.getValueStart();
    int end = parser.getLength();
    while (currentPos < end) {
      int count;

      count = parser.parseNext(currentPos);
      currentPos += count;

      String key = parser.getKey();
      // Pairs with an empty key or value are skipped, so "a=;b=2" yields only b.
      if (key.length() == 0) {
        continue;
      }

      String value = parser.getValue();
      if (value.length() == 0) {
        continue;
      }

      // The nested string is parsed recursively and its create map is set aside. An error in it
      // aborts the whole parse.
      if (key.equals("cloudconnectionstring")) {
        createMap = PropertiesUtil.getCreateMap(parse(value));
      }
      // A repeated key overwrites the earlier value.
      properties.setProperty(key, value);
    }
    // The nested create map is applied only when the outer string supplies none.
    if (!StringUtils.isEmpty(createMap) && StringUtils.isEmpty(PropertiesUtil.getCreateMap(properties))) {
      properties.put("createmap", createMap);
    }
    return properties;
  }

  /**
   * Serializes the given properties into a connection string.
   * <p>
   * Values are quoted as necessary, and the keys are joined to the values using the equal sign.
   * Key/value chains are joined using the semicolon. Entries with an empty key or value are skipped.
   *
   * @param properties the connection string properties (both keys and values are {@link String} instances)
   * @return a connection string corresponding to the given properties
   */
  public static String serialize(Properties properties) {
    StringBuilder builder = new StringBuilder();
    // propertyNames includes defaults and throws ClassCastException on a non-String key. Order
    // follows the hash table, not insertion.
    Enumeration<?> iter = properties.propertyNames();
    while (iter.hasMoreElements()) {
      String key = (String) iter.nextElement();
      // getProperty returns null for a non-String value; the check below then skips the entry.
      String value = properties.getProperty(key);
      if (key == null || key.length() <= 0)
        continue;
      if (value == null || value.length() == 0)
        continue;
      builder.append(key);
      builder.append('=');
      builder.append(QuoteUtil.quote(value, '"'));
      // Every entry, the last included, ends with ';'. Empty properties give an empty string.
      builder.append(';');
    }
    return builder.toString();
  }
}
