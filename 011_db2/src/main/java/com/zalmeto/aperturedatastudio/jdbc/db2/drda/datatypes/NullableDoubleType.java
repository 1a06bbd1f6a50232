package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.NullableData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableDoubleType extends DoubleType
{
   private static String footprint = "$Revision$";
   
   public NullableDoubleType(DrdaConnection timestampOwner)
   {
          super(timestampOwner);
          // This runs after super() and adjusts the inherited size and type code by one. It also
          // marks the type nullable.
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }
   
   @Override
   public final DrdaDataType resolveType(boolean forBitData,
                               int len,
                               int scale) {
          // Only a length of 4 switches to type 13. forBitData and the third argument are ignored.
          if (len == 4) {
                 return session.getDataType(13);
          } //end if
          return this;
   }
   
   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
          // The value holder does not depend on the descriptor.
          return new NullableData(session.implConn.connection);
   }
} // end class NullableDoubleType
