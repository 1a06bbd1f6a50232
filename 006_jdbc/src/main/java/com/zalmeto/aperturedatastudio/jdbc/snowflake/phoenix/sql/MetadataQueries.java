package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The driver's metadata requests (DDMETADATA calls, see NativeCallStatement) as statements.
 */
public final class MetadataQueries {

    private MetadataQueries() {
    }

    /** The statement of a metadata request; it runs on the store of the session that runs it. */
    public static CachedStatement parseCall(String sql) {
        NativeCallStatement.parse(sql, new java.util.ArrayList<Object>());
        return new NativeCallStatement(null, sql, null);
    }
}
