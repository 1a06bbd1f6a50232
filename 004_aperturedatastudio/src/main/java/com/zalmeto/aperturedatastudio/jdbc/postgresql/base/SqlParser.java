package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Splits a SQL text into the tree ParsedQuery reads: a root with one node per statement; each
 * statement a head (its leading keywords), a body and one node per top-level clause (FROM, WHERE,
 * GROUP BY, ORDER BY, LIMIT, OFFSET, SET, VALUES); a COPY statement or a {call ...} escape a COPY
 * node instead. Tokens are leaves; parentheses and JDBC escapes group theirs. It recognizes tokens
 * and clause keywords only and checks no grammar: the server does. The session and simple mode do
 * not change it.
 */
public class SqlParser {

  private final int flags;
  private ParsedQuery query;
  /** A JDBC escape was found. */
  public boolean escapesFound;
  /** Object[]{ON condition node with its column chain, joined table leaf or null}. */
  public ObjectList joinPairs;
  private String sql;
  private int pos;
  private char quote;

  public SqlParser(SessionContext session, int flags, boolean simpleMode) {
    this.flags = flags;
  }

  public void attach(ParsedQuery query, BaseExceptions exceptions) {
    this.query = query;
  }

  public ParseNode parse(String sql, char identifierQuote) throws SQLException {
    this.sql = sql;
    this.pos = 0;
    this.quote = identifierQuote;
    ParseNode root = new ParseNode(ParseNode.ROOT, null);
    do {
      root.addChild(statement());
    } while (pos < sql.length());
    return root;
  }

  private ParseNode statement() throws SQLException {
    ParseNode stmt = new ParseNode(ParseNode.STATEMENT, null);
    ParseNode head = new ParseNode(ParseNode.HEAD, null);
    ParseNode current = head;
    String first = null;
    ParseNode joinTable = null;
    ParseNode condition = null;
    boolean afterJoin = false;
    boolean columnsSet = false;
    boolean valuesSet = false;
    stmt.addChild(head);
    if (query != null) {
      query.setHeadNode(head);
    }
    for (ParseNode t = topToken(); t != null; t = topToken()) {
      String word = t.kind == ParseNode.NAME ? t.text.toUpperCase(Locale.ROOT) : null;
      if (t.kind == ParseNode.SEMICOLON) {
        current.addChild(t);
        if (onlySpaceFrom(pos)) {
          current.addChild(new ParseNode(ParseNode.SPACE, sql.substring(pos)));
          pos = sql.length();
        }
        break;
      }
      boolean call = first == null && current == head && t.kind == ParseNode.ESCAPE && EscapeRewriter.callKeyword(t) != null;
      if (first == null && word != null && current == head || call) {
        first = call ? "CALL" : word;
        if (call || word.equals("COPY")) {
          stmt.clearChildren();
          current = new ParseNode(ParseNode.COPY, null);
          current.addChild(new ParseNode(call ? ParseNode.CALL : copyDirection(), null));
          stmt.addChild(current);
          current.addChild(t);
          continue;
        }
        head.addChild(t);
        continue;
      }
      if (current == head && t.kind != ParseNode.SPACE && !("CREATE".equals(first) && "TABLE".equals(word) && head.firstChild().nextSibling().nextSibling() == null)) {
        current = new ParseNode(ParseNode.BODY, null);
        stmt.addChild(current);
      }
      int clause = word == null || current.kind == ParseNode.COPY ? 0 : clauseKind(word);
      if (clause != 0) {
        current = new ParseNode(clause, null);
        stmt.addChild(current);
        t.kind = ParseNode.KEYWORD;
        if (query != null && clause == ParseNode.SET_CLAUSE) {
          query.setConditionNode(current);
        }
        condition = null;
      } else if (word != null && (word.equals("JOIN") || word.equals("ON")) && current.kind == ParseNode.FROM_CLAUSE) {
        afterJoin = word.equals("JOIN");
        if (word.equals("ON")) {
          condition = new ParseNode(ParseNode.JOIN_CONDITION, null);
          if (joinPairs == null) {
            joinPairs = new ObjectList();
          }
          joinPairs.add(new Object[] {condition, joinTable});
        }
      } else if (t.kind == ParseNode.NAME && afterJoin) {
        joinTable = t;
        afterJoin = false;
      } else if (condition != null && t.kind == ParseNode.NAME) {
        link(condition, t);
      } else if (query != null && t.kind == ParseNode.PAREN && "INSERT".equals(first)) {
        if (current.kind == ParseNode.BODY && !columnsSet) {
          query.setColumnsNode(t);
          columnsSet = true;
        } else if (current.kind == ParseNode.VALUES_CLAUSE && !valuesSet) {
          query.setValuesNode(t);
          valuesSet = true;
        }
      }
      if (current.kind == ParseNode.WHERE_CLAUSE && t.kind == ParseNode.NAME) {
        link(current, t);
      }
      current.addChild(t);
    }
    return stmt;
  }

  private boolean onlySpaceFrom(int at) {
    while (at < sql.length()) {
      if (Character.isWhitespace(sql.charAt(at))) {
        at++;
      } else if (sql.startsWith("--", at)) {
        at = sql.indexOf('\n', at) < 0 ? sql.length() : sql.indexOf('\n', at);
      } else if (sql.startsWith("/*", at)) {
        at = sql.indexOf("*/", at + 2) < 0 ? sql.length() : sql.indexOf("*/", at + 2) + 2;
      } else {
        return false;
      }
    }
    return true;
  }

