package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;

/**
 * A block of result rows as the asynchronous fetch queue sees it: its row count and the offset of
 * its first row in the whole result.
 */
public interface Navigator {

    void setRowOffset(int offset);

    int getRowCount();

    /** Adds the block's offset and row count to the message being built, after the given label. */
    void addToLog(LogBuilder log, String label);
}
