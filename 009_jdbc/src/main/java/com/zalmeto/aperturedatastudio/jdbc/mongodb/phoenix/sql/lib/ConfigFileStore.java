package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The files of a database in the directory of its path: relative names are resolved there.
 */
public class ConfigFileStore implements FilePersistence {

    private final File directory;

    public ConfigFileStore(File directory) {
        this.directory = directory;
    }

    /** True when relative names are resolved in a directory of the file system. */
    public boolean isFileSystem() {
        return directory != null;
    }

    File resolve(String name) {
        File f = new File(name);
        return f.isAbsolute() || directory == null ? f : new File(directory, name);
    }

    /** The mode to write the named file with, from the CompressMap option. */
    public static int getFileMode(String name, ConnectionOptions options) {
        return FileOptions.getWriteOptions(name, options);
    }

    public boolean exists(String name) {
        return resolve(name).exists();
    }

    /** Deletes the file if there is one; true when it is gone afterwards. */
    public boolean delete(String name) {
        File f = resolve(name);
        return !f.exists() || f.delete();
    }

    public OutputStream getOutputStream(String name, int mode) throws IOException {
        File f = resolve(name);
        File parent = f.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return FileSystemProvider.getInstance().openOutputStream(f.getPath(), mode);
    }

    @Override
    public InputStream getInputStream(String name) throws IOException {
        return FileSystemProvider.getInstance().openInputStream(resolve(name).getPath());
    }

    /**
     * Copies the file if it exists; an existing target is replaced only when overwrite is set. A
     * failure is the engine's I/O error.
     */
    public void copy(String from, String to, boolean overwrite) {
        File source = resolve(from);
        File target = resolve(to);
        if (!source.exists() || (target.exists() && !overwrite)) {
            return;
        }
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw ErrorFactory.error(467, e);
        }
    }
}
