package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util;

/**
 * A class loader that asks the wrapped loader first and falls back to the driver's own loader,
 * so classes of the driver stay reachable from a foreign thread context loader.
 */
public class WrappingClassLoader extends ClassLoader {
    private final ClassLoader wrapped;
    private final ClassLoader fallback;

    public WrappingClassLoader(ClassLoader wrapped, ClassLoader fallback) {
        super(wrapped);
        this.wrapped = wrapped;
        this.fallback = fallback;
    }

    public ClassLoader getWrappedLoader() {
        return wrapped;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return fallback.loadClass(name);
    }

    @Override
    public java.net.URL getResource(String name) {
        java.net.URL url = super.getResource(name);
        return url != null ? url : fallback.getResource(name);
    }
}
