/*
 * Decodes one column of 64-bit integers from a columnar result batch into the inherited LongValue
 * slot, one row for each readValue call. The call for row 0 parses the whole batch from the
 * handler's PacketReader: a fixed header sequence, a count, count * 8 packed value bytes, the
 * null-mask bytes, and two closing zero bytes. Calls for later rows only index into the cached
 * longData and nullMask. Each batch must therefore be read starting at row 0, and the count that
 * call returns bounds the valid row indexes.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

// BIGINT_TYPE
public class BigIntColumn extends LongValue implements TypedValue {

   /**
    * Supplies the PacketReader. When a header check fails, it is cast to Server2Operation, so it
    * must be of that type on the error path.
    */
   ResponseHandler handler;

   byte[] nullMask;
   /**
    * Holds big-endian values, eight bytes per row. It is null when the batch count is zero or
    * negative, and then every row reads as null.
    */
   byte[] longData;

   public BigIntColumn(HoneycombStatement s, BufferOptions options) {
      super(((HiveConnection) s.owner).connection, 162);
      handler = s.handler;

      longData = null;
   }

   public BigIntColumn(HiveConnection c, BufferOptions options) {
      super(c.connection, 162);
      handler = c.serverProtocol;

      longData = null;
   }

   @Override
   public int getType() {
      return type;
   }

   @Override
   public int readValue(int rowset, boolean moreRows)
            throws SQLException {

      PacketReader reader = handler.reader;
      // Rows after the first report 1. Only the row-0 call returns the batch size.
      int count = 1;

      if (0 == rowset) {
         // check the column header
         if (12 != reader.readByte() ||
             5  != reader.readShort() ||
             15 != reader.readByte() ||
             1  != reader.readShort() ||
             10 != reader.readByte()) {

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }

         count = reader.readInt();

         // Caps count so that count << 3 still fits in an int. The limit is 268435455, and
         // 268435455 * 8 = 2147483640.
         if (count > (Integer.MAX_VALUE >> 3)) {

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }

         if (count > 0) {
            longData = new byte[count << 3];
            reader.readBytes(longData, 0, longData.length);
         } else
            longData = null;

         if (11 != reader.readByte() ||
             2  != reader.readShort()) {    // null mask

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }

         int length = reader.readInt();
         if (length > 0) {
            nullMask = new byte[length];
            reader.readBytes(nullMask, 0, nullMask.length);
         } else
            nullMask = null;

         if (0 != reader.readByte() || 0 != reader.readByte()) {

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }
      }

      if (null != longData) {
         // Row 2 starts at byte 16. Bytes 00 00 00 00 00 00 01 2C give 300. The first byte is not
         // masked with 0xff, so its sign extends and negative values come out right.
         int offset = rowset << 3;
         // inline long parser
         longValue = ((long)longData[offset]     << 56) |
                ((long)(longData[offset+1] & 0xff) << 48) |
                ((long)(longData[offset+2] & 0xff) << 40) |
                ((long)(longData[offset+3] & 0xff) << 32) |
                ((long)(longData[offset+4] & 0xff) << 24) |
                ((long)(longData[offset+5] & 0xff) << 16) |
                ((long)(longData[offset+6] & 0xff) << 8)  |
                 (longData[offset+7] & 0xff);

         // A zero value is only a candidate null, and the mask is consulted only then. A non-zero
         // value is therefore never reported as null.
         valueIsNull = (0L == this.longValue && isNullAt(nullMask, rowset));
      } else
         valueIsNull = true;

      return count;
   }
}
