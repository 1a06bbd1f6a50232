package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/**
 * How a query reads: with a full scan every entity returned is a row, otherwise an entity is a
 * row only when all its expanded child values are present.
 */
public class QueryOptions
{
    private final boolean fullScan;

    public QueryOptions(boolean fullScan)
    {
        this.fullScan = fullScan;
    }

    public boolean isFullScan()
    {
        return fullScan;
    }
}
