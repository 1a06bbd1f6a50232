package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** Kerberos contexts towards a service principal, for the socket (GSSAPI) and HTTP (SPNEGO) logins. */
public final class KerberosUtils {
    private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";
    private static final String SPNEGO = "1.3.6.1.5.5.2";

    private KerberosUtils() {
    }

    /** A Kerberos v5 context, not yet logged in. */
    public static CryptoContext createContext(String servicePrincipalName, String loginConfigName) throws ConversionException {
        return new CryptoContext(servicePrincipalName, loginConfigName, oid(KERBEROS_V5));
    }

    /** A logged-in Kerberos v5 context whose credential the HTTP client delegates. */
    public static CryptoContext openCredentialContext(String servicePrincipalName, String loginConfigName) throws ConversionException {
        CryptoContext c = createContext(servicePrincipalName, loginConfigName);
        c.login();
        return c;
    }

    /** A logged-in SPNEGO context for a Negotiate header. */
    public static CryptoContext openSpnegoContext(String servicePrincipalName, String loginConfigName) throws ConversionException {
        CryptoContext c = new CryptoContext(servicePrincipalName, loginConfigName, oid(SPNEGO));
        c.login();
        return c;
    }

    private static Oid oid(String s) throws ConversionException {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new ConversionException(e, 1072);
        }
    }
}
