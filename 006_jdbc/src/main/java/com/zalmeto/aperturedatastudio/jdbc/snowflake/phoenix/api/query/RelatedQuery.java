package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.FieldReference;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.MaterializedTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * The RelatedQuery is a tree node within the query node tree. It represents a
 * join between 2 tables. The RelatedQuery will return values from each side of the 
 * join.
 * 
 */
public class RelatedQuery extends SourceTableNode {
  /**
   * Source code revision tracking string
   */
  static String footprint = "$Revision$";

  /**
   * The join data for this RelatedQuery. This is used to identify data joins.
   */
  private final JoinRelation metadata;

  /**
   * The number of columns being drawn from the left side of the join.
   */
  int ownColumnCount;

  /**
   * columnMap provides mapping on the columns.
   */
  private int [] columnMap;

  /**
   * Creates a new instance of RelatedQuery.
   * 
   * @param source the source table being used.
   * @param metadata the metadata for the join being used.
   */
  public RelatedQuery(MaterializedTable source, JoinRelation metadata) {
    // The copy constructor has no MaterializedTable, so only this constructor takes the table and
    // its metadata from source.
    super(source);

    this.metadata = metadata;
    // One column-map slot per join from-column. The slots stay 0 until bindTo or resolve fills
    // them.
    ownColumnCount = metadata.getFromColumnCount();
    columnMap = new int[ownColumnCount];
  }

  /**
   * Creates a new instance of RelatedQuery.
   * 
   * @param other the QueryNode to generate a RelatedQuery from
   */
  private RelatedQuery(RelatedQuery other) {
    super(other);

    // The copy shares other's columnMap array, so rebinding either node writes into the same
    // array.
    metadata = other.metadata;
    ownColumnCount = other.ownColumnCount;
    columnMap = other.columnMap;
  }

  /**
   * This method creates a copy of the current queryNode
   * 
   * @return SourceTableNode copy
   */
  protected RelatedQuery copy() {
    return new RelatedQuery(this);
  }

  /**
   * This method returns the join metadata for this object.
   * 
   * @return JoinRelation for this instance.
   */
  public JoinRelation getMetadata() {
    return metadata;
  }

  /**
   * This method returns the column map for this object.
   * 
   * @return int[] map
   */
  public int [] getColumnMap() {
    return this.columnMap;
  }

  /**
   * Bi-directional bind the query to another query.
   * 
   * @param node the query to bind to
   * @throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException if binding fails
   */
  void bindTo(SourceTableNode node) throws SqlException {
    // Rebind the columns.
    int i;

    // Each slot holds the position of the join's to-column among node's columns. A slot is -1 when
    // node does not hold that exact Column instance.
    for (i = 0; i < ownColumnCount; i++) {
      columnMap[i] = node.indexOfColumn(metadata.getToColumn(i));
    }

    int columnCount = tableMetadata.getColumnCount();

    predicate = this.source.getFilter();

    boolean[] useColumns = this.source.getUsedColumns();

    // Only columns the source marks as used are appended, in table order. Each call appends again
    // to this node's columns.
    for (i = 0; i < columnCount; i++) {
      Column column = tableMetadata.getColumn(i);

      if (useColumns[i]) {
        this.addColumn(column);
      }
    }

    // References are bound last because their bindTo looks up columns in this node, which must
    // already be added.
    for (i = 0; i < this.getReferenceCount(); i++) {
      RelatedQuery subNode = this.getReference(i);
      subNode.bindTo(this);
    }
  }

