package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.AndExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompareExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.InExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.PropertyExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter.PagedEntityReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceDriver;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.odata.ODataStandIn;

/** The jobs through DriverManager against the OData stand-in's CRM, F&O and OData 2 services, with its token endpoint. */
class Dynamics365DriverTest
{
    private static final File DATA = new File("../stubs/src/main/resources/stubs/odata");

    private static ODataStandIn standIn() throws Exception
    {
        Properties p = new Properties();
        for (String s : new String[] {"pageSize=2", "user=ann", "password=pw", "clientId=app", "clientSecret=s3cret"})
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        return ODataStandIn.start(0, DATA, p);
    }

    private static String url(ODataStandIn service, String name, Path map)
    {
        return Dynamics365Driver.URL_PREFIX + "http://localhost:" + service.getPort() + "/" + name + "/;ClientID=app;TokenURI=http://localhost:"
            + service.getPort() + "/oauth2/token;CreateMap=ForceNew;SchemaMap=" + map;
    }

    private static List<String> rows(ResultSet rs) throws SQLException
    {
        return ServiceDriver.rows(rs, " ");
    }

    @Test
    void sqlReadsFiltersJoinsAndWritesACrmService(@TempDir Path map) throws Exception
    {
        try (ODataStandIn service = standIn();
             Connection c = DriverManager.getConnection(url(service, "crm", map) + ";ClientSecret=s3cret");
             Statement s = c.createStatement())
        {
            assertEquals("CRM", c.getMetaData().getDatabaseProductVersion());
            assertEquals(List.of("Alpha 1.25", "Beta 2.5"), rows(s.executeQuery("SELECT name, revenue FROM accounts WHERE revenue > 1.0 ORDER BY name")));
            assertEquals(List.of("Grace O'Hopper 3"), rows(s.executeQuery("SELECT name, numberofemployees FROM accounts WHERE name = 'Grace O''Hopper'")));
            assertEquals(List.of("Alpha", "Beta"), rows(s.executeQuery("SELECT name FROM accounts WHERE createdon > '2024-03-01 00:00:00' ORDER BY name")));
            assertEquals(List.of("Alpha Ann Lee", "Beta Bo Chen"), rows(s.executeQuery(
                "SELECT a.name, c.fullname FROM accounts a JOIN contacts c ON c._parentcustomerid_value = a.accountid ORDER BY 1")));
            assertEquals(1, s.executeUpdate("INSERT INTO accounts (name, revenue, numberofemployees) VALUES ('Delta', 4.5, 7)"));
            assertEquals(1, s.executeUpdate("UPDATE accounts SET revenue = 5.5 WHERE name = 'Delta'"));
            assertEquals(List.of("5.5 7"), rows(s.executeQuery("SELECT revenue, numberofemployees FROM accounts WHERE name = 'Delta'")));
            assertEquals(1, s.executeUpdate("DELETE FROM accounts WHERE name = 'Delta'"));
            assertEquals(List.of("3"), rows(s.executeQuery("SELECT COUNT(*) FROM accounts")));
        }
    }

    @Test
    void aLikeThatThePushedFilterLoosensKeepsItsRows(@TempDir Path map) throws Exception
    {
        try (ODataStandIn service = standIn();
             Connection c = DriverManager.getConnection(url(service, "crm", map) + ";ClientSecret=s3cret");
             Statement s = c.createStatement())
        {
            // an inner wildcard under NOT, and an underscore, which the filter writes as itself
            assertEquals(List.of("Alpha", "Beta"), rows(s.executeQuery("SELECT name FROM accounts WHERE name NOT LIKE '%a%p%' ORDER BY name")));
            assertEquals(List.of("Alpha"), rows(s.executeQuery("SELECT name FROM accounts WHERE name LIKE 'Alph_'")));
        }
    }

