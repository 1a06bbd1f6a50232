package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A pass-through call on the store itself rather than SQL text: transaction control, and the
 * DatabaseMetaData calls the driver sends as metadata requests. A metadata request reads
 * <pre>DDMETADATA name(arg, ...)</pre> where name is the DatabaseMetaData method without its
 * "get" (tables, columns, primaryKeys, ..., case ignored) and each argument is a quoted string
 * ('' for a quote), NULL, TRUE, FALSE, an integer, a parenthesised list of strings, or a ?
 * marker: a parameter whose value (String, String[], Boolean, Integer or null) is bound at
 * execution, the markers in the order they stand.
 */
public class NativeCallStatement extends NativeStatement {

    static final String PREFIX = "DDMETADATA";
    /** The place of a ? marker in the parsed arguments. */
    static final Object PARAMETER = new Object();

    public NativeCallStatement(Session session, String sql, AbstractPhoenixAdapter store) {
        super(sql, store);
        if (sql != null) {
            List<Object> args = new ArrayList<Object>();
            parse(sql, args);
            int count = 0;
            for (Object a : args) {
                count += a == PARAMETER ? 1 : 0;
            }
            parameterMeta = ResultCallback.forParameters(count);
            java.util.Arrays.fill(parameterMeta.columnTypes, ColumnType.UNTYPED);
        }
    }

    public void setAutoCommit(boolean autoCommit) {
        store.setAutoCommit(autoCommit);
    }

    public void commit() {
        store.commit();
    }

    public void rollback() {
        store.rollback();
    }

    @Override
    public QueryResult executeNative(Session session) {
        storeFor(session);
        return executeMetadataQuery(session.state.getParameterValues());
    }

    public QueryResult executeMetadataQuery() {
        return executeMetadataQuery(null);
    }

    /**
     * Runs the metadata request on the store, the ? markers taking the parameter values in order;
     * a failure of the store's driver is the result.
     */
    public QueryResult executeMetadataQuery(Object[] params) {
        List<Object> args = new ArrayList<Object>();
        String name = parse(sql, args);
        int next = 0;
        for (int k = 0; k < args.size(); k++) {
            if (args.get(k) == PARAMETER) {
                args.set(k, params != null && next < params.length ? params[next] : null);
                next++;
            }
        }
        try {
            switch (name) {
                case "catalogs":
                    return store.getCatalogsNative();
                case "schemas":
                    return store.getSchemasNative(s(args, 0), s(args, 1));
                case "tabletypes":
                    return store.getTabletypesNative();
                case "typeinfo":
                    return store.getTypeInfoNative();
                case "tables":
                    return store.getTablesNative(s(args, 0), s(args, 1), s(args, 2), list(args, 3));
                case "columns":
                    return store.getColumnsNative(s(args, 0), s(args, 1), s(args, 2), s(args, 3));
                case "columnprivileges":
                    return store.getColumnPrivilegesNative(s(args, 0), s(args, 1), s(args, 2), s(args, 3));
                case "tableprivileges":
                    return store.getTablePrivilegesNative(s(args, 0), s(args, 1), s(args, 2));
                case "primarykeys":
                    return store.getPrimaryKeysNative(s(args, 0), s(args, 1), s(args, 2));
                case "indexinfo":
                    return store.getIndexInfoNative(s(args, 0), s(args, 1), s(args, 2), b(args, 3), b(args, 4));
                case "importedkeys":
                    return store.getImportedKeysNative(s(args, 0), s(args, 1), s(args, 2));
                case "exportedkeys":
                    return store.getExportedKeysNative(s(args, 0), s(args, 1), s(args, 2));
                case "crossreference":
                    return store.getCrossReferenceNative(s(args, 0), s(args, 1), s(args, 2), s(args, 3), s(args, 4),
                        s(args, 5));
                case "functions":
                    return store.getFunctionsNative(s(args, 0), s(args, 1), s(args, 2));
                case "functioncolumns":
                    return store.getFunctionColumnsNative(s(args, 0), s(args, 1), s(args, 2), s(args, 3));
                case "procedures":
                    return store.getProceduresNative(s(args, 0), s(args, 1), s(args, 2));
                case "procedurecolumns":
                    return store.getProcedureColumnsNative(s(args, 0), s(args, 1), s(args, 2), s(args, 3));
                case "bestrowidentifier":
                    return store.getBestRowIdentifierNative(s(args, 0), s(args, 1), s(args, 2), i(args, 3), b(args, 4));
                case "versioncolumns":
                    return store.getVersionColumnsNative(s(args, 0), s(args, 1), s(args, 2));
                default:
                    throw SqlErrors.createWithArg(5501, name);
            }
        } catch (SQLException e) {
            return QueryResult.failed(e);
        }
    }

