package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The default URL parser of a driver without its own (jdbc:&lt;prefix&gt;:mongodb://host:port;name=value...).
 */
class BaseURLParserConnectDriversTest {

    @Test
    void hostPortAndPropertiesAreTakenFromTheUrl() throws Exception {
        BaseConnectionProperties props = new BaseConnectionProperties();
        assertTrue(new BaseURLParserConnectDrivers().parse("MongoDB",
                "jdbc:zalmeto:mongodb://db.example.com:27017;DatabaseName=test;User=bob;Password=pw", props));
        assertEquals("db.example.com", props.getProperty("serverName"));
        assertEquals("27017", props.getProperty("PORTNUMBER"));
        assertArrayEquals("test".toCharArray(), props.getDatabaseChars());
        assertEquals("bob", props.getProperty("USER"));
        assertArrayEquals("pw".toCharArray(), props.getPassword());
    }

    @Test
    void bracketedIPv6HostWithoutPortKeepsItsPath() throws Exception {
        BaseConnectionProperties props = new BaseConnectionProperties();
        assertTrue(new BaseURLParserConnectDrivers().parse("MongoDB", "jdbc:zalmeto:mongodb://[::1]/db;User=bob", props));
        assertEquals("::1", props.getProperty("serverName"));
        assertEquals("/db", props.getProperty("serverPath"));
    }

    @Test
    void quotedValuesKeepSemicolonsAndOtherDriversAreRefused() throws Exception {
        BaseConnectionProperties props = new BaseConnectionProperties();
        assertTrue(new BaseURLParserConnectDrivers().parse("MongoDB",
                "jdbc:zalmeto:mongodb://h:1;SchemaMap='C:\\maps\\a;b.config';ReadOnly=yes", props));
        assertEquals("C:\\maps\\a;b.config", props.getStringValue("schemamap"));
        assertTrue(props.getBoolean("readonly"));
        props.remove("READONLY");
        assertFalse(props.getBoolean("ReadOnly"));
        assertFalse(new BaseURLParserConnectDrivers().parse("MongoDB", "jdbc:zalmeto:db2://h:1", null));
        assertFalse(new BaseURLParserConnectDrivers().parse("MongoDB", "jdbc:zalmeto:mongodb://h:port", props));
    }
}
