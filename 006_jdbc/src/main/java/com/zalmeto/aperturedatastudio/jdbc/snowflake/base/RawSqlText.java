package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/** SQL text that passes through unchanged. */
public class RawSqlText {

    private final String text;

    public RawSqlText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
