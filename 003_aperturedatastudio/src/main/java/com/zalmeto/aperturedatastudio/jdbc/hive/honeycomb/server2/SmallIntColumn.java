/*
 * Decodes one column of small integers from a columnar result batch into the inherited ShortValue
 * slot, one row for each readValue call. The call for row 0 checks a fixed header, which also
 * carries a width byte saying whether values are packed in 2 or 4 bytes. It then reads the count,
 * the packed value bytes, the null mask and two closing zero bytes. Calls for later rows only
 * decode from the cached shortData and nullMask, so every batch must be read starting at row 0.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ShortValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

// SMALLINT_TYPE
public class SmallIntColumn extends ShortValue implements TypedValue {

   ResponseHandler handler;

   byte[] nullMask;
   byte[] shortData;
   /**
    * This is a shift amount, not a byte count: 1 means 2-byte values and 2 means 4-byte values.
    * Both the data length (count << valueWidth) and the row offset (rowPos << valueWidth) use it
    * as a shift.
    */
   int valueWidth;

   public SmallIntColumn(HoneycombStatement s, BufferOptions options) {
      super(((HiveConnection) s.owner).connection, 163);
      handler = s.handler;

      shortData = null;
      // A default shift, kept until the row-0 call reads the real width from the header.
      valueWidth = 1;
   }

   public SmallIntColumn(HiveConnection c, BufferOptions options) {
      super(c.connection, 163);
      handler = c.serverProtocol;

      shortData = null;
      valueWidth = 1;
   }

   @Override
   public int getType() {
      return type;
   }

   @Override
   public int readValue(int rowPos, boolean moreRows)
            throws SQLException {

      PacketReader reader = handler.reader;
      int count = 1;

      // Accepts either of two type codes and either of two width bytes. Any other value raises the
      // protocol exception before any value bytes are consumed.
      if (0 == rowPos) {
         short dataType;
         // check the column header; values are either 2 or 4 bytes wide
         if (12 != reader.readByte() ||
             (3 != (dataType = reader.readShort()) &&
              4 != dataType) ||
             15 != reader.readByte() ||
             1  != reader.readShort() ||
             (6 != (valueWidth = reader.readByte()) &&
              8 != valueWidth)) {

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }

         // Maps the header's width byte to the shift: 6 gives 1, and 8 gives 2.
         valueWidth = (6 == valueWidth ? 1 : 2);

         count = reader.readInt();

         // Keeps count << valueWidth within int range. With shift 2 the limit is 536870911, and
         // with shift 1 it is 1073741823.
         if (count > (Integer.MAX_VALUE >> valueWidth)) {

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }

         if (count > 0)
         {
            shortData = new byte[count << valueWidth];
            reader.readBytes(shortData, 0, shortData.length);
         }
         else
            shortData = null;

         if (11 != reader.readByte() ||
             2  != reader.readShort()) {   // null mask

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }

         int length = reader.readInt();
         if (length > 0) {
            nullMask = new byte[length];
            reader.readBytes(nullMask, 0, nullMask.length);
         }
         else
            nullMask = null;

         if (0 != reader.readByte() || 0 != reader.readByte()) {

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }
      }

      if (null != shortData) {
         int offset = rowPos << valueWidth;
         // inline short parser

         shortValue = (short) ((valueWidth == 1) ?
                         (((short)(shortData[offset] & 0xff)) << 8) |
                         (shortData[offset+1] & 0xff) :
                          ((shortData[offset] << 24) |
                          ((shortData[offset+1] & 0xff) << 16) |
                          ((shortData[offset+2] & 0xff) << 8) |
                           (shortData[offset+3] & 0xff)));


         // Only a zero value can be null, and the null mask decides it. A batch with no data makes
         // every row null.
         valueIsNull =
                   (0 == shortValue && isNullAt(nullMask, rowPos));
      } else
         valueIsNull = true;

      return count;
   }
}
