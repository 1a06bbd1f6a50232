/*
 * Plain holder for the pieces of one parsed request: verb, URI, results alias, identity flag, and
 * the brace-enclosed names, where null means names exist but were not collected.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestVerb;

import java.util.Set;

/**
 * Parse result block identifying each component of the request
 */
public class ParseResult
{
    public RequestVerb verb;
    public String uri;
    public String alias;
    public boolean identity;
    public Set<String> names;

    ParseResult(RequestVerb fverb, String furi, String falias, Set<String> fnames, boolean fid)
    {
        this.verb = fverb;
        this.uri = furi;
        this.alias = falias;
        this.names = fnames;
        this.identity = fid;
    }
}
