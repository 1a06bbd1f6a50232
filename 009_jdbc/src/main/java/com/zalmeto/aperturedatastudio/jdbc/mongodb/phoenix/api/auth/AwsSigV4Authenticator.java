/*
 * Signs outgoing HTTP requests with AWS Signature Version 4 when the host ends in .amazonaws.com,
 * and leaves every other request untouched. setHttpHeaders reads the AccessKey and SecretKey
 * options and branches on the scheme. Plain http to an .s3.amazonaws.com host gets an
 * Authorization header through AwsHeaderSigner. https gets a presigned query string through
 * AwsPresignedUrlSigner. Both paths rewrite the host for the configured region, parse the existing
 * query into a map for the canonical request, and replace the request URI. The header path also
 * hashes the body, buffering a one-shot entity so it can still be sent.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.CryptoProviders;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Signs requests whose host ends with '.amazonaws.com' using AWS Signature Version 4
 */
public class AwsSigV4Authenticator extends BasicAuthenticator {

    public AwsSigV4Authenticator(String name, String urlOptionName, String userHeaderName, String[] loginParamNames, String[] optionNames) {
        super(name, urlOptionName, "Authorization", loginParamNames, optionNames);
    }

    @Override
    public boolean requiresUsername() {
        // Credentials come from the AccessKey and SecretKey options, or, on the https path, from
        // User and Password when both keys are empty.
        return false;			//we do not require a username
    }

    @Override
    public boolean requiresPassword() {
        return false;			//we do not require a password
    }

