package stubs.odata;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for OData v2 and v4 services (used by parts 005, 012 and 017). Each service of the data
 * folder is a pair of files: NAME.xml, its $metadata document (EDMX 1.0 serves OData 2, 4.0 serves
 * OData 4), and NAME.json, an object from entity set (or singleton) name to its entities; the
 * service answers at /NAME/. Reads take $filter, $select, $orderby, $top, $skip, $count
 * ($inlinecount on v2) and page by next links ($skiptoken) after pageSize entities; writes are
 * POST (a missing integer key is numbered, a missing string key gets a UUID), PATCH and MERGE
 * (the properties sent only), PUT (the whole entity), DELETE and $batch; all on the data held in
 * memory. With a user set, each request needs Basic credentials, the session cookie a Basic
 * request got, or a bearer token from the OAuth2 token endpoint /oauth2/token (client_credentials
 * with clientId and clientSecret). An update (PATCH, MERGE, PUT) answers 204, or with
 * updateStatus=200 it answers 200 with the entity as changed.
 *
 * Run: java stubs.odata.ODataStandIn PORT DATA_FOLDER [user=U password=P clientId=C clientSecret=S pageSize=N updateStatus=200 log=true]
 */
public final class ODataStandIn implements AutoCloseable {
    private static final String COOKIE = "ODATASESSION";

    private final HttpServer server;
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Properties settings;
    private final int pageSize;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final SecureRandom random = new SecureRandom();

    /** One service: its model and the entities of each set. */
    private static final class Service {
        final String name;
        final File metadata;
        final EdmModel model;
        final Map<String, List<JSONObject>> data = new LinkedHashMap<>();

        Service(String name, File metadata) throws IOException {
            this.name = name;
            this.metadata = metadata;
            this.model = EdmModel.read(metadata);
        }
    }

