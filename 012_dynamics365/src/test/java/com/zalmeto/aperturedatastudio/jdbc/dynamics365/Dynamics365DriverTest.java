package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Service;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

class Dynamics365DriverTest
{
    static Properties oauth(FakeDynamicsService service)
    {
        Properties info = new Properties();
        info.setProperty("ClientID", "client-1");
        info.setProperty("ClientSecret", "secret-1");
        info.setProperty("TokenURI", service.tokenUrl());
        return info;
    }

    @Test
    void connectLogsInWithOAuthAndLoadsCrmEnrichedMetadata() throws Exception
    {
        try (FakeDynamicsService service = new FakeDynamicsService())
        {
            String url = Dynamics365Driver.URL_PREFIX + service.serviceUrl();
            assertThrows(SQLFeatureNotSupportedException.class, () -> DriverManager.getConnection(url, oauth(service)));
            assertTrue(service.bodies.get(0).contains("grant_type=client_credentials"), service.bodies.get(0));
            assertTrue(service.bodies.get(0).contains("scope=https%3A%2F%2Flocalhost%2Fuser_impersonation+offline_access"),
                service.bodies.get(0));

            Dynamics365Session session = ((Dynamics365Driver) DriverManager.getDriver(url)).openSession(url, oauth(service));
            assertEquals(Dynamics365Service.CRM, session.getDynamics365Service());
            ODataMetadataSet accounts = (ODataMetadataSet) session.getCatalog().findTable("accounts");
            PxoDataProperty name = accounts.findProperty("name");
            assertEquals(100, name.getLength());
            assertFalse(name.isValidForUpdate());
            assertTrue(name.isReadOnly());
            assertEquals(808, accounts.findProperty("createdon").getFilterableFlags());
            assertTrue(((ODataMetadataSet) session.getCatalog().findTable("calendarrules")).isInternal());
            assertNull(session.getCatalog().findTable("sitemaps"));
            assertEquals("1234!abc", session.getTimeStamp().substring(0, 8));
        }
    }

    @Test
    void missingOrMalformedServiceUrlIsRejected()
    {
        Dynamics365Driver driver = new Dynamics365Driver();
        SQLException missing = assertThrows(SQLException.class, () -> driver.connect(Dynamics365Driver.URL_PREFIX, new Properties()));
        assertTrue(missing.getMessage().contains("9942") && missing.getMessage().contains("ServiceURL"), missing.getMessage());
        SQLException malformed = assertThrows(SQLException.class, () -> driver.connect(Dynamics365Driver.URL_PREFIX + "not a url", new Properties()));
        assertTrue(malformed.getMessage().contains("9941"), malformed.getMessage());
    }

    @Test
    void aRejectedTokenRequestFailsTheConnection() throws Exception
    {
        try (FakeDynamicsService service = new FakeDynamicsService())
        {
            Properties info = oauth(service);
            info.setProperty("TokenURI", service.serviceUrl() + "token");
            SQLException e = assertThrows(SQLException.class,
                () -> new Dynamics365Driver().connect(Dynamics365Driver.URL_PREFIX + service.serviceUrl(), info));
            assertTrue(e.getMessage().contains("9510"), e.getMessage());
        }
    }
}
