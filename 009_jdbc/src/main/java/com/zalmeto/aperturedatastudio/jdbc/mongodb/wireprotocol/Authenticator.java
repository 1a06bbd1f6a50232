/*
 * Picks the authentication exchange for a connection from the session's AuthenticationMethod
 * option and the server's capabilities; the caller then calls authenticate on the returned object.
 * Values 17 and 4 always get a SASL command, with a plain or a GSSAPI mechanism. Value 0 gets SASL
 * with SCRAM when the server allows it. Every other value, and 0 on an older server, falls back to
 * CrAuthCommand.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.SocketConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

public abstract class Authenticator extends BSONRequest {

    Authenticator(MongoDBSession session, SocketConnection connection) {
        super(session, connection);
    }

    public static Authenticator create(MongoDBSession session, SocketConnection connection) {
        switch (session.getSessionOptions().getInt("AuthenticationMethod")) {
            case 0 : {
                // SASL is used when the server advertises it or supports wire version 3 or later
                if (session.saslMechanismSupported() || 3 <= session.getServerInfo().getMaxWireVersion()) {
                    // The SCRAM database falls back from AuthenticationDatabase to DatabaseName
                    // and then to "admin"; a null or an empty string counts as unset at each step.
                    String authDatabase = session.getSessionOptions().getString("AuthenticationDatabase");
                    if (authDatabase == null || authDatabase.length() == 0)
                        authDatabase = session.getSessionOptions().getString("DatabaseName");
                    if (authDatabase == null || authDatabase.length() == 0)
                        authDatabase = "admin";
                    return new SaslAuthCommand(new ScramMechanism(session, authDatabase), session, connection);
                }
                break;
            }

            case 17 : {
                return new SaslAuthCommand(new PlainMechanism(session), session, connection);
            }

            case 4 : {
                return new SaslAuthCommand(new GssapiMechanism(session), session, connection);
            }
        }
        return new CrAuthCommand(session, connection);
    }


    public abstract void authenticate(String database) throws PhoenixException;
}
