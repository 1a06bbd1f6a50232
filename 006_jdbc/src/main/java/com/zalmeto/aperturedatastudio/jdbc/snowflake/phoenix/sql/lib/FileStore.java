/*
 * Reads and writes files on the local disk through one shared instance, resolving many names with
 * PathResolver.resolve before touching them. The operations build on one another: copyFile writes
 * through openOutputStream, renameFile relies on moveFileSafely, which can move an old target
 * aside under a uniqueBackupName name, and getInputStream probes the first bytes with isGzipStream
 * to decide whether to wrap the stream for decompression. Returned streams are the caller's to
 * close, and createSyncer takes such an output stream to force its written data onto the storage
 * device.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.BufferedOutput;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.PathResolver;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class FileStore implements FilePersistence {

    private FileStore() {}

    public static FileStore getInstance() {
        return instance;
    }

    // Methods of FilePersistence interface.

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isInMemory() {
        return false;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean exists(String filename) {
        // Checks the name as given, relative to the working directory, without passing it through
        // PathResolver.
        return new File(filename).getAbsoluteFile().exists();
    }

    @Override
    public void createParentDirs(String filename) {
        File f = PathResolver.resolve(filename, "SchemaMap");
        mkParentDirs(f);
    }

    @Override
    public boolean deleteIfPresent(String filename) {
        // Returns true when there is nothing to delete, so false means an existing file could not
        // be removed.
        if (exists(filename)) {
            return deleteFile(filename);
        } else {
            return true;
        }
    }

    @Override
    public void renameFile(String oldName, String newName) {
        // moveFileSafely signals failure with false, which is turned here into an SQL error
        // carrying the target name.
        if (!moveFileSafely(oldName, newName)) {
            throw SqlErrors.createWithArg(452, newName);
        }
    }

    @Override
    public boolean copyFile(String fromFile, String toFile, boolean overwrite) {
        // With overwrite set, an existing target is deleted first; without it, an existing target
        // makes the copy fail at once.
        if (exists(toFile)) {
            if (!overwrite) {
                return false;
            }
            deleteFile(toFile);
        }
        try (InputStream source = new FileInputStream(PathResolver.resolve(fromFile, "SchemaMap"))) {
            try (OutputStream dest = new BufferedOutputStream(openOutputStream(toFile, 1))) {
                byte[] buffer = new byte[1024];
                // Copies chunks of up to 1024 bytes, writing only the count each read returned,
                // until read gives -1 at end of stream.
                for (int ct = source.read(buffer, 0, buffer.length); ct != -1; ct = source.read(buffer, 0, buffer.length)) {
                    dest.write(buffer, 0, ct);
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a missing source or a target that cannot be opened, is reported
            // as false rather than thrown.
            return false;
        }
        return true;
    }

    @Override
    public OutputStream openOutputStream(String filename, int mode) throws IOException {
        File file = PathResolver.resolve(filename, "SchemaMap");
        // A negative mode schedules deletion at JVM exit and then falls through to a plain stream,
        // a positive mode is passed to BufferedOutput, and zero gives a plain FileOutputStream;
        // mode -1, for example, yields an unbuffered stream to a file removed at exit.
        if (mode < 0) {
            file.deleteOnExit();                    // Temporary
        }
        if (mode > 0) {
            return new BufferedOutput(new FileOutputStream(file), mode);
        }
        return new FileOutputStream(file);

    }

    @Override
    public InputStream openRawInputStream(String filename) throws IOException {
        return new FileInputStream(PathResolver.resolve(filename, "SchemaMap"));
    }

    @Override
    public InputStream getInputStream(String filename) throws IOException {
        FileInputStream input = new FileInputStream(PathResolver.resolve(filename, "SchemaMap"));
        // If the header probe fails, the file stream is closed before rethrowing so it is not left
        // open.
        try {
            if (isGzipStream(input)) {
                return new GZIPInputStream(input);
            }
        } catch (IOException | RuntimeException e) {
            input.close();
            throw e;
        }
        return input;
    }

    /**
     * Checks the stream for the gzip magic bytes and moves back to the
     * position before the bytes that were read.
     */
    private boolean isGzipStream(FileInputStream stream) throws IOException {
        // Trace: bytes 1F 8B read two and skip back two, reporting gzip; 1F followed by end of
        // stream skips back one; an empty file skips nothing; any other first byte skips back one.
        // FileInputStream accepts a negative skip, which moves the position backward.
        int c1 = stream.read();
        int skip;
        boolean gzip;
        switch (c1) {
        case 0x1F:
            c1 = stream.read();
            skip = c1 == -1 ? -1 : -2;
            gzip = c1 == 0x8B;
            break;
        case -1:
            skip = 0;
            gzip = false;
            break;
        default:
            skip = -1;
            gzip = false;
        }

        if (skip != 0) {
            if (stream.skip(skip) != skip) {
                throw new IOException();
            }
        }
        return gzip;
    }

    @Override
    public long lastModified(String filename) {
        // Uses the name as given, without PathResolver; File.lastModified returns 0 when the file
        // does not exist.
        File file = new File(filename);
        return file.lastModified();
    }

    // Non-interface methods.

    public boolean deleteFile(String filename) {
        File file = PathResolver.resolve(filename, "SchemaMap");
        return file.delete();
    }

    public void scheduleDelete(File f) {
        f.deleteOnExit();
    }

    private boolean moveFileSafely(String oldName, String newName) {
        boolean result = true;
        File oldFile = PathResolver.resolve(oldName, "SchemaMap");
        File newFile = PathResolver.resolve(newName, "SchemaMap");
        // First attempt: delete any existing target, then rename; a missing source leaves result
        // true, so nothing moves and the call succeeds.
        if (newFile.exists()) {
            result = newFile.delete();
        }
        if (result && oldFile.exists()) {
            result = oldFile.renameTo(newFile);
        }
        if (!result) {
            // The plain move failed: clear the target by deleting it or moving
            // it to a backup name, then retry the move.
            result = true;
            if (newFile.exists()) {
                result = newFile.delete();
                if (!result || newFile.exists()) {
                    // A target that survives deletion is moved aside to a timestamped .old name so
                    // that the source can take its place.
                    result = newFile.renameTo(PathResolver.resolve(uniqueBackupName(newName), "SchemaMap"));
                }
            }
            if (result && oldFile.exists()) {
                result = oldFile.renameTo(newFile);
            }
        }
        // False when the target could not be cleared or the retried move failed.
        return result;
    }

    public String absolutePath(String filename) {
        return PathResolver.resolve(filename, "SchemaMap").getAbsolutePath();
    }

    public File getCanonicalFile(String filename) throws IOException {
        return new File(new File(filename).getCanonicalPath());
    }

    @Override
    public String canonicalPath(String filename) throws IOException {
        return PathResolver.resolve(filename, "SchemaMap").getCanonicalPath();
    }

    /**
     * Returns a normalized (canonical) absolute path, if possible. If an
     * exception occurs for any reason, the simple absolute path is returned.
     */
    public String safePath(String filename) {
        try {
            return canonicalPath(filename);
        } catch (Exception e) {
            return absolutePath(filename);
        }
    }

    public void mkParentDirs(File f) {
        String dir = f.getParent();
        // getParent is null for a name without a separator, so the path is split on its last '/';
        // a name with no '/', or with only a leading one, creates nothing.
        if (dir != null) {
            new File(dir).mkdirs();
        } else {
            String name = f.getPath();
            int sep = name.lastIndexOf('/');
            if (sep > 0) {
                dir = name.substring(0, sep);
                new File(dir).mkdirs();
            }
        }
    }

    /**
     * Returns the canonical path of created directory, or null on failure.
     */
    public static String createDirectory(String directory) {
        try {
            File dirFile = new File(directory);
            // The result of mkdirs is not checked; null comes only from getCanonicalPath throwing.
            dirFile.mkdirs();
            return dirFile.getCanonicalPath();
        } catch (java.io.IOException ioe) {
            return null;
        }
    }

    @Override
    public FileCommit createSyncer(OutputStream stream) throws IOException {
        // The stream must be a FileOutputStream, because the syncer needs its file descriptor; any
        // other type fails the cast with ClassCastException.
        return new FileSyncer((FileOutputStream)stream);
    }

    private static class FileSyncer implements FileCommit {

        FileDescriptor fd;

        FileSyncer(FileOutputStream stream) throws IOException {
            fd = stream.getFD();
        }

        @Override
        public void sync() throws IOException {
            // Forces bytes already handed to the operating system onto the device; data still held
            // in Java-side buffers is not covered, so it must be flushed first.
            fd.sync();
        }
    }

    private static final FileStore instance = new FileStore();

    /**
     * One more than the padded width of the hex timestamp in backup names.
     */
    static int hexDigits = 9;

    /*
     * Returns fileName with a zero-padded hex timestamp and an ".old" suffix
     * appended.
     */
    public static String uniqueBackupName(String fileName) {
        // create a new name
        String unique = StringUtil.toPaddedString(Integer.toHexString((int) System.currentTimeMillis()), hexDigits - 1, '0', true);
        // The (int) cast keeps only the low 32 bits of the time, so the hex part has at most eight
        // digits and is padded with '0' to hexDigits - 1, that is eight; for example, 1a2b3c
        // becomes eight characters before ".old" is added.
        return fileName + "." + unique + ".old";
    }
}
