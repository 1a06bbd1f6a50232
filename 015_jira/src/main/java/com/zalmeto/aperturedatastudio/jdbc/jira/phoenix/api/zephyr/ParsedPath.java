package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr;

/** A request path as parsed from configuration text, before its placeholders are bound to columns. */
public class ParsedPath extends FilterChain
{
    ParsedPath()
    {
    }
}
