/*
 * Stores a session's files as rows of the CloudDB_File table, keyed by the user's DSID and a name
 * made relative to the session's file-system path, behind the FilePersistence interface. Reads
 * load a whole row into a pooled blob buffer up front, gunzipping it if the row is flagged
 * compressed, and then serve bytes from memory. Writes collect bytes in a pooled buffer and reach
 * the database only on close, which picks UPDATE or INSERT after probing for the row. All
 * instances share one static connection pool and one blob pool, built by the first constructor
 * call from its connection parameters. Every database operation runs in a loop that reconnects and
 * retries up to the pool's retry count before turning the SQLException into an exception.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ClientSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.annotation.FixedSqlAudit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * @see FilePersistence
 */
public class CloudDbFileStore implements FilePersistence {

    /** SQL for retrieving file contents from CloudDB */
    static final String SELECT_CONTENT_SQL = "SELECT Compressed, Content FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";

    /** Index into #STATEMENTS for {@link #SELECT_CONTENT_SQL} */
    static final int SELECT_CONTENT_INDEX = 0;

    /** SQL to check if file exists in CloudDB */
    static final String COUNT_FILE_SQL = "SELECT COUNT(*) FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";

    /** Index into #STATEMENTS for {@link #COUNT_FILE_SQL} */
    static final int COUNT_FILE_INDEX = 1;

    /** SQL for rename file */
    static final String RENAME_FILE_SQL = "UPDATE CloudDB_File SET NAME = ? WHERE UserDSID = ? AND Name = ?";

    /** Index into #STATEMENTS for {@link #RENAME_FILE_SQL}*/
    static final int RENAME_FILE_INDEX = 2;

    /** SQL for insert */
    static final String INSERT_FILE_SQL = "INSERT INTO CloudDB_File (UserDSID, Name, Compressed, Content, TimeLastModified) VALUES (?, ?, ?, ?, ?)";

    /** Index into #STATEMENTS for {@link #INSERT_FILE_SQL} */
    static final int INSERT_FILE_INDEX = 3;

    /** SQL for delete */
    static final String DELETE_FILE_SQL = "DELETE FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";

    /** Index into #STATEMENTS for {@link #DELETE_FILE_SQL} */
    static final int DELETE_FILE_INDEX = 4;

    /** SQL for reading the compressed flag of a file */
    static final String SELECT_COMPRESSED_SQL = "SELECT Compressed FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";

    /** Index into #STATEMENTS for {@link #SELECT_COMPRESSED_SQL} */
    static final int SELECT_COMPRESSED_INDEX = 5;

    /** SQL for update */
    static final String UPDATE_FILE_SQL = "UPDATE CloudDB_File SET Compressed = ?, Content = ?, TimeLastModified = ? WHERE UserDSID = ? AND Name = ?";

    /** Index into #STATEMENTS for {@link #UPDATE_FILE_SQL} */
    static final int UPDATE_FILE_INDEX = 6;

    /** SQL for reading the last modified time of a file */
    static final String SELECT_TIMESTAMP_SQL = "SELECT TimeLastModified FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";

    /** Index into #STATEMENTS for {@link #SELECT_TIMESTAMP_SQL} */
    static final int SELECT_TIMESTAMP_INDEX = 7;

    /**
     * Array of SQL statements used by the connection pool.
     * The order of the statements must match the index constants above
     */
    static final String[] STATEMENTS = { CloudDbFileStore.SELECT_CONTENT_SQL, CloudDbFileStore.COUNT_FILE_SQL, CloudDbFileStore.RENAME_FILE_SQL, CloudDbFileStore.INSERT_FILE_SQL,
        CloudDbFileStore.DELETE_FILE_SQL, CloudDbFileStore.SELECT_COMPRESSED_SQL, CloudDbFileStore.UPDATE_FILE_SQL, CloudDbFileStore.SELECT_TIMESTAMP_SQL };

    /**
     * Output stream that collects everything written into a pooled BlobBuffer and persists it as
     * one row on close. The buffer is acquired when the stream is created, so each instance must
     * be closed or the buffer never returns to blobPool. After close, buffer and outputStream are
     * null and writes fail with "Stream closed".
     */
    private class BlobOutputStream extends OutputStream {
        /**
         * Buffer holding the written data
         */
        protected BlobBuffer buffer = blobPool.acquire();

        /**
         * Output stream
         */
        protected OutputStream outputStream = buffer.getOutputStream();

        /**
         * Compression threshold; native, config and script files at least this large are compressed
         */
        private final int compressThreshold;

        /**
         * File name, relative to the base path
         */
        final String name;

        /**
         * The name arrives already relative to the base path, since getOutputStream strips it. A
         * compressThreshold of zero or less turns compression off, because close requires it to be
         * positive.
         */
        BlobOutputStream( String name, int compressThreshold ) {
            this.name = name;
            this.compressThreshold = compressThreshold;
        }

        @Override
        public void write( int b ) throws IOException {
            // close nulls outputStream, so null here marks a closed stream; the three write
            // overloads share this check and forward to the buffer's own stream.
            if( outputStream == null ) {
                throw new IOException( "Stream closed" );
            }

            outputStream.write( b );
        }

