/*
 * Holds a precomputed header value for Basic-style authentication: authenticate builds it once
 * from the connection options, and setHttpHeaders copies it onto every request except LOGIN. The
 * value is the prefix (default "Basic ") followed by either the SecurityToken option or the Base64
 * of the string the context builds from the pattern. close drops the value, so
 * authenticationPending turns true until authenticate or reauthenticate rebuilds it. HTTP
 * responses are never examined.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Base64Codec;

public class BasicAuthenticator implements Authenticator {

    private final String name;
    /** If not null, the prefix for the Authorization header value instead of "Basic ". */
    private final String prefix;
    /** If not null, the name to use for the Authorization header instead of the AuthHeader option or "Authorization". */
    private final String headerName;
    /**
     * Null means the default User, colon, Password pattern is used and the SecurityToken option is
     * also consulted; a non-null pattern always takes precedence over SecurityToken.
     */
    private final String[] pattern;
    private final String[] optionNames;

    /**
     * The complete header value, prefix included; null means not authenticated.
     */
    private String token;

    /**
     * The tokenType argument is discarded.
     */
    @Deprecated
    public BasicAuthenticator(String name, String prefix, String headerName, String[] pattern, String[] optionNames, String tokenType) {
        this(name, prefix, headerName, pattern, optionNames);
    }

    public BasicAuthenticator(String name, String prefix, String headerName, String[] pattern, String[] optionNames) {
        this.name = name;
        this.prefix = prefix;
        this.headerName = headerName;
        this.pattern = pattern;
        this.optionNames = optionNames;
    }

    @Override
    public AuthType getType() {
        return AuthType.Basic;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getOptionNames() {
        return optionNames;
    }

    @Override
    public boolean requiresUsername() {
        return true;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    /**
     * Uses the SecurityToken option when no pattern is set; otherwise, or if that is empty, the Base64 form of the pattern's string (by default
     * <code>"User:Password"</code>).
     */
    @Override
    public void authenticate(AuthContext context) {
        char[] base64chars = null;
        if (pattern == null) {
            base64chars = context.getOptions().getChars("SecurityToken");
        }

        if (StringUtils.isEmpty(base64chars)) {
            String userPasswordString = context.buildStringFromPattern(getPattern());
            // The pattern string is encoded as UTF-8 before Base64, so non-ASCII characters in a
            // user or password become multi-byte sequences.
            base64chars = Base64Codec.encode(userPasswordString.getBytes(StandardCharsets.UTF_8)).toCharArray();
        }
        StringBuilder token = new StringBuilder();
        // A custom prefix is used verbatim, so it must carry its own trailing space if one is
        // wanted.
        token.append(prefix == null ? "Basic " : prefix);
        token.append(base64chars);
        this.token = token.toString();
    }

    @Override
    public void reauthenticate(AuthContext context) {
        authenticate(context);
    }

    @Override
    public void close(AuthContext context) {
        token = null;
    }

    @Override
    public boolean authenticationPending() {
        return token == null;
    }

    /** Sets the authorization header to the token, except for login requests. */
    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType) {
        String headerName = this.headerName;
        // Header name precedence: the constructor value, then the AuthHeader option, then
        // "Authorization"; a blank AuthHeader counts as unset.
        if (headerName == null) {
            headerName = context.getOptions().getString("AuthHeader");
        }
        if (StringUtils.isBlank(headerName)) {
            headerName = "Authorization";
        }
        // LOGIN requests go out without the token, and nothing is added while token is null.
        if (requestType != RequestType.LOGIN) {
            if (token != null) {
                request.setHeader(headerName, token);
            }
        }
    }

    @Override
    public void examineHttpResponse(HttpResponse response, RequestType requestType) {
    }

    /**
     * The quoted entry "':'" marks a literal colon, following the quoting convention Authenticator
     * describes for option names.
     */
    private static final String[] defaultPattern = new String[] { "User", "':'", "Password" };

    public String[] getPattern() {
        return pattern == null ? defaultPattern : pattern;
    }
}
