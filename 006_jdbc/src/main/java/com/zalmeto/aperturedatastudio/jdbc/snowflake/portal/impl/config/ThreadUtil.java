package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

/**
 * Thread helpers.
 */
public final class ThreadUtil {

    private ThreadUtil() {
    }

    /**
     * Sleeps for millis milliseconds. An interrupt ends the sleep early and is kept on the thread
     * for the caller to see.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
