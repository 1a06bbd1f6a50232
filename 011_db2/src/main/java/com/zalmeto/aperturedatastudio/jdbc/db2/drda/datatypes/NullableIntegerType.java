package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.NullBooleanColumn;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableIntegerType extends IntegerType
{
   private static String footprint = "$Revision$";
   
   public NullableIntegerType(DrdaConnection xmlOwner)
   {
          super(xmlOwner);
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
          return new NullBooleanColumn(session.implConn.connection);
   }
}
