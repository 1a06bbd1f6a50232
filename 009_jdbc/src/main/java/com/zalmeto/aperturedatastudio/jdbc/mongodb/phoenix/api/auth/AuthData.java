/*
 * Mutable holder for one login's credential values (profile, code, keys, session token, password,
 * client id and secret, security answer, session response), with every field starting as null.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;

public class AuthData {

    public String profileName = null;
    public String code = null;
    public char[] accessKey = null;
    public char[] secretKey = null;
    public String sessionToken = null;
    public char[] password = null;
    public char[] clientSecret = null;
    public char[] clientId = null;
    public char[] securityAnswer = null;
    public ApiResponse session = null;
}
