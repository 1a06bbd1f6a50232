package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ModifiedFormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableNClobType extends NClobType
{
   private static String footprint = "$Revision$";
   
   public NullableNClobType(DrdaConnection nclob2Owner)
   {
          super(nclob2Owner);
          // This runs after super() and adjusts the inherited size and type code by one. It also
          // marks the type nullable.
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }
   
   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
          // A converter set on the column takes precedence over this type's inputCodec.
          if (col.converter != null) {
                 return new ModifiedFormattedData(session.implConn.connection, session, col.converter);
          } else {
                 return new ModifiedFormattedData(session.implConn.connection, session, inputCodec);
          }
   }
}
