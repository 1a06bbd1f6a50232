package com.zalmeto.aperturedatastudio.jdbc.redshift.util;

import java.io.File;

public final class DriverPaths
{
    private DriverPaths() {}

    /**
     * The driver's working directory: the system property "redshift.driver.home" when set,
     * else the user's home directory.
     */
    public static File getBaseDirectory()
    {
        return new File(System.getProperty("redshift.driver.home", System.getProperty("user.home")));
    }
}
