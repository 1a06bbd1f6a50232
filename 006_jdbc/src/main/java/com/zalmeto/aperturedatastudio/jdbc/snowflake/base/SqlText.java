package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.util.Locale;

/**
 * The SQL text of a statement. getFormatted gives it with the JDBC escapes written out: {d '..'}
 * as DATE '..', {t '..'} as TIME '..', {ts '..'} as TIMESTAMP '..', {fn f(..)} as f(..),
 * {oj ..} as .., {call p(..)} and {?= call p(..)} as CALL p(..), {escape 'c'} as ESCAPE 'c'.
 * Quoted strings and identifiers are left as they are.
 */
public class SqlText {

    private final String text;
    private String formatted;

    public SqlText(String text) {
        this.text = text;
    }

    /** The text as it is when escapes is false (escape processing turned off). */
    public SqlText(String text, boolean escapes) {
        this.text = text;
        this.formatted = escapes ? null : text;
    }

    public String getText() {
        return text;
    }

    public String getFormatted() {
        if (formatted == null) {
            formatted = text.indexOf('{') < 0 ? text : format(text);
        }
        return formatted;
    }

    private static String format(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                end = end < 0 ? n - 1 : end;
                out.append(sql, i, end + 1);
                i = end;
            } else if (c == '{') {
                int j = i + 1;
                while (j < n && Character.isWhitespace(sql.charAt(j))) j++;
                int k = j;
                if (k < n && sql.charAt(k) == '?') {
                    k++;
                    while (k < n && Character.isWhitespace(sql.charAt(k))) k++;
                    if (k < n && sql.charAt(k) == '=') k++;
                } else {
                    while (k < n && Character.isLetter(sql.charAt(k))) k++;
                }
                String keyword = sql.substring(j, k).replaceAll("\\s", "").toLowerCase(Locale.ROOT);
                String prefix;
                switch (keyword) {
                    case "d": prefix = "DATE "; break;
                    case "t": prefix = "TIME "; break;
                    case "ts": prefix = "TIMESTAMP "; break;
                    case "fn": case "oj": prefix = ""; break;
                    case "call": case "?=": prefix = "CALL "; break;
                    case "escape": prefix = "ESCAPE "; break;
                    default: prefix = null;
                }
                if (prefix == null) {
                    out.append(c);
                    continue;
                }
                if (keyword.equals("?=")) {
                    while (k < n && Character.isWhitespace(sql.charAt(k))) k++;
                    if (sql.regionMatches(true, k, "call", 0, 4)) k += 4;
                }
                out.append(prefix);
                // the rest of the escape, then drop its closing brace
                StringBuilder inner = new StringBuilder();
                int depth = 1;
                int m = k;
                for (; m < n && depth > 0; m++) {
                    char d = sql.charAt(m);
                    if (d == '\'' || d == '"') {
                        int end = sql.indexOf(d, m + 1);
                        end = end < 0 ? n - 1 : end;
                        inner.append(sql, m, end + 1);
                        m = end;
                        continue;
                    }
                    if (d == '{') depth++;
                    if (d == '}' && --depth == 0) break;
                    inner.append(d);
                }
                out.append(format(inner.toString().trim()));
                i = m;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return text;
    }
}
