/*
 * Stand-in for the BigQuery service that part 013 reaches: the REST API's query jobs (jobs.insert,
 * jobs.get) and their result pages (jobs.getQueryResults with maxResults and pageToken) over plain
 * HTTP under /bigquery/v2/, and the Storage Read service (CreateReadSession, ReadRows in Avro) over
 * plain-text gRPC with the service classes of grpc-google-cloud-bigquerystorage-v1, both on loopback
 * ports. Its tables live in an in-memory H2 database, a dataset being a schema, loaded from an SQL
 * script. A query job runs its standard SQL (named @ and positional ? parameters) on H2 and keeps its
 * rows in a table of the dataset "_anon", which is the job's destination table; DML gives its count.
 * Legacy SQL, sign-in and locations are not served. The driver reaches it with
 * RestURL=http://127.0.0.1:PORT/bigquery/v2/;StorageAPIEndpoint=127.0.0.1:PORT.
 */
package stubs.p013;

import com.google.cloud.bigquery.storage.v1.AvroRows;
import com.google.cloud.bigquery.storage.v1.AvroSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadGrpc;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONObject;

/** Run as: BigQueryStandIn [restPort [grpcPort [script.sql]]]; prints the two ports. */
public final class BigQueryStandIn implements AutoCloseable {
    private static final Pattern PATH = Pattern.compile("/bigquery/v2/projects/([^/]+)/(jobs|queries)(?:/([^/?]+))?");
    private static final Pattern TABLE = Pattern.compile("projects/([^/]+)/datasets/([^/]+)/tables/([^/]+)");
    private static final Pattern NAMED = Pattern.compile("@(\\w+)");
    private static final int ROWS_PER_RESPONSE = 1000;

