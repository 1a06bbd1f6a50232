package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.OptionalFlagColumn;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link SmallIntType} data type.
 */
public final class DecimalRefDrdaType extends SmallIntType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   /**
    * Creates an instance of this nullable datatype from specified session.
    */
   public DecimalRefDrdaType (DrdaConnection session)
   {
      super(session);

      // One above the SmallIntType values set by super(). The nullable +1 lives in typeCode
      // itself, hence noNullIndicator below.
      ++ this.size;
      ++ this.typeCode;

      // ref data type means nullable data type
      this.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      // Each call returns a fresh value bound to the session's connection.
      return (new OptionalFlagColumn(this.session.implConn.connection));
   }
}
