/*
 * Parses JSON text from a BufferedReader into DataValue trees, one character at a time.
 * readElement looks at the first non-whitespace character and hands off to literal, string, array,
 * object or number parsing; arrays and objects call back into readElement for each member. Every
 * character comes through readRawChar, which tracks line, column and offset, decodes backslash
 * escapes and marks the stream so that rewind can push back exactly one character. A reader must
 * be installed through setReaderInitialState before any read, and parse errors are thrown through
 * fail with the current position.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CompactText;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ListData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.UdtValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.BaseRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;

/**
 * This is the parent class for all JSON data readers.
 */
public abstract class JsonDataReader extends BaseTypeConverter {
  protected BufferedReader reader;
  protected int  line;
  protected int  column;
  /**
   * Count of raw characters consumed, escape characters included; fail reports it minus one as the
   * offset of the last character.
   */
  protected int  _offset;
  /**
   * Position saved before the most recent readRawChar, so rewind can restore line and column for
   * one character only.
   */
  protected int  savedLine;
  protected int  savedColumn;
  /**
   * True when the last character came from a backslash escape, so an escaped quote is kept as
   * content instead of closing a string.
   */
  protected boolean escaped;
  public JsonDataReader(QueryBlock block,AbstractPhoenixSession session, ResultCursorBase cursor) {
    super(block,session,cursor);
  }
  /**
   * Maps key text to a String so that repeated object keys share one instance.
   */
  protected Map<CompactText, String> keyCache = new HashMap<CompactText, String>();

  int count=0;
  /**
   * The shared builder is turned into a String only the first time its text is seen; later
   * identical keys return the cached instance.
   */
  private String intern(StringBuilder builder) {
    CompactText key = CompactText.create(builder);
    return keyCache.computeIfAbsent(key, k -> builder.toString());
  }

  /** How many times a request's reader was installed (once per page or request read). */
  protected int readerInitCount;

  /**
   * Must run before any parsing, because every read goes through the reader field set here.
   */
  @Override
  public void setReaderInitialState(BaseRequest request) {
    reader = (request.getReader());
    readerInitCount++;
  }

  protected DataValue readNamedElement() {
    if( logger.isFinestLoggable()) logger.log(Level.FINEST,"readNamedDataElement");
    final String name = readKey();
    expect(':');
    return readElement(name);
  }
  
  /**
   * Returns null for a JSON null, so callers must accept null elements. Only the first letter of
   * true, false and null picks the branch; expectLiteral then checks the rest.
   */
  protected DataValue readElement(String name) {
    if( logger.isFinestLoggable()) 
    {
      logger.startLogMessage();
      logger.addLogPair("name", name);
      logger.log(Level.FINEST,"readDataElement");
    }
    DataValue f=null;
    char ch = readNonWhitespace();
    if( ch == 'n' ) {
      expectLiteral("null");
    }
    else if( ch == '\"' ) {
      // Pushes the opening quote back because readQuotedString consumes it through expect.
      rewind();
      String tmp = readQuotedString();
      f = ValueFactory.INSTANCE.createString(name, tmp);
    }
    else if( ch == 't' ) {
      expectLiteral("true");
      f = ValueFactory.INSTANCE.getSimpleValue(name);
    }
    else if( ch == 'f' ) {
      expectLiteral("false");
      f = ValueFactory.INSTANCE.getBooleanValue(name);
    }
    else if( ch == '[' ) {
      f = readArray(name);
    }
    else if( ch == '{' ) {
      f = readObject(name);
    }
    else {
      // if it is numeric, but not integers will come through as a big number or
      // as a number of double. Convert them to decimal instead.
      rewind();
      String tmp = readNumber();
      // try integer or integer64
      if( integral ) {
        // Worked cases: "42" becomes an Integer and "3000000000" a BigInt. "12345678901234567890"
        // overflows long, so parsing throws and it falls through to Decimal, as does any number
        // with a fraction or exponent.
        try {
          long l = Long.parseLong(tmp);
          if( l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ) {
            f = ValueFactory.INSTANCE.createInteger(name, (int)l);
          } else {
            f = ValueFactory.INSTANCE.createBigInt(name, l);
          }
        }
        catch( NumberFormatException ex ) {
        }
      }
      if( f == null ) {
        try {
          // assume it is a decimal value
          BigDecimal bd = new BigDecimal(tmp);
          f = ValueFactory.INSTANCE.createTyped(name, ColumnType.Decimal, bd);
        }
        catch( NumberFormatException ex ) {
          // Throws, so a value that BigDecimal rejects, such as "1e", never returns.
          fail(9948,tmp);
        }
      }
    }

    return f;
  }

