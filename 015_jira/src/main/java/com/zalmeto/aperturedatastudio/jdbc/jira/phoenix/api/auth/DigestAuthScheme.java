/*
 * Implements HTTP Digest in two phases. First, handleResponse reads the WWW-Authenticate header of
 * the first 401 response into the challenge fields and creates a fresh cnonce. After that,
 * applyAuth computes a new Authorization value for every non-LOGIN request, incrementing
 * nonceCount each time. clearToken empties the challenge so the next 401 is parsed again.
 * acquireToken does nothing because all state comes from the server's challenge.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.HexFormatter;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.util.DigestProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * {@link AuthScheme} implementation for HTTP Digest.
 */

public class DigestAuthScheme implements AuthScheme {
    private final String name;
    private final String prefix;
    private final String headerName;
    /**
     * A non-null realm marks the challenge as parsed. It gates header building in applyAuth and
     * stops handleResponse from parsing again.
     */
    private String realm;
    private String nonce;
    private String cnonce;
    private String qop;
    private String algorithm;
    private String opaque;
    /**
     * Starts at 0 and is pre-incremented in applyAuth, so the first signed request uses count 1.
     */
    private int nonceCount;

    public DigestAuthScheme(String name, String prefix, String headerName) {
        this.name = name;
        this.prefix = prefix;
        this.headerName = headerName;
    }

    @Deprecated
    public DigestAuthScheme(String name, String prefix, String headerName, String loginUri) {
        this(name, prefix, headerName);
    }

    @Override
    public AuthType getType() {
        return AuthType.Digest;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String[] getPropertyNames() {
        return DEFAULT_PROPERTIES;
    }

    @Override
    public boolean isPreemptive() {
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void acquireToken(AuthInfoBuilder h) {
    }

    @Override
    public void renewToken(AuthInfoBuilder h) {
        this.acquireToken(h);
    }

    @Override
    public void clearToken(AuthInfoBuilder h) {
        this.realm = null;
        this.algorithm = null;
        this.qop = null;
        this.nonce = null;
        this.cnonce = null;
        this.opaque = null;
        this.nonceCount = 0;
    }

    @Override
    public boolean isTokenMissing() {
        // Always false; readiness is tracked by realm instead.
        return false;
    }

    @Override
    public void applyAuth(AuthInfoBuilder h, HttpRequestBase request, RequestType type) {
        // Requests are signed only after a challenge has been parsed, and never when the type is
        // LOGIN.
        if (type != RequestType.LOGIN && this.realm != null) {
            PropertySet options = h.getOptions();
            // The counter is incremented before the header is built, so every call uses a new
            // count.
            String token = buildDigestHeader(this.getPrefix(), options.getString("User"), this.realm, options.getChars("Password"), this.algorithm, this.nonce, request, this.qop, this.cnonce, ++this.nonceCount, this.opaque);
            request.setHeader(this.getHeaderName(), token);
        }

    }

    /**
     * Lower-cases the hex string that StringUtils.toHexDigest returns, so every hash in the header
     * has the same case.
     */
    static String md5Hex(CharSequence buffer) {
        return StringUtils.toHexDigest(buffer).toLowerCase();
    }

    /**
     * Computes HA1 from user:realm:password and HA2 from method:uri, with a body hash added for
     * auth-int. The response is the hash of A1:nonce[:nc:cnonce:qop]:HA2. It then assembles the
     * quoted header fields after the prefix.
     */
    static String buildDigestHeader(String prefix, String user, String realm, char[] pass, String algorithm, String nonce, HttpRequestBase request, String qop, String cnonce, int nonceCount, String opaque) {
        StringBuilder sb = new StringBuilder();
        // The path plus the query, e.g. /rest/api?x=1. This same string is hashed and sent as uri.
        String uri = request.getURI().getPath();
        if (request.getURI().getQuery() != null) {
            uri = uri + '?' + request.getURI().getQuery();
        }

        sb.append(user).append(':').append(realm).append(':').append(pass);
        String ha1 = md5Hex(sb);
        String a1 = null;
        // A blank algorithm or MD5 uses HA1 directly. MD5-sess rehashes it as HA1:nonce:cnonce.
        if (!StringUtils.isBlank(algorithm) && !"MD5".equalsIgnoreCase(algorithm)) {
            if ("MD5-sess".equalsIgnoreCase(algorithm)) {
                sb.setLength(0);
                sb.append(ha1).append(':').append(nonce).append(':').append(cnonce);
                a1 = md5Hex(sb);
            }
        } else {
            a1 = ha1;
        }

        String ha2 = null;
        sb.setLength(0);
        sb.append(request.getMethod()).append(':').append(uri);
        // auth-int adds ':' and the hex hash of the request body to the HA2 input.
        if ("auth-int".equalsIgnoreCase(qop)) {
            sb.append(':');
            if (request instanceof HttpEntityEnclosingRequestBase) {
                HttpEntity entity = ((HttpEntityEnclosingRequestBase)request).getEntity();
                if (entity != null) {
                    // Reading the content consumes it, so only a repeatable entity can be hashed
                    // and still be sent.
                    if (!entity.isRepeatable()) {
                        throw ApiException.create(9922, new Object[]{entity.getClass()});
                    }

                    InputStream in = null;

                    try {
                        in = entity.getContent();
                        byte[] enityDigest = DigestProvider.getMd5().digest(StringUtils.readFully(in, null));
                        // BigInteger(1, ...) treats the bytes as positive. %032x pads to 32
                        // digits, so a digest that starts with byte 0x0a keeps its leading "0a".
                        sb.append(String.format("%032x", new java.math.BigInteger(1, enityDigest)));
                    } catch (UnsupportedOperationException e) {
                        throw ApiException.create((LogBuilder)null, (Throwable)e, 9922, new Object[]{entity.getClass()});
                    } catch (IOException e) {
                        throw ApiException.create(e, entity.getClass().toString());
                    } catch (NoSuchAlgorithmException e) {
                        throw ApiException.create((LogBuilder)null, (Throwable)e, 9922, new Object[]{entity.getClass()});
                    } finally {
                        // The stream is closed on every path, including the error paths above.
                        StringUtils.closeQuietly(in);
                    }
                }
            }
        }

        ha2 = md5Hex(sb);
        sb.setLength(0);
        sb.append(a1).append(':').append(nonce).append(':');
        // The nc, cnonce and qop parts enter the hash only for auth or auth-int. nc uses the same
        // HexFormatter text that the header's nc field uses.
        if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop)) {
            sb.append(HexFormatter.toPaddedHex(nonceCount, 16, 8).toLowerCase()).append(':').append(cnonce).append(':').append(qop).append(':');
        }

        sb.append(ha2);
        String digest = md5Hex(sb);
        sb.setLength(0);
        sb.append(prefix);
        // A space is added only if missing. "Digest" becomes "Digest username=...", while "Digest
        // " is left as it is.
        if (sb.charAt(sb.length() - 1) != ' ') {
            sb.append(' ');
        }

        sb.append("username=\"").append(user);
        sb.append("\", realm=\"").append(realm);
        sb.append("\", nonce=\"").append(nonce);
        sb.append("\", uri=\"").append(uri);
        // If no algorithm was offered, the header states MD5, matching the blank-algorithm branch
        // above.
        sb.append("\", algorithm=\"").append(algorithm == null ? "MD5" : algorithm).append('"');
        // qop, nc and cnonce are written only when the challenge carried a qop.
        if (!StringUtils.isBlank(qop)) {
            sb.append(", qop=").append(qop);
            sb.append(", nc=").append(HexFormatter.toPaddedHex(nonceCount, 16, 8).toLowerCase());
            sb.append(", cnonce=\"").append(cnonce).append('"');
        }

        sb.append(", response=\"").append(digest).append("\"");
        if (opaque != null) {
            sb.append(", opaque=\"").append(opaque).append('"');
        }
        return sb.toString();
    }

