/*
 * Contract for a source of schema metadata: it supplies the table catalog, table entries, loaded
 * tables, indexes and their columns, and single fields, and says whether identifiers are
 * upper-cased.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaSchemaEntry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeMetaDatabase;

import java.io.IOException;
import java.util.ArrayList;

public interface SchemaProvider
{
   String revision = "$Revision$";

   TableCatalog getCatalog() throws PhoenixException;
   /**
    * TableCatalog.loadTables builds one SchemaTable per returned entry name; a null or empty list
    * yields an empty catalog.
    */
   ArrayList<MetaSchemaEntry> getTableObjects() throws PhoenixException;
   ArrayList<SchemaKey> getIndexes(SchemaTable table) throws PhoenixException;
   SchemaColumn getField(String schema, String field) throws PhoenixException;
   ArrayList<SchemaColumn> getIndexColumns(SchemaKey key) throws PhoenixException;

   void loadTables(NativeMetaDatabase meta, String schemaName, ArrayList<SchemaTable> tables) throws PhoenixException, IOException;
   ArrayList<SchemaTable> getTables() throws PhoenixException;
   boolean isSchemaFiltered(final boolean allowMultiple) throws PhoenixException;

   /**
    * TableCatalog.loadTables reads this once and passes it to every SchemaTable it builds.
    */
   boolean useUpperCaseIdentifiers();
}
