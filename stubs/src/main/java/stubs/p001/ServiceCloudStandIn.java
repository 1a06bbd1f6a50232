/*
 * Stand-in for the Oracle Service Cloud SOAP service (Connect Web Services) that part 001 reaches.
 * It answers SOAP 1.1 over plain HTTP on a loopback port: the UsernameToken of each request is
 * checked, GetMetaData lists the classes of a small schema file, QueryCSV runs "describe OBJECT" and
 * the ROQL the driver sends (SELECT fields FROM object [WHERE ...] [ORDER BY ...] [LIMIT n] [OFFSET n])
 * on the objects it holds in an in-memory H2 database, Create/Update/Destroy change them (Create
 * refuses an object without a required field), GetValuesForNamedID, RunAnalyticsReport and
 * GetFileData answer from the schema file (as an MTOM attachment when the request does not disable
 * MTOM). Errors go back as SOAP faults.
 * Run: java -cp stubs.jar:h2.jar stubs.p001.ServiceCloudStandIn PORT [SCHEMAFILE [USER PASSWORD]]
 * (port 0 picks a free one; the schema defaults to the bundled servicecloud.schema, the user to admin/admin).
 */
package stubs.p001;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceCloudStandIn {

    static final String MESSAGES = "urn:messages.ws.rightnow.com/v1_4";
    static final String BASE = "urn:base.ws.rightnow.com/v1_4";

    /** A field of a class: its name, service type and whether Create needs it. */
    record Field(String name, String type, boolean required) {
        String sqlType() {
            switch (type) {
                case "ID": case "LONG": case "INTEGER": case "BOOLEAN": return "BIGINT";
                case "DECIMAL": return "DECIMAL(30,10)";
                default: return "VARCHAR";
            }
        }
    }

    /** A service fault: its code and message. */
    static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, List<Field>> classes = new LinkedHashMap<>();
    private final Map<String, List<String[]>> namedIds = new LinkedHashMap<>();
    private final Map<String, String> reports = new LinkedHashMap<>();
    private final Map<String, String> files = new LinkedHashMap<>();
    private final Connection db;
    private final String user;
    private final String password;
    private final HttpServer server;
    private static final AtomicInteger databases = new AtomicInteger();

    public ServiceCloudStandIn(int port, List<String> schema, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        db = DriverManager.getConnection("jdbc:h2:mem:servicecloud" + databases.incrementAndGet());
        String current = null;
        for (String line : schema) {
            String[] w = line.trim().split(" ", 2);
            if (w[0].isEmpty() || w[0].startsWith("#"))
                continue;
            switch (w[0]) {
                case "class":
                    classes.put(current = w[1], new ArrayList<>());
                    break;
                case "field": {
                    String[] f = w[1].split(" ");
                    classes.get(current).add(new Field(f[0], f[1], f.length > 2 && f[2].equals("required")));
                    break;
                }
                case "row": {
                    createTable(current);
                    List<Field> fields = classes.get(current);
                    String[] values = (w[1] + ",END").split(",");
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 0; i < fields.size(); i++)
                        row.put(fields.get(i).name(), values[i].isEmpty() ? null : values[i]);
                    insert(current, row);
                    break;
                }
                case "namedid": {
                    String[] f = w[1].split(" ", 3);
                    namedIds.computeIfAbsent(f[0], k -> new ArrayList<>()).add(new String[] { f[1], f[2] });
                    break;
                }
                case "report": {
                    String[] f = w[1].split(" ", 2);
                    reports.put(f[0], f[1]);
                    break;
                }
                case "file": {
                    String[] f = w[1].split(" ", 4);
                    files.put(f[0] + "/" + f[1] + "/" + f[2], f[3]);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Invalid schema line: " + line);
            }
        }
        for (String name : classes.keySet())
            createTable(name);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Creates the table of the class, once. */
    private void createTable(String name) throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
        for (Field f : classes.get(name))
            ddl.append(quote(f.name())).append(' ').append(f.sqlType()).append(f.name().equals("ID") && !name.contains(".") ? " PRIMARY KEY, " : ", ");
        db.createStatement().execute(ddl.substring(0, ddl.length() - 2) + ")");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Field field(String className, String name) throws Fault {
        for (Field f : classes.get(className))
            if (f.name().equalsIgnoreCase(name))
                return f;
        throw new Fault("INVALID_REQUEST", "Invalid field " + className + "." + name);
    }

    private List<Field> fields(String className) throws Fault {
        List<Field> fields = classes.get(className);
        if (fields == null)
            throw new Fault("INVALID_REQUEST", "Invalid object " + className);
        return fields;
    }

    /** The value of the field as the table holds it. */
    private static Object toSql(Field f, String text) {
        if (text == null)
            return null;
        switch (f.sqlType()) {
            case "BIGINT": return f.type().equals("BOOLEAN") ? (text.equals("1") || text.equalsIgnoreCase("true") ? 1L : 0L) : Long.valueOf(text);
            case "VARCHAR": return text;
            default: return new BigDecimal(text);
        }
    }

    /** The value of the field as a CSV field. */
    private static String toCsv(Object value) {
        if (value == null)
            return "";
        String text = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
        return text.contains(",") || text.contains("\"") || text.contains("\n") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    /** Inserts the object and gives its ID. */
    private long insert(String className, Map<String, String> values) throws SQLException, Fault {
        List<Field> fields = fields(className);
        long id;
        if (values.get("ID") != null)
            id = Long.parseLong(values.get("ID"));
        else {
            ResultSet max = db.createStatement().executeQuery("SELECT COALESCE(MAX(\"ID\"), 0) + 1 FROM " + quote(className));
            max.next();
            id = max.getLong(1);
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(className)).append(" (");
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Field f : fields) {
            sql.append(quote(f.name())).append(',');
            marks.append("?,");
            args.add(f.name().equals("ID") ? (Object) id : toSql(f, values.get(f.name())));
        }
        run(sql.substring(0, sql.length() - 1) + ") VALUES (" + marks.substring(0, marks.length() - 1) + ")", args);
        return id;
    }

    private int run(String sql, List<Object> args) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++)
                s.setObject(i + 1, args.get(i));
            return s.executeUpdate();
        }
    }

    // ---------------------------------------------------------------- HTTP and SOAP

    private void handle(HttpExchange exchange) {
        String body;
        int status = 200;
        try {
            Document request;
            try (InputStream in = exchange.getRequestBody()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
            }
            try {
                String name = text(first(request.getDocumentElement(), "Username"));
                String secret = text(first(request.getDocumentElement(), "Password"));
                if (!user.equals(name) || !password.equals(secret))
                    throw new Fault("ACCESS_DENIED", "Access Denied");
                Element body0 = first(request.getDocumentElement(), "Body");
                Element operation = children(body0).get(0);
                Object answer = answer(operation.getLocalName(), operation);
                if (answer instanceof byte[]) {
                    // the data as an MTOM attachment after the XOP root part
                    String root = "--" + BOUNDARY + "\r\ncontent-type: application/xop+xml; charset=UTF-8; type=\"text/xml\"\r\n\r\n"
                        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body><"
                        + operation.getLocalName() + "Response xmlns=\"" + MESSAGES + "\"/></soap:Body></soap:Envelope>\r\n--" + BOUNDARY
                        + "\r\ncontent-type: application/octet-stream\r\n\r\n";
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    out.write(root.getBytes(StandardCharsets.UTF_8));
                    out.write((byte[]) answer);
                    out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    exchange.getResponseHeaders().add("Content-Type", "multipart/related; boundary=" + BOUNDARY + "; type=\"application/xop+xml\"");
                    exchange.sendResponseHeaders(200, out.size());
                    exchange.getResponseBody().write(out.toByteArray());
                    return;
                }
                body = (String) answer;
            } catch (Fault fault) {
                status = 500;
                body = "<soap:Fault><faultcode>soap:Sender</faultcode><faultstring>" + xml(fault.getMessage()) + "</faultstring>"
                    + "<detail><n:RequestErrorFault xmlns:n=\"urn:faults.ws.rightnow.com/v1_4\"><n:exceptionCode>" + fault.code
                    + "</n:exceptionCode><n:exceptionMessage>" + xml(fault.getMessage()) + "</n:exceptionMessage></n:RequestErrorFault></detail></soap:Fault>";
            }
            byte[] out = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body>" + body
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml;charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception e) {
            try {
                byte[] out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                exchange.sendResponseHeaders(500, out.length);
                exchange.getResponseBody().write(out);
            } catch (Exception ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    /** The first element of the local name under the element, or null. */
    static Element first(Element parent, String localName) {
        return (Element) parent.getElementsByTagNameNS("*", localName).item(0);
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    static final String BOUNDARY = "MIMEBoundary_servicecloud";

    /** The answer to the operation: the body of the response, or the bytes of an MTOM attachment. */
    private Object answer(String operation, Element request) throws Exception {
        boolean mtom = "false".equals(text(first(request, "DisableMTOM")));
        String open = "<" + operation + "Response xmlns=\"" + MESSAGES + "\">";
        String close = "</" + operation + "Response>";
        switch (operation) {
            case "GetMetaData":
                return open + metaData() + close;
            case "QueryCSV": {
                String query = text(first(request, "Query")).trim();
                List<String> lines = query.regionMatches(true, 0, "describe ", 0, 9) ? describe(query.substring(9).trim())
                    : query(query, Integer.parseInt(text(first(request, "PageSize"))), null);
                return mtom ? csv(lines) : open + table(query, lines) + close;
            }
            case "Create": {
                StringBuilder out = new StringBuilder(open).append("<RNObjectsResult>");
                for (Element object : children(request)) {
                    if (!object.getLocalName().equals("RNObjects"))
                        continue;
                    String className = text(first(object, "TypeName"));
                    Map<String, String> values = values(className, object);
                    for (Field f : fields(className))
                        if (f.required() && values.get(f.name()) == null)
                            throw new Fault("INVALID_REQUEST", f.name() + " is required to create " + className);
                    long id = insert(className, values);
                    out.append("<RNObjects xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:g=\"urn:generic.ws.rightnow.com/v1_4\"")
                        .append(" xsi:type=\"g:GenericObject\"><ID xmlns=\"").append(BASE).append("\" id=\"").append(id).append("\"/></RNObjects>");
                }
                return out.append("</RNObjectsResult>").append(close).toString();
            }
            case "Update":
            case "Destroy": {
                for (Element object : children(request)) {
                    if (!object.getLocalName().equals("RNObjects"))
                        continue;
                    String className = text(first(object, "TypeName"));
                    long id = Long.parseLong(first(object, "ID").getAttribute("id"));
                    Map<String, String> values = values(className, object);
                    StringBuilder sql = new StringBuilder(operation.equals("Destroy") ? "DELETE FROM " + quote(className) : "UPDATE " + quote(className) + " SET ");
                    List<Object> args = new ArrayList<>();
                    for (Map.Entry<String, String> v : values.entrySet()) {
                        sql.append(args.isEmpty() ? "" : ", ").append(quote(v.getKey())).append(" = ?");
                        args.add(toSql(field(className, v.getKey()), v.getValue()));
                    }
                    if (operation.equals("Update") && args.isEmpty())
                        continue;
                    args.add(id);
                    if (run(sql + " WHERE \"ID\" = ?", args) == 0)
                        throw new Fault("INVALID_REQUEST", "No such " + className + " with ID " + id);
                }
                return open + close;
            }
            case "GetValuesForNamedID": {
                String packageName = text(first(request, "PackageName"));
                String fieldName = text(first(request, "FieldName"));
                List<String[]> entries = namedIds.get(packageName == null ? fieldName : packageName + "." + fieldName);
                if (entries == null)
                    throw new Fault("INVALID_REQUEST", "Invalid named ID field " + fieldName);
                StringBuilder out = new StringBuilder(open);
                for (String[] e : entries)
                    out.append("<Entry><ID xmlns=\"").append(BASE).append("\" id=\"").append(e[0]).append("\"/><Name xmlns=\"")
                        .append(BASE).append("\">").append(xml(e[1])).append("</Name></Entry>");
                return out.append(close).toString();
            }
            case "RunAnalyticsReport": {
                Element report = first(request, "AnalyticsReport");
                String roql = reports.get(first(report, "ID").getAttribute("id"));
                if (roql == null)
                    throw new Fault("INVALID_REQUEST", "No such report");
                List<String[]> filters = new ArrayList<>();
                for (Element filter : children(report))
                    if (filter.getLocalName().equals("Filters"))
                        filters.add(new String[] { text(first(filter, "Name")), text(first(filter, "Values")) });
                List<String> lines = query(roql, 10000, filters);
                return mtom ? csv(lines) : open + table(roql, lines) + close;
            }
            case "GetFileData": {
                String key = text(first(request, "TypeName")) + "/" + first(request, "ID").getAttribute("id") + "/"
                    + first(request, "FileID").getAttribute("id");
                if (!files.containsKey(key))
                    throw new Fault("INVALID_REQUEST", "No such file " + key);
                byte[] data = files.get(key).getBytes(StandardCharsets.UTF_8);
                return mtom ? data : open + "<FileData>" + Base64.getEncoder().encodeToString(data) + "</FileData>" + close;
            }
            default:
                throw new Fault("INVALID_REQUEST", "Unsupported operation " + operation);
        }
    }

    /** The field values of an object of a request, by field name. */
    private Map<String, String> values(String className, Element object) throws Fault {
        fields(className);
        Map<String, String> values = new LinkedHashMap<>();
        for (Element f : children(object)) {
            if (!f.getLocalName().equals("GenericFields"))
                continue;
            Element value = first(f, "DataValue");
            Element typed = value == null || children(value).isEmpty() ? null : children(value).get(0);
            Element id = typed == null ? null : first(typed, "ID");
            values.put(field(className, f.getAttribute("name")).name(),
                typed == null || "true".equals(typed.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) ? null
                    : id != null ? id.getAttribute("id") : typed.getTextContent());
        }
        return values;
    }

    private String metaData() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<Field>> c : classes.entrySet()) {
            if (c.getKey().contains("."))
                continue;
            out.append("<MetaDataClass xmlns:n=\"urn:metadata.ws.rightnow.com/v1_4\" xmlns:b=\"urn:generic.ws.rightnow.com/v1_4\"><n:Attributes>");
            for (Field f : c.getValue()) {
                boolean id = f.name().equals("ID");
                out.append("<n:MetaDataAttributeList><n:DataType>").append(f.type()).append("</n:DataType><n:Name>").append(f.name())
                    .append("</n:Name><n:Nullable>").append(!id && !f.required()).append("</n:Nullable><n:UsageOnCreate>")
                    .append(id ? "NotAllowed" : "Allowed").append("</n:UsageOnCreate><n:UsageOnDestroy>").append(id ? "Required" : "Allowed")
                    .append("</n:UsageOnDestroy><n:UsageOnGet>Allowed</n:UsageOnGet><n:UsageOnUpdate>").append(id ? "Required" : "Allowed")
                    .append("</n:UsageOnUpdate></n:MetaDataAttributeList>");
            }
            out.append("</n:Attributes><n:CanCreate>true</n:CanCreate><n:CanDestroy>true</n:CanDestroy><n:CanGet>true</n:CanGet>")
                .append("<n:CanUpdate>true</n:CanUpdate><n:Name><b:Namespace>urn:objects.ws.rightnow.com/v1_4</b:Namespace><b:TypeName>")
                .append(c.getKey()).append("</b:TypeName></n:Name></MetaDataClass>");
        }
        return out.toString();
    }

    /** The CSV table of the lines (the column names, then the rows) in the response. */
    private static String table(String name, List<String> lines) {
        StringBuilder out = new StringBuilder("<CSVTableSet><CSVTables><CSVTable><Name>").append(xml(name)).append("</Name><Columns>")
            .append(xml(lines.get(0))).append("</Columns><Rows>");
        for (String row : lines.subList(1, lines.size()))
            out.append("<Row>").append(xml(row)).append("</Row>");
        return out.append("</Rows></CSVTable></CSVTables></CSVTableSet>").toString();
    }

    /** The CSV table as an attachment: a line each. */
    private static byte[] csv(List<String> lines) {
        return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private List<String> describe(String object) throws Fault {
        List<String> lines = new ArrayList<>(List.of("Name,Type"));
        for (Field f : fields(object))
            if (!object.contains(".") || !f.name().equals("ID"))
                lines.add(f.name() + "," + f.type());
        return lines;
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(!=|<>|<=|>=|[=<>(),*]))");
    private static final List<String> KEYWORDS = List.of("SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL",
        "ORDER", "BY", "ASC", "DESC", "LIMIT", "OFFSET");

    /**
     * Runs the ROQL on the held objects: every value becomes a parameter, every field name is
     * checked against the class. Without LIMIT at most pageSize rows come back. Gives the column
     * names and the rows as CSV lines.
     */
    private List<String> query(String roql, int pageSize, List<String[]> filters) throws Exception {
        Matcher m = TOKEN.matcher(roql);
        List<String> tokens = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        int at = 0;
        while (at < roql.trim().length()) {
            if (!m.find(at) || m.start() != at)
                throw new Fault("INVALID_REQUEST", "Syntax error in the query at: " + roql.substring(at));
            at = m.end();
            tokens.add(m.group(1) != null ? "'" : m.group(2) != null ? "#" : m.group(0).trim());
            if (m.group(1) != null)
                args.add(m.group(1).substring(1, m.group(1).length() - 1).replace("''", "'"));
            else if (m.group(2) != null)
                args.add(new BigDecimal(m.group(2)));
        }
        int from = tokens.indexOf("FROM") < 0 ? tokens.indexOf("from") : tokens.indexOf("FROM");
        if (!tokens.get(0).equalsIgnoreCase("SELECT") || from < 0 || from + 1 >= tokens.size())
            throw new Fault("INVALID_REQUEST", "Syntax error in the query: " + roql);
        String className = tokens.get(from + 1);
        fields(className);
        // the fields of a nested object (Object.Nested.Field) are read from the nested object's rows, whose ID is the parent's
        String table = className;
        StringBuilder sql = new StringBuilder();
        List<Field> selected = new ArrayList<>();
        boolean limited = false;
        int arg = 0;
        List<Object> ordered = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (i == from + 1)
                sql.append(quote(table));
            else if (t.equals("'") || t.equals("#")) {
                sql.append('?');
                Object v = args.get(arg++);
                ordered.add(v instanceof BigDecimal && ((BigDecimal) v).scale() == 0 ? (Object) ((BigDecimal) v).longValueExact() : v);
            } else if (KEYWORDS.contains(t.toUpperCase())) {
                sql.append(t.toUpperCase());
                limited |= t.equalsIgnoreCase("LIMIT");
            } else if (t.equalsIgnoreCase("TODAY") || t.equalsIgnoreCase("NOW")) {
                sql.append('?');
                ordered.add(t.equalsIgnoreCase("TODAY") ? LocalDate.now().toString() : Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            } else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                String name = t.regionMatches(true, 0, className + ".", 0, className.length() + 1) ? t.substring(className.length() + 1) : t;
                int dot = name.lastIndexOf('.');
                if (dot > 0 && classes.containsKey(className + "." + name.substring(0, dot))) {
                    table = className + "." + name.substring(0, dot);
                    name = name.substring(dot + 1);
                }
                Field f = field(table, name);
                if (i < from)
                    selected.add(f);
                sql.append(quote(f.name()));
            } else
                sql.append(t.equals("!=") ? "<>" : t);
            sql.append(' ');
        }
        if (filters != null)
            for (String[] filter : filters) {
                int where = sql.indexOf(" WHERE ");
                String term = quote(field(table, filter[0].substring(filter[0].lastIndexOf('.') + 1)).name()) + " = ? ";
                ordered.add(filter[1]);
                if (where < 0)
                    sql.insert(sql.indexOf(quote(table)) + quote(table).length(), " WHERE " + term);
                else
                    sql.insert(where + 7, term + "AND ");
            }
        if (!limited)
            sql.append("LIMIT ").append(pageSize);
        StringBuilder columns = new StringBuilder();
        for (Field f : selected)
            columns.append(columns.length() == 0 ? "" : ",").append(f.name());
        List<String> rows = new ArrayList<>(List.of(columns.toString()));
        try (PreparedStatement s = db.prepareStatement(sql.toString())) {
            for (int i = 0; i < ordered.size(); i++)
                s.setObject(i + 1, ordered.get(i));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int c = 1; c <= selected.size(); c++)
                    row.append(c == 1 ? "" : ",").append(toCsv(rs.getObject(c)));
                rows.add(row.toString());
            }
        } catch (SQLException e) {
            throw new Fault("INVALID_REQUEST", "Invalid query: " + e.getMessage());
        }
        return rows;
    }

    public static void main(String[] args) throws Exception {
        List<String> schema = args.length > 1 ? Files.readAllLines(Paths.get(args[1]))
            : new String(ServiceCloudStandIn.class.getResourceAsStream("servicecloud.schema").readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        ServiceCloudStandIn standIn = new ServiceCloudStandIn(Integer.parseInt(args[0]), schema,
            args.length > 3 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        System.out.println("Oracle Service Cloud stand-in on http://127.0.0.1:" + standIn.getPort());
    }
}
