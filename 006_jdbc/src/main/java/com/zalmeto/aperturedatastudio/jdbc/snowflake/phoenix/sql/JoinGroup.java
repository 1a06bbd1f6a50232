/*
 * Joins a left and a right materialized table on columns that fall within one key of the right
 * table, and loads the right side only for key values that occur on the left. Column pairs pile up
 * through merge, and recordRow notes other right key columns and left columns that the query
 * refers to. isComplete decides whether those cover the right key and, if the left table has keys,
 * one whole left key. execute scans the left side into a temporary table of distinct key tuples,
 * then filters and loads the right side once per tuple.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.KeyColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.FilterQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.MetadataQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.SortQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ColumnMap;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.IntArrays;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.CursorSource;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import java.util.ArrayList;
import java.util.List;

public class JoinGroup {
  final MaterializedTable leftSide;
  final MaterializedTable rightSide;
  /**
   * Kept parallel to rightColumns: entry i on the left is joined to entry i on the right, and
   * merge appends both lists together to keep them aligned.
   */
  final List<Column> leftColumns;
  final List<Column> rightColumns;
  /**
   * One key-column set of the right table; groups are compared against it by reference, not by
   * content.
   */
  final List<KeyColumn> joinKeys;
  /**
   * Right key columns the query refers to outside the join pairs; isComplete counts them toward
   * covering the key.
   */
  final List<Column> newRightKeys;
  final List<Column> seenLeftKeys;

  JoinGroup(MaterializedTable left, MaterializedTable right, Column leftCol, Column rightCol, List<KeyColumn> keys) {
    this.leftSide = left;
    this.rightSide = right;
    this.leftColumns = new ArrayList();
    this.leftColumns.add(leftCol);
    this.rightColumns = new ArrayList();
    this.rightColumns.add(rightCol);
    this.joinKeys = keys;
    this.newRightKeys = new ArrayList();
    this.seenLeftKeys = new ArrayList();
  }

  void merge(JoinGroup group) {
    this.leftColumns.addAll(group.leftColumns);
    this.rightColumns.addAll(group.rightColumns);
  }

  public int getColumnCount() {
    return this.leftColumns.size();
  }

  /**
   * The group counts as a duplicate when the sides and key list are the same objects and this
   * group already holds all of the other group's columns.
   */
  boolean isDuplicateOf(JoinGroup group) {
    if ((this.leftSide != group.leftSide) || (this.rightSide != group.rightSide) || (!(this.leftColumns.containsAll(group.leftColumns))) || (!(this.rightColumns.containsAll(group.rightColumns))) || (this.joinKeys != group.joinKeys))
    {
      return false;
    }return true;
  }

  boolean sameSidesAs(JoinGroup group) {
    if ((this.leftSide != group.leftSide) || (this.rightSide != group.rightSide) || (this.joinKeys != group.joinKeys))
    {
      return false;
    }return true;
  }

  /**
   * Columns missing from the table metadata are ignored. A right-side column is recorded only if
   * it belongs to the join key and is neither joined nor recorded already; any column found on the
   * left side is recorded, duplicates included.
   */
  void recordRow(Session session, ColumnRef cref) {
    MaterializedTable tab = cref.getMaterializedTable();
    Column col = tab.schema.tableMeta.findColumn(cref.columnName);
    if (col == null)
      return;
    if (tab == this.rightSide) {
      if ((hasKeyFor(col)) && (!(this.rightColumns.contains(col))) && (!(this.newRightKeys.contains(col))))
      {
        this.newRightKeys.add(col);
      }
    }
    else if (tab == this.leftSide)
      this.seenLeftKeys.add(col);
  }

  boolean hasKeyFor(Column col)
  {
    for (KeyColumn ref : this.joinKeys) {
      if (ref.getColumn() == col) {
        return true;
      }
    }
    return false;
  }

  boolean isComplete(Session session) {
    // Every right key column must be either joined or recorded: a two-column key with one joined
    // column and one recorded column passes, since 2 == 1 + 1.
    if (this.joinKeys.size() != this.rightColumns.size() + this.newRightKeys.size()) {
      return false;
    }

    List<List<KeyColumn>> leftKeys = this.leftSide.getKeyColumns(session);
    // A left table with no keys needs no left-side coverage; otherwise one of its key sets must
    // have all its columns recorded.
    if (leftKeys.isEmpty())
      return true;
    for (int i = 0; i < leftKeys.size(); ++i) {
      List kset = (List)leftKeys.get(i);
      boolean allAvailable = true;
      for (int j = 0; j < kset.size(); ++j) {
        KeyColumn ref = (KeyColumn)kset.get(j);
        Column col = ref.getColumn();
        if (!(this.seenLeftKeys.contains(col)))
          allAvailable = false;
      }
      if (allAvailable) {
        return true;
      }
    }
    return false;
  }

  void execute(Session session) {
    // Both sides have their cached flag cleared before their index is built; the left side also
    // gets its query before openScan reads it.
    this.leftSide.cached = false;
    this.leftSide.buildIndex(session);
    this.leftSide.ensureQuery(session);

    this.rightSide.cached = false;
    this.rightSide.buildIndex(session);

    TempTable resultTable = newResultInfo(session);
    int cnt = getColumnCount();

    RowCursor reader = this.leftSide.openScan(session);
    try {
      // Each left row is read into the table and then reduced to its join-key tuple; the cursor is
      // closed in finally even if processing throws.
      while (reader.read()) {
        this.leftSide.readRow(session, reader);
        processRow(session, resultTable, reader);
      }
    } finally {
      reader.close();
    }

    this.leftSide.markLoaded(session);

    // Load the right side once for each distinct key combination of the left side
    CursorSource rows = resultTable.openCursor(session);
    while (rows.hasNext()) {
      Object[] bundle = rows.nextRow().getValues();
      QueryNode condition = null;
      for (int r = 0; r < cnt; ++r) {
        Column leftCol = this.leftColumns.get(r);
        Object keyval = bundle[r];
        ColumnType t = this.leftSide.schema.columnTypes[leftCol.getColumnIndex()];
        ValueExpression keyValue = new ValueExpression(keyval, t);
        MetadataQuery selector = new MetadataQuery(this.rightColumns.get(r));
        // A null key value gets a sort query on the right column in place of an equality filter;
        // conditions for the columns are ANDed, so two columns give (c1 = v1) AND (c2 = v2).
        QueryNode rightCond = (keyval == null) ? new SortQuery(selector) : new FilterQuery(21, selector, keyValue);
        if (condition == null)
          condition = rightCond;
        else
          condition = QueryNode.combineAnd(condition, rightCond);
      }
      // Clearing prepared before each filter lets every distinct tuple apply a fresh condition and
      // trigger its own loadRows.
      this.rightSide.prepared = false;
      this.rightSide.applyFilter(session, condition);
      this.rightSide.loadRows(session);
    }

    this.rightSide.markLoaded(session);
  }

  /**
   * Builds the temporary table that stores distinct key tuples: one column per left join column,
   * taking that column's type and info, registered with the result-set manager so processRow can
   * reach it through persistHandle.
   */
  private TempTable newResultInfo(Session session) {
    Names.NameSpace path = session.database.names.newNameSpace();
    int keycnt = 2;
    ColumnMap resultColumns = new ColumnMap();
    int cnt = getColumnCount();
    ColumnType[] types = new ColumnType[cnt];
    for (int i = 0; i < cnt; ++i) {
      int srcIdx = this.leftColumns.get(i).getColumnIndex();
      types[i] = this.leftSide.schema.columnTypes[srcIdx];
      ColumnInfo inf = this.leftSide.schema.getColumnInfo(srcIdx);
      resultColumns.put(inf.getName(), inf);
    }

    int[] indexes = new int[cnt];
    IntArrays.initIndexes(indexes);
    TempTable resultTable = new TempTable(session.database, path, keycnt, types, resultColumns, indexes);
    resultTable.persistHandle = session.resultSetManager.register(resultTable, true);

    return resultTable;
  }

  private void processRow(Session session, TempTable resultTable, RowCursor reader) {
    int cnt = getColumnCount();
    Object[] keyVals = new Object[cnt];
    for (int i = 0; i < cnt; ++i) {
      Column lcol = this.leftColumns.get(i);
      keyVals[i] = this.leftSide.readValue(session, reader, lcol);
    }

    // A tuple already in the table is skipped, so left rows with keys 1, 1, 2 leave two tuples and
    // the right side is loaded twice.
    if (resultTable.getAccess().find(session, resultTable.persistHandle, keyVals).hasNext())
      return;
    Row row = resultTable.persistHandle.createRow(session, keyVals, false);
    resultTable.persistHandle.addRow(session, row);
  }
}
