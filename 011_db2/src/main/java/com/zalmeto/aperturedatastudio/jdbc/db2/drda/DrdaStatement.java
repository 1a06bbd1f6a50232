/*
 * Runs the connect-time handshake of a DRDA connection. It writes a server-attributes request and
 * processes the reply. It then sends a security request whose form is set by the mechanism number
 * that configureSecurity picks, and follows it with an access request carrying the credentials and
 * a database connect request. processReply parses each reply parameter into the shared
 * connectionState and into the seed and principal fields here; it records failures in pendingError
 * and returns false. configureSecurity must run before sendRequest, because securityMechanism
 * decides which requests and parameters are written. When the server omits a seed or rejects AES,
 * fallbackToDes reconnects and repeats the first two requests with DES.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2LocalMessages;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.GssClient;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.GssClientFactory;

import java.sql.SQLException;
import java.util.Calendar;

// Performs the DRDA connection handshake: server attributes, security check
// and database access.
public class DrdaStatement extends DrdaReplyProcessor {

  private static String footprint = "$Revision$";

  // Requests level 6 instead of the negotiated level for manager 9223.
  public boolean useAlternateLength = false;

  /**
   * When true, writeServerAttributes adds the pair 7169 with level 7 to the manager list;
   * processReply reads the server's 7169 level back into xaManagerLevel.
   */
  public boolean sslRequired = false;

  /**
   * Zero until configureSecurity sets it. It selects the branches of sendRequest,
   * writeSecurityCheck and writeAccessRequest, and processReply throws if the server's 4514 list
   * does not contain it.
   */
  private short securityMechanism;

  /**
   * Kept so that a server rejection with status 10 can tell an explicit AES request, which fails,
   * from an automatic upgrade, which falls back to DES.
   */
  private String authenticationMethod;

  /**
   * Values for encryptionAlgorithm; MODE_ALTERNATE is also written as the value of the 6409
   * algorithm parameter.
   */
  public static final short MODE_DEFAULT = 1;
  public static final short MODE_ALTERNATE = 2;
  // Encryption algorithm of the encrypted mechanisms: 1 is DES, 2 is AES.
  private short encryptionAlgorithm = MODE_DEFAULT;

  /**
   * Set from the server's 4514 mechanism list in processReply; when it becomes true an exception
   * is thrown at once, so it stays true only after a failed connect.
   */
  public boolean securityMismatch = false;

  //the new password if a change is requested
  private String newPassword;

  /**
   * Filled from a 4572 reply or from processSecurityToken. writeAccessRequest uses it as the
   * partner seed for mechanisms 9, 10 and 13 and passes it to token creation.
   */
  private byte[] serverSeed;
  /**
   * Holds the token from the security plugin or from gssClient, written in its own block after the
   * access request.
   */
  private byte[] clientToken;

  /**
   * Created in sendRequest only when useKerberos is set; writeAccessRequest uses it for the token
   * whenever a security token is used with a mechanism other than 15.
   */
  GssClient gssClient;
  // Default service principal name sent by the server
  private String defaultPrincipalName;
  // Server principal name received with the accepted security plugin
  private String serverPrincipalName;

  /**
   * Only hands the collaborators to the superclass; securityMechanism stays 0 until
   * configureSecurity runs.
   */
  public DrdaStatement(DB2ImplConnection driver,
                                 DrdaConnection conn,
                                 DrdaBuffer buffer,
                                 DrdaWriter writer)
      throws SQLException
  {
    super(driver, conn, buffer, writer);
  }


  /**
   * Maps the authentication method name, compared case-insensitively, to a mechanism number and
   * sets connectionState.dbEncryption. socketSecurity must be non-null because equalsIgnoreCase is
   * called on it.
   */
  public void configureSecurity(String method,
                                String socketSecurity) throws SQLException {
    authenticationMethod = method;
    // Under DB encryption every accepted name maps to 13. The AES names are not in the list here,
    // so "EncryptedPasswordAES" with "DBEncryption" throws 7127.
    if (socketSecurity.equalsIgnoreCase("DBEncryption")
        || socketSecurity.equalsIgnoreCase("requestDBEncryption")) {
      // With DB encryption only clear text or encrypted password methods are allowed.
      if (authenticationMethod == null
          || authenticationMethod.equalsIgnoreCase("ClearText")
          || authenticationMethod.equalsIgnoreCase("None")
          || authenticationMethod.equalsIgnoreCase("EncryptedPassword")
          || authenticationMethod.equalsIgnoreCase("EncryptedUIDPassword")) {
        securityMechanism = 13;
        connectionState.dbEncryption = true;
      } else {
        throw connectionState.exceptions.
            createException(7127);
      }
    } else {
      // A null method selects 3 before the Kerberos and plugin checks are reached, so useKerberos
      // only matters when the name matches none of the listed methods.
      if (authenticationMethod == null
          || authenticationMethod.equalsIgnoreCase("ClearText")
          || authenticationMethod.equalsIgnoreCase("None")) {
        securityMechanism = 3;
      } else if (authenticationMethod.equalsIgnoreCase("EncryptedPassword")) {
        securityMechanism = 7;
      } else if (authenticationMethod.equalsIgnoreCase("EncryptedUIDPassword")) {
        securityMechanism = 9;
      } else if (authenticationMethod.equalsIgnoreCase("EncryptedPasswordAES")) {
        // The AES variants reuse mechanisms 7 and 9 and change only encryptionAlgorithm, which
        // writeSecurityCheck later turns into an algorithm parameter.
        securityMechanism = 7;
        encryptionAlgorithm = MODE_ALTERNATE;
      } else if (authenticationMethod.equalsIgnoreCase("EncryptedUIDPasswordAES")) {
        securityMechanism = 9;
        encryptionAlgorithm = MODE_ALTERNATE;
      } else if (authenticationMethod.equalsIgnoreCase("NewPassword")) {
        securityMechanism = 5;
      } else if (authenticationMethod.equalsIgnoreCase("Client")) {
        securityMechanism = 4;
        // For mechanism 4 the user id is replaced by the JVM's user.name system property.
        implConn.userId = System.getProperty("user.name");
      } else if (implConn.useKerberos) {
        securityMechanism = 11;
      } else if (implConn.usesSecurityPlugin()) {
        securityMechanism = 15;
      } else { // default is clear text
        securityMechanism = 3;
      }
      // Cleared here so that a value set by an earlier DB encryption configuration does not carry
      // over.
      connectionState.dbEncryption = false;
    }
  }

  /**
   * Sets the new password
   * 
   * @param password new password
   */
  public void setNewPassword(String password) {
    // Needed before a connect that uses mechanism 5 or 10, since writeAccessRequest sends this
    // value for those mechanisms.
    newPassword = password;
  }

  /**
   *
   * Exchanges server attributes, performs the security check and sends the
   * database access request.
   *
   */
  @Override
  public void sendRequest() throws SQLException {
    try {
      // The superclass connection must be held before the request is begun on the writer.
      acquireConnection();
      writer.beginRequest();
      // The attributes reply must be processed before the security branch, because it sets
      // securityManagerLevel, protocolVersion and tcpipLevel, which are read below and in the
      // later requests.
      writeServerAttributes(false);
      writer.flush();
      reader.readNextSegment();
      processReplies(implConn.warnings);
      // Becomes 1 only when the default algorithm was in force before a possible automatic AES
      // upgrade; the retry check below uses it to leave explicit AES requests alone.
      int originalEncryptionAlgorithm = 0;
      // These mechanisms send the security request in a round trip of its own and process its
      // reply here. Every other mechanism, such as 3, writes it with the final flag and goes out
      // in one flush together with the access and connect requests.
      switch (securityMechanism) {
        case 7 :
        case 9 :
        case 10 :
        case 11 :
        case 12 :
        case 13 :
        case 14 :
        case 15 :
          // Upgrades to AES only when the server's security manager level is above 8, Decompressor
          // reports AES support and DB encryption is off. For example, level 9 with mechanism 7
          // switches to AES. At level 9 without AES support the warning 7132 is added, and at
          // level 8 the algorithm stays DES with no warning.
          if (encryptionAlgorithm == MODE_DEFAULT) {
            originalEncryptionAlgorithm = 1;
            if (connectionState.securityManagerLevel > 8) {
              if (Decompressor.isAesSupported() && !connectionState.dbEncryption) {
                encryptionAlgorithm = MODE_ALTERNATE;
              } else {
                implConn.warnings.
                    add(7132);
              }
            }
          }
          // Must be created before writeSecurityCheck, which asks this encryptor for the seed it
          // writes.
          connectionState.encryptor = new Decompressor(connectionState,
                                                  encryptionAlgorithm);
          writeSecurityCheck(false);
          writer.flush();
          reader.readNextSegment();
          // Processing can store the server seed, let a 6409 reply replace encryptionAlgorithm, or
          // run fallbackToDes when the status is 10.
          processReplies(implConn.warnings);

          // AES was chosen here but the server sent no seed, so retry with DES
          if (connectionState.encryptor.serverSeed == null &&
              originalEncryptionAlgorithm != 0 &&
              encryptionAlgorithm == MODE_ALTERNATE &&
              (securityMechanism == 7 || securityMechanism == 9)) {
            // Only an automatic upgrade with mechanism 7 or 9 is retried, and fallbackToDes(true)
            // processes the replies to its repeated security request.
            encryptionAlgorithm = MODE_DEFAULT;
            fallbackToDes(true);
          }
          // create GSS credential
          try {
            // A null or empty service principal name is replaced by the default principal from the
            // 7170 reply; when the server sent none, 7121 is thrown.
            if (implConn.useKerberos) {
              if ((implConn.servicePrincipalName == null) ||
                  (implConn.servicePrincipalName.equalsIgnoreCase(""))) {
                if (defaultPrincipalName == null) {
                  throw connectionState.exceptions.createException(7121);
                } else {
                  implConn.servicePrincipalName = defaultPrincipalName;
                }
              }
              // The login configuration name defaults to "JDBC_DRIVER_01" when the loginConfigName
              // property is absent.
              gssClient = GssClientFactory.createClient(
                  implConn.servicePrincipalName,
                  implConn.connectProperties.
                  getProperty("loginConfigName", "JDBC_DRIVER_01"));
            }
            // A principal name accepted in the 6414 reply is pushed into the plugin; otherwise the
            // plugin must already hold a non-empty one, else 7121 is thrown.
            if (implConn.usesSecurityPlugin()) {
              if (serverPrincipalName != null) {
                implConn.getSecurityPlugin().
                    setServerPrincipalName(serverPrincipalName);
              } else {
                String gssPluginServerName = implConn.getSecurityPlugin().
                    getServerPrincipalName();
                if (gssPluginServerName == null
                    || gssPluginServerName.length() == 0) {
                  throw connectionState.exceptions.createException(7121);
                }
              }
            } // end if
          }
          catch (DrdaException drdaException) {
            throw implConn.exceptions.wrap(drdaException);
          }
          break;
        default :
          writeSecurityCheck(true);
          break;
      }
      // Access code 3 takes effect only when a security token is used; otherwise
      // writeAccessRequest writes 3 anyway.
      writeAccessRequest((short) 3);
      writeConnectDatabase(); 
      writer.flush();
      // Reads the segment holding the replies to the last requests; they are not processed in this
      // method.
      reader.  readNextSegment();

    }
    catch (DrdaException drdaException) {

      // Error code 1002 becomes message 7114, and any other DrdaException is wrapped. Both are
      // stored in pendingError rather than thrown.
      if (drdaException.getErrorCode() == 1002) {
        pendingError = connectionState.exceptions.createException(7114);
      } else {
        pendingError = connectionState.exceptions.wrap(drdaException);
      }
    }
  }

  /**
   *
   * Construct and write an EXCSAT command.
   *
   * @exception  DrdaException
   */
  protected void writeServerAttributes(boolean doWriteFinalByte) throws
      DrdaException {
    int codePoint;
    int excsat;
    // The boolean only picks 64 or 0 as the second beginDss argument. The third argument is 1 here
    // and 2, 3 and 4 in the security, access and connect requests that follow.
    if (doWriteFinalByte) {
      excsat = writer.beginDss((short) 1,
                                      (short) 64,
                                      1);
    } else {
      excsat = writer.beginDss((short) 1,
                                      (short) 0,
                                      1);

    }
    // Each beginDdm returns a handle for the matching endDdm, and the blocks must be closed
    // innermost first.
    int excsatmgr = writer.beginDdm((short) 4161);
    int excsatcrr = writer.beginDdm((short) 4446);
    writer.writeString(connectionState.workstationIdentifier);
    writer.  endDdm(excsatcrr);
    // The manager list is a run of 4-byte pairs, code point then level, in the same form
    // processReply reads back under 5124; the levels sent are 7, tcpipLevel, the protocol level, 8
    // and 9.
    int excsatsrv = writer.beginDdm((short) 5124);
    writer.writeShort(5123);
    writer.writeShort(7);
    writer.writeShort(5236);
    writer.writeShort(connectionState.tcpipLevel);
    writer.writeShort(9223);
    // Sends a fixed level of 6 for manager 9223 in place of connectionState.protocolVersion.
    if (useAlternateLength) {
      writer.writeShort(6);
    } else {
      writer.writeShort(connectionState.protocolVersion);
    }
    writer.writeShort(9231);
    writer.writeShort(8);
    writer.writeShort(5184);
    writer.writeShort(9);
    if (sslRequired) {
      writer.writeShort(7169);
      writer.writeShort(7);
    }
    writer.endDdm(excsatsrv);
    int excsatcls = writer.beginDdm((short) 4423);
    writer.writeString(connectionState.driverIdentifier);
    writer.endDdm(excsatcls);
    int excsatprd = writer.beginDdm((short) 4461);
    writer.writeString(connectionState.hostName);
    writer.endDdm(excsatprd);
    // A serverReleaseLevel of "enable_<level>" overrides the release level sent.
    String release;
    // Only a value with the 7-character prefix "enable_" changes the release sent, for example
    // "enable_ABC" sends "ABC". An absent or any other value sends driverIdentifier.
    String AS400rls = implConn.connectProperties.getProperty("serverReleaseLevel");
    if (AS400rls == null) {
      release = connectionState.driverIdentifier;
    } else if (AS400rls.startsWith("enable_")) {
      release = AS400rls.substring(7);
    } else {		//take the default
      release = connectionState.driverIdentifier;
    }
    codePoint = writer.beginDdm((short) 4442);
    writer.writeString(release);
    writer.endDdm(codePoint);
    // The release block is nested inside the outer block, so the outer block and then the DSS are
    // closed last.
    writer.endDdm(excsatmgr);
    writer.endDss(excsat);
  }

  /**
   *
   * Writes the security mechanism and the database name and, for the encrypted
   * mechanisms, the client seed or the plugin name.
   *
   * @exception DrdaException
   */
  private void writeSecurityCheck(boolean doWriteFinalByte) throws
      DrdaException, SQLException {
    // The database name is padded to 18 bytes with byte 64; adding the 4-byte header gives the 22
    // written as its length.
    final int alternateCodepointLength = 18;
    int secchkType;

    if (doWriteFinalByte) {
      secchkType = writer.beginDss((short) 1,
                                          (short) 64,
                                          2);
    } else {
      secchkType = writer.beginDss((short) 1,
                                          (short) 0,
                                          2);
    }

    int secchkCode = writer.beginDdm((short) 4205);
    // A 6-byte parameter made of its length, code point 4514 and the mechanism number; the server
    // answers with its own 4514 list, which processReply checks.
    writer.writeShort(6);
    writer.writeShort(4514);
    writer.writeShort(securityMechanism);
    writer.writeShort(22);
    writer.writeShort(8464);
    writer.writePaddedString(implConn.databaseName, connectionState.currentCodePage, alternateCodepointLength,
                         (byte) 64);

    int secTokenCp;
    // A seed is written only for mechanisms 7, 9, 10, 12, 13 and 14. Mechanism 15 sends the plugin
    // name instead, and the others, 11 among them, add nothing.
    switch (securityMechanism) {
      case 7:
      case 9:
      case 10:
      case 12:
      case 13:
      case 14:
        byte[] encodedSeed;

        secTokenCp = writer.beginDdm((short) 4572);
        // The seed comes from the encryptor created in sendRequest or fallbackToDes; the
        // randomGenerator and secureRandomAlgorithm properties are passed through, even when
        // absent.
        encodedSeed = connectionState.encryptor.generateSeed(implConn.
                                                   connectProperties.getProperty("randomGenerator"),
                                                   implConn.connectProperties.getProperty("secureRandomAlgorithm"));
        writer.writeBytes(encodedSeed);
        writer.endDdm(secTokenCp);
        // The algorithm parameter is sent only for AES, so DES is selected by leaving it out.
        if (encryptionAlgorithm == MODE_ALTERNATE) {
          int algorithmCp = writer.beginDdm((short) 6409);
          writer.writeShort(MODE_ALTERNATE);
          writer.  endDdm(algorithmCp);
        }
        break;
      case 15:
        secTokenCp = writer.beginDdm((short) 6412);
        // Takes the plug-in name from the GSSPluginName connect property; processReply later
        // compares this same property with the names the server accepts.
        writer.writeString(implConn.connectProperties.getProperty("GSSPluginName"));
        writer.endDdm(secTokenCp);
        break;
      default:
        break;
    }
    writer.endDdm(secchkCode);
    writer.endDss(secchkType);
  }

  /**
   * Writes the user id and the password, plain or encrypted, for the chosen
   * security mechanism, followed by the security token when one is used.
   *
   * @exception DrdaException
   */
  private void writeAccessRequest(final short accessCode) throws
      DrdaException, SQLException {
    int codePoint;
    final int alternateCodepointLength = 18;
    int opsec;

    // With a security token the DSS gets 80 and the caller's access code; otherwise it gets 64 and
    // 3. The token then follows in a separate DSS below.
    if (implConn.usesSecurityToken()) {
      opsec = writer.beginDss((short) 1,
                                     (short) 80,
                                     accessCode);
    } else {
      opsec = writer.beginDss((short) 1,
                                     (short) 64,
                                     3);
    }

    // Same database name and mechanism parameters as in writeSecurityCheck, in the opposite order.
    int secchk = writer.beginDdm((short) 4206);
    writer.writeShort(22);
    writer.writeShort(8464);
    writer.writePaddedString(implConn.databaseName, connectionState.currentCodePage, alternateCodepointLength,
                         (byte) 64);
    writer.writeShort(6);
    writer.writeShort(4514);
    writer.writeShort(securityMechanism);

    // replacePipes changes the array in place, and the user id is rewritten the same way when it
    // contains a pipe.
    char[] password = replacePipes(implConn.connectProperties.getPassword());
    if (implConn.userId != null && implConn.userId.contains("|")) {
      char[] newUser = replacePipes(implConn.userId.toCharArray());
      implConn.userId = String.valueOf(newUser);
    }

    // Mechanisms 3, 4, 5 and 7 send the user id in the clear. It is uppercased first unless the
    // server treats user ids case-sensitively, and userId must be non-null here.
    if ( (securityMechanism == 5) ||
        (securityMechanism == 4) ||
        (securityMechanism == 7) ||
        (securityMechanism == 3)) {
      codePoint = writer.beginDdm((short) 4512);
      if (!connectionState.isUserIdCaseSensitive()) {
        implConn.userId = implConn.userId.toUpperCase();
      }
      writer.writeEncodedString(implConn.userId);
      writer.endDdm(codePoint);
    }

    //The password should never be sent in client substitution mode
    if ( (securityMechanism == 5) ||
        (securityMechanism == 3)) {
      // After the password is written its characters are set to zero, so the array no longer holds
      // them.
      codePoint = writer.beginDdm((short) 4513);
      writer.writeChars(password);
      for (int i = 0; i < password.length; i++) {
        password[i] = 0;
      }
      writer.endDdm(codePoint);
    }

    // Mechanism 5 also sends newPassword in the clear, so setNewPassword must have been called.
    if (securityMechanism == 5) {
      codePoint = writer.beginDdm((short) 4574);
      writer.writeChars(newPassword.toCharArray());
      for (int i = 0; i < password.length; i++) {
        password[i] = 0;
      }

      writer.endDdm(codePoint);
    }

    // For mechanism 7 the partner seed is the user id in the current code page, because that id
    // was already sent in the clear. Mechanisms 9, 10 and 13 use the server seed and also send the
    // user id encrypted.
    if ( (securityMechanism == 10) ||
        (securityMechanism == 9)
        || (securityMechanism == 7)
        || (securityMechanism == 13)) {
      connectionState.encryptor.setClientSeed(connectionState.encryptor.createClientSeed());
      if (securityMechanism == 7) {
        connectionState.encryptor.setPartnerSeed(connectionState.currentCodePage.toBytes(implConn.
            userId));
      } else {
        connectionState.encryptor.setPartnerSeed(serverSeed);
      }

      if (securityMechanism != 7) {
        codePoint = writer.beginDdm((short) 4572);
        writer.writeBytes(connectionState.encryptor.encrypt(implConn.userId,
            connectionState.currentCodePage));

        writer.endDdm(codePoint);
      }

      // The encrypted password is written after the optional encrypted user id, and the plain
      // characters are zeroed once encryption has used them.
      codePoint = writer.beginDdm((short) 4572);
      writer.writeBytes(connectionState.encryptor.encryptPassword(password,
                                            connectionState.currentCodePage));
      for (int i = 0; i < password.length; i++) {
        password[i] = 0;
      }
      writer.endDdm(codePoint);
      // Mechanism 10 adds the new password, encrypted with the same seeds.
      if (securityMechanism == 10) {
        codePoint = writer.beginDdm((short) 4572);
        writer.writeBytes(connectionState.encryptor.encrypt(newPassword,
            connectionState.currentCodePage));
        writer.endDdm(codePoint);
      }
    }
    // Mechanism 15 repeats the plugin name from GSSPluginName in the access request.
    if (securityMechanism == 15) {
      codePoint = writer.beginDdm((short) 6412);
      writer.writeString(implConn.connectProperties.getProperty("GSSPluginName"));
      writer.endDdm(codePoint);
    }

    // The access DSS must be closed before the token DSS below is begun.
    writer.endDdm(secchk);
    writer.endDss(opsec);

    if (implConn.usesSecurityToken()) {
      opsec = writer.beginDss( (short) 3,
                                      (short) 64,
                                      3);
      codePoint = writer.beginDdm((short) 4572);
      // For the plugin, an empty user id or password is passed as null. The plugin's failure
      // message is reported under 7149.
      if (securityMechanism == 15) {
        String plainUserId = implConn.userId;
        if (plainUserId == null || plainUserId.length() == 0) {
          plainUserId = null;
        }
        String plainPassword = null;
        char[] plainUserPassword = implConn.connectProperties.getPassword();
        if (plainUserPassword != null && plainUserPassword.length > 0) {
          plainPassword = new String(plainUserPassword);
        }
        try {
          clientToken = implConn.getSecurityPlugin().
              getTicket(plainUserId, plainPassword, serverSeed);
        }
        catch (Exception e) {
          throw connectionState.exceptions.newException(
              7149,
              new String[] {
              e.getMessage()});
        }
      } else {
        // Any mechanism other than 15 that uses a token relies on gssClient, which sendRequest
        // creates only when useKerberos is set.
        clientToken = gssClient.createToken(serverSeed);
      }

      writer.writeBytes(clientToken);
      writer.endDdm(codePoint);
      writer.endDss(opsec);
    }
  }

  /**
   * Replaces each "|" with the broken bar character.
   *
   * @param toReplace char array in which replacement is needed
   *
   * @return the same array with "|" replaced by the broken bar character
   */
  public static char[] replacePipes(final char[] toReplace) {
    // A null array is returned as null. Otherwise the same array is changed and returned, for
    // example "a|b" becomes "a¦b".
    if (toReplace != null) {
      for (int i = 0; i < toReplace.length; i++) {
        if (toReplace[i] == '|') {
          toReplace[i] = '\u00a6';
        }
      }
    }
    return toReplace;
  }

  private void writeConnectDatabase() throws DrdaException, SQLException {
    int codePoint;
    final int alternateCodepointLength = 18;

    // The third argument 4 follows the 1, 2 and 3 of the attributes, security and access requests.
    final int opsec = writer.beginDss((short) 1,
        (short) 0,
        4);

    // The first parameter is 6 bytes long and carries code point 8463 with the value 9223.
    final int accrdb = writer.beginDdm((short) 8193);
    writer.writeShort(6);
    writer.writeShort(8463);
    writer.writeShort(9223);

    // The client identity is written as its own nested block before the database name.
    codePoint = writer.beginDdm((short) 8501);
    writeClientIdentity();
    writer.endDdm(codePoint);

    writer.writeShort(22);
    writer.writeShort(8464);
    writer.writePaddedString(implConn.databaseName, connectionState.currentCodePage, alternateCodepointLength,
                         (byte) 64);

    // Build security token attribute.
    String securityToken;
    // The token is driverName, then the user id cut or padded with spaces to 8 characters, then
    // driverIdentifier, hostName and a run of spaces. For example "abc" becomes "abc     " and
    // "abcdefghij" becomes "abcdefgh"; userId must be non-null.
    String cts = connectionState.driverName;

    if (implConn.userId.length() > 7) {
      securityToken = cts.concat(implConn.userId.substring(0, 8));
    } else {
      securityToken = cts.concat(implConn.userId);

      for (int i = 0; i < 8 - implConn.userId.length(); i++) {
        securityToken = securityToken.concat(" ");
      }
    }

    securityToken = securityToken.concat(connectionState.driverIdentifier +
      connectionState.hostName +
      "                            ");
    // The length adds 5 bytes: 2 for the length, 2 for the code point and 1 for the count. The
    // count is written as a single byte.
    writer.writeShort(securityToken.length() + 5);
    writer.writeShort(8452);
    writer.writeByte( (securityToken.length()));
    writer.writeString(securityToken);
    // Build the AppID attribute. 
    writer.writeShort(12);
    writer.writeShort(4398);
    // clientProgramID is used only when it has exactly 8 characters
    if (implConn.clientProgramID.length() == 8) {
      writer.writeString(implConn.clientProgramID);
    } else {
      writer.writeString(connectionState.driverIdentifier);
    }

    // 13 is the 4-byte header plus the 9 characters of the string that follows.
    writer.writeShort(13);
    writer.writeShort(47);
    writer.writeString("QTDSQLASC");

    // The CCSID block holds 6-byte entries of length, code point and value, the same form
    // processReply reads under 53. The fourth entry, which reuses defaultMixedCcsid, is added only
    // at protocol level 8 or higher.
    codePoint = writer.beginDdm((short) 53);

    writer.writeShort(6);
    writer.writeShort(4508);
    writer.writeShort(connectionState.requestedCcsid);

    writer.writeShort(6);
    writer.writeShort(4509);
    writer.writeShort(connectionState.defaultGraphicCcsid);

    writer.writeShort(6);
    writer.writeShort(4510);
    writer.writeShort(connectionState.defaultMixedCcsid);

    if (connectionState.protocolVersion >= 8) {
      writer.writeShort(6);
      writer.writeShort(6419);
      writer.writeShort(connectionState.defaultMixedCcsid);
    }

    writer.endDdm(codePoint);

    // 5 is the 4-byte header plus the one byte 241.
    writer.writeShort(5);
    writer.writeShort(8474);
    writer.writeByte(241);

    // The decimal and string delimiters go to Db2 servers (class names QDB2..., QAS, QSQ...);
    // other DRDA servers, such as Apache Derby, refuse them.
    if (connectionState.serverPlatformName == null || connectionState.serverPlatformName.startsWith("Q")) {
    // A null serverPlatformName also lands here, so a server that sent no 4423 platform name still
    // receives both parameters.
    writer.writeShort(6);
    writer.writeShort(8481);
    writer.writeShort(9276);

    writer.writeShort(6);
    writer.writeShort(8480);
    writer.writeShort(9254);
    }

    // The ACCRDB block closes only after every nested parameter block above has been closed. The
    // connect DSS follows; its flush is done by the caller.
    writer.endDdm(accrdb);
    writer.endDss(opsec);
  }

  /**
   *
   * Reads one reply parameter.
   *
   * @param length Length of the parameter including its 4 byte header.
   * @param codePoint Code point of the parameter.
   * @param context Receives warnings of the security check.
   *
   * @return false when an error is pending
   */
  @Override
  public boolean processReply(final int length, final int codePoint,
                              final ReplyContext context) throws SQLException {
    // Every DrdaException is wrapped into an SQLException at the end. A false return leaves the
    // failure in pendingError, while some cases throw directly.
    try {
      switch (codePoint) {
        case 47:
          // The server type string is turned into a byte; 0 means big-endian, and a reader that
          // can switch byte order is updated so that later reads use it.
          final String EXTNAM = reader.readString(length - 4); // subtract header length

          // server byte order
          final byte b = connectionState.toSystemTypeByte(EXTNAM);
          connectionState.isBigEndian = (b == (byte) 0);
          if (reader instanceof SwitchableByteOrderReader) {
            ( (SwitchableByteOrderReader) reader).isBigEndian = connectionState.isBigEndian;
          }

          return true;
        // Each entry is 6 bytes, of which the 2-byte length is skipped. For example, length 22
        // gives 18 bytes and three entries, and the loop stops once len2 reaches 18.
        case 53: {
          int replyLen = length - 4;
          int len2 = 0;
          do {
            reader.skipBytes(2);
            short codePt = reader.readShort();
            short ccsid = reader.readShort();
            len2 += 6;
            switch (codePt) {
              case 4508:
                connectionState.serverCcsid = ccsid;
                break;
              case 4509:
                connectionState.graphicCcsid = ccsid;
                connectionState.hasDbcCcsid = true;
                break;
              case 4510:
                connectionState.mixedCcsid = ccsid;
                break;
              case 6419:
                connectionState.serverCcsidXml = ccsid;
                break;
              default:
                break;
            }
          } while (len2 < replyLen);
          // Called once, after every entry has been stored, so the code pages follow the server's
          // CCSIDs.
          connectionState.updateCodePages();
          return true;
        }
        // Expects at least seven characters. For "ABC09030", position 3 is '0' and position 4 is
        // '9', giving release 9. Position 6 gives modification 3, and the text from position 7 on,
        // "0", becomes the platform version text.
        case 4398:
          connectionState.serverProductId = reader.readString(length - 4); // subtract header length

          final StringBuilder rel = new StringBuilder();
          final StringBuilder mod = new StringBuilder();

          if (connectionState.serverProductId.charAt(3) != '0') { // two position version number
            rel.append(connectionState.serverProductId.charAt(3));
            rel.append(connectionState.serverProductId.charAt(4));
          } else if (connectionState.serverProductId.charAt(4) != '0') { // one position version number
            rel.append(connectionState.serverProductId.charAt(4));
          }

          if (connectionState.serverProductId.charAt(6) != '0') {
            mod.append(connectionState.serverProductId.charAt(6));
          }

          if (connectionState.serverProductId.length() >= 8) {
            connectionState.serverPlatformVersionText = connectionState.serverProductId.substring(7);
          }

          // make sure the parts have non-zero length
          if (mod.length() == 0) {
            mod.append('0');
          }
          if (rel.length() == 0) {
            rel.append('0');
          }

          // An empty part has already become "0", but a non-digit at those positions would make
          // Integer.valueOf throw NumberFormatException.
          connectionState.serverVersion = Integer.valueOf(rel.toString());
          connectionState.serverModification = Integer.valueOf(mod.toString());

          return true;
        case 4423:
          // The platform name stored here decides, in writeConnectDatabase, whether the delimiter
          // parameters are sent.
          connectionState.serverPlatformName = reader.readString(length - 4); // subtract header length

          return true;
        case 4442:
          connectionState.serverReleaseLevel = reader.readString(length - 4); // subtract header length

          return true;
        case 4446:
          connectionState.serverExternalName = reader.readString(length - 4); // subtract header length

          return true;
        case 4461:
          connectionState.serverName = reader.readString(length - 4); // subtract header length

          return true;
        // Scans 2-byte mechanism numbers until one matches. For length 10, len starts at 6; three
        // values are read, and if none matches the loop breaks at len 0 and the mismatch throws
        // 7109 with SQLState 08000.
        case 4514:
          // security mechanisms supported by the server
          int len = (length - 4);
          int value = reader.readShort();
          len -= 2;
          while (value != securityMechanism) {
            if (len < 2) {
              break;
            }
            value = reader.readShort();
            len -= 2;
          }
          if (len > 0) {
            reader.skipBytes(len); //step to the end
          }

          securityMismatch = (securityMechanism != value);

          if (securityMismatch == true) {
            throw connectionState.exceptions.newException(
                7109,
                "08000");
          } else {
            securityMismatch = false;
          }
          return true;
        // A nonzero status byte is a failure or warning. The rest of the parameter, length minus 4
        // header bytes and the status byte, is skipped before the message is built.
        case 4516:
          byte value2 = reader.readByte();

          if (value2 != 0) {
            reader.skipBytes(length - 5);  // skip rest of message

            String[] args = new String[2];

            args[0] = implConn.databaseName.toUpperCase();

            // Each status picks a message placed in args[1]; args[0] is the uppercased database
            // name.
            switch (value2) {
              case 1: {
                int msgid = 7016;

                // With a security plugin, status 1 forces an error with message 7146 in place of
                // 7016.
                if (implConn.usesSecurityPlugin()) {
                  returnCode = 1;
                  msgid = 7146;
                }
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(msgid, null);
                break;
              }
              case 2:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7017, null);
                break;
              case 3:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7018, null);
                break;
              case 4:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7019, null);
                break;
              case 5:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7020, null);
                break;
              case 6:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7021, null);
                break;
              case 7:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7022, null);
                break;
              case 8:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7023, null);
                break;
              case 9:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7024, null);
                break;
              case 10:
                // Status 10 is always an error, unless an automatic AES choice at security manager
                // level above 8 lets fallbackToDes replace the exchange with DES.
                returnCode = 1;
                if (encryptionAlgorithm == MODE_ALTERNATE &&
                    connectionState.securityManagerLevel > 8) {
                  if (authenticationMethod != null && (
                      authenticationMethod.equalsIgnoreCase(
                          "EncryptedPasswordAES") ||
                      authenticationMethod.equalsIgnoreCase(
                          "EncryptedUIDPasswordAES"))) {
                    args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7135, null);
                    args[1] = args[1].concat( ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7025, null));
                  } else {
                    encryptionAlgorithm = MODE_DEFAULT;
                    return fallbackToDes(false);
                  }
                } else {
                  args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7025, null);
                }
                break;
              case 11:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7026, null);
                break;
              case 14:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7027, null);
                break;
              case 15:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7028, null);
                break;
              case 16:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7029, null);
                break;
              case 18:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7030, null);
                break;
              case 19:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7031, null);
                break;
              case 20:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7032, null);
                break;
              case 23:
                args[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().getMessages()).getMessage(7145, null);
                break;
              case 25:
                // Status 25 hands the next token to processSecurityToken, which resends the access
                // request.
                return processSecurityToken(args);
              case 27:
                // Status 27 reports which algorithm was in use, and the algorithm name replaces
                // the database name in args[0].
                if (encryptionAlgorithm == MODE_ALTERNATE) {
                  args[0] = "AES";
                } else {
                  args[0] = "DES";
                }
                pendingError =
                    connectionState.exceptions.newException(
                    7130,
                    args, "28000", -1403);
                return false;
              default:
                break;
            }

            // returnCode is the inherited field. For statuses other than 1 and 10 it is not set
            // here, so its current value decides: 4 adds a warning, any other nonzero value makes
            // a 28000 error with code -1403, and 0 lets the connect continue.
            if (returnCode == 4) {
              context.addWarning(
                  7037,
                  args);
            } else if (returnCode != 0) {
              pendingError =
                  connectionState.exceptions.
                  newException(7037,
                    args, "28000", -1403);
              return false;
            }
          }

          return true;
        // The seed is also handed to an existing encryptor, because sendRequest checks
        // encryptor.serverSeed to decide on the DES retry.
        case 4572: {
          serverSeed = new byte[length - 4];
          reader.readBytes(serverSeed, 0, length - 4);
          if (connectionState.encryptor != null) {
            connectionState.encryptor.serverSeed = serverSeed;
          }
          return true;
        }
        // Below TCP/IP level 8 the body is 4 address bytes and 2 port bytes; otherwise it is 16
        // and 2. The port is big-endian and unsigned, so bytes 0x1F and 0x90 give 31*256+144 =
        // 8080.
        case 4584: {
          byte[] addressBytes = new byte[length - 4];
          reader.readBytes(addressBytes, 0, length - 4);
          // IPv4 address and port
          if (connectionState.tcpipLevel < 8) {
            connectionState.implConn.ipAddress = String.valueOf(addressBytes[0] & 0xff) + "."
                + String.valueOf(addressBytes[1] & 0xff) + "."
                + String.valueOf(addressBytes[2] & 0xff) + "."
                + String.valueOf(addressBytes[3] & 0xff);
            connectionState.implConn.port = Integer.toString(((addressBytes[4] & 0xff) << 8)
                + (addressBytes[5] & 0xff));
            return true;
          }
          // IPv6 address and port
          connectionState.implConn.ipAddress = connectionState.toHex(addressBytes[0])
              + connectionState.toHex(addressBytes[1]) + ":"
              + connectionState.toHex(addressBytes[2])
              + connectionState.toHex(addressBytes[3]) + ":"
              + connectionState.toHex(addressBytes[4])
              + connectionState.toHex(addressBytes[5]) + ":"
              + connectionState.toHex(addressBytes[6])
              + connectionState.toHex(addressBytes[7]) + ":"
              + connectionState.toHex(addressBytes[8])
              + connectionState.toHex(addressBytes[9]) + ":"
              + connectionState.toHex(addressBytes[10])
              + connectionState.toHex(addressBytes[11]) + ":"
              + connectionState.toHex(addressBytes[12])
              + connectionState.toHex(addressBytes[13]) + ":"
              + connectionState.toHex(addressBytes[14])
              + connectionState.toHex(addressBytes[15]);
          connectionState.implConn.port = Integer.toString(((addressBytes[16] & 0xff) << 8)
              + (addressBytes[17] & 0xff));
          return true;
        }
        // Skips the body and adds warning 7113 to the connection.
        case 4585: {
          reader.skipBytes(length - 4);
          connectionState.implConn.warnings.
              add(7113);
          return true;
        }
        // The body is 4-byte pairs of code point and level. For example, length 24 gives 20 bytes
        // and five pairs; unknown code points are read and dropped.
        case 5124: {
          int replyLen = length - 4;
          int len2 = 0;
          do {
            short codePt = reader.readShort();
            short opcode = reader.readShort();
            len2 += 4;
            switch (codePt) {
              case 5123:
                connectionState.agentLevel = opcode;
                break;
              case 9223:
                connectionState.protocolVersion = opcode;
                // The reader's connectionIndex follows the negotiated level, and a level below
                // minimumSqlamLevel throws 7140.
                reader.connectionIndex = connectionState.protocolVersion;
                if (connectionState.minimumSqlamLevel > reader.connectionIndex) {
                  String[] arg = new String[2];
                  arg[0] = String.valueOf(connectionState.minimumSqlamLevel);
                  throw connectionState.implConn.exceptions.
                      newException(7140,
                        arg);

                }
                break;
              case 5236:
                connectionState.tcpipLevel = opcode;
                break;
              case 5184:
                connectionState.securityManagerLevel = opcode;
                // A requested AES algorithm needs a security manager level of 9 or more; below
                // that the connect fails with 7130.
                if (connectionState.securityManagerLevel < 9 && encryptionAlgorithm == MODE_ALTERNATE) {
                  String[] arg = new String[2];
                  arg[0] = "AES";
                  pendingError = connectionState.exceptions.newException(7130, arg, "28000", -1403);
                  return false;
                }
                break;
              case 5312:
                connectionState.syncPointManagerLevel = opcode;
                break;
              case 5313:
                connectionState.resyncManagerLevel = opcode;
                break;
              case 9231:
                connectionState.rdbLevel = opcode;
                break;
              case 7169:
                connectionState.xaManagerLevel = opcode;
                // When XA is required, a level of 0 throws 7116.
                if (implConn.xaRequired && opcode == 0) {
                  throw connectionState.exceptions.
                      createException(7116);
                }
                break;
              default:
                break;
            }
          } while (len2 < replyLen);
          return true;
        }
        // Returned at once without reading any body bytes.
        case 4633:
        case 5187:
        case 5292:
        case 8705:
          // ignore these
          return true;
        case 4512:
        case 8485:
        case 8501:
        case 9294:
          reader.skipBytes(length - 4);
          return true;
        case 6409:
          // The server's choice replaces encryptionAlgorithm, for example a reply of 1 switches
          // back to DES.
          encryptionAlgorithm = reader.readShort();
          return true;
        // After 2 skipped bytes, a 6415 marker is followed by a count of plugin entries. Each
        // entry's name must equal GSSPluginName, else 7146 is thrown, and the principal name of
        // the last entry is kept. Without the marker the remaining length minus 8 bytes is
        // skipped.
        case 6414:
          reader.skipBytes(2);
          if (6415 == reader.readShort()) {
            int pluginName = reader.readShort();
            for (int i = 1; i <= pluginName; i++) {
              reader.skipBytes(4);
              len = reader.readShort();
              reader.skipBytes(2);
              String acceptedPluginName = reader.readString(len - 4);
              if (!implConn.connectProperties.getProperty("GSSPluginName").equals(
                  acceptedPluginName)) {
                throw connectionState.exceptions.createException(
                    7146);
              }
              int specificPrincipalNameLen = reader.readShort();
              reader.skipBytes(2);
              serverPrincipalName = reader.readString(specificPrincipalNameLen - 4);
            }
            return true;
          } else {
            reader.skipBytes(length - 8);
            return true;
          }
        // The first 2 bytes are the unsigned port. Then comes a length that includes a 4-byte
        // header, 2 skipped bytes, and the address text of that length minus 4.
        case 6418:
          // port and address of the connection
          final byte[] bytes = new byte[2];
          final byte[] ipAddrBytes = new byte[length - 6];
          reader.readBytes(bytes, 0, 2);
          connectionState.implConn.port = Integer.toString(((bytes[0] &
              0xff) << 8) + (bytes[1] & 0xff)); //convert to unsigned short

          final int defaultNFL = reader.readShort() - 4;
          reader.skipBytes(2);
          connectionState.implConn.ipAddress = reader.readString(defaultNFL);
          return true;
        case 8451:
          // Stores the body on the connection as gssData.
          implConn.gssData = new byte[(length - 4)];
          reader.readBytes(implConn.gssData, 0, (length - 4));
          return true;
        case 7170:
          // default service principal name
          defaultPrincipalName = reader.readString(length - 4);
          return true;
        default:
          // Code points not handled here go to the superclass.
          return super.processReply(length, codePoint, context); //use superclass if codePoint not recognised here.

      }
    }
    catch (DrdaException drdaException) {
      throw connectionState.exceptions.wrap(drdaException);
    }
  }

  /**
   *
   * Writes the client identity: correlation prefix, local port and the
   * current time.
   *
   * @exception DrdaException
   *
   */
  private void writeClientIdentity() throws DrdaException, SQLException {
    String IPaddress = "";
    // The correlation string is hostAddressHex, a dot and the local port in hex.
    String RandomNumber = connectionState.hostAddressHex + ".";
    int port = connectionState.getSocket().getLocalPort(); //the port range is 0 ~ 65535
    String dstPortString = Integer.toHexString(port);
    int tempLength = dstPortString.length();
    if (tempLength < 4) {
      for (int i = 0; i < 4 - dstPortString.length(); i++) {
        dstPortString = "0" + dstPortString;
      }
    } else if (tempLength > 4) {
      dstPortString = dstPortString.substring(0, 4);
    }
    // ports below 40960 get a letter in place of their first hex digit
    if (port < 40960) {
      char[] digital = new char[] {
          'G', 'H', 'I', 'J',
          'K', 'L', 'M', 'N', 'O', 'P'
      };
      char[] temp = dstPortString.toCharArray();
      int index = port / 4096;
      temp[0] = digital[index];
      dstPortString = new String(temp);
    }
    dstPortString = dstPortString.toUpperCase();
    RandomNumber = RandomNumber + dstPortString;
    writer.writeConvertedString(RandomNumber, connectionState.currentCodePage);
    // Calendar.HOUR is the 0–11 hour of a 12-hour clock. Each field is written as a big-endian
    // short, so 3:07:09 PM gives bytes 0,3,0,7,0,9.
    Calendar calendar = Calendar.getInstance();
    short HH = (short) calendar.get(Calendar.HOUR);
    short MM = (short) calendar.get(Calendar.MINUTE);
    short SS = (short) calendar.get(Calendar.SECOND);
    byte[] HHMMSS = new byte[6];
    HHMMSS[0] = (byte) ( (HH >>> 8) & 0xFF); //High Byte of the hour
    HHMMSS[1] = (byte) ( (HH >>> 0) & 0xFF); //Low Byte of the hour
    HHMMSS[2] = (byte) ( (MM >>> 8) & 0xFF); //High Byte of the minute
    HHMMSS[3] = (byte) ( (MM >>> 0) & 0xFF); //Low Byte of the minute
    HHMMSS[4] = (byte) ( (SS >>> 8) & 0xFF); //High Byte of the second
    HHMMSS[5] = (byte) ( (SS >>> 0) & 0xFF); //Low Byte of the second
    writer.writeBytes(HHMMSS);
  }


  /**
   * Reads the next code point and expects 4572. Anything else sets error 7037 with message 7016
   * and returns false.
   */
  boolean processSecurityToken(final String[] additionalArgs) throws
      SQLException,
      DrdaException {
    final int codePoint = reader.
        readCodePoint();
    // The token length is the DSS length minus the 4-byte header.
    final int secTknLen = reader.dssLength - 4;
    if (codePoint != 4572) {
      additionalArgs[1] = ( (DB2LocalMessages)connectionState.exceptions.getMessageSource().
                                          getMessages()).getMessage(7016, null);

      pendingError = connectionState.exceptions.newException(
          7037, additionalArgs, "28000", -1403);

      return false;
    }

    // The new seed reaches the encryptor before writeAccessRequest reads it as the partner seed.
    serverSeed = new byte[secTknLen];
    reader.readBytes(serverSeed, 0, secTknLen);
    if (connectionState.encryptor != null) {
      connectionState.encryptor.serverSeed = serverSeed;
    }

    // resend the security check with the new server seed
    acquireConnection();
    // The access request is resent alone with access code 1, which is used only when a security
    // token is in use; its reply is read here but not processed.
    writer.beginRequest();
    writeAccessRequest((short) 1);
    writer.flush();
    reader.readNextSegment();

    return true;
  }

  /**
   * Reconnects and repeats the server attribute exchange and the security
   * check with DES.
   *
   * @param reportWarnings the replies of the security check are processed
   * when true, otherwise they are left unread
   */
  boolean fallbackToDes(boolean reportWarnings) throws
      SQLException, DrdaException {

    // The socket is replaced before anything is written, so the writer and reader must be pointed
    // at the new one.
    connectionState.reconnectSocket();
    writer.setSocket(connectionState.getSocket());
    reader.setSocket(connectionState.getSocket());
    // The attributes exchange is repeated and its replies processed, because a new socket starts a
    // new handshake.
    writeServerAttributes(false);
    writer.flush();
    reader.readNextSegment();
    processReplies(implConn.warnings);
    acquireConnection();
    writer.beginRequest();
    // A new DES encryptor is needed because writeSecurityCheck takes its seed from it.
    encryptionAlgorithm = MODE_DEFAULT;
    connectionState.encryptor = new Decompressor(connectionState,
                                            encryptionAlgorithm);
    writeSecurityCheck(false);
    writer.flush();
    reader.readNextSegment();
    // From processReply, status 10, it is called with false, so the replies to the repeated
    // security request are read but not processed in this method.
    if(reportWarnings)
       processReplies(implConn.warnings);
    
    return true;
  }


}
