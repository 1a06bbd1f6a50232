package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The compiled form of a query (HSQLDB's QuerySpecification) as far as updates of its result need
 * it: the table its rows come from and the positions of its select columns in that table.
 */
public class SqlContext {

    private final DataCatalog catalog;
    private final int[] indexes;
    /** The tables the query reads (HSQLDB's rangeVariables), set once it is compiled. */
    public BaseTable[] tables;

    public SqlContext(DataCatalog catalog, int[] indexes) {
        this.catalog = catalog;
        this.indexes = indexes;
    }

    public DataCatalog getCatalog() {
        return catalog;
    }

    public BaseTable[] getTables() {
        return tables;
    }

    public int[] getIndexes() {
        return indexes;
    }
}
