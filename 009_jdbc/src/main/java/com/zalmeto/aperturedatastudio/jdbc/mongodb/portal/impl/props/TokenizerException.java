package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

/**
 * An illegal character was met while an option string was tokenized.
 */
public class TokenizerException extends Exception {
  /**
   * Index in the input string of the offending character. For input that ends too early it equals
   * the parse window end.
   */
  private final int offset;

  TokenizerException(int offset) {
    super("Syntax error in option string at offset " + offset);
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }
}
