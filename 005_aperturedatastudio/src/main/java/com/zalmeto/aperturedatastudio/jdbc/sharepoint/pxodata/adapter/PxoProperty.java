/*
 * Describes one column of an OData entity in the driver's metadata model and converts values for
 * it. A property is filled from a ColumnDefinition, or from an OData 4 or OData 2 Edm property.
 * Length, precision and scale come from the metadata facets, falling back to configuration
 * defaults, and postInitialize then applies those sizes to the data type before the base
 * initialisation. At run time, values go through the type's ValueConverter to become query
 * literals, Java values, or Olingo ClientProperty objects for writes. Extra flags (bind target,
 * read/create/update validity, enum type name, navigation, parameter mode and others) are saved to
 * and restored from XML attributes.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFacets;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataHolder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.FieldOwner;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class PxoProperty extends MetaObjectBase implements ODataAttributeHolder {
   /**
    * When set, toClientProperty sends the value as a reference to a related entity under this name
    * plus the bind suffix, not as a plain property.
    */
   private String bindProperty;
   /**
    * The three validity flags default to true and are written to XML only when false;
    * RelationshipMetadataBuilder hides any field that is not valid for read.
    */
   private boolean validForRead = true;
   private boolean validForCreate = true;
   private boolean validForUpdate = true;
   private boolean stringUri;
   /**
    * Set only for OData 4 properties whose type is an enum, or restored from the typeName XML
    * attribute.
    */
   private FullQualifiedName typeName;
   protected String navigation;
   /**
    * Defaults to true and is written to XML only when false.
    */
   private boolean canSelectSolo = true;
   /**
    * Defaults to NONE, which persistNativeAttributes never writes out.
    */
   private ParameterMode parameterMode = ParameterMode.NONE;
   private boolean useParameterValue;
   public static final String ATTR_BIND = "bind";
   public static final String ATTR_IS_VALID_FOR_READ = "isValidForRead";
   public static final String ATTR_IS_VALID_FOR_CREATE = "isValidForCreate";
   public static final String ATTR_IS_VALID_FOR_UPDATE = "isValidForUpdate";
   public static final String ATTR_TYPE_NAME = "typeName";
   public static final String ATTR_NAVIGATION = "navigation";
   public static final String ATTR_IS_STRING_URI = "isStringUri";
   public static final String ATTR_PARAMETER = "parameter";
   public static final String ATTR_USE_PARAMETER_VALUE = "useParameterValue";
   public static final String ATTR_CAN_SELECT_SOLO = "canSelectSolo";

   protected PxoProperty(MetadataHolder holder, MetaObjectBase parent) {
      super(holder, parent);
   }

   /**
    * Copies the filter flags and sizes from the column definition and always marks the column
    * nullable, whatever the column says.
    */
   public PxoProperty(FieldOwner owner, ColumnDefinition column) {
      super(owner, column.getDataTypeName());
      this.stringFilterFlags = column.stringFilterFlags;
      this.scale = column.scale;
      this.length = column.length;
      this.precision = column.precision;
      this.setNullable(true);
   }

   private static int valueOrDefault(Integer value, int defaultValue) {
      // A facet absent from the metadata arrives as null and falls back; with no MaxLength facet
      // and MaxVarcharSize 2000, the length becomes 2000.
      return value == null ? defaultValue : value;
   }

   void loadFromOData4Property(ConnectionContext context, EdmProperty property, boolean disableFilters) {
      // At most one sizing branch runs; the type codes are tested first, then the SQL type, and
      // any type matching none keeps the sizes it already had.
      int typeCode = this.typeInfo.getTypeCode();
      if (typeCode == 1) {
         int maxVarcharSize = context.getConfigOptions().getInteger("MaxVarcharSize");
         this.length = valueOrDefault(property.getMaxLength(), maxVarcharSize);
         this.stringFilterFlags = context.getOData4StringFilterFlags(this, property);
      } else if (typeCode == 16) {
         int maxVarcharSize = context.getConfigOptions().getInteger("MaxVarcharSize");
         this.length = valueOrDefault(property.getMaxLength(), maxVarcharSize);
      } else if (typeCode == 11) {
         int maxBinarySize = context.getMaxBinarySize();
         this.length = valueOrDefault(property.getMaxLength(), maxBinarySize);
      } else if (this.typeInfo.getSqlType() == 3) {
         // Precision and scale each fall back separately, so a property may carry its own
         // precision and still use the default scale.
         int defaultPrecision = context.getConfigOptions().getInteger("DefaultDecimalPrecision");
         int defaultScale = context.getConfigOptions().getInteger("DefaultDecimalScale");
         this.precision = valueOrDefault(property.getPrecision(), defaultPrecision);
         this.scale = valueOrDefault(property.getScale(), defaultScale);
      } else if (this.typeInfo.getSqlType() == 93) {
         int defaultScale = context.getConfigOptions().getInteger("DefaultDatetimeScale");
         // The precision facet supplies the fractional digits, so with precision 3 the scale is 3
         // and the precision becomes 19 + 4 = 23; with 0 it stays 19.
         this.scale = valueOrDefault(property.getPrecision(), defaultScale);
         // 19 characters for the timestamp, plus the decimal point and fractional digits
         this.precision = 19 + (this.scale == 0 ? 0 : this.scale + 1);
      }

      this.setName(property.getName());
      this.setNullable(property.isNullable());
      // Runs after the sizing branches, so it overrides flags computed above, and
      // isFilterSupported then reports false for every operation.
      if (disableFilters) {
         this.stringFilterFlags = 0;
      }

      // Keeps the enum's qualified name so it can be persisted as the typeName attribute.
      if (property.getType() instanceof EdmEnumType) {
         this.typeName = property.getType().getFullQualifiedName();
      }

   }

   /**
    * Unlike the OData 4 loader, the name is set first, facets may be null (every size then takes
    * its config default), there is no branch for type code 16, and enum types are not handled.
    */
   public void loadFromOData2Property(ConnectionContext context, org.apache.olingo.odata2.api.edm.EdmProperty property, boolean disableFilters) throws EdmException {
      this.setName(property.getName());
      EdmFacets facets = property.getFacets();
      if (this.typeInfo.getTypeCode() == 1) {
         int maxVarcharSize = context.getConfigOptions().getInteger("MaxVarcharSize");
         this.length = facets != null ? valueOrDefault(property.getFacets().getMaxLength(), maxVarcharSize) : maxVarcharSize;
         this.stringFilterFlags = context.getOData2StringFilterFlags(this, property);
      } else if (this.typeInfo.getTypeCode() == 11) {
         int maxBinarySize = context.getMaxBinarySize();
         this.length = facets != null ? valueOrDefault(property.getFacets().getMaxLength(), maxBinarySize) : maxBinarySize;
      } else if (this.typeInfo.getSqlType() == 3) {
         int defaultPrecision = context.getConfigOptions().getInteger("DefaultDecimalPrecision");
         int defaultScale = context.getConfigOptions().getInteger("DefaultDecimalScale");
         this.precision = facets != null ? valueOrDefault(property.getFacets().getPrecision(), defaultPrecision) : defaultPrecision;
         this.scale = facets != null ? valueOrDefault(property.getFacets().getScale(), defaultScale) : defaultScale;
      } else if (this.typeInfo.getSqlType() == 93) {
         int defaultScale = context.getConfigOptions().getInteger("DefaultDatetimeScale");
         this.scale = facets != null ? valueOrDefault(property.getFacets().getPrecision(), defaultScale) : defaultScale;
         // 19 characters for the timestamp, plus the decimal point and fractional digits
         this.precision = 19 + (this.scale == 0 ? 0 : this.scale + 1);
      }

      // Only an explicit Nullable=false facet makes the column non-nullable; missing facets or an
      // unset Nullable leave it nullable.
      this.setNullable(facets == null || property.getFacets().isNullable() == null || property.getFacets().isNullable());
      if (disableFilters) {
         this.stringFilterFlags = 0;
      }

   }

   public void appendValue(StringBuilder builder, Object value, ConnectionContext context) {
      // A null value is written as the bare literal null; anything else is formatted by the type's
      // converter.
      if (value == null) {
         builder.append("null");
      } else {
         builder.append(((ValueConverter)this.typeInfo.getConverter()).toLiteral(value, this, context));
      }

   }

   public Object convertValue(Object value, ConnectionContext context) {
      // Null passes through without reaching the converter.
      return value != null ? ((ValueConverter)this.typeInfo.getConverter()).convert(value, this, context) : null;
   }

   @Override
   protected void postInitialize(MetadataContext context) {
      // Sizes must reach the data type before super.postInitialize; for type codes 1 and 11 they
      // are applied only when length is positive, so length 0 leaves the type unsized.
      if (this.typeInfo.getSqlType() == 3 || this.typeInfo.getSqlType() == 93) {
         this.setDataTypeSize(this.typeInfo.getTypeName(), this.precision, this.scale);
      } else if (this.length > 0 && (this.typeInfo.getTypeCode() == 1 || this.typeInfo.getTypeCode() == 11)) {
         this.setDataTypeSize(this.typeInfo.getTypeName(), this.length, 0);
      }

      super.postInitialize(context);
   }

   public String getDisplayName() {
      // A field nested in a complex field shows the complex parent's display name instead of its
      // own.
      return this.complexParent != null ? ((ComplexField)this.complexParent).getDisplayName() : this.name;
   }

   public ClientProperty toClientProperty(Object value, ClientObjectFactory factory, ConnectionContext context) {
      if (this.bindProperty != null) {
         // bound properties are sent as an @odata.bind reference to the related entity
         String relatedName = ((ODataMetaObject)this.parent()).getParentRelationship(this.bindProperty).getRelatedObject().getName();
         // The value is put between the parentheses as it is, so related object "Accounts" and
         // value 5 give "Accounts(5)".
         String reference = relatedName + "(" + value + ")";
         ClientPrimitiveValue bindValue = factory.newPrimitiveValueBuilder().setValue(reference).build();
         return factory.newPrimitiveProperty(this.bindProperty + "@odata.bind", bindValue);
      } else {
         // A null value still produces a property, with a null primitive value.
         ClientPrimitiveValue primitiveValue = null;
         if (value != null) {
            primitiveValue = ((ValueConverter)this.typeInfo.getConverter()).toPrimitiveValue(value, this, factory, context);
         }

         return factory.newPrimitiveProperty(this.name, primitiveValue);
      }
   }

   public ValueConverter getFormatter() {
      return (ValueConverter)this.typeInfo.getConverter();
   }

   String getBindProperty() {
      return this.bindProperty;
   }

   void setBindProperty(String bindProperty) {
      this.bindProperty = bindProperty;
   }

   @Override
   protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
      super.persistNativeAttributes(writer);
      // Each attribute is written only when it differs from the default that parseNativeAttributes
      // supplies, so a save followed by a parse gives back the same flags.
      if (this.bindProperty != null) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "bind", this.bindProperty);
      }

      if (!this.validForRead) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "isValidForRead", "false");
      }

      if (!this.validForCreate) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "isValidForCreate", "false");
      }

      if (!this.validForUpdate) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "isValidForUpdate", "false");
      }

      if (this.typeName != null) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "typeName", this.typeName.getFullQualifiedNameAsString());
      }

      if (this.navigation != null) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "navigation", this.navigation);
      }

      if (this.stringUri) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "isStringUri", "true");
      }

      if (this.parameterMode != ParameterMode.NONE) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "parameter", this.parameterMode.getXmlValue());
      }

      if (this.useParameterValue) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "useParameterValue", "true");
      }

      if (!this.canSelectSolo) {
         writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", "canSelectSolo", "false");
      }

   }

   @Override
   protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
      super.parseNativeAttributes(reader);
      // Every field except typeName is reassigned, so a missing attribute resets it to its
      // default; typeName keeps its current value when the attribute is absent.
      this.bindProperty = reader.getAttributeValue("http://datadirect.com/cloud/native/pxodata", "bind");
      this.validForRead = this.getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", "isValidForRead", true);
      this.validForCreate = this.getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", "isValidForCreate", true);
      this.validForUpdate = this.getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", "isValidForUpdate", true);
      String typeNameValue = reader.getAttributeValue("http://datadirect.com/cloud/native/pxodata", "typeName");
      if (typeNameValue != null) {
         this.typeName = new FullQualifiedName(typeNameValue);
      }

      this.navigation = reader.getAttributeValue("http://datadirect.com/cloud/native/pxodata", "navigation");
      this.stringUri = this.getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", "isStringUri", false);
      this.parameterMode = ParameterMode.fromXmlValue(reader.getAttributeValue("http://datadirect.com/cloud/native/pxodata", "parameter"));
      this.useParameterValue = this.getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", "useParameterValue", false);
      this.canSelectSolo = this.getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", "canSelectSolo", true);
   }

   public boolean isValidForRead() {
      return this.validForRead;
   }

   public void setValidForRead(boolean validForRead) {
      this.validForRead = validForRead;
   }

   public boolean isValidForCreate() {
      return this.validForCreate;
   }

   public void setValidForCreate(boolean validForCreate) {
      this.validForCreate = validForCreate;
   }

   public boolean isValidForUpdate() {
      return this.validForUpdate;
   }

   public void setValidForUpdate(boolean validForUpdate) {
      this.validForUpdate = validForUpdate;
   }

   public FullQualifiedName getFullQualifiedTypeName() {
      return this.typeName;
   }

   public String getNavigation() {
      return this.navigation;
   }

   public void setNavigation(String navigation) {
      this.navigation = navigation;
   }

   public boolean hasNavigation() {
      return this.navigation != null;
   }

   public void setStringUri(boolean stringUri) {
      this.stringUri = stringUri;
   }

   public boolean isStringUri() {
      return this.stringUri;
   }

   @Override
   public boolean isFilterSupported(int operation) {
      // Zero string filter flags turn off every filter operation; any nonzero value leaves the
      // decision to the base class.
      if (0 != this.stringFilterFlags) {
         return super.isFilterSupported(operation);
      } else {
         return false;
      }
   }

   public ODataMetaObject getParentObject() {
      // For a field nested in a complex field, it climbs through the ComplexField container until
      // it reaches an owner that is an ODataMetaObject.
      if (this.getOwner() instanceof ODataMetaObject) {
         return (ODataMetaObject)this.getOwner();
      } else {
         return ((ComplexField)this.getContainer()).getParentObject();
      }
   }

   public boolean isOData2() {
      // The protocol version belongs to the owning entity object, reached through getParentObject.
      return this.getParentObject().isOData2();
   }

   public ParameterMode getParameterMode() {
      return this.parameterMode;
   }

   public void setParameterMode(ParameterMode parameterMode) {
      this.parameterMode = parameterMode;
   }

   public void setUseParameterValue(boolean useParameterValue) {
      this.useParameterValue = useParameterValue;
   }

   public boolean isUseParameterValue() {
      return this.useParameterValue;
   }

   public boolean isCanSelectSolo() {
      return this.canSelectSolo;
   }

   public void setCanSelectSolo(boolean canSelectSolo) {
      this.canSelectSolo = canSelectSolo;
   }
}
