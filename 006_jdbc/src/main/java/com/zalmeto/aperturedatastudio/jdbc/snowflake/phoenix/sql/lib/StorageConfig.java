package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.util.Locale;
import java.util.Properties;

/**
 * The settings of a store that keeps the driver's files in a database: the JDBC URL of that
 * database and, separated by semicolons, key=value settings. User, Password, PoolSize (open
 * connections kept, default 4), RetryCount (default 2), BlobPoolSize (buffers kept, default 4) and
 * BlobBufferSize (initial buffer bytes, default 64 KB) are the store's; any other setting goes to
 * the JDBC driver as a connection property. A leading part that is no key=value pair is the URL.
 */
public class StorageConfig {

    private String url;
    private final Properties connectionProperties = new Properties();
    private int poolSize = 4;
    private int retryCount = 2;
    private int blobPoolSize = 4;
    private int blobBufferSize = 64 * 1024;

    public StorageConfig(String params, PhoenixErrorFactory errors) {
        if (params == null || params.trim().isEmpty()) {
            throw SqlErrors.createWithArg(458, "no persistence settings");
        }
        for (String part : params.split(";")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            int eq = item.indexOf('=');
            if (url == null && (eq < 0 || item.regionMatches(true, 0, "jdbc:", 0, 5))) {
                url = item;
                continue;
            }
            if (eq < 0) {
                throw SqlErrors.createWithArg(458, item);
            }
            String key = item.substring(0, eq).trim();
            String value = item.substring(eq + 1).trim();
            switch (key.toLowerCase(Locale.ROOT)) {
                case "url":
                    url = value;
                    break;
                case "poolsize":
                    poolSize = number(key, value);
                    break;
                case "retrycount":
                    retryCount = number(key, value);
                    break;
                case "blobpoolsize":
                    blobPoolSize = number(key, value);
                    break;
                case "blobbuffersize":
                    blobBufferSize = number(key, value);
                    break;
                case "user":
                    connectionProperties.setProperty("user", value);
                    break;
                case "password":
                    connectionProperties.setProperty("password", value);
                    break;
                default:
                    connectionProperties.setProperty(key, value);
                    break;
            }
        }
        if (url == null) {
            throw SqlErrors.createWithArg(458, "no JDBC URL in the persistence settings");
        }
    }

    private static int number(String key, String value) {
        try {
            int n = Integer.parseInt(value);
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw SqlErrors.createWithArg(458, key + "=" + value);
    }

    public String getUrl() {
        return url;
    }

    public Properties getConnectionProperties() {
        return connectionProperties;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getBlobPoolSize() {
        return blobPoolSize;
    }

    public int getBlobBufferSize() {
        return blobBufferSize;
    }
}
