/*
 * Props normalizer that writes the property definition's default into the connection options every
 * time it runs. It keeps no state, so one shared instance serves every property, and a
 * PropertyError from the write is rethrown as an error built by PhoenixErrorFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class DefaultValueNormalizer implements PropsNormalizer {
   public static final DefaultValueNormalizer instance = new DefaultValueNormalizer();

   @Override
   public void normalize(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options) {
      try {
         // The write does not check the current value, so even a value the user supplied is
         // replaced; NullDefaultNormalizer is the variant that keeps it.
         options.setValue(configDef.getName(), configDef.getDefaultValue());
      } catch (PropertyError e) {
         throw PhoenixErrorFactory.createErrorFromPropertyError(e);
      }
   }
}
