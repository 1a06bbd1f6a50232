package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

/**
 * The outcome of sampling one endpoint for one table: the HTTP status and message, whether it
 * worked, and a summary of the columns it gave.
 */
public class SampleResult
{
    private final String uri;
    private final String tableName;
    private final int status;
    private final boolean success;
    private final String message;
    private String sampleSummary;

    public SampleResult(String uri, String tableName, int status, boolean success, String message, String sampleSummary)
    {
        this.uri = uri;
        this.tableName = tableName;
        this.status = status;
        this.success = success;
        this.message = message;
        this.sampleSummary = sampleSummary;
    }

    /**
     * One result is kept per table and URI.
     */
    public String getKey()
    {
        return tableName + " " + uri;
    }

    public String getMessage()
    {
        return message;
    }

    public String getSampleSummary()
    {
        return sampleSummary;
    }

    public void setSampleSummary(String sampleSummary)
    {
        this.sampleSummary = sampleSummary;
    }
}
