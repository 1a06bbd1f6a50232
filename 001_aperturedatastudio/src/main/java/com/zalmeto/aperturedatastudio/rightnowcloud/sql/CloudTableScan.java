/*
 * Reads rows of one cloud table for the SQL engine. It picks which metadata columns the adapter
 * must fetch, turns the parts of a WHERE condition it can express into a QueryTable filter, and
 * keeps the rest as per-row checks. Planning runs through attachCondition or setFilter, then
 * prepareAccess, which builds the column map or, on a later call, wraps the scan in an IndexedJoin
 * for collected join conditions. openAccess opens a ResultCursor, and fetchNext pulls rows into
 * rowValues, applies the remaining filters and exposes values through getValue. columnIndexes maps
 * each table column to its rowValues slot, or to -1 when the column is not fetched.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ArrayParameterExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ColumnExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.DistinctExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ParameterExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ParenExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

/**
 * A table access class for the cloud.
 */

public class CloudTableScan extends BaseTableAccess {
  static String revision = "$Revision$";
  
  /**
   * Codes returned by classifyOp. RESULT_TRUE marks a subtree toQueryExpr can translate whole.
   * RESULT_MIXED marks an operator-28 node whose two sides classify differently. COLUMN, CONST and
   * NUMERIC describe leaf operands that comparison nodes combine.
   */
  final static int
    RESULT_NONE = 0,
    RESULT_TRUE = 1,
    RESULT_MIXED = 2,
    RESULT_COLUMN = 4,
    RESULT_CONST = 5,
    RESULT_NUMERIC = 6,
    RESULT_UNKNOWN = -1;
  
  final TableMetadata tableMetadata;
  final QueryTable queryBuilder;
  /**
   * The statement passed to the constructor is cast to RowTable, so it must be one; tableMetadata
   * is taken from it.
   */
  final RowTable cloudTable;
  
  /**
   * Current row values in adapter order, one slot per requested column. initColumnMap sizes it,
   * and setValues can replace it.
   */
  private Object[] rowValues;
  /**
   * For each table column, its slot in rowValues, or -1 when the adapter does not fetch it.
   */
  private int[] columnIndexes;
  private ResultCursor resultCursor;
  /**
   * Set once the cursor is exhausted. fetchNext then returns false without touching resultCursor,
   * and restart refuses to run.
   */
  private boolean endReached;
  /**
   * Set by initColumnMap. A second prepareAccess call then takes the join path instead of
   * rebuilding the map.
   */
  private boolean prepared;
  boolean lockRows;

  /**
   * Passed to openCursor. When non-zero, fetchNext also hands the first value of each row to
   * cloudTable.addRow.
   */
  long limit;
  /**
   * Conditions taken by pushFilter, chained under operator-28 nodes. They are checked per row
   * after super.filter and handed over by detachFilter.
   */
  Condition filterExpr;

  private boolean fullScan;
  
  CloudTableScan(BaseStatement stat, String tableName, boolean isOuterJoin) {
    super (stat, tableName, isOuterJoin);
    cloudTable = (RowTable) stat;
    tableMetadata = cloudTable.metadata;
    queryBuilder = new QueryTable(this, null);
  }

  /**
   * Builds an array of cloudTable.columnCount values, reading each table column's value through
   * its columnIndexes slot. Columns mapped to -1 stay null. The array is passed to
   * cloudTable.executeWith and its result is returned.
   */
  @Override
  final RowResult fetchRow() throws SchemaException {
    Object[] values = new Object[cloudTable.columnCount];
    for (int i=0; i < columnIndexes.length; i++) {
      int column = columnIndexes[i];
      if (column != -1) {
        values[i] = rowValues[columnIndexes[i]];
      }
    }
    return cloudTable.executeWith(values);
  }

  @Override
  final void reset() {
    // do nothing for a join
  }

  @Override
  final boolean isSingleRow() {
    // Once bound, there is a single set of values for the row. They are not reset until
    // the context is closed.
    return true;
  }

  @Override
  final void closeCursor() {
    // A SchemaException from close is swallowed, so closing never fails. resultCursor is not
    // cleared afterwards.
    if (resultCursor != null) {
      try {
        resultCursor.close();
      } catch (SchemaException e) {}
    }
  }


