package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties resource that ships beside a class.
 */
public class ResourceProperties
{
    private final Class<?> owner;
    private final String name;

    public ResourceProperties(Class<?> owner, String name)
    {
        this.owner = owner;
        this.name = name;
    }

    public Properties load() throws ResourceException
    {
        try (InputStream in = owner.getResourceAsStream(name)) {
            if (in == null) throw new ResourceException("Resource not found: " + name, null);
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            throw new ResourceException("Cannot read resource " + name, e);
        }
    }
}
