package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * Builds one multi-line log entry: a first line, a header, "name: value" fields and an end
 * line.  Each entry starts with line(), which drops the previous one.
 */
public class DebugLogBuilder {

    private final StringBuilder text = new StringBuilder();

    public void line(String first) {
        text.setLength(0);
        text.append(first);
    }

    public void header(String title) {
        text.append("[").append(title).append("]\n");
    }

    public void field(String name, String value) {
        text.append("  ").append(name).append(": ").append(value).append('\n');
    }

    public void field(String name, boolean value) {
        field(name, String.valueOf(value));
    }

    public void field(String name, int value) {
        field(name, String.valueOf(value));
    }

    public void field(String name, long value) {
        field(name, String.valueOf(value));
    }

    public void end() {
        text.append("-------------------------------------------------------\n");
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
