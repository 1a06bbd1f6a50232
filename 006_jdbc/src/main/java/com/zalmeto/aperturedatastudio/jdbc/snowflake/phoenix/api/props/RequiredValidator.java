/*
 * Validate-only check that fails when the named option is empty, throwing PhoenixErrorFactory's
 * unspecified-property error for that name. It also carries the PropertyMarker tag.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class RequiredValidator implements PropertyMarker, PropsNormalizer {
   public static final RequiredValidator instance = new RequiredValidator();

   @Override
   public void validate(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options) {
      // What counts as empty is decided by ConnectionOptions.isEmpty, not by this class.
      if(options.isEmpty(configDef.getName())) {
         throw PhoenixErrorFactory.createUnspecifiedPropertyError(configDef.getName());
      }
   }
}
