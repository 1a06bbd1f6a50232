package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativeDatabase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RequestContext;

import java.io.IOException;
import java.net.URI;

/**
 * Reads what an OpenAPI (or Swagger) document says about the service as a whole: the root URI of
 * its operations ("servers", or "schemes", "host" and "basePath"), resolved against the document's
 * own URI, which becomes the database's base URI.
 */
public class MetadataReader
{
    public void read(RequestContext request, NativeDatabase database, String documentUri, JsonNode schema, Object options)
            throws IOException
    {
        String root = null;
        JsonNode servers = schema.path("servers");
        if (servers.isArray() && servers.size() > 0)
            root = servers.get(0).path("url").asText(null);
        else if (schema.hasNonNull("host"))
        {
            String scheme = schema.path("schemes").isArray() && schema.path("schemes").size() > 0
                    ? schema.path("schemes").get(0).asText() : "https";
            root = scheme + "://" + schema.get("host").asText() + schema.path("basePath").asText("");
        }
        else if (schema.hasNonNull("basePath"))
            root = schema.get("basePath").asText();
        if (root == null)
            return;
        try
        {
            database.setBaseURI(documentUri == null ? root : new URI(documentUri).resolve(root).toString());
        }
        catch (IllegalArgumentException | java.net.URISyntaxException e)
        {
            throw new IOException("invalid service root " + root + " in " + documentUri, e);
        }
    }
}
