/*
 * Stand-in for the Salesforce SOAP API that part 018 reaches: the partner API (login, query,
 * queryMore, queryAll, retrieve, create, update, upsert, delete, emptyRecycleBin, describeGlobal,
 * describeSObjects, getServerTimestamp) under /services/Soap/u/ and the metadata API
 * (createMetadata, readMetadata, updateMetadata, deleteMetadata, listMetadata, describeMetadata)
 * under /services/Soap/m/, SOAP 1.1 over plain HTTP on a loopback port. The org is an SQL script run
 * in an in-memory H2 database: a table is an object type, a column a field (the bundled org.sql says
 * how). Queries take the SOQL subset SELECT fields FROM object [WHERE ...] [ORDER BY ...] [LIMIT n]
 * [OFFSET n], run with their literals as parameters and handed out batchSize records a call; a
 * deleted record stays in the recycle bin (IsDeleted, seen by queryAll) until emptyRecycleBin.
 * Metadata components are held in memory. A call that fails as a whole is a SOAP fault; a record or
 * component that fails has the errors of its result.
 * Run: java -cp stubs.jar:h2.jar stubs.p018.SalesforceStandIn PORT [SCRIPT [USER PASSWORD]]
 * (port 0 picks a free one; the script defaults to the bundled org.sql, the user to admin/admin).
 */
