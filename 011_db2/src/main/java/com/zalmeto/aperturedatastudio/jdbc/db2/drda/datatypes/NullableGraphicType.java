/*
 * Variant of GraphicType whose constructor raises size and type code by one and sets
 * noNullIndicator, so writeDescriptor adds nothing for nullability. Values are held in
 * PrecisionData sized by the column length.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.PrecisionData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

public final class NullableGraphicType extends GraphicType
{
   private static String footprint = "$Revision$";
   
   public NullableGraphicType(DrdaConnection realOwner)
   {
          super(realOwner);
          super.size++;
          super.typeCode++;
          super.noNullIndicator = true;
   }
   
    @Override
    public final DataValue createValue(ColumnDescriptor col)
   {
          return new PrecisionData(session.implConn.connection, col.length);
   }
}
