package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ObjectList;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Splits a SQL text into the tree SqlStatement reads: a root with one node per statement; each
 * statement a head (its leading keywords; a query head for SELECT, WITH, VALUES and XQUERY), a
 * body and one node per top-level clause (FROM, WHERE, GROUP, HAVING, ORDER, SET, VALUES) that
 * carries its keyword; a {call} escape a CALL node instead. Tokens are leaves; parentheses and
 * braces group theirs. It recognizes tokens and clause keywords only and checks no grammar: the
 * server does. Options: 1 makes '?' a parameter marker, 2 makes braces JDBC escapes, 16 collects
 * the joins. The session and the cache setting do not change it.
 */
public class SqlParser {

    private final int options;
    private SqlStatement statement;
    /** A JDBC escape was found. */
    public boolean escapeFound;
    /** With option 16: Object[]{ON condition node, joined table leaf or null} per join. */
    public ObjectList joinInfo;
    private String sql;
    private int pos;
    private char quote;

    public SqlParser(DbSession session, int options, boolean mayCache) {
        this.options = options;
    }

    /** The statement told of its WHERE, SET, INSERT column and VALUES nodes. */
    public void bind(SqlStatement statement, BaseExceptions exceptions) {
        this.statement = statement;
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
        for (ParseNode t = topToken(); t != null; t = topToken()) {
            String word = t.type == ParseNode.NAME ? t.value.toUpperCase(Locale.ROOT) : null;
            if (t.type == ParseNode.SEMICOLON) {
                current.addChild(t);
                if (onlySpaceFrom(pos)) {
                    if (pos < sql.length()) {
                        current.addChild(new ParseNode(ParseNode.SPACE, sql.substring(pos)));
                    }
                    pos = sql.length();
                }
                break;
            }
            if (first == null && current == head && t.type == ParseNode.ESCAPE && callForm(t) != 0) {
                first = "CALL";
                current = new ParseNode(ParseNode.CALL, null);
                ParseNode form = new ParseNode(callForm(t), null);
                current.addChild(form);
                for (ParseNode s = head.child; s != null; ) {
                    ParseNode next = s.next;
                    form.addChild(s);
                    s = next;
                }
                stmt.child = null;
                stmt.addChild(current);
                boolean inForm = true;
                for (ParseNode s = t.child; s != null; ) {
                    ParseNode next = s.next;
                    (inForm ? form : current).addChild(s);
                    inForm = inForm && !"CALL".equalsIgnoreCase(s.value);
                    s = next;
                }
                continue;
            }
            if (first == null && word != null && current == head) {
                first = word;
                if (word.equals("SELECT") || word.equals("WITH") || word.equals("VALUES") || word.equals("XQUERY")) {
                    head.type = ParseNode.QUERY_HEAD;
                }
                head.addChild(t);
                continue;
            }
            if (current == head && t.type != ParseNode.SPACE
                    && !("CREATE".equals(first) && "TABLE".equals(word) && head.child.next != null && head.child.next.next == null)) {
                current = new ParseNode(ParseNode.BODY, null);
                stmt.addChild(current);
            }
            int clause = word == null || current.type == ParseNode.CALL ? 0 : clauseType(word, first);
            if (clause != 0) {
                current = new ParseNode(clause, t.value);
                stmt.addChild(current);
                condition = null;
                afterJoin = false;
                if (statement != null && clause == ParseNode.WHERE_CLAUSE) {
                    statement.setSelectNode(current);
                } else if (statement != null && clause == ParseNode.SET_CLAUSE) {
                    statement.setValuesNode(current);
                }
                continue;
            }
            if (current.type == ParseNode.FROM_CLAUSE && word != null && (word.equals("JOIN") || word.equals("ON"))) {
                if (word.equals("JOIN")) {
                    t.type = ParseNode.JOIN;
                    afterJoin = true;
                    condition = null;
                } else {
                    condition = new ParseNode(ParseNode.JOIN_CONDITION, t.value);
                    current.addChild(condition);
                    if ((options & 16) != 0) {
                        if (joinInfo == null) {
                            joinInfo = new ObjectList();
                        }
                        joinInfo.add(new Object[] { condition, joinTable });
                    }
                    continue;
                }
            } else if (condition != null && (t.type == ParseNode.COMMA || word != null && endsCondition(word))) {
                condition = null;
            } else if (afterJoin && t.type == ParseNode.NAME) {
                joinTable = t;
                afterJoin = false;
            } else if ("WITH".equals(first) && "SELECT".equals(word) && current.type == ParseNode.BODY) {
                // the named subqueries join the head, so that the body is the main select list
                for (ParseNode s = current.child; s != null; ) {
                    ParseNode next = s.next;
                    head.addChild(s);
                    s = next;
                }
                current.child = null;
                head.addChild(t);
                continue;
            } else if (word != null && word.equals("DISTINCT") && current.type == ParseNode.BODY
                    && head.type == ParseNode.QUERY_HEAD) {
                t.type = ParseNode.DISTINCT;
            } else if (statement != null && t.type == ParseNode.PAREN && "INSERT".equals(first)) {
                if (current.type == ParseNode.BODY && !columnsSet) {
                    statement.setSelectListNode(t);
                    columnsSet = true;
                } else if (current.type == ParseNode.VALUES_CLAUSE && !valuesSet) {
                    statement.setCreateTableColumn(t);
                    valuesSet = true;
                }
            }
            (condition != null ? condition : current).addChild(t);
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

    /** CALL_PROCEDURE for {call ...}, CALL_FUNCTION for {? = call ...}, otherwise 0. */
    private static int callForm(ParseNode escape) {
        StringBuilder words = new StringBuilder();
        for (ParseNode c = escape.child.next; c != null && c.value != null && words.length() < 12; c = c.next) {
            if (c.type != ParseNode.SPACE) {
                words.append(c.value.toLowerCase(Locale.ROOT)).append(' ');
            }
        }
        String w = words.toString();
        return w.startsWith("call ") ? ParseNode.CALL_PROCEDURE : w.startsWith("? = call ") ? ParseNode.CALL_FUNCTION : 0;
    }

    private static boolean endsCondition(String word) {
        switch (word) {
            case "JOIN": case "INNER": case "LEFT": case "RIGHT": case "FULL": case "CROSS": case "NATURAL":
                return true;
            default:
                return false;
        }
    }

    private static int clauseType(String word, String first) {
        switch (word) {
            case "FROM": return ParseNode.FROM_CLAUSE;
            case "WHERE": return ParseNode.WHERE_CLAUSE;
            case "GROUP": return ParseNode.GROUP_BY_CLAUSE;
            case "HAVING": return ParseNode.HAVING_CLAUSE;
            case "ORDER": return ParseNode.ORDER_BY_CLAUSE;
            case "SET": return "UPDATE".equals(first) ? ParseNode.SET_CLAUSE : 0;
            case "VALUES": return "INSERT".equals(first) ? ParseNode.VALUES_CLAUSE : 0;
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
        if (Character.isLetter(c) || c == '_') {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || "_$#".indexOf(sql.charAt(pos)) >= 0)) {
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
            case '?': return new ParseNode((options & 1) != 0 ? ParseNode.PARAMETER : ParseNode.OPERATOR, "?");
            case ')': case '}':
                pos--;
                return null;
            case '(':
                return group(ParseNode.PAREN, "(", ')');
            case '{':
                if ((options & 2) != 0) {
                    escapeFound = true;
                    return group(ParseNode.ESCAPE, "{", '}');
                }
                return new ParseNode(ParseNode.OPERATOR, "{");
            default:
                while (pos < sql.length() && "+-*/<>=~!@%^&|:".indexOf(sql.charAt(pos)) >= 0 && "+-*/<>=~!@%^&|:".indexOf(c) >= 0) {
                    pos++;
                }
                return new ParseNode(ParseNode.OPERATOR, sql.substring(start, pos));
        }
    }

    private ParseNode group(int type, String open, char close) throws SQLException {
        ParseNode group = new ParseNode(type, null);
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
