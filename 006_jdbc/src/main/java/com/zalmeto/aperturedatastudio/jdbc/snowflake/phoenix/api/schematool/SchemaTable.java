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
 * A schema of the schema tool: a named container of keys (the tables of the schema, each with
 * its columns). It is read from and written to the SchemaView part of the .config file as a
 * MappedSchema element holding MappedTable elements.
 */
public class SchemaTable extends SchemaNode
{
   public static final String ELEMENT = "MappedSchema";

   protected final SchemaProvider provider;
   protected ArrayList<SchemaKey> keys = new ArrayList<SchemaKey>();

   public SchemaTable(String nativeName, SchemaProvider provider, boolean uppercase)
   {
      super(nativeName, uppercase);
      this.provider = provider;
   }

   public SchemaProvider getProvider()
   {
      return provider;
   }

   /** Asks the provider for the keys of this schema; a null answer leaves the schema empty. */
   public void load() throws PhoenixException
   {
      ArrayList<SchemaKey> loaded = provider == null ? null : provider.getIndexes(this);
      keys = loaded == null ? new ArrayList<SchemaKey>() : loaded;
   }

   public ArrayList<SchemaKey> getKeys()
   {
      return keys;
   }

   /** Shows or hides the schema together with all its keys. */
   public void setTableVisible(boolean visible)
   {
      setVisible(visible);
      for (SchemaKey key : keys)
         key.setVisible(visible);
   }

   /** Marks the schema and all its keys internal or not. */
   public void setTableInternal(boolean internal)
   {
      setIsInternal(internal);
      for (SchemaKey key : keys)
         key.setIsInternal(internal);
   }

   /**
    * Reads this schema from its MappedSchema element. The reader is on the start tag and is left
    * on the matching end tag.
    */
   public void initialize(XMLStreamReader reader, SessionFactory factory) throws XMLStreamException, SqlException
   {
      readNodeAttributes(reader, this);
      keys = new ArrayList<SchemaKey>();
      for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next())
      {
         if (event != XMLStreamConstants.START_ELEMENT) continue;
         if (!SchemaKey.ELEMENT.equals(reader.getLocalName()))
         {
            skipElement(reader);
            continue;
         }
         String name = reader.getAttributeValue(null, NATIVE_NAME_ATTR);
         boolean root = getAttributeValue(reader, null, SchemaKey.ROOT_ATTR, true);
         SchemaKey key = factory == null ? null : factory.createSchemaToolTable(name, this, provider, root);
         if (key == null) key = new SchemaKey(name, this, provider, root);
         key.initialize(reader, factory);
         keys.add(key);
      }
   }

   /** Writes this schema as a MappedSchema element with its keys. */
   public void writeTo(XmlWriterBase writer) throws XMLStreamException
   {
      writer.writeStartElement(ELEMENT);
      writeNodeAttributes(writer, this);
      for (SchemaKey key : keys)
         key.writeTo(writer);
      writer.writeEndElement();
   }

   /** Reads the name and flag attributes every schema-tool element carries. */
   static void readNodeAttributes(XMLStreamReader reader, SchemaNode node)
   {
      String mapped = reader.getAttributeValue(null, MAPPED_NAME_ATTR);
      if (mapped != null) node.setMappedName(mapped);
      String value = reader.getAttributeValue(null, VISIBLE_ATTR);
      if (value != null) node.setVisible(Boolean.parseBoolean(value.trim()));
      value = reader.getAttributeValue(null, INTERNAL_ATTR);
      if (value != null) node.setIsInternal(Boolean.parseBoolean(value.trim()));
   }

   static void writeNodeAttributes(XmlWriterBase writer, SchemaNode node) throws XMLStreamException
   {
      if (node.getNativeName() != null) writer.writeAttribute(NATIVE_NAME_ATTR, node.getNativeName());
      if (node.getMappedName() != null) writer.writeAttribute(MAPPED_NAME_ATTR, node.getMappedName());
      writer.writeBooleanAttribute(VISIBLE_ATTR, node.isVisible());
      if (node.isInternal()) writer.writeBooleanAttribute(INTERNAL_ATTR, true);
   }

   /** Moves the reader from a start tag to its matching end tag. */
   static void skipElement(XMLStreamReader reader) throws XMLStreamException
   {
      int depth = 1;
      while (depth > 0)
      {
         int event = reader.next();
         if (event == XMLStreamConstants.START_ELEMENT) depth++;
         else if (event == XMLStreamConstants.END_ELEMENT) depth--;
      }
   }
}
