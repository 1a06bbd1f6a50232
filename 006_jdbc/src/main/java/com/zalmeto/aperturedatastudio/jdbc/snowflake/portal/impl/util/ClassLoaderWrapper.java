package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * A thread context class loader that asks the loader it wraps first and, for what that loader
 * cannot find, the driver's own loader.
 */
public class ClassLoaderWrapper extends ClassLoader {

    private final ClassLoader contextLoader;
    private final ClassLoader driverLoader;

    public ClassLoaderWrapper(ClassLoader contextLoader, ClassLoader driverLoader) {
        super(contextLoader);
        this.contextLoader = contextLoader;
        this.driverLoader = driverLoader;
    }

    /** The loader this one wraps. */
    public ClassLoader getContextLoader() {
        return contextLoader;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return driverLoader.loadClass(name);
    }

    @Override
    protected URL findResource(String name) {
        return driverLoader.getResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        return driverLoader.getResources(name);
    }
}
