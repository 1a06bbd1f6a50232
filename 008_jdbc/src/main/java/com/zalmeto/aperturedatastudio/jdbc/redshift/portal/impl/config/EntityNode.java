package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * This POJO class contains properties, methods to perform operations on entity of database tables.
 */
public class EntityNode {
  private String tableName;
  private String metaPath;
  private Set<String> columns;
  /**
   * @return the tableName
   */
  public String getTableName() {
    return tableName;
  }

  /**
   * @param tableName the tableName to set
   */
  public void setTableName(final String tableName) {
    this.tableName = tableName;
  }

  /**
   * @return the columns
   */
  public Set<String> getColumns() {
    return columns;
  }

  /**
   * @param column the column to add
   */
  public void addColumn(final String column) {
    this.columns.add(column);
  }

  /**
   * Constructs a new instance with table name set to supplied table name.
   *
   * @param tableName The name of the table for this Entity Node.
   */
  public EntityNode(final String tableName) {
    this.columns = new HashSet<>();
    this.childEntities = new HashSet<>();
    this.tableName = tableName;
  }

  /**
   * @return the childEntities
   */
  public Set<EntityNode> getChildEntities() {
    return this.childEntities;
  }

  /**
   * @param childEntity the childEntity to add
   */
  public void addChildEntity(final EntityNode childEntity) {
    this.childEntities.add(childEntity);
  }

  private Set<EntityNode> childEntities;

  /**
   * @return the metaPath
   */
  public String getMetaPath() {
    return metaPath;
  }

  /**
   * @param metaPath the metaPath to set
   */
  public void setMetaPath(final String metaPath) {
    this.metaPath = metaPath;
  }

  @Override
  public String toString() {
    return toJson().toString();
  }

  /**
   * Provides this entity and, recursively, all of its child entities as JSON.
   *
   * @return JSONObject
   */
  public JSONObject toJson() {
    final JSONObject entityNode = new JSONObject();
    final JSONArray childEntityJArray = new JSONArray();

    entityNode.put("tableName", tableName);
    entityNode.put("metaPath", metaPath);
    entityNode.put("childEntity", childEntityJArray);
    for (final EntityNode childEntity : childEntities) {
      childEntityJArray.put(childEntity.toJson());
    }
    return entityNode;
  }
}
