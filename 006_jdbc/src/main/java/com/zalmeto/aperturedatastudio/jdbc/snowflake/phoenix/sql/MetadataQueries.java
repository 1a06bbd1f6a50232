package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The driver's metadata requests (DDMETADATA calls, see NativeStatement2) as statements.
 */
public final class MetadataQueries {

    private MetadataQueries() {
    }

    /** The statement of a metadata request; it runs on the store of the session that runs it. */
    public static CachedStatement parseCall(String sql) {
        NativeStatement2.parse(sql, new java.util.ArrayList<Object>());
        return new NativeStatement2(null, sql, null);
    }
}
