/*
 * Holds the native metadata model of a REST-backed database and moves it between three forms: XML
 * persistence, a JSON description, and in-memory packages and tables.
 * initializeNativeMetaDataWithAdditiveOption builds the model by trying an OData sniff, a JSDO
 * loader, an OpenAPI schema parser and finally a generic REST loader in turn, and records in
 * restSyntax which syntax succeeded. The persist and parse methods write and read matching
 * attributes and elements, so restSyntax, pagingInfo, the authentication definitions and the UI
 * options survive a round trip. After loading, postInitialize can add an internal configuration
 * table, and schemaCompletedAction writes the renderToJSON output to a project file.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Environment;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativeDatabase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthenticationModel;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.JsonPrinter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataPackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.OpenApiLoader;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.schematool.SchemaToolSchema;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.JsonEncoder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.DatabaseSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.RoutineRow;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.lib.FileStore;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.lib.RowIterator;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyHelper;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.util.annotation.Reviewed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class MetaDatabase extends NativeDatabase implements RestLoaderSupport
{

  /**
   * Written as #version by renderToJSON only when non-empty; it is set through setDatabaseVersion.
   */
  protected String databaseVersion;
  /**
   * Defaults to RESTY. Only a non-RESTY value is written to XML and JSON, and parsing resets it to
   * RESTY when the attribute is absent or unknown, so the default round-trips as an absent value.
   */
  private ApiType restSyntax = ApiType.RESTY;
  /**
   * Read by PatternRenamer when it is initialized for this database; null leaves table and column
   * names unchanged.
   */
  private Pattern renamePattern;
  /**
   * Null unless set through setPagingInfo or read from the XML attributes by PaginationConfig;
   * while it is null, nothing paging-related is persisted or rendered.
   */
  private RestPaging pagingInfo;

  public static final String REAUTHENTICATION_ELEMENT = "Reauthentication";
  public static final String AUTHENTICATION_ELEMENT = "Authentication";
  /**
   * Either definition may be null, and its XML element and JSON array are then omitted. After a
   * successful metadata load, both are replaced with the values from the session.
   */
  protected AuthDefinition customAuthInfo;
  protected AuthDefinition customReauthInfo;
  /**
   * Created lazily by setUIOptionsInfo as a case-insensitive TreeMap, so it stays null until an
   * option is added and readers must check for null.
   */
  protected Map<String, UiOption> uiOptionsInfo = null;
  public static final String AUTOREST_NAMESPACE = "http://datadirect.com/cloud/native/autorest";
  public static final String PREFIX = "r";
  public static final String MANDATORY_KEYWORD = "mandatory";
  public static final String CONFIGURATION_TABLE = "_CONFIGURATION";
  /**
   * Null until updateDBObjects runs; each run replaces it with a new list of qualified routine
   * names, which renderToJSON writes under #routines.
   */
  List<String> metadataProcedures = null;
  protected AuthenticationModel authModel;

  protected String description;

  public MetaDatabase (DatabaseInfo dbInfo, Environment env, PropertySet props)
  {
    super(dbInfo, env, props);
  }

  @Override
  protected MetadataPackage createNativePackage ()
  {
    return new MetaPackage(this);
  }

  @Override
  protected void persistNativeElements (XMLStreamWriter writer) throws XMLStreamException
  {
    // The superclass elements are written first, then authentication, reauthentication and UI
    // options; parseCustomElement recognises each of these by element name.
    super.persistNativeElements(writer);

    persistCustomAuthData(writer);

    // Options are written in the map's case-insensitive name order.
    if (uiOptionsInfo != null && !uiOptionsInfo.isEmpty()) {
      for (UiOption option : uiOptionsInfo.values()) {
        option.writeXml(writer);
      }
    }
  }

  /**
   * Each definition is wrapped in its own Authentication or Reauthentication element, and
   * parseCustomElement reads it back through AuthDefinition.readFrom.
   */
  protected void persistCustomAuthData (XMLStreamWriter writer) throws XMLStreamException
  {
    if (customAuthInfo != null) {
      writer.writeStartElement(AUTHENTICATION_ELEMENT);
      customAuthInfo.persist(writer);
      writer.writeEndElement();
    }
    if (customReauthInfo != null) {
      writer.writeStartElement(REAUTHENTICATION_ELEMENT);
      customReauthInfo.persist(writer);
      writer.writeEndElement();
    }
  }

  @Override
  protected void persistNativeAttributes (XMLStreamWriter writer) throws XMLStreamException
  {
    super.persistNativeAttributes(writer);
    // we always include the namespace declaration
    writer.writeNamespace(PREFIX, AUTOREST_NAMESPACE);
    // Paging settings are written as attributes of the same element, where PaginationConfig.read
    // in parseNativeAttributes reads them back.
    if (pagingInfo != null) {
      pagingInfo.persist(writer);
    }
    if (restSyntax != ApiType.RESTY) {
      writer.writeAttribute("restSyntax", restSyntax.toString());
    }
  }

  @Override
  public void parseNativeAttributes (final XMLStreamReader streamReader) throws XMLStreamException
  {
    super.parseNativeAttributes(streamReader);
    // A null result means no paging attributes were found, and pagingInfo then keeps its previous
    // value.
    PaginationConfig.Settings config = PaginationConfig.read(streamReader);
    if (config != null) {
      pagingInfo = new RestPaging(config);
    }
    String restSyntaxVer = streamReader.getAttributeValue(null, "restSyntax");
    // Reset first so that a missing or unrecognised restSyntax value yields RESTY; a value equal
    // to a constant's toString in any letter case selects that constant.
    setRestSyntax(ApiType.RESTY);
    for (ApiType type : ApiType.values()) {
      if (type.toString().equalsIgnoreCase(restSyntaxVer)) {
        setRestSyntax(type);
        break;
      }
    }
  }

  @Override
  protected boolean parseCustomElement (final XMLStreamReader r) throws XMLStreamException
  {
    // Elements the superclass handles are claimed first; a false return tells the caller that the
    // element is unknown here as well.
    if (super.parseCustomElement(r))
      return true;

    if (r.getLocalName().equals(AUTHENTICATION_ELEMENT)) {
      customAuthInfo = AuthDefinition.readFrom(r);
      return true;
    }
    else if (r.getLocalName().contentEquals(REAUTHENTICATION_ELEMENT)) {
      customReauthInfo = AuthDefinition.readFrom(r);
      return true;
    }
    else if (r.getLocalName().contentEquals("UIOption")) {
      // The option is keyed by uiOption.getName() after reading, so a later option with the same
      // name in any letter case replaces an earlier one.
      UiOption uiOption = new UiOption(r.getAttributeValue(null, "name"));
      uiOption.readXml(r);
      setUIOptionsInfo(uiOption.getName(), uiOption);
      return true;
    }
    return false;
  }

  @Override
  public void initializeNativeMetaData (Request options)
  {
    // Runs a full load, not an additive one.
    initializeNativeMetaDataWithAdditiveOption(options, false);
  }

  @Override
  protected void initializeNativeMetaDataWithAdditiveOption (Request options, boolean addObjectsOnly)
  {
    // The context must be a PxRestSession; any other context fails here with a ClassCastException.
    URI uri = ((PxRestSession) options).getRESTConfigUri();

    ScannerConfig scannerSettings = ((PxRestSession) options).getScanSettings();

    // Stays null when the OData sniff succeeds, when there is no URI, or when readSchema returns
    // null; in each of these cases the JSDO and OpenAPI stages are skipped.
    JsonNode schemaBuffer = null;
    if (logBuilder.isFineLoggable()) {
      logBuilder.startLogMessage();
      if (uri != null) {
        logBuilder.addLogPair("uri", uri.toString());
      }
      logBuilder.log(Level.FINE, "init-add");
    }

    // Each later stage runs only while done is still false, so the first loader that accepts the
    // source wins; success here leaves restSyntax unchanged.
    boolean done = new ODataMetadataParser(this).sniff(options, uri);

    OpenApiLoader parser = null;
    if (!done && uri != null) {
      parser = new OpenApiLoader();
      try {
        schemaBuffer = parser.readSchema(options, uri.toString());
      }
      catch (IOException e) {
        throw ApiException.wrap(e);
      }
    }

    if (!done && schemaBuffer != null) {
      // JSDO is tried before the generic OpenAPI parser, so a schema that both could read is
      // treated as DSO.
      done = new JsdoSchemaLoader(this).initialize(options, scannerSettings, uri, schemaBuffer);
      if (done) {
        restSyntax = ApiType.DSO;
      }
    }

    if (!done && schemaBuffer != null) {
      done = new SchemaParser(this).parse(options, scannerSettings, uri, schemaBuffer);
      if (done) {
        restSyntax = ApiType.OPENAPI;
      }
    }

    if (!done) {
      // This is the last resort. When no URI was given it receives a null parser and a null
      // schema, and subclasses can supply their own loader through createRestLoader.
      RestLoader loader = createRestLoader();
      done = loader.initialize(options, scannerSettings, parser, schemaBuffer);
    }

    // Error 9809 is raised with the URI, which may be null, when no loader accepted the source.
    if (!done)
      throw ApiException.create(9809, new Object[]{uri});

    // Runs only after a successful load; the authentication model and definitions are then taken
    // from the session and replace any that were read from XML.
    options.loadDynamicNativeMetaData();
    authModel = options.getAuthenticationModel();
    customAuthInfo = ((PxRestSession) options).getAuthInfo();
    customReauthInfo = ((PxRestSession) options).getReauthInfo();
  }

  protected RestLoader createRestLoader ()
  {
    return new RestLoader(this);
  }

  public byte[] serialize (final Request options, final ScannerConfig scannerSettings)
  {
    final JsonNode nativeData = renderToJSON(scannerSettings);
    // PrettyPrint selects indented output through JsonPrinter; otherwise the compact JsonEncoder
    // bytes are returned.
    if (!options.getConfigOptions().getBoolean("PrettyPrint")) {
      return JsonEncoder.encode(nativeData);
    }
    else {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      JsonPrinter.print(bos, nativeData, -1);
      return bos.toByteArray();
    }
  }

  @Override
  public void postInitialize (final Request options, final ArrayList<SchemaToolSchema> schemas)
  {
    // Runs before the superclass step, so the internal configuration table, when enabled, already
    // exists in the default schema.
    createConfigurationTable();
    super.postInitialize(options, schemas);
  }

  /**
   * This method allows a data store to persist any custom files once loading has completed.
   *
   * @param options Current context containing the configuration options
   */
  @Override
  public void schemaCompletedAction (final Request options)
  {
    final FileStore fileStore = ProjectContext.current().getFileStore();
    if (fileStore.isEnabled()) {
      final byte[] nativeData = serialize(options, ((PxRestSession) options).getScanSettings());

      // The file is named after the project, so project Sales gives Sales.rest. A non-versioned
      // store passes overwrite=true, which replaces the file without comparison or backup.
      writeToFile(fileStore, ProjectContext.getProjectName() + ".rest", nativeData, !fileStore.isVersioned());
    }
  }

  public JsonNode renderToJSON (ScannerConfig scannerSettings)
  {
    // Keys are added in a fixed order: description, paging, authentication, reauthentication,
    // host, version, syntax, delay, options, HTTP actions, one entry per table, and finally
    // #routines.
    final ObjectNode result = StringUtils.JSON_MAPPER.createObjectNode();
    if (description != null)
      result.put("#description", description);
    if (getPagingInfo() != null)
      getPagingInfo().writeJson(result, null);
    if (customAuthInfo != null) {
      ArrayNode authArray = StringUtils.JSON_MAPPER.createArrayNode();
      customAuthInfo.appendTo(authArray);
      result.set("#authentication", authArray);
    }
    if (customReauthInfo != null) {
      ArrayNode authArray = StringUtils.JSON_MAPPER.createArrayNode();
      customReauthInfo.appendTo(authArray);
      result.set("#reauthentication", authArray);
    }
    if (!StringUtils.isNullOrEmpty(hostName))
      result.put("#hostname", hostName);
    if (!StringUtils.isNullOrEmpty(databaseVersion))
      result.put("#version", databaseVersion);
    // This matches persistNativeAttributes: the RESTY default is left implicit.
    if (restSyntax != ApiType.RESTY)
      result.put("#syntax", restSyntax.toString());
    // A negative fixedDelay counts as unset and is omitted.
    if (fixedDelay >= 0)
      result.put("#fixeddelay", fixedDelay);
    if (uiOptionsInfo != null && !uiOptionsInfo.isEmpty()) {
      ObjectNode uiOptionsNode = StringUtils.JSON_MAPPER.createObjectNode();
      for (final UiOption uiOption : uiOptionsInfo.values()) {
        uiOption.writeJson(uiOptionsNode);
      }
      result.set("#options", uiOptionsNode);
    }
    // The #http array is attached before it is filled, so it appears even when no action falls
    // within any operation range.
    if (actionMap != null) {
      ArrayNode httpNode = StringUtils.JSON_MAPPER.createArrayNode();
      result.set("#http", httpNode);
      renderActionMap(httpNode);
    }
    // Every package is cast to MetaPackage and every table to JsonTable; tables with no fields are
    // not written.
    for (int i = 0; i < getPackageCount(); i++) {
      MetaPackage mp = (MetaPackage) getPackage(i);
      for (int j = 0; j < mp.getTableCount(); j++) {
        JsonTable mt = (JsonTable) mp.getTable(j);
        if (mt.getFieldCount() > 0)
          mt.writeJson(result, scannerSettings);
      }
    }

    if (metadataProcedures != null && !metadataProcedures.isEmpty()) {
      ArrayNode routineArray = StringUtils.JSON_MAPPER.createArrayNode();
      result.set("#routines", routineArray);
      metadataProcedures.forEach(routine -> routineArray.add(routine));
    }
    return result;
  }

  private void renderActionMap (final ArrayNode httpNode)
  {
    // Action map keys pack the operation and the HTTP code as ordinal*1000+code. For example, for
    // an operation with ordinal 2, key 2404 falls in [2000, 3000) and is rendered with #code 404.
    // Output is grouped by operation ordinal, and keys that fall outside every range are not
    // rendered.
    for (RequestType operation : RequestType.values()) {
      for (Map.Entry<Integer, List<RestAction>> entry : this.actionMap.entrySet()) {
        if (entry.getKey() >= (operation.ordinal() * 1000) &&
            entry.getKey() < ((operation.ordinal() + 1) * 1000)) {
          for (RestAction ba : entry.getValue()) {
            httpNode.add(renderActionNode(ba, entry.getKey(), operation));
          }
        }
      }
    }
  }

  /**
   * Builds one #http entry; #match and #message are omitted when the action has none.
   */
  private JsonNode renderActionNode (final RestAction ba, int code, RequestType operation)
  {
    ObjectNode result = StringUtils.JSON_MAPPER.createObjectNode();
    result.put("#code", code % 1000);
    result.put("#operation", operation.toString());
    result.put("#action", ba.getActionType().toString());
    String match = ba.getMatch();
    if (match != null)
      result.put("#match", match);
    String message = ba.getMessage();
    if (message != null)
      result.put("#message", message);
    return result;
  }

  @Reviewed(
      author = "jdoe",
      reviewer = "jdoe",
      date = "2022-11-15",
      reason = "80:not-web-page")
  protected void writeToFile (final FileStore fileStore, final String fileName, final byte[] nativeData, boolean overwrite)
  {
    // Check if a file with the same name exists
    if (!overwrite && fileStore.exists(fileName)) {
      // Reached only when overwrite is false and the file exists. The persist mode comes from the
      // connection properties, and any mode other than ForceNew, in any letter case, takes the
      // compare-and-backup path.
      String persistAction = PropertyHelper.getPersistMode(ProjectContext.current().getConnection().getProperties());
      // If we are not forcing new files, check if the content has changed
      if (!persistAction.equalsIgnoreCase("ForceNew")) {
        // If the existing file contents are the same as what we have then there is no point in
        // saving again
        try (InputStream input = fileStore.getInputStream(fileName)) {
          // Reads the whole stored file so it can be compared byte for byte with the new content.
          byte[] existing = StringUtils.readFully(input, null);
          // strip a leading UTF-8 BOM so that we can compare to see if the content has changed
          if (existing.length >= 3 && existing[0] == (byte) 0xEF && existing[1] == (byte) 0xBB && existing[2] == (byte) 0xBF) {
            // get rid of the BOM;
            byte[] temp = new byte[existing.length - 3];
            // For example, a 10-byte file that starts with a BOM becomes its last 7 bytes, so a
            // file that differs from nativeData only by the BOM counts as unchanged.
            System.arraycopy(existing, 3, temp, 0, temp.length);
            existing = temp;
          }
          if (Arrays.equals(existing, nativeData)) {
            // Contents are the same; do not save
            return;
          }
        }
        catch (IOException e) {
          throw ApiException.wrap(e);
        }
        // Back up the existing file
        String backupName = ProjectContext.getProjectName() + ".rest.bak";
        // Any previous backup is discarded first. The backup name comes from the project name
        // rather than from fileName, so every fileName shares the same backup.
        fileStore.delete(backupName);
        fileStore.rename(fileName, backupName);
      }
      else {
        // Always force-write new files
        fileStore.delete(fileName);
      }
    }

    // Reached for new files, overwrites, changed content and the ForceNew path; I/O failures are
    // rethrown as ApiException.
    try (OutputStream out = fileStore.openOutputStream(fileName, 0)) {
      out.write(nativeData);
    }
    catch (IOException e) {
      throw ApiException.wrap(e);
    }
  }

  private void createConfigurationTable ()
  {
    // Without ShowInternalTables nothing is added, so the _CONFIGURATION table exists only when
    // that option is on.
    if (!nativeOptions.getBoolean("ShowInternalTables")) {
      return;
    }

    // The default schema is created on demand and is marked default only when no other package
    // exists yet.
    MetaPackage defaultSchema = (MetaPackage) getPackage(getDefaultSchema());
    if (defaultSchema == null) {
      defaultSchema = new MetaPackage(this);
      defaultSchema.setName(getDefaultSchema());
      defaultSchema.setDefault(getPackageCount() == 0);
      addPackage(defaultSchema);
    }

    // Checked first so that repeated calls do not add a second configuration table; the column
    // descriptor gives an integer key ID and a longvarchar CONTENT.
    JsonTable configurationTable = (JsonTable) defaultSchema.findTable(CONFIGURATION_TABLE);
    if (configurationTable == null) {
      ObjectNode colDesc = StringUtils.JSON_MAPPER.createObjectNode();
      colDesc.put("ID", "integer,#key");
      colDesc.put("CONTENT", "longvarchar");
      defaultSchema.addTable(new JsonTable(defaultSchema, CONFIGURATION_TABLE, colDesc, null));
    }
  }

  /**
   * Name used for the default package by getOrCreatePackage and createConfigurationTable.
   */
  protected abstract String getDefaultSchema ();

  @Override
  public List<String> getMetadataProcedures ()
  {
    return metadataProcedures;
  }

  MetaPackage getOrCreatePackage (ArrayList<MetadataPackage> packages, boolean firstParam)
  {
    return getOrCreatePackage(packages, getDefaultSchema(), firstParam);
  }

  /**
   * Name matching is exact and case-sensitive. When no package matches, firstParam false returns
   * null; otherwise a new package is appended and marked default only if the list was empty, so
   * the first package created into an empty list becomes the default.
   */
  MetaPackage getOrCreatePackage (ArrayList<MetadataPackage> packages, String name, boolean firstParam)
  {
    for (MetadataPackage pkg : packages) {
      if (pkg.getName().equals(name))
        return (MetaPackage) pkg;
    }
    if (!firstParam)
      return null;
    MetaPackage result = new MetaPackage(this);
    result.setName(name);
    if (packages.isEmpty())
      result.setDefault(true);
    packages.add(result);

    return result;
  }

  void setDatabaseVersion (final String version)
  {
    this.databaseVersion = version;
  }

  void setPagingInfo (final RestPaging pagingInfo)
  {
    this.pagingInfo = pagingInfo;
  }

  public RestPaging getPagingInfo ()
  {
    return pagingInfo;
  }

  @Override
  public String getRowIdColumnName ()
  {
    // No row-id column is reported for these tables.
    return null;
  }

  public void setRenamePattern (Pattern renamePattern)
  {
    this.renamePattern = renamePattern;
  }

  public Pattern getRenamePattern ()
  {
    return renamePattern;
  }

  public ApiType getRestSyntax ()
  {
    return restSyntax;
  }

  public void setRestSyntax (ApiType syntax)
  {
    restSyntax = syntax;
  }

  public void setDescription (String description)
  {
    this.description = description;
  }

  public String getDescription ()
  {
    return this.description;
  }

  public AuthenticationModel getAuthModel ()
  {
    return this.authModel;
  }

  public AuthDefinition getCustomAuthInfo ()
  {
    return customAuthInfo;
  }

  public AuthDefinition getCustomReauthInfo ()
  {
    return customReauthInfo;
  }

  public UiOption getUIOptionsInfo (final String name)
  {
    return uiOptionsInfo == null ? null : uiOptionsInfo.get(name);
  }

  public void setUIOptionsInfo (final String name, final UiOption uiOptionsInfo)
  {
    if (this.uiOptionsInfo == null) {
      // With case-insensitive keys, "Timeout" and "timeout" share one entry, the later put
      // replaces the earlier, and values iterate in this sorted order.
      this.uiOptionsInfo = new TreeMap<String, UiOption>(String.CASE_INSENSITIVE_ORDER);
    }
    this.uiOptionsInfo.put(name, uiOptionsInfo);
  }

  @Override
  public void updateDBObjects (final DatabaseSession oDBC)
  {
    RowIterator rs = oDBC.getMetadataRows(24, true);
    // Each call starts a new list, so earlier results are discarded rather than merged.
    this.metadataProcedures = new LinkedList<>();
    // With the base implementation this is null and every row is skipped, so metadataProcedures
    // stays empty unless a subclass supplies names.
    List<String> blackListRoutings = getStaticDefinedRoutineNames();
    while (rs.hasNext()) {
      RoutineRow row = (RoutineRow) rs.next();
      String schema = row.getSchemaInfo().name;

      Character catalogSchemaSeparator = getCatalogSchemaSeparator();

      if (catalogSchemaSeparator != null) {
        // Only the text after the first separator is kept: with '.', the schema "cat.PUBLIC"
        // becomes "PUBLIC". A name without the separator is used as is.
        int i = schema.indexOf(catalogSchemaSeparator.charValue());
        if (i > -1) {
          schema = schema.substring(i + 1);
        }
      }
      // System schemas are excluded in any letter case.
      if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema) ||
          "SYSTEM_LOBS".equalsIgnoreCase(schema))
        continue;
      // routines are only listed when a list of statically defined ones is available
      if (blackListRoutings == null || blackListRoutings.contains(row.getRoutineInfo().name)) {
        continue;
      }
      // Stored as the row's qualified name, which renderToJSON writes under #routines.
      this.metadataProcedures.add(row.getQualifiedName());
    }
  }

  /**
   * Subclasses return the statically defined routine names; a listed routine is excluded, and a
   * null list excludes every routine.
   */
  protected List<String> getStaticDefinedRoutineNames ()
  {
    return null;
  }

}
