/*
 * Supplies KerberosSpnegoScheme instances that all carry the configured service principal, with
 * port stripping on and canonical host names off.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import org.apache.http.auth.AuthScheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class KerberosSpnegoSchemeFactory extends SPNegoSchemeFactory {
    private final String servicePrincipal;

    public KerberosSpnegoSchemeFactory(String servicePrincipal) {
        super(true, false);
        this.servicePrincipal = servicePrincipal;
    }

    /**
     * Both factory entry points build a new scheme on each call, so no handshake state is shared
     * between authentications.
     */
    @Override
    public AuthScheme create(HttpContext context) {
        return new KerberosSpnegoScheme(this.isStripPort(), this.isUseCanonicalHostname(), servicePrincipal);
    }

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new KerberosSpnegoScheme(this.isStripPort(), this.isUseCanonicalHostname(), servicePrincipal);
    }
}
