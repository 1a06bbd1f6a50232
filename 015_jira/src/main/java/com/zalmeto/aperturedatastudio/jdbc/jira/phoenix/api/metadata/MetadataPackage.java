package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;

import java.util.List;

/** A schema of the native metadata, as the loaders read it. */
public interface MetadataPackage
{
    String getName();

    List<QueryMetadata> getTables();

    int getTableCount();

    /** The number of navigations (links between entities) the schema's service defines. */
    int getNavigationCount();

    QueryMetadata getTableAt(int index);

    /** The table of that name, or null. */
    QueryMetadata getTable(String name);
}
