/*
 * Builds a REST-backed database's metadata from a JSON configuration entry. It first applies
 * connection directives (authentication, HTTP status actions, host name, UI options, routines). It
 * then turns each configured object into a table, or, when the object declares no fields, into an
 * endpoint request to sample. initialize drives the run: buildPackages and addTables group
 * configuration keys into packages by the prefix before the first dot, then sampleTable scans each
 * sample with the shared SampleScanner, records ImportStats, and passes the scanned tree to
 * getOrCreateTable and mergeSample. mergeSample calls buildFields, which creates or widens fields
 * recursively, then numbers the fields before buildChildren and applyListTransform pick how each
 * nested collection is exposed. The failure and sample counters persist across the sampleTable
 * calls of one initialize run.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.ddtek.portal.api.LoggerAPI;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestActionType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpStatusException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ImportStats;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ListTransform;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataPackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.OpenApiLoader;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.show.ShowFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.profiles.jira.CustomFieldSchemaWriter;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScanRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.SchemaNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.SampleScanner;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;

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

/**
 * Class that loads REST configuration via JSON dictionary entry, and then samples data service endpoints for table definitions.
 */
public class RestLoader implements AdapterConstants, Directives {
	/** Containing database. */
	protected final MetaDatabase database;
	/** Scanner used for sampling each endpoint. */
	protected final SampleScanner sampleScanner = new SampleScanner();
   /** Count of failed sample attempts. */
   private int failureCount = 0;
   /** Count of sample attempts. */
   private int sampleCount = 0;
   /** Maximum number of samples allowed to fail. */
   private int failureTolerance;
	/** Specific known properties of a URI. */
	private static final String[] URI_KEYS = {"AuthURI", "LogoffURI", "RedirectURI", "TokenURI"};

	/**
	 * RestLoader constructor.
	 * @param database   containing database
	 */
	public RestLoader(MetaDatabase database) {
		this.database = database;
	}

	/**
	 * Maps a schema provider name to the writer class that handles it; the whole map is passed to
	 * the OpenAPI schema loader in initialize.
	 */
	private static final Map<String, Class<? extends FieldSchemaProvider>> SCHEMA_TYPES = new HashMap<>();
   static {
      SCHEMA_TYPES.put("JiraSchema", CustomFieldSchemaWriter.class);
   }
	
	/**
	 * Loads database configuration, and samples endpoints.
	 * @param request   context
	 * @param cfgMgr   scanner configuration
	 * @param schemaLoader loader for a JSON schema definition
	 * @param config   configuration directory entry
	 * @return true
	 */
   @SuppressWarnings({"PMD.UnnecessaryBoxing", "PMD.ExcessiveMethodLength", "PMD.AvoidReassigningParameters", "PMD.EmptyCatchBlock"})
	boolean initialize(Request request, ScannerConfig cfgMgr, OpenApiLoader schemaLoader, JsonNode config) {
	   LogBuilder log = request.logBuilder;
		// A MetaMap is created only when the request has none, so a map set up earlier is reused.
		if (request.getMetaMap() == null)
			request.setMetaMap(new MetaMap(database));
      // Read once per run; sampleTable treats -1 as no limit on failed samples.
      failureTolerance = request.getOptions().getInt("SamplingFailureTolerance");

		URI uri = ((PxRestSession) request).getRESTConfigUri();
      EndpointRequest json = null;
		// The Table option has two roles: with a Sample option it names that single sample,
		// otherwise it filters the configured samples by name further down.
		String tn = request.getConfigOptions().getString("Table");
		String sample = request.getConfigOptions().getString("Sample");
		if (sample != null) {
         String jRoot = request.getConfigOptions().getString("JSONRoot");
		   try {
            // An empty JSONRoot option becomes null, so the request has no JSON root rather than
            // an empty one.
            json = new EndpointRequest(tn, sample, HttpMethod.GET, StringUtils.isEmpty(jRoot) ? null : jRoot);
            // Clearing the name here stops the later filter loop from discarding configured
            // samples when an explicit Sample is given.
            tn = null;
           	String scheme = json.getUri().getScheme();
            // With cloud persistence enabled, a sample URI with no scheme or a file or res scheme
            // is rejected with error 9818.
            if (request.isCloudDbPersistenceEnabled() && (StringUtils.isEmpty(scheme) || scheme.equals("file") || scheme.equals("res")))
               throw ErrorFactory.fromCode(9818);
		   } catch (URISyntaxException x) {
		      throw ErrorFactory.fromCause(log, x, 9805);
		   }
		}
      // Authentication definitions are read only when a configuration entry exists, because
      // applyAuthentication reads from it directly.
      if (config != null)
         applyAuthentication(config, (PxRestSession) request);

		JsonNode httpNode = JsonHelper.getNode(config, "#http");
		// Only an array under #http is turned into status actions; any other shape is ignored.
		if (httpNode != null) {
			if (httpNode.isArray())
				applyHttpActions(httpNode);
		}

		String url = null;
		// When a REST configuration URI exists, authentication parameters and the host name are
		// applied and the session logged in before the OpenAPI schema is loaded, since loading may
		// issue requests.
		if (uri != null) {
			try {
				applyAuthParam(request, config);
				url = JsonHelper.getString(config, "#hostname");
				if (!StringUtils.isEmpty(url))
					database.setBaseURI(url);

	         if (request.getAuthenticationModel().isLoginRequired()) {
	            request.getAuthenticationModel().login(request);
	            request.doHealthCheck();
	         }
				// SCHEMA_TYPES lets the loader hand recognised schema types to their writer
				// classes.
				schemaLoader.load(request, database, uri.toString(), config, SCHEMA_TYPES);
			} catch (IOException x) {
				throw ErrorFactory.wrap(x);
			}
		}
		// Table definitions live under #schema when present; otherwise the whole configuration
		// object is treated as the table map.
		JsonNode schemaArray = config;
		if (config != null && config.has("#schema")) {
			schemaArray = config.get("#schema");
		}

		// Runs when no configuration URI was given, or when that branch found no host name, so the
		// host name and authentication parameter are still applied.
		if (url == null) {
			url = JsonHelper.getString(config, "#hostname");
			if (!StringUtils.isEmpty(url))
				database.setBaseURI(url);
			applyAuthParam(request, config);
		}
		applyInfoNodes(config, log);

	   // Each field of the #options object becomes a UiOption keyed by its name; later keys with
	   // the same name replace earlier ones.
	   JsonNode options = JsonHelper.getNode(config, "#options");
      if (options != null && options.isObject()) {
         ObjectNode objectNode = (ObjectNode)options;
         for (Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            UiOption option = new UiOption(entry.getKey());
            option.load(entry.getValue());
            database.setUIOptionsInfo(option.getName(), option);
         }
      }
      
      // Only textual entries of #routines are kept; the list is created lazily and appended to, so
      // earlier entries survive.
      JsonNode json2 = JsonHelper.getNode(config, "#routines");
      if (json2 != null && json2.isArray()) {
         for (int i = 0; i < json2.size(); i++) {
            if (json2.get(i).isTextual()) {
               if (database.metadataProcedures == null)
                  database.metadataProcedures = new LinkedList<>();
               database.metadataProcedures.add(json2.get(i).asText());
            }
         }
      }

		if (log.isFineLoggable()) {
			log.startLogMessage();
			if (url != null) {
				log.addLogPair("hostname", url);
			}
			log.log(Level.FINE, "RestLoader.initialize");
		}
		List<EndpointRequest> samples = new ArrayList<>();
      ArrayList<MetadataPackage> packages;
		// Without configuration there are no defined packages, and only the Sample option can
		// produce a table.
		if (config == null)
			packages = new ArrayList<>();
		else {
			// A configuration must supply a non-empty object of table definitions, otherwise error
			// 9819 is raised; this also guarantees buildPackages finds at least one package name.
			if (schemaArray == null || !schemaArray.isObject() || schemaArray.size() == 0)
				throw ErrorFactory.fromCode(9819);
	    	// Paging info is built before buildPackages because it is passed to each JsonTable
	    	// built there.
	    	database.setPagingInfo(new RestPaging(null, config));
	      packages = buildPackages(request, schemaArray, database.getDefaultSchema(), database.getPagingInfo(), samples);
		}
      // The sample from the Sample option is appended after the configured samples, so it is
      // scanned last.
      if (json != null)
         samples.add(json);
      
      // Sampling issues live requests, so the session is logged in and health-checked first when
      // the authentication model requires it.
      if (request.getAuthenticationModel().isLoginRequired()) {
         request.getAuthenticationModel().login(request);
         request.doHealthCheck();
      }

		// Drops every sample whose name differs from the Table option; with no Table option, or
		// with a Sample option, all samples stay.
		for (Iterator<EndpointRequest> it = samples.iterator(); it.hasNext(); ) {
			EndpointRequest item = it.next();
			if (tn != null && !tn.isEmpty()) {
				if (!tn.equals(item.getName()))
					it.remove();
			}
		}
		// Set before the loop because sampleTable compares the failure count to it to detect that
		// every sample failed.
		sampleCount = samples.size();
		for (EndpointRequest item : samples)
         sampleTable(request, schemaArray, database.getDefaultSchema(), item, cfgMgr, log, packages);
	   // Ensures at least one package exists: an empty list gets a default package named after the
	   // database's default schema.
	   if (packages == null || packages.isEmpty()) {
         String defaultSchema = database.getDefaultSchema();
         MetaPackage ps = new MetaPackage(database);
         ps.setName(defaultSchema);
         ps.setDefault(true);
         packages.add(ps);
      }
	   database.setPackages(packages);
		return true;
	}

