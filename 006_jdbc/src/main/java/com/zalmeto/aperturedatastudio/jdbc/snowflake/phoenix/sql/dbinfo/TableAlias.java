package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.dbinfo;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnCatalog;

/**
 * The name a table of the data source is listed under in the system tables: set to one table
 * after another while they are listed.
 */
public class TableAlias {

    private ColumnCatalog table;

    public void setTable(ColumnCatalog table) {
        this.table = table;
    }

    /** The table's name in its schema. */
    public String getName() {
        return table.getName().name;
    }
}
