package com.zalmeto.aperturedatastudio.jdbc.redshift.util;

import java.io.File;
import java.io.FileNotFoundException;

public final class FileUtil
{
    private FileUtil() {}

    /**
     * Resolves a path named by a connection property: relative paths are taken against the
     * driver's base directory. A file that does not exist is reported with the property name.
     */
    public static File resolveFile(String path, String propertyName) throws FileNotFoundException
    {
        File file = new File(path);
        if (!file.isAbsolute()) file = new File(DriverPaths.getBaseDirectory(), path);
        if (!file.isFile()) throw new FileNotFoundException(propertyName + ": " + file.getAbsolutePath());
        return file;
    }
}