	/**
	 * Reads metadata that is generic to a schema.
	 * @param config   configuration directory entry
	 * @param log   logging facility
	 */
	protected void applyInfoNodes(JsonNode config, LoggerAPI log) {
		// Each directive is applied only when present and non-empty, so absent keys leave the
		// database's existing values.
		String desc = JsonHelper.getString(config, "#description");
		if (!StringUtils.isEmpty(desc))
			database.setDescription(desc);
		String version = JsonHelper.getString(config, "#version");
		if (!StringUtils.isEmpty(version))
			database.setDatabaseVersion(version);
		String syntax = JsonHelper.getString(config, "#syntax");
		if (!StringUtils.isEmpty(syntax)) {
			try {
				// The syntax name is matched case-insensitively against ApiType; an unknown name
				// falls back to RESTY instead of failing.
				database.setRestSyntax(ApiType.valueOf(syntax.toUpperCase()));
			} catch (IllegalArgumentException x) {
				database.setRestSyntax(ApiType.RESTY);
			}
		}
      Integer fixedDelay = JsonHelper.getInteger(config, "#fixeddelay");
      // Values below -1 are ignored; -1 and up are stored as the fixed retry delay.
      if (fixedDelay != null && fixedDelay.intValue() >= -1)
         database.setFixedRetryDelay(fixedDelay);
      
      String renamePattern = JsonHelper.getString(config, "#rename");
      if (!StringUtils.isEmpty(renamePattern)) {
	      try {
	         // An invalid regular expression is silently ignored and no rename pattern is set.
	         database.setRenamePattern(Pattern.compile(renamePattern));
	      } catch (PatternSyntaxException x) {
	      }
      }

		if (log.isFineLoggable()) {
			log.startLogMessage();
			if (desc != null)
				log.addLogPair("description", desc);
			// Logged as "given->resolved", e.g. "rest->RESTY", or just the resolved value when no
			// syntax was given.
			log.addLogPair("syntax", (syntax == null ? "" : (syntax + "->")) + database.getRestSyntax());
			if (version != null)
				log.addLogPair("version", version);
			if (fixedDelay != null)
            log.addLogPair("fixeddelay", fixedDelay);
			if (renamePattern != null)
	         log.addLogPair("rename", renamePattern);
			log.log(Level.FINE, "RestLoader.initialize");
		}
	}

	/**
	 * Reads authentication metadata.
	 * @param config   configuration directory entry
	 * @param holder   holds retrieved values
	 */
	protected void applyAuthentication(JsonNode config, AuthInfoHolder holder) {
		// Both directives are parsed by one RequestParser; each is stored on the holder only when
		// its key is present.
		JsonNode obj = config.get("#authentication");
		AuthDefinition authInfo = null;
		RequestParser parser = new RequestParser();
		if (obj != null) {
			authInfo = parser.parseNode(obj);
			holder.setAuthInfo(authInfo);
		}
		obj = config.get("#reauthentication");
		if (obj != null) {
			AuthDefinition reauthInfo = parser.parseNode(obj);
         // A reauthentication block with no expressions of its own inherits those of the
         // authentication block, when one exists.
         if ((reauthInfo.getExpressions() == null || reauthInfo.getExpressions().length == 0) && authInfo != null)
            reauthInfo.setExpressions(authInfo.getExpressions());
			holder.setReauthInfo(reauthInfo);
		}
	}

