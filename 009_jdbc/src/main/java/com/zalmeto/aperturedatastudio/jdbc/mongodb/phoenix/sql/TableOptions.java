package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * What a query table may do with the rows of its query, and the query it takes them from again
 * when it is reloaded.
 */
public class TableOptions {

    boolean updateFlag;
    boolean deleteFlag;
    boolean mergeFlag;
    private final SqlStatement source;

    TableOptions(SqlStatement source, boolean updateFlag, boolean deleteFlag, boolean mergeFlag) {
        this.source = source;
        this.updateFlag = updateFlag;
        this.deleteFlag = deleteFlag;
        this.mergeFlag = mergeFlag;
    }

    public SqlStatement getSource() {
        return source;
    }
}
