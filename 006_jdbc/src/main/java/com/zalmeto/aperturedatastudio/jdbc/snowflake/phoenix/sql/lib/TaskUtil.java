package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import org.hsqldb.lib.HsqlTimer;

/** Tasks of the TaskTimer. */
public final class TaskUtil {
    private TaskUtil() {
    }

    /** Cancels a task that TaskTimer scheduled; null is ignored. */
    public static void cancel(Object task) {
        if (task != null)
            HsqlTimer.cancel(task);
    }
}
