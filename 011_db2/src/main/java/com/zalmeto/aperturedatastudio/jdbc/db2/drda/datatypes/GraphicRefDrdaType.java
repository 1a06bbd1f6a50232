package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link VarCharMixedType} data type.
 */
public final class GraphicRefDrdaType extends VarCharMixedType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   /**
    * Create a new data type value space from specified connection.
    */
   public GraphicRefDrdaType (DrdaConnection session)
   {
      super(session);

      // One above the VarCharMixedType values set by super(). typeCode already carries the nullable +1.
      ++ this.size;
      ++ this.typeCode;

      // this data type is always nullable
      this.noNullIndicator = true;
   }

   /**
    * Output is checked first and maps to type 41. Unlike CharRefDrdaType, 1386 maps to 63 here;
    * only 1200 maps to 57, and unlisted CCSIDs keep this type.
    */
   @Override
   public final DrdaDataType resolveType (boolean output, int characterSetSpecified, int characterType)
   {
      if (output) 
      {
         return (this.session.getDataType(41));
      }
      switch (characterType)
      {
      case 943:
      case 1386:
         return (this.session.getDataType(63));
      case 1200: // UTF-16
         return (this.session.getDataType(57));
      case 1208: // UTF-8
         return (this.session.getDataType(63));
      default:
         return (this);
      }
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      return (new PrecisionData(this.session.implConn.connection, column.length));
   }
}
