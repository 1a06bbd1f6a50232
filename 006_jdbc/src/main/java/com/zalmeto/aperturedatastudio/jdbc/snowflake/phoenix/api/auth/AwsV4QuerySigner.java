/*
 * Builds the query string for an AWS Signature Version 4 presigned URL. The one method adds Host
 * to the caller's header map and adds the algorithm, credential, date and signed-header names to
 * the caller's query map before the request is canonicalised, so all of them are covered by the
 * signature. It then signs with the same HMAC-SHA256 key chain that the header signer uses.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class AwsV4QuerySigner extends AwsSigV4Signer {

    public AwsV4QuerySigner(URI uriIn, String httpMethodIn, String serviceNameIn, String regionNameIn) {
        super(uriIn, httpMethodIn, serviceNameIn, regionNameIn);
    }

    /**
     * X-Amz-Expires must already be in queryParams, as signRequestQuery puts it there; otherwise
     * the text "null" is written. Other caller parameters are signed but left out of the returned
     * string, so the caller must append them itself.
     */
    public String buildPresignedQuery(Map<String, String> headers, Map<String, String> queryParams, String payloadHash, String accessKey, String secret) {
        Date date = new Date();
        SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        formatDateTime.setTimeZone(StringUtils.UTC);
        String dateTime = formatDateTime.format(date);

        String host = uri.getHost();
        if (host == null) {
            host = uri.getAuthority();
        }
        int port = uri.getPort();
        if (port > 0) {
            host += ":" + port;
        }
        headers.put("Host", host);
        String signedHeaders = getSignedHeaders(headers);
        String canonicalHeaders = getCanonicalHeaders(headers);

        String date2 = dateTime.substring(0, 8);
        String theString = date2 + "/" + this.regionName + "/" + this.serviceName + "/" + "aws4_request";

        queryParams.put("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
        queryParams.put("X-Amz-Credential", accessKey + "/" + theString);
        queryParams.put("X-Amz-Date", dateTime);
        queryParams.put("X-Amz-SignedHeaders", signedHeaders);

        // X-Amz-Signature is not in the map at this point, so it is left out of what gets signed.
        String canonicalizedQueryString = this.getCanonicalizedQueryString(queryParams);
        String canonicalURL = getCanonicalRequest(uri, httpMethod, canonicalizedQueryString, signedHeaders, canonicalHeaders, payloadHash);
        String stringToSign = getStringToSign("AWS4", "HMAC-SHA256", dateTime, theString, canonicalURL);

        byte[] signingKey = hmac(date2, ("AWS4" + secret).getBytes(), "HmacSHA256");
        byte[] signingKey2 = hmac(this.regionName, signingKey, "HmacSHA256");
        byte[] signingKey3 = hmac(this.serviceName, signingKey2, "HmacSHA256");
        byte[] signingKey4 = hmac("aws4_request", signingKey3, "HmacSHA256");

        byte[] signature = hmac(stringToSign, signingKey4, "HmacSHA256");

        // The six parameters are always written in this fixed order, and their values are joined
        // without URL-encoding.
        StringBuilder out = new StringBuilder();
        out.append("X-Amz-Algorithm" + "=" + queryParams.get("X-Amz-Algorithm"));
        out.append("&X-Amz-Credential" + "=" + queryParams.get("X-Amz-Credential"));
        out.append("&X-Amz-Date" + "=" + queryParams.get("X-Amz-Date"));
        out.append("&X-Amz-Expires" + "=" + queryParams.get("X-Amz-Expires"));
        out.append("&X-Amz-SignedHeaders" + "=" + queryParams.get("X-Amz-SignedHeaders"));
        out.append("&X-Amz-Signature" + "=" + HexCodec.toHex(signature).toLowerCase());
        return out.toString();
    }

}