        @Override
        public void write( byte[] b ) throws IOException {
            if( outputStream == null ) {
                throw new IOException( "Stream closed" );
            }

            outputStream.write( b );
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException {
            if( outputStream == null ) {
                throw new IOException( "Stream closed" );
            }

            outputStream.write( b, off, len );
        }

        /**
         * Logs a failed write attempt at CONFIG with the DSID, the name and the uncompressed size.
         * It runs once per failed attempt, so a write that succeeds after retries still leaves one
         * entry for each failure.
         */
        protected void logWriteError( SQLException e ) {
            if( logger.isLoggable( Level.CONFIG ) ) {
                AsyncLogger logMessage = new AsyncLogger( logger );
                logMessage.startLogMessage( "error writing blob" );
                logMessage.addLogPair( "dsid", userDsid );
                logMessage.addLogPair( "stream", name );
                logMessage.addLogPair( "origSize", buffer.getSize() );
                logMessage.log( Level.CONFIG, "FileAccessJDBC.OutputStream.close", e );
            }
        }

        /**
         * Persists the buffered bytes as one row: it probes for an existing row, then binds either
         * UPDATE or INSERT, gzipping into a second pooled buffer when compression applies. After
         * an SQLException the whole probe-and-write sequence repeats on a reconnected connection.
         */
        @Override
        @FixedSqlAudit(author = "jdoe", date = "2024-04-29", change = "89:fixed-sql")
        public void close() throws IOException {
            // A second close does nothing, because the first close nulls outputStream in its
            // finally block.
            if( outputStream == null ) {
                return;
            }
            PooledConnection conn = null;

            BlobBuffer compBlob = null;
            SqlException e2 = null;
            try {
                boolean done = false;
                int attempts = 0;
                // One pooled connection is held for all attempts; a retry reconnects it rather
                // than fetching another.
                conn = pool.getConnection();

                PreparedStatement stmt = null;
                while( !done ) {
                    // Each attempt starts again from the existence probe, so after a reconnect the
                    // UPDATE-or-INSERT choice is made afresh.
                    int stmtIndex = SELECT_COMPRESSED_INDEX;

                    try {
                        boolean exists = false;
                        // The timestamp is taken per attempt in epoch milliseconds and bound as a
                        // long; getLastModified reads it back with getLong.
                        long timeLastModified = System.currentTimeMillis();

                        stmt = conn.getStatement( stmtIndex );
                        stmt.setInt( 1, userDsid );
                        stmt.setString( 2, name );

                        ResultSet results = stmt.executeQuery();
                        Throwable primaryError = null;

                        try {
                            // The probe statement is handed back as soon as its result set is
                            // open, before its rows are read.
                            conn.releaseStatement( stmtIndex );

                            // Any returned row sets exists; every row is drained before the result
                            // set is closed.
                            while( results.next() ) {
                                exists = true;
                            }
                        }
                        catch( Throwable error ) {
                            primaryError = error;
                            throw error;
                        }
                        finally {
                            // Closes the result set the way try-with-resources would: a close
                            // failure is added as suppressed to an earlier error, otherwise it
                            // propagates.
                            if( results != null ) {
                                if( primaryError != null ) {
                                    try {
                                        results.close();
                                    }
                                    catch( Throwable closeError ) {
                                        primaryError.addSuppressed( closeError );
                                    }
                                }
                                else {
                                    results.close();
                                }
                            }

                        }

                        // parameter positions differ between the UPDATE and the INSERT statement
                        int nameIndex = 0;
                        int dsidIndex = 0;
                        int timeIndex = 0;
                        int contentIndex = 0;
                        int compressedIndex = 0;
                        // Example: for an existing row the UPDATE binds Compressed at 1, Content
                        // at 2, TimeLastModified at 3, UserDSID at 4 and Name at 5; for a new row
                        // the INSERT binds UserDSID at 1, Name at 2, Compressed at 3, Content at 4
                        // and TimeLastModified at 5, following the column order of each SQL
                        // string.
                        if( exists ) {
                            stmtIndex = UPDATE_FILE_INDEX;
                            compressedIndex = 1;
                            contentIndex = 2;
                            timeIndex = 3;
                            dsidIndex = 4;
                            nameIndex = 5;
                        }
                        else {
                            stmtIndex = INSERT_FILE_INDEX;
                            compressedIndex = 3;
                            contentIndex = 4;
                            timeIndex = 5;
                            dsidIndex = 1;
                            nameIndex = 2;
                        }

                        // Compression needs a positive threshold, an uncompressed size that
                        // reaches it, and a name ending in .native, .config or .script. Example:
                        // with threshold 4096 a 5000-byte "a.config" is gzipped, while a 4000-byte
                        // "a.config" or a 5000-byte "a.txt" is stored as is. The flag is written
                        // as 1 or 0, and BlobInputStream reads it to decide whether to gunzip.
                        boolean beenCompressed = compressThreshold > 0 && buffer.getSize() >= compressThreshold && (name.endsWith( ".native" ) || name.endsWith( ".config" ) || name.endsWith( ".script" ));
                        stmt = conn.getStatement( stmtIndex );
                        stmt.setInt( dsidIndex, userDsid );
                        stmt.setString( nameIndex, name );
                        stmt.setLong( timeIndex, timeLastModified );
                        stmt.setInt( compressedIndex, beenCompressed ? 1 : 0 );
                        if( beenCompressed ) {
                            // On a retry the compressed buffer from the previous attempt goes back
                            // to the pool before a fresh one is acquired, so each attempt gzips
                            // into an empty buffer.
                            if( compBlob != null ) {
                                blobPool.release( compBlob );
                            }
                            compBlob = blobPool.acquire();
                            GZIPOutputStream gzip = new GZIPOutputStream( compBlob.getOutputStream() );
                            Throwable gzipError = null;

                            try {
                                gzip.write( buffer.getBuffer(), 0, buffer.getSize() );
                                // finish writes the gzip trailer, so compBlob holds a complete
                                // gzip stream before its size is taken for setBinaryStream.
                                gzip.finish();
                            }
                            catch( Throwable error ) {
                                gzipError = error;
                                throw error;
                            }
                            finally {
                                if( gzip != null ) {
                                    if( gzipError != null ) {
                                        try {
                                            gzip.close();
                                        }
                                        catch( Throwable closeError ) {
                                            gzipError.addSuppressed( closeError );
                                        }
                                    }
                                    else {
                                        gzip.close();
                                    }
                                }

                            }

                            InputStream jdbcis = compBlob.getInputStream();
                            // The length bound here is the compressed size; the original size
                            // appears only in the log.
                            stmt.setBinaryStream( contentIndex, jdbcis, compBlob.getSize() );
                        }
                        else {
                            InputStream jdbcis = buffer.getInputStream();
                            stmt.setBinaryStream( contentIndex, jdbcis, buffer.getSize() );
                        }

                        stmt.executeUpdate();
                        if( logger.isLoggable( Level.FINER ) ) {
                            AsyncLogger logMessage = new AsyncLogger( logger );
                            logMessage.startLogMessage( "Write File" );
                            logMessage.addLogPair( "dsid", userDsid );
                            logMessage.addLogPair( "stream", name );
                            logMessage.addLogPair( "timelastmodified", timeLastModified );
                            logMessage.addLogPair( "method", exists ? "update" : "insert" );
                            logMessage.addLogPair( "origSize", buffer.getSize() );
                            // compBlob is non-null only if compression happened on some attempt,
                            // so compSize is logged only then.
                            if( compBlob != null ) {
                                logMessage.addLogPair( "compSize", compBlob.getSize() );
                            }

                            logMessage.log( Level.FINER, "FileAccessJDBC.OutputStream.close" );
                        }

                        done = true;
                    }
                    catch( SQLException e ) {
                        logWriteError( e );
                        // Up to retryCount retries follow the first attempt, so retryCount 2
                        // allows at most three tries. Once the retries are used up, the SQL error
                        // is rethrown as an IOException that carries only its message.
                        if( attempts < retryCount ) {
                            ++attempts;
                            conn.reconnect();
                            continue;
                        }

                        throw new IOException( e.getMessage() );
                    }
                    finally {
                        if( stmt != null ) {
                            conn.releaseStatement( stmtIndex );
                        }

                    }
                }
            }
            catch( com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException e ) {
                // A SqlException from the pool is held rather than thrown, so the buffers and the
                // connection are released first; it is rethrown after the finally block.
                e2 = e;
            }
            finally {
                // Both pooled buffers return to blobPool whether the write succeeded or failed,
                // and nulling buffer and outputStream marks the stream closed.
                if( buffer != null ) {
                    blobPool.release( buffer );
                    buffer = null;
                    outputStream = null;
                }
                if( compBlob != null ) {
                    blobPool.release( compBlob );
                }

                try {
                    // A failure while releasing the connection replaces any SqlException held from
                    // earlier.
                    pool.releaseConnection( conn );
                }
                catch( com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException e ) {
                    e2 = e;
                }
            }

            // A held SqlException surfaces as an IOException to fit close's signature, wrapped
            // unless it already is one.
            if( e2 != null ) {
                if( (Object) e2 instanceof IOException ) {
                    throw (IOException) (Object) e2;
                }
                else {
                    throw new IOException( e2 );
                }
            }
         }
    }

