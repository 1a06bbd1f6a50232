package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

import com.zalmeto.aperturedatastudio.jdbc.informix.InformixImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolTrace;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the login packet. Depending on the flags, it then opens a database with a further message
 * on the same channel.
 */
public class SqliConnectRequest extends FastPathConnection
{
   private static String footprint = "$Revision$";
   /**
    * Written verbatim at the start of the login packet. Its .length feeds the packet length, so
    * the computed length follows any edit.
    */
   static byte[] openDbPrefix =
      { 1, 60, 0, 0, 0, 100, 0, 101, 0, 0, 0, 61, 0, 6, 73, 69, 69, 69, 77, 0, 0,
        108, 115, 113, 108, 101, 120, 101, 99, 0, 0, 0, 0, 0, 0, 6, 57, 46, 50, 48, 49, 0, 0, 12,
        82, 68, 83, 35, 82, 48, 48, 48, 48, 48, 48, 0, 0, 5,
        115, 113, 108, 105, 0, 0, 0, 1, 49, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
   /**
    * Written verbatim between the credential chars and the password. Like the prefix, it is
    * counted through .length.
    */
   static byte[] tcpProtocolTail =
      { 111, 108, 0, 0, 0, 0, 0, 0, 0, 0, 0, 61, 116, 108, 105, 116, 99, 112, 0, 0, 0, 0, 0, 1,
        0, 104, 0, 11, 0, 0, 0, 3 };

   private String userName;
   private String password;
   private String databaseName;
   private boolean useDefaultDatabase;
   private String dbDateFormat;
   private String dbLocale;
   private InformixImplConnection conn;

   private String databaseProductName;
   private String databaseProductVersion;
   private boolean lockModeSupported;

   /**
    * Must be set before submitRequest. When true, login sends an empty database name and SQ_DBOPEN
    * opens the database afterwards.
    */
   public boolean dbOpenOnly;

   /**
    * Create a new connect request. These options are passed to the server in the
    * initial connection packet.
    *
    * @param comm           Channel to the server.
    * @param user           Name of the user attempting the connect.
    * @param pass           Password of the same.
    * @param db             Name of the database that we want open.
    * @param defaultDb      True if we wish the server to open a 'default' database for us.
    * @param dateFormat     DBDATE value, may be null.
    * @param localeParam    DB_LOCALE value, may be null.
    * @param conn           The owning connection.
    */
   public SqliConnectRequest(
      ConnectionChannel comm,
      String user,
      String pass,
      String db,
      boolean defaultDb,
      String dateFormat,
      String localeParam,
      InformixImplConnection conn)
   {
      super(comm, null);
      this.userName = user;
      this.password = pass;
      this.databaseName = db;
      this.useDefaultDatabase = defaultDb;
      this.dbDateFormat = dateFormat;
      this.dbLocale = localeParam;

      this.conn = conn;

      dbOpenOnly = false;

   }

   @Override
   public void submitRequest() throws SQLException
   {
      sendConnectRequest();
   }

   /**
    * Open a connection to the server and read back the server's version and capabilities.
    * 
    * @exception SQLException
    */
   private void sendConnectRequest() throws SQLException
   {

      try
      {

         // Entries alternate name, value. The packet sends size() / 2 as the pair count, so always
         // add them two at a time.
         List infxProps = new ArrayList();

         infxProps.add("IFX_UPDDESC");
         infxProps.add("1");

         infxProps.add("SKINHIBIT");
         infxProps.add("0");

         infxProps.add("SINGLELEVEL");
         infxProps.add("no");

         infxProps.add("LKNOTIFY");
         infxProps.add("yes");

         infxProps.add("SKSHOW");
         infxProps.add("0");

         infxProps.add("SKALL");
         infxProps.add("0");

         infxProps.add("LOCKDOWN");
         infxProps.add("no");

         if (dbDateFormat != null)
         {
            infxProps.add("DBDATE");
            infxProps.add(dbDateFormat);
         }

         infxProps.add("NODEFDAC");
         infxProps.add("no");

         infxProps.add("DBPATH");
         infxProps.add(".");

         if (conn.useDelimitedIdentifier)
         {
            infxProps.add("DELIMIDENT");
            infxProps.add("y");
         }

         if (dbLocale != null)
         {
            infxProps.add("DB_LOCALE");
            infxProps.add(dbLocale);
         }

         // Stays empty when the database is opened by a later SQ_XOPEN or SQ_DBOPEN instead of at
         // login.
         String nameString = "";
         if (!dbOpenOnly && !useDefaultDatabase)
         {
            nameString = this.databaseName;
         }

         int propLength = 0;
         char[] temp = conn.connectProps.getCredentialChars();
         if (temp != null)
         {
            propLength = temp.length;
         }
         // Each string costs a 2-byte length, its chars and a NUL. The leading 2 is the length
         // short itself. The trailing 4 * 3 + 2 = 14 covers the two zero ints (8 bytes) and the
         // shorts 106, pair count and 127 (6 bytes).
         int len = 2
            + openDbPrefix.length
            + (2 + userName.length() + 1)
            + (2 + propLength + 1)
            + tcpProtocolTail.length
            + (2 + password.length() + 1)
            + (2 + nameString.length() + 1)
            + 4 * 3 + 2;

         for (int idx = 0; idx < infxProps.size(); idx++)
         {
            len += 2 + ((String)infxProps.get(idx)).length() + 1; // int_len+name_len+NUL
         }

         writer.writeShort(len);

         writer.writeBytes(openDbPrefix);
         // The traced region covers user name and credential as two counted strings. The 6 is 2 ×
         // (2-byte length + NUL).
         if (comm.strictMode)
         {
            ProtocolTrace.traceOmitted(
               comm.socket,
               comm.outBuffer.getBuffer(),
               userName.length() + propLength + 6,
               "User Name & Password Omitted Here");
         }
         comm.writeCString(userName);

         comm.writeCharArray(temp);

         // Zero out the sensitive characters once they have been written.
         for (int idx = 0; idx < temp.length; idx++)
         {
            temp[idx] = (char)0;
         }

         writer.writeBytes(tcpProtocolTail);

         comm.writeCString(password);
         comm.writeCString(nameString);

         // These trailing ints and shorts, through the final 127, make up the 14 bytes of 4 * 3 +
         // 2 in len.
         writer.writeInt(0);
         writer.writeInt(0);

         writer.writeShort(106);

         writer.writeShort(infxProps.size() / 2);

         for (int idx = 0; idx < infxProps.size(); idx++)
         {
            comm.writeCString((String)infxProps.get(idx));
         }

         writer.writeShort(127);

         // send it...
         super.submitRequest();

         // Used below to skip whatever part of the reply the fields read here do not consume.
         short msgLength = reader.readShort();

         // Extract the server version info and build the version string.

         reader.skipBytes(34); // MSG_MESSAGEHEADER_LENGTH

         // Product Version Number.
         String version = comm.readCountedString();

         // SERVERNUM
         String serverNumber = comm.readCountedString();

         // SERVERTYPE
         String serverType = comm.readCountedString();

         // PAD_SRV_CHK
         reader.skipBytes(50);

         // Only a negative code is an error. -951, -952 and -354 map to SQLSTATE 28000; any other
         // negative code maps to 08001.
         short errCode = reader.readShort();
         if (errCode < 0)
         {
            // Check for a bad user name or password
            if ((errCode == -951) || (errCode == -952) || (errCode == -354))
            {
               throw this.comm.exceptions.createException(errCode, new String[] { userName }, "28000", errCode);
            }
            throw this.comm.exceptions.createException(errCode, new String[] { userName }, "08001", errCode);
         }

         // Throw away OFFSET
         reader.readShort();

         // Next, read in the capabilities of the server we just established contact with.
         short info = reader.readShort();

         // BIT 0 -> transactions supported
         if (!this.useDefaultDatabase)
         {
            // Bit 0 is honoured only without a default database. On the default-database path,
            // transSupported is forced true later.
            if ((info & 0x0001) != 0)
               transSupported = true;
            else
               transSupported = false;
         }
         // BIT 1 ON -> row level lock supported
         if ((info & 0x0002) != 0)
            lockModeSupported = true;
         else
            lockModeSupported = false;

         // Must stay in step with the reads above. Each counted string costs 3 bytes on top of its
         // chars.
         int remainingLen = msgLength
            - 2
            - 34 // message header
            - (3 + version.length()) // 3 byte count
            - (3 + serverNumber.length())
            - (3 + serverType.length())
            - 50 // PAD_SRV_CHK
            - 2 // last errCode
            - 2 // offset
            - 2; // info

         reader.skipBytes(remainingLen);

         // Split the version string at "Version " into product name and version.
         int index = version.indexOf("Version ");
         // If "Version " is absent, the product name and version remain null. For "Server Version
         // 12.10", index - 1 drops the space, giving name "Server", and index + 8 skips "Version
         // ", giving "12.10".
         if (index >= 0)
         {
            databaseProductName = version.substring(0, index - 1);
            databaseProductVersion = version.substring(index + 8);
         }
         // With a default database, the named database is opened with SQ_XOPEN and transactions
         // are assumed supported.
         if (useDefaultDatabase)
         {
            transSupported = true;
            writer.writeShort(SqliConstants.SQ_XOPEN);

            comm.writeString(databaseName);

            writer.writeInt(0);
            writer.writeInt(0);
            writer.writeShort(SqliConstants.SQ_EOT);

            super.submitRequest();
            processReply();

         }
         else if (dbOpenOnly)
         {
            // Only reached when dbOpenOnly is set, which is also when login sent an empty database
            // name.
            openDatabase();
         }

      }
      catch (SQLException se)
      {
         // Rethrown unchanged so the 28000/08001 states set above are not rewrapped. Every other
         // exception becomes 08001.
         throw se;
      }
      catch (Exception e)
      {
         throw this.comm.exceptions.wrapException(e, "08001");
      }

   }

   /**
    * Opens the database of this request on the server (SQ_DBOPEN).
    */
   public void openDatabase() throws SQLException, ProtocolException
   {
      // SQ_DBOPEN is similar as database <dbName>
      writer.writeShort(SqliConstants.SQ_DBOPEN);
      comm.writeString(databaseName);
      writer.writeShort(0);
      writer.writeShort(SqliConstants.SQ_EOT);

      super.submitRequest();
      processReply();
   }

   /**
    * Send an 'SQ_INFO' request to the server.
    * 
    * @throws SQLException
    */
   public void sendInfoRequest() throws SQLException
   {
      try
      {
         List infList = new ArrayList();

         infList.add("dummy_name");
         infList.add("dummy_val");

         int maxName = 0;
         int maxVal = 0;
         int len = 0;

         // Entries alternate name, value. Each string counts 2 + length, plus one pad byte when
         // the length is odd. With the pair below: 2 + 10 = 12 and 2 + 9 + 1 = 12, so len = 24.
         for (int idx = 0; idx < infList.size(); idx = idx + 2)
         {
            String str = (String)infList.get(idx);
            int strLen = str.length();
            if (strLen > maxName)
            {
               maxName = strLen;
            }
            len = len + (strLen % 2 == 0 ? (2 + strLen) : (2 + strLen + 1));

            String valStr = (String)infList.get(idx + 1);
            int valLen = valStr.length();
            if (valLen > maxVal)
            {
               maxVal = valLen;
            }
            len = len + (valLen % 2 == 0 ? (2 + valLen) : (2 + valLen + 1));
         }
         writer.writeShort(SqliConstants.SQ_INFO); // issue the SQ_INFO command

         // SQ_INFO command type
         int infCmd = 6;
         writer.writeShort(infCmd);

         // The count covers maxName and maxVal (4), the strings (len) and the two closing zero
         // shorts (2 + 2). With the pair above that is 32.
         writer.writeShort(4 + len + 2 + 2);
         writer.writeShort(maxName);
         writer.writeShort(maxVal);
         for (int idx = 0; idx < infList.size(); idx++)
         {
            String str = (String)infList.get(idx);
            writer.writeString(str);
            // The pad byte keeps each string at an even length, matching what len counted.
            if (str.length() % 2 != 0)
            {
               writer.writeByte(0);
            }
         }
         writer.writeShort(0);
         writer.writeShort(0);

         writer.writeShort(SqliConstants.SQ_EOT);

         super.submitRequest();
         processReply();

      }
      catch (SQLException se)
      {
         throw se;
      }
      catch (Exception e)
      {
         throw this.comm.exceptions.wrapException(e, "08001");
      }

   }

   public String getDatabaseName()
   {
      return this.databaseName;
   }

   public String getUserName()
   {
      return this.userName;
   }

   public String getDatabaseProductName()
   {
      return databaseProductName;
   }

   public String getDatabaseProductVersion()
   {
      return databaseProductVersion;
   }

   public boolean isLockModeSupported()
   {
      return this.lockModeSupported;
   }
}