  @Override
  final String describe(CloudSession session) {
    // Builds a multi-line debug text. It holds the SQL the adapter would generate for
    // queryBuilder, or the exception message if buildSql fails, then table, alias, the outer-join
    // flag, and super.filter (eAnd) and filterExpr (eJoin), each shown as "null" when absent.
    AbstractCloudAdapter adapterStatement = session.getAdapterStatement(tableMetadata);
    StringBuilder debugBuilder = new StringBuilder();
    String built;
    try {
      built = adapterStatement.buildSql(queryBuilder);
    } catch (SchemaException e) {
      built = e.getMessage();
    }
    debugBuilder.append(super.toString()).append('\n');
    debugBuilder.append("table=[").append(super.table.rollbackInternal().tableName).append("]\n");
    debugBuilder.append("alias=[").append(getAlias()).append("]\n");
    debugBuilder.append("isOuterJoin=[").append(outerJoin).append("]\n");
    debugBuilder.append("query=[").append(built).append("]\n");
    String eAndDescrip = super.filter == null ? "null" : super.filter.describe(session);
    debugBuilder.append("eAnd=[").append(eAndDescrip).append("]\n");
    String joinDescrip = filterExpr == null ? "null" : filterExpr.describe(session);
    debugBuilder.append("eJoin=[").append(joinDescrip).append("]\n");
    return debugBuilder.toString();
  }

  @Override
  final SubqueryScan unsupportedTable() {
    // Not supported for this type of access
    ErrorFactory.check(false, "cloud table not expected here");
    return null;
  }

  @Override
  final Object getValue(int index) throws SchemaException {
    // index is a table column index. For example, with columnIndexes {0,-1,1}, getValue(1) returns
    // null and getValue(2) returns rowValues[1].
    int apertureIndex = columnIndexes[index];
    if (apertureIndex == -1) {
      return null;
    }
    return rowValues[apertureIndex];
  }

  // --------------------------------------------------------------------------------------------
  // Preparing and running a query
  // --------------------------------------------------------------------------------------------

  @Override
  final MetadataContext prepareAccess(CloudSession session, ArrayList<MetadataContext> accessList) throws SchemaException {
    // Once the map is built and filterExpr holds join conditions, a JoinCursor collects them. The
    // IndexedJoin built from that cursor is enabled, indexed, appended to accessList and returned
    // in place of this scan. Without join conditions the scan returns itself.
    if (prepared) {
      MetadataContext result = this;
      if (filterExpr != null) {
        // Collect join conditions for this table
        JoinCursor cursor = new JoinCursor(this);
        cursor.estimateSelectivity((ArrayList) null);
        cursor.collectConditions();
        attachJoin(cursor);
        IndexedJoin subtable = new IndexedJoin(cursor);
        subtable.setEnabled(true);
        subtable.setupIndex(session, false);
        accessList.add(subtable);
        result = subtable;
      }
      return result;
    }
    // On the first call only the column map is built, which also adds the fetched columns to
    // queryBuilder.
    initColumnMap(session);
    return this;
  }

  @Override
  final void openAccess(CloudSession session, MetadataContext previous) throws SchemaException {
    // Builds the column map when prepareAccess was skipped. It then clears endReached and opens a
    // new cursor with the current query, limit and lockRows. A previously opened cursor is not
    // closed here.
    if (rowValues == null) {
      initColumnMap(session);
    }
    endReached = false;
    AbstractCloudAdapter adapter = session.getAdapterStatement(tableMetadata);
    resultCursor = adapter.openCursor(queryBuilder, limit, lockRows);
  }

  private final void initColumnMap(CloudSession session) {
    int colCount = tableMetadata.getColumnCount();
    columnIndexes = new int[colCount];
    for (int idx=0; idx < colCount; idx++) {
      Column col = tableMetadata.getColumn(idx);
      // A column is requested when it is required, has an index ordinal, or is marked in
      // columnsUsed. It takes the slot nextColumnIndex reports before addColumn. If that starts at
      // 0 and grows by one per column, a table where only columns 0 and 2 qualify gives {0,-1,1}.
      if (col.isRequired() || col.getIndexOrdinal() != -1 || super.columnsUsed[idx]) {
        columnIndexes[idx] = queryBuilder.nextColumnIndex();
        queryBuilder.addColumn(col);
      } else {
        // Column is not fetched by the adapter
        columnIndexes[idx] = -1;
      }
    }
    // Read after all addColumn calls, so there is one slot per requested column.
    rowValues = new Object[queryBuilder.nextColumnIndex()];
    prepared = true;
  }

  @Override
  final boolean restart(CloudSession session) throws SchemaException {
    // Restart does not reopen the cursor. It continues fetching and is allowed only while the end
    // has not been reached.
    ErrorFactory.require(!endReached, "Cursor cannot restart");
    return fetchNext(session);
  }
  
