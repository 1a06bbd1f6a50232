package com.zalmeto.aperturedatastudio.jdbc.redshift.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file that ships beside a class; a missing file gives empty properties.
 */
public class ResourceProperties
{
    private final Properties properties = new Properties();

    public ResourceProperties(Class<?> owner, String name) throws IOException
    {
        try (InputStream in = owner.getResourceAsStream(name)) {
            if (in != null) properties.load(in);
        }
    }

    public Properties getProperties()
    {
        return properties;
    }
}
