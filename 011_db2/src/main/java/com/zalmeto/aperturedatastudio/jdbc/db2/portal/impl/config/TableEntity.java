package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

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

    public void addColumnName(String column) {
        this.columnNames.add(column);
    }

    public TableEntity(String tableName) {
        this.tableName = tableName;
    }

    public Set<TableEntity> getChildEntities() {
        return childEntities;
    }

    public void addChildEntity(TableEntity childEntity) {
        this.childEntities.add(childEntity);
    }

    public String getMetaPath() {
        return metaPath;
    }

    public void setMetaPath(String metaPath) {
        this.metaPath = metaPath;
    }

    private Set<String> columnNames = new HashSet<>();
    private Set<TableEntity> childEntities = new HashSet<>();

    @Override
    public String toString() {
        return toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray childArray = new JSONArray();
        json.put("tableName", tableName);
        json.put("metaPath", metaPath);
        json.put("childEntity", childArray);
        for (TableEntity child : childEntities) {
            childArray.put(child.toJson());
        }
        return json;
    }
}
