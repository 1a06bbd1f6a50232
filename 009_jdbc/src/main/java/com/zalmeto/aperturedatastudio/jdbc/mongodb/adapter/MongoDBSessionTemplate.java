package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.NoneAuthenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.ConnectionPropertyKeys;

/**
 * The connection properties of the MongoDB driver, defined in the MongoDBLocal bundle.
 */
public class MongoDBSessionTemplate extends AbstractPhoenixProperties {

    public static final MongoDBSessionTemplate sessionTemplate = new MongoDBSessionTemplate();

    private MongoDBSessionTemplate() {
        super("com.zalmeto.aperturedatastudio.jdbc.mongodb.MongoDBLocal");
    }

    /**
     * LDAP (also named Plain) needs a user and a password before connecting. The other methods
     * authenticate on the wire once the server asks for it, so nothing is required up front.
     */
    @Override
    public Authenticator getAuthenticationModel(String name) {
        if (ConnectionPropertyKeys.LDAP_AUTH.equalsIgnoreCase(name) || ConnectionPropertyKeys.PLAIN_AUTH.equalsIgnoreCase(name)) {
            return new Plain();
        }
        return new NoneAuthenticator();
    }
}
