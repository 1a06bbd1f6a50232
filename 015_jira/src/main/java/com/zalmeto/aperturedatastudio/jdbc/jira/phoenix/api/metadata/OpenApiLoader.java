package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiContextAware;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativeDatabase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestLoaderSupport;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.FieldSchemaProvider;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Reads the JSON documents a configuration names (the configuration itself, an OpenAPI or a JSDO
 * schema), and fills in the field schemas a configuration takes from the service.
 */
public class OpenApiLoader
{
    private static final ObjectMapper LENIENT = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);

    /**
     * The JSON document at uri: an http(s) URI is fetched with the session's client, a file URI
     * read, any other text taken as a resource of the session's driver. Null when the document
     * is not JSON.
     */
    public JsonNode readSchema(Request request, String uri) throws IOException
    {
        byte[] body;
        String scheme = uri.indexOf(':') > 1 ? URI.create(uri).getScheme() : null;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        {
            RestLoaderSupport response = request.doREST(new HttpGet(uri), RequestType.API, null, ResponseFormat.JSON, "readSchema");
            return response.isError() ? null : response.getJson();
        }
        URL url = scheme != null && !"res".equalsIgnoreCase(scheme) ? new URL(uri)
                : request.getResourceURL(scheme == null ? uri : uri.substring(4));
        try (InputStream in = url.openStream())
        {
            body = StringUtils.readFully(in, null);
        }
        try
        {
            return LENIENT.readTree(body);
        }
        catch (JsonProcessingException notJson)
        {
            return null;
        }
    }

    /**
     * Replaces each value of config that names a schema type (a key of schemaTypes) with the
     * schema that type writes from the service, such as the custom fields of an issue.
     */
    public void load(Request request, NativeDatabase database, String uri, JsonNode config,
            Map<String, Class<? extends FieldSchemaProvider>> schemaTypes) throws IOException
    {
        if (config == null || schemaTypes.isEmpty())
            return;
        String root;
        try
        {
            root = request.getAugmentedServiceName("", null).toString();
        }
        catch (java.net.URISyntaxException e)
        {
            throw new IOException("service root: " + e.getMessage(), e);
        }
        ApiContext context = new ApiContext(root, request.getClient(), request.getAuthenticationModel(), request,
                Logger.getLogger(OpenApiLoader.class.getName()));
        replaceSchemaTypes(config, context, schemaTypes);
    }

    private void replaceSchemaTypes(JsonNode node, ApiContext context, Map<String, Class<? extends FieldSchemaProvider>> schemaTypes)
            throws IOException
    {
        if (node instanceof ObjectNode)
        {
            ObjectNode object = (ObjectNode) node;
            for (Iterator<Map.Entry<String, JsonNode>> it = object.fields(); it.hasNext();)
            {
                Map.Entry<String, JsonNode> e = it.next();
                Class<? extends FieldSchemaProvider> type = e.getValue().isTextual() ? schemaTypes.get(e.getValue().asText()) : null;
                if (type != null)
                    e.setValue(writeSchema(type, context));
                else
                    replaceSchemaTypes(e.getValue(), context, schemaTypes);
            }
        }
        else if (node instanceof ArrayNode)
        {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++)
            {
                Class<? extends FieldSchemaProvider> type = array.get(i).isTextual() ? schemaTypes.get(array.get(i).asText()) : null;
                if (type != null)
                    array.set(i, writeSchema(type, context));
                else
                    replaceSchemaTypes(array.get(i), context, schemaTypes);
            }
        }
    }

    private static JsonNode writeSchema(Class<? extends FieldSchemaProvider> type, ApiContext context) throws IOException
    {
        StringWriter out = new StringWriter();
        try
        {
            FieldSchemaProvider provider = type.getDeclaredConstructor().newInstance();
            if (provider instanceof ApiContextAware)
                ((ApiContextAware) provider).setApiContext(context);
            provider.writeFieldSchema(out);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("schema " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
        return StringUtils.MAPPER.readTree(out.toString());
    }
}
