package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

/**
 * Where the loading of a cached table stands: the fetch phase (0 new, 1 initialized, 2 loading or
 * load aborted, 3 invalid, 4 dirty) and the server time of the last refresh (0 before the first).
 */
public final class RefreshPolicy
{
    public int phase;
    public long lastRefresh;
}
