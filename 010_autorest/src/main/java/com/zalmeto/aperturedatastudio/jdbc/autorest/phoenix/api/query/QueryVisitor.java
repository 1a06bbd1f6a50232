package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query;

/**
 * Turns a query's expressions into a service's native query text.
 */
public interface QueryVisitor
{
}
