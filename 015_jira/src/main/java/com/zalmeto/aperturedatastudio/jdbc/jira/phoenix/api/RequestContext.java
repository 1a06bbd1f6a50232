package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * What a request offers to the code that loads metadata, converts values and builds queries: the
 * driver factory and the service adapter.
 */
public interface RequestContext
{
    DriverFactory getFactory();

    /** The service adapter the request runs against. */
    Object getAdapter();
}
