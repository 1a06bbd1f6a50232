package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.File;
import java.io.IOException;

/**
 * Where the driver keeps its files on the client: under %APPDATA% when it is set, else under the
 * user's home directory.
 */
public final class ClientUtils
{
    private ClientUtils()
    {
    }

    public static File getDataDirectory()
    {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isEmpty() && new File(appData).isDirectory()) {
            return new File(appData);
        }
        return new File(System.getProperty("user.home"));
    }

    /** The base name (path without extension) of the default schema-map files. */
    public static String getDefault()
    {
        return new File(getDataDirectory(), "default").getPath();
    }

    /** A new empty file in the temporary directory, deleted when the JVM exits. */
    public static File createTempFile(String prefix) throws IOException
    {
        File file = File.createTempFile(prefix, ".tmp");
        file.deleteOnExit();
        return file;
    }
}
