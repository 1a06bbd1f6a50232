package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * Rewrites the JDBC escapes of a parsed statement in the connection's dialect: each escape node
 * (innermost first) gets the translated text as its value and loses its children. Escapes the
 * dialect keeps as they are (getCallSyntax 1) lose their braces and escape word.
 */
public class Binder {

    public void bind(SqlNode root, ConnectionContext context, BaseExceptions exceptions) throws SQLException {
        for (SqlNode n = root.firstChild; n != null; n = n.nextSibling) {
            if (n.firstChild != null) bind(n, context, exceptions);
            if (n.type >= SqlParser.ESC_TIME && n.type <= SqlParser.ESC_LIMIT && n.value == null) {
                String text = translate(n, context, exceptions);
                n.clearChildren();
                n.firstChild = null;
                n.value = "";
                appendText(n, text);
            }
        }
    }

    /** The translation as children: text pieces, with its parameter markers ('?' outside quotes) as nodes. */
    private static void appendText(SqlNode escape, String text) {
        int start = 0;
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '?') {
                if (i > start) escape.appendChild(new SqlNode(SqlParser.TEXT, text.substring(start, i)));
                escape.appendChild(new SqlNode(SqlParser.PARAMETER, "?"));
                start = i + 1;
            }
        }
        if (start < text.length()) escape.appendChild(new SqlNode(SqlParser.TEXT, text.substring(start)));
    }

    /** The text after the escape word. */
    private static String inner(SqlNode escape) {
        StringBuilder sb = new StringBuilder();
        boolean seenWord = false;
        for (SqlNode n = escape.firstChild; n != null; n = n.nextSibling) {
            if (!seenWord) {
                if (n.type != SqlParser.BLANK) seenWord = true;
                continue;
            }
            text(n, sb);
        }
        return sb.toString().trim();
    }

    /** A node's value and its children's, in pre-order (a nested escape holds its translation as children). */
    private static void text(SqlNode n, StringBuilder sb) {
        if (n.value != null) sb.append(n.value);
        for (SqlNode c = n.firstChild; c != null; c = c.nextSibling) text(c, sb);
    }

    private static String unquote(String literal) {
        return literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")
                ? literal.substring(1, literal.length() - 1).replace("''", "'") : literal;
    }

    private String translate(SqlNode escape, ConnectionContext context, BaseExceptions exceptions) throws SQLException {
        String text = inner(escape);
        if (escape.type == SqlParser.ESC_RETURN_CALL) text = "? " + text;
        if (context.getCallSyntax(escape.type) != 2 && escape.type != SqlParser.ESC_NATIVE && escape.type != SqlParser.ESC_LIMIT) {
            return escape.type == SqlParser.ESC_ESCAPE ? "ESCAPE " + text : text;
        }
        switch (escape.type) {
            case SqlParser.ESC_TIME:
            case SqlParser.ESC_DATE:
            case SqlParser.ESC_TIMESTAMP:
                return context.translateDateTimeLiteral(new DateTimeLiteral(escape.type, unquote(text)));
            case SqlParser.ESC_FN:
                return context.translateFunction(new FunctionToken(functionId(text), text));
            case SqlParser.ESC_CALL: {
                int open = text.indexOf('(');
                String name = open < 0 ? text : text.substring(0, open).trim();
                String args = open < 0 ? "" : text.substring(open + 1, text.lastIndexOf(')') > open ? text.lastIndexOf(')') : text.length());
                return context.translateCall(new ProcedureCall(name, args));
            }
            case SqlParser.ESC_NATIVE:
                return context.translateNativeDdl(new NativeDdlStatement(text));
            case SqlParser.ESC_LIMIT: {
                String[] parts = text.split("(?i)\\s+offset\\s+");
                return context.translateLimit(new LimitClause(parts[0].trim(), parts.length > 1 ? parts[1].trim() : null));
            }
            case SqlParser.ESC_ESCAPE:
                return "ESCAPE " + text;
            default:
                return text;
        }
    }

    /** 16 CURDATE, 17 CURTIME, 18 NOW (the functions of the current date and time); 0 otherwise. */
    static int functionId(String call) {
        String name = call.contains("(") ? call.substring(0, call.indexOf('(')).trim() : call.trim();
        switch (name.toUpperCase()) {
            case "CURDATE": case "CURRENT_DATE": return 16;
            case "CURTIME": case "CURRENT_TIME": return 17;
            case "NOW": case "CURRENT_TIMESTAMP": return 18;
            default: return 0;
        }
    }
}
