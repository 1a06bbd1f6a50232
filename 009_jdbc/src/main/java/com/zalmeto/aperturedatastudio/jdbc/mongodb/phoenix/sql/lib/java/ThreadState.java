package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.java;

/**
 * The state a request thread carries between requests.
 */
public final class ThreadState {

    private ThreadState() {
    }

    /** Clears an interrupt left on the current thread by a cancel of an earlier request. */
    public static void reset() {
        Thread.interrupted();
    }
}
