/*
 * Registers the MongoDB driver with the PhoenixDriver framework when the class loads, then answers
 * the framework's queries with constant data. The static block hands registerDriver four things
 * under the name "MongoDB": a new driver instance, a MongoDBFactory, and the shared session and
 * config templates. The overrides return third-party component identifiers chosen by caller, a UI
 * test query, UI resource file names, and the property names treated as secrets or paths. main
 * passes command-line arguments to a CommandLauncher bound to this class, and MongoDBPortal.main
 * reaches it too, supplying "--config" when given no arguments.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSessionTemplate;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.command.CommandLauncher;

public class MongoDBDriver extends PhoenixDriver {
   static {
     
      // Java runs static initializers in source order, so this call happens before the array
      // fields below are assigned; while it runs they are still null, so nothing reached from here
      // should rely on the getters that return them.
      registerDriver("MongoDB", new MongoDBDriver(), new MongoDBFactory(), MongoDBSessionTemplate.sessionTemplate, MongoDBConfigTemplate.configTemplate, null, null);

   }

   private static final String[] jdbcThirdPartyComponents = new String[] {
                "gav://com.fasterxml.jackson.core:jackson-annotations:2.15.2",
	            "gav://com.fasterxml.jackson.core:jackson-core:2.15.2",
	            "gav://com.fasterxml.jackson.core:jackson-databind:2.15.2",
                "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-xml:2.15.2",
	            "gav://com.fasterxml:aalto-xml:1.3.1",
                "gav://commons-codec:commons-codec:1.16.0",
                "gav://commons-io:commons-io:2.17.0",
                "gav://commons-logging:commons-logging:1.2",
                "gav://org.apache.commons:commons-lang3:3.18.0",
                "gav://org.apache.httpcomponents:httpclient-win:4.5.14",
                "gav://org.apache.httpcomponents:httpclient:4.5.14",
                "gav://org.apache.httpcomponents:httpcore:4.4.16",
                "gav://org.apache.httpcomponents:httpmime:4.5.14",
	            "gav://org.codehaus.woodstox:stax2-api:4.2.1",
	            "gav://org.hsqldb:hsqldb:2.3.0",
	            "gav://org.json:json:20231013",
                "gav://org.mongodb:mongodb-driver-sync:3.12.8"
               };
    private static final String[] otherThirdPartyComponents = new String[] {
                "cpe:2.3:a:icu-project:international_components_for_unicode:4.2.1:*:*:*:*:*:*:*",
                "cpe:2.3:a:icu-project:international_components_for_unicode:74.1:*:*:*:*:*:*:*",
                "cpe:2.3:a:pugixml_project:pugixml:1.8:*:*:*:*:*:*:*",
                "gav://com.fasterxml.jackson.core:jackson-annotations:2.15.2",
	            "gav://com.fasterxml.jackson.core:jackson-core:2.15.2",
	            "gav://com.fasterxml.jackson.core:jackson-databind:2.15.2",
                "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-xml:2.15.2",
	            "gav://com.fasterxml:aalto-xml:1.3.1",
                "gav://commons-codec:commons-codec:1.16.0",
                "gav://commons-io:commons-io:2.17.0",
                "gav://commons-logging:commons-logging:1.2",
                "gav://org.apache.commons:commons-lang3:3.18.0",
                "gav://org.apache.httpcomponents:httpclient-win:4.5.14",
                "gav://org.apache.httpcomponents:httpclient:4.5.14",
                "gav://org.apache.httpcomponents:httpcore:4.4.16",
                "gav://org.apache.httpcomponents:httpmime:4.5.14",
	            "gav://org.codehaus.woodstox:stax2-api:4.2.1",
	            "gav://org.hsqldb:hsqldb:2.3.0",
	            "gav://org.json:json:20231013",
                "gav://org.mongodb:mongodb-driver-sync:3.12.8"
                  };

   /**
    * getSecretPropertyNames returns this array itself, not a copy, so a caller that writes into it
    * changes what every later call sees; pathPropertyNames below is shared the same way.
    */
   private static final String[] secretPropertyNames =
         new String[] {"_DebugRecordPassword", "AccessKey", "AccessToken", "APIKey", "AppSpecifiedOptions", "ClientID",
               "ClientSecret", "CustomAuthParams", "EntraAccessToken", "ImpersonateUserPassword", "JWTCertPassword",
               "KeyPassword", "KeystorePassword", "LDAPKeyPassword", "LDAPKeyStorePassword", "LDAPPassword",
               "LDAPTrustStorePassword", "OAuthCode", "Password", "PrivateKeyContent", "PrivateKeyPassphrase",
               "ProxyPassword", "RefreshToken", "SecretKey", "SecurityToken", "ServerProxyPassword",
               "TruststorePassword", "WebIdentityToken"};
   private static final String[] pathPropertyNames = new String[] {"Config", "CredentialsWalletPath",
         "CurrentFunctionPath", "DDTDBG.JITTraceFile", "DebugPlayback", "DebugRecord", "HealthURI", "huri", "JVMClassPath",
         "jvmcp", "JVMPath", "jvmp", "JWTCertStore", "Keystore", "ks", "LDAPKeyStore", "LDAPTrustStore", "LoadLibraryPath",
         "dll", "LogConfigFile", "lgcf", "LoginConfigName", "lcn", "LoginURL", "PrivateKeyFile", "RESTConfigFile",
         "RESTSamplePath", "Sample", "SchemaMap", "schemadefinition", "smp", "ServiceAccountPrivateKey",
         "ServiceDiscoveryPath", "ServiceRelativePath", "Truststore", "ts"};
  
   public static void main(String[] args) {
      // Every argument goes unchanged to the launcher, including an empty array, and the
      // launcher's only other input is this class object.
      new CommandLauncher(MongoDBDriver.class).run(args);
   }

  @Override
   public String[] getThirdPartyComponents(Caller caller) {
      // Compares by identity on the enum: Caller.JDBC gets the JDBC list, and any other value,
      // null included, gets the longer list, so a newly added Caller constant falls into the
      // second branch.
      return caller == Caller.JDBC ? jdbcThirdPartyComponents : otherThirdPartyComponents;
   }
   
   @Override
   public String getUITestConnectQuery()
   {
      // Lists schema and table names from INFORMATION_SCHEMA.SYSTEM_TABLES, skipping the
      // INFORMATION_SCHEMA and SYSTEM_LOBS schemas and any table named _CONFIGURATION, and sorts
      // by schema then table through column positions 1 and 2.
      return "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_NAME <> '_CONFIGURATION' ORDER BY 1,2";
   }

    /**
    * Returns the names of the UI resources.
    * @return A list of the UI resource file names.
    */
    @Override
    public String[] getUIResources() {
        // Builds a new array on every call, so, unlike with the property-name getters, a caller
        // may change the result without affecting later calls.
        return new String[]{  
               "2-create-table.svg",
		            "consolidated.svg",
            		"datastore_spritesheet.png",
            		"exclamation-triangle.svg",
            		"favicon.ico",
            		"icon_check-blue.png",
            		"icon_check-empty.png",
            		"icon_check-light-gray.png",
            		"icon_dimensions.svg",
            		"icon_help-white.svg",
            		"icon_metrics.svg",
		            "portal-web.html.gz",
		            "progress_logo.svg",
		            "question-circle.svg"
            	} ;
    }
    
    @Override
    public String[] getSecretPropertyNames() {
        return secretPropertyNames;
    }

    @Override
    public String[] getPathPropertyNames() {
        return pathPropertyNames;
    }
}
