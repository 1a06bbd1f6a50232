/*
 * Variant of PackedDecimalBaseType with size and type code raised by one and noNullIndicator set;
 * values are held in PrecisionData sized by the column length.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class PackedDecimalType extends PackedDecimalBaseType
{
   private static String footprint = "$Revision$";
   
   public PackedDecimalType(DrdaConnection decimalOwner)
   {
          super(decimalOwner);
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }

   @Override
   public final DrdaDataType resolveType(boolean forBitData, int length, int ccsid) {
          // Bit data resolves to type 43. Otherwise CCSID 1200 resolves to 59, 1208 and 1386
          // resolve to 65, and any other CCSID resolves to this type.
          if (forBitData)
                 return session.getDataType(43);
          switch(ccsid) {
          case 1200: return session.getDataType(59);
          case 1208: return session.getDataType(65);
          case 1386: return session.getDataType(65);
          default:
          return this;
          }
   }
   
   @Override
   public final DataValue createValue(ColumnDescriptor col)
   {
          return new PrecisionData(session.implConn.connection, col.length);
   }
}
