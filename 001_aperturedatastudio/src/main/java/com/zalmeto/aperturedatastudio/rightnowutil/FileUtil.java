package com.zalmeto.aperturedatastudio.rightnowutil;

import java.io.File;
import java.io.InputStream;

/**
 * File and resource helpers.
 */
public class FileUtil {

    /** The resource of the class loader, or null when it has none. */
    public static InputStream openResource(ClassLoader loader, String name) {
        return loader == null ? ClassLoader.getSystemResourceAsStream(name) : loader.getResourceAsStream(name);
    }

    /** The file of a path, with a leading "~" standing for the user's home directory. */
    public static File toFile(String path) {
        if (path.equals("~") || path.startsWith("~/") || path.startsWith("~" + File.separator))
            return new File(System.getProperty("user.home") + path.substring(1));
        return new File(path);
    }

    /** The path taken relative to the directory, unless it is absolute. */
    public static File resolve(File dir, String path) {
        File file = toFile(path);
        return file.isAbsolute() ? file : new File(dir, path);
    }
}
