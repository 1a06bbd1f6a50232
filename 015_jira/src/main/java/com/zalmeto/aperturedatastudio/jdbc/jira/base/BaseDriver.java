package com.zalmeto.aperturedatastudio.jdbc.jira.base;

import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Base of the drivers: URLs jdbc:zalmeto:name:Option=value;Option=value..., whose options and the
 * given properties are read case-insensitively.
 */
public abstract class BaseDriver implements Driver
{
    /** The sub-protocol prefix of the drivers' URLs. */
    public static final String SUB_PROTOCOL_PREFIX = "zalmeto";

    private final String name;
    private final String prefix;

    protected BaseDriver(String name)
    {
        this.name = name;
        this.prefix = "jdbc:" + SUB_PROTOCOL_PREFIX + ":" + name.toLowerCase() + ":";
    }

    /** The URL's options after the prefix, over the given properties. */
    protected Map<String, String> parseOptions(String url, Properties info)
    {
        Map<String, String> options = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (info != null)
        {
            info.forEach((k, v) -> options.put(k.toString(), v.toString()));
        }
        for (String pair : url.substring(prefix.length()).split(";"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                options.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return options;
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(prefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    /** The product name followed by "Driver", e.g. "JiraDriver". */
    @Override
    public String toString()
    {
        return name + "Driver";
    }
}
