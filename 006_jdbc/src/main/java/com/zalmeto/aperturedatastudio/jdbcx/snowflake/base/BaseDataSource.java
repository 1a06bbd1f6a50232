package com.zalmeto.aperturedatastudio.jdbcx.snowflake.base;

/**
 * The data source side of the driver.
 */
public class BaseDataSource
{
    /** The sub-protocol of the driver's URLs: jdbc:zalmeto:snowflake:[//account][;name=value]... */
    public static String getSubProtocolPrefix()
    {
        return "zalmeto";
    }
}