    /** A reply: status, headers and body. */
    private static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private ODataStandIn(int port, File folder, Properties settings) throws IOException {
        this.settings = settings;
        this.pageSize = Integer.parseInt(settings.getProperty("pageSize", "50"));
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) {
            throw new IOException("no data folder " + folder);
        }
        for (File xml : files) {
            String name = xml.getName().substring(0, xml.getName().length() - 4);
            Service service = new Service(name, xml);
            File json = new File(folder, name + ".json");
            JSONObject sets = json.exists() ? new JSONObject(Files.readString(json.toPath())) : new JSONObject();
            for (String set : service.model.sets.keySet()) {
                List<JSONObject> rows = new ArrayList<>();
                Object value = sets.opt(set);
                if (value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        rows.add((JSONObject) row);
                    }
                } else if (value instanceof JSONObject) {
                    rows.add((JSONObject) value);
                }
                service.data.put(set, rows);
            }
            services.put(name, service);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the port (0 for any free one) with the services of the folder. */
    public static ODataStandIn start(int port, File folder, Properties settings) throws IOException {
        return new ODataStandIn(port, folder, settings);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ODataStandIn PORT DATA_FOLDER [user=U password=P clientId=C clientSecret=S pageSize=N updateStatus=200 log=true]");
            return;
        }
        Properties settings = new Properties();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            settings.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        ODataStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]), settings);
        System.out.println("OData stand-in on http://localhost:" + standIn.getPort() + "/ serving " + standIn.services.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals("/oauth2/token")) {
                reply = token(exchange.getRequestHeaders(), new String(body, StandardCharsets.UTF_8));
            } else if (!authorized(exchange)) {
                reply = new Reply(401, "text/plain", "authentication required");
                reply.headers.put("WWW-Authenticate", "Basic realm=\"odata\"");
            } else {
                String rest = path.substring(1);
                int slash = rest.indexOf('/');
                Service service = services.get(slash < 0 ? rest : rest.substring(0, slash));
                String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method");
                reply = service == null ? error(404, "no service at " + path)
                    : dispatch(service, method != null ? method : exchange.getRequestMethod(), slash < 0 ? "" : rest.substring(slash + 1),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body, root(exchange, service));
            }
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        if (Boolean.parseBoolean(settings.getProperty("log"))) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + reply.status);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static String root(HttpExchange exchange, Service service) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + service.name + "/";
    }

    /** Basic credentials (which open a session), the session cookie or an issued bearer token. */
    private boolean authorized(HttpExchange exchange) {
        String user = settings.getProperty("user");
        if (user == null) {
            return true;
        }
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                for (String c : cookie.split(";")) {
                    if (sessions.contains(c.trim())) {
                        return true;
                    }
                }
            }
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return false;
        }
        if (auth.startsWith("Bearer ")) {
            return tokens.contains(auth.substring(7).trim());
        }
        if (auth.startsWith("Basic ") && decodeBasic(auth).equals(user + ":" + settings.getProperty("password", ""))) {
            String session = COOKIE + "=" + newSecret();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
            return true;
        }
        return false;
    }

    /** The OAuth2 token endpoint: client_credentials with the client in Basic or in the form. */
    private Reply token(Headers headers, String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        String client = fields.get("client_id") + ":" + fields.get("client_secret");
        String auth = headers.getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            client = decodeBasic(auth);
        }
        if (!"client_credentials".equals(fields.get("grant_type"))
            || !client.equals(settings.getProperty("clientId") + ":" + settings.getProperty("clientSecret"))) {
            return new Reply(401, "application/json", new JSONObject().put("error", "invalid_client").toString());
        }
        String token = newSecret();
        tokens.add(token);
        return new Reply(200, "application/json",
            new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600).toString());
    }

    private String newSecret() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String decodeBasic(String auth) {
        return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private Reply dispatch(Service service, String method, String resource, String rawQuery, Headers headers, byte[] body, String root) {
        resource = decode(resource);
        if (resource.isEmpty()) {
            JSONArray sets = new JSONArray();
            service.model.sets.keySet().forEach(s -> sets.put(new JSONObject().put("name", s).put("url", s)));
            return json(service, 200, new JSONObject().put("value", sets), root);
        }
        if (resource.equals("$metadata")) {
            try {
                return new Reply(200, "application/xml", Files.readString(service.metadata.toPath()));
            } catch (IOException e) {
                return error(500, e.getMessage());
            }
        }
        if (resource.equals("$batch")) {
            return batch(service, headers, new String(body, StandardCharsets.UTF_8), root);
        }
        boolean count = resource.endsWith("/$count");
        if (count) {
            resource = resource.substring(0, resource.length() - 7);
        }
        int paren = resource.indexOf('(');
        String set = paren < 0 ? resource : resource.substring(0, paren);
        List<JSONObject> rows = service.data.get(set);
        EdmModel.Type type = service.model.sets.get(set);
        if (rows == null) {
            return error(404, "no entity set " + set);
        }
        JSONObject entity = null;
        if (paren >= 0) {
            entity = find(rows, type, resource.substring(paren + 1, resource.lastIndexOf(')')));
            if (entity == null) {
                return error(404, "no entity " + resource);
            }
        } else if (service.model.singletons.contains(set)) {
            entity = rows.isEmpty() ? null : rows.get(0);
        }
        Map<String, String> q = query(rawQuery);
        switch (method) {
            case "GET":
                if (entity != null) {
                    return entityReply(service, 200, set, type, entity, q.get("$select"), root);
                }
                return read(service, set, type, rows, q, count, root, rawQuery);
            case "POST":
                JSONObject created = input(service, type, body);
                for (String key : type.keys) {
                    if (!created.has(key)) {
                        created.put(key, EdmModel.isNumeric(type.properties.get(key))
                            ? rows.stream().mapToLong(r -> r.optLong(key)).max().orElse(0) + 1 : UUID.randomUUID().toString());
                    }
                }
                if (find(rows, type, keyLiteral(type, created)) != null) {
                    return error(409, "an entity with key " + keyLiteral(type, created) + " exists");
                }
                rows.add(created);
                String location = root + set + "(" + keyLiteral(type, created) + ")";
                String prefer = headers.getFirst("Prefer");
                Reply reply = prefer != null && prefer.contains("return=minimal") ? new Reply(204, null, null)
                    : entityReply(service, 201, set, type, created, null, root);
                reply.headers.put("Location", location);
                reply.headers.put("OData-EntityId", location);
                return reply;
            case "PATCH":
            case "MERGE":
            case "PUT":
                if (entity == null) {
                    return error(405, method + " needs an entity");
                }
                JSONObject changes = input(service, type, body);
                if (method.equals("PUT")) {
                    for (String name : new ArrayList<>(entity.keySet())) {
                        if (!type.keys.contains(name)) {
                            entity.remove(name);
                        }
                    }
                }
                for (String name : changes.keySet()) {
                    Object value = changes.get(name);
                    if (value instanceof JSONObject && entity.opt(name) instanceof JSONObject && !method.equals("PUT")) {
                        for (String member : ((JSONObject) value).keySet()) {
                            entity.getJSONObject(name).put(member, ((JSONObject) value).get(member));
                        }
                    } else {
                        entity.put(name, value);
                    }
                }
                return "200".equals(settings.getProperty("updateStatus")) ? entityReply(service, 200, set, type, entity, null, root)
                    : new Reply(204, null, null);
            case "DELETE":
                if (entity == null) {
                    return error(405, "DELETE needs an entity");
                }
                rows.remove(entity);
                return new Reply(204, null, null);
            default:
                return error(405, "method " + method);
        }
    }

    /** The entities of a set after $filter, $orderby, $skip/$skiptoken and $top, one page at most. */
    private Reply read(Service service, String set, EdmModel.Type type, List<JSONObject> rows, Map<String, String> q, boolean count,
                       String root, String rawQuery) {
        List<JSONObject> found = new ArrayList<>();
        FilterExpression filter = q.containsKey("$filter") ? new FilterExpression(q.get("$filter")) : null;
        for (JSONObject row : rows) {
            if (filter == null || filter.matches(row)) {
                found.add(row);
            }
        }
        if (count) {
            return new Reply(200, "text/plain", Integer.toString(found.size()));
        }
        if (q.containsKey("$orderby")) {
            Comparator<JSONObject> order = null;
            for (String key : q.get("$orderby").split(",")) {
                String[] parts = key.trim().split("\\s+");
                Comparator<JSONObject> c = Comparator.comparing(r -> sortKey(FilterExpression.value(r, parts[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                c = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        int skip = Integer.parseInt(q.getOrDefault("$skip", "0"));
        int end = q.containsKey("$top") ? Math.min(found.size(), skip + Integer.parseInt(q.get("$top"))) : found.size();
        int start = q.containsKey("$skiptoken") ? Integer.parseInt(q.get("$skiptoken")) : skip;
        int pageEnd = Math.min(end, start + pageSize);
        JSONArray page = new JSONArray();
        for (int i = start; i < pageEnd; i++) {
            page.put(output(service, set, type, found.get(i), q.get("$select"), root));
        }
        String next = null;
        if (pageEnd < end) {
            StringBuilder link = new StringBuilder(root).append(set).append('?');
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (!pair.startsWith("$skiptoken=") && !pair.startsWith("%24skiptoken=")) {
                        link.append(pair).append('&');
                    }
                }
            }
            next = link.append("$skiptoken=").append(pageEnd).toString();
        }
        JSONObject result = new JSONObject();
        if (service.model.v2) {
            JSONObject d = new JSONObject().put("results", page);
            if ("allpages".equals(q.get("$inlinecount"))) {
                d.put("__count", Integer.toString(found.size()));
            }
            String body = result.put("d", d).toString();
            // OData 2 writes "__next" after the results, and a JSONObject keeps no key order
            return json(service, 200, next == null ? body : body.substring(0, body.length() - 2) + ",\"__next\":" + JSONObject.quote(next) + "}}", root);
        }
        result.put("@odata.context", root + "$metadata#" + set);
        if ("true".equals(q.get("$count"))) {
            result.put("@odata.count", found.size());
        }
        result.put("value", page);
        if (next != null) {
            result.put("@odata.nextLink", next);
        }
        return json(service, 200, result, root);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object value) {
        return value instanceof Number ? new BigDecimal(value.toString()) : value == null ? null : (Comparable) value.toString();
    }

    private Reply entityReply(Service service, int status, String set, EdmModel.Type type, JSONObject entity, String select, String root) {
        JSONObject out = output(service, set, type, entity, select, root);
        if (service.model.v2) {
            return json(service, status, new JSONObject().put("d", out), root);
        }
        out.put("@odata.context", root + "$metadata#" + set + "/$entity");
        return json(service, status, out, root);
    }

    /** The entity as sent: the selected properties; on v2 with __metadata and its number and date forms. */
    private static JSONObject output(Service service, String set, EdmModel.Type type, JSONObject entity, String select, String root) {
        JSONObject out = new JSONObject();
        List<String> names = new ArrayList<>();
        if (select != null && !select.isEmpty() && !select.equals("*")) {
            for (String s : select.split(",")) {
                names.add(s.trim());
            }
        } else {
            names.addAll(entity.keySet());
        }
        for (String name : names) {
            Object value = entity.has(name) ? entity.get(name) : JSONObject.NULL;
            String edmType = type.properties.get(name);
            if (service.model.v2 && value != JSONObject.NULL) {
                if ("Edm.Int64".equals(edmType) || "Edm.Decimal".equals(edmType)) {
                    value = value.toString();
                } else if ("Edm.DateTime".equals(edmType)) {
                    value = "/Date(" + Instant.parse(value.toString()).toEpochMilli() + ")/";
                }
            }
            out.put(name, value);
        }
        if (service.model.v2) {
            out.put("__metadata", new JSONObject().put("uri", root + set + "(" + keyLiteral(type, entity) + ")").put("type", type.name));
        }
        return out;
    }

    /** The entity of a request body, its values in the stored forms. */
    private static JSONObject input(Service service, EdmModel.Type type, byte[] body) {
        JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (service.model.v2 && in.has("d")) {
            in = in.getJSONObject("d");
        }
        JSONObject entity = new JSONObject();
        for (String name : in.keySet()) {
            if (name.startsWith("@") || name.startsWith("__") || name.contains("@odata.")) {
                continue;
            }
            Object value = in.get(name);
            String edmType = type.properties.get(name);
            if (value instanceof String && EdmModel.isNumeric(edmType)) {
                value = new BigDecimal(((String) value).replaceAll("[mMlLdDfF]$", ""));
            } else if (value instanceof String && "Edm.DateTime".equals(edmType) && ((String) value).startsWith("/Date(")) {
                String ms = ((String) value).substring(6, ((String) value).indexOf(')')).replaceAll("[+-]\\d{4}$", "");
                value = Instant.ofEpochMilli(Long.parseLong(ms)).toString();
            }
            entity.put(name, value);
        }
        return entity;
    }

    private static String keyLiteral(EdmModel.Type type, JSONObject entity) {
        StringBuilder sb = new StringBuilder();
        for (String key : type.keys) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (type.keys.size() > 1) {
                sb.append(key).append('=');
            }
            Object value = entity.opt(key);
            sb.append(value instanceof Number ? value.toString() : "'" + String.valueOf(value).replace("'", "''") + "'");
        }
        return sb.toString();
    }

    /** The entity whose key matches the key predicate, e.g. 5, 'a' or A=1,B='x'. */
    private static JSONObject find(List<JSONObject> rows, EdmModel.Type type, String predicate) {
        StringBuilder filter = new StringBuilder();
        List<String> parts = new ArrayList<>();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < predicate.length(); i++) {
            char c = predicate.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == ',') {
                parts.add(predicate.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(predicate.substring(start));
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i).trim();
            int eq = part.indexOf('=');
            boolean named = eq > 0 && !part.startsWith("'");
            if (filter.length() > 0) {
                filter.append(" and ");
            }
            filter.append(named ? part.substring(0, eq) : type.keys.get(i)).append(" eq ").append(named ? part.substring(eq + 1) : part);
        }
        FilterExpression match = new FilterExpression(filter.toString());
        for (JSONObject row : rows) {
            if (match.matches(row)) {
                return row;
            }
        }
        return null;
    }

    private static Reply json(Service service, int status, Object body, String root) {
        Reply reply = new Reply(status, service.model.v2 ? "application/json" : "application/json;odata.metadata=minimal", body.toString());
        reply.headers.put(service.model.v2 ? "DataServiceVersion" : "OData-Version", service.model.v2 ? "2.0" : "4.0");
        return reply;
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json",
            new JSONObject().put("error", new JSONObject().put("code", Integer.toString(status)).put("message", message)).toString());
    }

    /** A multipart/mixed $batch: each request runs in turn; a change set answers as a nested multipart. */
    private Reply batch(Service service, Headers headers, String body, String root) {
        String contentType = headers.getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        String responseBoundary = "batchresponse_" + UUID.randomUUID();
        Reply reply = new Reply(202, "multipart/mixed; boundary=" + responseBoundary,
            answerParts(service, body, boundary, responseBoundary, root));
        reply.headers.put(service.model.v2 ? "DataServiceVersion" : "OData-Version", service.model.v2 ? "2.0" : "4.0");
        return reply;
    }

    private String answerParts(Service service, String body, String boundary, String responseBoundary, String root) {
        StringBuilder out = new StringBuilder();
        String[] parts = body.split("--" + java.util.regex.Pattern.quote(boundary));
        for (int p = 1; p < parts.length; p++) {
            String part = parts[p];
            if (part.startsWith("--")) {
                break;
            }
            int split = headerEnd(part);
            String partHeaders = part.substring(0, split);
            String content = part.substring(split).replaceFirst("^(\r?\n){1,2}", "");
            out.append("--").append(responseBoundary).append("\r\n");
            int ct = partHeaders.toLowerCase().indexOf("multipart/mixed");
            if (ct >= 0) {
                String inner = partHeaders.substring(partHeaders.indexOf("boundary=", ct) + 9).split("[\r\n;]")[0].replace("\"", "").trim();
                String innerResponse = "changesetresponse_" + UUID.randomUUID();
                out.append("Content-Type: multipart/mixed; boundary=").append(innerResponse).append("\r\n\r\n");
                out.append(answerParts(service, content, inner, innerResponse, root));
            } else {
                out.append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n");
                java.util.regex.Matcher id = java.util.regex.Pattern.compile("(?i)content-id:\\s*(\\S+)").matcher(partHeaders);
                if (id.find()) {
                    out.append("Content-ID: ").append(id.group(1)).append("\r\n");
                }
                out.append("\r\n").append(answerRequest(service, content, root)).append("\r\n");
            }
        }
        return out.append("--").append(responseBoundary).append("--\r\n").toString();
    }

    private static int headerEnd(String part) {
        String trimmed = part.replaceFirst("^\r?\n", "");
        int offset = part.length() - trimmed.length();
        int crlf = trimmed.indexOf("\r\n\r\n");
        int lf = trimmed.indexOf("\n\n");
        int end = crlf >= 0 && (lf < 0 || crlf < lf) ? crlf : lf;
        return end < 0 ? part.length() : offset + end;
    }

    /** One request of a batch ("METHOD url HTTP/1.1", headers, body) answered as an HTTP response. */
    private String answerRequest(Service service, String request, String root) {
        int split = headerEnd(request);
        String[] lines = request.substring(0, split).trim().split("\r?\n");
        String[] requestLine = lines[0].split(" ");
        Headers headers = new Headers();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        String url = requestLine[1];
        if (url.startsWith(root)) {
            url = url.substring(root.length());
        } else if (url.startsWith("/" + service.name + "/")) {
            url = url.substring(service.name.length() + 2);
        }
        int q = url.indexOf('?');
        String body = request.substring(split).trim();
        Reply reply;
        try {
            reply = dispatch(service, headers.getFirst("X-HTTP-Method") != null ? headers.getFirst("X-HTTP-Method") : requestLine[0],
                q < 0 ? url : url.substring(0, q), q < 0 ? null : url.substring(q + 1), headers,
                body.getBytes(StandardCharsets.UTF_8), root);
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        StringBuilder out = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ').append(reason(reply.status)).append("\r\n");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            out.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        return out.append("\r\n").append(new String(reply.body, StandardCharsets.UTF_8)).toString();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 404: return "Not Found";
            case 409: return "Conflict";
            default: return "Error";
        }
    }
}
