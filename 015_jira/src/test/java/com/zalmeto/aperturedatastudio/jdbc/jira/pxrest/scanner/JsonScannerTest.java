package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sampling a response body into the schema tree. */
class JsonScannerTest
{
    private static SchemaNode scan(String json) throws IOException
    {
        return new JsonScanner().parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), new SchemaNode("", null));
    }

    @Test
    void objectsAndArraysBecomeNodes() throws IOException
    {
        SchemaNode root = scan("{\"issues\":[{\"key\":\"A-1\",\"id\":10},{\"key\":\"A-2\",\"due\":null}],\"total\":2}");
        assertTrue(root.isObject());
        SchemaNode issues = root.getChild("issues");
        assertTrue(issues.isArray());
        SchemaNode issue = issues.getOrCreateElement(false);
        assertNotNull(issue);
        assertTrue(issue.isObject());
        assertEquals(3, issue.getChildren().size());
        assertNotNull(issue.getChild("due"));
        assertNull(root.getChild("missing"));
    }

    @Test
    void aKeyMissingFromSomeObjectsIsNullable() throws IOException
    {
        SchemaNode issue = scan("[{\"key\":\"A-1\"},{\"id\":10}]").getOrCreateElement(false);
        assertTrue(issue.getChild("key").isNullable());
        assertTrue(issue.getChild("id").isNullable());
    }

    @Test
    void objectFollowedByObjectIsChunked() throws IOException
    {
        SchemaNode root = scan("{\"a\":1}{\"b\":2}");
        assertTrue(root.isChunked());
    }

    @Test
    void syntaxErrorIs9807() throws IOException
    {
        ApiException e = assertThrows(ApiException.class, () -> scan("{\"a\" 1}"));
        assertEquals(9807, e.getErrorCode());
    }
}
