/*
 * Clamps LONG, DOUBLE and INTEGER options into the range given by the property definition; options
 * of any other type are left untouched. A missing minimum becomes 0, and a missing maximum becomes
 * the largest value of the type. A null or below-minimum value is set to the minimum, a value
 * above the maximum is set to the maximum, and a value already in range is not rewritten. Each
 * bound must be the same boxed type as the property, or the cast throws ClassCastException. A
 * PropertyError raised while writing is rethrown through PhoenixErrorFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class RangeNormalizer implements PropsNormalizer {
   public static final RangeNormalizer instance = new RangeNormalizer();

   @Override
   public void normalize(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options) {
      try {
         switch(configDef.getType()) {
         case LONG:
            normalizeLong(configDef, options);
            break;
         case DOUBLE:
            normalizeDouble(configDef, options);
            break;
         case INTEGER:
            normalizeInteger(configDef, options);
         }

      } catch (PropertyError e) {
         throw PhoenixErrorFactory.createErrorFromPropertyError(e);
      }
   }

   private static final void normalizeDouble(ConnectionDefinition configDef, ConnectionOptions options) throws PropertyError {
      double min = configDef.getMin() == null?0.0D:((Double)configDef.getMin()).doubleValue();
      // With no maximum in the definition, the bound is Double.MAX_VALUE.
      double max = configDef.getMax() == null?1.7976931348623157E308D:((Double)configDef.getMax()).doubleValue();
      Double value = options.getDouble(configDef.getName());
      // NaN is deliberately left as it is
      if(value != null && !(value.doubleValue() < min)) {
         if(value.doubleValue() > max) {
            options.setValue(configDef.getName(), Double.valueOf(max));
         }

      } else {
         options.setValue(configDef.getName(), Double.valueOf(min));
      }
   }

   private static final void normalizeInteger(ConnectionDefinition configDef, ConnectionOptions options) throws PropertyError {
      int min = configDef.getMin() == null?0:((Integer)configDef.getMin()).intValue();
      // With no bounds in the definition, the range is 0 to Integer.MAX_VALUE, so a value of -5
      // becomes 0.
      int max = configDef.getMax() == null?2147483647:((Integer)configDef.getMax()).intValue();
      Integer value = options.getInteger(configDef.getName());
      // Example with min 1 and max 100: null becomes 1, 0 becomes 1, 250 becomes 100, and 50 is
      // not written at all.
      if(value != null && value.intValue() >= min) {
         if(value.intValue() > max) {
            options.setValue(configDef.getName(), Integer.valueOf(max));
         }

      } else {
         options.setValue(configDef.getName(), Integer.valueOf(min));
      }
   }

   private static final void normalizeLong(ConnectionDefinition configDef, ConnectionOptions options) throws PropertyError {
      long min = configDef.getMin() == null?0L:((Long)configDef.getMin()).longValue();
      // With no maximum in the definition, the bound is Long.MAX_VALUE, so only the minimum check
      // can change the value.
      long max = configDef.getMax() == null?9223372036854775807L:((Long)configDef.getMax()).longValue();
      Long value = options.getLong(configDef.getName());
      if(value != null && value.longValue() >= min) {
         if(value.longValue() > max) {
            options.setValue(configDef.getName(), Long.valueOf(max));
         }

      } else {
         options.setValue(configDef.getName(), Long.valueOf(min));
      }
   }
}
