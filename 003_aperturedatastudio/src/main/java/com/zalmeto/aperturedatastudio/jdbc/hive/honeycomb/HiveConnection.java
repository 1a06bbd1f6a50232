/*
 * Implements a JDBC connection to Hive-style servers, with Impala and Spark SQL variants chosen in
 * the constructor from toString(), an environment variable or a system property. open() sets the
 * connection up in a fixed order. Optional ZooKeeper discovery first rewrites the server
 * properties. Then a socket or HTTP transport is built, a first statement is created and its
 * handler becomes serverProtocol, SASL authentication runs over socket transport, and a use
 * statement selects the schema. The version the server reports then decides which protocol
 * features are switched on. Other classes read the resulting flags, the metadata provider and the
 * SQL rewriter through public fields and getters, and close() releases the statement, handler,
 * transport and Kerberos context in that order.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.AbstractConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseDriverPropertyInfos;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BulkLoadImpl;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.FunctionTranslator;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.TypeInfoProvider;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.SessionHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.StatementWrapper;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.SqlRewriter.RewriteOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.BaseTransport;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.HttpTransport;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.HiveThriftConstants.HiveServerVersion;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.HiveThriftConstants.ProtocolVersion;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.SocketConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.Server2Operation;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.KerberosUtils;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.CryptoContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.ietf.jgss.GSSException;

/**
 * 
 * Connection implementation for Hive, Impala and Spark SQL servers.
 * 
 */
public class HiveConnection extends AbstractConnection {

    private static String footprint = "$Revision$";

    /**
     * Created in open() as an HttpTransport or a SocketConnection; close() sets it to null, so
     * methods that dereference it, such as getTransportSocket, work only between open() and
     * close().
     */
    public BaseTransport transport; // our connection to the server
    /**
     * Besides initialising the session, this statement is the route to the server handler for the
     * delegation token calls; close() closes it and sets it to null.
     */
    Statement statement; // the statement we used to initialise our connection
    /**
     * Taken from the handler of the first statement, so it talks over that statement's transport;
     * open() casts it to Server2Operation for SASL, security-layer and server-info calls.
     */
    public ResponseHandler serverProtocol; // the protocol to talk to the server
	public HoneycombDatabaseMetaData metaDataProvider;
	int stringDescribeSqlType;
    int binaryDescribeSqlType;
    /**
     * Built only as the last step of a successful open(); toNativeSql reads it, so rewriting SQL
     * needs a completed open().
     */
    SqlRewriter formatter;
	
	/**
	 * Stays TRANSACTION_ISOLATION_NONE unless the TransactionMode property is ignore; it decides
	 * whether commit and rollback are allowed and which isolation level getTransactionIsolation
	 * reports.
	 */
	int transactionMode;
	public static final int TRANSACTION_ISOLATION_NONE = 0;
	public static final int TRANSACTION_ISOLATION_ACTIVE = 1;

	
	/**
	 * Used as the default for both arrayFetchSize and arrayInsertSize when the property is absent
	 * or empty.
	 */
	public static final int DEFAULT_FETCH_SIZE = 20000;
	public static final String DEFAULT_FETCH_SIZE_STRING = "20000"; // store it as String for efficiency 

	//
	// some useful constants
	//
	public static final int MAX_PORT_NUMBER = 65535;
	public static final int MAX_UNSIGNED_BYTE = 255;
	public static final int MAX_INT_SIZE = Integer.MAX_VALUE;
	public static final int DECIMAL_RADIX = 10;
	public static final int NO_FLAGS = 0;
	public static final int NO_LIMIT = -1;

	public static final boolean FLAG_OFF = false;
	/**
	 * The three ON flags are all true and are used interchangeably wherever the code needs a true
	 * literal.
	 */
	public static final boolean FLAG_ON_A = true;
	public static final boolean FLAG_ON_B = true;
	public static final boolean FLAG_ON_C = true;
	
	// regex pattern for extracting the server URI from a ZooKeeper server entry
	private static final String SERVER_URI_PATTERN = "serverUri=(.+);version.+";
	
	/**
	 * open() replaces this only with a positive MAXSTRINGSIZE value; zero, negative or non-numeric
	 * values keep the maximum.
	 */
	private int maxStringSize = MAX_INT_SIZE;  		// default to maximum possible value - no maximum
	boolean useCurrentSchema = FLAG_OFF; 	// namespace functions restricted to user schema
	public String schemaName; 		
    /**
     * open() first sets this from the server product and version, and the useAsyncExecute property
     * can then override it either way.
     */
    boolean asyncExecute = FLAG_OFF;
    
    /**
     * Replaced by the asyncPollDelayInterval property only when asyncExecute ends up true in
     * open().
     */
    public long asyncPollDelayInterval = 100;
 

	/**
	 * Passed to the SqlRewriter as its stripSchema option.
	 */
	boolean removeColumnQualifiers;	
	
	//whether we are connecting using kerberos authentication
	public boolean kerberosAuth = FLAG_OFF;  
	//whether we are connecting using no authentication
	public boolean noAuth = FLAG_OFF;  
	//string representing the delegation token if using delegationToken authentication
	public String delegationToken = null;
	
	/**
	 * True unless ENABLESQLPARSER is exactly FALSE in any letter case; a missing property leaves
	 * the parser on.
	 */
	boolean sqlParserEnabled;	
	public boolean isImpala = false;			// flag indicating we are using the Impala driver
	public boolean isSpark = false;
	/**
	 * The constructor changes this to "impala" or "sparksql", and open() uses it as the service
	 * part of the default Kerberos principal, as in "hive/node1".
	 */
	public String serviceName = "hive";
	// does Hive use mixed mode or the query based DatabaseMetaData calls	
	public enum CatalogMode { 
		MIXED,
		NATIVE,
		QUERY
		};
	/**
	 * Spark always uses QUERY; for other servers open() derives the mode from CATALOGMODE or the
	 * older USENATIVECATALOGFUNCTIONS property.
	 */
	public CatalogMode catalogMode = CatalogMode.MIXED;
	//the user to impersonate when making server calls
	public String impersonateUser = null;
	/**
	 * Stays -1 unless applyDefaultOrderByLimit finds a parseable defaultOrderByLimit value.
	 */
	public int defaultOrderByLimit = NO_LIMIT;
	public boolean nullBehaviorString;
	/**
	 * open() resets these capability flags and then switches them on or off by product and parsed
	 * server version, so they are meaningful only after open() completes.
	 */
	public boolean supportsFetchOrientation;
	public boolean supportsRowSetLimit;
	public boolean supportsSessionHandle;
	public boolean supportsAsyncMetadata;
	public boolean supportsProtocolV6;
	public boolean multiRowInsert;
	public boolean supportsArrayBinding;
	/**
	 * Rows per packet for multi-row inserts, read from arrayInsertSize or defaulted to 20000; a
	 * non-numeric value throws NumberFormatException out of open().
	 */
	public int arrayInsertSize;
	/**
	 * Alias rewriting level handed to the SqlRewriter; older Hive and Spark versions get SIMPLE or
	 * FULL in open().
	 */
	public RewriteOptions.AliasMode semanticLevel = RewriteOptions.AliasMode.NONE;
	/**
	 * One of "server", "enable" or "disable"; only Spark connections can leave it at something
	 * other than "server".
	 */
	public String crossJoinSetting;
	public int minimumProtocolLevel = 1;
	public ProtocolVersion protocolVersion;
	/**
	 * Rows per fetch from arrayFetchSize, default 20000.
	 */
	public int fetchSize;
	
	/**
	 * The server type which dictates the protocol implementation version used
	 * when talking to the server.
	 */
	public HiveServerVersion serverType;

	public HiveResultSet sessionHelper;
	public HiveResultSet operationHelper;
	public SessionContext sessionContext;
	public boolean extendedShowTables; // SHOW TABLES replies with the extra columns of newer servers
	public Object connectionHelper; // rows buffered for the next bufferResultRows, if any

	// servicePrincipalName for Kerberos authentication
	public String servicePrincipalName = null;
	
	/**
	 * Parse the version number into major, minor, and patch version numbers.
	 * If anything goes wrong while parsing the version number the version numbers are
	 * left at their default, 0. 
	 */
	private void parseServerVersion() {
	    // Walks the string once, parsing each dot-terminated token into major, minor and then
	    // patch. A non-digit ends the scan by parsing the current token as patch. For "2.3.0-x",
	    // '.' gives major 2, the next '.' gives minor 3, and '-' gives patch 0. The default
	    // "00.00.0000" sets major 0 and minor 0 and leaves patch unset, because the last token has
	    // no terminator. Any parse failure, such as an empty token, is swallowed and leaves the
	    // fields as they were.
	    try {
		    // parse the version field
		    int len = serverVersion.length();
		    int tokenStart = 0;
		    int phase = 0;
		    char ch;
		    for (int i = 0; i < len; i++) {
		        ch = serverVersion.charAt(i);
		        if (ch == '.') {
		            String token = serverVersion.substring(tokenStart, i);
		            if (0 == phase) {
		            	versionMajor  = Integer.parseInt(token);
		            } else if (1 == phase) {
		            	versionMinor  = Integer.parseInt(token);
		            } else if (2 == phase) {
		            	versionPatch  = Integer.parseInt(token);
		            	break;    // finished with version
		            }
		            tokenStart = i + 1;
		            phase++;
		        } else if (ch < '0' || ch > '9') {
		        	versionPatch = Integer.parseInt(serverVersion.substring(tokenStart, i));
		        	break;    // finished with version
		        }
		    }
	    } catch (Exception e) {
	        // oh well, no version number      
	    }
	}		
	
	
	/**
	 * Works out the product flavour before any properties are read, because
	 * describeDriverProperties and open() both branch on isImpala and isSpark.
	 */
	public HiveConnection() {
		// see if we are using an Impala or SparkSQL server - the protocol is slightly different
		String impala = new String(IMPALA_CHARS).toLowerCase();
		// Looks for the lowercased product word inside this object's toString() text; a match on
		// either word skips the environment check below.
		isImpala = toString().indexOf(impala) != -1;
		String spark = new String(SPARK_CHARS).toLowerCase();
		isSpark = toString().indexOf(spark) != -1;
		if (!isSpark && !isImpala) {
			// otherwise fall back to the environment variable or system property
			String flag;
    		// The environment variable wins over the system property; value 1 selects Impala, 2
    		// selects Spark, and any other number keeps plain Hive. A non-numeric value makes
    		// Integer.parseInt throw out of the constructor.
    		flag = System.getenv("DDHiveFlag");
    		if (flag == null) {
    			flag = System.getProperty("ddtek.hive.flag");
    		}
    		if (flag != null) {
    			int mode = Integer.parseInt(flag);
    			if (mode == 1) {
    				isImpala = true;
    			} else if (mode == 2) {
    				isSpark = true;
    			} 
    		}
		}
		// The lowercased product word also becomes the Kerberos service name, so Impala builds
		// principals such as "impala/host".
		if (isImpala) {
			serviceName = impala;
		} else if (isSpark) {
			serviceName = spark;
		}
	}

