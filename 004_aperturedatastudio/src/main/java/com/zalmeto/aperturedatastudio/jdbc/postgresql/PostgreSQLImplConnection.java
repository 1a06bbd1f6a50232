package com.zalmeto.aperturedatastudio.jdbc.postgresql;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.NativeClob;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ExtendedConnection;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.ProtocolState;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A session with a PostgreSQL server over the v3 wire protocol: startup with cleartext, MD5 or
 * SCRAM-SHA-256 password authentication; its statements (ExtendedStatement) then run the queries.
 */
public class PostgreSQLImplConnection extends ExtendedConnection {

  private DataInputStream in;
  private DataOutputStream out;
  public String databaseName;

  @Override
  public void open(Properties props) throws SQLException {
    configure(props);
    exceptions = jdbcConnection.exceptions;
    String user = props.getProperty("user", System.getProperty("user.name"));
    String password = props.getProperty("password", "");
    databaseName = props.getProperty("databaseName", user);
    try {
      protocolState = new ProtocolState(this);
      in = protocolState.in;
      out = protocolState.out;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream b = new DataOutputStream(body);
      b.writeInt(196608);
      for (String s : new String[] {"user", user, "database", databaseName, "client_encoding", "UTF8"}) {
        cstring(b, s);
      }
      b.writeByte(0);
      out.writeInt(body.size() + 4);
      body.writeTo(out);
      out.flush();
      authenticate(user, password);
      readUntilReady();
      setServerVersion(protocolState.serverParameters.getOrDefault("server_version", "0"));
      setConnectionState(0);
    } catch (IOException | GeneralSecurityException e) {
      closeSocket();
      throw new SQLException("Cannot connect to " + host + ':' + port + ": " + e.getMessage(), "08001", e);
    } catch (SQLException e) {
      closeSocket();
      throw e;
    }
  }

