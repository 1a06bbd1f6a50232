package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.ParameterValue;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.ColumnField;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.CoreConnection;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.DriverException;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages of the PostgreSQL v3 protocol on a socket. Messages begun are kept until flush; each
 * read message is held whole, and notices and parameter status are skipped. An error response is
 * thrown as an SQLException with the server's message and SQLSTATE.
 */
public class ProtocolStream {
  private final CoreConnection connection;
  private final Charset charset;
  private final DataInputStream in;
  private final OutputStream out;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private int messageStart = -1;
  byte[] body = new byte[0];
  private int position;

  public ProtocolStream(Socket socket, CoreConnection connection) throws SQLException {
    this.connection = connection;
    this.charset = Charset.forName(connection.encoding);
    try {
      this.in = new DataInputStream(socket.getInputStream());
      this.out = socket.getOutputStream();
    } catch (IOException e) {
      throw failure(e);
    }
  }

  public ProtocolStream beginMessage(char type) {
    endMessage();
    pending.write(type);
    messageStart = pending.size();
    writeInt(0);
    return this;
  }

  public ProtocolStream writeString(String s) {
    byte[] bytes = s.getBytes(charset);
    pending.write(bytes, 0, bytes.length);
    pending.write(0);
    return this;
  }

  public ProtocolStream writeInt(int value) {
    pending.write(value >>> 24);
    pending.write(value >>> 16);
    pending.write(value >>> 8);
    pending.write(value);
    return this;
  }

  public ProtocolStream writeBytes(byte[] bytes) {
    pending.write(bytes, 0, bytes.length);
    return this;
  }

  private void endMessage() {
    if (messageStart >= 0) {
      byte[] all = pending.toByteArray();
      int length = all.length - messageStart;
      pending.reset();
      pending.write(all, 0, messageStart);
      messageStart = -1;
      writeInt(length);
      pending.write(all, pending.size(), all.length - pending.size());
    }
  }

  public void flush() throws SQLException {
    endMessage();
    try {
      pending.writeTo(out);
      out.flush();
    } catch (IOException e) {
      throw failure(e);
    } finally {
      pending.reset();
    }
  }

  public byte readMessageType() throws SQLException {
    while (true) {
      byte type;
      try {
        type = in.readByte();
        body = new byte[in.readInt() - 4];
        in.readFully(body);
      } catch (IOException e) {
        throw failure(e);
      }
      position = 0;
      if (type == 'E') {
        Map<Character, String> fields = new HashMap<>();
        for (char code = (char) body[position++]; code != 0; code = (char) body[position++]) {
          fields.put(code, readString());
        }
        throw new SQLException(fields.get('M'), fields.get('C'));
      }
      if (type != 'N' && type != 'S' && type != 'K') {
        return type;
      }
    }
  }

  /**
   * Reads a RowDescription; with keepTableInfo the table and column number of each field are kept.
   */
  public ColumnField[] readRowDescription(CoreConnection connection, boolean keepTableInfo) {
    ColumnField[] fields = new ColumnField[readShort()];
    for (int i = 0; i < fields.length; i++) {
      String name = readString();
      int tableOid = readInt();
      int columnNumber = readShort();
      int typeOid = readInt();
      position += 8;
      fields[i] = keepTableInfo ? new ColumnField(name, typeOid, tableOid, columnNumber) : new ColumnField(name, typeOid, 0, 0);
    }
    return fields;
  }

  /**
   * Reads a DataRow into the values of the fields, as strings (text format).
   */
  public void readDataRow(ColumnField[] fields) {
    int count = readShort();
    for (int i = 0; i < count; i++) {
      int length = readInt();
      String text = length < 0 ? null : new String(body, position, length, charset);
      position += Math.max(length, 0);
      fields[i].value = new ParameterValue(10, text);
    }
  }

