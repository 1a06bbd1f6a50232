/*
 * Builds a driver's connection options from a JDBC URL and a parameter map, and fills OAuth
 * parameters from those options or from the OAuth2 authenticator's defaults. It also reads an
 * internal configuration table and table metadata through a JDBC connection and writes them into a
 * JSON response. addEntities groups tables under the last entry of their metadata path list.
 * addTableRelations collects tables with the names of the tables referencing them, then nests
 * normalized tables into the tables they depend on. It does this through visitTable and
 * linkDependencies, which share a visited set so that a table already nested is not nested again.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.portal;

import com.ddtek.portal.api.IssueAPI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.AuthDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.AuthType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.OAuth2Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.UuidUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config.OAuthParams;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config.TableEntity;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.DriverPropertiesJson;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDataSource;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
public class ConnectionConfigs {

    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";
    public static final String CONTENT_TYPE_HTML = "text/html;charset=utf-8";
    public static final String CONTENT_TYPE_PNG = "image/png";
    public static final String CONTENT_TYPE_SVG = "image/svg+xml;charset=utf-8";

    /**
     * The LEFT JOIN yields one row per table and referencing table, with FKTABLE_NAME null for a
     * table nobody references, and DISTINCT drops repeated rows.
     */
    static final String QUERY_TABLES_WITH_REFERENCES = "" + //
        "SELECT DISTINCT TABLE_NAME ,FKTABLE_NAME, NORMALIZATION_TYPE, UIMETA" + //
        " FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL" + //
        " LEFT JOIN INFORMATION_SCHEMA.SYSTEM_CROSSREFERENCE" + //
        " ON SYSTEM_TABLES_INTERNAL.TABLE_NAME = SYSTEM_CROSSREFERENCE.PKTABLE_NAME" + //
        " WHERE TABLE_SCHEM = ?";
    static final String QUERY_TABLES = "SELECT DISTINCT TABLE_NAME ,UIMETA FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL WHERE TABLE_SCHEM = ?";
    /**
     * Only the first row of this query is read, by addConfiguration.
     */
    static final String QUERY_CONFIGURATION = "SELECT CONTENT FROM _CONFIGURATION";

    static final String PATHS_KEY = "paths";
    static final String META_PATH_KEY = "metaPath";


    private ConnectionConfigs() {
    }

    /**
     * The fcles value selects the driver API, property set and mapper. A PhoenixException is not
     * thrown but stored under "globalError" in params, so the result can be null. When oAuthParams
     * is null, only the options are built and returned.
     */
    public static ConnectionOptions loadOptions(final String fcles, final String url, final Map<String, IssueAPI> params, final OAuthParams oAuthParams)
        throws URISyntaxException {

        final DriverApiBase driverApi = MetaDatabase.factoryFor(fcles);
        final AbstractPhoenixProperties prop = MetaDatabase.propertiesFor(fcles);
        final PropertyConfig mapper = MetaDatabase.propertyConfigFor(fcles);
        ConnectionOptions options = null;
        ConnectionOptions configOptions = null;
        try {
            String realUrl = url;
            final String jdbcPrefix = "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ':';
            if (url.startsWith(jdbcPrefix)) {
                realUrl = url.substring(jdbcPrefix.length());
                final int colon = realUrl.indexOf(':');
                // With no colon after the prefix nothing of the URL remains to parse, so realUrl
                // is empty.
                realUrl = colon == -1 ? "" : realUrl.substring(colon + 1);
                if (realUrl.startsWith("//")) {
                    // Without a ';' indexOf gives -1, so substring(0) keeps the whole "//..."
                    // text.
                    realUrl = realUrl.substring(realUrl.indexOf(';') + 1);
                }
            }

            try {
                // try to get properties from realUrl
                options = prop.getTemplate().createOptions(driverApi, realUrl, params);
                // The mapper's options are built from the same URL and parameters and are passed
                // to createSession as the second option set.
                configOptions = mapper.getTemplate().createOptions(driverApi, realUrl, params);
            }
            catch (PropertyTypeException ex) {
                // A PropertyTypeException is converted through ExceptionFactory and rethrown.
                throw ExceptionFactory.propertyTypeException(ex);
            }
        }
        catch (PhoenixException ex) {
            // If the second createOptions failed, options may already be set while configOptions
            // stays null; the OAuth steps below still run then.
            params.put("globalError", new DriverPropertiesJson(ex));
        }
        // Without options there is nothing to derive OAuth values from.
        if (oAuthParams == null || options == null) {
            return options;
        }
        String authUri = getOption("AuthURI", "string", options, false);
        String tokenUri = getOption("TokenURI", "string", options, false);
        String scope = getOption("Scope", "string", options, false);
        String state = getOption("OAuthState", "string", options, false);
        // A session is created and the authenticator consulted only when an endpoint is missing,
        // and its defaults only fill values the options left null, so explicit options win.
        if (authUri == null || tokenUri == null) {
            RestSession driverTool = driverApi.createSession(new ResultContext(""), options, configOptions, null);
            Authenticator authenticationModel = prop.getAuthenticationModel(AuthType.OAuth2.name());
            // For any other authentication model the missing values stay null.
            if (authenticationModel instanceof OAuth2Authenticator) {
                OAuth2Authenticator authenticator = (OAuth2Authenticator) authenticationModel;
                AuthDescriptor authUriDesc = authenticator.getAuthUriDescriptor(driverTool);
                AuthDescriptor tokenUriDesc = authenticator.getTokenUriDescriptor(driverTool);
                if (authUri == null && authUriDesc != null) {
                    authUri = authUriDesc.value;
                }
                if (tokenUri == null && tokenUriDesc != null) {
                    tokenUri = tokenUriDesc.value;
                }
                // The default scope is looked up only in this branch, so when both endpoints are
                // given a missing scope stays unset.
                if (scope == null) {
                    scope = authenticator.getDefaultScope(driverTool);
                }
            }
        }
        if (authUri != null) {
            // An AuthURI that is not a valid URI raises URISyntaxException to the caller, and a
            // null authUri leaves the previous field value in place.
            oAuthParams.authUri = new URI(authUri);
        }
        // An empty scope leaves oAuthParams.scope as it was.
        if (!StringUtils.isEmpty(scope)) {
            oAuthParams.scope = scope;
        }
        if (StringUtils.isEmpty(state)) {
            // Without an OAuthState option the state is the random UUID's bytes in URL-safe Base64
            // without padding.
            oAuthParams.state = Base64.getUrlEncoder().withoutPadding().encodeToString(UuidUtil.toBytes(UUID.randomUUID()));
        }
        else {
            oAuthParams.state = state;
        }
        // Unlike authUri, tokenUri is assigned even when null.
        oAuthParams.tokenUri = tokenUri;
        oAuthParams.clientCredentialsMode = options.getString("ClientCredentialsMode");

        return options;
    }

    /**
     * For type "secret", in any letter case, the secret value is read first and the plain string
     * value is used only when no secret is set. Every other type reads the plain string. When
     * throwIfnull is set, a result that StringUtils.isEmpty rejects raises the missing-option
     * error.
     */
    public static String getOption(final String key, final String type, final ConnectionOptions options, final boolean throwIfnull)
    {
        String result;
        if (type.equalsIgnoreCase("secret") && (options.getSecret(key) != null)) {
            result = new String(options.getSecret(key));
        }
        else {
            result = options.getString(key);
        }
        if (StringUtils.isEmpty(result) && throwIfnull) {
            throw ExceptionFactory.missingRequiredOption(key);
        }
        return result;
    }

    /**
     * Only the first row's CONTENT is put under configKey, and with no rows the key is not added.
     * org.json's put with a null value removes the key instead of storing it.
     */
    static void addConfiguration(final Connection connection, final JSONObject responseJson, final String configKey) throws SQLException {
        String result = null;
        try (
            PreparedStatement statement = connection.prepareStatement(QUERY_CONFIGURATION);
            ResultSet resultSet = statement.executeQuery();) {

            if (resultSet.next()) {
                result = resultSet.getString("CONTENT");
                responseJson.put(configKey, result);
            }
        }
    }

    /**
     * The result under entitiesKey is an array of one-key objects, each mapping a data path to its
     * entities. Example: tables A with paths ["x","y"] and B with paths "y" give
     * [{"y":[{"entityName":"A"},{"entityName":"B"}]}].
     */
    static void addEntities(final Connection connection, final JSONObject responseJson, final String entitiesKey,
        final String tableSchema) throws SQLException, JSONException {
        final Map<String, JSONArray> results = new HashMap<>();

        try (
            PreparedStatement statement = connection.prepareStatement(QUERY_TABLES);) {
            statement.setString(1, tableSchema);

            try (final ResultSet resultSet = statement.executeQuery();)
            {
                while (resultSet.next())
                {
                    final String tableName = resultSet.getString("TABLE_NAME");
                    final String tableMetadata = resultSet.getString("UIMETA");

                    // skip tables without metadata
                    if (tableMetadata == null) {
                        continue;
                    }

                    // UIMETA that is not a JSON object raises JSONException to the caller.
                    final JSONObject metadata = new JSONObject(tableMetadata);
                    // Extract the last item inside paths array of JSON to be the data path.
                    Object tmpPath = metadata.opt(PATHS_KEY);
                    String path = null;
                    // An empty array stays a JSONArray, not a String, so the table is skipped
                    // below, as it is when the last item is not a string.
                    if (tmpPath instanceof JSONArray && !((JSONArray) tmpPath).isEmpty()) {

                        JSONArray tmpArray = (JSONArray) tmpPath;
                        tmpPath = tmpArray.get(tmpArray.length() - 1);
                    }
                    if (tmpPath instanceof String) {
                        path = (String) tmpPath;
                    }

                    // skip tables without a data path
                    if (path == null) {
                        continue;
                    }

                    final JSONObject entity = new JSONObject();
                    entity.put("entityName", tableName);
                    if (metadata.has(META_PATH_KEY)) {
                        // metaPath must be a string, or the cast fails.
                        entity.put(META_PATH_KEY, (String) metadata.get(META_PATH_KEY));
                    }

                    results.computeIfAbsent(path, key -> new JSONArray()).put(entity);
                }
            }
        }

        JSONArray jsonArray = new JSONArray();
        // The array is put under the key before it is filled; it is filled through the same
        // reference, and groups follow HashMap order, which is not fixed.
        responseJson.put(entitiesKey, jsonArray);

        // Convert to JSON
        results.forEach((key, entityList) -> {
            jsonArray.put(new JSONObject().put(key, entityList));
        });
    }

    /**
     * Each element under tableRelationsKey is a TableEntity's toString, built after nesting.
     * Non-normalized tables appear first, and normalized tables nested nowhere appear after them.
     */
    static void addTableRelations(final Connection connection, final JSONObject responseJson, final String tableRelationsKey,
        final String tableSchema) throws SQLException
    {
        final Map<String, TableEntity> alltables = new HashMap<>();
        final Map<String, TableEntity> normalTables = new HashMap<>();

        // Gather the tables together with the names of the tables referencing them
        try (
            PreparedStatement statement = connection.prepareStatement(QUERY_TABLES_WITH_REFERENCES);) {
            statement.setString(1, tableSchema);
            try (final ResultSet resultSet = statement.executeQuery();)
            {
                while (resultSet.next())
                {
                    final String tableName = resultSet.getString("TABLE_NAME");
                    final String fkTableName = resultSet.getString("FKTABLE_NAME");
                    final String normalizationType = resultSet.getString("NORMALIZATION_TYPE");
                    final String tableMetadata = resultSet.getString("UIMETA");

                    // tables with a normalization type are kept apart from the others
                    final TableEntity table = normalizationType != null ?
                        getOrCreateTable(tableName, normalTables) :
                        getOrCreateTable(tableName, alltables);

                    // getColumnNames collects the names of the referencing tables, which later
                    // serve as the tables to nest.
                    if (fkTableName != null) {
                        table.addColumnName(fkTableName);
                    }

                    // Metadata is parsed again for each row of the table, and the last metaPath
                    // read wins.
                    if (tableMetadata != null) {
                        final JSONObject metadata = new JSONObject(tableMetadata);
                        if (metadata.has(META_PATH_KEY)) {
                            table.setMetaPath(((String) metadata.get(META_PATH_KEY)));
                        }
                    }
                }
            }
        }

        // Normal tables that have dependencies are visited first so that
        // the nested table structure is built bottom-up.
        final Set<String> visited = new HashSet<>();

        for (final Map.Entry<String, TableEntity> entry : normalTables.entrySet()) {
            // Normalized tables with no referencing tables are not visited here; they get nested
            // when a table they depend on is processed.
            if (!entry.getValue().getColumnNames().isEmpty()) {
                visitTable(entry.getValue(), visited, normalTables);
            }
        }

        JSONArray jsonArray = new JSONArray();
        responseJson.put(tableRelationsKey, jsonArray);

        TableEntity table;

        // Add the remaining tables, linking their dependencies first.
        for (final Map.Entry<String, TableEntity> entry : alltables.entrySet()) {
            table = entry.getValue();
            if (!table.getColumnNames().isEmpty()) {
                // Only referencing tables found in normalTables are nested; the shared visited set
                // keeps a normalized table that is already nested from being added again.
                linkDependencies(table, visited, normalTables);
            }

            // Every non-normalized table is emitted at the top level, whether or not it has
            // dependencies.
            jsonArray.put(table.toString());
        }

        // Some normal tables were not nested anywhere
        if (visited.size() != normalTables.size()) {
            for (final Map.Entry<String, TableEntity> entry : normalTables.entrySet()) {
                final String key = entry.getKey();
                if (!visited.contains(key)) {
                    jsonArray.put(entry.getValue().toString());
                }
            }
        }
    }


    /**
     * Visit the table in depth-first search (post-order), building the structure of its
     * dependencies before linking them into this table.
     */
    static void visitTable(final TableEntity table, final Set<String> visited, final Map<String, TableEntity> dependables) {
        // A fresh inProgress set is used for each top-level visit.
        visitTable(table, visited, dependables, new HashSet<>());
    }

    /**
     * Example with cycle A↔B: visiting A then B finds A in progress, so B is linked without A.
     * Back at A, B gets nested, visited ends as {B}, and A stays free to be placed elsewhere or
     * emitted at the top level.
     */
    private static void visitTable(final TableEntity table, final Set<String> visited, final Map<String, TableEntity> dependables,
        final Set<String> inProgress) {

        // Check if this node is already visited.
        if (visited.contains(table.getTableName())) {
            return;
        }

        final Set<String> dependencies = table.getColumnNames();

        // nothing to do for a table without dependencies, or for one being visited higher up
        if (dependencies.isEmpty() || !inProgress.add(table.getTableName())) {
            // inProgress.add both marks this table and detects that it is already on the current
            // path.
            return;
        }

        // Depth-first search (post-order).
        for (final String dependencyName : dependencies) {

            final TableEntity dependency = dependables.get(dependencyName);

            // Names without an entry in dependables, such as non-normalized referencing tables,
            // are skipped.
            if (dependency != null) {

                // the dependency's own structure is built before it is nested here
                visitTable(dependency, visited, dependables, inProgress);
            }
        }

        // Tables still being visited higher up are not linked here, so no table ends up under itself.
        final Set<String> placed = new HashSet<>(visited);
        placed.addAll(inProgress);
        linkDependencies(table, placed, dependables);
        // Tables on the path are removed again so they are not marked visited; only tables newly
        // nested remain.
        placed.removeAll(inProgress);
        visited.addAll(placed);
        // Removing the name afterwards lets a later sibling path visit this table.
        inProgress.remove(table.getTableName());
    }

    /**
     * Nest each not yet visited dependency of the table inside it and mark all of them as visited.
     */
    public static void linkDependencies(final TableEntity table, final Set<String> visited, final Map<String, TableEntity> dependables)
    {
        // A referencing table name that is not a key in dependables is skipped.
        for (final String dependencyName : table.getColumnNames()) {

            final TableEntity dependency = dependables.get(dependencyName);
            if (dependency == null) {
                continue;
            }

            if (!visited.contains(dependency.getTableName())) {
                table.addChildEntity(dependency);
            }

            // A dependency is marked visited even if it was already visited or has just been
            // nested, so no later table nests it again.
            visited.add(dependency.getTableName());
        }
    }

    /**
     * One entity per name and map, so repeated rows for a table add their referencing names to the
     * same entity.
     */
    private static TableEntity getOrCreateTable(final String tableName, final Map<String, TableEntity> map)
    {
        if (map.containsKey(tableName))
        {
            return map.get(tableName);
        }
        final TableEntity newTable = new TableEntity(tableName);
        map.put(tableName, newTable);
        return newTable;
    }
}
