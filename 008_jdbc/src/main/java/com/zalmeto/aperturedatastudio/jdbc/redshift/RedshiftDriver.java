/*
 * Registers one driver instance when the class loads and runs a command launcher from main. UI GET
 * and POST requests and OAuth mode changes all go to one RequestRouter, created on first use and
 * shared afterwards. Two fixed arrays name the connection properties that hold secrets and those
 * that hold file or location values; the getters hand back these same arrays, not copies.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.command.CommandLauncher;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config.RequestRouter;

/**
 * Main entry point for the Redshift JDBC Driver.
 */
public class RedshiftDriver extends BaseDriver
{
    /**
     * Runs the command launcher with the given arguments.
     */
    public static void main(String[] args)
    {
        (new CommandLauncher(RedshiftDriver.class)).run(args);
    }

    /**
     * Names of connection properties whose values are secrets, assigned once in the static block
     * below.
     */
    private static final String[] SENSITIVE_PROPERTIES;
    /**
     * Names of connection properties whose values are files, paths or locations, including short
     * alternate names, assigned once in the static block below.
     */
    private static final String[] FILE_PROPERTIES;

    /**
     * Stays null until getApi builds it; written only while holding this driver's lock.
     */
    private RequestRouter api = null;

    /**
     * Static Constructor which handles driver registration.
     */
    static
    {
        // Registration runs before the two arrays are assigned, so anything reached from register
        // that calls the property-name getters sees null.
        register(new RedshiftDriver());

        SENSITIVE_PROPERTIES = new String[]{
                "_DebugRecordPassword",
                "AccessKey",
                "AccessToken",
                "APIKey",
                "AppSpecifiedOptions",
                "ClientID",
                "ClientSecret",
                "CustomAuthParams",
                "EntraAccessToken",
                "ImpersonateUserPassword",
                "JWTCertPassword",
                "KeyPassword",
                "KeystorePassword",
                "LDAPKeyPassword",
                "LDAPKeyStorePassword",
                "LDAPPassword",
                "LDAPTrustStorePassword",
                "OAuthCode",
                "Password",
                "PrivateKeyContent",
                "PrivateKeyPassphrase",
                "ProxyPassword",
                "RefreshToken",
                "SecretKey",
                "SecurityToken",
                "ServerProxyPassword",
                "TruststorePassword",
                "WebIdentityToken"
        };

        FILE_PROPERTIES = new String[]{
                "Config",
                "CredentialsWalletPath",
                "CurrentFunctionPath",
                "DDTDBG.JITTraceFile",
                "DebugPlayback",
                "DebugRecord",
                "HealthURI",
                "JVMClassPath",
                "JVMPath",
                "JWTCertStore",
                "Keystore",
                "ks",
                "LDAPKeyStore",
                "LDAPTrustStore",
                "LoadLibraryPath",
                "dll",
                "LogConfigFile",
                "lgcf",
                "LoginConfigName",
                "lcn",
                "LoginURL",
                "PrivateKeyFile",
                "RESTConfigFile",
                "RESTSamplePath",
                "Sample",
                "SchemaMap",
                "ServiceAccountPrivateKey",
                "ServiceDiscoveryPath",
                "ServiceRelativePath",
                "Truststore",
                "ts"
        };
    }

    /**
     * Forwards the given path to the Portal Router and returns the response.
     */
    @Override
    public ResponseAPI executeGetForUI(String uri)
    {
        // A null body marks this as a GET; the POST path below passes the caller's bytes.
        return getApi().handle(uri, null);
    }

    /**
     * Forwards the given path and body to the Portal Router and returns the response.
     */
    @Override
    public ResponseAPI executePostForUI(String uri, byte[] body)
    {
        return getApi().handle(uri, body);
    }

    /**
     * Enable OAuth for the UI.
     */
    @Override
    public void enableOAuthForUI(int oauthMode)
    {
        // The mode value goes to the router unchanged; calling this also creates the router if
        // none exists yet.
        getApi().setOAuthMode(oauthMode);
    }

    /**
     * Get a Portal API instance which can be used to call implementation routes.
     */
    private RequestRouter getApi()
    {
        // Checking and creating inside the lock means concurrent first calls build only one
        // router.
        synchronized (this)
        {
            if (api == null)
            {
                // The router is tied to this driver instance with Caller.JDBC as its calling
                // context.
                api = new RequestRouter(this, Caller.JDBC);
            }
        }
        // Read outside the lock, but this thread has just left the synchronized block, so it sees
        // a non-null router.
        return api;
    }

    /**
     * Return a list of third party components for the given calling context.
     */
    @Override
    public String[] getThirdPartyComponents(Caller caller) {
        // The same single component coordinate is returned whatever the caller.
        return new String[]{"gav://org.json:json:20231013"};
    }

    @Override
    public String getUITestConnectQuery()
    {
        // Lists schema and table names from SYSTEM_TABLES, skipping the INFORMATION_SCHEMA schema,
        // sorted by schema then table.
        return "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t" +
                     " WHERE t.TABLE_SCHEM != 'INFORMATION_SCHEMA' ORDER BY 1,2";
    }

    @Override
    public String[] getSensitivePropertyNames()
    {
        // Returns the shared static array itself.
        return SENSITIVE_PROPERTIES;
    }

    @Override
    public String[] getFilePropertyNames()
    {
        // Returns the shared static array itself.
        return FILE_PROPERTIES;
    }
}
