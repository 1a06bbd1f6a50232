/*
 * Builds the protobuf file descriptor for twenty-one message types, among them ConnectRequest,
 * OpenRequest, WriteRequest and ColumnInfo. It parses serialized descriptor data held in the
 * static initializer and links it against the Empty, Struct and Timestamp descriptors. Each
 * message descriptor is then fetched by position and paired with a FieldAccessorTable naming the
 * accessors that protobuf reflection uses for that message. OpenRequest and ListTableRequest also
 * get a second table over the same descriptor. All state is static and set once, in order: file
 * descriptor first, then message lookups, then tables.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;

/**
 * Static holder only. Every member is static, and the class is final with a private constructor.
 * It is used through getDescriptor and through the package-private descriptor and table fields
 * read by code in the same package.
 */
public final class GpssProto {
  /**
   * One Descriptor field and one FieldAccessorTable field per message type, twenty-one pairs in
   * all. Each is final and assigned exactly once in the static initializer: the descriptor from
   * getMessageTypes().get(n), the table from a list of accessor names.
   */
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ConnectRequest_descriptor;
  /**
   * Package-private so message code in this package can reach it. The table holds only names until
   * ensureFieldAccessorsInitialized binds it to a message class and a builder class. Only then
   * does it resolve getters and setters by those names.
   */
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ConnectRequest_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Session_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Session_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_InsertOption_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_InsertOption_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_UpdateOption_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_UpdateOption_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_MergeOption_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_MergeOption_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_OpenRequest_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_OpenRequest_fieldAccessorTable;
  /**
   * DBValue's pair; its table below carries nine names, the longest lists alongside ColumnInfo's
   * nine.
   */
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DBValue_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DBValue_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Row_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Row_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_RowData_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_RowData_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_WriteRequest_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_WriteRequest_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TransferStats_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TransferStats_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_CloseRequest_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_CloseRequest_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListSchemaRequest_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListSchemaRequest_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schema_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schema_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schemas_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schemas_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListTableRequest_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListTableRequest_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DescribeTableRequest_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DescribeTableRequest_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TableInfo_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TableInfo_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Tables_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Tables_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Columns_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Columns_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ColumnInfo_descriptor;
  static final
    GeneratedMessageV3.FieldAccessorTable internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ColumnInfo_fieldAccessorTable;
  /**
   * Gets the very same Descriptor object as the internal_static OpenRequest field, so the two
   * differ only in the accessor table paired with them.
   */
  static final Descriptors.Descriptor openRequestDescriptor;
  /**
   * A separate table object from the internal_static OpenRequest table. Each table binds its
   * accessors on its own first ensureFieldAccessorsInitialized call, so binding one leaves the
   * other untouched.
   */
  static final GeneratedMessageV3.FieldAccessorTable openRequestFieldAccessorTable;
  /**
   * Same Descriptor object as the internal_static ListTableRequest field, fetched at index 15.
   */
  static final Descriptors.Descriptor listTableRequestDescriptor;
  /**
   * Paired with listTableRequestDescriptor and built with its own name list, independent of the
   * internal_static ListTableRequest table.
   */
  static final GeneratedMessageV3.FieldAccessorTable listTableRequestFieldAccessorTable;

  /**
   * Private and empty, so no instance can be made; all access goes through static members.
   */
  private GpssProto() {
  }

