package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A session's statement compiler (HSQLDB's ParserCommand). The data source runs the SQL, so a
 * statement is the source's own text: the text is split at the semicolons that end statements
 * (outside quotes and comments), a metadata request becomes a metadata call, and any other text
 * a pass-through statement.
 */
public class DatabaseUtil {

    /** The text being compiled. */
    public static final class Scanner {
        public String text;
    }

    public final Scanner info = new Scanner();

    /** A compiler for the session's statements, with the session's type context. */
    public DatabaseUtil(Session session, TypeHelper types) {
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
        if (NativeStatement.leadingKeyword(sql).equals(NativeStatement2.PREFIX)) {
            return MetadataQueries.parseCall(sql);
        }
        return new NativeStatement(sql, null);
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
