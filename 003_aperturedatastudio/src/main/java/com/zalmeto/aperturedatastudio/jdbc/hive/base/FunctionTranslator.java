package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.util.ArrayList;
import java.util.List;

/** Maps the JDBC escape functions to the server's own functions. */
public abstract class FunctionTranslator {
    /** The server functions an escape function (numbered as in EscapeFunctions.names) is written with. */
    public abstract List<String> getFunctionNames(int escapeCode);

    /**
     * A {fn name(args)} call in the server's words: a numbered function with one server function
     * is renamed to it, any other keeps its name.
     */
    public String function(String name, List<String> args) {
        for (int code = 0; code < EscapeFunctions.names.length; code++) {
            if (name.equalsIgnoreCase(EscapeFunctions.names[code]) && getFunctionNames(code).size() == 1) {
                return getFunctionNames(code).get(0) + "(" + String.join(", ", args) + ")";
            }
        }
        return name + "(" + String.join(", ", args) + ")";
    }

    /**
     * The text with its JDBC escapes in the server's words, inner ones first: {fn ...} through
     * function, {d '...'}, {t '...'} and {ts '...'} as the quoted literal (as a bound date is
     * written), {oj ...} as its join, {escape '...'} as an ESCAPE clause. Others stay as they are.
     */
    public String translateEscapes(String sql) {
        StringBuilder out = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; ) {
            char c = sql.charAt(i);
            int end = c == '{' ? close(sql, i, '}') : c == '\'' || c == '"' || c == '`' ? close(sql, i, c) : i;
            if (end < 0) end = n - 1;
            if (c == '{' && end < n && sql.charAt(end) == '}') {
                out.append(escape(translateEscapes(sql.substring(i + 1, end)).trim()));
            } else {
                out.append(sql, i, end + 1);
            }
            i = end + 1;
        }
        return out.toString();
    }

    /** The index of the char that ends what opens at start (a quote, or '{' with nesting), quotes skipped; -1 if none. */
    private static int close(String sql, int start, char closing) {
        int depth = 0;
        for (int i = start + 1; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (closing != '}') {
                if (c == '\\') i++;
                else if (c == closing) return i;
            } else if (c == '\'' || c == '"' || c == '`') {
                i = close(sql, i, c);
                if (i < 0) return -1;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && depth-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private String escape(String body) {
        int space = 0;
        while (space < body.length() && Character.isLetter(body.charAt(space))) space++;
        String kind = body.substring(0, space).toLowerCase(java.util.Locale.ROOT), rest = body.substring(space).trim();
        switch (kind) {
            case "d": case "t": case "ts": case "oj":
                return rest;
            case "escape":
                return "ESCAPE " + rest;
            case "fn": {
                int open = rest.indexOf('('), end = rest.lastIndexOf(')');
                if (open < 0 || end < open) return rest;
                List<String> args = new ArrayList<>();
                String inner = rest.substring(open + 1, end);
                int depth = 0, from = 0;
                for (int i = 0; i < inner.length(); i++) {
                    char c = inner.charAt(i);
                    if (c == '\'' || c == '"' || c == '`') i = Math.max(close(inner, i, c), i);
                    else if (c == '(') depth++;
                    else if (c == ')') depth--;
                    else if (c == ',' && depth == 0) {
                        args.add(inner.substring(from, i).trim());
                        from = i + 1;
                    }
                }
                if (!inner.trim().isEmpty()) args.add(inner.substring(from).trim());
                return function(rest.substring(0, open).trim(), args);
            }
            default:
                return "{" + body + "}";
        }
    }
}
