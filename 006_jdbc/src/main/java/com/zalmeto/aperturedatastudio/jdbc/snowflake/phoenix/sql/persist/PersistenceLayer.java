package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.CachedStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.DaemonFlag;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Database;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.IndexedTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.NativeStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Notice;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The database's files and event log (HSQLDB's Logger): the properties file the settings are kept
 * in, the lock file that keeps a second process out, and the log of statements and transaction
 * ends, written to the database's logger at the level hsqldb.sqllog sets (0 off, 1 transaction
 * ends, 2 also statements).
 */
public class PersistenceLayer {

    /** Close modes (Database.CLOSE_*): 2 closes at once, without writing the files. */
    static final int CLOSE_IMMEDIATELY = 2;

    private final Database database;
    private FilePersistence persistence;
    private PersistenceConfig config;
    private String lockPath;
    private int recordedSinceFlush;
    public boolean newDatabase;

    public PersistenceLayer(Database database) {
        this.database = database;
    }

    private String propertiesFile() {
        return database.getPath() + ".properties";
    }

    private String lockFile(String path) {
        return path + ".lck";
    }

    /** Opens the settings on the store: a database whose properties file is missing is new. */
    public void setPersistence(FilePersistence persistence) {
        this.persistence = persistence;
        config = new PersistenceConfig(database);
        database.persistenceConfig = config;
        newDatabase = !persistence.exists(propertiesFile());
        if (!newDatabase) {
            try (InputStream in = persistence.getInputStream(propertiesFile())) {
                Properties saved = new Properties();
                saved.load(in);
                config.addProperties(saved);
            } catch (IOException e) {
                throw SqlErrors.createFromCause(452, e);
            }
        }
    }

    public void setNewDatabase(boolean newDatabase) {
        this.newDatabase = newDatabase;
    }

    public String getProperty(String key) {
        return config == null ? null : config.getProperty(key);
    }

    /** Writes the settings out, when the store keeps files and may be written. */
    public synchronized void flush() {
        recordedSinceFlush = 0;
        if (persistence == null || !persistence.isPersistent() || !persistence.isWritable()
            || database.isReadOnly()) {
            return;
        }
        try (OutputStream out = persistence.openOutputStream(propertiesFile(), 0)) {
            config.getProperties().store(out, null);
        } catch (IOException e) {
            logSevereEvent("could not write " + propertiesFile(), e);
        }
    }

    /** Background writing of the files runs only for a writable store that keeps them. */
    public boolean isTaskEnabled() {
        return persistence != null && persistence.isPersistent() && persistence.isWritable()
            && !database.isReadOnly();
    }

    /** Closes the files: they are written first unless the mode is immediate. */
    public boolean close(int mode) {
        if (persistence == null) {
            return false;
        }
        if (mode != CLOSE_IMMEDIATELY) {
            flush();
        }
        return true;
    }

    /** Takes the lock file of the database at path; fails when another process holds it. */
    public synchronized void acquireLock(String path) {
        if (lockPath != null) {
            return;
        }
        String file = lockFile(path);
        if (persistence.exists(file)) {
            throw SqlErrors.createWithArg(451, file);
        }
        try (OutputStream out = persistence.openOutputStream(file, 0)) {
            out.write(Long.toString(System.currentTimeMillis()).getBytes("US-ASCII"));
        } catch (IOException e) {
            throw SqlErrors.createFromCause(451, e);
        }
        lockPath = file;
    }

    public synchronized void releaseLock() {
        if (lockPath != null) {
            persistence.deleteIfPresent(lockPath);
            lockPath = null;
        }
    }

    /** The settings as statements that set them, the changed ones only unless all is asked for. */
    public String[] getPropertiesStatements(boolean all) {
        List<String> list = new ArrayList<String>();
        if (config != null) {
            PersistenceConfig defaults = new PersistenceConfig(database);
            String[] keys = config.getProperties().stringPropertyNames().toArray(new String[0]);
            Arrays.sort(keys);
            for (String key : keys) {
                String value = config.getProperty(key);
                if (all || !value.equals(defaults.getProperty(key))) {
                    list.add("SET PROPERTY \"" + key + "\" '" + value.replace("'", "''") + "'");
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /** A new index of an engine table (HSQLDB's Logger.newIndex). */
    public IndexScan newIndex(Names.NameSpace name, long id, IndexedTable table, int[] columns, boolean[] descending,
            boolean[] nullsFirst, ColumnType[] types, boolean primaryKey, boolean unique, boolean constraint,
            boolean forward) {
        return new IndexScan(name, id, table, columns, descending, nullsFirst, types, primaryKey, unique, constraint,
            forward);
    }

    public void logSevereEvent(String message, Throwable t) {
        database.logger.log(Level.SEVERE, message, t);
    }

    public void warn(String message) {
        database.logger.warning(message);
    }

    /** The directory for the database's temporary files, null for a store without files. */
    public String getTempDirectoryPath() {
        return persistence != null && persistence.isFileBased() ? database.getPath() + ".tmp" : null;
    }

    /** The log level of the statement log: 0 off, 1 transaction ends, 2 also statements. */
    public int listenerCount() {
        return config == null ? 0 : config.getIntegerProperty("hsqldb.sqllog", 0);
    }

    /** Whether enough has been logged since the files were last written to write them again. */
    public boolean isTracing() {
        return config != null && recordedSinceFlush >= config.getIntegerProperty("hsqldb.log_size", 50);
    }

    /** Logs a statement of the session that changes the database's state, such as DISCONNECT. */
    public synchronized void record(Session session, String statement) {
        recordedSinceFlush++;
        if (database.logger.isLoggable(Level.FINE)) {
            database.logger.fine("session " + session.getId() + ": " + statement);
        }
    }

    /** Logs a transaction end at the given level. */
    public void fire(Session session, DaemonFlag end, Object statement, QueryResult result, int level) {
        if (listenerCount() >= level) {
            database.logger.info("session " + session.getId() + ": " + end);
        }
    }

    /** Logs a statement, its parameter values and its outcome at the given level. */
    public void fireStatement(Session session, CachedStatement statement, Object[] params, QueryResult result,
            int level) {
        if (listenerCount() >= level) {
            String text = statement instanceof NativeStatement ? ((NativeStatement) statement).getSql()
                : "statement " + statement.getId();
            String outcome = result.isError() ? "error " + result.getErrorCode()
                : result.isUpdate() ? "count " + result.getUpdateCount() : "mode " + result.mode;
            database.logger.info("session " + session.getId() + ": " + text
                + (params == null || params.length == 0 ? "" : " " + Arrays.toString(params)) + " -> " + outcome);
        }
    }

    public void fireNotice(Session session, Notice notice) {
        if (listenerCount() >= 1) {
            database.logger.info("session " + session.getId() + ": " + notice);
        }
    }
}
