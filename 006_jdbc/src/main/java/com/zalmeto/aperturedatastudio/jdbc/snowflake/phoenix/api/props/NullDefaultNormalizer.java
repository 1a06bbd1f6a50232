/*
 * Writes the definition default into an option only when that option is null, so a value that is
 * already set survives. One shared stateless instance serves every property, and a PropertyError
 * from the write is rethrown through PhoenixErrorFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class NullDefaultNormalizer implements PropsNormalizer {
   public static final NullDefaultNormalizer instance = new NullDefaultNormalizer();

   @Override
   public void normalize(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options) {
      // Unlike DefaultValueNormalizer, this keeps any non-null value the user supplied.
      if(options.isNull(configDef.getName())) {
         try {
            options.setValue(configDef.getName(), configDef.getDefaultValue());
         } catch (PropertyError e) {
            throw PhoenixErrorFactory.createErrorFromPropertyError(e);
         }
      }

   }
}
