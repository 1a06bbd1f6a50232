package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;

/**
 * xsd:dateTime values such as 2024-05-01T10:15:30.000Z, as a Timestamp of that instant.
 */
public class SfAccessorTimestamp extends SfAccessor
{
   public static final SfAccessorTimestamp INSTANCE = new SfAccessorTimestamp();

   private SfAccessorTimestamp()
   {
      super( Types.TIMESTAMP );
   }

   @Override
   protected Object convert( String text )
   {
      return Timestamp.from( OffsetDateTime.parse( text.trim() ).toInstant() );
   }
}
