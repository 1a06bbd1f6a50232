package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompareExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.LiteralValues;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.PropertyExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;

/** Reading and changing rows of the fake service's accounts through a session (OData v4). */
class ODataReadWriteTest
{
    private FakeDynamicsService service;
    private Dynamics365Session session;
    private ODataMetadataSet accounts;

    @BeforeEach
    void open() throws Exception
    {
        service = new FakeDynamicsService();
        String url = Dynamics365Driver.URL_PREFIX + service.serviceUrl();
        java.util.Properties info = Dynamics365DriverTest.oauth(service);
        info.setProperty("BatchUpdateChunkSize", "1");
        session = new Dynamics365Driver().openSession(url, info);
        accounts = (ODataMetadataSet) session.getCatalog().findTable("accounts");
    }

    @AfterEach
    void close()
    {
        session.close();
        session.disconnect();
        service.close();
    }

    private Field field(String name)
    {
        return new Field(accounts.findProperty(name));
    }

    private SelectQuery query(String... columns)
    {
        List<Field> fields = new ArrayList<>();
        for (String column : columns)
            fields.add(field(column));
        return new SelectQuery(new SqlTable("accounts", accounts), fields);
    }

    @Test
    void readsRowsAcrossPagesWithTheFilterPushedDown()
    {
        SelectQuery query = query("name", "revenue");
        query.setFilter(new CompareExpression(QueryExpression.GREATER, new PropertyExpression(field("revenue")),
            new LiteralValues(new BigDecimal("1.0"))));
        Cell rows = session.executeReader(query, 0, false);
        List<String> names = new ArrayList<>();
        while (rows.next())
            names.add(rows.getValue(0) + "=" + rows.getValue(1));
        rows.close();
        assertEquals(List.of("Alpha=1.25", "Beta=2.5"), names);
        String first = service.requests.stream().filter(r -> r.startsWith("GET /api/accounts")).findFirst().get();
        assertTrue(first.contains("$select=name,revenue") && first.contains("$filter=revenue gt 1.0"), first);
        assertEquals(2, session.getWebServiceFetchCount());
    }

    @Test
    void likeBecomesAFunctionAndAnInnerWildcardIsNotPushedDown()
    {
        SelectQuery query = query("name");
        QueryExpression startsWith = new CompareExpression(QueryExpression.LIKE, new PropertyExpression(field("name")),
            new LiteralValues("Al%"));
        assertTrue(session.getNativeCommandText(withFilter(query, startsWith)).contains("$filter=startswith(name,'Al')"));
        QueryExpression contains = new CompareExpression(QueryExpression.LIKE, new PropertyExpression(field("name")),
            new LiteralValues("%lp%"));
        assertTrue(session.getNativeCommandText(withFilter(query, contains)).contains("$filter=contains(name,'lp')"));
        assertTrue(session.canPushFullWhereFilter(query, startsWith));
        QueryExpression inner = new CompareExpression(QueryExpression.LIKE, new PropertyExpression(field("name")),
            new LiteralValues("A%a"));
        assertFalse(session.canPushFullWhereFilter(query, inner));
    }

    private static SelectQuery withFilter(SelectQuery query, QueryExpression filter)
    {
        query.setFilter(filter);
        return query;
    }

    @Test
    void insertWritesTheGeneratedKeyBackAndARejectedRowBecomesARowError()
    {
        Field[] columns = {field("accountid"), field("name")};
        Object[][] rows = {{null, "New"}, {null, "Bad"}};
        ChangeSet insert = new ChangeSet(new SqlTable("accounts", accounts), ChangeSet.INSERT, columns,
            new Field[] {columns[0]}, rows, "INSERT INTO accounts");
        assertEquals(1, session.changeRows(insert));
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", rows[0][0]);
        assertTrue(service.bodies.stream().anyMatch(b -> b.contains("\"name\":\"New\"")));
        assertEquals(1, insert.getRowErrors().size());
        assertEquals(1, insert.getRowErrors().get(0).getRow());
        assertEquals(9500, insert.getRowErrors().get(0).getErrorCode());
    }
}
