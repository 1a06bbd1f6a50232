/*
 * Variant of CharForBitDataType with size and type code raised by one and noNullIndicator set.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.LengthedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableCharForBitDataType extends CharForBitDataType
{
   private static String footprint = "$Revision$";
   
   public NullableCharForBitDataType(DrdaConnection binTypeOwner)
   {
          super(binTypeOwner);
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }
   
   @Override
   public final DataValue createValue(ColumnDescriptor col) {
          // Without an input codec the bytes go into LengthedData, and with one into
          // PrecisionData; both are sized by the column length.
          if (super.inputCodec == null)
                 return new LengthedData(session.implConn.connection, col.length);
          return new PrecisionData(session.implConn.connection,col.length);
   }
}
