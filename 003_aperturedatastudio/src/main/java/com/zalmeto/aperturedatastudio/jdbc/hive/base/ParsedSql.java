package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement text cut at its parameter markers: the '?' outside quotes and comments. The pieces
 * between markers are kept, and each marker can be given the literal text that replaces it.
 */
public class ParsedSql {
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_QUERY = 1;
    public static final int TYPE_CALL = 2;
    public static final int TYPE_DML = 4;
    public static final int TYPE_SET = 5;
    public static final int TYPE_TRUNCATE = 6;

    private final List<String> pieces;
    private final String[] parameters;
    private final String command;

    public ParsedSql(String sql) {
        this(tokenize(sql), null);
    }

    /** Pieces from {@link #tokenize}; previous (may be null) is the parse this one replaces. */
    public ParsedSql(List<String> pieces, ParsedSql previous) {
        this.pieces = pieces;
        this.parameters = new String[Math.max(pieces.size() - 1, 0)];
        String first = pieces.isEmpty() ? "" : pieces.get(0).trim();
        int i = 0;
        while (i < first.length() && (first.charAt(i) == '(' || Character.isWhitespace(first.charAt(i)))) i++;
        int j = i;
        while (j < first.length() && Character.isLetter(first.charAt(j))) j++;
        this.command = first.substring(i, j);
    }

    /** Cuts the text at each '?' outside '...', "...", `...`, -- and block comments. */
    public static List<String> tokenize(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int k = i + 1;
                while (k < n && sql.charAt(k) != c) {
                    if (sql.charAt(k) == '\\') k++;
                    k++;
                }
                cur.append(sql, i, Math.min(k + 1, n));
                i = k;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int k = sql.indexOf('\n', i);
                if (k < 0) k = n - 1;
                cur.append(sql, i, k + 1);
                i = k;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int k = sql.indexOf("*/", i + 2);
                k = k < 0 ? n - 1 : k + 1;
                cur.append(sql, i, k + 1);
                i = k;
            } else if (c == '?') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    public int getParameterCount() { return parameters.length; }

    /** Gives the 0-based marker its replacement text. */
    public void setParameter(int index, String literal) { parameters[index] = literal; }

    /** The text with each marker replaced where a replacement was given. */
    public String toSql() {
        StringBuilder b = new StringBuilder(pieces.get(0));
        for (int i = 1; i < pieces.size(); i++) {
            b.append(parameters[i - 1] != null ? parameters[i - 1] : "?").append(pieces.get(i));
        }
        return b.toString();
    }

    /**
     * The text with the tuple around the markers (from the '(' before the first to the ')' after
     * the last) written once per row of literals, comma-separated: a multi-row INSERT ... VALUES.
     * Null when the markers are not inside one tuple right after VALUES.
     */
    public String toSql(List<String[]> rows) {
        String head = pieces.get(0), tail = pieces.get(pieces.size() - 1);
        int open = head.lastIndexOf('('), close = -1;
        int depth = depth(head.substring(Math.max(open, 0)));
        for (int k = 1; k < pieces.size() - 1; k++) depth += depth(pieces.get(k));
        for (int k = 0; k < tail.length() && close < 0; k++) {
            depth += depth(tail.substring(k, k + 1));
            if (depth == 0) close = k;
        }
        if (parameters.length == 0 || open < 0 || close < 0 || !head.substring(0, open).trim().toUpperCase().endsWith("VALUES")) return null;
        StringBuilder b = new StringBuilder(head.substring(0, open));
        for (int r = 0; r < rows.size(); r++) {
            b.append(r > 0 ? ", " : "").append(head.substring(open));
            for (int k = 0; k < parameters.length; k++) {
                b.append(rows.get(r)[k]).append(k + 1 < parameters.length ? pieces.get(k + 1) : tail.substring(0, close + 1));
            }
        }
        return b.append(tail.substring(close + 1)).toString();
    }

    private static int depth(String s) {
        int d = 0;
        for (int i = 0; i < s.length(); i++) d += s.charAt(i) == '(' ? 1 : s.charAt(i) == ')' ? -1 : 0;
        return d;
    }

    /** The first word of the statement. */
    public String getCommand() { return command; }

    public int getType() {
        switch (command.toUpperCase()) {
            case "SELECT": case "WITH": case "VALUES": return TYPE_QUERY;
            case "INSERT": case "UPDATE": case "DELETE": case "MERGE": case "UPSERT": return TYPE_DML;
            case "CALL": return TYPE_CALL;
            case "SET": return TYPE_SET;
            case "TRUNCATE": return TYPE_TRUNCATE;
            default: return TYPE_OTHER;
        }
    }

    /** A SELECT with no JOIN, UNION, subquery or LIMIT of its own. */
    public boolean isSimpleSelect() {
        if (!"SELECT".equalsIgnoreCase(command)) return false;
        String u = toSql().toUpperCase();
        return !u.contains(" JOIN ") && !u.contains(" UNION ") && !u.contains(" LIMIT ") && u.indexOf("SELECT", 6) < 0;
    }
}
