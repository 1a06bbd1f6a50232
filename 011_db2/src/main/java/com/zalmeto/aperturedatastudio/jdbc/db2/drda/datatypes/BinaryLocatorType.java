package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.NullableFlagColumn;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link BigIntType} data type.
 */
public final class BinaryLocatorType extends BigIntType
{
   private static String footprint = "$Revision$";

   public BinaryLocatorType(DrdaConnection session)
   {
      super(session);
      super.size++;
      super.typeCode++;
      super.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
      return new NullableFlagColumn(session.implConn.connection);
   }
}
