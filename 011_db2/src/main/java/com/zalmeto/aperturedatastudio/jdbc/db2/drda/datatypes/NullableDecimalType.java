package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ScaledDecimalColumn;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableDecimalType extends DecimalType
{
   private static String footprint = "$Revision$";
   
   public NullableDecimalType(DrdaConnection decOwner)
   {
          super(decOwner);
          // This runs after super() and adjusts the inherited size and type code by one. It also
          // marks the type nullable.
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }

   @Override
   public final DrdaDataType resolveType(boolean forBitData,
                               int len, int scale) {
          // Bit data maps to type 17, and length and scale do not affect the choice.
          if (forBitData) {
                 return session.getDataType(17);
          } else {
                 return this;
          }
   }
   
   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
          // The holder takes both the column's length and its scale.
          return new ScaledDecimalColumn(session.implConn.connection, col.length, col.scale);
   }
}
