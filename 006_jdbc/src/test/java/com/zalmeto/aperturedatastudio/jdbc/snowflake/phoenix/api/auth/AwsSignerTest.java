package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AwsSignerTest {

    private static final String EMPTY_HASH = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    @Test
    void headerSignatureCoversHostAndDate() {
        URI uri = URI.create("https://bucket.s3.example.test:8443/folder/a%20b.csv");
        Map<String, String> headers = new HashMap<>();
        AwsV4HeaderSigner signer = new AwsV4HeaderSigner(uri, "GET", "s3", "us-east-1");
        String auth = signer.computeHeaderAuthorization(headers, new HashMap<>(), EMPTY_HASH, "AKID", "secret1");

        assertEquals("bucket.s3.example.test:8443", headers.get("Host"));
        String date = headers.get("x-amz-date");
        Matcher m = Pattern.compile("AWS4-HMAC-SHA256 Credential=AKID/(\\d{8})/us-east-1/s3/aws4_request, "
                + "SignedHeaders=host;x-amz-date, Signature=([0-9a-f]{64})").matcher(auth);
        assertTrue(m.matches(), auth);
        assertEquals(date.substring(0, 8), m.group(1));

        String other = new AwsV4HeaderSigner(uri, "GET", "s3", "us-east-1")
                .computeHeaderAuthorization(new HashMap<>(), new HashMap<>(), EMPTY_HASH, "AKID", "secret2");
        assertNotEquals(m.group(2), other.substring(other.lastIndexOf('=') + 1));
    }

    @Test
    void presignedQueryListsTheSignedParameters() {
        Map<String, String> query = new HashMap<>();
        query.put("X-Amz-Expires", "300");
        String q = new AwsV4QuerySigner(URI.create("https://host.example.test/k"), "GET", "s3", "eu-west-1")
                .buildPresignedQuery(new HashMap<>(), query, "UNSIGNED-PAYLOAD", "AKID", "secret");
        assertTrue(q.matches("X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Credential=AKID/\\d{8}/eu-west-1/s3/aws4_request"
                + "&X-Amz-Date=\\d{8}T\\d{6}Z&X-Amz-Expires=300&X-Amz-SignedHeaders=host&X-Amz-Signature=[0-9a-f]{64}"), q);
    }

    @Test
    void targetPrefixNamesTheMethod() {
        AuthSpec post = new AuthSpec("POST:https://login.example.test/token");
        assertEquals(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ExecutionState.POST, post.scheme);
        assertEquals("https://login.example.test/token", post.target);
        AuthSpec plain = new AuthSpec("https://login.example.test/token");
        assertNull(plain.scheme);
        assertEquals("https://login.example.test/token", plain.target);
    }
}
