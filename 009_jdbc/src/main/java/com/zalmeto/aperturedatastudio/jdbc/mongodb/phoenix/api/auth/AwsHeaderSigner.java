package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.HexCodec;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Signs a request with an "Authorization" header.<br/>
 * It produces, via various steps, a header value such as<br/>
 * <br/>
 * AWS4-HMAC-SHA256 Credential=&lt;access key&gt;/20130524/us-east-1/s3/aws4_request, SignedHeaders=host;x-amz-date, Signature=&lt;hex signature&gt;		<br/>
 */
public class AwsHeaderSigner extends AwsSigV4Base {

    public AwsHeaderSigner(URI _endpoint, String _accessKey, String _region, String _service) {
        super(_endpoint, _accessKey, _region, _service);
    }

    /**
     * @param theHeaders     - the x-amz- headers of the request; x-amz-date and Host are added to it
     * @param theQueryParams query string parameters, if any (eg what comes after the ? in the url)
     * @param theReqPayload  - the hex SHA256 hash of the request payload (may be empty)
     * @return the AWS sigv4-format Authorization header value to be used in the request
     */
    public String buildAuthorizationHeader(Map<String, String> theHeaders,
                                           Map<String, String> theQueryParams,
                                           String theReqPayload,
                                           String theUserName,
                                           String theUserSecret) {

        // Both x-amz-date and Host go into the caller's map, so the caller can read back the
        // signed date.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");		// SimpleDateFormat is not thread-safe, which is why we create it here.
        dateFormat.setTimeZone(StringUtils.UTC);								        // use UTC timezone
        String requestUTC = dateFormat.format(date);									// eg 20211011T151235Z

        theHeaders.put("x-amz-date", requestUTC);								// YYYYMMDD'T'HHMMSS'Z'
        String headerHost = this.endpoint.getHost();									// host name without the port e.g. 'localhost'
        if (headerHost == null) {
            headerHost = this.endpoint.getAuthority();
        }
        // getPort is -1 when the URI has no port, so nothing is appended; with 8080 the value
        // becomes "localhost:8080".
        int port = this.endpoint.getPort();
        if (port > 0) {
            headerHost = headerHost + ":" + port;
        }
        // Host must be in the map before the names and canonical headers are derived, so that it
        // is signed.
        theHeaders.put("Host", headerHost);										   			// inserts the hostname including the port, if any

        String headerNames = signedHeaderNames(theHeaders);					                // does not need to be URI encoded
        String c_h = canonicalHeaders(theHeaders);
        String queryParams = canonicalQueryString(theQueryParams);			                // returns an empty string if no parameters

        // Build the canonical request
        String c_r = canonicalRequest(this.endpoint,
                this.accessKey,
                queryParams,
                headerNames,
                c_h,
                theReqPayload);

        // Build string to sign (STS)
        String dateStamp = requestUTC.substring(0, 8);					//"YYYYMMDD"
        // Example: "20211011/" followed by the service, the region and "aws4_request".
        String credentialScope = dateStamp + "/" + this.service + "/" + this.region + "/" + TERMINATOR;
        String sts = stringToSign(ALGORITHM_PREFIX, HMAC_ALGORITHM, requestUTC, credentialScope, c_r);

        // Derive the signing key from the secret and the scope, then sign
        byte[] dateKey = hmac(dateStamp, (ALGORITHM_PREFIX + theUserSecret).getBytes(), "HmacSHA256");
        // Each HMAC keys the next one, in the same order as the scope components: date, service,
        // region, terminator. Reordering the steps changes the key.
        byte[] scopedKey = hmac(this.service, dateKey, "HmacSHA256");
        byte[] signature = hmac(sts, hmac(TERMINATOR, hmac(this.region, scopedKey, "HmacSHA256"), "HmacSHA256"), "HmacSHA256");	//signature obtained

        String credentialParam = "Credential=" + theUserName + "/" + credentialScope;
        String signedHeadersParam = "SignedHeaders=" + headerNames;

        // The hex is lowercased to match the lowercase hashes used in the string to sign.
        String signatureParam = "Signature=" + HexCodec.toHexString(signature).toLowerCase();
        return ALGORITHM_PREFIX + "-" + HMAC_ALGORITHM + " " + credentialParam + ", " + signedHeadersParam + ", " + signatureParam;
    }


}
