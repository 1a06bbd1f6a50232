package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * A node of the tree SqlParser builds. Leaves carry the text of a token; inner nodes have null
 * text, and the SQL is the text of the leaves in order. linkHead and linkNext chain the column
 * leaves of a condition.
 */
public class ParseNode {

  /** The whole text. */
  public static final int ROOT = 1001;
  /** One statement of the text. */
  public static final int STATEMENT = 1002;
  /** The leading keyword(s) of a statement: SELECT, INSERT, CREATE TABLE... */
  public static final int HEAD = 1004;
  /** SET of an UPDATE. */
  public static final int SET_CLAUSE = 1005;
  /**
   * A COPY statement, its first child a COPY_FROM or COPY_TO mark, or a statement that is a JDBC
   * call escape, its first child a CALL mark. ParsedQuery gives both type 3; ExtendedStatement
   * binds type 3 as a call, and runs a text that begins with COPY as a COPY.
   */
  public static final int COPY = 1006;
  /** VALUES of an INSERT. */
  public static final int VALUES_CLAUSE = 1008;
  public static final int WHERE_CLAUSE = 1009;
  public static final int ORDER_BY_CLAUSE = 1010;
  public static final int OFFSET_CLAUSE = 1011;
  public static final int GROUP_BY_CLAUSE = 1012;
  public static final int LIMIT_CLAUSE = 1013;
  /** What follows the head up to the first clause: the select list, INTO t (cols), the target. */
  public static final int BODY = 1014;
  public static final int SPACE = 1016;
  /** A ';' ending a statement. */
  public static final int SEMICOLON = 1017;
  public static final int PARAMETER = 1018;
  public static final int COMMA = 1019;
  /** A parenthesized group: "(", its content, ")". */
  public static final int PAREN = 1020;
  /** A JDBC escape: "{", its content, "}". */
  public static final int ESCAPE = 1021;
  public static final int LITERAL = 1022;
  /** A keyword that starts a clause. */
  public static final int KEYWORD = 1042;
  public static final int NAME = 1047;
  public static final int OPERATOR = 1048;
  /** The ON condition of a join, holding only a link chain. */
  public static final int JOIN_CONDITION = 1049;
  public static final int FROM_CLAUSE = 1050;
  public static final int COPY_FROM = 8209;
  public static final int COPY_TO = 8210;
  /** One of the two marks ParsedQuery reads as type 3. */
  public static final int CALL = COPY_TO;

  public int kind;
  public String text;
  ParseNode parent;
  private ParseNode first;
  private ParseNode last;
  private ParseNode next;
  public ParseNode linkHead;
  public ParseNode linkNext;

  public ParseNode(int kind, String text) {
    this.kind = kind;
    this.text = text;
  }

  public ParseNode firstChild() {
    return first;
  }

  public ParseNode nextSibling() {
    return next;
  }

  public void addChild(ParseNode child) {
    child.parent = this;
    if (first == null) {
      first = child;
    } else {
      last.next = child;
    }
    last = child;
  }

  /** The previous sibling, or the parent for a first child. */
  public ParseNode previous() {
    if (parent == null || parent.first == this) {
      return parent;
    }
    ParseNode n = parent.first;
    while (n.next != this) {
      n = n.next;
    }
    return n;
  }

  /** Drops the children. */
  void clearChildren() {
    first = null;
    last = null;
  }

  /** The leaves under node (node itself when it has no children), in text order. */
  static java.util.List<ParseNode> leaves(ParseNode node, java.util.List<ParseNode> out) {
    if (node.first == null) {
      out.add(node);
    }
    for (ParseNode c = node.first; c != null; c = c.next) {
      leaves(c, out);
    }
    return out;
  }

  /** The first node of a kind in node's subtree, node included, in text order; null if none. */
  static ParseNode find(ParseNode node, int kind) {
    if (node == null || node.kind == kind) {
      return node;
    }
    for (ParseNode c = node.first; c != null; c = c.next) {
      ParseNode found = find(c, kind);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
