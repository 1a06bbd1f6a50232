/*
 * Variant of LongVarBinaryType with size and type code raised by one and noNullIndicator set.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.LengthedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableLongVarBinaryType extends LongVarBinaryType
{
   private static String footprint = "$Revision$";
   
   public NullableLongVarBinaryType(DrdaConnection longVarcharOwner)
   {
          super(longVarcharOwner);
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
          // maxLength is 32700 with extended length support and 32767 otherwise;
          // LongVarBinaryType.writeDescriptor switches longer values to type 201.
          if (session.useExtendedLength()) {
                 super.maxLength = 32700;
          } else {
                 super.maxLength = 32767;
          }
   }
   
   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
          // Uses LengthedData without an input codec and PrecisionData with one.
          if (super.inputCodec == null) 
                 return new LengthedData(session.implConn.connection, col.length);
          return new PrecisionData(session.implConn.connection, col.length);
   }

}
