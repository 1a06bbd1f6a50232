/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

import java.sql.Connection;

/** The portal keeps one open connection per connection string between requests. */
public interface CachedConnectionAPI
{
    /** The cached connection when it was opened with this connection string, else null (the cache is reset). */
    Connection getOrResetCachedConnection(String connectionString);

    void setCachedConnection(Connection connection, String connectionString);

    void closeCachedConnection();
}
