package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.util.List;

/**
 * A node of the tree SqlParser builds. Leaves carry the text of a token; a clause node carries its
 * keyword (WHERE, SET, VALUES...) with the clause's tokens as children; other inner nodes have a
 * null value. The SQL is the values in pre-order.
 */
public class ParseNode {

    /** The whole text. */
    public static final int ROOT = 1001;
    /** One statement of the text. */
    public static final int STATEMENT = 1002;
    /** The leading keyword of a query (SELECT, WITH, VALUES, XQUERY). */
    public static final int QUERY_HEAD = 1003;
    /** The leading keyword(s) of any other statement: INSERT, CREATE TABLE... */
    public static final int HEAD = 1004;
    /** SET of an UPDATE. */
    public static final int SET_CLAUSE = 1005;
    /** A {call ...} or {? = call ...} escape; its first child tells the form. */
    public static final int CALL = 1006;
    public static final int GROUP_BY_CLAUSE = 1007;
    /** VALUES of an INSERT. */
    public static final int VALUES_CLAUSE = 1008;
    public static final int WHERE_CLAUSE = 1009;
    /** The DISTINCT keyword of a select list. */
    public static final int DISTINCT = 1010;
    public static final int HAVING_CLAUSE = 1011;
    /** The JOIN keyword of a FROM clause. */
    public static final int JOIN = 1012;
    public static final int ORDER_BY_CLAUSE = 1013;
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
    public static final int NAME = 1047;
    public static final int OPERATOR = 1048;
    /** The ON condition of a join, its tokens as children. */
    public static final int JOIN_CONDITION = 1049;
    public static final int FROM_CLAUSE = 1050;
    /** {call proc(...)}: the tokens up to "call". */
    public static final int CALL_PROCEDURE = 8209;
    /** {? = call func(...)}: the tokens up to "call". */
    public static final int CALL_FUNCTION = 8210;

    public int type;
    public String value;
    ParseNode parent;
    /** The first child. */
    ParseNode child;
    /** The next sibling. */
    ParseNode next;

    public ParseNode(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public ParseNode getFirstChild() {
        return child;
    }

    public ParseNode getNextSibling() {
        return next;
    }

    public ParseNode getParent() {
        return parent;
    }

    /** Appends node as the last child; a node taken from another list leaves its siblings there. */
    public void addChild(ParseNode node) {
        node.parent = this;
        node.next = null;
        if (child == null) {
            child = node;
        } else {
            ParseNode last = child;
            while (last.next != null) {
                last = last.next;
            }
            last.next = node;
        }
    }

    /** The valued nodes without children under node (node itself when it is one), in text order. */
    static List<ParseNode> leaves(ParseNode node, List<ParseNode> out) {
        if (node.child == null && node.value != null) {
            out.add(node);
        }
        for (ParseNode c = node.child; c != null; c = c.next) {
            leaves(c, out);
        }
        return out;
    }

    /** The first node of a type in node's subtree, node included, in pre-order; null if none. */
    static ParseNode find(ParseNode node, int type) {
        if (node == null || node.type == type) {
            return node;
        }
        for (ParseNode c = node.child; c != null; c = c.next) {
            ParseNode found = find(c, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
