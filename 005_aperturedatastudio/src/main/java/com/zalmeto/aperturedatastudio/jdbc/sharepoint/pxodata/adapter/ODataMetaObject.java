/*
 * Builds the metadata object for one OData entity set or singleton. It fills the object's fields
 * and key positions from either an OData 4 binding target or an OData 2 entity set, and saves or
 * restores its extra flags as XML attributes. A property of a non-collection complex type becomes
 * a ComplexField. Every other property is mapped through the connection's type factory, and it is
 * skipped with a CONFIG log entry when no internal type matches. Keys are applied after setFields
 * because they are looked up by name among the fields just set. The owner is cast to
 * ODataMetaPackage, which supplies the service URL, the OData version and the OData 2 EDM cache.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmSingleton;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.edm.EdmType;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaPackageBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataHolder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaComplexField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaOwner;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaParent;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter.EdmCache;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ODataMetaObject extends MetadataHolder {
    /**
     * Defaults to false and is written to XML only when true, so an absent attribute reads back as
     * false.
     */
    private boolean internal = false;
    /**
     * Defaults to true and is written to XML only when false, so parse restores true when the
     * attribute is absent.
     */
    private boolean countSupported = true;
    /**
     * Taken from the entity type during OData 4 initialization or from the typeName attribute on
     * parse. It can stay null, in which case getEntityTypeName returns null.
     */
    protected FullQualifiedName fullQualifiedTypeName;
    /**
     * True when the OData 4 binding target was an EdmSingleton; it stays false on the OData 2
     * path.
     */
    private boolean singleton; // EntitySet or singleton

    private static final String singletonAttribute = "singleton";
    private static final String typeNameAttribute = "typeName";
    private static final String internalAttribute = "isInternal";
    private static final String supportsCountAttribute = "supportsCount";
    private static final String entitySetNameAttribute = "entitySetName";
    /**
     * Optional name for the OData 2 entity set lookup in getOData2EdmEntitySet, which falls back
     * to the object's own name when this is null.
     */
    private String entitySetName;


    public ODataMetaObject(MetaPackageBase owner) {
        super(owner);
    }

    /**
     * The name is set before the enricher runs, so the enricher sees a named object. Fields come
     * from initializeFields, which may hide or drop properties. Key positions use the index in the
     * full key list, so with keys [A, B] and A dropped, B still gets position 1.
     */
    public void initializeOData4(ConnectionContext connectionContext, EdmBindingTarget bindingTarget, MetaDataEnricher metaDataEnricher) {
        // EdmBindingTarget will be EdmEntitySet or EdmSingleton
        setName(bindingTarget.getName());
        metaDataEnricher.enrichMetaObject(connectionContext, this);

        EdmEntityType edmEntityType = bindingTarget.getEntityType();
        this.singleton = (bindingTarget instanceof EdmSingleton);

        this.fullQualifiedTypeName = edmEntityType.getFullQualifiedName();

        List<MetaProperty> fields = ODataMetaObject.initializeFields(connectionContext, this, edmEntityType, metaDataEnricher);
        setFields(fields);
        List<String> keys = edmEntityType.getKeyPredicateNames();
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                String keyName = keys.get(i);
                // getField returns null for a key whose property was not added to the field list,
                // and that key is skipped.
                PxoProperty property = (PxoProperty)getField(keyName);
                if (property != null) {
                    property.setKeyPosition(i);
                    // Automatically handle generated columns
                    if (connectionContext.hasGeneratedKeys()) {
                        property.setGenerated(true);
                        property.setClientWritable(false);
                    }
                }
            }
        }

        setInOptimization(true);
    }

    /**
     * The name comes from the entity set, and the fields and keys come from its entity type.
     */
    public void initializeOData2(ConnectionContext connectionContext, EdmEntitySet edmEntitySet) throws EdmException {
        setName(edmEntitySet.getName());
        org.apache.olingo.odata2.api.edm.EdmEntityType edmEntityType = edmEntitySet.getEntityType();
        initializeOData2FromEntityType(connectionContext, edmEntityType);

    }

    /**
     * Unlike the OData 4 path, no enricher is used, so a property is dropped only when its type
     * has no mapping. Complex properties whose multiplicity is not MANY become ComplexField
     * entries. Every other property is cast to EdmProperty and mapped through
     * mapOData2PropertyToInternalType. Unmapped properties are logged at CONFIG with the entity
     * set name and skipped.
     */
    protected void initializeOData2FromEntityType(ConnectionContext connectionContext,
            org.apache.olingo.odata2.api.edm.EdmEntityType edmEntityType) throws EdmException {
        List<String> propertyNames = edmEntityType.getPropertyNames();
        ArrayList<MetaProperty> fields = new ArrayList<>(propertyNames.size());

        for (String propertyName : propertyNames) {
            EdmTyped edmProperty = edmEntityType.getProperty(propertyName);
            EdmType type = edmProperty.getType();

            if ((type.getKind() == EdmTypeKind.COMPLEX) && (edmProperty.getMultiplicity() != EdmMultiplicity.MANY)) {
                ComplexField field = new ComplexField(this);
                field.loadFromOData2Property(connectionContext, (EdmProperty)edmProperty);
                fields.add(field);
            } else {
                EdmProperty property = (EdmProperty)edmProperty;
                InternalType internalType = mapOData2PropertyToInternalType(connectionContext, property);
                if (internalType == null) {
                    LogBuilder logBuilder = connectionContext.getLogBuilder();
                    if (logBuilder.isConfigLoggable()) {
                        logBuilder.startLogMessage("Unsupported type");
                        logBuilder.addLogPair("entitySet", getName()).addLogPair("property", propertyName).addLogPair("edmType", type.getName());
                        logBuilder.log(Level.CONFIG, "OData2MetaObject.initialize");
                    }
                    continue;
                }
                PxoProperty field = new PxoProperty(this, internalType);
                field.loadFromOData2Property(connectionContext, property, false);
                fields.add(field);
            }
        }
        setFields(fields);
        // Positions follow the order of getKeyPropertyNames. A key without a matching field is
        // skipped without shifting the positions of later keys.
        List<String> keys = edmEntityType.getKeyPropertyNames();
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                String keyPropertyName = keys.get(i);
                PxoProperty property = (PxoProperty)getField(keyPropertyName);
                if (property != null) {
                    property.setKeyPosition(i);
                }
            }
        }

        setInOptimization(true);
    }

    /**
     * Delegates to the connection's type factory. A null result makes
     * initializeOData2FromEntityType drop the property. Subclasses can override this to change the
     * mapping.
     */
    public InternalType mapOData2PropertyToInternalType(ConnectionContext connectionContext, EdmProperty edmProperty) throws EdmException {
        return connectionContext.getTypeFactory().mapEdmTypeToInternalType(edmProperty.getType());
    }

    /**
     * Static so it can fill the fields for any owner from an OData 4 structured type. Properties
     * the enricher hides are dropped first. A non-collection complex property becomes a
     * ComplexField loaded with the enricher. Collections and all other types go through
     * mapOData4EdmTypeToInternalType. When that returns null, the property is logged at CONFIG and
     * skipped; otherwise it becomes a PxoProperty passed to enrichMetaField. The result keeps the
     * getPropertyNames order, minus the skipped properties.
     */
    protected static ArrayList<MetaProperty> initializeFields(ConnectionContext connectionContext, MetaOwner owner, EdmStructuredType edmType, MetaDataEnricher metaDataEnricher)  {
        List<String> propertyNames = edmType.getPropertyNames();
        ArrayList<MetaProperty> fields = new ArrayList<>(propertyNames.size());
        for (String propertyName : propertyNames) {
            org.apache.olingo.commons.api.edm.EdmProperty edmProperty = edmType.getStructuralProperty(propertyName);
            if (!metaDataEnricher.hideFieldFromNative(connectionContext, edmType, edmProperty)) {
                org.apache.olingo.commons.api.edm.EdmType type = edmProperty.getType();
                if ((type.getKind() == org.apache.olingo.commons.api.edm.constants.EdmTypeKind.COMPLEX)
                        && (!edmProperty.isCollection())) {
                    ComplexField field = new ComplexField(owner);
                    field.loadFromOData4Property(connectionContext, edmProperty, metaDataEnricher);
                    fields.add(field);
                } else {
                    InternalType internalType = connectionContext.getTypeFactory().mapOData4EdmTypeToInternalType(type);
                    if (internalType == null) {
                        LogBuilder logBuilder = connectionContext.getLogBuilder();
                        if (logBuilder.isConfigLoggable()) {
                            logBuilder.startLogMessage("Unsupported type");
                            logBuilder.addLogPair("property", propertyName).addLogPair("edmType", type.getName()).addLogPair("isCollection", edmProperty.isCollection());
                            logBuilder.log(Level.CONFIG, "PxOData4MetaObject.initialize");
                        }
                        continue;
                    }
                    PxoProperty field = new PxoProperty(owner, internalType);
                    field.loadFromOData4Property(connectionContext, edmProperty, false);
                    metaDataEnricher.enrichMetaField(connectionContext, field);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @Override
    public MetaObjectBase createNativeMetaField(MetaOwner owner, String name) {
        // Rebuilds a field from its stored native type name through the factory's
        // ODataTypeFactory. The new property is owned by this object rather than by the owner
        // argument.
        final InternalType internalType = ((ODataTypeFactory) getFactory().getTypeFactory()).getTypeByExternalNativeName(name);
        return new PxoProperty(this, internalType);
    }

    @Override
    public MetaComplexField createNativeMetaComplexField(MetaOwner owner, MetaParent metaParent, int pathIndex) {
        // The complex field is always attached to this object, whatever owner is passed in.
        return new ComplexField(this);
    }

    @Override
    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        // These attributes are read before super.parse. Missing ones give singleton false,
        // internal false and supportsCount true. A missing typeName leaves fullQualifiedTypeName
        // unchanged, while a missing entitySetName sets it to null.
        singleton = getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", singletonAttribute, false);
        final String typeName = reader.getAttributeValue("http://datadirect.com/cloud/native/pxodata", typeNameAttribute);
        if (typeName != null) {
            fullQualifiedTypeName = new FullQualifiedName(typeName);
        }
        internal = getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", internalAttribute, false);
        countSupported = getAttributeValue(reader, "http://datadirect.com/cloud/native/pxodata", supportsCountAttribute, true);
        entitySetName = reader.getAttributeValue("http://datadirect.com/cloud/native/pxodata", entitySetNameAttribute);
        super.parse(reader);
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        // Only non-default values are written, which matches the defaults in parse, so a save and
        // reload restores the same flags.
        if (singleton) {
            writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", singletonAttribute, "true");
        }
        if (internal) {
            writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", internalAttribute, "true");
        }
        if (!countSupported) {
            writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", supportsCountAttribute, "false");
        }
        if (fullQualifiedTypeName != null) {
            writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", typeNameAttribute, fullQualifiedTypeName.getFullQualifiedNameAsString());
        }
        if (entitySetName != null) {
            writer.writeAttribute("po", "http://datadirect.com/cloud/native/pxodata", entitySetNameAttribute, entitySetName);
        }
    }

    public boolean isSingleton() {
        return singleton;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean supportsCount() {
        return countSupported;
    }

    public void setSupportsCount(boolean supportsCount) {
        this.countSupported = supportsCount;
    }

    public FullQualifiedName getFullQualifiedTypeName() {
        return fullQualifiedTypeName;
    }

    public String getEntityTypeName() {
        // Returns only the simple name without the namespace: a type "NS.Product" yields
        // "Product".
        if (fullQualifiedTypeName != null) {
            return fullQualifiedTypeName.getName();
        } else {
            return null;
        }
    }

    /**
     * Relies on the owner being an ODataMetaPackage; the version is stored on the package, not on
     * each object.
     */
    public boolean isOData2() {
        return ((ODataMetaPackage) getOwner()).isOData2();
    }

    public String getServiceUrl() {
        return ((ODataMetaPackage) getOwner()).getServiceUrl();
    }

    /**
     * Looks up the entity set in the package's OData 2 EDM cache by service URL, using
     * entitySetName when it is set and the object name otherwise. An EdmException is rethrown as
     * an ErrorFactory exception with code 9504.
     */
    public EdmEntitySet getOData2EdmEntitySet(ConnectionContext connectionContext) {
        ODataMetaPackage metaPackage = (ODataMetaPackage) getOwner();
        String serviceUrl = metaPackage.getServiceUrl();
        EdmCache edmRepo = metaPackage.getOData2EdmRepo();
        try {
            return edmRepo.getEntitySet2(serviceUrl, entitySetName == null ? name : entitySetName, connectionContext);
        } catch (EdmException e) {
            throw ErrorFactory.createException(connectionContext.logBuilder, e, 9504);
        }
    }


    protected void setEntitySetName(String entitySetName) {
        this.entitySetName = entitySetName;
    }
}
