/*
 * Implements HTTP Digest authentication as a challenge-driven exchange. authenticate does nothing;
 * instead examineHttpResponse reads the WWW-Authenticate challenge of a 401 response into realm,
 * nonce, qop, algorithm and opaque and creates a client nonce. From then on setHttpHeaders asks
 * buildDigestHeader for a freshly hashed Authorization value on each non-login request,
 * incrementing the nonce count each time. Until a challenge arrives realm is null and requests go
 * out without the header; close clears all challenge state so the next 401 is parsed again.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumberUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * HTTP Digest authentication. Note that the hash algorithms must be compatible with java.security.MessageDigest.
 */
public class DigestAuthenticator implements Authenticator {

    private final String name;
    /** If not null, the prefix for the Authorization header value instead of "Digest ". */
    private final String prefix;
    /** If not null, the name to use for Authorization header instead of "Authorization". */
    private final String headerName;
    /**
     * The realm, nonce and possibly other related information needed to generate the Authorization header.
     */
    private String realm;
    private String nonce;
    private String cnonce;
    private String qop;
    private String algorithm;
    private String opaque;
    /**
     * Incremented before each use, so the first header after a challenge carries count 1; reset to
     * 0 whenever a new challenge is parsed or close runs.
     */
    private int nonceCount;

    /**
     * The authenticatorPrefix argument is discarded.
     */
    @Deprecated
    public DigestAuthenticator(String name, String prefix, String headerName, String authenticatorPrefix) {
        this(name, prefix, headerName);
    }

    public DigestAuthenticator(String name, String prefix, String headerName) {
        this.name = name;
        this.prefix = prefix;
        this.headerName = headerName;
    }

    @Override
    public AuthType getType() {
        return AuthType.Digest;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getOptionNames() {
        return userPasswordOptionNames;
    }

    @Override
    public boolean requiresUsername() {
        return true;
    }

    @Override
    public boolean requiresPassword() {
        return true;
    }

    @Override
    public void authenticate(AuthContext context) {
        // Nothing to do here; the challenge is read in examineHttpResponse.
    }

    @Override
    public void reauthenticate(AuthContext context) {
        authenticate(context);
    }

    @Override
    public void close(AuthContext context) {
        realm = null;
        algorithm = null;
        qop = null;
        nonce = null;
        cnonce = null;
        opaque = null;
        nonceCount = 0;
    }

    @Override
    public boolean authenticationPending() {
        // Always false: no state is built in authenticate, since all of it comes from responses.
        return false;
    }

    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType) {
        if (requestType != RequestType.LOGIN) {
            // A null realm means no challenge has been parsed yet, so the request is left
            // unchanged.
            if (realm != null) {
                ConnectionOptions options = context.getOptions();
                // User and Password are read from the options on each call, so changed options
                // take effect on the next request without a new challenge.
                String headerValue = buildDigestHeader(getPrefix(), options.getString("User"), realm, options.getChars("Password"), algorithm, nonce, request,
                        qop, cnonce, ++nonceCount, opaque);
                request.setHeader(getHeaderName(), headerValue);
            }
        }
    }

    /**
     * Resets the digester so no earlier input leaks into this hash, then renders each digest byte
     * as two lowercase hex characters; an MD5 digest of 16 bytes gives 32 characters.
     */
    static String hexDigest(MessageDigest digester, CharSequence message) {
        digester.reset();
        byte[] abyte0 = StringUtils.getBytes(message);
        byte[] abyte1 = digester.digest(abyte0);
        char[] hex = new char[abyte1.length * 2];
        HexCodec.encodeToChars(abyte1, 0, hex, 0, abyte1.length);
        return new String(hex).toLowerCase();
    }

