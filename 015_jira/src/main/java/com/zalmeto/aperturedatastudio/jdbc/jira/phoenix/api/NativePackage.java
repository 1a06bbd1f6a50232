package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable;

/** A package (schema) of a native database; subclasses supply the table factories. */
public abstract class NativePackage extends Database {
    public NativePackage(NativeDatabase database) { super(database); }

    public abstract QueryMetadata newQueryMetadata();

    public abstract MetadataTable newTable();
}
