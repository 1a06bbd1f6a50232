package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

/**
 * Format a response body is parsed in.
 */
public enum ResponseFormat
{
    JSON
}
