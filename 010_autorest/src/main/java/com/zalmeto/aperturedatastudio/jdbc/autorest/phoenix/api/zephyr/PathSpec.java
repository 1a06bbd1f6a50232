package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr;

/**
 * An endpoint as parsed from configuration text, before its parameters are tied to columns.
 */
public class PathSpec extends Endpoint
{
    PathSpec()
    {
    }
}
