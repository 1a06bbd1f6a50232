/*
 * Fills an unset connection option with an empty or zero value that matches the property's
 * declared type. This applies only when the option is null, and only to STRING, SECRET, LONG,
 * DOUBLE, INTEGER and BOOLEAN; options of any other type are left untouched. A PropertyError
 * raised while writing is rethrown through PhoenixErrorFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.SqlStringFormatter;

public class DefaultsNormalizer implements PropsNormalizer {
   public static final DefaultsNormalizer instance = new DefaultsNormalizer();
   /**
    * Shared boxed zero constants, so every numeric option that gets a default receives the same
    * instance.
    */
   static final Double zeroDouble = Double.valueOf(0.0D);
   static final Integer zeroInteger = Integer.valueOf(0);
   static final Long zeroLong = Long.valueOf(0L);
   /**
    * These two fields are final but are assigned in the static block at the end of the class. The
    * shared instance above is created before that block runs, which does no harm because the
    * constructor reads neither field.
    */
   static final char[] emptySecret;
   static final String emptyString;

   public DefaultsNormalizer() {
   }

   @Override
   public void normalize(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options) {
      try {
         // A value that is already set is never changed. For example, a null INTEGER becomes 0,
         // while an INTEGER that holds 7 stays 7.
         switch(configDef.getType()) {
         case STRING:
            if(options.isNull(configDef.getName())) {
               options.setValue(configDef.getName(), emptyString);
            }
            break;
         case SECRET:
            if(options.isNull(configDef.getName())) {
               options.setValue(configDef.getName(), emptySecret);
            }
            break;
         case LONG:
            if(options.isNull(configDef.getName())) {
               options.setValue(configDef.getName(), zeroLong);
            }
            break;
         case DOUBLE:
            if(options.isNull(configDef.getName())) {
               options.setValue(configDef.getName(), zeroDouble);
            }
            break;
         case INTEGER:
            if(options.isNull(configDef.getName())) {
               options.setValue(configDef.getName(), zeroInteger);
            }
            break;
         case BOOLEAN:
            if(options.isNull(configDef.getName())) {
               // BOOLEAN is the last case, so its missing break lets nothing else run.
               options.setValue(configDef.getName(), Boolean.FALSE);
            }
         }

      } catch (PropertyError e) {
         throw PhoenixErrorFactory.createErrorFromPropertyError(e);
      }
   }

   static {
      emptySecret = SqlStringFormatter.EMPTY_CHARS;
      emptyString = "";
   }
}