    /** DSID of the user accessing the file */
    final int userDsid;

    /** Session this file store belongs to */
    final ClientSession connection;

    /**
     * Base path of the session's file system. File names starting with it are
     * stored relative to it; it is empty or ends with the file separator.
     */
    final String basePath;

    /** maximum amount of retries for sql statements */
    final int retryCount;

    /** java util logging from the connection */
    final Logger logger;

    /** static pool of connections specific to this class and its reading and writing actions */
    static ReadContext pool;

    /** Shared pool of blob buffers */
    static BlobPool blobPool;

    /**
     * Constructor. Sets up the user identification and the basepath to be
     * stripped of file names, if needed.
     *
     * @param connection
     *            the phoenix connection, needed for the logger and the
     *            associated virtual file system's path
     * @param cloudDbConnectParams
     *            path to the database or the user or other connecting information
     *            about the cloud database
     * @param userDSID
     *            the dsid of the user associated with this particular connection
     *            instance
     */
    public CloudDbFileStore( final ClientSession connection, final String cloudDbConnectParams, final int userDSID ) {

        // The session supplies both the base path and the logger; the logger must be set before
        // initPool, which uses it to build the shared pools.
        this.connection = connection;
        String tempBasePath = this.connection.getFileSystemPath();
        // A trailing separator is added when missing, so toRelativePath strips whole directory
        // prefixes. Example on a system using "/": "/data/fs" becomes "/data/fs/", and
        // "/data/fs/x.config" is then stored as "x.config". An empty path stays empty and nothing
        // is stripped.
        if( !StringUtils.isEmpty( tempBasePath ) && !tempBasePath.endsWith( File.separator ) ) {
            tempBasePath += File.separator;
        }

        this.basePath = tempBasePath;
        this.userDsid = userDSID;

        this.logger = connection.logger;

        // Only the first instance's connection parameters take effect; later instances reuse the
        // static pools and ignore their own parameters.
        initPool( cloudDbConnectParams );

        // retryCount is read from the shared pool, so instances take their retry limit from the
        // same source.
        retryCount = pool.getRetryCount();

    }

