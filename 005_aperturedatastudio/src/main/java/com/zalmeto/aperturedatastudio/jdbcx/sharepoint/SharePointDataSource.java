package com.zalmeto.aperturedatastudio.jdbcx.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.jdbcx.PhoenixDataSource;

import java.sql.SQLException;

import javax.naming.Reference;

/**
 * 
 * The SharePointDataSource class is an implementation of DataSource holding the SharePoint connection properties.
 *
 * <table border="1">
 * <caption>Deprecated methods to get and set connection properties</caption>
 *   <tr><th>Connection Property Name</th> <th>Deprecated Methods</th></tr>
 *   <tr><td>{@link #setClientID setClientID}</td>
 *       <td>{@link #setClientId setClientId}</td></tr>
 *   <tr><td>{@link #setRedirectURI setRedirectURI}</td>
 *       <td>{@link #setRedirUri setRedirUri}&nbsp;&nbsp;{@link #setOauthRedirUri setOauthRedirUri}</td></tr>
 *   <tr><td>{@link #setServiceURL setServiceURL}</td>
 *       <td>{@link #setServiceUrl setServiceUrl}</td></tr>
 *   <tr><td>{@link #setWSCompressData setWSCompressData}</td> 
 *		<td>{@link #setWsCompressData setWsCompressData}</td></tr>
 *   <tr><td>{@link #setAuthURI setAuthURI}</td> 
 *		<td>{@link #setAuthUri setAuthUri}&nbsp;&nbsp;{@link #setOauthAuthUri setOauthAuthUri}</td></tr>
 *   <tr><td>{@link #setTokenURI setTokenURI}</td> 
 *		<td>{@link #setTokenUri setTokenUri}&nbsp;&nbsp;{@link #setOauthTokenUri setOauthTokenUri}</td></tr>
 *   <tr><td>{@link #setScope setScope}</td> 
 *	  <td>{@link #setOauthScope setOauthScope}</td></tr>
 * </table>
 */
public class SharePointDataSource extends PhoenixDataSource {


    /**
     * Keep this value unless serialized forms of older instances should stop loading; a mismatch
     * makes deserialization fail.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Package-private so SharePointDataSourceFactory, in the same package, can set them directly
     * when rebuilding from a Reference. Fields not given a value in the constructor start as null.
     */
    String accessToken,
            oauthAuthUri,
            clientId,
            clientSecret,
            createMap,
            oauthRedirUri,
            refreshToken,
            schemaMap,
            oauthScope,
            serviceUrl,
            sqlEngineMode,
            stmtCallLimitBehavior,
            oauthTokenUri,
            transactionMode,
            wsCompressData,
            auditColumns,
            keywordConflictSuffix,
            authenticationMethod;

    /**
     * Boxed so that a property can be null; the constructor gives each of these a non-null
     * default.
     */
    Boolean readOnly,
            refreshSchema;

    Integer batchUpdateChunkSize,
            dateTimeZoneShift,
            fetchSize,
            stmtCallLimit;

    /**
     * These defaults must match the literals passed to isDifferent in implAddProperties. Otherwise
     * a default would be written into every Reference, or a changed value left out.
     */
    public SharePointDataSource() {
        batchUpdateChunkSize = 5;
        createMap = "NotExist";
        dateTimeZoneShift = 0;
        fetchSize = 100;
        readOnly = false;
        refreshSchema = false;
        sqlEngineMode = "Auto";
        stmtCallLimit = 0;
        stmtCallLimitBehavior = "ErrorAlways";
        transactionMode = "NoTransactions";
        wsCompressData = "Compress";
        auditColumns = "None";
        authenticationMethod = "OAuth2";
    }

