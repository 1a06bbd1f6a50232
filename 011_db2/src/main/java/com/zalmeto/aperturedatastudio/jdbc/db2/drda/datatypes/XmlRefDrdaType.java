package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.FormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ModifiedFormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link XmlType} data type.
 */
public final class XmlRefDrdaType extends XmlType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   public XmlRefDrdaType (DrdaConnection session)
   {
      super(session);
      // One above the XmlType values set by super(). typeCode already carries the nullable +1.
      ++ this.size;
      ++ this.typeCode;

      // ref data type means nullable data type
      this.noNullIndicator = true;
   }

   /**
    * typeId 2004 always gets FormattedData. Otherwise a column converter takes precedence over the
    * type's inputCodec.
    */
   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      if (this.typeId == 2004)
      {
         return (new FormattedData(this.session.implConn.connection, this.session));
      }
      else if (column.converter != null)
      {
         return (new ModifiedFormattedData(this.session.implConn.connection, this.session, column.converter));
      }
      return (new ModifiedFormattedData(this.session.implConn.connection, this.session, this.inputCodec));
   }
}
