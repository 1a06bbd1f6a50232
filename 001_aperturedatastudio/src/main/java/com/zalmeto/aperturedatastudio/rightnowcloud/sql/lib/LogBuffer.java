package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * A log line of a record with nested parts: begin and add start a new line,
 * put adds a field, append adds text and end closes the line.
 */
public class LogBuffer extends LogWriter {

    public void begin(String name) {
        startRecord(name);
    }

    public void add(String name) {
        startRecord(name);
    }

    public void put(String name, String value) {
        addField(name, value);
    }

    public void put(String name, int value) {
        addField(name, Integer.toString(value));
    }

    public void append(String text) {
        writeText(text);
    }

    /** Closes the line: ends it with a separator. */
    public void end() {
        buffer.append(';');
    }
}
