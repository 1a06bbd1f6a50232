/*
 * Variant of LongVargraphicBaseType whose size and type code are raised by one and which sets
 * noNullIndicator; values are held in PrecisionData sized by the column length.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class LongVargraphicType extends LongVargraphicBaseType
{
   private static String footprint = "$Revision$";
   
   public LongVargraphicType(DrdaConnection longVargraphicOwner)
   {
          super(longVargraphicOwner);
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }

   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
          return new PrecisionData(session.implConn.connection,col.length);
   }

   @Override
   public final DrdaDataType resolveType(boolean forBitData, int length, int ccsid) {
          // Bit data resolves to type 43. Otherwise CCSID 1200 resolves to 59, 1208 and 1386 both
          // resolve to 65, and any other CCSID resolves to this type; the length argument is not
          // used.
          if (forBitData)
                 return session.getDataType(43);
          else
                 switch(ccsid) {
                        case 1200: return session.getDataType(59);
                        case 1208: return session.getDataType(65);
                        case 1386: return session.getDataType(65);
                        default:   return this;
                 }
   }
}
