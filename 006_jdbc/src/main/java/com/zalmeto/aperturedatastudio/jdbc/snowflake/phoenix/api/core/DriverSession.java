/*
 * Opens a client session over one of four transports and then sends every protocol request through
 * it. The transports are an in-process Session, byte exchange through a JniCommunicator, a plain
 * socket, or a socket to a server that a BrokerClient locates. openDriver builds a connect request
 * and picks the transport; the constructor connects. execute turns any error result into an
 * exception and links successful results back to this session. One reusable request object serves
 * fetches, cancel, close, settings and transaction control, so each of these calls overwrites
 * fields set by the one before. Read-only and auto-commit flags are cached here and sent only when
 * they change.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.ddtek.portal.api.ConstantsAPI;
import com.zalmeto.aperturedatastudio.jdbc.broker.BrokerOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.broker.client.BrokerClient;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.ClientConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.DatabaseRegistry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.NativeCallStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlCheckedException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.SocketOutput;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ArrayRowCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.LobRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.server.HsqlSocketFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionStringTokenizer;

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

public class DriverSession implements ConstantsAPI {

	static String                footprint                     = "$Revision$";

    // Adapter Related
    public static final String CLOUD_ADAPTER = "cloudadapter";
    /**
     * Connection property keys. In this class openDriver reads only the adapter and streaming
     * keys, and it uses their literal strings rather than these constants.
     */
    public static final String CLOUD_CONFIG_OPTIONS = "cloudconfigoptions";
    public static final String CLOUD_USER = "clouduser";
    public static final String CLOUD_PASSWORD = "cloudpassword";
    public static final String CLOUD_SCHEMA = "cloudschema";
    public static final String CLOUD_DEFAULT_SCHEMA = "clouddefaultschema";
    public static final String CLOUD_PERSISTENCE_INFO = "cloudpersistenceinfo";
    public static final String CLOUD_PERSISTENCE_ID = "cloudpersistenceid";
    public static final String CLOUD_DISABLE_FEATURES = "clouddisablefeatures";
    
    public static final String CLOUD_CLIENT_TIMEZONE = "cloudclienttimezone";
    public static final String CLOUD_APPLY_CLIENT_TIMEZONE = "cloudapplyclienttimezone";
    public static final String CLOUD_RESULT_MEMORY_ROWS = "cloudresultmemoryrows";
    public static final String CLOUD_RESULT_MEMORY_SIZE = "cloudresultmemorysize";
    public static final String CLOUD_FETCH_MEMORY_SIZE = "cloudfetchmemorysize";
    public static final String CLOUD_APP_WORKAROUNDS = "cloudappworkarounds";
    public static final String CLOUD_QUERY_EVALUATION_MODE = "cloudqueryevaluationmode";
    public static final String CLOUD_ASYNC_QUEUE_SIZE = "cloudasyncqueuesize";
    public static final String CLOUD_ENABLE_STREAMING = "cloudenablestreaming";

    /**
     * Values for openDriver's transportConnection. Any value other than socket, broker or 3
     * reaches the default branch, so TRANSPORT_DRIVER and unknown values both get a
     * SessionTransport.
     */
    public static final int           TRANSPORT_DRIVER = 0;
    public static final int          TRANSPORT_SOCKET = 1;
    public static final int          TRANSPORT_BROKER = 2;

    /**
     * Setting codes for sendSetting. The code goes into value slot 0, and the switch in
     * sendSetting picks the slot that carries the new value.
     */
    public static final int              SLOT_VALUE      = 0;
    public static final int            SLOT_AUTO_COMMIT = 1;
    public static final int               SLOT_READ_ONLY = 2;
    public static final int                SLOT_FOURTH   = 3;

    public static final int                OPTION_OFF          = 0;
    public static final int                OPTION_ON       = 1;

    /**
     * openDriver picks CURSOR_SCROLL or CURSOR_FORWARD from its isScrollable flag and puts it in
     * the connect request.
     */
    public final static int          CURSOR_FORWARD  = 0;
    public final static int          CURSOR_SCROLL   = 1;

    public final static int            RESULT_NONE      = 0;

    public static final int           NO_VALUE        = -1;

    /**
     * Broker and socket transports start with DEFAULT_BUFFER_SIZE * 16 = 4096-byte buffers.
     */
    public static final int         DEFAULT_BUFFER_SIZE = 256;

    /**
     * Chosen once by openDriver and used for every request, including the connect made in the
     * constructor.
     */
    public final Transport      transport;
    /**
     * Shared request built after connecting. Each user sets only the fields it needs, so values
     * from an earlier call, such as the statement id, stay in place unless overwritten.
     */
    private final QueryResult request;
    /**
     * Copied from the connect command, not from the server's reply.
     */
    private final int          stmtCallLimit,
                          rowLimit;
    /**
     * isReadOnly starts from the server's readOnlyMode in the connect reply. isClosed lets close
     * skip its work on a second call.
     */
    private boolean             isClosed,
                               isReadOnly;
    /**
     * Taken to be true at open; the connect reply is not consulted for it.
     */
    private boolean             autoCommit = true;
    private final String        rowIdColumnName;
    private final String        databaseVersion;
    /**
     * Warnings from the connect reply, handed out once by takeWarnings.
     */
    private SqlException[]      pendingWarnings;

    /**
     * Factory method that opens a session over the selected transport.
     */
    public static DriverSession openDriver(ClientConnection clientConnection,
	                                   HsqlProperties   hsqlProperties,
	                                   String           user,
	                                   int              stmtCallLimit,
	                                   int              rowLimit,
	                                   int              transportConnection,
	                                   boolean          isScrollable) {

        // When the connection lacks these properties, the defaults are port 9001, broker port
        // 10488 and host localhost.
        int         portNumber   =
            clientConnection.getIntProperty("serverportnumber", 9001);
        int          brokerPortNumber =
            clientConnection.getIntProperty("BrokerPortNumber", 10488);
        String      hostName     =
            clientConnection.getStringProperty("serverHostName", "localhost");
        String      databaseName =
            hsqlProperties.getProperty("database");
        // Built before any transport exists, so every branch sends this same connect command. The
        // hsql properties are flattened into one string by ConnectionStringTokenizer.
        QueryResult command      =
            QueryResult.newConnectRequest(user,
                ConnectionStringTokenizer.toPropertyString(
                    hsqlProperties.getProperties()),
                databaseName, 0, stmtCallLimit, rowLimit,
                isScrollable ? CURSOR_SCROLL
                           : CURSOR_FORWARD);
        // Passed to the socket and broker transports, where it becomes strictMode.
        // SessionTransport ignores it.
        boolean isFullStreaming = hsqlProperties.isPropertyTrue("cloudenablestreaming");

		String adapterName = hsqlProperties.getProperty("cloudadapter");

        Transport                result;

        switch (transportConnection) {

            case TRANSPORT_SOCKET :
                // useTls is false here. A timeout of 0 means Socket.setSoTimeout waits without
                // limit for reads.
                result = new SocketTransport(hostName, portNumber,
                                             false, isFullStreaming, 0);
                break;

            case TRANSPORT_BROKER:
                JniCommunicator brokerConnection =
                    new JniCommunicator(databaseName, null);
                result = new BrokerTransport(brokerConnection, isFullStreaming);
                break;

            case 3 : // connection to a server obtained through the broker
        	// Start time handed to the log message builder in both failure paths below.
        	long	startTime = System.currentTimeMillis();
                String       name   = Session.normalizeName(databaseName);
                // Logger named after the normalized database name. It is shared by the broker
                // options and the error logging in this branch.
                Logger       logger = Logger.getLogger(
                        "datadirect.cloud.broker." + name);
                BrokerOptions brokerOptions = new BrokerOptions(logger);
                brokerOptions.brokerPort = brokerPortNumber;
                configureBroker(clientConnection, brokerOptions);

                BrokerClient brokerClient = new BrokerClient(1, brokerOptions);
                // The implementation class derived from the adapter name is sent to the broker
                // together with the adapter name.
                String b_impClass = BaseDriver.getImplClassName(adapterName);
                try {
                    // The broker's reply is parsed into host and port. The read timeout is
                    // serverLaunchTimeout in seconds times 1000, so the default of 30 gives 30000
                    // ms.
                    String brokerReply = brokerClient.requestServer(adapterName, b_impClass, brokerOptions);
                    result = new SocketTransport(BrokerClient.parseHost(brokerReply),
		  				BrokerClient.parsePort(brokerReply),
		  				false, isFullStreaming,
		  				brokerOptions.serverLaunchTimeout * 1000);
                } catch (SocketTimeoutException ste) {
                	// A timeout becomes error 1305 with a hint appended and is logged at SEVERE
                	// without checking isLoggable. A failure while logging is only logged at
                	// CONFIG, so the timeout error still propagates.
                	String msg = ste.toString() + "; the port may be in use or may be blocked.";
                	// Log the exception if there is a logging subsystem.
                	try {
                		new AsyncLogger(logger).startLogMessage(false, startTime)
        									  .addText(ste.getMessage())
        									  .log(Level.SEVERE, "Session.newSessionDriver");
                	}
                	catch (Exception pve) {
                		logger.logp(Level.CONFIG, logger.getName(), "Session.execute", "error while logging", pve);
                	}

                	int errorNum = 1305;

                	throw new SqlException(ste, msg, SqlErrors.getStateString(errorNum), errorNum);
                } catch (Exception e) {
                	// Log the exception if there is a logging subsystem.
                	if (logger.isLoggable(Level.SEVERE)) {
                		try {
                			new AsyncLogger(logger).startLogMessage(false,
        														   startTime)
        									  .addText(e.getMessage())
        									  .log(Level.SEVERE, "Session.newSessionDriver");
                		}
                		catch (Exception pve) {
                			logger.logp(Level.CONFIG, logger.getName()
        						, "Session.execute"
        						, "error while logging"
        						, pve);
                		}
                    }

                    String msg = e.toString();
                    int errorNum = 1301;

                    throw new SqlException(e, msg, SqlErrors.getStateString(errorNum), errorNum);
                }
                break;

            default :
                result = new SessionTransport(adapterName,
                    databaseName);
                break;
        }

        // The constructor performs the connect, so the caller gets either a connected session or
        // an exception.
        return new DriverSession(result, command);
    }

    /**
     * Copies the broker settings of the connection into the broker options.
     *
     * @param cc the ClientConnection
     * @param bOptions the BrokerOptions
     */
    private static void configureBroker(ClientConnection cc, BrokerOptions bOptions) {
	    // Each setting is read with a fallback. If the stored property object already has the
	    // expected type, it becomes the default for the typed getter; otherwise the literal
	    // defaults apply: 600, 30, 5, 300 and 30 for the numbers and the empty string for text.
	    Object value;

	    value = cc.getPropertyObject("BrokerIdleTimeout");
	    bOptions.brokerIdleTimeout = cc.getIntProperty("BrokerIdleTimeout",
		    (value instanceof Integer) ? ((Integer) value).intValue() : 600);

        value = cc.getPropertyObject("BrokerPingInterval");
        bOptions.brokerPingInterval = cc.getIntProperty("BrokerPingInterval",
                               (value instanceof Integer) ?
                ((Integer) value).intValue() : 30);
	    value = cc.getPropertyObject("MaxConnectionsPerServer");
	    bOptions.maxConnectionsPerServer = cc.getIntProperty("MaxConnectionsPerServer",
		    (value instanceof Integer) ? ((Integer) value).intValue() : 5);
	    value = cc.getPropertyObject("ServerIdleTimeout");
	    bOptions.serverIdleTimeout = cc.getIntProperty("ServerIdleTimeout",
		    (value instanceof Integer) ? ((Integer) value).intValue() : 300);
	    value = cc.getPropertyObject("ServerLaunchTimeout");
	    bOptions.serverLaunchTimeout = cc.getIntProperty("ServerLaunchTimeout",
		    (value instanceof Integer) ? ((Integer) value).intValue() : 30);
	    value = cc.getPropertyObject("JVMArgs");
	    bOptions.jvmArgs = cc.getStringProperty("JVMArgs",
		    (value instanceof String) ? (String)value : "");
	    value = cc.getPropertyObject("JVMClassPath");
	    String filepath = cc.getStringProperty("JVMClassPath",
		    (value instanceof String) ? (String)value : "");
	    // An empty class path is replaced by the class path found for the connection's class.
	    if (filepath.isEmpty())  {
	        filepath = BrokerOptions.getClassPath(cc.getClass());
	    }
	    bOptions.jvmClassPath = filepath;
	    value = cc.getPropertyObject("JVMPath");
	    filepath = cc.getStringProperty("JVMPath", (value instanceof String) ? (String)value : "");
	    File    file = null;
	    if (filepath.isEmpty())  {
	        file = null;
	    } else {
	        file = new File(filepath);
	    }

	    // JVMPath is kept only when it names an existing directory. An empty value, a missing path
	    // or a path to a plain file falls back to BrokerOptions.getDefaultJvmPath().
	    if ((file == null) || (!file.isDirectory()))  {
	        file = BrokerOptions.getDefaultJvmPath();
	    }

	    bOptions.jvmPath = file;
	}

    /**
     * Connects through the transport, and throws the error built from the reply if it is rejected.
     * On success it keeps the ROWID name, database version, read-only flag and warnings from the
     * reply.
     */
    private DriverSession(Transport transport, QueryResult command) {

        this.transport = transport;

        QueryResult result = transport.connect(command);

        if (result.isError()) {
            throw PhoenixErrorFactory.fromResult(result);
        }

        rowIdColumnName = result.getRowIdColumnName();
        databaseVersion = result.getDatabaseVersion();

        isReadOnly      = (result.readOnlyMode == 1);
        pendingWarnings = result.warnings;

        stmtCallLimit = command.getStmtCallLimit();
        rowLimit      = command.getRowLimit();

        // Created after connecting, so the connect itself uses the caller's command object and not
        // this shared one.
        request       = QueryResult.newRequest();
        isClosed      = false;
    }

    public QueryResult execute(QueryResult command) {

        // Every request made by this class passes through here, so an error reply always surfaces
        // as the exception from PhoenixErrorFactory.fromResult.
        QueryResult result = transport.execute(command);

        if (result.isError()) {
            throw PhoenixErrorFactory.fromResult(result);
        }

        // Only successful results get the back-reference to this session.
        result.setDriverSession(this);

        return result;
    }

    /**
     * A JDBC-specific protocol request, used to move the cursor
     */
    public ArrayRowCollector fetchNavigator(long statementId, int maxRows,
                                      int fetchSize,
                                      ResultCallback callback) {

        // Sets mode 13 with navigationMode 0 and the caller's maxRows, then returns the result's
        // navigator cast to ArrayRowCollector. A SqlException passes through unchanged. Any other
        // Throwable, including a failed cast, is rethrown as error 1305 with its toString text.
        try {
            request.setMode(13);
            request.setStatementId(statementId);
            request.setMaxRows(maxRows);
            request.setFetchSize(fetchSize);
            request.navigationMode = 0;

            request.callbackHolder.setCallback(callback);

            QueryResult result = execute(request);

            return (ArrayRowCollector) result.getNavigator();
        } catch (SqlException e) {
            throw e;
        } catch (Throwable t) {
            throw PhoenixErrorFactory.newError(1305,
                                    t.toString());
        }
    }

    public QueryResult fetchResult(long statementId, int fetchSize,
                                      ResultCallback callback) {

        // Uses the same mode as fetchNavigator but with maxRows 0 and navigationMode 1, and
        // returns the whole result instead of its navigator.
        try {
            request.setMode(13);
            request.setStatementId(statementId);
            request.setMaxRows(0);
            request.setFetchSize(fetchSize);
            request.navigationMode = 1;

            request.callbackHolder.setCallback(callback);

            QueryResult result = execute(request);

            return result;
        } catch (SqlException e) {
            throw e;
        } catch (Throwable t) {
            throw PhoenixErrorFactory.newError(1305,
                                    t.toString());
        }
    }

    public void close() {

        if (isClosed) {
            return;
        }

        // The flag is set before the close request, so a failing request cannot cause a repeat.
        // Exceptions from the request are discarded so that transport.close still runs; only that
        // call can throw out of close.
        isClosed = true;

        try {
            request.setMode(32);

            execute(request);
        } catch (Exception e) {}

        transport.close();
    }

    public void cancelQuery(long statementID) {

        // Every Throwable is swallowed, so the caller gets no sign that the cancel failed. The
        // statement id stays in the shared request afterwards.
        try {
            request.setMode(40);
            request.setStatementId(statementID);

            execute(request);
        } catch (Throwable t) {
        }
    }

    public boolean isClosed() {
        return isClosed;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean mode) {

        // Sends only on a change. The cached flag is updated after sendSetting returns, so a
        // failed send keeps the old value.
        if (mode != isReadOnly) {
            sendSetting(mode ? Boolean.TRUE
                             : Boolean.FALSE, SLOT_READ_ONLY);

            isReadOnly = mode;
        }
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean mode)
	    throws SqlCheckedException, SqlException {
	    // For an in-process pure-passthrough session, the mode is pushed to the adapter store
	    // named by the current schema on every call, even when unchanged, and before the regular
	    // setting is sent.
	    if (transport instanceof SessionTransport) {
		    SessionTransport ps = (SessionTransport)transport;
		    if (ps.session.database.metaDatabase.isPurePassthrough()) {
			    // Get the right persistence using the schema that was just set.
			    // This is passthru.
			    AbstractPhoenixAdapter co
			    = ps.session.getStoreNamed(ps.session.getSchemaObject().name);

			    NativeCallStatement st = new NativeCallStatement(null, null, co);
			    st.setAutoCommit(mode);
		    }
		}

	    // The regular setting is sent only on a change, and the cached flag is updated after a
	    // successful send.
	    if (mode != autoCommit) {
		sendSetting(mode ? Boolean.TRUE
		                 : Boolean.FALSE, SLOT_AUTO_COMMIT);

		    autoCommit = mode;
		}
    }

    public int getStmtCallLimit() {
        return stmtCallLimit;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public void beginTransaction() {

        // The three transaction methods share mode 33 and differ only in transactionAction: 12, 0
        // or 1. Clearing the SQL string keeps text from an earlier use of the shared request out
        // of the message.
        request.setMode(33);
        request.transactionAction = 12;
        request.setSqlString("");
        execute(request);
    }

    public void commitTransaction() {

        request.setMode(33);
        request.transactionAction = 0;
        request.setSqlString("");
        execute(request);
    }

    public void rollbackTransaction() {

        request.setMode(33);
        request.transactionAction = 1;
        request.setSqlString("");
        execute(request);
    }

    public SqlException[] takeWarnings() {

        // Only the constructor fills pendingWarnings, so every call after the first returns null.
        SqlException[] warnings = pendingWarnings;

        pendingWarnings = null;

        return warnings;
    }

    /**
     * Retrieves the SQL identifier used to access a ROWID.
     *
     * @return the ROWID column name reported when connecting
     */
    public String getRowIdColumnName() {
        return rowIdColumnName;
    }

    /**
     * Retrieves the database version reported when connecting.
     *
     * @return databaseVersion, as a String
     */
    public String getDatabaseVersion() {
        return databaseVersion;
    }

    // Driver specific

    private void sendSetting(Object value, int setting) {

        // Slot 0 takes the setting code, converted by ValueConverter.valueOf. For example,
        // setReadOnly(true) puts code 2 in values[0] and TRUE in values[2]. Auto-commit and
        // read-only both write their value to index 2.
        request.setMode(6);
        Object[] values = request.getValueArray();
        values[SLOT_VALUE] = ValueConverter.valueOf(setting);
        switch (setting) {
        	case SLOT_VALUE: values[1] = value; break;
        	case SLOT_AUTO_COMMIT:
        	case SLOT_READ_ONLY: values[2] = value; break;
        	case SLOT_FOURTH: values[3] = value; break;
        	default: break;
        }
        QueryResult r = execute(request);

        if (r.isError()) {
            throw PhoenixErrorFactory.fromResult(r);
        }
    }

	/**
	 * Retrieves the in-process session, if this session uses one.
	 *
	 * @return the session, or null for other transports
	 */
	public Session getSession() {
		// Returns null for broker and socket transports; only the in-process transport holds a
		// Session.
		if (transport instanceof SessionTransport) {
			return ((SessionTransport) transport).session;
		}

		return null;
	}

    // default jdbc database metadata for passthru
    public QueryResult getPassthruMetaData() {
	    // Returns the adapter store's passthrough metadata only for an in-process pure-passthrough
	    // session; every other case returns null.
	    if (transport instanceof SessionTransport) {
		    SessionTransport ps = (SessionTransport)transport;
		    if (ps.session.database.metaDatabase.isPurePassthrough()) {
			    // This is passthru.
			    return ps.session.getStoreNamed(ps.session.getSchemaObject().name)
			            .initializeNonResultSetDBMetaDataForPassthru();
		    }
	    }
		return null;
	}

    private abstract static class Transport {
        /**
         * Set from isFullStreaming by the broker and socket transports; SessionTransport leaves it
         * false.
         */
        boolean strictMode = false;

        abstract QueryResult connect(QueryResult command);

        abstract QueryResult execute(QueryResult command);

        abstract void close();
    }

    /**
     * For in-process connections backed by a Session.
     */
    private static class SessionTransport extends Transport {

        /**
         * Assigned only by a successful connect, so execute works only after connect has
         * succeeded.
         */
        private Session                 session;
        private final Logger            logger;
        private final AsyncLogger       messageLogger;
        private final PhoenixErrorFactory driverClient;

        SessionTransport(String adapterClassName, String databaseName) {
            super();
            String name = Session.normalizeName(databaseName);

            // Logger named after the normalized database name. The error factory built from the
            // adapter class name and this logger is passed to Session.connect.
            logger        = Logger.getLogger(
                "datadirect.cloud.drivercommunication." + name);
            messageLogger = new AsyncLogger(logger);
            driverClient  = new PhoenixErrorFactory(adapterClassName, messageLogger);
        }

        @Override
        QueryResult connect(QueryResult connectCommand) {

            QueryResult result = Session.connect(messageLogger, driverClient,
                connectCommand);

            if (!result.isError()) {
                // The session is looked up in DatabaseRegistry by the database name and session id
                // from the reply; an error reply leaves it unset.
                session = DatabaseRegistry.getSession(result.getDatabaseName(),
                                                     result.getSessionId());
            }

            return result;
        }

        @Override
        QueryResult execute(QueryResult command) {
            return session.executeLob(command);
        }

        @Override
        void close() {}
    }

    /**
     * For connections that exchange serialized requests through a JniCommunicator.
     */
    private static class BrokerTransport extends Transport {
        private final JniCommunicator  brokerConnection;
        /**
         * Replaced after each write with the writer's buffer, so any growth carries over to the
         * next request.
         */
        private byte[]          buffer       = new byte[DEFAULT_BUFFER_SIZE * 16];
        private final GregorianCalendar calendar     = new GregorianCalendar();

        BrokerTransport(JniCommunicator connection, boolean isFullStreaming) {
            super();
            brokerConnection = connection;
    		strictMode = isFullStreaming;
        }

        @Override
        QueryResult execute(QueryResult command) {

            CalendarRowWriter dataOutput;
            QueryResult         result;

            // Every request gets a new writer over the current buffer, with the transport's single
            // calendar and the streaming flag.
            dataOutput = new CalendarRowWriter(buffer, calendar);

	    	dataOutput.setStreamingMode(strictMode);

            try {
                command.writeTo(dataOutput, false);
            } catch (IOException e) {
                // Serialization failures become error 458, the same code parseResponse uses for
                // read failures.
                throw PhoenixErrorFactory.fromThrowable(e,
                    458, null);
            }

            buffer = dataOutput.getBuffer();
            result = parseResponse(brokerConnection.execute(buffer),
                                   command);

            return result;
        }

        QueryResult parseResponse(byte[] bytes, QueryResult command) {

            QueryResult             result;
            // The reply starts with a mode byte followed by an int length. The reader gets the
            // bytes from offset 1 for length - 1 bytes, while the DataInputStream spans offsets 0
            // to length.
            int                length = JniCommunicator.extractInt(bytes, 1);
            ByteArrayInputStream bais   =
                new ByteArrayInputStream(bytes, 0, length);
            DataInputStream      dais = new DataInputStream(bais);
            // the first byte holds the response mode
            CalendarRowReader      dataInput = new CalendarRowReader(bytes, 1,
                length - 1, calendar);

            try {
                result = QueryResult.readResponse(null, command, bytes[0], dais,
                                           dataInput, true);
            } catch (IOException e) {
                throw PhoenixErrorFactory.fromThrowable(e,
                    458, null);
            }

            return result;
        }

        @Override
        QueryResult connect(QueryResult connectCommand) {
            // Connecting is an ordinary execute of the connect command.
            return execute(connectCommand);
        }

        @Override
        void close() {}
    }

    /**
     * For connections thru Socket.
     */
    private static class SocketTransport extends Transport {

        /**
         * Fixed 4096-byte buffer that readResult restores to the writer after each reply.
         */
        static final int BUFFER_SIZE = DEFAULT_BUFFER_SIZE * 16;
        final byte          buffer[]      = new byte[BUFFER_SIZE];
        private Socket   socket;
        protected SocketOutput output;
        protected DataInputStream     input;
        protected CalendarRowWriter packetWriter;
        protected CalendarRowReader packetReader;
        private final GregorianCalendar calendar = new GregorianCalendar();

	SocketTransport(String host, int port, boolean useTls, boolean isFullStreaming, int timeout) {
            // open the socket
            super();

            try {
		// Any failure while opening the socket or setting up its streams is rethrown as error
		// 1301.
		socket = HsqlSocketFactory.getInstance(useTls).createSocket(host, port);

		socket.setSoTimeout(timeout);
                output = new SocketOutput(socket.getOutputStream());

                BufferedInputStream bufferedInput =
                    new BufferedInputStream(socket.getInputStream());

                input = new DataInputStream(bufferedInput);

                packetWriter = new CalendarRowWriter(buffer, calendar);

                // Reader and writer share the same calendar instance.
                packetReader = new CalendarRowReader(packetWriter, calendar);

                packetWriter.setOutputStream(output);

                packetReader.setInputStream(bufferedInput);

                strictMode = isFullStreaming;
                packetWriter.setStreamingMode(strictMode);
                packetReader.setStreamingMode(strictMode);
            } catch (Exception e) {
                throw PhoenixErrorFactory.fromThrowable(e,
                    1301, null);
            }
        }

        @Override
        QueryResult connect(QueryResult connectCommand) {
            return execute(connectCommand);
        }

        @Override
        QueryResult execute(QueryResult command) {

            try {
                // The request is written and its reply read on the same socket in strict order.
                // Any Throwable from either step becomes error 1305.
                writeRequest(command);

                return readResult(command);
            } catch (Throwable e) {
                throw PhoenixErrorFactory.fromThrowable(e,
                    1305, null);
            }
        }

        @Override
        void close() {

            try {
                // An IOException on close becomes error 1307, which can reach DriverSession.close.
                socket.close();
            } catch (IOException e) {
                throw PhoenixErrorFactory.fromThrowable(e,
                    1307, null);
            }
        }

        private QueryResult readResult(QueryResult command)
                throws IOException {

            QueryResult result = QueryResult.read(command, input, packetReader);

            // Resetting the writer to the original buffer and the reader to that buffer's length
            // means each request starts from the fixed 4096-byte array.
            packetWriter.setBuffer(buffer);

            packetReader.reset(buffer.length);

            return result;
        }

        private void writeRequest(QueryResult command) throws IOException {
            command.write(null, output, packetWriter);
        }
    }
}
