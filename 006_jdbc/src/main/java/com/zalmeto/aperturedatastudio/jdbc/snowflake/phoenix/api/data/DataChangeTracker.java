/*
 * Tracks cached rows for each table shape and turns batches of row changes into a list of pending
 * write operations. register creates a state for each RowMeta. load fills that state's key-to-row
 * map, and apply falls back to fetchRow when a key is not cached. apply sends each ResultBatch, by
 * operation type, to applyRow, applyNested or applyCollection, which edit cached rows and set
 * their new, dirty and deleted flags. Rows are matched through RowKey, whose identity is the byte
 * encoding of the key columns built by writeValue. collectChanges then drains those flags from
 * every registered state into a RowBlock of op codes, key values and rows.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NestingMode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.CompositeNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.FilterQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.MetadataQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.BatchStatementSpec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Hooks;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.MaterializedTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ValueExpression;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SqlType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataChangeTracker {
   /**
    * One state per registered RowMeta. apply looks entries up with a batch's MetaObject and then
    * requires it to be the same object as the registered RowMeta.
    */
   Map<RowMeta, DataChangeTracker.MetaObjectState> map = new HashMap();

   /**
    * Registering the same RowMeta again keeps the first state and its cached rows.
    */
   public void register(TableMeta meta) {
      if (!this.map.containsKey(meta.getRowMeta())) {
         this.map.put(meta.getRowMeta(), new DataChangeTracker.MetaObjectState(meta));
      }

   }

   public void commit() {
   }

   /**
    * Requires register to have been called for m's RowMeta. The row is stored under a key computed
    * from its own key-column values, replacing any row already held under equal key bytes.
    */
   public void load(AbstractPhoenixSession session, TableMeta m, Row row) {
      DataChangeTracker.MetaObjectState state = this.map.get(m.getRowMeta());
      DataChangeTracker.RowKey key = new DataChangeTracker.RowKey(session, state, row);
      state.rows.put(key, row);
   }

   /**
    * Walks the path from value one entry at a time. Each entry's previousType names the kind of
    * container the current child is, and its stringValue or index picks the next child. A Simple
    * entry ends the walk, and an unhandled kind raises error 9981. Returns {child, parent}: a Row
    * entry "a" followed by a List entry with index 2 ends with the list as parent and its item 2
    * as child, while an empty path returns value in both slots.
    */
   static DataValue[] resolvePath(DataValue value, Iterator<MetaPath.MetaEntry> i) {
      DataValue parent = value;
      DataValue child = value;

      for(boolean hasNext = i.hasNext(); hasNext; hasNext &= i.hasNext()) {
         MetaPath.MetaEntry entry = i.next();
         switch(entry.previousType) {
         case Row:
            parent = child;
            child = ((Row)child).getField(entry.stringValue);
            break;
         case UDT:
            parent = child;
            child = ((UdtValue)child).getField(entry.stringValue);
            break;
         case Tuple:
            parent = child;
            child = ((TupleData)child).getItem(entry.index);
            break;
         case List:
            parent = child;
            child = ((ListValue)child).getItem(entry.index);
            break;
         case Simple:
            hasNext = false;
            break;
         default:
            throw PhoenixErrorFactory.createErrorWithArgs(9981, new Object[]{entry.previousType.toString()});
         }
      }

      return new DataValue[]{child, parent};
   }

   /**
    * Applies one batch to the cached rows of its table and returns all pending changes through
    * collectChanges, with rowCount counting the batch rows that took effect. Operation types 1 to
    * 3 edit rows; 4, 5 and any other value raise error 9986.
    */
   public RowBlock apply(AbstractPhoenixSession session, ResultBatch c) {
      MetaObject ref = c.metadata.getMetaObject();
      DataChangeTracker.MetaObjectState state = this.map.get(ref);
      int rowCount = 0;
      RowMeta rm = state.tableMeta.getRowMeta();
      // The registered row shape must be the very object the batch refers to; an equal but
      // separate instance is rejected with 9982.
      if (rm != ref) {
         throw PhoenixErrorFactory.createErrorWithArgs(9982, new Object[]{rm.getName(), state.tableMeta.getRowMeta().getName()});
      } else {
         int i;
         Row row;
         DataChangeTracker.RowKey key;
         Row updated;
         switch(c.operationType) {
         // Row creation. With type metadata the target row is looked up or fetched. Without it, a
         // cached row is accepted only when it is deleted, and is revived; otherwise 9984 is
         // raised. applyRow creates the row if it is still absent.
         case 1:
            for(i = 0; i < c.rows.length; ++i) {
               key = new DataChangeTracker.RowKey(state, c, i);
               // A key has no bytes when every key column was null, so no cached row is looked up
               // for it.
               row = key.isEmpty() ? null : state.rows.get(key);
               if (c.metadata.getTypeMeta() != null) {
                  if (row == null) {
                     this.fetchRow(session, state, c.columns, c.rows[i]);
                     row = state.rows.get(key);
                  }

                  // Only a batch with a parent needs the row to exist; without one, a missing row
                  // falls through to applyRow, which creates it.
                  if (row == null && c.metadata.getParent() != null) {
                     throw PhoenixErrorFactory.createErrorForCode(9983);
                  }
               } else if (row != null) {
                  if (!row.isDeleted()) {
                     throw PhoenixErrorFactory.createErrorForCode(9984);
                  }

                  row.setDeleted(false);
               }

               updated = this.applyRow(c, i, state, row, key);
               if (updated != null) {
                  updated.setDirty(true);
                  ++rowCount;
               }
            }
            break;
         case 2:
            for(i = c.rows.length - 1; i >= 0; --i) {
               key = new DataChangeTracker.RowKey(state, c, i);
               row = state.rows.get(key);
               // A row that is neither cached nor covered by type metadata is not fetched. The
               // else branch stores a deleted, dirty placeholder under its key so that
               // collectChanges can report a delete for it.
               if (row != null || c.metadata.getTypeMeta() != null) {
                  if (row == null) {
                     this.fetchRow(session, state, c.columns, c.rows[i]);
                     row = state.rows.get(key);
                  }

                  // Deleting a missing or already deleted row fails with 9985. Structured batches
                  // remove only the addressed collection content through applyCollection; plain
                  // batches flag the whole row.
                  if (row != null && !row.isDeleted()) {
                     if (c.metadata.isStructured()) {
                        if (this.applyCollection(c, i, row)) {
                           ++rowCount;
                        }
                     } else {
                        row.setDeleted(true);
                        row.setDirty(true);
                        ++rowCount;
                     }
                  } else {
                     throw PhoenixErrorFactory.createErrorWithArgs(9985, new Object[]{"DELETE", i});
                  }
               } else {
                  updated = new Row();
                  updated.setDeleted(true);
                  updated.setDirty(true);
                  state.rows.put(key, updated);
                  ++rowCount;
               }
            }
            break;
         case 3:
            // Unless the metadata requires replacement, each row gets a fresh patch Row that
            // applyNested fills with merged fields. A non-empty patch then takes the original
            // row's place under the same key.
            boolean merge = !c.metadata.getMetaObject().isMustReplace();
            Row patch = null;

            for(int rowIndex = 0; rowIndex < c.rows.length; ++rowIndex) {
               key = new DataChangeTracker.RowKey(state, c, rowIndex);
               row = state.rows.get(key);
               if (row == null) {
                  this.fetchRow(session, state, c.columns, c.rows[rowIndex]);
                  row = state.rows.get(key);
               }

               if (row == null) {
                  throw PhoenixErrorFactory.createErrorWithArgs(9985, new Object[]{"UPDATE", rowIndex});
               }

               if (merge) {
                  patch = new Row();
               }

               // In merge mode applyNested never clears its success flag, so every found row is
               // counted.
               if (this.applyNested(c, rowIndex, row, patch)) {
                  ++rowCount;
                  if (merge && patch.size() > 0) {
                     state.rows.put(key, patch);
                  }
               }
            }
            break;
         case 4:
            throw PhoenixErrorFactory.createErrorWithArgs(9986, new Object[]{"UPSERT", rm.getName()});
         case 5:
            throw PhoenixErrorFactory.createErrorWithArgs(9986, new Object[]{"QUERY", rm.getName()});
         default:
            throw PhoenixErrorFactory.createErrorWithArgs(9986, new Object[]{c.operationType, rm.getName()});
         }

         return this.collectChanges(c, rowCount);
      }
   }

   /**
    * Reads the stored table with a predicate on each key column. Each value is taken from pkvals
    * at the position where that column appears in columns, found by identity. Filters are chained
    * left to right into CompositeNodes; with no key columns, no predicate is set. fetchRow writes
    * nothing to state.rows itself, so callers look the key up again afterwards and treat a row
    * that is still missing as not found.
    */
   private void fetchRow(AbstractPhoenixSession session, DataChangeTracker.MetaObjectState state, Column[] columns, Object[] pkvals) {
      BatchStatementSpec table = state.resolveTable(session);
      MaterializedTable materialized = new MaterializedTable(table, null, null, null, new Hooks.Listener(session.getOwnerSession()));
      QueryBlock md = new QueryBlock(materialized);
      QueryNode node = null;

      for(int i = 0; i < state.fieldsByIndex.length; ++i) {
         Column parentColumn = (Column)state.fieldsByIndex[i];
         if (parentColumn == null) {
            continue;
         }

         int index = 0;
         Column[] cols = columns;
         int length = cols.length;

         // Counts how far into columns the key column sits; the loop stops at the first element
         // that is the same object.
         for(int j = 0; j < length && cols[j] != parentColumn; ++j) {
            ++index;
         }

         // The key value is wrapped with the SQL type for the column's type code, taken from the
         // session's type factory.
         AbstractColumnType columnType = session.getFactory().getTypeFactory().getType(parentColumn.getTypeCode());
         FilterQuery filter = new FilterQuery(21, new MetadataQuery(parentColumn), new ValueExpression(pkvals[index], (SqlType)columnType.getHsqlType()));
         if (node != null) {
            node = new CompositeNode(node, filter);
         } else {
            node = filter;
         }
      }

      if (node != null) {
         md.setPredicate(node);
      }

      RowCursor reader = session.executeReader(md, 0L, false);

      // drain the cursor so the matching rows get loaded
      while(reader.read()) {
      }

   }

   /**
    * Appends the encoding of value to a key buffer according to the column's data type. A null
    * value appends nothing, so a key whose key columns are all null stays empty. Types that share
    * a Java representation share an encoder: string kinds use writeString, integer widths use
    * encodeInteger, Real, Float and Double use writeDouble, and binary kinds use writeBytesValue.
    * The casts assume the value already has the matching Java type; unhandled types raise 9987.
    */
   static void writeValue(ByteBuilder key, ColumnMeta column, Object value) {
      ColumnType type = value == null ? ColumnType.Null : column.getDataType();
      switch(type) {
      case Raw:
         RawData.writeRaw(key, (BinaryValue)value);
         break;
      case Char:
         VarCharValue.writeString(key, (String)value);
         break;
      case Time:
         TimeValue.writeTime(key, (IntSeconds)value);
         break;
      case Date:
         DateValue.writeDate(key, (LongSeconds)value);
         break;
      case Blob:
         BytesData.writeBytesValue(key, (BinaryValue)value);
         break;
      case Clob:
         VarCharValue.writeString(key, (String)value);
         break;
      case Null:
         return;
      case Real:
         DoubleValue.writeDouble(key, (Double)value);
         break;
      case Hierarchy:
         VarCharValue.writeString(key, (String)value);
         break;
      case Position:
         IntegerValue.encodeInteger(key, ((Integer)value).intValue());
         break;
      case Decimal:
         DecimalValue.writeDecimal(key, (BigDecimal)value);
         break;
      case Numeric:
         DecimalValue.writeDecimal(key, (BigDecimal)value);
         break;
      case Bit:
      case Boolean:
         // Bit and Boolean are both read as a Boolean, with true and false going to different
         // encoders.
         if ((Boolean)value) {
            BooleanData.writeBoolean(key);
         } else {
            BooleanValue.encodeFalse(key);
         }
         break;
      case GUID:
         VarCharValue.writeString(key, (String)value);
         break;
      case BigInt:
         BigIntValue.encodeBigInt(key, (Long)value);
         break;
      case Double:
         DoubleValue.writeDouble(key, (Double)value);
         break;
      case Float:
         DoubleValue.writeDouble(key, (Double)value);
         break;
      case JSON:
         VarCharValue.writeString(key, (String)value);
         break;
      case NVarChar:
         VarCharValue.writeString(key, (String)value);
         break;
      case SmallInt:
         IntegerValue.encodeInteger(key, ((Integer)value).intValue());
         break;
      case TinyInt:
         IntegerValue.encodeInteger(key, ((Integer)value).intValue());
         break;
      case VarChar:
         VarCharValue.writeString(key, (String)value);
         break;
      case Binary:
         BytesData.writeBytesValue(key, (BinaryValue)value);
         break;
      case Integer:
         IntegerValue.encodeInteger(key, ((Integer)value).intValue());
         break;
      case LongVarChar:
         VarCharValue.writeString(key, (String)value);
         break;
      case LongVarBinary:
         BytesData.writeBytesValue(key, (BinaryValue)value);
         break;
      case Timestamp:
         TimestampData.writeTimestamp(key, (LongSeconds)value);
         break;
      case VarBinary:
         BytesData.writeBytesValue(key, (BinaryValue)value);
         break;
      case VarCharIgnoreCase:
         VarCharValue.writeString(key, (String)value);
         break;
      case TimeWithTimeZone:
         TimeValue.writeTime(key, (IntSeconds)value);
         break;
      case TimestampWithTimeZone:
         TimestampData.writeTimestamp(key, (LongSeconds)value);
         break;
      default:
         throw PhoenixErrorFactory.createErrorWithArgs(9987, new Object[]{column.getName(), column.getNested().getRowMeta().getName()});
      }

   }

   /**
    * A missing row is created, marked new and stored under key before any values are set. It
    * therefore stays cached even when applyRowValues reports a failure, and it is returned either
    * way.
    */
   public Row applyRow(ResultBatch c, int rowIndex, DataChangeTracker.MetaObjectState state, Row row, DataChangeTracker.RowKey key) {
      if (row == null) {
         row = new Row();
         row.setNew(true);
         state.rows.put(key, row);
      }

      this.applyRowValues(c, rowIndex, row);
      return row;
   }

   /**
    * Writes the columns of one batch row into row and marks it dirty only when every path write
    * succeeds.
    */
   public boolean applyRowValues(ResultBatch c, int rowIndex, Row row) {
      boolean success = true;
      int start = 0;

      // an UNWIND position column moves the start to itself, or back to 0 when its value is null
      for(int i = 1; i < c.resultColumns.length; ++i) {
         Column col = c.columns[i];
         MetaPath.MetaEntry[] entries = col.getValueType().toArray();
         if (entries[entries.length - 1].type == ColumnType.Position) {
            Object val = c.rows[rowIndex][i];
            NestingMode mode = col.getParentTable().getExtras();
            if (mode == NestingMode.UNWIND) {
               if (val == null) {
                  start = 0;
                  break;
               }

               start = i;
            }
         }
      }

      // Columns before end are written with setPath and the rest with setPathCreate. end is one
      // past the result columns, capped at the column count. With 3 result columns and 6 columns,
      // columns 0 to 3 use setPath and columns 4 and 5 use setPathCreate; with 3 and 3, end drops
      // to 3.
      int end = c.resultColumns.length + 1;
      if (end > c.columns.length) {
         --end;
      }

      int index;
      for(index = start; index < end; ++index) {
         Column col = c.columns[index];
         MetaPath.MetaEntry[] entries = col.getValueType().toArray();
         // Position columns other than the one at start are skipped in this range.
         if (index == start || entries[entries.length - 1].type.ordinal() != ColumnType.positionOrdinal) {
            success &= row.setPath(entries, 0, c, rowIndex, index);
         }
      }

      for(index = end; index < c.columns.length; ++index) {
         success &= row.setPathCreate(c.columns[index].getValueType().toArray(), 0, c, rowIndex, index);
      }

      if (success) {
         row.setDirty(true);
      }

      return success;
   }

   /**
    * Writes the trailing non-result columns of a batch row, from the last column down. Without a
    * patch, each value goes straight into row through setPathCreate, and row is marked dirty on
    * full success. With a patch, mergeField combines the existing top-level field of row with the
    * patch's current field and stores the result in the patch, leaving row unchanged.
    */
   public boolean applyNested(ResultBatch c, int rowIndex, Row row, Row patch) {
      boolean success = true;
      // end is the first column to write. When the last result column's parent field is a map, end
      // moves back one so that column is included: 3 result columns out of 5 gives columns 4, 3
      // and 2 instead of 4 and 3.
      int end = c.resultColumns.length;
      MetadataField parent = c.resultColumns[end - 1].getParentField();
      if (parent != null && parent.nodeType.getTypeOrdinal() == ColumnType.mapOrdinal) {
         --end;
      }

      boolean merge = patch != null;

      for(int i = c.columns.length - 1; i >= end; --i) {
         MetaPath.MetaEntry[] entries = c.columns[i].getValueType().toArray();
         DataValue val;
         if (merge) {
            DataValue existing = row.getField(entries[0].stringValue);
            val = patch.getField(entries[0].stringValue);
            existing = patch.mergeField(existing, val, entries, 0, c, rowIndex, i);
            if (existing != null) {
               patch.putField(existing);
            }
         } else {
            success &= row.setPathCreate(entries, 0, c, rowIndex, i);
         }
      }

      if (merge) {
         if (patch.size() > 0) {
            patch.setDirty(true);
         }
      } else if (success) {
         row.setDirty(true);
      }

      return success;
   }

   /**
    * Removes the collection content a batch row addresses from row. The path comes from the
    * batch's type metadata, but when that path ends at a List or Map the last column's path is
    * used instead. row becomes dirty only if removePath succeeds.
    */
   public boolean applyCollection(ResultBatch c, int rowIndex, Row row) {
      boolean success = true;
      int pos = 0;
      MetaPath.MetaEntry[] cme = c.metadata.getTypeMeta().toArray();
      ColumnType type = cme[cme.length - 1].type;
      if (type == ColumnType.List || type == ColumnType.Map) {
         cme = c.columns[c.columns.length - 1].getValueType().toArray();
      }

      success = row.removePath(cme, 0, c, rowIndex);
      if (success) {
         row.setDirty(true);
      }

      return success;
   }

   /**
    * Gathers changes from every registered state, not only the batch's table, into three parallel
    * lists: op code, key values and row. The first pass removes deleted rows from the cache and
    * emits op 2 with a null row unless the row was new, so a row created and deleted between
    * collections leaves no trace. The second pass emits 1 for new rows and 3 for other dirty rows,
    * then clears both flags so the same change is not reported twice.
    */
   RowBlock collectChanges(ResultBatch c, int rowCount) {
      List<Integer> ops = new ArrayList();
      List<Object[]> keyList = new ArrayList();
      List<Row> values = new ArrayList();

      for(Map.Entry<RowMeta, DataChangeTracker.MetaObjectState> st : this.map.entrySet()) {
         Iterator<Map.Entry<DataChangeTracker.RowKey, Row>> i = st.getValue().rows.entrySet().iterator();

         while(i.hasNext()) {
            Map.Entry<DataChangeTracker.RowKey, Row> row = i.next();
            if (row.getValue().isDeleted()) {
               if (!row.getValue().isNew()) {
                  ops.add(2);
                  keyList.add(row.getKey().values);
                  values.add(null);
               }

               // Deleted rows leave the cache whether or not a delete was emitted. The iterator's
               // remove lets the map shrink during the walk.
               i.remove();
            }
         }

         for(Map.Entry<DataChangeTracker.RowKey, Row> row : st.getValue().rows.entrySet()) {
            if (row.getValue().isDirty() || row.getValue().isNew()) {
               ops.add(row.getValue().isNew() ? 1 : 3);
               keyList.add(row.getKey().values);
               values.add(row.getValue());
               row.getValue().setDirty(false);
               row.getValue().setNew(false);
            }
         }
      }

      return new RowBlock(c.metadata.getMetaObject(), rowCount, ops, keyList, values);
   }

   /**
    * Cache for one table: the key columns ordered by field index, the table resolved on first use,
    * and the rows held by key.
    */
   static class MetaObjectState {
      final TableMeta tableMeta;
      final ColumnMeta[] fieldsByIndex;
      BatchStatementSpec table = null;
      final Map<DataChangeTracker.RowKey, Row> rows = new HashMap();

      MetaObjectState(TableMeta tableMeta) {
         this.tableMeta = tableMeta;
         ColumnMeta[] byIndex = new ColumnMeta[1];

         // Only columns with a field index of 0 or more and isNullable2 false become key columns.
         // The array grows to the highest index plus one and gaps stay null, so indexes 0 and 2
         // give {c0, null, c2}. With no such columns it is a single null slot.
         for(ColumnMeta col : tableMeta.getColumns()) {
            int index = col.getFieldMeta().getIndex();
            if (index > -1 && !col.isNullable2()) {
               if (index >= byIndex.length) {
                  byIndex = Arrays.copyOf(byIndex, index + 1);
               }

               byIndex[index] = col;
            }
         }

         this.fieldsByIndex = byIndex;
      }

      /**
       * Resolves the table by its name and descriptor name on first use and caches it. When
       * assertions are enabled, the assert checks that the table carries this state's TableMeta.
       */
      BatchStatementSpec resolveTable(AbstractPhoenixSession session) {
         if (this.table == null) {
            Session s = session.getOwnerSession();
            this.table = (BatchStatementSpec)s.database.identifiers.resolve(s, this.tableMeta.getName(), this.tableMeta.getDescriptor().getName());

            assert this.table.tableMeta == this.tableMeta;
         }

         return this.table;
      }
   }

   /**
    * Identity of a cached row. equals and hashCode use only the encoded key bytes, while values
    * keeps the raw key values for collectChanges to report.
    */
   static class RowKey {
      final ByteBuilder key = new ByteBuilder();
      final Object[] values;

      /**
       * Builds the key from a cached row by resolving each key column's path inside it and
       * converting the value through the column. A column whose FieldMeta is not among the table's
       * columns adds no bytes.
       */
      RowKey(AbstractPhoenixSession session, DataChangeTracker.MetaObjectState state, Row row) {
         this.values = new Object[state.fieldsByIndex.length];
         TableMeta tableMeta = state.tableMeta;

         // Both constructors visit key columns in fieldsByIndex order, so keys built from rows and
         // keys built from batches compare byte for byte.
         for(ColumnMeta col : state.fieldsByIndex) {
            if (col == null) {
               continue;
            }

            DataValue[] v = DataChangeTracker.resolvePath(row, col.getFieldMeta().getColumnMeta().iterator());
            Object val = v[0] == null ? null : col.resolve(session, v[0]);
            FieldMeta colMeta = col.getFieldMeta();

            for(int j = 0; j < tableMeta.getColumns().length; ++j) {
               if (tableMeta.getColumns()[j].getFieldMeta() == colMeta) {
                  this.values[col.getIndex()] = val;
                  DataChangeTracker.writeValue(this.key, col, val);
                  break;
               }
            }
         }

         this.key.trimToSize();
      }

      /**
       * Builds the key from batch row number row, taking values from keyRows when the batch has
       * them and from rows otherwise. Only the first cb.columnIndexes.length columns are searched
       * for each key column, and a key column not found there adds no bytes.
       */
      RowKey(DataChangeTracker.MetaObjectState state, ResultBatch cb, int row) {
         Object[] keyValues = cb.keyRows[row];
         Object[] rowValues = cb.rows[row];
         this.values = new Object[state.fieldsByIndex.length];

         for(int i = 0; i < state.fieldsByIndex.length; ++i) {
            if (state.fieldsByIndex[i] == null) {
               continue;
            }

            FieldMeta colMeta = state.fieldsByIndex[i].getFieldMeta();

            for(int j = 0; j < cb.columnIndexes.length; ++j) {
               if (cb.columns[j].getDefinition() == colMeta) {
                  Object value = keyValues == null ? rowValues[j] : keyValues[j];
                  DataChangeTracker.writeValue(this.key, cb.columns[j], value);
                  this.values[cb.columns[j].getIndex()] = value;
                  break;
               }
            }
         }

         this.key.trimToSize();
      }

      /**
       * True when every key column was null or not found, since those write no bytes.
       */
      public boolean isEmpty() {
         return this.key.isEmpty();
      }

      @Override
      public int hashCode() {
         return this.key.hashCode();
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof DataChangeTracker.RowKey)) {
            return false;
         } else {
            return this.key.equals(((DataChangeTracker.RowKey)obj).key);
         }
      }

      @Override
      public String toString() {
         return this.key.toString();
      }
   }
}
