package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectionStringTokenizerTest {

    @Test
    void connectionStringRoundTripsWithQuotesAndSeparators() {
        Properties p = ConnectionStringTokenizer.parseProperties("(AccountName=acme; Password=\"a;b\"\"c\";Empty=;Role='R 1')");
        assertEquals("acme", p.getProperty("accountname"));
        assertEquals("a;b\"c", p.getProperty("password"));
        assertNull(p.getProperty("empty"));
        assertEquals("R 1", p.getProperty("role"));

        assertEquals(p, ConnectionStringTokenizer.parseProperties(ConnectionStringTokenizer.toPropertyString(p)));
    }

    @Test
    void keyWithoutNameIsRejectedAtItsOffset() {
        TokenOffsetException e = assertThrows(TokenOffsetException.class,
                () -> ConnectionStringTokenizer.parseProperties("a=1;=2"));
        assertEquals(4, e.getOffset());
    }

    @Test
    void optionsConvertBetweenTextAndTypedValues() throws PropertyError {
        ConnectionOptions options = new ConnectionOptions();
        options.setOption("LOGINTIMEOUT", "30");
        options.setValue("Password", "secret".toCharArray());
        options.setValue("Ssl", Boolean.TRUE);
        assertEquals(30, options.getInteger("loginTimeout").intValue());
        assertEquals("secret", options.getString("password"));
        assertEquals(Boolean.TRUE, options.getBoolean("SSL"));
        assertNull(options.getInteger("Missing"));
        options.setValue("Password", null);
        assertEquals(true, options.isEmpty("Password"));
    }
}
