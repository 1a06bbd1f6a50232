package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A node of a table's field tree: the table, a complex field or a column. */
public interface MetadataNode
{
}
