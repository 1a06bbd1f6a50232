package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseURLParserConnectDrivers;

/**
 * Data source support shared by the drivers.
 */
public class BaseDataSource
{
    /** The sub-protocol of the driver's URLs: jdbc:&lt;sub-protocol&gt;:db2://host:port;name=value... */
    public static String getSubProtocolPrefix()
    {
        return BaseURLParserConnectDrivers.SUB_PROTOCOL;
    }
}
