package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

/**
 * An illegal character was met while a connection or option string was tokenized. Unchecked: the
 * strings the driver builds itself are well formed, and a caller that parses user text catches it.
 */
public class TokenOffsetException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  /**
   * Index in the input string of the offending character. For input that ends too early it equals
   * the parse window end.
   */
  private final int offset;

  TokenOffsetException(int offset) {
    super("Syntax error in option string at offset " + offset);
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }
}
