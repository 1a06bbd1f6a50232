/*
 * Parses and validates a Cassandra connection-property string and derives a connection identity
 * from it. A static block fills the shared propertyNames map with the recognized keys. The
 * constructor passes that map and the raw string to the ConnectionIdentity base, then calls
 * parseProperties, which reads each value with a default, range-checks the numeric ones and turns
 * authentication and consistency names into codes. Only after parsing does the constructor build
 * the identity string from the server name and port. Getters expose the parsed values, a few
 * setters override TLS and keyspace values afterwards, and isSecret flags the password-type keys.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.AdapterErrors;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.ConnectionIdentity;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;
import com.zalmeto.aperturedatastudio.jdbc.cassandrabase.CassandraParameters;

import java.util.HashMap;

/**
 * The connection properties class is responsible for validating and providing
 * access to the connection properties. It parses the provided properties
 * while validating them and then creates a connection string from the properties.
 *
 */
public class CassandraConnectionProperties extends ConnectionIdentity {
      
    private static String revision = "$Revision$";

    // property names and values 
	public static final String PROTOCOL_NAME = "cassandra";
	/**
	 * Fallback for portnumber in parseProperties; it reaches the identity string only when cluster
	 * mode is off.
	 */
	public static final int DEFAULT_PORT = 9042;

	public static final String SERVER_NAME_PROPERTY  	= "servername";
	public static final String PORT_NUMBER_PROPERTY  	= "portnumber";
	public static final String TCP_SOCKET_LINGER_PROPERTY  	= "tcpsocketlinger";

	public static final String KEYSPACE_NAME_PROPERTY   = "keyspacename";
	public static final String USER_ID_PROPERTY  		= "userid";
	public static final String PASSWORD_PROPERTY  		= "password";
	public static final String DATABASE_NAME_PROPERTY 	= "databasename";

	public static final String ENABLE_TEST_PROCS_PROPERTY = "enabletestprocs";
	
	//	default values of integer connection properties
	public static final int		DEFAULT_NATIVE_FETCH_SIZE	= 10000;	
	public static final String NATIVE_FETCH_SIZE_PROPERTY	= "nativefetchsize";

	public static final int		DEFAULT_LOGIN_TIMEOUT	= 300;	
	public static final String  LOGIN_TIMEOUT_PROPERTY	= "logintimeout";

	public static final int		DEFAULT_NETWORK_TIMEOUT	= 300;	
	public static final String  NETWORK_TIMEOUT_PROPERTY = "networktimeout";

	public static final String SYSTEM_KEYSPACE = "system";
	
	public static final String QUORUM = "quorum";
	public static final short   DEFAULT_CONSISTENCY_CODE = 4;
	/**
	 * Text form of the default consistency; parseProperties passes this name, not a numeric code,
	 * to ProtocolAdapter.parseConsistency for read and for write consistency when either is unset.
	 */
	public static final String  DEFAULT_CONSISTENCY_LEVEL = QUORUM;

	public static final String  READ_CONSISTENCY_PROPERTY  = "readconsistency";
	public static final String  WRITE_CONSISTENCY_PROPERTY = "writeconsistency";

	/**
	 * Shared by every instance and filled once by the static block below before any constructor
	 * runs; each instance hands the same map to its base constructor.
	 */
	static HashMap<String,String> propertyNames = new HashMap<String,String>();
	
    public static final String AUTHENTICATION_METHOD_PROPERTY= "authenticationmethod";       
    public static final String AUTH_NONE			= "none";
    public static final String AUTH_USER_ID_PASSWORD= "useridpassword";
    public static final String AUTH_KERBEROS		= "kerberos"; 
    
    /**
     * parseAuthMethod yields only 0, 1 or 2; it never produces UNSET_AUTH_METHOD, and unrecognized
     * names map to AUTH_METHOD_USER_ID_PASSWORD.
     */
    public static final int    UNSET_AUTH_METHOD       = -1;
    public static final int    AUTH_METHOD_NONE        = 0;
    public static final int    AUTH_METHOD_USER_ID_PASSWORD  = 1;
    public static final int    AUTH_METHOD_KERBEROS    = 2;
    

    //	default values of integer connection properties
    
    public static final String	ASCII_SIZE_PROPERTY	= "asciisize";
    public static final int		DEFAULT_ASCII_SIZE	= 2000000000;

