package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.DataRecord;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.BatchStatementSpec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ForeignKeyLink;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.MaterializedTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Base node of the query tree, holding the columns and child references drawn
 * from one source table.
 */
public abstract class SourceTableNode {

  /**
   * Source code revision tracking string
   */
  static String footprint = "$Revision$";

  /**
   * The normal query predicate.
   */
  protected QueryNode predicate;

  /**
   * The query predicate for sorted results.
   */
  protected QueryNode sortPredicate;

  /**
   * Stored table metadata.
   */
  final DbTableMeta tableMetadata;

  /**
   * Source query table.
   */
  final MaterializedTable source;

  /**
   * Source query table batch statement spec
   */
  private final BatchStatementSpec sourceInfo;

  /**
   * Set of columns sourced from this node's table.
   */
  public ArrayList<Column> columns = new ArrayList<>();

  /**
   * Set of references to sub nodes.
   */
  private final ArrayList<RelatedQuery> references = new ArrayList<>();

  /**
   * A user data structure for connecting a query node to some other object.
   */
  private Object userData;

  /**
   * Create a basic node for a query.
   * 
   * @param source the source table used
   */
  protected SourceTableNode(MaterializedTable source) {
    // Get the metadata for the data source.
    // the source will alwasy only correspond to the same table so we will just obtain the source information
    // and store that for the table.
    sourceInfo = (BatchStatementSpec)source.getSchema();

    // The source schema must be a BatchStatementSpec, otherwise the cast throws.
    tableMetadata = sourceInfo.tableMetadata;
    this.source = source;
  }

  /**
   * Create a basic node for a query.
   * 
   * @param other the other query node to create this QueryNode from
   */
  protected SourceTableNode(SourceTableNode other) {
    // Copies all the metadata structure from one query node to another.
    columns = (ArrayList<Column>)other.columns.clone();

    // References are deep-copied, while the columns list is a shallow clone that shares its Column
    // objects. predicate, sortPredicate and userData are not carried over and start null.
    for (int i = 0; i < other.references.size(); i++) {
      RelatedQuery reference = other.references.get(i);
      references.add(reference.copy());
    }

    sourceInfo = other.sourceInfo;
    tableMetadata = other.tableMetadata;
    source = other.source;
  }

  /**
   * Attach a user data structure. This is any object that you wish to connect
   * ot a query node. If you wish to associate some object with a query node you
   * can do so here.
   * 
   * @param data the data object attached
   */
  public void setUserData(Object data) {
    userData = data;
  }

  /**
   * Retrieve the user data structure.
   * 
   * @return the user data structure attached.
   */
  public Object getUserData() {
    return userData;
  }

  /**
   * This method gets the table metata data from the current phoenix query source
   * 
   * @return DbTableMeta.
   */
  public DbTableMeta getTableMetadata() {
    return this.tableMetadata;
  }

  /**
   * This method gets the BatchStatementSpec for this instance
   * 
   * @return BatchStatementSpec
   */
  public BatchStatementSpec getSourceInfo() {
    return sourceInfo;
  }

  /**
   * This method gets the current source, containing all the source information
   * 
   * @return MaterializedTable.
   */
  public MaterializedTable getSource() {
    return this.source;
  }

  /**
   * Generate sub-trees for the list of links.
   * 
   * @param links the links to add to the ForeignKeyLink
   */
  public void addChildren(List<ForeignKeyLink> links) {
    // Get the first child referencing this node.
    ForeignKeyLink child = ForeignKeyLink.takeMatching(links, source, false);

    while (child != null) {
      // Each link's source side becomes the table of a new sub-node, joined by the link's
      // relation.
      RelatedQuery subNode = new RelatedQuery(child.sourceSide, child.relation);
      references.add(subNode);

      // Recursively build the sub-tree.
      child = ForeignKeyLink.takeMatching(links, source, false);
      // The next link for this node was taken from links before the recursion, which then works on
      // the same list.
      subNode.addChildren(links);
    }
  }

  /**
   * Add a reference to the node.
   * 
   * @param reference the RelatedQuery to add
   */
  public void addReference(RelatedQuery reference) {
    references.add(reference);
  }

  /**
   * Retrieve a reference by index.
   * 
   * @param refIndex the index to get
   * @return the index of the RelatedQuery retrieved
   */
  public RelatedQuery getReference(int refIndex) {
    return references.get(refIndex);
  }