    /**
     * Creates part of an HTTP Digest Authenticate header response. Note that the MD5 algorithm is the default if <code>algorithm</code> is <code>null</code> or empty
     * string.
     *
     * @param prefix The prefix, ending in <code>'&nbsp;'</code>.
     * @param username The username.
     * @param realm The realm.
     * @param password The char form of the password.
     * @param algorithm Either a hash algorithm compatible with {@link java.security.MessageDigest#getInstance(String)}, or <code>null</code> or the empty
     * string for MD5.
     * @param nonce The nonce.
     * @param request The HTTP request.
     * @param qop The quality of protection, which is usually <code>"auth"</code>.
     * @param cnonce The client nonce.
     * @param noceCount The nonce count.
     * @param opaque The opaque.
     */
    static String buildDigestHeader(String prefix, String username, String realm, char[] password, String algorithm, String nonce, HttpRequestBase request,
            String qop, String cnonce, int noceCount, String opaque) {
        StringBuilder buf = new StringBuilder();

        // The same path and query string is hashed into the second hash and sent as uri, so the
        // server can recompute the same value, e.g. /api/items?id=7.
        String path = request.getURI().getPath();
        if (request.getURI().getQuery() != null) {
            path = path + '?' + request.getURI().getQuery();
        }

        if (algorithm == null || algorithm.isEmpty()) {
            algorithm = "MD5";
        }
        MessageDigest digester;
        try {
            // A "-sess" suffix, matched case-insensitively, is removed before the lookup, so
            // "MD5-sess" asks MessageDigest for "MD5"; an unknown name raises error 9922.
            digester = MessageDigest.getInstance(algorithm.toLowerCase().endsWith("-sess") ? algorithm.substring(0, algorithm.length() - 5) : algorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw ExceptionFactory.newException(null, nsae, 9922, new Object[] { algorithm, "authentication" });
        }
        // The session flag is taken from the full name before algorithm is cut back to its base
        // name, which is the name the header then reports.
        boolean sess = algorithm.toLowerCase().endsWith("-sess");
        if (sess) {
            algorithm = algorithm.substring(0, algorithm.length() - 5);
        }

        // First hash: the hex digest of "user:realm:password". For a -sess algorithm it is
        // rehashed as "firsthash:nonce:cnonce".
        buf.append(username).append(':').append(realm).append(':').append(password);
        String hash = hexDigest(digester, buf);
        if (!sess) {
            buf.setLength(0);
        } else {
            buf.setLength(0);
            buf.append(hash).append(':').append(nonce).append(':').append(cnonce);
            hash = hexDigest(digester, buf);
            buf.setLength(0);
        }

        // Second hash input is method:uri, e.g. "GET:/api/items?id=7"; for auth-int the body hash
        // is appended after another colon.
        buf.append(request.getMethod()).append(':').append(path);
        if ("auth-int".equalsIgnoreCase(qop)) {
            buf.append(':');
            // Only entity-enclosing requests with a non-null entity add a body hash; otherwise the
            // input just ends in the colon.
            if (request instanceof HttpEntityEnclosingRequestBase) {
                HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
                if (entity != null) {
                    // The entity must be repeatable because reading its content here must not
                    // consume the body that is sent afterwards; a non-repeatable one raises error
                    // 9922.
                    if (entity.isRepeatable()) {
                        InputStream stream = null;
                        try {
                            stream = entity.getContent();
                            digester.reset();
                            byte[] digest = digester.digest(StringUtils.readFully(stream, null));
                            char[] bodyHex = new char[digest.length * 2];
                            HexCodec.encodeToChars(digest, 0, bodyHex, 0, digest.length);
                            buf.append(new String(bodyHex).toLowerCase());
                        } catch (UnsupportedOperationException uoe) {
                            throw ExceptionFactory.newException(null, uoe, 9922, new Object[] { algorithm, entity.getClass() });
                        } catch (IOException ex3) {
                            throw ExceptionFactory.ioException(ex3, entity.getClass().toString());
                        } finally {
                            // The content stream is closed on every path, including the failure
                            // paths above.
                            StringUtils.closeQuietly(stream);
                        }
                    } else {
                        throw ExceptionFactory.newException(9922, new Object[] { algorithm, entity.getClass() });
                    }
                }
            }
        }
        // hash2 is taken before buf is reused for the final response input.
        String hash2 = hexDigest(digester, buf);
        buf.setLength(0);
        buf.append(hash).append(':').append(nonce).append(':');
        // With qop auth or auth-int the response hashes "first:nonce:nc:cnonce:qop:second"; with
        // any other qop it hashes just "first:nonce:second".
        if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop)) {
            buf.append(NumberUtils.toPaddedString(noceCount, 16, 8).toLowerCase()).append(':').append(cnonce).append(':').append(qop).append(':');
        }
        buf.append(hash2);
        hash = hexDigest(digester, buf);
        buf.setLength(0);
        buf.append(prefix);
        // Guarantees one space between prefix and parameters, so a custom prefix "Digest" becomes
        // "Digest ".
        if (buf.charAt(buf.length() - 1) != ' ') {
            buf.append(' ');
        }
        buf.append("username=\"").append(username).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(path)
                .append("\", algorithm=\"").append((algorithm == null) ? "MD5" : algorithm).append('"');

