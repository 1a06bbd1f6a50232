/*
 * Variant of BlobType whose constructor raises size and type code by one and sets noNullIndicator
 * after BlobType's constructor has run. Its values are held in FormattedData, and all encoding is
 * inherited from BlobType.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.FormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableBlobType extends BlobType
{
   private static String footprint = "$Revision$";
   
   public NullableBlobType(DrdaConnection binTypeOwner)
   {
          super(binTypeOwner);
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }
   
   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
          return new FormattedData(session.implConn.connection, session);
   };
}