  /**
   * This method gets the number of references.
   * 
   * @return int reference count.
   */
  public int getReferenceCount() {
    return references.size();
  }

  /**
   * Set a predicate (filter expression) for this node.
   * 
   * @param queryNode predicate to use
   */
  public void setPredicate(QueryNode queryNode) {
    this.predicate = queryNode;
  }

  /**
   * Retrieve the current predicate (filter expression) for this node.
   * 
   * @return QueryNode containing the predicate
   */
  public QueryNode getPredicate() {
    return this.predicate;
  }

  /**
   * Set a predicate (filter expression) for this node, to use when sorting.
   * 
   * @param queryNode the predicate to set.
   */
  public void setSortPredicate(QueryNode queryNode) {
    this.sortPredicate = queryNode;
  }

  /**
   * Retrieve the predicate (filter expression) for this node, to use when
   * sorting.
   * 
   * @return QueryNode with the sort predicate
   */
  public QueryNode getSortPredicate() {
    return this.sortPredicate;
  }

  /**
   * Add a column to this node.
   * 
   * @param column the column to add
   */
  public void addColumn(Column column) {
    columns.add(column);
  }

  /**
   * Retrieve the number of columns in this node.
   * 
   * @return the count of columns in this node.
   */
  public int getColumnCount() {
    return columns.size();
  }

  /**
   * Retrieve a column from this node.
   * 
   * @param index the index of the column to get
   * @return Column to retrieve
   */
  public Column getColumn(int index) {
    return columns.get(index);
  }

