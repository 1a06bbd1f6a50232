/*
 * Holds the driver's connection options for an XA data source, with setters that filter or remap
 * some values. It turns these options into the two forms its BaseXADataSource parent asks for.
 * implAddProperties appends each option whose value differs from its default to a JNDI Reference
 * as a StringRefAddr. implGetPropertyNameValuePairs writes the same set of non-default options as
 * a name=value; string, though in a slightly different order. createImplXAResource supplies a
 * HoneycombXAResource for a given connection. Each default tested in those two methods is
 * hard-coded in both, so changing one means changing the other and the matching field initializer.
 */
package com.zalmeto.aperturedatastudio.jdbcx.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbcx.hive.base.BaseXAResource;
import com.zalmeto.aperturedatastudio.jdbcx.hive.base.BaseXADataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class HoneycombConnectionProperties extends BaseXADataSource {

	private static final long serialVersionUID = -3747800615485407978L;
	private static String footprint = "$Revision$";

	boolean useCurrentSchema = false;
    String transactionMode = null;
    String stringDescribeType = null;
    String binaryDescribeType = null;
    /**
     * Defaults to Integer.MAX_VALUE, which both exported forms treat as unset; the setter accepts
     * only positive values.
     */
    private int maxStringSize = Integer.MAX_VALUE;
    int maxBinarySize = Integer.MAX_VALUE;
    /**
     * Defaults to 2048; the setter maps anything below -1 back to it, and both exported forms skip
     * it when equal.
     */
    int longDataCacheSize = 2048;
    /**
     * -1 is the default and means no limit is exported; the setter accepts only -1 or a positive
     * limit.
     */
    int defaultOrderByLimit = -1;
    /**
     * Read and written only by the deprecated accessors. Neither exported form writes it;
     * catalogMode carries the choice instead.
     */
    boolean useNativeCatalogFunctions = true;
    public String catalogMode = null;
    public String enableCrossJoin = null;
    protected String wireProtocolVersion = null;
	String authenticationMethod = null;
    String delegationToken = null;
    /**
     * Starts as NoEncryption and the setter refuses null, so it stays non-null unless assigned
     * directly from within the package.
     */
    String encryptionMethod = "NoEncryption";
    String keyStore = null;
    String keyStorePassword = null;
    String keyPassword = null;
    String trustStore = null;
    String trustStorePassword = null;
    boolean validateServerCertificate = true;
    String hostNameInCertificate = null;
    /**
     * The defaults of transportMode, httpPath and cookieName are repeated as literals in both
     * exported forms, where they are compared case-insensitively.
     */
    String transportMode = "binary";
    String httpPath = "cliservice";
    String cookieName = "hive.server2.auth";
    String impersonateUser = null;
    String batchMechanism = "multiRowInsert";
    /**
     * -1 on both array sizes means unset; any value from 0 upward is exported.
     */
    int arrayInsertSize = -1;
    int arrayFetchSize = -1;
    boolean enableCookieAuthentication = true;

    public int getDefaultOrderByLimit() {
        return defaultOrderByLimit;
    }

    /**
     * Accepts -1 or any positive limit. Other values, for example 0 or -5, are ignored and the
     * previous limit stays.
     */
    public void setDefaultOrderByLimit(int arg) {
        if (arg == -1 || arg > 0) {
            defaultOrderByLimit = arg;
        }
    }

    @Deprecated
    public boolean getUseNativeCatalogFunctions() {
        return useNativeCatalogFunctions;
    }

    /**
     * Translates the boolean into catalogMode, native for true and query for false, overwriting
     * any mode set earlier. setCatalogMode does not update this flag in return.
     */
    @Deprecated
    public void setUseNativeCatalogFunctions(boolean nativeCatalogFunctions) {
        if (nativeCatalogFunctions) {
            catalogMode = "native";
        }
        else {
            catalogMode = "query";
        }
        useNativeCatalogFunctions = nativeCatalogFunctions;
    }

	/**
	 * Returns the same value as getCatalogMode under a differently cased name.
	 */
	public String getCataLogMode() {
		return catalogMode;
	}

	public String getCatalogMode() {
		return catalogMode;
	}

	/**
	 * Stores the mode as given, null included, without touching useNativeCatalogFunctions; null
	 * keeps catalogMode out of both exported forms.
	 */
	public void setCatalogMode(String catalogMode) {
		this.catalogMode = catalogMode;
	}

	public String getEnableCrossJoin() {
		return enableCrossJoin;
	}

	public void setEnableCrossJoin(String enableCrossJoin) {
		this.enableCrossJoin = enableCrossJoin;
	}

	public int getLongDataCacheSize() {
        return longDataCacheSize;
    }

    /**
     * Values below -1 reset the size to 2048 instead of being rejected; -1, 0 and positive values
     * are stored as given. Example: -3 stores 2048, while -1 stores -1.
     */
    public void setLongDataCacheSize(int longDataCacheSize) {
        if (longDataCacheSize < -1) {
            this.longDataCacheSize = 2048;
        }
        else {
            this.longDataCacheSize = longDataCacheSize;
        }
    }

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

    public String getDelegationToken() {
        return delegationToken;
    }

    public void setDelegationToken(String delegationToken) {
        this.delegationToken = delegationToken;
    }

	public String getStringDescribeType() {
        return stringDescribeType;
    }

    public void setStringDescribeType(String parameterType) {
        stringDescribeType = parameterType;
    }

    public String getBinaryDescribeType() {
        return binaryDescribeType;
    }

    public void setBinaryDescribeType(String parameterType) {
        binaryDescribeType = parameterType;
    }

    public int getMaxStringSize() {
        return maxStringSize;
    }

    /**
     * Zero or negative sizes are ignored and the current bound is kept; setMaxBinarySize has no
     * such check.
     */
    public void setMaxStringSize(int maxStringSize) {
        if (maxStringSize > 0) {
            this.maxStringSize = maxStringSize;
        }
    }

    public int getMaxBinarySize() {
        return maxBinarySize;
    }

    public void setMaxBinarySize(int maxBinarySize) {
        this.maxBinarySize = maxBinarySize;
    }

    public String getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(String transactionMode) {
        this.transactionMode = transactionMode;
    }

    public boolean getUseCurrentSchema() {
        return useCurrentSchema;
    }

    public void setUseCurrentSchema(boolean useCurrentSchema) {
        this.useCurrentSchema = useCurrentSchema;
    }

    public String getWireProtocolVersion() {
		return wireProtocolVersion;
	}

	public void setWireProtocolVersion(String wireProtocolVersion) {
		this.wireProtocolVersion = wireProtocolVersion;
	}

    public String getEncryptionMethod() {
        return encryptionMethod;
    }

    /**
     * Null is ignored and the current method is kept.
     */
    public void setEncryptionMethod(String encryptionMethod) {
        if (encryptionMethod != null) {
            this.encryptionMethod = encryptionMethod;
        }
    }

    public String getKeyStore() {
        return keyStore;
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

    @Override
    public String getKeyPassword() {
        return keyPassword;
    }

    @Override
    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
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

    @Override
    public boolean getValidateServerCertificate() {
        return validateServerCertificate;
    }

    @Override
    public void setValidateServerCertificate(boolean validateServerCertificate) {
        this.validateServerCertificate = validateServerCertificate;
    }

    @Override
    public String getHostNameInCertificate() {
        return hostNameInCertificate;
    }

    @Override
    public void setHostNameInCertificate(String hostNameInCertificate) {
        this.hostNameInCertificate = hostNameInCertificate;
    }

    public String getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(String transportMode) {
        this.transportMode = transportMode;
    }

    public String getHttpPath() {
        return httpPath;
    }

    public void setHttpPath(String httpPath) {
        this.httpPath = httpPath;
    }

    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }

    public String getCookieName() {
        return cookieName;
    }

    public void setEnableCookieAuthentication(boolean enableCookieAuthentication) {
        this.enableCookieAuthentication = enableCookieAuthentication;
    }

    public boolean getEnableCookieAuthentication() {
        return enableCookieAuthentication;
    }

    public void setImpersonateUser(String impersonateUser) {
        this.impersonateUser = impersonateUser;
    }

    public String getImpersonateUser() {
        return impersonateUser;
    }

    public void setArrayInsertSize(int arrayInsertSize) {
        this.arrayInsertSize = arrayInsertSize;
    }

    public int getArrayInsertSize() {
        return arrayInsertSize;
    }

    public void setArrayFetchSize(int arrayFetchSize) {
        this.arrayFetchSize = arrayFetchSize;
    }

    public int getArrayFetchSize() {
        return arrayFetchSize;
    }

    public String getBatchMechanism() {
        return batchMechanism;
    }

    public void setBatchMechanism(String batchMechanism) {
        this.batchMechanism = batchMechanism;
    }

    /**
     * Adds one StringRefAddr per option whose value differs from its default, so a Reference for
     * an untouched instance gets none of these entries. Ints and booleans are stored as their
     * string forms. Example: after setTransportMode("HTTP") a transportMode entry with value HTTP
     * is added, but "BINARY" adds nothing because the comparison ignores case.
     */
    @Override
    protected void implAddProperties(Reference rf) {
        if (longDataCacheSize != 2048) {
            rf.add(new StringRefAddr("longDataCacheSize", Integer.toString(longDataCacheSize)));
        }
        if (defaultOrderByLimit != -1) {
            rf.add(new StringRefAddr("defaultOrderByLimit", Integer.toString(defaultOrderByLimit)));
        }
        if (catalogMode != null) {
        	rf.add(new StringRefAddr("catalogMode", catalogMode));
        }
        if (enableCrossJoin != null) {
        	rf.add(new StringRefAddr("enableCrossJoin", enableCrossJoin));
        }
        if (stringDescribeType != null) {
            rf.add(new StringRefAddr("stringDescribeType", stringDescribeType));
        }
        // The field starts null, but varbinary in any letter case is also treated as the default
        // and left out.
        if (binaryDescribeType != null && !binaryDescribeType.equalsIgnoreCase("varbinary")) {
            rf.add(new StringRefAddr("binaryDescribeType", binaryDescribeType));
        }
        if (maxStringSize != Integer.MAX_VALUE) {
            rf.add(new StringRefAddr("maxStringSize", Integer.toString(maxStringSize)));
        }
        if (maxBinarySize != Integer.MAX_VALUE) {
            rf.add(new StringRefAddr("maxBinarySize", Integer.toString(maxBinarySize)));
        }
        if (authenticationMethod != null) {
        	rf.add(new StringRefAddr("authenticationMethod", authenticationMethod));
        }
        if (delegationToken != null) {
        	rf.add(new StringRefAddr("delegationToken", delegationToken));
        }
        if (transactionMode != null) {
        	rf.add(new StringRefAddr("transactionMode", transactionMode));
        }
        // useCurrentSchema is written only when true, matching its false default.
        if (useCurrentSchema) {
            rf.add(new StringRefAddr("useCurrentSchema", Boolean.toString(useCurrentSchema)));
        }
        if (wireProtocolVersion != null) {
        	rf.add(new StringRefAddr("wireProtocolVersion", wireProtocolVersion));
        }
        if (encryptionMethod != null && !encryptionMethod.equalsIgnoreCase("NoEncryption")) {
            rf.add(new StringRefAddr("encryptionMethod", encryptionMethod));
        }
        if (keyPassword != null) {
            rf.add(new StringRefAddr("keyPassword", keyPassword));
        }
        if (keyStore != null) {
            rf.add(new StringRefAddr("keyStore", keyStore));
        }
        if (keyStorePassword != null) {
            rf.add(new StringRefAddr("keyStorePassword", keyStorePassword));
        }
        if (trustStore != null) {
            rf.add(new StringRefAddr("trustStore", trustStore));
        }
        if (trustStorePassword != null) {
            rf.add(new StringRefAddr("trustStorePassword", trustStorePassword));
        }
        // The two true-by-default booleans are written only when false, as the string false.
        if (!validateServerCertificate) {
            rf.add(new StringRefAddr("validateServerCertificate", Boolean.toString(validateServerCertificate)));
        }
        if (hostNameInCertificate != null) {
            rf.add(new StringRefAddr("hostNameInCertificate", hostNameInCertificate));
        }
        if (transportMode != null && !transportMode.equalsIgnoreCase("binary")) {
            rf.add(new StringRefAddr("transportMode", transportMode));
        }
        if (httpPath != null && !httpPath.equalsIgnoreCase("cliservice")) {
            rf.add(new StringRefAddr("httpPath", httpPath));
        }
        if (cookieName != null && !cookieName.equalsIgnoreCase("hive.server2.auth")) {
            rf.add(new StringRefAddr("cookieName", cookieName));
        }
        if (!enableCookieAuthentication) {
            rf.add(new StringRefAddr("enableCookieAuthentication", Boolean.toString(enableCookieAuthentication)));
        }
        if (impersonateUser != null) {
            rf.add(new StringRefAddr("impersonateUser", impersonateUser));
        }
        // Array sizes are written from 0 upward; -1 and other negatives are left out.
        if (arrayInsertSize > -1) {
            rf.add(new StringRefAddr("arrayInsertSize", Integer.toString(arrayInsertSize)));
        }
        if (arrayFetchSize > -1) {
            rf.add(new StringRefAddr("arrayFetchSize", Integer.toString(arrayFetchSize)));
        }
        if (batchMechanism != null && !batchMechanism.equalsIgnoreCase("multiRowInsert")) {
            rf.add(new StringRefAddr("batchMechanism", batchMechanism));
        }
    }

    /**
     * Builds the same non-default options as name=value pairs, each followed by a semicolon, so an
     * untouched instance yields an empty string. Example: a defaultOrderByLimit of 100 plus
     * validateServerCertificate false gives
     * defaultOrderByLimit=100;validateServerCertificate=false; with the values appended exactly as
     * stored.
     */
    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException {
        StringBuilder sb = new StringBuilder();
        if (longDataCacheSize != 2048) {
            sb.append("longDataCacheSize=")
                .append(longDataCacheSize)
                .append(';');
        }
        if (defaultOrderByLimit != -1) {
            sb.append("defaultOrderByLimit=")
                .append(defaultOrderByLimit)
                .append(';');
        }
        if (catalogMode != null) {
        	sb.append("catalogMode=")
               .append(catalogMode)
               .append(';');
        }
        if (enableCrossJoin != null) {
        	sb.append("enableCrossJoin=")
              .append(enableCrossJoin)
              .append(';');
        }
        if (stringDescribeType != null) {
            sb.append("stringDescribeType=")
                .append(stringDescribeType)
                .append(';');
        }
        if (binaryDescribeType != null && !binaryDescribeType.equalsIgnoreCase("varbinary")) {
            sb.append("binaryDescribeType")
                .append('=')
                .append(binaryDescribeType)
                .append(';');
        }
        if (maxStringSize != Integer.MAX_VALUE) {
            sb.append("maxStringSize=")
                .append(maxStringSize)
                .append(';');
        }
        if (maxBinarySize != Integer.MAX_VALUE) {
            sb.append("maxBinarySize")
                .append('=')
                .append(maxBinarySize)
                .append(';');
        }
        if (authenticationMethod != null) {
        	sb.append("authenticationMethod=")
        	   .append(authenticationMethod)
        	   .append(';');
        }
        if (delegationToken != null) {
        	sb.append("delegationToken=")
        	   .append(delegationToken)
        	   .append(';');
        }
        if (transactionMode != null) {
        	sb.append("transactionMode=")
        	   .append(transactionMode)
        	   .append(';');
        }
        if (useCurrentSchema) {
            sb.append("useCurrentSchema=")
                .append(useCurrentSchema)
                .append(';');
        }
        if (wireProtocolVersion != null) {
        	sb.append("wireProtocolVersion=")
        	.append(wireProtocolVersion)
            .append(';');
        }
        if (encryptionMethod != null && !encryptionMethod.equalsIgnoreCase("NoEncryption")) {
            sb.append("encryptionMethod=")
                .append(encryptionMethod)
                .append(';');
        }
        // Here the order is keyStore, keyStorePassword, keyPassword, whereas the Reference form
        // puts keyPassword first.
        if (keyStore != null) {
            sb.append("keyStore=")
                .append(keyStore)
                .append(';');
        }
        if (keyStorePassword != null) {
            sb.append("keyStorePassword=")
                .append(keyStorePassword)
                .append(';');
        }
        if (keyPassword != null) {
            sb.append("keyPassword=")
                .append(keyPassword)
                .append(';');
        }
        if (trustStore != null) {
            sb.append("trustStore=")
                .append(trustStore)
                .append(';');
        }
        if (trustStorePassword != null) {
            sb.append("trustStorePassword=")
                .append(trustStorePassword)
                .append(';');
        }
        if (!validateServerCertificate) {
            sb.append("validateServerCertificate=")
            .append(validateServerCertificate)
            .append(';');
        }
        if (hostNameInCertificate != null) {
            sb.append("hostNameInCertificate=")
            .append(hostNameInCertificate)
            .append(';');
        }
        if (transportMode != null && !transportMode.equalsIgnoreCase("binary")) {
            sb.append("transportMode")
            .append('=')
            .append(transportMode)
            .append(';');
        }
        if (httpPath != null && !httpPath.equalsIgnoreCase("cliservice")) {
            sb.append("httpPath")
                .append('=')
                .append(httpPath)
                .append(';');
        }
        if (cookieName != null && !cookieName.equalsIgnoreCase("hive.server2.auth")) {
            sb.append("cookieName")
                .append('=')
                .append(cookieName)
                .append(';');
        }
        if (!enableCookieAuthentication) {
            sb.append("enableCookieAuthentication")
                .append('=')
                .append(enableCookieAuthentication)
                .append(';');
        }
        if (impersonateUser != null) {
            sb.append("impersonateUser")
                .append('=')
                .append(impersonateUser)
                .append(';');
        }
        // arrayFetchSize comes before arrayInsertSize here, the reverse of the Reference form.
        if (arrayFetchSize > -1) {
            sb.append("arrayFetchSize")
                .append('=')
                .append(arrayFetchSize)
                .append(';');
        }
        if (arrayInsertSize > -1) {
            sb.append("arrayInsertSize")
                .append('=')
                .append(arrayInsertSize)
                .append(';');
        }
        if (batchMechanism != null && !batchMechanism.equalsIgnoreCase("multiRowInsert")) {
            sb.append("batchMechanism")
              .append('=')
              .append(batchMechanism)
              .append(';');
        }
        return sb.toString();
    }

    /**
     * Factory hook overridden from BaseXADataSource; each call returns a new HoneycombXAResource
     * built on the given connection.
     */
    @Override
    protected BaseXAResource createImplXAResource(BaseConnection c) {
        return new HoneycombXAResource(c);
    }

}
