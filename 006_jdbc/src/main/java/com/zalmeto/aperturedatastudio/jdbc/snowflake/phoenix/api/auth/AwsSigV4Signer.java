package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the AWS Signature Version 4 signers: the canonical request, the string to sign and the
 * HMAC steps. Subclasses put the signature in a header or in the query string.
 */
public abstract class AwsSigV4Signer {

    protected final URI uri;
    protected final String httpMethod;
    protected final String serviceName;
    protected final String regionName;

    protected AwsSigV4Signer(URI uri, String httpMethod, String serviceName, String regionName) {
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.serviceName = serviceName;
        this.regionName = regionName;
    }

    /** Header names, lower case, sorted ignoring case and joined by ';'. */
    protected String getSignedHeaders(Map<String, String> headers) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(headers.keySet());
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(name.toLowerCase());
        }
        return sb.toString();
    }

    /** One "name:value\n" line per header in the same order, runs of white space made one space. */
    protected String getCanonicalHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return "";
        }
        Map<String, String> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        sorted.putAll(headers);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(e.getKey().toLowerCase().replaceAll("\\s+", " ")).append(':')
                    .append(e.getValue().trim().replaceAll("\\s+", " ")).append('\n');
        }
        return sb.toString();
    }

    /** The encoded parameters sorted by encoded name, as k=v&k=v; empty for none. */
    protected String getCanonicalizedQueryString(Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }
        SortedMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            sorted.put(uriEncode(p.getKey(), true), uriEncode(p.getValue(), true));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(p.getKey()).append('=').append(p.getValue());
        }
        return sb.toString();
    }

    /** Method, canonical path, query, headers, signed header names and payload hash, one per line. */
    protected String getCanonicalRequest(URI requestUri, String method, String query, String signedHeaders,
            String canonicalHeaders, String payloadHash) {
        return method + '\n' + canonicalPath(requestUri) + '\n' + query + '\n' + canonicalHeaders + '\n'
                + signedHeaders + '\n' + payloadHash;
    }

    /** "AWS4-HMAC-SHA256", the time, the credential scope and the hash of the canonical request. */
    protected String getStringToSign(String prefix, String algorithm, String dateTime, String scope,
            String canonicalRequest) {
        return prefix + '-' + algorithm + '\n' + dateTime + '\n' + scope + '\n'
                + HexCodec.toHex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8))).toLowerCase();
    }

    protected static byte[] hmac(String data, byte[] key, String algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String canonicalPath(URI requestUri) {
        String path = requestUri == null ? null : requestUri.getPath();
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String encoded = uriEncode(path, false);
        return encoded.startsWith("/") ? encoded : '/' + encoded;
    }

    /** RFC 3986 encoding: letters, digits, '_', '-', '~', '.' stay; '/' stays unless encodeSlash. */
    protected static String uriEncode(String input, boolean encodeSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : input.getBytes(StandardCharsets.UTF_8)) {
            char ch = (char) (b & 0xFF);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                    || ch == '_' || ch == '-' || ch == '~' || ch == '.' || (ch == '/' && !encodeSlash)) {
                sb.append(ch);
            } else {
                sb.append('%').append(HexCodec.HEX_DIGITS[(b >> 4) & 0xF]).append(HexCodec.HEX_DIGITS[b & 0xF]);
            }
        }
        return sb.toString();
    }
}
