package com.zalmeto.aperturedatastudio.jdbcx.jira.base;

import com.zalmeto.aperturedatastudio.jdbc.jira.base.BaseDriver;

/**
 * Names the URL sub-protocol that the drivers and their data sources share.
 */
public final class BaseDataSource
{
    private BaseDataSource()
    {
    }

    /** The sub-protocol prefix of the URLs, as in jdbc:prefix:driver:... */
    public static String getSubProtocolPrefix()
    {
        return BaseDriver.SUB_PROTOCOL_PREFIX;
    }
}