	/**
	 * Returns the meta data strategy/object for this connection.
	 * 
	 * @return The meta data strategy/object for this connection. 
	 * @throws SQLException
	 */
	@Override
	protected BaseDatabaseMetaData getMetaDataProvider() throws SQLException {
		return metaDataProvider;
	}

	/**
	 * Creates a session handler instance for this connection, backed by an Impala
	 * executor when connecting to Impala without authentication.
	 * 
	 * @param executeCode
	 *            The execute code that identifies the correct execute method.
	 * @param handleCode
	 *            The handle code that identifies the correct handle method.
	 * @return A session handler for this connection.
	 * @throws SQLException
	 */
	@Override
	protected SessionHandler createSessionHandler(int executeCode, int handleCode) throws SQLException {
		// Each handler is a HoneycombStatement bound to this connection's transport, with the
		// chosen operation object wired back into it through setHandler.
		HoneycombStatement hiveStatement = new HoneycombStatement(transport, executeCode, handleCode, exceptions);
		// The Impala executor is chosen only when open() has set impalaNoneAuth; any handler
		// created before that flag is set gets a plain Server2Operation.
		Server2Operation operation = impalaNoneAuth
				? new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.impala.ImpalaStatementExecutor(transport, hiveStatement)
				: new Server2Operation(transport, hiveStatement);
		
		hiveStatement.setHandler(operation);
		return hiveStatement;
	}

