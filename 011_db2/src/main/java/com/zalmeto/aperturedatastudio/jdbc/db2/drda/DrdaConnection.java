/*
 * Holds one client connection to a DRDA database server. The constructor builds the client
 * identity strings, reads the connect properties, opens a plain, proxied or SSL socket and
 * registers factories for readers and result sets. setCcsid or setCodePage must run before any
 * reader is created, because each reader takes currentCodePage when it is built; updateCodePages
 * then turns the CCSID fields into server converters. Once the server platform name, version and
 * release are filled in, detectServerType sets the platform code, the feature level and the
 * supports flags that the predicate methods read. Row data types are built on first use by
 * getDataType and reused for every later lookup on this connection.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplResultSet;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplStatement;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2PackageManager;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseEnvironment;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.BinaryDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.BinaryLocatorType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableBlobType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.VarCharMixedType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.VarCharType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.BlobLocatorType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.BlobRefDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableClobLocatorType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.BlobType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.BigIntType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.CharCcsidType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.CharFixedType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.CharForBitDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.CharRefDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.CharType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.ClobLocatorType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableTimestampType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableNClobType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.ClobType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DateRefDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableDateType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DateType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableClobType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DbClobType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DecFloatType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DecimalFixedDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DecimalRefDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableDecimalType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DecimalType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DoubleType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.FloatRefDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableGraphicType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.GraphicRefDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableCharFixedType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.GraphicType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.IntegerType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.LengthedBinaryDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.LengthedVarBinaryDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableDbClobType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.LongVarBinaryType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableLongVarBinaryType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.LongVargraphicBaseType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.LongVargraphicType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NClobType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableBinaryDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableXmlType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NumericType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.ObjectRefDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.PackedDecimalBaseType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.PackedDecimalType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.RealDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.RowIdBaseType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.RowIdType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.RowIdType2;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.SmallIntType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableDecFloatType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.TimeType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.TimestampTzType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableDoubleType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.TimestampType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.VarBinaryLocatorType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.VarBinaryType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.VarCharBitType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.VarGraphicType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableTimeType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableCharForBitDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableCharCcsidType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.XmlRefDrdaType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.NullableIntegerType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.XmlType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CodePageTable;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ComponentFactory;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConnectionEvent;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.FactoryRegistry;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ProxySettings;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Most state sits in public fields. The constructor only seeds defaults, and setCcsid,
 * updateCodePages and detectServerType overwrite them, so a flag read before detectServerType
 * still holds the constructor's value.
 */
public class DrdaConnection {
   private static String footprint = "$Revision$";
   public Socket socket;
   public DrdaBuffer state;
   int pendingFrameCount;
   private String socketBufferSizeText;
   /**
    * Held in bytes, while the socketBufferSize connect property is given in kilobytes; see the
    * constructor for the conversion and the minimum.
    */
   public int socketBufferSize;
   boolean protocolTraceEbcdic;
   public BaseExceptions exceptions;
   public CodePageTable codePageTable;
   public CharConverter currentCodePage;
   /**
    * setCcsid copies requestedCcsid into this field, and updateCodePages reads it to name the
    * server converter unless implConn has a code page override.
    */
   public int serverCcsid;
   public int mixedCcsid;
   public int graphicCcsid;
   public int ccsidFlags;
   public String serverCodePageName;
   public CharConverter serverCodePageConverter;
   public String mixedCodePageName;
   public CharConverter mixedCodePageConverter;
   public String graphicCodePageName;
   public CharConverter graphicCodePageConverter;
   public String charSetFor65535Name;
   public CharConverter charSetFor65535Converter;
   public boolean ccsidOverridden;
   public CharConverter asciiConverter;
   public CharConverter ebcdicConverter;
   public CharConverter unicodeConverter;
   /**
    * -1 means no CCSID has been requested yet. A successful setCcsid always replaces it with the
    * requested CCSID or a fallback, so it is never -1 afterwards.
    */
   public int requestedCcsid;
   public int defaultSbcsCcsid;
   public int defaultMixedCcsid;
   public String sbcsCodePageName;
   public CharConverter sbcsConverter;
   public String defaultSbcsCodePageName;
   public CharConverter defaultSbcsConverter;
   public String defaultMixedCodePageName;
   public CharConverter defaultMixedConverter;
   /**
    * Holds the first byte of a single space encoded by sbcsConverter. setCcsid fills this field
    * and the two default space bytes below.
    */
   byte sbcsSpaceByte;
   byte defaultSbcsSpaceByte;
   byte defaultMixedSpaceByte;
   public int graphicDefaultCcsid;
   public String graphicCodePageText;
   public CharConverter graphicConverter;
   public int defaultGraphicCcsid;
   public String defaultGraphicCodePageName;
   public CharConverter defaultGraphicConverter;
   public int maxPackageSection;
   /**
    * Stays -1 until the constructor stores the ProtocolVersion property or its default of 10.
    * adjustProtocolVersion may later lower it to 5.
    */
   public int protocolVersion;
   public String serverReleaseLevel;
   public int serverVersionMajor;
   public int serverVersionMinor;
   public int serverModification;
   /**
    * Starts at 8 and changes only when the TCPIPLevel property is exactly 5.
    */
   public int tcpipLevel;
   public int serverPlatformFlags;
   public int serverSubPlatform;
   /**
    * Stays -1 unless a numeric ProtocolVersion property is given. It keeps the parsed number even
    * when the constructor then rejects it, so "11" leaves 11 here before the exception is thrown.
    */
   public int protocolVersionOverride;
   public String serverClassName;
   public String serverPlatformName;
   public String serverProductId;
   public String serverDatabaseName;
   public String serverUserId;
   public String driverName;
   public String driverVersionText;
   public String hostAddressHex;
   public String workstationIdentifier;
   public String hostName;
   public String driverIdentifier;
   public String correlationToken;
   public DB2ImplConnection implConn;
   public boolean useUnicodeStrings;
   /**
    * detectServerType sets this from serverPlatformName. Codes 1, 2, 4, 5, 6, 7 and 9 count as
    * distributed, 3 is what isMainframeServer tests and 8 is what isIbmI tests. It stays 0 until
    * detection runs.
    */
   public int serverPlatformCode;
   public int serverVersion;
   public int serverRelease;
   public String serverPlatformVersionText;
   /**
    * detectServerType picks this value per platform and version. adjustProtocolVersion reacts only
    * to levels 7 and 8.
    */
   public int serverFeatureLevel;
   public boolean supportsScrollableCursors;
   public boolean supportsLobs;
   public boolean supportsBlobs;
   public boolean supportsExtendedTypes;
   public boolean supportsPackageSets;
   public boolean supportsLongNames;
   public boolean supportsBatch;
   public boolean supportsSingleByteOnly;
   public boolean supportsIdentityColumns;
   public boolean supportsRowsetFetch;
   public boolean supportsXmlType;
   public boolean supportsBooleanType;
   public boolean supportsSqlStateOutput;
   public boolean supportsDecfloat;
   public boolean supportsCatalogQueries;
   public boolean supportsLargeObjects;
   public boolean extendedLength;
   public boolean supportsTimestampPrecision;
   public boolean supportsNullableKeys;
   public boolean supportsProcedureResults;
   public boolean supportsCursorHold;
   public boolean supportsRowIds;
   public boolean supportsMultiRowInsert;
   public boolean supportsScrollInsensitive;
   public boolean supportsExtendedCursors;
   public boolean supportsSchemaQualifiedNames;
   public DB2PackageManager packageManager;
   /**
    * Maps the four numbers given to getDatatypeFor onto an index into datatypeCache.
    */
   public DrdaConstants datatypeIndexer;
   public String sendStreamAsBlobText;
   public boolean sendStreamAsBlob;
   public boolean supportsStreamAsBlob;
   public Decompressor serverConfig;
   public boolean useCompression;
   public boolean useSsl;
   /**
    * Holds the factories that registerDatatypeFactories adds. getCachedSessionState acquires from
    * it and setState releases back into it.
    */
   public FactoryRegistry contextTable;
   /**
    * One slot per data type index from 0 to 207, filled lazily by getDataType.
    */
   private DrdaDataType[] datatypeCache;
   public boolean autoCommitEnabled;
   private static final char[] HEX_DIGITS;
   /**
    * Matches HEX_DIGITS for values 10 to 15, but maps values 0 to 9 to G through P. A string that
    * starts with a digit from this table therefore always begins with a letter; it is used only
    * for the first character of hostAddressHex.
    */
   private static final char[] LEADING_HEX_DIGITS;
   public static final int NO_SEQUENCE = 0;
   public static final int SEQUENCE_FIRST = 1;
   public static final int SEQUENCE_NONE = -1;
   /**
    * isFloatEncoded and isLongBitsCapable read this flag. It is false by default, which makes both
    * of them return true.
    */
   public boolean isBigEndian;
   public boolean serverIsBigEndian;
   /**
    * These protocol names are passed only to SocketFactory.upgradeToSsl, which is used only on the
    * proxy path.
    */
   private final String[] sslProtocols;
   /**
    * Starts false and is only stored and returned through setDeferredClose and isDeferredClose.
    */
   private boolean deferredClose;
   // Manager levels and CCSIDs the server answered in EXCSATRD and ACCRDBRM.
   public int agentLevel, securityManagerLevel, syncPointManagerLevel, resyncManagerLevel, rdbLevel, xaManagerLevel, serverCcsidXml;
   public boolean hasDbcCcsid, dbEncryption;
   public String serverExternalName, serverName;
   /** The lowest SQLAM level the driver works with. */
   public final int minimumSqlamLevel = 6;
   public Decompressor encryptor;
   public DrdaBuffer activeReader, statementReader;
   // Derived from the server levels in detectServerType.
   public boolean syncCtlSupported, supportsCommitOverride, useSecondaryBuffer, drainAfterLob;
   // Behaviour switches the present files read; no present file sets them yet.
   public boolean cacheEnabled, securityEnabled, describeAsVarying, alwaysVariableLength, alwaysSendVarGraphic, alwaysSendAsLob,
         nullUsesLob, normalizeLobs, skipInlineLob, skipParameterConversion, mapDbClobToClob, mapGraphicToVarchar, graphicAsChar,
         skipStatementText;
   public int fetchFlags, defaultFlags;
   /** Counts commits and reused cursors sent on this connection. */
   public static final class Counter {
      public int count;
      /**
       * markCommit and addReference perform the same increment. What the count means depends on
       * the instance it is called on, transactionState or cursorRegistry. Past Integer.MAX_VALUE
       * the int wraps to a negative value.
       */
      public void markCommit() { ++this.count; }
      public void addReference() { ++this.count; }
   }
   /**
    * Two separate Counter instances, each starting at zero.
    */
   public final Counter transactionState = new Counter(), cursorRegistry = new Counter();