    public static final String	BLOB_SIZE_PROPERTY	= "blobsize";
    public static final int		DEFAULT_BLOB_SIZE	= Integer.MAX_VALUE;
    
    public static final String	VARCHAR_SIZE_PROPERTY	= "varcharsize";
    public static final int		DEFAULT_VARCHAR_SIZE	= Integer.MAX_VALUE;

	/**
	 * parseProperties also requires decimalprecision to be at least decimalscale: the defaults 38
	 * and 10 pass together, but setting decimalscale to 40 with the default precision is rejected.
	 */
	public static final String	DECIMAL_PRECISION_PROPERTY	= "decimalprecision";
	public static final int		DEFAULT_DECIMAL_PRECISION   = 38;

	public static final String	DECIMAL_SCALE_PROPERTY      = "decimalscale";
	public static final int		DEFAULT_DECIMAL_SCALE       = 10;
	
	public static final String	VARINT_PRECISION_PROPERTY	= "varintprecision";
	public static final int		DEFAULT_VARINT_PRECISION    = 100;

	public static final String 	SERVICE_PRINCIPAL_NAME_PROPERTY  = "serviceprincipalname";
	public static final String 	LOGIN_CONFIG_NAME_PROPERTY       = "loginconfigname";

    public static final String	ENCRYPTION_METHOD_PROPERTY  = "encryptionmethod";
    public static final String	VALIDATE_SERVER_CERTIFICATE_PROPERTY  = "validateservercertificate";
    public static final String 	TRUST_STORE_PROPERTY = "truststore";
    public static final String 	TRUST_STORE_PASSWORD_PROPERTY = "truststorepassword";
    public static final String 	KEY_STORE_PROPERTY = "keystore";
    public static final String 	KEY_STORE_PASSWORD_PROPERTY = "keystorepassword";
    public static final String 	KEY_PASSWORD_PROPERTY = "keypassword";

    public static final String 	HOSTNAME_IN_CERTIFICATE_PROPERTY = "hostnameincertificate";
	public static final String SECURE_CONNECT_BUNDLE_PROPERTY = "secureconnectbundle";

	public static final String USE_CONN_INFO_PROPERTY = "useconninfo";
	public static final String NODE_IN_CLUSTER_PROPERTY = "nodeincluster";
	
	static {
		//	Add the generic Connect properties from the baseclass
		registerCommonProperties(propertyNames);
	
		// Runs once at class load, so the keys are in place before the first constructor passes
		// propertyNames to the base; each key read in parseProperties is registered here.
		registerProperty(propertyNames,PASSWORD_PROPERTY);
		
		registerProperty(propertyNames,USER_ID_PROPERTY);
		registerProperty(propertyNames,SERVER_NAME_PROPERTY);
		registerProperty(propertyNames,PORT_NUMBER_PROPERTY);
        registerProperty(propertyNames,DATABASE_NAME_PROPERTY);
        registerProperty(propertyNames,TCP_SOCKET_LINGER_PROPERTY);
        
        registerProperty(propertyNames,ENABLE_TEST_PROCS_PROPERTY);
        registerProperty(propertyNames,KEYSPACE_NAME_PROPERTY);

        registerProperty(propertyNames,AUTHENTICATION_METHOD_PROPERTY);

        registerProperty(propertyNames,READ_CONSISTENCY_PROPERTY);
        registerProperty(propertyNames,WRITE_CONSISTENCY_PROPERTY);

        registerProperty(propertyNames,NATIVE_FETCH_SIZE_PROPERTY);
        registerProperty(propertyNames,LOGIN_TIMEOUT_PROPERTY);
        registerProperty(propertyNames,NETWORK_TIMEOUT_PROPERTY);

        //  max data property sizes
        registerProperty(propertyNames,ASCII_SIZE_PROPERTY);
        registerProperty(propertyNames,BLOB_SIZE_PROPERTY);
        registerProperty(propertyNames,VARCHAR_SIZE_PROPERTY);
        registerProperty(propertyNames,DECIMAL_PRECISION_PROPERTY);
        registerProperty(propertyNames,DECIMAL_SCALE_PROPERTY);
        registerProperty(propertyNames,VARINT_PRECISION_PROPERTY);

        // security settings
        registerProperty(propertyNames, SERVICE_PRINCIPAL_NAME_PROPERTY);
        registerProperty(propertyNames, LOGIN_CONFIG_NAME_PROPERTY);

        registerProperty(propertyNames,"schemamap");
        registerProperty(propertyNames,ENCRYPTION_METHOD_PROPERTY);
        registerProperty(propertyNames,VALIDATE_SERVER_CERTIFICATE_PROPERTY);
        registerProperty(propertyNames,TRUST_STORE_PROPERTY);
        registerProperty(propertyNames,TRUST_STORE_PASSWORD_PROPERTY);
        registerProperty(propertyNames,KEY_STORE_PROPERTY);
        registerProperty(propertyNames,KEY_STORE_PASSWORD_PROPERTY);
        registerProperty(propertyNames,KEY_PASSWORD_PROPERTY);
        registerProperty(propertyNames,HOSTNAME_IN_CERTIFICATE_PROPERTY);
        registerProperty(propertyNames, NODE_IN_CLUSTER_PROPERTY);
		registerProperty(propertyNames, SECURE_CONNECT_BUNDLE_PROPERTY);
	}
	