	/**
	 * Samples an endpoint URI, scanning for schema if necessary.
	 * @param request   context
	 * @param schemaArray   client configuration
	 * @param defaultSchema   global default for schema name
	 * @param sample   entry that configures an endpoint request to sample
	 * @param cfgMgr   scanner configuration
	 * @param log   logging facility
	 * @param packages   all schemas
	 */
	@SuppressWarnings({"PMD.AvoidReassigningParameters", "PMD.AvoidCatchingThrowable", "PMD.CognitiveComplexity", "PMD.NPathComplexity"})
	protected void sampleTable(Request request, JsonNode schemaArray, String defaultSchema, EndpointRequest sample, ScannerConfig cfgMgr, LogBuilder log, ArrayList<MetadataPackage> packages) {
		String tn = null;
		JsonTable table = null;
	   MetaPackage ps = null;
		URI uri = sample.getUri();
		String fullName = sample.getName();

		// Name resolution: an explicit sample name wins; otherwise a configured entry whose #path
		// equals the URI supplies the key; otherwise the name is derived from the sample itself.
		if (uri != null) {
			if (fullName == null) {
				if (schemaArray != null) {
					tn = findSampleKey(uri, schemaArray, request);
				}
				if (tn == null)
					tn = sample.deriveName();
			} else {
			   tn = fullName;
			}
		} else {
		   tn = fullName;
		}
		if (tn != null && log.isFineLoggable()) {
			log.startLogMessage();
			log.addLogPair("tableName", tn);
			log.log(Level.FINE, "RestLoader.sample");
		}
		if (tn != null || uri != null) {
		   // A missing package is created only when there is a URI to sample; a name alone just
		   // looks up an existing package.
		   ps = findOrCreatePackage(packages, tn, defaultSchema, uri != null);
		}
		ScanRequest root = null;
		HttpMethod method = sample.getMethod();
		JsonTable candidate = null;
		// An existing table with this name lets the scanner merge with it and can supply the URI
		// when the sample has none.
		if (tn != null)
		   candidate = findTable(packages, tn, defaultSchema);
		if (candidate != null && uri == null) {
	      // no URI given: derive it from the last path of the existing table
			try {
				// The last path of the table is used, and its method replaces the sample's method.
				FilterChain[] paths = candidate.getPaths();
				String tempPath = paths[paths.length - 1].getPath();
				method = paths[paths.length - 1].getMethod();
				List<NameValuePair> query = null;
		    	int questionPos = tempPath.indexOf('?');
			    if (questionPos > -1) {
					// The query part is split into pairs, e.g. "a=1&b" gives (a,"1") and (b,""),
					// before the URI is rebuilt through the request's service name builder.
					String[] vars = StringUtils.split((CharSequence) tempPath.substring(questionPos + 1), '&');
			    	tempPath = tempPath.substring(0, questionPos);
			    	query = new LinkedList<>();
					for (String varPair : vars) {
               questionPos = varPair.indexOf('=');
					   if (questionPos == -1) {
					      query.add(new BasicNameValuePair(varPair, ""));
					      continue;
					   }
					   query.add(new BasicNameValuePair(varPair.substring(0, questionPos), varPair.substring(questionPos + 1)));
					}
			    }
				uri = request.getAugmentedServiceNameBuilder(tempPath, query, database).build();
				if (log.isFineLoggable()) {
               log.startLogMessage();
               log.addLogPair("uri", uri.toString());
               log.log(Level.FINE, "RestLoader.assumed");
				}
			} catch (URISyntaxException x) {
				ErrorFactory.wrap(x);
			}
		}
		if (uri != null) {
		   ImportStats stats = null;
			try {
				long start = 0L;
				if (tn != null && log.isFineLoggable()) {
					log.startLogMessage();
					log.addLogPair("uri", uri.toString());
					log.addLogPair("tableName", tn);
					log.log(Level.FINE, "RestLoader.sampling");
					start = System.currentTimeMillis();
				}
				// Scanning may fail with IOException or ApiException; the scanner keeps the last
				// status code and message for the statistics.
				root = sampleScanner.scanSampleUri(request, sample, candidate, cfgMgr);
				// Success statistics use the scanner's status; the finally block stores them under
				// their key.
				stats = new ImportStats(uri.toString(), tn, sampleScanner.getStatusCode(), true, sampleScanner.getMessage());
				if (log.isFineLoggable()) {
					long duration = System.currentTimeMillis() - start;
					log.startLogMessage();
					log.addLogPair("duration", ShowFormat.duration(duration));
					log.log(Level.FINE, "RestLoader.sampled");
				}
			} catch (IOException | ApiException x) {
			   int status = sampleScanner.getStatusCode();
			   String message = sampleScanner.getMessage();
			   // Error -9612 propagates immediately without being counted against the tolerance.
			   if (x instanceof ApiException && ((ApiException)x).getErrorCode() == -9612)
			      throw (ApiException)x;
				// When the cause is an HTTP status error, its status line and message replace the
				// scanner's values in the failure statistics.
				if (x.getCause() instanceof HttpStatusException) {
					HttpStatusException sampleException = (HttpStatusException)x.getCause();
					status = sampleException.getStatusLine().getStatusCode();
					message = sampleException.getMessage();
				}
				stats = new ImportStats(uri.toString(), tn, status, false, message);
				// Example with 3 samples and tolerance 1: the first failure makes the count 1,
				// which is not above 1, so sampling goes on; the second makes it 2 and raises
				// error 9828. With a single sample, its first failure already equals sampleCount
				// and raises 9829.
				failureCount++;
				if (failureCount >= sampleCount)
					throw request.getError().create(x, 9829, new Object[] {request.getConfigOptions().getString("Config")});
				if (failureCount > failureTolerance && failureTolerance != -1) {
					// Count 1 above the tolerance means the tolerance is 0, so the error names the
					// failing URI instead of the tolerance.
					if (failureCount == 1)
					   throw request.getError().create(x, 9827, new Object[] {uri.toString()});
					else
					   throw request.getError().create(x, 9828, new Object[] {Integer.valueOf(failureTolerance), "SamplingFailureTolerance"});
				}
				// A tolerated failure leaves no table for this sample; the remaining samples are
				// still scanned.
				return;
			} finally {
			   // Runs on success and tolerated failure alike; under the map's lock any earlier
			   // entry with the same key is replaced.
			   if (stats != null) {
			      Map statsMap = database.getMetaDatabase().getImportStats();
			      synchronized (statsMap) {
			         statsMap.remove(stats.getKey());
			         statsMap.put(stats.getKey(), stats);
			      }
			   }
			}
		}
		// Tables are built and merged only after a scan; with no URI even after the candidate
		// lookup, nothing is added.
		if (uri != null)
			table = getOrCreateTable(tn, uri.toString(), method, ps, root, log);
		if (table != null)
			mergeSample(root, table, log);
	}

