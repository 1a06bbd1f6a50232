package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ValueData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableDateType extends DateType
{
   private static String footprint = "$Revision$";
   
   public NullableDateType(DrdaConnection dateOwner)
   {
          super(dateOwner);
          // This runs after super() and adjusts the inherited size and type code by one. It also
          // marks the type nullable.
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }
   
   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
          // The value holder does not depend on the descriptor.
          return new ValueData(session.implConn.connection);
   }
}
