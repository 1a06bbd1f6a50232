package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A Kerberos security context for one service principal: login() obtains the caller's credentials
 * through the JAAS configuration entry, then tokens are exchanged with the server. After the
 * context is established, processToken answers the SASL GSSAPI security-layer offer (RFC 4752).
 */
public class CryptoContext {
    /** Largest message the client accepts under a security layer. */
    private static final int MAX_RECEIVE = 0xFFFFFF;

    private final String servicePrincipalName;
    private final String loginConfigName;
    private final Oid mechanism;
    private Subject subject;
    private LoginContext loginContext;
    private GSSContext context;
    private GSSCredential credential;

    public CryptoContext(String servicePrincipalName, String loginConfigName, Oid mechanism) {
        this.servicePrincipalName = servicePrincipalName;
        this.loginConfigName = loginConfigName;
        this.mechanism = mechanism;
    }

    /** JAAS login, then the caller's credential and a context towards the service. */
    public void login() throws ConversionException {
        try {
            loginContext = new LoginContext(loginConfigName);
            loginContext.login();
            subject = loginContext.getSubject();
            doAs(() -> {
                GSSManager manager = GSSManager.getInstance();
                credential = manager.createCredential(null, GSSCredential.DEFAULT_LIFETIME, mechanism,
                        GSSCredential.INITIATE_ONLY);
                GSSName server = manager.createName(servicePrincipalName, GSSName.NT_HOSTBASED_SERVICE);
                context = manager.createContext(server, mechanism, credential, GSSContext.DEFAULT_LIFETIME);
                context.requestMutualAuth(true);
                return null;
            });
        } catch (LoginException e) {
            throw new ConversionException(e, 1072);
        }
    }

    private <T> T doAs(PrivilegedExceptionAction<T> action) throws ConversionException {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw new ConversionException(e.getException(), 1072);
        }
    }

    /** The context after login(). */
    public GSSContext getGSSContext() {
        return context;
    }

    /** The caller's credential after login(). */
    public GSSCredential getGSSCredential() {
        return credential;
    }

    /** The next context token for the server's token (null for the first). */
    public byte[] initSecContext(byte[] token) throws ConversionException {
        GSSContext ctx = getGSSContext();
        byte[] in = token == null ? new byte[0] : token;
        return doAs(() -> {
            byte[] out = ctx.initSecContext(in, 0, in.length);
            return out == null ? new byte[0] : out;
        });
    }

    public byte[] initToken(byte[] token) throws ConversionException {
        return initSecContext(token);
    }

    /**
     * Answers one server token: while the context is not established the token continues it;
     * afterwards it is the wrapped security-layer offer, answered with the strongest layer both
     * sides allow (mask: 1 none, 2 integrity, 4 confidentiality) that the context was asked for.
     */
    public byte[] processToken(byte[] token, int length, int mask) throws ConversionException {
        GSSContext ctx = getGSSContext();
        if (!ctx.isEstablished()) {
            byte[] in = new byte[length];
            System.arraycopy(token, 0, in, 0, length);
            return initSecContext(in);
        }
        try {
            byte[] offer = ctx.unwrap(token, 0, length, new MessageProp(0, false));
            int offered = offer.length > 0 ? offer[0] & mask : 1;
            int layer;
            if ((offered & 4) != 0 && ctx.getConfState()) layer = 4;
            else if ((offered & 2) != 0 && ctx.getIntegState()) layer = 2;
            else layer = 1;
            byte[] answer = { (byte) layer, (byte) (MAX_RECEIVE >> 16), (byte) (MAX_RECEIVE >> 8), (byte) MAX_RECEIVE };
            return ctx.wrap(answer, 0, answer.length, new MessageProp(0, false));
        } catch (GSSException e) {
            throw new ConversionException(e, 1072);
        }
    }

    public void cleanup() throws ConversionException {
        try {
            if (context != null) context.dispose();
            if (credential != null) credential.dispose();
            if (loginContext != null) loginContext.logout();
        } catch (GSSException | LoginException e) {
            throw new ConversionException(e, 1072);
        } finally {
            context = null;
            credential = null;
            loginContext = null;
        }
    }
}
