/*
 * Builds the SPNEGO token for an HTTP Kerberos handshake. The target is named either by an
 * explicit service principal or by the host-based service HTTP@host. Kerberos credentials supplied
 * by HttpClient become the initiator credential; otherwise null is passed, so GSS-API uses its
 * default credential.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.impl.auth.SPNegoScheme;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * SPNEGO scheme that uses the given service principal, or the HTTP service of the host when none is given.
 */
public class KerberosSpnegoScheme extends SPNegoScheme {
    private final String servicePrincipal;
    private final boolean useCanonicalName;

    public KerberosSpnegoScheme(boolean stripPort, boolean useCanonicalName, String servicePrincipal) {
        super(stripPort, useCanonicalName);
        this.servicePrincipal = servicePrincipal;
        this.useCanonicalName = useCanonicalName;
    }

    @Override
    protected byte[] generateGSSToken(byte[] input, Oid oid, String authServer, Credentials credentials) throws GSSException {
        // A missing challenge token is replaced by an empty array, so initSecContext always gets a
        // valid array and length.
        if (input == null) {
            input = new byte[0];
        }
        GSSManager manager = this.getManager();
        GSSName serverName;
        // A non-empty principal is used as given, with a null name type. Only the host-based form
        // is canonicalised, and only when useCanonicalName is set.
        if (servicePrincipal != null && servicePrincipal.length() != 0) {
            serverName = manager.createName(servicePrincipal, null);
        } else {
            serverName = manager.createName("HTTP@" + authServer, GSSName.NT_HOSTBASED_SERVICE);
            if (useCanonicalName) {
                serverName = serverName.canonicalize(oid);
            }
        }
        GSSCredential gssCredential = null;
        if (credentials instanceof KerberosCredentials) gssCredential = ((KerberosCredentials) credentials).getGSSCredential();
        GSSContext ctx = manager.createContext(serverName, oid, gssCredential, GSSContext.DEFAULT_LIFETIME);
        ctx.requestMutualAuth(true);
        // Both mutual authentication and credential delegation are requested for every context
        // this method creates.
        ctx.requestCredDeleg(true);
        return ctx.initSecContext(input, 0, input.length);
    }
}
