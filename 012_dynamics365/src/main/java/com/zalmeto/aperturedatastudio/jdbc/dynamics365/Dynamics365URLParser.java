package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseURLParser;

/** Reads jdbc:zalmeto:dynamics365:[service URL][;name=value]...: the ServiceURL, then connection properties. */
public class Dynamics365URLParser implements BaseURLParser
{
    @Override
    public boolean parse(String driverCode, String url, BaseConnectionProperties props)
    {
        if (url == null || !url.regionMatches(true, 0, Dynamics365Driver.URL_PREFIX, 0, Dynamics365Driver.URL_PREFIX.length()))
            return false;
        String[] parts = url.substring(Dynamics365Driver.URL_PREFIX.length()).split(";");
        if (!parts[0].isEmpty())
            props.setProperty("ServiceURL", parts[0]);
        for (int i = 1; i < parts.length; i++)
        {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
                props.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
        }
        return true;
    }
}
