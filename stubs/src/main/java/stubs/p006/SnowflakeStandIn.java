/*
 * Stand-in for the Snowflake service that part 006 reaches through the snowflake-jdbc driver: it
 * answers that driver's HTTP requests (login, query, heartbeat, session close, telemetry) over plain
 * HTTP on a loopback port and runs the SQL it receives against an in-memory H2 database, one H2
 * connection per session. SHOW TABLES/OBJECTS/VIEWS/COLUMNS/SCHEMAS/DATABASES/PRIMARY KEYS/IMPORTED
 * KEYS/EXPORTED KEYS are answered from the H2 catalog, ALTER SESSION SET keeps the value in the session
 * (AUTOCOMMIT on the H2 connection). Results go back as JSON rowsets.
 * Sign-on: user and password, a JWT (key pair) checked against the public key set for the user, or
 * an OAuth access token this service issued: POST or GET /oauth/token-request with the grant
 * client_credentials and the registered client's ID and secret (Basic header or form) gives one.
 * The driver reaches it with the connect URL jdbc:snowflake://127.0.0.1:PORT?ssl=off&account=NAME.
 */
package stubs.p006;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/** Run as: SnowflakeStandIn [port [user password]]; prints the port it listens on. */
public final class SnowflakeStandIn implements AutoCloseable {
    private static final Pattern SHOW = Pattern.compile(
        "(?is)\\s*show\\s+(?:/\\*.*?\\*/\\s*)?(terse\\s+)?(tables|objects|views|columns|schemas|databases|primary\\s+keys|imported\\s+keys|exported\\s+keys)"
            + "(?:\\s+like\\s+'((?:[^']|'')*)')?(?:\\s+in\\s+(account|database|schema|table)(?:\\s+(.*))?)?\\s*");
    private static final Pattern ALTER_SESSION = Pattern.compile("(?is)\\s*alter\\s+session\\s+(?:/\\*.*?\\*/\\s*)?set\\s+(\\w+)\\s*=\\s*(.*?)\\s*");

    private static final Map<String, String> SQL_NAMES = Map.of("fixed", "NUMBER", "real", "FLOAT", "text", "VARCHAR",
        "boolean", "BOOLEAN", "date", "DATE", "time", "TIME", "timestamp_ntz", "TIMESTAMP_NTZ", "binary", "BINARY");

    private final HttpServer server;
    private final String user;
    private final String password;
    private volatile PublicKey publicKey;
    private volatile String clientId;
    private volatile String clientSecret;
    /** The access tokens issued, each with the user it signs on. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, SessionState> sessions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);

    private static final class SessionState {
        final long id;
        final Connection connection;
        final Map<String, String> parameters = new HashMap<>();
        SessionState(long id, Connection connection) { this.id = id; this.connection = connection; }
    }

    public SnowflakeStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** The AccountName value that points the part's driver at this service (it ends the URL's query). */
    public String accountSetting(String account) {
        return "127.0.0.1:" + getPort() + "?ssl=off&account=" + account + "&";
    }

    @Override
    public void close() {
        server.stop(0);
        for (SessionState s : sessions.values())
            closeQuietly(s.connection);
        sessions.clear();
    }

    /** Run as: SnowflakeStandIn [port [user password [clientId clientSecret]]]. */
    public static void main(String[] args) throws IOException {
        SnowflakeStandIn standIn = new SnowflakeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
            args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        if (args.length > 4)
            standIn.setOAuthClient(args[3], args[4]);
        System.out.println(standIn.getPort());
    }

