package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A SQL statement scanned for what the driver needs: its kind, a top-level LIMIT, the target
 * table and column list of an INSERT, and its '?' parameter markers, which become $1, $2, ...
 * Quoted strings, quoted identifiers and comments are skipped.
 */
public final class ParsedQuery implements CopyOptions
{
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_SELECT = 1;
    public static final int TYPE_CREATE_TABLE = 2;
    public static final int TYPE_COPY = 3;
    public static final int TYPE_INSERT = 4;
    public static final int TYPE_UPDATE = 5;
    public static final int TYPE_DELETE = 6;

    private final String sql;
    private final String nativeSql;
    private final List<String> words = new ArrayList<>();
    private final List<Integer> wordStarts = new ArrayList<>();
    private final List<Integer> wordDepths = new ArrayList<>();
    private int parameterCount;

    public ParsedQuery(String sql)
    {
        this.sql = sql;
        StringBuilder out = new StringBuilder(sql.length() + 8);
        int depth = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1);
                while (end >= 0 && end + 1 < sql.length() && sql.charAt(end + 1) == c) end = sql.indexOf(c, end + 2);
                end = end < 0 ? sql.length() : end + 1;
                if (c == '"') addWord(sql.substring(i, end), i, depth);
            } else if (c == '-' && sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? sql.length() : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? sql.length() : end + 2;
            } else if (c == '?') {
                out.append('$').append(++parameterCount);
                i = end;
                continue;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (Character.isLetter(c) || c == '_') {
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'
                        || sql.charAt(end) == '$' || sql.charAt(end) == '.' || sql.charAt(end) == '"')) {
                    if (sql.charAt(end) == '"') {
                        int close = sql.indexOf('"', end + 1);
                        while (close >= 0 && close + 1 < sql.length() && sql.charAt(close + 1) == '"') close = sql.indexOf('"', close + 2);
                        end = close < 0 ? sql.length() - 1 : close;
                    }
                    end++;
                }
                addWord(sql.substring(i, end), i, depth);
            }
            out.append(sql, i, end);
            i = end;
        }
        nativeSql = out.toString();
    }

    private void addWord(String word, int start, int depth)
    {
        words.add(word);
        wordStarts.add(start);
        wordDepths.add(depth);
    }

    private String keyword(int index)
    {
        return index < words.size() ? words.get(index).toUpperCase(Locale.ROOT) : "";
    }

    /** The statement with its '?' markers numbered for the server. */
    public String getNativeSql()
    {
        return nativeSql;
    }

    public int getParameterCount()
    {
        return parameterCount;
    }

    public int getType()
    {
        switch (keyword(0)) {
            case "SELECT": case "WITH": case "VALUES": case "SHOW": case "TABLE":
                return TYPE_SELECT;
            case "CREATE":
                return keyword(1).equals("TABLE") ? TYPE_CREATE_TABLE : TYPE_UNKNOWN;
            case "COPY":
                return TYPE_COPY;
            case "INSERT":
                return TYPE_INSERT;
            case "UPDATE":
                return TYPE_UPDATE;
            case "DELETE":
                return TYPE_DELETE;
            default:
                return TYPE_UNKNOWN;
        }
    }

    /** Whether LIMIT appears outside any parentheses. */
    public boolean hasLimitClause()
    {
        for (int w = 0; w < words.size(); w++) {
            if (wordDepths.get(w) == 0 && keyword(w).equals("LIMIT")) return true;
        }
        return false;
    }

    /** The table an INSERT, UPDATE, DELETE or COPY names, as written; null for other statements. */
    @Override
    public String getTableName()
    {
        int index = tableWordIndex();
        return index < 0 ? null : words.get(index);
    }

    private int tableWordIndex()
    {
        switch (getType()) {
            case TYPE_INSERT:
            case TYPE_DELETE:
                return words.size() > 2 ? 2 : -1;
            case TYPE_UPDATE:
            case TYPE_COPY:
                return words.size() > 1 ? 1 : -1;
            default:
                return -1;
        }
    }

    /** The column list that follows the table of an INSERT, without its parentheses; "*" when there is none. */
    @Override
    public String getColumnList()
    {
        int index = tableWordIndex();
        if (index < 0) return "*";
        int after = wordStarts.get(index) + words.get(index).length();
        String rest = sql.substring(after).trim();
        if (!rest.startsWith("(")) return "*";
        int close = rest.indexOf(')');
        return close < 0 ? "*" : rest.substring(1, close).trim();
    }
}
