package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnectionProperties;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * SSL set-up from the connection properties: keyStore/keyStorePassword/keyPassword for the client
 * key, trustStore/trustStorePassword for the trusted servers (the JVM default when absent);
 * without validation every server certificate is accepted. hostNameInCertificate names the host
 * the certificate must match instead of the server name.
 */
public final class SslUtils {
    private SslUtils() {
    }

    public static SSLContext createSslContext(boolean checkCert, BaseConnectionProperties parms)
            throws GeneralSecurityException, IOException {
        return createSslContext(checkCert, parms.getProperties());
    }

    static SSLContext createSslContext(boolean checkCert, Properties p) throws GeneralSecurityException, IOException {
        KeyManager[] keyManagers = null;
        String keyStore = p.getProperty("KEYSTORE");
        if (keyStore != null && !keyStore.isEmpty()) {
            char[] storePassword = chars(p.getProperty("KEYSTOREPASSWORD"));
            String keyPassword = p.getProperty("KEYPASSWORD");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keyStore, storePassword), keyPassword == null ? storePassword : keyPassword.toCharArray());
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers;
        if (!checkCert) {
            trustManagers = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
        } else {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            String trustStore = p.getProperty("TRUSTSTORE");
            tmf.init(trustStore == null || trustStore.isEmpty() ? null
                    : load(trustStore, chars(p.getProperty("TRUSTSTOREPASSWORD"))));
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    private static char[] chars(String s) {
        return s == null ? null : s.toCharArray();
    }

    private static KeyStore load(String file, char[] password) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        return ks;
    }

    /** Fails with 1021 unless the server certificate names host (or hostNameInCertificate). */
    public static void verifyServerCertificate(SSLSession session, String host, BaseConnectionProperties parms)
            throws ConversionException, SSLPeerUnverifiedException {
        verifyServerCertificate(session, host, parms.getProperties());
    }

    static void verifyServerCertificate(SSLSession session, String host, Properties p)
            throws ConversionException, SSLPeerUnverifiedException {
        String expected = p.getProperty("HOSTNAMEINCERTIFICATE");
        if (expected == null || expected.isEmpty()) expected = host;
        Certificate[] chain = session.getPeerCertificates();
        X509Certificate cert = (X509Certificate) chain[0];
        try {
            if (cert.getSubjectAlternativeNames() != null) {
                for (List<?> san : cert.getSubjectAlternativeNames()) {
                    Integer type = (Integer) san.get(0);
                    if ((type == 2 || type == 7) && matches(san.get(1).toString(), expected)) return;
                }
            }
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN") && matches(rdn.getValue().toString(), expected)) return;
            }
        } catch (CertificateParsingException | InvalidNameException e) {
            throw new ConversionException(e, 1021, expected);
        }
        throw new ConversionException(1021, expected, true);
    }

    /** Case-insensitive, with a leading "*." matching one label. */
    static boolean matches(String pattern, String host) {
        String p = pattern.toLowerCase(Locale.ROOT);
        String h = host.toLowerCase(Locale.ROOT);
        if (p.startsWith("*.")) {
            int dot = h.indexOf('.');
            return dot > 0 && h.substring(dot).equals(p.substring(1));
        }
        return p.equals(h);
    }
}
