package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The files of a project, by name in one directory. A store without a directory is disabled. A
 * versioned store keeps the history of its files itself, so writers need not back them up.
 */
public class FileStore
{
    /** openOutputStream mode: replace the file. */
    public static final int OVERWRITE = 0;
    /** openOutputStream mode: add to the end of the file. */
    public static final int APPEND = 1;

    private final File directory;
    private final boolean versioned;

    public FileStore(File directory, boolean versioned)
    {
        this.directory = directory;
        this.versioned = versioned;
    }

    public boolean isEnabled()
    {
        return directory != null;
    }

    public boolean isVersioned()
    {
        return versioned;
    }

    private File file(String name)
    {
        return new File(directory, name);
    }

    public boolean exists(String name)
    {
        return isEnabled() && file(name).isFile();
    }

    public InputStream getInputStream(String name) throws IOException
    {
        return new FileInputStream(file(name));
    }

    /** Deletes the file if it exists. */
    public void delete(String name)
    {
        File f = file(name);
        if (f.exists() && !f.delete())
            throw new IllegalStateException("cannot delete " + f);
    }

    public void rename(String from, String to)
    {
        if (!file(from).renameTo(file(to)))
            throw new IllegalStateException("cannot rename " + from + " to " + to);
    }

    /** A stream that writes the file, in the given mode (OVERWRITE or APPEND). */
    public OutputStream openOutputStream(String name, int mode) throws IOException
    {
        directory.mkdirs();
        return new FileOutputStream(file(name), mode == APPEND);
    }
}
