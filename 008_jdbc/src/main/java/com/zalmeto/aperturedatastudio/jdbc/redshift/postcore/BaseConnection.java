package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.ConnectionBase;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp.MessageWriter;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection to a server of the PostgreSQL family over the v3 protocol: the startup exchange
 * with cleartext, MD5 or SCRAM-SHA-256 authentication, the server's version and engine, and
 * simple queries.
 */
public abstract class BaseConnection extends ConnectionBase
{
    public String productName;
    public String productVersion;
    public int majorVersion;
    public int minorVersion;
    /** major * 1000000 + minor * 10000 + patch, e.g. 9020000 for 9.2. */
    public long serverVersionNumber;
    public boolean isPostgres;
    public boolean isRedshift;
    public boolean isGreenplum;
    public boolean isCustomEngine;
    public boolean isLimitedTypeEngine;
    public boolean useTimeType = true;
    /** The length reported for types without a length of their own. */
    public int defaultTypeLength = 1073741823;
    /** Base types added by extensions: type oid to upper-case type name. */
    public Map<String, String> addOnTypes = new HashMap<>();
    public MessageWriter messageWriter;

    private Socket socket;
    private final Map<String, String> parameters = new HashMap<>();
    private String user;
    private String database;
    private int statementId;

    @Override
    protected void connect() throws SQLException
    {
        String host = connectionProperties.getProperty("serverName");
        String port = connectionProperties.getProperty("portNumber");
        database = connectionProperties.getProperty("databaseName");
        char[] u = connectionProperties.getUser();
        char[] password = connectionProperties.getPassword();
        user = u == null ? "" : new String(u);
        if (host.isEmpty()) host = "localhost";
        if (database.isEmpty()) database = user;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port.isEmpty() ? getDefaultPort() : Integer.parseInt(port)));
            socket.setTcpNoDelay(true);
            messageWriter = new MessageWriter(new BufferedInputStream(socket.getInputStream()),
                    new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException | NumberFormatException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw exceptions.createException(6210, new String[] { host, String.valueOf(port), e.getMessage() }, "08001", 0, e);
        }
        ByteArrayOutputStream startup = new ByteArrayOutputStream();
        writeInt(startup, 0);
        writeInt(startup, 196608);
        for (String[] p : new String[][] { { "user", user }, { "database", database }, { "client_encoding", "UTF8" },
                { "DateStyle", "ISO" } }) {
            startup.writeBytes((p[0] + '\0' + p[1] + '\0').getBytes(StandardCharsets.UTF_8));
        }
        startup.write(0);
        byte[] packet = startup.toByteArray();
        packet[0] = (byte) (packet.length >>> 24);
        packet[1] = (byte) (packet.length >>> 16);
        packet[2] = (byte) (packet.length >>> 8);
        packet[3] = (byte) packet.length;
        messageWriter.writeRaw(packet);
        try {
            authenticate(password == null ? new char[0] : password);
        } catch (SQLException e) {
            disconnect();
            throw e;
        }
        productVersion = parameters.getOrDefault("server_version", "");
        String[] v = productVersion.split("[^0-9]+");
        majorVersion = v.length > 0 && !v[0].isEmpty() ? Integer.parseInt(v[0]) : 0;
        minorVersion = v.length > 1 ? Integer.parseInt(v[1]) : 0;
        int patch = v.length > 2 && majorVersion < 10 ? Integer.parseInt(v[2]) : 0;
        serverVersionNumber = majorVersion * 1000000L + minorVersion * 10000L + patch;
        try {
            identifyEngine();
        } catch (SQLException e) {
            disconnect();
            throw e;
        }
    }

    /** Answers the server's authentication requests until it is ready for queries. */
    private void authenticate(char[] password) throws SQLException
    {
        byte[] scramClientFirst = null;
        String scramNonce = null;
        byte[] scramAuthMessage = null;
        byte[] saltedPassword = null;
        while (true) {
            byte type = messageWriter.readMessageType();
            if (type == 'S') {
                parameters.put(messageWriter.readString(), messageWriter.readString());
            } else if (type == 'N') {
                messageWriter.addWarning(messageWriter.toException());
            } else if (type == 'Z') {
                return;
            } else if (type == 'R') {
                int code = messageWriter.readInt();
                switch (code) {
                    case 0:
                        break;
                    case 3:
                        messageWriter.startMessage('p').writeString(new String(password));
                        messageWriter.send();
                        break;
                    case 5: {
                        byte[] salt = messageWriter.readBytes(4);
                        String inner = md5Hex((new String(password) + user).getBytes(StandardCharsets.UTF_8));
                        byte[] outerInput = concat(inner.getBytes(StandardCharsets.US_ASCII), salt);
                        messageWriter.startMessage('p').writeString("md5" + md5Hex(outerInput));
                        messageWriter.send();
                        break;
                    }
                    case 10: {
                        String mechanisms = new String(messageWriter.getBody(), StandardCharsets.UTF_8);
                        if (!mechanisms.contains("SCRAM-SHA-256")) throw exceptions.createException(6211, new String[] { mechanisms }, "28000");
                        byte[] nonceBytes = new byte[18];
                        new SecureRandom().nextBytes(nonceBytes);
                        scramNonce = Base64.getEncoder().encodeToString(nonceBytes);
                        scramClientFirst = ("n=,r=" + scramNonce).getBytes(StandardCharsets.UTF_8);
                        byte[] initial = concat("n,,".getBytes(StandardCharsets.UTF_8), scramClientFirst);
                        messageWriter.startMessage('p').writeString("SCRAM-SHA-256").writeInt(initial.length).writeBytes(initial);
                        messageWriter.send();
                        break;
                    }
                    case 11: {
                        String serverFirst = new String(messageWriter.readBytes(messageWriter.getBody().length - 4), StandardCharsets.UTF_8);
                        Map<String, String> attrs = scramAttributes(serverFirst);
                        String nonce = attrs.get("r");
                        if (nonce == null || !nonce.startsWith(scramNonce)) throw exceptions.createException(6212, null, "28000");
                        String finalNoProof = "c=biws,r=" + nonce;
                        scramAuthMessage = (new String(scramClientFirst, StandardCharsets.UTF_8) + "," + serverFirst + "," + finalNoProof)
                                .getBytes(StandardCharsets.UTF_8);
                        saltedPassword = pbkdf2(password, Base64.getDecoder().decode(attrs.get("s")), Integer.parseInt(attrs.get("i")));
                        byte[] clientKey = hmac(saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8));
                        byte[] signature = hmac(sha256(clientKey), scramAuthMessage);
                        for (int i = 0; i < clientKey.length; i++) clientKey[i] ^= signature[i];
                        messageWriter.startMessage('p').writeBytes(
                                (finalNoProof + ",p=" + Base64.getEncoder().encodeToString(clientKey)).getBytes(StandardCharsets.UTF_8));
                        messageWriter.send();
                        break;
                    }
                    case 12: {
                        String serverFinal = new String(messageWriter.readBytes(messageWriter.getBody().length - 4), StandardCharsets.UTF_8);
                        byte[] serverKey = hmac(saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8));
                        String expected = Base64.getEncoder().encodeToString(hmac(serverKey, scramAuthMessage));
                        if (!expected.equals(scramAttributes(serverFinal).get("v"))) throw exceptions.createException(6212, null, "28000");
                        break;
                    }
                    default:
                        throw exceptions.createException(6211, new String[] { Integer.toString(code) }, "28000");
                }
            }
        }
    }

    private static Map<String, String> scramAttributes(String message)
    {
        Map<String, String> attrs = new HashMap<>();
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(1) == '=') attrs.put(part.substring(0, 1), part.substring(2));
        }
        return attrs;
    }

    private byte[] pbkdf2(char[] password, byte[] salt, int iterations) throws SQLException
    {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password, salt, iterations, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw exceptions.createException(7012, new String[] { "PBKDF2WithHmacSHA256" }, "HY000", 0, e);
        }
    }

    private byte[] hmac(byte[] key, byte[] data) throws SQLException
    {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw exceptions.createException(7013, new String[] { "HmacSHA256" }, "HY000", 0, e);
        }
    }

    private byte[] sha256(byte[] data) throws SQLException
    {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw exceptions.createException(7012, new String[] { "SHA-256" }, "HY000", 0, e);
        }
    }

    private String md5Hex(byte[] data) throws SQLException
    {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw exceptions.createException(7012, new String[] { "MD5" }, "HY000", 0, e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static void writeInt(ByteArrayOutputStream out, int v)
    {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** Tells Redshift, Greenplum and PostgreSQL apart by the server's version() text. */
    private void identifyEngine() throws SQLException
    {
        String version = "";
        try (Statement s = jdbcConnection.createStatement(); ResultSet rs = s.executeQuery("SELECT version()")) {
            if (rs.next()) version = rs.getString(1);
        }
        isRedshift = version.contains("Redshift");
        isGreenplum = !isRedshift && version.contains("Greenplum");
        isPostgres = !isRedshift && !isGreenplum;
        productName = isRedshift ? "Redshift" : isGreenplum ? "Greenplum" : "PostgreSQL";
        if (!isRedshift) {
            try (Statement s = jdbcConnection.createStatement(); ResultSet rs = s.executeQuery(
                    "SELECT t.oid, upper(t.typname) FROM pg_catalog.pg_type t JOIN pg_catalog.pg_depend d"
                            + " ON d.classid = 'pg_catalog.pg_type'::regclass AND d.objid = t.oid AND d.deptype = 'e'"
                            + " WHERE t.typtype = 'b'")) {
                while (rs.next()) addOnTypes.put(rs.getString(1), rs.getString(2));
            }
        }
    }

    /** The server_version parameter the server reported at startup. */
    @Override
    protected void initServerVersion()
    {
        serverVersion = parameters.get("server_version");
    }

    public synchronized int nextStatementId()
    {
        return ++statementId;
    }

    @Override
    public synchronized void executeSimple(String sql) throws SQLException
    {
        checkOpen();
        messageWriter.startMessage('Q').writeString(sql);
        messageWriter.flush();
        messageWriter.readMessageType();
        messageWriter.handleResponse();
    }

    @Override
    public String getCurrentDatabase()
    {
        return database;
    }

    @Override
    public String getCurrentUser()
    {
        return user;
    }

    @Override
    public SQLWarning getWarnings()
    {
        return messageWriter.getWarnings();
    }

    @Override
    public void clearWarnings()
    {
        messageWriter.clearWarnings();
    }

    @Override
    protected void disconnect() throws SQLException
    {
        try {
            if (socket != null && !socket.isClosed()) {
                messageWriter.startMessage('X');
                messageWriter.flush();
                socket.close();
            }
        } catch (IOException | SQLException e) {
            // the session is gone either way
        }
    }
}