  /**
   * Retrieve the index of a column in this node. Returns -1 if the column isn't
   * part of this list.
   * 
   * @param column the column to find the index of
   * @return int index of the column.
   */
  public int indexOfColumn(Column column) {
    int columnCount = columns.size();

    for (int i = 0; i < columnCount; i++) {
      // The match is by identity, so an equal but distinct Column instance gives -1.
      if (column == columns.get(i)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Retrieve the total number of columns in the query. This includes columns in
   * references.
   * 
   * @return the total column count
   */
  public int getTotalColumnCount() {
    // The query is laid out flat: own columns first, then each reference's whole subtree in order.
    // For example, 3 own columns plus references of widths 2 and 4 give 9.
    int totalCount = columns.size();

    for (int i = 0; i < references.size(); i++) {
      totalCount += references.get(i).getTotalColumnCount();
    }

    return totalCount;
  }

  /**
   * Find a column name within this node. The query indices will be zero-based
   * until they are impacted by an ordering of the query.
   * 
   * @param tableSchema the schema to look for
   * @param tableName the table to look for
   * @param columnName the column to search for
   * @return the index of the column specified. -1 if not found
   */
  public int findColumnIndex(String tableSchema, String tableName, String columnName) {
    int index = 0;
    int columnCount = columns.size();

    // Own columns match by name only when this node's source resolves the schema and table.
    if (source.lookup(tableSchema, tableName) != null) {
      for (int i = 0; i < columnCount; i++) {
        if (columnName.equals(columns.get(i).getName())) {
          return i;
        }
      }
    }

    index = columnCount;

    for (int i = 0; i < references.size(); i++) {
      RelatedQuery reference = references.get(i);

      // Search for the column and if not found continue.
      int subIndex = reference.findColumnIndex(tableSchema, tableName, columnName);

      if (subIndex != -1) {
        // The columns have a linked foreign key within this node.
        if (reference.matchesColumn(tableSchema, tableName, columnName)) {
          // With a linked foreign key the sub-index is shifted by all the columns before this
          // reference. For example, 3 own columns, a first reference 4 wide and a sub-index of 1
          // in the second reference give 8.
          return subIndex + index;
        } else {
          return subIndex;
        }
      }

      // Need only shift the index by the value mapped to the link.
      if (reference.getSource().lookup(tableSchema, tableName) != null) {
        JoinRelation metadata = reference.getMetadata();
        int fromCount = metadata.getFromColumnCount();

        // Linear search for the column index.
        for (int k = 0; k < fromCount; k++) {
          // A join from-column maps straight to the reference's column-map entry, with no offset
          // added.
          if (columnName.equals(metadata.getFromColumn(k).getName())) {
            // Map the foreign column to the artificial "primary key"
            // column on the join.
            return reference.getColumnMap()[k];
          }
        }
      }

      index += reference.getTotalColumnCount();
    }

    // This is reached only when neither this node nor any reference resolves the column.
    return -1;
  }

  /**
   * Find a table by it's schema and name. This returns the table the query
   * applies within.
   * 
   * @param tableSchema the schema to look for
   * @param tableName the name of the table to look for
   * @return MaterializedTable that the query applies within
   */
  public MaterializedTable findTable(String tableSchema, String tableName) {
    // The search is pre-order, own table first, and the first table that resolves wins.
    if (source.lookup(tableSchema, tableName) != null) {
      return source;
    }

    for (int i = 0; i < references.size(); i++) {
      MaterializedTable result = references.get(i).findTable(tableSchema, tableName);

      if (result != null) {
        return result;
      }
    }

    return null;
  }

  /**
   * This method checks if a column corresponding to this index is nullable
   * 
   * @param index the index of the column
   * @return true if this column identified by this index is nullable
   */
  public boolean isColumnNullable(int index) {
    if (index < tableMetadata.getColumnCount()) {
      Column column = tableMetadata.getColumn(index);
      // Below the table's column count the answer comes from table metadata. A column of an
      // unbounded source is never reported nullable.
      return !source.isUnbounded() && column.matchesSubkind(30);
    }

    int relativeColumnIndex = index - tableMetadata.getColumnCount();

    for (int i = 0; i < references.size(); i++) {
      RelatedQuery reference = references.get(i);
      int referenceWidth = reference.getTotalColumnCount();

      if (relativeColumnIndex < referenceWidth) {
        return reference.isColumnNullable(relativeColumnIndex);
      }

      // The remaining index is walked through the references' widths, as in getColumnType.
      relativeColumnIndex -= referenceWidth;
    }

    return false;
  }

  /**
   * This method gets the ColumnInfo for a specified column index in the query.
   * This index corresponds to the value array, not to the metadata. If your
   * query runs 2 columns from the stored metadata the indices for the columns
   * are 0 and 1.
   * 
   * @param index the index of the column to look for.
   * @return ColumnInfo result if found, else null
   */
  public ColumnInfo getColumnType(int index) {
    // The index is a position in the value array. For example, with 2 own columns, index 3 falls
    // to index 1 of the first reference if that reference is wider than 1.
    if (index < columns.size()) {
      Column column = columns.get(index);
      int metadataIndex = column.getColumnIndex();

      // The type is looked up by the column's metadata index, not by its position in this node.
      return sourceInfo.getColumnInfo(metadataIndex);
    }

    int relativeColumnIndex;
    relativeColumnIndex = index - columns.size();

    for (int i = 0; i < references.size(); i++) {
      RelatedQuery reference = references.get(i);
      int referenceWidth = reference.getTotalColumnCount();

      if (relativeColumnIndex < referenceWidth) {
        return reference.getColumnType(relativeColumnIndex);
      }

      relativeColumnIndex -= referenceWidth;
    }

    // This is null when the index is beyond this node's total column count.
    return null;
  }

  /**
   * Add the sources for the current node to the given collection.
   * 
   * @param sourceCollection the ArrayList<MaterializedTable> to add the current source
   */
  public void collectSources(ArrayList<MaterializedTable> sourceCollection) {
    // Sources are collected pre-order: this node first, then each reference's subtree.
    sourceCollection.add(this.source);

    for (int i = 0; i < references.size(); i++) {
      references.get(i).collectSources(sourceCollection);
    }
  }

  /**
   * Build all indices for the query tree.
   * 
   * @param session Phoenix session for the request
   */
  public void apply(Session session) {
    // This node's index is built before those of its references.
    source.buildIndex(session);

    for (int i = 0; i < references.size(); i++) {
      references.get(i).apply(session);
    }
  }

  /**
   * Fill the set of values from a data source. This does not fill the values on
   * sub-containers (references). This single-record fill, handles 1:0 or 1:1
   * relationships.
   * 
   * @param values the object array to fill with values within
   * @param source the DataReader holding the current values
   */
  void fillValues(Object[] values, DataRecord source) {
    for (int i = 0; i < columns.size(); i++) {
      Column column = this.getColumn(i);
      // Data position i pairs with node column i. The values array must be indexed by table column
      // position.
      values[tableMetadata.getColumnIndex(column.getName())] = source.getData(i);
    }
  }

  /**
   * Tell the query table that we're done with the query.
   * 
   * @param session the related Phoenix session
   */
  public void finish(Session session) {
    // This node's source is marked loaded before its references' sources.
    source.markLoaded(session);

    for (int i = 0; i < references.size(); i++) {
      references.get(i).finish(session);
    }
  }
}