    /**
     * Builds the connection pool and the blob pool together from one StorageConfig. pool == null
     * is the only test, so blobPool is created only alongside it. STATEMENTS is handed to the
     * pool, and connections later return prepared statements by the *_INDEX constants, which must
     * stay in step with that array's order.
     */
    private void initPool( String params ) {
        // the pools are static, so guard them with the class lock
        synchronized( CloudDbFileStore.class ) {
            if( pool == null ) {
                final StorageConfig config = new StorageConfig( params, new PhoenixErrorFactory( null, new AsyncLogger( logger ) ) );
                pool = new ReadContext( config, STATEMENTS, logger );

                blobPool = new BlobPool( config.getBlobPoolSize(), config.getBlobBufferSize() );
            }
        }

    }

    /**
     * Input stream whose constructor reads the whole row into a pooled buffer, so the database is
     * queried once and reads are served from memory. Callers must close it to return the buffer to
     * blobPool.
     */
    private class BlobInputStream extends InputStream {
        /** File name, relative to the base path */
        final String name;

        /**
         * Buffer holding the file contents
         */
        protected BlobBuffer buffer;

        /**
         * Input stream
         */
        protected InputStream inputStream;

        /**
         * Called for each failed read attempt; it only logs, and the constructor keeps the retry
         * decision.
         */
        protected void onSqlError( SQLException e ) {
            logReadError( e );
        }

        @FixedSqlAudit(author = "jdoe", date = "2024-04-29", change = "89:fixed-sql")
        BlobInputStream( String name ) throws IOException {
            this.name = name;

            // The buffer is acquired before any query, and the finally block returns it unless
            // loading succeeded.
            buffer = CloudDbFileStore.blobPool.acquire();
            boolean loaded = false;
            PooledConnection conn = null;

            ResultSet rs = null;

            PreparedStatement stmt = null;
            try {
                boolean done = false;
                int attempts = 0;
                conn = CloudDbFileStore.pool.getConnection();
                while( !done ) {
                    try {
                        stmt = conn.getStatement( SELECT_CONTENT_INDEX );
                        stmt.setInt( 1, CloudDbFileStore.this.userDsid );
                        stmt.setString( 2, name );

                        rs = stmt.executeQuery();
                        // A missing row is retried with a reconnect just like an SQL error, so a
                        // file that does not exist costs retryCount reconnects before
                        // ExceptionFactory raises an error carrying the DSID and name.
                        if( !rs.next() ) {
                            if( attempts < CloudDbFileStore.this.retryCount ) {
                                ++attempts;
                                conn.reconnect();
                                continue;
                            }

                            throw ExceptionFactory.createFromCode( 9151, new Object[] { CloudDbFileStore.this.userDsid, name } );
                        }

                        // Column 1 is the Compressed flag written by BlobOutputStream.close; any
                        // nonzero value means the content is gzip data.
                        boolean compressed = rs.getInt( 1 ) != 0;
                        InputStream compressedInputStream = rs.getBinaryStream( 2 );

                        GZIPInputStream gzip;
                        // buffer.load returns the stream that later reads are served from; the
                        // gzip wrapper is closed right after loading.
                        if( compressed ) {
                            gzip = new GZIPInputStream( compressedInputStream );
                            this.inputStream = buffer.load( gzip );
                            gzip.close();
                        }
                        else {
                            this.inputStream = buffer.load( compressedInputStream );
                        }

                        done = true;

                        if( CloudDbFileStore.this.logger.isLoggable( Level.FINER ) ) {
                            AsyncLogger logMessage = new AsyncLogger( CloudDbFileStore.this.logger );
                            logMessage.startLogMessage( "Read File" );
                            logMessage.addLogPair( "dsid", CloudDbFileStore.this.userDsid );
                            logMessage.addLogPair( "stream", this.name );
                            logMessage.addLogPair( "origSize", this.buffer.getSize() );
                            logMessage.log( Level.FINE, "FileAccessJDBC.InputStream.constructor" );
                        }

                        // loaded is set only once the data is in the buffer, so the finally block
                        // keeps the buffer for reading; the return leaves the retry loop.
                        loaded = true;
                        return;
                    }
                    catch( SQLException e ) {
                        this.onSqlError( e );
                        if( attempts < CloudDbFileStore.this.retryCount ) {
                            ++attempts;
                            conn.reconnect();
                            continue;
                        }

                        throw ExceptionFactory.fromSqlException( e );
                    }
                }
            }
            finally {
                // On any failure the buffer goes back to the pool, while the result set, statement
                // and connection are released in every case.
                if( !loaded ) {
                    CloudDbFileStore.blobPool.release( buffer );
                    buffer = null;
                }
                ReadContext.closeQuietly( rs );
                if( conn != null ) {
                    conn.releaseStatement( SELECT_CONTENT_INDEX );
                }
                CloudDbFileStore.pool.releaseConnection( conn );
            }
        }

