package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.LoggerAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowutil.CodecException;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;
import com.zalmeto.aperturedatastudio.rightnowutil.TextCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores database streams as rows of CloudDB tables keyed by the DSID, and picks the table from
 * the stream name's extension. Readers load the whole stream in their constructor. Writers buffer
 * everything and store it on close, so the commit step has nothing left to do.
 */
public class SqlStreamStore
    implements StreamStore {
    
    static String revision = "$Revision$";
    
    public static final String lineSeparator = System.getProperty("line.separator");
    
    //
    // select operations
    //
    // For all of these, the parameter order is:
    //  1. UserDSID (int)
    //  2. In the case of native and map, schema name (String)
    //
    
    /**
     * Selects the configuration blob.
     * The parameter order is: UserDSID (int).
     */
    static final String configSelectSql = "SELECT XMLData FROM CloudDB_Config WHERE UserDSID = ?";
    static final int configSelectOp = 0;
    
    /**
     * Selects the script blob.
     * The parameter order is: UserDSID (int).
     */
    static final String scriptSelectSql = "SELECT XMLData FROM CloudDB_Script WHERE UserDSID = ?";
    static final int scriptSelectOp = 1;
    
    /**
     * Selects the native blob of a schema.
     * The parameter order is: UserDSID (int), schema name (String).
     */
    static final String nativeSelectSql = "SELECT XMLData FROM CloudDB_Native WHERE UserDSID = ? AND SchemaName = ?";
    static final int nativeSelectOp = 2;
    
    /**
     * Selects the map blob of a schema.
     * The parameter order is: UserDSID (int), schema name (String).
     */
    static final String mapSelectSql = "SELECT XMLData FROM CloudDB_Map WHERE UserDSID = ? AND SchemaName = ?";
    static final int mapSelectOp = 3;
    
    /**
     * Selects the log lines in sequence order.
     * The parameter order is: UserDSID (int).
     */
    static final String logSelectSql = "SELECT Event FROM CloudDB_Log WHERE UserDSID = ? ORDER BY SequenceNumber";
    static final int logSelectOp = 4;
    
    /**
     * Selects the properties, one name and value pair per row.
     * The parameter order is: UserDSID (int).
     */
    static final String propertiesSelectSql =
        "SELECT Name, Value FROM  CloudDB_Properties WHERE UserDSID = ?";
    static final int propertiesSelectOp = 5;
    
    //
    // row count operations
    //
    
    /**
     * The parameter order is: UserDSID (int).
     */
    static final String configCountSql = "SELECT COUNT(*) FROM CloudDB_Config WHERE UserDSID = ?";
    static final int configCountOp = 6;
    
    /**
     * The parameter order is: UserDSID (int).
     */
    static final String scriptCountSql = "SELECT COUNT(*) FROM CloudDB_Script WHERE UserDSID = ?";
    static final int scriptCountOp = 7;
    
    /**
     * The parameter order is: UserDSID (int), schema name (String).
     */
    static final String nativeCountSql = "SELECT COUNT(*) FROM CloudDB_Native WHERE UserDSID = ? AND SchemaName = ?";
    static final int nativeCountOp = 8;
    
    /**
     * The parameter order is: UserDSID (int), schema name (String).
     */
    static final String mapCountSql = "SELECT COUNT(*) FROM CloudDB_Map WHERE UserDSID = ? AND SchemaName = ?";
    static final int mapCountOp = 9;
    
    /**
     * The parameter order is: UserDSID (int).
     */
    static final String logCountSql = "SELECT COUNT(*) FROM CloudDB_Log WHERE UserDSID = ?";
    static final int logCountOp = 10;
    
    /**
     * The parameter order is: UserDSID (int).
     */
    static final String propertiesCountSql =
        "SELECT COUNT(*) FROM CloudDB_Properties WHERE UserDSID = ?";
    static final int propertiesCountOp = 11;
    
    //
    // delete operations
    //
    
    /**
     * The parameter order is: UserDSID (int).
     */
    static final String configDeleteSql = "DELETE FROM CloudDB_Config WHERE UserDSID = ?";
    static final int configDeleteOp = 12;
    
    /**
     * The parameter order is: UserDSID (int).
     */
    static final String scriptDeleteSql = "DELETE FROM CloudDB_Script WHERE UserDSID = ?";
    static final int scriptDeleteOp = 13;
    
    /**
     * The parameter order is: UserDSID (int), schema name (String).
     */
    static final String nativeDeleteSql = "DELETE FROM CloudDB_Native WHERE UserDSID = ? AND SchemaName = ?";
    static final int nativeDeleteOp = 14;
    
    /**
     * The parameter order is: UserDSID (int), schema name (String).
     */
    static final String mapDeleteSql = "DELETE FROM CloudDB_Map WHERE UserDSID = ? AND SchemaName = ?";
    static final int mapDeleteOp = 15;
    
    /**
     * The parameter order is: UserDSID (int).
     */
    static final String logDeleteSql = "DELETE FROM CloudDB_Log WHERE UserDSID = ?";
    static final int logDeleteOp = 16;
    
    /**
     * The parameter order is: UserDSID (int).
     */
    static final String propertiesDeleteSql = "DELETE FROM CloudDB_Properties WHERE UserDSID = ?";
    static final int propertiesDeleteOp = 17;
    
    //
    // insert operations
    //
    // For all of these, the parameter order is:
    //  1. UserDSID (int)
    //  2. For the log, the sequence number (int); for blobs, the [compressed] data
    //  3. In the case of native and map, schema name (String)
    //
    
    /**
     * The parameter order is: UserDSID (int), binary blob <i>Blob</i>
     */
    static final String configInsertSql = "INSERT INTO CloudDB_Config (UserDSID, XMLData) VALUES (?, ?)";
    static final int configInsertOp = 18;
    
    /**
     * The parameter order is: UserDSID (int), binary blob <i>Blob</i>
     */
    static final String scriptInsertSql = "INSERT INTO CloudDB_Script (UserDSID, XMLData) VALUES (?, ?)";
    static final int scriptInsertOp = 19;
    
    /**
     * The parameter order is: UserDSID (int), binary blob <i>Blob</i>, schema name (String)
     */
    static final String nativeInsertSql =
        "INSERT INTO CloudDB_Native (UserDSID, XMLData, SchemaName) VALUES (?, ?, ?)";
    static final int nativeInsertOp = 20;
    
    /**
     * The parameter order is: UserDSID (int), binary blob <i>Blob</i>, schema name (string)
     */
    static final String mapInsertSql = "INSERT INTO CloudDB_Map (UserDSID, XMLData, SchemaName) VALUES (?, ?, ?)";
    static final int mapInsertOp = 21;
    
    /**
     * The parameter order is: UserDSID (int), sequence number (int) and the line of text <i>String</i>
     */
    static final String logInsertSql =
        "INSERT INTO CloudDB_Log (UserDSID, SequenceNumber, Event) VALUES (?, ?, ?)";
    static final int logInsertOp = 22;
    
    /**
     * The parameter order is: UserDSID (int), name <i>String</i> and then value <i>String</i>
     */
    static final String propertiesInsertSql =
        "INSERT INTO CloudDB_Properties (UserDSID, Name, Value) VALUES (?, ?, ?)";
    static final int propertiesInsertOp = 23;
    
    /**
     * Statements are listed in op number order, from config select at 0 to properties insert at
     * 23, and are handed to the pool in this order. Each op constant must equal the position of
     * its SQL here, so add or reorder statements and constants together.
     */
    static final String[] sqlStatements = new String[] {
        // selects
        configSelectSql,
        scriptSelectSql,
        nativeSelectSql,
        mapSelectSql,
        logSelectSql,
        propertiesSelectSql,
        
        // counts
        configCountSql,
        scriptCountSql,
        nativeCountSql,
        mapCountSql,
        logCountSql,
        propertiesCountSql,
        
        // deletes
        configDeleteSql,
        scriptDeleteSql,
        nativeDeleteSql,
        mapDeleteSql,
        logDeleteSql,
        propertiesDeleteSql,
        
        // inserts
        configInsertSql,
        scriptInsertSql,
        nativeInsertSql,
        mapInsertSql,
        logInsertSql,
        propertiesInsertSql,
    };
    
    
    /**
     * Determines if the filename is a temporary file during commit.
     * @param name A candidate filename.
     * @return <code>true</code> if this file is temporary,
     * and <code>false</code> if it is permanent.
     */
    private static final boolean isTempName(
        final String name) {
        
        // ".old" names count as temporary as well as ".new" names.
        return (name.endsWith(".old") || name.endsWith(".new"));
    }
    
    
    
    /**
     * Maximum number of times SQL calls will be re-tried if they fail.
     */
    final int maxRetries;
    
    /**
     * Text encoder used for the properties and log streams.
     */
    final TextCodec compressor = new TextCodec();
    
    /**
     * Bytes per character.
     */
    final int bytesPerChar = compressor.bytesPerChar();
    
    /**
     * Text generation buffer.
     */
    final StringBuilder textBuffer = new StringBuilder(256);
    
    /**
     * Diagnostic message buffer.
     */
    final DiagnosticMessage diagnosticLog = new DiagnosticMessage();
    
    /**
     * CloudDB unique identifier of the database as a Data Source ID.
     */
    final int dsid;
    
    /**
     * The owning database.
     */
    final com.zalmeto.aperturedatastudio.rightnowcloud.sql.CloudDatabase database;
    
    /**
     * The jdbc logger
     */
    final Logger logger;
    
    /**
     * Connection pool, shared by all instances.
     */
    static ConnectionPool connectionPool;
    
    
    /**
     * Pool of blob buffers, shared by all instances.
     */
    static BlobPool blobPool;
    
    /**
     * Constructs an SQL compatible stream file utility.
     * @param db JDBC database object.
     * @param uri Universal resource identifier of the database.
     * @param dsid CloudDB unique identifier specific to the database as a Data Source ID.
     * @throws SchemaException if a utility object cannot be created.
     */
    public SqlStreamStore(
        final com.zalmeto.aperturedatastudio.rightnowcloud.sql.CloudDatabase db,
        final String uri,
        final int dsid)
        throws SchemaException {
        
        this.database = db;
        this.dsid = dsid;
        logger = db.logger;
        // Populate static fields.
        initPools(uri);
        // This must come after initPools, which makes sure connectionPool is set.
        maxRetries = connectionPool.maxRetries;
    }
    
    
    /**
     * Populates connection pool (and blob pool) once.
     *
     * @param uri the source jdbc uri.
     * @throws SchemaException
     */
    private final synchronized void initPools(
        final String uri) throws SchemaException {
        // The pools are static and are built only by the first construction. Later instances reuse
        // them, and the uri they pass is not read.
        synchronized (SqlStreamStore.class) {
            if (connectionPool == null) {
                ConnectionConfig config =  new ConnectionConfig(uri, new LoggerAdapter(logger));
                connectionPool = new ConnectionPool(config, sqlStatements, logger);
                // Blob buffers come from a pool sized by the configuration's capacities. Every reader
                // and writer takes one at construction and returns it on close.
                blobPool = new BlobPool(config.blobPoolCapacity(), config.blobCapacity());
            }
        }
    }
    
    /**
     * Opens an input stream for the stream specified.
     * The stream type is chosen by the extension of the name.
     * For map and native streams the name component before the extension is the schema name.
     *
     * @param streamName the name of the stream.
     * @return An input stream.
     * @throws java.io.IOException if an input stream to read from streamName can not be opened.
     */
    @Override
    public InputStream openInputStream(
        final String streamName) throws IOException {
        
        try {
            // For reads the type comes from the final extension, so properties and script are read
            // under their permanent names, the ones renameElement accepts for their writers.
            if (streamName.endsWith(".properties")) {
                return new PropertiesReader(streamName);
            } else if (streamName.endsWith(".log")) {
                return new LogReader(streamName);
            } else if (streamName.endsWith(".script")) {
                return new ScriptReader(streamName);
            } else if (streamName.endsWith(".config")) {
                return new ConfigReader(streamName);
            } else if (streamName.endsWith(".map")) {
                // The schema name is the element before ".map". A name without one, such as
                // "x.map", throws.
                String schemaName = extractElementName(streamName, 3);
                if (schemaName == null) {
                    throw new IOException(
                        ErrorFactory.formatMessage(134, true, new Object[] {"openInputStreamElement", streamName}));
                }
                return new MapReader(streamName, schemaName);
            } else if (streamName.endsWith(".native")) {
                String schemaName = extractElementName(streamName, 6);
                if (schemaName == null) {
                    throw new IOException(
                        ErrorFactory.formatMessage(134, true, new Object[] {"openInputStreamElement", streamName}));
                }
                return new NativeReader(streamName, schemaName);
            } else {
                throw new IOException(
                    ErrorFactory.formatMessage(134, true, new Object[] {"openInputStreamElement", streamName}));
            }
        } catch (final SchemaException e) {
            // A SchemaException from a reader constructor, including a missing row, is reported as
            // an IOException that carries only its message.
            throw new IOException(e.getMessage());
        }
    }
    
    
    /**
     * Opens a <code>java.io.OutputStream</code> to <code>streamName</code>.
     * The data is written to the database when the stream is closed.
     *
     * @param streamName the name of the stream.
     * @return An unbuffered output stream.
     * @throws java.io.IOException if an output stream to the stream cannot be opened.
     */
    @Override
    public OutputStream openOutputStream(
        final String streamName) throws IOException {
        
        // Properties and script are accepted only under their ".new" names, while log, config, map
        // and native are written under their final names. In every case the rows go to the same
        // table that the reader of the final name selects from.
        if (streamName.endsWith(".properties.new")) {
            return new PropertiesWriter(streamName);
        } else if (streamName.endsWith(".log")) {
            return new LogWriter(streamName);
        } else if (streamName.endsWith(".config")) {
            return new ConfigWriter(streamName, true);
        } else if (streamName.endsWith(".script.new")) {
            return new ScriptWriter(streamName, true);
        } else if (streamName.endsWith(".map")) {
            String schemaName = extractElementName(streamName, 3);
            if (schemaName == null) {
                throw new IOException(
                    ErrorFactory.formatMessage(134, true, new Object[] {"openOutputStreamElement", streamName}));
            }
            return new MapWriter(streamName, schemaName, true);
        } else if (streamName.endsWith(".native")) {
            String schemaName = extractElementName(streamName, 6);
            if (schemaName == null) {
                throw new IOException(
                    ErrorFactory.formatMessage(134, true, new Object[] {"openOutputStreamElement", streamName}));
            }
            return new NativeWriter(streamName, schemaName, true);
        } else {
            throw new IOException(
                ErrorFactory.formatMessage(134, true, new Object[] {"openOutputStreamElement", streamName}));
        }
    }
    
    
    /**
     * Checks if a stream exists.
     *
     * @param streamName the name of the stream.
     * @return <code>true</code> if the element exists and <code>false</code> otherwise.
     * @throws java.io.IOException if a file error blocks this check.
     */
    @Override
    public boolean exists(
        final String streamName) throws IOException {
        
        int op;
        String schemaName = null;
        
        // Only the script and properties temporary names are known, and they report false. Any
        // other ".new" name, such as "db.log.new", throws here rather than falling through to the
        // extension checks below.
        if (streamName.endsWith(".new")) {
            if (streamName.endsWith(".script.new") || streamName.endsWith(".properties.new")) {
                return false;
            } else {
                throw new IOException(
                    ErrorFactory.formatMessage(134, true, new Object[] {"isStreamElement", streamName}));
            }
        } else if (streamName.endsWith(".script")) {
            op = scriptCountOp;
        } else if (streamName.endsWith(".properties")) {
            op = propertiesCountOp;
        } else if (streamName.endsWith(".log")) {
            op = logCountOp;
        } else if (streamName.endsWith(".config")) {
            op = configCountOp;
        } else if (streamName.endsWith(".map")) {
            op = mapCountOp;
            schemaName = extractElementName(streamName, 3);
            if (schemaName == null) {
                throw new IOException(
                    ErrorFactory.formatMessage(134, true, new Object[] {"isStreamElement", streamName}));
            }
        } else if (streamName.endsWith(".native")) {
            op = nativeCountOp;
            schemaName = extractElementName(streamName, 6);
            if (schemaName == null) {
                throw new IOException(
                    ErrorFactory.formatMessage(134, true, new Object[] {"isStreamElement", streamName}));
            }
        } else {
            // An unknown extension reports false here, whereas delete and both open methods throw
            // for it.
            return false;
        }
        
        try {
            // A stream exists when COUNT(*) is positive for the DSID, and for map and native also
            // for the schema name.
            return rowExists(streamName, schemaName, op);
        } catch (final SchemaException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    
    /**
     * Accepts only temporary (".new") stream names; there are no directories to create.
     *
     * @param streamName the name of the stream.
     * @throws java.io.IOException if the stream name is not a temporary name.
     */
    @Override
    public void createParentDirs(
        final String streamName) throws IOException {
        if (streamName.endsWith(".new")) {
            return;
        } else {
            throw new IOException(
                ErrorFactory.formatMessage(134, true, new Object[] {"createParentDirs", streamName}));
        }
    }
    
    
    /**
     * Deletes the stream.
     *
     * @param streamName the name of the stream.
     * @return <code>true</code> if and only if the stream was
     *      deleted; <code>false</code> otherwise
     * @throws java.io.IOException This will contain the file error that occurs.
     * @throws NullPointerException If <code>streamName</code> is <code>null</code>.
     */
    @Override
    public boolean delete(
        final String streamName) throws IOException {
        
        // Temporary names have no rows of their own.
        if (isTempName(streamName)) {
            // Temporary ".new" and ".old" names share their table rows with the permanent name, so
            // deleting one must leave those rows alone. True is returned without running any SQL.
            return true;
        }
        
        // Translate the file extension into an sql delete for the file contents.
        int op;
        String schemaName = null;
        
        if (streamName.endsWith(".script")) {
            op = scriptDeleteOp;
        } else if (streamName.endsWith(".properties")) {
            op = propertiesDeleteOp;
        } else if (streamName.endsWith(".log")) {
            op = logDeleteOp;
        } else if (streamName.endsWith(".config")) {
            op = configDeleteOp;
        } else if (streamName.endsWith(".map")) {
            op = mapDeleteOp;
            schemaName = extractElementName(streamName, 3);
            if (schemaName == null) {
                throw new IOException(
                    ErrorFactory.formatMessage(134, true, new Object[] {"isStreamElement", streamName}));
            }
        } else if (streamName.endsWith(".native")) {
            op = nativeDeleteOp;
            schemaName = extractElementName(streamName, 6);
            if (schemaName == null) {
                throw new IOException(
                    ErrorFactory.formatMessage(134, true, new Object[] {"isStreamElement", streamName}));
            }
        } else {
            throw new IOException(
                ErrorFactory.formatMessage(134, true, new Object[] {"isStreamElement", streamName}));
        }
        
        // True is returned whenever the delete statement succeeds, including when no row matched.
        boolean didDelete = true;
        try {
            deleteRows(streamName, schemaName, op);
        } catch (SchemaException e) {
            throw new IOException(e.getMessage());
        }
        
        return didDelete;
    }
    
    
    /**
     * Used to rename the temporary file, presumably after something is written
     * to it. Only the removal of the ".new" suffix is accepted.
     *
     * @param oldName the old name of the file.
     * @param newName the new name of the file.
     * @throws java.io.IOException if an error occurs.
     * @throws NullPointerException if <code>oldName</code> is <code>null</code>.
     */
    @Override
    public void renameElement(
        final String oldName,
        final String newName) throws IOException {
        
        // Writers store their rows in the table chosen by the extension as soon as they close, so
        // the ".new" name already holds the final data and the rename only has to be checked. For
        // example "db.script.new" to "db.script" is accepted; any other pair throws.
        if (oldName.endsWith(".new") && oldName.substring(0, oldName.length() - 4).equals(newName)) {
            return;
        }
        
        throw new IOException(
            ErrorFactory.formatMessage(134, true, new Object[] {"renameElement", oldName + ", " + newName}));
    }

    @Override
    public CommitHandle beginCommit(final OutputStream os) throws IOException {
        // Each stream stores its data when it is closed, so the commit handle has nothing to do
        // and os is not used.
        return new CommitHandle();
    }
    
    //
    // -------------------- Static helper methods
    
    /**
     * Maps a <code>CodecException</code> into an <code>IOException</code>.
     * @param e
     * @return An <code>IOException</code> containing the message from the <code>CodecException</code>.
     */
    private static IOException toIOException(final CodecException e) {
        return new IOException(e.getMessage());
    }
    
    
    /**
     * Maps an <code>SQLException</code> into an <code>IOException</code>.
     * @param e
     * @return An <code>IOException</code> containing the message from the <code>SQLException</code>.
     */
    private static IOException toIOException(final SQLException e) {
        return new IOException(e.getMessage());
    }
    
    
    /**
     * Maps a <code>SchemaException</code> into an <code>IOException</code>.
     * @param e
     * @return An <code>IOException</code> containing the message from the <code>SchemaException</code>.
     */
    private static IOException toIOException(final SchemaException e) {
        return new IOException(e.getMessage());
    }
    
    
    /**
     * Maps two <code>SQLException</code> into an <code>IOException</code>.
     * @param e1
     * @param e2
     * @return An <code>IOException</code> containing combined messages from the <code>SQLException</code>s.
     */
    private static IOException combineIOException(
        final SQLException e1,
        final SQLException e2) {
        
        // Both messages are kept, one per line, in the order given.
        return new IOException(e1.getMessage() + lineSeparator + e2.getMessage());
    }
    
    
    /**
     * Extracts the path component between the last two periods before the file suffix.
     * Example: "schemas.SCHEMA.native" with a suffix size of 6 returns "SCHEMA".
     * @param filePath file path to check.
     * @param fileSuffixSize length of the file suffix to skip (e.g. 6 for "native", 3 for "map").
     * @return File node name (which was a schema name in this context), or null if file path does not match expected patterns.
     */
    private static String extractElementName(
        final String filePath,
        int fileSuffixSize) {
        
        // This is the index of the element's last character, found by skipping the suffix and its
        // leading period. For "schemas.SCHEMA.native" (21 chars) with size 6 it is 21 - 6 - 2 =
        // 13, the final 'A'. lastIndexOf('.') from there finds 7, so the result is substring(8,
        // 14) = "SCHEMA".
        int lastNonTerminalPeriod = filePath.length() - fileSuffixSize - 2;
        if (lastNonTerminalPeriod < 0) {
            return null;
        }
        // A period here means the element is empty, as in "schemas..native", and the name is
        // rejected.
        if (filePath.charAt(lastNonTerminalPeriod) == '.') {
            return null;
        }
        int secondLastPeriod = filePath.lastIndexOf('.', lastNonTerminalPeriod);
        // The element needs a prefix and a separating period. "SCHEMA.native" has neither and
        // returns null.
        if (secondLastPeriod < 0) {
            return null;
        }
        return filePath.substring(secondLastPeriod + 1, lastNonTerminalPeriod + 1);
    }
    
    //
    // -------------------- Helper Methods
    
    /**
     * Delete the rows in the respective table.
     *
     * @param streamName
     * @param usedForSchemaName
     * @param op
     * @throws SchemaException  If operation cannot be completed due to failure.
     */
    private final void deleteRows(
        final String streamName,
        final String usedForSchemaName,
        final int op) throws SchemaException {
        
        boolean redo;
        int retries;
        PooledConnection connection = null;
        
        try {
            // This will get retried if an SQLException occurs,
            // and will result in SchemaException if fails too many times.
            retries = 0;
            redo = true;
            connection = connectionPool.acquire();
            
            // The same pooled connection is reconnected between attempts. The statement is
            // prepared again inside the loop, so a retry uses the new connection. At most
            // maxRetries + 1 attempts run.
            while (redo) {
                try {
                    
                    final PreparedStatement preparedStatement = connection.prepare(op);
                    
                    int i = 1;
                    preparedStatement.setInt(i++, dsid);
                    if (usedForSchemaName != null) {
                        preparedStatement.setString(i++, usedForSchemaName);
                    }
                    
                    int rowsAffected = preparedStatement.executeUpdate();
                    redo = false;
                    LogUtil.log(Level.FINER, logger, "FileUtilJDBC", "Successfully deleted stream named {0} for DSID {1} with {2} rows affected.", new Object[] {
                        streamName, dsid, rowsAffected
                    });
                } catch (SQLException sqlError) {
                    if (retries >= maxRetries) {
                        // After the last retry the SQL error becomes a SchemaException, which
                        // exists and delete report as an IOException.
                        throw ErrorFactory.fromSqlException(sqlError);
                    } else {
                        retries++;
                        connection.reconnect();
                    }
                }
            }
        } finally {
            // The connection goes back to the pool whether the delete succeeded or failed.
            connectionPool.release(connection);
        }
    }
    
    
    /**
     * Checks if a row exists in the respective table.
     *
     * The operation can have one or two parameters:
     *  1. The DSID is the first parameter.
     *  2. The schema name is the second, if that is needed by the table.
     *
     * The streamName is only used for logging.
     *
     * @param streamName
     * @param usedForSchemaName
     * @param op
     * @return <code>true</code> if the row count is positive.
     * @throws SchemaException  If operation cannot be completed due to failure.
     */
    private final boolean rowExists(
        final String streamName,
        final String usedForSchemaName,
        final int op) throws SchemaException {
        
        boolean redo;
        boolean exists = false;
        int retries;
        PooledConnection connection = null;
        ResultSet resultSet = null;
        
        try {
            // This will get retried if an SQLException occurs,
            // and will result in SchemaException if fails too many times.
            retries = 0;
            redo = true;
            connection = connectionPool.acquire();
            
            while (redo) {
                try {
                    
                    PreparedStatement preparedStatement = connection.prepare(op);
                    
                    int i = 1;
                    preparedStatement.setInt(i++, dsid);
                    if (usedForSchemaName != null) {
                        preparedStatement.setString(i++, usedForSchemaName);
                    }
                    
                    resultSet = preparedStatement.executeQuery();
                    
                    // COUNT(*) without GROUP BY always returns exactly one row, so the result of
                    // next() is not checked.
                    resultSet.next();
                    
                    int rowCount = resultSet.getInt(1); // first column contains the count.
                    
                    exists = (rowCount > 0);
                    redo = false;
                    LogUtil.log(Level.FINER, logger, "FileUtilJDBC", "Successfully checked row existence for stream named {0} for DSID {1} with {2} rows count.", new Object[] {
                        streamName, dsid, rowCount
                    });
                } catch (SQLException sqlError) {
                    if (retries >= maxRetries) {
                        throw ErrorFactory.fromSqlException(sqlError);
                    } else {
                        retries++;
                        connection.reconnect();
                    }
                }
            }
        } finally {
            ConnectionPool.close(resultSet);
            connectionPool.release(connection);
        }
        return exists;
    }
    
    //
    // -------------------- commit-related inner classes
    
    /**
     * Commit handle; writes are already complete when their streams are closed.
     */
    public class CommitHandle implements StreamStore.Committable {
        /**
         * Creates of a <code>Committable</code> instance
         */
        CommitHandle() {
        }
        
        /**
         * Commits a stream operation.
         */
        @Override
        public void commit() throws IOException {
            // Nothing to do. All commits are complete.
        }
    }

    /**
     * Writes the properties stream as one row per name and value pair.
     */
    private class PropertiesWriter extends BlobOutputStream {
        
        PropertiesWriter(String streamName) {
            // The overriding close always deletes and inserts inside a transaction and never
            // compresses, so the two flags passed here are not read.
            super(streamName, null, propertiesInsertOp, propertiesDeleteOp, false, false);
        }
        
        /**
         * Replaces the stored properties with the lines written, in one transaction.
         * Comment lines are stored under generated names.
         */
        @Override
        public void close() throws IOException {
            if (out == null) {
                return;
            }
            
            boolean redo;
            int retries;
            PooledConnection connection = null;
            
            
            try {
                
                // This will get retried if an SQLException occurs,
                // and will result in IOException if fails too many times.
                retries = 0;
                redo = true;
                connection = connectionPool.acquire();
                Connection db = null;
                
                while (redo) {
                    
                    db = connection.getConnection();
                    
                    try {
                        
                        // The delete and all inserts run in one transaction, so after a rollback
                        // the previously stored properties are still in place.
                        db.setAutoCommit(false);
                        
                        int i;
                        int rowsAffected = 0;
                        
                        // Delete the rows
                        PreparedStatement deleteStatement = connection.prepare(deleteOp);
                        
                        deleteStatement.setInt(1, dsid);
                        rowsAffected = deleteStatement.executeUpdate();
                        
                        if (logger.isLoggable(Level.FINER)) {
                            logger.logp(Level.FINER, logger.getName(), "FileUtilJDBC", "Successfully deleted properties for stream named {0} for DSID {1} with {2} rows.", new Object[] {
                                streamName, dsid, rowsAffected
                            });
                        }
                        
                        // Fill the rows
                        String properties = blobBuffer.decode(compressor);
                        
                        PreparedStatement insertStatement = connection.prepare(mainOp);
                        i = 1;
                        
                        // The DSID is bound once. JDBC keeps a parameter's value across executions
                        // until it is set again, so each line rebinds only name and value, from
                        // index 2.
                        insertStatement.setInt(i++, dsid);
                        rowsAffected = 0;
                        int mode = -1;
                        
                        // Every line, including the last, must end with '\n'. The inner scan stops
                        // only at a newline and is not bounded by the text length. Empty text
                        // inserts nothing, so the commit leaves no properties rows for this DSID.
                        for (int offset = 0, ei = 0; offset < properties.length(); offset++) {
                            
                            i = 2;
                            
                            // find the end of the line
                            for (ei = offset; properties.charAt(ei) != '\n'; ei++) {
                            }
                            // A trailing '\r' is dropped, so lines ending in "\r\n" or "\n" give
                            // the same value.
                            int end = (properties.charAt(ei - 1) == '\r') ? ei - 1 : ei;
                            String name, value;
                            // Comment lines have no name, so each gets one generated from its
                            // position. The first '#' line becomes "HSQL.db.engine.version", the
                            // second "Timestamp", and later ones "Comment1", "Comment2" and so on.
                            // PropertiesReader turns these names back into '#' lines. The
                            // numbering restarts on every close because mode is local.
                            if (properties.charAt(offset) == '#') {
                                switch (mode) {
                                case -1:
                                    name = "HSQL.db.engine.version";
                                    break;
                                case 0:
                                    name = "Timestamp";
                                    break;
                                default:
                                    name = "Comment" + mode;
                                    break;
                                }
                                mode++;
                                value = properties.substring(offset + 1, end);
                            } else {
                                // Name and value are split at the first '=' after the line start,
                                // so a value may itself contain '='. When no '=' is found the
                                // close fails with message 132, and the finally block still
                                // returns the buffer.
                                int eq = properties.indexOf('=', offset);
                                if (eq < 0 || eq > end) {
                                    throw new IOException(
                                            ErrorFactory.formatMessage(132, true, new Object[] {properties.substring(offset, end)}));
                                }
                                name = properties.substring(offset, eq);
                                value = properties.substring(eq + 1, end);
                            }
                            insertStatement.setString(i++, name);
                            insertStatement.setString(i++, value);
                            insertStatement.executeUpdate();
                            rowsAffected++;
                            
                            // offset is left on the '\n', and the loop increment moves it to the
                            // start of the next line.
                            offset = ei;
                        }
                        
                        db.commit();
                        db.setAutoCommit(true);
                        
                        redo = false;
                        
                        if (logger.isLoggable(Level.FINER)) {
                            logger.logp(Level.FINER, logger.getName(), "FileUtilJDBC", "Successfully wrote to properties stream named {0} for DSID {1} with {2} rows.", new Object[] {
                                streamName, dsid, rowsAffected
                            });
                        }
                        
                    } catch (SQLException sqlError) {
                        logWriteError(sqlError);
                        try {
                            // The rollback undoes the delete and any inserts of this attempt. The
                            // next attempt reruns everything from the buffered text, which is
                            // still held. Errors from the rollback itself are ignored, so the
                            // original error decides whether to retry.
                            db.rollback();
                            db.setAutoCommit(false);
                        } catch (SQLException sqlMinor) {
                            // Minor error.
                        }
                        
                        // There is one first attempt plus up to maxRetries retries. With
                        // maxRetries of 3 the write runs at most 4 times before failing.
                        if (retries >= maxRetries) {
                            throw toIOException(sqlError);
                        } else {
                            retries++;
                            connection.reconnect();
                        }
                    }
                }
                
            } catch (SchemaException e) {
                throw toIOException(e);
            } catch (CodecException e) {
                throw toIOException(e);
            } finally {
                // The buffer is returned and out is cleared even when the write failed. The
                // written data is then gone, and later writes throw "Stream closed".
                if (blobBuffer != null) {
                    blobPool.release(blobBuffer);
                    blobBuffer = null;
                    out = null;
                }
                try {
                    connectionPool.release(connection);
                } catch (SchemaException e) {
                    throw toIOException(e);
                }
            }
        }
        
    }
    
    /**
     * Writes the log stream as one row per line, numbered in order.
     */
    private class LogWriter extends BlobOutputStream {
        
        LogWriter(String streamName) {
            super(streamName, null, logInsertOp, logDeleteOp, false, false);
        }
        
        /**
         * Inserts the lines written as rows, in one transaction.
         */
        @Override
        public void close() throws IOException {
            if (out == null) {
                return;
            }
            
            boolean redo;
            int retries;
            PooledConnection connection = null;
            
            try {
                
                // This will get retried if an SQLException occurs,
                // and will result in IOException if fails too many times.
                retries = 0;
                redo = true;
                connection = connectionPool.acquire();
                Connection db = null;
                
                while (redo) {
                    
                    db = connection.getConnection();
                    
                    try {
                        
                        PreparedStatement statement = connection.prepare(mainOp);
                        
                        db.setAutoCommit(false);
                        
                        String sql = blobBuffer.decode(compressor);
                        // No rows are deleted here, and sequence numbers restart at 0 on every
                        // close. After the loop seqno equals the number of lines inserted.
                        int seqno = 0;
                        String row;
                        
                        statement.setInt(1, dsid);
                        
                        // As for properties, every line must end with '\n', and a "\r\n" ending is
                        // trimmed to the text before '\r'. Empty text inserts no rows but still
                        // commits.
                        for (int s = 0, e = 0; s < sql.length(); s++) {
                            for (e = s; sql.charAt(e) != '\n'; e++) {
                            }
                            row = sql.substring(s, (sql.charAt(e - 1) == '\r') ? e - 1 : e);
                            statement.setInt(2, seqno++);
                            statement.setString(3, row);
                            statement.executeUpdate();
                            
                            // s is left on the '\n', and the loop increment moves past it.
                            s = e;
                        }
                        
                        db.commit();
                        db.setAutoCommit(true);
                        
                        redo = false;
                        
                        if (logger.isLoggable(Level.FINER)) {
                            logger.logp(Level.FINER, logger.getName(), "FileUtilJDBC", "Successfully wrote to log stream named {0} for DSID {1} with {2} rows.", new Object[] {
                                streamName, dsid, seqno
                            });
                        }
                        
                    } catch (SQLException sqlError) {
                        logWriteError(sqlError);
                        try {
                            db.rollback();
                            db.setAutoCommit(false);
                        } catch (SQLException sqlMinor) {
                            // Minor error.
                        }
                        
                        if (retries >= maxRetries) {
                            throw toIOException(sqlError);
                        } else {
                            retries++;
                            connection.reconnect();
                        }
                    }
                }
                
            } catch (SchemaException e) {
                throw toIOException(e);
            } catch (CodecException e) {
                throw toIOException(e);
            } finally {
                if (blobBuffer != null) {
                    blobPool.release(blobBuffer);
                    blobBuffer = null;
                    out = null;
                }
                try {
                    connectionPool.release(connection);
                } catch (SchemaException e) {
                    throw toIOException(e);
                }
            }
        }
    }
    
    /**
     * Writes the compressed native blob of a schema.
     */
    private class NativeWriter extends BlobOutputStream {
        
        NativeWriter(String streamName, String schemaName, boolean useTransaction) {
            super(streamName, schemaName, nativeInsertOp, nativeDeleteOp, useTransaction, true);
        }
    }
    
    /**
     * Writes the compressed map blob of a schema.
     */
    private class MapWriter extends BlobOutputStream {
        
        MapWriter(String streamName, String schemaName, boolean useTransaction) {
            super(streamName, schemaName, mapInsertOp, mapDeleteOp, useTransaction, true);
        }
    }
    
    /**
     * Writes the script blob.
     */
    private class ScriptWriter extends BlobOutputStream {
        
        ScriptWriter(String streamName, boolean useTransaction) {
            super(streamName, null, scriptInsertOp, scriptDeleteOp, useTransaction, false);
        }
    }
    
    /**
     * Writes the configuration blob.
     */
    private class ConfigWriter extends BlobOutputStream {
        
        ConfigWriter(String streamName, boolean useTransaction) {
            super(streamName, null, configInsertOp, configDeleteOp, useTransaction, false);
        }
    }
    
    /**
     * Buffers the written bytes and stores them as a blob on <code>close()</code>.
     * When <code>useTransaction</code> is set, the old rows are deleted and the new row
     * is inserted in one transaction.
     */
    private abstract class BlobOutputStream extends OutputStream {
        /**
         * Blob buffer, taken from the pool at construction.
         */
        protected BlobBuffer blobBuffer;
        
        /**
         * Wrapper stream.
         */
        protected OutputStream out;
        
        /**
         * Optional statement parameter after the DSID (the schema name).
         */
        protected String streamParam;
        
        /**
         * When <code>true</code>, a BLOB remove will be issued prior to BLOB insert.
         */
        protected boolean useTransaction;
        
        /**
         * Name of the stream path + stream file.
         */
        final String streamName;
        
        /**
         * When <code>true</code>, compression will occur.
         */
        final boolean compress;
        
        /**
         * Main operation ID.
         */
        int mainOp;
        /**
         * Delete operation ID.
         */
        int deleteOp;
        
        /**
         * @param streamName this is the name of the stream being written.
         * @param streamParam Optional parameter for the stream. When non null, it is passed to the prepared statements after the DSID.
         * @param mainOp The insert operation.
         * @param deleteOp The delete operation performed before the insert.
         * @param useTransaction If <code>true</code>, existing rows are deleted prior to insert.
         * @param compress If <code>true</code>, GZIPPed during {@link #close()}.
         */
        BlobOutputStream(String streamName, String streamParam, int mainOp, int deleteOp, boolean useTransaction, boolean compress) {
            // Each writer holds a pooled buffer from construction until close, so a writer that is
            // never closed never returns it.
            blobBuffer = blobPool.acquire();
            out = blobBuffer.outputStream();
            this.streamName = streamName;
            this.streamParam = streamParam;
            this.useTransaction = useTransaction;
            this.compress = compress;
            this.mainOp = mainOp;
            this.deleteOp = deleteOp;
        }
        
        /**
         * Writes one byte to the buffer.
         *
         * @param b the <code>int</code> to write
         * @throws java.io.IOException if the stream is closed or the write fails.
         */
        @Override
        public void write(
            int b) throws IOException {
            
            // The null check makes any write after close fail instead of writing into a buffer
            // that is already back in the pool.
            if (out == null) {
                throw new IOException("Stream closed");
            }
            out.write(b);
        }
        
        /**
         * Writes <code>b.length</code> bytes to the buffer.
         *
         * @param b the data to be written
         * @throws java.io.IOException if the stream is closed or the write fails.
         */
        @Override
        public void write(
            final byte b[]) throws IOException {
            
            if (out == null) {
                throw new IOException("Stream closed");
            }
            out.write(b);
        }
        
        /**
         * Writes <code>len</code> bytes from the specified
         * <code>byte</code> array starting at offset <code>off</code> to the buffer.
         *
         * @param b the data.
         * @param off the start offset in the data.
         * @param len the number of bytes to write.
         * @throws java.io.IOException if the stream is closed or the write fails.
         */
        @Override
        public void write(
            final byte b[],
            final int off,
            final int len) throws IOException {
            
            if (out == null) {
                throw new IOException("Stream closed");
            }
            out.write(b, off, len);
        }
        
        /**
         * Logs an error on write to the stream.
         *
         * @param sqlError The exception being reported
         */
        protected void logWriteError(SQLException sqlError) {
            // This is logged only at CONFIG or finer and uses the store's shared diagnosticLog.
            // The size reported is the uncompressed size.
            if (logger.isLoggable(Level.CONFIG)) {
                diagnosticLog.begin("error writing blob");
                diagnosticLog.add("dsid", dsid);
                diagnosticLog.add("stream", streamName);
                diagnosticLog.add("origSize", blobBuffer.size());
                LogUtil.log(Level.CONFIG, logger, "FileUtilJDBC.OutputStream.close", diagnosticLog.toString(), sqlError);
            }
        }
        
        
        /**
         * Writes the buffered data to the database blob.
         * @throws java.io.IOException if any error occurs writing the database.
         */
        @Override
        public void close() throws IOException {
            
            // A null out marks a stream that is already closed, so a second close does nothing and
            // nothing is stored twice.
            if (out == null) {
                return;
            }
            
            boolean redo;
            int retries;
            PooledConnection connection = null;
            Connection db = null;
            BlobBuffer zipped = null;
            
            try {
                
                // This will get retried if an SQLException occurs,
                // and will result in IOException if fails too many times.
                retries = 0;
                redo = true;
                connection = connectionPool.acquire();
                
                while (redo) {
                    
                    db = connection.getConnection();
                    
                    try {
                        
                        PreparedStatement preparedStatement = null;
                        
                        // With useTransaction the old rows are deleted and the new row is inserted
                        // atomically. Without it only the insert runs, under auto-commit.
                        if (useTransaction) {
                            db.setAutoCommit(false);
                            
                            // Delete may affect zero or more rows
                            preparedStatement = connection.prepare(deleteOp);
                            
                            preparedStatement.setInt(1, dsid);
                            if (streamParam != null) {
                                // The delete statements take the schema name second. The inserts
                                // take it third, after the blob, following their column lists.
                                preparedStatement.setString(2, streamParam);
                            }
                            
                            int rowsAffected = preparedStatement.executeUpdate();
                            
                            if (logger.isLoggable(Level.FINER)) {
                                logger.logp(Level.FINER, logger.getName(), "FileUtilJDBC", "Successfully deleted blob stream named {0} for DSID {1} with rows affected {2}.", new Object[] {
                                    streamName, dsid, rowsAffected
                                });
                            }
                        }
                        
                        preparedStatement = connection.prepare(mainOp);
                        
                        preparedStatement.setInt(1, dsid);
                        
                        if (compress) {
                            if (zipped != null) {
                                blobPool.release(zipped);
                                zipped = null;
                            }
                            zipped = blobPool.acquire();
                            GZIPOutputStream gzos = new GZIPOutputStream(zipped.outputStream());
                            gzos.write(blobBuffer.bytes(), 0, blobBuffer.size());
                            // finish() writes the remaining compressed data and the GZIP trailer,
                            // so zipped.size() below counts the whole compressed blob.
                            gzos.finish();
                            gzos.close();
                            // The length passed is the buffer's size, so only the bytes actually
                            // written are stored.
                            preparedStatement.setBinaryStream(2, zipped.inputStream(), zipped.size());
                        } else {
                            preparedStatement.setBinaryStream(2, blobBuffer.inputStream(), blobBuffer.size());
                        }
                        
                        if (streamParam != null) {
                            preparedStatement.setString(3, streamParam);
                        }
                        
                        preparedStatement.executeUpdate();
                        
                        if (logger.isLoggable(Level.FINER)) {
                            diagnosticLog.begin("wrote blob");
                            diagnosticLog.add("dsid", dsid);
                            diagnosticLog.add("stream", streamName);
                            diagnosticLog.add("origSize", blobBuffer.size());
                            if (zipped != null) {
                                diagnosticLog.add("compSize", zipped.size());
                            }
                            LogUtil.log(Level.FINER, logger, "FileUtilJDBC.OutputStream.close", diagnosticLog.toString());
                        }
                        
                        // Auto-commit is turned back on only after a successful commit. After a
                        // rollback it is left off.
                        if (useTransaction) {
                            db.commit();
                            db.setAutoCommit(true);
                        }
                        
                        redo = false;
                        
                    } catch (SQLException sqlError) {
                        
                        logWriteError(sqlError);
                        
                        // Rolling back restores the deleted row. Without a transaction there is
                        // nothing to undo.
                        if (useTransaction) {
                            try {
                                db.rollback();
                                db.setAutoCommit(false);
                            } catch (SQLException sqlMinor) {
                                // Minor error.
                            }
                        }
                        
                        if (retries >= maxRetries) {
                            throw toIOException(sqlError);
                        } else {
                            retries++;
                            connection.reconnect();
                        }
                    }
                }
                
            } catch (SchemaException e) {
                throw toIOException(e);
            } finally {
                // The buffer goes back to the pool whether or not the store succeeded, and
                // clearing out makes later writes and closes see a closed stream.
                if (blobBuffer != null) {
                    blobPool.release(blobBuffer);
                    blobBuffer = null;
                    out = null;
                }
                if (zipped != null) {
                    blobPool.release(zipped);
                }
                try {
                    connectionPool.release(connection);
                } catch (SchemaException e) {
                    throw toIOException(e);
                }
            }
        }
    }
    
    /**
     * Reads the properties rows as a text stream of "name=value" and comment lines.
     */
    private class PropertiesReader extends BlobInputStream {
        
        /**
         * Reads the properties of the database into the blob buffer.
         *
         * @param streamName the name of the stream.
         * @throws SchemaException if the database cannot be read.
         */
        PropertiesReader(String streamName) throws SchemaException {
            super(streamName);
            blobBuffer = blobPool.acquire();
            
            boolean redo;
            int retries;
            ResultSet resultSet = null;
            PooledConnection connection = null;
            
            try {
                
                // This will get retried if an SQLException occurs,
                // and will result in SchemaException if fails too many times.
                retries = 0;
                redo = true;
                connection = connectionPool.acquire();
                
                while (redo) {
                    try {
                        
                        // Each attempt rebuilds the text from scratch, and textBuffer is cleared
                        // before rows are appended, so rows from a failed attempt are never kept.
                        // textBuffer belongs to the store and is shared by its readers.
                        PreparedStatement statement = connection.prepare(propertiesSelectOp);
                        statement.setInt(1, dsid);
                        resultSet = statement.executeQuery();
                        
                        // Create the text image
                        textBuffer.setLength(0);
                        int rowCount = 0;
                        while (resultSet.next()) {
                            String name = resultSet.getString(1);
                            // These are the names PropertiesWriter generates for '#' lines, so
                            // they are written back as comments carrying only their value. Any
                            // other name starting with "Comment" also becomes a comment, and its
                            // name is not kept.
                            if (name.equals("HSQL.db.engine.version") || name.equals("Timestamp") ||
                                name.startsWith("Comment")) {
                                textBuffer.append('#');
                            } else {
                                textBuffer.append(name).append('=');
                            }
                            // Lines end with the platform separator, and PropertiesWriter accepts
                            // both "\n" and "\r\n".
                            textBuffer.append(resultSet.getString(2)).append(lineSeparator);
                            rowCount++;
                        }
                        String text = textBuffer.toString();
                        
                        // Encode the text into the blob buffer.
                        final byte[] unzipped = blobBuffer.reserve(text.length() * bytesPerChar);
                        // The buffer is reserved at text.length() * bytesPerChar bytes before
                        // encoding. For example, a 100-character text at 2 bytes per char reserves
                        // 200 bytes. setSize then limits the stream to the bytes the codec wrote.
                        final int compressedSize = compressor.encode(text, unzipped, 0);
                        blobBuffer.setSize(compressedSize);
                        in = blobBuffer.inputStream();
                        
                        redo = false;
                        
                        LogUtil.log(Level.FINER, logger, "FileUtilJDBC",
                            "Successfully read properties stream named {0} for DSID {1} with {2} bytes and {3} rows.",
                            new Object[] {streamName, dsid, compressedSize, rowCount});
                        
                    } catch (SQLException sqlError) {
                        logReadError(sqlError);
                        if (retries >= maxRetries) {
                            throw ErrorFactory.fromSqlException(sqlError);
                        } else {
                            retries++;
                            connection.reconnect();
                        }
                    } catch (CodecException e) {
                        throw ErrorFactory.fromCodecException(e);
                    }
                }
            } catch (SchemaException e) {
                blobPool.release(blobBuffer);
                blobBuffer = null;
                throw e;
            } finally {
                ConnectionPool.close(resultSet);
                connectionPool.release(connection);
            }
        }
    }
    
    /**
     * Reads the log rows as a text stream of lines.
     */
    private class LogReader extends BlobInputStream {
        
        /**
         * Reads the log of the database into the blob buffer.
         *
         * @param streamName the name of the stream.
         * @throws SchemaException if the database cannot be read.
         */
        LogReader(String streamName) throws SchemaException {
            super(streamName);
            blobBuffer = blobPool.acquire();
            
            boolean redo;
            int retries;
            ResultSet resultSet = null;
            PooledConnection connection = null;
            
            try {
                
                // This will get retried if an SQLException occurs,
                // and will result in SchemaException if fails too many times.
                retries = 0;
                redo = true;
                connection = connectionPool.acquire();
                
                while (redo) {
                    try {
                        
                        // Create the text image
                        int rowCount = 0;
                        // As in PropertiesReader, textBuffer is cleared inside the loop, so a
                        // retry starts from an empty text.
                        textBuffer.setLength(0);
                        
                        PreparedStatement statement = connection.prepare(logSelectOp);
                        statement.setInt(1, dsid);
                        resultSet = statement.executeQuery();
                        // Rows come back ordered by SequenceNumber, which restores the order in
                        // which LogWriter numbered them.
                        while (resultSet.next()) {
                            textBuffer.append(resultSet.getString(1)).append(lineSeparator);
                            rowCount++;
                        }
                        String text = textBuffer.toString();
                        
                        // Encode the text into the blob buffer.
                        final byte[] unzipped = blobBuffer.reserve(text.length() * bytesPerChar);
                        final int compressedSize = compressor.encode(text, unzipped, 0);
                        blobBuffer.setSize(compressedSize);
                        in = blobBuffer.inputStream();
                        
                        LogUtil.log(Level.FINER, logger, "FileUtilJDBC",
                            "Successfully read log stream named {0} for DSID {1} with {2} bytes and {3} rows.",
                            new Object[] {streamName, dsid, compressedSize, rowCount});
                        
                        redo = false;
                        
                    } catch (SQLException sqlError) {
                        logReadError(sqlError);
                        if (retries >= maxRetries) {
                            throw ErrorFactory.fromSqlException(sqlError);
                        } else {
                            retries++;
                            connection.reconnect();
                        }
                    } catch (CodecException e) {
                        throw ErrorFactory.fromCodecException(e);
                    }
                }
            } catch (SchemaException e) {
                blobPool.release(blobBuffer);
                blobBuffer = null;
                throw e;
            } finally {
                ConnectionPool.close(resultSet);
                connectionPool.release(connection);
            }
        }
    }
    
    /**
     * Reads the compressed native blob of a schema.
     */
    private class NativeReader extends BlobInputStream {
        
        /**
         * @param streamName the name of the stream.
         * @param schemaName the schema name.
         * @throws SchemaException
         * @throws java.io.IOException
         */
        NativeReader(String streamName, String schemaName) throws SchemaException, IOException {
            super(streamName, schemaName, nativeSelectOp, true);
        }
    }
    
    /**
     * Reads the compressed map blob of a schema.
     */
    private class MapReader extends BlobInputStream {
        
        /**
         * @param streamName the name of the stream.
         * @param schemaName the schema name.
         * @throws SchemaException
         * @throws java.io.IOException
         */
        MapReader(String streamName, String schemaName) throws SchemaException, IOException {
            super(streamName, schemaName, mapSelectOp, true);
        }
    }
    
    /**
     * Reads the script blob.
     */
    private class ScriptReader extends BlobInputStream {
        
        /**
         * @param streamName the name of the stream.
         * @throws SchemaException
         * @throws java.io.IOException
         */
        ScriptReader(String streamName) throws SchemaException, IOException {
            super(streamName, null, scriptSelectOp, false);
        }
    }
    
    /**
     * Reads the configuration blob.
     */
    private class ConfigReader extends BlobInputStream {
        
        /**
         * @param streamName the name of the stream.
         * @throws SchemaException
         * @throws java.io.IOException
         */
        ConfigReader(String streamName)
            throws SchemaException, IOException {
            
            super(streamName, null, configSelectOp, false);
        }
    }
    
    private abstract class BlobInputStream extends InputStream {
        
        /**
         * BLOB buffer.
         */
        protected BlobBuffer blobBuffer;
        
        /**
         * The wrapper stream.
         */
        protected InputStream in;
        
        /**
         * Name of the stream
         */
        final String streamName;
        
        /**
         * For subclasses that fill the buffer themselves.
         *
         * @param streamName the stream name.
         */
        BlobInputStream(String streamName) {
            this.streamName = streamName;
        }
        
        /**
         *
         * @param streamName the stream name.
         * @param streamParam an optional second parameter, excluding DSID, for the prepared statement.
         * @param selectOp statement ID for the query
         * @param compressed when <code>true</code>, indicates table contains compressed BLOBS.
         * @throws SchemaException if the query fails or no row is found.
         * @throws java.io.IOException if the blob cannot be read.
         */
        BlobInputStream(String streamName, String streamParam, int selectOp, boolean compressed)
            throws SchemaException, IOException {
            
            this.streamName = streamName;
            
            // The whole blob is read here in the constructor. Later read calls serve only the
            // buffered bytes and never touch the database.
            blobBuffer = blobPool.acquire();
            
            boolean redo;
            int retries;
            ResultSet resultSet = null;
            PooledConnection connection = null;
            BlobBuffer zipped = null;
            
            try {
                
                // This will get retried if an SQLException occurs,
                // and will result in SchemaException if fails too many times.
                retries = 0;
                redo = true;
                connection = connectionPool.acquire();
                
                while (redo) {
                    try {
                        
                        // Perform the select and advance to the row that we presumably want.
                        PreparedStatement preparedStatement = connection.prepare(selectOp);
                        preparedStatement.setInt(1, dsid);
                        if (streamParam != null) {
                            preparedStatement.setString(2, streamParam);
                        }
                        
                        InputStream compressedInput;
                        
                        resultSet = preparedStatement.executeQuery();
                        // A missing row throws message 151. That is not an SQLException, so it
                        // leaves the loop at once and is not retried.
                        if (resultSet.next()) {
                            compressedInput = resultSet.getBinaryStream(1);
                        } else {
                            // A missing row is not retried.
                            throw ErrorFactory.create(151, new Object[] {Integer.valueOf(dsid), streamName});
                        }
                        
                        // Compressed tables hold GZIP data. The raw blob is first copied into a
                        // second pooled buffer and then inflated into blobBuffer. Data that is not
                        // GZIP makes GZIPInputStream throw an IOException, which is not retried.
                        if (compressed) {
                            // Decompress the blob into the blob buffer.
                            zipped = blobPool.acquire();
                            InputStream bis = zipped.readFrom(compressedInput);
                            GZIPInputStream gzip = new GZIPInputStream(bis);
                            in = blobBuffer.readFrom(gzip);
                            // The inflated bytes are already in blobBuffer, so the GZIP stream can
                            // be closed before the reader is used.
                            gzip.close();
                        } else {
                            // Copy the blob into the blob buffer.
                            in = blobBuffer.readFrom(compressedInput);
                        }
                        
                        redo = false;
                        
                        if (logger.isLoggable(Level.FINER)) {
                            diagnosticLog.begin("read blob");
                            diagnosticLog.add("dsid", dsid);
                            diagnosticLog.add("stream", streamName);
                            diagnosticLog.add("origSize", blobBuffer.size());
                            if (zipped != null) {
                                diagnosticLog.add("compSize", zipped.size());
                            }
                            LogUtil.log(Level.FINER, logger, "FileUtilJDBC.InputStream.constructor", diagnosticLog.toString());
                        }
                        
                    } catch (SQLException sqlError) {
                        logReadError(sqlError);
                        if (retries >= maxRetries) {
                            throw ErrorFactory.fromSqlException(sqlError);
                        } else {
                            retries++;
                            connection.reconnect();
                        }
                    }
                }
                
            } catch (SchemaException e) {
                close();
                throw e;
            } catch (IOException e) {
                close();
                throw e;
            } finally {
                // The compressed copy is needed only while inflating, and it goes back to the pool
                // before the constructor returns.
                if (zipped != null) {
                    blobPool.release(zipped);
                }
                ConnectionPool.close(resultSet);
                connectionPool.release(connection);
            }
        }
        
        /**
         * Reads the next byte of the buffered data.
         *
         * @return the next byte or -1 if there are no bytes to read.
         * @throws java.io.IOException If an I/O error occurs.
         */
        @Override
        public int read() throws IOException {
            // The null check makes a read after close fail instead of reading a buffer that is
            // already back in the pool.
            if (in == null) {
                throw new IOException("Stream closed");
            }
            return in.read();
        }
        
        /**
         * Reads bytes of the buffered data into the given array.
         *
         * @param dest the buffer into which the data is read.
         * @return number of bytes read, or -1 if the end of the stream is reached.
         * @throws java.io.IOException If an I/O error occurs.
         */
        @Override
        public int read(
            final byte[] dest) throws IOException {
            
            if (in == null) {
                throw new IOException("Stream closed");
            }
            return in.read(dest);
        }
        
        /**
         * Read bytes.
         *
         * @param dest     destination array to copy stream contents to
         * @param off  offset into destination array
         * @param size     number of bytes to read
         * @return number of bytes actually read
         * @throws IOException If an I/O error occurs.
         */
        @Override
        public int read(
            final byte[] dest,
            final int off,
            final int size) throws IOException {
            
            if (in == null) {
                throw new IOException("Stream closed");
            }
            return in.read(dest, off, size);
        }
        
        /**
         * Closes this input stream and returns the buffer to the pool.
         *
         * @throws java.io.IOException if I/O error occurs.
         */
        @Override
        public void close() throws IOException {
            // Closing twice does nothing more. After close, every read throws "Stream closed".
            if (blobBuffer != null) {
                blobPool.release(blobBuffer);
                blobBuffer = null;
                in = null;
            }
        }
        
        /**
         * Logs an error on read from the stream.
         *
         * @param sqlError The exception being reported
         */
        protected void logReadError(SQLException sqlError) {
            if (logger.isLoggable(Level.CONFIG)) {
                diagnosticLog.begin("error reading blob");
                diagnosticLog.add("dsid", dsid);
                diagnosticLog.add("stream", streamName);
                LogUtil.log(Level.CONFIG, logger, "FileUtilJDBC.IntputStream", diagnosticLog.toString(), sqlError);
            }
        }
    }
}
