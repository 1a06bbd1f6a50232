package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.File;

public final class FileUtil
{
    private FileUtil()
    {
    }

    /** path as a File; a relative path is taken against parent, or the working directory when null. */
    public static File toFile(String path, File parent)
    {
        File file = new File(path);
        return file.isAbsolute() || parent == null ? file : new File(parent, path);
    }
}
