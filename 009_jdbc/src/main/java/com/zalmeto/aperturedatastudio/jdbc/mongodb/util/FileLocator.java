package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.File;

/**
 * Finds files named in options: "~" stands for the user's home directory and relative names are
 * taken against a base directory.
 */
public final class FileLocator
{
    private FileLocator()
    {
    }

    public static File locate(String name, File base)
    {
        if (name.equals("~") || name.startsWith("~/") || name.startsWith("~" + File.separator)) {
            name = System.getProperty("user.home") + name.substring(1);
        }
        return FileUtil.toFile(name, base);
    }

    public static File resolve(String name, String baseDirectory)
    {
        return locate(name, baseDirectory == null ? null : locate(baseDirectory, null));
    }
}
