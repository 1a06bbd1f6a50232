/*
 * Maps the fixed-length BINARY column type onto the DRDA wire format. Metadata derives precision
 * and display size from the declared length, and reads always take the full column width. Writes
 * pad short values up to that width and reject longer ones. When a local parameter descriptor is
 * built, values that are null, empty, too long or of unknown length switch the column to another
 * data type and hand the descriptor to it.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import java.sql.SQLException;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.BinaryData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.WriteExecuteCommand;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

/**
 *  This class represents BINARY data type.
 */
public class BinaryDrdaType extends FixedLengthType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   /**
    * Create an instance of binary data type from specified session.
    */
   public BinaryDrdaType (DrdaConnection session)
   {
      // Fixed width, padded, at most 254 bytes; a column that does not state a length gets the
      // maximum.
      super(session, (short) 192, 912, "BINARY", -2);
      this.variableLength = false;
      this.padded = true;
      this.maxLength = 254;
      this.defaultLength = this.maxLength;
   }

   @Override
   public final void setMetadata (ColumnDescriptor column, int length, int scale, int maxRowSize, long lobLimit)
   {
      column.length = length;
      column.precision = length;
      column.scaleOffset = 0;
      column.scale = 0;
      // The display size is twice the byte length, for example 10 bytes gives 20.
      column.displaySize = length * 2;
   }

   @Override
   public DataValue createValue (ColumnDescriptor column)
   {
      return (new BinaryData(this.session.implConn.connection, column.length));
   }

   @Override
   public final int readBytes (DrdaBuffer buffer, ColumnDescriptor column, byte[] buffer2, int offset2, int length2) throws SQLException, DrdaException
   {
      // Ignores length2 and always reads exactly column.length bytes, because the field on the
      // wire has a fixed width.
      return (buffer.readBytes(buffer2, offset2, column.length));
   }

   @Override
   public final void writeBytes (DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, byte[] value, int offset, int length) throws SQLException, DrdaException
   {
      if (length > column.length) 
      {
         // A value longer than the column is rejected rather than cut short.
         throw createTruncationException();
      }
      writer.writeBytes(value, offset, length);

      // padding
      length = column.length - length;
      // For example, a column of 8 with a 5-byte value writes 5 value bytes and then 3 padding
      // bytes.
      if (length > 0) {
         if (this.paddingBuffer == null)
            // padding buffer has not been allocated, do it now
         {
            // The padding buffer is created only the first time padding is needed.
            allocatePadding();
         }

         writer.writeBytes(this.paddingBuffer, 0, length);
      }
   }

   @Override
   public final boolean writeDescriptor (DrdaRequest request, ColumnDescriptor column, DataValue value, byte[] buffer, int offset, boolean local) throws DrdaException, SQLException
   {
      int width = 0;

      // if local and the value is null, or its length is less than 1
      //or more than the fixed length, describe it as another data type
      if (local)
      {
         if (this.session.nullUsesLob)
         {
            width = 1;
         } 
         else
         if (value == null || value.isNull())
         {
            width = 1;
         }
         else
         {
            int l = value.getStreamLength();

            // A stream length of -1 means the length is not known in advance.
            if (l == -1)
            {
               if (this.session.sendStreamAsBlob && value.canReset() && !(request instanceof WriteExecuteCommand))
               {
                  // Only a value that can be reset is sent as a stream of another type; this path
                  // is not taken for WriteExecuteCommand requests.
                  column.dataType = request.connectionState.getDataType(201);
                  column.dataType.setMetadata(column, column.dataType.defaultLength, 0, 0, l);

                  column.dataType.writeDescriptor(request, column, value, buffer, offset, local);
                  return true;
               }

               // Without that route, the value is converted so that its real length can be
               // checked.
               l = value.convertTo(null);
            }

            // For example, with a 10-byte column, a 12-byte or empty value falls back to the other
            // type.
            if (l < 1 || l > column.length)
            {
               width = 1;
            }
         }

         if (width == 1)
         {
            // This replaces the column's data type, so later writes for this column use the
            // fallback type.
            column.dataType = request.connectionState.getDataType(195);

            column.dataType.writeDescriptor(request, column, value, buffer, offset, local);
            return (true);
         }
      }

      // Three bytes: the type code (+1 for a nullable column unless noNullIndicator is set), then
      // 0, then the length's low byte. maxLength 254 keeps the length within one byte.
      buffer[offset++] = (byte)(column.dataType.typeCode + (this.noNullIndicator || !column.nullable ? 0 : 1));
      buffer[offset++] = 0;
      buffer[offset++] = (byte)column.length;
      // False means this type's own descriptor was written and the column type is unchanged.
      return (false);
   }
}
