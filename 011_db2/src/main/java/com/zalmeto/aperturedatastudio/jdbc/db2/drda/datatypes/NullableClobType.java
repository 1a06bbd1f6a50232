package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ModifiedFormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableClobType extends ClobType
{
   private static String footprint = "$Revision$";
   
   public NullableClobType(DrdaConnection dbClobOwner)
   {
          super(dbClobOwner);
          // This runs after super() and adjusts the inherited size and type code by one. It also
          // marks the type nullable.
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }

   @Override
   public final DrdaDataType resolveType(boolean forBitData, int len, int ccsid) {
          // Only the CCSID decides the result, and forBitData and len are ignored. 1200 maps to
          // 205, 1208 maps to 207, and anything else stays this type.
          switch(ccsid) {
                 case 1200: return session.getDataType(205);
                 case 1208: return session.getDataType(207);
                 default:   return this;
          }
   }

   @Override
   public final DataValue createValue(ColumnDescriptor col) {
          // A converter set on the column takes precedence over inputCodec.
          if (col.converter != null) {
                 return new ModifiedFormattedData(session.implConn.connection, session, col.converter);
          } else {
                 return new ModifiedFormattedData(session.implConn.connection, session, inputCodec);
          }
   }
}
