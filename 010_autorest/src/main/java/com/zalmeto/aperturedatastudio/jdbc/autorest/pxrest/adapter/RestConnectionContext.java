package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import java.net.URI;

/**
 * A REST connection as its loader sees it: where its configuration is, and its custom login.
 */
public interface RestConnectionContext extends AuthConfigurable
{
    URI getRESTConfigUri();
}
