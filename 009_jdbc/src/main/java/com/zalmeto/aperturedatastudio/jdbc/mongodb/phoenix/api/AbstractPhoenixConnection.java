/*
 * Assembles the properties and URL that open hands to connect for a connection whose concrete
 * class name, minus its ImplConnection suffix, selects the property and option metadata.
 * initialize flattens every supplied property into one semicolon-separated options string. open
 * checks credentials and folds ConfigOptions entries into connectionProperties. It then gathers
 * every property the option template knows into one string and adds schema, create-map, feature,
 * timezone and id entries. Last, it gives subclasses a hook before building the URL and calling
 * connect. initialize is expected to run before open, because open passes on the connectionOptions
 * string that initialize sets.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DatabaseMetaDataImpl;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriverPropertyInfos;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.AbstractPhoenixProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.ConnectionPropertyKeys;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.ReadOnlyConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyUtils;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public abstract class AbstractPhoenixConnection extends BasePhoenixConnection
{
  private static String footprint = "$Revision$";
  /**
   * Key under which open stores a fresh random UUID on every call, so each open gets its own id.
   */
  public static final String CONNECTION_ID_PROPERTY = "__connectionid";
  public static final String APP_OPTIONS_PROPERTY = "appspecifiedoptions";
  /**
   * Semicolon-terminated entries built by initialize, in the order props enumerates its names;
   * open passes it on under APP_OPTIONS_PROPERTY.
   */
  String connectionOptions;
  protected final AbstractPhoenixProperties propertyMetadata;
  protected final PropertyConfig optionMetadata;
  /**
   * Field initializers run before the constructor body, so this name is already set when the
   * constructor uses it for both metadata lookups.
   */
  private final String driverName = DriverNames.getSimpleNameWithoutSuffix(getClass().toString(), "ImplConnection");

  public AbstractPhoenixConnection()
  {
    propertyMetadata = MetaDatabase.propertiesFor(driverName);
    optionMetadata = MetaDatabase.propertyConfigFor(driverName);
  }

  @Override
  public void initialize(
      BaseConnectionProperties props,
      BaseConnection conn,
      BaseExceptions exceptions
  )
      throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    Enumeration<?> keys = props.propertyNames();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      String value = props.getProperty(key);
      // configOptions is matched case-insensitively and appended raw, with one pair of enclosing
      // parentheses removed, e.g. (a=1;b=2) becomes a=1;b=2; followed by a semicolon.
      if ("configOptions".equalsIgnoreCase(key))
      {
        // The isEmpty check guards charAt(0); a one-character "(" is appended as is, because its
        // last character is not ')'.
        if (!value.isEmpty() && (value.charAt(0) == '(') && (value.charAt(value.length() - 1) == ')'))
          sb.append(value.substring(1, value.length() - 1));
        else
          sb.append(value);
        sb.append(';');
      } else
      {
        // Any other entry becomes key=value, with the value quoted by StringUtils.quote using
        // double quotes.
        sb.append(key).append('=').append(StringUtils.quote(value, '"')).append(';');
      }
    }
    connectionOptions = sb.toString();
  }

  @Override
  protected DatabaseMetaDataImpl createMetaData() throws SQLException
  {
    return new PhoenixMetaData(this);
  }

  @Override
  protected void loadDriverPropertyInfos(BaseDriverPropertyInfos props)
  {
    propertyMetadata.loadDriverPropertyInformation(props);
    optionMetadata.loadDriverPropertyInformation(props);
  }

  @Override
  public Object getPropertyValue(String propertyName)
  {
    // The property metadata is checked before the option metadata, so a name known to both gets
    // the property template's value; a name known to neither gives null.
    if (propertyMetadata.contains(propertyName))
      return propertyMetadata.getTemplate().getProperty(propertyName).getValue();
    if (optionMetadata.contains(propertyName))
      return optionMetadata.getTemplate().getProperty(propertyName).getValue();
    return null;
  }

  protected String getDriverName()
  {
    return driverName;
  }

  @Override
  public abstract String getProductName();

  @Override
  public String getDatabaseProductName()
      throws PhoenixException
  {
    return getProductName();
  }

  /**
   * Identity here; open passes the resolved, upper-cased user through it before resolveDatabase.
   */
  public String normalizeName(String sourceName)
  {
    return sourceName;
  }

  public String getDefaultCatalog()
  {
    return null;
  }

  @Override
  public final void open()
      throws SQLException
  {
    Properties connectProps = new Properties();
    String authenticationMethod = connectionProperties.getStringProperty("authenticationMethod");
    Authenticator authenticator = propertyMetadata.getAuthenticationModel(authenticationMethod);
    // A non-empty SecurityToken skips both credential checks; otherwise user and password are
    // required only when the chosen authenticator asks for them.
    boolean obtainSecurityToken = !StringUtils.isEmpty(connectionProperties.getStringProperty("SecurityToken"));
    if ((!obtainSecurityToken) && (authenticator.requiresUsername())
        && (StringUtils.isEmptyArray(connectionProperties.getUser())))
      throw ExceptionFactory.missingRequiredOption("user");
    if ((!obtainSecurityToken) && (authenticator.requiresPassword())
        && (StringUtils.isEmptyArray(connectionProperties.getPassword())))
      throw ExceptionFactory.missingRequiredOption("password");
    // Read-only connection classes force READONLY=true unless the driver's *readonly option is
    // false; when that option is unset the default here is true.
    if ((this instanceof ReadOnlyConnection)
        && MetaDatabase.optionsFor(getDriverName()).getBoolean("*readonly",
        Boolean.valueOf(true)))
      connectionProperties.setProperty("ReadOnly".toUpperCase(), "true");
    // A missing user becomes the empty string; the resolved user is upper-cased and used both to
    // resolve the database and as clouduser.
    char[] userChars = connectionProperties.getUser();
    String user = resolveUser(userChars == null ? ""
        : new String(userChars)).toUpperCase();
    connectProps.setProperty("database", resolveDatabase(getDatabaseName(), normalizeName(user),
        driverInfo.adapterName, connectionProperties, exceptions));
    connectProps.setProperty("clouduser", user);
    connectProps.setProperty("cloudadapter", driverInfo.adapterName);
    // Built before ConfigOptions is parsed and removed below, so this string sees the connection
    // properties as supplied.
    connectProps.setProperty("cloudconnectionstring", propertyMetadata.buildConnectionString(connectionProperties, false));
    StringBuilder ibmOptions = null;
    String optionString = connectionProperties.getStringProperty("ConfigOptions");
    String[] options;
    if (StringUtils.isBlank(optionString))
    {
      options = null;
    } else
    {
      // ConfigOptions is trimmed, unwrapped from one pair of parentheses and split on ';'. Each
      // entry with exactly one '=' is copied under an upper-cased key, e.g. (fetchSize=100;x) sets
      // FETCHSIZE=100 and ignores x. An entry such as a=b=c has three parts and is ignored too.
      optionString = optionString.trim();
      int end = optionString.length() - 1;
      if ((optionString.charAt(0) == '(') && (optionString.charAt(end) == ')'))
        optionString = optionString.substring(1, end);
      options = optionString.split(";");
      String[] optionList;
      int count = (optionList = options).length;
      for (int i = 0; i < count; i++)
      {
        String opt = optionList[i];
        String[] parts = opt.split("=");
        if (parts.length == 2)
          connectionProperties.setProperty(parts[0].toUpperCase(), parts[1]);
      }
    }
    // Every connection property whose key the option template knows is added through appendOption,
    // including entries just copied from ConfigOptions; a ';' goes only between entries.
    for (Map.Entry<Object, Object> prop : connectionProperties.entrySet())
    {
      String key = prop.getKey().toString();
      if (optionMetadata.getTemplate().getProperty(key) != null)
      {
        if (ibmOptions == null)
          ibmOptions = new StringBuilder();
        if (ibmOptions.length() > 0)
          ibmOptions.append(';');
        appendOption(ibmOptions, key, prop.getValue());
      }
    }
    // ConfigOptions is removed only after its entries were copied, so the URL built below from
    // connectionProperties no longer sees it.
    connectionProperties.remove("ConfigOptions".toUpperCase());
    connectProps.setProperty("cloudconfigoptions",
        ibmOptions == null ? "" : ibmOptions.toString());

    connectProps.setProperty("cloudschema", getDriverName().toUpperCase());
    connectProps.setProperty("cloudcreatemap", getCreateMap());
    String persistenceInfo = connectionProperties.getStringProperty("persistenceInfo");
    if (persistenceInfo != null)
      connectProps.setProperty("cloudpersistenceinfo", persistenceInfo);
    String persistenceID = connectionProperties.getStringProperty("persistenceID");
    if (persistenceID != null)
      connectProps.setProperty("cloudpersistenceid", persistenceID);

    // The first non-empty source wins: environment variable DD_<ADAPTER>_DISABLE_FEATURES, then
    // system property dd.<adapter>.disable.features, then the disableFeatures property. For
    // example, adapter name Foo checks DD_FOO_DISABLE_FEATURES and then dd.foo.disable.features.
    String fi = System.getenv("DD_" + driverInfo.adapterName.toUpperCase() + "_DISABLE_FEATURES");
    if (StringUtils.isEmpty(fi))
      fi = System.getProperty("dd." + driverInfo.adapterName.toLowerCase() + ".disable.features");
    if (StringUtils.isEmpty(fi))
      fi = connectionProperties.getStringProperty("disableFeatures");
    if (!StringUtils.isEmpty(fi))
      connectProps.setProperty("clouddisablefeatures", fi);

    boolean applyClientTimezone = connectionProperties.getBooleanProperty("applyclienttimezone");
    setApplyClientTimezone(applyClientTimezone);
    connectProps.setProperty("cloudapplyclienttimezone", Boolean.toString(applyClientTimezone));
    // A set clientTimezone is always passed on, but it goes to setClientTimezone only when
    // applyclienttimezone is false.
    String clientTimezone = connectionProperties.getStringProperty("clientTimezone");
    if (clientTimezone != null)
    {
      if (!applyClientTimezone)
        setClientTimezone(clientTimezone);
      connectProps.setProperty("cloudclienttimezone", clientTimezone);
    }

    String workarounds = connectionProperties.getStringProperty("appworkarounds");
    if (workarounds != null)
      connectProps.setProperty("cloudappworkarounds", workarounds);

    connectProps.setProperty(CONNECTION_ID_PROPERTY, UUID.randomUUID().toString());

    // The hook runs after the standard entries, so it may replace them. It runs before the URL is
    // built and before the app options and JIT_LOGGER entries are set, and those two later entries
    // overwrite any value it puts under their keys.
    customizeConnectProperties(connectProps);

    String url = propertyMetadata.buildConnectionString(connectionProperties, true);

    connectProps.setProperty(APP_OPTIONS_PROPERTY, connectionOptions);
    if (connectionProperties.getStringProperty("JIT_LOGGER") != null)
    {
      connectProps.setProperty("JIT_LOGGER", connectionProperties.getStringProperty("JIT_LOGGER"));
    }
    connect(connectProps, url);
  }

  public String getDatabaseName()
  {
    return connectionProperties.getStringProperty("DATABASENAME");
  }

  private String getCreateMap()
  {
    // An explicit create map from PropertyUtils wins. Next comes the template's CreateMap value, a
    // Short used as an index into CREATE_MAP_VALUES.
    String js = PropertyUtils.getCreateMap(connectionProperties);
    if (!StringUtils.isEmpty(js))
      return js;
    Short createMap = (Short) propertyMetadata.getTemplate().getProperty("CreateMap")
        .getValue();
    if (createMap != null)
      return ConnectionPropertyKeys.CREATE_MAP_VALUES[createMap.intValue()];
    // With no template value, entries 3, 4 and 1 are tried in that order and the first non-null
    // one is used; if all three are null the result is the empty string.
    int[] defaultTypes = {3, 4, 1};
    int[] typeList;
    int count = (typeList = defaultTypes).length;
    for (int i = 0; i < count; i++)
    {
      int n = typeList[i];
      if (ConnectionPropertyKeys.CREATE_MAP_VALUES[n] != null)
        return ConnectionPropertyKeys.CREATE_MAP_VALUES[n];
    }
    return "";
  }

  /**
   * Empty by default; a subclass that throws SQLException here stops open before connect is
   * called.
   */
  protected void customizeConnectProperties(Properties connectProps)
      throws SQLException
  {
  }

  @Override
  public boolean isNativeConnection()
  {
    return false;
  }
}
