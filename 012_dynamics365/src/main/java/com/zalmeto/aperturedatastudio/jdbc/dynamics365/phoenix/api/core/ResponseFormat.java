package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core;

/** The form a response body is read in. */
public enum ResponseFormat
{
    STREAM_JSON, STREAM_XML, STREAM_TEXT
}
