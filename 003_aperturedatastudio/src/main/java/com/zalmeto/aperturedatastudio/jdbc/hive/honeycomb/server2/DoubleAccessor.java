/*
 * Decodes a column of doubles sent as big-endian 8-byte values, followed by null flags. readValue
 * for row 0 parses the whole batch into packedValues and nullIndicators. Later rows are decoded on
 * demand from those arrays, so row 0 must come first.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.DoubleValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

public class DoubleAccessor extends DoubleValue implements TypedValue {
   ResponseHandler source;
   /**
    * Raw value bytes, eight per row in row order; row n starts at offset n*8.
    */
   byte[] packedValues;
   byte[] nullIndicators;

   public DoubleAccessor(HoneycombStatement honeycombStatement, BufferOptions bufferOptions) {
      super(((HiveConnection)honeycombStatement.owner).connection, 165);
      this.source = honeycombStatement.handler;
   }

   public DoubleAccessor(HiveConnection hiveConnection, BufferOptions bufferOptions) {
      super(hiveConnection.connection, 165);
      this.source = hiveConnection.serverProtocol;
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
         if ((12 != reader.readByte()) || (6 != reader.readShort()) || (15 != reader.readByte()) || (1 != reader.readShort()) || (4 != reader.readByte())) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }

         // Number of rows; returned for row 0, while later rows return 1.
         size = reader.readInt();
         // Keeps size << 3 within int range: the largest accepted count, 268435455, needs
         // 2147483640 bytes, while a larger count would overflow the allocation size.
         if (size > (Integer.MAX_VALUE >> 3)) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }
         if (size > 0) {
            this.packedValues = new byte[size << 3];
            reader.readBytes(this.packedValues, 0, this.packedValues.length);
         } else {
            this.packedValues = null;
         }

         // Markers that separate the value bytes from the null flags.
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

      if (null != this.packedValues) {
         // Assembles eight bytes, most significant first, into the IEEE 754 bit pattern; bytes 3F
         // F0 00 00 00 00 00 00 give 1.0. Masking each byte with 255 stops sign extension from
         // filling the upper bits.
         int vals = fillRow << 3;
         this.doubleValue = Double.longBitsToDouble((255L & (long)this.packedValues[vals]) << 56 | (255L & (long)this.packedValues[vals + 1]) << 48 | (255L & (long)this.packedValues[vals + 2]) << 40 | (255L & (long)this.packedValues[vals + 3]) << 32 | (255L & (long)this.packedValues[vals + 4]) << 24 | (255L & (long)this.packedValues[vals + 5]) << 16 | (255L & (long)this.packedValues[vals + 6]) << 8 | 255L & (long)this.packedValues[vals + 7]);
         // A row counts as null only when its decoded value is 0.0 and the null flags mark it; a
         // non-zero value is never treated as null.
         this.isNull = ((0.0D == this.doubleValue) && (this.isNullAt(this.nullIndicators, fillRow)));
      } else {
         // No values in the batch makes every row null.
         this.isNull = true;
      }

      return size;
   }
}
