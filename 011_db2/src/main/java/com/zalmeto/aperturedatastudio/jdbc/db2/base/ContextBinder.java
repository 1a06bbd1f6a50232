package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Rewrites the JDBC escapes of a tree in the server's SQL: {call p(...)} as CALL p(...),
 * {? = call f(...)} as ? = CALL f(...), {d '...'}, {t '...'} and {ts '...'} as DATE('...'),
 * TIME('...') and TIMESTAMP('...'), {fn f(...)} and {oj ...} as their content, {escape 'c'} as
 * ESCAPE 'c'. Other braces stay as they are.
 */
public class ContextBinder {

    public void bind(SqlNode node, ConnectionContext context, BaseExceptions exceptions) throws SQLException {
        for (SqlNode c = node.firstChild; c != null; c = c.nextSibling)
            bind(c, context, exceptions);
        if (node.type == SqlParser.CALL)
            bindCall(node);
        else if (node.type == SqlParser.ESCAPE)
            bindEscape(node);
    }

    private static void bindCall(SqlNode call) {
        for (SqlNode t = call.firstChild.firstChild; t != null; t = t.nextSibling) {
            if ("{".equals(t.value))
                t.value = "";
            else if ("call".equalsIgnoreCase(t.value))
                t.value = "CALL";
        }
        SqlNode close = last(call);
        if ("}".equals(close.value))
            close.value = "";
    }

    private static void bindEscape(SqlNode escape) {
        SqlNode open = escape.firstChild;
        SqlNode keyword = open.nextSibling;
        while (keyword != null && keyword.type == SqlParser.SPACE)
            keyword = keyword.nextSibling;
        if (keyword == null || keyword.type != SqlParser.NAME)
            return;
        SqlNode close = last(escape);
        String opening;
        String closing = "";
        switch (keyword.value.toLowerCase(Locale.ROOT)) {
            case "d": opening = "DATE("; closing = ")"; break;
            case "t": opening = "TIME("; closing = ")"; break;
            case "ts": opening = "TIMESTAMP("; closing = ")"; break;
            case "escape": opening = "ESCAPE"; break;
            case "fn": case "oj": opening = ""; break;
            default: return;
        }
        open.value = "";
        keyword.value = opening;
        if (!"ESCAPE".equals(opening) && keyword.nextSibling != null && keyword.nextSibling.type == SqlParser.SPACE)
            keyword.nextSibling.value = "";
        if ("}".equals(close.value))
            close.value = closing;
    }

    private static SqlNode last(SqlNode node) {
        SqlNode c = node.firstChild;
        while (c.nextSibling != null)
            c = c.nextSibling;
        return c;
    }
}
