package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.util.CryptoContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * The security layer negotiated by a SASL login, over either a Kerberos context (GSSAPI done by
 * hand) or a javax.security.sasl client (DIGEST-MD5). getQop is 1 for authentication only, 2 for
 * integrity and 4 for confidentiality; above 1 every frame is wrapped.
 */
public class SaslQopWrapper {
    /** Plaintext bytes per wrapped frame when the mechanism names none. */
    private static final int DEFAULT_RAW_SEND_SIZE = 65536;

    private final GSSContext gssContext;
    private final SaslClient saslClient;

    public SaslQopWrapper(CryptoContext context) {
        this.gssContext = context.getGSSContext();
        this.saslClient = null;
    }

    public SaslQopWrapper(SaslClient client) {
        this.gssContext = null;
        this.saslClient = client;
    }

    public int getQop() {
        if (gssContext != null) {
            return gssContext.getConfState() ? 4 : gssContext.getIntegState() ? 2 : 1;
        }
        Object qop = saslClient.getNegotiatedProperty(Sasl.QOP);
        if ("auth-conf".equals(qop)) return 4;
        if ("auth-int".equals(qop)) return 2;
        return 1;
    }

    /** The most plaintext bytes one wrap may take. */
    public int getRawSendSize() {
        if (gssContext != null) {
            try {
                return gssContext.getWrapSizeLimit(0, gssContext.getConfState(), DEFAULT_RAW_SEND_SIZE);
            } catch (GSSException e) {
                return DEFAULT_RAW_SEND_SIZE;
            }
        }
        Object size = saslClient.getNegotiatedProperty(Sasl.RAW_SEND_SIZE);
        return size == null ? DEFAULT_RAW_SEND_SIZE : Integer.parseInt(size.toString());
    }

    public byte[] wrap2(byte[] data, int offset, int length) throws GSSException, SaslException {
        if (gssContext != null) {
            return gssContext.wrap(data, offset, length, new MessageProp(0, gssContext.getConfState()));
        }
        return saslClient.wrap(data, offset, length);
    }

    public byte[] unwrap2(byte[] data, int offset, int length) throws GSSException, SaslException {
        if (gssContext != null) {
            return gssContext.unwrap(data, offset, length, new MessageProp(0, false));
        }
        return saslClient.unwrap(data, offset, length);
    }
}
