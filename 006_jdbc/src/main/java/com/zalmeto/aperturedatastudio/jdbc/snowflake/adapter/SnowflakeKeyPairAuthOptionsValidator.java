/*
 * Rejects a connection whose AuthenticationMethod is KeyPair but which supplies neither a
 * PrivateKeyFile path nor PrivateKeyContent, raising error 11204. Any other authentication method
 * passes without checks.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class SnowflakeKeyPairAuthOptionsValidator implements PropsNormalizer {
    @Override
    public void validate(FactoryAPI factoryAPI, ConnectionDefinition connectionDefinition, ConnectionOptions connectionOptions) throws PhoenixException {
        String authenticationMethodString = connectionOptions.getString("AuthenticationMethod");
        // PrivateKeyFile is checked as a String and PrivateKeyContent as a char array; either one
        // being non-empty is enough, and the KeyPair match is case-sensitive.
        if ("KeyPair".equals(authenticationMethodString) && StringUtils.isEmpty(connectionOptions.getString("PrivateKeyFile")) && StringUtils.isNullOrEmpty(connectionOptions.getChars("PrivateKeyContent"))) {
            // A private key file or private key content is required for KeyPair authentication.
            throw PhoenixErrorFactory.createErrorForCode(11204);
        }
    }

    /**
     * Holds no state, so one shared instance serves every validation.
     */
    public static final SnowflakeKeyPairAuthOptionsValidator INSTANCE = new SnowflakeKeyPairAuthOptionsValidator();
}
