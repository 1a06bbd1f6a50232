/*
 * Handles REAL, a 4-byte single-precision float, on the DRDA wire. Every typed read goes through
 * readFloat, which swaps the byte order of the raw bits when the session asks for it. Every typed
 * write is narrowed to float and goes through writeFloat. Other Java types are converted by Java's
 * float casts, and a local descriptor for a request that is not local is handed to another data
 * type.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DecimalData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.FloatData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ByteSwapper;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

/**
 * Class to represent a single precision floating point number with undefined scale.
 */
public class RealDrdaType extends FixedLengthType
{

   /**
    * REAL data type length,  == 4
    */
   static final int REAL_SIZE = 4;

   /**
    * Create an instance of this data type from specified connection.
    */
   public RealDrdaType (DrdaConnection session)
   {
      // The JDBC type is Types.REAL and the stored width is always 4 bytes.
      super(session, (short) 12, 480, "REAL", Types.REAL);
      this.maxLength = RealDrdaType.REAL_SIZE;
      this.defaultLength = RealDrdaType.REAL_SIZE;
   }

   /**
    * The length and scale arguments are ignored: precision is always 24, display size 30 and
    * length 4.
    */
   @Override
   public final void setMetadata (ColumnDescriptor column, int unused1, int unused2, int maxRowSize, long lobLimit)
   {
      column.precision = 24;
      column.displaySize = 30;
      column.length = RealDrdaType.REAL_SIZE;
      // default scale interval is 0
      column.scaleOffset = 0;
      column.scale = 0;
   }

   @Override
   public DrdaDataType resolveType (boolean output, int operation, int tag)
   {
      // An operation value of 8 hands over to data type 10, and any other value keeps this type.
      return (operation == 8 ? this.session.getDataType(10) : this);
   }

   @Override
   public DataValue createValue (ColumnDescriptor column)
   {
      return (new FloatData(this.session.implConn.connection));
   }

   @Override
   public final boolean readBoolean (DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException
   {
      // Any non-zero value, NaN included, reads as true, while both 0.0 and -0.0 read as false.
      return (readFloat(buffer, column) != 0.0);
   }

   @Override
   public final void writeBoolean (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, boolean value) throws DrdaException, SQLException
   {
      writeFloat(request, writer, column, (value ? (float)1.0 : (float)0.0));
   }

   @Override
   public final byte readByte (DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException
   {
      // Java narrows the float to int first and then keeps the low 8 bits, so 300.7 becomes 300
      // and then 44.
      return ((byte)readFloat(buffer, column));
   }

   @Override
   public final void writeByte (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, byte value) throws DrdaException, SQLException
   {
      writeFloat(request, writer, column, (float)value);
   }

   @Override
   public final short readShort (DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException
   {
      return ((short)readFloat(buffer, column));
   }

   @Override
   public final void writeShort (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, short value) throws DrdaException, SQLException
   {
      writeFloat(request, writer, column, (float)value);
   }

   @Override
   public final int readInt (DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException
   {
      // The cast truncates toward zero and saturates at the int range, and NaN gives 0.
      return ((int)readFloat(buffer, column));
   }

   @Override
   public final void writeInt (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, int value) throws DrdaException, SQLException
   {
      // Ints above 2^24 lose precision, for example 16777217 is written as 16777216.
      writeFloat(request, writer, column, (float)value);
   }

   @Override
   public final long readLong (DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException
   {
      return ((long)readFloat(buffer, column));
   }

   @Override
   public final void writeLong (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, long value) throws DrdaException, SQLException
   {
      writeFloat(request, writer, column, (float)value);
   }

   @Override
   public final float readFloat (DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException
   {
      // detect if the byte order of the float bits has to be swapped
      return (this.session.isFloatEncoded() ? Float.intBitsToFloat(ByteSwapper.swapEndian(buffer.readFloatBits())) : buffer.readFloatFromBits());
   }

   @Override
   public final void writeFloat (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, float value) throws DrdaException, SQLException
   {
      writer.writeFloat(value);
   }

   @Override
   public final double readDouble (DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException
   {
      return (readFloat(buffer, column));
   }

   @Override
   public final void writeDouble (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, double value) throws DrdaException, SQLException
   {
      // Doubles beyond the float range become infinity in the cast, and the others are rounded.
      writeFloat(request, writer, column, (float)value);
   }

   @Override
   public final BigDecimal readBigDecimal (DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException
   {
      // The float is widened exactly, so 0.1f reads as 0.100000001490116119384765625.
      return (new BigDecimal(readFloat(buffer, column)));
   }

   @Override
   public final void writeBigDecimal (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, BigDecimal value) throws SQLException, DrdaException
   {
      // only values within the float range are accepted
      if (value.compareTo(DecimalData.MAX_FLOAT) <= 0 && value.compareTo(DecimalData.MIN_FLOAT) >= 0)
      {
         // Values within the bounds are rounded to the nearest float; values outside them raise
         // error 6104.
         writeFloat(request, writer, column, value.floatValue());
      }
      else
      {
         throw this.session.exceptions.createException(6104);
      }
   }

   @Override
   public final String readString (DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException
   {
      return (Float.toString(readFloat(buffer, column)));
   }

   @Override
   public final void writeString (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, String value) throws SQLException, DrdaException
   {
      // the string has to be numeric
      try {
         // Text that Float.parseFloat cannot parse is reported through the column type's
         // unsupported exception.
         writeFloat(request, writer, column, Float.parseFloat(value));
      }
      catch (NumberFormatException e) 
      {
         throw column.dataType.createByteUnsupportedException();
      }
   }

   @Override
   public final boolean writeDescriptor (DrdaRequest request, ColumnDescriptor column, DataValue value, byte[] buffer, int offset, boolean local) throws DrdaException, SQLException
   {
      // A local descriptor on a request that is not local is re-described as data type 11 with
      // length 8, and true tells the caller that the column type changed.
      if (local && ! request.isLocal)
      {
         column.dataType = request.connectionState.getDataType(11);

         column.dataType.setMetadata(column, 8, 0, 0, 0L);
         column.dataType.writeDescriptor(request, column, value, buffer, offset, local);
         return (true);
      }
      return (super.writeDescriptor(request, column, value, buffer, offset, local));
   }
}
