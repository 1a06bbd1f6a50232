package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.LengthedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link VarCharBitType} data type.
 */
public final class NullableBinaryDrdaType extends VarCharBitType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   /**
    * Create a new data type value space from specified connection.
    */
   public NullableBinaryDrdaType (DrdaConnection session)
   {
      super(session);

      // One above the VarCharBitType values set by super(). typeCode already holds the nullable
      // +1, so descriptors must not add it again.
      ++ this.size;
      ++ this.typeCode;

      // this data type is always nullable
      this.noNullIndicator = true;
   }

   /**
    * Both holders take column.length as their size. Only the presence of an input codec decides
    * which one is built.
    */
   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      // without an input codec the value is kept as lengthed data
      return (this.inputCodec == null ? (DataValue)(new LengthedData(
                                                           this.session.implConn.connection, column.length))
         : (DataValue)(new PrecisionData(
                                               this.session.implConn.connection, column.length)));
   }
}
