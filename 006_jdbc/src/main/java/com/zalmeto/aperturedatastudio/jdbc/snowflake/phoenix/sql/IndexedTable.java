/*
 * Keeps a table's column types and an ordered array of IndexScan objects, and recomputes lookups
 * derived from that array after every change to it. The constructor registers an index with no
 * columns through addIndex, so slot 0 is filled from the start. buildIndex asks the database's
 * persistence layer for a new index, and insertIndex places it by sort position and renumbers
 * every slot. insertIndex then saves the array through the attached persistence handle, if there
 * is one, and refreshes columnToIndex, primaryIndex, bestKeyColumns and bestUnique through
 * updateBestIndex. Row storage comes from the persistence field when it is set, and otherwise from
 * the session's transaction state for this table.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ArrayUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.CursorSource;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

public class IndexedTable {

   public static final int TYPE_0 = 0;
   public static final int TYPE_1 = 1;
   public static final int TYPE_2 = 2;
   public static final int TYPE_3 = 3;
   public static final int TYPE_4 = 4;
   public static final int TYPE_5 = 5;
   public static final int TYPE_6 = 6;
   public static final int TYPE_7 = 7;
   public static final int TYPE_8 = 8;
   public static final int TYPE_9 = 9;
   public static final int TYPE_10 = 10;
   public static final int TYPE_11 = 11;
   public static final int TYPE_12 = 12;
   public static final int TYPE_13 = 13;
   public static final int TYPE_14 = 14;
   public static final int TYPE_20 = 20;
   public static final int TYPE_21 = 21;
   public static final int TYPE_22 = 22;
   public static final int TYPE_23 = 23;
   public static final int TYPE_24 = 24;
   public PersistHandle persistence;
   public int type;
   public long uniqueId;
   int flags = 7;
   int[] keyColumns;
   ColumnType[] keyTypes;
   int[] keyOrder;
   IndexScan[] indexes;
   public ClientSession database;
   int[] bestKeyColumns;
   boolean bestUnique;
   int[] columnToIndex;
   IndexScan primaryIndex;
   IndexScan rowIdIndex;
   boolean[] updatedColumns;
   ColumnType[] columnTypes;
   protected int columnCount;
   int schemaId;
   protected boolean isReadOnly;
   protected boolean isTemporary;
   protected boolean isCached;
   protected boolean isDirty;
   boolean isLocked;
   protected boolean isVisible;
   public boolean isEnabled;
   protected boolean isDeleted;
   protected boolean isSealed;
   private boolean indexable;
   boolean isStale;

   /**
    * Used only by copy, which fills in the fields afterwards; flags keeps its default and
    * indexable is reset to true.
    */
   IndexedTable() {
      this.indexable = true;
   }

   public IndexedTable(Session session, ClientSession database, int type, int schemaId, ColumnType[] columnTypes) {
      this.indexable = true;
      this.schemaId = schemaId;
      this.type = type;
      this.isEnabled = true;
      // Each table takes a fresh id from the database timer, so two tables never share a uniqueId.
      this.uniqueId = database.persistenceTimer.getNextId();
      this.database = database;
      this.columnTypes = columnTypes;
      this.columnCount = columnTypes.length;
      this.keyColumns = new int[0];
      this.keyTypes = ColumnType.EMPTY_ARRAY;
      this.indexes = IndexScan.EMPTY_ARRAY;
      // With zero key columns, both length-dependent flags passed to newIndex are false; this puts
      // an entry in slot 0 before any other index is built.
      this.addIndex(this.keyColumns, this.keyTypes, null);
   }

   /**
    * The column, key and index arrays are shared by reference with the source. persistence,
    * updatedColumns and the derived best-index fields are not carried over and stay at their
    * defaults.
    */
   public IndexedTable copy() {
      IndexedTable copy = new IndexedTable();
      copy.schemaId = this.schemaId;
      copy.type = this.type;
      copy.isEnabled = this.isEnabled;
      copy.uniqueId = this.database.persistenceTimer.getNextId();
      copy.database = this.database;
      copy.columnTypes = this.columnTypes;
      copy.columnCount = this.columnCount;
      copy.keyColumns = this.keyColumns;
      copy.keyTypes = this.keyTypes;
      copy.indexes = this.indexes;
      return copy;
   }

   public final int getSchemaId() {
      return this.schemaId;
   }

   public long getUniqueId() {
      return this.uniqueId;
   }

   public int getFlags() {
      return this.flags;
   }

   public void setFlags(int flags) {
      this.flags = flags;
   }

   int getId() {
      return 0;
   }

   public final boolean isSelectType() {
      return this.type == 23;
   }

   /**
    * Opens indexes[0], not the primaryIndex field. getPrimaryIndex returns null on an empty array,
    * so this call needs at least one index.
    */
   public final CursorSource getNavigator(Session session) {
      PersistHandle persistHandle = this.getPersistence(session);
      IndexScan index = this.getPrimaryIndex();
      return index.open(session, persistHandle, 0);
   }

   public final CursorSource navigateWith(PersistHandle persistHandle) {
      return this.getPrimaryIndex().navigate(persistHandle);
   }

   public final int getIndexCount() {
      return this.indexes.length;
   }

   public final IndexScan getPrimaryIndex() {
      return this.indexes.length > 0 ? this.indexes[0] : null;
   }

   public final ColumnType[] getKeyTypes() {
      return this.keyTypes;
   }

   public final boolean hasKeyColumns() {
      return this.keyColumns.length != 0;
   }

   public final int[] getKeyColumns() {
      return this.keyColumns;
   }

   public final ColumnType[] getColumnTypes() {
      return this.columnTypes;
   }

   public IndexScan getRowIdIndex() {
      return this.rowIdIndex;
   }

   public final IndexScan getIndex(int position) {
      return this.indexes[position];
   }

   public final IndexScan[] getIndexes() {
      return this.indexes;
   }

   /**
    * Sized by the overridable getColumnCount, whereas newRow is sized by columnTypes.length.
    */
   public final boolean[] newNullFlags() {
      return new boolean[this.getColumnCount()];
   }

   public int getColumnCount() {
      return this.columnCount;
   }

   public final int getColumnTypeCount() {
      return this.columnTypes.length;
   }

   public boolean isIndexable() {
      return this.indexable;
   }

   public void setIndexable(boolean indexable) {
      this.indexable = indexable;
   }

   /**
    * Does nothing while updatedColumns is null, which leaves all derived fields unchanged.
    * columnToIndex maps each column to the slot of the widest index that starts with that column,
    * or -1 if none does. Example: slot 1 holds [2] and slot 2 holds [2,4]; columnToIndex[2]
    * becomes 1, then 2 because 2 > 1.
    */
   public final void updateBestIndex() {
      int[] best = null;
      int bestCount = 0;
      boolean bestIsUnique = false;
      int bestMatch = 0;
      if (this.updatedColumns == null) {
         return;
      }

      this.primaryIndex = null;
      this.columnToIndex = new int[this.columnTypes.length];
      ArrayUtils.fill(this.columnToIndex, -1);

      int indexPos;
      for (indexPos = 0; indexPos < this.indexes.length; ++indexPos) {
         IndexScan index = this.indexes[indexPos];
         int[] indexColumns = index.getColumns();
         int indexSize = index.getColumnCount();
         // Zero-column indexes are skipped, so they affect neither columnToIndex nor the best-key
         // choice.
         if (indexSize != 0) {
            // A non-empty index in slot 0 sets bestIsUnique at once, which shuts off the
            // partial-match branch for every later index.
            if (indexPos == 0) {
               bestIsUnique = true;
            }

            if (this.columnToIndex[indexColumns[0]] == -1) {
               this.columnToIndex[indexColumns[0]] = indexPos;
            } else if (indexSize > this.indexes[this.columnToIndex[indexColumns[0]]].getColumns().length) {
               this.columnToIndex[indexColumns[0]] = indexPos;
            }

            if (!index.isUniqueIndex()) {
               if (this.primaryIndex == null) {
                  this.primaryIndex = index;
               }
            } else {
               int updatedCount = 0;

               for (int c = 0; c < indexSize; ++c) {
                  if (this.updatedColumns[indexColumns[c]]) {
                     ++updatedCount;
                  }
               }

               if (this.primaryIndex != null) {
                  this.primaryIndex = index;
               }

               // A full match replaces the current choice when none exists, when the current one
               // was only partial (bestCount != bestMatch), or when this index is narrower.
               // Example: full match [1,3], then full match [5]; [5] wins because 1 < 2.
               if (updatedCount == indexSize) {
                  if (best == null || bestCount != bestMatch || indexSize < bestCount) {
                     best = indexColumns;
                     bestCount = indexSize;
                     bestMatch = indexSize;
                     bestIsUnique = true;
                  }
               } else if (!bestIsUnique && (best == null || indexSize < bestCount || updatedCount > bestMatch)) {
                  best = indexColumns;
                  bestCount = indexSize;
                  bestMatch = updatedCount;
               }
            }
         }
      }

      // Trims the result when the index's column array is longer than its reported column count.
      if (best != null && bestCount != best.length) {
         this.bestKeyColumns = ArrayUtils.copyRange(best, 0, bestCount);
      } else {
         this.bestKeyColumns = best;
      }

      this.bestUnique = bestIsUnique;

      // Slot 0 becomes primaryIndex whenever it has columns; this needs indexes to be non-empty.
      if (this.indexes[0].getColumnCount() > 0) {
         this.primaryIndex = this.indexes[0];
      }
   }

   public boolean[] getUpdatedColumns() {
      return this.updatedColumns;
   }

   /**
    * Runs without a session. An SqlException from insertIndex is dropped here, and by then
    * insertIndex has already taken the index back out.
    */
   public final void addIndex(int[] columns, ColumnType[] types, Names.NameSpace nameSpace) {
      long nextId = this.database.persistenceTimer.getNextId();
      IndexScan index = this.database.persistenceLayer.newIndex(nameSpace, nextId, this, columns, null, null, types, true,
         columns.length > 0, columns.length > 0, false);

      try {
         this.insertIndex(null, index);
      } catch (SqlException ignored) {
      }
   }

   public final IndexScan buildIndex(Session session, Names.NameSpace nameSpace, int[] columns,
                                          boolean[] ascending, boolean[] nullsFirst, boolean unique,
                                          boolean upsertEnabled, boolean desc) {
      IndexScan index = this.buildIndex(nameSpace, columns, ascending, nullsFirst, unique, upsertEnabled, desc);
      this.insertIndex(session, index);
      return index;
   }

   final IndexScan buildIndex(Names.NameSpace nameSpace, int[] columns, boolean[] ascending,
                                                  boolean[] nullsFirst, boolean unique, boolean upsertEnabled,
                                                  boolean desc) {
      // Raises error 201 only when keyColumns was never set; the public constructor and copy both
      // set it.
      if (this.keyColumns == null) {
         throw SqlErrors.createError(201, "createIndex");
      } else {
         int columnCount = columns.length;
         int[] indexColumns = new int[columnCount];
         ColumnType[] indexTypes = new ColumnType[columnCount];

         // Each entry in columns is a column position into columnTypes; an out-of-range position
         // throws.
         for (int i = 0; i < columnCount; ++i) {
            indexColumns[i] = columns[i];
            indexTypes[i] = this.columnTypes[indexColumns[i]];
         }

         long nextId = this.database.persistenceTimer.getNextId();
         return this.database.persistenceLayer.newIndex(nameSpace, nextId, this, indexColumns, ascending, nullsFirst,
            indexTypes, false, unique, upsertEnabled, desc);
      }
   }

   public void removeIndex(Session session, int position) {
      // A count of -1 removes the entry at position; renumbering follows so that positions match
      // slots again.
      this.indexes = (IndexScan[]) ArrayUtils.splice(this.indexes, null, position, -1);

      for (int i = 0; i < this.indexes.length; ++i) {
         this.indexes[i].setPosition(i);
      }

      this.updateBestIndex();
      if (this.persistence != null) {
         this.persistence.saveIndexes(session, this.indexes);
      }
   }

   final void insertIndex(Session session, IndexScan index) {
      int position;
      // Stops at the first index with a strictly larger sort position, so ties go after the
      // existing entries. Example: sort positions [0,5,5] and a new 5 gives slot 3.
      for (position = 0; position < this.indexes.length; ++position) {
         IndexScan existing = this.indexes[position];
         if (index.getSortPosition() - existing.getSortPosition() < 0) {
            break;
         }
      }

      this.indexes = (IndexScan[]) ArrayUtils.splice(this.indexes, index, position, 1);

      // Positions must match slots, because the rollback below finds the new index through
      // getPosition.
      for (int i = 0; i < this.indexes.length; ++i) {
         this.indexes[i].setPosition(i);
      }

      if (this.persistence != null) {
         try {
            this.persistence.saveIndexes(session, this.indexes);
         } catch (SqlException e) {
            // Undoes the insert and renumbers, then rethrows before updateBestIndex runs, which
            // leaves the derived fields as they were before the call.
            this.indexes = (IndexScan[]) ArrayUtils.splice(this.indexes, null, index.getPosition(), -1);

            for (int i = 0; i < this.indexes.length; ++i) {
               this.indexes[i].setPosition(i);
            }

            throw e;
         }
      }

      this.updateBestIndex();
   }

   /**
    * The position argument is ignored; the whole best-index state is recomputed.
    */
   final void updateIndexes(int position) {
      this.updateBestIndex();
   }

   public final void setIndexes(IndexScan[] indexes) {
      this.indexes = indexes;
   }

   public final Object[] newRow() {
      return new Object[this.getColumnTypeCount()];
   }

   public final IndexScan createIndexWith(Session session, Names.NameSpace nameSpace, int[] columns,
                                          boolean[] ascending, boolean[] nullsFirst, boolean unique,
                                          boolean upsertEnabled, boolean desc) {
      return this.buildIndex(session, nameSpace, columns, ascending, nullsFirst, unique, upsertEnabled, desc);
   }

   public void clearData(Session session) {
      this.getPersistence(session).removeAll();
   }

   public void clearPersist(PersistHandle persistHandle) {
      persistHandle.removeAll();
   }

   public final boolean isIndexValid(Session session) {
      if (this.getIndexCount() == 0) {
         return true;
      } else {
         PersistHandle persistHandle = this.getPersistence(session);
         return this.getIndex(0).isValid(persistHandle);
      }
   }

   public PersistHandle getPersistence(Session session) {
      // An attached persistence handle always takes precedence over the session's per-table state.
      return this.persistence == null ? session.resultSetManager.txState.forTable(this) : this.persistence;
   }
}
