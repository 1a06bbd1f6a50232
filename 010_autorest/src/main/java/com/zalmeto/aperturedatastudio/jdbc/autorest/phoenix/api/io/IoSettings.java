package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io;

/**
 * Network settings of a connection, in milliseconds; 0 means no limit.
 */
public class IoSettings
{
    public final int connectTimeout;
    public final int readTimeout;

    public IoSettings(int connectTimeout, int readTimeout)
    {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }
}
