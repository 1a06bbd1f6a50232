package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.ddtek.portal.api.LoggerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.SocketConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DataSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultSetReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaReport;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ParameterDef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser.SqlExpression;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolService;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ByteOutputBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.FileOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.FileSystemProvider;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnReference;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.EntityExpression;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.OrderByKey;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ArrayConstants;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Transliterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ByteBufferConstants;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.CompressedMessage;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BSONRequest;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonElement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonSortKey;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonCommand;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonStringElement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;

public class MongoDBSession extends RestSession implements ConnectionContext, SchemaToolService {

    /**
     * Reusable buffers for String, Byte, etc. without having to reallocate.
     */
    private char[] charBuffer = ArrayConstants.EMPTY_CHAR_ARRAY;
    private byte[] byteBuffer = ByteBufferConstants.EMPTY_BYTE_ARRAY;

    /**
     * String builder for query text etc
     */
    private StringBuilder stringBuilder= new StringBuilder(2048);

    /**
     * Connection to native database
     */
    protected BSONRequest bsonRequest;

    /**
     * Connection to native database through wire protocol.
     */
    private Authenticator wireSession;

    /**
     * Detected replica set information
     */
    private MongoDBServerInfo serverInfo;

    @Override
    public ExceptionFactory createError()
    {
        return new MongoDBError(getLogBuilder());
    }

    /**
     * Replica set handler, set when a replica set name is known.
     */
    private MongoDBReplicaSet replicaSet;

    /**
     * Buffer where the native command for the last query is stored.
     */
    private ByteOutputBuffer nativeCommandBuffer;

    /**
     * Handle to the expression generator.
     */
    private MongoDBExpressionGenerator expressionGenerator;

    /**
     * Controls if OP_MSG is always enabled
     */
    private boolean opMsgEnabled;

    /**
     * Statistics
     */
    private MongoDBStats mongoStats;

    private boolean statsEnabled;

    /**
     * Random number generator
     */
    private SecureRandom secureRandom;

    /**
     * Separator to use between words in embedded columns names
     */
    private String complexFieldSeparator;

    private int columnDiscoverySampleSize;

    private int columnDiscoveryArrayLimit;

    private double defaultVarcharSizeDouble;

    private boolean defaultVarcharSizeMultiplier;

    private int minVarcharSize;

    private int maxVarcharSize;

    private String leadingUnderscoreReplacement;

    private String schemaFormat;

    MongoDBSchemaFilters schemaFilters;

    private boolean uppercaseIdentifiers;

    private String readPreference;

    /**
     * "$readPreference" document, set when the selected node is a shard controller.
     */
    public BsonCommand readPreferenceCommand;

    public BsonCommand secondaryCommand;

    /**
     * True if the driver should use OP_MSG, false otherwise.
     */
    public boolean useOpMsg() {
        return opMsgEnabled;
    }

    /**
     * Returns the compressor used to compress/decompress messages.
     * Returns null while it is not known whether authentication is used,
     * or when no compressor type is set.
     *
     * @return the compressor used to compress/decompress messages.
     */
    public CompressedMessage getCompressor() {
        // No compressor is handed out until usesAuth has been determined, and type 0 means none.
        // The instance is created once and then reused.
        if (usesAuth == null) {
            return null;
        }
        if (compressorType == 0) {
            return null;
        }
        if (compressor == null) {
            compressor = new CompressedMessage();
        }
        return compressor;
    }

    /**
     * the compressor used to compress/decompress messages.
     */
    CompressedMessage compressor;

    public void setCompressorType(byte compressorType)
    {
        this.compressorType = compressorType;
    }

    public byte getCompressorType()
    {
        return compressorType;
    }

    /**
     *  compressor type
     */
    public byte compressorType = 0;

    public boolean checkedFlag = false;

    /**
     * Does the MongoDB instance require authentication or not.
     */
    private Boolean usesAuth = null;

    /**
     * Database that authentication was performed against.
     */
    String authDatabase;

    /**
     * Support list of sasl mechanisms.
     */
    private HashSet<String> saslMechanisms;

    public void addSupportedSaslMechanism(String mechanism)
    {
        if (null == saslMechanisms) {
            saslMechanisms = new HashSet<>();
        }
        saslMechanisms.add(mechanism);
    }

    public boolean isSaslMechanismSupported(String mechanism)
    {
        return saslMechanisms == null ? false : saslMechanisms.contains(mechanism);
    }

    public boolean anySaslSupportedMechanisms()
    {
        // This and saslMechanismSupported both return true only for a non-empty set.
        return ((saslMechanisms != null) && (saslMechanisms.size() > 0));
    }

    public boolean saslMechanismSupported()
    {
        if(saslMechanisms==null)
            return false;
        return !saslMechanisms.isEmpty();
    }

    private boolean closing = false;


    /**
     * count of web service fetch requests.
     */
    public long webServiceFetchCount;

    /**
     * count of web service calls.
     */
    public int webServiceCallCount2;

    /**
     * count of web service orderBy, skip and limit calls.
     */
    private int webServiceOrderByCount2, webServiceSkipCount2, webServiceLimitCount2;

    private boolean initialized = false;

    /**
     * Class for converting timestamps, dates, times for different database
     * versions.
     */
    private final MongoDBFormat formatter;

    /**
     * True once a connection was opened through simpleOpen(); open() then
     * reuses it instead of establishing a new server connection.
     */
    private boolean simpleOpened;

    @Override
    public boolean getAdditiveOnlyRefreshMap() {
    	return true;
    }


    /**
     * Create a new session
     *
     * @param dl a reference to the driver api
     * @param ioProvider passed on to the base session
     * @param options Merged set of connection and session options.
     * @param sessionOptions_ Unmerged session options.
     * @param metaCache Meta data cache
     */
    public MongoDBSession(DriverApiBase dl, ResultContext ioProvider,
            ConnectionOptions options, ConnectionOptions sessionOptions_, MetaDatabase metaCache) {
        super(dl, ioProvider, options, sessionOptions_, metaCache);
        
        // These are defaults until open(), which replaces uppercaseIdentifiers from configuration.
        complexFieldSeparator = "_";
        uppercaseIdentifiers = true;
        mongoStats= new MongoDBStats();
        replicaSet=null;
        formatter= new MongoDBFormat(this);
    }

    BSONRequest getBSONRequest()
    {
        return bsonRequest;
    }

    LoggerAPI getLogger()
    {
        return getLogBuilder();
    }


    /**
     * Create a simple open session, without channel pooling, etc applied.
     *
     * @param serverName The name of the server to connect to
     * @param portNumber The port number to connect to
     * @return A new BSONRequest object
     */
    protected BSONRequest simpleOpen(String serverName, int portNumber) throws PhoenixException {
        SocketConnection connection = new SocketConnection(this, serverName, portNumber, 0);
        // The flag is set even when called from open(). A later open() then reuses this connection
        // instead of connecting again, until close() resets it.
        simpleOpened= true;
        return new BSONRequest(this, connection);
    }
    
    @Override
    public ConnectionOptions getSessionOptions() {
        return getOptions();
    }