  @Override
  final boolean fetchNext(CloudSession session) throws SchemaException {
    if (endReached) return false;
    
    // Retrieve and filter the result set rows.
    int valueCount = rowValues.length;
    // Keeps advancing until a row passes both filters. Rejected rows are skipped silently, and
    // every value slot is overwritten for each row.
    while (resultCursor.advance()) {
      // Extract the values from the result cursor
      for (int idx=0; idx < valueCount; idx++) {
        rowValues[idx] = resultCursor.getValue(idx);
      }
      // When the query is nullable, cloudTable.copyTable is called with the cursor size on every
      // row, before any filter is applied.
      if (queryBuilder.nullable) {
        cloudTable.copyTable((int) resultCursor.getSize());
      }
      
      // This runs before the outer-join and filter checks, so rows rejected later are still passed
      // to addRow.
      if (limit != 0) {
        cloudTable.addRow(session, rowValues[0]);
      }
  
      // On an outer join, rows the cursor reports as null are skipped.
      if (queryBuilder.outerJoin && resultCursor.isNull()) {
        continue;
      }
      // The table filter is checked first, then the pushed join conditions; a null filter accepts
      // the row.
      if (super.filter == null || super.filter.matches(session)) {
        if (filterExpr == null || filterExpr.matches(session)) {
          return true;
        }
      }
    }
    // Cursor exhausted: later calls return false at once.
    endReached = true;
    return false;
  }
  
  @Override
  final boolean isDeferred(CloudSession session) {
    return false;
  }

  // --------------------------------------------------------------------------------------------
  // Query Builder
  // --------------------------------------------------------------------------------------------

  final void setFilter(CloudSession session, Condition eAnd) throws SchemaException {
    // Build querybuilder filter for UPDATE or DELETE
    super.filter = eAnd;
    // Stores eAnd as the table filter and sends whatever buildQueryExpr can translate to
    // queryBuilder. The local filterExpr here is not the field. Unlike attachCondition, the
    // condition is not split through placeCondition.
    QueryExpr filterExpr = buildQueryExpr(Condition.of(super.filter), null);
    queryBuilder.applyFilterExpr(filterExpr);
  }

  @Override
  final void attachCondition(CloudSession session, Condition node) throws SchemaException {
    // Conditions are first distributed by placeCondition. Then any table filter is translated into
    // the adapter query; with no table filter, fullScan is set.
    placeCondition(session, node);
    if (super.filter != null) {
      QueryExpr queryNode = buildQueryExpr(Condition.of(super.filter), null);
      queryBuilder.applyFilterExpr(queryNode);
    } else {
      fullScan = true;
    }
  }

  /**
   * Walk a Condition graph and place each node either as a post-filter of this table
   * or as a join filter.
   */
  private final void placeCondition(CloudSession session, Condition node) throws SchemaException {
    int op = node.getOperator();
    Condition left = node.getLeft();
    Condition right = node.getRight();
    // Every condition visited marks this table as referenced, even ones that are later dropped.
    super.referenced = true;

    // Operator-28 nodes are split, and each side is placed independently.
    if (op == 28) {
      placeCondition(session, left);
      placeCondition(session, right);
      return;
    }

    if (op == 29) {
      // On an outer join, an operator-29 node is kept whole only when it is localOnly and owned by
      // this scan. Otherwise it must classify as RESULT_TRUE, as must an operator-20 node.
      if (outerJoin) {
        if (node.localOnly && node.owner == this) {
          addCondition(node);
          return;
        }
      } else if (classifyOp(node, 28) == RESULT_TRUE) {
        addCondition(node);
        return;
      }
    } else if (op == 20 && classifyOp(node, 28) == RESULT_TRUE) {
      addCondition(node);
      return;
    }

    int pushable = classifyCondition(node);
    // The condition cannot be placed here, so it is left untouched.
    if (pushable == -1) {
      return;
    }

    if (left.getTable() == this && right.getTable() == this) {
      int placement = 0;

    } else if (left.getTable() == this) {
      // Only the left side is on this table. On an outer join, a condition that is not localOnly
      // is dropped.
      if (!node.localOnly && outerJoin) {
        // We can't push this to the parent.
        return;
      }

    } else {
      // Only the right side is on this table. When pushable, the node is normalized and placed
      // again with its sides rearranged.
      if (right.getTable() == this && pushable != 0) {
        node.normalize();
        placeCondition(session, node);
        return;
      }
      if (left.owner != this) {
        return;
      }
      int placement = 4;
    }

    if (!right.isPushable()) {
      // Expression does not qualify for CloudTableScan
      return;
    }
    if (left.owner != null && left.owner != this) {
      return;
    }

    // Indexable conditions become join filters in filterExpr; the others go to addCondition.
    if (node.isIndexable()) {
      pushFilter(node);
    } else {
      addCondition(node);
    }
  }
  
