package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * A latch whose count can be set again after it reached zero: the engine's (HSQLDB's)
 * count-up-down latch.
 */
public class CountLatch extends org.hsqldb.lib.CountUpDownLatch {
}
