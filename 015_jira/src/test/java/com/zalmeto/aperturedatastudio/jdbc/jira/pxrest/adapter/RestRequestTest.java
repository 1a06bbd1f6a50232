package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** The HTTP requests that SELECT and INSERT send. */
class RestRequestTest
{
    @Test
    void searchRequestCarriesItsParameters()
    {
        RestRequest search = new RestRequest(HttpMethod.GET, URI.create("http://localhost:8080/rest/api/2/search"));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("?jql", "project = A");
        params.put("startAt", 50);
        search.addParameters(params);
        HttpRequestBase http = search.buildHttpRequest();
        assertEquals("GET", http.getMethod());
        assertEquals("http://localhost:8080/rest/api/2/search?jql=project+%3D+A&startAt=50", http.getURI().toString());

        RestRequest copy = search.copy();
        assertEquals(search, copy);
        copy.addParameter("maxResults", "10");
        assertNotEquals(search, copy);
    }

    @Test
    void insertSendsJsonBody() throws IOException
    {
        RestRequest insert = new RestRequest(HttpMethod.POST, URI.create("http://localhost:8080/rest/api/2/issue"));
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("summary", "a \"b\"");
        fields.put("count", 3);
        insert.setJsonBody(fields);
        HttpEntityEnclosingRequestBase http = (HttpEntityEnclosingRequestBase) insert.buildHttpRequest();
        assertEquals("{\"summary\":\"a \\\"b\\\"\",\"count\":3}", EntityUtils.toString(http.getEntity()));
    }

    @Test
    void queryDecoding()
    {
        assertEquals("a b/c", RestRequest.decodeQuery("a+b%2Fc"));
    }
}