    private static String s(List<Object> args, int i) {
        return i < args.size() ? (String) args.get(i) : null;
    }

    private static boolean b(List<Object> args, int i) {
        return i < args.size() && Boolean.TRUE.equals(args.get(i));
    }

    private static int i(List<Object> args, int i) {
        return i < args.size() && args.get(i) != null ? ((Integer) args.get(i)).intValue() : 0;
    }

    private static String[] list(List<Object> args, int i) {
        return i < args.size() ? (String[]) args.get(i) : null;
    }

    /** Reads the request: returns the call name in lower case and adds the arguments to args. */
    static String parse(String text, List<Object> args) {
        Cursor c = new Cursor(text);
        c.skip();
        if (!c.text.regionMatches(true, c.pos, PREFIX, 0, PREFIX.length())) {
            throw SqlErrors.createWithArg(5501, text);
        }
        c.pos += PREFIX.length();
        c.skip();
        int start = c.pos;
        while (c.pos < c.text.length() && Character.isLetter(c.text.charAt(c.pos))) {
            c.pos++;
        }
        String name = c.text.substring(start, c.pos).toLowerCase(Locale.ROOT);
        if (name.startsWith("get")) {
            name = name.substring(3);
        }
        c.skip();
        if (c.peek() == '(') {
            c.pos++;
            c.skip();
            if (c.peek() != ')') {
                do {
                    c.skip();
                    args.add(c.value());
                    c.skip();
                } while (c.accept(','));
            }
            if (!c.accept(')')) {
                throw SqlErrors.createWithArg(5590, text);
            }
        }
        return name;
    }

    private static final class Cursor {
        final String text;
        int pos;

        Cursor(String text) {
            this.text = text;
        }

        char peek() {
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean accept(char ch) {
            skip();
            if (peek() == ch) {
                pos++;
                return true;
            }
            return false;
        }

        Object value() {
            char ch = peek();
            if (ch == '?') {
                pos++;
                return PARAMETER;
            }
            if (ch == '\'') {
                return string();
            }
            if (ch == '(') {
                pos++;
                List<String> items = new ArrayList<String>();
                skip();
                if (peek() != ')') {
                    do {
                        skip();
                        items.add((String) value());
                    } while (accept(','));
                }
                if (!accept(')')) {
                    throw SqlErrors.createWithArg(5590, text);
                }
                return items.toArray(new String[0]);
            }
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '-')) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.equalsIgnoreCase("NULL")) {
                return null;
            }
            if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE")) {
                return Boolean.valueOf(word);
            }
            try {
                return Integer.valueOf(word);
            } catch (NumberFormatException e) {
                throw SqlErrors.createWithArg(5590, text);
            }
        }

        String string() {
            StringBuilder b = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char ch = text.charAt(pos++);
                if (ch == '\'') {
                    if (peek() == '\'') {
                        b.append('\'');
                        pos++;
                    } else {
                        return b.toString();
                    }
                } else {
                    b.append(ch);
                }
            }
            throw SqlErrors.createWithArg(5590, text);
        }
    }
}
