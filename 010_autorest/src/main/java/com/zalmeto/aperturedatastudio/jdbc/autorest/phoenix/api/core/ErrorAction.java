package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

/**
 * What the driver does with a response whose HTTP status a rule matches.
 */
public enum ErrorAction
{
    OK, ZERO_ROWS, REAUTHENTICATE, RETRY_GOOGLE, RETRY_AFTER
}
