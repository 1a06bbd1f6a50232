package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into a tree whose values, read in order, give the text back: every token and
 * every run of blanks or comments is a node. At parenthesis depth 0 a clause keyword (SELECT, FROM,
 * WHERE, SET, VALUES, ...) is followed by a value-less node holding its clause; '?' nodes have
 * type 1018; a JDBC escape {...} is a node of its kind (8193 {t}, 8194 {d}, 8196 {ts}, 8200 {fn},
 * 8209 {call}, 8210 {?= call}, 8212 {native}, 8213 {oj}, 8214 {escape}, 8215 {limit}) holding the
 * text inside the braces. A whole-statement call is shaped 1001 &gt; 1002 &gt; 1006 &gt; call.
 */
public class SqlParser {

    static final int TEXT = 0, BLANK = 1, PARAMETER = 1018, CLAUSE = 1016, OPEN = 1023, CLOSE = 1024, COMMA = 1019,
            STRING = 8196, NUMBER = 8200, QUOTED = TEXT;
    static final int ESC_TIME = 8193, ESC_DATE = 8194, ESC_TIMESTAMP = 8196, ESC_FN = 8200, ESC_CALL = 8209,
            ESC_RETURN_CALL = 8210, ESC_NATIVE = 8212, ESC_OJ = 8213, ESC_ESCAPE = 8214, ESC_LIMIT = 8215;

    private static final String CLAUSE_KEYWORDS = ",1001,1002,1003,1005,1006,1008,1009,1010,1011,1012,1013,";

    private final ConnectionContext context;
    private final int flags;
    private final boolean quoteIdentifiers;
    private SqlStatement statement;
    private BaseExceptions exceptions;
    private String sql;
    private int pos;
    private char quote;

    /** Whether the text held a JDBC escape. */
    boolean bracesFound;

    /** For a SELECT: per select item an Object[] {node with the name parts as children, alias node or null}. */
    ParseNodeList parseResults;

    public SqlParser(ConnectionContext context, int flags, boolean quoteIdentifiers) {
        this.context = context;
        this.flags = flags;
        this.quoteIdentifiers = quoteIdentifiers;
    }

    public void setStatement(SqlStatement statement, BaseExceptions exceptions) {
        this.statement = statement;
        this.exceptions = exceptions;
    }

    public SqlNode parse(String sql, char quote) throws SQLException {
        this.sql = sql == null ? "" : sql;
        this.quote = quote;
        this.pos = 0;
        List<SqlNode> tokens = attachBlanks(tokens(false));
        if (pos < this.sql.length()) throw exceptions.createException(6018);
        SqlNode call = singleCall(tokens);
        if (call != null) {
            SqlNode root = new SqlNode(1001);
            SqlNode item = new SqlNode(1002);
            SqlNode body = new SqlNode(1006);
            root.appendChild(item);
            item.appendChild(body);
            for (SqlNode t : tokens) (t == call ? body : item).appendChild(detach(t));
            return root;
        }
        SqlNode root = new SqlNode(TEXT);
        SqlNode clause = null;
        int depth = 0;
        for (SqlNode t : tokens) {
            detach(t);
            if (t.type == OPEN) depth++;
            if (t.type == CLOSE) depth--;
            if (depth == 0 && CLAUSE_KEYWORDS.indexOf("," + t.type + ",") >= 0) {
                root.appendChild(t);
                clause = new SqlNode(CLAUSE);
                root.appendChild(clause);
                register(t, clause);
            } else if (clause != null) {
                clause.appendChild(t);
            } else {
                root.appendChild(t);
            }
        }
        return root;
    }

    private static SqlNode detach(SqlNode n) {
        n.nextSibling = null;
        n.parent = null;
        return n;
    }

    /** The call escape when the statement is only that (blanks aside). */
    private static SqlNode singleCall(List<SqlNode> tokens) {
        SqlNode call = null;
        for (SqlNode t : tokens) {
            if (t.type == BLANK) continue;
            if ((t.type == ESC_CALL || t.type == ESC_RETURN_CALL) && call == null) call = t;
            else return null;
        }
        return call;
    }

    /** Tells the statement where its WHERE, select list, VALUES and SET clauses are. */
    private void register(SqlNode keyword, SqlNode clause) {
        if (statement == null) return;
        switch (keyword.type) {
            case SqlNode.keywordWhere: statement.setWhereClause(clause); break;
            case SqlNode.keywordValues: statement.setValuesTree(clause); break;
            case SqlNode.keywordSet: statement.setSetTree(clause); break;
            case SqlNode.keywordInto: statement.setSelectList(clause); break;
            case SqlNode.keywordSelect:
                statement.setSelectList(clause);
                parseResults = selectItems(clause);
                break;
            default:
        }
    }