    /** The engine sends an SQL IN as compared values joined by OR, so the session's IN reader is asked directly. */
    @Test
    void anInListReadInSeveralRequestsKeepsTheOtherConditionsAndAsksForItsValuesOnly(@TempDir Path map) throws Exception
    {
        try (ODataStandIn service = standIn())
        {
            // an account without a name, which a stray 'name eq null' would find
            try (Connection c = DriverManager.getConnection(url(service, "crm", map) + ";ClientSecret=s3cret");
                 Statement s = c.createStatement())
            {
                assertEquals(1, s.executeUpdate("INSERT INTO accounts (revenue, numberofemployees) VALUES (3.5, 1)"));
            }
            Properties p = new Properties();
            p.setProperty("ServiceURL", "http://localhost:" + service.getPort() + "/crm/");
            p.setProperty("ClientID", "app");
            p.setProperty("ClientSecret", "s3cret");
            p.setProperty("TokenURI", "http://localhost:" + service.getPort() + "/oauth2/token");
            Dynamics365Session session = Dynamics365Driver.openSession(p);
            try
            {
                ODataMetadataSet accounts = (ODataMetadataSet) session.getCatalog().findTable("accounts");
                Field name = new Field(accounts.findProperty("name"));
                Field revenue = new Field(accounts.findProperty("revenue"));
                // more names than one request's query can hold, so the list is sent in parts; a name
                // holding ' or ' is one value
                List<Object> names = new ArrayList<>(List.of("Alpha", "Grace O'Hopper", "Black or White"));
                for (int i = 0; i < 1000; i++)
                    names.add("n" + i);
                SelectQuery query = new SelectQuery(new SqlTable("accounts", accounts), List.of(name));
                query.setFilter(new AndExpression(
                    new CompareExpression(QueryExpression.GREATER, new PropertyExpression(revenue), PagedEntityReader.paramValues(new BigDecimal("1.0"))),
                    new InExpression(new PropertyExpression(name), PagedEntityReader.paramValues(names.toArray()))));
                Cell rows = session.executeReader(query, 0, false);
                List<Object> found = new ArrayList<>();
                while (rows.next())
                    found.add(rows.getValue(0));
                rows.close();
                assertEquals(List.of("Alpha"), found);
            }
            finally
            {
                session.close();
                session.disconnect();
            }
        }
    }

    @Test
    void aWrongSecretOrNoServiceUrlFailsTheConnection(@TempDir Path map) throws Exception
    {
        try (ODataStandIn service = standIn())
        {
            SQLException wrong = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(service, "crm", map) + ";ClientSecret=wrong"));
            assertTrue(wrong.getMessage().contains("9510"), wrong.getMessage());
            SQLException missing = assertThrows(SQLException.class, () -> DriverManager.getConnection(Dynamics365Driver.URL_PREFIX + ";SchemaMap=" + map));
            assertTrue(missing.getMessage().contains("9942"), missing.getMessage());
        }
    }

    @Test
    void keysAddressTheEntitiesOfAFinanceAndOperationsService(@TempDir Path map) throws Exception
    {
        try (ODataStandIn service = standIn();
             Connection c = DriverManager.getConnection(url(service, "fno", map) + ";ClientSecret=s3cret");
             Statement s = c.createStatement())
        {
            assertEquals(1, s.executeUpdate("UPDATE CustomersV3 SET CreditLimit = 6000 WHERE CustomerAccount = 'US-001'"));
            assertEquals(1, s.executeUpdate("DELETE FROM CustomersV3 WHERE CustomerAccount = 'DE-001'"));
            assertEquals(List.of("usmf US-001 6000", "usmf US-002 12000"),
                rows(s.executeQuery("SELECT dataAreaId, CustomerAccount, CreditLimit FROM CustomersV3 ORDER BY 2")));
        }
    }

    @Test
    void anOData2ServiceIsReadAndAnUpdateKeepsTheColumnsItDoesNotSet(@TempDir Path map) throws Exception
    {
        try (ODataStandIn service = standIn();
             Connection c = DriverManager.getConnection(url(service, "orgdata", map) + ";ClientSecret=s3cret");
             Statement s = c.createStatement())
        {
            assertEquals(List.of("1 Alpha 120.50"), rows(s.executeQuery("SELECT OrderId, Customer, Amount FROM Orders WHERE Amount > 100")));
            assertEquals(1, s.executeUpdate("UPDATE Orders SET Customer = 'Gamma' WHERE OrderId = 2"));
            assertEquals(List.of("2 Gamma 80.00 2024-02-03 16:30:00.0"), rows(s.executeQuery("SELECT * FROM Orders WHERE OrderId = 2")));
            assertEquals(1, s.executeUpdate("INSERT INTO Orders (OrderId, Customer, Amount) VALUES (3, 'Delta', 9.75)"));
            assertEquals(List.of("1 Alpha", "2 Gamma", "3 Delta"), rows(s.executeQuery("SELECT OrderId, Customer FROM Orders")));
        }
    }
}