  /**
   * The body is empty, so the registry passed in comes back unchanged and no extension types are
   * added. Even a null argument is never dereferenced here.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full ExtensionRegistry. It widens to the lite type and delegates, so both
   * overloads end in the same empty body.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast selects the ExtensionRegistryLite overload at compile time. Without it, overload
    // resolution would pick this same more specific method, and the call would recurse until the
    // stack overflows.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  /**
   * Returns the file descriptor built in the static initializer. Class initialisation finishes
   * before any outside static call can proceed, so callers outside the class always see it
   * non-null.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    // The lookups inside the initializer call this before the class is fully initialised. That
    // works only because the field is assigned by the first statement there.
    return descriptor;
  }
  /**
   * Not final, but written only once, by the first statement of the static block. Both outside
   * callers and the block's own message lookups read it through getDescriptor.
   */
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of gpss.proto, as protoc 3.25.5 writes it for proto/gpss.proto of this module
    String[] descriptorData = {
      "\n\031src/main/proto/gpss.proto\0226com.zalmeto" +
      ".aperturedatastudio.jdbc.greenplum.gpss." +
      "api\032\033google/protobuf/empty.proto\032\034google" +
      "/protobuf/struct.proto\032\037google/protobuf/" +
      "timestamp.proto\"l\n\016ConnectRequest\022\014\n\004Hos" +
      "t\030\001 \001(\t\022\014\n\004Port\030\002 \001(\005\022\020\n\010Username\030\003 \001(\t\022" +
      "\020\n\010Password\030\004 \001(\t\022\n\n\002DB\030\005 \001(\t\022\016\n\006UseSSL\030" +
      "\006 \001(\010\"\025\n\007Session\022\n\n\002ID\030\001 \001(\t\"s\n\014InsertOp" +
      "tion\022\025\n\rInsertColumns\030\001 \003(\t\022\025\n\rTruncateT" +
      "able\030\002 \001(\010\022\027\n\017ErrorLimitCount\030\004 \001(\003\022\034\n\024E" +
      "rrorLimitPercentage\030\005 \001(\005\"\205\001\n\014UpdateOpti" +
      "on\022\024\n\014MatchColumns\030\001 \003(\t\022\025\n\rUpdateColumn" +
      "s\030\002 \003(\t\022\021\n\tCondition\030\003 \001(\t\022\027\n\017ErrorLimit" +
      "Count\030\004 \001(\003\022\034\n\024ErrorLimitPercentage\030\005 \001(" +
      "\005\"\233\001\n\013MergeOption\022\025\n\rInsertColumns\030\001 \003(\t" +
      "\022\024\n\014MatchColumns\030\002 \003(\t\022\025\n\rUpdateColumns\030" +
      "\003 \003(\t\022\021\n\tCondition\030\004 \001(\t\022\027\n\017ErrorLimitCo" +
      "unt\030\005 \001(\003\022\034\n\024ErrorLimitPercentage\030\006 \001(\005\"" +
      "\203\004\n\013OpenRequest\022P\n\007Session\030\001 \001(\0132?.com.z" +
      "almeto.aperturedatastudio.jdbc.greenplum" +
      ".gpss.api.Session\022\022\n\nSchemaName\030\002 \001(\t\022\021\n" +
      "\tTableName\030\003 \001(\t\022\016\n\006PreSQL\030\004 \001(\t\022\017\n\007Post" +
      "SQL\030\005 \001(\t\022\017\n\007Timeout\030\006 \001(\005\022\020\n\010Encoding\030\007" +
      " \001(\t\022\025\n\rStagingSchema\030\010 \001(\t\022\\\n\014InsertOpt" +
      "ion\030d \001(\0132D.com.zalmeto.aperturedatastud" +
      "io.jdbc.greenplum.gpss.api.InsertOptionH" +
      "\000\022\\\n\014UpdateOption\030e \001(\0132D.com.zalmeto.ap" +
      "erturedatastudio.jdbc.greenplum.gpss.api" +
      ".UpdateOptionH\000\022Z\n\013MergeOption\030f \001(\0132C.c" +
      "om.zalmeto.aperturedatastudio.jdbc.green" +
      "plum.gpss.api.MergeOptionH\000B\010\n\006Option\"\203\002" +
      "\n\007DBValue\022\024\n\nInt32Value\030\001 \001(\005H\000\022\024\n\nInt64" +
      "Value\030\002 \001(\003H\000\022\026\n\014Float32Value\030\005 \001(\002H\000\022\026\n" +
      "\014Float64Value\030\006 \001(\001H\000\022\025\n\013StringValue\030\007 \001" +
      "(\tH\000\022\024\n\nBytesValue\030\010 \001(\014H\000\0224\n\016TimeStampV" +
      "alue\030\n \001(\0132\032.google.protobuf.TimestampH\000" +
      "\022/\n\tNullValue\030\013 \001(\0162\032.google.protobuf.Nu" +
      "llValueH\000B\010\n\006DBType\"W\n\003Row\022P\n\007Columns\030\001 " +
      "\003(\0132?.com.zalmeto.aperturedatastudio.jdb" +
      "c.greenplum.gpss.api.DBValue\"\027\n\007RowData\022" +
      "\014\n\004Data\030\001 \001(\014\"\257\001\n\014WriteRequest\022P\n\007Sessio" +
      "n\030\001 \001(\0132?.com.zalmeto.aperturedatastudio" +
      ".jdbc.greenplum.gpss.api.Session\022M\n\004Rows" +
      "\030\002 \003(\0132?.com.zalmeto.aperturedatastudio." +
      "jdbc.greenplum.gpss.api.RowData\"L\n\rTrans" +
      "ferStats\022\024\n\014SuccessCount\030\001 \001(\003\022\022\n\nErrorC" +
      "ount\030\002 \001(\003\022\021\n\tErrorRows\030\003 \003(\t\"`\n\014CloseRe" +
      "quest\022P\n\007session\030\001 \001(\0132?.com.zalmeto.ape" +
      "rturedatastudio.jdbc.greenplum.gpss.api." +
      "Session\"e\n\021ListSchemaRequest\022P\n\007Session\030" +
      "\001 \001(\0132?.com.zalmeto.aperturedatastudio.j" +
      "dbc.greenplum.gpss.api.Session\"%\n\006Schema" +
      "\022\014\n\004Name\030\001 \001(\t\022\r\n\005Owner\030\002 \001(\t\"Z\n\007Schemas" +
      "\022O\n\007Schemas\030\001 \003(\0132>.com.zalmeto.aperture" +
      "datastudio.jdbc.greenplum.gpss.api.Schem" +
      "a\"t\n\020ListTableRequest\022P\n\007Session\030\001 \001(\0132?" +
      ".com.zalmeto.aperturedatastudio.jdbc.gre" +
      "enplum.gpss.api.Session\022\016\n\006Schema\030\002 \001(\t\"" +
      "\217\001\n\024DescribeTableRequest\022P\n\007Session\030\001 \001(" +
      "\0132?.com.zalmeto.aperturedatastudio.jdbc." +
      "greenplum.gpss.api.Session\022\022\n\nSchemaName" +
      "\030\002 \001(\t\022\021\n\tTableName\030\003 \001(\t\"m\n\tTableInfo\022\014" +
      "\n\004Name\030\001 \001(\t\022R\n\004Type\030\002 \001(\0162D.com.zalmeto" +
      ".aperturedatastudio.jdbc.greenplum.gpss." +
      "api.RelationType\"[\n\006Tables\022Q\n\006Tables\030\001 \003" +
      "(\0132A.com.zalmeto.aperturedatastudio.jdbc" +
      ".greenplum.gpss.api.TableInfo\"^\n\007Columns" +
      "\022S\n\007Columns\030\001 \003(\0132B.com.zalmeto.aperture" +
      "datastudio.jdbc.greenplum.gpss.api.Colum" +
      "nInfo\"\267\001\n\nColumnInfo\022\014\n\004Name\030\001 \001(\t\022\024\n\014Da" +
      "tabaseType\030\002 \001(\t\022\021\n\tHasLength\030\003 \001(\010\022\016\n\006L" +
      "ength\030\004 \001(\003\022\031\n\021HasPrecisionScale\030\005 \001(\010\022\021" +
      "\n\tPrecision\030\006 \001(\003\022\r\n\005Scale\030\007 \001(\003\022\023\n\013HasN" +
      "ullable\030\010 \001(\010\022\020\n\010Nullable\030\t \001(\010*8\n\tOpera" +
      "tion\022\n\n\006Insert\020\000\022\t\n\005Merge\020\001\022\n\n\006Update\020\002\022" +
      "\010\n\004Read\020\003*U\n\014RelationType\022\t\n\005Table\020\000\022\010\n\004" +
      "View\020\001\022\t\n\005Index\020\002\022\014\n\010Sequence\020\003\022\013\n\007Speci" +
      "al\020\004\022\n\n\005Other\020\377\0012\311\010\n\004Gpss\022\224\001\n\007Connect\022F." +
      "com.zalmeto.aperturedatastudio.jdbc.gree" +
      "nplum.gpss.api.ConnectRequest\032?.com.zalm" +
      "eto.aperturedatastudio.jdbc.greenplum.gp" +
      "ss.api.Session\"\000\022g\n\nDisconnect\022?.com.zal" +
      "meto.aperturedatastudio.jdbc.greenplum.g" +
      "pss.api.Session\032\026.google.protobuf.Empty\"" +
      "\000\022e\n\004Open\022C.com.zalmeto.aperturedatastud" +
      "io.jdbc.greenplum.gpss.api.OpenRequest\032\026" +
      ".google.protobuf.Empty\"\000\022g\n\005Write\022D.com." +
      "zalmeto.aperturedatastudio.jdbc.greenplu" +
      "m.gpss.api.WriteRequest\032\026.google.protobu" +
      "f.Empty\"\000\022\226\001\n\005Close\022D.com.zalmeto.apertu" +
      "redatastudio.jdbc.greenplum.gpss.api.Clo" +
      "seRequest\032E.com.zalmeto.aperturedatastud" +
      "io.jdbc.greenplum.gpss.api.TransferStats" +
      "\"\000\022\232\001\n\nListSchema\022I.com.zalmeto.aperture" +
      "datastudio.jdbc.greenplum.gpss.api.ListS" +
      "chemaRequest\032?.com.zalmeto.aperturedatas" +
      "tudio.jdbc.greenplum.gpss.api.Schemas\"\000\022" +
      "\227\001\n\tListTable\022H.com.zalmeto.aperturedata" +
      "studio.jdbc.greenplum.gpss.api.ListTable" +
      "Request\032>.com.zalmeto.aperturedatastudio" +
      ".jdbc.greenplum.gpss.api.Tables\"\000\022\240\001\n\rDe" +
      "scribeTable\022L.com.zalmeto.aperturedatast" +
      "udio.jdbc.greenplum.gpss.api.DescribeTab" +
      "leRequest\032?.com.zalmeto.aperturedatastud" +
      "io.jdbc.greenplum.gpss.api.Columns\"\000B\rB\t" +
      "GpssProtoP\001b\006proto3"
    };
    // Parses the joined descriptor strings into a FileDescriptor and links it with the three
    // dependency descriptors passed in. The library reads each char of the strings as one
    // ISO-8859-1 byte, which is why the data is held as escaped string pieces. The array must
    // cover every file the data imports. If parsing or linking fails, the exception escapes the
    // static initializer, first use of the class raises ExceptionInInitializerError, and later
    // uses fail with NoClassDefFoundError.
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          EmptyProto.getDescriptor(),
          StructProto.getDescriptor(),
          TimestampProto.getDescriptor(),
        });
    // Message types are indexed from 0 in the order they are declared in the descriptor data:
    // ConnectRequest is 0 and ColumnInfo is 20. Inserting or reordering a message in the data
    // shifts every later index, so each lookup below must move with it. An index past the end
    // throws during class initialisation.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ConnectRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Names are matched by position: one name per field in field order, then one per oneof. For a
    // singular field the library looks up "get" plus the name, so Host leads to getHost. A list
    // with too few names fails with an index error when the accessors are first built.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ConnectRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ConnectRequest_descriptor,
        new String[] { "Host", "Port", "Username", "Password", "DB", "UseSSL", });
    // Session sits at index 1. Its single name, ID, makes reflection look for getID and setID on
    // whatever classes the table is bound to.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Session_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Session_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Session_descriptor,
        new String[] { "ID", });
    // Index 2. Its table lists four names, InsertColumns through ErrorLimitPercentage.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_InsertOption_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_InsertOption_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_InsertOption_descriptor,
        new String[] { "InsertColumns", "TruncateTable", "ErrorLimitCount", "ErrorLimitPercentage", });
    // Index 3. Its five names partly repeat MergeOption's, but each table binds to its own
    // message's fields, so shared names never collide.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_UpdateOption_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_UpdateOption_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_UpdateOption_descriptor,
        new String[] { "MatchColumns", "UpdateColumns", "Condition", "ErrorLimitCount", "ErrorLimitPercentage", });
    // Index 4. Its six names include InsertColumns, MatchColumns and UpdateColumns together.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_MergeOption_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_MergeOption_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_MergeOption_descriptor,
        new String[] { "InsertColumns", "MatchColumns", "UpdateColumns", "Condition", "ErrorLimitCount", "ErrorLimitPercentage", });
    // OpenRequest is index 5, and this is the Descriptor object that openRequestDescriptor later
    // reuses.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_OpenRequest_descriptor =
      getDescriptor().getMessageTypes().get(5);
    // Twelve names. Any that fall past the descriptor's field count are read as oneof names, for
    // which the library looks up get plus the name plus Case, and clear plus the name, instead of
    // a plain getter.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_OpenRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_OpenRequest_descriptor,
        new String[] { "Session", "SchemaName", "TableName", "PreSQL", "PostSQL", "Timeout", "Encoding", "StagingSchema", "InsertOption", "UpdateOption", "MergeOption", "Option", });
    // DBValue is index 6.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DBValue_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // Nine names with DBType last. A value class bound to this table must expose accessors for
    // each listed name, in this order, or binding fails when reflection cannot find a method.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DBValue_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DBValue_descriptor,
        new String[] { "Int32Value", "Int64Value", "Float32Value", "Float64Value", "StringValue", "BytesValue", "TimeStampValue", "NullValue", "DBType", });
    // Row is index 7. Its one name, Columns, is matched to the message's single first field.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Row_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Row_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Row_descriptor,
        new String[] { "Columns", });
    // RowData is index 8, with one name, Data.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_RowData_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_RowData_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_RowData_descriptor,
        new String[] { "Data", });
    // WriteRequest is index 9.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_WriteRequest_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // Two names in field order, Session then Rows. If a field is repeated, the library looks up
    // get plus the name plus List, and get plus the name plus Count, rather than a single getter.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_WriteRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_WriteRequest_descriptor,
        new String[] { "Session", "Rows", });
    // TransferStats is index 10.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TransferStats_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // Three names: SuccessCount, ErrorCount and ErrorRows, matched to the first three positions.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TransferStats_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TransferStats_descriptor,
        new String[] { "SuccessCount", "ErrorCount", "ErrorRows", });
    // CloseRequest is index 11.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_CloseRequest_descriptor =
      getDescriptor().getMessageTypes().get(11);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_CloseRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_CloseRequest_descriptor,
        new String[] { "Session", });
    // ListSchemaRequest is index 12; like CloseRequest, its table lists only Session.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListSchemaRequest_descriptor =
      getDescriptor().getMessageTypes().get(12);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListSchemaRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListSchemaRequest_descriptor,
        new String[] { "Session", });
    // Schema is index 13, with Name and Owner.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schema_descriptor =
      getDescriptor().getMessageTypes().get(13);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schema_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schema_descriptor,
        new String[] { "Name", "Owner", });
    // Schemas is index 14. Its table uses the message's own name for its one member, which is
    // legal because accessor lookups are by member name only.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schemas_descriptor =
      getDescriptor().getMessageTypes().get(14);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schemas_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Schemas_descriptor,
        new String[] { "Schemas", });
    // ListTableRequest is index 15, the Descriptor object that listTableRequestDescriptor later
    // reuses.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListTableRequest_descriptor =
      getDescriptor().getMessageTypes().get(15);
    // Session and Schema in field order. The second ListTableRequest table built below keeps
    // Schema in the second position but uses a different first name.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListTableRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListTableRequest_descriptor,
        new String[] { "Session", "Schema", });
    // DescribeTableRequest is index 16, with three names.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DescribeTableRequest_descriptor =
      getDescriptor().getMessageTypes().get(16);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DescribeTableRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_DescribeTableRequest_descriptor,
        new String[] { "Session", "SchemaName", "TableName", });
    // TableInfo is index 17, with Name and Type.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TableInfo_descriptor =
      getDescriptor().getMessageTypes().get(17);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TableInfo_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_TableInfo_descriptor,
        new String[] { "Name", "Type", });
    // Tables is index 18.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Tables_descriptor =
      getDescriptor().getMessageTypes().get(18);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Tables_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Tables_descriptor,
        new String[] { "Tables", });
    // Columns is index 19.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Columns_descriptor =
      getDescriptor().getMessageTypes().get(19);
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Columns_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_Columns_descriptor,
        new String[] { "Columns", });
    // ColumnInfo is index 20, the last position. Appending a message to the data would need a
    // lookup at 21 after it.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ColumnInfo_descriptor =
      getDescriptor().getMessageTypes().get(20);
    // Nine names, read in order. Position 3, for example, is Length, so a bound class needs
    // getLength.
    internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ColumnInfo_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ColumnInfo_descriptor,
        new String[] { "Name", "DatabaseType", "HasLength", "Length", "HasPrecisionScale", "Precision", "Scale", "HasNullable", "Nullable", });
    // OpenRequest and ListTableRequest name their accessors otherwise: tables of their own names, field by field.
    openRequestDescriptor = internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_OpenRequest_descriptor;
    // Builds a second table over the same OpenRequest Descriptor object, again with twelve names,
    // so the positional pairing with fields and oneofs keeps the same length. Getters are resolved
    // by these names once ensureFieldAccessorsInitialized runs, so any classes bound to this table
    // must expose methods under exactly these names.
    openRequestFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(openRequestDescriptor,
        new String[] { "Config", "SchemaName", "TableName", "Location", "Condition", "BatchSize", "Delimiter", "Encoding", "InsertOption", "UpdateOption", "MergeOption", "Option", });
    // Points at the ListTableRequest Descriptor fetched at index 15, so both ListTableRequest
    // tables describe the same fields.
    listTableRequestDescriptor = internal_static_com_zalmeto_aperturedatastudio_jdbc_greenplum_gpss_api_ListTableRequest_descriptor;
    // Two names, one per position, as in the first ListTableRequest table. A class bound here must
    // provide accessors named after Location and Schema.
    listTableRequestFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(listTableRequestDescriptor,
        new String[] { "Location", "Schema", });
    // The result is discarded; the call only touches the dependency class so its descriptor is
    // initialised. It already ran while the array for internalBuildGeneratedFileFrom was built, so
    // here it just returns the descriptor that class holds.
    EmptyProto.getDescriptor();
    // Discarded for the same reason, for the Struct descriptor class.
    StructProto.getDescriptor();
    // Last statement of the initializer. Once it completes, every field above is set, and the
    // JVM's class initialisation lock makes those values visible to every thread that later uses
    // the class.
    TimestampProto.getDescriptor();
  }
}
