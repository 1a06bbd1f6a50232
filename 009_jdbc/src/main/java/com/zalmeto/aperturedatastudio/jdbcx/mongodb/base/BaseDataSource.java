package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

/**
 * Names the URL sub-protocol that the driver and its data sources share: jdbc:zalmeto:mongodb:...
 */
public class BaseDataSource
{
    public static String getSubProtocolPrefix()
    {
        return "zalmeto";
    }
}
