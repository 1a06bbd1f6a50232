/*
 * Adds AWS Signature Version 4 credentials to HTTP requests whose host ends in ".amazonaws.com"
 * and leaves requests to every other host unchanged. setHttpHeaders chooses the style from the URI
 * scheme. Plain http to an S3 host gets signed headers through signRequestHeaders, and https gets
 * a presigned query string through signRequestQuery. Both paths read the region, rewrite the host
 * to include it, and pass the rewritten URI to a signer object. The header path also hashes the
 * request body first, and may swap a one-shot entity for a replayable copy. Nothing is kept
 * between calls: keys are read from the caller's connection options each time.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.DigestProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AwsRequestSigner extends BasicAuthenticator {

    public AwsRequestSigner(String name, String loginUrl, String checkUrl, String[] loginOptionNames, String[] optionNames) {
        super(name, loginUrl, "Authorization", loginOptionNames, optionNames);
    }

    /**
     * Neither a user name nor a password is demanded, because keys come from the AccessKey and
     * SecretKey options when the request is signed; the https path falls back to User and Password
     * only when both keys are empty.
     */
    @Override
    public boolean requiresUsername() {
        return false;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    @Override
    public void setHttpHeaders(AuthContext caller, HttpRequestBase method, CommandType comandType) {
        URI uri = method.getURI();
        String hostname = uri.getHost();
        // getHost can be null when the authority does not parse as a server name, so the raw
        // authority is used for the suffix test instead.
        if (hostname == null) {
            hostname = uri.getAuthority();
        }
        // For example, a request to "example.com" returns here with no Authorization header added.
        if (hostname == null || (!hostname.endsWith(".amazonaws.com"))) {
            return;
        }
        ConnectionOptions opts = caller.getOptions();
        String accessKey = new String(opts.getChars("AccessKey"));
        String secret = new String(opts.getChars("SecretKey"));

        // A null scheme is mapped to "" because a switch on a null String throws. Any other
        // scheme, and http to a host not ending in ".s3.amazonaws.com", leaves the request
        // unsigned.
        switch (method.getURI().getScheme() == null ? "" : method.getURI().getScheme()) {
        case "http":
            if (hostname.endsWith(".s3.amazonaws.com")) {
                // Headers Method
                signRequestHeaders(caller, method, accessKey, secret);
            }
            break;
        case "https":
            // Query Parameters Method
            signRequestQuery(caller, method, accessKey, secret);
            break;
        }
    }

    /**
     * Uses a '.' separator, so in region eu-west-1 "bucket.s3.amazonaws.com" becomes
     * "bucket.s3.eu-west-1.amazonaws.com". The body hash must be set as a header before the
     * x-amz-* headers are collected, so that it is part of the signed set.
     */
    void signRequestHeaders(AuthContext caller, HttpRequestBase method, String accessKey, String secret) {
        ConnectionOptions opts = caller.getOptions();
        String region = getRegion(opts);
        URI dialURI = rewriteHostForRegion(region, method.getURI(), '.');

        try {
            // Rebuilding with a null fragment drops any fragment. The multi-argument URI
            // constructor also quotes characters that are illegal in each component.
            dialURI = new URI(dialURI.getScheme(), dialURI.getAuthority(), dialURI.getPath(), dialURI.getQuery(), null);

            System.out.println(dialURI);
        } catch (URISyntaxException e) {
            throw PhoenixErrorFactory.createUriSyntaxError(e);
        }

        method.setURI(dialURI);

        // Locale.US keeps the day and month names in English whatever the default locale is. The
        // time zone is the JVM default, written as a numeric offset.
        String date = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US)
            .format(System.currentTimeMillis());
        if (method.getFirstHeader("Content-Type") == null) {
            method.setHeader(new BasicHeader("Content-Type", "application/octet-stream"));
        }
        AwsV4HeaderSigner signer = new AwsV4HeaderSigner(dialURI, method.getMethod(), "s3", getRegion(opts));
        String hash = computePayloadHash(method);
        // At this point the payload is hashed, and re-added if it's not repeatable.
        if (!hash.isEmpty()) {
            method.setHeader("x-amz-content-sha256", hash);
        }

        // copy all the x-amz-* headers and send them to the signing method
        Map<String, String> headers = new HashMap<String, String>();
        // The map is passed on to the signer, which adds x-amz-date and Host to it. x-amz-date is
        // then read back from this same map below.
        for (Header h : method.getAllHeaders()) {
            // The prefix test ignores case, but the keys keep the case in which they were sent.
            if (h.getName().toLowerCase().startsWith("x-amz-")) {
                headers.put(h.getName(), h.getValue());
            }
        }

        String authorization = signer.computeHeaderAuthorization(headers, parseQueryParams(dialURI), hash, accessKey, secret);
        // x-amz-date is copied from the signer's map so that it matches the timestamp inside the
        // signature. The Date header is formatted separately and is not signed.
        method.setHeader("x-amz-date", headers.get("x-amz-date"));
        method.setHeader("Date", date);
        method.setHeader("Authorization", authorization);
    }

    void signRequestQuery(AuthContext caller, HttpRequestBase method, String accessKey, String secret) {
        ConnectionOptions opts = caller.getOptions();
        // The fallback applies only when both keys are empty; if just one is empty, both given
        // values are kept.
        if (StringUtils.isEmpty(accessKey) && StringUtils.isEmpty(secret)) {
            accessKey = opts.getString("User");
            secret = new String(opts.getChars("Password"));
        }
        String region = getRegion(opts);
        // A '-' separator turns "s3.amazonaws.com" in eu-west-1 into "s3-eu-west-1.amazonaws.com".
        URI dialURI = rewriteHostForRegion(region, method.getURI(), '-');

        String service = opts.getString("ServiceName");
        if (StringUtils.isEmpty(service)) {
            service = "s3"; // S3 is the default
        }
        service = service.toLowerCase();

        Map<String, String> queryParams = parseQueryParams(dialURI);
        // 7 × 24 × 60 × 60 = 604800 seconds, so the presigned URL is valid for seven days.
        queryParams.put("X-Amz-Expires", "" + (7 * 24 * 60 * 60));

        // This map starts empty; the signer adds only Host, so Host is the only signed header.
        HashMap<String, String> headers = new HashMap<String, String>();
        // Signed with the request's actual method and an unsigned payload, whatever the request's
        // body.
        AwsV4QuerySigner signer = new AwsV4QuerySigner(dialURI, method.getMethod(), service, region);
        String text = signer.buildPresignedQuery(headers, queryParams, "UNSIGNED-PAYLOAD", accessKey, secret);

        // The presigned parameters come first and the original query is appended after them. "a=1"
        // becomes "X-Amz-Algorithm=…&X-Amz-Signature=…&a=1", while a null or empty query adds
        // nothing.
        String originalQuery = dialURI.getQuery();
        if (originalQuery == null) {
            originalQuery = "";
        } else if (!originalQuery.isEmpty()) {
            originalQuery = '&' + originalQuery;
        }
        try {
            dialURI = new URI(dialURI.getScheme(), dialURI.getAuthority(), dialURI.getPath(), text + originalQuery, null);
        } catch (URISyntaxException e) {
            throw PhoenixErrorFactory.createUriSyntaxError(e);
        }
        method.setURI(dialURI);
    }

    /**
     * An unset or empty Region gives "us-east-1". Lowercasing makes "EU-West-1" give "eu-west-1"
     * in both the host and the credential scope.
     */
    String getRegion(ConnectionOptions opts) {
        String region = opts.getString("Region");
        if (StringUtils.isEmpty(region)) {
            region = "us-east-1";
        }
        return region.toLowerCase();
    }

    /**
     * Leaves the URI unchanged for us-east-1. Otherwise it cuts the 14 characters of
     * ".amazonaws.com" and inserts the separator and region. This relies on getHost being non-null
     * and ending in that suffix, as setHttpHeaders checks. An explicit port is added back because
     * the authority is rebuilt, and any fragment is dropped.
     */
    URI rewriteHostForRegion(String region, URI dialURI, char sep) {
        if (!region.equals("us-east-1")) {
            String hostname = dialURI.getHost();
            // Remove the ".amazonaws.com", and add in the region and re-append the .amazonaws.com
            hostname = hostname.substring(0, hostname.length() - 14) + sep + region + ".amazonaws.com";
            if (dialURI.getPort() > 0) {
                hostname += ":" + dialURI.getPort();
            }
            try {
                dialURI = new URI(dialURI.getScheme(), hostname, dialURI.getPath(), dialURI.getQuery(), null);
            } catch (URISyntaxException e) {
                throw PhoenixErrorFactory.createUriSyntaxError(e);
            }
        }
        return dialURI;
    }


    /**
     * Reads the decoded query and splits each pair at the first '=', so "a=b=c" maps "a" to "b=c",
     * and "flag" maps to "". With duplicate keys, the last one wins.
     */
    Map<String, String> parseQueryParams(URI dialURI) {
        Map<String, String> queryParams = new HashMap<String, String>();
        String rawQuery = dialURI.getQuery();
        if (rawQuery != null) {
            for (String chunk : rawQuery.split("&")) {
                int index = chunk.indexOf('=');
                if (index == -1) {
                    queryParams.put(chunk, "");
                } else {
                    queryParams.put(chunk.substring(0, index), chunk.substring(index + 1));
                }
            }
        }
        return queryParams;
    }

    /**
     * Reads the whole body into memory and returns the lowercase hex SHA-256 of it. A request that
     * cannot carry a body, or has no entity, is hashed as zero bytes. A read failure is raised as
     * error 9609 with the argument "SHA-256", and a missing digest algorithm as error 9937.
     */
    String computePayloadHash(HttpRequestBase method) {
        byte[] payload = new byte[0];
        if (method instanceof HttpEntityEnclosingRequestBase) {
            HttpEntity entity = ((HttpEntityEnclosingRequestBase)method).getEntity();
            if (entity != null) {
                try (InputStream str = entity.getContent()) {
                    payload = StringUtils.readAll(str, null);
                } catch (UnsupportedOperationException | IOException e) {
                    throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger)null, e, 9609, new Object[]{ "SHA-256" });
                }
                // A non-repeatable entity is now used up. It is replaced by a byte-array copy that
                // keeps the original content encoding and type, so the request can still send its
                // body.
                if (!entity.isRepeatable()) {
                    // The entity is not repeatable and we've consumed it.
                    ByteArrayEntity replacement = new ByteArrayEntity(payload);
                    if (entity.getContentEncoding() != null) {
                        replacement.setContentEncoding(entity.getContentEncoding());
                    }
                    if (entity.getContentType() != null) {
                        replacement.setContentType(entity.getContentType());
                    }
                    ((HttpEntityEnclosingRequest)method).setEntity(replacement);
                }
            }
        }
        try {
            return HexCodec.toHex(DigestProvider.SHA256.newDigest().digest(payload)).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw PhoenixErrorFactory.createErrorWithCause((AsyncLogger)null, e, 9937);
        }
    }

}