	/**
	 * Case-insensitive equality that expects key to be all upper case: each character of str must
	 * equal the key character either as-is or after upper-casing. "Http" against "HTTP" matches,
	 * but a lower-case key such as "true" matches only an identical str. A null str or a length
	 * mismatch returns false, so a missing property never matches.
	 */
	boolean equalsIgnoreCase2(String str, String key) {

		int len = key.length();
		char ch1, ch2;

		if (null == str || str.length() != len) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			ch1 = str.charAt(i);
			ch2 = key.charAt(i); // assumes key only contains upper case

			if (ch1 != ch2 && Character.toUpperCase(ch1) != ch2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * describeDriverProperties - Adds driver specific connection properties
	 */
	@Override
	protected void describeDriverProperties(BaseDriverPropertyInfos infos) {
		// Each call to infos.addProperty registers a name, description, default, allowed choices
		// and a flag. The choices array is rebuilt before each group so that earlier registrations
		// keep their own arrays.
		String[] choices = new String[2];

		choices[0] = "noTransactions";
		choices[1] = "ignore";
		infos.addProperty("TransactionMode",
				"Specifies how the driver handles manual transactions.",
				"noTransactions", // default
				choices, false);

		choices = new String[2];
		choices[0] = "VARCHAR";
		choices[1] = "LONGVARCHAR";
		infos.addProperty("StringDescribeType",
				"Specifies whether all string columns are described as VARCHAR or LONGVARCHAR.",
				"VARCHAR", // default
				choices, false);

		choices = new String[2];
		choices[0] = BINARY_DESCRIBE_VARBINARY;
		choices[1] = BINARY_DESCRIBE_LONGVARBINARY;

		infos.addProperty(BINARY_DESCRIBE_KEY, "Specifies how the binary type columns will be described.",
				BINARY_DESCRIBE_DEFAULT, choices, false);

		choices = new String[2];
		// This true/false array is shared by UseCurrentSchema, RemoveColumnQualifiers and, for
		// non-Impala servers, useNativeCatalogFunctions.
		choices[0] = "true";
		choices[1] = "false";
		infos.addProperty("UseCurrentSchema",
				"Specifies whether results are restricted to the tables and views in the current schema if a DatabaseMetaData.getTables() or DatabaseMetaData.getColumns() method is called without specifying a schema.",
				"false", // default
				choices, FLAG_OFF);
		infos.addProperty("RemoveColumnQualifiers",
				"Specifies whether the driver removes 3-part column qualifiers and replaces them with alias.column qualifiers.",
				"false", // default
				choices, FLAG_OFF);
		infos.addProperty("maxStringSize",
				"Specifies maximum number of characters the driver should read for string columns. The driver will skip/discard any characters exceeding this length. This option also affects how the column is described.",
				Integer.toString(MAX_INT_SIZE), null, FLAG_OFF);
		infos.addProperty("maxBinarySize",
				"Specifies the maximum number of bytes the driver should read for binary columns.",
				Integer.toString(MAX_INT_SIZE), null, FLAG_OFF);

		ArrayList<String> list = new ArrayList<String>();

		// Impala advertises port 21050 and a defaultOrderByLimit option; Hive and Spark advertise
		// port 10000 and the native catalog option instead.
		if (isImpala) {
			infos.addProperty("portNumber",
					"Port number",
					"21050", // default
					null, FLAG_ON_A);
			infos.addProperty("defaultOrderByLimit",
					"Specifies the default value of the LIMIT clause to be specified to the server at connect time",
					String.valueOf(NO_LIMIT), null, FLAG_OFF);
		} else {
			infos.addProperty("portNumber",
					"Port number",
					"10000", // default
					null, FLAG_OFF);
			infos.addProperty("useNativeCatalogFunctions",
					"Specifies whether the driver should use native catalog functions (when possible) for support of DatabaseMetaData functions",
					null, choices, FLAG_OFF);

			// Spark does not support delegation tokens.
			if (!isSpark)
				list.add("delegationToken");
		}
		
		// The authentication choices end up as kerberos, userIdPassword and none, with
		// delegationToken placed first only for Hive, because Impala and Spark skip that add.
		list.add("kerberos");
		list.add("userIdPassword");
		list.add("none");

		infos.addProperty("authenticationMethod", 
				"Authentication method used to connect", 
				"UserIdPassword", 
				list.toArray(new String[0]),
				FLAG_OFF);

		infos.addProperty("arrayFetchSize",
				"Specifies the number of cells the driver uses to calculate the maximum number of rows for a fetch.",
				String.valueOf(DEFAULT_FETCH_SIZE), // default
				null, FLAG_OFF);

		infos.addProperty("arrayInsertSize",
				"Specifies the max number of rows the driver uses per packet for a multi-row insert",
				String.valueOf(DEFAULT_FETCH_SIZE), // default
				null, FLAG_OFF);

		infos.addProperty("user", "Login ID", "", null, FLAG_OFF);
		infos.addProperty("password", "Login Password", "", null, FLAG_OFF);
		infos.addProperty("databaseName", "Database name", "", null, FLAG_OFF);
		infos.addProperty("serverName", "Server name", "", null, FLAG_ON_B);
		infos.addProperty("loginTimeout",
				"Specifies the amount of time, in seconds, that the driver waits for a connection",
				"0", 
				null, FLAG_OFF); 
		infos.addProperty("longDataCacheSize",
				"Specifies the maximum amount of memory, in kilobytes, the driver will use to buffer long data",
				"2048", 
				null, FLAG_OFF); 
		choices = new String[2];
		choices[0] = "NoEncryption";
		choices[1] = "SSL";
		infos.addProperty("encryptionMethod",
				"Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server.",
				"NoEncryption", // default
				choices, FLAG_OFF);
		infos.addProperty("keyStore", 
                "The location of the key store used for SSL client authentication",
                "", 
                null, FLAG_OFF);

        infos.addProperty("keyStorePassword", 
                "The password needed to access the contents of the key store", 
                "", 
                null, FLAG_OFF);

        infos.addProperty("keyPassword", 
                "The password of the key in the key store used for SSL client authentication", 
                "", 
                null, FLAG_OFF);
        
        infos.addProperty("trustStore", 
                "The location of the trust store used for SSL server authentication",
                "", 
                null, FLAG_OFF); 

        infos.addProperty("trustStorePassword", 
                "The password needed to access the contents of the trust store", 
                "", 
                null, FLAG_OFF);
        
        infos.addProperty(VALIDATE_CERT_KEY, 
                "Specifies whether the driver will validate the server certificate returned by the database server.", 
                "true", 
                null, FLAG_OFF);

        infos.addProperty("hostNameInCertificate", 
                "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.", 
                "", 
                null, FLAG_OFF);			
		
		choices = new String[2];
		choices[0] = BATCH_MULTI_ROW_VALUE;
		choices[1] = BATCH_NATIVE_VALUE;
		infos.addProperty(BATCH_MECHANISM_KEY, // name
				"Specifies which mechanism should be used by the batch execution.",
				choices[0], // default
				choices, FLAG_OFF);
		
		// HTTP transport, its path and the cookie options are described only for non-Impala
		// servers, matching open(), which never builds an HttpTransport for Impala.
		if (!isImpala) {
			choices = new String[2];
			choices[0] = TRANSPORT_BINARY;
			choices[1] = TRANSPORT_HTTP_VALUE;
			infos.addProperty(TRANSPORT_MODE_KEY, // name
					"The transport mode used to communicate with the server.",
					choices[0], // default
					choices, FLAG_OFF);
	
			infos.addProperty(HTTP_PATH_KEY, // name
					"The HTTP endpoint to use when transportMode is set to http.",
					HTTP_PATH_DEFAULT, // default
					null, FLAG_OFF);

			infos.addProperty(COOKIE_NAME_KEY, // name
					"The HTTP authentication cookie name.",
					COOKIE_NAME_DEFAULT, // default
					null, FLAG_OFF);
			
			infos.addProperty(COOKIE_AUTH_KEY_UPPER, // name
					"Whether the driver will attempt to use cookie authentication when connecting via HTTP transport mode.",
					String.valueOf(FLAG_ON_A), // default
					null, FLAG_OFF);
		}
		// Impersonation is offered to Hive and Impala but not Spark.
		if (!isSpark)
			infos.addProperty(IMPERSONATE_USER_KEY, // name
					"The user to pass as the impersonated user.", "", // default
					null, FLAG_OFF);

		// Impala and Spark does not support delegation tokens.
		if (!isImpala && !isSpark)
			infos.addProperty("delegationtoken",
					"Delegation token when authentication method is delegationToken",
					null, null, FLAG_OFF);
	}
	
	/**
	 * Creates a connection to the data server.
	 * 
	 * @throws SQLException
	 */
	@Override
	public void open() throws SQLException { 
        // The authentication flags are fixed before anything else, because the ZooKeeper,
        // transport and handshake steps below all branch on them.
        kerberosAuth = "kerberos".equalsIgnoreCase(connectionProperties.getProperty(AUTH_METHOD_KEY_UPPER));
        noAuth = "none".equalsIgnoreCase(connectionProperties.getProperty(AUTH_METHOD_KEY_UPPER));
        impalaNoneAuth = isImpala && "none".equalsIgnoreCase(connectionProperties.getProperty(AUTH_METHOD_KEY_UPPER));
 		// A delegation token is rejected for Impala and Spark, and for Hive the token property
 		// must be present; both checks run before any network work starts.
 		if ("delegationtoken".equalsIgnoreCase(connectionProperties.getProperty(AUTH_METHOD_KEY_UPPER))) {
			if (isImpala || isSpark) 
				throw exceptions.getException(7023);
			delegationToken = connectionProperties.getProperty("delegationtoken"); 
			if (delegationToken == null) 
				throw exceptions.getException(7021);
		}
 		// Marks that open() has begun.
 		openStarted = true;
        try {
    		// do Zookeeper discovery
			// we get the list of servers, remove the chosen member and open a connection 
			// the remaining members are then assigned to the connection as the failover servers
			if (connection.zooKeeperEnabled) {	
				// Index of the discovered server to connect to; it stays 0 when the list was
				// already loaded by an earlier open() on this object.
				int chosen = 0;
				// Discovery runs only once per connection object; a later open() reuses the
				// remaining list, whose first entry is then used and removed.
				if (! alternateServersLoaded) {
					zooKeeperClient = new ZooKeeperDiscovery(exceptions);
					// override the provided alternateServers setting since we are using zookeeper to decide which 
					// servers are to be used
					connectionProperties.put("alternateservers", "");	
					// a single server gets the port number appended
					String serverName = connectionProperties.get("servername");
					// A single server name gets the port appended, so "zk1" with port 2181 becomes
					// "zk1:2181", while a comma-separated list is passed on unchanged.
					if (!serverName.contains(",")) {
						serverName = serverName+':'+connectionProperties.get("portnumber");
					}
					try {
						alternateServers = zooKeeperClient.listServerNodes(serverName, connectionProperties.get("zookeeperNamespace"), connectionProperties.get("loginTimeout"));					
						if (alternateServers != null) {
							// Picks one discovered entry at random so that clients spread across
							// servers.
							chosen = new Random().nextInt(alternateServers.size());
							// set up the alternateservers property from the serverUri of every server except the chosen one
							StringBuilder alternateServerList = new StringBuilder();
							Matcher matcher;
						    Pattern pattern = Pattern.compile(SERVER_URI_PATTERN);						    
							for (int i = 0; i < alternateServers.size(); i++) {
						        matcher = pattern.matcher(alternateServers.get(i));
						        // Each entry other than the chosen one contributes the text
						        // between "serverUri=" and ";version", so
						        // "serverUri=hs2a:10000;version=x" adds "hs2a:10000,". Entries
						        // that do not match the pattern are skipped.
						        if (i != chosen && matcher.matches()) {
						        	alternateServerList.append(matcher.group(1)).append(',');
						        }
							}
							connectionProperties.put("alternateservers", alternateServerList.toString());
							// this only creates the alternate connection info - we don't actually create any connections to
							// the other servers
							ArrayList list = connection.createAlternateServers(null, connectionProperties, connectionProperties.get("alternateservers"), FLAG_OFF); 
							connection.setAlternateServers(list);
							alternateServersLoaded = true;
						}
					} catch (SQLException e) {
						throw e;
					}
				}
				// The chosen entry's settings are copied into the properties before the transport
				// is built, and then the entry is removed so that a later failover open() cannot
				// pick it again.
				if (alternateServers != null && alternateServers.size() > chosen) {
					try {
						applyServerEndpoint(zooKeeperClient, alternateServers.get(chosen));
						alternateServers.remove(chosen);
					} catch (SQLException e) {
						throw exceptions.wrapException(e);
					}
				}
				
			} 
    		// the preferred CLI Service specified by the user
			protocolVersion = ProtocolVersion.QE_HIVE_CLI_SERVICE_PROTOCOL_V6; // default
			// A numeric CliServiceProtocol selects the ProtocolVersion with that ordinal.
			// Out-of-range numbers keep V6, and a non-numeric value throws NumberFormatException,
			// which the SQLException handler below does not catch.
			String version = connectionProperties.get("CliServiceProtocol");
			
			if (version != null && version.length() > 0) {
				int cliProtocolNum = Integer.parseInt(version);
				// First make sure the version will be valid when trying to extract the version
				if (cliProtocolNum >= ProtocolVersion.values()[0].ordinal()
						&& cliProtocolNum < ProtocolVersion.values().length) {
					// Adjust version based on user input
					protocolVersion = ProtocolVersion.values()[cliProtocolNum];
				}
			}
			// Any protocol below V6 selects HIVE_SERVER2; V6 and above select HIVE_SERVER2C.
			serverType = protocolVersion.ordinal() < ProtocolVersion.QE_HIVE_CLI_SERVICE_PROTOCOL_V6.ordinal()
					? HiveServerVersion.HIVE_SERVER2 : HiveServerVersion.HIVE_SERVER2C;			
			String fetchSizeStr;

			fetchSizeStr = connectionProperties.getProperty(ARRAY_FETCH_SIZE_KEY_UPPER);
			// An empty arrayFetchSize counts as absent and gives 20000.
			fetchSize = (fetchSizeStr != null && fetchSizeStr.length() > 0)		
								 ? Integer.parseInt(fetchSizeStr) : DEFAULT_FETCH_SIZE;

			String schema = super.getCurrentSchemaName(); 
			// remove any backticks from the schema name
			int schemaLen = (null == schema) ? 0 : schema.length();
			// Strips one pair of enclosing backticks, so "`sales`" becomes "sales"; a lone "`" is
			// kept because the length must exceed 1.
			if (schemaLen > 1 && '`' == schema.charAt(0) && '`' == schema.charAt(schemaLen - 1)) {
				schema = schema.substring(1, schemaLen - 1);
				schemaLen -= 2;
			}
			// A null or empty schema, including "``" after stripping, falls back to "default",
			// which is the name the use statement below sends.
			schemaName = schemaLen > 0 ? schema : "default";
			impersonateUser = connectionProperties.getProperty(IMPERSONATE_USER_KEY_UPPER);				

			//constructing servicePrincipalName from servicePrincipalName option/properties or servername and serviceName
			String serverName = connectionProperties.get("servername");
        	// The principal is read after ZooKeeper discovery, so a principal rewritten by
        	// applyServerEndpoint takes effect here.
        	servicePrincipalName = connectionProperties.getProperty("servicePrincipalName", "");
        	// Without an explicit principal, it is built from the service name and server, for
        	// example "hive/node1"; with no server name it stays empty.
        	if (servicePrincipalName == null || servicePrincipalName.length() <= 0) {
				if (serverName != null && serverName.length() > 0) {
					servicePrincipalName = serviceName;
					servicePrincipalName+= "/";
					servicePrincipalName+= serverName;
				} else { 
					servicePrincipalName = "";
				}
        	}

			// Make service connection.
			boolean useHttp = FLAG_OFF;
			// HTTP is used only for non-Impala servers whose transportMode equals http in any
			// letter case; everything else, including a missing setting, uses the socket
			// transport.
			if(!isImpala)
				useHttp = equalsIgnoreCase2(connectionProperties.getProperty(TRANSPORT_MODE_KEY_UPPER), TRANSPORT_HTTP_UPPER);

			if (useHttp)
				transport = new HttpTransport(connectionProperties, warnings, exceptions, this);
			else

				transport = new SocketConnection(connectionProperties, warnings, exceptions, this);
			
			int timeout = 0;

			// A missing or unparseable defaultNetworkTimeout leaves 0, and no socket timeout is
			// applied; this must follow transport creation because setNetworkTimeout does nothing
			// while transport is null.
			try {
				timeout = connectionProperties.getInt("defaultNetworkTimeout");
			} catch (Exception ne) {
			}
			// Set network timeout.
			if (timeout > 0) {
				try {
					setNetworkTimeout(timeout);
				} catch (IOException ioe) {
					throw exceptions.createException(ioe, "HY000", 7011);
				}
			}
			// establish a connection with the server so we can read the rest of the information
			statement = connection.createStatement();		
			

			// Unwraps the wrapper to reach the HoneycombStatement and its handler, which then
			// carries every server call that open() makes.
			serverProtocol = (((HoneycombStatement)((StatementWrapper)statement).getImplementation())).handler;
			
			
			// SASL handshakes run only over the socket transport. Kerberos goes first, then the
			// delegation token; Impala without authentication, or an active integrated mode, sends
			// nothing. Any other case hands the properties to the handler's configure step.
			if (!useHttp) {
				// We can now start communicating with the server
				if (kerberosAuth) {
					if (isImpala) integratedAuthActive = true;
					authenticateKerberos(transport, (Server2Operation)serverProtocol, statement);
				} else if (delegationToken != null) {
					try {
						authenticateDigest(transport, (Server2Operation)serverProtocol, statement, new PackedFieldDecoder(delegationToken));
					} catch (IOException e) {
						throw new SQLException(e);
					}
                } else if (impalaNoneAuth || integratedAuthActive) {
                } else { 
					serverProtocol.configure(connectionProperties);        		             
				}
				// check that authentication succeeded
				boolean ok = false;
				try {
					if (delegationToken != null || impalaNoneAuth) {
						ok = true;
					} else {
						ok = serverProtocol.isResultReady();
					}
				} catch (SQLException e) {
					// An HY000 error with code 1001 during the readiness check is reported as
					// driver error 7011; every other failure is rethrown unchanged.
					if (e.getSQLState().equals("HY000") && e.getErrorCode() == 1001) {
						throw exceptions.getException(7011);
					}
					throw e;
				}
			}
			// Fixed after authentication, and the same value is later handed to the SqlRewriter.
			transport.maxRetries = 9;
			// Once the handshake has finished, the Kerberos context or the DIGEST-MD5 client is
			// wrapped as a security layer on the handler; a failure while wrapping the SASL client
			// is rethrown as a wrapped SQLException.
			if (!useHttp) {
				if (kerberosAuth) {
					((Server2Operation)serverProtocol).enableSecurity(new SaslQopWrapper(gssContext));
					// Clears the Impala flag that authenticateKerberos set on its first send, so
					// preservesBufferLayout returns false after the handshake.
					if (isImpala) secureChannelActive = FLAG_OFF;
				} else if (saslClient != null) {
					try {
						((Server2Operation)serverProtocol).enableSecurity(new SaslQopWrapper(saslClient));
					} catch (Exception e) {
						throw exceptions.wrapException(e);
					}
				} 
			}
			impalaMode = isImpala; 	
			// Clears any leftover handshake replies before the first real SQL, so the use
			// statement's results are read cleanly.
			serverProtocol.clearResults();
			try {
				// The schema name is sent between backticks; on failure, error 7008 names the
				// schema and chains the server's exception behind it.
				serverProtocol.executeSql("use `"+schemaName+ "`");
			} catch (SQLException se) {
				SQLException e = exceptions.createException(7008, new String[] {schemaName});
				e.setNextException(se);
				throw e;
			}

			// read the server version and product name
			if (!((Server2Operation)serverProtocol).reader.endOfData) {
				((Server2Operation)serverProtocol).reader.streamClosed = FLAG_ON_C;
				// The version and product name are read only while the reader has not reached end
				// of data; otherwise serverVersion and serverProductName keep their defaults.
				serverVersion = ((Server2Operation)serverProtocol).getInfo(18); 
				serverProductName = ((Server2Operation)serverProtocol).getInfo(17);		
			} 
			// reset the reader flags so that everything works correctly
			((Server2Operation)serverProtocol).reader.streamClosed = FLAG_OFF;
			((Server2Operation)serverProtocol).reader.endOfData = FLAG_OFF;			
			
			// make sure the Spark/Hive Product name is consistent
			if (isSparkServer()) {
	    		// A Spark product name on a non-Spark connection fails the open with 7010, while a
	    		// Spark connection to a server that does not report Spark only gets warning 7009.
	    		if (!isSpark) {
	    			throw exceptions.getException(7010);
	    		}
			} else {
	    		if (isSpark) {
	    			warnings.addWarning(7009);
	    		}
			}
			// Precedence: Spark always uses QUERY; otherwise CATALOGMODE decides, with unknown
			// values staying MIXED; failing that, USENATIVECATALOGFUNCTIONS gives NATIVE for TRUE
			// and QUERY for any other value; with neither property the mode is MIXED.
			catalogMode = CatalogMode.MIXED; // default

			if (isSpark) {
				catalogMode = CatalogMode.QUERY;		
			} else {
				final String cma = connectionProperties.getProperty("CATALOGMODE");
				if (null == cma) {
					// see if the old native functions flag is appropriate
					final String ncf = connectionProperties.getProperty("USENATIVECATALOGFUNCTIONS");
					if (null != ncf) {
						// if the value is TRUE, then we are NATIVE, otherwise we are QUERY
						if (equalsIgnoreCase2(ncf, "TRUE")) {
							catalogMode = CatalogMode.NATIVE;
						} else {
							catalogMode = CatalogMode.QUERY;
						}
					}
				} else {
					if (equalsIgnoreCase2(cma, "NATIVE")) {
						catalogMode = CatalogMode.NATIVE;	
					} else if (equalsIgnoreCase2(cma, "QUERY")) {
						catalogMode = CatalogMode.QUERY;
					} // else, it is MIXED anyway
				}
			}			
			
			// Only a Spark connection with EnableCrossJoin set to enable or disable sends a set
			// statement; any failure of that statement is ignored, and the open goes on.
			crossJoinSetting = "server"; // no SQL statement will be sent unless we are talking to Spark 

			if (isSpark) {
				String crossJoinMode = null;
				String enableCrossJoin = connectionProperties.getProperty("ENABLECROSSJOIN");
				if (equalsIgnoreCase2(enableCrossJoin, CROSS_JOIN_ENABLE.toUpperCase())) {
					crossJoinSetting = CROSS_JOIN_ENABLE;
					crossJoinMode = "true";
				} else if (equalsIgnoreCase2(enableCrossJoin, CROSS_JOIN_DISABLE.toUpperCase())) {
					crossJoinSetting = CROSS_JOIN_DISABLE;
					crossJoinMode = "false";
				} 
				if (null != crossJoinMode) {
					// do not fuss too much if the request succeeds or fails
					try {
						serverProtocol.executeSql("set spark.sql.crossJoin.enabled = "+crossJoinMode);								
					} catch (SQLException e) {
					}
				}
			}

			// Only TRANSACTIONMODE=ignore enables commit and rollback; any other or missing value
			// keeps transactions unsupported.
			transactionMode = equalsIgnoreCase2(connectionProperties.getProperty("TRANSACTIONMODE"), "IGNORE") ? TRANSACTION_ISOLATION_ACTIVE
					: TRANSACTION_ISOLATION_NONE;
			
			// The describe types default to VARCHAR and VARBINARY, and switch to the LONG types
			// only when the property names them exactly in any letter case.
			stringDescribeSqlType = equalsIgnoreCase2(connectionProperties.getProperty("STRINGDESCRIBETYPE"), "LONGVARCHAR")
											? Types.LONGVARCHAR : Types.VARCHAR;
			
			binaryDescribeSqlType = equalsIgnoreCase2(connectionProperties.getProperty(BINARY_DESCRIBE_KEY_UPPER), BINARY_DESCRIBE_LONGVARBINARY.toUpperCase())
					? Types.LONGVARBINARY : Types.VARBINARY;		
			useCurrentSchema = equalsIgnoreCase2(connectionProperties.getProperty("USECURRENTSCHEMA"), "TRUE");

			removeColumnQualifiers = equalsIgnoreCase2(connectionProperties.getProperty("REMOVECOLUMNQUALIFIERS"), "TRUE");

			// The parser stays on unless the property is FALSE; the other flags below default to
			// off and turn on only for their named value.
			sqlParserEnabled = ! equalsIgnoreCase2(connectionProperties.getProperty("ENABLESQLPARSER"), "FALSE");

			nullBehaviorString = equalsIgnoreCase2(connectionProperties.getProperty("NULLBEHAVIOR"), "STRING");

			sendBinaryAsBase64 = equalsIgnoreCase2(connectionProperties.getProperty("SENDBINARYASBASE64"), "TRUE");

			extendedShowTables = equalsIgnoreCase2(connectionProperties.getProperty("EXTENDEDSHOWTABLES"), "TRUE");

			// Marks the open as complete; the remaining steps read local settings and version
			// data, plus one network step, closing the ZooKeeper client.
			openIncomplete = false;

			// maximum number of characters read for string columns
			String value = connectionProperties.get("MAXSTRINGSIZE");
            // A positive MAXSTRINGSIZE replaces the default; parse errors and non-positive numbers
            // are ignored.
            try {
                if (value != null && value.length() > 0) {
                    int size = Integer.parseInt(value);

                    if (size > 0) {
                        maxStringSize = size;
                    }
                }
            } catch (Exception ne) {
            }

			// maximum number of bytes read for binary columns
	        value = connectionProperties.get("maxBinarySize");
	        // Same rule for maxBinarySize: only a positive parsed number replaces the maximum.
	        try {
	            if (value != null && value.length() > 0) {
	                int size = (Integer.parseInt(value));
	                if (size > 0) {
	                    maxBinarySize = size;
	                }
	            }
	        } catch (Exception ne) {
	        }		

			// parse the serverVersion so that we can make some decisions based on it 
			parseServerVersion();

			// An absent or empty batchMechanism, or multiRowInsert in any letter case, selects
			// multi-row inserts; nativeBatch or any other value turns them off.
			String batchMechanismKey = connectionProperties.getProperty(BATCH_MECHANISM_KEY_UPPER);
			multiRowInsert = batchMechanismKey == null
					|| batchMechanismKey.length() == 0
					|| batchMechanismKey.equalsIgnoreCase(BATCH_MULTI_ROW_VALUE);

			supportsArrayBinding = FLAG_ON_A; // default
			value = connectionProperties.get("arrayInsertSize");
			arrayInsertSize = (value != null && value.length() > 0)
							? Integer.parseInt(value)
							: DEFAULT_FETCH_SIZE; // default

			// Every capability is reset here before the product and version branches, so features
			// depend only on the branches below.
			supportsFetchOrientation = FLAG_OFF;
			supportsRowSetLimit = FLAG_OFF;
			supportsSessionHandle = FLAG_OFF;
			supportsAsyncMetadata = FLAG_OFF;
			supportsProtocolV6 = (protocolVersion.compareTo(ProtocolVersion.QE_HIVE_CLI_SERVICE_PROTOCOL_V6) >= 0);
			semanticLevel = RewriteOptions.AliasMode.NONE;

			// Spark 2 and later gets async execution, while earlier Spark keeps plain execution,
			// loses protocol V6 and gets SIMPLE aliasing, or FULL for exactly 1.2. No Spark
			// version uses array binding.
			if (isSpark) {
				supportsAsyncMetadata = FLAG_ON_A;
				supportsFetchOrientation = FLAG_ON_A;
				supportsSessionHandle = FLAG_ON_A;
				if (versionMajor >= 2) {
					asyncExecute = FLAG_ON_A;
				} else {
					semanticLevel = RewriteOptions.AliasMode.SIMPLE;
					if (versionMajor == 1 && versionMinor == 2) {
						semanticLevel = RewriteOptions.AliasMode.FULL;
					}	
					supportsProtocolV6 = FLAG_OFF;
				}
				supportsArrayBinding = FLAG_OFF;
			} else if (isImpala) {		
				// Impala never uses protocol V6. Major 2 and later gets fetch orientation, row set
				// limits and session handles; 1.4 and later 1.x versions get fetch orientation
				// only.
				supportsProtocolV6 = FLAG_OFF;
				if (versionMajor >= 2) {
					supportsFetchOrientation = FLAG_ON_A;
					supportsRowSetLimit = FLAG_ON_A;
					supportsSessionHandle = FLAG_ON_A;
				} else if (versionMajor == 1 && versionMinor > 3) {	
					supportsFetchOrientation = FLAG_ON_A;
				} else if (versionMajor < 1 || 0 == versionMinor) {
		   			// Reached for major 0 or version 1.0, which lose array binding; 1.1 to 1.3
		   			// keep it.
		   			supportsArrayBinding = FLAG_OFF;
		   		} 
			} else { 
				// Hive with major 1 or more turns on every capability and async execution, and
				// versions 1.0 to 1.2 also use SIMPLE aliasing.
				if (versionMajor  > 0) {
					supportsFetchOrientation = FLAG_ON_A;
					supportsRowSetLimit = FLAG_ON_A;
					supportsSessionHandle = FLAG_ON_A;
					supportsAsyncMetadata = FLAG_ON_A;
					asyncExecute = FLAG_ON_A;
					if (versionMajor == 1 && versionMinor <= 2) {
						semanticLevel = RewriteOptions.AliasMode.SIMPLE;
					}
				} else {
					// For Hive 0.x, including the unparsed default of 0.0, minor 12 or more adds
					// fetch orientation, session handles and async metadata, minor 13 or more adds
					// row set limits, and minor 11 adds fetch orientation only.
					semanticLevel = RewriteOptions.AliasMode.SIMPLE;
					if (versionMinor > 11) {
						supportsFetchOrientation = FLAG_ON_A;
						supportsSessionHandle = FLAG_ON_A;
						supportsAsyncMetadata = FLAG_ON_A;
						if (versionMinor > 12) {
							supportsRowSetLimit = FLAG_ON_A;
						}
					} else if (versionMinor > 10) {
						supportsFetchOrientation = FLAG_ON_A;
					}
		   			// Array binding needs Hive 0.14 or later within the 0.x line, so 0.13 and
		   			// below, and the default 0.0, lose it.
		   			if (versionMajor < 0 || versionMinor < 14) {
		   				supportsArrayBinding = FLAG_OFF;
		   			}
				}			
			}

			// the user can override whether asynchronous execution is used
			value = connectionProperties.get("useAsyncExecute");
			// Any value other than true in any letter case turns async execution off, even when
			// the version enabled it.
			if (null != value) {
				asyncExecute = value.equalsIgnoreCase("true");				 
			}

			// users can fiddle with the polling delay, but it is only effective if we are using Async functions
			if (asyncExecute) {
				// A non-numeric delay throws NumberFormatException out of open().
				value = connectionProperties.get("asyncPollDelayInterval");
				if (value !=null && value.length() > 0) {
					asyncPollDelayInterval = Long.parseLong(value);					
				}
			}			
			// once we have the version information, we can discard the zooKeeper connections 
			if (connection.zooKeeperEnabled) {
				// The ZooKeeper client is needed only until the chosen endpoint's settings and
				// version data are in, so it is closed here.
				zooKeeperClient.close();			
			}	

			// The metadata provider and rewriter are built last because they read capability flags
			// and the schema set above.
			metaDataProvider = new HoneycombDatabaseMetaData(this);	
			formatter = new SqlRewriter(new RewriteOptions().enabled(sqlParserEnabled).crossJoin(isImpala)
					.serverVersion(transport.maxRetries).stripSchema(removeColumnQualifiers).
					tableOnly(supportsArrayBinding).aliasMode(semanticLevel));
			
		} catch (SQLException se) {
			// On any SQLException the first statement is closed, and a failure while closing is
			// ignored so that the original exception is rethrown; unchecked exceptions skip this
			// cleanup.
			if (statement != null) {
				// close the statement we were using
				try { 
					statement.close(); 
				} catch (SQLException ignore) {
				}
			}
			throw se;
		}
	}
	
	/** 
	 * isSparkServer - Checks for a Spark Server
	 */
	private boolean isSparkServer() {
		// Case-sensitive check on the reported product name; with the default product name it
		// returns false.
		if (serverProductName.indexOf("Spark") != -1)
			return true;
		return false;
	}

	/**
	 * getCurrentSchemaName - returns the schema selected at connect time
	 */
	@Override
	public String getCurrentSchemaName() {
		// After open() this is never empty, because open() substitutes "default" for a missing
		// schema.
		return schemaName;
	}

	/**
	 * close - Allow user to explicitly close a connection
	 */
	@Override
	public void close() throws SQLException {

		// Failures while closing the statement or flushing the handler are swallowed so that the
		// transport still gets closed; only a Kerberos cleanup failure is rethrown, wrapped.
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
			} 
			statement = null;
		}
		if (serverProtocol != null) {
			try {
				serverProtocol.flush();
			} catch (SQLException e) {
			}
		}
		if (transport != null) {
			transport.close();
			transport = null;
		}
		if (null != gssContext) {
			try {
				gssContext.cleanup();
			} catch (ConversionException ce) {
				throw exceptions.wrapException(ce);
			}
		}
	} 


