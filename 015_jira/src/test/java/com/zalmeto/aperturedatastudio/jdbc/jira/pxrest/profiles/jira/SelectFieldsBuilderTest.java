package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.profiles.jira;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.DriverFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RequestContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldPath;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RestPaging;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.ServiceAdapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The "fields" query parameter of a Jira search, built from the selected columns. */
class SelectFieldsBuilderTest
{
    private static SelectQuery select(String pagingJson, Column... columns) throws Exception
    {
        RestPaging paging = new RestPaging(null, new ObjectMapper().readTree(pagingJson));
        ServiceAdapter adapter = () -> paging;
        RequestContext context = new RequestContext()
        {
            public DriverFactory getFactory() { return null; }
            public Object getAdapter() { return adapter; }
        };
        return new SelectQuery(context, Arrays.asList(columns));
    }

    @Test
    void topLevelFieldsOnceInSelectOrder() throws Exception
    {
        SelectQuery q = select("{\"#fieldlistparameter\":\"fields\"}",
                new Column("STATUS_NAME", new FieldPath("field", "status", "name")),
                new Column("KEY", new FieldPath("key")),
                new Column("STATUS_ID", new FieldPath("field", "status", "id")));
        NameValuePair p = SelectFieldsBuilder.buildFieldsParam(q);
        assertEquals("fields", p.getName());
        assertEquals("status,key", p.getValue());
    }

    @Test
    void noFieldListParameterSendsNoFields() throws Exception
    {
        assertNull(SelectFieldsBuilder.buildFieldsParam(select("{}", new Column("KEY", new FieldPath("key")))));
    }
}
