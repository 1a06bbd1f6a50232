package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads a resource that ships in the driver's package (or at the class path root).
 */
public class ResourceInputStream extends FilterInputStream
{
    public ResourceInputStream(BaseDriver driver, String name) throws FileNotFoundException
    {
        super(open(driver.getClass(), name));
    }

    private static InputStream open(Class<?> c, String name) throws FileNotFoundException
    {
        InputStream in = c.getResourceAsStream(name);
        if (in == null) in = c.getResourceAsStream("/" + name);
        if (in == null) throw new FileNotFoundException(name);
        return in;
    }
}
