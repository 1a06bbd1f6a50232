package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.TaskTimer;

/**
 * The registry of open engine databases (HSQLDB's DatabaseManager): here the timer shared by the
 * databases' periodic work and the driver's background tasks.
 */
public class DatabaseRegistry {

    private static final TaskTimer timer = new TaskTimer();

    private DatabaseRegistry() {
    }

    /** The timer of the databases' scheduled work. */
    public static TaskTimer getTimer() {
        return timer;
    }

    /** The timer of the driver's background tasks, such as draining the asynchronous log. */
    public static TaskTimer getScheduler() {
        return timer;
    }
}
