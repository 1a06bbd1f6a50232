package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaInfo;

import java.util.ArrayList;
import java.util.Collections;

public class SchemaToolMetaData {

    static String footprint = "$Revision$";
    ArrayList<Schema> schemas;
    SchemaToolService service;
    /**
     * Static and shared by every instance. Null means no suffix, and the getter then returns "".
     */
    public static String keywordConflictSuffix = null;

    /**
     * Constructor to pass the service to the metadata object
     * 
     * @param service
     */
    public SchemaToolMetaData( SchemaToolService service ) {
        this.service = service;
    }

    /**
     * Constructor to pass the service and meta data to the metadata object
     * 
     * @param service
     * @param metaDataList
     */
    public SchemaToolMetaData( SchemaToolService service, ArrayList<Schema> metaDataList ) {
        this.service = service;
        schemas = metaDataList;
    }

    /**
     * A method to get the {@link Schema} list
     * 
     * @return ArrayList&lt;Schema&gt;
     */
    public ArrayList<Schema> getSchemaList() {
        return schemas;
    }

    /**
     * To check whether any {@link Schema} objects are available
     * 
     * @return flag TRUE - empty / FALSE - not empty
     */
    public boolean isEmpty() {
        return ( null == schemas || schemas.isEmpty() );
    }

    /**
     * A method to load schema/table information into this {@link SchemaToolMetaData} object
     *
     */
    public void loadSchemas() throws PhoenixException {
        // Replaces the schema list on each call. A null or empty server list leaves an empty list,
        // not null, so getSchemas will not load again.
        ArrayList<SchemaInfo> schemaInfo = service.getSchemaListFromServer();
        schemas = new ArrayList<Schema>();
        if( null != schemaInfo && !schemaInfo.isEmpty() ) {
            boolean upperCaseNames = service.useUpperCaseIdentifiers();
            for( int ndx = 0; ndx < schemaInfo.size(); ++ndx ) {
                try {
                    // A schema whose construction or table load throws is left out, and the rest
                    // still load.
                    Schema schema = new Schema( schemaInfo.get( ndx ).getName(), service, upperCaseNames );
                    schema.loadTables();
                    schemas.add( schema );
                } catch( Exception e ) {
                    // Schemas that fail to load are skipped
                }
            }
        }
    }

    /**
     * A method to return the all the {@link Schema} objects all available in the {@link SchemaToolMetaData} object
     * 
     * @return ArrayList&lt;Schema&gt; - list
     */
    public ArrayList<Schema> getSchemas() throws PhoenixException {
        // Loads only while the list is null. An empty list counts as loaded.
        if( null == schemas ) {
            loadSchemas();
        }

        return schemas;
    }

    /**
     * A method to return the total count of the tables across all the {@link Schema} objects
     * 
     * @return int - table count
     */
    public int countTables() {
        int count = 0;
        // The list must already be loaded: this method does not call getSchemas, and a null list
        // throws NullPointerException.
        for( Schema schema : schemas ) {
            count += schema.getTables().size();
        }
        return count;
    }

    public void sortAll() {
        // Sorts in place by name through compareTo: schemas first, then each schema's table list.
        // Requires a loaded list.
        Collections.sort( schemas );
        for( Schema schema : schemas ) {
            Collections.sort( schema.getTables() );
        }
    }

    /**
     * A method to get the list of native {@link SchemaToolTable} objects available in the {@link Schema} object
     * 
     * @return ArrayList&lt;SchemaToolTable&gt; - Table list
     */
    public ArrayList<SchemaToolTable> getTables( Schema schema ) throws PhoenixException {
        return schema.getTables();
    }

    /**
     * A method to return list of {@link SchemaToolColumn} objects from the {@link SchemaToolTable} object
     * 
     * @param schemaToolTable
     * @return ArrayList&lt;SchemaToolColumn&gt; - Column list
     */
    public ArrayList<SchemaToolColumn> getColumns( SchemaToolTable schemaToolTable ) throws PhoenixException {
        return schemaToolTable.getColumns();
    }

    /**
     * A method to find the {@link Schema} object by name
     * 
     * @param schemaNativeDirName
     *            - Schema name
     * @return Schema - if found matching name returns else NULL is returned.
     */
    public Schema findSchema( String schemaNativeDirName ) throws PhoenixException {
        // Loads the list if needed. The match is the first exact, case-sensitive native name, and
        // the argument must not be null.
        getSchemas();
        for( Schema schema : schemas ) {
            if( schemaNativeDirName.equals( schema.getNativeName() ) ) return schema;
        }
        return null;
    }

    /**
     * A method to set all the {@link Schema} objects selected state to specified value
     * 
     * @param selected
     *            - TRUE / FALSE
     */
    public void setSchemasSelected( boolean selected ) {
        // Does nothing before the list is loaded; it does not trigger a load.
        if( null != schemas ) {
            for( Schema schema : schemas ) {
                schema.setSelected( selected );
            }
        }
    }

    /**
     * A method to set all the {@link Schema} objects enabled state to the specified value
     * 
     * @param enabled
     *            - TRUE / FALSE
     */
    public void setSchemasEnabled( boolean enabled ) {
        if( null != schemas ) {
            for( Schema schema : schemas ) {
                schema.setEnabled( enabled );
            }
        }
    }

    public static String getKeywordConflictSuffix() {
        return ( keywordConflictSuffix != null ) ? keywordConflictSuffix : "";
    }


}
