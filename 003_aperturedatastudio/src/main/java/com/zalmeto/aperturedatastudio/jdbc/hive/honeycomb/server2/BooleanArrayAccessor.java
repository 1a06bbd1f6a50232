/*
 * Decodes a column of boolean values, one byte per row, plus null flags from the server response.
 * Calling readValue with row 0 parses the whole block and caches it in boolFlags and
 * nullIndicators. Calls for later rows only index those arrays, so row 0 must be read first for
 * each batch.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BooleanValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

public class BooleanArrayAccessor extends BooleanValue implements TypedValue {
   /**
    * One byte per row; a row is true only when its byte is 1.
    */
   byte[] boolFlags;
   byte[] nullIndicators;
   ResponseHandler source;

   public BooleanArrayAccessor(HoneycombStatement honeycombStatement, BufferOptions bufferOptions) {
      super(((HiveConnection)honeycombStatement.owner).connection, 167);
      this.source = honeycombStatement.handler;
      this.boolFlags = null;
   }

   public BooleanArrayAccessor(HiveConnection hiveConnection, BufferOptions bufferOptions) {
      super(hiveConnection.connection, 167);
      this.source = hiveConnection.serverProtocol;
      this.boolFlags = null;
   }

   @Override
   public int getType() {
      return this.type;
   }

   @Override
   public int readValue(int fillRow, boolean checkType) throws SQLException {
      int size = 1;
      PacketReader reader = this.source.reader;
      // Expected layout: header markers, the value count and value bytes, more markers, the null
      // flag count and bytes, then two closing zero bytes. Any mismatch calls readWithTimeout and
      // throws error 7001.
      if ((0 == fillRow)) {
         if ((12 != reader.readByte()) || (1 != reader.readShort()) || (15 != reader.readByte()) || (1 != reader.readShort()) || (2 != reader.readByte())) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }

         // Row count of the batch, returned for row 0; later rows return 1.
         size = reader.readInt();
         if (size > 0) {
            this.boolFlags = new byte[size];
            reader.readBytes(this.boolFlags, 0, this.boolFlags.length);
         } else {
            this.boolFlags = null;
         }

         if (((11 != reader.readByte()) || (2 != reader.readShort()))) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }

         int nullCount = reader.readInt();
         if (nullCount > 0) {
            this.nullIndicators = new byte[nullCount];
            reader.readBytes(this.nullIndicators, 0, this.nullIndicators.length);
         } else {
            this.nullIndicators = null;
         }

         if ((0 != reader.readByte()) || (0 != reader.readByte())) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }
      }

      if (null != this.boolFlags) {
         // The value is set even for null rows; isNull comes from the null flags alone.
         this.boolValue = (1 == this.boolFlags[fillRow]);
         this.isNull = isNullAt(this.nullIndicators, fillRow);
      } else {
         // An empty batch makes every row null.
         this.isNull = true;
      }

      return size;
   }
}