  private void authenticate(String user, String password) throws IOException, GeneralSecurityException, SQLException {
    String clientFirstBare = null;
    String authMessage = null;
    byte[] saltedPassword = null;
    while (true) {
      char tag = (char) in.readByte();
      byte[] msg = new byte[in.readInt() - 4];
      in.readFully(msg);
      if (tag == 'E') {
        throw error(msg);
      }
      if (tag != 'R') {
        throw new SQLException("Unexpected message " + tag + " during authentication", "08P01");
      }
      int code = ((msg[0] & 0xff) << 24) | ((msg[1] & 0xff) << 16) | ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);
      switch (code) {
        case 0:
          return;
        case 3:
          sendPassword(password);
          break;
        case 5: {
          MessageDigest md5 = MessageDigest.getInstance("MD5");
          String inner = hex(md5.digest((password + user).getBytes(StandardCharsets.UTF_8)));
          md5.update(inner.getBytes(StandardCharsets.US_ASCII));
          md5.update(msg, 4, 4);
          sendPassword("md5" + hex(md5.digest()));
          break;
        }
        case 10: {
          byte[] nonce = new byte[18];
          new SecureRandom().nextBytes(nonce);
          clientFirstBare = "n=,r=" + Base64.getEncoder().encodeToString(nonce);
          byte[] first = ("n,," + clientFirstBare).getBytes(StandardCharsets.UTF_8);
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          DataOutputStream b = new DataOutputStream(body);
          cstring(b, "SCRAM-SHA-256");
          b.writeInt(first.length);
          b.write(first);
          send('p', body.toByteArray());
          out.flush();
          break;
        }
        case 11: {
          String serverFirst = new String(msg, 4, msg.length - 4, StandardCharsets.UTF_8);
          String nonce = attr(serverFirst, 'r');
          byte[] salt = Base64.getDecoder().decode(attr(serverFirst, 's'));
          int iterations = Integer.parseInt(attr(serverFirst, 'i'));
          if (!nonce.startsWith(attr(clientFirstBare, 'r'))) {
            throw new SQLException("SCRAM nonce mismatch", "28000");
          }
          saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
              .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
          byte[] clientKey = hmac(saltedPassword, "Client Key");
          byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(clientKey);
          String finalWithoutProof = "c=biws,r=" + nonce;
          authMessage = clientFirstBare + ',' + serverFirst + ',' + finalWithoutProof;
          byte[] signature = hmac(storedKey, authMessage);
          for (int i = 0; i < clientKey.length; i++) {
            clientKey[i] ^= signature[i];
          }
          send('p', (finalWithoutProof + ",p=" + Base64.getEncoder().encodeToString(clientKey)).getBytes(StandardCharsets.UTF_8));
          out.flush();
          break;
        }
        case 12: {
          String serverFinal = new String(msg, 4, msg.length - 4, StandardCharsets.UTF_8);
          byte[] expected = hmac(hmac(saltedPassword, "Server Key"), authMessage);
          if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(attr(serverFinal, 'v')))) {
            throw new SQLException("The server's SCRAM signature is wrong", "28000");
          }
          break;
        }
        default:
          throw new SQLException("Authentication method " + code + " is not supported", "28000");
      }
    }
  }

  /** Catalog queries by DatabaseMetaData method; JDBC name patterns are LIKE patterns. */
  private static final java.util.Map<String, String> METADATA_QUERIES = java.util.Map.of(
      "getSchemas", "SELECT schema_name AS \"TABLE_SCHEM\", catalog_name AS \"TABLE_CATALOG\" FROM information_schema.schemata"
          + " WHERE ($1::text IS NULL OR catalog_name = $1) AND ($2::text IS NULL OR schema_name LIKE $2) ORDER BY 1",
      "getTables", "SELECT * FROM (SELECT table_catalog AS \"TABLE_CAT\", table_schema AS \"TABLE_SCHEM\", table_name AS \"TABLE_NAME\","
          + " CASE table_type WHEN 'BASE TABLE' THEN 'TABLE' ELSE table_type END AS \"TABLE_TYPE\" FROM information_schema.tables) t"
          + " WHERE ($1::text IS NULL OR \"TABLE_CAT\" = $1) AND ($2::text IS NULL OR \"TABLE_SCHEM\" LIKE $2)"
          + " AND ($3::text IS NULL OR \"TABLE_NAME\" LIKE $3) AND ($4::text[] IS NULL OR \"TABLE_TYPE\" = ANY ($4::text[])) ORDER BY 4, 2, 3",
      "getColumns", "SELECT table_catalog AS \"TABLE_CAT\", table_schema AS \"TABLE_SCHEM\", table_name AS \"TABLE_NAME\", column_name AS \"COLUMN_NAME\","
          + " data_type AS \"TYPE_NAME\", ordinal_position::int AS \"ORDINAL_POSITION\", is_nullable AS \"IS_NULLABLE\" FROM information_schema.columns"
          + " WHERE ($1::text IS NULL OR table_catalog = $1) AND ($2::text IS NULL OR table_schema LIKE $2)"
          + " AND ($3::text IS NULL OR table_name LIKE $3) AND ($4::text IS NULL OR column_name LIKE $4) ORDER BY 2, 3, 6",
      "getProcedures", "SELECT routine_catalog AS \"PROCEDURE_CAT\", routine_schema AS \"PROCEDURE_SCHEM\", routine_name AS \"PROCEDURE_NAME\""
          + " FROM information_schema.routines WHERE ($1::text IS NULL OR routine_catalog = $1) AND ($2::text IS NULL OR routine_schema LIKE $2)"
          + " AND ($3::text IS NULL OR routine_name LIKE $3) ORDER BY 2, 3",
      "getProcedureColumns", "SELECT r.routine_catalog AS \"PROCEDURE_CAT\", r.routine_schema AS \"PROCEDURE_SCHEM\", r.routine_name AS \"PROCEDURE_NAME\","
          + " p.parameter_name AS \"COLUMN_NAME\", p.data_type AS \"TYPE_NAME\" FROM information_schema.routines r"
          + " JOIN information_schema.parameters p ON p.specific_schema = r.specific_schema AND p.specific_name = r.specific_name"
          + " WHERE ($1::text IS NULL OR r.routine_catalog = $1) AND ($2::text IS NULL OR r.routine_schema LIKE $2)"
          + " AND ($3::text IS NULL OR r.routine_name LIKE $3) AND ($4::text IS NULL OR p.parameter_name LIKE $4) ORDER BY 2, 3, p.ordinal_position");

  @Override
  public String getMetaDataQuery(String method) {
    return METADATA_QUERIES.get(method);
  }

  @Override
  public NativeClob newClob(String text) {
    return new PostgreSQLClob(text);
  }

  /** A PostgreSQL session sees one database only. */
  @Override
  public boolean supportsCatalogsInDataManipulation() {
    return false;
  }

  /** Reads the session's parameters and cancel keys up to the first ReadyForQuery. */
  private void readUntilReady() throws IOException, SQLException {
    while (true) {
      char tag = (char) in.readByte();
      byte[] msg = new byte[in.readInt() - 4];
      in.readFully(msg);
      if (tag == 'E') {
        throw error(msg);
      } else if (tag == 'K') {
        DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(msg));
        backendProcessId = d.readInt();
        backendSecretKey = d.readInt();
      } else if (tag == 'S') {
        String[] pair = new String(msg, StandardCharsets.UTF_8).split("\0", -1);
        protocolState.serverParameters.put(pair[0], pair[1]);
      } else if (tag == 'Z') {
        protocolState.transactionStatus = (char) msg[0];
        return;
      }
    }
  }

  private SQLException error(byte[] msg) {
    String state = "HY000";
    String text = "";
    int i = 0;
    while (i < msg.length && msg[i] != 0) {
      char field = (char) msg[i++];
      int end = i;
      while (msg[end] != 0) {
        end++;
      }
      String value = new String(msg, i, end - i, StandardCharsets.UTF_8);
      if (field == 'C') {
        state = value;
      } else if (field == 'M') {
        text = value;
      }
      i = end + 1;
    }
    return new SQLException(text, state);
  }

  @Override
  public void close() throws SQLException {
    if (out != null && connectionState == 0) {
      try {
        send('X', new byte[0]);
        out.flush();
      } catch (IOException ignored) {
      }
    }
    setConnectionState(1);
    closeSocket();
  }

  private void closeSocket() {
    if (protocolState != null) {
      protocolState.close();
    }
  }

  private void send(char tag, byte[] body) throws IOException {
    out.writeByte(tag);
    out.writeInt(body.length + 4);
    out.write(body);
  }

  private void sendPassword(String password) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    cstring(new DataOutputStream(body), password);
    send('p', body.toByteArray());
    out.flush();
  }

  private static void cstring(DataOutputStream out, String s) throws IOException {
    out.write(s.getBytes(StandardCharsets.UTF_8));
    out.writeByte(0);
  }

  private static String attr(String message, char name) {
    for (String part : message.split(",")) {
      if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=') {
        return part.substring(2);
      }
    }
    return "";
  }

  private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte x : bytes) {
      sb.append(String.format("%02x", x));
    }
    return sb.toString();
  }
}
