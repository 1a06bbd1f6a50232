package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;

/** A block of result rows; the row offset places the block within the whole result. */
public abstract class RowNavigator {
    protected int rowOffset;

    public void setRowOffset(int rowOffset) { this.rowOffset = rowOffset; }

    public abstract int getRowCount();

    public void describe(LogBuilder log, Object detail) { log.addLogPair("rowOffset", rowOffset).addLogPair("rowCount", getRowCount()); }
}
