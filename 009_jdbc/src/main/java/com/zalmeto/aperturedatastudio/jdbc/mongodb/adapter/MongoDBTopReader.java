/*
 * Cursor over the rows the wire protocol returns for one NestedSelect. The constructor caches each
 * column's accessor and builds one child reader for each child select, recursively, all sharing
 * the same session and protocol. read() advances into a single reused BsonDocumentReader, and
 * getData() finds a column's field in that row by its byte key and converts it with the cached
 * accessor. References and aggregated columns are not supported, and close() only marks this
 * reader closed.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.ddtek.portal.api.LoggerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowReference;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeAccessor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BSONRequest;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.ByteKeyMatcher;

public class MongoDBTopReader implements RowCursor {
   protected final LoggerAPI logger;
   protected final MongoDBSession session;
   protected final BSONRequest wireProtocol;
   protected final NestedSelect queryResult;
   protected boolean closed;

   /**
    * Counts successful reads; zero selects the first-read path in read().
    */
   private int rowCount = 0;
   private MongoDBTopReader[] childReaders;

   private MongoDBAccessorContext accessorContext;
   TypeAccessor<?, ?, ?>[] accessors;

   BsonDocumentReader rowDocument;
   byte[] rowBuffer;


   public MongoDBTopReader(final MongoDBSession session, final BSONRequest protocol, final NestedSelect ns) {
      this.session = session;
      wireProtocol = protocol;
      queryResult = ns;
      logger = session.logBuilder;
      closed = false;

      accessorContext = new MongoDBAccessorContext(session);

      // Indexed like the select's columns, so getData(i) and accessors[i] refer to the same
      // column.
      accessors = new TypeAccessor<?,?,?>[ns.getColumnCount()];
      for (int i = 0; i < ns.getColumnCount(); i++)
         accessors[i] = ns.getColumn(i).getAccessor();

      int subCount = ns.getChildCount();
      childReaders = new MongoDBTopReader[subCount];
      for (int i = 0; i < subCount; i++) {
         final NestedSelect childNS = ns.getChild(i);
         childReaders[i] = new MongoDBTopReader(session, protocol, childNS);
      }

   }

   @Override
   public boolean read() throws PhoenixException {
      if (closed)
         return false;

      boolean res;
      // The first read creates the document reader and calls readRowOrFetch; later reads reuse
      // that reader and call readRow.
      if (rowCount == 0) {
         rowDocument = new BsonDocumentReader();
         res = wireProtocol.readRowOrFetch(rowDocument);
      } else {
         res = wireProtocol.readRow(rowDocument);
      }

      // A failed read leaves rowCount and rowBuffer as they were.
      if (res) {
         rowCount++;
         rowBuffer = rowDocument.getBuffer();
      }

      return res;
   }

   @Override
   public Object getData(final int i) throws PhoenixException {
      final ColumnMetadata2 col = queryResult.getColumn(i);
      final ByteKeyMatcher key = ((MongoDBMetaField) col.getColumn()).getKey();
      final int[] offsets = rowDocument.findField(key);
      // A field absent from the current row is returned as null without calling the accessor.
      if (offsets == null)
         return null;

      final MongoDBAccessor acc = (MongoDBAccessor) accessors[i];
      // The context must hold this column, buffer and offsets before toJava, which reads the value
      // through it.
      accessorContext.set(col, rowBuffer, offsets);
      return acc.toJava(null, (MongoDBMetaField) col.getColumn(), accessorContext);
   }

   @Override
   public int getFieldCount() {
      return queryResult.getColumnCount();
   }

   @Override
   public int getReaderCount() {
      return childReaders.length;
   }

   @Override
   public int getReferenceCount() {
      // No references are exposed, which is why getReference throws.
      return 0;
   }

   @Override
   public RowCursor getReader(final int i) throws PhoenixException {
      return childReaders[i];
   }

   @Override
   public RowReference getReference(final int i) throws PhoenixException {
      throw new UnsupportedOperationException("getReference(int)");
   }

   @Override
   public MetaField getMetaField(final int i) {
      return queryResult.getColumn(i).getColumn();
   }

   @Override
   public MetaObject getMetaObject() {
      return queryResult.getTableMetadata().getMetaObject();
   }

   @Override
   public Object getDataForAggregatedColumn(final int ordinal, final ColumnTypeInfo type) throws PhoenixException {
      throw new UnsupportedOperationException("getDataForAggregatedColumn(int,PxInternalType)");
   }

   @Override
   public void close() throws PhoenixException {
      // Only this reader is marked closed; its child readers and the protocol are left as they
      // are, and later read() calls return false.
      closed = true;
   }

   @Override
   public boolean isClosed() {
      return closed;
   }

   @Override
   public boolean isRowDeleted() throws PhoenixException {
      return false;
   }

   @Override
   public long getLastModifiedTime() throws PhoenixException {
      return 0;
   }

}