        @Override
        public int read() throws IOException {
            // inputStream is null after close, so each read overload fails with "Stream closed"
            // instead of touching a released buffer.
            if( this.inputStream == null ) {
                throw new IOException( "Stream closed" );
            }
            else {
                return this.inputStream.read();
            }
        }

        @Override
        public int read( byte[] buffer ) throws IOException {
            if( this.inputStream == null ) {
                throw new IOException( "Stream closed" );
            }
            else {
                return this.inputStream.read( buffer );
            }
        }

        @Override
        public int read( byte[] buffer, int offset, int length ) throws IOException {
            if( this.inputStream == null ) {
                throw new IOException( "Stream closed" );
            }
            else {
                return this.inputStream.read( buffer, offset, length );
            }
        }

        @Override
        public void close() throws IOException {
            // Closing twice does no harm, because the first close clears the buffer reference.
            if( this.buffer != null ) {
                CloudDbFileStore.blobPool.release( this.buffer );
                this.buffer = null;
                this.inputStream = null;
            }

        }

        /**
         * Records the DSID and the name of a failed read at CONFIG level.
         */
        private void logReadError( Exception e ) {
            if( CloudDbFileStore.this.logger.isLoggable( Level.CONFIG ) ) {
                AsyncLogger logMessage = new AsyncLogger( CloudDbFileStore.this.logger );
                logMessage.startLogMessage( "error reading blob" );
                logMessage.addLogPair( "dsid", CloudDbFileStore.this.userDsid );
                logMessage.addLogPair( "stream", this.name );
                logMessage.log( Level.CONFIG, "FileAccessJDBC.IntputStream" );
            }

        }
    }

    @Override
    public InputStream getInputStream( String filePath ) throws IOException {
        // The stream is fully loaded before it is returned, so a missing file or a database
        // failure surfaces here rather than on the first read.
        return new BlobInputStream( this.toRelativePath( filePath ) );
    }

    @Override
    public void flushFile( String file ) {

    }

    @Override
    public OutputStream getOutputStream( String filePath, int compressionThreshold ) throws IOException {
        // compressionThreshold is passed through unchanged; nothing is written to the database
        // until the returned stream is closed.
        String name = this.toRelativePath( filePath );
        return new BlobOutputStream( name, compressionThreshold );
    }

    @Override
    public boolean delete( String filePath ) {
        // deleteFile reports no row count, so true comes back whether or not a row existed;
        // database failures leave as exceptions built by ExceptionFactory.
        this.deleteFile( filePath );
        return true;
    }

    @Override
    public void rename( String sourceOldPath, String destNewPath ) {
        renameFile( sourceOldPath, destNewPath );
    }

