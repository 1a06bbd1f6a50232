/*
 * Stand-in for a JSON REST service, used by parts 010 and 015. Each file under the data folder is a
 * collection served at its path without the extension: data/items.json at /items, data/rest/api/2/
 * search.json at /rest/api/2/search. A .json file holds an array of objects, or an object whose
 * first array field holds them (its "total", "startAt" and "maxResults" fields are kept up to date),
 * or only a string: then it is another name of the collection at that path (Jira's
 * /rest/api/2/search of /rest/api/2/issue); a .csv file has a header line; a .xml file has one
 * element per row under its root element, one child element per field. A collection answers in the
 * format of its file. GET pages with limit/offset or startAt/maxResults; /path/KEY is the row whose
 * "id" (or first) field is KEY. POST adds a row (201, an id is given when it has none, as text where
 * the ids are text), PUT replaces a row, PATCH merges into it, DELETE removes it (204). The rows are
 * held in memory. With credentials given every request needs Basic authentication, an OSCKA token,
 * got by the two OSCKA login requests, or the cookie of a Jira session, got by POST
 * /rest/auth/1/session {"username", "password"}. The setting rest.rate=N answers 429 (Retry-After: 1)
 * to more than N requests within a second; rest.put=merge makes PUT merge into the row, objects
 * field by field, as Jira's edit of an issue does. getLog() lists the requests served.
 * Run: java -cp stubs/target/classes:<jackson jars> stubs.rest.RestStandIn PORT DATA_FOLDER [USER:PASSWORD]...
 */
