package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import java.sql.Date;
import java.sql.Types;
import java.util.function.Function;

/**
 * xsd:boolean, xsd:int, xsd:double (double, currency and percent fields) and xsd:date values, as
 * Boolean, Integer, Double and Date.
 */
public class SfAccessorScalar extends SfAccessor
{
   public static final SfAccessorScalar BOOLEAN = new SfAccessorScalar( Types.BOOLEAN, Boolean::valueOf );
   public static final SfAccessorScalar INTEGER = new SfAccessorScalar( Types.INTEGER, Integer::valueOf );
   public static final SfAccessorScalar DOUBLE = new SfAccessorScalar( Types.DOUBLE, Double::valueOf );
   public static final SfAccessorScalar DATE = new SfAccessorScalar( Types.DATE, Date::valueOf );

   private final Function<String, Object> parse;

   private SfAccessorScalar( int sqlType, Function<String, Object> parse )
   {
      super( sqlType );
      this.parse = parse;
   }

   @Override
   protected Object convert( String text )
   {
      return parse.apply( text.trim() );
   }
}