    @Override
    protected void implAddProperties(Reference ref) {
        super.implAddProperties(ref);

        // Key names here must match the ones SharePointDataSourceFactory reads, case included; a
        // key spelled differently on either side is not read back when the data source is rebuilt.
        upsertReference(ref, "AccessToken", this.accessToken);
        upsertReference(ref, "AuthURI", this.oauthAuthUri);
        // Properties with a default are written only when they differ from it. An absent key then
        // leaves the constructor default in place when the factory rebuilds the data source.
        // Example: fetchSize 100 writes nothing, 250 writes "250".
        if (isDifferent(5, this.batchUpdateChunkSize)) {
            upsertReference(ref, "BatchUpdateChunkSize", this.batchUpdateChunkSize == null ? null : Integer.toString(this.batchUpdateChunkSize));
        }
        // Properties without a default are always passed to upsertReference, even when null.
        upsertReference(ref, "ClientID", this.clientId);
        upsertReference(ref, "ClientSecret", this.clientSecret);
        if (isDifferent("NotExist", this.createMap)) {
            upsertReference(ref, "CreateMap", this.createMap);
        }
        if (isDifferent(0, this.dateTimeZoneShift)) {
            upsertReference(ref, "DateTimeZoneShift", this.dateTimeZoneShift == null ? null : Integer.toString(this.dateTimeZoneShift));
        }
        if (isDifferent(100, this.fetchSize)) {
            upsertReference(ref, "FetchSize", this.fetchSize == null ? null : Integer.toString(this.fetchSize));
        }
        if (isDifferent(false, this.readOnly)) {
            upsertReference(ref, "ReadOnly", this.readOnly == null ? null : Boolean.toString(this.readOnly));
        }
        upsertReference(ref, "RedirectURI", this.oauthRedirUri);
        if (isDifferent(false, this.refreshSchema)) {
            upsertReference(ref, "RefreshSchema", this.refreshSchema == null ? null : Boolean.toString(this.refreshSchema));
        }
        upsertReference(ref, "RefreshToken", this.refreshToken);
        upsertReference(ref, "SchemaMap", this.schemaMap);
        upsertReference(ref, "Scope", this.oauthScope);
        upsertReference(ref, "ServiceURL", this.serviceUrl);
        if (isDifferent("Auto", this.sqlEngineMode)) {
            upsertReference(ref, "SQLEngineMode", this.sqlEngineMode);
        }
        if (isDifferent(0, this.stmtCallLimit)) {
            upsertReference(ref, "StmtCallLimit", this.stmtCallLimit == null ? null : Integer.toString(this.stmtCallLimit));
        }
        if (isDifferent("ErrorAlways", this.stmtCallLimitBehavior)) {
            upsertReference(ref, "StmtCallLimitBehavior", this.stmtCallLimitBehavior);
        }
        upsertReference(ref, "TokenURI", this.oauthTokenUri);
        if (isDifferent("NoTransactions", this.transactionMode)) {
            upsertReference(ref, "TransactionMode", this.transactionMode);
        }
        if (isDifferent("Compress", this.wsCompressData)) {
            upsertReference(ref, "WSCompressData", this.wsCompressData);
        }
        if (isDifferent("None", this.auditColumns)) {
            upsertReference(ref, "AuditColumns", this.auditColumns);
        }
        upsertReference(ref, "KeywordConflictSuffix", this.keywordConflictSuffix);
        if (isDifferent("OAuth2", this.authenticationMethod)) {
            // This key starts with a lowercase letter, unlike the others; the factory reads the
            // same spelling, so both must change together.
            upsertReference(ref, "authenticationMethod", this.authenticationMethod);
        }
    }

    /**
     * Each overload returns true when the value is null or differs from the default, so null
     * always counts as a non-default value. Example: isDifferent(5, 5) is false, isDifferent(5,
     * 10) is true.
     */
    private static boolean isDifferent(boolean defaultValue,
                                       Boolean value) {
        return value == null || defaultValue != value;
    }

    private static boolean isDifferent(int defaultValue,
                                       Integer value) {
        // Unboxing happens only after the null test, so a null value never reaches it.
        return value == null || defaultValue != value;
    }

