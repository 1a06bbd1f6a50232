/*
 * Variant of CharCcsidType with size and type code raised by one and noNullIndicator set; values
 * are held in PrecisionData sized by the column length.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableCharCcsidType extends CharCcsidType
{
   private static String footprint = "$Revision$";
   
   public NullableCharCcsidType(DrdaConnection variantType)
   {
          super(variantType);
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }

   @Override
   public final DrdaDataType resolveType(boolean forBitData, int len, int ccsid) {
          // Bit data resolves to type 39. Otherwise CCSID 1200 resolves to 55, 1208 and 1386 both
          // resolve to 61, and any other CCSID resolves to this type, whatever len is.
          if (forBitData)
                 return session.getDataType(39);
          else
                 switch(ccsid) {
                        case 1200: return session.getDataType(55);
                        case 1208: return session.getDataType(61);
                        case 1386: return session.getDataType(61);
                        default:   return this;
                 }
   }

   @Override
   public final DataValue createValue(ColumnDescriptor col) {
          return new PrecisionData(session.implConn.connection,col.length);
   };
}
