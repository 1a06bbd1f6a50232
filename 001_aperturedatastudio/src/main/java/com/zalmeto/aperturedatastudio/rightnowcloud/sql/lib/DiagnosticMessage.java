package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * A one-line diagnostic: a title followed by name=value pairs.
 */
public class DiagnosticMessage {

    private final StringBuilder text = new StringBuilder();

    /** Starts a new message, dropping the previous one. */
    public void begin(String title) {
        text.setLength(0);
        text.append(title);
    }

    public void add(String name, String value) {
        text.append(' ').append(name).append('=').append(value);
    }

    public void add(String name, int value) {
        add(name, String.valueOf(value));
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
