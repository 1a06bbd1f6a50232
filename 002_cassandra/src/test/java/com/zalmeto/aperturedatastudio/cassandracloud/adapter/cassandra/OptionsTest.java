package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;
import org.junit.jupiter.api.Test;

import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Connect options and schema settings as the adapter parses them.
 */
class OptionsTest {
    static final CassandraError ERRORS = new CassandraError(Logger.getLogger("test"));

    @Test
    void connectOptions() {
        CassandraConnectionProperties p = new CassandraConnectionProperties(
                "ServerName=db1;readconsistency=local_one;password='a;b'", ERRORS);
        assertEquals("servername=db1;portnumber=9042;", p.getIdentityString());
        assertEquals(ProtocolAdapter.LOCAL_ONE, p.getReadConsistency());
        assertEquals(ProtocolAdapter.QUORUM, p.getWriteConsistency());
        assertEquals("a;b", p.getPassword());
        assertEquals("servername={cluster};",
                new CassandraConnectionProperties("servername=db1;nodeincluster=true", ERRORS).getIdentityString());

        AdapterException e = assertThrows(AdapterException.class,
                () -> new CassandraConnectionProperties("decimalprecision=5;decimalscale=10", ERRORS));
        assertEquals("HY000", e.getSqlState());
        assertThrows(AdapterException.class, () -> new CassandraConnectionProperties("nativefetchsize=-1", ERRORS));
        assertThrows(AdapterException.class, () -> new CassandraConnectionProperties("portnumber=x", ERRORS));
        assertThrows(AdapterException.class, () -> new CassandraConnectionProperties("nosuchoption=1", ERRORS));
    }

    @Test
    void schemaFormat() {
        CassandraSchemaSettings s = new CassandraSchemaSettings("SchemaFormat=NormalizeNone;protocolversion=4", ERRORS);
        assertEquals(CassandraSchemaSettings.SCHEMA_FORMAT_NORMALIZE_NONE, s.getSchemaFormat());
        assertTrue(s.getSettings().endsWith("schemaformat=normalizenone;"), s.getSettings());
        assertTrue(s.getSettingsWithVersions().endsWith("schemaformat=normalizenone;protocolversion=4;"));
        assertThrows(AdapterException.class, () -> new CassandraSchemaSettings("schemaformat=flat", ERRORS));
    }
}
