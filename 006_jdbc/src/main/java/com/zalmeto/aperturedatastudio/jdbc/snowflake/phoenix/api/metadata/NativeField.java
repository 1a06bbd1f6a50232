/*
 * Describes one column of a table's metadata by the source's native type, and saves it to and
 * loads it from a Field XML element. Yes/no properties live as bits in the inherited _flags word.
 * Size, allowed filter operators, option set, default value and SQL type sit in their own fields.
 * Both persist and restore compare each value with a dummy field that the database gives for the
 * same native type. Only values that differ from that dummy reach the XML, and any value left out
 * reads back as the dummy's. The empty hooks persistNativeAttributes and parseNativeAttributes run
 * last on each side for extra attributes.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Preconditions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import static com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType.simpleOrdinal;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

public abstract class NativeField extends MetaNode {
   /**
    * The source's own type name, fixed by the constructor; it is also the key for the dummy field
    * that restore and persist use as defaults.
    */
   protected final String nativeType;
   protected int length;
   protected int precision;
   protected int scale;
   /**
    * Bitmask of OP_ operator bits this field allows in filters, tested by matchesFilter.
    */
   protected int filterMask;
   protected OptionSet optionSet;
   protected String defaultValue;
   /**
    * Declared as AggregateContext, but getSqlType and getInternalType read it back as
    * sql.types.ColumnType.
    */
   protected AggregateContext hsqlType;
   /**
    * Each operator constant is one bit, so they can be combined in filterMask; OP_ALL, 1023, has
    * all ten set.
    */
   public static final int OP_NONE = 0;
   public static final int OP_EQ = 1;
   public static final int OP_NE = 2;
   public static final int OP_GE = 4;
   public static final int OP_GT = 8;
   public static final int OP_LE = 16;
   public static final int OP_LT = 32;
   public static final int OP_LIKE = 64;
   public static final int OP_IN = 128;
   public static final int OP_ISNULL = 256;
   public static final int OP_NOTNULL = 512;
   public static final int OP_ALL = 1023;
   public static final Map<Integer, String> operatorNames = new HashMap();

   /**
    * Takes the root from the given node, but sets the parent link only when that node is a
    * MetadataField, so a field created directly under a table keeps parent null and isFlat reports
    * true.
    */
   protected NativeField(MetadataNode node, String nativeType) {
      super(node.getRoot());
      // Sets bits 64, 128 and 256 on every new field; restore clears bit 64 again and isEquivalent
      // ignores it.
      this._flags |= 448;
      this.nativeType = nativeType;
      if(node instanceof MetadataField) {
         this.parent = (MetadataField)node;
      }

   }

   /**
    * Copies every descriptive value of source into a field owned by table; parent is not copied,
    * and the option set and SQL type are shared references to the source's objects.
    */
   protected NativeField(MetaObject table, NativeField source) {
      super(table);
      this.name = source.name;
      this.typeRef = source.typeRef;
      this._flags = source._flags;
      this.nativeType = source.nativeType;
      this.length = source.length;
      this.precision = source.precision;
      this.scale = source.scale;
      this.filterMask = source.filterMask;
      this.position = source.position;
      this.defaultValue = source.defaultValue;
      this.label = source.label;
      this.sourceName = source.sourceName;
      this.optionSet = source.optionSet;
      this.hsqlType = source.hsqlType;
   }

   /**
    * Compares name, native type, path, flags except bit 64, sizes, filter mask, default value,
    * label and source name; position, option set and SQL type do not take part. This field's name
    * and nativeType must be non-null, since equals is called on them.
    */
   public boolean isEquivalent(NativeField other) {
      return this.name.equals(other.name) && this.nativeType.equals(other.nativeType) && MetaPath.pathsEqual(this.typeRef, other.typeRef) && (this._flags & -65) == (other._flags & -65) && this.length == other.length && this.precision == other.precision && this.scale == other.scale && this.filterMask == other.filterMask && areEqual(this.defaultValue, other.defaultValue) && areEqual(this.label, other.label) && areEqual(this.sourceName, other.sourceName);
   }

   /**
    * True when both are null or the same object, or when first.equals(second).
    */
   protected static boolean areEqual(Object first, Object second) {
      return first == second || first != null && first.equals(second);
   }

   /**
    * Same object, or both non-null with equal size and every key of first present in second with
    * an areEqual value; equal size plus all keys present means the key sets match. One null map
    * and one non-null gives false.
    */
   protected static boolean mapsEqual(Map<?, ?> first, Map<?, ?> second) {
      if(first == second) {
         return true;
      } else if(first != null && second != null) {
         if(first.size() != second.size()) {
            return false;
         } else {
            Iterator iterator = first.entrySet().iterator();

            Entry entry;
            // Running out of entries means all matched; a missing key returns false at once, and
            // an unequal value ends the loop at the false below.
            do {
               if(!iterator.hasNext()) {
                  return true;
               }

               entry = (Entry)iterator.next();
               if(!second.containsKey(entry.getKey())) {
                  return false;
               }
            } while(areEqual(entry.getValue(), second.get(entry.getKey())));

            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   protected void initialize(BaseMetadata source) {
      super.initialize(source);
      NativeField field = (NativeField)source;
      this._flags = ((MetaNode)source)._flags;
      this.length = field.length;
      this.precision = field.precision;
      this.scale = field.scale;
      this.filterMask = field.filterMask;
      this.position = field.position;
      this.optionSet = field.optionSet;
      this.defaultValue = field.defaultValue;
      this.label = field.label;
      this.sourceName = field.sourceName;
      this.hsqlType = field.hsqlType;
   }

   @Override
   protected final void restore(XMLStreamReader reader) throws XMLStreamException {
      this.name = reader.getAttributeValue((String)null, "name");
      String metaPath = reader.getAttributeValue((String)null, "metaPath");
      this.typeRef = MetaPath.parse(metaPath == null?this.name + "/*":metaPath);
      NativeField dummyField = this.table.getDatabase().getDummyField(this.nativeType);
      // Bit 64 is cleared before the attributes are applied, so a restored field never keeps it
      // from construction.
      this._flags &= -65;
      this.setNullable(this.getAttributeValue(reader, (String)null, "nullable", dummyField.isNullable()));
      this.setHidden(this.getAttributeValue(reader, (String)null, "unique", dummyField.isHidden()));
      this.setKey(this.getAttributeValue(reader, (String)null, "generated", dummyField.isKey()));
      this.setRequired(this.getAttributeValue(reader, (String)null, "computed", dummyField.isRequired()));
      // parseFlags replaces only the normalizer bits; setExternalId below runs afterwards and
      // writes bit 4096, the same bit the HIERARCHY word sets.
      this._flags = parseFlags(reader.getAttributeValue((String)null, "normalizer"), this._flags);
      this.setReadOnly(this.getAttributeValue(reader, (String)null, "updateable", dummyField.isReadOnly()));
      this.setOrdered(this.getAttributeValue(reader, (String)null, "createable", dummyField.isOrdered()));
      this.setAggregatable(this.getAttributeValue(reader, (String)null, "aggregatable", dummyField.isAggregatable()));
      this.setGroupable(this.getAttributeValue(reader, (String)null, "groupable", dummyField.isGroupable()));
      this.setRefId(this.getAttributeValue(reader, (String)null, "refid", dummyField.isRefId()));
      this.setRowId(this.getAttributeValue(reader, (String)null, "rowid", dummyField.isRowId()));
      this.setCaseSensitive(this.getAttributeValue(reader, (String)null, "caseSensitive", dummyField.isCaseSensitive()));
      this.setExternalId(this.getAttributeValue(reader, (String)null, "externalId", dummyField.isExternalId()));
      this.length = this.getAttributeValue(reader, (String)null, "length", dummyField.length);
      this.precision = this.getAttributeValue(reader, (String)null, "precision", dummyField.precision);
      this.scale = this.getAttributeValue(reader, (String)null, "scale", dummyField.scale);
      this.filterMask = this.getAttributeValue(reader, (String)null, "filterable", dummyField.filterMask);
      this.position = this.getAttributeValue(reader, (String)null, "primaryKeyOrdinal", dummyField.position);
      // When the ordinal read or defaulted is -1 and the field is a row id, it becomes 0; persist
      // leaves primaryKeyOrdinal out whenever it writes rowid.
      if(this.position == -1 && this.isRowId()) {
         this.position = 0;
      }

      String optionSetName = reader.getAttributeValue((String)null, "optionSet");
      // The set is looked up on the database by name; with no attribute, any option set already
      // held is kept.
      if(optionSetName != null) {
         this.optionSet = this.table.getDatabase().getOptionSet(optionSetName);
      }

      // echoed may appear with no namespace or in the named one; either being true sets the flag,
      // and absent in both places means false.
      this.setUnbounded(this.getAttributeValue(reader, (String)null, "echoed", false) || this.getAttributeValue(reader, "http://datadirect.com/cloud/native/zephyr", "echoed", false));
      this.defaultValue = reader.getAttributeValue((String)null, "defaultValue");
      this.label = reader.getAttributeValue((String)null, "label");
      this.sourceName = reader.getAttributeValue((String)null, "remark");
      // Hook for extra attributes, called while the reader still sits on the start element.
      this.parseNativeAttributes(reader);

      // skip to the end of the Field element
      for(int eventType = reader.getEventType(); eventType != 2; eventType = reader.next()) {
         ;
      }

   }

   @Override
   protected final void persist(XMLStreamWriter writer) throws XMLStreamException {
      writer.writeEmptyElement("Field");
      if(this.name != null || this.parent == null) {
         this.writeStringAttribute(writer, "name", this.name);
      }

      if(this.typeRef != null && !this.typeRef.serialize().equals(this.name + "/*")) {
         this.writeStringAttribute(writer, "metaPath", this.typeRef.serialize());
      }

      // flagsToString returns null when no normalizer bit is set, and then no attribute is
      // written.
      this.writeStringAttribute(writer, "normalizer", flagsToString(this._flags));
      this.writeStringAttribute(writer, "nativeType", this.nativeType);
      NativeField dummyField = this.table.getDatabase().getDummyField(this.nativeType);
      this.writeBooleanAttribute(writer, "nullable", this.isNullable(), dummyField.isNullable());
      this.writeBooleanAttribute(writer, "unique", this.isHidden(), dummyField.isHidden());
      this.writeBooleanAttribute(writer, "generated", this.isKey(), dummyField.isKey());
      this.writeBooleanAttribute(writer, "computed", this.isRequired(), dummyField.isRequired());
      this.writeBooleanAttribute(writer, "updateable", this.isReadOnly(), dummyField.isReadOnly());
      this.writeBooleanAttribute(writer, "createable", this.isOrdered(), dummyField.isOrdered());
      this.writeBooleanAttribute(writer, "aggregatable", this.isAggregatable(), dummyField.isAggregatable());
      this.writeBooleanAttribute(writer, "groupable", this.isGroupable(), dummyField.isGroupable());
      this.writeBooleanAttribute(writer, "echoed", this.isUnbounded(), dummyField.isUnbounded());
      this.writeBooleanAttribute(writer, "refid", this.isRefId(), dummyField.isRefId());
      // Only one of rowid and primaryKeyOrdinal is written: a rowid that differs from the dummy
      // replaces the ordinal, and restore then turns an ordinal of -1 into 0.
      if(this.isRowId() != dummyField.isRowId()) {
         this.writeBooleanAttribute(writer, "rowid", this.isRowId(), dummyField.isRowId());
      } else {
         this.writeIntAttribute(writer, "primaryKeyOrdinal", this.position, dummyField.position);
      }

      this.writeBooleanAttribute(writer, "externalId", this.isExternalId(), dummyField.isExternalId());
      this.writeBooleanAttribute(writer, "caseSensitive", this.isCaseSensitive(), dummyField.isCaseSensitive());
      this.writeSizeAttributes(writer, dummyField);
      this.writeIntAttribute(writer, "filterable", this.filterMask, dummyField.filterMask);
      if(this.optionSet != null) {
         // Only the set's name is stored; restore finds the set again by that name on the
         // database.
         this.writeStringAttribute(writer, "optionSet", this.optionSet.name);
      }

      this.writeStringAttribute(writer, "defaultValue", this.defaultValue);
      this.writeStringAttribute(writer, "label", this.label);
      this.writeStringAttribute(writer, "remark", this.sourceName);
      this.persistNativeAttributes(writer);
   }

   /**
    * Overridable so a type can save a different subset of length, precision and scale; each is
    * written only when it differs from the dummy's.
    */
   protected void writeSizeAttributes(XMLStreamWriter writer, NativeField dummyField) throws XMLStreamException {
      this.writeIntAttribute(writer, "length", this.length, dummyField.length);
      this.writeIntAttribute(writer, "precision", this.precision, dummyField.precision);
      this.writeIntAttribute(writer, "scale", this.scale, dummyField.scale);
   }

   protected void writeBooleanAttribute(XMLStreamWriter writer, String attributeName, boolean value, boolean defaultValue) throws XMLStreamException {
      // Omitting a value equal to the default works because restore falls back to that same
      // default when the attribute is absent.
      if(value != defaultValue) {
         writer.writeAttribute(attributeName, Boolean.toString(value));
      }

   }

   protected void writeIntAttribute(XMLStreamWriter writer, String attributeName, int value, int defaultValue) throws XMLStreamException {
      // Same rule as for booleans: equal to the default means the attribute is left out.
      if(value != defaultValue) {
         writer.writeAttribute(attributeName, Integer.toString(value));
      }

   }

   protected void writeStringAttribute(XMLStreamWriter writer, String attributeName, String value) throws XMLStreamException {
      if(value != null) {
         if(this.needsEscaping(value)) {
            value = this.logAndEscape(attributeName, value);
         }

         writer.writeAttribute(attributeName, value);
      }

   }

   // control characters other than tab, line feed and carriage return
   private boolean isControlChar(char c) {
      return c < 9 || c == 11 || c == 12 || c > 13 && c < 32;
   }

   /**
    * Returns true at the first character isControlChar accepts; an empty string gives false.
    */
   private boolean needsEscaping(String value) {
      int length = value.length();

      for(int i = 0; i < length; ++i) {
         if(this.isControlChar(value.charAt(i))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Logs a SEVERE record with schema, table, column, path, attribute and value, each quoted and
    * escaped, then returns the unquoted escaped value for the XML. It uses a logger of its own
    * when PhoenixErrorFactory gives none. escapeString clears the shared builder on every call,
    * but each earlier result is already a separate String by then.
    */
   private String logAndEscape(String attributeName, String value) {
      StringBuilder builder = new StringBuilder();
      AsyncLogger logBuilder = PhoenixErrorFactory.getLogBuilder();
      if(logBuilder == null) {
         logBuilder = new AsyncLogger(Logger.getLogger("datadirect.cloud.sql"));
      }

      logBuilder.addText("inconceivable").addLogPair("schema", this.escapeString(builder, this.getTable().getMetaPackage().getName(), true)).addLogPair("table", this.escapeString(builder, this.getTable().getName(), true)).addLogPair("column", this.escapeString(builder, this.name, true)).addLogPair("path", this.typeRef == null?"null":this.escapeString(builder, this.typeRef.serialize(), true)).addLogPair("attr", this.escapeString(builder, attributeName, true)).addLogPair("value", this.escapeString(builder, value, true)).log(Level.SEVERE, "MetaNativeField.wa");
      return this.escapeString(builder, value, false);
   }

   private String escapeString(StringBuilder builder, String value, boolean quoted) {
      if(value == null) {
         return quoted?"null":null;
      } else {
         int length = value.length();
         builder.setLength(0);
         if(quoted) {
            builder.append('\"');
         }

         for(int i = 0; i < length; ++i) {
            char c = value.charAt(i);
            if(this.isControlChar(c)) {
               builder.append(String.format("\\u%04x", new Object[]{Integer.valueOf(c & Integer.MAX_VALUE)}));
            } else {
               if(quoted && (c == 34 || c == 92)) {
                  builder.append('\\');
               }

               builder.append(c);
            }
         }

         if(quoted) {
            builder.append('\"');
         }

         return builder.toString();
      }
   }

   protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
   }

   protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
   }

   int getPositionFlags() {
      // 118784 = 65536 + 32768 + 16384 + 4096: the POSITION, JSONIFY, RAWDATA and HIERARCHY bits,
      // without KEY.
      return this._flags & 118784;
   }

   public String getFlagsString() {
      return flagsToString(this._flags);
   }

   /**
    * Builds the normalizer text with words separated by single spaces and the trailing one cut.
    * POSITION prints as HIERARCHY when bit 4096 is also set. JSONIFY and RAWDATA print only when
    * exactly one of their two bits is set, so both set prints neither. For 65536 + 4096 + 131072
    * it returns HIERARCHY KEY; with none of these bits it returns null.
    */
   static String flagsToString(int flags) {
      StringBuilder builder = new StringBuilder();
      if((65536 & flags) != 0) {
         builder.append((4096 & flags) != 0?"HIERARCHY ":"POSITION ");
      }

      if((49152 & flags) == 32768) {
         builder.append("JSONIFY ");
      }

      if((49152 & flags) == 16384) {
         builder.append("RAWDATA ");
      }

      if((131072 & flags) != 0) {
         builder.append("KEY ");
      }

      if(builder.length() == 0) {
         return null;
      } else {
         builder.setLength(builder.length() - 1);
         return builder.toString();
      }
   }

   /**
    * Clears 245760 = 131072 + 65536 + 32768 + 16384 from flags, then sets the bits of each word
    * found by substring match; HIERARCHY adds 69632, both 65536 and 4096. Bit 4096 is not cleared,
    * so it survives from flags when HIERARCHY is absent. A null normalizer only clears. For
    * "HIERARCHY KEY" on flags 0 the result is 69632 + 131072 = 200704.
    */
   static int parseFlags(String normalizer, int flags) {
      int result = flags & -245761;
      if(normalizer != null) {
         if(normalizer.contains("POSITION")) {
            result |= 65536;
         }

         if(normalizer.contains("HIERARCHY")) {
            result |= 69632;
         }

         if(normalizer.contains("JSONIFY")) {
            result |= 32768;
         }

         if(normalizer.contains("RAWDATA")) {
            result |= 16384;
         }

         if(normalizer.contains("KEY")) {
            result |= 131072;
         }
      }

      return result;
   }

   @Override
   protected void prepareCopy(AbstractPhoenixSession session) {
      // The SQL type must already be set; otherwise Preconditions throws with this message.
      Preconditions.requireTrueOrThrow(this.hsqlType != null, "expecting native driver to set hsqlType");
   }

   protected void parseChild(XMLStreamReader reader) throws XMLStreamException {
      // Hands the reader to requireElement with the name Child; nothing is read into the field.
      requireElement(reader, "Child");
   }

   @Override
   public MetaObject getTable() {
      return this.table;
   }

   public OptionSet getOptionSet2() {
      return this.optionSet;
   }

   public String getNativeType() {
      return this.nativeType;
   }

   public String getNativeTypeName() {
      return this.nativeType;
   }

   public abstract int getFieldKind();

   public int getInternalType() {
      // The SQL type must be a sql.types.ColumnType; a null type or another AggregateContext makes
      // this throw.
      return ((ColumnType)this.hsqlType).typeId;
   }

   public void setGroupable(boolean value) {
      // Bit 29 (536870912): the setter clears it, then ORs it back in when value is true, leaving
      // all other bits alone.
      this._flags = this._flags & -536870913 | (value?536870912:0);
   }

   public boolean isGroupable() {
      return (this._flags & 536870912) != 0;
   }

   public void setAggregatable(boolean value) {
      // Bit 28 (268435456), set the same way as groupable.
      this._flags = this._flags & -268435457 | (value?268435456:0);
   }

   public boolean isAggregatable() {
      return (this._flags & 268435456) != 0;
   }

   public boolean isRefId() {
      // refid, rowid, case sensitive and external id use bits 512, 1024, 2048 and 4096 in the same
      // clear-then-set way.
      return (this._flags & 512) != 0;
   }

   public void setRefId(boolean value) {
      this._flags = this._flags & -513 | (value?512:0);
   }

   public boolean isRowId() {
      return (this._flags & 1024) != 0;
   }

   public void setRowId(boolean value) {
      this._flags = this._flags & -1025 | (value?1024:0);
   }

   public boolean isCaseSensitive() {
      return (this._flags & 2048) != 0;
   }

   public void setCaseSensitive(boolean value) {
      this._flags = this._flags & -2049 | (value?2048:0);
   }

   public boolean isExternalId() {
      // Bit 4096 is also the HIERARCHY normalizer bit that isIndexed reads and parseFlags sets.
      return (this._flags & 4096) != 0;
   }

   public void setExternalId(boolean value) {
      this._flags = this._flags & -4097 | (value?4096:0);
   }

   public int getLength() {
      return this.length;
   }

   public void setLength(int length) {
      this.length = length;
   }

   public int getPrecision() {
      return this.precision;
   }

   public void setPrecision(int precision) {
      this.precision = precision;
   }

   public int getScale() {
      return this.scale;
   }

   public void setScale(int scale) {
      this.scale = scale;
   }

   public int getFilterMask() {
      // restore fills this from the filterable attribute, and persist writes it back there.
      return this.filterMask;
   }

   public void setFilterMask(int filterMask) {
      this.filterMask = filterMask;
   }

   public boolean isPosition() {
      // The POSITION normalizer bit, 65536, the same one flagsToString and parseFlags use.
      return (this._flags & 65536) != 0;
   }

   public void setPosition(boolean value) {
      this._flags = this._flags & -65537 | (value?65536:0);
   }

   public String getDefaultValue() {
      return this.defaultValue;
   }

   public void setDefaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
   }

   public boolean acceptsOperator(int operator) {
      return false;
   }

   public boolean acceptsOperatorCode(int operatorCode) {
      // Turns an operator code into its OP_ bit, such as 21 to OP_EQ or 24 to OP_LT, and tests it
      // with matchesFilter. Codes without a bit give mask 0, and matchesFilter holds for 0
      // whatever filterMask is.
      int operatorMask = 0;
      switch(operatorCode) {
      case 21:
         operatorMask = 1;
         break;
      case 22:
         operatorMask = 4;
         break;
      case 23:
         operatorMask = 8;
         break;
      case 24:
         operatorMask = 32;
         break;
      case 25:
         operatorMask = 16;
         break;
      case 26:
         operatorMask = 2;
         break;
      case 27:
         operatorMask = 64;
         break;
      case 28:
      case 29:
      case 33:
      case 34:
      default:
         operatorMask = 0;
         break;
      case 30:
         operatorMask = 128;
         break;
      case 31:
         operatorMask = 256;
         break;
      case 32:
         operatorMask = 512;
      }

      return this.matchesFilter(operatorMask);
   }

   public boolean matchesFilter(int operatorMask) {
      // True when every bit of operatorMask is in filterMask: with filterMask 3 (EQ and NE), mask
      // 1 gives true, while mask 5 gives 5 & 3 = 1, so false.
      return (operatorMask & this.filterMask) == operatorMask;
   }

   public ColumnType getSqlType() {
      return (ColumnType)this.hsqlType;
   }

   public void setSqlType(ColumnType sqlType) {
      // getSqlType, getInternalType, toString and prepareCopy all depend on this value.
      this.hsqlType = sqlType;
   }

   /** A position column that numbers a hierarchy (the HIERARCHY flag) rather than a flat list. */
   public boolean isIndexed() {
      return (this._flags & 4096) != 0;
   }

   /** The field sits directly in its table, not inside a complex field. */
   public boolean isFlat() {
      return this.parent == null;
   }

   /** The field's kind (getFieldKind, below 32) is one of the kinds set in the bit mask. */
   public boolean matchesKind(int kindMask) {
      int kind = getFieldKind();
      // Kinds outside 0 to 31 are refused first, since 1 << kind uses only the low five bits of
      // kind.
      return kind >= 0 && kind < 32 && ((1 << kind) & kindMask) != 0;
   }

   /**
    * The category of the field's SQL type is one of the categories set in the bit mask: bit 1
    * character, bit 2 binary, bit 3 large object, bit 4 signed number, bit 0 anything else.
    */
   public boolean matchesSubkind(int categoryMask) {
      ColumnType type = getSqlType();
      // The tests run in this order, so a large object type counts as 3 even if it is also
      // character or binary; a null type counts as 0.
      int category = type == null ? 0 : type.isLob() ? 3 : type.isCharacter() ? 1 : type.isBinary() ? 2 : type.isSigned() ? 4 : 0;
      return ((1 << category) & categoryMask) != 0;
   }

   /** The field's description (its label). */
   public String getComment() {
      return this.label;
   }

   /** The field identifies its row (the row id). */
   public boolean isIdentity() {
      return isRowId();
   }

   public MetadataNode getOwner2() {
      // The containing complex field when there is one, otherwise the table.
      return this.parent == null?this.table:this.parent;
   }

   protected final NativeField copyWithOrdinal(NativeField copy, Map<BaseMetadata, String> names, boolean clearName, int ordinal) {
      // Ordinal 0 keeps this field's own path for the copy; any other ordinal builds a path from
      // the parent's column meta and that ordinal, so it needs a non-null parent.
      return this.copyWithPath(copy, names, clearName, ordinal == 0?this.typeRef:new MetaPath(this.parent.getColumnMeta(), ordinal, simpleOrdinal));
   }

   protected final NativeField copyWithPath(NativeField copy, Map<BaseMetadata, String> names, boolean clearName, MetaPath path) {
      // Gives copy the path and records copy against its name in names. With clearName the name
      // becomes empty and updateNameMap is called with null, so names then holds the empty string
      // for copy.
      copy.typeRef = path;
      if(clearName) {
         copy.name = "";
         this.updateNameMap(copy, (String)null);
      }

      names.put(copy, copy.name);
      return copy;
   }

   @Override
   public String toString() {
      // Gives the qualified name, then the native type in angle brackets with a size chosen by the
      // SQL type's code: length, precision and scale, scale alone, or nothing. For table T, path x
      // and type NUMBER with code 3, precision 10 and scale 2, it gives T.x <NUMBER(10,2)> when
      // the names print unchanged. The SQL type must be set.
      StringBuilder builder = new StringBuilder();
      this.appendQualifiedName(builder);
      builder.append(" <").append(this.nativeType);
      switch(this.hsqlType.getTypeCode()) {
      case -10:
      case -9:
      case -8:
      case -7:
      case -4:
      case -3:
      case -2:
      case -1:
      case 1:
      case 12:
      case 14:
      case 15:
      case 30:
      case 40:
      case 60:
      case 61:
      case 100:
      case 2004:
      case 2005:
      case 2011:
         builder.append('(').append(this.length).append(')');
         break;
      case 2:
      case 3:
         builder.append('(').append(this.precision).append(',').append(this.scale).append(')');
         break;
      case 9:
      case 92:
      case 93:
      case 94:
      case 95:
      case 106:
      case 110:
      case 112:
      case 113:
         builder.append('(').append(this.scale).append(')');
         break;
      default:
         break;
      }

      builder.append('>');
      return builder.toString();
   }

   @Override
   public String getPath2() {
      return this.appendQualifiedName(new StringBuilder()).toString();
   }

   private StringBuilder appendQualifiedName(StringBuilder builder) {
      // Writes the escaped table name, a dot, then the path's text or, with no path, the escaped
      // name; the dot is written even when the table has no name.
      if(this.getTable().name != null) {
         MetaPath.escapeTo(builder, this.getTable().name, true);
      }

      builder.append('.');
      if(this.typeRef == null) {
         if(this.name != null) {
            MetaPath.escapeTo(builder, this.name, true);
         }
      } else {
         this.typeRef.toString(builder);
      }

      return builder;
   }

   static {
      // Maps each single-bit operator constant to its name; OP_NONE and OP_ALL have no entry.
      operatorNames.put(Integer.valueOf(1), "EQ");
      operatorNames.put(Integer.valueOf(2), "NE");
      operatorNames.put(Integer.valueOf(4), "GE");
      operatorNames.put(Integer.valueOf(8), "GT");
      operatorNames.put(Integer.valueOf(16), "LE");
      operatorNames.put(Integer.valueOf(32), "LT");
      operatorNames.put(Integer.valueOf(64), "LIKE");
      operatorNames.put(Integer.valueOf(128), "IN");
      operatorNames.put(Integer.valueOf(256), "ISNULL");
      operatorNames.put(Integer.valueOf(512), "NOTNULL");
   }
}
