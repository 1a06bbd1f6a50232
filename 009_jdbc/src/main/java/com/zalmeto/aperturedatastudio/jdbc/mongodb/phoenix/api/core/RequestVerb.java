package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

/**
 * The HTTP verbs a declarative request may start with, in the order of HttpMethod.
 */
public enum RequestVerb
{
    GET, PUT, POST, PATCH, DELETE
}
