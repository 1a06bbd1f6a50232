package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ConverterException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.InputSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrderedPropertiesTest {

    @Test
    void resourceLoadsInFileOrder() throws Exception {
        OrderedProperties p = new OrderedProperties(new InputSource(OrderedPropertiesTest.class, "ordered.properties"));
        assertEquals(List.of("zeta", "alpha", "flag", "off", "bad"), new ArrayList<>(p.keySet()));
        assertEquals(Boolean.TRUE, p.getBoolean("flag", null));
        assertEquals(Boolean.FALSE, p.getBoolean("off", null));
        assertNull(p.getBoolean("bad", null));
        assertEquals(Integer.valueOf(7), p.getInteger("missing", 7));
        assertThrows(RuntimeException.class, () -> p.put("x", "y"));
    }

    @Test
    void missingResourceIsAConversionError() {
        assertThrows(ConverterException.class,
                () -> new InputSource(OrderedPropertiesTest.class, "absent.properties").loadProperties());
    }
}
