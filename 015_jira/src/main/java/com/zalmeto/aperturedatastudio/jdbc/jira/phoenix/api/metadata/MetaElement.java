package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** An element of a table's field tree. */
public interface MetaElement
{
    String getName();
}
