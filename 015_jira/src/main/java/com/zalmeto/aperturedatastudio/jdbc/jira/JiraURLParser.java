package com.zalmeto.aperturedatastudio.jdbc.jira;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseURLParser;

/** Reads jdbc:zalmeto:jira:Option=value;Option=value...: the pairs are connection properties. */
public class JiraURLParser implements BaseURLParser
{
    @Override
    public boolean parse(String driverCode, String url, BaseConnectionProperties props)
    {
        String prefix = "jdbc:zalmeto:" + driverCode + ":";
        if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length()))
            return false;
        for (String pair : url.substring(prefix.length()).split(";"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                props.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        return true;
    }
}