  protected ListData readArray(String name) {
    if( logger.isFinestLoggable()) 
    {
      logger.startLogMessage();
      logger.addLogPair("name", name);
      logger.log(Level.FINEST,"readList");
    }
    ListData ad=null;
    ad = new ListData(name);
    // An immediate ']' means an empty list; otherwise the first element's character is pushed back
    // before parsing it.
    if( ']' != readNonWhitespace() ) {
      rewind();
      ad.add(readElement(""));
      while( accept(',') ) {
        ad.add(readElement(""));
      }
      expect(']');
    }
    return ad;
  }

  protected UdtValue readObject(String name) {
    if( logger.isFinestLoggable()) 
    {
      logger.startLogMessage();
      logger.addLogPair("name", name);
      logger.log(Level.FINEST,"readUDT");
    }
    UdtValue ad = new UdtValue(name);
    // Each field value is named by its key before putField, and fields are read until no comma
    // follows.
    if( '}' != readNonWhitespace() ) {
      rewind();
      do {
        String key = readKey();
        expect(':');
        DataValue value = readElement(key);
        ad.putField(value);
      } while( accept(',') );
      expect('}');
    }
    return ad;
  }
  
  /**
   * Skips whitespace, then throws 9949 with the expected and the found character when they differ.
   */
  protected void expect(char ch) {
    if( logger.isFinestLoggable()) 
    {
      logger.startLogMessage();
      logger.addLogPair("expecting", "'"+ch+"'");
      logger.log(Level.FINEST,"requires");
    }
    char ch2 = readNonWhitespace();
    if( ch2 != ch ) fail(9949,Character.toString(ch),Character.toString(ch2));
  }
  
  protected void expectLiteral(String lit) {
    if( logger.isFinestLoggable()) 
    {
      logger.startLogMessage();
      logger.addLogPair("expecting", '\"'+lit+'\"');
      logger.log(Level.FINEST,"requires");
    }
    // The caller has already consumed the first letter, so only the remaining letters are read,
    // with no whitespace skipping. For "nulx" the mismatch comes at index 3 and "nul" is reported.
    int i=0;
    char[] buf = new char[lit.length()];
    buf[i++] = lit.charAt(0);
    for(;i<lit.length();i++) {
      char ch2 = readChar();
      buf[i] = ch2;
      if( ch2 != lit.charAt(i) ) fail(9949,lit,new String(buf, 0, i));
    }
  }

  /**
   * Consumes the character only when it matches; otherwise the single non-whitespace character is
   * pushed back, while any whitespace before it stays consumed.
   */
  protected boolean accept(char ch) {
    if( logger.isFinestLoggable()) 
    {
      logger.startLogMessage();
      logger.addLogPair("expecting", "'"+ch+"'");
      logger.log(Level.FINEST,"accepts");
    }
    char ch2 = readNonWhitespace();
    if( ch2 == ch ) return true;
    rewind();
    return false;
  }

