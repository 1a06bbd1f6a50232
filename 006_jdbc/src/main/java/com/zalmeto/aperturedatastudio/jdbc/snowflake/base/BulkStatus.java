package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The outcome of a bulk operation so far: the error that ended it, if any, and its warnings.
 */
public class BulkStatus {

    private SQLException error;
    private SQLWarning warnings;

    public SQLException getError() {
        return error;
    }

    public void setError(SQLException error) {
        this.error = error;
    }

    public void addWarning(SQLWarning warning) {
        if (warnings == null) {
            warnings = warning;
        } else {
            warnings.setNextWarning(warning);
        }
    }

    public SQLWarning getWarnings() {
        return warnings;
    }
}