	/**
	 * Returns the table that describes the endpoint, and if it does not exist, it builds the table.
	 * @param tableName   desired table name
	 * @param uri   primary endpoint URI
	 * @param method   HTTP method
	 * @param schema   package containing table
	 * @param sampleRoot   root of sampled tree
	 * @param log   logging facility
	 * @return table object
	 */
	protected JsonTable getOrCreateTable(String tableName, String uri, HttpMethod method, MetaPackage schema, ScanRequest sampleRoot, LogBuilder log) {
		JsonTable table = null;
		// The lookup uses the name without its package prefix, e.g. "jira.Issues" becomes
		// "Issues".
		String stripped = stripPackage(tableName);
		if (schema.getTableCount() != 0)
			table = (JsonTable)schema.getTable(stripped);
		if (table == null) {
			table = new JsonTable(schema);
			table.setName(stripped);
         int qpos = uri.indexOf('?');
         int hpos = uri.indexOf('#');
         int epos = uri.length();
         int endpos = minPositive(qpos, hpos, epos);
         String partial = epos == endpos ? uri : uri.substring(0, endpos);
         String path = method.toString() + ' ' + partial;
         // A root path from the sample is appended after a space, so the table reads from that
         // node inside the response.
         if (sampleRoot.getPath() != null)
            path += ' ' + sampleRoot.getPath();
			table.setPaths(new FilterChain[] {new FilterChain(null, path, false)});
			table.setHeaders(sampleRoot.getParameters());
			schema.addTable(table);
			if (log.isFineLoggable()) {
				log.startLogMessage();
				log.addLogPair("path", path);
				log.log(Level.FINE, "RestLoader.built");
			}
		}
		return table;
	}

	/**
	 * Merges sample schema with existing schema of table.
	 * @param sampleRoot   root of sampled tree
	 * @param table   table being updated
	 * @param log   logging facility
	 */
	@SuppressWarnings({"PMD.NPathComplexity"})
	protected void mergeSample(ScanRequest sampleRoot, JsonTable table, LogBuilder log) {
		// Chooses which scanned nodes become the table's columns, then builds the fields before
		// applying list transforms.
		table.setChunked(sampleRoot.getDto().isChunked());
		Collection<SchemaNode> items = null;
		// For an array response the first item decides: nested arrays or scalars keep the whole
		// array as one column; an object item supplies its children as columns; anything else
		// becomes a single column.
		if (sampleRoot.getDto().isArray()) {
			SchemaNode item = sampleRoot.getDto().getFirstItem(false);
			if (item == null) {
            items = null;
			} else if (item.isArray() || item.isScalar()) {
			   // item in array is an array or a scalar
            items = new LinkedList<>();
            items.add(sampleRoot.getDto());
			} else if (item.isObject()){
            items = item.getChildren();
			} else {
	         items = new LinkedList<>();
            items.add(item);
			}
		} else {
   		// A map response becomes one column holding the whole map; any other object supplies its
   		// children as columns.
   		if (sampleRoot.getDto().isMap()) {
    		   items = new LinkedList<>();
    		   items.add(sampleRoot.getDto());
   		} else {
				items = sampleRoot.getDto().getChildren();
   		}
		}
		if (items != null) {
			buildFields(table, items);
		}
		if (log.isFineLoggable()) {
			log.startLogMessage();
			if (sampleRoot.getDto().isMap()) {
				log.addLogPair("mapkey", sampleRoot.getDto().getKeyNode().toString());
			}
			log.log(Level.FINE, "RestLoader.merged");
		}
		// buildChildren runs after numberFields, so list transforms are applied to the merged field
		// set.
		table.numberFields();
		if (items != null) {
			buildChildren(table, items);
		}
	}

	/**
	 * Returns the schema that corresponds to the name provided.
	 * @param packages   all schemas
	 * @param fullName   fully-qualified name or partial name
	 * @param defaultSchema   use as schema name when fullName is not fully qualified
	 * @param create   if true, creates schema if it does not exist
	 * @return matching schema, or null if no matching schema
	 */
	private MetaPackage findOrCreatePackage(ArrayList<MetadataPackage> packages, String fullName, String defaultSchema, boolean create) {
	   // An exact name match wins; otherwise the first case-insensitive match is used, and only
	   // then, if allowed, a new default package is created and added to the list.
	   MetaPackage ps = null;
		String schemaName = getPackageName(fullName);
		if (schemaName == null)
			schemaName = defaultSchema;
		MetaPackage other = null;
		for (MetadataPackage entry : packages) {
			if (entry.getName().equals(schemaName)) {
				ps = (MetaPackage)entry;
				break;
			}
			if (other == null && entry.getName().equalsIgnoreCase(schemaName))
				other = (MetaPackage)entry;
		}
		if (ps == null && other != null) {
			ps = other;
		}
		if (ps == null && create) {
		   ps = new MetaPackage(database);
			ps.setName(schemaName);
			ps.setDefault(true);
			packages.add(ps);
		}
		return ps;
	}

	/**
	 * Returns the table that corresponds to the name provided.
	 * @param packages   all schemas
	 * @param fullName   fully-qualified table name or table name unqualified or with a case mismatch
	 * @param defaultSchema   use as schema name when fullName is not fully qualified
	 * @return matching table, or null if no matching table
	 */
	@SuppressWarnings({"PMD.NPathComplexity"})
	private JsonTable findTable(ArrayList<MetadataPackage> packages, String fullName, String defaultSchema) {
		String schemaName;
		String tableName;
		// The name is split at the first dot, so "a.b.c" gives schema "a" and table "b.c"; without
		// a dot the default schema is used.
		int colon = fullName.indexOf('.');
		if (colon == -1) {
			tableName = fullName;
			schemaName = defaultSchema;
		} else {
			tableName = fullName.substring(colon + 1);
			schemaName = fullName.substring(0, colon);
		}
		MetadataPackage schema = null;
		MetadataPackage other = null;
		// Packages are matched exactly first, then by the first case-insensitive match, as in
		// findOrCreatePackage.
		for (MetadataPackage pkg : packages) {
			if (pkg.getName().equals(schemaName)) {
				schema = pkg;
				break;
			}
			if (other == null && pkg.getName().equalsIgnoreCase(schemaName))
				other = pkg;
		}
		if (schema == null && other != null)
			schema = other;
		// A missing or empty package means no table.
		if (schema == null || schema.getTables().isEmpty())
			return null;
		JsonTable table = (JsonTable)schema.getTable(tableName);
		if (table != null)
			return table;
		// When the exact table name misses, the first table whose name matches case-insensitively
		// is returned.
		for (int i = 0; i < schema.getTableCount(); i++) {
			if (schema.getTableAt(i).getName().equalsIgnoreCase(tableName))
				return (JsonTable)schema.getTableAt(i);
		}
		return null;
	}

