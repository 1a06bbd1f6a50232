package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;

/**
 * The column layout that the rows after it in an asynchronous fetch follow.
 */
public interface SqlHeader {

    /** Adds the layout to the message being built. */
    void addToLog(LogBuilder log);
}
