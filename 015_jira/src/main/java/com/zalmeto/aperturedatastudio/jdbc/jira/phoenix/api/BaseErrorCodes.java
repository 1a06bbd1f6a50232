package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * Base of the error code tables; adapters extend it with their own ranges.
 */
public class BaseErrorCodes
{
    public static final int DEFAULT_ERROR = 8001;
}
