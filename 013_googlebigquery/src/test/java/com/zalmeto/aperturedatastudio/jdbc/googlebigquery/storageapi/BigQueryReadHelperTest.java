package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import org.junit.jupiter.api.Test;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Credentials for the Storage Read client; no request is made.
 */
class BigQueryReadHelperTest {

    private static ConnectionProperties serviceAccount(String keyFile, String keyContent) {
        Properties p = new Properties();
        p.setProperty("authenticationMethod", "serviceaccount");
        p.setProperty("ServiceAccountEmail", "reader@example.iam.gserviceaccount.com");
        p.setProperty("ServiceAccountPrivateKey", keyFile);
        p.setProperty("ServiceAccountKeyContent", keyContent);
        return new ConnectionProperties(p);
    }

    @Test
    void inlineServiceAccountKeyIsUsed() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // As in the private_key field of a key file read as text: line breaks written as \n.
        String pem = ("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n").replace("\n", "\\n");
        BigQueryReadHelper helper = new BigQueryReadHelper(null);
        try (BigQueryReadClient client = helper.getClient(serviceAccount("", pem))) {
            assertEquals("reader@example.iam.gserviceaccount.com", ((ServiceAccountCredentials) helper.credentials).getClientEmail());
            // The client is made once per helper.
            assertTrue(client == helper.getClient(serviceAccount("", "")));
        }
    }

    @Test
    void keyErrorsNameTheFileButNeverTheKeyText() {
        DriverException inline = assertThrows(DriverException.class,
                () -> new BigQueryReadHelper(null).getClient(serviceAccount("", "not-a-key-SECRET")));
        assertEquals(10609, inline.getCode());
        assertFalse(inline.getMessage().contains("SECRET"), inline.getMessage());

        DriverException file = assertThrows(DriverException.class,
                () -> new BigQueryReadHelper(null).getClient(serviceAccount("/nonexistent/key.json", "")));
        assertEquals(10607, file.getCode());
        assertTrue(file.getMessage().contains("/nonexistent/key.json"), file.getMessage());
    }
}
