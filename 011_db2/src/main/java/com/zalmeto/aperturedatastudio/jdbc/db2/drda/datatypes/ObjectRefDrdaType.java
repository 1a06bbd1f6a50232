/*
 * Nullable reference form of the XML-backed type: its size and type code are one above the
 * parent's. The data value it creates depends on the connection's type id and on whether the
 * column carries a converter.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.FormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ModifiedFormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Nullable variant of the {@link NullableXmlType} data type.
 */
public class ObjectRefDrdaType extends NullableXmlType
{

   /**
    * Internal version information.
    */
   private static String footprint = "$Revision$";

   /**
    * Creates an instance from specified connection.
    */
   public ObjectRefDrdaType (DrdaConnection session)
   {
      super(session);

      // Both are raised once over the values set by the parent constructor.
      ++ this.size;
      ++ this.typeCode;

      // ref data type means nullable data type
      this.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue (ColumnDescriptor column)
   {
      // The connection's type id comes first; otherwise the column converter wins over the type's
      // own input codec.
      if (this.session.implConn.typeId == 2004)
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
