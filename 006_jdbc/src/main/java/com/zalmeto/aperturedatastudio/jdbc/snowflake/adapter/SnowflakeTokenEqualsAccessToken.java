/*
 * Connection-option normalizer that fills an empty AccessToken from the Token option, so either
 * name can carry the token. An AccessToken that is already set always wins.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;

public class SnowflakeTokenEqualsAccessToken implements PropsNormalizer {
    @Override
    public void normalize(FactoryAPI factoryApi, ConnectionDefinition connectionDefinition, ConnectionOptions connectionOptions ) {
        if (StringUtils.isNullOrEmpty(connectionOptions.getChars("AccessToken"))) {
            String tokenValue = connectionOptions.getString("Token");
            // An empty or missing Token leaves AccessToken unset.
            if (!StringUtils.isEmpty(tokenValue)) try {
                // If AccessToken is not set, copy the Token value into it
                connectionOptions.setOption("AccessToken".toUpperCase(), tokenValue);
            } catch (PropertyError prop) {
                // normalize declares no checked exceptions, so the error built from the
                // PropertyError is thrown unchecked.
                throw PhoenixErrorFactory.createErrorFromPropertyError(prop);
            }
        }
    }
    /**
     * Stateless, so one shared instance is enough.
     */
    public static final SnowflakeTokenEqualsAccessToken INSTANCE = new SnowflakeTokenEqualsAccessToken();
}