    /**
     * Create a simple open session, without channel pooling, etc applied.
     *
     * @param hostPort String of format &lt;serverHost&gt;:&lt;portNumber&gt;
     * @return A new BSONRequest object
     */
    public BSONRequest simpleOpen(String hostPort) {
        // hostPort must contain a colon, and hp[1] is parsed as the port. For example,
        // "hostA:27017" opens hostA on port 27017.
        String[] hp= hostPort.split(":");
        return simpleOpen(hp[0], Integer.parseInt(hp[1]));
    }

    /**
     * Open the session
     *
    */
    @Override
    public void open() {
        // Order matters here. The connection must exist before server info is read, read
        // preference may swap the connection, and the authenticator must use the final one.
        // authDatabase is known only after setupNativeDatabaseAccess, so the replica set receives
        // it last.
        ConnectionOptions cfg= getConfigOptions();
        
        if(this.logBuilder.isLoggable(Level.FINE)) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("sessionOptions", getSessionOptions().toLogString());
            this.logBuilder.log(Level.FINE, "MongoDBSession.open");
        }
        
        // Save relevant configuration for ApertureDS in member variables
        columnDiscoverySampleSize       = cfg.getInt("ColumnDiscoverySampleSize");
        columnDiscoveryArrayLimit       = cfg.getInt("ColumnDiscoveryArrayLimit");
        uppercaseIdentifiers            = cfg.getBoolean("UppercaseIdentifiers");
        defaultVarcharSizeDouble        = cfg.getDouble("DefaultVarcharSizeDouble");
        defaultVarcharSizeMultiplier    = cfg.getBoolean("DefaultVarcharSizeMultiplier");
        minVarcharSize                  = cfg.getInt("MinVarcharSize");
        maxVarcharSize                  = cfg.getInt("MaxVarcharSize");
        leadingUnderscoreReplacement    = cfg.getString("LeadingUnderscoreReplacement");
        schemaFormat                    = cfg.getString("SchemaFormat");
        String schemaFilter             = cfg.getString("SchemaFilter");
        schemaFilters= new MongoDBSchemaFilters(this,
                schemaFilter == null ? "" : schemaFilter);

        if(!simpleOpened)
            bsonRequest= establishServerConnection(
                    getSessionOptions().getString("servername"),
                    getSessionOptions().getInt("portnumber"), this.logBuilder);

        this.serverInfo = new MongoDBServerInfo();
        this.determineReplicaSetInfo(this.serverInfo);


        // Wire version 14 and above always uses OP_MSG, and below 6 never does. From 6 to 13 the
        // UseMongoOpMsg option decides.
        if (serverInfo.getMaxWireVersion() >= 14) {
            this.opMsgEnabled = true;
        } else if (serverInfo.getMaxWireVersion() < 6) {
            this.opMsgEnabled = false;
        } else { // in between, OP_MSG use is configurable
            this.opMsgEnabled = this.getOptions().getBoolean("UseMongoOpMsg");
        }

        String replicaSetName = BoolUtils.nullToEmpty(getSessionOptions().getString("ReplicaSetName"));
        
        // DNS lookup of the set name runs only when no ReplicaSetName is configured. A name it
        // returns is then checked just like a configured one.
        if(replicaSetName.isEmpty() && getSessionOptions().getBoolean("EnableDNSLookup"))
	        {try {
                if(this.logBuilder.isLoggable(Level.FINE)) {
                    logBuilder.startLogMessage();
                    logBuilder.addLogPair("startTime", System.currentTimeMillis());
                    this.logBuilder.log(Level.FINE, "MongoDBDnsLookup.lookupReplicaSetName");
                }

                replicaSetName = MongoDBDnsLookup.lookupReplicaSetName(getSessionOptions().getString("servername"), this.logBuilder);
            } finally  {
                if(this.logBuilder.isLoggable(Level.FINE)) {
                    logBuilder.startLogMessage();
                    logBuilder.addLogPair("endTime", System.currentTimeMillis());
                    this.logBuilder.log(Level.FINE, "MongoDBDnsLookup.lookupReplicaSetName");
                }
            }
        }
        if(!replicaSetName.isEmpty())
        {
        	String mongoReplicaSetName = BoolUtils.nullToEmpty(serverInfo.getReplicaSetName());
        	
            // The comparison ignores case. A node that reports no set name compares as "", so it
            // fails any non-empty expected name with 10220.
            if(!replicaSetName.equalsIgnoreCase(mongoReplicaSetName)) {
                throw ExceptionFactory.newException(null, null, 10220, new Object[] {replicaSetName, mongoReplicaSetName});
            }
            int retries=getSessionOptions().getInt("MaxPrimaryNodeDiscoveryAttempts");
            replicaSet= new MongoDBReplicaSet(this);
            replicaSet.setMaxRetries(retries);
        }

        handleReadPreference();

        // Created only after handleReadPreference, which may close the first connection and
        // replace bsonRequest with one to another node. Building it earlier would tie
        // authentication to a connection that may already be closed.
        this.wireSession = Authenticator.create(this, bsonRequest.connection);