package stubs.p018;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.h2.tools.RunScript;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class SalesforceStandIn implements AutoCloseable {

    static final String PARTNER = "urn:partner.soap.sforce.com";
    static final String METADATA = "http://soap.sforce.com/2006/04/metadata";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A field: its name and type, whether it may be null or has a default, the object it refers to. */
    record Field(String name, String type, boolean nillable, boolean defaulted, String referenceTo) {
        boolean createable() {
            return !name.equals("Id") && !name.equals("IsDeleted");
        }

        boolean required() {
            return !nillable && !defaulted && createable();
        }

        String soapType() {
            switch (type) {
                case "id": case "reference": return "tns:ID";
                case "currency": return "xsd:double";
                case "datetime": return "xsd:dateTime";
                default: return "xsd:" + type;
            }
        }

        /** A reference field AccountId is the relationship Account. */
        String relationshipName() {
            return referenceTo != null && name.endsWith("Id") ? name.substring(0, name.length() - 2) : null;
        }
    }

    /** An object type: its name, the prefix of its ids, its fields by lower-case name. */
    record SObjectType(String name, String keyPrefix, Map<String, Field> fields) {}

    /** A query's records and the first that is not handed out yet. */
    record Cursor(List<String> records, int from) {}

    /** A failure: of the call (a SOAP fault) or of one record (its result's errors, naming the fields). */
    static class Fault extends Exception {
        final String code;
        final String[] fields;

        Fault(String code, String message, String... fields) {
            super(message);
            this.code = code;
            this.fields = fields;
        }
    }

    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\d{4}-\\d\\d-\\d\\dT[\\d:.]+(?:Z|[+-]\\d\\d:\\d\\d))"
        + "|(\\d{4}-\\d\\d-\\d\\d)|(-?\\d+(?:\\.\\d+)?)|(\\w+)|(!=|<=|>=|[=<>(),]))");
    private static final Set<String> KEYWORDS = Set.of("AND", "OR", "NOT", "LIKE", "IN", "ORDER", "BY", "ASC", "DESC",
        "NULLS", "FIRST", "LAST", "LIMIT", "OFFSET");

    private final Map<String, SObjectType> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Cursor> cursors = new HashMap<>();
    private final Map<String, Map<String, String>> metadata = new TreeMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final AtomicLong ids = new AtomicLong(1_000_000);
    private final String user;
    private final String password;
    private final Connection db;
    private final HttpServer server;

    /** Runs the script (null: the bundled org.sql) and serves on the port (0: any free one). */
    public SalesforceStandIn(int port, Reader script, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        db = DriverManager.getConnection("jdbc:h2:mem:p018_" + DATABASES.incrementAndGet() + ";DATABASE_TO_UPPER=FALSE");
        RunScript.execute(db, script != null ? script
            : new InputStreamReader(SalesforceStandIn.class.getResourceAsStream("org.sql"), StandardCharsets.UTF_8));
        loadTypes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/services/Soap/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() throws SQLException {
        server.stop(0);
        db.close();
    }

    public static void main(String[] args) throws Exception {
        SalesforceStandIn standIn = new SalesforceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
            args.length > 1 ? Files.newBufferedReader(Paths.get(args[1])) : null,
            args.length > 3 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        System.out.println("login server http://127.0.0.1:" + standIn.port());
    }

    /** One object type a table; each gets IsDeleted, the recycle bin's mark. */
    private void loadTypes() throws SQLException {
        DatabaseMetaData meta = db.getMetaData();
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = meta.getTables(null, "PUBLIC", null, new String[] {"BASE TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        for (String table : tables) {
            try (Statement s = db.createStatement()) {
                s.execute("ALTER TABLE \"" + table + "\" ADD COLUMN IF NOT EXISTS \"IsDeleted\" BOOLEAN DEFAULT FALSE NOT NULL");
            }
            Map<String, String> references = new HashMap<>();
            try (ResultSet rs = meta.getImportedKeys(null, "PUBLIC", table)) {
                while (rs.next()) {
                    references.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
                }
            }
            Map<String, Field> fields = new LinkedHashMap<>();
            try (ResultSet rs = meta.getColumns(null, "PUBLIC", table, null)) {
                while (rs.next()) {
                    String name = rs.getString("COLUMN_NAME");
                    fields.put(name.toLowerCase(), new Field(name, name.equals("Id") ? "id" : references.containsKey(name) ? "reference"
                        : type(rs.getInt("DATA_TYPE")), "YES".equals(rs.getString("IS_NULLABLE")), rs.getString("COLUMN_DEF") != null,
                        references.get(name)));
                }
            }
            String keyPrefix = String.format("a%02d", types.size());
            try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT MIN(\"Id\") FROM \"" + table + "\"")) {
                if (rs.next() && rs.getString(1) != null) {
                    keyPrefix = rs.getString(1).substring(0, 3);
                }
            }
            types.put(table, new SObjectType(table, keyPrefix, fields));
        }
    }

    private static String type(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN: return "boolean";
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "int";
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return "double";
            case Types.DECIMAL: case Types.NUMERIC: return "currency";
            case Types.DATE: return "date";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "datetime";
            default: return "string";
        }
    }

    private void handle(HttpExchange exchange) {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String namespace = path.length > 3 && path[3].equals("m") ? METADATA : PARTNER;
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element header = child(envelope, "Header");
            Element call = child(child(envelope, "Body"), null);
            String name = call.getLocalName();
            if (!name.equals("login") && !sessions.contains(text(child(header, "SessionHeader"), "sessionId"))) {
                throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
            }
            body = "<" + name + "Response>" + call(path[3] + ":" + name, call, header,
                "http://" + exchange.getRequestHeaders().getFirst("Host") + "/services/Soap/%s/" + path[4]) + "</" + name + "Response>";
        } catch (Fault e) {
            status = 500;
            body = "<soapenv:Fault><faultcode>sf:" + e.code + "</faultcode><faultstring>" + escape(e.code + ": " + e.getMessage())
                + "</faultstring></soapenv:Fault>";
        } catch (Exception e) {
            status = 500;
            body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soapenv:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns=\"" + namespace + "\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body>"
            + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (java.io.IOException e) {
            // the client went away
        }
    }

    /** The call, named API:operation (u: partner, m: metadata); endpoint is the URL pattern of the API's endpoints. */
    private String call(String operation, Element call, Element header, String endpoint) throws Fault, SQLException {
        String batchSize = text(child(header, "QueryOptions"), "batchSize");
        int batch = batchSize == null || Integer.parseInt(batchSize) < 1 ? 500 : Integer.parseInt(batchSize);
        switch (operation) {
            case "u:login":
                if (!user.equals(text(call, "username")) || !password.equals(text(call, "password"))) {
                    throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                return "<result><metadataServerUrl>" + String.format(endpoint, "m") + "</metadataServerUrl><passwordExpired>false"
                    + "</passwordExpired><serverUrl>" + String.format(endpoint, "u") + "</serverUrl><sessionId>" + session
                    + "</sessionId><userInfo><userName>" + escape(user) + "</userName></userInfo></result>";
            case "u:query":
            case "u:queryAll":
                return query(text(call, "queryString"), operation.equals("u:queryAll"), batch);
            case "u:queryMore":
                String locator = text(call, "queryLocator");
                if (!cursors.containsKey(locator)) {
                    throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
                }
                return page(locator, batch);
            case "u:retrieve":
                return retrieve(call);
            case "u:create":
            case "u:update":
            case "u:upsert":
                return save(operation.substring(2), call);
            case "u:delete":
            case "u:emptyRecycleBin":
                return delete(operation.equals("u:delete"), call);
            case "u:describeGlobal":
                StringBuilder global = new StringBuilder("<result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
                for (SObjectType type : types.values()) {
                    global.append("<sobjects><keyPrefix>").append(type.keyPrefix).append("</keyPrefix><name>").append(type.name)
                        .append("</name><queryable>true</queryable></sobjects>");
                }
                return global.append("</result>").toString();
            case "u:describeSObjects":
                return describe(call);
            case "u:getServerTimestamp":
                return "<result><timestamp>" + DATETIME.format(Instant.now()) + "</timestamp></result>";
            case "m:createMetadata":
            case "m:updateMetadata":
            case "m:deleteMetadata":
                return changeMetadata(operation.substring(2), call, "true".equals(text(child(header, "AllOrNoneHeader"), "allOrNone")));
            case "m:readMetadata":
                StringBuilder read = new StringBuilder("<result>");
                for (Element fullName : children(call, "fullNames")) {
                    String content = metadata.getOrDefault(text(call, "type"), Map.of()).get(fullName.getTextContent());
                    if (content != null) {
                        read.append("<records xsi:type=\"").append(escape(text(call, "type"))).append("\">").append(content).append("</records>");
                    }
                }
                return read.append("</result>").toString();
            case "m:listMetadata":
                StringBuilder list = new StringBuilder();
                for (Element query : children(call, "queries")) {
                    for (String fullName : metadata.getOrDefault(text(query, "type"), Map.of()).keySet()) {
                        list.append("<result><fullName>").append(escape(fullName)).append("</fullName><type>")
                            .append(escape(text(query, "type"))).append("</type></result>");
                    }
                }
                return list.toString();
            case "m:describeMetadata":
                StringBuilder described = new StringBuilder("<result>");
                for (String type : metadata.keySet()) {
                    described.append("<metadataObjects><inFolder>false</inFolder><metaFile>false</metaFile><xmlName>")
                        .append(escape(type)).append("</xmlName></metadataObjects>");
                }
                return described.append("<partialSaveAllowed>true</partialSaveAllowed><testRequired>false</testRequired></result>").toString();
            default:
                throw new Fault("INVALID_OPERATION", "No operation available for request " + operation);
        }
    }

    /** Runs the SOQL as SQL with its literals as parameters; the records wait under a query locator. */
    private String query(String soql, boolean all, int batchSize) throws Fault {
        List<MatchResult> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(soql.trim());
        while (matcher.lookingAt()) {
            tokens.add(matcher.toMatchResult());
            matcher.region(matcher.end(), matcher.regionEnd());
        }
        int from = 0;
        while (from < tokens.size() && !"FROM".equalsIgnoreCase(tokens.get(from).group(5))) {
            from++;
        }
        if (matcher.regionStart() < soql.trim().length() || from < 2 || from + 1 >= tokens.size() || !"SELECT".equalsIgnoreCase(tokens.get(0).group(5))) {
            throw new Fault("MALFORMED_QUERY", "unexpected token in: " + soql);
        }
        SObjectType type = type(tokens.get(from + 1).group(5));
        List<Field> fields = new ArrayList<>();
        for (int i = 1; i < from; i += 2) {
            if (tokens.get(i).group(5) == null || i + 1 < from && !",".equals(tokens.get(i + 1).group(6))) {
                throw new Fault("MALFORMED_QUERY", "unexpected token: " + tokens.get(i).group().trim());
            }
            fields.add(field(type, tokens.get(i).group(5)));
        }
        StringBuilder sql = new StringBuilder("SELECT \"Id\"" + columns(fields) + " FROM \"" + type.name + '"');
        List<Object> parameters = new ArrayList<>();
        int clause = 0; // 0 before WHERE, 1 in it, 2 after it
        for (int i = from + 2; i <= tokens.size(); i++) {
            MatchResult token = i < tokens.size() ? tokens.get(i) : null;
            String word = token == null ? "" : token.group(5) == null ? null : token.group(5).toUpperCase();
            if (clause < 2 && ("".equals(word) || "ORDER".equals(word) || "LIMIT".equals(word) || "OFFSET".equals(word))) {
                sql.append(clause == 1 ? ")" : all ? "" : " WHERE NOT \"IsDeleted\"");
                clause = 2;
            }
            if (token == null) {
                break;
            }
            Object literal = token.group(1) != null ? token.group(1).replaceAll("\\\\(.)", "$1")
                : token.group(2) != null ? OffsetDateTime.parse(token.group(2)) : token.group(3) != null ? LocalDate.parse(token.group(3))
                : token.group(4) != null ? new BigDecimal(token.group(4)) : "TRUE".equals(word) || "FALSE".equals(word) ? Boolean.valueOf(word)
                : null;
            String before = sql.toString();
            if (literal != null) {
                parameters.add(literal);
                sql.append(" ?");
            } else if (clause == 0 && "WHERE".equals(word)) {
                sql.append(all ? " WHERE (" : " WHERE NOT \"IsDeleted\" AND (");
                clause = 1;
            } else if (word == null) {
                sql.append(' ').append(token.group(6).equals("!=") ? "<>" : token.group(6));
            } else if (KEYWORDS.contains(word)) {
                sql.append(' ').append(word);
            } else if (word.equals("NULL")) {
                // field = null and field != null test for null
                sql.setLength(before.length() - (before.endsWith(" =") ? 2 : before.endsWith(" <>") ? 3 : 0));
                sql.append(before.endsWith(" =") ? " IS NULL" : before.endsWith(" <>") ? " IS NOT NULL" : " NULL");
            } else {
                sql.append(" \"").append(field(type, token.group(5)).name).append('"');
            }
        }
        List<String> records = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(sql.toString())) {
            for (int i = 0; i < parameters.size(); i++) {
                s.setObject(i + 1, parameters.get(i));
            }
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    records.add(record("records", type, fields, rs));
                }
            }
        } catch (SQLException e) {
            throw new Fault("MALFORMED_QUERY", e.getMessage());
        }
        String locator = UUID.randomUUID().toString();
        cursors.put(locator, new Cursor(records, 0));
        return page(locator, batchSize);
    }

    private String page(String locator, int batchSize) {
        Cursor cursor = cursors.remove(locator);
        int to = Math.min(cursor.records.size(), cursor.from + batchSize);
        boolean done = to == cursor.records.size();
        if (!done) {
            cursors.put(locator, new Cursor(cursor.records, to));
        }
        return "<result xsi:type=\"QueryResult\"><done>" + done + "</done>" + (done ? "<queryLocator xsi:nil=\"true\"/>"
            : "<queryLocator>" + locator + "</queryLocator>") + String.join("", cursor.records.subList(cursor.from, to))
            + "<size>" + cursor.records.size() + "</size></result>";
    }

    private String retrieve(Element call) throws Fault, SQLException {
        SObjectType type = type(text(call, "sObjectType"));
        List<Field> fields = new ArrayList<>();
        for (String name : text(call, "fieldList").split(",")) {
            fields.add(field(type, name.trim()));
        }
        StringBuilder out = new StringBuilder();
        try (PreparedStatement s = db.prepareStatement("SELECT \"Id\"" + columns(fields) + " FROM \"" + type.name
            + "\" WHERE \"Id\" = ? AND NOT \"IsDeleted\"")) {
            for (Element id : children(call, "ids")) {
                s.setString(1, id.getTextContent());
                try (ResultSet rs = s.executeQuery()) {
                    out.append(rs.next() ? record("result", type, fields, rs) : "<result xsi:nil=\"true\"/>");
                }
            }
        }
        return out.toString();
    }

    /** An sObject: its type, its Id, then the fields in the order asked. */
    private static String record(String element, SObjectType type, List<Field> fields, ResultSet rs) throws SQLException {
        StringBuilder out = new StringBuilder("<" + element + " xsi:type=\"sf:sObject\"><sf:type>" + type.name + "</sf:type>");
        value(out, "sf:Id", rs.getString(1));
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Object value = rs.getObject(i + 2);
            value(out, "sf:" + field.name, value == null ? null : field.type.equals("datetime")
                ? DATETIME.format(rs.getObject(i + 2, OffsetDateTime.class))
                : field.soapType().equals("xsd:double") ? String.valueOf(rs.getDouble(i + 2)) : value.toString());
        }
        return out.append("</").append(element).append('>').toString();
    }

    private String save(String operation, Element call) throws SQLException {
        StringBuilder out = new StringBuilder();
        for (Element record : children(call, "sObjects")) {
            try {
                SObjectType type = type(text(record, "type"));
                Map<String, Object> values = new LinkedHashMap<>();
                for (Element element : children(record, null)) {
                    String name = element.getLocalName();
                    if (name.equals("fieldsToNull")) {
                        values.put(field(type, element.getTextContent()).name, null);
                    } else if (child(element, null) != null) {
                        // a reference by an external id: <Relationship><type>T</type><Field>value</Field></Relationship>
                        Field reference = type.fields.values().stream().filter(f -> name.equalsIgnoreCase(f.relationshipName())).findFirst()
                            .orElseThrow(() -> new Fault("INVALID_FIELD", "No such relation '" + name + "' on entity '" + type.name + "'"));
                        Element key = children(element, null).get(1);
                        List<String> found = find(type(text(element, "type")), key.getLocalName(), key.getTextContent());
                        if (found.size() != 1) {
                            throw new Fault("INVALID_FIELD", "Foreign key external ID: " + key.getTextContent() + " not found for field "
                                + key.getLocalName() + " in entity " + text(element, "type"), reference.name);
                        }
                        values.put(reference.name, found.get(0));
                    } else if (!name.equals("type") && !name.equals("id")) {
                        Field field = field(type, name);
                        if (!field.createable()) {
                            throw new Fault("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + field.name, field.name);
                        }
                        values.put(field.name, value(field, element.getTextContent()));
                    }
                }
                String id = text(record, "id");
                if (operation.equals("upsert")) {
                    Field key = field(type, text(call, "externalIdFieldName"));
                    List<String> found = find(type, key.name, key.name.equals("Id") ? id : values.get(key.name));
                    if (found.size() > 1) {
                        throw new Fault("DUPLICATE_EXTERNAL_ID", key.name + ": more than one record found for external id field", key.name);
                    }
                    id = found.isEmpty() ? null : found.get(0);
                } else if (operation.equals("update") && find(type, "Id", id).isEmpty()) {
                    throw new Fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
                } else if (operation.equals("create")) {
                    id = null;
                }
                List<String> missing = new ArrayList<>();
                for (Field field : type.fields.values()) {
                    if (field.required() && (id == null ? values.get(field.name) == null : values.containsKey(field.name) && values.get(field.name) == null)) {
                        missing.add(field.name);
                    }
                }
                if (!missing.isEmpty()) {
                    throw new Fault("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing, missing.toArray(new String[0]));
                }
                boolean created = id == null;
                if (created) {
                    id = type.keyPrefix + String.format("%015d", ids.incrementAndGet());
                    values.put("Id", id);
                    execute("INSERT INTO \"" + type.name + "\" (\"" + String.join("\", \"", values.keySet()) + "\") VALUES ("
                        + "?, ".repeat(values.size() - 1) + "?)", new ArrayList<>(values.values()));
                } else if (!values.isEmpty()) {
                    List<Object> parameters = new ArrayList<>(values.values());
                    parameters.add(id);
                    execute("UPDATE \"" + type.name + "\" SET \"" + String.join("\" = ?, \"", values.keySet()) + "\" = ? WHERE \"Id\" = ?", parameters);
                }
                out.append("<result>").append(operation.equals("upsert") ? "<created>" + created + "</created>" : "")
                    .append("<id>").append(id).append("</id><success>true</success></result>");
            } catch (Fault e) {
                out.append(failure(e));
            } catch (SQLException | RuntimeException e) {
                out.append(failure(new Fault("INVALID_FIELD", e.getMessage())));
            }
        }
        return out.toString();
    }

    /** delete puts records in the recycle bin, emptyRecycleBin takes them out of it for good. */
    private String delete(boolean delete, Element call) throws SQLException {
        StringBuilder out = new StringBuilder();
        for (Element element : children(call, "ids")) {
            String id = element.getTextContent();
            try {
                SObjectType found = null;
                boolean deleted = false;
                for (SObjectType type : types.values()) {
                    try (PreparedStatement s = db.prepareStatement("SELECT \"IsDeleted\" FROM \"" + type.name + "\" WHERE \"Id\" = ?")) {
                        s.setString(1, id);
                        try (ResultSet rs = s.executeQuery()) {
                            if (rs.next()) {
                                found = type;
                                deleted = rs.getBoolean(1);
                            }
                        }
                    }
                }
                if (found == null) {
                    throw new Fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
                } else if (delete == deleted) {
                    throw delete ? new Fault("ENTITY_IS_DELETED", "entity is deleted")
                        : new Fault("INVALID_ID_FIELD", "The record is not in the recycle bin");
                }
                execute(delete ? "UPDATE \"" + found.name + "\" SET \"IsDeleted\" = TRUE WHERE \"Id\" = ?"
                    : "DELETE FROM \"" + found.name + "\" WHERE \"Id\" = ?", List.of(id));
                out.append("<result><id>").append(escape(id)).append("</id><success>true</success></result>");
            } catch (Fault e) {
                out.append(failure(e));
            } catch (SQLException e) {
                out.append(failure(new Fault("DELETE_FAILED", e.getMessage())));
            }
        }
        return out.toString();
    }

    private String describe(Element call) throws Fault {
        StringBuilder out = new StringBuilder();
        for (Element name : children(call, "sObjectType")) {
            SObjectType type = type(name.getTextContent());
            out.append("<result>");
            for (Field field : type.fields.values()) {
                out.append("<fields><createable>").append(field.createable()).append("</createable><defaultedOnCreate>")
                    .append(field.defaulted).append("</defaultedOnCreate><name>").append(field.name).append("</name><nillable>")
                    .append(field.nillable).append("</nillable>");
                if (field.referenceTo != null) {
                    out.append("<referenceTo>").append(field.referenceTo).append("</referenceTo><relationshipName>")
                        .append(field.relationshipName()).append("</relationshipName>");
                }
                out.append("<soapType>").append(field.soapType()).append("</soapType><type>").append(field.type)
                    .append("</type><updateable>").append(field.createable()).append("</updateable></fields>");
            }
            out.append("<keyPrefix>").append(type.keyPrefix).append("</keyPrefix><name>").append(type.name)
                .append("</name><queryable>true</queryable></result>");
        }
        return out.toString();
    }

    /** create, update or delete components; with all or none, one failure leaves all as they were. */
    private String changeMetadata(String operation, Element call, boolean allOrNone) {
        List<String[]> components = new ArrayList<>(); // type, full name, content
        for (Element element : children(call, operation.equals("deleteMetadata") ? "fullNames" : "metadata")) {
            components.add(operation.equals("deleteMetadata") ? new String[] {text(call, "type"), element.getTextContent(), null}
                : new String[] {element.getAttributeNS(XSI, "type"), text(element, "fullName"), content(element)});
        }
        List<Fault> faults = new ArrayList<>();
        for (String[] component : components) {
            boolean exists = metadata.getOrDefault(component[0], Map.of()).containsKey(component[1]);
            faults.add(component[1] == null ? new Fault("REQUIRED_FIELD_MISSING", "Required field is missing: fullName", "fullName")
                : operation.equals("createMetadata") && exists ? new Fault("DUPLICATE_DEVELOPER_NAME",
                    "There is already a " + component[0] + " named " + component[1], "fullName")
                : !operation.equals("createMetadata") && !exists ? new Fault("INVALID_CROSS_REFERENCE_KEY",
                    "In field: fullName - no " + component[0] + " named " + component[1] + " found", "fullName") : null);
        }
        boolean rollBack = allOrNone && faults.stream().anyMatch(f -> f != null);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < components.size(); i++) {
            String[] component = components.get(i);
            Fault fault = faults.get(i) == null && rollBack ? new Fault("ALL_OR_NONE_OPERATION_ROLLED_BACK",
                "Record rolled back because not all records were valid and the request was using AllOrNone header") : faults.get(i);
            if (fault == null && component[2] == null) {
                metadata.get(component[0]).remove(component[1]);
            } else if (fault == null) {
                metadata.computeIfAbsent(component[0], k -> new TreeMap<>()).put(component[1], component[2]);
            }
            out.append("<result>").append(fault == null ? "" : errors(fault))
                .append("<fullName>").append(escape(String.valueOf(component[1]))).append("</fullName><success>")
                .append(fault == null).append("</success></result>");
        }
        return out.toString();
    }

    private static String failure(Fault fault) {
        return "<result>" + errors(fault) + "<id xsi:nil=\"true\"/><success>false</success></result>";
    }

    private static String errors(Fault fault) {
        StringBuilder out = new StringBuilder("<errors>");
        for (String field : fault.fields) {
            out.append("<fields>").append(escape(field)).append("</fields>");
        }
        return out.append("<message>").append(escape(fault.getMessage())).append("</message><statusCode>").append(fault.code)
            .append("</statusCode></errors>").toString();
    }

    private SObjectType type(String name) throws Fault {
        SObjectType type = name == null ? null : types.get(name);
        if (type == null) {
            throw new Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
        }
        return type;
    }

    private static Field field(SObjectType type, String name) throws Fault {
        Field field = name == null ? null : type.fields.get(name.toLowerCase());
        if (field == null) {
            throw new Fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + type.name + "'.", String.valueOf(name));
        }
        return field;
    }

    /** The ids of the records in use whose field holds the value. */
    private List<String> find(SObjectType type, String fieldName, Object value) throws Fault, SQLException {
        List<String> found = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement("SELECT \"Id\" FROM \"" + type.name + "\" WHERE \"" + field(type, fieldName).name
            + "\" = ? AND NOT \"IsDeleted\"")) {
            s.setObject(1, value);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    found.add(rs.getString(1));
                }
            }
        }
        return found;
    }

    private void execute(String sql, List<Object> parameters) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < parameters.size(); i++) {
                s.setObject(i + 1, parameters.get(i));
            }
            s.executeUpdate();
        }
    }

    private static Object value(Field field, String text) {
        switch (field.type) {
            case "boolean": return Boolean.valueOf(text);
            case "int": return Integer.valueOf(text);
            case "double": case "currency": return new BigDecimal(text);
            case "date": return LocalDate.parse(text);
            case "datetime": return OffsetDateTime.parse(text);
            default: return text;
        }
    }

    private static String columns(List<Field> fields) {
        StringBuilder out = new StringBuilder();
        for (Field field : fields) {
            out.append(", \"").append(field.name).append('"');
        }
        return out.toString();
    }

    private static void value(StringBuilder out, String name, String text) {
        out.append('<').append(name).append(text == null ? " xsi:nil=\"true\"/>" : ">" + escape(text) + "</" + name + ">");
    }

    /** The children of a metadata component as XML, by their local names. */
    private static String content(Element element) {
        StringBuilder out = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                out.append('<').append(node.getLocalName()).append('>').append(content((Element) node)).append("</")
                    .append(node.getLocalName()).append('>');
            } else if (node instanceof Text) {
                out.append(escape(node.getNodeValue()));
            }
        }
        return out.toString();
    }

    /** The child elements of that local name (null: all). */
    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The text of the first child of that name; null if it is missing or nil. */
    private static String text(Element parent, String name) {
        Element child = child(parent, name);
        return child == null || "true".equals(child.getAttributeNS(XSI, "nil")) ? null : child.getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
