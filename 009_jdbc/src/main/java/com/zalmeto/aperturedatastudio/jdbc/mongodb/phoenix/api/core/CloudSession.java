/*
 * Opens and drives one client session against a SQL engine, picking a transport from the
 * connection type: the engine in the same process, a direct socket, a broker client, or a socket
 * to a server that a broker service hands out. The static open method builds the connect request
 * and the transport, then the private constructor sends the connect request and keeps the settings
 * returned. After that, every call goes through execute, which turns error responses into
 * exceptions. Fetch, cancel, close, isolation and attribute calls all reuse one mutable request
 * object, so each call overwrites only the fields it sets.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.ddtek.portal.api.ConstantsAPI;
import com.zalmeto.aperturedatastudio.jdbc.broker.BrokerConfig;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.broker.client.BrokerService;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.MetadataStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SessionRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.OutputStreamWrapper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.server.HsqlSocketFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTokenizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudSession implements ConstantsAPI {

    static String footprint = "$Revision$";


    public static final String CLOUD_ADAPTER_KEY                  = "cloudadapter";
    public static final String CLOUD_CONFIG_OPTIONS_KEY           = "cloudconfigoptions";
    public static final String CLOUD_USER_KEY                     = "clouduser";
    public static final String CLOUD_PASSWORD_KEY                 = "cloudpassword";
    public static final String CLOUD_SCHEMA_KEY                   = "cloudschema";

    public static final String CLOUD_DEFAULT_SCHEMA_KEY           = "clouddefaultschema";
    public static final String CLOUD_PERSISTENCE_INFO_KEY         = "cloudpersistenceinfo";
    public static final String CLOUD_PERSISTENCE_ID_KEY           = "cloudpersistenceid";
    public static final String CLOUD_DISABLE_FEATURES_KEY         = "clouddisablefeatures";
    public static final String CLOUD_CLIENT_TIMEZONE_KEY          = "cloudclienttimezone";
    public static final String CLOUD_APPLY_CLIENT_TIMEZONE_KEY    = "cloudapplyclienttimezone";
    public static final String CLOUD_RESULT_MEMORY_ROWS_KEY       = "cloudresultmemoryrows";
    public static final String CLOUD_RESULT_MEMORY_SIZE_KEY       = "cloudresultmemorysize";
    public static final String CLOUD_FETCH_MEMORY_SIZE_KEY        = "cloudfetchmemorysize";
    public static final String CLOUD_APP_WORKAROUNDS_KEY          = "cloudappworkarounds";
    public static final String CLOUD_QUERY_EVALUATION_MODE_KEY    = "cloudqueryevaluationmode";
    public static final String CLOUD_ASYNC_QUEUE_SIZE_KEY         = "cloudasyncqueuesize";
    public static final String CLOUD_ENABLE_STREAMING_KEY         = "cloudenablestreaming";

    public static final int TRANSPORT_FLAG_NONE                   = 0;
    public static final int TRANSPORT_FLAG_ENABLED                = 1;
    public static final int TRANSPORT_FLAG_EXTENDED               = 2;

    public static final int ATTR_ISOLATION                        = 0;
    public static final int ATTR_AUTO_COMMIT                      = 1;
    public static final int ATTR_READ_ONLY                        = 2;
    public static final int ATTR_MAX_ROWS                         = 3;

    public static final int NAV_FORWARD                           = 0;
    public static final int NAV_BACKWARD                          = 1;

    public static final int CURSOR_CLOSE_ON_COMMIT                = 0;
    public static final int CURSOR_HOLD                           = 1;

    public static final int NO_TRANSACTION                        = 0;
    public static final int NO_LIMIT                              = -1;
    public static final int DEFAULT_FETCH_SIZE                    = 256;

    /**
     * The connect request is built before any transport exists, so the same request serves all
     * four transport kinds. readOnly is sent as 1 or 0. Server host and ports fall back to
     * localhost, 9001 and 10488 when the connection does not set them. A transport that fails to
     * connect raises its exception from the constructor call at the end.
     */
    public static CloudSession open(BasePhoenixConnection con, HsqlProperties props, String database,
                                    int maxRows, int maxMemoryRows, int connectionType, boolean readOnly) {

        int serverPort = con.getIntProperty("serverportnumber", 9001);
        int brokerPort = con.getIntProperty("BrokerPortNumber", 10488);
        String serverHost = con.getStringProperty("serverHostName", "localhost");
        String databaseFile = props.getProperty("database");
        QueryResult connect = QueryResult.newConnectRequest(
                database,
                PropertyTokenizer.serialize(props.getProperties()),
                databaseFile,
                0, maxRows, maxMemoryRows, readOnly ? 1 : 0);
        // The streaming flag is read from the same property name as CLOUD_ENABLE_STREAMING_KEY.
        // The socket and broker transports use it; the in-process transport ignores it.
        boolean enableStreaming = props.isPropertyTrue("cloudenablestreaming");
        String adapter = props.getProperty("cloudadapter");
        com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CloudSession.SocketTransport st;
        com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CloudSession.Transport transport = null;

        // The connection type selects how requests reach the server; anything unknown runs in-process.
        switch (connectionType) {
            // default is listed first but still catches only values without their own case, such
            // as TRANSPORT_FLAG_NONE (0) or 7, and runs the engine in this process.
            default:
                transport = new CloudSession.DriverTransport(adapter, databaseFile);

                break;

            case TRANSPORT_FLAG_ENABLED:
                // A read timeout of 0 makes the socket block with no limit while waiting for a
                // response. Both socket paths pass false for the TLS flag.
                st = new CloudSession.SocketTransport(serverHost, serverPort, false, enableStreaming, 0);
                transport = st;
                break;

            case TRANSPORT_FLAG_EXTENDED:
                BrokerClient bc = new BrokerClient(databaseFile, null);
                transport = new CloudSession.BrokerTransport(bc, enableStreaming);
                break;
            // The broker service is asked for a server that matches the adapter's config hash. The
            // reply is then parsed into a host and port for a plain socket transport.
            case 3:
                long startTime = System.currentTimeMillis();
                String sidUID = SqlSession.sessionIdFor(databaseFile);
                Logger logger = Logger.getLogger("datadirect.cloud.broker." + sidUID);
                BrokerConfig brokerCfg = new BrokerConfig(logger);
                brokerCfg.brokerPort = brokerPort;
                // Broker settings must be filled in before BrokerService is built from brokerCfg.
                configureBroker(con, brokerCfg);
                BrokerService brokerClient = new BrokerService(1, brokerCfg);
                String configHash = BaseDriver.computeConfigHash(adapter);

                try {
                    String brokerResponse = brokerClient.requestServer(adapter, configHash, brokerCfg);
                    st = new CloudSession.SocketTransport(BrokerService.parseHost(brokerResponse),
                            BrokerService.parsePort(brokerResponse), false,
                            enableStreaming, brokerCfg.serverLaunchTimeout * 1000);
                    transport = st;
                } catch (SocketTimeoutException timeoutException) {
                    try {
                        (new LogBuilder(logger))
                                .startLogMessage(false, startTime)
                                .addText(timeoutException.getMessage()).log(Level.SEVERE, "Session.newSessionDriver");
                    } catch (Exception logException) {
                        logger.logp(Level.CONFIG, logger.getName(), "Session.execute",
                                "error while logging", logException);
                    }

                    throw new SqlException(timeoutException,
                            timeoutException.toString() + "; the port may be in use or may be blocked.",
                            ErrorFactory.getStateString(1305), 1305);
                } catch (Exception exception) {
                    // Unlike the timeout branch, this branch builds the log message only when
                    // SEVERE is loggable.
                    if (logger.isLoggable(Level.SEVERE)) {
                        try {
                            (new LogBuilder(logger)).startLogMessage(false, startTime)
                                    .addText(exception.getMessage()).log(Level.SEVERE, "Session.newSessionDriver");
                        } catch (Exception logException) {
                            logger.logp(Level.CONFIG, logger.getName(), "Session.execute", "error while logging",
                                    logException);
                        }
                    }

                    throw new SqlException(exception, exception.toString(),
                            ErrorFactory.getStateString(1301), 1301);
                }
        }

        return new CloudSession(transport, connect);
    }

    /**
     * Each broker setting is chosen the same way: an explicit connection property wins, then a
     * proposed value of the right type, then a fixed default. For example, with no
     * BrokerIdleTimeout property and no Integer proposed, the idle timeout becomes 600. A proposed
     * value of another type, such as a String, is ignored.
     */
    private static void configureBroker(BasePhoenixConnection con, BrokerConfig brokerCfg) {
        Object proposedIdleTimeout = con.getProposedValue("BrokerIdleTimeout");
        brokerCfg.brokerIdleTimeout = con.getIntProperty("BrokerIdleTimeout",
                proposedIdleTimeout instanceof Integer ? (Integer) proposedIdleTimeout : 600);

        Object proposedPinginterval = con.getProposedValue("BrokerPingInterval");
        brokerCfg.brokerPingInterval = con.getIntProperty("BrokerPingInterval",
                proposedPinginterval instanceof Integer ? (Integer) proposedPinginterval : 30);

        Object proposedMaxConnectionsPerServer = con.getProposedValue("MaxConnectionsPerServer");
        brokerCfg.maxConnectionsPerServer = con.getIntProperty("MaxConnectionsPerServer",
                proposedMaxConnectionsPerServer instanceof Integer ? (Integer) proposedMaxConnectionsPerServer : 5);

        Object proposedServerIdleTimeout = con.getProposedValue("ServerIdleTimeout");
        brokerCfg.serverIdleTimeout = con.getIntProperty("ServerIdleTimeout",
                proposedServerIdleTimeout instanceof Integer ? (Integer) proposedServerIdleTimeout : 300);

        Object proposedServerLaunchTimeout = con.getProposedValue("ServerLaunchTimeout");
        brokerCfg.serverLaunchTimeout = con.getIntProperty("ServerLaunchTimeout",
                proposedServerLaunchTimeout instanceof Integer ? (Integer) proposedServerLaunchTimeout : 30);

        Object proposedJvmArgs = con.getProposedValue("JVMArgs");
        brokerCfg.jvmArgs = con.getStringProperty("JVMArgs",
                proposedJvmArgs instanceof String ? (String) proposedJvmArgs : "");

        Object proposedJvmCP = con.getProposedValue("JVMClassPath");
        String absoluteJvmCP = con.getStringProperty("JVMClassPath",
                proposedJvmCP instanceof String ? (String) proposedJvmCP : "");
        // An empty classpath, whether set or left to default, falls back to the location the
        // connection class was loaded from.
        if (absoluteJvmCP.isEmpty()) {
            absoluteJvmCP = BrokerConfig.getClassLocation(con.getClass());
        }

        brokerCfg.jvmClasspath = absoluteJvmCP;
        Object proposedJvmPath = con.getProposedValue("JVMPath");
        String jvmPath = con.getStringProperty("JVMPath",
                proposedJvmPath instanceof String ? (String) proposedJvmPath : "");
        File dir = jvmPath.isEmpty() ? null : new File(jvmPath);
        // A JVMPath that is empty, or that names something other than an existing directory, is
        // replaced by the Java home that BrokerConfig finds.
        if (dir == null || !dir.isDirectory()) {
            dir = BrokerConfig.findJavaHome();
        }

        brokerCfg.jvmPath = dir;
    }

    /**
     * This is the only channel the session uses; getSession, setAutoCommit and
     * getPassthroughMetaData check its concrete type to reach the in-process session.
     */
    public final CloudSession.Transport transport;

    /**
     * One reusable request object for all follow-up calls. Fields such as statement id or
     * statement text stay as the last call left them unless a method sets them again.
     */
    private final QueryResult command;
    private boolean autoCommit;
    private final int stmtCallLimit;
    private final int fetchRowLimit;
    private boolean readOnly;
    private boolean isClosed;
    private final String rowIdColumnName;
    private final String databaseVersion;
    /**
     * Warnings from the connect response, kept until takeWarnings hands them out once.
     */
    private SqlException[] warnings;

    /**
     * The constructor connects at once. On an error response it closes the transport and swallows
     * any close failure, so the caller sees the connect error instead.
     */
    private CloudSession(CloudSession.Transport transport, QueryResult connect) {
        this.autoCommit = true;
        this.transport = transport;
        QueryResult connectResponse = transport.connect(connect);
        if (connectResponse.isError()) {
            try {
                transport.close();
            } catch (Exception ignored) {
            }
            throw ExceptionFactory.error(connectResponse);
        } else {
            this.rowIdColumnName = connectResponse.getRowIdColumnName();
            this.databaseVersion = connectResponse.getDatabaseVersion();
            this.readOnly = connectResponse.readOnlyMode == 1;
            this.warnings = connectResponse.warnings;
            // Both limits are copied from the outgoing connect request, not from the server's
            // response.
            this.stmtCallLimit = connect.getStmtCallLimit();
            this.fetchRowLimit = connect.getFetchRowLimit();
            this.command = QueryResult.newRequest();
            this.isClosed = false;
        }
    }

    /**
     * Each successful response is tied back to this session before it is returned. Error responses
     * never reach the caller as values; they are thrown.
     */
    public QueryResult execute(QueryResult r) {
        QueryResult result = this.transport.execute(r);
        if (result.isError()) {
            throw ExceptionFactory.error(result);
        } else {
            result.setSession(this);
            return result;
        }
    }

    /**
     * Shares request type 13 with fetchRows; this variant passes the caller's maxRows and fetch
     * mode 0 and returns the response's navigator cast to RowBuffer.
     */
    public RowBuffer fetchNavigator(long statementID, int maxRows, int fetchSize, ResultDescriptor rsd) {
        try {
            this.command.setType(13);
            this.command.setStatementId(statementID);
            this.command.setMaxRows(maxRows);
            this.command.setFetchSize(fetchSize);
            this.command.fetchMode = 0;
            this.command.descriptor = rsd;
            return (RowBuffer) this.execute(this.command).getNavigator();
        } catch (SqlException sqlException) {
            throw sqlException;
        } catch (Throwable throwable) {
            throw ExceptionFactory.error(1305, throwable.toString());
        }
    }

    /**
     * Like fetchNavigator but with fetch mode 1 and maxRows 0, and it returns the whole response
     * instead of its navigator.
     */
    public QueryResult fetchRows(long statementID, int fetchSize, ResultDescriptor rsd) {
        try {
            this.command.setType(13);
            this.command.setStatementId(statementID);
            this.command.setMaxRows(0);
            this.command.setFetchSize(fetchSize);
            this.command.fetchMode = 1;
            this.command.descriptor = rsd;
            return this.execute(this.command);
        } catch (SqlException sqlException) {
            throw sqlException;
        } catch (Throwable throwable) {
            throw ExceptionFactory.error(1305, throwable.toString());
        }
    }

    /**
     * Calling close again is a no-op. The flag is set before the close request is sent, so even a
     * failed close counts as closed.
     */
    public void close() {
        if (this.isClosed) {
            return;
        }

        this.isClosed = true;

        // A failing close request is ignored so the transport below is still closed. Only the
        // socket transport's close can throw here.
        try {
            this.command.setType(32);
            this.execute(this.command);

        } catch (Exception ignored) {
        }

        this.transport.close();

    }

    /**
     * Cancel is best effort: any throwable, including an error response, is swallowed. The caller
     * gets no sign of whether the statement was stopped.
     */
    public void cancelRequest(long statementID) {
        try {
            this.command.setType(40);
            this.command.setStatementId(statementID);
            this.execute(this.command);
        } catch (Throwable ignored) {
        }

    }

    public boolean isClosed() {
        return this.isClosed;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * The server is told only when the value changes. The local flag is updated after the request
     * succeeds, so a thrown error leaves the old value in place.
     */
    public void setReadOnly(boolean readOnly) {
        if (readOnly != this.readOnly) {
            this.setSessionAttribute(readOnly ? Boolean.TRUE : Boolean.FALSE, 2);
            this.readOnly = readOnly;
        }

    }

    public boolean getAutoCommit() {
        return this.autoCommit;
    }

    /**
     * For an in-process engine with a pure passthrough metadata source, the value is pushed to the
     * default schema's adapter on every call, even when it is unchanged. The server-side attribute
     * below is sent only on a change.
     */
    public void setAutoCommit(boolean autoCommit) throws SqlException {
        AbstractDataAdapter abstractDataAdapter = null;

        if  (transport instanceof CloudSession.DriverTransport) {
            CloudSession.DriverTransport dt = (CloudSession.DriverTransport) transport;
            if (dt.session.database.metadataSource.isPurePassthrough()) {
                abstractDataAdapter = dt.session.getResultFor(dt.session.getDefaultSchema().name);
                MetadataStatement metadataStatement = new MetadataStatement(null, null, abstractDataAdapter);
                metadataStatement.setAutoCommit(autoCommit);
            }
        }

        if ( autoCommit != this.autoCommit ) {
            this.setSessionAttribute( autoCommit ? Boolean.TRUE : Boolean.FALSE, 1 );
            this.autoCommit = autoCommit;
        }
   }

    public int getStmtCallLimit() {
        return this.stmtCallLimit;
    }

    public int getFetchRowLimit() {
        return this.fetchRowLimit;
    }

    /**
     * Each isolation setter sends request type 33 with a fixed level and empty statement text. The
     * three differ only in the level: 12, 0 or 1.
     */
    public void setTransactionIsolation12() {
        this.command.setType(33);
        this.command.isolationLevel = 12;
        this.command.setStatementText("");
        this.execute(this.command);
    }

    public void setTransactionIsolation0() {
        this.command.setType(33);
        this.command.isolationLevel = 0;
        this.command.setStatementText("");
        this.execute(this.command);
    }

    public void setTransactionIsolation1() {
        this.command.setType(33);
        this.command.isolationLevel = 1;
        this.command.setStatementText("");
        this.execute(this.command);
    }

    /**
     * The warnings are handed out once; a second call returns null until new warnings are stored.
     */
    public SqlException[] takeWarnings() {
        SqlException[] warnings = this.warnings;
        this.warnings = null;
        return warnings;
    }

    public String getRowIdColumnName() {
        return this.rowIdColumnName;
    }

    public String getDatabaseVersion() {
        return this.databaseVersion;
    }

    /**
     * The value array is laid out by attribute: slot 0 always holds the attribute type code. The
     * value goes in slot 1 for isolation, slot 2 for auto-commit and read-only, and slot 3 for max
     * rows. For example, setReadOnly(true) puts 2 in slot 0 and TRUE in slot 2.
     */
    private void setSessionAttribute(Object attributeValue, int attributeType) {
        this.command.setType(6);
        Object[] agv = this.command.getValueData();
        agv[0] = NumericValues.valueOf(attributeType);
        switch (attributeType) {
            case 0:
                agv[1] = attributeValue;
                break;
            case 1:
            case 2:
                agv[2] = attributeValue;
                break;
            case ATTR_MAX_ROWS:
                agv[3] = attributeValue;
        }

        QueryResult result = this.execute(this.command);
        if (result.isError()) {
            throw ExceptionFactory.error(result);
        }
    }

    /**
     * Returns null for the socket and broker transports, which have no in-process session.
     */
    public SqlSession getSession() {
        return this.transport instanceof DriverTransport ? ((DriverTransport) this.transport).session : null;
    }

    /**
     * Returns null unless the engine runs in this process with a pure passthrough metadata source.
     * In that case the default schema's adapter builds the metadata response.
     */
    public QueryResult getPassthroughMetaData() {

        if (this.transport instanceof DriverTransport) {
            DriverTransport dt = (DriverTransport) this.transport;
            if (dt.session.database.metadataSource.isPurePassthrough()) {
                AbstractDataAdapter dtAdapter = dt.session.getResultFor(dt.session.getDefaultSchema().name);
                return dtAdapter.initializeNonResultSetDBMetaDataForPassthru();
            }
        }
        return null;
    }

    /**
     * Sends each request through a BrokerClient as one byte array and decodes the byte array that
     * comes back. The field inherited as commitEnabled carries the streaming flag.
     */
    private static class BrokerTransport extends CloudSession.Transport {

        private final BrokerClient broker;
        private byte[] buffer = new byte[4096];
        private final GregorianCalendar calendar = new GregorianCalendar();

        BrokerTransport(BrokerClient broker, boolean calendarRowReader) {
            this.broker = broker;
            this.commitEnabled = calendarRowReader;
        }

        QueryResult parseResponse(byte[] data, QueryResult qr) {
            // the response length is stored after the leading mode byte
            int size = BrokerClient.extractInt(data, 1);
            // The data stream covers bytes 0 up to size, while the row reader starts at offset 1
            // with size - 1 bytes; the first byte is handed to the decoder separately as the mode.
            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, size);
            DataInputStream dis = new DataInputStream(bais);
            CalendarRowReader rowInput = new CalendarRowReader(data, 1, size - 1, this.calendar);

            try {
                return QueryResult.readFromBytes(null, qr, data[0], dis, rowInput, true);
            } catch (IOException e) {
                throw ExceptionFactory.error(e, 458, null);
            }
        }

        /**
         * Connecting is just the first request on this channel; no separate handshake is sent.
         */
        QueryResult connect(QueryResult r) {
            return this.execute(r);
        }

        QueryResult execute(QueryResult r) {
            TemporalRowWriter rowOutput;
            // A fresh writer is made for every request, but it reuses the stored buffer and the
            // calendar.
            rowOutput = new TemporalRowWriter(this.buffer, this.calendar);
            rowOutput.setStreaming(this.commitEnabled);

            try {
                r.writeTo(rowOutput, false);
            } catch (IOException e) {
                throw ExceptionFactory.error(e, 458, null);
            }

            // The writer may have swapped in a larger buffer. Keeping it means the next request
            // starts from that size instead of 4096 again.
            this.buffer = rowOutput.getBuffer();
            byte[] data = this.broker.execute(this.buffer);
            return this.parseResponse(data, r);
        }

        void close() {
        }
    }

    /**
     * Runs the engine in this process: connect creates the engine session, and execute then calls
     * that session directly. close does nothing here.
     */
    private static class DriverTransport extends CloudSession.Transport {

        private SqlSession session;
        private final Logger logger;
        private final LogBuilder logHandler;
        private final ExceptionFactory driver;

        DriverTransport(String adapter, String database) {
            String sidUID = SqlSession.sessionIdFor(database);
            // The logger name ends with the session id derived from the database file, so each
            // database gets its own logger.
            this.logger = Logger.getLogger("datadirect.cloud.drivercommunication." + sidUID);
            this.logHandler = new LogBuilder(this.logger);
            this.driver = new ExceptionFactory(adapter, this.logHandler);
        }

        QueryResult connect(QueryResult r) {
            QueryResult result = SqlSession.connect(this.logHandler, this.driver, r);
            if (!result.isError()) {
                // The session is looked up only after a successful connect. execute relies on
                // connect having stored it first.
                this.session = SessionRegistry.getSession(result.getSessionId(), result.getDatabaseId());
            }

            return result;
        }

        QueryResult execute(QueryResult r) {
            return this.session.execute(r);
        }

        void close() {
        }
    }

    /**
     * Keeps one socket open for the whole session. Requests are written through a row writer and
     * responses read through a row reader, and the two share one 4096-byte buffer.
     */
    private static class SocketTransport extends CloudSession.Transport {

        static final int BUFFER_SIZE = 4096;
        final byte[] buffer = new byte[4096];
        private Socket socket;
        protected OutputStreamWrapper outStream;
        protected DataInputStream inStream;
        protected TemporalRowWriter writer;
        protected CalendarRowReader reader;
        private final GregorianCalendar calendar = new GregorianCalendar();

        SocketTransport(String serverHost, int serverPort, boolean enableTLS, boolean requestDateTime, int timeout) {
            try {
                // Any failure while opening or setting up the socket is reported with code 1301.
                this.socket = HsqlSocketFactory.getInstance(enableTLS).createSocket(serverHost, serverPort);
                this.socket.setSoTimeout(timeout);
                this.outStream = new OutputStreamWrapper(this.socket.getOutputStream());
                BufferedInputStream bufferedInput;
                bufferedInput = new BufferedInputStream(this.socket.getInputStream());
                this.inStream = new DataInputStream(bufferedInput);
                this.writer = new TemporalRowWriter(this.buffer, this.calendar);
                // The reader is built from the writer and then gets its own input stream.
                // Streaming must be set on both sides so they agree on the wire format.
                this.reader = new CalendarRowReader(this.writer, this.calendar);
                this.writer.setOutputStream(this.outStream);
                this.reader.setInputStream(bufferedInput);
                this.commitEnabled = requestDateTime;
                this.writer.setStreaming(this.commitEnabled);
                this.reader.setStreaming(this.commitEnabled);
            } catch (Exception e) {
                throw ExceptionFactory.error(e, 1301, null);
            }
        }

        QueryResult connect(QueryResult r) {
            return this.execute(r);
        }

        /**
         * Each request is written in full before its response is read. Any throwable, including an
         * IOException, is reported with code 1305.
         */
        QueryResult execute(QueryResult r) {
            try {
                this.writeRequest(r);
                return this.readResponse(r);
            } catch (Throwable t) {
                throw ExceptionFactory.error(t, 1305, null);
            }
        }

        /**
         * Unlike the other transports, closing here can throw, using code 1307.
         */
        void close() {
            try {
                this.socket.close();
            } catch (IOException e) {
                throw ExceptionFactory.error(e, 1307, null);
            }
        }

        private QueryResult readResponse(QueryResult r) throws IOException {
            QueryResult result = QueryResult.readFromStream(r, this.inStream, this.reader);
            // After each response both writer and reader are reset to the original buffer. This
            // undoes any growth during the exchange, so the next request starts at the base size
            // again.
            this.writer.resetBuffer(this.buffer);
            this.reader.resetBuffer(this.buffer.length);
            return result;
        }

        private void writeRequest(QueryResult r) throws IOException {
            r.write(null, this.outStream, this.writer);
        }
    }

    /**
     * Common contract for all transports: connect is called once, by the session constructor,
     * before any execute; close releases whatever the transport holds.
     */
    private abstract static class Transport {

        /**
         * Starts false. The socket and broker transports set it from the streaming flag that open
         * passes them.
         */
        boolean commitEnabled;

        Transport() {
            this.commitEnabled = false;
        }

        abstract QueryResult connect(QueryResult request);

        abstract QueryResult execute(QueryResult request);

        abstract void close();
    }
}
