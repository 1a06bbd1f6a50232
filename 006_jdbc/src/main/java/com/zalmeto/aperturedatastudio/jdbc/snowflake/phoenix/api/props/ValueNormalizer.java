/*
 * Writes one fixed value, given at construction, over the option on every normalize call, whatever
 * the option held before. Because the value belongs to each instance, there is no shared
 * singleton. A PropertyError raised while writing is rethrown through PhoenixErrorFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class ValueNormalizer implements PropsNormalizer {
   private final Object value;

   public ValueNormalizer(Object value) {
      this.value = value;
   }

   @Override
   public void normalize(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options) {
      try {
         // The same stored value is written for whichever property this normalizer is attached to.
         options.setValue(configDef.getName(), this.value);
      } catch (PropertyError e) {
         throw PhoenixErrorFactory.createErrorFromPropertyError(e);
      }
   }
}
