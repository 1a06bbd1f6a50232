/*
 * Decodes a column of 32-bit integers sent as four big-endian bytes per row, followed by null
 * flags. readValue for row 0 consumes the whole block from the reader, checking marker bytes
 * between sections, and caches it. Later rows are decoded from packedValues without reading the
 * stream.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.IntegerValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

public class IntegerAccessor extends IntegerValue implements TypedValue {
   ResponseHandler source;
   /**
    * Four bytes per row; row n starts at n*4.
    */
   byte[] packedValues;
   byte[] nullIndicators;

   public IntegerAccessor(HoneycombStatement honeycombStatement, BufferOptions bufferOptions) {
      super(((HiveConnection)honeycombStatement.owner).connection, 161);
      this.source = honeycombStatement.handler;
      this.packedValues = null;
   }

   public IntegerAccessor(HiveConnection hiveConnection, BufferOptions bufferOptions) {
      super(hiveConnection.connection, 161);
      this.source = hiveConnection.serverProtocol;
      this.packedValues = null;
   }

   @Override
   public int getType() {
      return this.type;
   }

   @Override
   public int readValue(int fillRow, boolean checkType) throws SQLException {
      int size = 1;
      PacketReader reader = this.source.reader;
      if ((0 == fillRow)) {
         if ((12 != reader.readByte()) || (4 != reader.readShort()) || (15 != reader.readByte()) || (1 != reader.readShort()) || (8 != reader.readByte())) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }

         // Row count, returned for row 0; later rows return 1.
         size = reader.readInt();
         // Keeps size << 2 within int range: the largest accepted count, 536870911, needs
         // 2147483644 bytes.
         if (size > (Integer.MAX_VALUE >> 2)) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }
         if (size > 0) {
            this.packedValues = new byte[size << 2];
            reader.readBytes(this.packedValues, 0, this.packedValues.length);
         } else {
            this.packedValues = null;
         }

         if (((11 != reader.readByte()) || (2 != reader.readShort()))) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }

         // Null flag count; zero leaves nullIndicators null for isNullAt.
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

      if (null != this.packedValues) {
         int vals = fillRow << 2;
         // The first byte is not masked, so its sign carries into the result: bytes FF FF FF FE
         // give -2, and 00 00 01 00 give 256.
         this.intValue = this.packedValues[vals] << 24 | (255 & this.packedValues[vals + 1]) << 16 | (255 & this.packedValues[vals + 2]) << 8 | 255 & this.packedValues[vals + 3];
         // A row is null only when its value is 0 and the null flags mark it.
         this.isNull = ((0 == this.intValue) && (this.isNullAt(this.nullIndicators, fillRow)));
      } else {
         // Without values every row is null.
         this.isNull = true;
      }

      return size;
   }
}