    /** The plain select items: [qualifier.]name [[AS] alias]. */
    private static ParseNodeList selectItems(SqlNode clause) {
        ParseNodeList result = new ParseNodeList();
        for (List<SqlNode> item : split(clause)) {
            List<SqlNode> words = new ArrayList<>();
            for (SqlNode n : item) if (n.type != BLANK) words.add(n);
            if (!words.isEmpty() && words.get(0).type == SqlNode.distinctToken) words.remove(0);
            SqlNode name = new SqlNode(TEXT);
            SqlNode alias = null;
            int i = 0;
            boolean plain = true;
            while (i < words.size()) {
                SqlNode w = words.get(i);
                if (w.type != TEXT && w.type != QUOTED) { plain = false; break; }
                name.appendChild(new SqlNode(TEXT, w.value.trim()));
                if (i + 1 < words.size() && ".".equals(words.get(i + 1).value.trim())) i += 2;
                else { i++; break; }
            }
            if (i < words.size() && "AS".equalsIgnoreCase(words.get(i).value.trim())) i++;
            if (i < words.size()) alias = new SqlNode(TEXT, words.get(i++).value.trim());
            if (plain && i == words.size() && name.firstChild != null) result.add(new Object[] {name, alias});
        }
        return result;
    }

    /** The children of a clause split at commas outside parentheses. */
    static List<List<SqlNode>> split(SqlNode clause) {
        List<List<SqlNode>> items = new ArrayList<>();
        List<SqlNode> item = new ArrayList<>();
        int depth = 0;
        for (SqlNode n = clause == null ? null : clause.firstChild; n != null; n = n.nextSibling) {
            if (n.type == OPEN) depth++;
            if (n.type == CLOSE) depth--;
            if (n.type == COMMA && depth == 0) {
                items.add(item);
                item = new ArrayList<>();
            } else {
                item.add(n);
            }
        }
        for (SqlNode n : item) {
            if (n.type != BLANK) {
                items.add(item);
                break;
            }
        }
        return items;
    }

    // ---- lexical analysis ----

    private List<SqlNode> tokens(boolean inEscape) throws SQLException {
        List<SqlNode> out = new ArrayList<>();
        while (pos < sql.length()) {
            char c = sql.charAt(pos);
            if (c == '}' && inEscape) return out;
            out.add(next());
        }
        if (inEscape) throw exceptions.createException(6018);
        return out;
    }

    /**
     * Blanks and comments join the token after them as its prefix (so "CREATE TABLE" reads as the
     * bare word CREATE, then " TABLE"); before an operator, comma or parenthesis they join the token
     * before them instead, so those tokens keep their bare text.
     */
    private static List<SqlNode> attachBlanks(List<SqlNode> raw) {
        List<SqlNode> out = new ArrayList<>();
        String pending = null;
        for (SqlNode t : raw) {
            if (t.type == BLANK) {
                pending = pending == null ? t.value : pending + t.value;
                continue;
            }
            if (pending != null) {
                boolean bare = t.value == null || t.type == SqlNode.operatorToken || t.type == COMMA || t.type == OPEN || t.type == CLOSE;
                SqlNode last = out.isEmpty() ? null : out.get(out.size() - 1);
                if (!bare) t.value = pending + t.value;
                else if (last != null && last.value != null) last.value += pending;
                else out.add(new SqlNode(BLANK, pending));
                pending = null;
            }
            out.add(t);
        }
        if (pending != null) out.add(new SqlNode(BLANK, pending));
        return out;
    }

