package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Rewrites the JDBC escapes of a tree in the server's SQL: {d '...'} as DATE '...', {t ...} as
 * TIME, {ts ...} as TIMESTAMP, {fn f(...)} and {oj ...} as their content, {escape 'c'} as ESCAPE
 * 'c'. Other braces, such as a COPY option, stay as they are.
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
    ParseNode keyword = open.nextSibling();
    while (keyword != null && keyword.kind == ParseNode.SPACE) {
      keyword = keyword.nextSibling();
    }
    if (keyword == null || keyword.kind != ParseNode.NAME) {
      return;
    }
    String replacement;
    switch (keyword.text.toLowerCase(Locale.ROOT)) {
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
}