	/**
	 * Adds fields associated with the items provided.
	 * @param parent   element to which new fields are added
	 * @param items   class definitions from which to build fields
	 */
	@SuppressWarnings({"PMD.CognitiveComplexity", "PMD.NPathComplexity", "PMD.CyclomaticComplexity"})
	protected void buildFields(ComplexNode parent, Collection<SchemaNode> items) {
		// The ordinal counts items so that unnamed items can be matched by position against
		// existing fields.
		int ordinal = -1;
		if (items != null && !items.isEmpty() && parent != parent.getRoot()) {
		  	// A map list that already holds its key and value fields merges only the first sampled
		  	// item, and the ordinal starts past the key field, which sits at position 0.
		  	if (((MetaList)parent).columnType == ColumnType.MAP && parent.getFields().size() == 2) {
		  	   SchemaNode item = items.iterator().next();
		  	   items = new LinkedList<>();
		  	   items.add(item);
		  	   ordinal++;
		  	}
		}
		if (items == null)
			return;
		for (SchemaNode item : items) {
			ordinal++;
			FieldNode entry = null;
			// Reuses the matching field so repeated samples widen it instead of duplicating it.
			entry = findExistingField(parent, item, ordinal);
			DataType type = item.getType();
			MetaList child = null;
	      ScannerConfig cfg = item.getScanSettings();
			int maxItems = 0;
			RestField field = null;
			RestField nominal = null;
			if (entry != null) {
				// A field first seen as simple but now sampled as complex is set aside so the new
				// list can take its place.
				if (entry.isSimple() && type.isComplex()) {
					nominal = (RestField)entry;
					entry = null;
				}
			}
			if (entry == null) {
				switch (type) {
				case Map:
					child = new MetaList(parent, ColumnType.MAP, 0);
					// A map list starts with a key field typed from the sampled key node; an
					// unnamed key gets an empty name.
					field = new RestField(child, item.getKeyNode().getType().toString());
					field.setName(item.getKeyNode().getName() == null ? "" : item.getKeyNode().getName());
					child.addField(field);
					field.setType(item.getKeyNode().getType().toString(), item.getKeyNode().getPrecision(), item.getKeyNode().getScale());
					field.setNullable(false); // map keys are not nullable
					break;
				case UDT:
					child = new MetaList(parent, ColumnType.UDT, 0);
					break;
				case List:
					// schemaFormat 0 leaves maxItems at 0, and 1 takes the largest count seen. Any
					// other mode fixes the size only when every sample had the same item count and
					// there were at least 5 samples. For example, min = max = 3 over 5 samples
					// gives 3.
					switch (cfg.schemaFormat) {
					case 0:
						break;
					case 1:
						maxItems = item.getMaxItems();
						break;
					default:
						if (item.getMinItems() == item.getMaxItems() && item.getSampleCount() >= 5)
							maxItems = item.getMaxItems();
					}
					child = new MetaList(parent, ColumnType.LIST, maxItems);
					break;
				case Null:
					field = new RestField(parent, "varchar");
					break;
				case Simple:
				case Hierarchy:
				case Position:
				case Row:
				case Set:
				case Tuple:
				case Variant:
					break;
				default:
					field = new RestField(parent, type.toString());
					break;
				}
				// Scalar fields take the item name; complex children get theirs below.
				if (child == null) {
				   field.setName(item.getName());
					parent.addField(field);
				} else {
				   // An unnamed map list is named "~".
				   if (child.columnType == ColumnType.MAP && StringUtils.isEmpty(item.getName()))
				      child.setName("~");
				   else
				      child.setName(item.getName());
					if (nominal == null) {
						parent.addField(child);
					} else {
					  	// The complex child replaces the earlier simple field in the parent.
					  	parent.replaceField(nominal, child);
					}
				}
			} else {
			   // An existing field is reused as it is: a complex one for recursion, a simple one
			   // for widening.
			   if (entry.isComplex())
			      child = (MetaList)entry;
			   else
			      field = (RestField)entry;
			}
			if (field != null) {
				// Nullable and read-only are only ever turned on, so a property seen in any sample
				// sticks.
				if (item.isNullable())
					field.setNullable(true);
				if (!item.isUpdatable())
					field.setReadOnly(true);
				// Precision and scale start from the sampled values and are then adjusted per
				// type.
				int precision = item.getPrecision();
				int scale = item.getScale();
				switch (type) {
				case Clob:
				case LongVarChar:
					// Example: sampled precision 20 with defaultVarcharSize 1.5 gives 30. Short samples
					// (under 32) are raised to minVarcharSize, and a defined length never shrinks.
					precision = (int)(precision * cfg.defaultVarcharSize);
					precision = Math.max(cfg.maxVarcharSize, precision);
					if (field.getDefinedLength() != null)
						precision = Math.max(precision, field.getDefinedLength());
					break;
				case VarCharIgnoreCase:
				case NVarChar:
				case VarChar:
				case Char:
					precision = (int)(precision * cfg.defaultVarcharSize);
					if (item.getSampleLength() < 32)
						precision = Math.max(cfg.minVarcharSize, precision);
					if (field.getDefinedLength() != null)
						precision = Math.max(precision, field.getDefinedLength());
					break;
				case Blob:
				case LongVarBinary:
					// Large binary types are floored at maxBinarySize: e.g. sampled 100 times
					// defaultBinarySize 2 gives 200, then the larger of 200 and maxBinarySize.
					precision = (int)(precision * cfg.defaultBinarySize);
					precision = Math.max(cfg.maxBinarySize, precision);
					if (field.getDefinedLength() != null)
						precision = Math.max(precision, field.getDefinedLength());
					break;
				case Binary:
				case VarBinary:
					// Example: sampled 10 with defaultBinarySize 2 gives 20, raised to
					// minBinarySize if that is larger.
					precision = (int)(precision * cfg.defaultBinarySize);
					precision = Math.max(cfg.minBinarySize, precision);
					if (field.getDefinedLength() != null)
						precision = Math.max(precision, field.getDefinedLength());
					break;
				case Bit:
					// Precision 0 or 1 becomes 1. Larger values are raised to at least
					// minBinarySize.
					if (precision < 2)
						precision = 1;
					else
						precision = Math.max(cfg.minBinarySize, precision);
					if (field.getDefinedLength() != null)
						precision = Math.max(precision, field.getDefinedLength());
					break;
				case GUID:
					// 36 is the length of a hyphenated GUID string.
					precision = 36;
					break;
				case Date:
					scale = 0;
					// 10 characters fit a yyyy-MM-dd date.
					precision = 10;
					break;
				case TimeWithTimeZone:
					if (field.getDefinedScale() != null)
						scale = Math.max(scale, field.getScale());
					scale = clamp(scale, 0, 9);
					// Example: scale 3 gives 18; scale 0 gives 14.
					precision = scale == 0 ? 14 : scale + 15;
					break;
				case Timestamp:
					if (field.getDefinedScale() != null)
						scale = Math.max(scale, field.getScale());
					scale = clamp(scale, 0, 9);
					// Example: scale 0 gives 19, the length of yyyy-MM-dd hh:mm:ss; scale 6 gives
					// 26, adding the point and six digits.
					precision = scale == 0 ? 19 : scale + 20;
					break;
				case TimestampWithTimeZone:
					if (field.getDefinedScale() != null)
						scale = Math.max(scale, field.getScale());
					scale = clamp(scale, 0, 9);
					// Example: scale 0 gives 25; scale 3 gives 29.
					precision = scale == 0 ? 25 : scale + 26;
					break;
				case Time:
					if (field.getDefinedScale() != null)
						scale = Math.max(scale, field.getScale());
					scale = clamp(scale, 0, 9);
					// Example: scale 0 gives 8, the length of hh:mm:ss; scale 3 gives 12.
					precision = scale == 0 ? 8 : scale + 9;
					break;
				case Decimal:
				case Numeric:
					// Decimal precision and scale only grow to cover what the field already
					// declared.
					if (field.getDefinedPrecision() != null)
						precision = Math.max(precision, field.getDefinedPrecision());
					if (field.getDefinedScale() != null)
						scale = Math.max(scale, field.getScale());
					break;
				default:
					break;
				}
				// A Null sample keeps the varchar type set when the field was created.
				if (type != DataType.Null)
					field.setType(type.toString(), precision, scale);
			}
			// The item serves as both the configuration and the value source for applyMetadata.
			applyMetadata(item, item, field);
			if (child != null) {
				// Recursion builds the nested list's fields from the item's children, where the
				// map and position rules above apply.
				buildFields(child, item.getChildren());
			}
		}
	}

