/*
 * Builds the table metadata for a REST data source from a JSON configuration object and from
 * sampling live endpoints. `initialize` reads the top-level "#" settings (hostname,
 * authentication, HTTP error rules, UI options, routines). It then turns the schema into packages
 * of `RestTable` objects and collects a `SampleInfo` for every table that declares no fields, plus
 * the optional Sample connection option. Each sample is scanned by the shared `SampleScanner`, and
 * `sampleEndpoint` merges the scan into columns through `spliceColumnsFromScan` and the
 * normalization-hint methods. The failure counters and `lastSample` are instance state that
 * carries across all `sampleEndpoint` calls on one loader, so sampling failures are judged against
 * the whole run.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.ddtek.portal.api.LoggerAPI;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ProfileBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorAction;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpFailure;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.SampleResult;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.CollectionKind;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaLoader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.NormalizeMode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr.Endpoint;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.show.DurationFormat;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.profiles.jira.JiraSchemaProfile;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.SampleScanner;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanResult;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanSettings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RestLoader
  implements ProfileNode, SampleSource
{
  /**
   * Metadata target that receives every setting, package and table this loader produces.
   */
  protected final RestDatabase database;
  /**
   * One scanner is reused for every endpoint, so its status code and message always describe the
   * most recent scan.
   */
  protected final SampleScanner sampler = new SampleScanner();
  /**
   * Failed samples counted across all `sampleEndpoint` calls on this loader; compared with
   * `sampleTotal` and the tolerance.
   */
  private int failureCount = 0;
  /**
   * Number of samples left after the Table filter in `initialize`; when every one of them fails,
   * sampling aborts with error 9829.
   */
  private int sampleTotal = 0;
  /**
   * Read from the SamplingFailureTolerance option; a value of -1 disables the tolerance check,
   * leaving only the all-failed check.
   */
  private int samplingFailureTolerance;
  /**
   * Most recent sample outcome; the finally block of `sampleEndpoint` publishes it into the
   * database's shared sample results.
   */
  private SampleResult lastSample = null;
  
  public RestLoader(RestDatabase database)
  {
    this.database = database;
  }
  
  /**
   * Profile names mapped to the `ProfileBase` classes handed to `MetaLoader.load` when a profile
   * URI is configured.
   */
  private static final Map<String, Class<? extends ProfileBase>> profileClasses = new HashMap();
  
  static{
    profileClasses.put("JiraSchema", JiraSchemaProfile.class);
  }
  
  /**
   * Order matters here: auth info and HTTP rules are read first, then the profile is loaded (after
   * authenticating), then schema packages are built, then authentication runs again if still
   * pending before any sample is fetched. The method returns true on every path that does not
   * throw. `object` may be null; in that case only a default package is produced.
   */
  boolean initialize(ConnectionContext cc, ScanSettings settings, MetaLoader loader, JsonNode object)
  {
    ErrorContext eh = cc.errorContext;
    // The MetaMap is created lazily and only once per connection context.
    if (cc.getMetaMap() == null) {
      cc.setMetaMap(new MetaMap(cc, database));
    }
    samplingFailureTolerance = cc.getOptions().getInt("SamplingFailureTolerance");
    String hostname = null;
    URI profileUri = ((RestConnectionContext)cc).getRESTConfigUri();
    String sampleUrl = cc.getConfigOptions().getString("Sample");
    String sampleTable = cc.getConfigOptions().getString("Table");
    SampleInfo sampleInfo = null;
    // The Sample option names one extra URL to scan. When it is present, Table becomes that
    // sample's name and `sampleTable` is cleared, so the Table filter below keeps every sample.
    // Without Sample, Table filters the schema samples down to one table.
    if (sampleUrl != null) {
      String jsonRoot = cc.getConfigOptions().getString("JSONRoot");
      try {
        sampleInfo = new SampleInfo(sampleTable, sampleUrl, HttpMethod.GET, CoreUtils.isEmpty(jsonRoot) ? null : jsonRoot);
        sampleTable = null;
        String sampleScheme = sampleInfo.getUri().getScheme();
        // With cloud persistence enabled, a sample URI with no scheme or a file/res scheme is
        // refused with code 9818; a malformed URI fails with code 9805.
        if ((cc.isCloudDbPersistenceEnabled()) && ((CoreUtils.isEmpty(sampleScheme)) || (sampleScheme.equals("file")) || (sampleScheme.equals("res"))))
        {
          throw DriverExceptions.forCode(9818);
        }
      } catch (URISyntaxException e) {
        throw DriverExceptions.wrapWithCode(eh, e, 9805);
      }
    }
    // `readCustomAuthInfo` dereferences its node, so it only runs when a configuration object
    // exists.
    if (object != null) {
      readCustomAuthInfo(object, (RestConnectionContext)cc);
    }

    // A "#http" array becomes the per-status error action map; a non-array value is ignored.
    JsonNode httpRoot = JsonUtil.getNode(object, "#http");
    if ((httpRoot != null) && (httpRoot.isArray()))
    {
      loadActions(httpRoot);
    }
    // Profile branch: auth properties and the hostname base URI are applied before authenticating,
    // so the health check and profile load use them.
    if (profileUri != null) {
      try {
        loadAuthenticationDynamicProperties(cc, object);
        hostname = JsonUtil.getString(object, "#hostname");
        if (!CoreUtils.isEmpty(hostname)) {
          database.setBaseURI(hostname);
        }
        if (cc.getAuthenticationModel().authenticationPending()) {
          cc.getAuthenticationModel().authenticate(cc);
          cc.doHealthCheck();
        }
        loader.load(cc, database, profileUri.toString(), object, profileClasses);
      } catch (IOException e) {
        throw DriverExceptions.wrap(e);
      }
    }
    // Tables live under "#schema" when present; otherwise the whole object is the schema and its
    // "#" keys are skipped while building tables.
    JsonNode schema = object;
    if ((object != null) && (object.has("#schema")))
    {
      schema = object.get("#schema");
    }
    // Runs when the profile branch did not produce a hostname: there was no profile URI, or it had
    // no "#hostname". In the second case auth properties are loaded a second time.
    if (hostname == null) {
      hostname = JsonUtil.getString(object, "#hostname");
      if (!CoreUtils.isEmpty(hostname)) {
        database.setBaseURI(hostname);
      }
      loadAuthenticationDynamicProperties(cc, object);
    }
    setConfigAttributes(object, eh);
    // Each "#options" entry becomes a `UIOption` stored under its parsed name; a non-object value
    // is ignored.
    JsonNode options = JsonUtil.getNode(object, "#options");
    if ((options != null) && (options.isObject()))
    {
      Iterator<Map.Entry<String, JsonNode>> iterator = ((ObjectNode)options).fields();
      while (iterator.hasNext()) {
        Map.Entry<String, JsonNode> entry = (Map.Entry)iterator.next();
        UIOption option = new UIOption(entry.getKey());
        option.parse(entry.getValue());
        database.setUIOptionsInfo(option.getName(), option);
      }
    }
    // Only textual routine names are kept. The list is created on the first one, so it stays null
    // when there are none.
    JsonNode routines = JsonUtil.getNode(object, "#routines");
    if ((routines != null) && (routines.isArray()))
    {
      for (int i = 0; i < routines.size(); i++)
      {
        if (routines.get(i).isTextual())
        {
          if (database.routineNames == null)
          {
            database.routineNames = new LinkedList();
          }
          database.routineNames.add(routines.get(i).asText());
        }
      }
    }
    if (eh.isFineLoggable()) {
      eh.startLogMessage();
      if (hostname != null) {
        eh.addLogPair("hostname", hostname);
      }
      eh.log(Level.FINE, "RestLoader.initialize");
    }
    // Collects schema tables that have no declared fields and so must be sampled; the Sample
    // option entry is appended after them.
    List<SampleInfo> allSamples = new ArrayList();
    ArrayList<MetaItem> newPackages;
    if (object == null) {
      newPackages = new ArrayList();
    } else {
      // A configuration object must yield a non-empty JSON object schema; otherwise code 9819 is
      // raised before any package is built.
      if ((schema == null) || (!schema.isObject()) || (schema.size() == 0)) {
        throw DriverExceptions.forCode(9819);
      }
      // Paging settings are read once from the top-level object and shared by every table built
      // from this schema.
      database.setPagingInfo(new PagingInfo(null, object));
      newPackages = buildPackages(cc, schema, database.getDefaultSchema(), database.getPagingInfo(), allSamples);
    }
    if (sampleInfo != null) {
      allSamples.add(sampleInfo);
    }
    // Authenticates again in case the profile branch did not run, so sampling requests carry
    // credentials.
    if (cc.getAuthenticationModel().authenticationPending()) {
      cc.getAuthenticationModel().authenticate(cc);
      cc.doHealthCheck();
    }
    // With Table set, only the sample of that exact name survives; for example Table=orders keeps
    // the entry named "orders" and drops all others.
    Iterator<SampleInfo> iter = allSamples.iterator();
    while (iter.hasNext()) {
      SampleInfo si = iter.next();
      if ((sampleTable != null) && (!sampleTable.isEmpty()) && (!sampleTable.equals(si.getName()))) {
        iter.remove();
      }
    }
    // Set after filtering, so the all-failed check in `sampleEndpoint` counts only samples
    // actually attempted.
    sampleTotal = allSamples.size();
    for (SampleInfo toSample : allSamples) {
      sampleEndpoint(cc, schema, database.getDefaultSchema(), toSample, settings, eh, newPackages);
    }
    // Guarantees at least one package: an empty result gets a default package named after the
    // database's default schema.
    if ((newPackages == null) || (newPackages.isEmpty())) {
      String schemaName = database.getDefaultSchema();
      MetaPackage defaultPkg = new MetaPackage(database);
      defaultPkg.setName(schemaName);
      defaultPkg.setDefault(true);
      newPackages.add(defaultPkg);
    }
    database.setPackages(newPackages);
    return true;
  }
  
  /**
   * Copies optional top-level attributes into the database: description, version, syntax, fixed
   * retry delay and rename pattern. An unknown syntax falls back to RESTY, a fixed delay below -1
   * is ignored, and an invalid rename regex is skipped silently. The resulting values are logged
   * at FINE.
   */
  protected void setConfigAttributes(JsonNode object, LoggerAPI eh)
  {
    String description = JsonUtil.getString(object, "#description");
    if (!CoreUtils.isEmpty(description)) {
      database.setDescription(description);
    }
    String version = JsonUtil.getString(object, "#version");
    if (!CoreUtils.isEmpty(version)) {
      database.setDatabaseVersion(version);
    }
    String syntax = JsonUtil.getString(object, "#syntax");
    if (!CoreUtils.isEmpty(syntax)) {
      try {
        // The name is upper-cased before lookup, so "resty" resolves to RESTY.
        database.setRestSyntax(RestSyntax.valueOf(syntax.toUpperCase()));
      } catch (IllegalArgumentException e) {
        database.setRestSyntax(RestSyntax.RESTY);
      }
    }
    Integer fixedDelay = JsonUtil.getInteger(object, "#fixeddelay");
    // -1 is accepted; smaller values such as -5 leave the database default in place.
    if ((fixedDelay != null) && (fixedDelay.intValue() >= -1)) {
      database.setFixedRetryDelay(fixedDelay);
    }
    String renamePattern = JsonUtil.getString(object, "#rename");
    if (!CoreUtils.isEmpty(renamePattern)) {
      try
      {
        database.setRenamePattern(Pattern.compile(renamePattern));
      }
      catch (PatternSyntaxException ignored) {}
    }
    
    if (eh.isFineLoggable()) {
      eh.startLogMessage();
      if (description != null) {
        eh.addLogPair("description", description);
      }
      // Logged as given->resolved; for example an unknown "foo" is logged as "foo->RESTY", and a
      // missing syntax as the current value alone.
      eh.addLogPair("syntax", (syntax == null ? "" : syntax + "->") + database.getRestSyntax());
      if (version != null) {
        eh.addLogPair("version", version);
      }
      if (fixedDelay != null) {
        eh.addLogPair("fixeddelay", fixedDelay);
      }
      if (renamePattern != null) {
        eh.addLogPair("rename", renamePattern);
      }
      eh.log(Level.FINE, "RestLoader.initialize");
    }
  }
  
  /**
   * Parses "#authentication" and "#reauthentication" into `AuthInfo` objects on the target. A
   * reauthentication block without steps inherits the authentication steps, when that block
   * exists.
   */
  protected void readCustomAuthInfo(JsonNode val, AuthConfigurable configable) {
    JsonNode authenticationNode = val.get("#authentication");
    AuthInfo ad = null;
    AuthInfoParser authParser = new AuthInfoParser();
    if (authenticationNode != null) {
      ad = authParser.parse(authenticationNode);
      configable.setAuthInfo(ad);
    }
    JsonNode reauthenticationNode = val.get("#reauthentication");
    if (reauthenticationNode != null) {
      AuthInfo r = authParser.parse(reauthenticationNode);
      if (((r.getSteps() == null) || (r.getSteps().length == 0)) && (ad != null)) {
        r.setSteps(ad.getSteps());
      }
      configable.setReauthInfo(r);
    }
  }
  
  /**
   * Resolves the table, package and URI for one sample, scans the endpoint, records the outcome in
   * the shared sample results, and merges the scanned structure into the table's columns. On a
   * tolerated failure it returns without touching columns; past the tolerance it throws.
   */
  protected void sampleEndpoint(ConnectionContext cc, JsonNode meta, String defaultSchema, SampleInfo sample, ScanSettings settings, ErrorContext eh, ArrayList<MetaItem> packages)
  {
    URI sampleUri = sample.getUri();
    String tableName = sample.getName();
    // A URI without a table name is matched against schema "#path" entries first; only if none
    // matches is the sample's default table name used.
    if ((sampleUri != null) && (tableName == null)) {
      if (meta != null) {
        tableName = findTableUsingThisSampleURI(sampleUri, meta, cc);
      }
      if (tableName == null) {
        tableName = sample.getDefaultTableName();
      }
    }
    if ((tableName != null) && (eh.isFineLoggable())) {
      eh.startLogMessage();
      eh.addLogPair("tableName", tableName);
      eh.log(Level.FINE, "RestLoader.sample");
    }
    MetaPackage pkg = null;
    // A package is created on demand only when there is a URI to sample, so sampled tables always
    // have a package to land in.
    if ((tableName != null) || (sampleUri != null)) {
      pkg = findMetaPackageMatchingTableName(packages, tableName, defaultSchema, sampleUri != null);
    }
    ScanResult result = null;
    RestTable tbl = null;
    if (tableName != null) {
      tbl = findMetaObjectMatchingTableName(packages, tableName, defaultSchema);
    }
    HttpMethod action = sample.getMethod();
    // A known table with no sample URI is sampled through its last endpoint. For example
    // "items?limit=10&raw" becomes path "items" with pairs (limit, 10) and (raw, "").
    if ((tbl != null) && (sampleUri == null)) {
      try {
        Endpoint[] epa = tbl.getPaths();
        String apiUri = epa[(epa.length - 1)].getPath();
        action = epa[(epa.length - 1)].getMethod();
        List<NameValuePair> apiQuery = null;
        int queryIndex = apiUri.indexOf('?');
        if (queryIndex > -1) {
          String[] q = CoreUtils.split(apiUri.substring(queryIndex + 1), '&');
          apiUri = apiUri.substring(0, queryIndex);
          apiQuery = new LinkedList();
          for (String parm : q) {
            queryIndex = parm.indexOf('=');
            if (queryIndex == -1) {
              apiQuery.add(new BasicNameValuePair(parm, ""));
            } else {
              apiQuery.add(new BasicNameValuePair(parm.substring(0, queryIndex), parm.substring(queryIndex + 1)));
            }
          }
        }
        sampleUri = cc.getAugmentedServiceNameBuilder(apiUri, apiQuery, database).build();
        if (eh.isFineLoggable()) {
          eh.startLogMessage();
          eh.addLogPair("uri", sampleUri.toString());
          eh.log(Level.FINE, "RestLoader.assumed");
        }
      } catch (URISyntaxException e) {
        DriverExceptions.wrap(e);
      }
    }
    if (sampleUri != null) {
      try {
        long start = 0L;
        // The timing start is only captured when FINE logging with a table name; the duration log
        // relies on that.
        if ((tableName != null) && (eh.isFineLoggable())) {
          eh.startLogMessage();
          eh.addLogPair("uri", sampleUri.toString());
          eh.addLogPair("tableName", tableName);
          eh.log(Level.FINE, "RestLoader.sampling");
          start = System.currentTimeMillis();
        }
        result = sampler.scanSampleURI(cc, sample, tbl, settings);
        // Success is recorded with the scanner's own status and message.
        lastSample = new SampleResult(sampleUri.toString(), tableName, sampler.getStatusCode(), true, sampler.getMessage(), "");
        if (eh.isFineLoggable()) {
          long duration = System.currentTimeMillis() - start;
          eh.startLogMessage();
          eh.addLogPair("duration", DurationFormat.duration(duration));
          eh.log(Level.FINE, "RestLoader.sampled");
        }
      }
      catch (IOException|PhoenixException e) {
        // On failure the table is dropped from its package so it is not left without sampled
        // columns. Error -9612 is rethrown at once. An `HttpFailure` cause replaces the scanner's
        // status and message.
        int status = sampler.getStatusCode();
        String message = sampler.getMessage();
        if (pkg.findObject(tableName) != null) {
          pkg.removeObject(tableName);
        }
        if ((e instanceof PhoenixException)) {
          PhoenixException pe = (PhoenixException)e;
          if (pe.getErrorCode() == -9612) {
            throw pe;
          }
        }
        if (e.getCause() instanceof HttpFailure) {
          HttpFailure he = (HttpFailure)e.getCause();
          status = he.getStatusLine().getStatusCode();
          message = he.getMessage();
        }
        lastSample = new SampleResult(sampleUri.toString(), tableName, status, false, message, "");
        // Example: 5 samples with tolerance 2 means the third failure throws 9828. With tolerance
        // 0 the first failure throws 9827, unless it is the only sample; then 9829 fires first
        // because failureCount reaches sampleTotal.
        failureCount += 1;
        if (failureCount >= sampleTotal) {
          throw cc.getError().create(e, 9829, new Object[] { cc.getConfigOptions().getString("Config") });
        }
        if ((failureCount > samplingFailureTolerance) && (samplingFailureTolerance != -1)) {
          if (failureCount == 1) {
            throw cc.getError().create(e, 9827, new Object[] { sampleUri.toString() });
          }
          throw cc.getError().create(e, 9828, new Object[] { Integer.valueOf(samplingFailureTolerance), "SamplingFailureTolerance" });
        }
        // A tolerated failure skips table creation for this endpoint only; later samples still
        // run.
        return;
      }
      finally
      {
        // Runs on success and failure alike. The shared results map is locked while the entry
        // under this key is replaced by the newest outcome.
        if (lastSample != null) {
          Map<String, SampleResult> samples = database.getMetaDatabase().getSampleResults();
          synchronized (samples) {
            samples.remove(lastSample.getKey());
            samples.put(lastSample.getKey(), lastSample);
          }
        }
      }
    }
    RestTable sampledObject = null;
    if (sampleUri != null) {
      // Only URI-backed samples create or reuse a table; the scan result is then merged into it
      // and its summary copied onto the sample record.
      sampledObject = getOrCreateMetaObjectToSample(tableName, sample.getPath(), action, pkg, result, eh);
    }
    if (sampledObject != null) {
      updateMetaObject(result, sampledObject, eh);
      lastSample.setSampleSummary(sampledObject.getSampleSummary());
    }
  }
  
  /**
   * Reuses an existing table that already has fields. A matching table with no fields is removed
   * and rebuilt, inheriting its properties. A new table gets a single endpoint named "METHOD
   * path", with any result path appended, and takes the scan's sample details.
   */
  protected RestTable getOrCreateMetaObjectToSample(String tableName, String path, HttpMethod action, MetaPackage pkg, ScanResult result, ErrorContext eh) {
    String tblShortName = getTableName(tableName);
    RestTable profileTbl = null;
    if (pkg.findObject(tableName) != null) {
      profileTbl = (RestTable)pkg.findObject(tblShortName);
      if (profileTbl.getFields().isEmpty()) {
        pkg.removeObject(tblShortName);
      }
    }
    RestTable existingObj = pkg.getObjectCount() == 0 ? null : (RestTable)pkg.findObject(tblShortName);
    if (existingObj == null) {
      existingObj = new RestTable(pkg);
      existingObj.setName(tblShortName);
      if (profileTbl != null) {
        existingObj.setProperties(profileTbl.getProperties());
      }
      // The path is cut at the first '?' or '#'; for "/a?b#c", 2 and 4 versus length 6 gives 2, so
      // the endpoint becomes "GET /a".
      int x = leftmost(path.indexOf('?'), path.indexOf('#'), path.length());
      String p = x == path.length() ? path : path.substring(0, x);
      String name = action.toString() + ' ' + p;
      if (result.getPath() != null) {
        name = name + " " + result.getPath();
      }
      existingObj.setPaths(new Endpoint[] { new Endpoint(null, name, false) });
      existingObj.setSampleDetails(result.getSampleDetails());
      pkg.addObject(existingObj);
      if (eh.isFineLoggable()) {
        eh.startLogMessage();
        eh.addLogPair("path", name);
        eh.log(Level.FINE, "RestLoader.built");
      }
    }
    return existingObj;
  }
  
  /**
   * Chooses which scan nodes become top-level columns. For an array root, an object element
   * supplies its children; a nested array or collection element keeps the root as one column; a
   * scalar element becomes one column; an empty array supplies nothing. A map root is one column;
   * any other root supplies its children. Columns are refreshed before normalization hints are
   * set.
   */
  protected void updateMetaObject(ScanResult result, RestTable metaObject, ErrorContext eh) {
    metaObject.setChunked(result.getRoot().isChunked());
    Collection<ScanNode> rootOfScan = null;
    if (result.getRoot().isArray()) {
      ScanNode t = result.getRoot().getArrayElement(false);
      if (t == null) {
        rootOfScan = null;
      } else if ((t.isArray()) || (t.isCollection())) {
        rootOfScan = new LinkedList();
        rootOfScan.add(result.getRoot());
      } else if (t.isObject()) {
        rootOfScan = t.getChildren();
      } else {
        rootOfScan = new LinkedList();
        rootOfScan.add(t);
      }
    } else if (result.getRoot().isMap()) {
      rootOfScan = new LinkedList();
      rootOfScan.add(result.getRoot());
    } else {
      rootOfScan = result.getRoot().getChildren();
    }
    if (rootOfScan != null) {
      spliceColumnsFromScan(metaObject, rootOfScan);
    }
    if (eh.isFineLoggable()) {
      eh.startLogMessage();
      if (result.getRoot().isMap()) {
        eh.addLogPair("mapkey", result.getRoot().getKeyNode().toString());
      }
      eh.log(Level.FINE, "RestLoader.merged");
    }
    metaObject.refreshColumns();
    if (rootOfScan != null) {
      setNormalizationHint(metaObject, rootOfScan);
    }
  }
  
  /**
   * The package name is the sanitized prefix before the first dot, or the default schema. An exact
   * name match wins, otherwise the first case-insensitive match is used. With `create`, a missing
   * package is added as a default package.
   */
  private MetaPackage findMetaPackageMatchingTableName(ArrayList<MetaItem> packages, String tableName, String defaultSchema, boolean create) {
    String pkgName = null;
    pkgName = getPackageName(tableName);
    if (pkgName == null) {
      pkgName = defaultSchema;
    }
    MetaPackage pkg = null;
    MetaPackage pkgInsensitive = null;
    for (MetaItem i : packages) {
      if (i.getName().equals(pkgName)) {
        pkg = (MetaPackage)i;
        break;
      }
      if ((pkgInsensitive == null) && (i.getName().equalsIgnoreCase(pkgName))) {
        pkgInsensitive = (MetaPackage)i;
      }
    }
    if ((pkg == null) && (pkgInsensitive != null)) {
      pkg = pkgInsensitive;
    }
    if ((pkg == null) && (create)) {
      pkg = new MetaPackage(database);
      pkg.setName(pkgName);
      pkg.setDefault(true);
      packages.add(pkg);
    }
    return pkg;
  }
  
  /**
   * Splits at the first dot into package and table (no dot means the default schema) and matches
   * each exactly first, then case-insensitively. Returns null when the package is missing or
   * empty. The prefix is used raw here, not sanitized as in `getPackageName`.
   */
  private RestTable findMetaObjectMatchingTableName(ArrayList<MetaItem> packages, String tableName, String defaultSchema)
  {
    int index = tableName.indexOf('.');
    String tblName;
    String pkgName;
    if (index == -1) {
      tblName = tableName;
      pkgName = defaultSchema;
    } else {
      tblName = tableName.substring(index + 1);
      pkgName = tableName.substring(0, index);
    }
    MetaItem pi = null;
    MetaItem pii = null;
    RestTable tbl = null;
    for (MetaItem i : packages)
    {
      if (i.getName().equals(pkgName)) {
        pi = i;
        break;
      }
      if ((pii == null) && (i.getName().equalsIgnoreCase(pkgName))) {
        pii = i;
      }
    }
    if ((pi == null) && ((pi = pii) == null)) {
      return null;
    }
    if (pi.getObjects().isEmpty()) {
      return null;
    }
    tbl = (RestTable)pi.findObject(tblName);
    if (tbl != null) {
      return tbl;
    }
    for (int i = 0; i < pi.getObjectCount(); i++) {
      if (pi.getObjectAt(i).getName().equalsIgnoreCase(tblName)) {
        return (RestTable)pi.getObjectAt(i);
      }
    }
    return tbl;
  }
  
  /**
   * Recursively merges scan nodes into the container's fields, creating columns for unseen names
   * and widening types and lengths of existing ones. For a nested map column holding exactly two
   * fields (key and value), only the first scan node is used. The index starts one higher so
   * positional matching skips the key field at index 0.
   */
  protected void spliceColumnsFromScan(MetaContainer microIndex, Collection<ScanNode> rootOfScan) {
    int fieldIndex = -1;
    if ((microIndex != microIndex.getTopContainer()) && (((ComplexColumn)microIndex).getKind() == CollectionKind.MAP) && (microIndex.getFields().size() == 2)) {
      ScanNode mapField = rootOfScan.iterator().next();
      rootOfScan = new LinkedList();
      rootOfScan.add(mapField);
      fieldIndex++;
    }
    if (rootOfScan == null) {
      return;
    }
    for (Object element : rootOfScan) {
      ScanNode sn = (ScanNode)element;
      fieldIndex++;
      MetaElement me = getField(microIndex, sn, fieldIndex);
      
      DataType datatype = sn.resolveType();
      ScanSettings rules = sn.getScanSettings();
      MetaColumn regularcolumn = null;
      ComplexColumn complexcolumn = null;
      MetaElement arraySamplingElement = null;
      MetaColumn pastColumnInfo = null;
      // A field that was a plain column but is now sampled as a complex type is rebuilt and later
      // swapped in place via `replaceField`.
      if ((me != null) && (me.isRegular()) && (datatype.isComplexType())) {
        pastColumnInfo = (MetaColumn)me;
        me = null;
      }
      if (me == null)
      {
        switch (datatype)
        {
        // Array sample size depends on arrayMode: 0 gives none, 1 gives the longest array,
        // otherwise the longest only when all arrays had equal length and at least 5 were seen
        // (for example min=max=3 over 6 arrays gives 3).
        case List: 
          int arraySample = 0;
          switch (rules.arrayMode)
          {
          case 0: 
            break;
          case 1: 
            arraySample = sn.getMaxArrayLength();
            break;
          default: 
            if ((sn.getMinArrayLength() == sn.getMaxArrayLength()) && (sn.getArrayCount() >= 5))
            {
              arraySample = sn.getMaxArrayLength();
            }
            break;
          }
          
          complexcolumn = new ComplexColumn(microIndex, CollectionKind.LIST, arraySample);
          break;
        
        case Null: 
          // Null values get a varchar placeholder; its type is never overwritten by the Null type
          // below.
          regularcolumn = new MetaColumn(microIndex, "varchar");
          break;
        
        // A map column gets an explicit key column typed from the key node, with an empty name
        // when the key node is unnamed.
        case Map: 
          complexcolumn = new ComplexColumn(microIndex, CollectionKind.MAP, 0);
          MetaColumn key = new MetaColumn(complexcolumn, sn.getKeyNode().resolveType().toString());
          key.setName(sn.getKeyNode().getName() == null ? "" : sn.getKeyNode().getName());
          complexcolumn.addField(key);
          key.setType(sn.getKeyNode().resolveType().toString(), sn.getKeyNode().getLength(), sn.getKeyNode().getScale());
          key.setKey(false);
          break;
        
        case UDT: 
          complexcolumn = new ComplexColumn(microIndex, CollectionKind.UDT, 0);
          break;
        
        case Row: 
        case Hierarchy: 
        case Simple: 
        case Position: 
        case Variant: 
        case Tuple: 
        case Set: 
          break;
        default: 
          regularcolumn = new MetaColumn(microIndex, datatype.toString());
        }
        if (complexcolumn == null)
        {
          regularcolumn.setName(sn.getName());
          microIndex.addField(regularcolumn);
        }
        else
        {
          // An unnamed map column is named "~".
          if ((complexcolumn.kind == CollectionKind.MAP) && (CoreUtils.isEmpty(sn.getName()))) {
            complexcolumn.setName("~");
          } else {
            complexcolumn.setName(sn.getName());
          }
          if (pastColumnInfo == null) {
            microIndex.addField(complexcolumn);
          } else {
            microIndex.replaceField(pastColumnInfo, complexcolumn);
          }
        }
      } else if (me.isComplex()) {
        complexcolumn = (ComplexColumn)me;
      } else {
        regularcolumn = (MetaColumn)me;
      }
      // Key and nullability only ever get switched on here. Lengths are widened, never shrunk
      // below an existing column's length. For example VarChar length 10 with charFactor 2 gives
      // 20, raised to minCharLength when the size hint is under 32, and kept at 50 if the column
      // already had 50.
      if (regularcolumn != null)
      {
        if (sn.isKey()) {
          regularcolumn.setKey(true);
        }
        if (!sn.isAlwaysPresent()) {
          regularcolumn.setNullable(true);
        }
        int newlength = sn.getLength();
        int newscale = sn.getScale();
        switch (datatype)
        {
        case Bit: 
          // Bit lengths below 2 become 1; longer values are raised to at least minFixedLength.
          if (newlength < 2) {
            newlength = 1;
          } else {
            newlength = Math.max(rules.minFixedLength, newlength);
          }
          if (regularcolumn.getLength() != null)
            newlength = Math.max(newlength, regularcolumn.getLength().intValue());
          break;
        
        case Blob: 
        case LongVarBinary: 
          newlength = (int)(newlength * rules.binaryFactor);
          newlength = Math.max(rules.minBlobLength, newlength);
          if (regularcolumn.getLength() != null)
            newlength = Math.max(newlength, regularcolumn.getLength().intValue());
          break;
        
        case Binary: 
        case VarBinary: 
          newlength = (int)(newlength * rules.binaryFactor);
          newlength = Math.max(rules.minFixedLength, newlength);
          if (regularcolumn.getLength() != null)
            newlength = Math.max(newlength, regularcolumn.getLength().intValue());
          break;
        
        case Clob: 
        case LongVarChar: 
          newlength =  (int)(newlength * rules.charFactor);
          newlength = Math.max(rules.minClobLength, newlength);
          if (regularcolumn.getLength() != null)
            newlength = Math.max(newlength, regularcolumn.getLength().intValue());
          break;
        
        case Char: 
        case VarChar: 
        case VarCharIgnoreCase: 
        case NVarChar: 
          newlength = (int)(newlength * rules.charFactor);
          if (sn.getSizeHint() < 32) {
            newlength = Math.max(rules.minCharLength, newlength);
          }
          if (regularcolumn.getLength() != null)
            newlength = Math.max(newlength, regularcolumn.getLength().intValue());
          break;
        
        // Temporal lengths follow the textual form: Date is 10, and Timestamp with scale 3 gives
        // 20+3=23. Scale is clamped to 0..9 and never drops below an existing declared scale.
        case Date: 
          newscale = 0;
          newlength = 10;
          break;
        case Time: 
          if (regularcolumn.getDeclaredScale() != null)
            newscale = Math.max(newscale, regularcolumn.getScale());
          newscale = between(newscale, 0, 9);
          newlength = newscale == 0 ? 8 : 9 + newscale;
          break;
        case Timestamp: 
          if (regularcolumn.getDeclaredScale() != null)
            newscale = Math.max(newscale, regularcolumn.getScale());
          newscale = between(newscale, 0, 9);
          newlength = newscale == 0 ? 19 : 20 + newscale;
          break;
        
        case TimestampWithTimeZone: 
          if (regularcolumn.getDeclaredScale() != null)
            newscale = Math.max(newscale, regularcolumn.getScale());
          newscale = between(newscale, 0, 9);
          newlength = newscale == 0 ? 25 : 26 + newscale;
          break;
        
        case TimeWithTimeZone: 
          if (regularcolumn.getDeclaredScale() != null)
            newscale = Math.max(newscale, regularcolumn.getScale());
          newscale = between(newscale, 0, 9);
          newlength = newscale == 0 ? 14 : 15 + newscale;
          break;
        
        // Decimal precision and scale only grow relative to the existing column.
        case Decimal: 
        case Numeric: 
          if (regularcolumn.getPrecision() != null)
            newlength = Math.max(newlength, regularcolumn.getPrecision().intValue());
          if (regularcolumn.getDeclaredScale() != null)
            newscale = Math.max(newscale, regularcolumn.getScale());
          break;
        
        case GUID: 
          newlength = 36;
          break;
        }
        // Skipping the Null type keeps an earlier concrete type from being replaced by the
        // placeholder.
        if (datatype != DataType.Null) {
          regularcolumn.setType(datatype.toString(), newlength, newscale);
        }
      }
      // The same scan node serves as both static settings and sampled value.
      setQuery(sn, sn, regularcolumn);
      // Complex columns recurse into their children, so nested objects and arrays become nested
      // fields.
      if (complexcolumn != null)
        spliceColumnsFromScan(complexcolumn, sn.getChildren());
    }
  }
  
  /**
   * Unnamed nodes match by position, and only against positional fields. Names starting with "~"
   * match either by exact name or against a field whose name is "~" followed by a regex. For
   * example the field "~~k.*" matches the node "~k1", because the regex must match the node name
   * including its "~". All other names use a plain field lookup.
   */
  protected MetaElement getField(MetaContainer mc, ScanNode sn, int fieldIndex)
  {
    MetaElement me = null;
    if (sn.getName().equals(""))
    {
      me = fieldIndex < mc.getFields().size() ? mc.getFieldAt(fieldIndex) : null;
      if ((me != null) && (!me.isPositional())) {
        me = null;
      }
    }
    else if (sn.getName().startsWith("~")) {
      for (MetaElement arrayField : mc.getFields()) {
        if ((!arrayField.getName().isEmpty()) && (!arrayField.isPositional())) {
          if (arrayField.getName().equals(sn.getName()))
          {
            me = arrayField;
            break;
          }
          // a field name starting with '~' holds a regular expression for the scanned names
          if ((arrayField.getName().startsWith("~")) && (Pattern.matches(arrayField.getName().substring(1), sn.getName())))
          {
            me = arrayField;
            break;
          }
        }
      }
    } else {
      me = mc.findField(sn.getName());
    }
    return me;
  }
  
  /**
   * Sets how an array column is normalized. With arrayMode 1, or whenever the owning table has
   * relations, arrays up to the flatten limit are flattened. Otherwise the default is UNWIND when
   * possible, else NORMALIZE. Uniform arrays seen at least 5 times within the limit record flatten
   * levels, and are flattened only when their element is a collection. Empty arrays and childless
   * UDTs become JSONIFY.
   */
  protected void setNormalizationHint(ScanNode sn, ComplexColumn column)
  {
    if (sn.resolveType() == DataType.List) {
      int arrayFlattenLevels = 0;
      NormalizeMode mode = NormalizeMode.NORMALIZE;
      int aMode = sn.getScanSettings().arrayMode;
      if (!column.getOwner().getRelations().isEmpty()) {
        aMode = 1;
      }
      switch (aMode)
      {
      case 0: 
        break;
      case 1: 
        arrayFlattenLevels = sn.getMaxArrayLength();
        if ((arrayFlattenLevels > 0) && (arrayFlattenLevels <= sn.getScanSettings().getFlattenLimit())) {
          mode = NormalizeMode.FLATTEN;
        } else {
          arrayFlattenLevels = 0;
        }
        
        break;
      
      default: 
        mode = column.canUnwind(true) ? NormalizeMode.UNWIND : NormalizeMode.NORMALIZE;
        // Example: min=max=2, count 5, limit 10 gives 2 flatten levels; with a scalar element the
        // mode stays UNWIND or NORMALIZE.
        if ((sn.getMinArrayLength() == sn.getMaxArrayLength()) && (sn.getArrayCount() >= 5) && (sn.getMaxArrayLength() <= sn.getScanSettings().getFlattenLimit()))
        {
          arrayFlattenLevels = sn.getMaxArrayLength();
          ScanNode firstItem = sn.getArrayElement(false);
          if ((firstItem != null) && (firstItem.isCollection())) {
            mode = NormalizeMode.FLATTEN;
          }
        }
        break;
      }
      if ((sn.getArrayCount() == 0) || (sn.getArrayElement(false) == null)) {
        mode = NormalizeMode.JSONIFY;
      }
      column.setNormalization(mode, arrayFlattenLevels);
      column.setSampleSizes(sn.getMinArrayLength(), sn.getMaxArrayLength(), sn.getArrayCount());
    }
    if ((sn.resolveType() == DataType.UDT) && (sn.getChildren() == null)) {
      column.setNormalization(NormalizeMode.JSONIFY, 0);
    }
    setNormalizationHint(column, sn.getChildren());
  }
  
  /**
   * Walks scan nodes in order with a positional index so `getField` can match unnamed nodes; only
   * complex fields receive hints.
   */
  protected void setNormalizationHint(MetaContainer mc, Collection<ScanNode> rootOfScan)
  {
    if (rootOfScan == null) {
      return;
    }
    int fieldIndex = 0;
    for (ScanNode sn : rootOfScan) {
      MetaElement me = getField(mc, sn, fieldIndex);
      if ((me instanceof ComplexColumn)) {
        setNormalizationHint(sn, (ComplexColumn)me);
      }
      fieldIndex++;
    }
  }
  
  /**
   * Applies only to regular columns whose scan node carries a query: the query and virtual flag
   * are copied. Unless the query is query-only, an "eq" filter on the sampled value marks the
   * column filtered.
   */
  protected void setQuery(ScanNode staticSettings, ScanNode sampledData, MetaColumn regularColumn)
  {
    if ((regularColumn != null) && (staticSettings.getQuery() != null)) {
      regularColumn.setVirtual(staticSettings.isVirtual());
      regularColumn.setQuery(staticSettings.getQuery());
      if (!staticSettings.isQueryOnly()) {
        regularColumn.addFilter("eq", sampledData.getValue());
        regularColumn.setFiltered(true);
      }
    }
  }
  
  /**
   * Returns the first schema key whose "#path" (a single value or any array entry) resolves to
   * exactly the sample URI's string. When the servername option is set, each endpoint is first
   * augmented with it. If augmenting fails to build a URI, the unaugmented string is compared
   * instead.
   */
  private String findTableUsingThisSampleURI(URI sampleUri, JsonNode meta, ConnectionContext cc) {
    String targetUri = sampleUri.toString();
    boolean unassumingAnEndpoint = !cc.getOptions().isEmpty("servername");
    Iterator<Map.Entry<String, JsonNode>> iterator = meta.fields();
    while (iterator.hasNext()) {
      Map.Entry<String, JsonNode> entry = (Map.Entry)iterator.next();
      JsonNode object = entry.getValue();
      JsonNode pathNode = JsonUtil.getNode(object, "#path");
      if (pathNode != null)
      {
        if (pathNode.isValueNode()) {
          Endpoint tempActionPath = Endpoint.parse(database.getFactory(), pathNode.asText(), false);
          String endpointAbsoluteUri = tempActionPath.absoluteUri;
          if (unassumingAnEndpoint) {
            try {
              endpointAbsoluteUri = cc.getAugmentedServiceNameBuilder(endpointAbsoluteUri, null, database).build().toString();
            } catch (URISyntaxException ignored) {}
          }
          if (targetUri.equals(endpointAbsoluteUri)) {
            return entry.getKey();
          }
        } else if (pathNode.isArray()) {
          for (int i = 0; i < pathNode.size(); i++) {
            Endpoint tempActionPath = Endpoint.parse(database.getFactory(), pathNode.get(i).asText(), false);
            String endpointAbsoluteUri = tempActionPath.absoluteUri;
            if (unassumingAnEndpoint) {
              try {
                endpointAbsoluteUri = cc.getAugmentedServiceNameBuilder(endpointAbsoluteUri, null, database).build().toString();
              } catch (URISyntaxException ignored) {}
            }
            if (targetUri.equals(endpointAbsoluteUri)) {
              return entry.getKey();
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Collects distinct package names from the schema keys, with unprefixed keys going to the
   * default schema. The real default is the configured one if present, else whichever name the
   * HashSet yields first. Packages that end up with no tables are dropped. The schema must be
   * non-empty, which `initialize` checks first.
   */
  private ArrayList<MetaItem> buildPackages(ConnectionContext cc, JsonNode schema, String defaultSchema, PagingInfo paging, List<SampleInfo> allSamples)
  {
    ArrayList<MetaItem> result = new ArrayList();
    Set<String> packagesToBuild = new HashSet();
    Iterator<String> packageNameIterator = schema.fieldNames();
    while (packageNameIterator.hasNext()) {
      String name = packageNameIterator.next();
      name = getPackageName(name);
      packagesToBuild.add(name == null ? defaultSchema : name);
    }
    String defaultSchemaActual = packagesToBuild.contains(defaultSchema) ? defaultSchema : packagesToBuild.iterator().next();
    for (String packageName : packagesToBuild) {
      List<MetaObjectBase> packageObjects = new ArrayList();
      MetaPackage pkg = new MetaPackage(database);
      pkg.setName(packageName);
      buildPackageObjects(cc, pkg, schema, defaultSchemaActual, paging, packageObjects, allSamples);
      if (!packageObjects.isEmpty()) {
        pkg.addObjects(packageObjects);
        if (packageName.equals(defaultSchemaActual)) {
          pkg.setDefault(true);
        }
        result.add(pkg);
      }
    }
    return result;
  }
  
  /**
   * Rescans every schema entry for each package, keeping those whose sanitized prefix names this
   * package and skipping "#" keys. Tables with declared fields are added directly. A fieldless
   * table is added only when a sample can be built for it, and that sample is queued.
   */
  private void buildPackageObjects(ConnectionContext cc, MetaPackage pkg, JsonNode schema, String defaultSchema, PagingInfo paging, List<MetaObjectBase> packageObjects, List<SampleInfo> allSamples)
  {
    String packageName = pkg.getName();
    ErrorContext eh = cc.errorContext;
    Iterator<Map.Entry<String, JsonNode>> iterator = schema.fields();
    while (iterator.hasNext()) {
      Map.Entry<String, JsonNode> entry = (Map.Entry)iterator.next();
      String name = entry.getKey();
      name = getPackageName(name);
      if (name == null) {
        name = defaultSchema;
      }
      if (packageName.equals(name)) {
        String tableName = entry.getKey();
        JsonNode defn = entry.getValue();
        if (!tableName.startsWith("#")) {
          RestTable tbl = new RestTable(pkg, getTableName(tableName), defn, paging);
          if (!tbl.getFields().isEmpty()) {
            packageObjects.add(tbl);
          } else {
            SampleInfo sampleInfo = createSamplingInfo(tableName, defn, eh);
            if (sampleInfo != null) {
              allSamples.add(sampleInfo);
              packageObjects.add(tbl);
            }
          }
        }
      }
    }
  }
  
  /**
   * The sample path comes from a string definition or from "#path", taking the last entry of an
   * array. Its form is "[METHOD ]uri[ jsonRoot]"; for example "POST /search data" gives POST,
   * "/search" and root "data". Without a recognized method, "#post" selects POST and otherwise
   * GET. A post body is attached only for non-GET methods. An empty path or a malformed URI yields
   * null.
   */
  protected SampleInfo createSamplingInfo(String tableName, JsonNode defn, ErrorContext eh)
  {
    String sampleUri = null;
    if (defn.isTextual()) {
      sampleUri = defn.textValue();
    } else if (defn.isObject()) {
      JsonNode pathNode = defn.path("#path");
      if (pathNode.isTextual()) {
        sampleUri = pathNode.asText();
      } else if ((pathNode.isArray()) && (!pathNode.isEmpty())) {
        sampleUri = pathNode.path(pathNode.size() - 1).asText();
      }
    }
    if (CoreUtils.isEmpty(sampleUri)) {
      return null;
    }
    HttpMethod action = null;
    String jsonRoot = null;
    int firstSpace = sampleUri.indexOf(' ');
    if (firstSpace > 0) {
      // The first token counts as a method only if it is an exact enum name; otherwise it stays
      // part of the URI.
      action = firstSpace > 0 ? httpMethod(sampleUri.substring(0, firstSpace).trim()) : null;
      if (action != null) {
        sampleUri = sampleUri.substring(firstSpace + 1);
      }
    }
    if (action == null) {
      action = defn.has("#post") ? HttpMethod.POST : HttpMethod.GET;
    }
    int lastSpace = sampleUri.lastIndexOf(' ');
    if (lastSpace <= 0) {
      jsonRoot = null;
    } else {
      jsonRoot = sampleUri.substring(lastSpace + 1).trim();
      if (jsonRoot.isEmpty()) {
        jsonRoot = null;
      }
      sampleUri = sampleUri.substring(0, lastSpace);
    }
    try {
      SampleInfo ss = new SampleInfo(tableName, sampleUri, action, jsonRoot);
      ss.setParameters(RestTable.readHeaders(defn));
      if ((action != HttpMethod.GET) && (defn.has("#post"))) {
        ss.setPostBody(defn.get("#post").toString());
      }
      return ss;
    } catch (URISyntaxException ignored) {
      if (eh.isFineLoggable()) {
        eh.startLogMessage("Invalid URI to sample");
        eh.addLogPair("uri", defn.textValue());
        eh.addLogPair("tableName", tableName);
        eh.log(Level.FINE, "RestLoader.sampling");
      }
    }
    return null;
  }
  
  /**
   * Lookup is case-sensitive, so "GET" resolves but "get" yields null, as does null input.
   */
  public HttpMethod httpMethod(String action)
  {
    try
    {
      return action == null ? null : HttpMethod.valueOf(action);
    } catch (IllegalArgumentException e) {}
    return null;
  }
  
  /**
   * Keeps only Java identifier characters from the text before the first dot, starting at the
   * first valid identifier start. For example "2my-pkg.orders" gives "mypkg". Names without a dot,
   * or prefixes with no usable character, give null.
   */
  private static String getPackageName(String name)
  {
    int index = name.indexOf('.');
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < index; i++)
    {
      char ch = name.charAt(i);
      if (result.length() == 0)
      {
        if (Character.isJavaIdentifierStart(ch)) {
          result.append(ch);
        }
      } else if (Character.isJavaIdentifierPart(ch)) {
        result.append(ch);
      }
    }
    if (result.length() == 0) {
      return null;
    }
    return result.toString();
  }
  
  /**
   * Everything after the first dot, so "a.b.c" gives "b.c"; names without a dot are returned
   * whole.
   */
  private static String getTableName(String name)
  {
    int index = name.indexOf('.');
    if (index == -1) {
      return name;
    }
    return name.substring(index + 1);
  }
  
  /**
   * The AuthParam/AuthHeader connection option takes precedence over the config's
   * "#AuthParam"/"#AuthHeader". Only Parameter, Basic and Header models store a property.
   */
  protected void loadAuthenticationDynamicProperties(ConnectionContext cc, JsonNode object)
  {
    switch (cc.getAuthenticationModel().getType())
    {
    case Parameter: 
      String param = cc.getOptions().getString("AuthParam");
      if ((object != null) && (CoreUtils.isEmpty(param))) {
        param = JsonUtil.getString(object, "#AuthParam");
      }
      if (!CoreUtils.isEmpty(param)) {
        database.setConnectionProperty("AuthParam", param);
      }
      break;
    case Basic: 
    case Header: 
      String header = cc.getOptions().getString("AuthHeader");
      if (CoreUtils.isEmpty(header)) {
        header = JsonUtil.getString(object, "#AuthHeader");
      }
      if (!CoreUtils.isEmpty(header)) {
        database.setConnectionProperty("AuthHeader", header);
      }
      break;
    }
  }
  
  /**
   * Each object whose "#code" is from 100 to 599, or exactly 900, and whose "#action" is
   * recognized becomes an `ActionRule`. Rules are grouped in lists so several can share one
   * status. A non-empty "#match" is stored as bytes in `CoreUtils.CHARSET`. The map is installed
   * only when at least one rule was built.
   */
  private void loadActions(JsonNode arrayObject)
  {
    Map<Integer, List<ActionRule>> actionMap = new HashMap();
    for (int i = 0; i < arrayObject.size(); i++)
    {
      JsonNode actionObject = arrayObject.get(i);
      if (actionObject.isObject())
      {
        Integer code = JsonUtil.getInteger(actionObject, "#code");
        if ((code != null) && (code.intValue() >= 100) && ((code.intValue() < 600) || (code.intValue() == 900)))
        {
          ErrorAction action = ErrorAction.fromName(JsonUtil.getString(actionObject, "#action"));
          if (action != null)
          {
            ErrorOperation operation = ErrorOperation.fromName(JsonUtil.getString(actionObject, "#operation"));
            String referenceText = JsonUtil.getString(actionObject, "#match");
            byte[] match = (referenceText == null) || (referenceText.isEmpty()) ? null : referenceText.getBytes(CoreUtils.CHARSET);
            
            String message = JsonUtil.getString(actionObject, "#message");
            
            // Without "#operation" the rule is registered under every operation; for example code
            // 404 lands under keys 404, 1404, 2404 and so on.
            ErrorOperation[] ops = operation == null ? ErrorOperation.values() : new ErrorOperation[] { operation };
            for (ErrorOperation op : ops)
            {
              // key combines the operation ordinal with the HTTP status code
              int operationCode = op.ordinal() * 1000 + code.intValue();
              List<ActionRule> r = (List)actionMap.get(Integer.valueOf(operationCode));
              if (r == null)
              {
                r = new LinkedList();
                actionMap.put(Integer.valueOf(operationCode), r);
              }
              r.add(new ActionRule(null, match, action, message));
            }
          }
        }
      }
    }
    if (actionMap.size() > 0)
    {
      database.setRestActionMap(actionMap);
    }
  }
  
  private static final String[] authUriKeys = { "AuthURI", "LogoffURI", "RedirectURI", "TokenURI" };
  
  /**
   * Returns the smallest non-negative argument, or -1 when all are negative; (-1, 4, 6) gives 4.
   */
  private static int leftmost(int a, int b, int c) {
    int max = Integer.MAX_VALUE;
    if ((a > -1) && (a < max)) {
      max = a;
    }
    if ((b > -1) && (b < max)) {
      max = b;
    }
    if ((c > -1) && (c < max)) {
      max = c;
    }
    return max == Integer.MAX_VALUE ? -1 : max;
  }
  
  /**
   * Clamps into [min, max]; (12, 0, 9) gives 9 and (-2, 0, 9) gives 0.
   */
  private static int between(int val, int min, int max)
  {
    if (val > max) {
      return max;
    }
    if (val < min) {
      return min;
    }
    return val;
  }
}
