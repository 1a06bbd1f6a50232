/*
 * Builds the Authorization header value for AWS Signature Version 4 when a request is signed
 * through its headers. The one method writes the current UTC time into x-amz-date and the Host
 * into the caller's header map, and that mutated map is what the caller reads x-amz-date back
 * from. It then canonicalises the request with the parent's helpers. The signing key is built by
 * chaining HMAC-SHA256 over the day, region, service and "aws4_request", and that key signs the
 * string-to-sign.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class AwsV4HeaderSigner extends AwsSigV4Signer {

    public AwsV4HeaderSigner(URI uriIn, String httpMethodIn, String serviceNameIn, String regionNameIn) {
        super(uriIn, httpMethodIn, serviceNameIn, regionNameIn);
    }

    public String computeHeaderAuthorization(Map<String, String> headers, Map<String, String> queryParams, String payloadHash, String accessKey, String secret) {
        Date date = new Date();
        // In UTC this gives 16 characters, yyyyMMdd'T'HHmmss'Z'; the first eight characters are
        // the day used in the credential scope.
        SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        formatDateTime.setTimeZone(StringUtils.UTC);
        String dateTime = formatDateTime.format(date);

        headers.put("x-amz-date", dateTime);
        String host = uri.getHost();
        if (host == null) {
            host = uri.getAuthority();
        }
        // The port is added only when one is explicit, so the signed Host matches what the URI
        // carries.
        int port = uri.getPort();
        if (port > 0) {
            host += ":" + port;
        }
        headers.put("Host", host);
        String signedHeaders = getSignedHeaders(headers);
        String canonicalHeaders = getCanonicalHeaders(headers);

        String canonicalizedQueryString = this.getCanonicalizedQueryString(queryParams);
        String canonicalURL = getCanonicalRequest(uri, httpMethod, canonicalizedQueryString, signedHeaders, canonicalHeaders, payloadHash);

        String date2 = dateTime.substring(0, 8);
        // With region eu-west-1 and service s3, the scope is "<day>/eu-west-1/s3/aws4_request".
        String theString = date2 + "/" + this.regionName + "/" + this.serviceName + "/" + "aws4_request";
        String stringToSign = getStringToSign("AWS4", "HMAC-SHA256", dateTime, theString, canonicalURL);

        // The secret is turned into bytes with the platform's default charset.
        byte[] signingKey = hmac(date2, ("AWS4" + secret).getBytes(), "HmacSHA256");
        byte[] signingKey2 = hmac(this.regionName, signingKey, "HmacSHA256");
        byte[] signingKey3 = hmac(this.serviceName, signingKey2, "HmacSHA256");
        byte[] signingKey4 = hmac("aws4_request", signingKey3, "HmacSHA256");

        byte[] signature = hmac(stringToSign, signingKey4, "HmacSHA256");

        String credential = "Credential=" + accessKey + "/" + theString;
        String signed = "SignedHeaders=" + signedHeaders;
        String signature2 = "Signature=" + HexCodec.toHex(signature).toLowerCase();
        // The result looks like "AWS4-HMAC-SHA256 Credential=<key>/<scope>, SignedHeaders=<list>,
        // Signature=<hex>".
        return "AWS4-HMAC-SHA256 " + credential + ", " + signed + ", " + signature2;
    }


}
