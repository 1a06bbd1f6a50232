/*
 * Abstract schema column that carries a column's SQL type mapping, key and array flags, naming and
 * nested child columns, plus per-slot value statistics that subclasses fill in. Subclasses define
 * the stats layout through initColumnStats, createColumnStat, getStatIndex and applyValue.
 * recordValue routes each observed value to a slot, bumps that slot's count and hands the slot to
 * applyValue. The getMax methods then fold the slots into cached maxima. Column definitions are
 * saved and restored as a Column element of attributes through writeXml and readFromXml, and
 * subclasses add attributes through writeXmlExtra and readXmlExtra. Children form a tree that
 * findChild searches by native or mapped name prefix.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.XmlWriterBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class SchemaColumn extends SchemaNode
{
   static String footprint = "$Revision$";

   /**
    * Nested child columns; stays null until addChild or getChildren first needs it, so use
    * hasChildren rather than testing the field for emptiness.
    */
   protected ArrayList<SchemaColumn> children;

   /**
    * One stats slot per index from 0 to columnCount-1; slots stay null until createColumnStat
    * fills them, and shareColumnStats can make two columns point at the same array.
    */
   protected ColumnStats columnStats[];
   /**
    * Computed on the first getMaxFirstValue call and not cleared anywhere here, so stats recorded
    * after that call do not change what it returns.
    */
   private Long cachedMaxFirstValue;
   /**
    * Same caching as cachedMaxFirstValue but protected, so subclasses can reach it directly.
    */
   protected Long cachedMaxSecondValue;
   /**
    * Length of columnStats, fixed at construction; recordValueCount walks exactly this many slots.
    */
   protected int columnCount;

   /**
    * SQL datatype such as VARCHAR, BIGINT, etc.
    */
   protected String mappedSqlType;
   /**
    * JDBC type code kept in step with mappedSqlType by the constructor, setMappedSqlType and
    * readFromXml; a null type name gives Types.VARCHAR.
    */
   protected int sqlTypeCode;
   protected int precision; // overall length in digits

   /** Database native field/property size, in chars or bytes . */
   protected int maxLength;


   /**
    * Null until set or read from a parseable mappedLength attribute; writeXml writes the attribute
    * only when this is non-null.
    */
   protected Integer mappedLength;
   protected String mappedNativeTypeName;

   public static final String PRIMARY_KEY_ATTR = "primaryKeyCol";
   protected boolean primaryKey;
   protected boolean rowid;

   protected String foreignTable;
   protected String foreignColumn;

   private String simpleName;
   protected MetaPath metaPath;
   protected String qualifiedName;
   private String displayName;

   public static final String NORMALIZED_ARRAY_ATTR = "isNormalizedArray";
   protected boolean normalizedArray;

   public static final String ARRAY_MEMBER_ATTR = "isArrayMember";
   protected boolean arrayMember;
   /**
    * Parent name as read from XML; writeXml falls back to it only when getParent() returns null.
    */
   private String parentFieldName;

   protected static final String DEFAULT_SQL_TYPE = "VARCHAR";

   private static final String PARENT_FIELD_ATTR = "parentField";

   
   public String getQualifiedName()
   {
      // Passes a null key; whichever key reaches the first call builds the name, and later keys
      // are ignored once qualifiedName is set.
      return getQualifiedName(null);
   }

   public String getQualifiedName(SchemaKey key)
   {
      // If buildQualifiedName leaves qualifiedName null, every call tries to build it again.
      if (null == qualifiedName) buildQualifiedName(key);
      return qualifiedName;
   }

   protected abstract void buildQualifiedName(SchemaKey key);

   /**
    * @return the displayName
    */
   public String getDisplayName()
   {
      //
      // if this is a nested field, return fully qualified name to disambiguate it
      //
      if (arrayMember && getParent() != null)
         displayName = getQualifiedName();

      // For an array member with a parent, displayName was just overwritten with the qualified
      // name, so a value given to setDisplayName only lasts for other columns.
      return displayName;
   }

   /**
    * @param displayName the displayName to set
    */
   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
   }

   /**
    * Content size; null until setSize is called or copyFromWithOptions copies it with internals.
    */
   protected Integer size = null;
   /**
    * The size of the content of the column.
    */
   public Integer getSize()
   {
      return size;
   }

   /**
    * @param size The size of the content of the column.
    */
   public void setSize(int size)
   {
      this.size = size;
   }

   /**
    * @return the scale
    */
   public int getScale()
   {
      return scale;
   }

   /**
    * @param scale the scale to set
    */
   public void setScale(int scale)
   {
      this.scale = scale;
   }

   protected int scale = 0;

   protected int decimalDigits = 0;

   /**
    * Get the number of digits after the decimal point.
    * 
    * @return count of decimal digits
    */
   public int getDecimalDigits()
   {
      return decimalDigits;
   }

   /**
    * Set the number of digits after the decimal point.
    * 
    * @param newValue new decimal digit count
    */
   public void setDecimalDigits(int newValue)
   {
      decimalDigits = newValue;
   }

   
   public SchemaColumn(String nativeName, String simpleName, int columnCount, boolean upcaseOnNative) throws PhoenixException
   {
      super(nativeName, upcaseOnNative);
      this.columnCount = columnCount;
      // Allocates columnCount empty slots before initColumnStats runs; because that hook is called
      // from this constructor, it runs before any subclass field initializers.
      columnStats = new ColumnStats[columnCount];
      initColumnStats();
      // Every column starts typed as VARCHAR, and sqlTypeCode and precision are derived from that;
      // setMappedSqlType later updates the code but not precision.
      mappedSqlType = DEFAULT_SQL_TYPE;
      sqlTypeCode = ColumnType.typeCodeOf(mappedSqlType);
      precision = computePrecision(sqlTypeCode);
      this.simpleName = NameNormalizer.normalize(simpleName);
      // The display name starts as the raw native name, while simpleName above is normalized.
      displayName = nativeName;
   }

   


   
   public String getSimpleName()
   {
      return simpleName;
   }

   
   public boolean isNormalizedArray()
   {
      return normalizedArray;
   }

   public void setNormalizedArray(boolean normalizedArray)
   {
      this.normalizedArray = normalizedArray;
   }

   public void setArrayMember(boolean isArrayMember)
   {
      this.arrayMember = isArrayMember;
   }

   public boolean isArrayMember()
   {
      return arrayMember;
   }

   /** Record the database size of the field. */
   public void setMaxLength(int maxLength)
   {
      this.maxLength = new Integer(maxLength);
   }

   public int getMaxLength()
   {
      return maxLength;
   }

   /** Get the largest first value over all column stats. */
   public long getMaxFirstValue()
   {
      if (null == cachedMaxFirstValue)
      {
         // The result has a floor of 0, so no stats, all-null slots or only negative maxima give
         // 0. Example: slot maxima 5, null and 12 give 12.
         long maxValue = 0;
         for (ColumnStats stat : columnStats)
         {
            long nextValue;
            if (null != stat)
            {
               nextValue = stat.maxFirstValue();
               if (nextValue > maxValue) maxValue = nextValue;
            }
         }
         // Cached so later calls skip the scan.
         cachedMaxFirstValue = new Long(maxValue);
      }
      return cachedMaxFirstValue;
   }

   /** Get the largest second value over all column stats. */
   public long getMaxSecondValue()
   {
      if (null == cachedMaxSecondValue)
      {
         // Same scan as getMaxFirstValue, using each slot's maxSecondValue.
         long maxValue = 0;
         for (ColumnStats stat : columnStats)
         {
            long nextValue;
            if (null != stat)
            {
               nextValue = stat.maxSecondValue();
               if (nextValue > maxValue) maxValue = nextValue;
            }
         }
         cachedMaxSecondValue = new Long(maxValue);
      }
      return cachedMaxSecondValue;
   }

   public String getMappedNativeTypeName()
   {
      return mappedNativeTypeName;
   }

   public MetaPath getMetaPath()
   {
      return metaPath;
   }

   /** Get the mapped length, may be null if not known */
   public Integer getMappedLength()
   {
      return mappedLength;
   }

   /** Set the mapped length. */
   public void setMappedLength(int mappedLength)
   {
      this.mappedLength = ValueConverter.internInteger(mappedLength);
   }

   public int getColumnCount()
   {
      return columnCount;
   }

   public String getParentFieldName()
   {
      return parentFieldName;
   }

   public ColumnStats getColumnStat(int statIndex)
   {
      // Returns null for a slot that was never created; an index outside 0 to columnCount-1 throws
      // ArrayIndexOutOfBoundsException.
      return columnStats[statIndex];
   }

   public ColumnStats getOrCreateColumnStat(int statIndex)
   {
      if (null != columnStats[statIndex]) return columnStats[statIndex];
      // Returns the stat the subclass creates; recordValue instead re-reads columnStats[slot]
      // after createColumnStat, so implementations must store the stat in the array as well as
      // return it.
      return createColumnStat(statIndex);
   }

   /**
    * Copy counts from the source. create new stats if source have stats we don't, but don't copy other stats (such as
    * second max).
    */
   public void recordValueCount(final SchemaColumn source)
   {
      ColumnStats sourceStat;
      int count;
      // Walks this column's slot count, so the source needs at least columnCount slots or
      // getColumnStat throws. Example: source counts 3, 0 and null add 3 to slot 0 and leave slots
      // 1 and 2 untouched, not even created.
      for (int nthSet = 0; nthSet < columnCount; nthSet++)
      {
         sourceStat = source.getColumnStat(nthSet);
         if (null != sourceStat && 0 != (count = sourceStat.getCount()))
         {
            ColumnStats targetStat = getOrCreateColumnStat(nthSet);
            targetStat.setCount(targetStat.getCount() + count);
         }
      }
   }

   public void setMappedSqlType(String mappedSqlType) throws PhoenixException
   {
      this.mappedSqlType = mappedSqlType;
      // A null type keeps mappedSqlType null but sets the code to VARCHAR; precision is not
      // recomputed here.
      this.sqlTypeCode = null == mappedSqlType? Types.VARCHAR: ColumnType.typeCodeOf(this.mappedSqlType);
   }

   public String getMappedSqlType()
   {
      return mappedSqlType;
   }

   public int getSqlTypeCode()
   {
      return sqlTypeCode;
   }

   /**
    * Set the precision of the field.
    * 
    * @param precision characters / digits
    */
   public void setPrecision(int precision)
   {
      this.precision = precision;
   }

   /**
    * Get the precision of the field.
    */
   public int getPrecision()
   {
      return precision;
   }

   public boolean isPrimaryKey()
   {
      return primaryKey;
   }

   public void setPrimaryKey(boolean isPrimaryKey)
   {
      this.primaryKey = isPrimaryKey;
   }

   public boolean isRowid()
   {
      return rowid;
   }

   public void setRowid(boolean rowid)
   {
      this.rowid = rowid;
   }

   public boolean hasForeignKey()
   {
      return ((null != foreignTable) && (0 != foreignTable.length()) && (null != foreignColumn) && (0 != foreignColumn.length()));
   }

   public String getForeignTable()
   {
      return foreignTable;
   }

   public String getForeignColumn()
   {
      return foreignColumn;
   }

   public void setForeignKey(String foreignTable, String foreignColumn)
   {
      this.foreignTable = foreignTable;
      this.foreignColumn = foreignColumn;
   }

   public void copyFromWithOptions(final SchemaNode other, final boolean copyInternals)
   {
      // Throws ClassCastException unless other is a SchemaColumn.
      SchemaColumn otherColumn = (SchemaColumn) other;
      this.mappedSqlType = otherColumn.mappedSqlType;
      this.sqlTypeCode = otherColumn.sqlTypeCode;
      if (copyInternals)
      {
         // The stats array is shared by reference, not copied, so later recordValue calls on
         // either column update both; the cached maxima are not copied.
         shareColumnStats(otherColumn);
         this.scale = otherColumn.scale;
         this.size = otherColumn.size;
         this.precision = otherColumn.precision;
      }
      // Fields from here on are copied whatever copyInternals says; nativeName, displayName,
      // qualifiedName, parentFieldName, decimalDigits and children keep their current values.
      this.maxLength = otherColumn.maxLength;
      this.mappedLength = otherColumn.mappedLength;
      this.mappedNativeTypeName = otherColumn.mappedNativeTypeName;
      this.simpleName = otherColumn.simpleName;
      this.rowid = otherColumn.rowid;
      this.primaryKey = otherColumn.primaryKey;
      this.foreignTable = otherColumn.foreignTable;
      this.foreignColumn = otherColumn.foreignColumn;
      this.arrayMember = otherColumn.arrayMember;
      this.normalizedArray = otherColumn.normalizedArray;
      this.metaPath = otherColumn.metaPath;
      // Replaces the parent only when the source has one, so copying from a parentless column
      // keeps this column's parent.
      if (otherColumn.getParent() != null) this.setParent(otherColumn.getParent());
      // Base flags and mappedName are copied last through SchemaNode.copyFrom.
      super.copyFrom(other);
   }

   public void shareColumnStats(final SchemaColumn other)
   {
      // Assigns the same array object, so both columns read and write the same slots.
      this.columnStats = other.columnStats;
   }

   
   
   protected abstract void initColumnStats();
   protected abstract ColumnStats createColumnStat(int statIndex);
   

   /**
    * Compute the stats array index for the given value number.
    */
   protected abstract int getStatIndex(int nthValue);

   /**
    * Compute the precision for a column of the given SQL type.
    * @return the computed precision
    */
   protected abstract int computePrecision(int sqlType);
   
   public abstract void readValues(AbstractPhoenixAdapter adapter);
 
   /**
    * Update statistics from the current value using the given value as a subscript.
    * 
    * @param nthValue specifies which current value to read
    */
   public void recordValue(final int nthValue, int statIndex)
   {
      // The slot comes from the subclass mapping of nthValue; statIndex is passed to applyValue
      // unchanged.
      int slot = getStatIndex(nthValue);
      // The next line reads the array rather than the return value, so createColumnStat must store
      // the new stat in columnStats[slot].
      if (null == columnStats[slot]) createColumnStat(slot);
      ColumnStats theStat = columnStats[slot];
      // The count is raised before applyValue, so the subclass sees a count that already includes
      // this value.
      theStat.count++;
      applyValue(nthValue, theStat, statIndex);
   }

   // apply the value for the given value number to the statistic
   protected abstract void applyValue(int nthValue, ColumnStats theStat, int statIndex);

   public abstract SchemaColumn getParent();
   public abstract void setParent(SchemaColumn parent);

   /**
    * Read the column attributes from the XML and skip any nested elements.
    * 
    * @param xmlReader context positioned on current entity
    */
   public void readFromXml(XMLStreamReader xmlReader) throws XMLStreamException, PhoenixException
   {

      // Missing boolean attributes take the defaults given here: visible is true and every other
      // flag is false.
      isVisible = getAttributeValue(xmlReader, null, VISIBLE_ATTR, true);
      isInternal = getAttributeValue(xmlReader, null, INTERNAL_ATTR, false);
      mappedSqlType = NameNormalizer.normalize(xmlReader.getAttributeValue(null, MAPPED_SQL_TYPE_ATTR));
      // An absent mappedSqlType leaves the name null but the code VARCHAR, the same as
      // setMappedSqlType.
      sqlTypeCode = null == mappedSqlType? Types.VARCHAR: ColumnType.typeCodeOf(this.mappedSqlType);

      String lengthStr = xmlReader.getAttributeValue(null, MAPPED_LENGTH_ATTR);
      try
      {
         // A missing attribute hands parseInt a null string, which throws NumberFormatException,
         // so mappedLength keeps its previous value, as it does for non-numeric text.
         mappedLength = Integer.parseInt(lengthStr);
      }
      catch (NumberFormatException nfe)
      {
         // unparseable length, not recorded
      }

      mappedNativeTypeName = NameNormalizer.normalize(xmlReader.getAttributeValue(null, MAPPED_NATIVE_TYPE_NAME_ATTR));
      parentFieldName = NameNormalizer.normalize(xmlReader.getAttributeValue(null, PARENT_FIELD_ATTR));

      rowid = getAttributeValue(xmlReader, null, "rowid", false);
      primaryKey = getAttributeValue(xmlReader, null, PRIMARY_KEY_ATTR, false);
      foreignTable = NameNormalizer.normalize(xmlReader.getAttributeValue(null, "fkTable"));
      foreignColumn = NameNormalizer.normalize(xmlReader.getAttributeValue(null, "fkColumn"));

      normalizedArray = getAttributeValue(xmlReader, null, NORMALIZED_ARRAY_ATTR, false);
      arrayMember = getAttributeValue(xmlReader, null, ARRAY_MEMBER_ATTR, false);

      metaPath = MetaPath.parse(xmlReader.getAttributeValue(null, "metaPath"));

      // Subclass attributes are read while the reader is still on the start element, before next()
      // moves past it.
      this.readXmlExtra(xmlReader);
      // Consumes events until this element's own END_ELEMENT and leaves the reader on it; text and
      // other events are ignored. An empty Column element yields END_ELEMENT at once.
      int nextEvent = xmlReader.next();
      // skip nested elements up to the end of this element
      while (nextEvent != XMLStreamConstants.END_ELEMENT)
      {
         if (nextEvent == XMLStreamConstants.START_ELEMENT)
         {
            boolean done = false;
            // Depth counts open nested elements. Example: element A holding empty element B gives
            // depth 1 at A, 2 at B's start, 1 at B's end and 0 at A's end, which ends the inner
            // loop.
            int depth = 1;
            while (!done)
            {
               nextEvent = xmlReader.next();
               if (nextEvent == XMLStreamConstants.START_ELEMENT)
                  depth++;
               else if (nextEvent == XMLStreamConstants.END_ELEMENT)
               {
                  if (0 == --depth)
                  {
                     done = true;
                  }
               }
            }
         }
         nextEvent = xmlReader.next();
      }
   }


   public void writeXml(XmlWriterBase xw) throws XMLStreamException
   {
      // The base hasChildElements returns false, so the base class writes an empty Column element;
      // a subclass that returns true gets an open element that is closed at the end.
      if (hasChildElements())
         xw.writeStartElement("Column");
      else
         xw.writeEmptyElement("Column");
      if (null != mappedName) xw.writeAttribute(MAPPED_NAME_ATTR, mappedName);
      // nativeName is always written, unlike the optional attributes.
      xw.writeAttribute(NATIVE_NAME_ATTR, nativeName);
      if (null != simpleName) xw.writeAttribute(SIMPLE_NAME_ATTR, simpleName);
      xw.writeBooleanAttribute(VISIBLE_ATTR, isVisible);
      // Optional flags are written only when true, and readFromXml treats a missing flag as false.
      if (isInternal) xw.writeBooleanAttribute(INTERNAL_ATTR, isInternal);

      if (null != mappedNativeTypeName) xw.writeAttribute(MAPPED_NATIVE_TYPE_NAME_ATTR, mappedNativeTypeName);
      if (null != mappedSqlType) xw.writeAttribute(MAPPED_SQL_TYPE_ATTR, mappedSqlType);
      if (null != mappedLength) xw.writeIntAttribute(MAPPED_LENGTH_ATTR, mappedLength);

      if (rowid) xw.writeBooleanAttribute("rowid", rowid);
      if (primaryKey) xw.writeBooleanAttribute(PRIMARY_KEY_ATTR, primaryKey);
      // Both names must be non-null before either is written; hasForeignKey also rejects empty
      // strings, so an empty pair is written but not reported as a key.
      if (null != foreignTable && null != foreignColumn)
      {
         xw.writeAttribute("fkTable", foreignTable);
         xw.writeAttribute("fkColumn", foreignColumn);
      }

      if (normalizedArray) xw.writeBooleanAttribute(NORMALIZED_ARRAY_ATTR, true);

      if (arrayMember) xw.writeBooleanAttribute(ARRAY_MEMBER_ATTR, true);

      if (metaPath != null) xw.writeAttribute("metaPath", metaPath.serialize());

      // A live parent takes precedence over the parentFieldName read from XML, so a column loaded
      // from XML without a parent set still writes its parent name.
      SchemaColumn parent = this.getParent();
      if (parent != null)
         xw.writeAttribute(PARENT_FIELD_ATTR, parent.getNativeName());
      else if (parentFieldName != null)
         xw.writeAttribute(PARENT_FIELD_ATTR, parentFieldName);

      // Subclass attributes must go here, before any end element, while the element is still open
      // for attributes.
      this.writeXmlExtra(xw);

      if (hasChildElements())
      {
         xw.writeEndElement();
      }
   }

   public void writeXmlExtra(XmlWriterBase xw) throws XMLStreamException
   {
   }

   public void readXmlExtra(XMLStreamReader xmlReader) throws XMLStreamException
   {
   }

   public void writeXmlChildren(XmlWriterBase xw) throws XMLStreamException
   {
   }

   public boolean hasChildElements()
   {
      return false;
   }

   public boolean hasChildren()
   {
      // Does not create the list, unlike getChildren.
      if (children != null)
      {
         if (!children.isEmpty())
            return true;
      }
      return false;
   }

   public ArrayList<SchemaColumn> getChildren()
   {
      // Creates and keeps an empty list on the first call, so the returned list is the live one
      // and additions made through it are seen by findChild.
      if (null == children) children = new ArrayList<SchemaColumn>();
      return children;
   }

   public void readContent(AbstractPhoenixAdapter source)
   {
   }

   public void addChild(SchemaColumn child)
   {
      if (null == children)
      {
         children = new ArrayList<SchemaColumn>();
      }
      children.add(child);
   }

   public SchemaColumn findChildByName(String qualifiedName)
   {
      // Searches by native name.
      return findChild(qualifiedName, true);
   }

   public SchemaColumn findChild(String mappedOrNative, boolean isNative)
   {
      // Depth-first over the children in insertion order; the first match wins.
      if (null == children) return null;
      SchemaColumn result;
      for (SchemaColumn child : children)
      {
         if (isNative)
         {
            if (child.getNativeName().equals(mappedOrNative))
               return child;
            else if (child.hasChildren())
            {
               // Descends only into a child whose native name is a prefix of the target. Example:
               // target addr.city enters a child named addr, while a subtree rooted at phone is
               // not searched.
               if (child.startsWithQualifiedName(mappedOrNative))
               {
                  result = child.findChild(mappedOrNative, isNative);
                  if (null != result) return result;
               }
            }
         }
         else
         {
            // The mapped branch mirrors the native one, using exact mapped names and
            // startsWithSimpleName for descent.
            if (child.getMappedName().equals(mappedOrNative)) return child;
            if (child.hasChildren())
            {
               if (child.startsWithSimpleName(mappedOrNative))
               {
                  result = child.findChild(mappedOrNative, isNative);
                  if (null != result) return result;
               }
            }
         }
      }
      return null;
   }

   boolean startsWithQualifiedName(String qname)
   {
      // A plain string prefix test, so a child named addr also matches target address and is
      // searched.
      return qname.startsWith(getNativeName());
   }

   boolean startsWithSimpleName(String qname)
   {
      return qname.startsWith(getMappedName());
   }

   public void resetChildrenVisible()
   {
      // Hides every descendant recursively but leaves this column's own visibility unchanged.
      if (null == children) return;

      for (SchemaColumn child : children)
      {
         child.setVisible(false);
         child.resetChildrenVisible();
      }
   }

   /**
    * Build a list of field keys with associated schema columns.
    */
   public abstract ArrayList<SchemaKey> buildFields(AbstractPhoenixAdapter meta,
                                                    SchemaTable table,
                                                    SchemaKey parentKey,
                                                    List<SchemaColumn> columnPath,
                                                    int skip,
                                                    HashSet<String> keyPaths) throws PhoenixException;

   /**
    * Link a child to this column.
    */
   public abstract void linkChild(SchemaColumn child) throws PhoenixException;
   
   public void visitChild(SchemaColumn child)
   {
   }

   /**
    * The base implementation adds nothing to columns or columnNames.
    */
   public void collectFields(AbstractPhoenixAdapter meta,
                             SchemaTable table,
                             SchemaKey schemaKey,
                             int index,
                             ArrayList<SchemaKey> columns,
                             HashSet<String> columnNames)
   {
   }
}
