package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.SessionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.XmlWriterBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A key of the schema tool: a table (or index) of a SchemaTable with the columns that make it
 * up. Written as a MappedTable element holding Column elements.
 */
public class SchemaKey extends SchemaNode
{
   public static final String ELEMENT = "MappedTable";
   public static final String ROOT_ATTR = "root";
   public static final String PRIMARY_KEY_ATTR = "primaryKey";

   protected final SchemaTable schema;
   protected final SchemaProvider provider;
   protected final boolean root;
   protected String primaryKey;
   protected ArrayList<SchemaColumn> columns;

   public SchemaKey(String nativeName, SchemaTable schema, SchemaProvider provider, boolean root)
   {
      super(nativeName, schema != null && schema.upperCaseNames);
      this.schema = schema;
      this.provider = provider;
      this.root = root;
   }

   public SchemaTable getSchema()
   {
      return schema;
   }

   public boolean isRoot()
   {
      return root;
   }

   public String getPrimaryKey()
   {
      return primaryKey;
   }

   public void setPrimaryKey(String primaryKey)
   {
      this.primaryKey = primaryKey;
   }

   /** The columns of the key; asked from the provider on first use when none were set. */
   public ArrayList<SchemaColumn> getColumns() throws PhoenixException
   {
      if (columns == null)
      {
         ArrayList<SchemaColumn> loaded = provider == null ? null : provider.getIndexColumns(this);
         columns = loaded == null ? new ArrayList<SchemaColumn>() : loaded;
      }
      return columns;
   }

   public void setColumns(ArrayList<SchemaColumn> columns)
   {
      this.columns = columns;
   }

   public void addColumn(SchemaColumn column)
   {
      if (columns == null) columns = new ArrayList<SchemaColumn>();
      columns.add(column);
   }

   /**
    * Reads this key from its MappedTable element. The reader is on the start tag and is left on
    * the matching end tag.
    */
   public void initialize(XMLStreamReader reader, SessionFactory factory) throws XMLStreamException, SqlException
   {
      SchemaTable.readNodeAttributes(reader, this);
      String pk = reader.getAttributeValue(null, PRIMARY_KEY_ATTR);
      if (pk != null) primaryKey = pk;
      columns = new ArrayList<SchemaColumn>();
      for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next())
      {
         if (event != XMLStreamConstants.START_ELEMENT) continue;
         if (!"Column".equals(reader.getLocalName()) || factory == null)
         {
            SchemaTable.skipElement(reader);
            continue;
         }
         String name = reader.getAttributeValue(null, NATIVE_NAME_ATTR);
         boolean foreign = reader.getAttributeValue(null, "fkTable") != null;
         SchemaColumn column = factory.createSchemaToolColumn(name, primaryKey, foreign);
         if (column == null)
         {
            SchemaTable.skipElement(reader);
            continue;
         }
         try
         {
            column.readFromXml(reader);
         }
         catch (SqlException e)
         {
            throw e;
         }
         catch (PhoenixException e)
         {
            throw new SqlException(e, e.getMessage(), e.getState(), e.getCode());
         }
         columns.add(column);
      }
   }

   /** Writes this key as a MappedTable element with its columns. */
   public void writeTo(XmlWriterBase writer) throws XMLStreamException
   {
      writer.writeStartElement(ELEMENT);
      SchemaTable.writeNodeAttributes(writer, this);
      if (!root) writer.writeBooleanAttribute(ROOT_ATTR, false);
      if (primaryKey != null) writer.writeAttribute(PRIMARY_KEY_ATTR, primaryKey);
      if (columns != null)
      {
         for (SchemaColumn column : columns)
            column.writeXml(writer);
      }
      writer.writeEndElement();
   }
}
