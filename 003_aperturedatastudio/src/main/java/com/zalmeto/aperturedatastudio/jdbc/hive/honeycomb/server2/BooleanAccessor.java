/*
 * Reads one boolean value per call directly from the response stream, unlike the column accessors
 * that cache a whole batch. Each call checks the leading marker bytes, reads a state byte that
 * selects between a present value and null, then checks trailing zero bytes. Any mismatch calls
 * readWithTimeout on the operation and throws error 7001.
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

public class BooleanAccessor extends BooleanValue implements TypedValue {
   private static String footprint = "$Revision$";
   /**
    * Holds the statement's handler or the connection's serverProtocol, depending on the
    * constructor; readValue reads from its reader and casts it to Server2Operation on error.
    */
   ResponseHandler source;

   public BooleanAccessor(HoneycombStatement honeycombStatement, BufferOptions bufferOptions) {
      super(((HiveConnection)honeycombStatement.owner).connection, 167);
      this.source = honeycombStatement.handler;
   }

   public BooleanAccessor(HiveConnection hiveConnection, BufferOptions bufferOptions) {
      super(hiveConnection.connection, 167);
      this.source = hiveConnection.serverProtocol;
   }

   @Override
   public int getType() {
      return this.type;
   }

   @Override
   public int readValue(int fillRow, boolean checkType) throws SQLException {
      int types = 1;
      PacketReader reader = this.source.reader;
      if ((12 == reader.readByte()) && (1 == reader.readShort())) {
         byte state = reader.readByte();
         // State 2 means a value follows: two bytes are skipped, the next byte is the value (only
         // 1 reads as true), and a zero byte must close it. State 0 means null, and any other
         // state is an error.
         if (2 == state) {
            this.isNull = false;
            reader.skipBytes(2);
            this.boolValue = (1 == reader.readByte());
            if ((0 != reader.readByte())) {
               ((Server2Operation)this.source).readWithTimeout();
               throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
            }
         } else {
            if ((0 != state)) {
               ((Server2Operation)this.source).readWithTimeout();
               throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
            }
            this.isNull = true;
         }
         // One more zero byte is always expected, and a further one only when checkType is true,
         // so the caller's flag changes how many bytes are consumed.
         if ((0 != reader.readByte()) || (checkType && (0 != reader.readByte()))) {
            ((Server2Operation)this.source).readWithTimeout();
            throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
         }
      } else {
         ((Server2Operation)this.source).readWithTimeout();
         throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
      }
      // Always returns 1, since each call reads a single value.
      return types;
   }
}