  private final void pushFilter(Condition condition) {
    // The stored copy is chained with any earlier pushed conditions under an operator-28 node.
    // consume is then called on the original.
    Condition pushNegative = new Condition(condition);
    
    if (filterExpr == null) {
      filterExpr = pushNegative;
    } else {
      filterExpr = new Condition(28, filterExpr, pushNegative);
    }
    condition.consume();
  }


  /**
   * Walk a conditional (WHERE) clause and generate a query expression.
   */
  private final QueryExpr buildQueryExpr(Condition node, QueryExpr parent) throws SchemaException {

    // Parts classified as neither RESULT_TRUE nor RESULT_MIXED leave parent unchanged, so
    // untranslatable parts are simply omitted from the adapter query.
    QueryExpr result = parent;
    switch (classifyOp(node, 28)) {

    case RESULT_TRUE:
      // The whole filter is translatable.
      if (node == super.filter) fullScan = true;
      result = QueryExpr.combineSum(parent, toQueryExpr(node));
      break;

    case RESULT_MIXED:
      // Walks left then right, passing the expression built so far as parent. Translatable sides
      // are therefore combined through combineSum in order.
      result = buildQueryExpr(node.getLeft(), parent);
      result = buildQueryExpr(node.getRight(), result);
      break;
    }

    return result;
  }
  
  /**
   * Walk an expression subtree and determine whether it is handled for the current table.
   */
  private final int classifyOp(Condition node, int container) {

    // Classifies bottom-up, with container being the operator of the enclosing node. For example,
    // a comparison with a column of this table on one side and a bound parameter on the other
    // gives COLUMN and CONST, so RESULT_TRUE. Two columns give RESULT_NONE.
    int result = RESULT_NONE;
    int op = node.getOperator();
    Condition left = node.getLeft();
    Condition right = node.getRight();

    switch (op) {
    case -4:
    case 1:
    case 4:
      result = RESULT_CONST;
      break;

    case 2:
      // A column counts only when it belongs to this scan and its metadata matches the flag for
      // the enclosing operator.
      if (this == node.getTable() && tableMetadata.getColumn(node.getColumnIndex()).matchesFlag(Condition.flagFor(container))) {
        return RESULT_COLUMN;
      }
      break;

    case 3:
      // A bound parameter is NUMERIC inside operator 30 and CONST elsewhere. An unbound parameter
      // stays RESULT_NONE.
      if (node.paramInfo.bound) {
        if (container == 30) {
          result = RESULT_NUMERIC;
          break;
        }
        result = RESULT_CONST;
      }
      break;

    case 5:
      result = RESULT_NUMERIC;
      break;

    case 7:
      if (node.hasFlag(9)) {
        result = RESULT_CONST;
        break;
      }
      if (node.hasFlag(7) && node.valueInfo.isConstant()) {
        result = RESULT_CONST;
      }
      break;

    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
      if (node.isComparison()) {
        result = RESULT_CONST;
      }
      break;

    case 20:
      if (classifyOp(left, op) == RESULT_TRUE) {
        result = RESULT_TRUE;
      }
      break;

    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
      {
        int leftResult = classifyOp(left, op);
        int rightResult = classifyOp(right, op);
        if ((leftResult == RESULT_COLUMN && rightResult == RESULT_CONST) || (rightResult == RESULT_COLUMN && leftResult == RESULT_CONST)) {
          result = RESULT_TRUE;
        }
        break;
      }

    case 27:
      // Operator 27 is accepted only when its escape character is a backslash.
      if (node.getEscapeChar() == '\\') {
        int leftResult = classifyOp(left, op);
        int rightResult = classifyOp(right, op);
        if ((leftResult == RESULT_COLUMN && rightResult == RESULT_CONST) || (rightResult == RESULT_COLUMN && leftResult == RESULT_CONST)) {
          result = RESULT_TRUE;
        }
      }
      break;

    case 28:
      {
        // Equal side results pass up unchanged, so TRUE and TRUE give TRUE, and NONE and NONE give
        // NONE. TRUE with NONE gives MIXED, which buildQueryExpr splits.
        int leftResult = classifyOp(left, op);
        if (leftResult == classifyOp(right, op)) {
          result = leftResult;
          break;
        }
        result = RESULT_MIXED;
        break;
      }

    case 29:
      // Operator 29 is translatable only when both sides are.
      if (classifyOp(left, op) == RESULT_TRUE && classifyOp(right, op) == RESULT_TRUE) {
        result = RESULT_TRUE;
      }
      break;

    case 30:
      {
        int leftResult = classifyOp(left, op);
        int rightResult = classifyOp(right, op);
        // Operator 30 needs a column on the left and a numeric operand on the right.
        if (leftResult == RESULT_COLUMN && rightResult == RESULT_NUMERIC) {
          result = RESULT_TRUE;
        }
        break;
      }

    case 34:
      if (classifyOp(left, op) == RESULT_COLUMN) {
        result = RESULT_TRUE;
      }
      break;

    default:
      break;
    }

    return result;
  }

