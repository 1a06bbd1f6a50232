package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.BaseType;

/**
 * A driver of the framework: its name, version and type set.
 */
public abstract class DriverFactory
{
    private final String driver;

    protected DriverFactory(String driver)
    {
        this.driver = driver;
    }

    /** The driver's name, as given by the subclass. */
    public String getDriver()
    {
        return driver;
    }

    public abstract String getVersion();

    public abstract BaseType<?> getTypeFactory();
}
