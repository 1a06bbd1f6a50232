/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

import java.io.IOException;
import java.util.Map;

/** The OAuth steps a driver answers through the portal. */
public interface OAuthHandlerAPI
{
    ResponseAPI doOAuthRedirect(String body) throws IOException;

    ResponseAPI doOAuth2Token(String body) throws IOException;

    ResponseAPI doOAuth2Authorize(Map<String, String> parameters) throws IOException;
}
