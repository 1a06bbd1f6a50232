package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * An event log line a session keeps until its transaction ends, with the level it is logged at.
 */
public class PendingLogEntry {

    final int level;
    final String text;

    public PendingLogEntry(int level, String text) {
        this.level = level;
        this.text = text;
    }
}