        // qop, nc and cnonce are sent only when qop is non-blank.
        if (!StringUtils.isBlank(qop)) {
            buf.append(", qop=").append(quote(qop)).append(", nc=").append(NumberUtils.toPaddedString(noceCount, 16, 8).toLowerCase())
                    .append(", cnonce=\"").append(cnonce).append('"');

        }
        buf.append(", response=\"").append(hash).append("\", opaque=\"").append(opaque).append('"');
        return buf.toString();
    }

    private static String quote(String qop2) {
        // Quotes only a value holding both a comma and a space, e.g. "auth, auth-int"; a single
        // token such as "auth" is sent bare.
        if (qop2.indexOf(',') > -1 && qop2.indexOf(' ') > -1) {
            StringBuilder buf = new StringBuilder();
            return buf.append('"').append(qop2).append('"').toString();
        }
        return qop2;
    }

    @Override
    public void examineHttpResponse(HttpResponse response, RequestType requestType) {
        // Only a 401 is treated as a challenge, and only while realm is null: once a challenge is
        // stored, later 401s leave it in place until close clears realm.
        if (response != null && response.getStatusLine().getStatusCode() == 401 && realm == null) {
            // Parse the HTTP response header for nonce information and the protocol.
            Header header = response.getFirstHeader("WWW-Authenticate");
            if (header == null) {
                // No challenge to parse.
            } else {
                // Every field is cleared first so values missing from this challenge do not
                // survive from an earlier one; the client nonce is a random UUID with its dashes
                // removed, 32 hex characters.
                algorithm = nonce = opaque = qop = realm = null;
                cnonce = UUID.randomUUID().toString().replace("-", "");
                nonceCount = 0;

                for (HeaderElement element : header.getElements()) {
                    String headerElementName = element.getName();
                    // The scheme token can be parsed as part of the first element's name, so
                    // "Digest realm" is trimmed to "realm" before matching.
                    if (headerElementName.startsWith("Digest")) {
                        headerElementName = headerElementName.substring(6).trim();
                    }
                    // Names are matched case-sensitively; any other parameter, such as stale or
                    // domain, is ignored.
                    switch (headerElementName) {
                    case "realm":
                        realm = element.getValue();
                        break;
                    case "nonce":
                        nonce = element.getValue();
                        break;
                    case "qop":
                        qop = element.getValue();
                        // A list such as "auth,auth-int" offers a choice: auth is taken where
                        // offered, else auth-int, so the hash and the header carry one qop.
                        if (qop != null) {
                            // Trace for "auth-int,auth": the first pass sets qop to "auth-int"
                            // because qop is not yet "auth", and the second sets it to "auth". A
                            // list naming neither keeps its full text.
                            for (String listed : qop.split(",")) {
                                String offered = listed.trim();
                                if ("auth".equalsIgnoreCase(offered)
                                        || ("auth-int".equalsIgnoreCase(offered) && !"auth".equalsIgnoreCase(qop))) {
                                    qop = offered;
                                }
                            }
                        }
                        break;
                    case "algorithm":
                        algorithm = element.getValue();
                        break;
                    case "opaque":
                        opaque = element.getValue();
                        break;
                    }
                }
            }
        }
    }

    /** The prefix for the Authorization header. */
    public String getPrefix() {
        // Defaults to "Digest " with a trailing space; buildDigestHeader adds a space if a custom
        // prefix lacks one.
        return prefix == null ? "Digest " : prefix;
    }

    /** The name of the Authorization header. */
    public String getHeaderName() {
        return headerName == null ? "Authorization" : headerName;
    }
}
