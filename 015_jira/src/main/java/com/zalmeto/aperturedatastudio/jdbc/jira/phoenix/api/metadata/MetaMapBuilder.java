package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Environment;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativeDatabase;

/**
 * Works out the SQL names of a native model's tables and columns. Names are the native names, or
 * the labels where the connection does not ask for integration names (UseIntegrationNames);
 * subclasses change the mapping.
 */
public abstract class MetaMapBuilder {
    protected final Environment environment;
    protected DatabaseModel model;
    /** Map labels rather than native names. */
    protected boolean useLabels;

    protected MetaMapBuilder(Environment environment) {
        this.environment = environment;
    }

    public MetaMapBuilder initialize(DatabaseModel model) {
        this.model = model;
        this.useLabels = model instanceof NativeDatabase && ((NativeDatabase) model).usesLabels();
        return this;
    }

    protected String mapTableName(MetadataTable table) {
        return useLabels && table.getLabel() != null && !table.getLabel().isEmpty() ? table.getLabel() : table.getName();
    }

    protected String mapColumnName(MetadataColumn column) {
        return useLabels && column.getLabel() != null && !column.getLabel().isEmpty() ? column.getLabel() : column.getName();
    }
}
