package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The option template, its validators and restricted mode.
 */
class ConfigOptionsTest
{
    private static ConnectionOptions options(Map<String, Object> values) throws Exception
    {
        return AutoRESTConfigTemplate.INSTANCE.getTemplate().createOptions(null, values);
    }

    @AfterEach
    void unrestrict()
    {
        System.clearProperty("autorest.restricted");
    }

    @Test
    void aliasesDefaultsAndFileOptionsCopiedToConfigAndSample() throws Exception
    {
        ConnectionOptions co = options(Map.of("rcf", "file:/tmp/a.rest", "RESTSamplePath", "http://h/items", "idc", "lower"));
        assertEquals(new URI("file:/tmp/a.rest"), co.getURI("Config"));
        assertEquals("http://h/items", co.getString("Sample"));
        assertEquals("Lower", co.getString("IdentifierCase"));
        assertEquals(100, co.getInt("SchemaDepth"));
        assertNull(options(Map.of()).getURI("Config"));
    }

    @Test
    void restrictedModeRefusesConfigAndSample() throws Exception
    {
        System.setProperty("autorest.restricted", "true");
        assertEquals(10801, assertThrows(PhoenixException.class, () -> options(Map.of("RESTConfigFile", "a.rest"))).getErrorCode());
        assertEquals(10801, assertThrows(PhoenixException.class, () -> options(Map.of("Sample", "http://h/x"))).getErrorCode());
        options(Map.of("Table", "t"));
    }

    @Test
    void badSampleUriAndSizeAndTableListAreRefused()
    {
        assertEquals(9503, assertThrows(PhoenixException.class, () -> options(Map.of("Sample", "http://h/a b"))).getErrorCode());
        assertEquals(9503, assertThrows(PhoenixException.class, () -> options(Map.of("DefaultVarcharSize", "big"))).getErrorCode());
        assertEquals(9503, assertThrows(PhoenixException.class, () -> options(Map.of("SubtractTables", "a,,b"))).getErrorCode());
    }
}