    private static boolean isDifferent(String defaultValue,
                                       String value) {
        // The comparison is case-sensitive: "auto" differs from "Auto" and is written out.
        return value == null || !defaultValue.equals(value);
    }

    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException {
        // Starts from the parent's pairs, then passes every property here to append, defaults and
        // nulls included, unlike implAddProperties. The order of these calls sets the order of the
        // output.
        final StringBuilder sb = new StringBuilder(super.implGetPropertyNameValuePairs());

        append(sb, "AccessToken", this.accessToken);
        append(sb, "AuthURI", this.oauthAuthUri);
        append(sb, "BatchUpdateChunkSize", this.batchUpdateChunkSize);
        append(sb, "ClientID", this.clientId);
        append(sb, "ClientSecret", this.clientSecret);
        append(sb, "CreateMap", this.createMap);
        append(sb, "DateTimeZoneShift", this.dateTimeZoneShift);
        append(sb, "FetchSize", this.fetchSize);
        append(sb, "ReadOnly", this.readOnly);
        append(sb, "RedirectURI", this.oauthRedirUri);
        append(sb, "RefreshSchema", this.refreshSchema);
        append(sb, "RefreshToken", this.refreshToken);
        append(sb, "SchemaMap", this.schemaMap);
        append(sb, "Scope", this.oauthScope);
        append(sb, "ServiceURL", this.serviceUrl);
        append(sb, "SQLEngineMode", this.sqlEngineMode);
        append(sb, "StmtCallLimit", this.stmtCallLimit);
        append(sb, "StmtCallLimitBehavior", this.stmtCallLimitBehavior);
        append(sb, "TokenURI", this.oauthTokenUri);
        append(sb, "TransactionMode", this.transactionMode);
        append(sb, "WSCompressData", this.wsCompressData);
        append(sb, "AuditColumns", this.auditColumns);
        append(sb, "KeywordConflictSuffix", this.keywordConflictSuffix);
        append(sb, "authenticationMethod", this.authenticationMethod);

        return sb.toString();
    }

    /**
     * @return OAuth access token
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return the OAuth authorization URI.
     */
    public String getAuthURI() {
        return oauthAuthUri;
    }

    /**
     * @return property containing the batch update chunk size.
     */
    public Integer getBatchUpdateChunkSize() {
        return batchUpdateChunkSize;
    }

    /**
     * @return property containing the client Id of the application.
     */
    public String getClientID() {
        return clientId;
    }

    /**
     * @return property containing the client secret of the application.
     */
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * @return property containing the CreateMap setting.
     */
    public String getCreateMap() {
        return createMap;
    }

    /**
     * @return property containing the time zone shift to use for date, time and timestamp fields.
     */
    public Integer getDateTimeZoneShift() {
        return dateTimeZoneShift;
    }

    /**
     * @return property containing the number of records to fetch at a time.
     */
    public Integer getFetchSize() {
        return fetchSize;
    }

    /**
     * @return property containing whether the connection is read-only.
     */
    public Boolean getReadOnly() {
        return readOnly;
    }

    /**
     * @return property containing the OAuth redirect URI.
     */
    public String getRedirectURI() {
        return oauthRedirUri;
    }

    /**
     * @return property containing property indicating a refresh is desired.
     */
    public Boolean getRefreshSchema() {
        return refreshSchema;
    }

    /**
     * @return property containing OAuth refresh token.
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * @return property containing the name of the schema definition containing column mappings.
     */
    public String getSchemaMap() {
        return schemaMap;
    }

    /**
     * @return property containing optional assertion of the application's access scope.
     */
    public String getScope() {
        return oauthScope;
    }

    /**
     * @return property used to determine where the Web service is located.
     */
    public String getServiceURL() {
        return serviceUrl;
    }

    /**
     * @return property used to determine which SQL engine to use.
     */
    public String getSQLEngineMode() {
        return sqlEngineMode;
    }

    /**
     * @return property containing the limit placed on the number of calls per statement.
     */
    public Integer getStmtCallLimit() {
        return stmtCallLimit;
    }

