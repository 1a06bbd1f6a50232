package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * A component that sends its own REST calls through the connection's ApiContext.
 */
public interface ApiContextAware
{
    void setApiContext(ApiContext apiContext);
}
