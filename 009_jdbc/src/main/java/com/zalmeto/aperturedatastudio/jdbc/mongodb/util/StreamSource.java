package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A resource that ships beside a class, opened on demand.
 */
public class StreamSource
{
    private final Class<?> owner;
    private final String name;

    public StreamSource(Class<?> owner, String name)
    {
        this.owner = owner;
        this.name = name;
    }

    public InputStream openStream() throws IOException
    {
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return in;
    }

    public Properties loadProperties() throws IOException
    {
        try (InputStream in = openStream()) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        }
    }
}
