package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.result.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.NativeType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.cloud.bigquery.storage.v1.AvroRows;
import com.google.cloud.bigquery.storage.v1.AvroSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.BigQueryReadGrpc;
import com.google.cloud.bigquery.storage.v1.BigQueryReadSettings;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.protobuf.ByteString;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads a query result through an in-process stand-in of the Storage Read service.
 */
class StorageApiOpenerTest {
    private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"r\",\"fields\":["
            + "{\"name\":\"name\",\"type\":[\"null\",\"string\"]},{\"name\":\"n\",\"type\":[\"null\",\"long\"]},"
            + "{\"name\":\"tags\",\"type\":[\"null\",{\"type\":\"array\",\"items\":\"string\"}]}]}";

    /** Answers one read session over table t with one stream holding two rows. */
    static class ReadService extends BigQueryReadGrpc.BigQueryReadImplBase {
        final List<String> tables = new ArrayList<>();

        @Override
        public void createReadSession(CreateReadSessionRequest request, StreamObserver<ReadSession> response) {
            tables.add(request.getReadSession().getTable());
            response.onNext(ReadSession.newBuilder().setName("s")
                    .setAvroSchema(AvroSchema.newBuilder().setSchema(SCHEMA))
                    .addStreams(ReadStream.newBuilder().setName("s/streams/0")).build());
            response.onCompleted();
        }

        @Override
        public void readRows(ReadRowsRequest request, StreamObserver<ReadRowsResponse> response) {
            try {
                Schema schema = new Schema.Parser().parse(SCHEMA);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
                GenericDatumWriter<GenericRecord> writer = new GenericDatumWriter<>(schema);
                for (int i = 1; i <= 2; i++) {
                    GenericRecord row = new GenericData.Record(schema);
                    row.put("name", "row" + i);
                    row.put("n", (long) i * 10);
                    row.put("tags", new GenericData.Array<>(schema.getField("tags").schema().getTypes().get(1), List.of("a", "b\"")));
                    writer.write(row, encoder);
                }
                encoder.flush();
                response.onNext(ReadRowsResponse.newBuilder().setRowCount(2)
                        .setAvroRows(AvroRows.newBuilder().setSerializedBinaryRows(ByteString.copyFrom(out.toByteArray()))).build());
                response.onCompleted();
            } catch (Exception e) {
                response.onError(e);
            }
        }
    }

    @Test
    void readsQueryResultRows() throws Exception {
        ReadService service = new ReadService();
        String name = InProcessServerBuilder.generateName();
        Server server = InProcessServerBuilder.forName(name).directExecutor().addService(service).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
        try (BigQueryReadClient client = BigQueryReadClient.create(BigQueryReadSettings.newBuilder()
                .setCredentialsProvider(NoCredentialsProvider.create())
                .setTransportChannelProvider(FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel)))
                .build())) {
            Properties p = new Properties();
            p.setProperty("StorageAPIBufferSize", "1");
            GoogleBigQuerySession session = new GoogleBigQuerySession(new ConnectionProperties(p), new MetaMap());
            session.setStorageApiClient(client);

            StorageApiResultSet rs = new StorageApiOpener(session).openResultSet(new ObjectMapper().readTree(
                    "{\"configuration\":{\"query\":{\"destinationTable\":{\"projectId\":\"p\",\"datasetId\":\"d\",\"tableId\":\"t\"}}}}"));
            assertEquals(List.of("projects/p/datasets/d/tables/t"), service.tables);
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
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
        }
    }
}
