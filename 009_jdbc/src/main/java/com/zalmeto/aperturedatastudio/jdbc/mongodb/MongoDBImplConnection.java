package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBTypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DatabaseMetaDataImpl;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractPhoenixConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A connection handling additional MongoDB specific behaviors.
 */
public class MongoDBImplConnection extends AbstractPhoenixConnection {
	
	static String footprint = "$Revision$";
	
   /**
    * Copied into connectionMode by each new connection.
    */
   private static int initialMode = 0;
    public static final String productName = "MongoDB";
    
	/**
	 * Sets the initial connection mode.
	 */
	public MongoDBImplConnection() {
		connectionMode = initialMode;
	}


    @Override
    public String getProductName()
    {
        return productName;
    }

    @Override
   public String getNativeTypeName(int typeCode) {
		return MongoDBTypeFactory.factory.getType(typeCode).getExternalNativeName();
	}
	
	/**
	 * MongoDB specific behavior for the database meta data
	 * @throws SQLException 
	 */
	
	@Override
   protected DatabaseMetaDataImpl createDatabaseMetaData() throws SQLException{
		return new MongoDBImplDatabaseMetaData(this);	
	}
	
   /**
    * Applies the connection properties. Sets the database property from the
    * server name and the clouddefaultschema property from DatabaseName,
    * converted to upper case depending on UppercaseIdentifiers.
    * 
    * @param connectionProps
    *           The connection properties parsed from the connection string.
    */
   @Override
   public void applyConnectionProperties(Properties connectionProps) throws SQLException {
      // Values are read from the connectionProperties field and written to the connectionProps
      // argument. The two are not the same object by declaration.
      connectionProps.setProperty("database", resolveDatabase(null, connectionProperties.getProperty("servername"), driverInfo.adapterName, connectionProperties, exceptions));
      String defaultDatabase = connectionProperties.getProperty("DatabaseName");
	   // Both null and empty DatabaseName fall back to INFORMATION_SCHEMA.
	   if (StringUtils.isEmpty(defaultDatabase)) {
         defaultDatabase = "INFORMATION_SCHEMA";
	   }
      // The schema is upper-cased unless UppercaseIdentifiers reads as false.
      if (!BoolUtils.isFalse(getConfigOption("UppercaseIdentifiers"))) {
         // get the default database and convert to upper case
         connectionProps.setProperty("clouddefaultschema", defaultDatabase.toUpperCase());
      } else {
         connectionProps.setProperty("clouddefaultschema", defaultDatabase);
      }
   }

    /**
     * A direct property wins over an entry in ConfigOptions. Names match without regard to case,
     * the first match wins, and nothing is trimmed. Given "(UppercaseIdentifiers=false;X=a=b)",
     * asking for X returns "a=b". The entry " X=1" does not match X because of its leading space.
     */
    private String getConfigOption(String name) {
        // First check if the config option is provided as a direct property
        String sOption = connectionProperties.getProperty(name);
        if (!StringUtils.isEmpty(sOption)) {
            return sOption;
        }
        // If not consult the ConfigOptions
        String sOptions = connectionProperties.getProperty("ConfigOptions");
        if (StringUtils.isEmpty(sOptions)) {
            return null;
        }
        // The parentheses are stripped only when both are present.
        if (sOptions.startsWith("(") && sOptions.endsWith(")")) {
            sOptions = sOptions.substring(1, sOptions.length() - 1);
        }
        // Now split into each option 
        String[] options = sOptions.split(";");
        for (String o : options) {
            String[] tokens = o.split("=", 2);
            if (tokens[0].equalsIgnoreCase(name)) {
                // A bare name with no '=' gives null, the same as a name that is absent.
                return tokens.length > 1 ? tokens[1] : null;
            }
        }
        // Not found
        return null;
    }

   /**
    * Returns the server name as the map prefix; the descriptor is ignored.
    * 
    * @param descriptor
    *           the table name
    */
   @Override
   public String normalizeName(String descriptor) {
		// Every descriptor maps to the same prefix, the server name.
		String prefix = connectionProperties.getProperty("servername");
      if (prefix == null)
			prefix = "mongodb_invalid_map_prefix";
		return prefix;
	}
	
   	 @Override
	 public String getDatabaseName() 
	 {
 		 // Always null. The catalog comes from getDefaultCatalog().
 		 return null;
 	 } 
	 
	 /**
	  *  Returns DatabaseName as the default catalog.
	  */
	 @Override
	 public String getDefaultCatalog()
	 {
		 return connectionProperties.getProperty("DatabaseName");
	 }
	 
	 
}
