package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.HexCodec;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Signs a request by putting the signature into the query string ("X-Amz-Algorithm", "X-Amz-Credential", "X-Amz-Date", "X-Amz-Expires", "X-Amz-SignedHeaders" and "X-Amz-Signature").<br/>
 * It produces, via various steps, a string such as<br/>
 * <br/>
 * X-Amz-Algorithm=AWS4-HMAC-SHA256&amp;X-Amz-Credential=&lt;access key&gt;/20130524/us-east-1/s3/aws4_request&amp;X-Amz-Date=20130524T155935Z&amp;X-Amz-Expires=86400&amp;X-Amz-SignedHeaders=host&amp;X-Amz-Signature=&lt;hex signature&gt;			<br/>
 */
public class AwsPresignedUrlSigner extends AwsSigV4Base {

    public AwsPresignedUrlSigner(URI _endpoint, String _accessKey, String _region, String _service) {
        super(_endpoint, _accessKey, _region, _service);
    }

    /**
     * @param theHeaders     - headers of interest; Host is added to it
     * @param theQueryParams query string parameters, if any (eg what comes after the ? in the url); the X-Amz- parameters are added to it
     * @param theReqPayload  - a SHA256 hash of the request payload, or "UNSIGNED-PAYLOAD"
     * @return the AWS query string parameters to append to the uri as part of the presigned url (without the ? question mark)
     */
    public String buildPresignedQuery(Map<String, String> theHeaders,
                                      Map<String, String> theQueryParams,
                                      String theReqPayload,
                                      String theAccessKey,
                                      String theSecretKey) {

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");		// SimpleDateFormat is not thread-safe, which is why we create it here.
        dateFormat.setTimeZone(StringUtils.UTC);								        		// use UTC timezone
        String requestUTC = dateFormat.format(date); 									// eg 20211011T151235Z

        String headerHost = this.endpoint.getHost();               // the host name, separate from the rest of the authority component
        if (headerHost == null) {
            headerHost = this.endpoint.getAuthority();
        }
        int port = this.endpoint.getPort();
        if (port > 0) {
            headerHost = headerHost + ":" + Integer.toString(port);
        }

        // Adding to the map means Host is always a signed header, even when the caller passes an
        // empty map.
        theHeaders.put("Host", headerHost); 											// add more headers to the headermap

        String headerSignedNames = signedHeaderNames(theHeaders);			// does NOT need to be URI encoded
        String c_h = canonicalHeaders(theHeaders); 							// returns an EMPTY string if no headers

        // Prepare and calculate the signature bytes
        String dateStamp = requestUTC.substring( 0, 8);					//"YYYYMMDD"
        String credentialScope = dateStamp + "/" + this.service + "/" + this.region + "/" + TERMINATOR;

        // X-Amz-Signature is left out on purpose, because it is the result. Everything else put
        // here becomes part of the canonical query.
        theQueryParams.put("X-Amz-Algorithm", ALGORITHM_PREFIX + '-' + HMAC_ALGORITHM);
        theQueryParams.put("X-Amz-Credential", theAccessKey + "/" + credentialScope);
        theQueryParams.put("X-Amz-Date", requestUTC);
        theQueryParams.put("X-Amz-SignedHeaders", headerSignedNames);

        // X-Amz-Expires must already be in theQueryParams; it is signed here and read back below.
        String queryParams = canonicalQueryString(theQueryParams);     	// this can be empty
        // Build the canonical request
        String c_r = canonicalRequest(this.endpoint, this.accessKey, queryParams, headerSignedNames, c_h, theReqPayload);

        // Build the string to sign (STS)
        String sts = stringToSign(ALGORITHM_PREFIX, HMAC_ALGORITHM, requestUTC, credentialScope, c_r);

        // Derive the signing key from the secret and the scope, then sign
        byte[] dateKey = hmac(dateStamp, (ALGORITHM_PREFIX + theSecretKey).getBytes(), "HmacSHA256");
        byte[] scopedKey = hmac(this.service, dateKey, "HmacSHA256");
        // The key chain follows the credential scope order: date, service, region, terminator.
        byte[] signature = hmac(sts, hmac(TERMINATOR, hmac(this.region, scopedKey, "HmacSHA256"), "HmacSHA256"), "HmacSHA256");	// calculates the signature

        // Build query parameters string
        StringBuilder qpBuilder = new StringBuilder();

        // Only the six X-Amz parameters are returned. The caller must append any other query
        // parameters itself, since they were signed too.
        qpBuilder.append("X-Amz-Algorithm=" + theQueryParams.get("X-Amz-Algorithm"));
        qpBuilder.append("&X-Amz-Credential=" + theQueryParams.get("X-Amz-Credential"));
        qpBuilder.append("&X-Amz-Date=" + theQueryParams.get("X-Amz-Date"));
        // Without a caller-supplied X-Amz-Expires, this appends the text "null".
        qpBuilder.append("&X-Amz-Expires=" + theQueryParams.get("X-Amz-Expires"));
        qpBuilder.append("&X-Amz-SignedHeaders=" + theQueryParams.get("X-Amz-SignedHeaders"));
        qpBuilder.append("&X-Amz-Signature=" + HexCodec.toHexString(signature).toLowerCase());

        return qpBuilder.toString();
    }

}
