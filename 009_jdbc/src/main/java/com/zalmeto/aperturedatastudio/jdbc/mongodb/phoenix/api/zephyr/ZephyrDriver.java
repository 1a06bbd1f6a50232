/*
 * Represents one configured REST driver. Its constructor reads the embedded options for the driver
 * name once into final fields, and sessions, metadata, request pools and query visitors are then
 * created from it. Every paging getter delegates to one ZephyrPagingInfo built in the constructor.
 * Two static maps are shared across instances. instances keeps the first driver built under each
 * name for getInstance, and typeFactories keeps one lazily created ZephyrTypeFactory per driver
 * name, which ZephyrDatabaseMetaData reaches through getTypeFactory. processViews hands each
 * pending view recorded in a package's metadata to the meta object of the same name.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ZephyrDriver extends DriverApiBase
{
   private final String baseUri;
   private final String oauthUri;
   private final String fieldsPath;
   private final boolean emptyFieldsAsNull;
   private final String resultsPath;
   private final boolean caseSensitive;
   private final String internalPath;
   private final int maxUrlLength;
   private final int maxParamCount;
   private final boolean bulkable;
   private final boolean csvHeaders;
   private final boolean patchUpdate;
   private final boolean putInsert;

   private final Map<String, String> defaultValues;
   private ZephyrPagingInfo globalPagingInfo;

   /**
    * This stays null when no visitor class is registered for the driver name, and
    * createQueryExpressionVisitorClass then returns null.
    */
   private Constructor<?> expressionVisitorConstructor = null;

   /**
    * The map is keyed by driver name, and the first driver built under a name stays registered.
    */
   private static final Map<String, ZephyrDriver> instances = new HashMap<>();
   /**
    * This map is read and written only inside a block synchronized on the map itself, in
    * getCachedTypeFactory.
    */
   private static final Map<String, ZephyrTypeFactory> typeFactories = new HashMap<>();

   public ZephyrDriver(String driverName)
   {
      super(driverName);                                          
      
      // getConstructor finds only a public constructor taking a RestSession. If none exists,
      // construction aborts with error 9936.
      Class<?> ec = MetaDatabase.queryVisitorFor(driverName);
      
      if (ec != null)
         try
         {
            expressionVisitorConstructor = ec.getConstructor(RestSession.class);
         }
         catch (NoSuchMethodException | SecurityException x)
         {
            throw ExceptionFactory.newException(null, x, 9936, new Object[]{"Something is wrong with the expression visitor " + ec.getName()});
         }

      OrderedProperties embedded = MetaDatabase.optionsFor(driverName);

      // Empty option strings become null, so callers of these getters test only for null.
      baseUri = emptyToNull((String)embedded.get("*base"));
      oauthUri = emptyToNull((String)embedded.get("*oauth")); 
      fieldsPath = emptyToNull((String)embedded.get("*fields"));                          
      internalPath = emptyToNull((String)embedded.get("*internal"));
      resultsPath = emptyToNull((String)embedded.get("*results"));
      
      // bulkable and caseSensitive are off unless set true. csvHeaders is on unless explicitly set
      // false, so a missing "*csvheaders" gives true.
      bulkable = BoolUtils.isTrue((CharSequence)embedded.get("*bulkable"));
      caseSensitive = BoolUtils.isTrue((CharSequence)embedded.get("*casesensitive"));
      csvHeaders = !BoolUtils.isFalse((CharSequence)embedded.get("*csvheaders"));
      
      
      String p = (String)embedded.get("*maxurl");      
      // A missing or empty "*maxurl" gives 4000, and a non-numeric value makes the constructor
      // throw NumberFormatException. "*maxparam" follows the same rule with a default of 0.
      maxUrlLength = StringUtils.isEmpty(p) ? 4000 : Integer.parseInt(p);
              
      p = (String)embedded.get("*maxparam");
      maxParamCount = StringUtils.isEmpty(p) ? 0 : Integer.parseInt(p); 

      String pt = (String)embedded.get("*emptyfields");    
      // This is true when the option is absent, empty or true. For example, "false" gives false.
      emptyFieldsAsNull = StringUtils.isEmpty(pt) || BoolUtils.isTrue(pt);  

      pt = (String)embedded.get("*httpupdate");                               
      // Only the word PATCH, in any case, enables this. Any other value, such as "POST", leaves it
      // false, and the PUT check below works the same way.
      patchUpdate = !StringUtils.isEmpty(pt) && pt.equalsIgnoreCase("PATCH");
      
      pt = (String)embedded.get("*httpinsert");                               
      putInsert = !StringUtils.isEmpty(pt) && pt.equalsIgnoreCase("PUT");
      
      // The map is filled by the loop below. substring(9) removes the nine characters of
      // "*default.", so "*default.region" is stored under "region".
      defaultValues = new HashMap<>();
      // The paging info receives this while the constructor is still running, so the default-value
      // entries and the registry entry below are not yet set at that point.
      globalPagingInfo = new ZephyrPagingInfo(this, "");           
      
      // entries named "*default.<name>" are stored under <name>
      for (Map.Entry entry : embedded.entrySet())   
         if (((String)entry.getKey()).startsWith("*default."))
            ((Map)defaultValues).put(((String)entry.getKey()).substring(9), entry.getValue());
         
      // A later driver built under the same name still works, but getInstance keeps returning the
      // first one.
      if (!instances.containsKey(driverName))                      
         instances.put(driverName, this);
   }

   @Override
   public String getVersion()
   {
      return "2";
   }

   @Override
   public RestSession createSession(
         ResultContext resultContext,
         ConnectionOptions connectionOptions,
         ConnectionOptions sessionOptions, 
         MetaDatabase nativeMetaData)
   {
      return new ZephyrConnection(
         this, 
         resultContext, 
         connectionOptions, 
         sessionOptions,
         nativeMetaData);
   }
   
   @Override
   public RequestPool createRequestPool()
   {
      return new ZephyrRequestFactory();
   }

   @Override
   public AbstractNativeMetaData createNativeMetaData(
      MetaDatabase metaDatabase,
      ConnectionOptions connectionOptions)
   {
      return new ZephyrDatabaseMetaData(metaDatabase, this, connectionOptions);   
   }

   @Override
   public TableDefinition createTableDefinition(
      DatabaseInfo databaseInfo)
   {
      // This always throws: the driver creates neither table nor column definitions.
      throw ExceptionFactory.unsupportedCommand("");
   }

   @Override
   public ColumnDefinition createColumnDefinition()
   {
      throw ExceptionFactory.unsupportedCommand("");                                               
   }

   @Override
   public ExpressionVisitor createQueryExpressionVisitorClass(RestSession conn)
   {
      if (expressionVisitorConstructor == null)
         return null; 

      try
      {
         // Each call builds a new visitor bound to the session passed in.
         return (ExpressionVisitor)expressionVisitorConstructor.newInstance(conn);                     
      }
      catch (Exception x)
      {
         // Reflection failures, including an exception thrown by the visitor's own constructor,
         // are reported through the session's error factory as 9940 with the class name and
         // message.
         throw conn.getError().newException(x, 9940, new Object[]{expressionVisitorConstructor.getName(), x.getMessage()});
      }
   }

   @Override
   public PagingInfo getGlobalPagingInfo()
   {
      return globalPagingInfo;
   }

   /**
    * The lookup uses the name given to the constructor and returns null if no driver was built
    * under it.
    */
   public static ZephyrDriver getInstance(String jarPath)
   {
      return instances.get(jarPath);    
   }

   private static String emptyToNull(String s)
   {
      return StringUtils.isEmpty(s) ? null : s;
   }


   final void processViews(
      BaseConnector connector,
      MetaObjectRegistry metaPackage,
      LogBuilder beader)
   {    
      // The package's metadata must be a ZephyrDatabaseMetaData, or the cast throws. The pending
      // map it returns may be null.
      Map<String, String> pendingViews = 
         ((ZephyrDatabaseMetaData)metaPackage.getMetaData()).getPendingViews();
      
      // Logging happens before the null check, so a null map is logged as "null".
      if (beader.isLoggable(Level.FINE))
      {
         beader.startLogMessage();                                                       
         beader.addLogPair("zi", Long.toHexString(connector.getInstanceId()));       
         beader.addLogPair("pendingViews", formatLogValue(pendingViews));
         beader.log(Level.FINE, getClass().getName() + ".processViews");        
      }      

      if  (pendingViews == null)
         return;
      
      for (Map.Entry<String, String> entry : pendingViews.entrySet())
      {   
         String eventName = entry.getKey();

         if (beader.isLoggable(Level.FINE))
         {
            beader.startLogMessage();                                                       
            beader.addLogPair("zi", Long.toHexString(connector.getInstanceId()));       
            beader.addLogPair("key", formatLogValue(eventName));
            beader.addLogPair("pendingViews", formatLogValue(pendingViews));
            beader.log(Level.FINE, getClass().getName() + ".processViews");        
         }  
         
         // Each key names a meta object, and the value is the view definition passed to
         // processView.
         ZephyrNativeMetaObject nmo = (ZephyrNativeMetaObject)metaPackage.getMetaObject(eventName);                     
         
         // A name with no meta object is logged and skipped, and the loop continues with the next
         // view.
         if (nmo == null)
         {
            if (beader.isLoggable(Level.FINE))
            {
               beader.startLogMessage();                                                       
               beader.addLogPair("zi", Long.toHexString(connector.getInstanceId()));       
               beader.addLogPair("table", formatLogValue(eventName));
               beader.addText("missing_pseudo_table");
               beader.log(Level.FINE, getClass().getName() + ".processViews");        
            }   
         }
         else             
            nmo.processView(metaPackage, this, entry.getValue());               
      }                     
   }

   /**
    * Renders null as "null", an empty String as nothing, a Map as its key list, another
    * CharSequence in double quotes, and anything else in braces. An empty StringBuilder therefore
    * gives two quotes, not nothing.
    */
   private static String formatLogValue(Object value)
   {
      String result;

      if (value == null)
         result = "null";
      else if (value instanceof String && ((String)value).length() == 0)
         result = "";
      else if (value instanceof Map)
      {
         StringBuilder buf = new StringBuilder();

         for (Object k : ((Map<?, ?>)value).keySet())
            buf.append(buf.length() == 0 ? '<':',').append(k);

         // For keys a and b, the loop builds "<a" and then "<a,b", and this closes it as "<a,b>".
         // An empty map never enters the loop, so the result is "<>".
         result = buf.append(buf.length() == 0 ? "<>" : ">").toString();
      }
      else if (value instanceof CharSequence)
         result = '"' + value.toString() + '"';
      else
         result = '{' + value.toString() + '}';

      return result;
   }

   public String getBaseUri()
   {
      return baseUri;
   }

   public String getOauthUri()
   {
      return oauthUri;
   }

   public String getFirstRowParam()
   {
      return globalPagingInfo.getFirstRowParam();
   }

   public String getPageSizeParam()
   {
      return globalPagingInfo.getPageSizeParam();
   }

   public String getPageNumberParam()
   {
      return globalPagingInfo.getPageNumberParam();
   }

   int getPageRowsParam()
   {
      return globalPagingInfo.getPageRowsParam();
   }
   
   int getNextPageParam()
   {
      return globalPagingInfo.getNextPageParam();
   }
   
   
   int getMaximumPageSize()
   {
      return globalPagingInfo.getMaximumPageSize();
   }

   String getTotalResultsParam()
   {
      return globalPagingInfo.getTotalResultsParam();
   }

   String getHasMoreParam()
   {
      return globalPagingInfo.getHasMoreParam();
   }

   String getCanRetrieveParam()
   {
      return globalPagingInfo.getCanRetrieveParam();
   }

   String getNextParamName()
   {
      return globalPagingInfo.getNextParamName();
   }

   String getFieldsPath()
   {
      return fieldsPath;
   }

   String getResultsPath()
   {
      return resultsPath;
   }

   int getMaxUrlLength()
   {
      return maxUrlLength;
   }

   int getMaxParamCount()
   {
      return maxParamCount;
   }

   boolean isEmptyFieldsAsNull()
   {
      return emptyFieldsAsNull;
   }

   public Map<String, String> getDefaultValues()
   {
      // Each call returns a fresh copy, so a caller's changes never reach the driver's stored
      // defaults.
      Map<String, String> result = new HashMap<>(defaultValues.size()); 
      
      result.putAll(defaultValues);
      
      return result;
   }

   String getInternalPath()
   {
      return internalPath;
   }

   boolean isPatchUpdate()
   {
      return patchUpdate;
   }

   boolean isPutInsert()
   {
      return putInsert;
   }

   boolean isBulkable()
   {
      return bulkable;
   }

   boolean isCsvHeaders()
   {
      return csvHeaders;
   }

   public ZephyrTypeFactory getCachedTypeFactory()
   {
      // Locking on the shared map means concurrent first calls for one driver name create a single
      // factory, and all later calls, from any instance with that name, reuse it.
      synchronized (typeFactories)
      {
         ZephyrTypeFactory tf = typeFactories.get(
            getDriver());

         if (tf == null)
         {
            tf = new ZephyrTypeFactory(getProperties());
            typeFactories.put(getDriver(), tf);
         }

         return tf;
      }
   }

   @Override
   public void setDriverProperties(Properties properties)
   {
      // The value written is the inverse of caseSensitive: a case-sensitive driver sets "false".
      // This writes into the caller's Properties object.
      properties.setProperty("sql.ignore_case", caseSensitive ? "false":"true");
   }

   @Override
   public TypeFactory getTypeFactory()
   {
      return getCachedTypeFactory();
   }
}
