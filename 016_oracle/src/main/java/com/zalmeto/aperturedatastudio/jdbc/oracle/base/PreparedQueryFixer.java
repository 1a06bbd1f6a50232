package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Rewrites the JDBC escapes of a tree in the server's SQL: {call p(...)} as a PL/SQL block
 * "BEGIN p(...); END;", {? = call f(...)} as "BEGIN ? := f(...); END;", {d '...'} as DATE '...',
 * {ts '...'} as TIMESTAMP '...', {t '...'} as TO_DATE('...', 'HH24:MI:SS'), {fn f(...)} and
 * {oj ...} as their content, {escape 'c'} as ESCAPE 'c'. Other braces stay as they are.
 */
public class PreparedQueryFixer {

    public void fix(ParseNode node, DbSession session, BaseExceptions exceptions) throws SQLException {
        for (ParseNode c = node.child; c != null; c = c.next) {
            fix(c, session, exceptions);
        }
        if (node.type == ParseNode.CALL) {
            fixCall(node);
        } else if (node.type == ParseNode.ESCAPE) {
            fixEscape(node);
        }
    }

    private static void fixCall(ParseNode call) {
        ParseNode form = call.child;
        for (ParseNode t = form.child; t != null; t = t.next) {
            if ("{".equals(t.value)) {
                t.value = "BEGIN ";
            } else if ("=".equals(t.value) && form.type == ParseNode.CALL_FUNCTION) {
                t.value = ":=";
            } else if ("call".equalsIgnoreCase(t.value)) {
                t.value = "";
            } else if (t.type == ParseNode.SPACE && t.next != null && "call".equalsIgnoreCase(t.next.value)
                    && form.type == ParseNode.CALL_PROCEDURE) {
                t.value = "";
            }
        }
        ParseNode rest = form.next;
        if (rest != null && rest.type == ParseNode.SPACE) {
            rest.value = "";
        }
        ParseNode close = null;
        for (ParseNode c = call.child; c != null; c = c.next) {
            if ("}".equals(c.value)) {
                close = c;
            }
        }
        if (close != null) {
            close.value = "; END;";
        }
    }

    private static void fixEscape(ParseNode escape) {
        ParseNode open = escape.child;
        ParseNode keyword = open.next;
        while (keyword != null && keyword.type == ParseNode.SPACE) {
            keyword = keyword.next;
        }
        if (keyword == null || keyword.type != ParseNode.NAME) {
            return;
        }
        ParseNode close = last(escape);
        String closing = "";
        String replacement;
        switch (keyword.value.toLowerCase(Locale.ROOT)) {
            case "d": replacement = "DATE"; break;
            case "ts": replacement = "TIMESTAMP"; break;
            case "t": replacement = "TO_DATE("; closing = ", 'HH24:MI:SS')"; break;
            case "escape": replacement = "ESCAPE"; break;
            case "fn": case "oj": replacement = ""; break;
            default: return;
        }
        open.value = "";
        keyword.value = replacement;
        if ((replacement.isEmpty() || !closing.isEmpty()) && keyword.next != null && keyword.next.type == ParseNode.SPACE) {
            keyword.next.value = "";
        }
        if ("}".equals(close.value)) {
            close.value = closing;
        }
    }

    private static ParseNode last(ParseNode node) {
        ParseNode c = node.child;
        while (c.next != null) {
            c = c.next;
        }
        return c;
    }
}