	@Override
	protected void validateOpen() throws SQLException {
		return;
	}


	@Override
	protected void resetSession() throws SQLException {
		return;
	}

	/**
	 * checkTransactionSupport - this generically checks whether the connection
	 * is in a mode which supports explicit commit and rollback if it isn't a
	 * SQLException is thrown
	 */
	@Override
	protected void checkTransactionSupport() throws SQLException {
		// With the default noTransactions mode, commit and rollback fail with 7004 and SQL state
		// 25000.
		if (TRANSACTION_ISOLATION_NONE == transactionMode) {
			throw exceptions.createException(7004, "25000");
		}
	}


	@Override
	protected void closeTransport() throws SQLException {
	}

    /**
     * createFunctionTranslator - create the instance for us 
     */
    @Override
    public FunctionTranslator createFunctionTranslator() throws SQLException {
        return new HiveFunctionTranslator(this);
    }

    /**
     * createCommandHandler - create the correct command handler for this type of
     * accessor.
     */
    @Override
    public CommandHandler createCommandHandler(int code, BufferOptions bo) {
        // Codes 160 to 170 map to this driver's own value accessors; any other code goes to the
        // superclass.
        CommandHandler handler = null;
        
        switch (code) {
        case 160:
            handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.StreamingStringValue(this, bo);
            break;

        case 161:
            handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.IntegerValue(this, bo);
            break;

        case 162:
            handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.NumberValue(this, bo);
            break;
 
        case 163:
        	handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.ShortValue(this, bo);
        	break;
        	
        case 164:
        	handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BitValue(this, bo);
        	break;

        case 165:
        	handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.LongValue(this, bo);
        	break; 

        case 166:
            handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.FloatValue(this, bo);
            break;
            
        case 167:
        	handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BooleanAccessor(this, bo);
        	break;

        case 168:
            handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.TimestampStringValue(this, bo);
            break;
            
        case 169:
        	handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BlobAccessor(this, bo); 
        	break;
       
      case 170:
      	handler = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.DoubleValue(this, bo);
      	break;
        default:
            handler = super.createCommandHandler(code, bo);
            break;            
        }
        return handler;
    }


