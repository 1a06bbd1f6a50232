package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/** The outcome of sampling one URI for a table: the HTTP status, whether it succeeded, and the message. */
public class ImportStats
{
    private final String uri;
    private final String table;
    private final int status;
    private final boolean success;
    private final String message;

    public ImportStats(String uri, String table, int status, boolean success, String message)
    {
        this.uri = uri;
        this.table = table;
        this.status = status;
        this.success = success;
        this.message = message;
    }

    /** The key the outcome is kept under: the URI sampled. */
    public String getKey()
    {
        return uri;
    }

    public String getTable()
    {
        return table;
    }

    public int getStatus()
    {
        return status;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getMessage()
    {
        return message;
    }
}
