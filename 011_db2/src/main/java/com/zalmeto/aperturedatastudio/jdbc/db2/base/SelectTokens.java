/*
 * Classifies and picks apart one select-list or table-reference item stored as a list of string
 * tokens, whitespace tokens included. The wildcard and identifier tests only read the list, while
 * trimAndValidate strips whitespace and AS tokens in place and sets aliased. The position getters
 * rely on that trimmed list and on aliased, so trimAndValidate has to run before them.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ObjectList;

public final class SelectTokens {

  private static String footprint = "$Revision$";

  ObjectList tokens;

  boolean aliased;

  SelectTokens(ObjectList tokens) {
    this.aliased = false;
    this.tokens = tokens;
  }

  /**
   * Concatenates the tokens with no separator, so kept whitespace tokens reproduce the item's
   * text.
   */
  String joinTokens() {
    int len = tokens.size();
    StringBuilder sb = new StringBuilder(len);
    for (int i = 0; i < len; i++) {
      sb.append((String)tokens.elementAt(i));
    }

    return sb.toString();
  }
  
  public boolean startsWithIdentifier() {
    // Skips whitespace tokens; index 0 must start an identifier or a double quote, and any later
    // token starting with (, *, + or - gives false.
    for (int i = 0; i < tokens.size(); i++) {
      String token = (String)tokens.elementAt(i);
      char firstChar = token.charAt(0);
      if (CharUtils.isWhiteSpace(firstChar)) {
        // whitespace tokens are skipped
        continue;
      } else if ((i == 0) && !CharUtils.isIdentifierStart(firstChar) && firstChar != '\"') {
        // doesn't start with identifier -> no column nor table name
        return false;
      } else if ((firstChar == '(') || (firstChar == '*') || (firstChar == '+')
          || (firstChar == '-')) {
        // OP or asterisk found.. no identifier
        return false;
      }
    }
    return true;
  }

  public boolean hasWildcard() {
    // True only when every token is an asterisk or whitespace and at least one asterisk occurs, so
    // the tokens T . * give false.
    boolean wildcardFound = false;
    for (int i = 0; i < tokens.size(); i++) {
      String token = (String)tokens.elementAt(i);
      if (token.charAt(0) == '*') {
        wildcardFound = true;
      } else if (token.charAt(0) == '(') {
        return false;
      } else if (CharUtils.isWhiteSpace(token.charAt(0))) {
      } else {
        return false;
      }
    }

    return wildcardFound;
  }

  public boolean isMixedWildcard() {
    // true if an asterisk appears together with other non-whitespace tokens and no parenthesis
    boolean wildcardFound = false;
    boolean functionFound = false;
    // The tokens T . * give true, a bare * gives false, and any token starting with ( returns
    // false at once.
    for (int i = 0; i < tokens.size(); i++) {
      String token = (String)tokens.elementAt(i);
      if (token.charAt(0) == '*') {
        wildcardFound = true;
      } else if (token.charAt(0) == '(') {
        return false;
      } else if (CharUtils.isWhiteSpace(token.charAt(0))) {
      } else {
        functionFound = true;
      }
    }

    return wildcardFound && functionFound;
  }

  public ObjectList getTokens() {
    return tokens;
  }

  public boolean trimAndValidate(int idx, char[] allowedStartChar) {
    // remove trailing/starting whitespaces
    String startToken = (String)tokens.elementAt(0);
    if (idx >= 1) {
      if (CharUtils.isWhiteSpace(startToken.charAt(0))) {
        tokens.remove(0);
      }
    }
    if (CharUtils.isWhiteSpace(((String)tokens.elementAt(tokens.size() - 1)).charAt(0))) {
      tokens.remove(tokens.size() - 1);
    }
    for (int i = 0; i < tokens.size(); i++) {
      String token = (String)tokens.elementAt(i);
      if ((i == 0) && !CharUtils.isIdentifierStart(token.charAt(0))) {
        boolean found = false;
        for (int j = 0; j < allowedStartChar.length; j++) {
          if (token.charAt(0) == allowedStartChar[j]) {
            found = true;
            break;
          }
        }
        if (!found) {
          return false;
        }
      }
      // Trace for TAB, space, AS, space, T: the first space, at index 1 of 5, is just removed; AS
      // then sits third from the end and the next space second from the end, so both set aliased,
      // leaving TAB, T.
      if (CharUtils.isWhiteSpace(token.charAt(0))) {
        if (i == tokens.size() - 2) {
          aliased = true;
        }
        tokens.remove(i);
        i--;
      } else if (token.equalsIgnoreCase("AS") && (i == tokens.size() - 3)) {
        aliased = true;
        tokens.remove(i);
        i--;
      } else {
        if (token.charAt(0) == '(') {
          return false;
        } else if (token.charAt(0) == '*') {
          return false;
        }
      }
    }

    return true;
  }

  public String getCatalog() {
    // For the unaliased tokens C . S . T . X (size 7) this gives C, getSchema gives S,
    // getTableToken gives T at size-3 = 4 and getLastToken gives X; an alias adds one trailing
    // token, hence the larger sizes and offsets when aliased.
    if (tokens.size() >= (aliased ? 7 : 6)) {
      return (String)tokens.elementAt(0);
    }
    return "";
  }

  public String getSchema() {
    int size = tokens.size();
    if (aliased) {
      if (size == 8) {
        return (String)tokens.elementAt(2);
      } else if (size == 6) {
        return (String)tokens.elementAt(0);
      }
    } else {
      if (size == 7) {
        return (String)tokens.elementAt(2);
      } else if (size == 5) {
        return (String)tokens.elementAt(0);
      }
    }
    return "";
  }

  public String getTableToken() {
    int size = tokens.size();
    if (aliased) {
      if (size >= 4) {
        return (String)tokens.elementAt(size - 4);
      }
    } else {
      if (size >= 3) {
        return (String)tokens.elementAt(size - 3);
      }
    }
    return "";
  }

  public String getLastToken() {
    if (aliased) {
      return (String)tokens.elementAt(tokens.size() - 2);
    } else {
      return (String)tokens.elementAt(tokens.size() - 1);
    }
  }

  public boolean isAliased() {
    return aliased;
  }

}