    /**
     * @return property containing what to do if the per statement call limit is exceeded
     */
    public String getStmtCallLimitBehavior() {
        return stmtCallLimitBehavior;
    }

    /**
     * @return property containing the OAuth token URI.
     */
    public String getTokenURI() {
        return oauthTokenUri;
    }

    /**
     * @return property containing the property used to determine transaction mode.
     */
    public String getTransactionMode() {
        return transactionMode;
    }

    /**
     * @return property containing whether or not compression is enabled for web service communication.
     */
    public String getWSCompressData() {
        return wsCompressData;
    }

    /**
     * Returns the audit column setting.
     */
    public String getAuditColumns() {
        return auditColumns;
    }

    /**
     * Returns the keyword suffix that will be appended.
     */
    public String getKeywordConflictSuffix() {
        return keywordConflictSuffix;
    }


    /**
     * @return property containing the property used to determine authentication method.
     */
    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    /**
     * Sets OAuth access token.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


    /**
     * Sets OAuth Authorization Request URI.
     */
    public void setAuthURI(String oauthAuthUri) {
        this.oauthAuthUri = oauthAuthUri;
    }

    /**
     * Deprecated. Use the setAuthURI-variant instead.
     *
     * @deprecated
     */
    @Deprecated
    public void setAuthUri(String oauthAuthUri) {
        // This and the other AuthURI setters all write oauthAuthUri, so whichever is called last
        // wins.
        this.oauthAuthUri = oauthAuthUri;
    }

    /**
     * Deprecated. Use the getAuthURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getAuthUri() {
        return oauthAuthUri;
    }

    /**
     * Deprecated. Use the setAuthURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setOauthAuthUri(String oauthAuthUri) {
        this.oauthAuthUri = oauthAuthUri;
    }

    /**
     * Deprecated. Use the getAuthURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getOauthAuthUri() {
        return oauthAuthUri;
    }

    /**
     * Sets the batch update chunk size.
     */
    public void setBatchUpdateChunkSize(Integer batchUpdateChunkSize) {
        // Defaults to 5; implAddProperties writes it only when it differs from 5.
        this.batchUpdateChunkSize = batchUpdateChunkSize;
    }

    /**
     * Sets the client Id of the application.
     */
    public void setClientID(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Deprecated. Use the setClientID-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setClientId(String clientId) {
        // Writes the same field as setClientID; the last call wins.
        this.clientId = clientId;
    }

    /**
     * Deprecated. Use the getClientID-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getClientId() {
        return clientId;
    }

    /**
     * Sets the client secret of the application.
     */
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }


    /**
     * Sets the CreateMap setting.
     */
    public void setCreateMap(String createMap) {
        this.createMap = createMap;
    }


    /**
     * Sets the time zone shift to use for date, time and timestamp fields.
     */
    public void setDateTimeZoneShift(Integer dateTimeZoneShift) {
        this.dateTimeZoneShift = dateTimeZoneShift;
    }


    /**
     * Sets the number of records to fetch at a time.
     */
    public void setFetchSize(Integer fetchSize) {
        this.fetchSize = fetchSize;
    }

    /**
     * Sets whether the connection is read-only.
     */
    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Sets the OAuth redirect URI.
     */
    public void setRedirectURI(String redirUri) {
        this.oauthRedirUri = redirUri;
    }

    /**
     * Deprecated. Use the setRedirectURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setRedirUri(String redirUri) {
        // This and the other RedirectURI setters all write oauthRedirUri, so the last call wins.
        this.oauthRedirUri = redirUri;
    }

    /**
     * Deprecated. Use the getRedirectURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getRedirUri() {
        return oauthRedirUri;
    }

    /**
     * Deprecated. Use the setRedirectURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setOauthRedirUri(String oauthRedirUri) {
        this.oauthRedirUri = oauthRedirUri;
    }

    /**
     * Deprecated. Use the getRedirectURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getOauthRedirUri() {
        return oauthRedirUri;
    }

    /**
     * Sets whether a schema refresh is desired.
     */
    public void setRefreshSchema(Boolean refreshSchema) {
        this.refreshSchema = refreshSchema;
    }