	private String password;
    private String userId;
    
    private String databaseName;
    
    private String hostName;

    private int enableTestProcs;
    
    private String serverName;
    private int portNumber;
    private int tcpSocketLinger;
    private int tcpSocketLingerDefault;

    /**
     * These initial values last only until the constructor's parseProperties call, which reassigns
     * both from the authenticationmethod property.
     */
    private int authMethodCode=AUTH_METHOD_USER_ID_PASSWORD;
    String authenticationMethod = AUTH_USER_ID_PASSWORD;
    
	private int nativeFetchSize;
	private int loginTimeout;
	private int networkTimeout;
	
	/**
	 * When true, the constructor uses cluster mode even if servername names a host.
	 */
	private boolean nodeInCluster;
	
	/**
	 * Codes returned by ProtocolAdapter.parseConsistency for the read and write consistency names.
	 */
	private short readConsistency;
	private short writeConsistency;
	
    private int asciiSize;
    private int blobSize;
    private int varcharSize;
    private int decimalPrecision;
    private int decimalScale;
    private int varintPrecision;

	private String servicePrincipalName = null;
	private String loginConfigName = null;
	
    private String encryptionMethod;
	/**
	 * Cache for getServerCertificateValidation; null means not yet derived from
	 * validateServerCertificateSetting.
	 */
	private Boolean serverCertificateValidation;
	private String validateServerCertificateSetting;
	private String trustStore;
	private String trustStorePassword;
	private String keyStore;
	private String keyStorePassword;
	private String keyPassword;
	private String hostnameInCertificate;
	private String secureConnectBundle;

	private String keyspaceName;