    /**
     * createBulkLoadObject - create the bulk load object for this connection
     */
    @Override
    public DDBulkLoad createBulkLoadObject() throws SQLException {
    	// Builds a fresh bulk load object for the underlying connection on each call.
    	return new BulkLoadImpl(connection)	; 	
    }

	/**
	 * This function returns the transaction isolation level of the current connection 
	 * 
	 * @return the transaction isolation level of the current connection.
	 * 
	 * @throws SQLException
	 */
	@Override
	protected int getTransactionIsolation() throws SQLException {
		// noTransactions reports TRANSACTION_NONE; ignore mode reports
		// TRANSACTION_READ_UNCOMMITTED.
		return (transactionMode == TRANSACTION_ISOLATION_NONE) ? Connection.TRANSACTION_NONE : Connection.TRANSACTION_READ_UNCOMMITTED;
	}


	/**
	 * This function sets the transaction isolation level of the connection.
	 * 
	 * @param level
	 *            The new transaction isolation level for the connection.
	 * 
	 * @throws SQLException
	 */
	@Override
	protected void setTransactionIsolation(int level) throws SQLException {

		// This driver does not support isolation levels.
		// If this call is for the same isolation
		// perform no op.
		if (getTransactionIsolation() != level) {
			// Only the level already reported is accepted. With the default mode, TRANSACTION_NONE
			// passes and TRANSACTION_READ_COMMITTED fails with 7003 and state HY024.
			throw exceptions.createException(7003, "HY024");
		}
	}
	

