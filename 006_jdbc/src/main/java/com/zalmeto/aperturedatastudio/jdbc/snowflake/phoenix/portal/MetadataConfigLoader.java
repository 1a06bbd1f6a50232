/*
 * Turns a JDBC URL into connection options and fills an OAuth login spec from them, and reads
 * table metadata from a connection into JSON response bodies. loadConfig strips the URL prefix and
 * builds both options and defaults. Any conversion failure is stored in the caller's issues map
 * rather than thrown. The three query helpers each run one SQL statement on a connection the
 * caller owns and store the result in responseBody under configParamName. putTableRelations sorts
 * tables by whether NORMALIZATION_TYPE is set. visitDependencies and linkDependencies then nest
 * the typed tables under the tables that reference them, sharing one visited set so a table
 * already placed is not linked again.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal;

import com.ddtek.portal.api.IssueAPI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ConversionErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.AuthType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.OAuth2Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.AuthSpec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.DriverProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.AbstractConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.UuidCodec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config.OAuthConfig;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyErrorWrapper;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config.TableConfig;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbcx.snowflake.base.BaseDataSource;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MetadataConfigLoader {
   public static final String UTF8_CHARSET = "UTF-8";
   public static final String HTML_CONTENT_TYPE = "text/html;charset=utf-8";
   public static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";
   public static final String PNG_CONTENT_TYPE = "image/png";
   public static final String SVG_CONTENT_TYPE = "image/svg+xml;charset=utf-8";
   static final String TABLES_WITH_RELATIONS_SQL = "SELECT DISTINCT TABLE_NAME ,FKTABLE_NAME, NORMALIZATION_TYPE, UIMETA FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL LEFT JOIN INFORMATION_SCHEMA.SYSTEM_CROSSREFERENCE ON SYSTEM_TABLES_INTERNAL.TABLE_NAME = SYSTEM_CROSSREFERENCE.PKTABLE_NAME WHERE TABLE_SCHEM = ?";
   static final String TABLES_SQL = "SELECT DISTINCT TABLE_NAME ,UIMETA FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL WHERE TABLE_SCHEM = ?";
   static final String CONFIGURATION_CONTENT_SQL = "SELECT CONTENT FROM _CONFIGURATION";
   static final String PATHS_KEY = "paths";
   static final String META_PATH_KEY = "metaPath";

   /**
    * Holds only static helpers, so it is never instantiated.
    */
   private MetadataConfigLoader() {
   }

   /**
    * driverType selects the driver factory, property definitions and defaults from MetaDatabase.
    * Returns null when option conversion fails, with the error stored in issues. Otherwise it
    * returns the options and, when oauthLoginSpec is given, fills that spec in place.
    */
   public static ConnectionOptions loadConfig(String driverType, String url, Map<String, IssueAPI> issues, OAuthConfig oauthLoginSpec) throws URISyntaxException {
      AbstractDriver driver = MetaDatabase.findFactory(driverType);
      AbstractConnectionProperties propertyDefs = MetaDatabase.findPropertyDefs(driverType);
      DriverProperties propertyDefaults = MetaDatabase.findPropertyDefaults(driverType);
      ConnectionOptions options = null;
      ConnectionOptions overrides = null;

      try {
         String prefix = "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ':';
         if (url.startsWith(prefix)) {
            String urlWithoutPrefix = url.substring(prefix.length());
            // 58 is the ':' character. With no ':' after the prefix, the URL becomes empty.
            int index = urlWithoutPrefix.indexOf(58);
            url = index == -1 ? "" : urlWithoutPrefix.substring(index + 1);
            if (url.startsWith("//")) {
               // 59 is the ';' character. If there is none, indexOf returns -1, substring(0) keeps
               // "//host" whole.
               url = url.substring(url.indexOf(59) + 1);
            }
         }

         try {
            options = propertyDefs.getTemplate().createOptions(driver, url, issues);
            overrides = propertyDefaults.getTemplate().createOptions(driver, url, issues);
         } catch (PropertyError e) {
            // Rethrown as a ConversionException so that the catch below records it in issues.
            throw ConversionErrors.createErrorFromPropertyError(e);
         }
      } catch (ConversionException e) {
         // Options stay null here, so the method returns null below without touching
         // oauthLoginSpec.
         issues.put("globalError", new PropertyErrorWrapper(e));
      }

      if (oauthLoginSpec == null || options == null) {
         return options;
      } else {
         String authURI = readProperty("AuthURI", "string", options, false);
         String tokenURI = readProperty("TokenURI", "string", options, false);
         String scope = readProperty("Scope", "string", options, false);
         String state = readProperty("OAuthState", "string", options, false);
         // A session is built only when an endpoint is missing. Only in that case can scope also
         // be filled from the authenticator, so with both URIs given an unset scope stays unset.
         if (authURI == null || tokenURI == null) {
            AbstractPhoenixSession ctx = driver.createSession(new AdapterContext(""), options, overrides, null);
            Authenticator authModel = propertyDefs.getAuthenticationModel(AuthType.OAuth2.name());
            // If the OAuth2 model is absent or of another type, the missing URIs stay null.
            if (authModel instanceof OAuth2Authenticator) {
               OAuth2Authenticator oAuthModel = (OAuth2Authenticator)authModel;
               AuthSpec authEndpoint = oAuthModel.getAuthorizationCodeEndpoint(ctx);
               AuthSpec tokenEndPoint = oAuthModel.getTokenEndpoint(ctx);
               // Values given in the options take priority over the authenticator's endpoints.
               if (authURI == null && authEndpoint != null) {
                  authURI = authEndpoint.target;
               }

               if (tokenURI == null && tokenEndPoint != null) {
                  tokenURI = tokenEndPoint.target;
               }

               if (scope == null) {
                  scope = oAuthModel.getScope(ctx);
               }
            }
         }

         if (authURI != null) {
            // A malformed AuthURI throws URISyntaxException out of loadConfig. When no URI was
            // found, the spec's existing authUri is kept.
            oauthLoginSpec.authUri = new URI(authURI);
         }

         if (!StringUtils.isEmpty(scope)) {
            oauthLoginSpec.scope = scope;
         }

         if (StringUtils.isEmpty(state)) {
            // With no OAuthState option, a random UUID is turned into bytes and URL-safe Base64
            // without padding, giving a fresh state value.
            oauthLoginSpec.state = Base64.getUrlEncoder().withoutPadding().encodeToString(UuidCodec.toBytes(UUID.randomUUID()));
         } else {
            oauthLoginSpec.state = state;
         }

         // Assigned even when null, unlike authUri and scope, so a missing token URI clears the
         // field.
         oauthLoginSpec.tokenUri = tokenURI;
         oauthLoginSpec.authScheme = options.getString("ClientCredentialsMode");
         return options;
      }
   }

   /**
    * A "secret" type (any case) reads the secret store first and falls back to the plain string
    * when no secret is set. Null or empty values throw only when failIfMissing is true; otherwise
    * they are returned as they are.
    */
   public static String readProperty(String option, String type, ConnectionOptions currentOptions, boolean failIfMissing) {
      String value;
      if (type.equalsIgnoreCase("secret") && currentOptions.getSecret(option) != null) {
         value = new String(currentOptions.getSecret(option));
      } else {
         value = currentOptions.getString(option);
      }

      if (StringUtils.isEmpty(value) && failIfMissing) {
         throw ConversionErrors.missingOption(option);
      } else {
         return value;
      }
   }

   /**
    * Stores the CONTENT of the first row of _CONFIGURATION under configParamName. When the table
    * has no rows, no key is added.
    */
   static void putConfigurationContent(Connection connection, JSONObject responseBody, String configParamName) throws SQLException {
      String sql = "SELECT CONTENT FROM _CONFIGURATION";

      try {
         PreparedStatement statement = connection.prepareStatement(sql);

         try {
            ResultSet resultSet = statement.executeQuery();

            try {
               if (resultSet.next()) {
                  responseBody.put(configParamName, resultSet.getString("CONTENT"));
               }
            } catch (Throwable e) {
               // On any failure the result set and then the statement are closed. Errors from
               // closing are attached as suppressed to the first error, which is then rethrown.
               if (resultSet != null) {
                  try {
                     resultSet.close();
                  } catch (Throwable suppressed) {
                     e.addSuppressed(suppressed);
                  }
               }

               throw e;
            }

            if (resultSet != null) {
               resultSet.close();
            }
         } catch (Throwable e) {
            if (statement != null) {
               try {
                  statement.close();
               } catch (Throwable suppressed) {
                  e.addSuppressed(suppressed);
               }
            }

            throw e;
         }

         if (statement != null) {
            statement.close();
         }
      } catch (SQLException e) {
         throw e;
      }
   }

   /**
    * Groups every table in the schema by the path in its UIMETA JSON. Each group is written to
    * responseBody as an array of {path: [entities]} objects. A malformed UIMETA throws
    * JSONException and leaves responseBody unchanged.
    */
   static void addEntities(Connection connection, JSONObject responseBody, String configParamName, String schemaName) throws SQLException, JSONException {
      Map<String, JSONArray> metadata = new HashMap<>();

      try {
         PreparedStatement statement = connection.prepareStatement("SELECT DISTINCT TABLE_NAME ,UIMETA FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL WHERE TABLE_SCHEM = ?");

         try {
            statement.setString(1, schemaName);
            ResultSet resultSet = statement.executeQuery();

            try {
               while(resultSet.next()) {
                  String tableName = resultSet.getString("TABLE_NAME");
                  String uiMetaString = resultSet.getString("UIMETA");
                  // Tables with no UIMETA are left out.
                  if (uiMetaString != null) {
                     JSONObject uiMeta = new JSONObject(uiMetaString);
                     // opt gives null when UIMETA has no "paths" key, so that row is left out.
                     Object paths = uiMeta.opt("paths");
                     String path = null;
                     // A list of paths uses its last entry.
                     if (paths instanceof JSONArray && !((JSONArray)paths).isEmpty()) {
                        paths = ((JSONArray)paths).get(((JSONArray)paths).length() - 1);
                     }

                     // An empty array, or a last entry that is not a string, yields no path, and
                     // the table is skipped.
                     if (paths instanceof String) {
                        path = (String)paths;
                     }

                     if (path != null) {
                        JSONObject table = new JSONObject();
                        table.put("entityName", tableName);
                        if (uiMeta.has("metaPath")) {
                           // A metaPath that is not a string throws ClassCastException.
                           table.put("metaPath", (String)uiMeta.get("metaPath"));
                        }

                        // Tables sharing a path join one array. For example, UIMETA paths
                        // ["a","b"] and "b" put both tables under "b".
                        metadata.computeIfAbsent(path, (key) -> {
                           return new JSONArray();
                        }).put(table);
                     }
                  }
               }
            } catch (Throwable e) {
               if (resultSet != null) {
                  try {
                     resultSet.close();
                  } catch (Throwable suppressed) {
                     e.addSuppressed(suppressed);
                  }
               }

               throw e;
            }

            if (resultSet != null) {
               resultSet.close();
            }
         } catch (Throwable e) {
            if (statement != null) {
               try {
                  statement.close();
               } catch (Throwable suppressed) {
                  e.addSuppressed(suppressed);
               }
            }

            throw e;
         }

         if (statement != null) {
            statement.close();
         }
      } catch (SQLException e) {
         throw e;
      }

      // Stored only after the query succeeds. Group order follows HashMap iteration, so it is not
      // fixed.
      JSONArray tables = new JSONArray();
      responseBody.put(configParamName, tables);
      metadata.forEach((k, v) -> {
         tables.put((new JSONObject()).put(k, v));
      });
   }

   /**
    * Builds a JSON array of serialized TableConfig entries. Tables without NORMALIZATION_TYPE are
    * listed first, then typed tables that were not nested under another table. Typed tables are
    * linked under tables that reference them through SYSTEM_CROSSREFERENCE.
    */
   static void putTableRelations(Connection connection, JSONObject responseBody, String configParamName, String schemaName) throws SQLException {
      Map<String, TableConfig> ltmTables = new HashMap<>();
      Map<String, TableConfig> ssoTables = new HashMap<>();

      try {
         PreparedStatement statement = connection.prepareStatement("SELECT DISTINCT TABLE_NAME ,FKTABLE_NAME, NORMALIZATION_TYPE, UIMETA FROM INFORMATION_SCHEMA.SYSTEM_TABLES_INTERNAL LEFT JOIN INFORMATION_SCHEMA.SYSTEM_CROSSREFERENCE ON SYSTEM_TABLES_INTERNAL.TABLE_NAME = SYSTEM_CROSSREFERENCE.PKTABLE_NAME WHERE TABLE_SCHEM = ?");

         try {
            statement.setString(1, schemaName);
            ResultSet resultSet = statement.executeQuery();

            try {
               while(resultSet.next()) {
                  String tableName = resultSet.getString("TABLE_NAME");
                  String fkTable = resultSet.getString("FKTABLE_NAME");
                  String type = resultSet.getString("NORMALIZATION_TYPE");
                  String uiMetaString = resultSet.getString("UIMETA");
                  // The map is chosen per row. A table whose rows differ in NORMALIZATION_TYPE
                  // therefore gets an entry in both maps.
                  TableConfig ltmTable = type != null ? getOrCreateTable(tableName, ssoTables) : getOrCreateTable(tableName, ltmTables);
                  // The LEFT JOIN gives a null FKTABLE_NAME for tables that nothing references.
                  if (fkTable != null) {
                     ltmTable.addReferencingTableName(fkTable);
                  }

                  if (uiMetaString != null) {
                     JSONObject uiMeta = new JSONObject(uiMetaString);
                     if (uiMeta.has("metaPath")) {
                        // Each row with a metaPath sets it again, so the last row read wins.
                        ltmTable.setMetaPath((String)uiMeta.get("metaPath"));
                     }
                  }
               }
            } catch (Throwable e) {
               if (resultSet != null) {
                  try {
                     resultSet.close();
                  } catch (Throwable suppressed) {
                     e.addSuppressed(suppressed);
                  }
               }

               throw e;
            }

            if (resultSet != null) {
               resultSet.close();
            }
         } catch (Throwable e) {
            if (statement != null) {
               try {
                  statement.close();
               } catch (Throwable suppressed) {
                  e.addSuppressed(suppressed);
               }
            }

            throw e;
         }

         if (statement != null) {
            statement.close();
         }
      } catch (SQLException e) {
         throw e;
      }

      // visited is shared by every pass below. It holds typed tables already linked under a
      // parent, which blocks a second parent from taking them.
      Set<String> visited = new HashSet<>();
      Iterator iterator = ssoTables.entrySet().iterator();

      Iterator remainingIterator;
      Map.Entry entry;
      while(iterator.hasNext()) {
         entry = (Map.Entry)iterator.next();
         // Typed tables are nested first, depth-first, so their own children are attached before
         // an untyped table links them.
         if (!((TableConfig)entry.getValue()).getReferencingTableNames().isEmpty()) {
            visitDependencies((TableConfig)entry.getValue(), visited, ssoTables);
         }
      }

      JSONArray tables = new JSONArray();
      responseBody.put(configParamName, tables);
      iterator = ltmTables.entrySet().iterator();

      while(iterator.hasNext()) {
         entry = (Map.Entry)iterator.next();
         if (!((TableConfig)entry.getValue()).getReferencingTableNames().isEmpty()) {
            // Untyped tables link only typed tables that are not yet placed. References to other
            // untyped tables are not linked.
            linkDependencies((TableConfig)entry.getValue(), visited, ssoTables);
         }

         tables.put(((TableConfig)entry.getValue()).toString());
      }

      // Tables not linked under any other table are listed on their own.
      if (visited.size() != ssoTables.size()) {
         remainingIterator = ssoTables.entrySet().iterator();

         while(remainingIterator.hasNext()) {
            entry = (Map.Entry)remainingIterator.next();
            if (!visited.contains(entry.getKey())) {
               tables.put(((TableConfig)entry.getValue()).toString());
            }
         }
      }

   }

   /**
    * Starts a depth-first pass from one typed table with a fresh in-progress set, while visited
    * persists across calls.
    */
   static void visitDependencies(TableConfig table, Set<String> visited, Map<String, TableConfig> orphanTables) {
      visitDependencies(table, visited, orphanTables, new HashSet<>());
   }

   /**
    * For a cycle A→B→A, visiting A recurses into B. B skips A because A is in progress, so B links
    * nothing. A then links B, and visited becomes {B}. A stays unvisited and is listed at top
    * level.
    */
   private static void visitDependencies(TableConfig table, Set<String> visited, Map<String, TableConfig> orphanTables, Set<String> inProgress) {
      // Already placed tables and tables already on the current path stop the recursion.
      if (!visited.contains(table.getTableName()) && inProgress.add(table.getTableName())) {
         Set<String> dependencies = table.getReferencingTableNames();
         if (!dependencies.isEmpty()) {
            Iterator dependencyIterator = dependencies.iterator();

            while(dependencyIterator.hasNext()) {
               String key = (String)dependencyIterator.next();
               // Referenced names that are not typed tables are skipped.
               TableConfig orphanTable = orphanTables.get(key);
               if (orphanTable != null) {
                  visitDependencies(orphanTable, visited, orphanTables, inProgress);
               }
            }

            // Tables still being expanded higher up are not linked here, so no table ends up under itself.
            Set<String> placed = new HashSet<>(visited);
            placed.addAll(inProgress);
            linkDependencies(table, placed, orphanTables);
            // In-progress tables were added only to block linking. They are removed so they stay
            // unplaced and can still be linked by an ancestor.
            placed.removeAll(inProgress);
            visited.addAll(placed);
         }

         // Removed on exit, so the same table can be expanded again from another root if it was
         // not placed.
         inProgress.remove(table.getTableName());
      }
   }

   /**
    * Links each referenced table found in orphanTables unless it is already in visited. For
    * example, if A and B both reference C, A takes C and B skips it.
    */
   public static void linkDependencies(TableConfig table, Set<String> visited, Map<String, TableConfig> orphanTables) {
      Iterator dependencyIterator = table.getReferencingTableNames().iterator();

      while(dependencyIterator.hasNext()) {
         String key = (String)dependencyIterator.next();
         TableConfig dep = orphanTables.get(key);
         if (dep == null) {
            continue;
         }
         if (!visited.contains(dep.getTableName())) {
            table.addReferencingTable(dep);
         }

         // Marked even when it was already present, so later parents skip it.
         visited.add(dep.getTableName());
      }

   }

   /**
    * One TableConfig per name per map, so rows for the same table accumulate references on a
    * single object.
    */
   private static TableConfig getOrCreateTable(String tableName, Map<String, TableConfig> tables) {
      if (tables.containsKey(tableName)) {
         return tables.get(tableName);
      } else {
         TableConfig table = new TableConfig(tableName);
         tables.put(tableName, table);
         return table;
      }
   }
}
