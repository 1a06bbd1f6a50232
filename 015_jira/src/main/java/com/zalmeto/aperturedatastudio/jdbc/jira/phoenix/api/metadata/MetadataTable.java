package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A table of the native metadata, as a package's table factory makes it. */
public interface MetadataTable {
    String getName();

    String getLabel();
}
