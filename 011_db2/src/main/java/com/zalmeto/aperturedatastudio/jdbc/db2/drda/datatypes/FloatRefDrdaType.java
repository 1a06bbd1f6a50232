package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.BooleanFlagColumn;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the single precision floating point data type.
*/
public final class FloatRefDrdaType extends RealDrdaType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   /**
    * Creates a new nullable datatype for a single precision floating point number.
    */
   public FloatRefDrdaType (DrdaConnection session)
   {
      super(session);

      // Raised once over the REAL values set by super(). The nullable +1 already sits in typeCode,
      // so noNullIndicator keeps descriptor code from adding it again.
      ++ this.size;
      ++ this.typeCode;

      // ref data type means nullable data type
      this.noNullIndicator = true;
   }

   @Override
   public final DrdaDataType resolveType (boolean output, int scale, int ccsid)
   {
      // Scale 8 switches to data type 11, where plain REAL switches to 10. Any other scale keeps
      // this type.
      return (scale == 8 ? this.session.getDataType(11) : this);
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      return (new BooleanFlagColumn(this.session.implConn.connection));
   }
}
