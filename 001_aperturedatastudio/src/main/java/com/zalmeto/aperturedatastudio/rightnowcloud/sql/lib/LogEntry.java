package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * A log message built of a text and "[name=value]" items.
 */
public class LogEntry {

    private final StringBuilder text = new StringBuilder();

    public LogEntry append(String value) {
        text.append(value);
        return this;
    }

    public LogEntry append(String name, String value) {
        text.append('[').append(name).append('=').append(value).append(']');
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
