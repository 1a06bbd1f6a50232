/*
 * Sends a raw token, with no Base64 step and no prefix, in a header on every request other than
 * LOGIN. authenticate chooses the token: the string built from the pattern when one is set,
 * otherwise the SecurityToken option, otherwise Password. close clears it, and
 * authenticationPending stays true while it is null, which also happens when neither option has a
 * value. Responses are not examined.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMap;

/**
 * Simple access token authentication. Unlike BasicAuthenticator, the token is sent without Base64 encoding.
 */
public class HeaderAuthenticator implements Authenticator {

    private final String name;
    /** If not null, the name to use for Authorization header instead of "Authorization". */
    private final String headerName;
    /**
     * When non-null, the token is built from this pattern and both options are ignored.
     */
    private String[] pattern;
    private final String[] optionNames;
    private String token;

    @Deprecated
    public HeaderAuthenticator(String name, String headerName, String[] optionNames) {
        // Delegates with a null pattern, so the token comes from SecurityToken or Password.
        this(name, headerName, null, optionNames, null);
    }

    public HeaderAuthenticator(String name, String headerName, String[] pattern, String[] optionNames) {
        this.name = name;
        this.headerName = headerName;
        this.pattern = pattern;
        this.optionNames = optionNames;
    }

    /**
     * The tokenType argument is discarded.
     */
    @Deprecated
    public HeaderAuthenticator(String name, String headerName, String[] pattern, String[] optionNames, String tokenType) {
        this(name, headerName, pattern, optionNames);
    }

    @Override
    public AuthType getType() {
        return AuthType.Header;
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
        return false;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    /**
     * For Header authentication, the string built from the pattern if one is set, else the value from the SecurityToken option or else the Password option.
     */
    @Override
    public void authenticate(AuthContext context) {
        if (pattern != null) {
            token = context.buildStringFromPattern(pattern);
        } else {
            // The local array shadows the field; an empty SecurityToken counts as missing and
            // falls back to Password.
            char[] token = context.getOptions().getChars("SecurityToken");
            if (token == null || token.length == 0) {
                token = context.getOptions().getChars("Password");
                // A missing Password leaves the field null, so authentication stays pending and no
                // header is sent.
                this.token = token == null ? null : new String(token);
            } else {
                this.token = token == null ? null : new String(token);
            }
        }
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

    /** Sets the token header, named from the adapter's or the connection's <code>AuthHeader</code> property if no name was given. */
    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType) {
        String headerName = this.headerName;
        // Header name precedence: the constructor value, then the native adapter's AuthHeader
        // connection property when a MetaMap and an adapter exist, then the AuthHeader option,
        // then "Authorization".
        if (headerName == null) {
            MetaMap metaMap = context.getMetaMap();
            AbstractNativeAdapter adapter = metaMap == null ? null : metaMap.getNativeAdapter();
            headerName = adapter == null ? null : (String) adapter.getConnectionProperty("AuthHeader");
        }
        if (headerName == null) {
            headerName = context.getOptions().getString("AuthHeader");
        }
        // A blank name from the adapter is not null, so it skips the option lookup and ends here
        // as "Authorization".
        if (StringUtils.isBlank(headerName)) {
            headerName = "Authorization";
        }
        if (requestType != RequestType.LOGIN) {
            if (token != null) {
                request.setHeader(headerName, token);
            }
        }
    }

    /**
     * No state comes from responses; the token changes only through authenticate, reauthenticate
     * and close.
     */
    @Override
    public void examineHttpResponse(HttpResponse response, RequestType requestType) {
    }

}