  /**
   * Reused by readNumber, readQuotedString and readKey, so each result must be turned into a
   * String before the next of these calls.
   */
  protected StringBuilder builder = new StringBuilder();
  protected boolean integral=true;
  /**
   * Accepts an optional minus, one or more digits, an optional fraction and an optional signed
   * exponent. It reads one character past the end and rewinds it, so for "-12.5e3," it returns
   * "-12.5e3" with integral false, and the next read returns ','.
   */
  protected String readNumber() {
    builder.setLength(0);
    integral=true;
    char ch  = readChar();
    if( ch == '-' ) {
      builder.append(ch);
      ch = readChar();
    }
    if(!Character.isDigit(ch)) fail(9950,Character.toString(ch));
    builder.append(ch);
    ch = readChar();
    while( Character.isDigit(ch)) {
      builder.append(ch);
      ch = readChar();
    }
    if( ch == '.' ) {
      integral=false;
      builder.append(ch);
      ch = readChar();
      while( Character.isDigit(ch)) {
        builder.append(ch);
        ch = readChar();
      }
    }
    if( ch == 'e' || ch == 'E' ) {
      integral=false;
      builder.append(ch);
      ch = readChar();
      if( ch == '-' || ch == '+' ) {
        builder.append(ch);
        ch = readChar();
      }
      while( Character.isDigit(ch)) {
        builder.append(ch);
        ch = readChar();
      }
    }
    rewind();
    return builder.toString();
  }

  /**
   * Escapes are already decoded by readRawChar, so the builder receives the final characters.
   */
  protected String readQuotedString() {
    expect('"');
    builder.setLength(0);
    for(;;) {
      char ch = readChar();
      if(!escaped && ch == '\"') return builder.toString();
      builder.append(ch);
    }
  }
  
  protected String readKey() {
    expect('"');
    builder.setLength(0);
    for(;;) {
      char ch = readChar();
      if(!escaped && ch == '\"') return intern(builder);
      builder.append(ch);
    }
  }

  protected char readNonWhitespace() {
    char ch;
    do {
      ch = readChar();
    } while( Character.isWhitespace(ch) );
    return ch;
  }

  protected char readChar() {
    return (char)readRawChar(true);
  }
  
  protected int readRawChar( boolean failOnEof )  {
    int ch;
    try {
      savedLine = line;
      savedColumn = column;
      // mark so that one character, including a \\uXXXX escape, can be rewound
      reader.mark(6);
      ch = reader.read();
      _offset++;
      switch(ch) {
        case '\n':
          line++;
          column =0;
          break;
        case '\r':
          break;
        default:
          column++;
          break;
      }
    
      escaped = ( ch == '\\');
      if( escaped ) {
        ch=reader.read();
        _offset++;
        column++;
        switch(ch) {
          // A backslash at end of stream is returned as a plain backslash.
          case -1:
            ch='\\';
            break;
          case 'b':
            ch = 0x08;
            break;
          case 'f':
            ch = 0x0c;
            break;
          case 'n':
            ch = 0x0a;
            break;
          case 'r':
            ch = 0x0d;
            break;
          case 't':
            ch = 0x09;
            break;
          case '"':
          case '/':
          case '\\':
            break;
          case 'u':
            ch=0;
            for(int i=1;i<=4;i++) {
              int raw = reader.read();
              if( raw == -1 )  fail(9952);
              int digit = HexCodec.hexDigitValue(raw);
              _offset++;
              column++;
              if( digit == -1 ) {
                fail(9951,Character.toString((char)raw));
                break;
              }
              ch = ch*16 + digit;
            }
            break;
          // An unknown escape yields the character after the backslash.
          default:
            break;
        }
      }

    }
    catch( IOException ex ) {
      throw PhoenixErrorFactory.createIoErrorWithMessage(ex,"read() from PhoenixJSONReader");
    }
    // Only callers that pass failOnEof as false see -1; all others get error 9952.
    if( -1 == ch  ) {
      if( !failOnEof ) return -1;
      else fail(9952);
    }
    return ch;
  }
  
  /**
   * Restores the position saved by the last readRawChar and resets to its mark, so only one
   * character can be pushed back between reads.
   */
  protected void rewind() {
    _offset--;
    line = savedLine;
    column = savedColumn;
    try {
      reader.reset();
    } catch (IOException ex) {
      throw PhoenixErrorFactory.createIoErrorWithMessage(ex,"Unable to reset data stream");
    }
  }
  // line column offset
  protected void fail(int vendorCode, String ... others ) {
    Object[] args = new Object[3 + (others==null?0:others.length)];
    args[0] = line;
    args[1] = column;
    args[2] = _offset-1;
    if( others != null ) {
      System.arraycopy(others, 0, args, 3, others.length);
    }
    throw PhoenixErrorFactory.createErrorWithArgs(vendorCode, args);
  }
}
