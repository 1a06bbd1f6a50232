package com.zalmeto.aperturedatastudio.cassandrautil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties resource that sits beside a class.
 */
public class ResourceLoader {
    private final Properties properties = new Properties();

    public ResourceLoader(Class<?> owner, String name) throws CassandraException {
        try (InputStream in = owner.getResourceAsStream(name)) {
            if (in == null)
                throw new CassandraException("Resource not found: " + name, null);
            properties.load(in);
        } catch (IOException e) {
            throw new CassandraException("Cannot read resource " + name, e);
        }
    }

    public Properties getProperties() {
        return properties;
    }
}
