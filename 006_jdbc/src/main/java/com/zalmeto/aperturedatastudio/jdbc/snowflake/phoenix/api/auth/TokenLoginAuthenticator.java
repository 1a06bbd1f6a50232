/*
 * Logs in by posting form fields to a login URL and pulling a token out of the parsed response at
 * tokenPath. It keeps that token and puts it, together with other option values, into headers on
 * later requests. authenticate must run first; until it has, and after close, the token is null,
 * authenticationPending is true and setHttpHeaders adds nothing. The caller is cast to
 * AbstractPhoenixSession to read option strings and to send the login request.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TokenLoginAuthenticator implements Authenticator {

    private final String name;
    private final String loginUrlOption;
    private final String[] loginOptionNames;
    private final String tokenPath;
    private final String[] headerNames;
    private final boolean keyValueBody;
    private final String[] optionNames;
    private String token;

    public TokenLoginAuthenticator(String nameIn, String loginUrlOptionIn, String[] loginOptionNamesIn, String tokenPathIn, String[] headerNamesIn, boolean keyValueBodyIn, String[] optionNamesIn) {
        name = nameIn;
        loginUrlOption = loginUrlOptionIn;
        loginOptionNames = loginOptionNamesIn;
        headerNames = headerNamesIn;
        keyValueBody = keyValueBodyIn;
        tokenPath = tokenPathIn;
        optionNames = optionNamesIn;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AuthType getType() {
        return AuthType.Basic;
    }

    @Override
    public String[] getOptionNames() {
        return optionNames;
    }

    /**
     * Each answer is worked out once from the final loginOptionNames array, so the cached value
     * cannot go stale.
     */
    private Boolean requiresUsernameCache = null;
    private Boolean requiresPasswordCache = null;

    @Override
    public boolean requiresUsername() {
        if (requiresUsernameCache == null) {
            requiresUsernameCache = AuthUtils.matchesOption(getLoginOptionNames(), "User");
        }
        return requiresUsernameCache;
    }

    @Override
    public boolean requiresPassword() {
        if (requiresPasswordCache == null) {
            requiresPasswordCache = AuthUtils.matchesOption(getLoginOptionNames(), "Password");
        }
        return requiresPasswordCache;
    }

    @Override
    public void authenticate(AuthContext caller) {
        // The login URL is resolved from the connection option named by loginUrlOption.
        HttpPost loginMethod = new HttpPost(AuthUtils.resolveServiceUrl(caller.getOptions(), loginUrlOption).target);

        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        // Each login option becomes a form field named after it; options {"User","Password"} give
        // "User=…&Password=…", encoded with the default charset.
        for (String optionName : loginOptionNames) {
            String val = ((AbstractPhoenixSession)caller).buildStringFromOption(optionName);
            fields.add(new BasicNameValuePair(optionName, val));
        }

        loginMethod.setEntity(new UrlEncodedFormEntity(fields, StringUtils.defaultCharset));

        String tok;
        try {
            tok = StringUtils.extractValue(((AbstractPhoenixSession)caller).doREST(loginMethod, CommandType.LOGIN, null, "Post:login").getParsedBody(), tokenPath);
        } catch (java.io.IOException e) {
            // An IOException from the login call is turned into the driver's error type.
            throw com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory.fromException(e);
        }
        this.token = StringUtils.valueOrDefault(tok, null);
    }

    @Override
    public void reauthenticate(AuthContext caller) {
        // Re-authentication is a full new login that replaces the stored token.
        this.authenticate(caller);
    }

    @Override
    public void close(AuthContext caller) {
        this.token = null;
    }

    @Override
    public boolean authenticationPending() {
        return this.token == null;
    }

    @Override
    public void setHttpHeaders(AuthContext caller, HttpRequestBase method, CommandType commandType) {
        // Login requests are sent without these headers, even when a token is already held.
        if (commandType == CommandType.LOGIN) {
            return;
        } else if (this.token != null) {
            if (!keyValueBody) {
                throw new UnsupportedOperationException("NOT IMPLEMENTED - we need to read the entity and turn it back into a key=value map");
            }
            for (String header : headerNames) {
                // A plain string-suffix test decides which header gets the token. With a tokenPath
                // ending in "token" and headers {"token","Account"}, "token" carries the token and
                // "Account" carries that option's value.
                if (tokenPath.endsWith(header)) {
                    method.setHeader(header, this.token);
                } else {
                    method.setHeader(header, ((AbstractPhoenixSession)caller).buildStringFromOption(header));
                }
            }
        }

    }

    @Override
    public void examineHttpResponse(HttpResponse response, CommandType commandType) {
    }

    public String[] getLoginOptionNames() {
        return loginOptionNames;
    }

}
