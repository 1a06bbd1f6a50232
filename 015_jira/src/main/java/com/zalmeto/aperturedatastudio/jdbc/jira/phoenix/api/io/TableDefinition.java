package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableIdentifier;

/** The definition of a table a provider hands the engine: the table it names. */
public class TableDefinition {
    private final TableIdentifier table;

    public TableDefinition(TableIdentifier table) {
        this.table = table;
    }

    public TableIdentifier getTable() {
        return table;
    }
}
