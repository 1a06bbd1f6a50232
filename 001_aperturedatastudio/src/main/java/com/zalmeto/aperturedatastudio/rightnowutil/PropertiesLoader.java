package com.zalmeto.aperturedatastudio.rightnowutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties resource that lies beside a class.
 */
public class PropertiesLoader {

    private final Class<?> owner;
    private final String name;

    public PropertiesLoader(Class<?> owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public Properties load() throws MessageException {
        try (InputStream in = owner.getResourceAsStream(name)) {
            if (in == null)
                throw new MessageException("Resource " + name + " of " + owner.getName() + " not found");
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (IOException e) {
            throw new MessageException("Cannot read resource " + name, e);
        }
    }
}
