package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A table as the configuration UI lists it: its name, its metadata path, the names of the tables
 * that reference it by a foreign key, and the typed (child) tables placed under it. The string
 * form is the JSON the UI reads: {"name":..., "metaPath":..., "tables":[...]}.
 */
public class TableConfig {

    private final String tableName;
    private String metaPath;
    private final Set<String> referencingTableNames = new LinkedHashSet<>();
    private final List<TableConfig> referencingTables = new ArrayList<>();

    public TableConfig(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getMetaPath() {
        return metaPath;
    }

    public void setMetaPath(String metaPath) {
        this.metaPath = metaPath;
    }

    public void addReferencingTableName(String name) {
        referencingTableNames.add(name);
    }

    public Set<String> getReferencingTableNames() {
        return referencingTableNames;
    }

    /** Places a typed table under this one. */
    public void addReferencingTable(TableConfig table) {
        if (table != null && table != this) {
            referencingTables.add(table);
        }
    }

    public List<TableConfig> getReferencingTables() {
        return referencingTables;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("name", tableName);
        if (metaPath != null) {
            json.put("metaPath", metaPath);
        }
        if (!referencingTables.isEmpty()) {
            JSONArray children = new JSONArray();
            for (TableConfig child : referencingTables) {
                children.put(child.toJson());
            }
            json.put("tables", children);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
