/*
 * Runs the client side of Kerberos authentication for a MongoDB session through a KerberosClient.
 * initialize logs in and produces the first token, processResponse feeds each server reply back to
 * the client and keeps the next token for getPayload, and cleanup releases the client. Failures in
 * processResponse are recorded as text for getErrorMessage instead of being thrown.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.KerberosClient;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.KerberosClientFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

/**
 * GSSAPI implementation for the mechanism
 */
public class GssapiMechanism implements SaslMechanism {
    private MongoDBSession session;
    private KerberosClient kerberosClient = null;
    private String servicePrincipalName;
    /**
     * Stays null until initialize runs, and is replaced after each processed challenge.
     */
    private byte[] payload = null;
    private String errorMessage;

    public GssapiMechanism(MongoDBSession session) {
        this.session = session;
    }

    @Override
    public String getName() {
        return "GSSAPI";
    }

    @Override
    public void initialize() throws LoadException {
        servicePrincipalName = this.session.getSessionOptions().getString("servicePrincipalName");
        if (StringUtils.isEmpty(servicePrincipalName)) {
            // An explicit servicePrincipalName option takes precedence; otherwise the name is
            // built as mongodb/<servername>, e.g. mongodb/host1.
            servicePrincipalName = "mongodb" + '/' + this.session.getSessionOptions().getString("servername");
        }

        kerberosClient = KerberosClientFactory.create(servicePrincipalName,
            this.session.getSessionOptions().getString("loginConfigName"));
        kerberosClient.login();

        payload = kerberosClient.initialToken(null);
        String user = this.session.getSessionOptions().getString("User");
        // An empty User option, or the literal value USER, is replaced by the logged-in principal
        // in the form username@realm.
        if (StringUtils.isEmpty(user) || user.equals("USER")) {
            user = kerberosClient.getUsername() + '@' + kerberosClient.getRealm();
        }

        kerberosClient.setUserPrincipal(user);
    }

    @Override
    public byte[] getPayload() {
        return this.payload;
    }

    @Override
    public boolean processResponse(byte[] response) {
        // Make sure the response is not null
        if (null == response) {
            errorMessage = "MongoDB server rejected Kerberos Data. Possible invalid Kerberos user name sent to MongoDB";
            return false;
        }

        try {
            payload = kerberosClient.processChallenge(response, response.length, 7);
            return true;
        } catch (LoadException ge) {
            errorMessage = ge.getMessage();
            return false;
        }
    }

    @Override
    public void cleanup() {
        // Does nothing if initialize never created a client, and any exception from the client's
        // cleanup is swallowed.
        if (null != kerberosClient) {
            try {
                kerberosClient.cleanup();
            } catch (LoadException ignore) {
            }
        }
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }
}
