package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Supplies the schema tool with server schema names, table and column detection, and the naming
 * policy. SchemaToolMetaData.loadSchemas calls getSchemaListFromServer once per load and
 * useUpperCaseIdentifiers once per load, and passes this service on to each Schema it builds.
 */
public interface SchemaToolService {
    static final String REVISION_TAG = "$Revision$";

    /**
     * Returns the metadata object holding the list of {@link Schema}s.
     * 
     * @return SchemaToolMetaData object
     * 
     * @throws PhoenixException
     */
    SchemaToolMetaData getSchemaToolMetaData() throws PhoenixException;

    /**
     * Method to get the list of {@link SchemaInfo} objects from the server
     * 
     * @return ArrayList&lt;SchemaInfo&gt; - SchemaInfo objects List
     * 
     * @throws PhoenixException
     */
    ArrayList<SchemaInfo> getSchemaListFromServer() throws PhoenixException;

    /**
     * Detects the tables of the given {@link Schema} and returns them as {@link SchemaToolTable} objects
     * 
     * @param schema
     *            - Schema object
     * 
     * @return ArrayList&lt;SchemaToolTable&gt; - List of SchemaToolTable objects
     * 
     * @throws PhoenixException
     */
    ArrayList<SchemaToolTable> detectTablesForSchema(Schema schema) throws PhoenixException;

    /**
     * A method to create {@link SchemaToolColumn} object
     * 
     * @param nativeName
     *            - column native name string
     * @param baseColumnPrefix
     * 
     * @return SchemaToolColumn
     * 
     * @throws PhoenixException
     */
    SchemaToolColumn createSchemaToolColumn(String nativeName, String baseColumnPrefix) throws PhoenixException;

    /**
     * A method to get the list of {@link SchemaToolColumn} objects of a table
     * 
     * @param tabel
     *            - {@link SchemaToolTable} object
     * 
     * @throws PhoenixException
     */
    ArrayList<SchemaToolColumn> getColumnListForTable(SchemaToolTable tabel) throws PhoenixException;

    /**
     * A method to write the schema composition details to the named file.
     * 
     * @param nativeTableInfo
     * @param fileName
     * @param schemaList
     * @throws PhoenixException
     * @throws IOException
     */
    void schemaToolWriteNativeFile(AbstractNativeMetaData nativeTableInfo, String fileName, ArrayList<Schema> schemaList) throws PhoenixException, IOException;

    /**
     * A method to return the list of {@link Schema} objects described by the configured rules.
     * 
     * @return ArrayList&lt;Schema&gt; - List of Schema objects
     * 
     * @throws PhoenixException
     */
    ArrayList<Schema> getConfigRules() throws PhoenixException;

    /**
     * This method checks if Authentication is needed.
     * 
     * @param isCalledFromSchemaTool
     * @return boolean
     * 
     * @throws PhoenixException
     */
    boolean isAuthenticationNeeded(boolean isCalledFromSchemaTool) throws PhoenixException;

    /**
     * A method to check whether mapped identifiers are converted to upper case.
     * 
     * @return boolean
     */
    boolean useUpperCaseIdentifiers();
}
