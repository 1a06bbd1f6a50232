package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable;

/** A package (schema) of a native database; subclasses supply the table factories. */
public abstract class NativePackage {
    protected final NativeDatabase database;

    public NativePackage(NativeDatabase database) { this.database = database; }

    public abstract QueryMetadata newQueryMetadata();

    public abstract MetadataTable newTable();
}