    private SqlNode next() throws SQLException {
        int start = pos;
        char c = sql.charAt(pos);
        if (Character.isWhitespace(c) || sql.startsWith("--", pos) || sql.startsWith("/*", pos)) {
            while (pos < sql.length()) {
                if (Character.isWhitespace(sql.charAt(pos))) pos++;
                else if (sql.startsWith("--", pos)) { int e = sql.indexOf('\n', pos); pos = e < 0 ? sql.length() : e + 1; }
                else if (sql.startsWith("/*", pos)) { int e = sql.indexOf("*/", pos + 2); pos = e < 0 ? sql.length() : e + 2; }
                else break;
            }
            return new SqlNode(BLANK, sql.substring(start, pos));
        }
        if (c == '\'' || c == quote) {
            pos++;
            while (pos < sql.length()) {
                if (sql.charAt(pos) == c) {
                    if (pos + 1 < sql.length() && sql.charAt(pos + 1) == c) pos += 2;
                    else break;
                } else pos++;
            }
            if (pos >= sql.length()) throw exceptions.createException(6018);
            pos++;
            return new SqlNode(c == '\'' ? STRING : QUOTED, sql.substring(start, pos));
        }
        if (c == '{' && (flags & 2) != 0) return escape();
        if (Character.isDigit(c) || (c == '.' && pos + 1 < sql.length() && Character.isDigit(sql.charAt(pos + 1)))) {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'
                    || ((sql.charAt(pos) == '+' || sql.charAt(pos) == '-') && (sql.charAt(pos - 1) == 'e' || sql.charAt(pos - 1) == 'E')))) pos++;
            return new SqlNode(NUMBER, sql.substring(start, pos));
        }
        if (Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@') {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || "_$#@".indexOf(sql.charAt(pos)) >= 0)) pos++;
            String word = sql.substring(start, pos);
            return new SqlNode(keyword(word), word);
        }
        pos++;
        switch (c) {
            case '?': return new SqlNode(PARAMETER, "?");
            case '(': return new SqlNode(OPEN, "(");
            case ')': return new SqlNode(CLOSE, ")");
            case ',': return new SqlNode(COMMA, ",");
            default:
        }
        if (pos < sql.length() && ("<=".equals(sql.substring(start, pos + 1)) || ">=".equals(sql.substring(start, pos + 1))
                || "<>".equals(sql.substring(start, pos + 1)) || "!=".equals(sql.substring(start, pos + 1))
                || "||".equals(sql.substring(start, pos + 1)))) pos++;
        return new SqlNode(SqlNode.operatorToken, sql.substring(start, pos));
    }

    private static int keyword(String word) {
        switch (word.toUpperCase()) {
            case "SELECT": return SqlNode.keywordSelect;
            case "INSERT": return SqlNode.keywordInsert;
            case "FROM": return SqlNode.keywordFrom;
            case "JOIN": return SqlNode.keywordJoin;
            case "GROUP": return SqlNode.keywordGroup;
            case "ORDER": return SqlNode.keywordOrder;
            case "HAVING": return SqlNode.keywordHaving;
            case "WHERE": return SqlNode.keywordWhere;
            case "SET": return SqlNode.keywordSet;
            case "VALUES": return SqlNode.keywordValues;
            case "INTO": return SqlNode.keywordInto;
            case "UNION": return SqlNode.keywordUnion;
            case "ON": return SqlNode.keywordOn;
            case "EXISTS": return SqlNode.keywordExists;
            case "DISTINCT": return SqlNode.distinctToken;
            case "AND": return SqlNode.operatorAnd;
            case "OR": return SqlNode.operatorOr;
            case "NOT": return SqlNode.operatorNot;
            case "LIKE": return SqlNode.operatorLike;
            case "IN": return SqlNode.operatorIn;
            default: return TEXT;
        }
    }

    /** {kind ...}: the node holds the tokens inside the braces, the escape word first. */
    private SqlNode escape() throws SQLException {
        bracesFound = true;
        pos++;
        List<SqlNode> inner = tokens(true);
        pos++;
        String first = null;
        int kind = -1;
        for (SqlNode t : inner) {
            if (t.type == BLANK) continue;
            first = t.value;
            break;
        }
        if (first != null) {
            switch (first.toLowerCase()) {
                case "t": kind = ESC_TIME; break;
                case "d": kind = ESC_DATE; break;
                case "ts": kind = ESC_TIMESTAMP; break;
                case "fn": kind = ESC_FN; break;
                case "call": kind = ESC_CALL; break;
                case "?": kind = ESC_RETURN_CALL; break;
                case "native": kind = ESC_NATIVE; break;
                case "oj": kind = ESC_OJ; break;
                case "escape": kind = ESC_ESCAPE; break;
                case "limit": kind = ESC_LIMIT; break;
                default:
            }
        }
        if (kind < 0) throw exceptions.createException(6018);
        SqlNode node = new SqlNode(kind);
        for (SqlNode t : attachBlanks(inner)) node.appendChild(detach(t));
        return node;
    }
}