	/**
	 * Returns the socket associated with this connection.
	 * 
	 * @return The socket for this connection.
	 */
	@Override
	public Socket getTransportSocket() {
		// Needs an open connection, because close() sets transport to null.
		return transport.getSocket();
	}


	//
	// these simply indicate whether the server supports a batching mechanism
	//

	@Override
	public boolean isBatchSupported() { return FLAG_ON_A; } 

    @Override
    public void setNetworkTimeout(int value) throws IOException {
    	// Does nothing while no transport exists, which is why open() sets the timeout only after
    	// creating one.
    	if (transport != null) {
    		transport.setSocketTimeout(value);
    	} 
    }

	@Override
	public void applyProperties(Properties info) throws SQLException {
	}
	
	
    @Override
    public String getAttribute(String attributeName) throws SQLException {
        return null;
    }

    @Override
    public void setAttribute(String attributeName, Object attributeValue)
    throws SQLException {
    }
    
    @Override
    protected String[] getSupportedClientOptions() {
    	return null;
    }

    @Override
    public boolean supportsPrepareStatement() { 
    	return FLAG_ON_A; 
    }
							
    //
    // We do not support catalogs
    //
    @Override
    protected String getCatalog() throws SQLException {
        return null;
    }

	//
	// every driver has to know what protocol the major version is in
	// 
    @Override
    public int getProtocolVersion() { return 3; }

    @Override
    public void mergeProperties(BaseConnectionProperties localProperties, BaseConnectionProperties extraProperties) 
			throws SQLException {
		super.mergeProperties(localProperties, extraProperties);
	}

	//
	// Every driver gets to define specific properties
	//
    @Override
    protected boolean supportsProperty(String column, String value) throws SQLException {
    	return FLAG_OFF;
    }
    /**
     * Returns a new HiveBulkLoad each call, which getSchemaInfoFactory passes on as the type info
     * provider.
     */
    public HiveBulkLoad getSchemaInfo() {
    	 return new HiveBulkLoad(this);
    }


	@Override
	public String toNativeSql(String sql) {
		// Rewrites against the schema chosen at open time, so unqualified names resolve against
		// that schema.
		return formatter.rewrite(sql, schemaName);
	}

	/** 
	 * applyDefaultOrderByLimit - Sets a default limit specified by a client 
	 */
	@Override
	public void applyDefaultOrderByLimit(BaseConnectionProperties ctx, 
			BaseConnection connection, BaseExceptions exceptions) throws SQLException {
		String value;
		// A value that does not parse is ignored, and the limit keeps its previous value,
		// initially -1.
		value = ctx.get("defaultOrderByLimit");
		if (value != null && value.length() > 0) {
			try {
				defaultOrderByLimit = Integer.valueOf(value);
			} catch (Exception e) {				
			}
		} 
	}


	@Override
	protected void setClientApplicationName(String value) throws SQLException {}

	@Override
	protected void setClientUser(String value) throws SQLException {}

	@Override
	protected void setClientHostName(String value) throws SQLException {}

	@Override
	protected void setClientAccountingInfo(String value) throws SQLException {}
	
	@Override
	public boolean supportsTransactions() { return FLAG_ON_A; }

	@Override
	public boolean supportsNamedParameters() { return FLAG_OFF; }

	@Override
	public void reset() throws SQLException {}

	@Override
	protected boolean supportsReauthentication() { return FLAG_OFF; } 

	@Override
	public boolean isStreamingSupported() { return FLAG_OFF; }

	@Override
	public boolean isAsyncExecuteEnabled() {
		return asyncExecute;
	}

	@Override
	public boolean supportsProbeBindDescribe() { return FLAG_OFF; }


	@Override
	protected boolean supportsSetCatalog() { return FLAG_ON_A; }

	//
	// Hive specific properties and methods
	//
	static final int HEADER_LENGTH = 5;
	
	 /**
	   * 
	   * SASL Constants
	   * 
	   */

	  static final int PHASE_INITIAL = 0;
	  static final int PHASE_CHALLENGE = 1;
	  static final int PHASE_RESPONSE = 2;
	  static final int PHASE_THIRD = 3;
	  static final int PHASE_FOURTH = 4;

      /**
       * Set by authenticateKerberos and later wrapped as the security layer in open(); close()
       * calls cleanup on it when present.
       */
      CryptoContext gssContext = null;
      /**
       * Set by authenticateDigest; when non-null, open() installs it as the security layer after
       * the handshake.
       */
      SaslClient saslClient;

      /**
       * The constructor lowercases these words and looks for them in toString(); the lowercased
       * forms also become serviceName.
       */
      static final char[] IMPALA_CHARS = { 'I', 'm', 'p', 'a', 'l', 'a' }; 
      static final char[] SPARK_CHARS = { 'S', 'p', 'a', 'r', 'k', 'S', 'Q', 'L' };

      public static final String IMPERSONATE_USER_KEY = "impersonateUser";
      /**
       * The upper-case key forms are used for property lookups in open(), while the mixed-case
       * forms name the properties in describeDriverProperties.
       */
      public static final String IMPERSONATE_USER_KEY_UPPER = IMPERSONATE_USER_KEY.toUpperCase();
  	  public static final String TRANSPORT_MODE_KEY = "transportMode";
      private static final String TRANSPORT_MODE_KEY_UPPER = TRANSPORT_MODE_KEY.toUpperCase();
      private static final String TRANSPORT_BINARY_VALUE = "binary";
      public static final String TRANSPORT_BINARY = TRANSPORT_BINARY_VALUE; 
      private static final String TRANSPORT_HTTP_VALUE = "http";
      private static final String TRANSPORT_HTTP_UPPER = TRANSPORT_HTTP_VALUE.toUpperCase();
      public static final String USER_AGENT_KEY = "UserAgent";
      public static final String HTTP_PATH_KEY = "httpPath";
      public static final String HTTP_PATH_KEY_UPPER = HTTP_PATH_KEY.toUpperCase();
      public static final String HTTP_PATH_DEFAULT = "cliservice";
      public static final String COOKIE_AUTH_KEY = "enableCookieAuthentication";
      public static final String COOKIE_AUTH_KEY_UPPER = COOKIE_AUTH_KEY.toUpperCase();
      public static final String COOKIE_NAME_KEY = "cookieName";
      public static final String COOKIE_NAME_KEY_UPPER = COOKIE_NAME_KEY.toUpperCase();
      public static final String COOKIE_NAME_DEFAULT = "hive.server2.auth";
      public static final String SESSION_COOKIE_NAME = "JSESSIONID";
      public static final String HADOOP_AUTH_COOKIE = "hadoop.auth";
      public static final String BATCH_MECHANISM_KEY = "batchMechanism"; 
      public static final String BATCH_MECHANISM_KEY_UPPER = BATCH_MECHANISM_KEY.toUpperCase();
      public static final String BATCH_NATIVE_VALUE = "nativeBatch";
      public static final String BATCH_MULTI_ROW_VALUE = "multiRowInsert"; 
      public static final String BATCH_MULTI_ROW_DEFAULT = BATCH_MULTI_ROW_VALUE;  
      public static final String VALIDATE_CERT_KEY_UPPER = "VALIDATESERVERCERTIFICATE";
      public static final String VALIDATE_CERT_KEY = "validateServerCertificate";
      public static final String ENCRYPTION_METHOD_KEY = "encryptionMethod";
      public static final String ENCRYPTION_NONE = "NoEncryption";
      public static final String ENCRYPTION_SSL = "SSL";
      public static final String ENCRYPTION_NONE_DEFAULT = ENCRYPTION_NONE;  

