package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/** The environment a driver's metadata is built in; DriverFactory is the driver's own. */
public interface Environment
{
    /** The driver's name. */
    String getDriver();
}
