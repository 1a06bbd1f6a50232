/*
 * Stand-in for the Greenplum stream server (gRPC service api.Gpss) that part 014's GpssLoader loads
 * rows through. It reads and answers the messages of 014_greenplum/proto/gpss.proto by their field
 * numbers (protobuf's UnknownFieldSet), so it shares no classes with the driver, and serves Connect,
 * DescribeTable, Open (insert), Write, Close and Disconnect by inserting the rows it is sent into the
 * PostgreSQL server it is given, through JDBC: database, user and password come from each Connect,
 * and PostgreSQL's own refusals (a wrong password, an unknown table) are answered as INTERNAL errors
 * with its message.
 *
 * Run: mvn -q -pl stubs compile exec:java -Dexec.mainClass=stubs.p014.StreamServerStandIn -Dexec.args="PORT PGHOST:PGPORT"
 */
package stubs.p014;

import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class StreamServerStandIn implements AutoCloseable {
  private final String postgres;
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

  private interface Call {
    UnknownFieldSet run(UnknownFieldSet request) throws Exception;
  }

  private static final MethodDescriptor.Marshaller<UnknownFieldSet> FIELDS = new MethodDescriptor.Marshaller<>() {
    @Override
    public InputStream stream(UnknownFieldSet value) {
      return value.toByteString().newInput();
    }

    @Override
    public UnknownFieldSet parse(InputStream stream) {
      try {
        return UnknownFieldSet.parseFrom(stream);
      } catch (IOException e) {
        throw Status.INTERNAL.withCause(e).asRuntimeException();
      }
    }
  };

  /** Serves on the loopback address at PORT (0: a free one), writing into the PostgreSQL at HOST:PORT. */
  public StreamServerStandIn(int port, String postgres) throws IOException {
    this.postgres = postgres;
    ServerServiceDefinition.Builder service = ServerServiceDefinition.builder("api.Gpss");
    add(service, "Connect", this::connect);
    add(service, "Disconnect", this::disconnect);
    add(service, "DescribeTable", this::describeTable);
    add(service, "Open", this::open);
    add(service, "Write", this::write);
    add(service, "Close", this::closeRequest);
    server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addService(service.build()).build().start();
  }

  public static void main(String[] args) throws Exception {
    StreamServerStandIn standIn = new StreamServerStandIn(Integer.parseInt(args[0]), args[1]);
    System.out.println("GPSS stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + standIn.port()
        + ", writing into PostgreSQL at " + args[1]);
    standIn.server.awaitTermination();
  }

  public int port() {
    return server.getPort();
  }

  @Override
  public void close() {
    server.shutdownNow();
  }

  private static void add(ServerServiceDefinition.Builder service, String method, Call call) {
    service.addMethod(MethodDescriptor.<UnknownFieldSet, UnknownFieldSet>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName(MethodDescriptor.generateFullMethodName("api.Gpss", method))
            .setRequestMarshaller(FIELDS).setResponseMarshaller(FIELDS).build(),
        ServerCalls.asyncUnaryCall((UnknownFieldSet request, StreamObserver<UnknownFieldSet> observer) -> {
          try {
            observer.onNext(call.run(request));
            observer.onCompleted();
          } catch (Exception e) {
            observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
          }
        }));
  }

  private static List<ByteString> all(UnknownFieldSet message, int number) {
    return message.getField(number).getLengthDelimitedList();
  }

  private static String text(UnknownFieldSet message, int number) {
    List<ByteString> values = all(message, number);
    return values.isEmpty() ? "" : values.get(0).toStringUtf8();
  }

  private static UnknownFieldSet message(UnknownFieldSet message, int number) throws IOException {
    List<ByteString> values = all(message, number);
    return values.isEmpty() ? UnknownFieldSet.getDefaultInstance() : UnknownFieldSet.parseFrom(values.get(0));
  }

  private static long number(UnknownFieldSet message, int number) {
    List<Long> values = message.getField(number).getVarintList();
    return values.isEmpty() ? 0 : values.get(0);
  }

  private static UnknownFieldSet answer(int number, UnknownFieldSet.Field value) {
    return UnknownFieldSet.newBuilder().addField(number, value).build();
  }

  private static String quote(String identifier) {
    return '"' + identifier.replace("\"", "\"\"") + '"';
  }

  /** The session named by field 1 (Session, whose ID is its field 1) of a request. */
  private Session session(UnknownFieldSet request) throws IOException {
    return sessions.get(text(message(request, 1), 1));
  }

  // ConnectRequest: Host 1, Port 2, Username 3, Password 4, DB 5; answers a Session.
  private UnknownFieldSet connect(UnknownFieldSet request) throws Exception {
    Connection db = DriverManager.getConnection("jdbc:postgresql://" + postgres + "/" + text(request, 5)
        + "?stringtype=unspecified", text(request, 3), text(request, 4));
    String id = UUID.randomUUID().toString();
    sessions.put(id, new Session(db));
    return answer(1, UnknownFieldSet.Field.newBuilder().addLengthDelimited(ByteString.copyFromUtf8(id)).build());
  }

  private UnknownFieldSet disconnect(UnknownFieldSet session) throws Exception {
    sessions.remove(text(session, 1)).db.close();
    return UnknownFieldSet.getDefaultInstance();
  }

  // DescribeTableRequest: Session 1, SchemaName 2, TableName 3; answers Columns (ColumnInfo 1, its Name 1).
  // The table is read, not looked up, so that PostgreSQL names a table it does not have.
  private UnknownFieldSet describeTable(UnknownFieldSet request) throws Exception {
    UnknownFieldSet.Field.Builder columns = UnknownFieldSet.Field.newBuilder();
    try (Statement st = session(request).db.createStatement();
         ResultSet rs = st.executeQuery("SELECT * FROM " + quote(text(request, 2)) + "." + quote(text(request, 3)) + " WHERE false")) {
      ResultSetMetaData meta = rs.getMetaData();
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        columns.addLengthDelimited(answer(1, UnknownFieldSet.Field.newBuilder()
            .addLengthDelimited(ByteString.copyFromUtf8(meta.getColumnName(i))).build()).toByteString());
      }
    }
    return answer(1, columns.build());
  }

  // OpenRequest: Session 1, SchemaName 2, TableName 3, InsertOption 100 (its InsertColumns 1).
  private UnknownFieldSet open(UnknownFieldSet request) throws Exception {
    List<String> columns = all(message(request, 100), 1).stream().map(ByteString::toStringUtf8).toList();
    session(request).insert = "INSERT INTO " + quote(text(request, 2)) + "." + quote(text(request, 3))
        + columns.stream().map(StreamServerStandIn::quote).collect(Collectors.joining(",", " (", ")"))
        + columns.stream().map(c -> "?").collect(Collectors.joining(",", " VALUES (", ")"));
    return UnknownFieldSet.getDefaultInstance();
  }

  // WriteRequest: Session 1, RowData 2 (its Data 1: an encoded Row, whose DBValue columns are its field 1).
  private UnknownFieldSet write(UnknownFieldSet request) throws Exception {
    Session session = session(request);
    try (PreparedStatement ps = session.db.prepareStatement(session.insert)) {
      for (ByteString rowData : all(request, 2)) {
        List<ByteString> values = all(message(UnknownFieldSet.parseFrom(rowData), 1), 1);
        for (int i = 0; i < values.size(); i++) {
          ps.setObject(i + 1, value(UnknownFieldSet.parseFrom(values.get(i))));
        }
        ps.addBatch();
      }
      session.rows += ps.executeBatch().length;
    }
    return UnknownFieldSet.getDefaultInstance();
  }

  // DBValue, one of: Int32Value 1, Int64Value 2, Float32Value 5, Float64Value 6, StringValue 7,
  // BytesValue 8, TimeStampValue 10 (seconds 1, nanos 2), NullValue 11.
  private static Object value(UnknownFieldSet column) throws IOException {
    int kind = column.asMap().keySet().iterator().next();
    UnknownFieldSet.Field field = column.getField(kind);
    switch (kind) {
      case 1:
        return (int) number(column, 1);
      case 2:
        return number(column, 2);
      case 5:
        return Float.intBitsToFloat(field.getFixed32List().get(0));
      case 6:
        return Double.longBitsToDouble(field.getFixed64List().get(0));
      case 7:
        return text(column, 7);
      case 8:
        return field.getLengthDelimitedList().get(0).toByteArray();
      case 10:
        UnknownFieldSet time = message(column, 10);
        Timestamp timestamp = new Timestamp(number(time, 1) * 1000);
        timestamp.setNanos((int) number(time, 2));
        return timestamp;
      default:
        return null;
    }
  }

  // CloseRequest: Session 1; answers TransferStats (SuccessCount 1).
  private UnknownFieldSet closeRequest(UnknownFieldSet request) throws Exception {
    return answer(1, UnknownFieldSet.Field.newBuilder().addVarint(session(request).rows).build());
  }
}
