package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Splits a SQL text into the tree SqlStatement reads: a root (1001) with one node per statement
 * (1002); each statement a head (1004; 1003 for SELECT, WITH, VALUES and XQUERY) holding its
 * leading keyword, a body (1014) and one node per top-level clause carrying its keyword (FROM
 * 1050, WHERE 1009, GROUP 1007, HAVING 1011, ORDER 1013, SET 1005, VALUES 1008); a {call} escape
 * a CALL node (1006) whose first child (8209, or 8210 for {? = call}) holds the tokens up to
 * "call". Tokens are leaves: names 1047, literals 1022, parameter markers 1018, commas 1019,
 * spaces and comments 1016, ';' 1017, other symbols 1048; parentheses (1020) and braces (1021)
 * group theirs. It recognizes tokens and clause keywords only and checks no grammar: the server
 * does. Options: 1 makes '?' a parameter marker, 2 (or useEscape) makes braces JDBC escapes, 16
 * collects the tables of the FROM clauses into paramTable.
 */
public class SqlParser {

    static final int ROOT = 1001, STATEMENT = 1002, QUERY_HEAD = 1003, HEAD = 1004, SET = 1005, CALL = 1006,
        GROUP = 1007, VALUES = 1008, WHERE = 1009, DISTINCT = 1010, HAVING = 1011, JOIN = 1012, ORDER = 1013,
        BODY = 1014, SPACE = 1016, SEMICOLON = 1017, PARAMETER = 1018, COMMA = 1019, PAREN = 1020,
        ESCAPE = 1021, LITERAL = 1022, NAME = 1047, OPERATOR = 1048, JOIN_CONDITION = 1049, FROM = 1050,
        CALL_PROCEDURE = 8209, CALL_FUNCTION = 8210;

    private final int options;
    private final boolean escapes;
    private SqlStatement statement;
    /** A JDBC escape was found. */
    public boolean markersFound;
    /** With option 16: Object[]{name node whose children are the name parts, alias node or null} per table. */
    public ParameterList paramTable;
    private String sql;
    private int pos;
    private char quote;

    public SqlParser(ConnectionContext context, int options, boolean useEscape) {
        this.options = options;
        this.escapes = (options & 2) != 0 || useEscape;
    }

    /** The statement told of its WHERE, SET, INSERT column and VALUES nodes. */
    public void bindStatement(SqlStatement statement, BaseExceptions exceptions) {
        this.statement = statement;
    }

    public SqlNode parseText(String sql, char identifierQuote) throws SQLException {
        this.sql = sql;
        this.pos = 0;
        this.quote = identifierQuote;
        SqlNode root = new SqlNode(ROOT);
        do {
            add(root, statement());
        } while (pos < sql.length());
        if ((options & 16) != 0) {
            paramTable = new ParameterList();
            for (SqlNode s = root.firstChild; s != null; s = s.nextSibling)
                for (SqlNode c = s.firstChild; c != null; c = c.nextSibling)
                    if (c.type == FROM)
                        collectTables(c);
        }
        return root;
    }

    /** Appends node as the last child of parent; a node taken from another list leaves its siblings there. */
    static void add(SqlNode parent, SqlNode node) {
        node.nextSibling = null;
        parent.addChild(node);
    }