  /**
   * Determine if this node's foreign key columns will get their value. If the
   * target node's relation matches this node's foreign key.
   * 
   * @param schema the schema to match
   * @param table the table to match
   * @param column the column to match
   * @return boolean column match flag
   */
  boolean matchesColumn(String schema, String table, String column) {
    QueryNode queryPredicate = this.getSource().lookup(schema, table);

    // If the target does not have a query, or its relation's primary key does
    // not match this node's foreign key, this "link" cannot possibly match.
    if (null != queryPredicate) {
      JoinRelation joinRelation = this.getMetadata();

      // A from-column name match gives true only when the to-column's index is negative.
      if (column.equals(joinRelation.getFromColumn().getName())) {
        return joinRelation.getToColumn().getIndex() < 0;
      }
    }

    // Check the sub-links.
    int refCount = this.getReferenceCount();

    // One failing sub-link makes the result false. With no references, the result is true unless
    // the from-column check above already returned.
    for (int i = 0; i < refCount; i++) {
      if (!this.getReference(i).matchesColumn(schema, table, column)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Resolve RelatedQuery and bind the new query
   * 
   * @param node thePhoenixQuery to bind to
   * @return QueryNode filter
   * @throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException if the source cannot be resolved
   */
  QueryNode resolve(SourceTableNode node) throws SqlException {
    // Rebind the columns.
    int i;

    for (i = 0; i < ownColumnCount; i++) {
      columnMap[i] = node.indexOfColumn(metadata.getToColumn(i));

      // If the join uses a key which is itself a join source, then we
      // must bind to its column map instead.
      if (-1 == columnMap[i]) {
        // This cast requires node to be a RelatedQuery whenever one of the to-columns is missing
        // from node.
        RelatedQuery target = (RelatedQuery)node;

        // The columns are compared by identity. On a match this node takes target's column map
        // array itself, so both nodes then share it.
        if ((null != target.getMetadata()) && (this.metadata.getToColumn(i) == target.getMetadata().getFromColumn(i))) {
          columnMap = target.getColumnMap();
        }
      }
    }

    int columnCount = tableMetadata.getColumnCount();
    QueryNode filter;
    BindingVisitor bindingVisitor;

    // Set up initial query predicate, replacing column references.
    bindingVisitor = new BindingVisitor(metadata);
    filter = this.source.getFilter();

    // A null source filter stays null. Otherwise the visitor works on a copy rather than the
    // source's own filter.
    if (filter != null) {
      filter = bindingVisitor.visitNode(filter.copy());
    }

    // If the source spans multiple batches, we need to assume it returns
    // more than one result.
    if (!source.isUnbounded()) {
      // Only when the source is not unbounded is a group count on the to-column ANDed into the
      // filter.
      MetadataQuery countExpression = new MetadataQuery(metadata.getToColumn());
      filter = QueryNode.combineAnd(filter, new GroupQuery(countExpression));
    }

    boolean[] useColumns = this.source.getUsedColumns();

    for (i = 0; i < columnCount; i++) {
      Column column = tableMetadata.getColumn(i);

      if (useColumns[i]) {
        this.addColumn(column);
      }
    }

    // Include at least one column.
    if (this.getColumnCount() == 0) {
      // This requires the table metadata to hold at least one column.
      this.addColumn(tableMetadata.getColumn(0));
    }

    // Merge in this node's predicate and references.
    for (i = 0; i < this.getReferenceCount(); i++) {
      RelatedQuery reference = this.getReference(i);
      // Each sub-node resolves against this node after this node's columns are added. Its filter
      // is then rebound through this node's visitor before it is ANDed in.
      QueryNode nodeFilter = reference.resolve(this);

      // Merge the sub-node's predicate.
      if (nodeFilter != null) {
        filter = QueryNode.combineAnd(filter, bindingVisitor.visitNode(nodeFilter.copy()));
      }
    }

    return filter;
  }

  /**
   * Create an expression from the query.
   * 
   * @param collector value collector
   * @param index index of the query
   * @return ArrayQuery expression generated
   * @throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException if the expression cannot be generated
   */
  ArrayQuery toExpression(ValueCollector collector, int index) throws SqlException {
    ArrayQuery resultQuery = null;
    BindingVisitor bindingVisitor = new BindingVisitor(this.metadata);

    // If the query is not within the current list, then delve into the
    // sub nodes for the expression.
    if (index >= this.getColumnCount()) {
      // The index runs past this node's own columns into the flat range of the references. For
      // example, with 3 own columns, index 5 gives startIndex 2. If the first reference is 2 wide,
      // startIndex becomes 0 within the second reference.
      int startIndex = index - this.getColumnCount();

      for (int i = 0; i < this.getReferenceCount(); i++) {
        RelatedQuery reference = this.getReference(i);
        int referenceWidth = reference.getTotalColumnCount();

        // If the index to use is within this node's range, then drill down.
        if (startIndex < referenceWidth) {
          // Use the column from the reference to pull the expression.
          resultQuery = (ArrayQuery)bindingVisitor.visitNode(reference.toExpression(collector, startIndex));
          break;
        }

        startIndex -= referenceWidth;
      }

      // This stays null when the index is beyond this node's total column count.
      return resultQuery;
    } else {
      Column referenceColumn = this.getColumn(index);

      // Look up the column name and use the value.
      MetadataQuery columnExpression = new MetadataQuery(referenceColumn);
      resultQuery = (ArrayQuery)bindingVisitor.visitNode(new ArrayQuery(columnExpression, collector));

      return resultQuery;
    }
  }

  /**
   * This method sets the values for the given field reference.
   * 
   * @param session Phoenix session
   * @param fieldRef the FieldReference
   * @param Values Object []
   */
  public void setValues(Session session, FieldReference fieldRef, Object [] Values) {
    // The array is sized to the full table and indexed by table column position. Slots that no
    // column fills stay null.
    Object [] newValues = new Object[tableMetadata.getColumnCount()];

    // Fill the values for this record.
    fillValues(newValues, fieldRef);

    // Set the values in the field reference.
    Column[] uniqueColumns = tableMetadata.getUniqueColumns();

    // Values[i] is written to the i-th unique column. Values longer than the unique-column list
    // would throw.
    for (int i = 0; i < Values.length; i++) {
      newValues[tableMetadata.getColumnIndex(uniqueColumns[i].getName())] = Values[i];
    }

    // Add the record to the source table.
    source.insertRow(session, newValues, true);

    // Set all values on all references.
    for (int i = 0; i < this.getReferenceCount(); i++) {
      // Field reference i pairs with query reference i. A null field reference skips that
      // sub-record.
      FieldReference subRef = fieldRef.getReference(i);

      if (subRef != null) {
        RelatedQuery subQuery = this.getReference(i);
        int [] mapColumns = subQuery.columnMap;
        Object [] keyValues = new Object[mapColumns.length];

        // Pull the key columns from the set of new record values.
        // Use that to create the values for the sub-record.
        for (int j = 0; j < mapColumns.length; j++) {
          // Map entries index this node's columns, so an unbound -1 entry would throw here.
          Column column = this.getColumn(mapColumns[j]);
          keyValues[j] = newValues[tableMetadata.getColumnIndex(column.getName())];
        }

        // Set the values for the sub-record.
        subQuery.setValues(session, subRef, keyValues);
      }
    }
  }
  
  /**
   * This method prepares a table for an update operation by committing
   * the underlying table and preparing all the associated references.
   *  
   * @param fieldRef the query field reference to prepare.
   */
  public void prepare(FieldReference fieldRef) {
    // Commit all changes to the underlying table.
    source.commit();

    // Commit all changes to each reference.
    for (int i = 0; i < this.getReferenceCount(); i++) {
      // This node's source is committed before the sub-references, in the same pairing as
      // setValues.
      FieldReference subRef = fieldRef.getReference(i);

      if (subRef != null) {
        RelatedQuery subQuery = this.getReference(i);
        subQuery.prepare(subRef);
      }
    }
  }
  
  @Override
  protected Object clone() throws CloneNotSupportedException {
    // This returns copy() and never calls Object.clone, so the class need not implement Cloneable.
    return this.copy();
  }
}
