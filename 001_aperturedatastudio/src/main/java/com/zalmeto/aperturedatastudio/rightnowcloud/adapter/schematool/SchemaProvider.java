package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

/**
 * A common API to cloud adapters that can operate as database schema providers.
 */
@SuppressWarnings("boxing")
public interface SchemaProvider
	{
	/**
	 * Fields declared in an interface are implicitly public, static and final, so this one tag is
	 * shared by every implementation and cannot be reassigned.
	 */
	public final static String revisionTag = "$Revision$";

	/**
	 * Get the catalog object from which the hierarchy is rooted.
	 * 
	 * @return the catalog object
	 * @throws SchemaException
	 *             if the schemas cannot be obtained
	 */
	public SchemaCatalog getCatalog() throws SchemaException;

	/**
	 * Get the list of schemas provided for this connection.
	 * 
	 * @return the schemas
	 * @throws SchemaException
	 *             if the schemas cannot be obtained
	 */
	public ArrayList<MappedSchema> getSchemas() throws SchemaException;

	/**
	 * Get the tables in the indicated schema.
	 * 
	 * @param parent
	 *            the schema
	 * @return the tables
	 * @throws SchemaException
	 *             if the tables cannot be obtained
	 */
	public ArrayList<SchemaTable> getTables(MappedSchema parent) throws SchemaException;

	/**
	 * Find a column by name in an indicated table.
	 * 
	 * @param tablename
	 *            - the name of the table
	 * @param columnname
	 *            - the name of the column
	 * @return - the column or null if the column or the table is not found
	 * @throws SchemaException
	 *             - thrown if the schemas cannot be obtained
	 */
	public SchemaColumn findColumn(String tablename, String columnname) throws SchemaException;

	/**
	 * Get the columns in the indicated table.
	 * 
	 * @param parent
	 *            the table
	 * @return the columns
	 * @throws SchemaException
	 *             if the columns cannot be obtained
	 */
	public ArrayList<SchemaColumn> getColumns(SchemaTable parent) throws SchemaException;

	/**
	 * Export a list of schemas, their tables and columns.
	 * 
	 * @param nativeMetadata
	 *            - the native metadata used for the export
	 * @param path
	 *            - the destination for the export
	 * @param schemas
	 *            - the collection of schemas (and downstream tables and columns) to be exported
	 * @throws SchemaException
	 *             - thrown if anything goes wrong
	 */
	public void writeSchemas(NativeMetadata nativeMetadata, String path, ArrayList<MappedSchema> schemas)
			throws SchemaException;

	/**
	 * Get the list of root schemas defined for this connection.
	 * 
	 * @return the schemas
	 * @throws SchemaException
	 *             if the schemas cannot be obtained
	 */
	public ArrayList<MappedSchema> getRootSchemas() throws SchemaException;

	/**
	 * Refresh the schema information.
	 */
	public boolean refresh(boolean change) throws SchemaException;
	}
// SchemaProvider interface
