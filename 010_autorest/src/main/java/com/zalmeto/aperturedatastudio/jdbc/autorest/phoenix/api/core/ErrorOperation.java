package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

/**
 * The kind of operation a REST request is made for.
 */
public enum ErrorOperation
{
    SELECT, INSERT, UPDATE, DELETE, LOGIN, UDF
}
