package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A column of the native metadata, by name and label. */
public interface MetadataColumn
{
    String getName();

    String getLabel();
}
