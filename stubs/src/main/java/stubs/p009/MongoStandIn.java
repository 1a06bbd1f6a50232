/*
 * Stand-in for a MongoDB server that asks for a login, for part 009. mongo-java-server's memory
 * backend holds the data and answers the commands; this class adds what it lacks: the SASL
 * exchanges saslStart / saslContinue of SCRAM-SHA-256 (users of the admin database) and PLAIN (the
 * LDAP users of $external, here the same users), and the refusal of every other command of a
 * connection that has not logged in (code 13, "command X requires authentication"). A wrong
 * password is refused with code 18, "Authentication failed.". With no users it asks for no login.
 * Data: a folder of DB/COLLECTION.json files, each an array of documents.
 * Run: java stubs.p009.MongoStandIn PORT [DATA] [USER:PASSWORD]...  (prints the port; 0 picks one)
 */
package stubs.p009;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.channel.Channel;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public class MongoStandIn extends MemoryBackend {
    /** The commands a connection may send before it logs in. */
    private static final Set<String> OPEN = Set.of("hello", "ismaster", "buildinfo", "ping", "whatsmyuri");
    private static final int ITERATIONS = 15000;

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<Channel, String> loggedIn = new ConcurrentHashMap<>();
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** users: USER:PASSWORD each. */
    public MongoStandIn(String... users) {
        for (String u : users) {
            int colon = u.indexOf(':');
            this.users.put(u.substring(0, colon), u.substring(colon + 1));
        }
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        String name = command.toLowerCase(Locale.ROOT);
        if (name.equals("saslstart")) {
            return saslStart(channel, database, query);
        }
        if (name.equals("saslcontinue")) {
            return saslContinue(channel, query);
        }
        if (!users.isEmpty() && !loggedIn.containsKey(channel) && !OPEN.contains(name)) {
            throw new MongoServerError(13, "Unauthorized", "command " + command + " requires authentication");
        }
        return super.handleCommand(channel, database, command, query);
    }

    @Override
    public QueryResult handleQuery(MongoQuery query) {
        if (!users.isEmpty() && !loggedIn.containsKey(query.getChannel())) {
            throw new MongoServerError(13, "Unauthorized", "not authorized on " + query.getDatabaseName() + " to execute command");
        }
        return super.handleQuery(query);
    }

    @Override
    public void handleClose(Channel channel) {
        loggedIn.remove(channel);
        conversations.remove(channel);
        super.handleClose(channel);
    }

    private Document saslStart(Channel channel, String database, Document query) {
        String mechanism = String.valueOf(query.get("mechanism"));
        String payload = payload(query);
        if (mechanism.equals("PLAIN")) {
            // [authzid] NUL user NUL password
            String[] parts = payload.split("\u0000", -1);
            if (database.equals("$external") && parts.length == 3 && parts[2].equals(users.get(parts[1]))) {
                loggedIn.put(channel, parts[1]);
                return reply(true, "");
            }
        } else if (mechanism.equals("SCRAM-SHA-256")) {
            // gs2 header "n,," then the bare message n=user,r=client nonce
            String bare = payload.substring(payload.indexOf(',', payload.indexOf(',') + 1) + 1);
            String user = attribute(bare, "n").replace("=2C", ",").replace("=3D", "=");
            if (database.equals("admin") && users.containsKey(user)) {
                byte[] salt = new byte[16];
                random.nextBytes(salt);
                byte[] nonce = new byte[24];
                random.nextBytes(nonce);
                String serverFirst = "r=" + attribute(bare, "r") + Base64.getEncoder().encodeToString(nonce)
                        + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
                conversations.put(channel, new String[] {user, bare, serverFirst, null});
                return reply(false, serverFirst);
            }
        } else {
            throw new MongoServerError(334, "MechanismUnavailable", "Received authentication for mechanism " + mechanism
                    + " which is not enabled");
        }
        throw authenticationFailed(channel);
    }

    private Document saslContinue(Channel channel, Document query) {
        String[] conversation = conversations.get(channel);
        if (conversation == null) {
            throw new MongoServerError(17, "ProtocolError", "No SASL session state found");
        }
        if (conversation[3] != null) {
            conversations.remove(channel);
            loggedIn.put(channel, conversation[0]);
            return reply(true, "");
        }
        String clientFinal = payload(query);
        int proofAt = clientFinal.lastIndexOf(",p=");
        String withoutProof = proofAt < 0 ? clientFinal : clientFinal.substring(0, proofAt);
        if (proofAt < 0 || !attribute(withoutProof, "r").equals(attribute(conversation[2], "r"))) {
            throw authenticationFailed(channel);
        }
        String authMessage = conversation[1] + "," + conversation[2] + "," + withoutProof;
        try {
            SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] salted = pbkdf2.generateSecret(new PBEKeySpec(users.get(conversation[0]).toCharArray(),
                    Base64.getDecoder().decode(attribute(conversation[2], "s")), ITERATIONS, 256)).getEncoded();
            byte[] clientKey = hmac(salted, "Client Key");
            byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(clientKey);
            byte[] signature = hmac(storedKey, authMessage);
            byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
            if (proof.length != signature.length) {
                throw authenticationFailed(channel);
            }
            for (int i = 0; i < proof.length; i++) {
                proof[i] ^= signature[i];
            }
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(proof), storedKey)) {
                throw authenticationFailed(channel);
            }
            conversation[3] = "v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage));
            return reply(false, conversation[3]);
        } catch (GeneralSecurityException e) {
            throw new MongoServerError(18, "AuthenticationFailed", e.getMessage());
        }
    }

    private MongoServerError authenticationFailed(Channel channel) {
        conversations.remove(channel);
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static String payload(Document query) {
        Object p = query.get("payload");
        return p instanceof BinData ? new String(((BinData) p).getData(), StandardCharsets.UTF_8) : "";
    }

    /** The value of attribute name in a SCRAM message (a=value,b=value,...), or "". */
    private static String attribute(String message, String name) {
        for (String part : message.split(",")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the documents of each DB/COLLECTION.json under folder. */
    public void load(File folder) throws Exception {
        for (File db : folder.listFiles(File::isDirectory)) {
            for (File f : db.listFiles((d, n) -> n.endsWith(".json"))) {
                JSONArray rows = new JSONArray(Files.readString(f.toPath()));
                MongoCollection<?> collection = resolveDatabase(db.getName())
                        .createCollectionOrThrowIfExists(f.getName().substring(0, f.getName().length() - 5));
                for (int i = 0; i < rows.length(); i++) {
                    collection.addDocument((Document) value(rows.get(i)));
                }
            }
        }
    }

    private static Object value(Object json) {
        if (json instanceof JSONObject) {
            Document d = new Document();
            for (String key : ((JSONObject) json).keySet()) {
                d.append(key, value(((JSONObject) json).get(key)));
            }
            return d;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) json).forEach(v -> list.add(value(v)));
            return list;
        }
        return json == JSONObject.NULL ? null : json instanceof BigDecimal ? ((BigDecimal) json).doubleValue() : json;
    }

    public static void main(String[] args) throws Exception {
        int first = args.length > 1 && new File(args[1]).isDirectory() ? 2 : 1;
        MongoStandIn standIn = new MongoStandIn(java.util.Arrays.copyOfRange(args, first, args.length));
        if (first == 2) {
            standIn.load(new File(args[1]));
        }
        MongoServer server = new MongoServer(standIn);
        server.bind("127.0.0.1", Integer.parseInt(args[0]));
        System.out.println(server.getLocalAddress().getPort());
    }
}
