package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * The client side of a Kerberos (GSS-API) SASL exchange: JAAS login under the configured entry,
 * context tokens until the context is established, then the SASL security-layer reply (RFC 4752)
 * that names the user.
 */
public class KerberosClient
{
    private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

    private final String servicePrincipalName;
    private final String loginConfigName;
    private LoginContext loginContext;
    private Subject subject;
    private GSSContext context;
    private String userPrincipal;

    KerberosClient(String servicePrincipalName, String loginConfigName)
    {
        this.servicePrincipalName = servicePrincipalName;
        this.loginConfigName = loginConfigName;
    }

    public void login() throws LoadException
    {
        try {
            loginContext = new LoginContext(loginConfigName);
            loginContext.login();
            subject = loginContext.getSubject();
            GSSManager manager = GSSManager.getInstance();
            // "mongodb/host" as a host-based service name "mongodb@host".
            GSSName server = manager.createName(servicePrincipalName.replaceFirst("/", "@"), GSSName.NT_HOSTBASED_SERVICE);
            context = manager.createContext(server, new Oid(KERBEROS_V5), null, GSSContext.DEFAULT_LIFETIME);
            context.requestMutualAuth(true);
        } catch (LoginException | GSSException e) {
            throw new LoadException(1040, "Kerberos login failed: " + e.getMessage());
        }
    }

    /** The first context token; input is a token from the server, or null to start. */
    public byte[] initialToken(byte[] input) throws LoadException
    {
        byte[] in = input == null ? new byte[0] : input;
        return doAs(() -> context.initSecContext(in, 0, in.length));
    }

    /**
     * The reply to a server challenge: the next context token while the context is being set up,
     * afterwards the wrapped security-layer answer (no layer, maxSize bytes, then the user).
     */
    public byte[] processChallenge(byte[] challenge, int length, int maxSizeHighByte) throws LoadException
    {
        if (!context.isEstablished()) {
            return doAs(() -> context.initSecContext(challenge, 0, length));
        }
        return doAs(() -> {
            context.unwrap(challenge, 0, length, new MessageProp(0, false));
            byte[] user = userPrincipal == null ? new byte[0] : userPrincipal.getBytes(StandardCharsets.UTF_8);
            byte[] reply = new byte[4 + user.length];
            reply[0] = 1;
            reply[1] = (byte) maxSizeHighByte;
            System.arraycopy(user, 0, reply, 4, user.length);
            return context.wrap(reply, 0, reply.length, new MessageProp(0, false));
        });
    }

    public String getUsername()
    {
        String name = principalName();
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(0, at);
    }

    public String getRealm()
    {
        String name = principalName();
        int at = name.indexOf('@');
        return at < 0 ? "" : name.substring(at + 1);
    }

    public void setUserPrincipal(String userPrincipal)
    {
        this.userPrincipal = userPrincipal;
    }

    public void cleanup() throws LoadException
    {
        try {
            if (context != null) context.dispose();
            if (loginContext != null) loginContext.logout();
        } catch (GSSException | LoginException e) {
            throw new LoadException(1040, e.getMessage());
        }
    }

    private String principalName()
    {
        for (KerberosPrincipal p : subject.getPrincipals(KerberosPrincipal.class)) {
            return p.getName();
        }
        return "";
    }

    private byte[] doAs(PrivilegedExceptionAction<byte[]> action) throws LoadException
    {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw new LoadException(1040, "Kerberos exchange failed: " + e.getException().getMessage());
        }
    }
}