      public static final String BINARY_DESCRIBE_KEY = "binaryDescribeType"; 
	  public static final String BINARY_DESCRIBE_KEY_UPPER = BINARY_DESCRIBE_KEY.toUpperCase();
	  public static final String BINARY_DESCRIBE_VARBINARY = "varbinary";
	  public static final String BINARY_DESCRIBE_LONGVARBINARY = "longvarbinary";
	  public static final String BINARY_DESCRIBE_DEFAULT = BINARY_DESCRIBE_VARBINARY;
	  /**
	   * Replaced in open() only by a positive maxBinarySize value; read through getMaxBinarySize.
	   */
	  int maxBinarySize = MAX_INT_SIZE;
	  
	  public static final String MAX_BINARY_SIZE_KEY= "maxBinarySize"; 
	  public static final String MAX_BINARY_SIZE_KEY_UPPER = MAX_BINARY_SIZE_KEY.toUpperCase(); 
	  public static final int MAX_INT_LIMIT = MAX_INT_SIZE; 
	  public static final String CRYPTO_PROTOCOL_KEY_UPPER = "CRYPTOPROTOCOLVERSION"; 
	  public static final String AUTH_METHOD_KEY = "authenticationMethod";
	  public static final String AUTH_METHOD_KEY_UPPER = AUTH_METHOD_KEY.toUpperCase();
	  public static final String AUTH_KERBEROS = "kerberos";
	  public static final String AUTH_USER_PASSWORD = "useridpassword";
	  public static final String AUTH_DELEGATION_TOKEN = "delegationtoken";
	  public static final String AUTH_NONE = "none";
	  public static final String AUTH_DELEGATION_TOKEN_DEFAULT = AUTH_DELEGATION_TOKEN;
	  public static final String ARRAY_INSERT_SIZE_KEY = "arrayInsertSize";
	  public static final String ARRAY_INSERT_SIZE_KEY_UPPER = ARRAY_INSERT_SIZE_KEY.toUpperCase();
	  public static final String ARRAY_FETCH_SIZE_KEY = "arrayFetchSize";

	  public static final String ARRAY_FETCH_SIZE_KEY_UPPER = ARRAY_FETCH_SIZE_KEY.toUpperCase();

	  public static final String CATALOG_MODE_KEY_UPPER = "CATALOGMODE";
	  public static final String CATALOG_MODE_MIXED = "mixed";
	  public static final String CATALOG_MODE_QUERY = "query";
	  public static final String CATALOG_MODE_NATIVE = "native";
	  public static final String CROSS_JOIN_KEY = "EnableCrossJoin";
	  public static final String CROSS_JOIN_SERVER = "server";
	  public static final String CROSS_JOIN_ENABLE = "enable";
	  public static final String CROSS_JOIN_DISABLE = "disable";
	  public static final String SASL_QOP_KEY = "saslQOP";
	  
	  // server version information
	  public String serverVersion = "00.00.0000";	  // until we learn otherwise
	  /**
	   * Kept as the default when the server info is not read, in which case the Spark product
	   * check in open() sees a non-Spark server.
	   */
	  public String serverProductName = "ApacheHive";
	  // details about the version in a useful form
	  public int versionMajor;
	  /**
	   * Filled by parseServerVersion; these stay 0 for any component that is not parsed.
	   */
	  public int versionMinor;
	  public int versionPatch;
	  
	  // details for Zookeeper
	  boolean alternateServersLoaded = false;
	  /**
	   * Raw discovery entries; open() removes the entry it connects to, so later opens pick from
	   * the rest.
	   */
	  List<String> alternateServers = null;
	  ZooKeeperDiscovery zooKeeperClient;
	  /**
	   * Set only for Impala with Kerberos; open() then skips the configure step for that
	   * connection.
	   */
	  private boolean integratedAuthActive;
	  /**
	   * True while an Impala Kerberos handshake is in progress and cleared by open() once the
	   * security layer is on; preservesBufferLayout reports it.
	   */
	  private boolean secureChannelActive;
	  /**
	   * Set in open() for Impala with authenticationMethod none; it skips authentication and the
	   * readiness check and selects the Impala executor.
	   */
	  private boolean impalaNoneAuth;

	  private boolean impalaMode;
	  
	  PrintStream instrumentationStream;
	  public boolean sendBinaryAsBase64 = FLAG_OFF;

	/**
	 * Performs the Kerberos (GSSAPI) SASL handshake with the server.
	 */
	private void authenticateKerberos(BaseTransport transportConn, Server2Operation operation, Statement stmt)
			throws SQLException {
		// first SASL message header announcing the GSSAPI mechanism
		byte[] startHeader = {1, 0, 0, 0, 6, 71, 83, 83, 65, 80, 73, 2};
		// Status bytes for the later handshake messages: one header for the reply to the first
		// challenge and another for the final message.
		byte[] okHeader = {2};
		byte[] completeHeader = {5};
		int challengeLength = 0;
		try {
			// The JAAS login configuration name defaults to JDBC_DRIVER_01 when loginConfigName is
			// not set.
			String configName = connectionProperties.getProperty("loginConfigName", "JDBC_DRIVER_01");
			gssContext = KerberosUtils.createContext(servicePrincipalName, configName);
			gssContext.login();
			// For Hive only, saslQOP auth-conf asks for confidentiality and auth-int for
			// integrity; a GSSException while asking is ignored, and the handshake continues with
			// the defaults.
			if (!isImpala && !isSpark) {
				String qop = connectionProperties.getProperty(SASL_QOP_KEY);
				if ("auth-conf".equalsIgnoreCase(qop)) {
					try {
						gssContext.getGSSContext().requestConf(true);
					} catch (GSSException e) {
					}
				} else if ("auth-int".equalsIgnoreCase(qop)) {
					try {
						gssContext.getGSSContext().requestInteg(true);
					} catch (GSSException e) {
					}
				}
			}
			// With a null input, the context produces the first GSSAPI token, which is sent in
			// phase 1.
			byte[] initialToken = gssContext.initSecContext(null);
			int phase = 1;
			try {
				// The handshake runs with no socket timeout; an error while setting it is ignored.
				transportConn.setSocketTimeout(0);
			} catch (IOException e) {
			}
			// offset of the challenge data in the read buffer
			int offset = 5;
			// Phases: 1 sends the start header with the initial token, 2 answers the server's
			// first challenge, and 3 answers the second and ends the loop without reading a reply.
			// Phases 1 and 2 each need a reply whose status byte is 2 before moving on.
			while (phase < 4) {
				int length;
				byte[] payload;
				byte[] header;
				if (phase == 1) {
					length = initialToken.length;
					payload = initialToken;
					header = startHeader;
				} else {
					// Copies the challenge that follows the length header in the reader's buffer;
					// the offset is 0 when the reader already holds exactly the challenge bytes.
					byte[] challenge = new byte[challengeLength];
					System.arraycopy(operation.reader.readBuffer, offset, challenge, 0, challengeLength);
					payload = gssContext.processToken(challenge, challengeLength, 7);
					header = completeHeader;
					length = payload.length;
					if (phase == 2) {
						header = okHeader;
					} else if (phase == 3) {
						header = completeHeader;
					}
				}
				// Each message is the header bytes, the payload length and the payload, sent
				// through the handler's session channel.
				operation.sendSessionData(header, length, payload);
				// For Impala, buffer-layout preservation is switched on from the first send, so
				// the reader leaves unread token bytes in place.
				if (isImpala) secureChannelActive = true;
				if (phase != 3) {
					if (operation.readByteOrZero() == 2) {
						if (phase != 1 && phase != 2) {
							continue;
						}
						phase++;
						// The reply's length becomes the size of the next challenge; if it equals
						// the bytes currently buffered, the data starts at offset 0 rather than 5.
						challengeLength = operation.readAndSkipLength();
						if (challengeLength == operation.reader.bytesInReadBuffer) {
							offset = 0;
						}
						continue;
					}
					// Any reply status other than 2 closes the statement, the context and the
					// transport and fails with 7001.
					stmt.close();
					gssContext.cleanup();
					transportConn.close();
					throw exceptions.getException(7001);
				}
				// Phase 3's send is the last message, so the loop ends without waiting for a
				// reply.
				phase = 4;
			}
		} catch (ConversionException ce) {
			// On a Kerberos library failure, the context is cleaned up and set to null, so close()
			// does not clean it again; the transport is then closed and the failure rethrown
			// wrapped.
			stmt.close();
			if (null != gssContext) {
				try {
					gssContext.cleanup();
				} catch (ConversionException ignore) {
				}
				gssContext = null;
			}
			transportConn.close();
			throw exceptions.wrapException(ce);
		}
	}

