package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A table as a query reads it: its name and its columns. */
public interface TableMetadata extends CompositeMetadata
{
    String getName();

    /** The table's scalar columns. */
    com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column[] getColumns();
}