    private SqlNode statement() throws SQLException {
        SqlNode stmt = new SqlNode(STATEMENT);
        SqlNode head = new SqlNode(HEAD);
        SqlNode current = head;
        String first = null;
        boolean columnsSet = false;
        boolean valuesSet = false;
        add(stmt, head);
        for (SqlNode t = topToken(); t != null; t = topToken()) {
            String word = t.type == NAME ? t.value.toUpperCase(Locale.ROOT) : null;
            if (t.type == SEMICOLON) {
                add(current, t);
                if (onlySpaceFrom(pos)) {
                    if (pos < sql.length())
                        add(current, new SqlNode(SPACE, sql.substring(pos)));
                    pos = sql.length();
                }
                break;
            }
            if (first == null && current == head && t.type == ESCAPE && callForm(t) != 0) {
                first = "CALL";
                current = new SqlNode(CALL);
                SqlNode form = new SqlNode(callForm(t));
                add(current, form);
                for (SqlNode s = head.firstChild; s != null; ) {
                    SqlNode next = s.nextSibling;
                    add(form, s);
                    s = next;
                }
                stmt.firstChild = null;
                add(stmt, current);
                boolean inForm = true;
                for (SqlNode s = t.firstChild; s != null; ) {
                    SqlNode next = s.nextSibling;
                    add(inForm ? form : current, s);
                    inForm = inForm && !"CALL".equalsIgnoreCase(s.value);
                    s = next;
                }
                continue;
            }
            if (first == null && word != null && current == head) {
                first = word;
                if (word.equals("SELECT") || word.equals("WITH") || word.equals("VALUES") || word.equals("XQUERY"))
                    head.type = QUERY_HEAD;
                add(head, t);
                continue;
            }
            if (current == head && t.type != SPACE && !("CREATE".equals(first) && word != null
                    && head.firstChild.nextSibling != null && head.firstChild.nextSibling.nextSibling == null)) {
                current = new SqlNode(BODY);
                add(stmt, current);
            } else if (current == head && t.type != SPACE) {
                // the word after CREATE takes in the space before it: a space node would end the
                // first-keyword walk (SqlTextBuilder) before the word
                t.value = head.firstChild.nextSibling.value + t.value;
                head.firstChild.nextSibling = null;
            }
            int clause = word == null || current.type == CALL ? 0 : clauseType(word, first);
            if (clause != 0) {
                current = new SqlNode(clause, t.value);
                add(stmt, current);
                if (statement != null && clause == WHERE)
                    statement.setWhereNode(current);
                else if (statement != null && clause == SET)
                    statement.setSetNode(current);
                continue;
            }
            if (current.type == FROM && "JOIN".equals(word)) {
                t.type = JOIN;
            } else if ("WITH".equals(first) && "SELECT".equals(word) && current.type == BODY) {
                // the named subqueries join the head, so that the body is the main select list
                for (SqlNode s = current.firstChild; s != null; ) {
                    SqlNode next = s.nextSibling;
                    add(head, s);
                    s = next;
                }
                current.firstChild = null;
                add(head, t);
                continue;
            } else if ("DISTINCT".equals(word) && current.type == BODY && head.type == QUERY_HEAD) {
                t.type = DISTINCT;
                if (statement != null)
                    statement.setDistinct(true);
            } else if (statement != null && t.type == PAREN && "INSERT".equals(first)) {
                if (current.type == BODY && !columnsSet) {
                    statement.setValuesNode(t);
                    columnsSet = true;
                } else if (current.type == VALUES && !valuesSet) {
                    statement.setColumnsNode(t);
                    valuesSet = true;
                }
            }
            add(current, t);
        }
        return stmt;
    }

