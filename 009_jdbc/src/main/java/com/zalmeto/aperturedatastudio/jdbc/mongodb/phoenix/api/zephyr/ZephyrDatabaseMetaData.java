/*
 * Answers JDBC questions about type and column metadata for this connection, and holds the server
 * version once initialized. Each per-type answer either switches on the code returned by
 * getTypeSqlType or looks the id up in the driver's type factory and reads the ProfiledColumnType
 * it returns. initializeNativeMetaData must run first. It fills the single schema package through
 * the connection and records the build status. Until it runs, the version getters return null or
 * throw NullPointerException. The public string constants are keys for other classes; none is read
 * here.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.ArrayList;
import java.util.List;

public class ZephyrDatabaseMetaData extends AbstractNativeAdapter
{
   public static final int VERSION = 2;
   public static final String PATH = "path";
   public static final String PATHS = "paths";
   public static final String IDENTITY_PATH = "identityPath";
   
   public static final String FIELD_LIST = "fieldList";
   public static final String FILTER = "filter";
   public static final String PAGE_SIZE = "pageSize";
   public static final String START_ROW = "startRow";
   public static final String PAGE_NUMBER = "pageNumber";
   public static final String PAGE_ROWS = "pageRows";
   public static final String NEXT_PAGE = "nextPage";
   public static final String NEXT_PARAM = "nextParam";
   public static final String TOTAL_RESULTS = "totalResults";
   public static final String HAS_MORE = "hasMore";
   public static final String CAN_RETRIEVE = "canRetrieve";
   public static final String NAME = "name";
   public static final String SINGULAR = "singular";
   public static final String PLURAL = "plural";
   public static final String DATABASE_VERSION_NUMBER = "databaseVersionNumber";
   public static final String EXPORT_NAME = "exportName";                                      
   public static final String BULKABLE = "bulkable";
   public static final String CSV_HEADERS = "csvHeaders";
   public static final String PARAMETER = "parameter";
   public static final String MANDATORY = "mandatory";
   public static final String CONTENT = "content";
   public static final String IGNORANCE = "ignorance";
   public static final String EXTENDED_ATTRIBUTES = "extendedAttributes";
   public static final String NOSERVER = "noserver";

   /**
    * Both version fields stay null until initializeNativeMetaData assigns them from the same
    * ProductVersion, so the string and the parts always describe one build.
    */
   private String databaseVersionString;
   private int[] databaseVersionParts;

   public ZephyrDatabaseMetaData(
      MetaDatabase metaDatabase,
      DriverApiBase factory,
      ConnectionOptions connectionOptions)
   {
      super(metaDatabase, factory, connectionOptions);                        
   }

   /**
    * The type factory result is cast to ProfiledColumnType, so a factory that returns another type
    * fails here with ClassCastException.
    */
   private ProfiledColumnType getZephyrType(int nativeTypeId)
   {                                                                                                    
      return (ProfiledColumnType)factory
            .getTypeFactory()
            .getType(nativeTypeId);
   }

   @Override
   public Boolean getTypesUnsignedAttribute(int sqlType)
   {
      Boolean result;

      // Each code in the list reports FALSE. Every other code returns null, never TRUE.
      switch(getTypeSqlType(sqlType))
      {
         case -6:
         case 3:
         case 4:
         case 5:
         case 6:
         case 8:
         case 25:
            result = Boolean.FALSE;
            break;

         default:
            result = null;
      }

      return result;
   } 

   @Override
   public Boolean getTypeFixedPrecScale(int sqlType)
   {
      return Boolean.FALSE;
   }          

   @Override
   public Boolean getTypeAutoIncrement(int sqlType)
   {                         
      return false;
   }

   @Override
   public String getTypeLocalName(int nativeTypeId)
   {
      return getZephyrType(nativeTypeId).getExternalNativeName();                               
   }

   @Override
   public Integer getTypeMinScale(int sqlType)
   {
      Integer result;

      // This is the same list as the unsigned check plus 93. Those codes report a minimum scale of
      // 0 and the rest report null.
      switch(getTypeSqlType(sqlType))
      {
         case -6:
         case 3:
         case 4:
         case 5:
         case 6:
         case 8:
         case 25:
         case 93:
            result = 0;
            break;

         default:
            result = null;
      }

      return result;
   }

   @Override
   public Integer getTypeMaxScale(int sqlType)
   {
      // The argument goes straight to getZephyrType as a native type id, not through
      // getTypeSqlType as the switches here do.
      return getZephyrType(sqlType).getScale();                        
   }

   @Override
   public Integer getTypeNumPrecRadix(int sqlType)
   {
      Integer result;

      // The shared numeric list gives radix 10, code 60 gives radix 2, and any other code gives
      // null.
      switch(getTypeSqlType(sqlType))
      {
         case -6:
         case 3:
         case 4:
         case 5:
         case 6:
         case 8:
         case 25:
            result = 10;
            break;

         case 60:
            result = 2;
            break;

         default:
            result = null;
      }

      return result;
   }

   @Override
   public Integer getColumnPrecision(MetaField column)
   {
      int precision;
      ProfiledColumnType zt = getZephyrType(column.getNativeTypeId());
      
      // 1: precision comes from the column's precision, 2: from its length
      switch (zt.getPrecisionSource())
      {
         case 1:
            precision = column.getPrecision();
            break;
         case 2:
            precision = column.getLength();
            break;
         default:
            // Any other precision source, for example 0, falls back to the type's fixed JDBC
            // precision and ignores the column's own values.
            return getZephyrType(column.getNativeTypeId()).getJDBCPrecision();
         }                     
      
      return precision;
   }

   @Override
   public Integer getColumnScale(MetaField column)
   {
      Integer scale;
      
      // This switches on the column's own SQL type directly rather than mapping it through
      // getTypeSqlType. Listed codes return the column scale and all others return null.
      switch (column.getSqlType())
      {
         case -6:
         case 3:
         case 4:
         case 5:
         case 6:
         case 8:
         case 25:
         case 93:
            scale = column.getScale();
            break;
         default:
            scale = null;
      }                                

      return scale;
   }

   @Override
   public int getExpectedVersion()
   {
      return VERSION;
   }


   @Override
   public String getRowIdColumnName()
   {
      // The row id column reads "ROWID" when the MapSystemColumnNames option is enabled, and "id"
      // otherwise.
      return configOptions.isOptionEnabled("MapSystemColumnNames") ? "ROWID":"id";
   }


   /**
    * This returns the stored array itself, so a caller that writes into it changes what the other
    * version getters report.
    */
   public int[] getDatabaseVersionParts()
   {
      return databaseVersionParts;
   }

   public int getDatabaseMajorVersion()
   {
      return databaseVersionParts[0];
   }

   public int getDatabaseMinorVersion()
   {
      return databaseVersionParts[1];
   }

   public int getDatabasePatchVersion()
   {
      return databaseVersionParts[2];
   }

   public int getDatabaseRevision()
   {
      // The array needs at least four elements, or this throws ArrayIndexOutOfBoundsException. The
      // major, minor and patch getters need one, two and three.
      return databaseVersionParts[3];
   }

   @Override
   protected void initializeNativeMetaData(RestSession connection)
   {            
      // Exactly one package is built. The schema is populated before setPackages registers it, and
      // the connection must be a ZephyrConnection or the casts throw ClassCastException.
      ArrayList<MetaPackage> metaPackages = new ArrayList<>();
      MetaObjectRegistry pkg = createMetaPackageFromProperties();
      
      ((ZephyrConnection)connection).populateSchema(pkg);
      metaPackages.add(pkg);            
      
      setPackages(metaPackages);
      
      ProductVersion buildStatus = ((ZephyrConnection)connection).getBuildStatus();
      
      databaseVersionParts = buildStatus.getParts();
      databaseVersionString = buildStatus.toString();                  
   }

   @Override
   public String getDatabaseVersion()
   {                             
      return databaseVersionString;
   }

   @Override
   public String getNativeAdapterVersion()
   {
      // This reports the driver's build number, which is separate from the server version that
      // getDatabaseVersion reports.
      return factory.getBuildNumber();
   }

   @Override
   public boolean combineReferenceFiltersWithContextFilter()
   {
      return false;
   }

}