        // Setup Mongo DB Native access.
        setupNativeDatabaseAccess();
        serverInfo.determineDatabaseVersion(bsonRequest);
        if(replicaSet!=null) {
            replicaSet.setAuthenticationDatabase(authDatabase);
        }
        // metaMap may be null. The database version is pushed to the metadata only when it exists.
        if(metaMap!=null) {
            ((MongoDBMetaData)super.metaMap.getNativeAdapter()).setDatabaseVersion(
                    serverInfo.getDatabaseVersion());
        }
    }

    /**
     * Determines whether the mongo server the session is connecting to is part of a replica set.
     * @param serverInfo Object to store the server information retrieved through the {@link MongoDBServerInfo#determineReplicaSetInfo(BSONRequest bsonRequest) determineReplicaSetInfo} call
     */
    protected void determineReplicaSetInfo(MongoDBServerInfo serverInfo) {
        try {
            serverInfo.determineReplicaSetInfo(this.bsonRequest);
        } catch(PhoenixException ee) {
            // retrySSL always throws. When encryptionMethod is not "SSL" and the server sent no
            // data, it raises 10221. Otherwise it rethrows the original error, and that same
            // no-data message is then turned into 10223 here.
            try {
                this.retrySSL(ee);
            } catch (PhoenixException se) {
                if(se.getMessage().equals("No more data available to read.")) {
                    throw ExceptionFactory.newException(null, null, 10223);
                }
                throw se;
            }
        }
    }

    /**
     * Establishes a connection to the server that the mongo session will be working with.
     * @param serverName Name of the server to connect to (without port number)
     * @param portNumber Number of the port the server uses
     * @param logBuilder LoggerAPI used for logging
     * @return Request object used to send messages to the server
     */
    protected BSONRequest establishServerConnection(String serverName, Integer portNumber, LoggerAPI logBuilder) {
        String[] serviceList = null;
        
        // If session option "EnableDNSLookup" is set, attempt to look up the servername in DNS via SRV records
        if(getSessionOptions().getBoolean("EnableDNSLookup"))
        {
        	try {
                if(logBuilder.isLoggable(Level.FINE)) {
                    logBuilder.startLogMessage();
                    logBuilder.addLogPair("startTime", System.currentTimeMillis());
                    logBuilder.log(Level.FINE, "MongoDBSession.lookupMongoService");
                }

                serviceList = this.lookupMongoService(serverName, logBuilder);
            } finally  {
                if(logBuilder.isLoggable(Level.FINE)) {
                    logBuilder.startLogMessage();
                    logBuilder.addLogPair("endTime", System.currentTimeMillis());
                    logBuilder.addLogPair("services", serviceList);
                    logBuilder.log(Level.FINE, "MongoDBSession.lookupMongoService");
                }
            }
        }

        // Services are tried in order. Error 11008 moves to the next entry, but on the last entry
        // it raises 10222 listing every service. Any other error is rethrown. So the configured
        // host and port below are used only when lookup is off or returns null or an empty array.
        if(serviceList != null) {
            // Attempt to connect via a service
            for(int i = 0; i < serviceList.length; i++) {
                // Service strings are in the format of "hostname:port"
                String[] socketInfo = serviceList[i].split(":");

                try {
                    return this.simpleOpen(socketInfo[0], Integer.parseInt(socketInfo[1]));
                } catch(PhoenixException pe) {
                    if(logBuilder.isLoggable(Level.FINE)) {
                        logBuilder.startLogMessage();
                        logBuilder.addLogPair("serviceAddress", serviceList[i]);
                        logBuilder.addException(pe, true);
                        logBuilder.log(Level.FINE, "MongoDBSession.lookupMongoService");
                    }

                    // If socket connection error (11008), ignore and continue, unless it was last service in array, in which case throw User exception
                    if(pe.getCode() == 11008) {
                        if(i == serviceList.length-1) {
                            throw ExceptionFactory.newException(10222, new Object[] {Arrays.toString(serviceList)});
                        }
                    } else {
                        throw pe;
                    }
                }
            }
        } 
        // serviceList is null || serviceList is not null and AND return didn't happen in loop
        // Attempt to connect via server host:port in session config
        return (this).simpleOpen(serverName, portNumber.intValue());
    }

    /**
     * Rewrites servicePrincipalName for the node being connected, and server must be "host:port".
     * An empty SPN becomes "mongodb/host". Otherwise everything up to and including the first '/'
     * is kept and the host part is replaced, so "svc/old" with "hostA:27017" gives "svc/hostA".
     */
    private void updateKerberosSPN(String server) throws PhoenixException {
        String servicePrinciple = getOptions().getString("servicePrincipalName");
        int colonIndex = server.indexOf(':');

        if(colonIndex < 0) {
            throw getError().connectionError("Mongo node name is not in host:port format");
        }

        if(null == servicePrinciple || 0 == servicePrinciple.length()) {
            try {
                getOptions().setString("servicePrincipalName", "mongodb/" + server.substring(0, colonIndex));
            } catch (PropertyTypeException p) {
                throw ExceptionFactory.propertyTypeException(p);
            }
        }else {
            int lastSlash = servicePrinciple.indexOf('/');

            if(lastSlash < 0) {
                throw getError().connectionError("Service Principle Name has invalid syntax. No service name found");
            }
            

            // update the service Principal, keeping the service name, but replacing the host part with the server
            try {
                getOptions().setString("servicePrincipalName", servicePrinciple.substring(0, lastSlash+1) + server.substring(0, colonIndex));
            } catch (PropertyTypeException p) {
                throw ExceptionFactory.propertyTypeException(p);
            }
        }
    }

    public String[] lookupMongoService(String serverName, LoggerAPI logBuilder) {
        return MongoDBDnsLookup.lookupService("mongodb", "tcp", serverName, logBuilder);
    }

    private void retrySSL(PhoenixException pe) {
        if(!"SSL".equals(getOptions().getString("encryptionMethod")) && pe.getMessage().equals("No more data available to read."))
        {
            throw ExceptionFactory.newException(null, null, 10221);
        }
        throw pe;
    }

    public String getReadPreferenceString()
    {
        return this.readPreference;
    }

    /**
     * Picks a node that satisfies the ReadPreference option. If the connected node is already a
     * best match, nothing changes. Otherwise up to five nodes are tried. A best match replaces the
     * current connection and ends the search. An acceptable node is kept only while no connection
     * is held. When the first node was acceptable it stays as the fallback, so later acceptable
     * nodes are closed. Throws when no connection remains.
     */
    private void handleReadPreference() throws PhoenixException
    {
        boolean useKerberos = getOptions().getString("AuthenticationMethod").equalsIgnoreCase("kerberos");
        int readPref = getSessionOptions().getInt("ReadPreference");
        readPreference = getSessionOptions().getString("ReadPreference");
        // The ReadPreference string must have at least one character. Only its first character is
        // lowered, so "AbcDef" becomes "abcDef".
        char[] upperCase = readPreference.toCharArray();
        upperCase[0] = Character.toLowerCase(upperCase[0]);
        readPreference = new String(upperCase);
        int match;
        match = matchesReadPreference(this.serverInfo, readPref);
        if(bestMatch(match)) {
            return;
        } else {
            // A node that cannot serve the preference is closed now and not kept as a fallback, so
            // bsonRequest stays null until a later attempt succeeds.
            if(cannotBeUsed(match)) {
                this.bsonRequest.connection.close();
                this.bsonRequest = null;
            }
            int tries = 5;
            boolean primaryAttempted = false;
            String targetServer;
            MongoDBServerInfo tryInfo = new MongoDBServerInfo();

            for(int i = 0; i < tries; ++i) {
                // Preference 1 targets the primary and every other value targets a secondary node.
                // When no target is known, the primary is tried once instead, and a second missing
                // target stops the loop.
                targetServer = readPref == 1
                        ? this.serverInfo.getPrimary()
                        : this.serverInfo.getSecondaryNode();
                if(null == targetServer) {
                    if(primaryAttempted) {
                        break;
                    } else {
                        targetServer = this.serverInfo.getPrimary();
                        primaryAttempted = true;
                    }
                }
                BSONRequest br = null;
                try {
                    br = this.simpleOpen(targetServer);

                    if(useKerberos)
                    {
                        updateKerberosSPN(targetServer);
                    }
                    br.populateServerInfo(tryInfo);
                    match = matchesReadPreference(tryInfo, readPref);
                    if(bestMatch(match)){
                        if(null != bsonRequest)
                        {
                            bsonRequest.connection.close();
                        }
                        bsonRequest = br;
                        this.serverInfo = tryInfo;
                        break;
                    } else if(null == bsonRequest && acceptable(match)){
                        bsonRequest = br;
                        this.serverInfo = tryInfo;
                        // A fresh info object is needed because the kept one now belongs to
                        // serverInfo. Reusing it would let the next populateServerInfo overwrite
                        // the chosen node's details.
                        tryInfo = new MongoDBServerInfo();
                    } else {
                        br.connection.close();
                    }
                }
                catch(Exception e) {
                    if(null != br && br != bsonRequest) {
                        br.connection.close();
                    }
                    continue;// just try the next active node
                }
            }
            if(null == bsonRequest )
            {
                throw getError().noNodeForReadPreferenceException(this.readPreference);
            }
            // Reached only when the first node was not a best match. A shard controller then gets
            // a "$readPreference" document carrying the lowered mode string.
            if(this.serverInfo.isShardController())
            {
                readPreferenceCommand = new BsonCommand("$readPreference");
                readPreferenceCommand.add(new BsonStringElement("mode", readPreference));
            }
        }
    }

    /**
     * Get the numeric result of matching a server
     * @param serverInfo The info for the server to match
     * @param targetPreference The target read preference
     * @return 1 for best match, 0 for acceptable match, and -1 for no match
    */
    static int matchesReadPreference(MongoDBServerInfo serverInfo, int targetPreference){
        // Preference 1 accepts only a primary. 2 prefers a primary and accepts a secondary. 3
        // accepts only a secondary. 4 prefers a secondary and accepts a primary. Any other value
        // treats primary and secondary alike as best matches. A node that is neither gives -1.
        if(targetPreference == 1|| targetPreference == 2)
        {
            if(serverInfo.isPrimary())
                return 1;
            if(serverInfo.isSecondary()&&targetPreference!=1)
                return 0;
        }
        else if(targetPreference == 3 ||targetPreference==4)
        {
            if(serverInfo.isSecondary())
                return 1;
            if(serverInfo.isPrimary()&&targetPreference!=3)
                return 0;
        }
        else
        {
            if(serverInfo.isPrimary()||serverInfo.isSecondary())
                return 1;
        }
        return -1;
    }

    /**
     * @param match Match result
     * @return true if the match result indicates a best match
     */
    static boolean bestMatch(int match) {
        return match > 0;
    }

    /**
     * @param match Match result
     * @return true if the match result indicates an acceptable match
     */
    static boolean acceptable(int match) {
        return match >= 0;
    }

    /**
     * @param match Match result
     * @return true if the match result indicates that the node cannot be used (due to configuration or server settings). The node is not eligible to be stored as the fallback to match in the case that no best match is found.
     */
    static boolean cannotBeUsed(int match) {
        return match < 0;
    }

    /**
    * Turn on all information for Mongo native access
    * 
    */
    private void setupNativeDatabaseAccess()
    {
        // calculateUsesAuth must set usesAuth before the check below. That check unboxes it, so a
        // null value throws NullPointerException.
        LoggerAPI logBuilder = this.logBuilder;
        // Determine if authentication being used or not.
        this.bsonRequest.calculateUsesAuth("admin");

        // Get configuration settings.
        String connectDatabaseName = getSessionOptions().getSchemaName().toUpperCase();

        // Determine id authentication will be used or not.
        if (this.usesAuth) {
            // Authentication required to login we should have a user and password
            // to continue.
            int authenticationMethod = getSessionOptions().getInt("AuthenticationMethod");

            // Method 15 is rejected whenever the server requires authentication.
            if (authenticationMethod == 15) {
                throw ExceptionFactory.newException(this.logBuilder, null, 10225);
            }

            if(logBuilder.isLoggable(Level.FINER)) {
                logBuilder.log(Level.FINER, "MongoDBSession.setupNativeDatabaseAccess", "AUTH: Authentication Enabled.");
            }

            String requestedUser = getSessionOptions().getString("User");
            // A user of exactly "USER" counts as no user, the same as null or empty.
            boolean hasUser = requestedUser !=null && requestedUser.length() > 0 && !"USER".equals(requestedUser);

            boolean hasPassword = false;

            if (hasUser) {
                // The password is read only when a user is present, so hasPassword stays false
                // without one.
                char[] password = getSessionOptions().getCharArray("Password");
                hasPassword = password!=null && password.length > 0;

            }

            // Method 4 may go on without a user or password. Every other method needs both.
            if(authenticationMethod != 4 && (!hasUser || !hasPassword)) {
                throw this.getError().
                        bsonError("Authentication is required for this server. Please make sure to provide a username and password when AuthenticationMethod is '" + this.getOptions().getString("AuthenticationMethod") + "'", 18);
            }

            //  Authentication methods other than 0 use the $external database.
            if (authenticationMethod != 0) {
                // Every non-zero method authenticates against "$external", and any failure
                // propagates.
                this.authDatabase = "$external";

                this.authenticate(this.authDatabase, this.wireSession);
            } else {
                // Try each of the following wire session databases until a successful authenticated is achieved.
                //
                // 1. Use the value of the AuthenticationDatabase connection property.
                //
                // 2. Use the value of the DatabaseName connection property.
                //
                // 3. Use the value 'admin'.
                //
                boolean authenticated = false;

                // Attempt authentication using the overriding authentication database value.
                this.authDatabase = getSessionOptions().getString("AuthenticationDatabase");

                // A failure against AuthenticationDatabase is not caught and ends the open. Only
                // the DatabaseName attempt falls through to "admin".
                if (!StringUtils.isNullOrEmpty(this.authDatabase)) {
                    this.authenticate(this.authDatabase, this.wireSession);
                    authenticated = true;
                }

                // Attempt authentication using the DatabaseName value.
                if (!authenticated) {
                    this.authDatabase = getSessionOptions().getString("DatabaseName");

                    if (!StringUtils.isNullOrEmpty(this.authDatabase)) {
                        try {
                            this.authenticate(this.authDatabase, this.wireSession);
                            authenticated = true;
                        } catch (Exception fe) {
                            logBuilder.log(Level.FINER, "MongoDBSession.setupNativeDatabaseAccess", "AUTH: Authentication failed against specified database value.");
                        }
                    }
                }

                // Attempt authentication using the default admin database value.
                if (!authenticated) {
                    // Last resort for method 0, and a failure here propagates.
                    this.authDatabase = "admin";

                    this.authenticate(this.authDatabase, this.wireSession);
                }
            }
        } else {
            if (logBuilder.isLoggable(Level.FINER)) {
                this.logBuilder.log(Level.FINER, "MongoDBSession.setupNativeDatabaseAccess", "AUTH: Authentication Disabled.");
            }

        }
    }

    public MongoDBServerInfo getServerInfo()
    {
        return this.serverInfo;
    }

    /**
    * Close the session.
    *
    */
    @Override
    public void close()
    {
        // Requires the connection made by open(). Resetting the flag makes the next open() connect
        // again.
        this.bsonRequest.connection.close();
        simpleOpened= false;
    }

    private ColumnMeta typeOverride= null;

    @Override
    public ColumnMeta getTypeOverride(MetaField column)
    {
        if ( column.getNativeTypeId() != MongoDBTypeFactory.STRING.getNativeTypeId() )
            return null;
        if(typeOverride==null){
            typeOverride = new ColumnMeta(MongoDBTypeFactory.LONG_VARCHAR.getNativeTypeId());
        }

        // Only string columns whose length is exactly 16777204 are reported as LONG_VARCHAR. All
        // such columns share one ColumnMeta instance.
        return ((column.getLength() == 16777204) ? typeOverride : null );
    }

    public String getComplexFieldSeparator()
    {
        return complexFieldSeparator;
    }

    @Override
    public boolean canPushdownTruncateTable(TableMeta table)
    {
        // Only non-nested tables can be truncated on the server.
        return !table.isNested();
    }

    @Override
    public int truncateTable(TableMeta table)
    {
        return bsonRequest.executeStatement(table);
    }

    @Override
    public boolean canPushFullWhereFilter(NestedSelect selectNode, QueryNode predicateExpression)
    {
        // look up disable condition push down flag
        int mode = this.getOptions().getInt("WhereClauseHandlingMode");

        // WhereClauseHandlingMode 0 turns off filter push-down entirely. Any other mode is handed
        // to the generator.
        if (mode == 0)
        {
            return false;
        }

        //  Cannot push down filters on complex fields at the
        //  top level.
        ColumnMetadata2 colMeta = predicateExpression.getColumnMeta();

        // A top-level predicate on a jsonified column is never pushed.
        if ( ( colMeta != null ) && ( colMeta.getColumn() != null ) ) {
            if ( colMeta.getColumn().isJsonified() )
                return false;
        }

        boolean allPushedDown = false;
        BsonElement conditionDocument = null;
        // One generator is shared by all push-down checks. Each check sets its own mode before
        // use, so no mode may be assumed from an earlier call.
        if(expressionGenerator==null) {
            expressionGenerator= new MongoDBExpressionGenerator(this);
        }
        expressionGenerator.setMode(mode);

        expressionGenerator.generateExpression(predicateExpression, 0);
        conditionDocument = expressionGenerator.getBSONForExpression();

        if (conditionDocument != null) {
            // The document must be strictly smaller than the server's maximum BSON object size. A
            // larger one is dropped and the filter stays on the client side.
            if(conditionDocument.getLength()<serverInfo.getMaxBSONObjSize()) {
                allPushedDown = expressionGenerator.allConditionsPushedDown();
            }
            else {
                conditionDocument = null;
            }
        }


        if (allPushedDown) {
            // set bson where clause document into querynode
            MongoDBQueryPushDownInfo pushDownInfo = (MongoDBQueryPushDownInfo) selectNode.getUserData();
            if (pushDownInfo == null) {
                pushDownInfo = new MongoDBQueryPushDownInfo();
                selectNode.setUserData(pushDownInfo);
            }
            pushDownInfo.setBSONWhereCondition(conditionDocument);
        } else {
            // Clearing user data discards every push-down decision stored on the node so far, not
            // only the filter.
            selectNode.setUserData(null);
        }

        return allPushedDown;
    }

    @Override
    public boolean canPushAggregates(NestedSelect selectNode, QueryNode[] aggExprs)
    {
        // Any selected column whose meta path includes an array blocks aggregate push-down.
        for( ColumnMetadata2 column : selectNode.columns){
            if(column.getMetaPath().containsType(DataType.ARRAY)){
                return false;
            }
        }

        // With no expressions the loop never runs, so the result is false and user data is
        // cleared.
        int cnt = aggExprs.length;
        boolean allPushedDown = false;
        BsonElement[] generateColumns;
        if(expressionGenerator==null) {
            expressionGenerator = new MongoDBExpressionGenerator(this);
        }
        expressionGenerator.setMode(0);


        generateColumns = new BsonElement[cnt];
        allPushedDown = false;

        //  Generate the aggregation function column specifications.
        for (int eye = 0; eye < cnt; eye += 1) {
            // The second argument names the clause being generated. In this class it is 0 for
            // WHERE, 1 for GROUP BY, 2 for aggregates and 3 for HAVING.
            expressionGenerator.generateExpression(aggExprs[eye], 2);

            BsonElement doc = expressionGenerator.getBSONForExpression();
            // A null document, or one at or above the size limit, stops the loop and aborts the
            // whole push-down.
            if (doc == null) {
                generateColumns = null;
                allPushedDown = false;
                break;
            }
            if(doc.getLength()<serverInfo.getMaxBSONObjSize()) {
                generateColumns[eye] = doc;
                allPushedDown = expressionGenerator.allConditionsPushedDown();
            }
            else
            {
                generateColumns = null;
                allPushedDown = false;
                break;
            }
        }

        if (allPushedDown) {
            // set bson columns into querynode
            MongoDBQueryPushDownInfo pushDownInfo = (MongoDBQueryPushDownInfo) selectNode.getUserData();
            if (pushDownInfo == null) {
                pushDownInfo = new MongoDBQueryPushDownInfo();
                selectNode.setUserData(pushDownInfo);
            }
            pushDownInfo.setBSONAggregates(generateColumns);
        } else {
            selectNode.setUserData(null);
        }

        return allPushedDown;
    }

    @Override
    public boolean canPushGroupBy(NestedSelect selectNode, QueryNode[] aggExprs)
    {
        boolean allPushedDown = false;
        int cnt = aggExprs.length;

        BsonElement[] generateColumns = new BsonElement[cnt];
        if(expressionGenerator==null) {
            expressionGenerator = new MongoDBExpressionGenerator(this);
        }
        // Group by and aggregates always run the generator in mode 0, unlike WHERE and HAVING,
        // which use the configured mode.
        expressionGenerator.setMode(0);

        allPushedDown = false;

        //  Generate the group by column specifications.
        for (int eye = 0; eye < cnt; eye += 1) {
            expressionGenerator.generateExpression(aggExprs[eye], 1);
            BsonElement doc = expressionGenerator.getBSONForExpression();
            if (doc == null) {
                generateColumns = null;
                allPushedDown = false;
                break;
            }
            if(doc.getLength()<serverInfo.getMaxBSONObjSize()) {
                allPushedDown = expressionGenerator.allConditionsPushedDown();
                generateColumns[eye] = expressionGenerator.getBSONForExpression();

            }
            else
            {
                generateColumns = null;
                allPushedDown = false;
                break;
            }
        }

        if (allPushedDown) {
            // set bson columns into querynode
            MongoDBQueryPushDownInfo pushDownInfo = (MongoDBQueryPushDownInfo) selectNode.getUserData();
            if (pushDownInfo == null) {
                pushDownInfo = new MongoDBQueryPushDownInfo();
                selectNode.setUserData(pushDownInfo);
            }
            pushDownInfo.setBSONGroupByColumns(generateColumns);
        } else {
            selectNode.setUserData(null);
        }

        return allPushedDown;
    }

    @Override
    public boolean canPushHaving(NestedSelect selectNode, QueryNode[] aggExprs, QueryNode predicateExpression)
    {
        // look up disable condition push down flag
        int mode = this.getOptions().getInt("WhereClauseHandlingMode");

        // This is the same gate as WHERE, so mode 0 keeps HAVING on the client side.
        if (mode == 0)
        {
            return false;
        }

        boolean allPushedDown = false;
        BsonElement conditionDocument = null;
        if(expressionGenerator==null) {
            expressionGenerator= new MongoDBExpressionGenerator(this);
        }
        expressionGenerator.setMode(mode);

        expressionGenerator.generateExpression(predicateExpression, 3);
        conditionDocument = expressionGenerator.getBSONForExpression();

        if (conditionDocument != null) {
            if(conditionDocument.getLength()<serverInfo.getMaxBSONObjSize()) {
                allPushedDown = expressionGenerator.allConditionsPushedDown();
            }
            else {
                conditionDocument = null;
            }
        }


        if (allPushedDown) {
            // set bson having clause document into querynode
            MongoDBQueryPushDownInfo pushDownInfo = (MongoDBQueryPushDownInfo) selectNode.getUserData();
            if (pushDownInfo == null) {
                pushDownInfo = new MongoDBQueryPushDownInfo();
                selectNode.setUserData(pushDownInfo);
            }
            pushDownInfo.setBSONHavingCondition(conditionDocument);
        } else {
            selectNode.setUserData(null);
        }

        return allPushedDown;
    }


    @Override
    public boolean setupServerEvaluation(NestedSelect selectNode)
    {
        TableMeta tableRef = selectNode.getTableMetadata();
        boolean useDelimiter = ((MongoDBMetaObject) tableRef.getMetaObject()).isNormalizedArray();
        int cnt = tableRef.getColumnCount();
        boolean [] usedCols = selectNode.getSqlTable().getUsedColumns();

        // Only columns the query uses are checked. On a normalized-array table, a used generated
        // column forces client evaluation.
        for (int i = 0; i < cnt; i += 1) {
            if (usedCols[i]) {
                MongoDBMetaField field = (MongoDBMetaField) tableRef.getColumn(i).getColumn();

                if (useDelimiter && field.isGenerated()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean canPushOrderBy(NestedSelect selectNode, SqlExpression[] keys)
    {
        int cnt = keys.length;

        BsonSortKey[] sortCns = new BsonSortKey[cnt];
        int eye;


        MongoDBQueryPushDownInfo pushDownInfo = (MongoDBQueryPushDownInfo) selectNode.getUserData();
        for (eye = 0; eye < cnt; eye += 1) {
            OrderByKey orderKey = (OrderByKey) keys[eye];
            // When a key has several expressions, each writes the same slot and the last one wins.
            for (SqlExpression right : orderKey.getExpressions()) {
                // Expressions of type 2 are treated as column references. Other types are allowed
                // only as entity expressions such as constants, which sort by their name.
                if (right.getType() != 2) {
                    String column;
                    int direction;

                    //  Could be a defined entity expression, such as a constant
                    if (right instanceof EntityExpression) {
                        column = ((EntityExpression) right).getName();

                        direction = orderKey.isDescending() ? -1 : 1;
                        sortCns[eye] = new BsonSortKey(column,direction);
                        continue;
                    }
                    // Rejecting returns without touching user data, so earlier push-down info
                    // stays on the node.
                    return false;
                }
                int column = ((ColumnReference) right).getColumnIndex();

                MongoDBMetaField field = (MongoDBMetaField) selectNode.getTableMetadata().getColumn(column).getColumn();

                //  Ordering on generated columns is left to the client side.
                if (field.isGenerated()) {
                    return false;
                }

                //  Ordering on jsonified fields is left to the client side.
                else if (field.isJsonified())
                    return false;

                // The simple name is preferred over the full name and is sorted under "_id". For
                // example, field "city" becomes "_id.city".
                String nativeName = field.getSimpleName();
                nativeName = nativeName == null ? field.getName() : nativeName;
                //mongo bson element name
                nativeName = "_id." + nativeName;

                int direction = orderKey.isDescending() ? -1 : 1;
                sortCns[eye] = new BsonSortKey(nativeName,direction);
            }
        }

        if (pushDownInfo == null) {
            pushDownInfo = new MongoDBQueryPushDownInfo();
            selectNode.setUserData(pushDownInfo);
        }
        pushDownInfo.setBSONSortConditions(sortCns);

        return true;
    }

    @Override
    public void pushSkipAndLimit(NestedSelect selectNode, int skip, int limit)
    {
        //  Tables with options take skip and limit directly; otherwise
        //  $skip and $limit clauses are set on the push-down info.

        MongoDBQueryPushDownInfo pushDownInfo = (MongoDBQueryPushDownInfo) selectNode.getUserData();
        if (pushDownInfo == null) {
            pushDownInfo = new MongoDBQueryPushDownInfo();
            selectNode.setUserData(pushDownInfo);
        }

        // Tables with options get skip and limit as plain numbers, even when they are 0 or
        // Integer.MAX_VALUE.
        if (selectNode.getTableMetadata().getOptions() != null) {
            pushDownInfo.setSkipAndLimit(skip, limit);
        } else {
            // A skip of 0 and a limit of Integer.MAX_VALUE mean no clause. Only other values add
            // $skip or $limit.
            if (skip > 0) {
                pushDownInfo.setBSONSkipClause(new BsonSortKey("$skip", skip));
            }
            if (limit < Integer.MAX_VALUE) {
                pushDownInfo.setBSONLimitClause(new BsonSortKey("$limit", limit));
            }
        }
    }


    /**
     * Execute a generic query.
     *
     * @param select The select tree to execute.
     * @param stmtHandle Native statement handle to associate this cursor with.
     * @param flags Controls producer characteristics
     *
     * @return The new record set.
     */
    @Override
    public RowCursor executeReader(NestedSelect select, long stmtHandle, boolean flags)
	{
        // A session without a connection raises error 9506.
        if(this.bsonRequest==null) {
            getError();
            throw ErrorFactory.error(9506);
        }

        LoggerAPI logBuilder = this.logBuilder;

    	if(logBuilder.isLoggable(Level.CONFIG)) {
    		logBuilder.log(Level.CONFIG, "MongoDBSession.query", "Enter");
    	}
    	MongoDBMetaObject itemMeta= (MongoDBMetaObject)
                select.getTableMetadata().getMetaObject();
		// Setup in preparation for building the native command.
    	BSONRequest request= new BSONRequest(this, 
    			this.bsonRequest.connection, statsEnabled? mongoStats: null);
    	// Each query gets its own BSONRequest on the shared connection. Statistics are collected
    	// only while ENABLE_STATS has turned them on.
    	int cursorId= request.executeQuery(select);

    	// The flat reader is used only when nothing was pushed down and no table path, column or
    	// child select needs nested access. Only the hierarchical reader is given the cursor id.
    	boolean usingOptimizedReader= !request.usesPushDown &&	!mustUseHierarchicalReader(select);

        if (usingOptimizedReader) {
        	if(logBuilder.isLoggable(Level.FINEST)) {
        	    logBuilder.log(Level.FINEST, "MongoDBSession.executeReader", "Using MongoDBTopReader reader.");
        	}
        	return new MongoDBTopReader(this, request, select);
        }
        if(logBuilder.isLoggable(Level.FINEST)) {
    	    logBuilder.log(Level.FINEST, "MongoDBSession.executeReader", "Using MongoDBReader reader.");
        }
    	MongoDBReader reader= new MongoDBReader(this, request, select);

    	reader.initialize(cursorId);
        return reader;
    }

    /**
     * Walks the entire table query tree to find columns at a level other than 1 (the top level),
     * jsonified columns and any subselects accessing embedded arrays. These need to go through the 
     * hierarchical reader mechanism in order to work. 
     * @param select The select tree to check.
     * @return true if the hierarchical reader must be used
     */
    private boolean mustUseHierarchicalReader(NestedSelect select)
    {
        LoggerAPI logBuilder = this.logBuilder;
        if(select.getTableMetadata().getMetaPath()!=null)
        {
            if(logBuilder.isLoggable(Level.FINEST)) {
                logBuilder.log(Level.FINEST, "MongoDBSession.executeReader",
                        "Found MongoDBTopReader incompatible table "+
                        select.getTableMetadata().getMetaPath());
            }
            return true;
        }
        for(ColumnMetadata2 column: select.columns) {
            if(column.getMetaPath().getDepth() >= 2) {
                if(logBuilder.isLoggable(Level.FINEST)) {
                    logBuilder.log(Level.FINEST, "MongoDBSession.executeReader",
                            "Found MongoDBTopReader incompatible column "+
                            column.getMetaPath());
                }
                return true;
            }
    		if(column.isJsonified()) {
    			if(logBuilder.isLoggable(Level.FINEST)) {
    			    logBuilder.log(Level.FINEST, "MongoDBSession.executeReader",
                            "Found MongoDBTopReader incompatible column "+
                            column.getMetaPath());
    			}
    			return true;
    		}
    	}
        // Child selects are checked recursively, so a nested child at any depth forces the
        // hierarchical reader.
        for(int i=0; i< select.getChildCount(); i+=1) {
        	if(mustUseHierarchicalReader(select.getChild(i))) {
        		return true;
        	}
        }
        return false;
    }

    private String generateNativeCommand(NestedSelect select, int targetDatabaseVersion, String uniqueToken)
    {
        if (nativeCommandBuffer == null) {
            nativeCommandBuffer = new ByteOutputBuffer(2048);
        }

        nativeCommandBuffer.getOutputStream();
        // Placeholder text; no native command is generated.
        String commandText= "garbage";

        return commandText;
    }

    @Override
    public boolean validateQuery(NestedSelect select) {
        // Queries with more than one child select are refused.
        if(select.getChildCount() > 1) {
            return false;
        }
        return true;
    }

    /**
     * Get the text of the native query if one will be used.
     *
     * @param select The select tree to generate the command for.
     * @return The text of the native command.
     */
    @Override
    public String getNativeCommandText(NestedSelect select)
    {

        return this.generateNativeCommand(select, 1, null);
    }

    private static final String GET_STATS_REPORT_NAME= "GET_STATS";

    private static final String ENABLE_STATS_REPORT_NAME= "ENABLE_STATS";

    @Override
    public ResultSetReader executeReport(MetaReport report, ParameterDef[] params,
                                           Object[] values)
            throws PhoenixException
    {
        String name= report.getName();
        ResultSetReader reader;
        // Report names are matched case-sensitively. Any name other than GET_STATS returns a
        // single "ok" status row.
        if(name.equals(GET_STATS_REPORT_NAME)) {
        	return mongoStats.getReader(statsEnabled);
        }else if((name.equals(ENABLE_STATS_REPORT_NAME))){
            // values[0] must be a Boolean, and a null value fails on unboxing.
            statsEnabled=(Boolean)values[0];
        }
    	MongoDBReportReader rreader= new MongoDBReportReader(new String[]{"STATUS"});
    	rreader.addRow(new String[]{"ok"});
    	rreader.addRowsDone();
    	reader= rreader;
        return reader;
    }

    private static final MetaReport[] NO_REPORTS= new MetaReport[0];

    @Override
    public MetaReport[] buildReportList() throws PhoenixException
    {
        return NO_REPORTS;
    }


    @Override
    public void loadReportParameterInfo(MetaReport report)
    {
    	//don't actually have any report parameters
    }

    @Override
    public int changeRows(RowBatch batch)
    {
    	int count= batch.rows.length;
        MongoDBMetaObject tabMeta= (MongoDBMetaObject) batch.table.getMetaObject();
        // Kind 1 inserts, 2 deletes and 3 updates, going through the replica set handler when one
        // exists. Any other kind does nothing but still returns the batch row count.
        switch(batch.kind)
        {
            case 1:
            {
                // Are we updating a collection/table for which there is complex
                // columns?
                if (this.couldHaveComplexColumn(batch)) {
                    throw this.getError().operationNotSupportedOnComplexField("INSERT");
                }
                // Build insert for collection/table.
                if(replicaSet!=null)
                    replicaSet.execute(batch);
                else
                    bsonRequest.executeUpdateCommand(batch);
            }
            break;

            case 2:
            {
                // Deletes are not supported on normalized tables.
                if (tabMeta.isNormalizedTable()) {
                    // Normalized tables refuse deletes, while inserts and updates instead refuse
                    // complex columns.
                    throw this.getError().deleteNotSupportedOnNormalizedTable();
                }
                else {
                    if(replicaSet!=null)
                        replicaSet.execute(batch);
                    else
                        bsonRequest.executeLegacyUpdate(batch);
                }
            }
            break;

            case 3: {
                // Are we updating a collection/table for which there is complex
                // columns?
                if (this.couldHaveComplexColumn(batch)) {
                    throw this.getError().operationNotSupportedOnComplexField("UPDATE");
                }
                // Updating a collection/table that does not contain complex data.
                if(replicaSet!=null)
                    replicaSet.execute(batch);
                else
                    bsonRequest.executeLegacyBatch(batch);
            }
            break;
        }
    	return count;
    }

    /**
     * Detect if any column of the batch is jsonified, has a parent field or
     * has a meta path with more than one part.
     *
     * @param batch The row batch instance to check.
     *
     * @return true if the batch could modify a complex field.
     */
    private boolean couldHaveComplexColumn(RowBatch batch)
    {
        ColumnMetadata2[] columns= batch.columns;
        int count= columns.length;
        for (int eye = 0; eye < count; eye += 1) {
        	ColumnMetadata2 column = columns[eye];
        	if(column.isJsonified())
        		return true;
            if(column.getParentField()!=null)
            	return true;

        	// A meta path with more than one segment marks a nested field even when no parent
        	// field is set.
        	if (column.getMetaPath().countElements() > 1) {
        		return true;
        	}
        }

        return false;
    }

    public int getColumnDiscoverySampleSize() {
        return columnDiscoverySampleSize;
    }

    public int getColumnDiscoveryArrayLimit() {
        return columnDiscoveryArrayLimit;
    }

    public double getDefaultVarcharSize() {
        return defaultVarcharSizeDouble;
    }

    public boolean getDefaultVarcharSizeMultiplier() {
        return defaultVarcharSizeMultiplier;
    }

    public int getMinVarcharSize() {
        return minVarcharSize;
    }

    public int getMaxVarcharSize() {
        return maxVarcharSize;
    }

    public int getVarcharThreshold() {
        return getConfigOptions().getInt("VarcharThreshold");
    }

    public String getLeadingUnderscoreReplacement() {
        return leadingUnderscoreReplacement;
    }

    public boolean getUpperCaseIdentifiers() {
        return uppercaseIdentifiers;
    }

    public String getSchemaFormat() {
        return schemaFormat;
    }

    public MongoDBSchemaFilters getSchemaFilterList() {
        return schemaFilters;
    }

    @Override
    public int getWebServiceCallCount()
    {
        return this.webServiceCallCount2;
    }

    @Override
    public void setWebServiceCallCount(int count)
    {
        this.webServiceCallCount2= count;
    }

    @Override
    public int getTotalWebServiceCallCount() {
        return 0;
    }

    @Override
    public int getTotalRestCallCount() {
        return 0;
    }

    @Override
    public long getWebServiceFetchCount() {
        return webServiceFetchCount;
    }

    @Override
    public void setWebServiceFetchCount(long numFetch)
    {
        this.webServiceFetchCount = numFetch;
    }

    @Override
    public int getWebServiceOrderByCount() {
        return webServiceOrderByCount2;
    }

    @Override
    public void setWebServiceOrderByCount(int webServiceOrderByCount) {
        this.webServiceOrderByCount2 = webServiceOrderByCount;
    }

    @Override
    public int getWebServiceSkipCount() {
        return webServiceSkipCount2;
    }

    @Override
    public void setWebServiceSkipCount(int webServiceSkipCount) {
        this.webServiceSkipCount2 = webServiceSkipCount;
    }

    @Override
    public int getWebServiceLimitCount() {
        return webServiceLimitCount2;
    }

    @Override
    public void setWebServiceLimitCount(int webServiceLimitCount) {
        this.webServiceLimitCount2 = webServiceLimitCount;
    }


    @Override
    public int getBulkMaxBatchSize(int supportedOperationID) {
       return 0; // no bulk operations
    }

    @Override
    public DataSource createBulkJob(DataSource.RowSetup setup) {
        return null; // no bulk operations
    }


    @Override
    public HashMap<String, Integer> createTable(TableDefinition definition) {
        return null;
    }

    @Override
    public HashMap<String, Integer> dropTable(TableMeta deadTable, boolean cascade) {
        return null;
    }

    @Override
    public HashMap<String, Integer> alterAddColumn(TableMeta tableRef, ColumnDefinition newCol, int mode) {
        return null;
    }

    @Override
    public HashMap<String, Integer> alterDropColumn(ColumnMetadata2 oldCol) {
        return null;
    }

    @Override
    public HashMap<String, Integer> alterAddForeignKey(TableMeta tableRef, ColumnMetadata2 newCol, MetaColumnSet lookupKey) {
        return null;
    }

    @Override
    public long getServerTime() {
        return 0;
    }

    @Override
    public RowCursor getCacheDeletedRows(TableMeta table, QueryNode nativePredicate, long lastFetchTime) {
        return null;
    }

    @Override
    public String getVersion() {
        // Needs metaMap, where open() stores the database version.
        return ((MongoDBMetaData)super.metaMap.getNativeAdapter()).getDatabaseVersion();
    }

    @Override
    public String getInstanceName() {
        return null; // no fixed instance Name
    }
    

    @Override
    public MongoDBError getError(){
        return (MongoDBError) super.error;
    }

    /**
     * @return String builders used by the session
     */
    @Override
    public StringBuilder getStringBuilder() {
        return this.stringBuilder;
    }

    @Override
    public char[] getCharBuffer(int minLen) {
        // The buffer only grows, to exactly minLen, and old contents are dropped. It is shared, so
        // callers must not hold it across another request for a buffer.
        if (this.charBuffer.length < minLen) {
            this.charBuffer = new char[minLen];
        }

        return this.charBuffer;
    }

    public int getNativeFetchSize() {
        return getSessionOptions().getInt("NativeFetchSize");
    }
    
    @Override
    public LogBuilder getLogBuilder() {
        return this.logBuilder;
    }

    @Override
    public byte[] getByteBuffer(int minLen) {
        // Same rule as the char buffer: it grows to exactly minLen, drops old contents and is
        // shared.
        if (this.byteBuffer.length < minLen) {
            this.byteBuffer = new byte[minLen];
        }

        return this.byteBuffer;
    }

    @Override
    public MongoDBError getMongoDBError()
    {
        return (MongoDBError) super.error;
    }

    public Transliterator getTransliterator()
    {
        // Requires an open connection.
        return bsonRequest.connection.bufferPool;
    }

    /**
     * Method for the Schema Tool to retrieve its required meta data.
     *
     * @return A SchemaToolMetaData instance containing required meta data.
     */
    @Override
    public SchemaToolMetaData getSchemaToolMetaData() throws PhoenixException {
        return null;
    }

    @Override
    public ArrayList<SchemaInfo> getSchemaListFromServer() {

        MongoDBScanner mongoScanner = new MongoDBScanner(this);

        // Gets all schemas in connected database server
        return mongoScanner.detectSchemas();
    }

    @Override
    public ArrayList<SchemaToolTable> detectTablesForSchema(Schema workingSchema) {
        return this.bsonRequest.detectTablesForSchema(workingSchema);
    }

    @Override
    public ArrayList<SchemaToolColumn> getColumnListForTable(SchemaToolTable workingTable) {
        return this.bsonRequest.getColumnListForTable(workingTable);
    }

    @Override
    public void schemaToolWriteNativeFile(AbstractNativeMetaData nativeCache,
                                          String extensionSuffix, ArrayList<Schema> processedSchemaList)
            throws IOException {

        // Create the schema tool generated metadata filename
        String metadataFileLocation = extensionSuffix + ".MONGODB" + ".native";

        // Get the filesystem provider
        FileSystemProvider fileSystem = FileSystemProvider.getInstance();

        // Set file write options
        int fileWriteOptions = FileOptions.getWriteOptions(metadataFileLocation, this.options);

        // The file name is the suffix plus ".MONGODB.native", so "abc" gives "abc.MONGODB.native".
        // The stream is closed even if persisting fails.
        try (OutputStream fileOutputStream = new BufferedOutputStream(
                fileSystem.openOutputStream(metadataFileLocation, fileWriteOptions));) {

            // Persist metadata to stream
            nativeCache.persistToStream(fileOutputStream);
        }
    }

    @Override
    public ArrayList<Schema> getConfigRules() {
        return this.metadataSource.getSchema().getNativeOptions();
    }

    @Override
    public SchemaToolColumn createSchemaToolColumn(String name, String type) {
        return this.getFactory().createSchemaToolColumn(name, type, this.uppercaseIdentifiers);
    }

    //Authentication methods

    @Override
    public boolean isAuthenticationNeeded(boolean newConnection)
    {
        // Unboxes usesAuth, so this must be called only after authentication has been determined.
        return usesAuth;
    }

    public void setUsesAuth(boolean use)
    {
        this.usesAuth= use;
    }

    public Boolean getUsesAuth()
    {
        return usesAuth;
    }

    public void authenticate(String db, Authenticator auth)
    {
        // Does nothing unless the server is known to require authentication.
        if(null != this.usesAuth && this.usesAuth)
            auth.authenticate(db);
    }
    
    /**
     * @return the schema name from the session options
     */
    public String getConnectSchemaName() {
        return getSessionOptions().getSchemaName();
    }

    
    public SecureRandom getRNG()
    {
        if(null == secureRandom){
            try {
                // Created once on first use. If SHA1PRNG is unavailable, the failure surfaces as a
                // general error.
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            }
            catch (NoSuchAlgorithmException e) {
                throw this.getError().generalError(e);
            }
        }
        return secureRandom;
    }

    public static boolean canUpdateNormalizedSchema(
            int schemaVersion, ConnectionOptions options)
    {
        // minimum schema version for editing tables in the NormalizeAll format.
        final int requiredSchemaVersion= 2;
        // The format check here is case-sensitive, unlike isNormalized. For example, version 1
        // with "NormalizeAll" gives false, and version 2 gives true.
        if((schemaVersion<requiredSchemaVersion)&&
                options.getString("SchemaFormat").equals("NormalizeAll"))
            return false;
        return true;
    }

    /**
     * returns whether the schema uses normalized format for arrays
     *
     * @return true if the schema uses normalized form for arrays
     */
    public boolean isNormalized()
    {
        // schemaFormat is read in open(), so this needs an opened session.
        return schemaFormat.equalsIgnoreCase("NormalizeAll");
    }

    /**
     * returns the data formatter for this session
     *
     * @return the formatter
     */
    public MongoDBFormat getFormatter() {
        return formatter;
    }
}
