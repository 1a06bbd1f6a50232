package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.result.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.NativeType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import stubs.p013.BigQueryStandIn;

import java.io.StringReader;
import java.sql.Types;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads a job's destination table through the Storage Read service of the BigQuery stand-in.
 */
class StorageApiOpenerTest {

    @Test
    void readsQueryResultRows() throws Exception {
        try (BigQueryStandIn host = new BigQueryStandIn(0, 0, new StringReader("CREATE SCHEMA d;"
                + "CREATE TABLE d.t (name VARCHAR(9), n BIGINT, tags VARCHAR(9) ARRAY);"
                + "INSERT INTO d.t VALUES ('row1', 10, ARRAY['a', 'b\"']), ('row2', 20, ARRAY['a', 'b\"']);"))) {
            Properties p = new Properties();
            p.setProperty("StorageAPIBufferSize", "1");
            p.setProperty("StorageAPIEndpoint", "127.0.0.1:" + host.grpcPort());
            GoogleBigQuerySession session = new GoogleBigQuerySession(new ConnectionProperties(p), new MetaMap());

            StorageApiResultSet rs = new StorageApiOpener(session).openResultSet(new ObjectMapper().readTree(
                    "{\"configuration\":{\"query\":{\"destinationTable\":{\"projectId\":\"p\",\"datasetId\":\"d\",\"tableId\":\"t\"}}}}"));
            rs.setResultMetadata(new ResultMetadata(new String[] {"name", "n", "tags"}, new NativeType[] {
                    new NativeType("STRING", 1, Types.VARCHAR, 0, 0),
                    new NativeType("INT64", 2, Types.BIGINT, 0, 0),
                    new NativeType("ARRAY", 10, Types.VARCHAR, 0, 0)}));
            for (int i = 1; i <= 2; i++) {
                assertTrue(rs.read());
                assertEquals("row" + i, rs.getData(0));
                assertEquals((long) i * 10, rs.getData(1));
                assertEquals("{\"v\":[{\"v\":\"a\"},{\"v\":\"b\\\"\"}]}", rs.getData(2));
            }
            assertFalse(rs.read());
            session.close();
        }
    }
}
