package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.java;

/**
 * Loads, once per class loader, the JDBC classes the engine hands to the driver, so the first
 * statement does not pay for it and a runtime without them fails early.
 */
public final class JavaCompat {

    private static volatile boolean loaded;

    private JavaCompat() {
    }

    public static void ensureLoaded() {
        if (loaded) {
            return;
        }
        synchronized (JavaCompat.class) {
            if (!loaded) {
                try {
                    Class.forName("java.sql.Timestamp");
                    Class.forName("java.sql.SQLXML");
                    Class.forName("java.sql.JDBCType");
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("the runtime lacks the java.sql module", e);
                }
                loaded = true;
            }
        }
    }
}
