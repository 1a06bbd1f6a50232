package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

/**
 * The driver a session belongs to, known by its name.
 */
public class DriverContext
{
    private final String driver;

    public DriverContext(String driver)
    {
        this.driver = driver;
    }

    public String getDriver()
    {
        return driver;
    }
}
