package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Rewrites the JDBC escapes of a tree in the server's SQL: {d '...'} as DATE '...', {t ...} as
 * TIME, {ts ...} as TIMESTAMP, {fn f(...)} and {oj ...} as their content, {escape 'c'} as ESCAPE
 * 'c', {call f(...)} as SELECT * FROM f(...) and {? = call f(...)} as ? SELECT f(...), the marker
 * left for the result, which the call statement blanks. Other braces, such as a COPY option, stay.
 */
public class EscapeRewriter {

  public void rewrite(ParseNode node, SessionContext session, BaseExceptions exceptions) throws SQLException {
    for (ParseNode c = node.firstChild(); c != null; c = c.nextSibling()) {
      rewrite(c, session, exceptions);
    }
    if (node.kind != ParseNode.ESCAPE) {
      return;
    }
    ParseNode open = node.firstChild();
    ParseNode keyword = nextWord(open);
    ParseNode call = callKeyword(node);
    boolean withResult = call != null && call != keyword;
    if (withResult) {
      nextWord(keyword).text = "";
      keyword = call;
    }
    if (keyword == null || keyword.kind != ParseNode.NAME) {
      return;
    }
    String replacement;
    switch (keyword.text.toLowerCase(Locale.ROOT)) {
      case "call": replacement = withResult ? "select" : "select * from"; break;
      case "d": replacement = "DATE"; break;
      case "t": replacement = "TIME"; break;
      case "ts": replacement = "TIMESTAMP"; break;
      case "escape": replacement = "ESCAPE"; break;
      case "fn": case "oj": replacement = ""; break;
      default: return;
    }
    ParseNode close = open;
    while (close.nextSibling() != null) {
      close = close.nextSibling();
    }
    open.text = "";
    keyword.text = replacement;
    if (replacement.isEmpty() && keyword.nextSibling() != null && keyword.nextSibling().kind == ParseNode.SPACE) {
      keyword.nextSibling().text = "";
    }
    if ("}".equals(close.text)) {
      close.text = "";
    }
  }

  private static ParseNode nextWord(ParseNode node) {
    ParseNode n = node.nextSibling();
    while (n != null && n.kind == ParseNode.SPACE) {
      n = n.nextSibling();
    }
    return n;
  }

  /** The call keyword of a {call f(...)} or {? = call f(...)} escape; null for other escapes. */
  static ParseNode callKeyword(ParseNode escape) {
    ParseNode n = nextWord(escape.firstChild());
    if (n != null && "?".equals(n.text)) {
      n = nextWord(n);
      n = n != null && "=".equals(n.text) ? nextWord(n) : null;
    }
    return n != null && n.kind == ParseNode.NAME && n.text.equalsIgnoreCase("call") ? n : null;
  }
}