    /** The tables of a FROM clause: the names before each comma, JOIN or ON, with their aliases. */
    private void collectTables(SqlNode from) {
        SqlNode name = null;
        SqlNode alias = null;
        boolean dot = false;
        boolean skip = false;
        for (SqlNode c = from.firstChild; ; c = c.nextSibling) {
            String word = c == null || c.type != NAME ? null : c.value.toUpperCase(Locale.ROOT);
            boolean end = c == null || c.type == COMMA || c.type == JOIN || "ON".equals(word)
                || "INNER".equals(word) || "LEFT".equals(word) || "RIGHT".equals(word) || "FULL".equals(word)
                || "CROSS".equals(word) || "NATURAL".equals(word);
            if (end) {
                if (name != null)
                    paramTable.add(new Object[] {name, alias});
                if (c == null)
                    return;
                name = null;
                alias = null;
                dot = false;
                skip = "ON".equals(word);
            } else if (skip || c.type == SPACE || "AS".equals(word) || "OUTER".equals(word)) {
                continue;
            } else if (c.type == NAME && (name == null || dot)) {
                if (name == null)
                    name = new SqlNode(NAME);
                add(name, new SqlNode(NAME, c.value));
                dot = false;
            } else if (name != null && !dot && alias == null && ".".equals(c.value)) {
                dot = true;
            } else if (name != null && alias == null && c.type == NAME) {
                alias = c;
            }
        }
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
    private static int callForm(SqlNode escape) {
        StringBuilder words = new StringBuilder();
        for (SqlNode c = escape.firstChild.nextSibling; c != null && c.value != null && words.length() < 12;
                c = c.nextSibling)
            if (c.type != SPACE)
                words.append(c.value.toLowerCase(Locale.ROOT)).append(' ');
        String w = words.toString();
        return w.startsWith("call ") ? CALL_PROCEDURE : w.startsWith("? = call ") ? CALL_FUNCTION : 0;
    }

    private static int clauseType(String word, String first) {
        switch (word) {
            case "FROM": return FROM;
            case "WHERE": return WHERE;
            case "GROUP": return GROUP;
            case "HAVING": return HAVING;
            case "ORDER": return ORDER;
            case "SET": return "UPDATE".equals(first) ? SET : 0;
            case "VALUES": return "INSERT".equals(first) ? VALUES : 0;
            default: return 0;
        }
    }

    /** The next token of a statement; a closing bracket without its opening one is a token too. */
    private SqlNode topToken() throws SQLException {
        SqlNode t = token();
        return t == null && pos < sql.length() ? new SqlNode(OPERATOR, String.valueOf(sql.charAt(pos++))) : t;
    }

    /** The next token at this level; null at the end of the text or before a closing bracket. */
    private SqlNode token() throws SQLException {
        if (pos >= sql.length())
            return null;
        int start = pos;
        char c = sql.charAt(pos);
        if (Character.isWhitespace(c)) {
            while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos)))
                pos++;
            return new SqlNode(SPACE, sql.substring(start, pos));
        }
        if (sql.startsWith("--", pos)) {
            pos = sql.indexOf('\n', pos) < 0 ? sql.length() : sql.indexOf('\n', pos);
            return new SqlNode(SPACE, sql.substring(start, pos));
        }
        if (sql.startsWith("/*", pos)) {
            pos = sql.indexOf("*/", pos + 2) < 0 ? sql.length() : sql.indexOf("*/", pos + 2) + 2;
            return new SqlNode(SPACE, sql.substring(start, pos));
        }
        if (c == '\'' || c == quote) {
            do {
                int end = sql.indexOf(c, pos + 1);
                pos = end < 0 ? sql.length() : end + 1;
            } while (pos < sql.length() && sql.charAt(pos) == c);
            return new SqlNode(c == quote ? NAME : LITERAL, sql.substring(start, pos));
        }
        if (Character.isLetter(c) || c == '_') {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || "_$#@".indexOf(sql.charAt(pos)) >= 0))
                pos++;
            return new SqlNode(NAME, sql.substring(start, pos));
        }
        if (Character.isDigit(c) || (c == '.' && pos + 1 < sql.length() && Character.isDigit(sql.charAt(pos + 1)))) {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
                pos++;
            return new SqlNode(LITERAL, sql.substring(start, pos));
        }
        pos++;
        switch (c) {
            case ';': return new SqlNode(SEMICOLON, ";");
            case ',': return new SqlNode(COMMA, ",");
            case '?': return new SqlNode((options & 1) != 0 ? PARAMETER : OPERATOR, "?");
            case ')': case '}':
                pos--;
                return null;
            case '(':
                return group(PAREN, "(", ')');
            case '{':
                if (escapes) {
                    markersFound = true;
                    return group(ESCAPE, "{", '}');
                }
                return new SqlNode(OPERATOR, "{");
            default:
                while (pos < sql.length() && "+-*/<>=~!%^&|:".indexOf(sql.charAt(pos)) >= 0
                        && "+-*/<>=~!%^&|:".indexOf(c) >= 0)
                    pos++;
                return new SqlNode(OPERATOR, sql.substring(start, pos));
        }
    }

    private SqlNode group(int type, String open, char close) throws SQLException {
        SqlNode group = new SqlNode(type);
        add(group, new SqlNode(OPERATOR, open));
        for (SqlNode t = token(); t != null; t = token())
            add(group, t);
        if (pos < sql.length() && sql.charAt(pos) == close) {
            pos++;
            add(group, new SqlNode(OPERATOR, String.valueOf(close)));
        } else if (pos < sql.length()) {
            // A closing bracket of the other kind is kept as a token of this group.
            add(group, new SqlNode(OPERATOR, String.valueOf(sql.charAt(pos++))));
        }
        return group;
    }

    /** The valued nodes without children under node (node itself when it is one), in text order. */
    static List<SqlNode> leaves(SqlNode node, List<SqlNode> out) {
        if (node.firstChild == null && node.value != null)
            out.add(node);
        for (SqlNode c = node.firstChild; c != null; c = c.nextSibling)
            leaves(c, out);
        return out;
    }

    /** The first node of a type in node's subtree, node included, in pre-order; null if none. */
    static SqlNode find(SqlNode node, int type) {
        if (node == null || node.type == type)
            return node;
        for (SqlNode c = node.firstChild; c != null; c = c.nextSibling) {
            SqlNode found = find(c, type);
            if (found != null)
                return found;
        }
        return null;
    }
}