	protected FieldNode findExistingField(ComplexNode parent, SchemaNode item, int ordinal) {
      FieldNode entry;
      // Unnamed items match only a representative field at the same position.
      if (item.getName().equals("")) {
         entry = ordinal < parent.getFields().size() ? parent.getFieldAt(ordinal) : null;
         // entry should be a representative
         if (entry != null && !entry.isRepresentative())
            entry = null;
      } else {
         // Names starting with "~" are matched against named fields by exact name or, for fields
         // whose name also starts with "~", by the regular expression after the "~", which must
         // match the whole item name.
         if (item.getName().startsWith("~")) {
            // match pattern
            entry = null;
            for (FieldNode existing : parent.getFields()) {
               if (existing.getName().isEmpty() || existing.isRepresentative()) // skip unnamed fields and representatives
                  continue;
               if (existing.getName().equals(item.getName())) // verbatim of pattern
                  return existing;
               if (existing.getName().startsWith("~")) {
                  if (Pattern.matches(existing.getName().substring(1), item.getName())) {
                     // item name matches pattern name
                     return existing;
                  }
               }
            }
         } else {
            // Plain names are looked up directly on the parent.
            entry = parent.getField(item.getName());
         }
      }
	  return entry;
   }

	/**
	 * Associates a collection transform with the a sampled collection.
	 * @param item   class definition
	 * @param child   field being checked
	 */
	@SuppressWarnings({"PMD.NPathComplexity"})
	protected void applyListTransform(SchemaNode item, MetaList child) {
		// Only list items choose among normalize, flatten, unwind and JSONIFY transforms; UDT
		// items may only become JSONIFY below.
		if (item.getType() == DataType.List) {
			int maxItems = 0;
			ListTransform listTransform = ListTransform.NORMALIZE;

         ScannerConfig cfg = item.getScanSettings();
			// schemaFormat 0 always normalizes with no fixed size.
			switch (cfg.schemaFormat) {
			case 0:
				break;
			case 1:
				{
					// only expanded (flatten) when max items does not exceed config threshold
					int mi = item.getMaxItems();
					// Mode 1 flattens only lists holding between 1 and getArrayNormalizationThreshold items.
					// Larger or empty lists stay normalized.
					if (mi > 0 && mi <= item.getScanSettings().getArrayNormalizationThreshold()) {
						maxItems = mi;
						listTransform = ListTransform.FLATTEN;
					}
				}
				break;
			default:
			   // In default mode a list unwinds when the child allows it, otherwise normalizes; a
			   // fixed-size list within the threshold also records its size.
			   listTransform = child.canUnwind(true) ? ListTransform.UNWIND : ListTransform.NORMALIZE;
				// Example: 5 samples all holding 3 scalar items, with threshold 10, flatten into 3
				// columns; an object first item keeps the earlier choice.
				if (item.getMinItems() == item.getMaxItems() && item.getSampleCount() >= 5 && item.getMaxItems() <= item.getScanSettings().getArrayNormalizationThreshold()) {
				   // only flatten when maxItems does not exceed config threshold
					maxItems = item.getMaxItems();
					// only flatten lists of scalar items
					SchemaNode first = item.getFirstItem(false);
					if (first != null && first.isScalar())
						listTransform = ListTransform.FLATTEN;
				}
			}
			// A list never sampled, or with no first item, is kept as JSON whatever mode chose
			// before.
			if (item.getSampleCount() == 0 || item.getFirstItem(false) == null) {
				listTransform = ListTransform.JSONIFY;
			}
	      child.setTransform(listTransform, maxItems);
			// The sampled minimum, maximum and sample count are stored on the list for all list
			// items.
			child.setBounds(item.getMinItems(), item.getMaxItems(), item.getSampleCount());
		}
		if (item.getType() == DataType.UDT && item.getChildren() == null) {
		   // an object without sampled children is kept as JSON
         child.setTransform(ListTransform.JSONIFY, 0);
		}
		// Recurses so nested lists get transforms too.
		buildChildren(child, item.getChildren());
	}

	/**
	 * Adds all the children as customized fields.
	 * @param parent   parent
	 * @param items   children
	 */
	@SuppressWarnings("PMD.NPathComplexity")
	protected void buildChildren(ComplexNode parent, Collection<SchemaNode> items) {
		if (items == null)
			return;
		// Ordinals start at 0 and follow item order, mirroring how unnamed fields were matched in
		// buildFields.
		int ordinal = 0;
		for (SchemaNode item : items) {
		   FieldNode entry = findExistingField(parent, item, ordinal++);
			// Only list-type fields get transforms; scalar fields are skipped.
			if (entry instanceof MetaList) {
				applyListTransform(item, (MetaList)entry);
			}
		}
	}