	/**
	 * Performs the DIGEST-MD5 SASL handshake with the server using a delegation token.
	 */
	private void authenticateDigest(BaseTransport transportConn, Server2Operation operation, Statement stmt,
			final PackedFieldDecoder token) throws SQLException {
		// first SASL message announcing the DIGEST-MD5 mechanism
		byte[] startMessage = {1, 0, 0, 0, 10, 68, 73, 71, 69, 83, 84, 45, 77, 68, 53};
		// Holds the client's latest answer; after the loop it must be null, which is the result of
		// the final challenge evaluation.
		byte[] response = new byte[0];
		int phase = 1;
		try {
			// The saslQOP property is passed to the SASL client as its quality-of-protection
			// setting.
			String qop = connectionProperties.getProperty(SASL_QOP_KEY);
			HashMap<String, String> saslProperties = new HashMap<>();
			saslProperties.put("javax.security.sasl.qop", qop);
			// DIGEST-MD5 client with no authorization id or protocol and server name "default";
			// credentials come from the decoded delegation token through the callback handler.
			saslClient = Sasl.createSaslClient(new String[] {"DIGEST-MD5"}, null, null, "default", saslProperties,
					new CallbackHandler() {
						@Override
						public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
							for (Callback callback : callbacks) {
								// The identifier goes in as the name and the password as Base64
								// characters. A realm callback takes its offered default, realm
								// choice callbacks are passed over, and any other callback type
								// fails the handshake.
								if (!(callback instanceof RealmChoiceCallback)) {
									if (callback instanceof NameCallback) {
										((NameCallback) callback).setName(token.getFirstAsBase64());
									} else if (callback instanceof PasswordCallback) {
										((PasswordCallback) callback).setPassword(token.getSecondAsBase64Chars());
									} else {
										if (!(callback instanceof RealmCallback)) {
											throw new UnsupportedCallbackException(callback,
													"Unrecognized SASL client callback " + callback.getClass());
										}
										RealmCallback realmCallback = (RealmCallback) callback;
										realmCallback.setText(realmCallback.getDefaultText());
									}
								}
							}
						}
					});
		} catch (SaslException e) {
			throw exceptions.wrapException(e);
		}
		operation.sendHandleData(startMessage);
		// Phase 1 expects status 2 and answers the challenge with a type-5 message. Phase 2
		// expects status 5 and only evaluates the server's final data, sending nothing.
		while (2 >= phase) {
			byte status = operation.readByteOrZero();
			if (status == (phase == 1 ? 2 : 5)) {
				int length = operation.readAndSkipLength();
				byte[] challenge = new byte[length];
				System.arraycopy(operation.reader.readBuffer, 5, challenge, 0, length);
				try {
					response = saslClient.evaluateChallenge(challenge);
				} catch (SaslException e) {
					throw exceptions.wrapException(e);
				}
				if (phase == 1) {
					operation.sendTypedBytes((byte) 5, response);
				}
				phase++;
				continue;
			}
			String message = null;
			// Status 3 carries a server error text that is reported through 7022; any other
			// unexpected status gives 7001. The statement and transport are closed first in both
			// cases.
			if (status == 3) {
				int length = operation.readAndSkipLength();
				byte[] messageBytes = new byte[length];
				System.arraycopy(operation.reader.readBuffer, 5, messageBytes, 0, length);
				message = new String(messageBytes);
			}
			stmt.close();
			transportConn.close();
			if (message != null) {
				throw exceptions.createException(7022, new String[] {message});
			}
			throw exceptions.getException(7001);
		}
		// the exchange must be complete, with no further response to send
		if (response != null) {
			stmt.close();
			transportConn.close();
			throw exceptions.getException(7001);
		}
	}

	@Override
	protected String getDelegationToken(String owner, String renewer) throws SQLException {
		// For Hive, token requests go through the handler of the statement created in open(), so
		// they need an open, unclosed connection; Impala and Spark defer to the superclass.
		if (!isImpala && !isSpark) {
			return ((HoneycombStatement)((StatementWrapper)statement).getImplementation()).handler.getDelegationToken(owner, renewer);
		}
		return super.getDelegationToken(owner, renewer);
	}

	@Override
	protected void cancelDelegationToken(String tokenString) throws SQLException {
		if (!isImpala && !isSpark) {
			((HoneycombStatement)((StatementWrapper)statement).getImplementation()).handler.cancelDelegationToken(tokenString);
		} else {
			super.cancelDelegationToken(tokenString);
		}
	}

	@Override
	protected void renewDelegationToken(String tokenString) throws SQLException {
		if (!isImpala && !isSpark) {
			((HoneycombStatement)((StatementWrapper)statement).getImplementation()).handler.renewDelegationToken(tokenString);
		} else {
			super.renewDelegationToken(tokenString);
		}
	}

	public int getMaxStringSize() {
		return maxStringSize;
	}

	public int getMaxBinarySize() {
		return maxBinarySize;
	}

	/**
	 * Loads the chosen discovery entry and copies its host and port into both the parent
	 * connection's properties and this connection's own properties. Encryption, transport mode,
	 * HTTP path and authentication method are copied only when the entry provides them.
	 */
	private void applyServerEndpoint(ZooKeeperDiscovery zkClient, String serverEndPoint) throws SQLException {
		zkClient.loadConfig(serverEndPoint);
		String authMech = zkClient.getAuthenticationMethod();
		String enMethod = zkClient.getEncryptionMethod();
		String tMode = zkClient.getTransportMode();
		String httpPath = zkClient.getHttpPath();
		String host = zkClient.getHost();
		String port = zkClient.getPort();
		BaseConnectionProperties config = connection.getConnectionProperties();
		config.put("servername", host);
		config.put("portnumber", port);
		connectionProperties.put("servername", host);
		connectionProperties.put("portnumber", port);
		if (enMethod != null) {
			connectionProperties.put("encryptionMethod", enMethod);
		}
		if (tMode != null) {
			connectionProperties.put(TRANSPORT_MODE_KEY_UPPER, tMode);
			// The HTTP path is copied only when the entry's transport mode is http in any letter
			// case.
			if (tMode.equalsIgnoreCase(HiveConnection.TRANSPORT_HTTP_VALUE) && httpPath != null) {
				connectionProperties.put(HiveConnection.HTTP_PATH_KEY_UPPER, httpPath);
			}		
		}
		if (authMech != null) {
			connectionProperties.put("authenticationMethod", authMech);
			String spn = zkClient.getServicePrincipalName();
			// The entry's principal replaces the configured one only for the exactly spelled
			// "kerberos" method.
			if (authMech.equals("kerberos") && spn != null) {
				connectionProperties.put("servicePrincipalName", spn);
			}
		}
		// if the servicePrincipalName has the wildcard (_HOST), replace it with the host returned by
		// ZooKeeper, and rebuild the property in the form "service/host@realm"
		String principal = connectionProperties.get("servicePrincipalName");
		if (principal != null && !principal.isEmpty()) {
			String[] principalSplit = principal.split("/");
			if (principalSplit.length > 1) {
				String principalReal = null;
				String principalHost = host;
				String principalService = principalSplit[0];
				principalSplit = principalSplit[1].split("@");
				if (principalSplit.length > 1) {
					principalReal = principalSplit[1];
				}
				if (!principalSplit[0].equals("_HOST")) {
					principalHost = principalSplit[0];
				}
				principal = principalService + '/' + principalHost + (principalReal != null ? "@" + principalReal : "");
				connectionProperties.put("servicePrincipalName", principal);
			}
		}
	}

	public boolean isIntegratedAuthActive() {
		return integratedAuthActive;
	}

	public boolean isSecureChannelActive() {
		return secureChannelActive;
	}

	public boolean isImpalaNoneAuth() {
		return impalaNoneAuth;
	}

	/** While the Impala Kerberos handshake runs, its tokens are read in place, so the reader keeps unread bytes where they are. */
	public boolean preservesBufferLayout() {
		// Reads the same flag that authenticateKerberos sets for Impala and open() clears once the
		// security layer is installed.
		return secureChannelActive;
	}

	/** A SASL mechanism that may add a security layer (GSSAPI or DIGEST-MD5) is in use. */
	public boolean isSaslEnabled() {
		// delegationToken is non-null only after open() found the delegationToken method and its
		// token property.
		return kerberosAuth || delegationToken != null;
	}

	/** No integrity or confidentiality layer is asked for, so frames carry plain data. */
	public boolean isAuthOnlyQop() {
		String qop = connectionProperties.getProperty(SASL_QOP_KEY);
		// An unset saslQOP counts as auth-only; auth-int and auth-conf do not.
		return qop == null || "auth".equalsIgnoreCase(qop);
	}

	/** Socket messages travel in 4-byte length frames; HTTP bodies do not. */
	public boolean isFramedTransport() {
		// Only the HTTP transport is unframed; SocketConnection counts as framed.
		return !(transport instanceof HttpTransport);
	}

	public boolean isImpalaMode() {
		// Copied from isImpala near the end of open(), so it reads false before then.
		return impalaMode;
	}

	public PrintStream getInstrumentationStream(String filename) {
		// Created once per connection: later calls return the same stream and ignore their
		// filename argument.
		if (instrumentationStream == null) {
			try {
				String tmpDir = System.getProperty("java.io.tmpdir");
				System.out.println("Instrumented driver in progress. Please obtain output in directory " + tmpDir);
				File tmpDirFile = new File(tmpDir);
				if (!tmpDirFile.exists()) {
					if (!tmpDirFile.mkdirs()) {
						throw new ConversionException(1047).toException();
					}
				}			
				// The filename is the temp file prefix in the default temporary directory; a
				// prefix shorter than three characters makes createTempFile throw, which falls
				// back to System.out.
				File tmpFile = File.createTempFile(filename, null, null);
				instrumentationStream = new PrintStream(tmpFile);
			} catch (Exception e) {
				System.out.println("An unexpected error occured in getPrintStreamForInstrumentation(): "+e.getMessage());
				System.out.println("Sending instrumented output to System.out.");
				// Any failure in creating the file or directory sends instrumentation to standard
				// output from then on.
				instrumentationStream = System.out;
			}
		}
		return instrumentationStream;
	}

    /**
     * getSchemaInfoFactory - returns the schema information for this connection
     */
    @Override
    public TypeInfoProvider getSchemaInfoFactory() {
        // Delegates to getSchemaInfo, so every call yields a new HiveBulkLoad.
        return getSchemaInfo();
    }

}
