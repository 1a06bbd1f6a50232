/*
 * Converts between Java values and an eight-byte integer column on the DRDA wire. Every read takes
 * one long from buf.readDoubleBits and casts it to the requested Java type, so narrowing reads
 * keep only the low-order bits and never check range. Every write ends in writeLong, which passes
 * the long to writer.writeLong. Float, double and BigDecimal writes first reject values outside
 * long range with an out-of-range exception, and string writes must parse as a long.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DecimalData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.LongData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;

public class BigIntType extends FixedLengthType
{
   private static String footprint = "$Revision$";
   private static final int BIGINT_LENGTH = 8;
   
   public BigIntType(DrdaConnection bigIntOwner)
   {
      super( bigIntOwner,
             (short) 22,
             492,
             "BIGINT",
             Types.BIGINT);
      // The superclass constructor has already run, so these two assignments fix both lengths at
      // eight bytes whatever it set.
      super.maxLength = 8;
      super.descriptorLength = 8;
   }

   /**
    * Ignores every argument and fixes the metadata: 19 digits of precision, and a display size of
    * 20 so the sign of the most negative long, -9223372036854775808, also fits. Length is eight
    * bytes, and radix and scale are 0.
    */
   @Override
   public final void setMetadata(ColumnDescriptor cDesc,
                              int i,
                              int scale,
                              int clen,
                              long maxLen) {
      cDesc.precision = 19;
      cDesc.displaySize = 20;
      cDesc.length = 8;
      cDesc.radix = 0;
      cDesc.scale = 0;
   }// end describeColumn

   @Override
   public DataValue createValue(ColumnDescriptor cDesc) {
      return new LongData(session.implConn.connection);
   } // end createValue

   @Override
   public final boolean readBoolean(DrdaBuffer buf, ColumnDescriptor col)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      long i = buf.readDoubleBits();
      // Any nonzero value is true, so 2 and -1 both read as true.
      return i != 0;
   }

   @Override
   public final void writeBoolean(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, boolean val)
      throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException
   {
      // true is sent as 1 and false as 0.
      writeLong(req, writer, col, val ? 1L : 0L);
   }

   @Override
   public final byte readByte(DrdaBuffer buf, ColumnDescriptor col)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      long i = buf.readDoubleBits();
      // The cast keeps the low eight bits: a stored 300 reads as 44.
      return (byte)i;
   }

   @Override
   public final void writeByte(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, byte val)
      throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException
   {
      writeLong(req, writer, col, val);
   }

   @Override
   public final short readShort(DrdaBuffer buf, ColumnDescriptor col)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      long i = buf.readDoubleBits();
      // The cast keeps the low 16 bits: a stored 70000 reads as 4464.
      return (short)i;
   }

   @Override
   public final void writeShort(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, short val)
      throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException
   {
      writeLong(req, writer, col, val);
   }

   @Override
   public final int readInt(DrdaBuffer buf, ColumnDescriptor col)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      long i = buf.readDoubleBits();
      // The cast keeps the low 32 bits, so values beyond int range wrap rather than fail.
      return (int)i;
   }

   @Override
   public final void writeInt(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, int val)
      throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException
   {
      writeLong(req, writer, col, val);
   }


   @Override
   public final long readLong(DrdaBuffer buf, ColumnDescriptor col)
      throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException
   {
      return buf.readDoubleBits();
   }

   @Override
   public final void writeLong(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, long val)
      throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException
      {
      // All integral writes end here, as do the range-checked float, double, BigDecimal and String
      // writes.
      writer.writeLong(val);
      }

   @Override
   public final float readFloat(DrdaBuffer buf, ColumnDescriptor col)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      long i = buf.readDoubleBits();
      // Widening to float rounds large values: a stored 16777217 reads as 16777216.
      return (float)i;
   }


   @Override
   public final void writeFloat(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, float val)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      // The comparisons run in float arithmetic. A value in range is then truncated toward zero by
      // the cast, so 2.9f is sent as 2 and -2.9f as -2.
      if ((val < Long.MIN_VALUE) || (val > Long.MAX_VALUE)) {
         throw session.exceptions.createOutOfRange(6104);
      }
      writeLong(req, writer, col, (long)val);
   }

   @Override
   public final double readDouble(DrdaBuffer buf, ColumnDescriptor col)
      throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException
   {
      // The long widens to double, which rounds values whose magnitude exceeds 2^53.
      return buf.readDoubleBits();
   }

   @Override
   public final void writeDouble(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, double val)
      throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException
   {
      // In-range values are truncated toward zero by the cast, e.g. 7.99 is sent as 7.
      if (val < Long.MIN_VALUE || val > Long.MAX_VALUE) {
         throw session.exceptions.createOutOfRange(6104);// Out of range
      }
      writeLong(req, writer, col, (long)val);
   }

   @Override
   public final BigDecimal readBigDecimal(DrdaBuffer buf, ColumnDescriptor col)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      long i = buf.readDoubleBits();
      // The BigDecimal is exact, with scale 0.
      return new BigDecimal(i);
   }

   @Override
   public final void writeBigDecimal(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, BigDecimal val)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      // The bounds come from DecimalData.MAX_LONG and MIN_LONG, and a null val fails at compareTo.
      // An in-range value is converted with longValue, which drops any fraction, so 12.7 is sent
      // as 12.
      if ((val.compareTo(DecimalData.MAX_LONG) > 0) ||
              (val.compareTo(DecimalData.MIN_LONG) < 0)) {
          throw session.exceptions.createOutOfRange(6104);
      }
      writeLong(req, writer, col, val.longValue());
   }

   @Override
   public final String readString(DrdaBuffer buf, ColumnDescriptor col)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      long i = buf.readDoubleBits();
      // Plain decimal text, e.g. -42 becomes "-42".
      return Long.toString(i);
   }

   @Override
   public final void writeString(DrdaRequest req, DrdaWriter writer, ColumnDescriptor col, String val)
      throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException
   {
      try {
         // Long.parseLong accepts only an optional sign and digits, so "1.5", " 7" and null all
         // throw NumberFormatException. That failure is reported through the column data type's
         // createByteUnsupportedException.
         long l = Long.parseLong(val);
         writeLong(req, writer, col, l);
      }
      catch (NumberFormatException e) {
         throw col.dataType.createByteUnsupportedException();
      }
   }
}  // end class BigIntType
