package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.util.Properties;

/**
 * The https socket factory of the HTTP client, set up from the connection options: Truststore and
 * TruststorePassword name the trusted certificates (else the JVM's), Keystore and KeystorePassword
 * the client's keys; ValidateServerCertificate=false trusts any server; hostNameInCertificate is
 * the name the certificate must carry instead of the host's; CryptoProtocolVersion lists the TLS
 * protocols allowed (separated by commas).
 */
public class SslSocketFactory extends SSLConnectionSocketFactory {

    public SslSocketFactory(Properties properties) {
        super(context(properties), protocols(properties), null, verifier(properties));
    }

    private static String get(Properties properties, String name) {
        for (String key : properties.stringPropertyNames()) {
            if (key.equalsIgnoreCase(name)) {
                String value = properties.getProperty(key);
                return value == null || value.trim().isEmpty() ? null : value.trim();
            }
        }
        return null;
    }

    private static boolean validate(Properties properties) {
        String value = get(properties, "ValidateServerCertificate");
        return value == null || !(value.equalsIgnoreCase("false") || value.equals("0"));
    }

    private static SSLContext context(Properties properties) {
        try {
            SSLContextBuilder builder = SSLContexts.custom();
            String trustStore = get(properties, "Truststore");
            if (!validate(properties)) {
                builder.loadTrustMaterial(TrustAllStrategy.INSTANCE);
            } else if (trustStore != null) {
                String password = get(properties, "TruststorePassword");
                builder.loadTrustMaterial(new File(trustStore), password == null ? null : password.toCharArray());
            }
            String keyStore = get(properties, "Keystore");
            if (keyStore != null) {
                String password = get(properties, "KeystorePassword");
                char[] chars = password == null ? new char[0] : password.toCharArray();
                builder.loadKeyMaterial(new File(keyStore), chars, chars);
            }
            return builder.build();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up TLS from the connection options: " + e.getMessage(), e);
        }
    }

    private static String[] protocols(Properties properties) {
        String value = get(properties, "CryptoProtocolVersion");
        return value == null ? null : value.split("\\s*,\\s*");
    }

    private static HostnameVerifier verifier(Properties properties) {
        if (!validate(properties)) {
            return NoopHostnameVerifier.INSTANCE;
        }
        String name = get(properties, "hostNameInCertificate");
        DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();
        return name == null ? verifier : (host, session) -> verifier.verify(name, session);
    }
}
