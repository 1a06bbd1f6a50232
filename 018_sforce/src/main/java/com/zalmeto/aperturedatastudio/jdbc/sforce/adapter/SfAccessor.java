package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import javax.xml.stream.XMLStreamException;

/**
 * Reads the value of the current element and converts it to its Java form, of the SQL type
 * (java.sql.Types) given. A nil element gives null.
 */
public abstract class SfAccessor
{
   public final int sqlType;

   protected SfAccessor( int sqlType )
   {
      this.sqlType = sqlType;
   }

   public Object toJava( SfBuffer buffer, SfMetaField field, SfAccessorContext context )
   {
      String text;
      try
      {
         text = buffer.parseToString( context.parser );
      }
      catch( XMLStreamException e )
      {
         throw new IllegalStateException( e );
      }
      return text == null ? null : convert( text );
   }

   protected abstract Object convert( String text );
}
