package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * Builds a log line of a record: its name, " name=value" fields, groups in
 * " NAME(...)" and free text.
 */
public class LogWriter extends OutputBuffer {

    /** Starts a new line with the record's name. */
    public void startRecord(String name) {
        reset();
        buffer.append(name);
    }

    public void addField(String name, String value) {
        buffer.append(' ').append(name).append('=').append(value);
    }

    public void startGroup(String name) {
        buffer.append(' ').append(name).append('(');
    }

    public void endGroup() {
        buffer.append(')');
    }

    public void writeText(String text) {
        buffer.append(text);
    }
}
