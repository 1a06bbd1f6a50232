package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionTemplate;

/**
 * The connection properties the shared framework reads itself (how the relational map is built
 * and kept, REST paging and caching, retries), each with its default, so a connection string
 * that does not set them still gives a value. They go on the base template every driver's
 * session template copies.
 */
public final class CommonConnectionProperties {

    /** CreateMap default: the index of "Session" in ConnectionPropertyNames.CREATE_MAP_VALUES (the map lives with the session). */
    public static final short DEFAULT_CREATE_MAP = (short) ConnectionPropertyNames.CREATE_MAP_SESSION_INDEX;

    private CommonConnectionProperties() {
    }

    /** Adds the common properties to the template and returns it. */
    public static ConnectionTemplate addTo(ConnectionTemplate template) {
        // How the relational map is created, kept and refreshed.
        template.addProperty("CreateMap", null, 0, Short.valueOf(DEFAULT_CREATE_MAP), null);
        template.addProperty("EnableSchemaMigration", null, 0, Boolean.FALSE, null);
        template.addProperty("PersistMetaMap", null, 0, Boolean.FALSE, null);
        template.addProperty("RefreshSchema", null, 0, Boolean.FALSE, null);
        template.addProperty("BackupOnRefreshMap", null, 0, Boolean.FALSE, null);
        template.addProperty("ConfigOptionsMismatchIsError", null, 0, Boolean.FALSE, null);
        template.addProperty("AllowPortChange", null, 0, Boolean.FALSE, null);
        // How names and types of the map are made.
        template.addProperty("UppercaseIdentifiers", null, 0, Boolean.TRUE, null);
        template.addProperty("UseIntegrationNames", null, 0, Boolean.FALSE, null);
        template.addProperty("MapSystemColumnNames", null, 0, Boolean.FALSE, null);
        template.addProperty("JSONColumns", null, 0, Boolean.FALSE, null);
        template.addProperty("LegacyVirtualKeys", null, 0, Boolean.FALSE, null);
        template.addProperty("ShowInternalTables", null, 0, Boolean.FALSE, null);
        template.addProperty("KeywordConflictSuffix", null, 0, "_", null);
        template.addProperty("PositionName", null, 0, "POSITION", null);
        template.addRangedProperty("SpecialCharBehavior", null, 0, Integer.valueOf(0), 0, 2, null);
        template.addRangedProperty("SchemaDepth", null, 0, Integer.valueOf(10), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("SchemaFormat", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("QualifyNormalizedNames", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("FlattenArrayBase", null, 0, Integer.valueOf(1), 0, 1, null);
        template.addRangedProperty("ArrayNormalizationThreshold", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("IdentifierCase", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("SchemaView", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("IntegerFieldMapping", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("BinaryTruncationMethod", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("StringTruncationMethod", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("DecimalRoundingMethod", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        // Requests, paging, caching and retries.
        template.addRangedProperty("QueryTimeout", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("ReadAhead", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("ReadAheadOptimization", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("HTTPCacheTimeout", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addProperty("HTTPCacheSize", null, 0, Long.valueOf(0L), null);
        template.addProperty("HTTPCacheShare", null, 0, Boolean.FALSE, null);
        template.addProperty("HTTPCacheStatement", null, 0, Boolean.FALSE, null);
        template.addRangedProperty("WSTimeout", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("WSRetryCount", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("WSPoolSize", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("WSFetchSize", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("WSCompressData", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("DebugPageLatency", null, 0, Integer.valueOf(0), 0, Integer.MAX_VALUE, null);
        template.addRangedProperty("ProxyPort", null, 0, Integer.valueOf(0), 0, 65535, null);
        template.addProperty("RetryExceptions", null, 0, Boolean.FALSE, null);
        template.addProperty("EnableLoginPrompt", null, 0, Boolean.FALSE, null);
        template.addProperty("ClientSessionKeepAlive", null, 0, Boolean.FALSE, null);
        template.addProperty("DisableOCSPChecks", null, 0, Boolean.FALSE, null);
        template.addProperty("DisableSocksProxy", null, 0, Boolean.FALSE, null);
        template.addProperty("UseSessionDatabaseForMetadata", null, 0, Boolean.FALSE, null);
        return template;
    }
}