	/**
	 * Adds metadata.
	 * @param config   client configuration
	 * @param item   class definition
	 * @param field   field to customize
	 */
   protected void applyMetadata(SchemaNode config, SchemaNode item, RestField field) {
		// Runs only for a created or matched field with a source; otherwise the field is left
		// unchanged.
		if (field != null && config.getSource() != null) {
			field.setVirtual(config.isVirtual());
			field.setSource(config.getSource());
			// A value that does not vary becomes an equality filter on the field.
			if (!config.isVarying()) {
				field.addFilter("eq", item.getValue());
				field.setFiltered(true);
			}
		}
	}

	private String findSampleKey(URI targetUri, JsonNode container, Request request) {
		String target = targetUri.toString();
		// When a servername option is set, each configured path is expanded through the service
		// name builder before comparing, so it can equal a full sample URI.
		boolean normal =  !request.getOptions().isEmpty("servername");
	     for (Iterator<Map.Entry<String, JsonNode>> it = container.fields(); it.hasNext(); ) {
	        Map.Entry<String, JsonNode> child = it.next();
	        JsonNode pathNode = JsonHelper.getNode(child.getValue(), "#path");
	        if (pathNode == null)
	        	continue;
	        // #path may be one string or an array of strings; the first entry whose expanded
	        // template equals the target string gives the key.
	        if (pathNode.isValueNode()) {
	        	String path = FilterChain.parse(database.getFactory(), pathNode.asText(), false).template;
	        	if (normal) {
		        	try {
		        		// A path that cannot be built into a URI is compared in its unexpanded
		        		// template form.
		        		path = request.getAugmentedServiceNameBuilder(path, null, database).build().toString();
		        	} catch (URISyntaxException x) {
		        	}
	        	}
	        	if (target.equals(path))
	        		return child.getKey();
	        } else if (pathNode.isArray()) {
	           for (int i = 0; i < pathNode.size(); i++) {
	           	String path = FilterChain.parse(database.getFactory(), pathNode.get(i).asText(), false).template;
	        	   if (normal) {
		        	   try {
		        		   path = request.getAugmentedServiceNameBuilder(path, null, database).build().toString();
		        	   } catch (URISyntaxException x) {
		        	   }
	        	   }
	           	if (target.equals(path))
	           		return child.getKey();
	           }
	        }
	     }
		return null;
	}

	/**
	 * Creates all the packages and populates them with table definitions.
	 * @param request   context
	 * @param schemaArray   JSON definition of schema
	 * @param defaultSchema   name to use if not specified
	 * @param paging   synchronizes paging parameters
	 * @param samples   known samples needed
	 * @return created packages
	 */
   @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
	private ArrayList<MetadataPackage> buildPackages(Request request, JsonNode schemaArray, String defaultSchema, RestPaging paging, List<EndpointRequest> samples) {
		// Two passes: first collect distinct package names from the keys, then build one package
		// per name.
		ArrayList<MetadataPackage> packages = new ArrayList<>();
		Set<String> names = new HashSet<>();
		for (Iterator<String> it = schemaArray.fieldNames(); it.hasNext(); ) {
			String fullName = it.next();
			String schemaName = getPackageName(fullName);
			if (schemaName == null)
				schemaName = defaultSchema;
			names.add(schemaName);
		}
		String primaryName = null;
		// The default schema is primary when used; otherwise the first name from the set is
		// chosen, and HashSet iteration order is not defined.
		if (names.contains(defaultSchema)) {
			primaryName = defaultSchema;
		} else {
			primaryName = names.iterator().next();
		}
		for (String schemaName : names) {
			ArrayList<MetadataTable> tables = new ArrayList<>();
	      MetaPackage ps = new MetaPackage(database);
			ps.setName(schemaName);
			addTables(request, ps, schemaArray, primaryName, paging, tables, samples);
			// Packages without defined tables are not added; their endpoints reach the sample list
			// instead.
			if (!tables.isEmpty()) {
				ps.setTables(tables);
				if (schemaName.equals(primaryName)) {
					ps.setDefault(true);
				}
				packages.add(ps);
			}
		}
		return packages;
	}

	/**
	 * Adds all tables for all schemas.
	 * @param request   context
	 * @param ps   schema for which tables are required
	 * @param schemaArray   JSON definition of all schemas
	 * @param defaultSchema   name to use if not specified
	 * @param tables   children of schema
	 * @param paging   synchronizes paging parameters
	 *
	 */
	@SuppressWarnings("PMD.NPathComplexity")
	private void addTables(Request request, MetaPackage ps, JsonNode schemaArray, String defaultSchema, RestPaging paging, List<MetadataTable> tables, List<EndpointRequest> samples) {
		String schemaName = ps.getName();
		LogBuilder log = request.logBuilder;
		for (Iterator<Map.Entry<String, JsonNode>> it = schemaArray.fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> current = it.next();
			String packageName = getPackageName(current.getKey());
			if (packageName == null)
				packageName = defaultSchema;
			// Keys are filtered per package, so the configuration is scanned once for each package
			// name.
			if (!schemaName.equals(packageName))
				continue;
			String key = current.getKey();
			JsonNode child = current.getValue();
			// Keys starting with "#" are directives, not tables.
			if (!key.startsWith("#")) {
			JsonTable table = new JsonTable(ps, stripPackage(key), child, paging);
				// An entry that declares fields becomes a table; one without fields becomes a
				// sample request instead.
				if (!table.getFields().isEmpty()) {
					tables.add(table);
				} else {
					EndpointRequest sample = createSample(key, child, log);
					if (sample != null)
						samples.add(sample);
				}
			}
		}
	}

