package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.CloseRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.CloseResponse;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.ConnectRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.DescribeTableRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.DescribeTableResponse;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.GpssGrpc;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.RowData;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.WriteRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.WriteRequest2;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stands in for the Greenplum stream server (service api.Gpss) in tests: a gRPC server on a free
 * local port, built on GpssImplBase, that inserts the rows it is sent into PostgreSQL through JDBC.
 * It serves Connect, Open (insert), DescribeTable, Write, Close and Disconnect.
 */
public final class StreamServerStandIn extends GpssGrpc.GpssImplBase implements AutoCloseable {
  private final Server server;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();

  private static final class Session {
    final Connection db;
    String insert;
    long rows;

    Session(Connection db) {
      this.db = db;
    }
  }

  public StreamServerStandIn() throws IOException {
    server = ServerBuilder.forPort(0).addService(this).build().start();
  }

  public int port() {
    return server.getPort();
  }

  @Override
  public void close() {
    server.shutdownNow();
  }

  private interface Call<T> {
    T run() throws Exception;
  }

  private static <T> void answer(StreamObserver<T> observer, Call<T> call) {
    try {
      observer.onNext(call.run());
      observer.onCompleted();
    } catch (Exception e) {
      observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
    }
  }

  private static Object field(Message message, int number) {
    return message.getField(message.getDescriptorForType().findFieldByNumber(number));
  }

  private static <B extends Message.Builder> B with(B builder, int number, Object value) {
    builder.setField(builder.getDescriptorForType().findFieldByNumber(number), value);
    return builder;
  }

  private Session session(Message config) {
    return sessions.get((String) field(config, 1));
  }

  private static String quote(String identifier) {
    return '"' + identifier.replace("\"", "\"\"") + '"';
  }

  @Override
  public void connect(ConnectRequest request, StreamObserver<ConnectionConfig> observer) {
    answer(observer, () -> {
      Connection db = DriverManager.getConnection("jdbc:postgresql://" + field(request, 1) + ":" + field(request, 2) + "/"
          + field(request, 5) + "?stringtype=unspecified", (String) field(request, 3), (String) field(request, 4));
      String id = UUID.randomUUID().toString();
      sessions.put(id, new Session(db));
      return with(ConnectionConfig.newBuilder(), 1, id).build();
    });
  }

  @Override
  public void disconnect(ConnectionConfig request, StreamObserver<Empty> observer) {
    answer(observer, () -> {
      sessions.remove((String) field(request, 1)).db.close();
      return Empty.getDefaultInstance();
    });
  }

  @Override
  public void describeTable(DescribeTableRequest request, StreamObserver<DescribeTableResponse> observer) {
    answer(observer, () -> {
      DescribeTableResponse.Builder response = DescribeTableResponse.newBuilder();
      try (PreparedStatement ps = session((Message) field(request, 1)).db.prepareStatement(
          "SELECT column_name FROM information_schema.columns WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position")) {
        ps.setString(1, (String) field(request, 2));
        ps.setString(2, (String) field(request, 3));
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            response.addRepeatedField(response.getDescriptorForType().findFieldByNumber(1),
                with(ColumnInfo.newBuilder(), 1, rs.getString(1)).build());
          }
        }
      }
      return response.build();
    });
  }

  @Override
  @SuppressWarnings("unchecked")
  public void open(WriteRequest2 request, StreamObserver<Empty> observer) {
    answer(observer, () -> {
      List<String> columns = (List<String>) field(request.getInsertOption(), 1);
      session(request.getConfig()).insert = "INSERT INTO " + quote(request.getSchemaName()) + "." + quote(request.getTableName())
          + columns.stream().map(StreamServerStandIn::quote).collect(Collectors.joining(",", " (", ")"))
          + columns.stream().map(c -> "?").collect(Collectors.joining(",", " VALUES (", ")"));
      return Empty.getDefaultInstance();
    });
  }

  @Override
  @SuppressWarnings("unchecked")
  public void write(WriteRequest request, StreamObserver<Empty> observer) {
    answer(observer, () -> {
      Session session = session((Message) field(request, 1));
      try (PreparedStatement ps = session.db.prepareStatement(session.insert)) {
        for (Message row : (List<Message>) field(request, 2)) {
          List<Message> values = (List<Message>) field(RowData.parser().parseFrom((ByteString) field(row, 1)), 1);
          for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, value(values.get(i)));
          }
          ps.addBatch();
        }
        session.rows += ps.executeBatch().length;
      }
      return Empty.getDefaultInstance();
    });
  }

  private static Object value(Message columnValue) {
    Map.Entry<Descriptors.FieldDescriptor, Object> set = columnValue.getAllFields().entrySet().iterator().next();
    Object value = set.getValue();
    if (value instanceof ByteString) {
      return ((ByteString) value).toByteArray();
    }
    if (value instanceof Message) {
      Timestamp timestamp = new Timestamp((Long) field((Message) value, 1) * 1000);
      timestamp.setNanos((Integer) field((Message) value, 2));
      return timestamp;
    }
    return value instanceof Descriptors.EnumValueDescriptor ? null : value;
  }

  @Override
  public void close(CloseRequest request, StreamObserver<CloseResponse> observer) {
    answer(observer, () -> with(CloseResponse.newBuilder(), 1, session((Message) field(request, 1)).rows).build());
  }
}
