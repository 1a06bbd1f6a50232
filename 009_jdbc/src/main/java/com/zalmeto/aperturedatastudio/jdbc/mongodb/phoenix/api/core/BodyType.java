package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

/**
 * How the body of a service response is read. AUTO decides from the content; a STREAM_ mode
 * reads the body as a stream in the format of its resolved mode; EMPTY is a response without a
 * body and ERROR one whose body is an error page. A format with a MIME type reports it as its
 * content type; the others report null.
 */
public enum BodyType {
    AUTO(null), JSON("application/json"), XML("application/xml"), YAML("application/yaml"), CSV("text/csv"),
    TEXT("text/plain"), HTML("text/html"), MAP("application/x-www-form-urlencoded"), LINES("text/plain"),
    PROTOBUF("application/x-protobuf"), EMPTY(null), ERROR(null),
    STREAM_JSON("application/json"), STREAM_CSV("text/csv"), STREAM_PROTOBUF("application/x-protobuf");

    private final String contentType;

    BodyType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isStreaming() {
        return name().startsWith("STREAM_");
    }

    /** The format read: the mode itself, or for a STREAM_ mode the format it streams. */
    public BodyType getResolvedMode() {
        return isStreaming() ? valueOf(name().substring("STREAM_".length())) : this;
    }

    public String getContentType() {
        return contentType;
    }
}
