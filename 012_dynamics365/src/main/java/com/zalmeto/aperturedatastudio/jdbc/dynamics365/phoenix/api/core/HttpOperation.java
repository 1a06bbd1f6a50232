package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core;

/** What a web request does, for logging and authentication hooks. */
public enum HttpOperation
{
    API, SELECT, INSERT, UPDATE, DELETE
}
