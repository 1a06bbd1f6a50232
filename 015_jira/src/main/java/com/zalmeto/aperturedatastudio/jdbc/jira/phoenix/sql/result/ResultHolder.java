package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.result;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;

/** Precedes the row blocks of a result in the async queue. */
public class ResultHolder {
    public void describe(LogBuilder log) { log.addLogPair("holder", toString()); }
}
