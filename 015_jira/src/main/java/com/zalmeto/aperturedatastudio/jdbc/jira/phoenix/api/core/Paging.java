package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * The paging settings of a service that the query layer reads.
 */
public interface Paging
{
    /** The query parameter that lists the fields to return, or null. */
    String getFieldsParamName();
}
