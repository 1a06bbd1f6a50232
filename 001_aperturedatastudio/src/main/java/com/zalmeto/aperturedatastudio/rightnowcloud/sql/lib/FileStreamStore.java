package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Keeps a database's files in a directory of the file system. */
public class FileStreamStore implements StreamStore {

    private final File directory;

    public FileStreamStore(File directory) {
        this.directory = directory;
    }

    private File file(String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(directory, name);
    }

    @Override
    public InputStream openInputStream(String name) throws IOException {
        return new FileInputStream(file(name));
    }

    @Override
    public OutputStream openOutputStream(String name) throws IOException {
        createParentDirs(name);
        return new FileOutputStream(file(name));
    }

    @Override
    public boolean exists(String name) {
        return file(name).exists();
    }

    @Override
    public void createParentDirs(String name) throws IOException {
        File parent = file(name).getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot create directory " + parent);
    }

    @Override
    public boolean delete(String name) {
        return file(name).delete();
    }

    @Override
    public void renameElement(String from, String to) throws IOException {
        File target = file(to);
        target.delete();
        if (!file(from).renameTo(target))
            throw new IOException("cannot rename " + from + " to " + to);
    }

    /** A file is complete once its stream is closed, so committing closes it. */
    @Override
    public Committable beginCommit(OutputStream out) {
        return out::close;
    }
}
