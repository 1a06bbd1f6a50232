package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataEntity;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ColumnFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ValueNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.TableReference;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.MetaDatabase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.rest.RestStandIn;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Below the jira.rest checksum: a JiraSession on a plain test configuration (the checksum admits only jira.rest)
 * against the REST stand-in's Jira data, user jira with password secret.
 */
class JiraSessionTest
{
    private static RestStandIn jira;

    @BeforeAll
    static void start() throws Exception
    {
        jira = new RestStandIn(0, Path.of("../stubs/src/main/resources/stubs/rest/jira"), "jira:secret");
    }

    @AfterAll
    static void stop()
    {
        jira.close();
    }

    private static PropertySet options(String... pairs) throws Exception
    {
        Map<String, String> o = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        o.put("ServerName", "http://localhost:" + jira.getPort());
        o.put("User", "jira");
        o.put("Password", "secret");
        for (int i = 0; i < pairs.length; i += 2)
            o.put(pairs[i], pairs[i + 1]);
        return JiraConfigTemplate.instance.getTemplate().createOptions(null, o);
    }

    /** A session of the Jira factory whose configuration is the test resource config, and its loaded metadata. */
    private static JiraSession session(String config, PropertySet props, MetaDatabase[] meta) throws Exception
    {
        JiraFactory factory = new JiraFactory();
        URL url = JiraSessionTest.class.getResource("/cfg/" + config);
        JiraSession s = new JiraSession(factory, new ConnectionInfo(), props, props, new DatabaseInfo())
        {
            @Override
            public URL getRESTConfigUrl()
            {
                return url;
            }
        };
        meta[0] = (MetaDatabase) factory.createNativeMetaData(new DatabaseInfo(), props);
        meta[0].initializeNativeMetaData(s);
        return s;
    }

    private static QueryMetadata issues(MetaDatabase meta)
    {
        return meta.getPackage(0).getTable("issues");
    }

    private static ColumnMetadata id(QueryMetadata table)
    {
        return (ColumnMetadata) table.getField("id");
    }

    private static ResultCursor select(JiraSession s, QueryMetadata t, QueryContext cond)
    {
        return s.executeReader(new QueryStatement(s, new TableReference(t), new ColumnMetadata[] { id(t) }, cond, null, null), 0, false);
    }

    /** The 404 of a missing issue is ZERO_ROWS: its read gives no row and its delete changes none. */
    @Test
    void aMissingIssueIsNoRow() throws Exception
    {
        MetaDatabase[] meta = new MetaDatabase[1];
        JiraSession s = session("jobs.rest", options(), meta);
        QueryMetadata t = issues(meta[0]);
        assertFalse(select(s, t, new ColumnFilter(QueryContext.EQ, id(t), new ValueNode("99999"))).next());
        assertEquals(0, s.changeRows(new ChangeSet(new MetadataEntity(t), 2, new ColumnMetadata[] { id(t) }, new Object[][] { { "99999" } })));
    }

    /** The configuration's #authentication flow: Jira's session login, then its cookie on each request. */
    @Test
    void customLoginSendsTheSessionCookie() throws Exception
    {
        MetaDatabase[] meta = new MetaDatabase[1];
        int from = jira.getLog().size();
        JiraSession s = session("custom.rest", options("AuthenticationMethod", "Custom"), meta);
        ResultCursor rows = select(s, issues(meta[0]), null);
        int count = 0;
        while (rows.next())
            count++;
        assertEquals(7, count);
        assertEquals(List.of("POST /rest/auth/1/session", "GET /rest/api/2/search"), jira.getLog().subList(from, jira.getLog().size()));
    }

    @Test
    void importsOpenApiAndJsdo() throws Exception
    {
        MetaDatabase[] meta = new MetaDatabase[1];
        JiraSession s = session("openapi.json", options(), meta);
        JsonNode model = meta[0].renderToJSON(s.getScanSettings());
        assertEquals("OPENAPI", model.get("#syntax").asText());
        assertEquals("/items", model.get("items").get("#path").get(0).asText());
        assertEquals("Integer", model.get("items").get("id").asText());
        s = session("jsdo.json", options(), meta);
        model = meta[0].renderToJSON(s.getScanSettings());
        assertEquals("DSO", model.get("#syntax").asText());
        assertEquals("Integer,#key", model.get("Sports.Customer").get("CustNum").asText());
    }
}
