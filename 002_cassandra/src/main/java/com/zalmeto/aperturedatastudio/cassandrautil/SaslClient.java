package com.zalmeto.aperturedatastudio.cassandrautil;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Map;

/**
 * A Kerberos (GSSAPI) SASL client that logs in through a JAAS configuration entry and runs each
 * step as the logged-in subject.
 */
public class SaslClient {
    private final String service;
    private final String host;
    private final String loginConfigName;
    private LoginContext login;
    private Subject subject;
    private javax.security.sasl.SaslClient client;
    private String principal;

    SaslClient(String service, String host, String loginConfigName) {
        this.service = service;
        this.host = host;
        this.loginConfigName = loginConfigName;
    }

    public void login() throws CassandraException {
        try {
            login = new LoginContext(loginConfigName);
            login.login();
            subject = login.getSubject();
            client = as(() -> Sasl.createSaslClient(new String[] {"GSSAPI"}, null, service, host,
                    Map.of(Sasl.QOP, "auth"), null));
        } catch (LoginException e) {
            throw new CassandraException(e.getMessage(), e);
        }
    }

    public byte[] initialToken(byte[] challenge) throws CassandraException {
        return as(() -> client.evaluateChallenge(challenge == null ? new byte[0] : challenge));
    }

    /**
     * Answers a server challenge of the given length.
     */
    public byte[] respond(byte[] challenge, int length, int qop) throws CassandraException {
        return as(() -> client.evaluateChallenge(Arrays.copyOf(challenge, length)));
    }

    private KerberosPrincipal kerberosPrincipal() {
        return subject.getPrincipals(KerberosPrincipal.class).iterator().next();
    }

    public String getUserName() {
        String name = kerberosPrincipal().getName();
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(0, at);
    }

    public String getRealm() {
        return kerberosPrincipal().getRealm();
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void dispose() throws CassandraException {
        try {
            if (client != null)
                client.dispose();
            if (login != null)
                login.logout();
        } catch (SaslException | LoginException e) {
            throw new CassandraException(e.getMessage(), e);
        }
    }

    private <T> T as(PrivilegedExceptionAction<T> action) throws CassandraException {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw new CassandraException(e.getException().getMessage(), e.getException());
        }
    }
}