	@SuppressWarnings({"PMD.AvoidReassigningParameters"})
	protected EndpointRequest createSample(String objectName, JsonNode endpointNode, LogBuilder log) {
		String pathStr = null;
		// The endpoint may be a plain path string or an object whose #path is a string or an
		// array, where the last array entry is used.
		if (endpointNode.isTextual())
			pathStr = endpointNode.textValue();
		else if (endpointNode.isObject()) {
			JsonNode node = endpointNode.path("#path");
			if (node.isTextual()) {
				pathStr = node.asText();
			} else if (node.isArray() && !node.isEmpty()) {
				pathStr = node.path(node.size() - 1).asText();
			}
		}
		if (StringUtils.isEmpty(pathStr))
			return null;
		HttpMethod method = null;
		String json = null;
		int space = pathStr.indexOf(' ');
		// A leading word is taken as the method only if it is an exact HttpMethod name: "POST
		// /search issues" gives POST, and then "issues" becomes the JSON root and "/search" the
		// path.
		if (space > 0) {
			method = space > 0 ? parseMethod(pathStr.substring(0, space).trim()) : null;
			if (method != null)
				pathStr = pathStr.substring(space + 1);
		}
		// Without an explicit method, a #post body means POST, otherwise GET.
		if (method == null)
			method = endpointNode.has("#post") ? HttpMethod.POST : HttpMethod.GET;
		space = pathStr.lastIndexOf(' ');
		if (space > 0) {
			json = pathStr.substring(space + 1).trim();
			if (json.isEmpty())
				json = null;
			pathStr = pathStr.substring(0, space);
		}
		try {
			EndpointRequest request = new EndpointRequest(objectName, pathStr, method, json);
			request.setQueryParams(JsonTable.readHeaders(endpointNode));
			// The #post body is sent only for non-GET methods, so an explicit GET ignores it.
			if (method != HttpMethod.GET) {
				if (endpointNode.has("#post")) {
					request.setBody(endpointNode.get("#post").toString());
				}
			}
			return request;
		} catch (URISyntaxException x) {
			// An unparsable URI is logged at FINE and the endpoint is skipped rather than failing
			// the load.
			if (log.isFineLoggable())  {
				log.startLogMessage("Invalid URI to sample");
				log.addLogPair("uri", endpointNode.textValue());
				log.addLogPair("tableName", objectName);
				log.log(Level.FINE, "RestLoader.sampling");
			}
			return null;
		}
	}

   /**
    * The name must match the HttpMethod constant exactly, case included; null or unknown names
    * give null.
    */
   public HttpMethod parseMethod(String methodName) {
		try {
			return methodName == null ? null : HttpMethod.valueOf(methodName);
		} catch (IllegalArgumentException x) {
			return null;
		}
	}
	
	private static String getPackageName(String fullName) {
		int colon = fullName.indexOf('.');
		StringBuilder sb = new StringBuilder();
		// Keeps only Java identifier characters before the first dot, e.g. "my-pkg.Issues" gives
		// "mypkg"; a name without a dot, or with none of those characters, gives null.
		for (int i = 0; i < colon; i++) {
			char ch = fullName.charAt(i);
			if (sb.length() == 0) {
				if (Character.isJavaIdentifierStart(ch))
					sb.append(ch);
			} else {
				if (Character.isJavaIdentifierPart(ch))
					sb.append(ch);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}
	
	/**
	 * Removes everything up to the first dot, e.g. "a.b.c" gives "b.c".
	 */
	private static String stripPackage(String fullName) {
		int colon = fullName.indexOf('.');
		return colon == -1 ? fullName : fullName.substring(colon + 1);
	}

    /**
     * Examines configuration for certain option values, and attempts to apply corresponding configuration settings.
     * @param client   context
     * @param config   directory entry
     */
   protected void applyAuthParam(Request client, JsonNode config) {
      // A value from the connection options wins over the #AuthParam or #AuthHeader configuration
      // directive; other authentication types set nothing.
      switch (client.getAuthenticationModel().getType()) {
         case Parameter:
         {
            String authParam = client.getOptions().getString("AuthParam");
            if (config != null && StringUtils.isEmpty(authParam))
               authParam = JsonHelper.getString(config, "#AuthParam");
            if (!StringUtils.isEmpty(authParam)) {
               database.setConnectionProperty("AuthParam", authParam);
            }
            break;
         }
         case Basic:
         case Header:
         {
            String authHeader = client.getOptions().getString("AuthHeader");
            if (StringUtils.isEmpty(authHeader))
               authHeader = JsonHelper.getString(config, "#AuthHeader");
            if (!StringUtils.isEmpty(authHeader)) {
               database.setConnectionProperty("AuthHeader", authHeader);
            }
            break;
         }
         default:
            break;
      }
   }
   
   private void applyHttpActions(JsonNode config) {
      Map<Integer, List<RestAction>> actionMap = new HashMap<>();
      for (int i = 0; i < config.size(); i++) {
         JsonNode entry = config.get(i);
         if (entry.isObject()) {
            Integer code = JsonHelper.getInteger(entry, "#code");
            // Valid codes are 100 to 599, plus 900; entries with other or missing codes, or an
            // unknown action, are skipped.
            if (code == null || code.intValue() < 100 || code.intValue() >= 600 && code.intValue() != 900) {
               // skip
            } else {
               RestActionType action = RestActionType.fromName(JsonHelper.getString(entry, "#action"));
               if (action != null) {
                  RequestType op = RequestType.fromName(JsonHelper.getString(entry, "#operation"));
                  String match = JsonHelper.getString(entry, "#match");
                  // An empty or absent #match is stored as null; otherwise the text is encoded
                  // with the default charset.
                  byte[] bytes = (match == null || match.isEmpty()) ? null : match.getBytes(StringUtils.DEFAULT_CHARSET);
                  String message = JsonHelper.getString(entry, "#message");
                  RequestType[] ops;

                  // Without an operation the action is registered for every request type.
                  if (op == null)
                  	ops = RequestType.values();
                  else
                  	ops = new RequestType[] {op};
                  for (RequestType op2 : ops) {
                  	// Key is operation ordinal times 1000 plus the code, e.g. ordinal 2 and code
                  	// 401 give 2401; since codes stay below 1000, keys do not collide.
                  	int key = op2.ordinal() * 1000 + code.intValue();
                  	List<RestAction> list = actionMap.get(key);
                  	if (list == null) {
                  		list = new LinkedList<>();
                  		actionMap.put(key, list);
                  	}
                	  list.add(new RestAction(null, bytes, action, message));
                  }
               }
            }
         }
      }
      // The database's action map is replaced only when at least one action was parsed.
      if (actionMap.size() > 0)
         database.setRestActionMap(actionMap);
   }

   /**
    * Returns the smallest non-negative argument, or -1 when all three are negative.
    */
   private static int minPositive(int a, int b, int c) {
      int max = Integer.MAX_VALUE;
      if (a > -1 && a < max)
         max = a;
      if (b > -1 && b < max)
         max = b;
      if (c > -1 && c < max)
         max = c;
      if (max == Integer.MAX_VALUE)
         max = -1;
      return max;
   }
   
   /**
    * E.g. clamp(12, 0, 9) gives 9 and clamp(-1, 0, 9) gives 0.
    */
   private static int clamp(int value, int low, int high) {
      return value > high ? high : value < low ? low : value;
   }
}
