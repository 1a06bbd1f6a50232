/*
 * Chooses the default by property type. ENUM and STRING options that read back as empty get the
 * definition default written in, while every other type runs the superclass's own normalize rules
 * unchanged. A PropertyError raised while writing is rethrown through PhoenixErrorFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;

/**
 * Gives ENUM and STRING properties their definition default when unset or empty. Every other type
 * falls through to NumericDefaultNormalizer.
 */
public class EnumStringNormalizer extends NumericDefaultNormalizer {
   public static final EnumStringNormalizer instance = new EnumStringNormalizer();

   @Override
   public void normalize(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options) {
      switch(configDef.getType()) {
      case ENUM:
      case STRING:
         // The check uses the option's string form, so a non-empty user choice is kept and only a
         // missing or empty value is replaced.
         if (StringUtils.isEmpty(options.getString(configDef.getName()))) {
            try {
               options.setValue(configDef.getName(), configDef.getDefaultValue());
            } catch (PropertyError e) {
               throw PhoenixErrorFactory.createErrorFromPropertyError(e);
            }
         }
         break;
      default:
         // Only non-text types reach the superclass, so its rules never see an ENUM or STRING
         // property.
         super.normalize(driver, configDef, options);
      }
   }
}
