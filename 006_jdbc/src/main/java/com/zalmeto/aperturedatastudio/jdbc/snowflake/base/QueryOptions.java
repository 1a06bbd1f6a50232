package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a statement's SQL is: a query (type 1, a SELECT or WITH) or another statement (type 0),
 * and the table it reads from.
 */
public class QueryOptions {

    public static final int TYPE_OTHER = 0;
    public static final int TYPE_QUERY = 1;
    private static final Pattern FROM = Pattern.compile("\\bFROM\\s+((?:\"[^\"]+\"|[\\w$]+)(?:\\s*\\.\\s*(?:\"[^\"]+\"|[\\w$]+))*)",
            Pattern.CASE_INSENSITIVE);

    private final String sql;
    private final int type;

    public QueryOptions(String sql) {
        this.sql = sql == null ? "" : sql.trim();
        String head = this.sql.toUpperCase(Locale.ROOT);
        this.type = head.startsWith("SELECT") || head.startsWith("WITH") ? TYPE_QUERY : TYPE_OTHER;
    }

    public int getType() {
        return type;
    }

    /**
     * The schema of the first table the query reads (the part before the table name, unquoted),
     * else the connection's schema.
     */
    public String resolveSchema(BaseConnection connection) throws SQLException {
        Matcher m = FROM.matcher(sql);
        if (m.find()) {
            String[] parts = m.group(1).split("\\s*\\.\\s*");
            if (parts.length >= 2) {
                String schema = parts[parts.length - 2];
                return schema.startsWith("\"") ? schema.substring(1, schema.length() - 1) : schema.toUpperCase(Locale.ROOT);
            }
        }
        return connection == null ? null : connection.getSchema();
    }
}
