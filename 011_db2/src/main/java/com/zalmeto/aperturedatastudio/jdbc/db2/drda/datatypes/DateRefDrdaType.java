package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link VarGraphicType} data type.
 */
public final class DateRefDrdaType extends VarGraphicType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   public DateRefDrdaType (DrdaConnection session)
   {
      super(session);

      // Raised once over the VarGraphicType values set by super(). typeCode now already carries
      // the nullable +1.
      ++ this.size;
      ++ this.typeCode;

      // ref data type means nullable data type
      this.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      // Each call builds a new holder sized from column.length.
      return (new PrecisionData(this.session.implConn.connection, column.length));
   }
}