	/**
	 * Identity string fixed in the constructor; later setter calls do not rebuild it.
	 */
	private String connectionString;
    
    
    /**
     * Constructor for the ConnectionProperties class.
     *
     * @param properties the connection properties.
     * @param localizer used to localize exception messages.
     * @exception AdapterException if the properties are invalid.
     */
    protected CassandraConnectionProperties(String properties, AdapterErrors localizer) throws AdapterException {

        // The base receives the shared name map and the raw property string before anything here
        // is parsed.
        super(propertyNames, properties, localizer);
        
        // Must precede the identity build below, which reads serverName, portNumber and
        // nodeInCluster as set by this call.
        parseProperties();		// parse the properties into the various values
        
        // Cluster mode is chosen either by the literal server name {cluster}, in any letter case,
        // or by nodeincluster=true.
        boolean useConnectInfo = "{cluster}".equalsIgnoreCase(serverName);
        if (nodeInCluster) {
        	useConnectInfo = true;
        }
       
        //	construct the connection identity string from the server name and port

        StringBuilder sb = new StringBuilder();
        sb.append( SERVER_NAME_PROPERTY );
        // Worked example: servername=db1 with no portnumber gives servername=db1;portnumber=9042;
        // while nodeincluster=true gives just servername={cluster}; whatever host was named.
        sb.append( '=' );  		sb.append( useConnectInfo ? "{cluster}" : serverName ); 	sb.append(';');
        // The port is left out in cluster mode, so two cluster-mode property sets that differ only
        // in port yield the same identity.
        if (!useConnectInfo) {
        	sb.append( PORT_NUMBER_PROPERTY );
    		sb.append( '=' );		sb.append( portNumber ); 	sb.append(';');
        }
        connectionString = sb.toString();
        
    }
    /**
     * Parse and validate the provided properties, storing the validated values.
     * @exception AdapterException if found a property with invalid value or there are missing or extra properties.
     */
	@Override
	protected void parseProperties() throws AdapterException {
        // Base parsing runs first, before the Cassandra-specific values are read.
        super.parseProperties();

        // String properties get an empty-string default rather than null, so these fields start
        // out non-null after parsing.
        password 		    = getStringProperty(PASSWORD_PROPERTY, ""); 
		userId 		        = getStringProperty(USER_ID_PROPERTY, ""); 
		serverName 		    = getStringProperty(SERVER_NAME_PROPERTY, "");
	    portNumber          = getIntProperty(PORT_NUMBER_PROPERTY,	DEFAULT_PORT);

        databaseName        = getStringProperty(DATABASE_NAME_PROPERTY, "");
        
        tcpSocketLinger     = getIntProperty (     TCP_SOCKET_LINGER_PROPERTY, -1  );
        
        keyspaceName        = getStringProperty(KEYSPACE_NAME_PROPERTY, "");
        
        enableTestProcs     = getIntProperty(ENABLE_TEST_PROCS_PROPERTY, 0);
        
        // The raw name is kept alongside its code; parseAuthMethod lower-cases it, so Kerberos
        // gives 2, NONE gives 0, and an unrecognized name such as ldap falls back to 1.
        authenticationMethod	= getStringProperty( 	  AUTHENTICATION_METHOD_PROPERTY,        AUTH_USER_ID_PASSWORD  );
        authMethodCode			= parseAuthMethod(authenticationMethod);

        servicePrincipalName	= getStringProperty( 	  SERVICE_PRINCIPAL_NAME_PROPERTY,       "" );
        loginConfigName			= getStringProperty( 	  LOGIN_CONFIG_NAME_PROPERTY,            "" );

		// Read and write consistency are parsed independently; for example, setting only
		// readconsistency leaves writeConsistency at the code for the default name.
		readConsistency  = ProtocolAdapter.parseConsistency ( getStringProperty(READ_CONSISTENCY_PROPERTY,  DEFAULT_CONSISTENCY_LEVEL) );
		writeConsistency = ProtocolAdapter.parseConsistency ( getStringProperty(WRITE_CONSISTENCY_PROPERTY, DEFAULT_CONSISTENCY_LEVEL) );
        
        // The fetch size and both timeouts reject negatives through errors.outOfRange with the
        // range 0 to Integer.MAX_VALUE, so zero is accepted.
        nativeFetchSize		= getIntProperty(NATIVE_FETCH_SIZE_PROPERTY, DEFAULT_NATIVE_FETCH_SIZE);
        if (nativeFetchSize < 0)		throw errors.outOfRange(NATIVE_FETCH_SIZE_PROPERTY, 0, Integer.MAX_VALUE);
        
        loginTimeout		= getIntProperty(LOGIN_TIMEOUT_PROPERTY,  DEFAULT_LOGIN_TIMEOUT);
        if (loginTimeout < 0)			throw errors.outOfRange(LOGIN_TIMEOUT_PROPERTY, 0, Integer.MAX_VALUE);
        
        networkTimeout		= getIntProperty(NETWORK_TIMEOUT_PROPERTY, DEFAULT_NETWORK_TIMEOUT);
        if (networkTimeout < 0)			throw errors.outOfRange(NETWORK_TIMEOUT_PROPERTY, 0, Integer.MAX_VALUE);
        
        // the precision properties should be strictly positive integers
        asciiSize = getIntProperty(ASCII_SIZE_PROPERTY, DEFAULT_ASCII_SIZE);
        if (asciiSize <= 0) throw errors.invalidValue(ASCII_SIZE_PROPERTY);
        
        blobSize = getIntProperty(BLOB_SIZE_PROPERTY, DEFAULT_BLOB_SIZE);
        if (blobSize <= 0) throw errors.invalidValue(BLOB_SIZE_PROPERTY);
        
        varcharSize = getIntProperty(VARCHAR_SIZE_PROPERTY, DEFAULT_VARCHAR_SIZE);
        if (varcharSize <= 0) throw errors.invalidValue(VARCHAR_SIZE_PROPERTY);

        // All three numbers are read before any is checked, so the precision-versus-scale
        // comparison below sees both final values.
        decimalPrecision = getIntProperty(DECIMAL_PRECISION_PROPERTY,  DEFAULT_DECIMAL_PRECISION);
        decimalScale = getIntProperty(DECIMAL_SCALE_PROPERTY, DEFAULT_DECIMAL_SCALE);
        varintPrecision = getIntProperty(VARINT_PRECISION_PROPERTY, DEFAULT_VARINT_PRECISION);

        if (varintPrecision <= 0) throw errors.invalidValue(VARINT_PRECISION_PROPERTY);

        // Checks run varint precision first, then precision positive, then scale non-negative,
        // then the cross check; so precision 0 reports decimalprecision before scale is examined.
        if (decimalPrecision <= 0) throw errors.invalidValue(DECIMAL_PRECISION_PROPERTY);
        if (decimalScale < 0) throw errors.invalidValue(DECIMAL_SCALE_PROPERTY);
        // Equal values pass (precision 10, scale 10); only precision below scale, such as 5 and
        // 10, throws. This exception is built directly with SQLSTATE HY000 and a fixed English
        // message instead of going through errors.
        if (decimalPrecision < decimalScale) {
            throw new AdapterException(null, 
                    "The 'decimalprecision' connect option cannot be set to a value which is less than the 'decimalscale' connect option.",
                    "HY000", 0);
        }

        encryptionMethod				= getStringProperty(  ENCRYPTION_METHOD_PROPERTY, "");
        // TLS settings are stored as raw text; validateservercertificate is only interpreted
        // later, by getServerCertificateValidation.
        validateServerCertificateSetting				= getStringProperty( VALIDATE_SERVER_CERTIFICATE_PROPERTY, "");
        trustStore						= getStringProperty( TRUST_STORE_PROPERTY, "");
        trustStorePassword				= getStringProperty( TRUST_STORE_PASSWORD_PROPERTY, "");
        keyStore						= getStringProperty( KEY_STORE_PROPERTY, "");
        keyStorePassword				= getStringProperty( KEY_STORE_PASSWORD_PROPERTY, "");
        keyPassword						= getStringProperty( KEY_PASSWORD_PROPERTY, "");
        hostnameInCertificate			= getStringProperty( HOSTNAME_IN_CERTIFICATE_PROPERTY, "");
        secureConnectBundle				= getStringProperty( SECURE_CONNECT_BUNDLE_PROPERTY, "");
		// Read last, but the constructor looks at it only after parseProperties returns, so its
		// position here does not matter.
		nodeInCluster					= getBooleanProperty( NODE_IN_CLUSTER_PROPERTY, Boolean.valueOf(false));

        
    }

