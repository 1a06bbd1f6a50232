package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

/**
 * How a response body is read. AUTO takes the kind the response shows; EMPTY reads nothing; the
 * STREAM_ forms hand the body to the caller unparsed, who consumes it as the kind they name.
 */
public enum BodyFormat {
    AUTO, JSON, TEXT, CSV, LINES, XML, YAML, PROTOBUF, HTML, MAP, ERROR, EMPTY, STREAM_CSV, STREAM_JSON, STREAM_PROTOBUF;

    /** Whether the caller consumes the body stream itself. */
    public boolean isConsumed() {
        return name().startsWith("STREAM_");
    }

    /** The kind the body is read as; null for EMPTY, where nothing is read. */
    public BodyFormat getBodyType() {
        switch (this) {
            case EMPTY:
                return null;
            case STREAM_CSV:
                return CSV;
            case STREAM_JSON:
                return JSON;
            case STREAM_PROTOBUF:
                return PROTOBUF;
            default:
                return this;
        }
    }
}
