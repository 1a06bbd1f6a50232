package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens each catalog once and hands out its sessions (after HSQLDB's DatabaseManager): a catalog
 * stays open while it has sessions.
 */
public final class DatabaseManager {

    private static final Map<String, Catalog> CATALOGS = new HashMap<>();

    private DatabaseManager() {
    }

    private static String key(DatabaseURLType type, String path) {
        return type + path;
    }

    /** A new session of the catalog at the path, opening the catalog first when it is not open. */
    public static synchronized SqlSession newSession(DatabaseURLType type, String path, HsqlProperties properties,
                                                     int zoneOffsetSeconds, boolean forScript) {
        String key = key(type, path);
        Catalog catalog = CATALOGS.get(key);
        if (catalog == null) {
            catalog = new Catalog(type, path, properties);
            catalog.open();
            CATALOGS.put(key, catalog);
        }
        return catalog.sessionManager.newSession(properties, zoneOffsetSeconds);
    }

    /** Closes the catalog once its last session is gone. */
    public static synchronized void releaseDatabase(Catalog catalog) {
        if (catalog.sessionManager.isEmpty()) {
            CATALOGS.remove(key(catalog.urlType, catalog.path));
            catalog.close();
        }
    }
}
