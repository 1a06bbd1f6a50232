/*
 * Runs a two-round SCRAM exchange through a ScramAuthenticator, choosing SHA-256 or SHA-1 when
 * constructed. initialize must run before the first getPayload: it resets both step counters and
 * builds the authenticator from the User and Password session options. Calls then alternate
 * between getPayload (client-first, then client-final) and processResponse (server-first, then
 * server-final), and each method advances its own counter.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.HexEncoder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ScramAuthenticator;

import java.nio.charset.StandardCharsets;

/**
 * SCRAM-SHA-1 and SCRAM-SHA-256 SASL mechansim implementations.
 */
public class ScramMechanism implements SaslMechanism {
    private MongoDBSession session;
    private ScramAuthenticator scramAuthenticator;
    /**
     * Counts getPayload calls: 1 yields the client-first message, 2 the client-final message, and
     * any later call returns null.
     */
    private int payloadStep = 1;
    /**
     * Counts processResponse calls apart from payloadStep; from the third call onward status stays
     * -1, so the response is reported as a failure.
     */
    private int responseStep = 1;
    private String errorMessage;
    private String mechanismName; // initialized based on the server's results & SHA support.
    boolean useSha256 = false;
    String authenticationDatabase = null;

    public ScramMechanism(MongoDBSession session, String authenticationDatabase) {
        this.session = session;
        // Use SHA-256 if the server advertises it, else decide by the wire version.
        this.useSha256 = session.anySaslSupportedMechanisms() ?
            session.isSaslMechanismSupported("SCRAM-SHA-256") : session.getServerInfo().getMaxWireVersion() >= 7;

        // Example: a server that lists only SCRAM-SHA-1 gets SHA-1 even at wire version 8, while a
        // server that lists no mechanisms gets SHA-256 from wire version 7 upward.
        if (useSha256) {
            mechanismName = "SCRAM-SHA-256";
        } else {
            mechanismName = "SCRAM-SHA-1";
        }

        this.authenticationDatabase = authenticationDatabase;
    }

    @Override
    public String getName() {
        return mechanismName;
    }

    @Override
    public void initialize() throws LoadException {
        // Resetting the counters lets the same instance start a new exchange; without it, a second
        // attempt would get only null payloads.
        payloadStep = 1;
        responseStep = 1;

        String user = session.getSessionOptions().getString("User");
        String pswd = new String(session.getSessionOptions().getCharArray("Password"));
        String alg = session.getOptions().getString("SecureRandomAlgorithm");

        if (useSha256) {
            this.scramAuthenticator = new ScramAuthenticator(user, pswd, ScramAuthenticator.HashAlgorithm.SHA256, 32, alg);
        } else {
            // SCRAM-SHA-1 uses the MD5 digest of "user:mongo:password" as the password
            byte[] d = ScramAuthenticator.md5((user + ":mongo:" + pswd).getBytes(StandardCharsets.UTF_8));
            // The 16 MD5 bytes become 32 lowercase hex characters, and that string is what the
            // authenticator uses as the password.
            String digestedPswd = HexEncoder.toHex(d,  d.length).toLowerCase();

            this.scramAuthenticator = new ScramAuthenticator(user, digestedPswd,
                ScramAuthenticator.HashAlgorithm.SHA1, 32, alg);
        }

    }

    @Override
    public byte[] getPayload() throws LoadException {
        byte[] payload = null;
        switch (payloadStep++) {
            case 1: {
                payload = scramAuthenticator.getClientFirstMessage();
                break;
            }
            case 2: {
                payload = scramAuthenticator.getClientFinalMessage();
                break;
            }
            default: break;
        }
        return payload;
    }

    @Override
    public boolean processResponse(byte[] response) throws LoadException {
        String processedResponse = null;
        if (null != response) {
            try {
                // A decoding failure ends the exchange with the decoder's message; a null response
                // skips decoding and passes null on to the authenticator.
                processedResponse = session.getTransliterator().decode(response, 0, response.length);
            } catch (LoadException ge) {
                errorMessage = ge.getMessage();
                return false;
            }
        }

        int status = -1;
        switch (responseStep++) {
            case 1: {
                scramAuthenticator.processServerFirstMessage(processedResponse);
                // Round one reports success unless processing the server-first message throws.
                status = 0;
                break;
            }
            case 2: {
                status = scramAuthenticator.processServerFinalMessage(processedResponse);
                break;
            }
            default: break;
        }

        // Only a negative status counts as failure, so any zero or positive result from round two
        // means success.
        if (0 > status) {
            return false;
        }

        return true;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }
}
