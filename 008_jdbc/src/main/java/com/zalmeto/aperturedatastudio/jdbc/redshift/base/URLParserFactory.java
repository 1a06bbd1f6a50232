package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

public final class URLParserFactory
{
    private URLParserFactory() {}

    /** The parser for jdbc:&lt;prefix&gt;:&lt;driver&gt;://host:port;name=value URLs. */
    public static BaseURLParser forDriver(String driverRootName)
    {
        return new BaseURLParserConnectDrivers();
    }
}