    /** OAuth sign-on: the client whose ID and secret get access tokens for the user. */
    public void setOAuthClient(String id, String secret) {
        clientId = id;
        clientSecret = secret;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = queryParams(exchange.getRequestURI().getRawQuery());
            String body = readBody(exchange);
            if (path.equals("/oauth/token-request")) {
                query.putAll(queryParams(body));
                answer = accessToken(exchange.getRequestHeaders().getFirst("Authorization"), query);
                status = answer.has("error") ? 401 : 200;
            } else if (path.equals("/session/v1/login-request"))
                answer = login(query, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            else if (path.equals("/telemetry/send"))
                answer = ok(null);
            else {
                SessionState session = sessions.get(token(exchange));
                if (session == null)
                    answer = failure("390112", "Your session has expired. Please login again.", null);
                else if (path.equals("/queries/v1/query-request"))
                    answer = query(session, new JSONObject(body));
                else if (path.equals("/session/heartbeat"))
                    answer = ok(null);
                else if (path.equals("/session") && "true".equals(query.get("delete"))) {
                    sessions.remove(token(exchange));
                    closeQuietly(session.connection);
                    answer = ok(null);
                } else
                    answer = failure("000404", "Unknown request " + path, null);
            }
        } catch (RuntimeException | SQLException e) {
            answer = failure("000603", String.valueOf(e.getMessage()), null);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The client credentials grant: a new access token for the registered client, else an OAuth error. */
    private JSONObject accessToken(String authorization, Map<String, String> params) {
        String id = params.get("client_id");
        String secret = params.get("client_secret");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            id = pair[0];
            secret = pair.length > 1 ? pair[1] : "";
        }
        if (!"client_credentials".equals(params.get("grant_type")))
            return new JSONObject().put("error", "unsupported_grant_type");
        if (clientId == null || !clientId.equals(id) || !clientSecret.equals(secret))
            return new JSONObject().put("error", "invalid_client");
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, user);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 600);
    }

    private JSONObject login(Map<String, String> query, JSONObject request) throws SQLException {
        JSONObject data = request.optJSONObject("data", new JSONObject());
        String login = data.optString("LOGIN_NAME", null);
        if ("SNOWFLAKE_JWT".equals(data.optString("AUTHENTICATOR"))) {
            if (!validJwt(data.optString("TOKEN"), data.optString("ACCOUNT_NAME"), login))
                return failure("390144", "JWT token is invalid.", null);
        } else if ("OAUTH".equalsIgnoreCase(data.optString("AUTHENTICATOR"))) {
            String tokenUser = accessTokens.get(data.optString("TOKEN"));
            if (tokenUser == null || login != null && !login.equalsIgnoreCase(tokenUser))
                return failure("390303", "Invalid OAuth access token.", null);
        } else if (user != null && (!user.equals(login) || !password.equals(data.optString("PASSWORD", null))))
            return failure("390100", "Incorrect username or password was specified.", null);
        String database = query.getOrDefault("databaseName", "STANDIN").toUpperCase(Locale.ROOT);
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", "sa", "");
        String schema = query.get("schemaName");
        if (schema != null) {
            schema = schema.toUpperCase(Locale.ROOT);
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE SCHEMA IF NOT EXISTS " + quote(schema));
            }
            connection.setSchema(schema);
        }
        SessionState session = new SessionState(ids.getAndIncrement(), connection);
        JSONObject info = sessionInfo(session);
        info.put("warehouseName", query.containsKey("warehouse") ? query.get("warehouse") : JSONObject.NULL);
        info.put("roleName", query.getOrDefault("roleName", "PUBLIC"));
        String token = UUID.randomUUID().toString();
        sessions.put(token, session);
        JSONObject result = new JSONObject();
        result.put("token", token);
        result.put("masterToken", UUID.randomUUID().toString());
        result.put("validityInSeconds", 3600);
        result.put("masterValidityInSeconds", 14400);
        result.put("sessionId", session.id);
        result.put("serverVersion", "1.0.0");
        result.put("healthCheckInterval", 45);
        result.put("parameters", parameters(session));
        result.put("sessionInfo", info);
        return ok(result);
    }

    /** Key-pair sign-on: the user's registered public key for JWT (RS256) login. */
    public void setPublicKey(PublicKey key) { publicKey = key; }

    /** An RS256 JWT signed with the registered key, for ACCOUNT.USER, not expired. */
    private boolean validJwt(String jwt, String account, String login) {
        String[] parts = jwt.split("\\.");
        if (publicKey == null || parts.length != 3 || login == null || !login.equalsIgnoreCase(user))
            return false;
        try {
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initVerify(publicKey);
            rsa.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return rsa.verify(Base64.getUrlDecoder().decode(parts[2]))
                && claims.optString("sub").equalsIgnoreCase(account + "." + login)
                && claims.optLong("exp") * 1000 > System.currentTimeMillis();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private JSONObject sessionInfo(SessionState session) throws SQLException {
        JSONObject info = new JSONObject();
        info.put("databaseName", session.connection.getCatalog());
        info.put("schemaName", session.connection.getSchema());
        return info;
    }

    /** The session's parameters as name/value pairs (AUTOCOMMIT from the H2 connection). */
    private static JSONArray parameters(SessionState session) throws SQLException {
        JSONArray list = new JSONArray().put(new JSONObject().put("name", "AUTOCOMMIT").put("value", session.connection.getAutoCommit()));
        session.parameters.forEach((name, value) -> list.put(new JSONObject().put("name", name).put("value", value)));
        return list;
    }

    private JSONObject query(SessionState session, JSONObject request) {
        String sql = request.getString("sqlText").trim();
        while (sql.endsWith(";"))
            sql = sql.substring(0, sql.length() - 1).trim();
        String queryId = UUID.randomUUID().toString();
        try {
            JSONObject data = new JSONObject();
            Matcher show = SHOW.matcher(sql);
            Matcher alter = ALTER_SESSION.matcher(sql);
            if (show.matches())
                show(session, show, data);
            else if (alter.matches()) {
                String name = alter.group(1).toUpperCase(Locale.ROOT);
                String value = alter.group(2).replaceAll("^'|'$", "");
                if (name.equals("AUTOCOMMIT"))
                    session.connection.setAutoCommit(Boolean.parseBoolean(value));
                else
                    session.parameters.put(name, value);
                status(data, 0x4100, "Statement executed successfully.");
            } else
                execute(session, sql, request.optJSONObject("bindings"), request.optBoolean("describeOnly"), data);
            JSONObject info = sessionInfo(session);
            data.put("queryId", queryId);
            data.put("finalDatabaseName", info.get("databaseName"));
            data.put("finalSchemaName", info.get("schemaName"));
            data.put("parameters", parameters(session));
            data.put("queryResultFormat", "json");
            data.put("version", 1);
            data.put("arrayBindSupported", false);
            data.put("sendResultTime", System.currentTimeMillis());
            data.put("total", data.getJSONArray("rowset").length());
            data.put("returned", data.getJSONArray("rowset").length());
            return ok(data);
        } catch (SQLException e) {
            JSONObject data = new JSONObject();
            data.put("sqlState", e.getSQLState());
            data.put("errorCode", e.getSQLState() != null && e.getSQLState().startsWith("42S") ? 2003 : e.getErrorCode());
            data.put("queryId", queryId);
            return failure(String.format("%06d", data.getInt("errorCode")), e.getMessage(), data);
        }
    }

    private void execute(SessionState session, String sql, JSONObject bindings, boolean describeOnly, JSONObject data)
        throws SQLException {
        if (bindings != null && bindings.isEmpty())
            bindings = null;
        String verb = sql.split("[\\s(]+", 2)[0].toUpperCase(Locale.ROOT);
        int typeId = verb.equals("INSERT") ? 0x3100 : verb.equals("UPDATE") ? 0x3200 : verb.equals("DELETE") ? 0x3300
            : verb.equals("MERGE") ? 0x3400 : verb.matches("SELECT|WITH|VALUES|TABLE|EXPLAIN|CALL") ? 0x1000
            : verb.matches("COMMIT|ROLLBACK|BEGIN|START") ? 0x5000 : verb.equals("USE") ? 0x4300 : 0x6000;
        try (PreparedStatement ps = session.connection.prepareStatement(sql)) {
            ParameterMetaData pmd = ps.getParameterMetaData();
            JSONArray binds = new JSONArray();
            for (int i = 1; i <= pmd.getParameterCount(); i++) {
                JSONObject bind = typeOf(Integer.toString(i), pmd.getParameterType(i), pmd.getPrecision(i), pmd.getScale(i),
                    pmd.isNullable(i) != ParameterMetaData.parameterNoNulls);
                bind.put("type", SQL_NAMES.getOrDefault(bind.getString("type"), "VARCHAR"));
                binds.put(bind);
            }
            data.put("numberOfBinds", binds.length());
            data.put("metaDataOfBinds", binds);
            if (describeOnly) {
                ResultSetMetaData md = typeId == 0x1000 ? ps.getMetaData() : null;
                if (md != null)
                    rowType(md, data);
                else if (typeId >= 0x3100 && typeId <= 0x3400)
                    countResult(data, typeId, null);
                else
                    status(data, typeId, null);
                data.put("statementTypeId", typeId);
                return;
            }
            int rows = 1;
            for (String key : bindings == null ? new String[0] : JSONObject.getNames(bindings)) {
                Object value = bindings.getJSONObject(key).opt("value");
                if (value instanceof JSONArray)
                    rows = ((JSONArray) value).length();
            }
            long count = 0;
            boolean hasResult = false;
            for (int row = 0; row < rows; row++) {
                if (bindings != null)
                    for (String key : JSONObject.getNames(bindings)) {
                        JSONObject bind = bindings.getJSONObject(key);
                        Object value = bind.opt("value");
                        if (value instanceof JSONArray)
                            value = ((JSONArray) value).opt(row);
                        ps.setObject(Integer.parseInt(key), bindValue(bind.optString("type"), value));
                    }
                hasResult = ps.execute();
                if (!hasResult)
                    count += Math.max(ps.getUpdateCount(), 0);
            }
            if (hasResult) {
                try (ResultSet rs = ps.getResultSet()) {
                    rowSet(rs, data);
                }
                typeId = 0x1000;
            } else if (typeId >= 0x3100 && typeId <= 0x3400)
                countResult(data, typeId, count);
            else
                status(data, typeId, "Statement executed successfully.");
            data.put("statementTypeId", typeId);
        }
    }

    private static Object bindValue(String type, Object value) {
        if (value == null || value == JSONObject.NULL)
            return null;
        String text = value.toString();
        switch (type) {
            case "FIXED": return new BigDecimal(text);
            case "REAL": return Double.valueOf(text);
            case "BINARY": return java.util.HexFormat.of().parseHex(text);
            case "BOOLEAN": return "1".equals(text) || Boolean.parseBoolean(text);
            case "DATE": return LocalDate.ofEpochDay(Math.floorDiv(Long.parseLong(text), 86_400_000L));
            case "TIME": return LocalTime.ofNanoOfDay(Long.parseLong(text));
            case "TIMESTAMP_NTZ": case "TIMESTAMP_LTZ": case "TIMESTAMP_TZ": case "TIMESTAMP": {
                BigDecimal nanos = new BigDecimal(text.split(" ")[0]);
                long seconds = nanos.divide(BigDecimal.valueOf(1_000_000_000L), 0, java.math.RoundingMode.FLOOR).longValue();
                return LocalDateTime.ofEpochSecond(seconds, nanos.subtract(BigDecimal.valueOf(seconds).movePointRight(9)).intValue(), ZoneOffset.UTC);
            }
            default: return text;
        }
    }

    private static void countResult(JSONObject data, int typeId, Long count) {
        String what = typeId == 0x3100 ? "inserted" : typeId == 0x3200 ? "updated" : typeId == 0x3300 ? "deleted" : "merged";
        JSONObject column = column("number of rows " + what, "fixed", false);
        column.put("precision", 19);
        data.put("rowtype", new JSONArray().put(column));
        JSONArray rowset = new JSONArray();
        if (count != null)
            rowset.put(new JSONArray().put(count.toString()));
        data.put("rowset", rowset);
    }

    private static void status(JSONObject data, int typeId, String text) {
        data.put("rowtype", new JSONArray().put(column("status", "text", true)));
        data.put("rowset", text == null ? new JSONArray() : new JSONArray().put(new JSONArray().put(text)));
        data.put("statementTypeId", typeId);
    }

    private static JSONObject column(String name, String type, boolean nullable) {
        JSONObject column = new JSONObject();
        column.put("name", name);
        column.put("type", type);
        column.put("nullable", nullable);
        column.put("precision", 0);
        column.put("scale", 0);
        column.put("length", type.equals("text") ? 16777216 : 0);
        column.put("byteLength", type.equals("text") ? 16777216 : 0);
        column.put("database", "");
        column.put("schema", "");
        column.put("table", "");
        return column;
    }

    /** The JSON rowtype entry for one result column, from its JDBC type. */
    private static JSONObject typeOf(String name, int jdbcType, int precision, int scale, boolean nullable) {
        JSONObject column = column(name, kind(jdbcType), nullable);
        switch (column.getString("type")) {
            case "fixed":
                boolean integer = jdbcType != Types.NUMERIC && jdbcType != Types.DECIMAL; // the service's integers are NUMBER(38,0)
                column.put("precision", integer || precision <= 0 || precision > 38 ? 38 : precision);
                column.put("scale", Math.max(scale, 0));
                break;
            case "text": case "binary":
                int length = precision <= 0 || precision > 16777216 ? 16777216 : precision;
                column.put("length", length);
                column.put("byteLength", column.getString("type").equals("text") ? Math.min(4L * length, 16777216) : length);
                column.put("fixed", false);
                break;
            case "time": case "timestamp_ntz":
                column.put("scale", 9);
                break;
            default:
        }
        return column;
    }

    private static String kind(int jdbcType) {
        switch (jdbcType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.NUMERIC: case Types.DECIMAL: return "fixed";
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return "real";
            case Types.BOOLEAN: case Types.BIT: return "boolean";
            case Types.DATE: return "date";
            case Types.TIME: case Types.TIME_WITH_TIMEZONE: return "time";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "timestamp_ntz";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "binary";
            default: return "text";
        }
    }

    /** H2's DECFLOAT (a floating decimal) goes out as the service's floating type. */
    private static int jdbcType(ResultSetMetaData md, int i) throws SQLException {
        return "DECFLOAT".equals(md.getColumnTypeName(i)) ? Types.DOUBLE : md.getColumnType(i);
    }

    private static void rowType(ResultSetMetaData md, JSONObject data) throws SQLException {
        JSONArray rowtype = new JSONArray();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            JSONObject column = typeOf(md.getColumnLabel(i), jdbcType(md, i), md.getPrecision(i), md.getScale(i),
                md.isNullable(i) != ResultSetMetaData.columnNoNulls);
            column.put("schema", md.getSchemaName(i));
            column.put("table", md.getTableName(i));
            rowtype.put(column);
        }
        data.put("rowtype", rowtype);
        data.put("rowset", new JSONArray());
    }

    private static void rowSet(ResultSet rs, JSONObject data) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        rowType(md, data);
        JSONArray rowset = data.getJSONArray("rowset");
        while (rs.next()) {
            JSONArray row = new JSONArray();
            for (int i = 1; i <= md.getColumnCount(); i++)
                row.put(text(rs, i, kind(jdbcType(md, i))));
            rowset.put(row);
        }
    }

    /** A value as the JSON rowset carries it. */
    private static Object text(ResultSet rs, int i, String kind) throws SQLException {
        Object value;
        switch (kind) {
            case "fixed": value = rs.getBigDecimal(i); if (value != null) value = ((BigDecimal) value).toPlainString(); break;
            case "boolean": value = rs.getObject(i) == null ? null : rs.getBoolean(i) ? "1" : "0"; break;
            case "date": { LocalDate d = rs.getObject(i, LocalDate.class); value = d == null ? null : Long.toString(d.toEpochDay()); break; }
            case "time": { LocalTime t = rs.getObject(i, LocalTime.class); value = t == null ? null : seconds(t.toNanoOfDay() / 1_000_000_000L, t.getNano()); break; }
            case "timestamp_ntz": { LocalDateTime t = rs.getObject(i, LocalDateTime.class);
                value = t == null ? null : seconds(t.toEpochSecond(ZoneOffset.UTC), t.getNano()); break; }
            case "binary": { byte[] b = rs.getBytes(i); value = b == null ? null : hex(b); break; }
            default: value = rs.getString(i);
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static String seconds(long seconds, int nanos) {
        return BigDecimal.valueOf(seconds).add(BigDecimal.valueOf(nanos, 9)).toPlainString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** SHOW commands, answered from the H2 catalog (the column order is the service's own). */
    private void show(SessionState session, Matcher show, JSONObject data) throws SQLException {
        String what = show.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Pattern like = show.group(3) == null ? null : Pattern.compile(
            show.group(3).replace("''", "'").replaceAll("[^%_]+", "\\\\Q$0\\\\E").replace("%", ".*").replace("_", "."),
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        String scope = show.group(4) == null ? "account" : show.group(4).toLowerCase(Locale.ROOT);
        String[] names = names(show.group(5));
        DatabaseMetaData meta = session.connection.getMetaData();
        String catalog = session.connection.getCatalog();
        if (!scope.equals("account") && names.length > 0 && !names[0].equalsIgnoreCase(catalog))
            throw new SQLException("Database '" + names[0] + "' does not exist or not authorized.", "02000", 2003);
        String schema = names.length > 1 ? names[1] : null;
        String table = names.length > 2 ? names[2] : null;
        String[] columns;
        JSONArray rowset = new JSONArray();
        switch (what) {
            case "databases":
                columns = new String[] {"created_on", "name", "is_default", "is_current", "origin", "owner", "comment"};
                if (like == null || like.matcher(catalog).matches())
                    rowset.put(new JSONArray().put(JSONObject.NULL).put(catalog).put("N").put("Y").put("").put("SYSADMIN").put(""));
                break;
            case "schemas":
                columns = new String[] {"created_on", "name", "is_default", "is_current", "database_name", "owner", "comment"};
                try (ResultSet rs = meta.getSchemas(catalog, null)) {
                    while (rs.next())
                        if (like == null || like.matcher(rs.getString(1)).matches())
                            rowset.put(new JSONArray().put(JSONObject.NULL).put(rs.getString(1)).put("N")
                                .put(rs.getString(1).equals(session.connection.getSchema()) ? "Y" : "N").put(catalog).put("SYSADMIN").put(""));
                }
                break;
            case "primary keys":
                columns = new String[] {"created_on", "database_name", "schema_name", "table_name", "column_name", "key_sequence",
                    "constraint_name", "rely", "comment"};
                for (String[] t : tablesOf(meta, catalog, schema, table))
                    try (ResultSet rs = meta.getPrimaryKeys(catalog, t[0], t[1])) {
                        while (rs.next())
                            rowset.put(new JSONArray().put(JSONObject.NULL).put(catalog).put(rs.getString("TABLE_SCHEM"))
                                .put(rs.getString("TABLE_NAME")).put(rs.getString("COLUMN_NAME")).put(rs.getString("KEY_SEQ"))
                                .put(rs.getString("PK_NAME")).put("false").put(""));
                    }
                break;
            case "imported keys":
            case "exported keys":
                columns = new String[] {"created_on", "pk_database_name", "pk_schema_name", "pk_table_name", "pk_column_name",
                    "fk_database_name", "fk_schema_name", "fk_table_name", "fk_column_name", "key_sequence", "update_rule",
                    "delete_rule", "fk_name", "pk_name", "deferrability", "rely", "comment"};
                String[] rules = {"CASCADE", "RESTRICT", "SET NULL", "NO ACTION", "SET DEFAULT"};
                for (String[] t : tablesOf(meta, catalog, schema, table))
                    try (ResultSet rs = what.equals("imported keys") ? meta.getImportedKeys(catalog, t[0], t[1])
                        : meta.getExportedKeys(catalog, t[0], t[1])) {
                        while (rs.next())
                            rowset.put(new JSONArray().put(JSONObject.NULL).put(catalog).put(rs.getString("PKTABLE_SCHEM"))
                                .put(rs.getString("PKTABLE_NAME")).put(rs.getString("PKCOLUMN_NAME")).put(catalog)
                                .put(rs.getString("FKTABLE_SCHEM")).put(rs.getString("FKTABLE_NAME")).put(rs.getString("FKCOLUMN_NAME"))
                                .put(rs.getString("KEY_SEQ")).put(rules[rs.getShort("UPDATE_RULE")]).put(rules[rs.getShort("DELETE_RULE")])
                                .put(rs.getString("FK_NAME")).put(rs.getString("PK_NAME")).put("NOT DEFERRABLE").put("false").put(""));
                    }
                break;
            case "columns":
                columns = new String[] {"table_name", "schema_name", "column_name", "data_type", "null?", "default", "kind",
                    "expression", "comment", "database_name", "autoincrement"};
                try (ResultSet rs = meta.getColumns(catalog, schema, table, null)) {
                    while (rs.next()) {
                        if (rs.getString("TABLE_SCHEM").equals("INFORMATION_SCHEMA")
                            || like != null && !like.matcher(rs.getString("COLUMN_NAME")).matches())
                            continue;
                        boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                        JSONObject type = typeOf(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
                            rs.getInt("DECIMAL_DIGITS"), nullable);
                        type.put("type", type.getString("type").toUpperCase(Locale.ROOT));
                        rowset.put(new JSONArray().put(rs.getString("TABLE_NAME")).put(rs.getString("TABLE_SCHEM"))
                            .put(rs.getString("COLUMN_NAME")).put(type.toString()).put(nullable ? "true" : "false")
                            .put(rs.getString("COLUMN_DEF") == null ? "" : rs.getString("COLUMN_DEF")).put("COLUMN").put("")
                            .put(rs.getString("REMARKS") == null ? "" : rs.getString("REMARKS")).put(catalog)
                            .put("YES".equals(rs.getString("IS_AUTOINCREMENT")) ? "IDENTITY START 1 INCREMENT 1" : ""));
                    }
                }
                break;
            default:
                boolean views = what.equals("views");
                columns = views ? new String[] {"created_on", "name", "reserved", "database_name", "schema_name", "owner", "comment", "text"}
                    : new String[] {"created_on", "name", "database_name", "schema_name", "kind", "comment", "cluster_by", "rows", "bytes", "owner"};
                String[] types = views ? new String[] {"VIEW"} : what.equals("tables") ? new String[] {"BASE TABLE"} : null;
                try (ResultSet rs = meta.getTables(catalog, schema, null, types)) {
                    while (rs.next()) {
                        String name = rs.getString("TABLE_NAME");
                        String kind = "VIEW".equals(rs.getString("TABLE_TYPE")) ? "VIEW" : "TABLE";
                        if (rs.getString("TABLE_SCHEM").equals("INFORMATION_SCHEMA") || like != null && !like.matcher(name).matches())
                            continue;
                        String comment = rs.getString("REMARKS") == null ? "" : rs.getString("REMARKS");
                        JSONArray row = new JSONArray().put(JSONObject.NULL).put(name);
                        if (views)
                            row.put("").put(catalog).put(rs.getString("TABLE_SCHEM")).put("SYSADMIN").put(comment).put("");
                        else
                            row.put(catalog).put(rs.getString("TABLE_SCHEM")).put(kind).put(comment).put("").put(JSONObject.NULL)
                                .put(JSONObject.NULL).put("SYSADMIN");
                        rowset.put(row);
                    }
                }
        }
        JSONArray rowtype = new JSONArray();
        for (String name : columns)
            rowtype.put(column(name, "text", true));
        data.put("rowtype", rowtype);
        data.put("rowset", rowset);
        data.put("statementTypeId", 0x4400);
    }

    /** The tables of the scope as schema and name: the one named, or all of the schema or database. */
    private static java.util.List<String[]> tablesOf(DatabaseMetaData meta, String catalog, String schema, String table)
        throws SQLException {
        java.util.List<String[]> tables = new java.util.ArrayList<>();
        try (ResultSet rs = meta.getTables(catalog, schema, table, new String[] {"BASE TABLE"})) {
            while (rs.next())
                if (!rs.getString("TABLE_SCHEM").equals("INFORMATION_SCHEMA"))
                    tables.add(new String[] {rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")});
        }
        return tables;
    }

    /** The parts of a qualified name such as "DB"."SCHEMA"."TABLE" (quotes optional). */
    private static String[] names(String text) {
        if (text == null || text.isBlank())
            return new String[0];
        java.util.List<String> parts = new java.util.ArrayList<>();
        Matcher m = Pattern.compile("\"((?:[^\"]|\"\")*)\"|([^.\"\\s]+)").matcher(text.trim());
        while (m.find())
            parts.add(m.group(1) != null ? m.group(1).replace("\"\"", "\"") : m.group(2).toUpperCase(Locale.ROOT));
        return parts.toArray(new String[0]);
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String token(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : Pattern.compile("Token=\"([^\"]*)\"").matcher(auth);
        return m != null && m.find() ? m.group(1) : "";
    }

    private static Map<String, String> queryParams(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().put("success", true).put("code", JSONObject.NULL).put("message", JSONObject.NULL)
            .put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject failure(String code, String message, JSONObject data) {
        return new JSONObject().put("success", false).put("code", code).put("message", message)
            .put("data", data == null ? JSONObject.NULL : data);
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException ignored) {
            // the session ends either way
        }
    }
}
