package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

/**
 * How a response body is taken: parsed as JSON, or left as a stream to be read by the caller.
 */
public enum ResponseContentType
{
    JSON, STREAM_JSON, STREAM_BINARY, HTML, CSV, XML
}
