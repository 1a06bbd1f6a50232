package com.zalmeto.aperturedatastudio.jdbc.mongodb.schemainfo;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractXmlWriter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.XmlValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolService;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * <PRE>
 * A field that represents normalized document schema information
 * </PRE>
 */
public class NormalizedField extends SchemaToolTable
   {
   /**
    * The same attribute name is used by writeXml and readXml; renaming it in one place stops saved
    * metadata from reading back.
    */
   private static final String NORM_TYPE_ATTR = "normType";

   /**
    * Starts as NORM_NONE. This value is never written to XML, and readXml falls back to it when
    * the attribute is absent, so a round trip keeps it.
    */
   private int normType = NORM_NONE;

   // used for normType
   private static final int NORM_NONE = 0;
   /**
    * These numbers are stored as integers in the metadata XML, so renumbering them changes the
    * meaning of saved files.
    */
   static final int NORM_SINGLE = 1;
   static final int NORM_ARRAY = 2;

   /**
    * Construct a normalized schema node object.
    * 
    * @param name       The node table name
    * @param parent     The parent schema if any
    * @param user       The schema user
    * @param createdBy  the creation flag
    */
   public NormalizedField(final String name, final Schema parent, final SchemaToolService user, final boolean createdBy)
      {
      super(name, parent, user, createdBy);
      }

   /**
    * Gets the NormalBase
    * @return the normal base field name
    */
   @Override
   public String getNormalBase()
      {
      return this.normalBase;
      }

   /**
    * Sets the NormalBase
    * @param base the normal base field name
    */
   public void setNormalBase(final String base)
      {
      this.normalBase = base;
      }

   /**
    * Determine if this node is a normalized array
    * @return true if this node is a normalized array
    */
   public boolean isNormalizedArray()
      {
      // Only NORM_ARRAY counts; NORM_SINGLE and NORM_NONE both give false.
      return (NORM_ARRAY == this.normType);
      }

   /**
    * Copy the schema info from another SchemaToolTable
    * @param other the other SchemaToolTable to copy from
    */
   @Override
   public void copyFrom(final SchemaToolTable other)
      {
      super.copyFrom(other);
      // Runs after super.copyFrom. The cast throws ClassCastException unless other is a
      // NormalizedField.
      NormalizedField node = (NormalizedField)other;
      this.normalBase = node.normalBase;
      this.normType = node.normType;
      }

   /**
    * Write phoenix specific properties
    * @param xwriter the XML writer
    * @throws XMLStreamException - if a stream exception occurs
    */
   @Override
   public void writeXml(AbstractXmlWriter xwriter)
   throws XMLStreamException
      {
      // A null base writes no attribute at all.
      if(null != this.normalBase)
         {
         xwriter.writeAttribute("normalBase", this.normalBase);
         }

      // NORM_NONE is left out, which keeps XML for unnormalized nodes unchanged.
      if(NORM_NONE != this.normType)
         {
         xwriter.writeIntAttribute(NORM_TYPE_ATTR, this.normType);
         }
      }

   /**
    * Read phoenix specific properties
    * @param reader the XML reader
    * @throws XMLStreamException - if a stream exception occurs
    */
   @Override
   public void readXml(final XMLStreamReader reader)
   throws XMLStreamException
      {
      this.normalBase = XmlValues.normalize(reader.getAttributeValue(null, "normalBase"));
      // NORM_NONE is the fallback when the attribute is missing.
      this.normType = getAttributeValue(reader, null, NORM_TYPE_ATTR, NORM_NONE);
      }

   /**
    * Expand children of this node, adding results to argument list
    * @param session the adapter session
    * @param schema the table schema
    * @param maxSchemaDepth - max schema collection depth
    * @param results the list to add to
    */
   @Override
   public void expandChildren(final AbstractDataAdapter session, final Schema schema, final int maxSchemaDepth, final ArrayList<SchemaToolTable> results)
      {
      // The "system.indexes" collection expands to no children. The native name must not be null
      // here.
      if(getNativeName().equals("system.indexes"))
         {
         return;
         }

      // Runs before the visibility check, so even an invisible node stops using its native name.
      setUseNativeName(false);

      // An invisible node adds nothing to results. A null child list is allowed.
      if(isVisible())
         {
         ArrayList<SchemaToolColumn> kids = this.getChildColumns();

         if(null != kids)
            {
            Iterator<SchemaToolColumn> iter = kids.iterator();

            while(iter.hasNext())
               {
               SchemaToolColumn column = iter.next();
               // This passes the caller's depth limit and no done set. The resolve path instead
               // passes -1 and a shared set.
               column.collectInto(session, schema, this, maxSchemaDepth, results, null);
               }
            }
         }
      }

   /**
    * Resolve all children of this node, adding results to argument list
    * @param session the adapter session
    * @param schema the table schema
    * @param results the list to add to
    */
   @Override
   public void resolveChildren(final AbstractDataAdapter session, final Schema schema, final ArrayList<SchemaToolTable> results)
      {
      // Holds the resolved names of columns already physically created or already handled. It is
      // shared with every nested resolveNested and collectInto call.
      HashSet<String> done = new HashSet<String>();
      HashMap<String, SchemaToolTable> flagged = buildNodeMap(schema, results);

      // collect normalized flags
      Iterator<SchemaToolColumn> columns = this.getDefinedColumns().iterator();

      while(columns.hasNext())
         {
         SchemaToolColumn column = columns.next();

         // User-defined columns get kind 2 and stay out of done. Every other defined column counts
         // as already created.
         if(column.isUserDefined())
            {
            column.setKind(2);
            }
         else
            {
            done.add(column.getResolvedName());
            }
         }

      ArrayList<SchemaToolColumn> kids = this.getChildColumns();

      Iterator<SchemaToolColumn> iter = kids.iterator();

      while(iter.hasNext())
         {
         MongoDBSchemaColumn column = (MongoDBSchemaColumn)iter.next();
         // The SQL type index is narrowed to a byte and tested as a BSON type code.
         byte bType = (byte)column.getSqlTypeIndex();

         // a column has only been physically created if it's already resolved
         if(done.contains(column.getResolvedName()))
            {
            // if this is a normal column, we don't need to do anything...
            if(!BsonType.isContainerType(bType) && !column.hasChildren())
               {
               continue;
               }

            // if it's a container type we may need to inform child nodes who normalized us
            String nameStr = this.getNativeName() + (".") + column.getResolvedName();

            if(column.isNormalizedArray())
               {
               nameStr += (".#");
               }

            NormalizedField child = (NormalizedField)flagged.get(nameStr);

            if(null == child)
               {
               // this isn't normalized, so we just collect the defaults...
               column.collectInto(session, schema, this, -1, results, done);
               }
            else
               {
               // The column is passed as both primary and secondary, making it the root primary
               // for everything below it.
               child.resolveNested(session, schema, results, column, column, flagged, done);
               }
            }
         else if(BsonType.isContainerType(bType))
            {
            // it's a container, so play normal nested/multiple rules...
            column.collectInto(session, schema, this, -1, results, done);
            }
         else
            {
            // An unresolved scalar takes this node's visibility and is marked handled.
            column.setVisible(this.isVisible());
            done.add(column.getResolvedName());
            }
         }
      }

   /**
    * Build the path -> node mapping
    * @param schema the table schema
    * @param results the list to add to
    */
   private HashMap<String, SchemaToolTable> buildNodeMap(final Schema schema, final ArrayList<SchemaToolTable> results)
      {
      // A later put with the same key replaces an earlier one, so nodes in results win over the
      // schema's table nodes.
      HashMap<String, SchemaToolTable> flagged = new HashMap<String, SchemaToolTable>();

      Iterator<SchemaToolTable> nodes = schema.getTableNodes().iterator();

      while(nodes.hasNext())
         {
         // Every table node and result must be a NormalizedField, or this cast throws.
         NormalizedField child = (NormalizedField)nodes.next();

         if(child.isTopLevel())
            {
            flagged.put(child.getNativeName(), child);
            }
         else
            {
            // Non-top-level nodes are keyed by their native name plus "." plus their normal base.
            flagged.put(child.getNativeName() + ("." + child.getNormalBase()), child);
            }
         }

      nodes = results.iterator();

      while(nodes.hasNext())
         {
         NormalizedField child = (NormalizedField)nodes.next();

         if(child.isTopLevel())
            {
            flagged.put(child.getNativeName(), child);
            }
         else
            {
            flagged.put(child.getNativeName() + ("." + child.getNormalBase()), child);
            }
         }
      return flagged;
      }

   /**
    * Recursively resolve normalized columns and their descendants
    * @param session the adapter session
    * @param schema the table schema
    * @param results the list to add to
    * @param primary the resolved column to use for primary columns
    * @param secondary the resolved column to traverse for children
    * @param flagged the child collection map
    * @param done the resolved column flags
    */
   private void resolveNested(final AbstractDataAdapter session, final Schema schema, final ArrayList<SchemaToolTable> results, final MongoDBSchemaColumn primary, final MongoDBSchemaColumn secondary, final HashMap<String, SchemaToolTable> flagged, final HashSet<String> done)
      {
      // The children of secondary are walked. Primary only changes where a scalar normalization
      // starts a new root.
      Iterator<SchemaToolColumn> iter = secondary.getOrCreateChildren().iterator();

      while(iter.hasNext())
         {
         MongoDBSchemaColumn column = (MongoDBSchemaColumn)iter.next();
         byte bType = (byte)column.getSqlTypeIndex();

         if(column.isUserDefined())
            {
            if(BsonType.isContainerType(bType))
               {
               column.collectInto(session, schema, this, -1, results, done);
               }
            else
               {
               // scalar types are added against the node this one normalizes
               NormalizedField child = (NormalizedField)flagged.get(this.getNativeName() + "." + this.getNormalBase());

               // An array rule adds a nested column. A single rule adds a column mapped under
               // secondary's native name.
               if(NORM_ARRAY == this.normType)
                  {
                  MongoDBSchemaColumn.addNestedColumn(secondary, column, null, (MongoDBSession)session, secondary, child, done, this.isVisible());
                  }
               else
                  {
                  MongoDBSchemaColumn.addMappedColumn((MongoDBSession)session, secondary, column, child, secondary.getNativeName(), done, this.isVisible());
                  }
               }
            }
         else if(BsonType.isContainerType(bType))
            {
            // normalized child path form...
            String nameStr = this.getNativeName() + (".") + column.getResolvedName();

            if(column.isNormalizedArray())
               {
               nameStr += (".#");
               }

            // A path with no entry in flagged goes to the branch below that collects the defaults.
            NormalizedField child = (NormalizedField)flagged.get(nameStr);

            if(NORM_ARRAY == this.normType && null != child)
               {
               // we're a regular normalized array, so normalized children are STILL normalized
               // NOTE: we do NOT set ourselves as the primary to keep propagating the root primary
               child.resolveNested(session, schema, results, primary, column, flagged, done);
               }
            else
               {
               // we just normalized a scalar, so any normalized children become nested again
               if(null == child)
                  {
                  // this was not normalized, so just collect defaults
                  column.collectInto(session, schema, this, -1, results, done);
                  }
               else
                  {
                  // Here the column becomes the new primary for its descendants.
                  child.resolveNested(session, schema, results, column, column, flagged, done);
                  }
               }
            }
         }
      }

   /**
    * Set the normalization rule
    * @param rule the normalization rule
    */
   public void setNormType(final int rule)
      {
      // No range check is made. Any non-zero value is written to XML, but only NORM_ARRAY changes
      // behaviour.
      this.normType = rule;
      }
   }
