package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.NullableScaledData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Class to represent decimal ( NUMERIC ) null-capable data type.
 */
public final class DecimalFixedDrdaType extends NumericType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   /**
    * Create an instance of NUMERIC data type from specified session.
    */
   public DecimalFixedDrdaType (DrdaConnection session)
   {
      super(session);

      // One above the NumericType values set by super(). typeCode already carries the nullable +1.
      ++ this.size;
      ++ this.typeCode;

      // ref data type means nullable data type
      this.noNullIndicator = true;
   }

   /**
    * Always returns this type, whatever output, scale or ccsid, so resolution never swaps it for
    * another.
    */
   @Override
   public final DrdaDataType resolveType (boolean output, int scale, int ccsid)
   {
      return (this);
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      // The holder takes both the column's length and its scale.
      return (new NullableScaledData(this.session.implConn.connection, column.length, column.scale));
   }
}
