/*
 * Tree node describing a table by name and meta path, holding a set of column names and a set of
 * child tables. toJson renders the node and, recursively, all its descendants, but leaves the
 * column names out.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class TableEntity {
    private String tableName;
    private String metaPath;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Set<String> getColumnNames() {
        return columnNames;
    }

    public void addColumnName(String columnName) {
        this.columnNames.add(columnName);
    }

    public TableEntity(String tableName) {
        this.tableName = tableName;
    }

    public Set<TableEntity> getChildEntities() {
        return childEntities;
    }

    public void addChildEntity(TableEntity entity) {
        childEntities.add(entity);
    }

    public String getMetaPath() {
        return metaPath;
    }

    public void setMetaPath(String metaPath) {
        this.metaPath = metaPath;
    }

    /**
     * Initialised at declaration, so both sets exist right after the constructor and adds need no
     * null check.
     */
    private Set<String> columnNames = new HashSet<String>();
    /**
     * TableEntity does not override equals or hashCode, so children are distinct by identity and
     * iterate in hash order rather than insertion order.
     */
    private Set<TableEntity> childEntities = new HashSet<TableEntity>();

    @Override
    public String toString() {
        return toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray childEntries = new JSONArray();
        json.put("tableName", tableName);
        json.put("metaPath", metaPath);
        json.put("childEntity", childEntries);
        // Each child is rendered with its own toJson, so the nesting of the output matches the
        // depth of the tree.
        for (TableEntity entry : childEntities) {
            childEntries.put(entry.toJson());
        }
        return json;
    }
}
