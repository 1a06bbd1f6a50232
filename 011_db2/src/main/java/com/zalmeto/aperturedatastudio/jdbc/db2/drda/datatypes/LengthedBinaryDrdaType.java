package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.LengthedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link RowIdType2} data type.
 */
public final class LengthedBinaryDrdaType extends RowIdType2
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   public LengthedBinaryDrdaType (DrdaConnection session)
   {
      super(session);

      // Raised once over the RowIdType2 values set by super(). typeCode now already carries the
      // nullable +1.
      ++ this.size;
      ++ this.typeCode;

      // ref data type means nullable data type
      this.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      // Each call builds a new holder whose size comes from column.length.
      return (new LengthedData(this.session.implConn.connection, column.length));
   }
}
