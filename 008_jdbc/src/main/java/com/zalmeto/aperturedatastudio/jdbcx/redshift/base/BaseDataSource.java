package com.zalmeto.aperturedatastudio.jdbcx.redshift.base;

/**
 * The driver's data source side; only the URL sub-protocol is needed here.
 */
public class BaseDataSource
{
    /** The sub-protocol of the driver's URLs: jdbc:zalmeto:redshift://host:port;name=value... */
    public static String getSubProtocolPrefix()
    {
        return "zalmeto";
    }
}