  /**
   * Translate a Condition expression into a QueryBuilder node.
   */
  private final QueryExpr toQueryExpr(Condition node) {

    // Unhandled operators yield null, so callers translate only subtrees that classifyOp accepted.
    int op = node.getOperator();
    QueryExpr result = null;

    switch (op) {

    case 28:
      QueryExpr left = toQueryExpr(node.getLeft());
      QueryExpr right = toQueryExpr(node.getRight());
      result = QueryExpr.combineSum(left, right);
      break;

    case 34:
      QueryExpr child = toQueryExpr(node.getLeft());
      result = new ParenExpr(child);
      break;

    case 29:
      QueryExpr childA = toQueryExpr(node.getLeft());
      QueryExpr childB = toQueryExpr(node.getRight());
      result = QueryExpr.combineMin(childA, childB);
      break;

    case 2:
      Column column = tableMetadata.getColumn(node.getColumnIndex());
      result = new ColumnExpr(column);
      break;

    case 20:
      result = new DistinctExpr(toQueryExpr(node.getLeft()));
      break;

    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
      // The column side is translated, the other side is passed as the literal
      Condition expression = node.getLeft();
      Condition literal;
      // If the left side is not a column, the condition is normalized so the column is always
      // translated and the other side becomes the literal.
      if (expression.getOperator() != 2) {
        // normalize mutates the Condition itself, so later readers of this node see the rearranged
        // sides.
        node.normalize();
        expression = node.getLeft();
        literal = node.getRight();
      } else {
        literal = node.getRight();
      }
      // The flag comes from the operator read after any normalize, so it matches the rearranged
      // node.
      int filterOp = Condition.flagFor(node.getOperator());
      QueryExpr expr = toQueryExpr(expression);
      result = new ParameterExpr(filterOp, expr, literal);
      break;

    case 30:
      QueryExpr param = toQueryExpr(node.getLeft());
      // The right operand is passed untranslated as the array argument.
      result = new ArrayParameterExpr(param, node.getRight());
      break;

    default:
      break;
    }

    return result;
  }

  final int getColumnCount() {
    // Returns the width of the query filter, not the number of table columns.
    return queryBuilder.getFilterWidth();
  }

 
  public QueryExpr getQueryNode() {
    return queryBuilder.getFilter();
  }
  
  @Override
  final void unlink(MetadataContext child) {
    // Detaches the child from both the table filter and the pushed join conditions.
    if (super.filter != null) {
      super.filter.detachFrom(child);
    }
    if (filterExpr != null) {
      filterExpr.detachFrom(child);
    }
  }

  @Override
  final boolean isJoin() {
    return false;
  }

  @Override
  final Condition detachFilter() {
    // Hands the pushed conditions to the caller and clears them. A later prepareAccess then builds
    // no join for them.
    Condition eJoin = filterExpr;
    filterExpr = null;
    return eJoin;
  }


  @Override
  final void collectEdges(CloudSession session, ArrayList<JoinEdge> edgeList, int side) {
    // Only pushed join conditions contribute edges; the table filter does not.
    if (filterExpr != null) {
      filterExpr.collectEdges(session, edgeList, this, side);
    }
  }

  @Override
  final boolean isOuter() {
    return false;
  }
  
  @Override
  public QueryTable getQuery() {
    return queryBuilder;
  }


  @Override
  public void setValues(Object[] values) {
    // Replaces the row array directly. It must cover every slot that columnIndexes refers to.
    this.rowValues = values;
  }
  
  @Override
  public int[] getColumnIndexes() {
    return this.columnIndexes;
  }
  
  @Override
  public void setColumnIndexes(int[] columnIndexes) {
     this.columnIndexes = columnIndexes;
  }
}
