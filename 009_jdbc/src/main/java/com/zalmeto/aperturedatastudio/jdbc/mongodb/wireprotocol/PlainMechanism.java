/*
 * Implements SASL PLAIN for LDAP logins: the whole credential is sent in one payload built fresh
 * on each call, and no state is kept between steps, so initialize and cleanup have nothing to do.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

import java.nio.charset.StandardCharsets;

/**
 * PLAIN SASL mechanism implementation.
 */
public class PlainMechanism implements SaslMechanism {
    MongoDBSession session;
    String errorMessage;

    public PlainMechanism(MongoDBSession session) {
        this.session = session;
        // Preset so getErrorMessage returns a message even before any response has been checked.
        this.errorMessage = "An unexpected LDAP authentication error has occured.";
    }

    @Override
    public String getName() {
        return "PLAIN";
    }

    @Override
    public void initialize() throws LoadException {
    }

    @Override
    public byte[] getPayload() {
        StringBuilder stringBuilder = new StringBuilder();
        // Format username and password with NULLs: \0user\0pwd
        stringBuilder.append((char)0x00);
        stringBuilder.append(session.getSessionOptions().getString("User"));
        stringBuilder.append((char)0x00);
        stringBuilder.append(session.getSessionOptions().getCharArray("Password"));

        // Example: user u1 and password p give the UTF-8 bytes 00 75 31 00 70, with the leading
        // NUL standing for an empty authorization identity.
        return stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Only an empty server payload counts as success.
    @Override
    public boolean processResponse(byte[] response) {
        boolean isSuccess = (response.length == 0);
        if (!isSuccess) {
            // Any non-empty reply replaces the default message with its size, e.g. a 12-byte reply
            // is reported as size 12.
            errorMessage = "LDAP Authentication server response was not as expected. Expected an empty payload but payload size was " + response.length + '.';
        }
        return isSuccess;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

}
