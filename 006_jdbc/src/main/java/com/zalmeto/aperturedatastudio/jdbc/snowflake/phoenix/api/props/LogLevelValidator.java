/*
 * Validates a log level option without changing it. A null or empty value passes. Any other text
 * must be accepted by java.util.logging.Level.parse, and a rejected value raises error 9912 with
 * the parse failure as its cause.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

import java.util.logging.Level;

public class LogLevelValidator implements PropsNormalizer {
   public static final LogLevelValidator instance = new LogLevelValidator();

   @Override
   public void validate(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options) {
      String logLevel = options.getString(configDef.getName());
      // The null-or-empty guard keeps null away from Level.parse, which throws
      // NullPointerException on null.
      if(!StringUtils.isNullOrEmpty(logLevel)) {
         try {
            // Level.parse accepts level names such as WARNING as well as integer strings such as
            // 900, and throws on text like LOUD. The returned Level is discarded.
            Level.parse(logLevel);
         } catch (IllegalArgumentException e) {
            throw PhoenixErrorFactory.createErrorWithCause(null, e, 9912);
         }
      }

   }
}