	public String getEncryptionMethod() {
		return encryptionMethod;
	}
	public void setEncryptionMethod(String encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}
	/**
	 * Derived lazily on first call and then cached: an empty setting means true, otherwise
	 * Boolean.parseBoolean applies, which gives true only for true in any letter case, so yes or 1
	 * give false.
	 */
	public Boolean getServerCertificateValidation() {
		if(null == serverCertificateValidation) {
			if(validateServerCertificateSetting.equals("")) {
				serverCertificateValidation = new Boolean(true);
			}
			else {
				serverCertificateValidation = Boolean.parseBoolean(validateServerCertificateSetting);
			}
		}
		return serverCertificateValidation;
	}
	/**
	 * Overrides the cached result directly; passing null makes the next
	 * getServerCertificateValidation call derive it again from the setting.
	 */
	public void setServerCertificateValidation(Boolean serverCertificateValidation) {
		this.serverCertificateValidation = serverCertificateValidation;
	}
	public String getValidateServerCertificateSetting() {
		return validateServerCertificateSetting;
	}
	/**
	 * Changing the setting does not clear a value already cached by
	 * getServerCertificateValidation; the new text takes effect only if nothing was cached yet.
	 */
	public void setValidateServerCertificateSetting(String validateServerCertificateSetting) {
		this.validateServerCertificateSetting = validateServerCertificateSetting;
	}
	public String getTrustStore() {
		return trustStore;
	}
	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}
	public String getTrustStorePassword() {
		return trustStorePassword;
	}
	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}
	public String getKeyStore() {
		return keyStore;
	}
	public String getSecureConnectBundle() {
		return secureConnectBundle;
	}
	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}
	public String getKeyStorePassword() {
		return keyStorePassword;
	}
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}
	public String getKeyPassword() {
		return keyPassword;
	}
	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
	public String getHostnameInCertificate() {
		return hostnameInCertificate;
	}
	public void setHostnameInCertificate(String hostnameInCertificate) {
		this.hostnameInCertificate = hostnameInCertificate;
	}
	public int getNativeFetchSize() {
		return nativeFetchSize;
	}
	public int getLoginTimeout() {
		return loginTimeout;
	}
	public int getNetworkTimeout() {
		return networkTimeout;
	}
	public short getReadConsistency() {
		return readConsistency;
	}
	public short getWriteConsistency() {
		return writeConsistency;
	}
    /**
     * Returns the connection identity string built from the server name and port.
     */
	@Override
	public String getIdentityString() {
		return  connectionString;
	}
	public String getServicePrincipalName() {
		return servicePrincipalName;
	}
	public String getLoginConfigName() {
		return loginConfigName;
	}
	public String getHostName() {
        return hostName;
    }
    public String getPassword() {
        return password;
    }
    public String getUserId() {
        return userId;
    }
    public int getEnableTestProcs() {
        return enableTestProcs;
    }
    public String getServerName() {
        return serverName;
    }
    public int getPortNumber() {
        return portNumber;
    }
    public String getDatabaseName() {
        return databaseName;
    }
    public int getTcpSocketLinger() {
        return tcpSocketLinger;
    }
    public int getTcpSocketLingerDefault() {
		return tcpSocketLingerDefault;
	}

	public String getKeyspaceName() {
		return keyspaceName;
	}
	
    /**
     * Replaces the parsed keyspacename; the identity string never includes the keyspace, so it is
     * unaffected.
     */
    public void setKeyspaceName( String keyspaceName ) {
        this.keyspaceName = keyspaceName;
    }
    public int getAsciiSize() {
        return asciiSize;
    }
    public int getBlobSize() {
        return blobSize;
    }
    public int getVarcharSize() {
        return varcharSize;
    }
    public int getDecimalPrecision() {
        return decimalPrecision;
    }
    public int getDecimalScale() {
        return decimalScale;
    }
    public int getVarintPrecision() {
        return varintPrecision;
    }

    @Override
    protected boolean isSecret(String propertyName) {
        if (PASSWORD_PROPERTY.equalsIgnoreCase(propertyName)
                || TRUST_STORE_PASSWORD_PROPERTY.equalsIgnoreCase(propertyName)
                || KEY_STORE_PASSWORD_PROPERTY.equalsIgnoreCase(propertyName)
                || KEY_PASSWORD_PROPERTY.equalsIgnoreCase(propertyName))	return true;
        return false;
    }

    /**
     * String.valueOf turns a null value into the text null instead of failing; params itself must
     * not be null.
     */
    public static String toText(CassandraParameters params) {
        return String.valueOf(params.getValue());
    }

	public int getAuthMethodCode() {
		return authMethodCode;
	}
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}
	
	/**
	 * Static so names can be mapped without an instance; parseProperties calls it with the parsed
	 * authenticationmethod value.
	 */
	public static int parseAuthMethod(String value) {
		int authCode = AUTH_METHOD_USER_ID_PASSWORD;
        // Null or empty input skips the checks and keeps the user-id/password code; so does any
        // name that matches none of the three constants.
        if ( value != null && value.length() > 0 ) {
			String name = value.toLowerCase();
			// Lower-casing makes the match case-insensitive, using the default locale; the
			// useridpassword branch is empty because authCode already starts at that code.
			if ( name.equals( AUTH_NONE ) ) 
				authCode = AUTH_METHOD_NONE;
			else if ( name.equals(AUTH_USER_ID_PASSWORD) )
				;
			else if ( name.equals(AUTH_KERBEROS) ) 
				authCode = AUTH_METHOD_KERBEROS;
        }
        return authCode;
	}


}
