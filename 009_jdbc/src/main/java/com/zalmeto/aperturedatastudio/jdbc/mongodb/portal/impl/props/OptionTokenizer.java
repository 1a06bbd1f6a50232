package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

import java.util.Properties;

/**
 * Splits an option string ("key=value;...") into its pairs, as PropertyTokenizer does; with
 * braceValues a value may also be enclosed in parentheses.
 */
public class OptionTokenizer extends PropertyTokenizer {

  public OptionTokenizer(String options, boolean braceValues) {
    super(options, braceValues);
  }

  public int getStart() {
    return getStartIndex();
  }

  /** Reads the pair at start and returns the characters consumed. */
  public int next(int start) throws TokenizerException {
    return parseNext(start);
  }

  /** The pairs of options, keys lower-cased. */
  public static Properties parseProperties(String options) throws TokenizerException {
    return parse(options);
  }
}
