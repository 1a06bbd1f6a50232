package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link VarCharType} data type.
 */
public final class CharRefDrdaType extends VarCharType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   /**
    * Create a new data type value space from specified connection.
    */
   public CharRefDrdaType (DrdaConnection session)
   {
      super(session);

      // One above the VarCharType values set by super(). typeCode already carries the nullable +1.
      ++ this.size;
      ++ this.typeCode;

      // this data type is always nullable
      this.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      return (new PrecisionData(this.session.implConn.connection, column.length));
   }

   /**
    * Output is checked first and always maps to data type 41. For input, CCSID 1200 or 1386 maps
    * to 57, and any other stays this type.
    */
   @Override
   public final DrdaDataType resolveType (boolean output, int characterSetSpecified, int characterType)
   {
      if (output) 
      {
         return (this.session.getDataType(41));
      }
      if (characterType == 1200 || characterType == 1386)
      {
         return (this.session.getDataType(57));
      }
      return (this);
   }
}
