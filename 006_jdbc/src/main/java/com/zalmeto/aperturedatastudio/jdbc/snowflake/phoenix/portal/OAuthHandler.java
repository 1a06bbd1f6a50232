package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal;

import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.HttpResponseBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * The OAuth steps the driver answers for the host: each goes to a PortalOAuthHandler for the
 * driver (clientInfo names the adapter), with no portal port of its own, so the browser's
 * redirect is always caught by a listener on the redirect URI's port. A failure of a step is
 * answered as a 500 response carrying the message.
 */
public class OAuthHandler implements OAuthHandlerAPI {

    private final PortalOAuthHandler handler;

    public OAuthHandler(String clientInfo, int timeoutInMillis) {
        this.handler = new PortalOAuthHandler(clientInfo, 0);
        this.handler.timeoutInMillis = timeoutInMillis;
    }

    /** How long a login may stay pending, in milliseconds (0 or less: no limit). */
    public int getTimeoutInMillis() {
        return handler.timeoutInMillis;
    }

    @Override
    public ResponseAPI doOAuthRedirect(String body) {
        try {
            return handler.doOAuthRedirect(body);
        } catch (IOException | RuntimeException e) {
            return failure(e);
        }
    }

    @Override
    public ResponseAPI doOAuth2Token(String body) {
        try {
            return handler.doOAuth2Token(body);
        } catch (IOException | RuntimeException e) {
            return failure(e);
        }
    }

    @Override
    public ResponseAPI doOAuth2Authorize(Map<String, String> parameters) {
        try {
            return handler.doOAuth2Authorize(parameters);
        } catch (IOException | RuntimeException e) {
            return failure(e);
        }
    }

    private static ResponseAPI failure(Exception e) {
        return new HttpResponseBuilder().status(500).mime(MIME.TEXT).body(String.valueOf(e.getMessage()));
    }
}
