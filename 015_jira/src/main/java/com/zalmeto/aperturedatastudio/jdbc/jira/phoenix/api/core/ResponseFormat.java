package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * How a response body is read: parsed JSON, streamed JSON, XML, HTML, CSV, or chosen from the
 * response's content type (AUTO).
 */
public enum ResponseFormat
{
    AUTO, JSON, STREAM_JSON, XML, HTML, CSV
}