package stubs.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestStandIn implements AutoCloseable
{
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String OSCKA = "/km/api/latest/auth/";
    private static final String JIRA_SESSION = "/rest/auth/1/session";

    /** A collection: its rows, the format of its file, and the JSON object or XML names around them. */
    private static final class Collection
    {
        String format;
        final List<ObjectNode> rows = new ArrayList<>();
        ObjectNode wrapper;
        String field;
        String alias;
    }

    private final Map<String, Collection> collections = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<Long> recent = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final int rate = Integer.getInteger("rest.rate", 0);
    private final boolean putMerges = "merge".equals(System.getProperty("rest.put"));
    private final HttpServer server;

    public RestStandIn(int port, Path data, String... credentials) throws Exception
    {
        for (String c : credentials)
        {
            users.put(c.substring(0, c.indexOf(':')), c.substring(c.indexOf(':') + 1));
        }
        try (Stream<Path> files = Files.walk(data))
        {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                String name = data.relativize(f).toString().replace('\\', '/');
                int dot = name.lastIndexOf('.');
                collections.put("/" + name.substring(0, dot), load(f, name.substring(dot + 1).toLowerCase()));
            }
        }
        collections.replaceAll((path, c) -> c.alias == null ? c : collections.get(c.alias));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** "METHOD uri" of each request served so far, in order. */
    public synchronized List<String> getLog()
    {
        return new ArrayList<>(log);
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    private static Collection load(Path f, String format) throws Exception
    {
        Collection c = new Collection();
        c.format = format;
        if (format.equals("csv"))
        {
            MappingIterator<ObjectNode> it = new CsvMapper().readerFor(ObjectNode.class).with(CsvSchema.emptySchema().withHeader()).readValues(f.toFile());
            it.forEachRemaining(c.rows::add);
        }
        else if (format.equals("xml"))
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement();
            c.wrapper = JSON.createObjectNode().put("root", root.getTagName()).put("row", "row");
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element)
                {
                    c.wrapper.put("row", ((Element) n).getTagName());
                    ObjectNode row = JSON.createObjectNode();
                    for (Node v = n.getFirstChild(); v != null; v = v.getNextSibling())
                    {
                        if (v instanceof Element)
                        {
                            row.put(((Element) v).getTagName(), v.getTextContent());
                        }
                    }
                    c.rows.add(row);
                }
            }
        }
        else
        {
            JsonNode tree = JSON.readTree(f.toFile());
            JsonNode array = tree.isTextual() ? JSON.createArrayNode() : tree;
            c.alias = tree.isTextual() ? tree.asText() : null;
            if (tree.isObject())
            {
                c.wrapper = (ObjectNode) tree;
                for (Iterator<Map.Entry<String, JsonNode>> it = tree.fields(); it.hasNext() && c.field == null;)
                {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (e.getValue().isArray())
                    {
                        c.field = e.getKey();
                        array = e.getValue();
                    }
                }
            }
            for (JsonNode row : array)
            {
                c.rows.add((ObjectNode) row);
            }
        }
        return c;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            synchronized (this)
            {
                long now = System.currentTimeMillis();
                recent.removeIf(t -> t < now - 1000);
                recent.add(now);
                log.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                if (rate > 0 && recent.size() > rate)
                {
                    ex.getResponseHeaders().add("Retry-After", "1");
                    send(ex, 429, "application/json", "{\"error\":\"rate limit\"}");
                    return;
                }
                if (path.startsWith(OSCKA))
                {
                    login(ex, path.substring(OSCKA.length()), new String(body, StandardCharsets.UTF_8));
                }
                else if (path.equals(JIRA_SESSION) && ex.getRequestMethod().equals("POST"))
                {
                    JsonNode login = JSON.readTree(body);
                    String token = UUID.randomUUID().toString();
                    boolean valid = login.path("password").asText().equals(users.get(login.path("username").asText())) && tokens.add(token);
                    send(ex, valid ? 200 : 401, "application/json", valid ? JSON.createObjectNode().set("session",
                        JSON.createObjectNode().put("name", "JSESSIONID").put("value", token)).toString() : "{\"errorMessages\":[\"Login failed\"]}");
                }
                else if (!users.isEmpty() && !authorized(ex))
                {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"rest\"");
                    send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
                }
                else
                {
                    serve(ex, path, body);
                }
            }
        }
        catch (Exception e)
        {
            send(ex, 400, "application/json", JSON.createObjectNode().put("error", String.valueOf(e.getMessage())).toString());
        }
    }

    private boolean authorized(HttpExchange ex) throws IOException
    {
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic "))
        {
            String pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon > 0 && pair.substring(colon + 1).equals(users.get(pair.substring(0, colon)));
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && cookie.startsWith("JSESSIONID="))
        {
            return tokens.contains(cookie.substring("JSESSIONID=".length()).trim());
        }
        String km = ex.getRequestHeaders().getFirst("kmauthtoken");
        return km != null && tokens.contains(JSON.readTree(km).path("userToken").asText());
    }

    /**
     * integration/authorize takes a JSON login and password; authorize takes the client's form
     * userName and password with the integration token in the kmauthtoken header.
     */
    private void login(HttpExchange ex, String step, String body) throws IOException
    {
        String user;
        String password;
        String km = ex.getRequestHeaders().getFirst("kmauthtoken");
        if (step.equals("integration/authorize"))
        {
            JsonNode login = JSON.readTree(body);
            user = login.path("login").asText();
            password = login.path("password").asText();
        }
        else
        {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&"))
            {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            user = form.get("userName");
            password = km != null && tokens.contains(JSON.readTree(km).path("integrationUserToken").asText()) ? form.get("password") : null;
        }
        if (user == null || password == null || !password.equals(users.get(user)))
        {
            send(ex, 401, "application/json", "{\"error\":\"login failed\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        String answer = step.equals("integration/authorize") ? token : JSON.createObjectNode().put("userToken", token).toString();
        send(ex, 200, "application/json", JSON.createObjectNode().put("authenticationToken", answer).toString());
    }

    private void serve(HttpExchange ex, String path, byte[] body) throws Exception
    {
        String key = null;
        Collection c = collections.get(path);
        if (c == null && path.lastIndexOf('/') > 0)
        {
            key = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            c = collections.get(path.substring(0, path.lastIndexOf('/')));
        }
        if (c == null)
        {
            send(ex, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        String method = ex.getRequestMethod();
        if (key == null && method.equals("GET"))
        {
            list(ex, c);
            return;
        }
        if (key == null && method.equals("POST"))
        {
            ObjectNode row = (ObjectNode) JSON.readTree(body);
            if (!row.hasNonNull("id"))
            {
                long id = c.rows.stream().mapToLong(r -> r.path("id").asLong()).max().orElse(0) + 1;
                row.set("id", !c.rows.isEmpty() && c.rows.get(0).path("id").isTextual() ? JSON.valueToTree("" + id) : JSON.valueToTree(id));
            }
            c.rows.add(row);
            send(ex, 201, "application/json", row.toString());
            return;
        }
        int at = -1;
        for (int i = 0; i < c.rows.size() && at < 0 && key != null; i++)
        {
            JsonNode id = c.rows.get(i).has("id") ? c.rows.get(i).get("id") : c.rows.get(i).elements().next();
            at = key.equals(id.asText()) ? i : -1;
        }
        if (at < 0)
        {
            send(ex, 404, "application/json", "{\"error\":\"no such row\"}");
        }
        else if (method.equals("GET"))
        {
            send(ex, 200, "application/json", c.rows.get(at).toString());
        }
        else if (method.equals("DELETE"))
        {
            c.rows.remove(at);
            send(ex, 204, "application/json", "");
        }
        else
        {
            ObjectNode row = (ObjectNode) JSON.readTree(body);
            if (method.equals("PATCH"))
            {
                row = c.rows.get(at).deepCopy().setAll(row);
            }
            else if (putMerges)
            {
                row = merge(c.rows.get(at).deepCopy(), row);
            }
            c.rows.set(at, row);
            send(ex, 200, "application/json", row.toString());
        }
    }

    private void list(HttpExchange ex, Collection c) throws IOException
    {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        int from = Integer.parseInt(query.getOrDefault("offset", query.getOrDefault("startAt", "0")));
        int max = Integer.parseInt(query.getOrDefault("limit", query.getOrDefault("maxResults", "" + Integer.MAX_VALUE)));
        List<ObjectNode> page = c.rows.subList(Math.min(from, c.rows.size()), (int) Math.min((long) from + max, c.rows.size()));
        if (c.format.equals("csv"))
        {
            CsvSchema.Builder schema = CsvSchema.builder().setUseHeader(true);
            LinkedHashSet<String> names = new LinkedHashSet<>();
            c.rows.forEach(r -> r.fieldNames().forEachRemaining(names::add));
            names.forEach(schema::addColumn);
            send(ex, 200, "text/csv", new CsvMapper().writer(schema.build()).writeValueAsString(page));
        }
        else if (c.format.equals("xml"))
        {
            StringBuilder xml = new StringBuilder("<").append(c.wrapper.get("root").asText()).append('>');
            for (ObjectNode row : page)
            {
                xml.append('<').append(c.wrapper.get("row").asText()).append('>');
                row.fields().forEachRemaining(f -> xml.append('<').append(f.getKey()).append('>').append(escape(f.getValue().asText())).append("</").append(f.getKey()).append('>'));
                xml.append("</").append(c.wrapper.get("row").asText()).append('>');
            }
            send(ex, 200, "application/xml", xml.append("</").append(c.wrapper.get("root").asText()).append('>').toString());
        }
        else if (c.field == null)
        {
            send(ex, 200, "application/json", JSON.valueToTree(page).toString());
        }
        else
        {
            ObjectNode answer = c.wrapper.deepCopy();
            answer.set(c.field, JSON.valueToTree(page));
            for (String[] f : new String[][] { { "total", "" + c.rows.size() }, { "startAt", "" + from }, { "maxResults", "" + page.size() } })
            {
                if (answer.has(f[0]))
                {
                    answer.put(f[0], Integer.parseInt(f[1]));
                }
            }
            send(ex, 200, "application/json", answer.toString());
        }
    }

    /** into with the fields of from, the objects in both merged field by field (Jira's edit of an issue). */
    private static ObjectNode merge(ObjectNode into, JsonNode from)
    {
        from.fields().forEachRemaining(f -> {
            if (f.getValue().isObject() && into.path(f.getKey()).isObject())
            {
                merge((ObjectNode) into.get(f.getKey()), f.getValue());
            }
            else
            {
                into.set(f.getKey(), f.getValue());
            }
        });
        return into;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException
    {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception
    {
        String[] credentials = new String[Math.max(0, args.length - 2)];
        System.arraycopy(args, 2, credentials, 0, credentials.length);
        RestStandIn s = new RestStandIn(Integer.parseInt(args[0]), Path.of(args[1]), credentials);
        System.out.println(s.getPort());
    }
}