  /**
   * Sends the startup message and answers the server's authentication request (clear text, MD5
   * or SCRAM-SHA-256) until it is ready for queries.
   */
  public void startup(String user, char[] password, String database) throws SQLException {
    ByteArrayOutputStream startup = new ByteArrayOutputStream();
    for (String s : new String[]{"user", user, "database", database, "client_encoding", "UTF8"}) {
      startup.writeBytes(s.getBytes(StandardCharsets.UTF_8));
      startup.write(0);
    }
    startup.write(0);
    writeInt(startup.size() + 8).writeInt(196608).writeBytes(startup.toByteArray()).flush();
    String clientFirst = null;
    byte[] clientKey = null;
    byte type;
    while ((type = readMessageType()) != 'Z') {
      if (type != 'R') {
        throw connection.exceptions.createException(7026, new String[]{"R", Character.toString((char) type)}, "08001", 0);
      }
      int request = readInt();
      try {
        if (request == 3) {
          beginMessage('p').writeString(new String(password)).flush();
        } else if (request == 5) {
          byte[] salt = new byte[4];
          System.arraycopy(body, position, salt, 0, 4);
          String inner = md5Hex(new String(password).getBytes(StandardCharsets.UTF_8), user.getBytes(StandardCharsets.UTF_8));
          beginMessage('p').writeString("md5" + md5Hex(inner.getBytes(StandardCharsets.US_ASCII), salt)).flush();
        } else if (request == 10) {
          byte[] nonce = new byte[18];
          new SecureRandom().nextBytes(nonce);
          clientFirst = "n=,r=" + Base64.getEncoder().encodeToString(nonce);
          byte[] first = ("n,," + clientFirst).getBytes(StandardCharsets.UTF_8);
          beginMessage('p').writeString("SCRAM-SHA-256").writeInt(first.length).writeBytes(first).flush();
        } else if (request == 11) {
          String serverFirst = new String(body, position, body.length - position, StandardCharsets.UTF_8);
          Map<String, String> attributes = new HashMap<>();
          for (String part : serverFirst.split(",")) {
            attributes.put(part.substring(0, 1), part.substring(2));
          }
          SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
          byte[] salted = pbkdf2.generateSecret(new PBEKeySpec(password, Base64.getDecoder().decode(attributes.get("s")),
              Integer.parseInt(attributes.get("i")), 256)).getEncoded();
          clientKey = hmac(salted, "Client Key");
          String clientFinal = "c=biws,r=" + attributes.get("r");
          byte[] signature = hmac(MessageDigest.getInstance("SHA-256").digest(clientKey),
              clientFirst + "," + serverFirst + "," + clientFinal);
          for (int i = 0; i < signature.length; i++) {
            signature[i] ^= clientKey[i];
          }
          byte[] last = (clientFinal + ",p=" + Base64.getEncoder().encodeToString(signature)).getBytes(StandardCharsets.UTF_8);
          beginMessage('p').writeBytes(last).flush();
        } else if (request != 0 && request != 12) {
          throw connection.exceptions.createException(7026, new String[]{"authentication", Integer.toString(request)}, "08001", 0);
        }
      } catch (GeneralSecurityException e) {
        throw connection.exceptions.createExceptionWithCause(1018, new String[]{e.getMessage()}, "08001", 0, e);
      }
    }
  }

  private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String md5Hex(byte[] first, byte[] second) throws GeneralSecurityException {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(first);
    StringBuilder hex = new StringBuilder();
    for (byte b : md5.digest(second)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  String readString() {
    int end = position;
    while (body[end] != 0) {
      end++;
    }
    String s = new String(body, position, end - position, charset);
    position = end + 1;
    return s;
  }

  private int readInt() {
    int value = ((body[position] & 0xff) << 24) | ((body[position + 1] & 0xff) << 16)
        | ((body[position + 2] & 0xff) << 8) | (body[position + 3] & 0xff);
    position += 4;
    return value;
  }

  private int readShort() {
    int value = ((body[position] & 0xff) << 8) | (body[position + 1] & 0xff);
    position += 2;
    return value;
  }

  private SQLException failure(IOException e) {
    return connection.exceptions.fromDriverException(new DriverException(e, 1018, e.getMessage()));
  }
}