   /**
    * Works in a fixed order: identity strings, then connect properties, then the socket. An
    * invalid ProtocolVersion or any socket failure is raised as an SQLException with SQLSTATE
    * 08001. The implConn field is stored only after the socket opens, so every earlier step uses
    * the parameter and the field is still null while they run.
    */
   public DrdaConnection(DB2ImplConnection implConn, String host, String port, BaseExceptions exceptions) throws SQLException {
      this.ccsidOverridden = false;
      this.requestedCcsid = -1;
      this.defaultSbcsCcsid = 1200;
      this.defaultMixedCcsid = 1208;
      this.graphicDefaultCcsid = 1208;
      this.defaultGraphicCcsid = 1208;
      this.maxPackageSection = 0;
      this.protocolVersion = -1;
      this.serverReleaseLevel = null;
      this.serverVersionMajor = 0;
      this.serverVersionMinor = 0;
      this.serverModification = 0;
      this.tcpipLevel = 8;
      this.serverPlatformFlags = 0;
      this.serverSubPlatform = 0;
      this.protocolVersionOverride = -1;
      this.serverClassName = null;
      this.serverPlatformName = null;
      this.serverProductId = null;
      this.serverDatabaseName = null;
      this.serverUserId = null;
      this.driverName = null;
      this.driverVersionText = null;
      this.hostAddressHex = null;
      this.workstationIdentifier = null;
      this.hostName = null;
      this.driverIdentifier = null;
      this.correlationToken = null;
      this.useUnicodeStrings = false;
      this.serverPlatformCode = 0;
      this.serverVersion = 0;
      this.serverRelease = 0;
      this.serverFeatureLevel = 0;
      this.contextTable = new FactoryRegistry();
      // The array size of 208 makes 207 the highest index getDataType accepts; any larger index
      // throws ArrayIndexOutOfBoundsException.
      this.datatypeCache = new DrdaDataType[208];
      this.autoCommitEnabled = true;
      this.sslProtocols = new String[]{"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
      this.deferredClose = false;
      this.exceptions = exceptions;
      // These are defaults for a server not yet identified. detectServerType turns most of them on
      // for capable servers and turns a few, such as supportsSingleByteOnly and
      // supportsNullableKeys, off for some platforms.
      this.supportsScrollableCursors = false;
      this.supportsLobs = false;
      this.supportsBlobs = false;
      this.supportsExtendedTypes = false;
      this.supportsPackageSets = false;
      this.supportsLongNames = false;
      this.supportsSingleByteOnly = true;
      this.supportsIdentityColumns = false;
      this.supportsMultiRowInsert = false;
      this.supportsScrollInsensitive = true;
      this.supportsRowsetFetch = false;
      this.supportsXmlType = false;
      // The indexer receives this connection before implConn, the socket or any code page has been
      // set.
      this.datatypeIndexer = new DrdaConstants(this);
      this.supportsSqlStateOutput = true;
      this.supportsDecfloat = false;
      this.supportsTimestampPrecision = false;
      this.supportsCatalogQueries = false;
      this.useSsl = false;
      this.supportsSchemaQualifiedNames = false;
      this.supportsLargeObjects = false;
      this.supportsNullableKeys = true;
      this.driverName = "DDT";
      // Two BaseDatabaseMetaData objects are built solely to read the driver major and minor
      // version numbers.
      int driverMajorVersion = (new BaseDatabaseMetaData(implConn.connection, null)).getDriverMajorVersion();
      int driverMinorVersion = (new BaseDatabaseMetaData(implConn.connection, null)).getDriverMinorVersion();
      // The ints are joined as text rather than added. Major 5 and minor 3 give "0" + "5" + "3" +
      // "0" = "0530", and because the minor is below 10 another "0" is appended, giving "05300".
      // Major 5 and minor 12 give "05120" with nothing appended.
      this.driverVersionText = "0" + driverMajorVersion + driverMinorVersion + "0";
      if (driverMinorVersion < 10) {
         this.driverVersionText = this.driverVersionText + "0";
      }

      // With the example above, driverIdentifier becomes "DDT05300".
      this.driverIdentifier = this.driverName + this.driverVersionText;

      try {
         // On success, hostName and hostAddressHex come from the local host. On
         // UnknownHostException, fixed fallbacks are used instead, and both paths then get the
         // same padding below.
         InetAddress localHost = InetAddress.getLocalHost();
         this.hostName = localHost.getHostName();
         byte[] address = localHost.getAddress();
         // Eight hex digits of the local address; the first digit uses a shifted alphabet
         char[] chars = new char[8];
         chars[0] = LEADING_HEX_DIGITS[address[0] >> 4 & 15];
         chars[1] = HEX_DIGITS[address[0] & 15];
         chars[2] = HEX_DIGITS[address[1] >> 4 & 15];
         chars[3] = HEX_DIGITS[address[1] & 15];
         chars[4] = HEX_DIGITS[address[2] >> 4 & 15];
         chars[5] = HEX_DIGITS[address[2] & 15];
         chars[6] = HEX_DIGITS[address[3] >> 4 & 15];
         chars[7] = HEX_DIGITS[address[3] & 15];
         this.hostAddressHex = new String(chars);
      } catch (UnknownHostException e) {
         // The fallback address text is written directly and does not go through
         // LEADING_HEX_DIGITS.
         this.hostName = "localhost";
         this.hostAddressHex = "7F000001";
      }

      // Pad the host name to a fixed width of 18 characters
      for(; this.hostName.length() < 18; this.hostName = this.hostName.concat(" ")) {
         ;
      }

      // Names longer than 18 characters are cut here, so hostName always ends up exactly 18
      // characters wide.
      this.hostName = this.hostName.substring(0, 18);
      // Joins driverIdentifier, the 18-character host name, then
      // ClientIdentity.defaultApplicationName followed by twelve spaces.
      this.workstationIdentifier = this.driverIdentifier + this.hostName;
      this.workstationIdentifier = this.workstationIdentifier.concat(ClientIdentity.defaultApplicationName + "            ");
      // A null or empty clientAppName falls back to the default application name plus twelve
      // spaces. Otherwise the given name is padded or cut to exactly 20 characters before the
      // token is built.
      if (implConn.clientAppName == null || implConn.clientAppName.isEmpty()) {
         this.correlationToken = ClientIdentity.defaultApplicationName + "            " + this.driverVersionText + this.driverIdentifier + "." + this.hostAddressHex;
      } else {
         // The padded name is written back into implConn.clientAppName. Later readers of that
         // field see the 20-character form, and another connection built from the same implConn
         // finds it already 20 characters long.
         while(implConn.clientAppName.length() < 20) {
            implConn.clientAppName = implConn.clientAppName.concat(" ");
         }

         implConn.clientAppName = implConn.clientAppName.substring(0, 20);
         // For example, "MyApp" padded to 20 characters, then "05300", "DDT05300", "." and
         // "NF000001" are joined into one token.
         this.correlationToken = implConn.clientAppName + this.driverVersionText + this.driverIdentifier + "." + this.hostAddressHex;
      }

      // sendStreamAsBlob becomes true only when the property is present,
      // BaseEnvironment.supportsStreamAsBlob() returns true, and the text equals "true" ignoring
      // case; every other combination gives false.
      this.sendStreamAsBlobText = implConn.connectProperties.getProperty("sendStreamAsBlob");
      if (this.sendStreamAsBlobText == null) {
         this.sendStreamAsBlob = false;
      } else if (BaseEnvironment.supportsStreamAsBlob()) {
         this.sendStreamAsBlob = this.sendStreamAsBlobText.equalsIgnoreCase("true");
      } else {
         this.sendStreamAsBlob = false;
      }

      // The package manager is created before the socket exists and before implConn is stored in
      // this object.
      this.packageManager = new DB2PackageManager(this, implConn);
      // The property is in kilobytes and has a floor of 32768 bytes. With no property the size is
      // 65536; "16" gives 16384, which is raised to 32768; "128" gives 131072.
      this.socketBufferSizeText = implConn.connectProperties.getProperty("socketBufferSize");
      if (this.socketBufferSizeText == null) {
         this.socketBufferSize = 65536;
      } else {
         this.socketBufferSize = Integer.parseInt(this.socketBufferSizeText) * 1024;
         if (this.socketBufferSize < 32768) {
            this.socketBufferSize = 32768;
         }
      }

      // Integer.valueOf is unboxed for the comparison with 5. Any other number leaves the level at
      // 8, and non-numeric text throws NumberFormatException out of the constructor.
      if (implConn.connectProperties.getProperty("TCPIPLevel") != null && Integer.valueOf(implConn.connectProperties.getProperty("TCPIPLevel")) == 5) {
         this.tcpipLevel = 5;
      }

      Integer version = null;
      // With no property, version 10 is used. A value from 6 to 10 is taken as given, and anything
      // else ends in error 7139.
      String protocolVersionText = implConn.connectProperties.getProperty("ProtocolVersion");
      if (protocolVersionText == null) {
         version = 10;
      } else {
         try {
            this.protocolVersionOverride = Integer.valueOf(protocolVersionText);
            switch(this.protocolVersionOverride) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
               version = this.protocolVersionOverride;
               break;
            default:
               version = null;
            }
         } catch (Exception e) {
            version = null;
         }

         if (version == null) {
            String[] arguments = new String[]{protocolVersionText};
            // The rejected text is passed as the message argument, and SQLSTATE 08001 marks the
            // failure as a connection error.
            throw this.exceptions.createException(7139, arguments, "08001");
         }
      }

      this.protocolVersion = version;
      // When protocol tracing in EBCDIC is on, the flag is also written back into the connect
      // properties under the DDTDBG key.
      this.protocolTraceEbcdic = implConn.connectProperties.isProtocolTraceEbcdic();
      if (this.protocolTraceEbcdic) {
         implConn.connectProperties.setValue("DDTDBG.PROTOCOLTRACEEBCDIC", "true");
      }

      // The encryptionMethod comparison ignores case. Any value other than SSL leaves useSsl
      // false.
      if (implConn.connectProperties.getProperty("encryptionMethod").equalsIgnoreCase("SSL")) {
         this.useSsl = true;
      }

      try {
         // The send and receive buffer sizes are written into the properties object before the
         // socket is made, so they go along with the properties passed to SocketFactory.
         Properties properties = implConn.connectProperties.getProperties();
         int portNumber = Integer.parseInt(port);
         properties.setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(this.socketBufferSize));
         properties.setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(this.socketBufferSize));
         // With a non-empty proxy from ProxySettings, the socket is first opened plain and, for
         // SSL, wrapped afterwards by upgradeToSsl using sslProtocols. Without a proxy, an SSL
         // socket is created directly.
         String proxy = ProxySettings.resolveProxy(host, properties, ProxySettings.defaultProxyFlags());
         if (null != proxy && proxy.length() > 0) {
            this.socket = SocketFactory.createSocket(host, portNumber, properties);
            if (this.useSsl) {
               this.socket = SocketFactory.upgradeToSsl(host, portNumber, this.socket, true, this.sslProtocols, properties);
            }
         } else if (this.useSsl) {
            this.socket = SocketFactory.createSslSocket(host, portNumber, implConn.connectProperties.getProperties());
         } else {
            this.socket = SocketFactory.createSocket(host, portNumber, implConn.connectProperties.getProperties());
         }
      } catch (Exception e) {
         String[] arguments = new String[]{e.getMessage()};
         throw this.exceptions.createException(6001, arguments, "08001");
      }

      this.implConn = implConn;
      this.codePageTable = new CodePageTable(10, implConn.connection.getCodePageProvider());
      this.useUnicodeStrings = implConn.connection.useUnicodeStrings();
      this.serverConfig = new Decompressor(this, 0);
      // Registration runs last, after implConn, the code page table and the Unicode setting are in
      // place.
      this.registerDatatypeFactories();
   }

   /**
    * Registers five ComponentFactory instances in contextTable, one per component class, and each
    * create method delegates to a typed method. The local alias connection is needed because,
    * inside the anonymous classes, this refers to the factory and not to the connection.
    */
   private void registerDatatypeFactories() {
      DrdaConnection connection = this;
      connection.contextTable.register(CursorReader.class, new ComponentFactory() {
         public CursorReader createCursorReader(ConnectionEvent event) {
            // The event must be a DrdaRequest. The reader takes that request's connection,
            // connection state, reader, writer, package descriptor and cursor-reuse setting.
            DrdaRequest request = (DrdaRequest)event;
            return new CursorReader(request.implConn, request.connectionState, request.reader, request.writer, request.packageDescriptor, request.cursorReuse);
         }

         @Override
         public Object create(ConnectionEvent event) {
            return createCursorReader(event);
         }
      });
      connection.contextTable.register(SwitchableByteOrderReader.class, new ComponentFactory() {
         public SwitchableByteOrderReader createSessionState(ConnectionEvent event) {
            // Each call builds a new reader through createSessionState, using the code page
            // current at that moment.
            return (SwitchableByteOrderReader)connection.createSessionState();
         }

         @Override
         public Object create(ConnectionEvent event) {
            return createSessionState(event);
         }
      });
      connection.contextTable.register(ByteOrderReader.class, new ComponentFactory() {
         public ByteOrderReader createStatementState(ConnectionEvent event) {
            return (ByteOrderReader)connection.createStatementState();
         }

         @Override
         public Object create(ConnectionEvent event) {
            return createStatementState(event);
         }
      });
      connection.contextTable.register(BufferedValueReader.class, new ComponentFactory() {
         public BufferedValueReader createDataState(ConnectionEvent event) {
            return (BufferedValueReader)connection.createDataState();
         }

         @Override
         public Object create(ConnectionEvent event) {
            return createDataState(event);
         }
      });
      // Builds the result set according to the event's runtime type. A DB2ImplStatement builds its
      // own, a CursorReader supplies itself and its statement, and anything else is cast to
      // DrdaRequest, so any other event type throws ClassCastException.
      connection.contextTable.register(DB2ImplResultSet.class, new ComponentFactory() {
         public DB2ImplResultSet createResultSet(ConnectionEvent event) {
            if (event instanceof DB2ImplStatement) {
               DB2ImplStatement statement = (DB2ImplStatement)event;

               try {
                  return (DB2ImplResultSet)statement.createResultSetImpl();
               } catch (SQLException e) {
                  return null;
               }
            } else if (event instanceof CursorReader) {
               CursorReader reader = (CursorReader)event;

               try {
                  return new DB2ImplResultSet(reader, reader.statement);
               } catch (SQLException e) {
                  return null;
               }
            } else {
               DrdaRequest request = (DrdaRequest)event;

               try {
                  return new DB2ImplResultSet(request, request.statement);
               } catch (SQLException e) {
                  return null;
               }
            }
         }

         @Override
         public Object create(ConnectionEvent event) {
            return createResultSet(event);
         }
      });
   }

   /**
    * Closes the current socket, ignoring any close error, and opens a new one to
    * implConn.serverName and implConn.portNumber, plain or SSL. A failure is raised as 6001 with
    * SQLSTATE 08001, and socket is then left null.
    */
   public void reconnectSocket() throws SQLException {
      if (this.socket != null) {
         try {
            this.socket.close();
         } catch (Exception e) {
            ;
         }

         this.socket = null;
      }

      // useSsl can only be switched on here; it is never switched back off.
      if (this.implConn.connectProperties.getProperty("encryptionMethod").equalsIgnoreCase("SSL")) {
         this.useSsl = true;
      }

      try {
         // The buffer sizes are written again so the new socket is created with the same send and
         // receive sizes.
         this.implConn.connectProperties.getProperties().setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(this.socketBufferSize));
         this.implConn.connectProperties.getProperties().setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(this.socketBufferSize));
         if (this.useSsl) {
            this.socket = SocketFactory.createSslSocket(this.implConn.serverName, Integer.parseInt(this.implConn.portNumber), this.implConn.connectProperties.getProperties());
         } else {
            this.socket = SocketFactory.createSocket(this.implConn.serverName, Integer.parseInt(this.implConn.portNumber), this.implConn.connectProperties.getProperties());
         }

      } catch (Exception e) {
         String[] arguments = new String[]{e.getMessage()};
         throw this.exceptions.createException(6001, arguments, "08001");
      }
   }

   /**
    * Obtains a SwitchableByteOrderReader from contextTable through the factory registered above;
    * it is returned with setState.
    */
   public DrdaBuffer getCachedSessionState() {
      return this.contextTable.acquire(SwitchableByteOrderReader.class);
   }

   /**
    * Hands the buffer back to contextTable, passing null as the second argument.
    */
   public void setState(DrdaBuffer buffer) {
      this.contextTable.release(buffer, null);
   }

   /**
    * Each new reader captures currentCodePage as it is at this call. Call setCcsid or setCodePage
    * first, because before either runs that field is null.
    */
   public DrdaBuffer createSessionState() {
      return new SwitchableByteOrderReader(this.currentCodePage, this);
   }

   public DrdaBuffer createDataState() {
      return new BufferedValueReader(this.currentCodePage, this);
   }

   public DrdaBuffer createStatementState() {
      return new ByteOrderReader(this.currentCodePage, this);
   }

   /**
    * When statementState is true the method builds a ByteOrderReader, otherwise a
    * BufferedValueReader, over the given buffer and length. A DrdaException from either
    * constructor is wrapped by exceptions.
    */
   public DrdaBuffer createState(boolean statementState, BinaryBuffer buffer, int length) throws SQLException {
      try {
         return (DrdaBuffer)(statementState ? new ByteOrderReader(buffer, length, this.currentCodePage, this) : new BufferedValueReader(buffer, length, this.currentCodePage, this));
      } catch (DrdaException e) {
         throw this.exceptions.wrap(e);
      }
   }

   /**
    * Replaces only currentCodePage and leaves every other converter unchanged. A name the table
    * does not know surfaces as SQLSTATE 08001.
    */
   public void setCodePage(String codePage) throws SQLException {
      try {
         this.currentCodePage = this.codePageTable.getConverter(codePage);
      } catch (DrdaException e) {
         throw this.exceptions.fromDrdaException(e, "08001");
      }
   }

   /**
    * Sets the client-side converters and CCSIDs. It chooses the SBCS converter from the argument,
    * an earlier request or a fallback, then builds the default, ASCII, EBCDIC and Unicode
    * converters and the three space bytes. Any table failure outside the requested CCSID lookup is
    * raised with SQLSTATE 08001.
    */
   public void setCcsid(int ccsid) throws SQLException {
      try {
         // currentCodePage, and through it ebcdicConverter, is always the converter for CCSID 500,
         // whatever ccsid is passed.
         this.currentCodePage = this.codePageTable.getConverter(Integer.toString(500));
         String text;
         if (ccsid != -1) {
            text = Integer.toString(ccsid);

            try {
               this.sbcsConverter = this.codePageTable.getConverter(text);
               this.requestedCcsid = ccsid;
            } catch (DrdaException e) {
               this.implConn.warnings.addWarning(7137, new String[]{text});
               this.sbcsConverter = this.codePageTable.getConverter(Integer.toString(1208));
               this.requestedCcsid = 1208;
            }
         }

         // This branch is reached only when ccsid was -1 and no earlier call set requestedCcsid.
         // Otherwise the earlier choice and its sbcsConverter are kept as they are.
         if (this.requestedCcsid == -1) {
            if (this.isUnicodeConnection()) {
               this.sbcsConverter = this.codePageTable.getConverter(Integer.toString(1208));
               this.requestedCcsid = 1208;
            } else {
               this.sbcsConverter = this.codePageTable.getConverter("1252");
               this.requestedCcsid = 1252;
            }
         }

         // The default converters come from defaultSbcsCcsid, defaultMixedCcsid and
         // defaultGraphicCcsid, which are 1200, 1208 and 1208 unless changed before this call.
         this.defaultSbcsCodePageName = Integer.toString(this.defaultSbcsCcsid);
         this.defaultSbcsConverter = this.codePageTable.getConverter(this.defaultSbcsCodePageName);
         this.defaultMixedCodePageName = Integer.toString(this.defaultMixedCcsid);
         this.defaultMixedConverter = this.codePageTable.getConverter(this.defaultMixedCodePageName);
         this.graphicCodePageText = Integer.toString(this.defaultGraphicCcsid);
         this.graphicConverter = this.codePageTable.getConverter(this.graphicCodePageText);
         this.asciiConverter = this.codePageTable.getConverter("1252");
         this.ebcdicConverter = this.currentCodePage;
         this.unicodeConverter = this.codePageTable.getConverter("1208");
         // serverCcsid takes the chosen CCSID, and mixedCcsid and graphicCcsid both start from
         // defaultMixedCcsid. updateCodePages later turns these into server converters.
         this.serverCcsid = this.requestedCcsid;
         this.mixedCcsid = this.defaultMixedCcsid;
         this.graphicCcsid = this.defaultMixedCcsid;
         this.graphicDefaultCcsid = this.defaultGraphicCcsid;
         text = " ";
         // Only the first encoded byte is kept, so a converter that encodes a space as several
         // bytes contributes just the first of them.
         this.sbcsSpaceByte = this.sbcsConverter.encode(text)[0];
         this.defaultSbcsSpaceByte = this.defaultSbcsConverter.encode(text)[0];
         this.defaultMixedSpaceByte = this.defaultMixedConverter.encode(text)[0];
      } catch (DrdaException e) {
         throw this.exceptions.fromDrdaException(e, "08001");
      }
   }

   /**
    * Rebuilds the server-side converters from serverCcsid, mixedCcsid, graphicCcsid and
    * graphicDefaultCcsid, so those fields must hold their final values first. A name the table
    * lacks raises SQLSTATE 08001 after the converters earlier in the sequence have already been
    * replaced.
    */
   public void updateCodePages() throws SQLException {
      try {
         if (this.implConn.codePageOverride != null) {
            this.serverCodePageName = this.implConn.codePageOverride;
         } else {
            this.serverCodePageName = Integer.toString(this.serverCcsid);
         }

         this.serverCodePageConverter = this.codePageTable.getConverter(this.serverCodePageName);
         // Mixed CCSID 1382 is looked up under the name "1383"; every other value is looked up
         // under its own number.
         if (this.mixedCcsid == 1382) {
            this.mixedCodePageName = "1383";
         } else {
            this.mixedCodePageName = Integer.toString(this.mixedCcsid);
         }

         this.mixedCodePageConverter = this.codePageTable.getConverter(this.mixedCodePageName);
         this.graphicCodePageName = Integer.toString(this.graphicCcsid);
         this.graphicCodePageConverter = this.codePageTable.getConverter(this.graphicCodePageName);
         this.defaultGraphicCodePageName = Integer.toString(this.graphicDefaultCcsid);
         this.defaultGraphicConverter = this.codePageTable.getConverter(this.defaultGraphicCodePageName);
         // Only a non-empty charSetFor65535 gets a converter. Null or an empty string clears both
         // fields, so users must check charSetFor65535Converter for null.
         if (this.implConn.charSetFor65535 != null && this.implConn.charSetFor65535.length() != 0) {
            this.charSetFor65535Name = this.implConn.charSetFor65535;
            this.charSetFor65535Converter = this.codePageTable.getConverter(this.charSetFor65535Name);
         } else {
            this.charSetFor65535Name = null;
            this.charSetFor65535Converter = null;
         }

      } catch (DrdaException e) {
         throw this.exceptions.fromDrdaException(e, "08001");
      }
   }

   /**
    * Feature levels 7 and 8 are set only in detectServerType's distributed branch, for server
    * versions 6 and 7. After detection, such a server drops to protocol 5 and every other server
    * keeps its version. This must run after detectServerType, and it does not recompute
    * useSecondaryBuffer, which detectServerType derives from protocolVersion.
    */
   public void adjustProtocolVersion() throws SQLException {
      if (this.serverFeatureLevel == 7 || this.serverFeatureLevel == 8) {
         this.protocolVersion = 5;
      }

   }

   public boolean isUnicodeConnection() {
      return this.implConn.isUnicodeConnection();
   }

   /**
    * Needs serverPlatformName, serverVersion, serverRelease and xaManagerLevel filled in
    * beforehand; a null serverPlatformName throws NullPointerException. Each branch assigns only
    * the flags it names and leaves the rest at their current values, so a second call keeps flags
    * that the first call set.
    */
   public void detectServerType() {
      this.implConn.prepareServerDetection();
      // Matching ignores case. QDB2/6000 and QDB2/AIX64 both give 2, and any unlisted name gives
      // 1, the same code as QDB2/NT, so an unknown server is handled as distributed.
      if (this.serverPlatformName.equalsIgnoreCase("QDB2/NT")) {
         this.serverPlatformCode = 1;
      } else if (this.serverPlatformName.equalsIgnoreCase("QDB2/LINUX")) {
         this.serverPlatformCode = 4;
      } else if (this.serverPlatformName.equalsIgnoreCase("QDB2/LINUXX8664")) {
         this.serverPlatformCode = 9;
      } else if (this.serverPlatformName.equalsIgnoreCase("QDB2/LINUX390")) {
         this.serverPlatformCode = 7;
      } else if (!this.serverPlatformName.equalsIgnoreCase("QDB2/6000") && !this.serverPlatformName.equalsIgnoreCase("QDB2/AIX64")) {
         if (this.serverPlatformName.equalsIgnoreCase("QDB2/SUN")) {
            this.serverPlatformCode = 5;
         } else if (this.serverPlatformName.equalsIgnoreCase("QDB2/HPUX")) {
            this.serverPlatformCode = 6;
         } else if (this.serverPlatformName.equalsIgnoreCase("QDB2")) {
            this.serverPlatformCode = 3;
         } else if (this.serverPlatformName.equalsIgnoreCase("QAS")) {
            this.serverPlatformCode = 8;
         } else {
            this.serverPlatformCode = 1;
         }
      } else {
         this.serverPlatformCode = 2;
      }

      // For code 8 the feature level rises with version and release: 5.1 gives 2, 5.2 gives 3, 5.3
      // gives 11, any other 5.x release including 5.0 gives 12, version 6 gives 15, and 7 or later
      // gives 16. Versions below 5 set no level and no version flags.
      if (this.serverPlatformCode == 8) {
         this.supportsSingleByteOnly = false;
         this.supportsBatch = true;
         if (this.serverVersion == 5) {
            this.extendedLength = false;
            if (this.serverRelease == 1) {
               this.serverFeatureLevel = 2;
               this.supportsPackageSets = true;
               this.supportsSqlStateOutput = false;
               this.supportsCatalogQueries = true;
            } else if (this.serverRelease == 2) {
               this.serverFeatureLevel = 3;
               this.supportsLobs = true;
               this.supportsBlobs = true;
               this.supportsScrollableCursors = true;
               this.supportsMultiRowInsert = true;
               this.supportsPackageSets = true;
               this.supportsSqlStateOutput = true;
               this.supportsCatalogQueries = true;
            } else if (this.serverRelease == 3) {
               this.serverFeatureLevel = 11;
               this.supportsLobs = true;
               this.supportsBlobs = true;
               this.supportsScrollableCursors = true;
               this.supportsMultiRowInsert = true;
               this.supportsPackageSets = true;
               this.supportsScrollInsensitive = true;
               this.supportsRowsetFetch = true;
               this.supportsProcedureResults = true;
               this.supportsRowIds = true;
               this.supportsCursorHold = true;
               this.supportsExtendedTypes = true;
               this.supportsSqlStateOutput = true;
               this.supportsCatalogQueries = true;
               this.supportsLargeObjects = true;
            } else {
               this.serverFeatureLevel = 12;
               this.supportsLobs = true;
               this.supportsBlobs = true;
               this.supportsScrollableCursors = true;
               this.supportsMultiRowInsert = true;
               this.supportsPackageSets = true;
               this.supportsScrollInsensitive = true;
               this.supportsRowsetFetch = true;
               this.supportsProcedureResults = true;
               this.supportsRowIds = true;
               this.supportsCursorHold = true;
               this.supportsExtendedTypes = true;
               this.supportsSqlStateOutput = true;
               this.supportsXmlType = true;
               this.supportsExtendedCursors = true;
               this.supportsCatalogQueries = true;
               this.supportsLargeObjects = true;
            }
         } else if (this.serverVersion == 6) {
            this.serverFeatureLevel = 15;
            this.extendedLength = false;
            this.supportsLobs = true;
            this.supportsBlobs = true;
            this.supportsScrollableCursors = true;
            this.supportsMultiRowInsert = true;
            this.supportsPackageSets = true;
            this.supportsScrollInsensitive = true;
            this.supportsRowsetFetch = true;
            this.supportsProcedureResults = true;
            this.supportsRowIds = true;
            this.supportsCursorHold = true;
            this.supportsExtendedTypes = true;
            this.supportsSqlStateOutput = true;
            this.supportsXmlType = true;
            this.supportsExtendedCursors = true;
            this.supportsCatalogQueries = true;
            this.supportsDecfloat = true;
            this.supportsLargeObjects = true;
         } else if (this.serverVersion >= 7) {
            this.serverFeatureLevel = 16;
            this.extendedLength = true;
            this.supportsLobs = true;
            this.supportsBlobs = true;
            this.supportsScrollableCursors = true;
            this.supportsMultiRowInsert = true;
            this.supportsPackageSets = true;
            this.supportsScrollInsensitive = true;
            this.supportsRowsetFetch = true;
            this.supportsProcedureResults = true;
            this.supportsRowIds = true;
            this.supportsCursorHold = true;
            this.supportsExtendedTypes = true;
            this.supportsSqlStateOutput = true;
            this.supportsXmlType = true;
            this.supportsExtendedCursors = true;
            this.supportsCatalogQueries = true;
            this.supportsDecfloat = true;
            this.supportsLargeObjects = true;
         }

         // Applies to every code-8 server, including 5.1 and versions below 5 that the branches
         // above leave without it.
         this.supportsExtendedTypes = true;
      } else if (this.serverPlatformCode == 3) {
         this.supportsScrollableCursors = true;
         this.supportsLobs = true;
         this.supportsPackageSets = true;
         this.supportsBatch = true;
         this.supportsCatalogQueries = true;
         this.extendedLength = false;
         if (this.serverVersion == 6) {
            this.serverFeatureLevel = 5;
            this.supportsNullableKeys = false;
         } else if (this.serverVersion == 7) {
            this.serverFeatureLevel = 6;
            this.supportsNullableKeys = false;
         } else if (this.serverVersion == 8) {
            this.serverFeatureLevel = 10;
            this.supportsIdentityColumns = true;
            this.supportsNullableKeys = false;
            this.supportsMultiRowInsert = true;
            this.supportsExtendedTypes = true;
            this.supportsLongNames = true;
            this.supportsXmlType = true;
            this.supportsLargeObjects = false;
         } else if (this.serverVersion == 9) {
            this.serverFeatureLevel = 14;
            this.supportsIdentityColumns = true;
            this.supportsNullableKeys = false;
            this.supportsMultiRowInsert = true;
            this.supportsExtendedTypes = true;
            this.supportsLongNames = true;
            this.supportsXmlType = true;
            this.supportsDecfloat = true;
            this.supportsTimestampPrecision = true;
            this.supportsSchemaQualifiedNames = true;
            this.supportsLargeObjects = false;
         } else {
            // This branch leaves supportsNullableKeys untouched, so it stays true unless an
            // earlier call changed it.
            this.extendedLength = true;
            this.serverFeatureLevel = 17;
            this.supportsIdentityColumns = true;
            this.supportsMultiRowInsert = true;
            this.supportsExtendedTypes = true;
            this.supportsLongNames = true;
            this.supportsXmlType = true;
            this.supportsDecfloat = true;
            this.supportsTimestampPrecision = true;
            this.supportsSchemaQualifiedNames = true;
            this.supportsLargeObjects = false;
         }
      } else {
         // Every platform code other than 3 and 8 reaches here, including the unknown-name default
         // of 1, and implConn is marked as talking to a distributed server. Versions 6, 7, 8 and 9
         // give levels 7, 8, 9 and 13, version 10 or later gives 18, and versions below 6 set no
         // level.
         this.implConn.setDistributedServer();
         this.extendedLength = false;
         if (this.serverVersion == 6) {
            this.serverFeatureLevel = 7;
         } else if (this.serverVersion == 7) {
            this.serverFeatureLevel = 8;
            this.supportsBatch = true;
            this.supportsCatalogQueries = true;
         } else if (this.serverVersion == 8) {
            this.serverFeatureLevel = 9;
            this.supportsScrollableCursors = true;
            this.supportsLobs = true;
            this.supportsBlobs = true;
            this.supportsExtendedTypes = true;
            this.supportsLongNames = true;
            this.supportsBatch = true;
            this.supportsSingleByteOnly = false;
            this.supportsRowsetFetch = true;
            this.supportsXmlType = true;
            this.supportsStreamAsBlob = true;
            this.supportsExtendedCursors = true;
            this.supportsCatalogQueries = true;
            this.supportsLargeObjects = true;
         } else if (this.serverVersion == 9) {
            this.serverFeatureLevel = 13;
            this.supportsScrollableCursors = true;
            this.supportsLobs = true;
            this.supportsBlobs = true;
            this.supportsExtendedTypes = true;
            this.supportsLongNames = true;
            this.supportsBatch = true;
            this.supportsSingleByteOnly = false;
            this.supportsRowsetFetch = true;
            this.supportsXmlType = true;
            this.supportsStreamAsBlob = true;
            this.supportsExtendedCursors = true;
            this.supportsCatalogQueries = true;
            // The release thresholds nest. Release 1 or later adds DECFLOAT, release 5 or later
            // adds multi-row insert and schema-qualified names, and any release above 5, such as
            // 9.7, also turns supportsStreamAsBlob back off and sets extendedLength.
            if (this.serverRelease >= 1) {
               this.supportsDecfloat = true;
               if (this.serverRelease >= 5) {
                  this.supportsMultiRowInsert = true;
                  this.supportsSchemaQualifiedNames = true;
                  if (this.serverRelease > 5) {
                     this.supportsStreamAsBlob = false;
                     this.extendedLength = true;
                  }
               }
            }

            this.supportsLargeObjects = true;
         } else if (this.serverVersion >= 10) {
            this.serverFeatureLevel = 18;
            this.supportsScrollableCursors = true;
            this.supportsLobs = true;
            this.supportsBlobs = true;
            this.supportsExtendedTypes = true;
            this.supportsLongNames = true;
            this.supportsBatch = true;
            this.supportsSingleByteOnly = false;
            this.supportsRowsetFetch = true;
            this.supportsXmlType = true;
            this.supportsStreamAsBlob = true;
            this.supportsExtendedCursors = true;
            this.supportsCatalogQueries = true;
            this.supportsMultiRowInsert = true;
            this.supportsSchemaQualifiedNames = true;
            // supportsStreamAsBlob is set true a few lines above and false here, so it always ends
            // false for version 10 and later.
            this.supportsStreamAsBlob = false;
            this.extendedLength = true;
            this.supportsLargeObjects = true;
            this.supportsDecfloat = true;
         }
      }

      // These values read xaManagerLevel, protocolVersion and implConn.lobStreamingProtocol as
      // they stand at this point. For example, protocol 10 with "STREAMING" turns
      // useSecondaryBuffer and drainAfterLob on, while protocol 7 or a null setting leaves both
      // off.
      this.syncCtlSupported = this.xaManagerLevel >= 7;
      this.supportsCommitOverride = this.syncCtlSupported;
      this.useSecondaryBuffer = this.protocolVersion > 7 && "streaming".equalsIgnoreCase(this.implConn.lobStreamingProtocol);
      this.drainAfterLob = this.useSecondaryBuffer;
   }

   /**
    * QTDSQL370, QTDSQL400 and QTDSQLASC give 0, ignoring case; any other name, listed or not,
    * gives 1.
    */
   public byte toSystemTypeByte(String typeName) {
      byte result;
      if (typeName.equalsIgnoreCase("QTDSQL370")) {
         result = 0;
      } else if (typeName.equalsIgnoreCase("QTDSQL400")) {
         result = 0;
      } else if (typeName.equalsIgnoreCase("QTDSQLX86")) {
         result = 1;
      } else if (typeName.equalsIgnoreCase("QTDSQLASC")) {
         result = 0;
      } else if (typeName.equalsIgnoreCase("QTDSQLVAX")) {
         result = 1;
      } else {
         result = 1;
      }

      return result;
   }

   public Socket getSocket() {
      return this.socket;
   }

   /**
    * Closes the socket and ignores any IOException, so calling close leaves no error to handle.
    */
   public void close() {
      try {
         this.socket.close();
      } catch (IOException e) {
         ;
      }

   }

   /**
    * True for codes 1, 2, 4, 5, 6, 7 and 9, which is every code detectServerType assigns except 3
    * and 8. It is false before detection, while the code is still 0.
    */
   public boolean isDistributedServer() {
      return this.serverPlatformCode == 2 || this.serverPlatformCode == 6 || this.serverPlatformCode == 4 || this.serverPlatformCode == 7 || this.serverPlatformCode == 9 || this.serverPlatformCode == 1 || this.serverPlatformCode == 5;
   }

   /**
    * The test is a version above 9, or version 9 with release 7 or higher: 9.7 and 10.1 pass, 9.5
    * fails.
    */
   public boolean supportsVersion9Release1() {
      return this.isDistributedServer() && (this.serverVersion > 9 || this.serverVersion == 9 && this.serverRelease >= 7);
   }

   /**
    * Version 9 needs release 5 or higher here: 9.5, 9.7 and 10.0 pass, 9.1 fails.
    */
   public boolean supportsVersion9Release0() {
      return this.isDistributedServer() && (this.serverVersion > 9 || this.serverVersion == 9 && this.serverRelease >= 5);
   }

   public boolean supportsVersion9() {
      return this.isDistributedServer() && this.serverVersion >= 9;
   }

   /**
    * 8.2, 8.5 and 9.0 pass; 8.1 fails.
    */
   public boolean supportsVersion8Release2() {
      return this.isDistributedServer() && (this.serverVersion > 8 || this.serverVersion == 8 && this.serverRelease >= 2);
   }

   public boolean supportsVersion8() {
      return this.isDistributedServer() && this.serverVersion >= 8;
   }

   public boolean supportsVersion7() {
      return this.isDistributedServer() && this.serverVersion >= 7;
   }

   /**
    * Only code 3 qualifies. Before detectServerType the code is 0, so these mainframe tests all
    * return false.
    */
   public boolean isMainframeVersion9Plus() {
      return this.serverPlatformCode == 3 && this.serverVersion >= 9;
   }

   public boolean isMainframeVersion8Plus() {
      return this.serverPlatformCode == 3 && this.serverVersion >= 8;
   }

   public boolean isMainframeVersion7Plus() {
      return this.serverPlatformCode == 3 && this.serverVersion >= 7;
   }

   public boolean isMainframeServer() {
      return this.serverPlatformCode == 3;
   }

   public boolean isIbmI() {
      return this.serverPlatformCode == 8;
   }

   /**
    * Version and release compare in order: for code 8, 5.2 and 6.0 pass while 5.1 fails. The next
    * two methods use the same pattern with releases 3 and 4.
    */
   public boolean supportsIbmIRelease52() {
      return this.serverPlatformCode == 8 && (this.serverVersion > 5 || this.serverVersion == 5 && this.serverRelease >= 2);
   }

   public boolean supportsIbmIRelease53() {
      return this.serverPlatformCode == 8 && (this.serverVersion > 5 || this.serverVersion == 5 && this.serverRelease >= 3);
   }

   public boolean supportsIbmIRelease54() {
      return this.serverPlatformCode == 8 && (this.serverVersion > 5 || this.serverVersion == 5 && this.serverRelease >= 4);
   }

   /**
    * 6.1 and 7.0 pass; 6.0 and any 5.x release fail.
    */
   public boolean supportsIbmIRelease61() {
      return this.serverPlatformCode == 8 && (this.serverVersion > 6 || this.serverVersion == 6 && this.serverRelease >= 1);
   }

   /**
    * Builds a type on the first request for an index and keeps it, so every user of this
    * connection shares one instance per index. An index with no case in createDatatype gives null,
    * which is not cached and is rebuilt as null on each call. An index outside 0 to 207 throws
    * ArrayIndexOutOfBoundsException.
    */
   public DrdaDataType getDataType(int index) {
      if (this.datatypeCache[index] == null) {
         this.datatypeCache[index] = this.createDatatype(index);
      }

      return this.datatypeCache[index];
   }

   public DrdaDataType getDatatypeFor(int first, int second, int third, int fourth) {
      // The index returned by datatypeIndexer must lie between 0 and 207 for getDataType to accept
      // it.
      return this.getDataType(this.datatypeIndexer.getDatatypeIndex(first, second, third, fourth));
   }

   /**
    * Maps each listed index to a new type object bound to this connection. Any index that is not
    * listed falls through to default and gives null. Indexes 39 and 185 both give a
    * NullableCharForBitDataType.
    */
   private DrdaDataType createDatatype(int index) {
      DrdaDataType dataType = null;
      switch(index) {
      case 2:
         dataType = new IntegerType(this);
         break;
      case 3:
         dataType = new NullableIntegerType(this);
         break;
      case 4:
         dataType = new SmallIntType(this);
         break;
      case 5:
         dataType = new DecimalRefDrdaType(this);
         break;
      case 10:
         dataType = new DoubleType(this);
         break;
      case 11:
         dataType = new NullableDoubleType(this);
         break;
      case 12:
         dataType = new RealDrdaType(this);
         break;
      case 13:
         dataType = new FloatRefDrdaType(this);
         break;
      case 14:
         dataType = new DecimalType(this);
         break;
      case 15:
         dataType = new NullableDecimalType(this);
         break;
      case 16:
         dataType = new NumericType(this);
         break;
      case 17:
         dataType = new DecimalFixedDrdaType(this);
         break;
      case 22:
         dataType = new BigIntType(this);
         break;
      case 23:
         dataType = new BinaryLocatorType(this);
         break;
      case 24:
         dataType = new BlobLocatorType(this);
         break;
      case 25:
         dataType = new CharType(this);
         break;
      case 26:
         dataType = new ClobLocatorType(this);
         break;
      case 27:
         dataType = new NullableClobLocatorType(this);
         break;
      case 30:
         dataType = new RowIdType2(this);
         break;
      case 31:
         dataType = new LengthedBinaryDrdaType(this);
         break;
      case 32:
         dataType = new DateType(this);
         break;
      case 33:
         dataType = new NullableDateType(this);
         break;
      case 34:
         dataType = new TimeType(this);
         break;
      case 35:
         dataType = new NullableTimeType(this);
         break;
      case 36:
         dataType = new TimestampType(this);
         break;
      case 37:
         dataType = new NullableTimestampType(this);
         break;
      case 38:
         dataType = new CharForBitDataType(this);
         break;
      case 39:
         dataType = new NullableCharForBitDataType(this);
         break;
      case 40:
         dataType = new VarCharBitType(this);
         break;
      case 41:
         dataType = new NullableBinaryDrdaType(this);
         break;
      case 42:
         dataType = new LongVarBinaryType(this);
         break;
      case 43:
         dataType = new NullableLongVarBinaryType(this);
         break;
      case 48:
         dataType = new CharCcsidType(this);
         break;
      case 49:
         dataType = new NullableCharCcsidType(this);
         break;
      case 50:
         dataType = new VarCharMixedType(this);
         break;
      case 51:
         dataType = new GraphicRefDrdaType(this);
         break;
      case 52:
         dataType = new PackedDecimalBaseType(this);
         break;
      case 53:
         dataType = new PackedDecimalType(this);
         break;
      case 54:
         dataType = new GraphicType(this);
         break;
      case 55:
         dataType = new NullableGraphicType(this);
         break;
      case 56:
         dataType = new VarGraphicType(this);
         break;
      case 57:
         dataType = new DateRefDrdaType(this);
         break;
      case 58:
         dataType = new RowIdBaseType(this);
         break;
      case 59:
         dataType = new RowIdType(this);
         break;
      case 60:
         dataType = new CharFixedType(this);
         break;
      case 61:
         dataType = new NullableCharFixedType(this);
         break;
      case 62:
         dataType = new VarCharType(this);
         break;
      case 63:
         dataType = new CharRefDrdaType(this);
         break;
      case 64:
         dataType = new LongVargraphicBaseType(this);
         break;
      case 65:
         dataType = new LongVargraphicType(this);
         break;
      case 182:
         dataType = new TimestampTzType(this);
         break;
      case 183:
         dataType = new BlobRefDrdaType(this);
         break;
      case 185:
         dataType = new NullableCharForBitDataType(this);
         break;
      case 186:
         dataType = new DecFloatType(this);
         break;
      case 187:
         dataType = new NullableDecFloatType(this);
         break;
      case 192:
         dataType = new BinaryDrdaType(this);
         break;
      case 193:
         dataType = new VarBinaryLocatorType(this);
         break;
      case 194:
         dataType = new VarBinaryType(this);
         break;
      case 195:
         dataType = new LengthedVarBinaryDrdaType(this);
         break;
      case 196:
         dataType = new NullableXmlType(this);
         break;
      case 197:
         dataType = new ObjectRefDrdaType(this);
         break;
      case 198:
         dataType = new XmlType(this);
         break;
      case 199:
         dataType = new XmlRefDrdaType(this);
         break;
      case 200:
         dataType = new BlobType(this);
         break;
      case 201:
         dataType = new NullableBlobType(this);
         break;
      case 202:
         dataType = new ClobType(this);
         break;
      case 203:
         dataType = new NullableClobType(this);
         break;
      case 204:
         dataType = new DbClobType(this);
         break;
      case 205:
         dataType = new NullableDbClobType(this);
         break;
      case 206:
         dataType = new NClobType(this);
         break;
      case 207:
         dataType = new NullableNClobType(this);
         break;
      default:
         break;
      }

      return dataType;
   }

   /**
    * Masking with 15 after the shift discards sign extension, so byte -1 gives "FF" and byte 10
    * gives "0A".
    */
   public String toHex(byte b) {
      return new String(new char[]{HEX_DIGITS[b >> 4 & 15], HEX_DIGITS[b & 15]});
   }

   /**
    * Returns a new session reader built directly, not one taken from contextTable.
    */
   public DrdaBuffer createBuffer() {
      return this.createSessionState();
   }

   /**
    * True as soon as serverPlatformName holds any value, whatever that value is.
    */
   public boolean hasProductId() {
      return this.serverPlatformName != null;
   }

   // Column limits: IBM i allows CHAR 32765, VARCHAR 32740, GRAPHIC 16382 and VARGRAPHIC 16369.
   public boolean isLongVarchar() {
      return this.isIbmI();
   }

   public boolean supportsLongFixedChar() {
      return this.isIbmI();
   }

   public boolean supportsLongGraphic() {
      return this.isIbmI();
   }

   public boolean useExtendedGraphicLength() {
      return this.isIbmI();
   }

   /**
    * Among these row and column limit tests, this one alone follows the code-3 platform; the
    * others follow code 8.
    */
   public boolean isLongRowSupported() {
      return this.isMainframeServer();
   }

   public boolean isMediumRowSupported() {
      return this.isIbmI();
   }

   /**
    * Nothing in this class sets extendedLength before detectServerType, so this returns false
    * until detection runs.
    */
   public boolean useExtendedLength() {
      return this.extendedLength;
   }

   /** Row data is read big-endian, so the float bits of a little-endian server come swapped. */
   public boolean isFloatEncoded() {
      return !this.isBigEndian;
   }

   /**
    * Uses the same test as isFloatEncoded and is true whenever isBigEndian is false.
    */
   public boolean isLongBitsCapable() {
      return !this.isBigEndian;
   }

   /**
    * True whenever implConn reports a connection that is not Unicode.
    */
   public boolean requiresValueConversion() {
      return !this.isUnicodeConnection();
   }

   /**
    * True only for code 3 with version 7 or lower; servers on any other platform never count as
    * legacy.
    */
   public boolean isLegacyServer() {
      return this.serverPlatformCode == 3 && this.serverVersion < 8;
   }

   /** Only the host servers (z/OS, 3, and IBM i, 8) fold user ids to upper case; any other, detected or not, takes them as given. */
   public boolean isUserIdCaseSensitive() {
      return this.serverPlatformCode != 3 && this.serverPlatformCode != 8;
   }

   /** Cursors close implicitly at end of data, except on XA connections that don't allow it. */
   public boolean isAutoCloseEnabled() {
      return !this.implConn.xaConnection || this.implConn.allowImplicitResultSetCloseForXA;
   }

   /** Descriptors of a re-executed statement are read again unless its package is cached. */
   public boolean alwaysReadDescriptor() {
      return !this.implConn.packageCached;
   }

   public boolean isDeferredClose() {
      return this.deferredClose;
   }

   public void setDeferredClose(boolean deferredClose) {
      this.deferredClose = deferredClose;
   }

   static {
      // Both tables are filled in this static block, so they exist before any constructor or toHex
      // call reads them.
      HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
      LEADING_HEX_DIGITS = new char[]{'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'A', 'B', 'C', 'D', 'E', 'F'};
   }
}
