package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.NullableBinaryData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link TimestampType} data type.
 */
public final class NullableTimestampType extends TimestampType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   public NullableTimestampType (DrdaConnection session)
   {
      super(session);

      // Raised once over the TimestampType values set by super(). typeCode now already carries
      // the nullable +1.
      ++ this.size;
      ++ this.typeCode;

      // ref data type means nullable data type
      this.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      // Each call returns a fresh value bound to the session's connection.
      return (new NullableBinaryData(this.session.implConn.connection));
   }
}
