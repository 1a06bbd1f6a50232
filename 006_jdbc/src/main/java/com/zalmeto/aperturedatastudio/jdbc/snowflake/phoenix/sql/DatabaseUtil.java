package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A session's statement compiler (HSQLDB's ParserCommand). The data source runs the SQL, so a
 * statement is the source's own text: the text is split at the semicolons that end statements
 * (outside quotes and comments), a metadata request becomes a metadata call, a bulk load request
 * (BULK mode table timeout options) the bulk statement of its table, a query of the engine's own
 * tables a local statement, and any other text a pass-through statement.
 */
public class DatabaseUtil {

    /** The text being compiled. */
    public static final class Scanner {
        public String text;
    }

    public final Scanner info = new Scanner();
    private final Session session;

    /** A compiler for the session's statements, with the session's type context. */
    public DatabaseUtil(Session session, TypeHelper types) {
        this.session = session;
    }

    public void reset(String sql) {
        info.text = sql;
    }

    /** Compiles the whole text as one statement; props are the requested result set properties. */
    public CachedStatement parseAt(int props) {
        CachedStatement cs = compile(info.text);
        cs.resultType = props;
        return cs;
    }

    /** Compiles each statement of the text. */
    public List<CachedStatement> parseAll(String sql, QueryResult request, Session session) {
        reset(sql);
        List<CachedStatement> list = new ArrayList<CachedStatement>();
        for (String part : split(sql)) {
            CachedStatement cs = compile(part);
            cs.resultType = request.queryFlags;
            list.add(cs);
        }
        if (list.isEmpty()) {
            list.add(compile(sql));
        }
        return list;
    }

    private CachedStatement compile(String sql) {
        String keyword = NativeStatement.leadingKeyword(sql);
        if (keyword.equals(NativeCallStatement.PREFIX)) {
            return MetadataQueries.parseCall(sql);
        }
        if (keyword.equals("BULK")) {
            return compileBulk(sql);
        }
        if (SystemTablesStatement.READS.matcher(sql).find()) {
            return new SystemTablesStatement(sql);
        }
        return new NativeStatement(sql, null);
    }

    /**
     * The bulk statement of a "BULK mode table timeout options" request: mode INSERT (1), DELETE
     * (2), UPDATE (3) or UPSERT (4) over every column of the table, which is [schema.]name (each
     * part may be double-quoted) and defaults to the session's schema; the rows go in batches of
     * the size the table's store takes.
     */
    private CachedStatement compileBulk(String sql) {
        List<String> words = words(sql.trim());
        if (words.size() < 3) {
            throw com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors.createWithArg(5590, sql);
        }
        int mode;
        switch (words.get(1).toUpperCase(java.util.Locale.ROOT)) {
            case "INSERT": mode = 1; break;
            case "DELETE": mode = 2; break;
            case "UPDATE": mode = 3; break;
            case "UPSERT": mode = 4; break;
            default:
                throw com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors.createWithArg(5590, sql);
        }
        if (session.database.metaDatabase.isPurePassthrough()) {
            // The map of a pure pass-through source holds none of its tables: the source's store
            // is asked for the job (and refuses it when it takes none) before the table is looked up.
            session.getDefaultStore().createBulkJob(
                new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.DataStreamOperation.OperationSettings(null,
                    null, null, null, mode, 0, false, 0));
        }
        List<String> name = nameParts(words.get(2));
        String table = name.get(name.size() - 1);
        String schema = name.size() > 1 ? name.get(name.size() - 2) : session.currentSchema.name;
        ColumnCatalog catalog = session.database.identifiers.resolve(session, table, schema);
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta meta = catalog.tableMeta;
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column[] columns =
            new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column[meta.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = meta.getColumn(i);
        }
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column[] unique = meta.getUniqueColumns();
        int batchSize = session.getStoreFor(meta).getBulkMaxBatchSize(0);
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.DataStreamOperation.OperationSettings settings =
            new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.DataStreamOperation.OperationSettings(meta,
                columns, null, unique != null && unique.length > 0 ? unique[0] : null, mode, batchSize, false, 0);
        return new BulkInsertStatement(session, session.currentSchema, catalog, settings);
    }

    /** The words of the text: runs of non-blanks, a double-quoted run (with "" for a quote) kept whole. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (!quoted && Character.isWhitespace(c)) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    /** The dot-separated parts of a name, each unquoted. */
    private static List<String> nameParts(String name) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < name.length() && name.charAt(i + 1) == '"') {
                    part.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == '.' && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts;
    }

    /** The statements of the text: split at top-level semicolons, blank pieces dropped. */
    static List<String> split(String sql) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                while (end > 0 && end + 1 < n && sql.charAt(end + 1) == c) {
                    end = sql.indexOf(c, end + 2);
                }
                i = end < 0 ? n : end + 1;
            } else if (sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (c == ';') {
                addPart(parts, sql.substring(start, i));
                start = ++i;
            } else {
                i++;
            }
        }
        addPart(parts, sql.substring(start));
        return parts;
    }

    private static void addPart(List<String> parts, String part) {
        if (!NativeStatement.leadingKeyword(part).isEmpty()) {
            parts.add(part.trim());
        }
    }

    /** The statement the database's background task runs: it writes the persistent state out. */
    public static CachedStatement newTaskStatement(final Database database) {
        return new CachedStatement(0, 0) {
            @Override
            public QueryResult executeNative(Session session) {
                database.persistenceLayer.flush();
                return QueryResult.NO_RESULT;
            }
        };
    }
}
