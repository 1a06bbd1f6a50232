package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.dbinfo;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.BaseTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;

/**
 * The parts of a table's identifier (its schema and its name) as the system tables report them;
 * load it again for each table.
 */
public class IDArray {

    private String schema;
    private String name;

    public void load(BaseTable table) {
        ColumnRef ref = table.getName();
        this.name = ref == null ? null : ref.name;
        this.schema = ref == null ? null : ref.getSchemaName();
    }

    public String getName() {
        return name;
    }

    public String getSchema() {
        return schema;
    }
}
