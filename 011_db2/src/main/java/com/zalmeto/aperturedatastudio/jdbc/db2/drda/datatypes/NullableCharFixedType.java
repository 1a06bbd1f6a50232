package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public class NullableCharFixedType extends CharFixedType
{
   private static String footprint = "$Revision$";
   
   public NullableCharFixedType(DrdaConnection variantType)
   {
          super(variantType);
          // This runs after super() and adjusts the inherited size and type code by one. It also
          // marks the type nullable.
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }
   
   @Override
   public DataValue createValue(ColumnDescriptor col)
   {
          return new PrecisionData(session.implConn.connection,col.length);
   };

   @Override
   public DrdaDataType resolveType(boolean forBitData, int len, int ccsid) {
          // Bit data always maps to type 39, whatever the CCSID. CCSIDs 1200 and 1386 map to type
          // 55, and len is ignored.
          if (forBitData)
                 return session.getDataType(39);
          else
                 if ((ccsid == 1200) || (ccsid == 1386))
                     return session.getDataType(55);
                 else
                     return this;
   }
}
