package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tokens of the select list of a tree's first statement, spaces left out.
 */
public class TokenCollector {

  private final List<String> tokens = new ArrayList<>();

  public void collect(ParseNode tree, BaseExceptions exceptions) throws SQLException {
    tokens.clear();
    for (Object leaf : new SelectListLocator().locate(tree, exceptions)) {
      tokens.add(((ParseNode) leaf).text);
    }
  }

  public int getTokenCount() {
    return tokens.size();
  }

  public String getToken(int index) {
    return tokens.get(index);
  }
}
