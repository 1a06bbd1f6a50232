package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Connection strings: parse, format and the createmap of a nested cloud connection string.
 */
class ConnectionStringParserTest
{
    @Test
    void parseAndFormatRoundTrip() throws Exception
    {
        Properties parsed = ConnectionStringParser.parse("a = 1 ;b='x;y''z'; c=\"q\"\"r\";empty=;");
        assertEquals("1", parsed.getProperty("a"));
        assertEquals("x;y'z", parsed.getProperty("b"));
        assertEquals("q\"r", parsed.getProperty("c"));
        assertNull(parsed.getProperty("empty"));
        assertEquals(parsed, ConnectionStringParser.parse(ConnectionStringParser.format(parsed)));
    }

    @Test
    void nestedCloudConnectionStringGivesCreateMap() throws Exception
    {
        Properties parsed = ConnectionStringParser.parse("cloudconnectionstring='createmap=session;x=1'");
        assertEquals("session", parsed.getProperty("createmap"));
        Properties own = ConnectionStringParser.parse("createmap=mine;cloudconnectionstring='createmap=session'");
        assertEquals("mine", own.getProperty("createmap"));
    }

    @Test
    void unterminatedQuoteIsAnError()
    {
        ConnectionStringParseException e = assertThrows(ConnectionStringParseException.class,
                () -> ConnectionStringParser.parse("a='open"));
        assertEquals(7, e.getOffset());
    }
}
