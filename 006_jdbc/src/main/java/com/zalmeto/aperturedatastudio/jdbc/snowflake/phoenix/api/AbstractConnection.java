package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.HashUtil;

import java.sql.SQLException;

/**
 * The part of an adapter's connection that names what it connects to: its connection properties
 * (upper-cased names), the database and the default schema. resolveConnection turns these into
 * the connection's key, which names the files kept for it (such as its schema map).
 */
public abstract class AbstractConnection extends BaseImplConnection {

    /** The properties the connection was opened with. */
    public BaseConnectionProperties connectionProps;

    /** The text without one pair of enclosing double or single quotes. */
    public static String stripQuotes(String text) {
        if (text != null && text.length() >= 2) {
            char first = text.charAt(0);
            if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }

    /**
     * The key of a connection: adapter, server, database and user, and a hash of the secret so
     * that the key tells sign-ons apart without holding the secret. Names are upper-cased, and
     * characters that are not letters, digits, '-' or '.' become '_'.
     */
    public static String resolveConnection(String databaseName, String secret, String adapter,
            BaseConnectionProperties props, Object options) throws SQLException {
        if (adapter == null || adapter.isEmpty()) {
            throw new SQLException("No adapter is named for the connection");
        }
        StringBuilder sb = new StringBuilder(adapter);
        for (String part : new String[] { props.get("SERVERNAME"), databaseName, props.get("USER") }) {
            sb.append('_').append(part == null ? "" : part);
        }
        String key = sb.toString().toUpperCase().replaceAll("[^A-Z0-9.\\-]", "_");
        if (secret != null && !secret.isEmpty()) {
            key += '_' + HashUtil.INSTANCE.hash(secret, true).substring(0, 12);
        }
        return key;
    }

    /** The database the connection uses: the DATABASENAME property, null when not set. */
    public String getDatabaseName() {
        return connectionProps == null ? null : connectionProps.get("DATABASENAME");
    }

    /** The schema used for names without one: the SCHEMA property, null when not set. */
    public String getDefaultSchema() {
        return connectionProps == null ? null : connectionProps.get("SCHEMA");
    }

    /** The name as the service keys it: upper-cased, as unquoted identifiers are. */
    public String transformDatabaseName(String name) {
        return name == null ? null : name.toUpperCase();
    }
}
