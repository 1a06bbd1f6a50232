package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

/**
 * A procedure: its name and its columns.
 */
public class ProcedureMetadata {

    protected String name;
    private ColumnMeta[] columns = new ColumnMeta[0];
    /** The schema the procedure belongs to. */
    protected ViewMetadata view;
    /** True for a procedure the service runs; a local one is materialised as a table. */
    protected boolean remote = true;

    public ViewMetadata getView() {
        return view;
    }

    public void setView(ViewMetadata view) {
        this.view = view;
    }

    public boolean isRemote() {
        return remote;
    }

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
