package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.LengthedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link BinaryDrdaType} data type.
 */
public final class VarBinaryLocatorType extends BinaryDrdaType
{
   private static String footprint = "$Revision$";

   public VarBinaryLocatorType(DrdaConnection session)
   {
      super(session);
      ++this.size;
      ++this.typeCode;
      this.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue(ColumnDescriptor column)
   {
      return new LengthedData(this.session.implConn.connection, column.length);
   }
}