  private static void link(ParseNode holder, ParseNode leaf) {
    if (holder.linkHead == null) {
      holder.linkHead = leaf;
    } else {
      ParseNode n = holder.linkHead;
      while (n.linkNext != null) {
        n = n.linkNext;
      }
      n.linkNext = leaf;
    }
  }

  private int copyDirection() {
    String rest = " " + sql.substring(pos).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ") + " ";
    int to = rest.lastIndexOf(" TO ");
    return to > rest.lastIndexOf(" FROM ") ? ParseNode.COPY_TO : ParseNode.COPY_FROM;
  }

  private static int clauseKind(String word) {
    switch (word) {
      case "FROM": return ParseNode.FROM_CLAUSE;
      case "WHERE": return ParseNode.WHERE_CLAUSE;
      case "GROUP": return ParseNode.GROUP_BY_CLAUSE;
      case "ORDER": return ParseNode.ORDER_BY_CLAUSE;
      case "LIMIT": return ParseNode.LIMIT_CLAUSE;
      case "OFFSET": return ParseNode.OFFSET_CLAUSE;
      case "SET": return ParseNode.SET_CLAUSE;
      case "VALUES": return ParseNode.VALUES_CLAUSE;
      default: return 0;
    }
  }

  /** The next token of a statement; a closing bracket without its opening one is a token too. */
  private ParseNode topToken() throws SQLException {
    ParseNode t = token();
    return t == null && pos < sql.length() ? new ParseNode(ParseNode.OPERATOR, String.valueOf(sql.charAt(pos++))) : t;
  }

  /** The next token at this level; null at the end of the text or before a closing bracket. */
  private ParseNode token() throws SQLException {
    if (pos >= sql.length()) {
      return null;
    }
    int start = pos;
    char c = sql.charAt(pos);
    if (Character.isWhitespace(c)) {
      while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
        pos++;
      }
      return new ParseNode(ParseNode.SPACE, sql.substring(start, pos));
    }
    if (sql.startsWith("--", pos)) {
      pos = sql.indexOf('\n', pos) < 0 ? sql.length() : sql.indexOf('\n', pos);
      return new ParseNode(ParseNode.SPACE, sql.substring(start, pos));
    }
    if (sql.startsWith("/*", pos)) {
      pos = sql.indexOf("*/", pos + 2) < 0 ? sql.length() : sql.indexOf("*/", pos + 2) + 2;
      return new ParseNode(ParseNode.SPACE, sql.substring(start, pos));
    }
    if (c == '\'' || c == quote) {
      do {
        int end = sql.indexOf(c, pos + 1);
        pos = end < 0 ? sql.length() : end + 1;
      } while (pos < sql.length() && sql.charAt(pos) == c);
      return new ParseNode(c == quote ? ParseNode.NAME : ParseNode.LITERAL, sql.substring(start, pos));
    }
    if (c == '$' && sql.indexOf('$', pos + 1) > 0 && sql.substring(pos + 1, sql.indexOf('$', pos + 1)).matches("[A-Za-z_]*")) {
      String tag = sql.substring(pos, sql.indexOf('$', pos + 1) + 1);
      int end = sql.indexOf(tag, pos + tag.length());
      pos = end < 0 ? sql.length() : end + tag.length();
      return new ParseNode(ParseNode.LITERAL, sql.substring(start, pos));
    }
    if (Character.isLetter(c) || c == '_') {
      while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_' || sql.charAt(pos) == '$')) {
        pos++;
      }
      return new ParseNode(ParseNode.NAME, sql.substring(start, pos));
    }
    if (Character.isDigit(c) || (c == '.' && pos + 1 < sql.length() && Character.isDigit(sql.charAt(pos + 1)))) {
      while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '.')) {
        pos++;
      }
      return new ParseNode(ParseNode.LITERAL, sql.substring(start, pos));
    }
    pos++;
    switch (c) {
      case ';': return new ParseNode(ParseNode.SEMICOLON, ";");
      case ',': return new ParseNode(ParseNode.COMMA, ",");
      case '?':
        if ((flags & ParsedQuery.FLAG_PARAMS) != 0) {
          return new ParseNode(ParseNode.PARAMETER, "?");
        }
        return new ParseNode(ParseNode.OPERATOR, "?");
      case ')': case '}':
        pos--;
        return null;
      case '(':
        return group(ParseNode.PAREN, "(", ')');
      case '{':
        if ((flags & ParsedQuery.FLAG_ESCAPES) != 0) {
          escapesFound = true;
          return group(ParseNode.ESCAPE, "{", '}');
        }
        return new ParseNode(ParseNode.OPERATOR, "{");
      default:
        while (pos < sql.length() && "+-*/<>=~!@#%^&|`:".indexOf(sql.charAt(pos)) >= 0 && "+-*/<>=~!@#%^&|`:".indexOf(c) >= 0) {
          pos++;
        }
        return new ParseNode(ParseNode.OPERATOR, sql.substring(start, pos));
    }
  }

  private ParseNode group(int kind, String open, char close) throws SQLException {
    ParseNode group = new ParseNode(kind, null);
    group.addChild(new ParseNode(ParseNode.OPERATOR, open));
    for (ParseNode t = token(); t != null; t = token()) {
      group.addChild(t);
    }
    if (pos < sql.length() && sql.charAt(pos) == close) {
      pos++;
      group.addChild(new ParseNode(ParseNode.OPERATOR, String.valueOf(close)));
    } else if (pos < sql.length()) {
      // A closing bracket of the other kind is kept as a token of this group.
      group.addChild(new ParseNode(ParseNode.OPERATOR, String.valueOf(sql.charAt(pos++))));
    }
    return group;
  }
}