    @Override
    @FixedSqlAudit(author = "jdoe", date = "2024-04-29", change = "89:fixed-sql")
    public boolean copyFile( String sourceOldPath, String destNewPath, boolean sourceIsTypeFile ) {
        // Returns false without copying when the source row is missing, or when the destination
        // exists and sourceIsTypeFile is false. Otherwise any existing destination is deleted once
        // the source is read, and the compressed flag, content and timestamp are copied unchanged.
        boolean done = false;
        boolean copied = false;
        int attempts = 0;
        // Both names are made relative first, so a full path under the base path and the bare name
        // address the same row.
        String oldpath = this.toRelativePath( sourceOldPath );
        String newpath = this.toRelativePath( destNewPath );

        PooledConnection conn = null;

        try {
            conn = CloudDbFileStore.pool.getConnection();
            ResultSet rs = null;

            int rowsupdated = 0;
            PreparedStatement stmt, stmt1;
            while( !done ) {
                try {
                    boolean destExists = false;
                    //Look up whether destination exists; if it does, delete it once the source has been read
                    stmt = conn.getStatement( COUNT_FILE_INDEX );
                    stmt.setInt( 1, CloudDbFileStore.this.userDsid );
                    stmt.setString( 2, newpath );

                    rs = stmt.executeQuery();
                    // COUNT(*) always yields one row, so the branch depends on the count alone.
                    // When the destination exists and sourceIsTypeFile is false, the method
                    // returns false before it looks at the source.
                    if( rs.next() ) {
                        int count = rs.getInt( 1 );
                        if( count > 0 ) {
                            rs.close();
                            stmt.close();
                            if( !sourceIsTypeFile ) {
                                return false;
                            }
                            destExists = true;

                        }
                    }

                    //Test if source exists
                    stmt1 = conn.getStatement( SELECT_CONTENT_INDEX );
                    stmt1.setInt( 1, CloudDbFileStore.this.userDsid );
                    stmt1.setString( 2, oldpath );
                    rs = stmt1.executeQuery();
                    // Compressed and content are copied as opaque objects, so a gzipped source
                    // stays gzipped under the new name with the same flag.
                    if( rs.next() ) {
                        Object compressed = rs.getObject( 1 );
                        Object content = rs.getObject( 2 );
                        rs.close();

                        // A second query fetches the timestamp because SELECT_CONTENT_SQL does not
                        // return TimeLastModified; a source row that vanishes between the two
                        // queries makes the method return false.
                        stmt1 = conn.getStatement( SELECT_TIMESTAMP_INDEX );
                        stmt1.setInt( 1, CloudDbFileStore.this.userDsid );
                        stmt1.setString( 2, oldpath );
                        rs = stmt1.executeQuery();
                        if( rs.next() ) {
                            Object timestamp = rs.getObject( 1 );
                            rs.close();

                            // The destination is deleted only after both source reads have
                            // succeeded, so a missing source never removes an existing
                            // destination.
                            if( destExists ) {
                                // delete the existing destination
                                stmt1 = conn.getStatement( DELETE_FILE_INDEX );
                                stmt1.setInt( 1, CloudDbFileStore.this.userDsid );
                                stmt1.setString( 2, newpath );

                                rowsupdated = stmt1.executeUpdate();
                            }

                            // The new row keeps the source's TimeLastModified rather than taking
                            // the current time.
                            stmt1 = conn.getStatement( INSERT_FILE_INDEX );
                            stmt1.setInt( 1, CloudDbFileStore.this.userDsid );
                            stmt1.setString( 2, newpath );
                            stmt1.setObject( 3, compressed );
                            stmt1.setObject( 4, content );
                            stmt1.setObject( 5, timestamp );
                            int rowsInserted = stmt1.executeUpdate();
                            copied = true;
                            done = true;
                            if( CloudDbFileStore.this.logger.isLoggable( Level.FINER ) ) {
                                AsyncLogger logMessage = new AsyncLogger( CloudDbFileStore.this.logger );
                                logMessage.startLogMessage( "Copied File" ).addLogPair( "oldName", oldpath ).addLogPair( "newName", newpath ).addLogPair( "DSID", CloudDbFileStore.this.userDsid ).addLogPair( "RowsDeleted", rowsupdated ).addLogPair( "RowsUpdated", rowsInserted );
                                logMessage.log( Level.FINER, "FileAccessJDBC.renameFile" );
                            }
                        }
                        else {
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                }
                catch( SQLException e ) {
                    // The catch has no continue, but done is still false, so the loop reruns the
                    // whole sequence on the reconnected connection, including the destination
                    // check.
                    if( attempts < CloudDbFileStore.this.retryCount ) {
                        ++attempts;
                        conn.reconnect();
                    }
                    else {
                        SQLException cause = e;
                        throw ExceptionFactory.fromSqlException( cause );
                    }
                }
            }
        }
        finally {
            // The connection is returned on every path, including the early false returns inside
            // the loop.
            CloudDbFileStore.pool.releaseConnection( conn );
        }

        return copied;
    }

    /**
     * Returns a fresh CommitHandle; rows are written when BlobOutputStream is closed, so the
     * handle has nothing of its own to sync.
     */
    public CommitHandle newCommitHandle( OutputStream outputStream ) throws IOException {
        return new CommitHandle();
    }

    /**
     * Deletes the row under the relative name, retrying on SQL errors; a name with no row deletes
     * zero rows, and that count is what gets logged as RowsDeleted.
     */
    @FixedSqlAudit(author = "jdoe", date = "2024-04-29", change = "89:fixed-sql")
    private void deleteFile( String filePath ) {
        boolean done = false;
        int attempts = 0;
        String name = this.toRelativePath( filePath );

        PooledConnection conn = null;
        try {
            conn = CloudDbFileStore.pool.getConnection();

            while( !done ) {
                try {
                    PreparedStatement stmt = conn.getStatement( DELETE_FILE_INDEX );
                    stmt.setInt( 1, CloudDbFileStore.this.userDsid );
                    stmt.setString( 2, name );

                    int rowsUpdated = stmt.executeUpdate();
                    done = true;
                    if( CloudDbFileStore.this.logger.isLoggable( Level.FINER ) ) {
                        AsyncLogger logMessage = new AsyncLogger( CloudDbFileStore.this.logger );
                        logMessage.startLogMessage( "Delete File" ).addLogPair( "name", name ).addLogPair( "DSID", CloudDbFileStore.this.userDsid ).addLogPair( "RowsDeleted", rowsUpdated );
                        logMessage.log( Level.FINER, "FileAccessJDBC.deleteFile" );
                    }
                }
                catch( SQLException e ) {
                    // Retries reuse the same connection after reconnect, and the loop reruns the
                    // DELETE until it succeeds or the retries run out.
                    if( attempts < CloudDbFileStore.this.retryCount ) {
                        ++attempts;
                        conn.reconnect();
                    }
                    else {
                        throw ExceptionFactory.fromSqlException( e );
                    }
                }
            }
        }
        finally {
            CloudDbFileStore.pool.releaseConnection( conn );
        }

    }

    /**
     * Renames by first deleting any row already under the new name and then updating the old row's
     * Name, so an existing destination is overwritten. Example: renaming "a.config" to "b.config"
     * when both exist leaves one row named "b.config" that holds a's content. If the old name has
     * no row, the destination is still deleted and the UPDATE changes zero rows without error.
     */
    @FixedSqlAudit(author = "jdoe", date = "2024-04-29", change = "89:fixed-sql")
    public void renameFile( String oldFilePath, String newFilePath ) {
        boolean done = false;
        int attempts = 0;
        String oldName = this.toRelativePath( oldFilePath );
        String newName = this.toRelativePath( newFilePath );
        PooledConnection conn = null;

        try {
            conn = CloudDbFileStore.pool.getConnection();
            int rowsSDeleted = 0;
            int rowsUpdated = 0;

            PreparedStatement stmt;
            PreparedStatement stmt1;
            while( !done ) {
                try {
                    stmt = conn.getStatement( DELETE_FILE_INDEX );
                    stmt.setInt( 1, CloudDbFileStore.this.userDsid );
                    stmt.setString( 2, newName );

                    rowsSDeleted = stmt.executeUpdate();
                    stmt1 = conn.getStatement( RENAME_FILE_INDEX );
                    stmt1.setString( 1, newName );
                    stmt1.setInt( 2, CloudDbFileStore.this.userDsid );
                    stmt1.setString( 3, oldName );
                    rowsUpdated = stmt1.executeUpdate();
                    done = true;
                    if( CloudDbFileStore.this.logger.isLoggable( Level.FINER ) ) {
                        AsyncLogger logMessage = new AsyncLogger( CloudDbFileStore.this.logger );
                        logMessage.startLogMessage( "Renamed File" ).addLogPair( "oldName", oldName ).addLogPair( "newName", newName ).addLogPair( "DSID", CloudDbFileStore.this.userDsid ).addLogPair( "RowsDeleted", rowsSDeleted ).addLogPair( "RowsUpdated", rowsUpdated );
                        logMessage.log( Level.FINER, "FileAccessJDBC.renameFile" );
                    }
                }
                catch( SQLException e ) {
                    // A retry repeats both statements, including the DELETE of the new name even
                    // if it already ran before the failure.
                    if( attempts < CloudDbFileStore.this.retryCount ) {
                        ++attempts;
                        conn.reconnect();
                    }
                    else {
                        SQLException cause = e;
                        throw ExceptionFactory.fromSqlException( cause );
                    }
                }
            }
        }
        finally {
            CloudDbFileStore.pool.releaseConnection( conn );
        }
    }

    /**
     * Probes with the Compressed-column query and counts the returned rows; any row means the file
     * exists. Example: no matching row leaves numFiles at 0 and returns false.
     */
    @Override
    @FixedSqlAudit(author = "jdoe", date = "2024-04-29", change = "89:fixed-sql")
    public boolean exists( String filePath ) {
        String name = this.toRelativePath( filePath );
        int numFiles = 0;
        PooledConnection conn = null;
        ResultSet rs = null;

        PreparedStatement stmt = null;

        try {
            boolean done = false;
            int attempts = 0;
            conn = CloudDbFileStore.pool.getConnection();

            while( !done ) {
                try {
                    stmt = conn.getStatement( SELECT_COMPRESSED_INDEX );
                    stmt.setInt( 1, CloudDbFileStore.this.userDsid );
                    stmt.setString( 2, name );
                    rs = stmt.executeQuery();

                    while( rs.next() ) {
                        ++numFiles;
                    }

                    done = true;
                    if( CloudDbFileStore.this.logger.isLoggable( Level.FINER ) ) {
                        AsyncLogger logMessage = new AsyncLogger( CloudDbFileStore.this.logger );
                        logMessage.startLogMessage( "Exists File" ).addLogPair( "name", name ).addLogPair( "DSID", CloudDbFileStore.this.userDsid ).addLogPair( "numFiles", numFiles );
                        logMessage.log( Level.FINER, "FileAccessJDBC.exists" );
                    }
                }
                catch( SQLException e ) {
                    if( attempts < CloudDbFileStore.this.retryCount ) {
                        ++attempts;
                        conn.reconnect();
                    }
                    else {
                        SQLException cause = e;
                        throw ExceptionFactory.fromSqlException( cause );
                    }
                }
            }
        }
        finally {
            // The result set is closed quietly and the statement released even when the query
            // failed, before the connection goes back to the pool.
            ReadContext.closeQuietly( rs );
            if( conn != null ) {
                conn.releaseStatement( SELECT_COMPRESSED_INDEX );
            }
            CloudDbFileStore.pool.releaseConnection( conn );
        }

        return numFiles > 0;
    }

    /**
     * Returns -1 when no row matches; otherwise it returns the stored long, written by
     * BlobOutputStream.close or carried over by copyFile. If several rows matched, the last one
     * read wins.
     */
    @Override
    @FixedSqlAudit(author = "jdoe", date = "2024-04-29", change = "89:fixed-sql")
    public long getLastModified( String filePath ) {
        String name = this.toRelativePath( filePath );
        PooledConnection conn = null;
        ResultSet rs = null;

        PreparedStatement stmt = null;

        long lastModified = -1L;
        try {
            boolean done = false;
            int attempts = 0;

            conn = CloudDbFileStore.pool.getConnection();
            while( !done ) {
                try {
                    stmt = conn.getStatement( SELECT_TIMESTAMP_INDEX );
                    stmt.setInt( 1, CloudDbFileStore.this.userDsid );
                    stmt.setString( 2, name );
                    rs = stmt.executeQuery();

                    while( rs.next() ) {
                        lastModified = rs.getLong( 1 );
                    }

                    done = true;
                    if( CloudDbFileStore.this.logger.isLoggable( Level.FINER ) ) {
                        AsyncLogger logMessage = new AsyncLogger( CloudDbFileStore.this.logger );
                        logMessage.startLogMessage( "LastModified File" ).addLogPair( "name", name ).addLogPair( "DSID", CloudDbFileStore.this.userDsid ).addLogPair( "lastmodifed", lastModified );
                        logMessage.log( Level.FINER, "FileAccessJDBC.lastmodifed" );
                    }
                }
                catch( SQLException e ) {
                    if( attempts < CloudDbFileStore.this.retryCount ) {
                        ++attempts;
                        conn.reconnect();
                    }
                    else {
                        SQLException cause = e;
                        throw ExceptionFactory.fromSqlException( cause );
                    }
                }
            }
        }
        finally {
            ReadContext.closeQuietly( rs );
            if( conn != null ) {
                conn.releaseStatement( SELECT_TIMESTAMP_INDEX );
            }
            CloudDbFileStore.pool.releaseConnection( conn );
        }

        return lastModified;
    }

    /**
     * Strips the base path only as a prefix. Example: base "/data/fs/" turns "/data/fs/a/b.config"
     * into "a/b.config", while "other/x", or any path under an empty base, comes back unchanged.
     */
    private String toRelativePath( String path ) {
        return !StringUtils.isEmpty( this.basePath ) && path.startsWith( this.basePath ) ? path.substring( this.basePath.length() ) : path;
    }

    @Override
    public boolean isSeekable() {
        // Streams here are sequential only: reads come from a fully loaded buffer and writes are
        // persisted on close.
        return false;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isTemporary() {
        return false;
    }

    @Override
    public String normalizePath( String path ) throws IOException {
        // Paths come back unchanged, and canonicalPath delegates here, so neither one resolves
        // separators or "..".
        return path;
    }

    @Override
    public FileCommit openCommitHandle( OutputStream outputStream ) throws IOException {
        return newCommitHandle( outputStream );
    }

    @Override
    public boolean isPersistent() {
        // Contents live in the database table, so the store reports itself as persistent and,
        // through isInMemory, as not in memory.
        return true;
    }

    @Override
    public boolean isInMemory() {
        return false;
    }

    /** Files are rows named by their path, so there are no directories to make. */
    @Override
    public void createParentDirs( String filename ) {
    }

    @Override
    public boolean deleteIfPresent( String filename ) {
        // Forwards to delete, so it also returns true whether or not a row existed.
        return delete( filename );
    }

    @Override
    public OutputStream openOutputStream( String filename, int mode ) throws IOException {
        // The mode argument becomes BlobOutputStream's compression threshold, so a mode of zero or
        // less disables compression.
        return getOutputStream( filename, mode );
    }

    @Override
    public long lastModified( String filename ) {
        // Yields -1 for a missing file, as getLastModified does.
        return getLastModified( filename );
    }

    @Override
    public FileCommit createSyncer( OutputStream stream ) throws IOException {
        // Same as openCommitHandle: each call returns a new CommitHandle.
        return newCommitHandle( stream );
    }

    @Override
    public String canonicalPath( String filename ) throws IOException {
        return normalizePath( filename );
    }

    /**
     * Provides a no-op implementation
     */
    public class CommitHandle implements FileCommit {
        CommitHandle() {

        }

        /**
         * sync has nothing to flush, because BlobOutputStream.close already wrote the row.
         */
        @Override
        public void sync() throws IOException {

        }
    }
}