    @Override
    public void handleResponse(HttpResponse response, RequestType type) {
        // Only the first 401 is parsed while realm is null. Later 401s are ignored until
        // clearToken resets realm.
        if (response.getStatusLine().getStatusCode() == 401 && this.realm == null) {
            Header wwwAuthHdr = response.getFirstHeader("WWW-Authenticate");
            if (wwwAuthHdr == null) {
                return;
            }

            this.algorithm = null;
            this.nonce = null;
            this.opaque = null;
            this.qop = null;
            this.realm = null;
            // A UUID string has 36 characters; removing its 4 dashes leaves a 32-character hex
            // cnonce.
            this.cnonce = UUID.randomUUID().toString().replace("-", "");
            this.nonceCount = 0;

            String name;
            for(HeaderElement element : wwwAuthHdr.getElements()) {
                name = element.getName();
                // The first element's name carries the scheme word, e.g. "Digest realm". Removing
                // the 6 characters of "Digest" and trimming gives "realm".
                if (name.startsWith("Digest")) {
                    name = name.substring(6).trim();
                }

                // Names not listed here are ignored.
                switch (name) {
                    case "realm":
                        this.realm = element.getValue();
                        break;
                    case "qop":
                        this.qop = selectQop(element.getValue());
                        break;
                    case "nonce":
                        this.nonce = element.getValue();
                        break;
                    case "algorithm":
                        this.algorithm = element.getValue();
                        break;
                    case "opaque":
                        this.opaque = element.getValue();
                }
            }

        }
    }

    /**
     * Prefers auth over auth-int and trims each option. For example, "auth-int, auth" gives "auth"
     * and "auth-int" gives "auth-int". If neither is listed, the whole raw value is returned
     * unchanged.
     */
    private static String selectQop(String value) {
        if (value == null) {
            return null;
        }
        String chosen = value;
        for (String option : value.split(",")) {
            String o = option.trim();
            if ("auth".equalsIgnoreCase(o)) {
                return o;
            }
            if ("auth-int".equalsIgnoreCase(o)) {
                chosen = o;
            }
        }
        return chosen;
    }

    public String getPrefix() {
        // A null prefix falls back to "Digest ".
        return this.prefix == null ? "Digest " : this.prefix;
    }

    public String getHeaderName() {
        return this.headerName == null ? "Authorization" : this.headerName;
    }
}
