/*
 * Reads one JSON value from a byte stream, one character at a time, and records its shape on a
 * SchemaNode tree instead of building values. The shapes are objects, arrays with their lengths,
 * strings, numbers, booleans and nulls. parse stores the stream and calls parseValue, which
 * recurses into each object member and array element. next skips whitespace, and readString,
 * readNumber, expectLiteral and readHex4 read the rest of a token once its first character is
 * known. Every read goes through readChar, which keeps row, column and offset for ApiException
 * 9807 messages and shares a one-character pushback slot with unread.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.TokenFormatter;
import java.io.IOException;
import java.io.InputStream;

class JsonScanner
{
  /**
   * Set by parse and read only inside readChar.
   */
  private InputStream input;
  /**
   * Row and column start at 0 and no method resets them, so a second parse on the same instance
   * reports positions that continue from the first.
   */
  private int row = 0;
  private int column = 0;
  /**
   * Counts characters taken from the stream, including the end-of-stream read and the LF of a CR
   * LF pair, but not a character handed back from pushedBack.
   */
  private int offset = 0;
  /**
   * Single pending character, with -1 meaning empty; it holds either the argument of unread or the
   * LF that followed a CR.
   */
  private int pushedBack = -1;
  /**
   * A character read ahead after a CR that is not yet counted, where -1 means empty.
   */
  private int rawAhead = -1;

  /**
   * Returns rootNode itself once it has been filled; anything after the first complete value is
   * left unread.
   */
  SchemaNode parse(InputStream in, SchemaNode rootNode)
      throws IOException
  {
    input = in;
    return parseValue(rootNode);
  }

  private int readChar()
      throws IOException
  {
    // A pushed-back character was already counted when it was first read, so it comes back without
    // touching the counters.
    if (pushedBack != -1)
    {
      int saved = pushedBack;
      pushedBack = -1;
      return saved;
    }
    // rawAhead comes first, so a character peeked after a lone CR is counted now, in stream order.
    int c = rawAhead != -1 ? rawAhead : input.read();
    rawAhead = -1;
    offset++;
    if (c == '\n') {
      row++;
      column = 0;
    }
    else if (c == -1)
    {
      return c;
    }
    else if (c == '\r')
    {
      row++;
      column = 0;
      // For CR LF the LF is counted here and placed in pushedBack, so the caller receives CR and
      // then LF while row advances only once: for "a\r\nb", row is 1 after the pair, not 2.
      int ahead = input.read();
      if (ahead == '\n')
      {
        offset++;
        pushedBack = ahead;
      }
      else
      {
        rawAhead = ahead;
      }
      return '\r';
    } else {
      column++;
    }
    return c;
  }

  /**
   * Overwrites the single slot, so a second unread before the next read loses the first character.
   */
  void unread(int c) {
    pushedBack = c;
  }

  /**
   * Starts at the next non-whitespace character, records that value's shape on node and returns
   * node; an object can run on across directly adjoining objects, which are treated as chunks.
   */
  SchemaNode parseValue(SchemaNode node)
      throws IOException
  {
    int c = next();
    switch (c)
    {
      case '{':
        int nc = next();
        // Recorded before the empty check, so "{}" still counts as an object.
        node.recordObject();

        if (nc == '}')
        {
          break;
        }

        while (true)
        {
          // nc is the first non-whitespace character after '{', ',' or a chunk '{', and it must
          // open a key string.
          if (nc != '"') {
            throw ApiException.create(9807,
                new Object[] { TokenFormatter.formatChar('"'),
                    TokenFormatter.formatToken(nc), Integer.valueOf(row),
                    Integer.valueOf(column), Integer.valueOf(offset) });
          }

          String key = readString();
          c = next();
          if (c != ':') {
            throw ApiException.create(9807,
                new Object[] { TokenFormatter.formatChar(':'),
                    TokenFormatter.formatToken(c), Integer.valueOf(row),
                    Integer.valueOf(column), Integer.valueOf(offset) });
          }

          node.addMapKey(key);

          // Each member value is parsed into a fresh child and then merged into node, so a key
          // that repeats across members or chunks is combined through mergeMapValue.
          SchemaNode childNode = new SchemaNode(
              key,
              node.getScanSettings());

          parseValue(childNode);

          node.mergeMapValue(key, childNode);
          c = next();
          switch (c)
          {
            case 44:
              nc = next();
              break;

            // A '{' straight after a member value starts another chunk of the same object, as in
            // {"a":1{"b":2}.
            case 123:
              nc = next();
              node.markChunked();
              break;

            case 125:
              // an object directly following this one is treated as a further chunk of it
              c = next();
              // Anything other than '{' after the closing brace, such as the ',' or ']' of an
              // enclosing array, is pushed back for the caller.
              if (c == 123)
              {
                nc = next();
                node.markChunked();
                node.recordObject();
                break;
              } else {
                unread(c);
              }
              return node;

            default:
              throw ApiException.create(9807,
                  new Object[] { "comma or closing brace",
                      TokenFormatter.formatToken(c), Integer.valueOf(row), Integer.valueOf(column),
                      Integer.valueOf(offset) });
          }
        }

      case '[':
        nc = next();

        if (nc == ']')
        {
          node.recordArray(0);
          break;
        }

        // The first element's character is put back so the recursive parseValue sees it.
        unread(nc);
        int length = 0;
        while (true) {
          SchemaNode child = node.getOrCreateElement(true);

          parseValue(child);

          c = next();
          // length counts the parsed elements, so [1,2,3] ends with recordArray(3).
          length++;
          switch (c)
          {
            case 93:
              node.recordArray(length);
              return node;
            case 44:
              break;
            default:
              throw ApiException.create(9807,
                  new Object[] { "comma or closing bracket",
                      TokenFormatter.formatToken(c), Integer.valueOf(row),
                      Integer.valueOf(column), Integer.valueOf(offset) });
          }
        }

      // The opening quote has already been consumed, so readString reads only up to the closing
      // quote.
      case '"':
        node.inferString(readString());
        break;
      case 't':
        expectLiteral("true");
        node.recordBoolean();
        break;
      case 'f':
        expectLiteral("false");
        node.recordBoolean();
        break;
      case 'n':
        expectLiteral("null");
        node.recordNull();
        break;
      case '-':
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        // next already consumed the first character of the number, so it is passed in.
        node.inferLiteral(readNumber((char)c));
        break;

      default:
        throw ApiException.create(9807,
            new Object[] { "JSON token", TokenFormatter.formatToken(c), Integer.valueOf(row),
                Integer.valueOf(column), Integer.valueOf(offset) });
    }

    return node;
  }

  /**
   * Skips space, tab, LF and CR, and returns -1 at the end of the stream.
   */
  private int next()
      throws IOException
  {
    int c = readChar();
    while ((c == 32) || (c == 9) || (c == 10) || (c == 13)) {
      c = readChar();
    }
    return c;
  }

  private void expectLiteral(String s)
      throws IOException
  {
    // Starts at index 1 because the first letter was matched by parseValue; for "null" this checks
    // u, l, l.
    for (int i = 1; i < s.length(); i++) {
      int c = readChar();
      if (c == -1) {
        throw ApiException.create(9807,
            new Object[] { TokenFormatter.formatChar(s.charAt(i)),
                "end of file", Integer.valueOf(row), Integer.valueOf(column), Integer.valueOf(offset) });
      }
      if (c != s.charAt(i))
        throw ApiException.create(9807,
            new Object[] { TokenFormatter.formatChar(s.charAt(i)),
                TokenFormatter.formatToken(c), Integer.valueOf(row), Integer.valueOf(column),
                Integer.valueOf(offset) });
    }
  }

  /**
   * Shared by readNumber and readString, and each of them resets its length first.
   */
  private StringBuilder builder = new StringBuilder(100);

  /**
   * Normalises the number text: "-1.5e+3," yields "-1.5E+3" and pushes the comma back. Whitespace
   * ends the number and is consumed, which does no harm because next skips it anyway.
   */
  private String readNumber(char c)
      throws IOException
  {
    builder.setLength(1);
    builder.setCharAt(0, c);
    boolean sawFraction = false;
    boolean sawExponent = false;
    int read;
    while (((read = readChar()) != -1) && (read != 9) && (read != 10) && (read != 32) && (read != 13))
    {
      switch (read)
      {
        case 44:
        case 93:
        case 125:
          unread(read);
          return builder.toString();
        case 46:
          if (!sawFraction) {
            sawFraction = true;
            builder.append('.');
            break;
          }
          throw ApiException.create(9807,
              new Object[] { "numeric value", TokenFormatter.formatToken(read), Integer.valueOf(row),
                  Integer.valueOf(column), Integer.valueOf(offset) });
        case 69:
        case 101:
          if (!sawExponent) {
            sawExponent = true;
            // The exponent also marks the fraction as seen, so a '.' after the exponent, as in
            // 1e5.2, is rejected.
            sawFraction = true;
            builder.append('E');
            break;
          }
          throw ApiException.create(9807,
              new Object[] { "numeric value", TokenFormatter.formatToken(read), Integer.valueOf(row),
                  Integer.valueOf(column), Integer.valueOf(offset) });
        case 43:
        case 45:
          // A sign is accepted only right after the E: "1e-5" passes and "1-5" throws.
          if (builder.charAt(builder.length() - 1) == 'E') {
            builder.append((char)read);
            break;
          }
          throw ApiException.create(9807,
              new Object[] { "numeric value", TokenFormatter.formatToken(read), Integer.valueOf(row),
                  Integer.valueOf(column), Integer.valueOf(offset) });
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
          builder.append((char)read);
          break;
        default:
          throw ApiException.create(9807,
              new Object[] { "numeric value", TokenFormatter.formatToken(read), Integer.valueOf(row),
                  Integer.valueOf(column), Integer.valueOf(offset) });
      }
    }
    return builder.toString();
  }

  /**
   * Reads from after the opening quote up to the first unescaped quote; if the stream ends first,
   * the string simply ends there.
   */
  private String readString() throws IOException
  {
    int c;
    builder.setLength(0);
    while (true) {
      c = readChar();
      if ((c == -1) || (c == 34)) {
        break;
      }
      if (c != '\\') {
        builder.append((char)c);
      } else {
        c = readChar();
        switch (c)
        {
          case 98:
            builder.append('\b');
            break;
          case 102:
            builder.append('\f');
            break;
          case 110:
            builder.append('\n');
            break;
          case 114:
            builder.append('\r');
            break;
          case 116:
            builder.append('\t');
            break;
          case 117:
            int hex = readHex4();
            if (hex == -1) break;
            builder.append((char)hex);
            break;
          // Any other escaped character is kept as itself, which covers \", \\ and \/.
          default:
            builder.append((char)c);
            break;
        }
      }
    }

    return builder.toString();
  }

  /**
   * Builds the value in base 16: "00e9" gives 0, 0, 14, then 233.
   */
  private int readHex4()
      throws IOException
  {
    int result = 0;
    for (int i = 0; i < 4; i++)
    {
      int digit = readChar();
      // Returns at the first non-hex digit, so the remaining characters of the four are read
      // afterwards as ordinary string text.
      switch (digit)
      {
        case -1:
          return -1;
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
          result = result * 16 + digit - 48;
          break;
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
          result = result * 16 + digit - 65 + 10;
          break;
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
          result = result * 16 + digit - 97 + 10;
          break;
        default:
          // not a hex digit: replacement character
          return 65533;
      }
    }

    return result;
  }
}