    /**
     * This property holds the OAuth refresh token.
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }


    /**
     * Sets the name of the schema definition containing column mappings.
     */
    public void setSchemaMap(String schemaMap) {
        this.schemaMap = schemaMap;
    }


    /**
     * This property is used to assert the scope of an application's access to the user's data.
     */
    public void setScope(String oauthScope) {
        this.oauthScope = oauthScope;
    }

    /**
     * Deprecated. Use the setScope-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setOauthScope(String oauthScope) {
        // Writes the same field as setScope; the last call wins.
        this.oauthScope = oauthScope;
    }

    /**
     * Deprecated. Use the getScope-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getOauthScope() {
        return oauthScope;
    }

    /**
     * This property is used to determine where the Web service is located.
     */
    public void setServiceURL(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Deprecated. Use the setServiceURL-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setServiceUrl(String serviceUrl) {
        // Writes the same field as setServiceURL; the last call wins.
        this.serviceUrl = serviceUrl;
    }

    /**
     * Deprecated. Use the getServiceURL-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * This property is used to determine which SQL engine to use. The default mode is <strong>Auto</strong>.
     */
    public void setSQLEngineMode(String sqlEngineMode) {
        this.sqlEngineMode = sqlEngineMode;
    }


    /**
     * This property is used to limit the number of calls per statement. This behavior is set using the StmtCallLimitBehavior property.
     */
    public void setStmtCallLimit(Integer stmtCallLimit) {
        this.stmtCallLimit = stmtCallLimit;
    }

    /**
     * This property is used to determine what to do if the per statement call limit is exceeded.
     */
    public void setStmtCallLimitBehavior(String stmtCallLimitBehavior) {
        this.stmtCallLimitBehavior = stmtCallLimitBehavior;
    }

    /**
     * This property specifies the URI to be used in obtaining an OAuth token.
     */
    public void setTokenURI(String oauthTokenUri) {
        this.oauthTokenUri = oauthTokenUri;
    }

    /**
     * Deprecated. Use the setTokenURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setTokenUri(String oauthTokenUri) {
        // This and the other TokenURI setters all write oauthTokenUri, so the last call wins.
        this.oauthTokenUri = oauthTokenUri;
    }

    /**
     * Deprecated. Use the getTokenURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getTokenUri() {
        return oauthTokenUri;
    }

    /**
     * Deprecated. Use the setTokenURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setOauthTokenUri(String oauthTokenUri) {
        this.oauthTokenUri = oauthTokenUri;
    }

    /**
     * Deprecated. Use the getTokenURI-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getOauthTokenUri() {
        return oauthTokenUri;
    }

    /**
     * Sets the transaction mode.
     */
    public void setTransactionMode(String transactionMode) {
        this.transactionMode = transactionMode;
    }


    /**
     * Sets whether or not compression is enabled for web service communication.
     */
    public void setWSCompressData(String x) {
        this.wsCompressData = x;
    }

    /**
     * Deprecated. Use the setWSCompressData-variant instead.
     * @deprecated
     */
    @Deprecated
    public void setWsCompressData(String x) {
        // Writes the same field as setWSCompressData; the last call wins.
        this.wsCompressData = x;
    }

    /**
     * Deprecated. Use the getWSCompressData-variant instead.
     * @deprecated
     */
    @Deprecated
    public String getWsCompressData() {
        return wsCompressData;
    }

    public void setAuditColumns(String auditColumns) {
        this.auditColumns = auditColumns;
    }

    /**
     * Sets the keyword suffix that will be appended.
     */
    public void setKeywordConflictSuffix(String keywordConflictSuffix) {
        this.keywordConflictSuffix = keywordConflictSuffix;
    }

    /**
     * Sets the authentication method. The default is <strong>OAuth2</strong>.
     */
    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }
}
