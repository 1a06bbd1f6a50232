package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads what the portal schema service reports from a driver connection: the loaded REST
 * configuration, the entities grouped by data path, and the entities with the tables that
 * reference them.
 */
final class EntityReader {

    static final String QUERY_TABLES_WITH_REFERENCES = "" + //
        "SELECT DISTINCT TABLE_NAME ,FKTABLE_NAME, NORMALIZATION_TYPE, UIMETA" + //
        " FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL" + //
        " LEFT JOIN INFORMATION_SCHEMA.SYSTEM_CROSSREFERENCE" + //
        " ON SYSTEM_TABLES_INTERNAL.TABLE_NAME = SYSTEM_CROSSREFERENCE.PKTABLE_NAME" + //
        " WHERE TABLE_SCHEM = ?";
    static final String QUERY_TABLES = "SELECT DISTINCT TABLE_NAME ,UIMETA FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL WHERE TABLE_SCHEM = ?";
    static final String QUERY_CONFIGURATION = "SELECT CONTENT FROM _CONFIGURATION";

    static final String PATHS_KEY = "paths";
    static final String META_PATH_KEY = "metaPath";

    private EntityReader() {
    }

    /** Puts the content of the _CONFIGURATION table's first row under key; nothing when it has no row. */
    static void addRestContent(final Connection connection, final JSONObject response, final String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(QUERY_CONFIGURATION);
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                response.put(key, resultSet.getString("CONTENT"));
            }
        }
    }

    /**
     * Puts the schema's entities under key, grouped by data path (the last of the table's "paths"):
     * an array of one-key objects, each mapping a path to its entities.
     */
    static void addEntities(final Connection connection, final JSONObject response, final String key,
        final String tableSchema) throws SQLException, JSONException {
        final Map<String, JSONArray> results = new HashMap<>();

        try (PreparedStatement statement = connection.prepareStatement(QUERY_TABLES)) {
            statement.setString(1, tableSchema);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final String tableName = resultSet.getString("TABLE_NAME");
                    final String tableMetadata = resultSet.getString("UIMETA");
                    // skip tables without metadata
                    if (tableMetadata == null) {
                        continue;
                    }
                    final JSONObject metadata = new JSONObject(tableMetadata);
                    Object tmpPath = metadata.opt(PATHS_KEY);
                    String path = null;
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
                        entity.put(META_PATH_KEY, (String) metadata.get(META_PATH_KEY));
                    }
                    results.computeIfAbsent(path, k -> new JSONArray()).put(entity);
                }
            }
        }

        JSONArray jsonArray = new JSONArray();
        response.put(key, jsonArray);
        results.forEach((path, entityList) -> jsonArray.put(new JSONObject().put(path, entityList)));
    }

    /**
     * Puts the schema's tables under key, each with the tables that reference it nested inside;
     * normalized (child) tables are nested in the first table that references them.
     */
    static void addEntityRelations(final Connection connection, final JSONObject response, final String key,
        final String tableSchema) throws SQLException {
        final Map<String, TableEntity> alltables = new HashMap<>();
        final Map<String, TableEntity> normalTables = new HashMap<>();

        try (PreparedStatement statement = connection.prepareStatement(QUERY_TABLES_WITH_REFERENCES)) {
            statement.setString(1, tableSchema);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final String tableName = resultSet.getString("TABLE_NAME");
                    final String fkTableName = resultSet.getString("FKTABLE_NAME");
                    final String normalizationType = resultSet.getString("NORMALIZATION_TYPE");
                    final String tableMetadata = resultSet.getString("UIMETA");

                    final TableEntity table = normalizationType != null ?
                        getOrCreateTable(tableName, normalTables) :
                        getOrCreateTable(tableName, alltables);
                    if (fkTableName != null) {
                        table.references.add(fkTableName);
                    }
                    if (tableMetadata != null) {
                        final JSONObject metadata = new JSONObject(tableMetadata);
                        if (metadata.has(META_PATH_KEY)) {
                            table.metaPath = (String) metadata.get(META_PATH_KEY);
                        }
                    }
                }
            }
        }

        // Normal tables are linked first, so that nested ones hold their own children when linked.
        final Set<String> visited = new HashSet<>();
        for (final TableEntity t : normalTables.values()) {
            if (!t.references.isEmpty()) {
                visitTable(t, visited, normalTables);
            }
        }

        JSONArray jsonArray = new JSONArray();
        response.put(key, jsonArray);
        for (final TableEntity table : alltables.values()) {
            if (!table.references.isEmpty()) {
                linkDependencies(table, visited, normalTables);
            }
            jsonArray.put(table.toString());
        }
        // Some normal tables were not nested anywhere
        if (visited.size() != normalTables.size()) {
            for (final Map.Entry<String, TableEntity> entry : normalTables.entrySet()) {
                if (!visited.contains(entry.getKey())) {
                    jsonArray.put(entry.getValue().toString());
                }
            }
        }
    }

    /** Links the table's dependencies depth first (post-order). */
    private static void visitTable(final TableEntity table, final Set<String> visited, final Map<String, TableEntity> dependables) {
        visitTable(table, visited, dependables, new HashSet<>());
    }

    private static void visitTable(final TableEntity table, final Set<String> visited, final Map<String, TableEntity> dependables,
        final Set<String> inProgress) {
        // A table being visited higher up is not entered again.
        if (visited.contains(table.tableName) || table.references.isEmpty() || !inProgress.add(table.tableName)) {
            return;
        }
        for (final String dependencyName : table.references) {
            final TableEntity dependency = dependables.get(dependencyName);
            if (dependency != null) {
                visitTable(dependency, visited, dependables, inProgress);
            }
        }
        // Tables still being visited higher up are not linked here, so no table ends up under itself.
        final Set<String> placed = new HashSet<>(visited);
        placed.addAll(inProgress);
        linkDependencies(table, placed, dependables);
        placed.removeAll(inProgress);
        visited.addAll(placed);
        inProgress.remove(table.tableName);
    }

    /** Nests each dependency not yet nested elsewhere in the table, and marks all as visited. */
    private static void linkDependencies(final TableEntity table, final Set<String> visited, final Map<String, TableEntity> dependables) {
        for (final String dependencyName : table.references) {
            final TableEntity dependency = dependables.get(dependencyName);
            if (dependency == null) {
                continue;
            }
            if (!visited.contains(dependency.tableName)) {
                table.children.add(dependency);
            }
            visited.add(dependency.tableName);
        }
    }

    private static TableEntity getOrCreateTable(final String tableName, final Map<String, TableEntity> map) {
        return map.computeIfAbsent(tableName, TableEntity::new);
    }

    /** A table, the tables that reference it, and the tables nested in it. */
    private static final class TableEntity {
        final String tableName;
        String metaPath;
        final Set<String> references = new HashSet<>();
        final Set<TableEntity> children = new HashSet<>();

        TableEntity(String tableName) {
            this.tableName = tableName;
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            JSONArray childEntries = new JSONArray();
            json.put("tableName", tableName);
            json.put("metaPath", metaPath);
            json.put("childEntity", childEntries);
            for (TableEntity entry : children) {
                childEntries.put(entry.toJson());
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }
}
