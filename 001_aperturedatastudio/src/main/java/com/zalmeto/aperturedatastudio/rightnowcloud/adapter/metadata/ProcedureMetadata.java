package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

/**
 * A procedure: its name and its columns.
 */
public class ProcedureMetadata {

    protected String name;
    private ColumnMeta[] columns = new ColumnMeta[0];

    public String getName() {
        return name;
    }

    public void setColumns(ColumnMeta[] columns) {
        this.columns = columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ColumnMeta getColumn(int index) {
        return columns[index];
    }
}
