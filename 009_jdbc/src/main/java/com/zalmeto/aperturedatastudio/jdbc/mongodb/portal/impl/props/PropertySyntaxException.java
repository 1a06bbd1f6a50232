package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

/**
 * An illegal character was met while a connection string was parsed.
 */
public class PropertySyntaxException extends TokenizerException {

  PropertySyntaxException(int offset) {
    super(offset);
  }

  /** The zero-based offset of the problem in the connection string. */
  public int getErrorOffset() {
    return getOffset();
  }
}