    private final Connection db;
    private final HttpServer http;
    private final Server grpc;
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    private final Map<String, String[]> streams = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public BigQueryStandIn(int restPort, int grpcPort, Reader script) throws IOException, SQLException {
        db = DriverManager.getConnection("jdbc:h2:mem:bq" + UUID.randomUUID() + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        db.createStatement().execute("CREATE SCHEMA \"_anon\"");
        RunScript.execute(db, script);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, restPort), 0);
        http.createContext("/bigquery/v2/", this::rest);
        http.start();
        grpc = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, grpcPort)).addService(new ReadService()).build().start();
    }

    public static void main(String[] args) throws Exception {
        int restPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int grpcPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        Reader script = args.length > 2 ? Files.newBufferedReader(Paths.get(args[2]))
            : new InputStreamReader(BigQueryStandIn.class.getResourceAsStream("data.sql"), StandardCharsets.UTF_8);
        BigQueryStandIn standIn = new BigQueryStandIn(restPort, grpcPort, script);
        System.out.println("REST http://127.0.0.1:" + standIn.restPort() + "/bigquery/v2/ Storage Read 127.0.0.1:" + standIn.grpcPort());
    }

    public int restPort() {
        return http.getAddress().getPort();
    }

    public int grpcPort() {
        return grpc.getPort();
    }

    @Override
    public void close() throws SQLException {
        http.stop(0);
        grpc.shutdownNow();
        db.close();
    }

    private void rest(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            Map<String, String> query = new HashMap<>();
            String q = exchange.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JSONObject job = m.matches() && m.group(3) != null ? jobs.get(m.group(3)) : null;
            if (m.matches() && m.group(3) == null && m.group(2).equals("jobs") && exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = insert(m.group(1), body.getJSONObject("configuration").getJSONObject("query"));
            } else if (job == null) {
                status = 404;
                answer = error(404, "Not found: " + exchange.getRequestURI().getPath());
            } else if (m.group(2).equals("jobs")) {
                answer = job;
            } else if (job.getJSONObject("status").has("errorResult")) {
                status = 400;
                answer = error(400, job.getJSONObject("status").getJSONObject("errorResult").getString("message"));
            } else {
                answer = results(job, query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : Integer.MAX_VALUE,
                    query.containsKey("pageToken") ? Long.parseLong(query.get("pageToken")) : 0);
            }
        } catch (RuntimeException | SQLException e) {
            status = 500;
            answer = error(500, String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    /** Runs a query job to its end; a failure becomes the job's errorResult. */
    private synchronized JSONObject insert(String project, JSONObject query) throws SQLException {
        String id = "job_" + ids.incrementAndGet();
        JSONObject status = new JSONObject().put("state", "DONE");
        JSONObject job = new JSONObject().put("kind", "bigquery#job").put("id", project + ":" + id)
            .put("jobReference", new JSONObject().put("projectId", project).put("jobId", id))
            .put("configuration", new JSONObject().put("query", query)).put("status", status);
        String sql = query.getString("query");
        String schema = db.getSchema();
        try {
            if (query.optBoolean("useLegacySql", true)) {
                throw new SQLException("Legacy SQL is not served by this stand-in", "42000");
            }
            JSONObject dataset = query.optJSONObject("defaultDataset");
            if (dataset != null) {
                db.setSchema(dataset.getString("datasetId"));
            }
            // @name parameters become ? in their order of appearance
            List<String> names = new ArrayList<>();
            Matcher named = NAMED.matcher(sql);
            while (named.find()) {
                names.add(named.group(1));
            }
            String trimmed = sql.trim().toLowerCase();
            boolean select = trimmed.startsWith("select") || trimmed.startsWith("with") || trimmed.startsWith("(");
            try (PreparedStatement ps = db.prepareStatement(select ? "CREATE TABLE \"_anon\".\"" + id + "\" AS " + named.replaceAll("?") : named.replaceAll("?"))) {
                JSONArray parameters = query.optJSONArray("queryParameters");
                for (int i = 0; parameters != null && i < parameters.length(); i++) {
                    JSONObject p = parameters.getJSONObject(i);
                    int index = names.isEmpty() ? i + 1 : names.indexOf(p.getString("name")) + 1;
                    String type = p.getJSONObject("parameterType").getString("type");
                    String value = p.getJSONObject("parameterValue").optString("value", null);
                    ps.setObject(index, value == null ? null : type.equals("INT64") ? (Object) Long.valueOf(value) : type.equals("FLOAT64") ? (Object) Double.valueOf(value)
                        : type.equals("NUMERIC") ? new BigDecimal(value) : type.equals("BOOL") ? (Object) Boolean.valueOf(value) : value);
                }
                int count = ps.executeUpdate();
                if (select) {
                    query.put("destinationTable", new JSONObject().put("projectId", project).put("datasetId", "_anon").put("tableId", id));
                } else if (trimmed.matches("(?s)(insert|update|delete|merge)\\b.*")) {
                    job.put("statistics", new JSONObject().put("query", new JSONObject().put("numDmlAffectedRows", String.valueOf(count))));
                }
            }
        } catch (SQLException e) {
            boolean notFound = "42S02".equals(e.getSQLState()) || e.getErrorCode() == 90079;
            status.put("errorResult", new JSONObject().put("reason", notFound ? "notFound" : "invalidQuery").put("message", e.getMessage()));
        } finally {
            db.setSchema(schema);
        }
        jobs.put(id, job);
        return job;
    }

    /** A page of a job's results: the rows from offset on, at most max of them. */
    private synchronized JSONObject results(JSONObject job, int max, long offset) throws SQLException {
        JSONObject answer = new JSONObject().put("kind", "bigquery#getQueryResultsResponse").put("jobComplete", true)
            .put("jobReference", job.getJSONObject("jobReference"));
        JSONObject table = job.getJSONObject("configuration").getJSONObject("query").optJSONObject("destinationTable");
        if (table == null) {
            JSONObject statistics = job.optJSONObject("statistics");
            return statistics == null ? answer : answer.put("numDmlAffectedRows", statistics.getJSONObject("query").getString("numDmlAffectedRows"));
        }
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM " + name(table.getString("datasetId"), table.getString("tableId")) + " LIMIT ? OFFSET ?")) {
            ps.setLong(1, max);
            ps.setLong(2, offset);
            ResultSet rs = ps.executeQuery();
            List<String> types = types(rs.getMetaData());
            JSONArray fields = new JSONArray();
            for (int i = 0; i < types.size(); i++) {
                boolean repeated = types.get(i).equals("REPEATED");
                fields.put(new JSONObject().put("name", rs.getMetaData().getColumnLabel(i + 1)).put("type", repeated ? "STRING" : types.get(i))
                    .put("mode", repeated ? "REPEATED" : "NULLABLE"));
            }
            JSONArray rows = new JSONArray();
            while (rs.next()) {
                JSONArray f = new JSONArray();
                for (int i = 0; i < types.size(); i++) {
                    f.put(new JSONObject().put("v", text(value(rs, i + 1, types.get(i)), types.get(i))));
                }
                rows.put(new JSONObject().put("f", f));
            }
            long total = count(table.getString("datasetId"), table.getString("tableId"));
            answer.put("schema", new JSONObject().put("fields", fields)).put("totalRows", String.valueOf(total)).put("rows", rows);
            if (max > 0 && offset + rows.length() < total) {
                answer.put("pageToken", String.valueOf(offset + rows.length()));
            }
            return answer;
        }
    }

    private long count(String dataset, String table) throws SQLException {
        try (ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + name(dataset, table))) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static String name(String dataset, String table) {
        return '"' + dataset.replace("\"", "\"\"") + "\".\"" + table.replace("\"", "\"\"") + '"';
    }

    /** The BigQuery types of the columns. */
    private static List<String> types(ResultSetMetaData md) throws SQLException {
        List<String> types = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            switch (md.getColumnType(i)) {
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: types.add("INTEGER"); break;
                case Types.REAL: case Types.FLOAT: case Types.DOUBLE: types.add("FLOAT"); break;
                case Types.NUMERIC: case Types.DECIMAL: types.add("NUMERIC"); break;
                case Types.BOOLEAN: case Types.BIT: types.add("BOOLEAN"); break;
                case Types.DATE: types.add("DATE"); break;
                case Types.TIME: types.add("TIME"); break;
                case Types.TIMESTAMP: types.add("DATETIME"); break;
                case Types.TIMESTAMP_WITH_TIMEZONE: types.add("TIMESTAMP"); break;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: types.add("BYTES"); break;
                case Types.ARRAY: types.add("REPEATED"); break;
                default: types.add("STRING");
            }
        }
        return types;
    }

    private static Object value(ResultSet rs, int i, String type) throws SQLException {
        switch (type) {
            case "INTEGER": return rs.getObject(i, Long.class);
            case "FLOAT": return rs.getObject(i, Double.class);
            case "NUMERIC": return rs.getBigDecimal(i);
            case "BOOLEAN": return rs.getObject(i, Boolean.class);
            case "DATE": return rs.getObject(i, LocalDate.class);
            case "TIME": return rs.getObject(i, LocalTime.class);
            case "DATETIME": return rs.getObject(i, LocalDateTime.class);
            case "TIMESTAMP": return rs.getObject(i, OffsetDateTime.class);
            case "BYTES": return rs.getBytes(i);
            case "REPEATED": return rs.getArray(i) == null ? List.of() : List.of((Object[]) rs.getArray(i).getArray());
            default: return rs.getString(i);
        }
    }

    /** A value as a REST page gives it: text, timestamps as seconds in floating point, bytes in base64. */
    private static Object text(Object v, String type) {
        if (v == null) {
            return JSONObject.NULL;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof OffsetDateTime) {
            return String.valueOf(micros((OffsetDateTime) v) / 1e6);
        }
        if (v instanceof List) {
            JSONArray items = new JSONArray();
            ((List<?>) v).forEach(item -> items.put(new JSONObject().put("v", String.valueOf(item))));
            return items;
        }
        if (v instanceof LocalDateTime) {
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) v);
        }
        return v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v.toString();
    }

    private static long micros(OffsetDateTime t) {
        return ChronoUnit.MICROS.between(OffsetDateTime.parse("1970-01-01T00:00Z"), t);
    }

    /** The Avro record schema the Storage Read service gives for the columns: nullable fields. */
    private static Schema avroSchema(ResultSetMetaData md, List<String> types) throws SQLException {
        JSONArray fields = new JSONArray();
        for (int i = 0; i < types.size(); i++) {
            Object t;
            switch (types.get(i)) {
                case "INTEGER": t = "long"; break;
                case "FLOAT": t = "double"; break;
                case "NUMERIC": t = new JSONObject().put("type", "bytes").put("logicalType", "decimal").put("precision", 38).put("scale", 9); break;
                case "BOOLEAN": t = "boolean"; break;
                case "DATE": t = new JSONObject().put("type", "int").put("logicalType", "date"); break;
                case "TIME": t = new JSONObject().put("type", "long").put("logicalType", "time-micros"); break;
                case "DATETIME": t = new JSONObject().put("type", "string").put("logicalType", "datetime"); break;
                case "TIMESTAMP": t = new JSONObject().put("type", "long").put("logicalType", "timestamp-micros"); break;
                case "BYTES": t = "bytes"; break;
                case "REPEATED": t = new JSONObject().put("type", "array").put("items", "string"); break;
                default: t = "string";
            }
            // a repeated field is an array, never null
            fields.put(new JSONObject().put("name", md.getColumnLabel(i + 1)).put("type", types.get(i).equals("REPEATED") ? t : new JSONArray().put("null").put(t)));
        }
        return new Schema.Parser().parse(new JSONObject().put("type", "record").put("name", "__root__").put("fields", fields).toString());
    }

    private static Object avroValue(Object v) {
        if (v instanceof BigDecimal) {
            return ByteBuffer.wrap(((BigDecimal) v).setScale(9).unscaledValue().toByteArray());
        }
        if (v instanceof LocalDate) {
            return (int) ((LocalDate) v).toEpochDay();
        }
        if (v instanceof LocalTime) {
            return ((LocalTime) v).toNanoOfDay() / 1000;
        }
        if (v instanceof OffsetDateTime) {
            return micros((OffsetDateTime) v);
        }
        if (v instanceof LocalDateTime) {
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) v);
        }
        if (v instanceof List) {
            return ((List<?>) v).stream().map(String::valueOf).collect(Collectors.toList());
        }
        return v instanceof byte[] ? ByteBuffer.wrap((byte[]) v) : v;
    }

    /** The Storage Read service: one Avro stream over a table, none for an empty one. */
    private final class ReadService extends BigQueryReadGrpc.BigQueryReadImplBase {
        @Override
        public void createReadSession(CreateReadSessionRequest request, StreamObserver<ReadSession> response) {
            String path = request.getReadSession().getTable();
            Matcher m = TABLE.matcher(path);
            if (!m.matches()) {
                response.onError(Status.INVALID_ARGUMENT.withDescription("Not a table: " + path).asRuntimeException());
                return;
            }
            synchronized (BigQueryStandIn.this) {
                try (ResultSet rs = db.createStatement().executeQuery("SELECT * FROM " + name(m.group(2), m.group(3)) + " WHERE 1 = 0")) {
                    String session = "projects/" + m.group(1) + "/locations/us/sessions/s" + ids.incrementAndGet();
                    ReadSession.Builder answer = ReadSession.newBuilder().setName(session).setTable(path).setDataFormat(DataFormat.AVRO)
                        .setAvroSchema(AvroSchema.newBuilder().setSchema(avroSchema(rs.getMetaData(), types(rs.getMetaData())).toString()));
                    if (count(m.group(2), m.group(3)) > 0) {
                        answer.addStreams(ReadStream.newBuilder().setName(session + "/streams/0"));
                        streams.put(session + "/streams/0", new String[] {m.group(2), m.group(3)});
                    }
                    response.onNext(answer.build());
                    response.onCompleted();
                } catch (SQLException e) {
                    response.onError(("42S02".equals(e.getSQLState()) || e.getErrorCode() == 90079 ? Status.NOT_FOUND : Status.INTERNAL)
                        .withDescription("Not found: Table " + path + ": " + e.getMessage()).asRuntimeException());
                }
            }
        }

        @Override
        public void readRows(ReadRowsRequest request, StreamObserver<ReadRowsResponse> response) {
            String[] table = streams.get(request.getReadStream());
            if (table == null) {
                response.onError(Status.NOT_FOUND.withDescription("Not found: stream " + request.getReadStream()).asRuntimeException());
                return;
            }
            synchronized (BigQueryStandIn.this) {
                try (PreparedStatement ps = db.prepareStatement("SELECT * FROM " + name(table[0], table[1]) + " OFFSET ?")) {
                    ps.setLong(1, request.getOffset());
                    ResultSet rs = ps.executeQuery();
                    List<String> types = types(rs.getMetaData());
                    Schema schema = avroSchema(rs.getMetaData(), types);
                    GenericDatumWriter<GenericRecord> writer = new GenericDatumWriter<>(schema);
                    boolean more = rs.next();
                    while (more) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
                        int n = 0;
                        for (; more && n < ROWS_PER_RESPONSE; n++, more = rs.next()) {
                            GenericRecord row = new GenericData.Record(schema);
                            for (int i = 0; i < types.size(); i++) {
                                row.put(i, avroValue(value(rs, i + 1, types.get(i))));
                            }
                            writer.write(row, encoder);
                        }
                        encoder.flush();
                        response.onNext(ReadRowsResponse.newBuilder().setRowCount(n)
                            .setAvroRows(AvroRows.newBuilder().setSerializedBinaryRows(ByteString.copyFrom(out.toByteArray()))).build());
                    }
                    response.onCompleted();
                } catch (SQLException | IOException e) {
                    response.onError(Status.INTERNAL.withDescription(String.valueOf(e)).asRuntimeException());
                }
            }
        }
    }
}