    /**
     * Determine if we have an AWS endpoint and then sign the request (query string for https, Authorization header for http to S3)
     */
    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType) {
        URI uri = request.getURI();
        String host = uri.getHost();
        // getHost returns null for a URI whose authority is not a parsable server name, so the raw
        // authority is checked instead.
        if (host == null) {
            host = uri.getAuthority();
        }
        // Any other host, or none at all, returns without touching the request.
        if ((host == null) || ! host.endsWith(".amazonaws.com")) {		// MUST end with that
            return;
        }
        ConnectionOptions options = context.getOptions();
        String accKey = new String(options.getChars("AccessKey"));      // the access key is like a username
        String secKey = new String(options.getChars("SecretKey"));

        // Objects.toString turns a null scheme into the empty string so the switch never sees
        // null; schemes other than http and https are left unsigned.
        switch(Objects.toString(request.getURI().getScheme(), "")) {
            case "http":
                if (host.endsWith(".s3.amazonaws.com"))         // plain http is only signed for S3, using the Authorization header
                    signS3Request(context, request, accKey, secKey);
                break;
            case "https":
                signAwsRequest(context, request, accKey, secKey);
                break;
        }
    }

    /**
     * Signs a request to an unsecured (http) .s3.amazonaws.com host with an Authorization header, after moving the URI to the configured region.
     */
    void signS3Request(AuthContext context, HttpRequestBase request, String accKey, String secKey) {
        ConnectionOptions options = context.getOptions();

        URI uri = request.getURI();
        String region = getRegion(options);
        // S3 hosts take a dot before the region, e.g. bucket.s3.amazonaws.com in eu-west-1 becomes
        // bucket.s3.eu-west-1.amazonaws.com.
        URI reqUri = buildRegionalUri(region, uri, '.');
        try {
            // Rebuilding the URI from its parts drops any fragment from the URI that is signed and
            // sent.
            uri = new URI(reqUri.getScheme(),
                    reqUri.getAuthority(),
                    reqUri.getPath(), reqUri.getQuery(),	null /* fragment */);
            System.out.println(uri);
        } catch (URISyntaxException use) {
            throw ExceptionFactory.uriSyntaxException(use);
        }
        request.setURI(uri);
        // Formats the Date header value; Locale.US keeps the day and month names in English
        // whatever the JVM locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);  //Mon, 09 Jan 2017 10:02:15 +0000
        String dateStr = sdf.format(System.currentTimeMillis());

        // Only set when the caller supplied none; an existing Content-Type is kept.
        if (request.getFirstHeader("Content-Type") == null) {
            request.setHeader(new BasicHeader("Content-Type", "application/octet-stream"));
        }
        AwsHeaderSigner awsSigner = new AwsHeaderSigner(uri, request.getMethod(), "s3", getRegion(options));

        // Hashing reads the body, and payloadHash swaps in a buffered copy of a one-shot entity so
        // it can still be sent afterwards.
        String reqPayLoadHash = payloadHash(request);
        if (!reqPayLoadHash.isEmpty())
            request.setHeader("x-amz-content-sha256", reqPayLoadHash);

        // Only x-amz- headers go to the signer, which adds x-amz-date and Host; together they form
        // the SignedHeaders list.
        Map<String, String> hdrs = new HashMap<String, String>();
        for (Header h : request.getAllHeaders()) {
            if (h.getName().toLowerCase().startsWith("x-amz-"))
                hdrs.put(h.getName(), h.getValue());
        }
        Map<String, String> qps = parseQueryParams(uri);
        String sigHdr = awsSigner.buildAuthorizationHeader(hdrs,
                qps,
                reqPayLoadHash,
                accKey,
                secKey);
        // The signer generated x-amz-date inside hdrs; copying it onto the request keeps the sent
        // timestamp equal to the signed one.
        request.setHeader("x-amz-date", hdrs.get("x-amz-date"));
        request.setHeader("Date", dateStr);
        request.setHeader("Authorization", sigHdr);
    }

    /**
     * Presigns the request by putting the signature into its query string
     */
    void signAwsRequest(AuthContext context, HttpRequestBase request, String accKey, String secKey) {
        ConnectionOptions options = context.getOptions();
        /* use USER and PASSWORD when no access key and secret key are given */
        if (StringUtils.isNullOrEmpty(accKey) && StringUtils.isNullOrEmpty(secKey)) {
            String u0 = options.getString("User");
            accKey = u0;
            String p0 = new String(options.getChars("Password"));
            secKey = p0;
        }

        String region = getRegion(options);
        URI uri = request.getURI();
        // Presigned hosts take a hyphen instead, e.g. bucket.s3.amazonaws.com in eu-west-1 becomes
        // bucket.s3-eu-west-1.amazonaws.com.
        URI reqUri = buildRegionalUri(region, uri, '-');
        // ServiceName defaults to s3 when unset or empty and is lower-cased.
        String svc = options.getString("ServiceName");
        if (StringUtils.isNullOrEmpty(svc))
            svc = "s3";
        svc = svc.toLowerCase();

        // The existing query parameters become part of the signed canonical query; the
        // X-Amz-Expires added next is 604800 seconds, which is seven days.
        Map<String, String> queryParams = parseQueryParams(reqUri);

        //Add expires parameter (in seconds)
        queryParams.put("X-Amz-Expires", "" + 604800);

        // The header map starts empty, so Host is the only signed header on this path.
        Map<String, String> headers = new HashMap<String, String>();
        AwsPresignedUrlSigner asv4PresignedUrlSigner = new AwsPresignedUrlSigner(reqUri, request.getMethod(), svc, region);

        // The payload is declared UNSIGNED-PAYLOAD, so the body is never read or hashed here.
        String qs = asv4PresignedUrlSigner.buildPresignedQuery(headers,
                queryParams,
                "UNSIGNED-PAYLOAD",
                accKey,
                secKey);

        // The generated X-Amz parameters come first and the original query follows after an
        // ampersand, e.g. qs + "&a=1"; with no original query nothing is appended.
        String origQS = reqUri.getQuery();
        if (origQS == null) {
            origQS = "";
        }
        else if (!origQS.isEmpty()) {
            origQS = "&" + origQS;
        }
        try {
            uri = new URI(reqUri.getScheme(),
                    reqUri.getAuthority(),
                    reqUri.getPath(),
                    qs + origQS,
                    null /* fragment */);
        } catch (URISyntaxException use) {
            throw ExceptionFactory.uriSyntaxException(use);
        }
        request.setURI(uri);
    }

    /**
     * Defaults to us-east-1 when the Region option is unset or empty, and is lower-cased so the
     * us-east-1 comparison in buildRegionalUri matches regardless of case.
     */
    String getRegion(ConnectionOptions options) {
        String region = options.getString("Region");
        if (StringUtils.isNullOrEmpty(region))
            region = "us-east-1";
        region = region.toLowerCase();
        return region;
    }

    URI buildRegionalUri(String theRegion, URI theRootUri, char theSep) {
        // For us-east-1 the URI is returned as given; any other region is spliced into the host.
        if (!theRegion.equals("us-east-1")) {
            String host = theRootUri.getHost();
            // 14 is the length of ".amazonaws.com", so that suffix is cut off and rebuilt with the
            // separator and region in front of it.
            host = host.substring(0, host.length() - 14) + theSep + theRegion + ".amazonaws.com";
            // getPort is -1 when the URI has no explicit port, so only a given port is carried
            // over.
            if (theRootUri.getPort() > 0)
                host += ":" + theRootUri.getPort();
            try {
                return new URI(theRootUri.getScheme(),
                        host,
                        theRootUri.getPath(),
                        theRootUri.getQuery(),    null);
            } catch (URISyntaxException use) {
                throw ExceptionFactory.uriSyntaxException(use);
            }
        }
        else
            return theRootUri;
    }

    /**
     * Splits the query on & and at the first =, e.g. a=1&b&c=x=y gives a→1, b→empty, c→x=y. A
     * repeated key keeps its last value, and a URI with no query gives an empty map.
     */
    Map<String, String> parseQueryParams(URI theUri) {
        Map<String, String> queryWithoutFilters = new HashMap<String, String>();
        String qs = theUri.getQuery();
        if (qs != null) {
            for (String p : qs.split("&")) {
                int pos = p.indexOf('=');
                if (pos == -1)
                    queryWithoutFilters.put(p, "");
                else
                    queryWithoutFilters.put(p.substring(0, pos), p.substring(pos+1));
            }
        }
        return queryWithoutFilters;
    }

    /**
     * Returns the lowercase hex SHA-256 hash of the request entity (of no bytes if there is none). <br/>
     * A non-repeatable entity is replaced by a buffered copy, since reading it consumes it.
     */
    String payloadHash(HttpRequestBase theRequest) {
        byte[] bts = new byte[0];
        if (theRequest instanceof HttpEntityEnclosingRequestBase) {
            HttpEntity ent = ((HttpEntityEnclosingRequestBase) theRequest).getEntity();
            if (ent != null) {
                try (InputStream in = ent.getContent()) {
                    bts = StringUtils.readBytes(in, null);
                } catch (UnsupportedOperationException | IOException e) {
                    // A failed read surfaces as a driver exception carrying the algorithm name.
                    throw ExceptionFactory.newException(null, e, 9609, new Object[]{"SHA-256"});
                }
                // The buffered copy keeps the original content encoding and content type, so the
                // request is sent with the same entity headers.
                if (!ent.isRepeatable()) {
                    ByteArrayEntity bae = new ByteArrayEntity(bts);
                    if (ent.getContentEncoding() != null) {
                        bae.setContentEncoding(ent.getContentEncoding());
                    }
                    if (ent.getContentType() != null) {
                        bae.setContentType(ent.getContentType());
                    }
                    ((HttpEntityEnclosingRequest) theRequest).setEntity(bae);
                }
            }
        }
        try {
            // SigV4 expects the payload hash in lower-case hex; e.g. an empty body yields
            // e3b0c442….
            return HexCodec.toHexString(CryptoProviders.SHA_256.createDigest().digest(bts)).toLowerCase();
        } catch (NoSuchAlgorithmException nsae) {
            throw ExceptionFactory.newException(null, nsae, 9937);
        }
    }
}
